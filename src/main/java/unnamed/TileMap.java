/*
 * Loads a tile map from a binary resource (width and height as unsigned shorts, then two row-major
 * tile layers of unsigned shorts, then one collision byte per tile) and cuts a tile sheet into
 * 16x16 images. draw paints one layer at a pixel offset, skipping empty tiles and tiles outside
 * the camera's tile range. The map size, collision bytes and camera position are static, so every
 * method that uses them depends on the latest constructed map. Camera moves go through clamping
 * setters, and applyScroll acts on at most one flag from pendingScroll per call.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Layer 0, indexed x + y * mapWidth; the low 14 bits pick an image in tileImages, bit 14 flips
     * it horizontally, bit 15 vertically.
     */
    private short[] tileIds;
    /**
     * Layer 1, with the same index and bit layout as tileIds.
     */
    private short[] overlayTiles;
 /**
 * Collision data, one byte per tile
 */
    private static byte[] collisionData;
// Map dimensions in tiles
    public static int mapWidth;
    /**
     * Static, so each new map overwrites the size used by collision and camera clamping.
     */
    public static int mapHeight;

// View dimensions in tiles
    private int viewCols;
    /**
     * One tile more than fits on screen, to cover a partly visible tile when the offset is not a
     * multiple of 16; a 176-pixel width gives 12 columns.
     */
    private int viewRows;
    public static final int viewWidth = Config.screenWidth;
    public static final int viewHeight = Config.screenHeight;

    /**
     * Indexed row * cols + col across the sheet, matching the 14-bit tile numbers in the layers.
     */
    private Image[] tileImages;

