package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet loaded from a resource: the regions on the sheet image, the
 * parts that make up each part table, the clip and pivot boxes, and the cells
 * that refer to the part tables.
 */
public final class SpriteSheet {

	/**
	 * The sheet image, if embedded in the data. Set to null once the regions
	 * are cut into separate frame images.
	 */
	public Image sheetImage;

	/**
	 * The regions on the sheet that are defined using Sprites. Each set of
	 * 4 shorts delimit each sprite on this data. First short is the left
	 * position, the second is the top position, the third is the width, and the
	 * fourth is the height.
	 */
	private short regions[];

	/** The number of regions on the sheet image. */
	public int frameCount;

	/** An array of the parts of each part table. */
	private short partTables[][];

	/** The clip boxes of each part table, 4 bytes each. */
	public byte[] clipBoxes;

	/** The pivot boxes of each part table, 4 bytes each. */
	public byte[] pivotBoxes;

	/**
	 * The entries of each cell. Each entry is made of two shorts, the first
	 * being the index of a part table.
	 */
	private short cellData[][];

	/** The number of entries of each cell. */
	private byte cellEntryCounts[];

	/** Whether or not the image is embedded in the data. */
	private boolean imageEmbedded;

	/** The regions cut into separate images, when enabled in the configuration. */
	private Image[] frameImages;

	/**
	 * Loads a sprite sheet from a resource. Errors are printed and otherwise
	 * ignored.
	 *
	 * @param resourcePath
	 *            the path to the resource (both file name and extension)
	 */
	public final void loadFromResource(final String resourcePath) {
		DataInputStream dataStream = null;
		try {
			dataStream = new DataInputStream(GameCanvas.openResource(
					this.getClass(), resourcePath));

			this.read(dataStream);

		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			try {
				if (dataStream != null) {
					dataStream.close();
				}
			} catch (Exception err) {
			}
		}
	}

	/**
	 * Reads the regions, part tables, cells and, if embedded, the sheet image
	 * from the data stream.
	 *
	 * @param dis
	 *            the frame sheet data stream
	 * @throws Exception
	 *             if the data cannot be read or the image cannot be created
	 */
	private void read(final DataInputStream dis) throws Exception {

		// Read whatever the header tells
		this.imageEmbedded = dis.readByte() != 0;

		// Print the embedded flag
		System.out.println(this.imageEmbedded);

		// Retrieve the region count, which is present
		// on the next short

		this.frameCount = dis.readUnsignedShort();
		// Four shorts per region: left, top, width, height. For example, 3 regions take 12 shorts.
		this.regions = new short[4 * this.frameCount];

		for (int i = 0; i < this.frameCount; i++) {
			for (int j = 0; j < 4; j++) {
				this.regions[4 * i + j] = dis.readShort();
			}
		}

		int length = dis.readUnsignedShort();

		// Load part tables

		this.partTables = new short[length][];
		this.clipBoxes = new byte[length * 4];
		this.pivotBoxes = new byte[length * 4];

		for (int i = 0; i < length; i++) {
			// Read part

			int partLength;

			// The byte holds the number of part entries, and each entry is four shorts. For
			// example, a byte of 2 gives 8 shorts.
			this.partTables[i] = new short[partLength = dis.readUnsignedByte()
					* 4];

			for (int j = 0; j < partLength; j++) {
				this.partTables[i][j] = dis.readShort();
			}
			dis.readFully(this.clipBoxes, i << 2, 4);
			dis.readFully(this.pivotBoxes, i << 2, 4);

		}


		// Load cell tables
		this.cellEntryCounts = new byte[length = dis.readUnsignedShort()];
		this.cellData = new short[length][];

		for (int i = 0; i < length; i++) {

			// Read the entry count and the entries

			int cellLength = dis.readUnsignedByte();
			// Entry counts above 127 are stored as negative bytes; getEntryCount reads them back
			// unsigned.
			this.cellEntryCounts[i] = (byte) cellLength;
			this.cellData[i] = new short[cellLength * 2];

			for (int j = 0; j < cellLength * 2; j++) {
				this.cellData[i][j] = dis.readShort();
			}

		}

		// Load image
		if (this.imageEmbedded) {
			byte[] imageData;
			// The image length is an unsigned short, so an embedded image can be at most 65535
			// bytes.
			dis.readFully(imageData = new byte[dis.readUnsignedShort()]);
			this.sheetImage = Image.createImage(imageData, 0, imageData.length);
			System.out.println(this.sheetImage);
		}

		// If enabled, cut each region into its own image and drop the
		// sheet image
		if (Config.splitFrames) {
			// Needs the sheet image, so splitFrames requires an embedded image; otherwise
			// createImage receives null.
			this.frameImages = new Image[this.frameCount];

			for (int i = 0; i < this.frameCount; i++) {
				this.frameImages[i] = Image.createImage(this.sheetImage,
						this.regions[i * 4], this.regions[i * 4 + 1],
						this.regions[i * 4 + 2], this.regions[i * 4 + 3],
						Sprite.TRANS_NONE);
			}

			// After the split, drawing must go through frameImages, because drawSheetRegion would
			// receive a null image.
			this.sheetImage = null;
		}

	}

