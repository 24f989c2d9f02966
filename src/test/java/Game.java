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