// Camera position in pixels
    public static int cameraX; // current camera position (upper-left corner)
    /**
     * Both are kept within 0 and map size minus screen size by the setters below.
     */
    public static int cameraY;

    /**
     * Flags for up, down, left and right, in that order; applyScroll clears the first set one.
     */
    public static boolean[] pendingScroll = new boolean[4];

    public TileMap(String mapPath, String tilesPath)
    {
        // On a read failure the exception is only printed, so the map can be left partly filled.
        loadMap(mapPath);
        loadTiles(tilesPath);
       
        viewCols = viewWidth / 16 + 1;
        viewRows = viewHeight / 16 + 1;
    }

    private void loadMap(String resource)
    {
        DataInputStream in = null;
        try 
        {
            in = new DataInputStream(GameCanvas.openResource("".getClass(), resource));

            mapWidth = in.readUnsignedShort();
            mapHeight = in.readUnsignedShort();
            // Releasing the old arrays before the gc call lets their memory be reclaimed before
            // the three new arrays are allocated.
            tileIds = overlayTiles = null;
            collisionData = null;
            System.gc();
            // One entry per tile, e.g. a 64x48 map gives 3072 entries in each array.
            tileIds = new short[mapWidth * mapHeight];
            overlayTiles = new short[mapWidth * mapHeight];
            collisionData = new byte[mapWidth * mapHeight];

            int i = 0;

            for (int y = 0; y < mapHeight; ++y)
            {
                for (int x = 0; x < mapWidth; ++x)
                {
                    int value = in.readUnsignedShort();
                    // The cast keeps all 16 bits, so a set vertical-flip bit makes the short
                    // negative; draw masks it back.
                    tileIds[x + y * mapWidth] = (short) value;
                }
            }

            for (int y = 0; y < mapHeight; ++y)
            {
                for (int x = 0; x < mapWidth; ++x)
                {
                    int value = in.readUnsignedShort();
                    overlayTiles[x + y * mapWidth] = (short) value;
                }
            }

            for (int y = 0; y < mapHeight; ++y)
            {
                for (int x = 0; x < mapWidth; ++x)
                {
                    // Collision bytes come after both tile layers in the stream.
                    collisionData[x + y * mapWidth] = in.readByte();
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    private void loadTiles(String path)
    {
        try
        {
            Image tileSheet = Image.createImage(path);

            // Integer division drops any strip narrower than 16 pixels; a 100-pixel-wide sheet
            // gives 6 columns.
            int cols = tileSheet.getWidth() / 16;
            int rows = tileSheet.getHeight() / 16;
            
            tileImages = new Image[cols * rows];
            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < cols; col++)
                {
                    tileImages[row * cols + col] = Image.createImage(tileSheet, col * 16, row * 16, 16, 16, 0);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Paints all the tiles of the given layer. Will not paint out of viewport region.
     */
    public final void draw(Graphics graphics, int dx, int dy, int layer)
    {
        graphics.setClip(0, 0, viewWidth, viewHeight);

        // Only layers 0 and 1 map to an array; any other value yields null.
        short[] tiles = getLayer(layer);

        // dx is the negated scroll position: dx = -40 gives column 2, and that tile is drawn at 2
        // * 16 - 40 = -8.
        int col = toTileX(dx);
        int row = toTileY(dy);
        int endCol = col + viewCols;
        // One extra row beyond viewRows is scanned.
        int endRow = row + viewRows + 1;
        int tile;
        for (int y = row; y < endRow; y++)
        {
            if (y < 0 || y >= mapHeight)
            {
                continue;
            }
            for (int x = col; x < endCol; x++)
            {
                // This culling uses the static camera, not dx and dy, so the two must agree for
                // tiles to appear.
                if (x < 0 || x >= mapWidth || !isInView(x, y))
                {
                    continue;
                }
                short rawTile = tiles[x + y * mapWidth];
                // Keeps the 14 index bits and drops both flip bits.
                tile = rawTile & 16383;
                // 16383 marks an empty tile
                if (tile == 16383)
                {
                    continue;
                }

                boolean hFlip = (rawTile & 0x4000) != 0;
                boolean vFlip = (rawTile & 0x8000) != 0;
                int flipMode = SpriteSheet.getFlipIndex(hFlip, vFlip);

                SpriteSheet.drawImageRegion(graphics, tileImages[tile], 0, 0, 16, 16, flipMode, x * 16 + dx, y * 16 + dy, 0);
            }
        }
    }

    private static boolean isInView(int x, int y)
    {
        
        int startX = getCameraX() / 16;
        int startY = getCameraY() / 16;

        // The end tile is inclusive, with one extra row; camera x 40 on a 176-pixel screen gives
        // columns 2 to 13.
        int endX = startX + (Config.screenWidth / 16);
        int endY = startY + (Config.screenHeight / 16) + 1;

        if (x >= startX && x <= endX && y >= startY && y <= endY)
        {
            return true;
        }

        return false;
    }

    private final short[] getLayer(int layer)
    {
        short[] tiles = null;

        switch (layer)
        {
            case 0:
                tiles = tileIds;

                break;
            case 1:
                tiles = overlayTiles;

                break;
        }
        return tiles;
    }

    private static int toTileX(int x)
    {
        // Negates before dividing; Java truncates toward zero, so dx = 8 gives column 0.
        return -x / 16;
    }

    private static int toTileY(int y)
    {
        return -y / 16;
    }

    /**
     * @param x in pixels
     * @param y in pixels
     * @return collision data of the tile at x,y,
     *      -1 if x or y out of bounds
     */
    public static final byte getCollision(int x, int y)
    {

        // Coordinate 0 counts as out of bounds, like the far edges.
        if (y >= mapHeight * 16 || y <= 0 || x >= mapWidth * 16 || x <= 0)
        {
            return -1;
        }
        byte ret = 0;

        try
        {

            // Pixel to tile: x 40, y 20 is tile (2, 1), index mapWidth + 2. Any exception,
            // including a null array before a load, returns -1.
            ret = collisionData[(y / 16) * mapWidth + (x / 16)];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return -1;
        }
        catch (Exception e)
        {
            return -1;
        }
        return ret;
    }

    /**
     * @param x in pixels
     * @param y in pixels
     * @param value sets the collision byte at the given x,y to the given collision value
     *      does nothing if y out of bounds
     */
    public static void setCollision(int x, int y, byte value)
    {

        // Only y is checked; an index outside the array is caught and ignored.
        if (y >= mapHeight * 16 || y <= 0)
        {
            return;
        }

        try
        {
            collisionData[(y / 16) * mapWidth + (x / 16)] = value;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return;
        }
        catch (Exception e)
        {
        }
    }

    public static final byte[] getCollisionData()
    {
        // The live array is returned, so writes through it change what getCollision reports.
        return collisionData;

    }

    public static final int getPixelWidth()
    {
        return mapWidth * 16;
    }

    public static final int getPixelHeight()
    {
        return mapHeight * 16;
    }

    //CAMERA//
    public static void follow(GameCanvas player)
    {
        // Puts the player at the configured offset within the view, then applies at most one
        // pending scroll from that clamped position.
        setCamera(player.posX - Config.cameraOffsetX, player.posY - Config.cameraOffsetY);
        applyScroll(player);

    }


    public static int getCameraX()
    {
        return cameraX;
    }

    public static int getCameraY()
    {
        return cameraY;
    }

    private static void setCameraX(int x)
    {
        cameraX = x < 0 ? 0 : x;
        // When the map is narrower than the screen, this upper bound is negative and wins over the
        // zero clamp.
        cameraX = cameraX > getPixelWidth() - Config.screenWidth ? getPixelWidth() - Config.screenWidth : cameraX;
    }

    private static void setCameraY(int y)
    {
        cameraY = y < 0 ? 0 : y;
        cameraY = cameraY > getPixelHeight() - Config.screenHeight ? getPixelHeight() - Config.screenHeight : cameraY;
    }

    public static void setCamera(int x, int y)
    {

        // Same clamping as the single-axis setters, with both axes stored together at the end.
        int tempx = x < 0 ? 0 : x;
        int tempy = y < 0 ? 0 : y;

        tempx = tempx > getPixelWidth() - Config.screenWidth ? getPixelWidth() - Config.screenWidth : tempx;
        tempy = tempy > getPixelHeight() - Config.screenHeight ? getPixelHeight() - Config.screenHeight : tempy;

        cameraX = tempx;
        cameraY = tempy;


    }

    // Scroll TileMap
    /**
     * pendingScroll[0] = up
     * pendingScroll[1] = down
     * pendingScroll[2] = left
     * pendingScroll[3] = right
     */


    private static void applyScroll(GameCanvas player)
    {

        // The scroll step is the player's walk speed for its current variant.
        int scrollSpeed = player.walkSpeeds[player.variant];

        int tempY = getCameraY();
        int tempX = getCameraX();

        // Flags are tested up, down, left, right; only the first set one is handled, and it is
        // cleared even when the move is refused.
        int idx = 0;
        if (pendingScroll[idx])
        {
            pendingScroll[idx] = !pendingScroll[idx];

            tempY -= scrollSpeed;
            // Refused if the camera would pass the top, or if the player is within half a screen
            // of the map's bottom.
            if (tempY < 0)
            {
                return;
            }
            if (player.posY > getPixelHeight() - (Config.screenHeight >> 1))
            {
                return;
            }
            setCameraY(tempY);

            return;
        }
        idx++; //1
        if (pendingScroll[idx])
        {
            pendingScroll[idx] = !pendingScroll[idx];
            tempY += scrollSpeed;
            // Refused past the lowest camera position, or while the player is in the top
            // half-screen of the map.
            if (tempY > getPixelHeight() - Config.screenHeight)
            {
                return;
            }
            if (player.posY < Config.screenHeight >> 1)
            {
                return;
            }

            setCameraY(tempY);

          return;
        }
        idx++; //2
        if (pendingScroll[idx])
        {
            pendingScroll[idx] = !pendingScroll[idx];

            tempX -= scrollSpeed;
            // Refused if it would pass the left edge, or if the player is within half a screen of
            // the right edge.
            if (tempX < 0)
            {
                return;
            }
            if (player.posX > getPixelWidth() - (Config.screenWidth >> 1))
            {
                return;
            }
            setCameraX(tempX);
            return;
        }
        idx++; //3
        if (pendingScroll[idx])
        {
            pendingScroll[idx] = !pendingScroll[idx];

            tempX += scrollSpeed;
            // Refused past the rightmost camera position, or while the player is in the left
            // half-screen.
            if (tempX > getPixelWidth() - Config.screenWidth)
            {
                return;
            }
            if (player.posX < Config.screenWidth >> 1)
            {
                return;
            }
            setCameraX(tempX);
          return;
        }
    }
}