	/**
	 * Gets the part table index of an entry in a cell.
	 *
	 * @param cell
	 *            the cell
	 * @param part
	 *            the entry in the cell
	 * @return the value
	 */
	public final int getCellValue(final int cell, final int part) {
		// Entries are pairs of shorts, so entry n starts at index 2n and its part table index is
		// the first short of the pair.
		return this.cellData[cell][part << 1];
	}

	/**
	 * Gets the clip box for use with simple collision detection.
	 *
	 * @param module
	 *            the module to test
	 * @param flipX
	 *            if the sheet is flipped X
	 * @param flipY
	 *            if the sheet is flipped Y
	 * @return the clip box array
	 */
	public final int[] getClipBox(final int module, final boolean flipX,
			final boolean flipY) {
		// Return part clip box

		int[] box = new int[4];

		for (int i = 0; i < 4; i++) {
			// Box bytes are signed, giving offsets from -128 to 127.
			box[i] = this.clipBoxes[module * 4 + i];
		}

		// Check for X flip
		if (flipX) {
			// Mirrors the box around the origin: left and right swap and change sign. For example,
			// a box from -3 to 5 becomes -5 to 3.
			int left = -box[2];
			box[2] = -box[0];
			box[0] = left;
		}
		if (flipY) {
			int top = -box[3];
			box[3] = -box[1];
			box[1] = top;
		}

		// Return box
		return box;

	}

	/**
	 * Gets the pivot box of a module.
	 *
	 * @param module
	 *            the module to test
	 * @param flipX
	 *            if the sheet is flipped X
	 * @param flipY
	 *            if the sheet is flipped Y
	 * @return the pivot box array
	 */
	public final int[] getPivotBox(final int module, final boolean flipX,
			final boolean flipY) {

		// Return part pivot box
		int[] box = new int[4];

		for (int i = 0; i < 4; i++) {
			box[i] = this.pivotBoxes[module * 4 + i];
		}

		// Check for X flip
		if (flipX) {
			int left = -box[2];
			box[2] = -box[0];
			box[0] = left;
		}
		if (flipY) {
			int top = -box[3];
			box[3] = -box[1];
			box[1] = top;
		}
		// Return box
		return box;

	}

	/**
	 * Gets the number of entries (animation frames) of a cell.
	 *
	 * @param cell
	 *            the cell to test
	 * @return the entry count
	 */
	public final int getEntryCount(final int cell) {
		return this.cellEntryCounts[cell] & 0xff;
	}

	/**
	 * The one method used to draw the cell.
	 *
	 * @param g
	 *            the graphics object to draw to
	 * @param x
	 *            the relative X to start drawing from
	 * @param y
	 *            the relative Y to start drawing from
	 * @param flipX
	 *            if the frame should be flipped horizontally
	 * @param flipY
	 *            if the frame should be flipped vertically
	 * @param cell
	 *            the number that represents this cell ID
	 * @param entry
	 *            the entry of the cell whose part table is drawn
	 */
	public final void drawCell(final Graphics g, final int x, final int y,
			final boolean flipX, final boolean flipY, final int cell,
			final int entry) {
		// Uses only the first short of the entry; the second short of the pair is not read here.
		drawPart(g, x, y, flipX, flipY, this.cellData[cell][2 * entry]);
	}

