/*
 * Base of the sound players. It keeps one Player slot per sound, the id currently playing (-1 for
 * none) and a volume, and it supplies stream opening, volume changes and the playing check. create
 * picks a subclass by type number and then calls its setSources, which decides when Players get
 * built; subclasses implement play and stop around current.
 */
package module.sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer {

	/**
	 * When packed is true, openStream reads every sound from the single file at resourcePath;
	 * otherwise names gives one resource path per sound.
	 */
	protected boolean packed;
	/**
	 * This is the level handed to VolumeControl, whose range is 0 to 100; a value of 0 or less
	 * makes play do nothing.
	 */
	protected int volume = 30;
	protected int current;
	protected int count;
	protected String[] names;
	protected String resourcePath;
	protected Player[] players;

	/**
	 * The slot count equals sources.length. A type outside 0 to 7 leaves player null, and the
	 * setSources call then throws NullPointerException.
	 */
	public static final SoundPlayer create(int playerType, String[] sources) {
		SoundPlayer player = null;
		switch (playerType) {

			case 0:
				player = new StreamSoundPlayer(sources.length);
				break;

			case 1:
				player = new RealizedSoundPlayer(sources.length);
				break;

			case 2:
				player = new PrefetchSoundPlayer(sources.length);
				break;

			case 3:
				player = new LazySoundPlayer(sources.length);
				break;

			case 4:
				player = new ClipSoundPlayer(sources.length);
				break;

			case 5:
				player = new CachedSoundPlayer(sources.length);
				break;

			case 6:
				player = new BufferedSoundPlayer(sources.length);
				break;

			case 7:
				player = new MediaTimeSoundPlayer(sources.length);
				break;

		}
		player.setSources(sources);
		return player;
	}

	protected abstract boolean setSources(String[] sources);

	// Little-endian read; the most significant byte keeps its sign
	protected final int readInt(byte[] values, int offset, int length) {
		// For example, bytes 10 00 00 00 give 16. For length 2, bytes 00 80 give -32768, because
		// the top byte is not masked.
		int sum = 0;
		for (int i = length - 1; i >= 0; i--) {
			sum <<= 8;
			if (i == length - 1) {
				sum |= values[i + offset];
			} else {
				sum |= values[i + offset] & 0xFF;
			}
		}
		return sum;
	}

	protected final InputStream openStream(int id) {
		InputStream stream = null;
		DataInputStream resourceStream = null;
		try {
			if (packed) {
				// Packed file: entry count, offset table, then the entries' data; the last entry runs to the end
				resourceStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
				byte[] buffer = new byte[4];
				int offset = 0, length = 0;
				resourceStream.readFully(buffer);
				int numFiles = readInt(buffer, 0, 4);
				for (int i = 0; i < numFiles; i++) {
					resourceStream.readFully(buffer);
					if (i == id) {
						offset = readInt(buffer, 0, 4);
					} else if (i == id + 1) {
						// Offsets count from the end of the offset table, since skipBytes runs
						// after the table is read. For example, with offsets 0, 100 and 250 and
						// 400 data bytes, id 1 gives offset 100 and length 150.
						length = readInt(buffer, 0, 4) - offset;
					}
				}
				// The last entry has no next offset, so its length is whatever remains after its
				// offset; in the example, id 2 gives 400 - 250 = 150.
				if (id == numFiles - 1) {
					length = resourceStream.available() - offset;
				}
				resourceStream.skipBytes(offset);
				buffer = new byte[length];
				resourceStream.readFully(buffer);
				resourceStream.close();
				ByteArrayInputStream byteInputStream = new ByteArrayInputStream(buffer);
				buffer = null;
				return byteInputStream;
			}
			// When not packed, the stream comes straight from the name; on failure the trace is
			// printed and null is returned.
			StringBuffer strBuffer = new StringBuffer(names[id]);
			stream = getClass().getResourceAsStream(strBuffer.toString());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (resourceStream != null) {
					resourceStream.close();
				}
			} catch (Exception ce) {
			}
		}
		return stream;
	}

	/**
	 * Also applies the level at once to a sound that is playing; any later play sets it on its own
	 * player.
	 */
	public final void setVolume(int volume) {
		this.volume = volume;
		if (isPlaying()) {
			VolumeControl vc = (VolumeControl) ((Controllable) players[current]).getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(this.volume);
			}
		}
	}

	public final void stopIfMuted() {
		if (isPlaying() && volume <= 0) {
			stop();
		}
	}

	public final boolean isPlaying() {
		return current >= 0 && players[current] != null && players[current].getState() == Player.STARTED;
	}

	/**
	 * Enabling restores the default level of 30; disabling sets 0 and stops any playing sound.
	 */
	public final void setEnabled(boolean enabled) {
		if (enabled) {
			setVolume(30);
		} else {
			setVolume(0);
			stopIfMuted();
		}
	}

	public abstract void play(int id, int loopCount);

	public abstract void stop();

}
