import org.microemu.app.Headless;

// Starts the game once in MicroEmulator's headless host, in this class loader, and drives it
// through the canvas' own key handlers.
public final class Game {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private Game() {
	}

	public static void start() {
		if (cMIDlet.game == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "cMIDlet"});
		}
		waitFor("the start", () -> GameScreen.gameState != 10);
	}

	// Starts a level through the loading bar (state 53), as the map does.
	public static void play(int level) {
		hold();
		GameScreen.inGame = level >= 50 && level < 60;
		Hud.randomMode = false;
		GameScreen.currentLevel = level;
		GameScreen.gameState = 53;
		waitFor("the level", () -> GameScreen.gameState == 5);
		frames(2);
	}

	// Holds the game on the pause box, so that a test moves the balls itself.
	public static void hold() {
		GameScreen.savedState = 5;
		GameScreen.gameState = 7;
		frames(3);
	}

	public static void press(int key) {
		cMIDlet.game.keyPressed(key);
		cMIDlet.game.keyReleased(key);
		frames(4);
	}

	public static void frames(int n) {
		try {
			Thread.sleep(n * 40L);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (gameState " + GameScreen.gameState + ")");
			}
			frames(1);
		}
	}
}
