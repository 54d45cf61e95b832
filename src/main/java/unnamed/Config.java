package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen size, font and anchors shared by every screen, and the sprite sheet setting.
 */
public final class Config {
	public static final int screenWidth = 240;
	public static final int screenHeight = 320;
	public static final int centerX = screenWidth / 2;
	public static final int centerY = screenHeight / 2;

	public static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** The width of one Chinese character. */
	public static final int charWidth = FONT.charWidth('\u4e2d');
	public static final int lineHeight = FONT.getHeight();

	public static final int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
	/** Centred horizontally on x, hanging below y. */
	public static final int anchorTop = Graphics.TOP | Graphics.HCENTER;
	/** Centred on x and y; for images only. */
	public static final int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
	public static final int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
	/** Its callers place text at the right edge, so it ends at x, standing on y. */
	public static final int anchorLeftBottom = Graphics.BOTTOM | Graphics.RIGHT;

	/** The camera keeps the hero at the centre of the screen. */
	public static final int cameraOffsetX = centerX;
	public static final int cameraOffsetY = centerY;

	/** Sheets keep their image whole, because traps swap sheetImage at run time. */
	public static final boolean splitFrames = false;

	private Config() {
	}
}
