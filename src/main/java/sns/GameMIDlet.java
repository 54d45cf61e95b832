package sns;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;

/**
 * Keeps the display and game screen in static fields so that the canvas and other classes can
 * reach them without a reference to this MIDlet.
 */
public class GameMIDlet extends MIDlet{
	public static int startCount=0;

	public static Display display = null;
	public static GameScreen _game = null;

	public static GameMIDlet _inst = null;

	public static long _protection=826366246;

	public void startApp() {
		// The first start launches the canvas thread; any later start, after a pause, shows the
		// existing game screen again.
		if (startCount == 0) {
			GameCanvas splash = new GameCanvas(this, 0);
			splash.startThread();
			startCount++;

		}
		else
		{
			showGame();
		}

	}

	public static void SetLowScreen()
	{
		// Throws if called before createGame has set display.
		display.setCurrent(_game);
	}

	public void pauseApp() {
		notifyPaused();

	}

	public void destroyApp(boolean unconditional) {

		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		_inst = null;
	}

	public void createGame() {
		_inst = this;
		display = Display.getDisplay(this);
		_game = new GameScreen(this, display);

	}

	public void showGame() {
		if (_game != null) {
			display.setCurrent(_game);
			_game.resume();
		}
	}

	public void initGame() {
		createGame();
	}

	public void resumeGame() {
		showGame();
	}

}
