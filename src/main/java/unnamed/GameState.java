package unnamed;

public final class GameState {

	/*
	 * Sprite map
	 */
	static Spawner[] sprites;

	/* Sprite map addressing */
	static int spriteCount;
}
