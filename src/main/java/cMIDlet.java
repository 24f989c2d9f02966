import javax.microedition.midlet.MIDlet;

// The MIDlet: its first start creates the game, a later one resumes it;
// pause and destroy hand on to the game.
public class cMIDlet extends MIDlet {

	public static cMIDlet instance;
	public static GameScreen game;

	protected void startApp() {
		if (game == null) {
			instance = this;
			game = new GameScreen();
		} else {
			game.resume();
		}
	}

	protected void pauseApp() {
		game.pause();
	}

	public void destroyApp(boolean unconditional) {
		if (GameScreen.gameState != -1) {
			game.quit();
		}
		notifyDestroyed();
	}
}
