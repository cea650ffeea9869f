/*
 * Type 2 player, whose behaviour types 4 to 6 share. Players are realized once by
 * StreamSoundPlayer.setSources, prefetched before each start and deallocated after each stop, so
 * device resources are held only around a playing sound.
 */
package module.sound;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class PrefetchSoundPlayer extends StreamSoundPlayer {

	PrefetchSoundPlayer(int playerCount) {
		super(playerCount);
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
			// Prefetch runs on every play because stop deallocates the player back to the realized
			// state.
			players[id].prefetch();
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
				while (players[current].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			// Deallocates whenever a current id is set, even if the sound had already ended on its
			// own.
			if (current >= 0 && players[current] != null) {
				players[current].deallocate();
			}
			current = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

}
