/*
 * Type 5 player; it adds nothing, so it behaves exactly like PrefetchSoundPlayer.
 */
package module.sound;

final class CachedSoundPlayer extends PrefetchSoundPlayer {

	CachedSoundPlayer(int playerCount) {
		super(playerCount);
	}

}
