package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sns.GameMIDlet;

/**
 * The frame loop, the keys and the drawing helpers of the game screen. Every screen draws on one
 * off-screen frame, graphics, which paint shows.
 *
 * Keys are numbered 1 up, 2 down, 3 left, 4 right, 5 fire (by game action), 6 to 15 the digit
 * keys 0 to 9, 18 the left soft key and 19 the right soft key; -1 is no key.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
	/** Milliseconds a frame, as on the splash. */
	private static final int FRAME_DELAY = 64;
	/** Gravity: quarter pixels a tick of fall speed gained each tick. */
	private static final int GRAVITY = 4;

	public static Graphics graphics;
	private static Image frame;

	private static final Object keyLock = new Object();
	/** The key pressed since the last frame began. */
	private static int keyPending = -1;
	/** The key pressed before this frame began; it stays the same for the whole frame. */
	private static int keyPressed = -1;
	private static int keyHeld = -1;

	private final Object midlet;
	private Thread loop;

	public BaseCanvas(Object midlet, Object display) {
		this.midlet = midlet;
		setFullScreenMode(true);
		frame = Image.createImage(Config.screenWidth, Config.screenHeight);
		graphics = frame.getGraphics();
	}

	/** One frame of the game: input, then drawing on graphics. */
	public abstract void update() throws Exception;

	/** Starts the frame loop; later calls find it running. */
	public final synchronized void resumeLoop() {
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			synchronized (keyLock) {
				keyPressed = keyPending;
				keyPending = -1;
			}
			try {
				update();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			long rest = FRAME_DELAY - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		int key = toKey(keyCode);
		if (key == -1) {
			return;
		}
		synchronized (keyLock) {
			keyPending = key;
			keyHeld = key;
		}
	}

	protected void keyReleased(int keyCode) {
		int key = toKey(keyCode);
		synchronized (keyLock) {
			if (keyHeld == key) {
				keyHeld = -1;
			}
		}
	}

	private int toKey(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 6 + keyCode - KEY_NUM0;
		}
		if (keyCode == -6) {
			return 18;
		}
		if (keyCode == -7) {
			return 19;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 5;
			default:
				return -1;
		}
	}

	public static int getKeyPressed() {
		return keyPressed;
	}

	public static int getKeyHeld() {
		return keyHeld;
	}

	public static void clearKeys() {
		synchronized (keyLock) {
			keyPending = -1;
			keyPressed = -1;
			keyHeld = -1;
		}
	}

	/** The fall speed, in quarter pixels a tick, after falling for that many ticks. */
	public static int fallSpeed(int ticks) {
		return ticks * GRAVITY;
	}

	/** Stops with the message when failed is true. */
	public static void check(boolean failed, String message) {
		if (failed) {
			throw new IllegalStateException(message);
		}
	}

	/** Loads /name.png; null, with the error printed, when it can't be read. */
	public Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Sets the drawing colour. */
	public void setColor(int colour) {
		graphics.setColor(colour);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	public void drawRegion(Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		graphics.drawRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
	}

	public static void drawText(String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}

	/** Draws the part of img from srcX, srcY, width by height, with its top left corner at x, y. */
	public void drawClipped(Image img, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(img, x - srcX, y - srcY, anchor);
		graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/** Ends the MIDlet that this screen was made for. */
	public void exitGame() {
		((GameMIDlet) midlet).destroyApp(true);
	}
}