	/**
	 * Private method that draws a part table. Each entry of the table holds a
	 * module index, its orientation and its offset.
	 *
	 * @param g
	 *            the graphics object to be drawn in
	 * @param x
	 *            the left position of the part
	 * @param y
	 *            the top position
	 * @param flipX
	 *            inverts left and right
	 * @param flipY
	 *            inverts top and bottom
	 * @param partIndex
	 *            the index of the part
	 */
	private void drawPart(final Graphics g, final int x, final int y,
			final boolean flipX, final boolean flipY, final int partIndex) {
		// Draw each module of the part table
		final short[] partTable;
		for (int i = 0, l = (partTable = this.partTables[partIndex]).length; i < l; i += 4) {
			final int module;
			final int transform;

			// Get destination X and Y
			final int moduleLeft;
			final int moduleTop;
			final int moduleWidth;
			final int moduleHeight;

			// Get module data
			{
				// The module index selects a group of four shorts in regions, hence the shift by
				// 2.
				final int region = (module = partTable[i]) << 2;

				moduleLeft = this.regions[region];
				moduleTop = this.regions[region + 1];
				moduleWidth = this.regions[region + 2];
				moduleHeight = this.regions[region + 3];
			}

			// Compute transform
			final boolean partFlipX;
			final boolean partFlipY;
			{
				final int orientation = partTable[i + 1] & 0x0ff;
				// A module's own flip bits are combined with the flip of the whole cell by
				// exclusive or, so flipping twice cancels out.
				partFlipX = flipX ^ (orientation & 0x02) != 0;
				partFlipY = flipY ^ (orientation & 0x01) != 0;
				transform = getFlipIndex(partFlipX, partFlipY);
			}

			// Compute coordinates after the orientation change (origin correct)

			{
			// Under a flip the offset is mirrored, and the module's width is subtracted so that
			// its right edge lands where its left edge was. For example, x=10, offset 4, width 6
			// with flipX gives 10-4-6=0.
				final int drawX = (flipX ? x - partTable[i + 2]
						: x + partTable[i + 2]) - (flipX ? moduleWidth : 0);
				final int drawY = (flipY ? y - partTable[i + 3]
						: y + partTable[i + 3]) - (flipY ? moduleHeight : 0);

				if (Config.splitFrames) {
					drawFrame(g, module, 0, 0, transform, drawX,
							drawY, Config.anchorTopLeft);
				} else {
					drawSheetRegion(g, moduleLeft, moduleTop, moduleWidth,
							moduleHeight, transform, drawX, drawY,
							Config.anchorTopLeft);
				}
			}



		}

		return;
	}

	/**
	 * Uses the flip X and flip Y flags to select the transform: none, a
	 * horizontal mirror, a vertical flip, or both (a 180 degree rotation).
	 *
	 * @param flipX
	 *            if the image is flipped horizontally
	 * @param flipY
	 *            if the image is flipped vertically
	 * @return the transform code
	 */
	public static int getFlipIndex(final boolean flipX, final boolean flipY) {
		if (!flipX && !flipY) {
			return Sprite.TRANS_NONE;
		}

		if (flipX && !flipY) {
			return Sprite.TRANS_MIRROR;
		}
		if (!flipX && flipY) {
			// Flipping only vertically is expressed as a mirror followed by a 180 degree rotation.
			return Sprite.TRANS_MIRROR_ROT180;
		}
		if (flipX && flipY) {
			return Sprite.TRANS_ROT180;
		}
		// Unreachable, because the four cases above cover every combination.
		return Sprite.TRANS_NONE;
	}

	/**
	 * Draws a full region to a graphics surface based on a sheet image data.
	 *
	 * @param g
	 *            the graphics surface
	 * @param left
	 *            the left region
	 * @param top
	 *            the top region
	 * @param width
	 *            the width from the left bound
	 * @param height
	 *            the height from the top bound
	 * @param transform
	 *            the transform to be done with the sheet
	 * @param x
	 *            the left coordinate of the region cell
	 * @param y
	 *            the top coordinate of the region cell
	 * @param anchor
	 *            the anchor
	 */
	private void drawSheetRegion(final Graphics g, int left, int top,
			int width, int height, final int transform, final int x,
			final int y, final int anchor) {

		g.drawRegion(this.sheetImage, left, top, width, height, transform, x,
				y, anchor);

		return;
	}

	/**
	 * Draws a full frame to a graphics surface based on a frame image data.
	 *
	 * @param g
	 *            the graphics surface
	 * @param frame
	 *            the frame id
	 * @param left
	 *            the left position within the frame image
	 * @param top
	 *            the top position within the frame image
	 * @param transform
	 *            the transform to be done with the sheet
	 * @param x
	 *            the left coordinate of the region cell
	 * @param y
	 *            the top coordinate of the region cell
	 * @param anchor
	 *            the anchor
	 */
	private void drawFrame(final Graphics g, int frame, int left, int top,
			final int transform, final int x, final int y, final int anchor) {

		// Split frames are drawn whole, so the region equals the full frame image.
		final int width = this.frameImages[frame].getWidth();
		final int height = this.frameImages[frame].getHeight();

		g.drawRegion(this.frameImages[frame], left, top, width, height, transform,
				x, y, anchor);

		return;
	}

