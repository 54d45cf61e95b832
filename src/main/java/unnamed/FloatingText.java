package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A line of text that rises from a point of the map for a short while, e.g. over a pickup.
 */
public final class FloatingText {
	/** Frames the text is shown. */
	private static final int LIFETIME = 20;

	private final int colour;
	private final int x;
	private final int y;
	private final String text;
	private int age;

	public FloatingText(int colour, int x, int y, String text) {
		this.colour = colour;
		this.x = x;
		this.y = y;
		this.text = text;
	}

	public boolean isExpired() {
		return age >= LIFETIME;
	}

	/** Draws the text one frame older, 2 px higher than the last. */
	public void draw(Graphics g, int cameraX, int cameraY) {
		age++;
		g.setColor(colour);
		g.drawString(text, x - cameraX, y - cameraY - age * 2, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
