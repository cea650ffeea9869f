/*
 * Type 1 player, whose behaviour type 3 shares. setSources only stores the names, and each play
 * builds a new Player from the resource stream, taking it through realize and prefetch before
 * starting. stop deallocates, closes and clears it, so only the current id holds a player between
 * calls.
 */
package module.sound;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class RealizedSoundPlayer extends SoundPlayer {

	RealizedSoundPlayer(int playerCount) {
		count = playerCount;
		current = -1;
		players = new Player[playerCount];
	}

	/**
	 * No players are created here, so a missing or bad resource shows up only when that sound is
	 * played.
	 */
	protected boolean setSources(String[] sources) {
		names = sources;
		packed = false;
		return true;
	}

	public void play(int id, int loopCount) {
		if (volume <= 0) {
			return;
		}
		if (current >= 0) {
			stop();
		}
		try {
			InputStream stream = openStream(id);
			// Packed data is always treated as MIDI. Otherwise the type comes from the name; for
			// example, "jump.amr" gives audio/amr.
			if (packed) {
				players[id] = Manager.createPlayer(stream, "audio/midi");
			} else {
				players[id] = Manager.createPlayer(stream, names[id].indexOf(".mid") >= 0 ? "audio/midi" : names[id].indexOf(".wav") >= 0 ? "audio/x-wav" : names[id].indexOf(".amr") >= 0 ? "audio/amr" : names[id].indexOf(".mp3") >= 0 ? "audio/mpeg" : "audio/unknow");
			}
			players[id].realize();
			players[id].prefetch();
			VolumeControl vc = (VolumeControl) ((Controllable) players[id]).getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			players[id].setLoopCount(loopCount);
			players[id].start();
			current = id;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null stream from openStream, closes and drops the
			// half-built player so the slot is empty for the next try.
			if (players[id] != null) {
				players[id].close();
				players[id] = null;
			}
		}
	}

	public void stop() {
		try {
			if (isPlaying()) {
				players[current].stop();
				while (players[current].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			// The player is closed and cleared even if it had already ended, so replaying the id
			// builds a new one.
			if (current >= 0 && players[current] != null) {
				players[current].deallocate();
				players[current].close();
				players[current] = null;
			}
			current = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

}
