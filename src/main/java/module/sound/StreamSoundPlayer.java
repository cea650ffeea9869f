/*
 * Type 0 player and base of the prefetching players. setSources opens and realizes a Player for
 * every sound up front. play only sets the volume and loop count and starts it, and stop halts it
 * while keeping it realized for reuse.
 */
package module.sound;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class StreamSoundPlayer extends SoundPlayer {

	StreamSoundPlayer(int playerCount) {
		count = playerCount;
		current = -1;
		players = new Player[playerCount];
	}

	protected boolean setSources(String[] sources) {
		packed = false;
		names = sources;
		for (int i = 0; i < count; i++) {
			try {
				InputStream stream = openStream(i);
				// The content type comes from the name, checked in the order .mid, .wav, .amr,
				// .mp3; for example, "theme.mid" gives audio/midi.
				players[i] = Manager.createPlayer(stream, names[i].indexOf(".mid") >= 0 ? "audio/midi" : names[i].indexOf(".wav") >= 0 ? "audio/x-wav" : names[i].indexOf(".amr") >= 0 ? "audio/amr" : names[i].indexOf(".mp3") >= 0 ? "audio/mpeg" : "audio/unknow");
				players[i].realize();
			} catch (Exception e) {
				e.printStackTrace();
				// The first failure ends the loop and returns false, so all later slots stay null.
				return false;
			}
		}
		return true;
	}

	public void play(int id, int loopCount) {
		try {
			if (volume <= 0) {
				return;
			}
			if (current >= 0) {
				stop();
			}
			VolumeControl vc = (VolumeControl) ((Controllable) players[id]).getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			// In MMAPI, a loop count of -1 repeats forever, and a start after stop resumes from
			// the stopped position.
			players[id].setLoopCount(loopCount);
			players[id].start();
			current = id;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (isPlaying()) {
				players[current].stop();
				// Waits until the player has left STARTED before clearing current, so isPlaying
				// and the next play both see it as stopped.
				while (players[current].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			current = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

}