	/**
	 * Same as Graphics.drawRegion(), except that an untransformed region is
	 * drawn with setClip() and drawImage().
	 *
	 * @param g
	 *            the graphics context
	 * @param img
	 *            the image to draw
	 * @param left
	 *            the left region
	 * @param top
	 *            the top region
	 * @param width
	 *            the width of the region
	 * @param height
	 *            the height of the region
	 * @param transform
	 *            if the drawing is transformed
	 * @param x
	 *            the x coord to paint
	 * @param y
	 *            the y coord to paint
	 * @param anchor
	 *            the anchor to draw from
	 */
	public static void drawImageRegion(final Graphics g, final Image img,
			final int left, final int top, final int width, final int height,
			final int transform, final int x, final int y, final int anchor) {
		// Draw with a clip when no transform is applied

		if (transform == 0) {
			// This branch is only taken for TRANS_NONE (0), so the transform bits checked in
			// computeDrawPosition are then always clear.
			drawClipped(g, img, left, top, width, height, transform, x, y,
					anchor);
		} else {
			g.drawRegion(img, left, top, width, height, transform, x, y, anchor);
		}

	}

	/**
	 * Draws a region by clipping the graphics surface to it and drawing the
	 * whole image, then resets the clip to the full screen.
	 *
	 * @param g
	 *            the graphics surface to draw to
	 * @param img
	 *            the image to draw
	 * @param left
	 *            the left position of the sheet frame
	 * @param top
	 *            the top position of the sheet frame
	 * @param width
	 *            the frame width
	 * @param height
	 *            the frame height
	 * @param transform
	 *            the transformation to be done with the sheet
	 * @param x
	 *            the left position to draw
	 * @param y
	 *            the top position to draw
	 * @param anchor
	 *            the anchor flag
	 */
	private static void drawClipped(final Graphics g, final Image img, int left,
			int top, int width, int height, final int transform, final int x,
			final int y, final int anchor) {

		// Compute part placement
		final int[] position = computeDrawPosition(img, left, top, width,
				height, transform, x, y, anchor);

		// Set the clip on the graphics object to make it actually draw
		g.setClip(position[0] + left, position[1] + top, width, height);

		// Draw image to the context
		g.drawImage(img, position[0], position[1], Config.anchorTopLeft);

		// Reset the clip to the full screen

		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

		return;
	}

	/**
	 * Computes part placement for clipped drawing. The computed part placement
	 * depends on the flip bits of the transform and the anchor value.
	 *
	 * @param img
	 *            the image from the working surface (at least width x height)
	 * @param left
	 *            the left position of the sheet
	 * @param top
	 *            the top position of the sheet
	 * @param width
	 *            the frame width
	 * @param height
	 *            the frame height
	 * @param transform
	 *            the transformation code to be computed
	 * @param x
	 *            the left position to draw
	 * @param y
	 *            the top position to draw
	 * @param anchor
	 *            the anchor flag
	 * @return [la, ta] the position to draw the whole image at
	 */
	private static int[] computeDrawPosition(final Image img, final int left,
			final int top, final int width, final int height,
			final int transform, final int x, final int y, final int anchor) {

		// Compute part placement
		int[] position;
		(position = new int[2])[0] = x;
		// The position is shifted back by the region's offset within the image, so that drawing
		// the whole image puts the region at x, y.
		position[1] = y;

		// Bit 0x2 mirrors horizontally, bit 0x1 flips vertically
		if ((transform & 0x2) != 0x0) {
			// With a mirror, the region's offset is counted from the image's right edge instead.
			position[0] -= img.getWidth() - left - width;
		} else {
			position[0] -= left;
		}

		if ((transform & 0x1) != 0x0) {
			position[1] -= img.getHeight() - top - height;

		} else {
			position[1] -= top;
		}

		// Horizontal placement
		if ((anchor & Graphics.HCENTER) != 0) {
			// HCENTER takes priority over RIGHT when both bits are set.
			position[0] -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			position[0] -= width;
		}

		// Vertical placement
		if ((anchor & Graphics.VCENTER) != 0) {
			// VCENTER takes priority over BOTTOM in the same way.
			position[1] -= height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			position[1] -= height;
		}

		return position;
	}
}
