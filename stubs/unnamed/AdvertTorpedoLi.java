package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the advert SDK, an ad service that is not rebuilt here. It shows a blank start
 * screen; any key hands over to the game through startOriginApp, and the right soft key ends
 * the MIDlet through destroyOriginApp.
 */
public class AdvertTorpedoLi extends Canvas {
	private final ExtendTorpedoMidlet midlet;

	private AdvertTorpedoLi(MIDlet midlet) {
		this.midlet = (ExtendTorpedoMidlet) midlet;
		setFullScreenMode(true);
	}

	public static AdvertTorpedoLi Instance(MIDlet midlet) {
		return new AdvertTorpedoLi(midlet);
	}

	/** The advert always opens the MIDlet. */
	public boolean isStartScreen() {
		return true;
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == -7) {
			midlet.destroyOriginApp();
			return;
		}
		// startOriginApp waits for the display to leave the advert, so it runs on its own thread.
		new Thread(new Runnable() {
			public void run() {
				midlet.startOriginApp();
			}
		}).start();
	}
}
