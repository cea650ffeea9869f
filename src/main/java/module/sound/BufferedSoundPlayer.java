/*
 * Type 6 player; it adds nothing, so it behaves exactly like PrefetchSoundPlayer.
 */
package module.sound;

final class BufferedSoundPlayer extends PrefetchSoundPlayer {

	BufferedSoundPlayer(int playerCount) {
		super(playerCount);
	}

}
