/*
 * Type 4 player; it adds nothing, so it behaves exactly like PrefetchSoundPlayer.
 */
package module.sound;

final class ClipSoundPlayer extends PrefetchSoundPlayer {

	ClipSoundPlayer(int playerCount) {
		super(playerCount);
	}

}
