import org.microemu.app.Headless;

// Starts the game once in MicroEmulator's headless host, in this class loader, and drives it
// through the canvas' own key handlers.
public final class Game {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private Game() {
	}

	public static void start() {
		// The game starts once per JVM; later calls only wait for loading, state 10, to end.
		if (cMIDlet.game == null) {
			// The system class loader makes the game's statics the ones the tests read, and 128 x
			// 160 is the screen Hud draws.
			Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "cMIDlet"});
		}
		waitFor("the start", () -> GameScreen.gameState != 10);
	}

	// Starts a level through the loading bar (state 53), as the map does.
	public static void play(int level) {
		if (GameScreen.hud != null) {
			hold();
		}
		// inGame must be set before loading.
		GameScreen.inGame = level >= 50 && level < 60;
		Hud.randomMode = false;
		GameScreen.currentLevel = level;
		GameScreen.gameState = 53;
		waitFor("the level", () -> GameScreen.gameState == 5 && GameScreen.timeLeft < 180000);
	}

	// Holds the game on the pause box, so that a test moves the balls itself.
	public static void hold() {
		// savedState 5 makes FIRE on the pause box (7) resume play.
		GameScreen.savedState = 5;
		GameScreen.gameState = 7;
		// Three frames, so the pause has taken hold before the test moves anything.
		frames(3);
	}

	// Shows a screen, from the pause box where play has stopped.
	public static void enter(int state) {
		if (GameScreen.hud != null) {
			hold();
		}
		GameScreen.gameState = state;
		frames(2);
	}

	public static void press(int key) {
		cMIDlet.game.keyPressed(key);
		// The key is held until a frame has read it into prevKeys, then released until a frame
		// sees none, so each press lasts one frame. State -1 is the end, after which no frame
		// comes.
		waitFor("a frame with the key", () -> GameScreen.prevKeys != 0 || GameScreen.gameState == -1);
		cMIDlet.game.keyReleased(key);
		waitFor("a frame after it", () -> GameScreen.prevKeys == 0 || GameScreen.gameState == -1);
	}

	// Waits until the game's loop has begun n + 1 frames, so that the frame now running and n whole
	// frames after it have ended.
	public static void frames(int n) {
		// Each wait gives up after 20 seconds with the game's state in the message.
		long end = System.currentTimeMillis() + 20000;
		// n + 1 changes, as the first may only end a frame already running.
		for (int i = 0; i <= n; i++) {
			long frame = GameScreen.currentFrame;
			while (GameScreen.currentFrame == frame && GameScreen.gameState != -1) {
				pause(n + " frames", end);
			}
		}
	}

	// Waits until the condition holds, then for the frame that made it hold to end and one more.
	public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			pause(what, end);
		}
		frames(1);
	}

	private static void pause(String what, long end) {
		if (System.currentTimeMillis() > end) {
			throw new AssertionError("timed out waiting for " + what + " (gameState " + GameScreen.gameState + ", keys " + GameScreen.keyState + "/" + GameScreen.prevKeys + ", paused " + GameScreen.paused2 + ")");
		}
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
