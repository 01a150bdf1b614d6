/*
 * Builds the game screen in the constructor rather than in startApp, shows it, and runs it on its
 * own thread; pausing forwards to the canvas's hideNotify, and destroying shuts the game down and
 * drops references before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ddr extends MIDlet {
		

	boolean started = false;
	private static Display display;
	private static GameCanvas canvas;

	private static Thread gameThread = null;
	static ddr instance = null;
	
	public ddr() {
		gameStart();
	}

	public void gameStart() {
		try {
			System.out.println("Starting game.");
			// The canvas is static, so repeated calls reuse one instance and only start another
			// thread.
			if (canvas == null)
				canvas = new GameCanvas(this);
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			gameThread = new Thread(canvas);
			instance = this;
			gameThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void startApp() {
	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.shutdown();
		if (canvas != null) {
			gameThread = null;
			System.gc();
		}
		canvas = null;

		notifyDestroyed();
	}
}
