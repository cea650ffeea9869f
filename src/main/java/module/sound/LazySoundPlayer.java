/*
 * Type 3 player; it adds nothing, so it behaves exactly like RealizedSoundPlayer.
 */
package module.sound;

final class LazySoundPlayer extends RealizedSoundPlayer {

	LazySoundPlayer(int playerCount) {
		super(playerCount);
	}

}
