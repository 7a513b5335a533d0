/*
 * Loads one level's grid from the resource level<N>.map, keeping per-layer tile images and
 * transforms plus one 4-bit code per cell. It draws the layers into a static off-screen image used
 * as a wrap-around ring buffer, a tile or two larger than the 240-by-320 view. The constructor
 * loads the map, sizes the buffer, resets the origin and fills the buffer. After that, updateView
 * draws only the rows and columns a scroll exposes, and renderView copies the view out of the ring
 * in up to four clipped blits. Map size, tile arrays, origin and buffer are static, so they hold
 * whatever the last loaded TileMap set.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameFonts;
import game.MainCanvas;
import util.animation.AnimationSet;

public class TileMap implements GameFonts{
    public int pixelWidth, pixelHeight;
    public static int mapPixelWidth, mapPixelHeight;
    public int tileFlagMask = 0x0F;

    /**
     * One 4-bit code per cell, row-major (index = row * mapCols + col); read by tileAtIndex and
     * tileAtPixel.
     */
    public byte[] tileCodes;

    public static short mapCols, mapRows;             // 地图列数、行数

    private int tileCount;
    private byte tileSetIds[]; // 图集资源ID
    /**
     * Per layer, per cell: the image index into that layer's tile set, or -1 where the file held
     * 0, so renderRegion skips the cell.
     */
    public static short tileIds[][];
    /**
     * Per layer, per cell: the transform from the top four bits of the cell's file value, with 5
     * and 6 exchanged on load.
     */
    public static byte tileFlags[][];

    /**
     * One tile set per layer, null for a layer whose set id is negative; layers with the same id
     * share one AnimationSet.
     */
    AnimationSet[] tileSource;

    /** 视口缓冲画布 */
    public static Image viewImage = null;
    public static Image spareImage = null;

    public int viewWidth, viewHeight;              // 视口/缓存画布尺寸

    public static Graphics screenGraphics = null, tempGraphics = null;

    public boolean dirty = true;                     // 视口是否重绘
    public int tileW, tileH;
    public int levelIndex;
    public static boolean useCustomOrigin;
    public int layerCount = 0;                   // 图层数量
    public boolean hasChanged = false;
    public int lastViewW, lastViewH;

    public static int originX, originY;
    public static int scrollX, scrollY;

    private MainCanvas canvas;

    /**
     * Size of the ring buffer, shared by all instances and set once by initBuffers.
     */
    public static int bufferWidth, bufferHeight;
    static Image bufferImage;
    static Graphics bufferGraphics;

    /**
     * Inclusive column and row range the ring buffer currently holds; updateView compares it with
     * the new range to find what to draw.
     */
    int firstCol, lastCol, firstRow, lastRow;

    public static byte modeNone = 0x00, modeFirst = 0x01, modeSecond = 0x02;
    public boolean visible = true;

    public TileMap(MainCanvas canvas, int level)
    {
        this.canvas = canvas;
        levelIndex = level;
        // reload must come first: it sets tileW and tileH, which initBuffers needs to size the
        // buffer.
        reload();
        initBuffers();
        viewImage = bufferImage;
        viewWidth = viewImage.getWidth();
        viewHeight = viewImage.getHeight();
        setOrigin(false, 0, 0, 0, 0);
        lastViewW = viewWidth;
        lastViewH = viewHeight;
        dirty = true;
        // Draws every visible tile for scroll (0, 0) and records the drawn range, so later calls
        // can draw only strips.
        updateView(0, 0, true);
    }

    /** 释放地图数据与图集资源 */
    public void release()
    {
        // tileIds and tileFlags are static, so this also clears them for any other TileMap.
        tileCodes = null;
        tileIds = null;
        tileFlags = null;
        tileSource = null;
    }

    /**
     * With useCustom false the four arguments are ignored and origin and scroll come from the
     * static map size, so this must run after a map is loaded.
     */
    public static void setOrigin(boolean useCustom, int originLeft, int originTop, int scrollLeft, int scrollTop)
    {
        useCustomOrigin = useCustom;
        if (useCustom) {
            originX = originLeft;
            originY = originTop;
            scrollX = scrollLeft;
            scrollY = scrollTop;
        } else {
            originX = 0;
            originY = mapPixelWidth - 240;
            scrollX = 0;
            scrollY = mapPixelHeight - 320;
        }
    }

    /** 重新加载地图数据和关联图集 */
    public void reload()
    {
        loadLevel(levelIndex);
    }

    /** 重新加载地图数据到属性中 */
    private void loadLevel(int lvl)
    {
        try {
            GameDrawer gfx = canvas.gfx;
            // File layout, big-endian: columns and rows as shorts, tile width and height as bytes,
            // the layer count, one tile-set id byte per layer, a short per cell for each layer,
            // then the 4-bit cell codes packed two per byte.
            ByteArrayInputStream baiStream = new ByteArrayInputStream(GameDrawer.readResourceBytes("level" + lvl + ".map"));
            DataInputStream disStream = new DataInputStream(baiStream);
            mapCols = disStream.readShort();
            mapRows = disStream.readShort();
            tileW = disStream.readByte();
            tileH = disStream.readByte();
            // Cast to short: a product above 32767 wraps.
            pixelHeight = (short)(mapRows * tileH);
            pixelWidth = (short)(mapCols * tileW);
            mapPixelWidth = pixelWidth;
            mapPixelHeight = pixelHeight;
            tileCodes = new byte[mapCols * mapRows];
            tileCount = mapCols * mapRows;
            layerCount = disStream.readByte();
            tileSetIds = new byte[layerCount];
            for (int idx = 0; idx < layerCount; ++idx) {
                tileSetIds[idx] = disStream.readByte();
            }
            tileIds = new short[layerCount][tileCount];
            tileFlags = new byte[layerCount][tileCount];
            for (byte layer = 0; layer < layerCount; ++layer) {
                for (int cellIdx = 0; cellIdx < tileCount; ++cellIdx) {
                    // Low 12 bits minus one give the image index, so 0 becomes -1 (empty); the top
                    // 4 bits are the transform. Example: raw 0x5003 gives index 2 and transform 5,
                    // stored as 6 by the exchange below.
                    short raw = disStream.readShort();
                    tileIds[layer][cellIdx] = (short)((raw & 0x0FFF) - 1);
                    tileFlags[layer][cellIdx] = (byte)((raw >> 12) & 0x0F);
                    if (tileFlags[layer][cellIdx] == 5) {
                        tileFlags[layer][cellIdx] = 6;
                    } else if (tileFlags[layer][cellIdx] == 6) {
                        tileFlags[layer][cellIdx] = 5;
                    }
                }
            }
            // Even cells take the low nibble of a freshly read byte, odd cells the high nibble of
            // the same byte: byte 0x3A gives 10, then 3. With an odd cell count the last high
            // nibble is not used.
            byte packed = 0;
            for (int idx = 0; idx < tileCodes.length; ++idx) {
                if (idx % 2 == 0) {
                    packed = disStream.readByte();
                    tileCodes[idx] = (byte)(packed & 0x0F);
                } else {
                    tileCodes[idx] = (byte)((packed >>> 4) & 0x0F);
                }
            }
            disStream.close();
            System.gc();
        } catch (Exception e) {
            // A failed read is only printed; fields set before the failure stay, and the tile sets
            // are still loaded below.
            e.printStackTrace();
        }
        loadTileSets(lvl);
    }

    /** 根据关卡加载对应的图集资源 */
    public void loadTileSets(int lvl)
    {
        try {
            tileSource = new AnimationSet[layerCount];
            for (int idx = 0; idx < layerCount; ++idx) {
                // A negative id leaves that layer's set null.
                if (tileSetIds[idx] < 0) continue;
                // An earlier layer with the same id lends its set, so repeated ids reuse it.
                for (int dupIdx = 0; dupIdx < idx; ++dupIdx) {
                    if (tileSetIds[idx] == tileSetIds[dupIdx]) {
                        tileSource[idx] = tileSource[dupIdx];
                    }
                }
                if (tileSource[idx] != null) continue;
                // Ids below 10 are padded to two digits: id 3 with 16x16 tiles loads
                // tileSet03_16x16, and id 12 loads tileSet12_16x16.
                if (tileSetIds[idx] < 10) {
                    GameDrawer gfx = canvas.gfx;
                    tileSource[idx] = GameDrawer.loadAnimation("tileSet0" + tileSetIds[idx] + "_" + tileW + "x" + tileH);
                } else {
                    GameDrawer gfx = canvas.gfx;
                    tileSource[idx] = GameDrawer.loadAnimation("tileSet" + tileSetIds[idx] + "_" + tileW + "x" + tileH);
                }
            }
        } catch (Exception e) {
        }
    }

    /** 获取指定下标的图块编号 */
    public int tileAtIndex(int index)
    {
        // Any index outside the grid yields 19 instead of throwing.
        if (index < 0 || index >= mapCols * mapRows) {
            return 19;
        }
        return (tileCodes[index]);
    }

    /** 获取屏幕坐标位置的图块编号 */
    public int tileAtPixel(int px, int py)
    {
        if (py < 0 || px < 0 || px >= mapPixelWidth || py >= mapPixelHeight) {
            return 19;
        }
        // Pixel to cell: with 16x16 tiles, (40, 35) is row 2, column 2, so the index is 2 *
        // mapCols + 2.
        int idx = py % this.pixelHeight / tileH * mapCols + px % this.pixelWidth / tileW;
        return (tileCodes[idx]);
    }

    /**
     * True when bit number bit is set: bit 2 of flags 5 (binary 101) is set, bit 1 is not.
     */
    public boolean hasFlag(int bit, int flags)
    {
        return (flags & (1 << bit)) != 0;
    }

    public static void drawSprite(Graphics g, AnimationSet anim, int imageIdx, int x, int y, int flip)
    {
        anim.drawSpriteFrame(g, imageIdx, x, y, flip);
    }

    /** 绘制单个图块到指定图形上下文 */
    public void drawTile(Graphics g, int px, int py, int setIdx, int tileImg, int flip)
    {
        try {
            // For value 4 this x shift offsets the one-pixel decrement that drawImageFrame applies
            // to the same tile after it exchanges 4 and 7.
            if (flip == 4) {
                ++px;
            }
            drawSprite(g, tileSource[setIdx], tileImg, px, py, flip);
        } catch (Exception exTile) {
            // A failed tile draw is printed and marks the view dirty.
            exTile.printStackTrace();
            dirty = true;
        }
    }

    /** 初始化缓冲，并创建画布 */
    public void initBuffers()
    {
        // The buffer is static and created once; later calls return here, whatever tile size the
        // new map uses.
        if (bufferImage != null) {
            return;
        }
        // Width is the 240-pixel view plus at least one spare tile: 16-pixel tiles give 256, and
        // 32-pixel tiles give (7 + 2) * 32 = 288. Height gets two spare tiles when 320 divides
        // evenly, so 16-pixel tiles give 352.
        if (240 % tileW == 0) {
            bufferWidth = 240 + tileW;
        } else {
            bufferWidth = (240 / tileW + 2) * tileW;
        }
        if (320 % tileH == 0) {
            bufferHeight = 320 + 2 * tileH;
        } else {
            bufferHeight = (320 / tileH + 2) * tileH;
        }
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /** 更新视口绘制 */
    public void updateView(int scrollLeft, int scrollTop, boolean forceFull)
    {
        int endCol;
        // Visible range: columns run from startCol for ceil(240 / tileW) + 1 columns, and rows for
        // 320 / tileH + 2 rows. With 16-pixel tiles, scrollLeft 20 gives columns 1 to 16.
        int startCol = scrollLeft / tileW;
        int endRow, startRow;
        endCol = startCol + (240 + tileW - 1) / tileW;
        startRow = scrollTop / tileH;
        endRow = startRow + 320 / tileH + 1;
        // A full draw records the new range, so the strip checks below find nothing changed.
        if (forceFull) {
            renderRegion(startCol, startRow, endCol, endRow);
            firstCol = startCol;
            lastCol = endCol;
            firstRow = startRow;
            lastRow = endRow;
        }
        // Only the newly exposed columns are drawn, across the new row range. Moving from columns
        // 0-15 to 1-16 draws column 16 only; moving left draws from startCol up to the old
        // firstCol - 1. The strips land on the ring positions that the old columns held.
        if (firstCol != startCol || lastCol != endCol) {
            int colStart, colEnd;
            if (firstCol < startCol) {
                colStart = lastCol + 1;
                colEnd = endCol;
            } else {
                colStart = startCol;
                colEnd = firstCol - 1;
            }
            renderRegion(colStart, startRow, colEnd, endRow);
            firstCol = startCol;
            lastCol = endCol;
        }
        // Same for rows, drawn across the already updated column range, so the corner cells of a
        // diagonal scroll are covered too.
        if (firstRow != startRow || lastRow != endRow) {
            int rowStart, rowEnd;
            if (firstRow < startRow) {
                rowStart = lastRow + 1;
                rowEnd = endRow;
            } else {
                rowStart = startRow;
                rowEnd = firstRow - 1;
            }
            renderRegion(startCol, rowStart, endCol, rowEnd);
            firstRow = startRow;
            lastRow = endRow;
        }
    }

    /** 绘制指定划分范围的图块 */
    public void renderRegion(int startCol, int startRow, int endCol, int endRow)
    {
        int flip, index;
        short tileIdx = 0;
        int renderTileIdx = 0, renderSetIdx = 0, renderFlip = 0;
        // Clamps the range to the grid, so strips past the map edge draw nothing; a range that is
        // inverted after clamping skips the loops.
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= mapCols) {
            endCol = mapCols - 1;
        }
        if (endRow >= mapRows) {
            endRow = mapRows - 1;
        }
        // Positions wrap modulo the buffer size: with a 256-pixel buffer and 16-pixel tiles,
        // column 17 lands at x = 272 % 256 = 16.
        int py = startRow * tileH % bufferHeight;
        for (int row = startRow; row <= endRow; py += tileH, ++row) {
            if (py >= bufferHeight) {
                py -= bufferHeight;
            }
            int px = startCol * tileW % bufferWidth;
            for (int col = startCol; col <= endCol; px += tileW, ++col) {
                if (px >= bufferWidth) {
                    px -= bufferWidth;
                }
                // Layers are drawn in order, so a later layer covers an earlier one; cells with
                // index -1 are skipped.
                for (int setIdx = 0; setIdx < layerCount; ++setIdx) {
                    index = mapCols * row + col;
                    tileIdx = tileIds[setIdx][index];
                    if (tileIdx >= 0) {
                        flip = tileFlags[setIdx][index];
                        // Exchanges 4 with 7 and 5 with 6 before drawing, so a file value of 5 or
                        // 6, already exchanged on load, reaches drawTile unchanged.
                        if (flip == 7) {
                            flip = 4;
                        } else if (flip == 4) {
                            flip = 7;
                        } else if (flip == 5) {
                            flip = 6;
                        } else if (flip == 6) {
                            flip = 5;
                        }
                        drawTile(bufferGraphics, px, py, setIdx, tileIdx, flip);
                    }
                }
            }
        }
    }

    /** 将环形缓冲画布中的当前视口区域绘制到目标图形上下文 */
    public void renderView(Graphics g, int scrollLeft, int scrollTop)
    {
        int left = 0, bottom = 0, right = 0, topLocal = 0;
        // Ring coordinates of the view's edges; when the right or bottom edge wraps past the
        // buffer end, the view is split. Example: buffer width 256 and scrollLeft 100 give left
        // 100 and right 84, so 156 columns come from x 100 and the last 84 from x 0.
        left = scrollLeft % bufferWidth;
        right = (scrollLeft + 240) % bufferWidth;
        topLocal = scrollTop % bufferHeight;
        bottom = (scrollTop + 320) % bufferHeight;
        if (right > left) {
            if (bottom > topLocal) {
                blitRegion(g, left, topLocal, 240, 320, 0, 0);
            } else {
                blitRegion(g, left, topLocal, 240, 320 - bottom, 0, 0);
                blitRegion(g, left, 0, 240, bottom, 0, 320 - bottom);
            }
        } else if (bottom > topLocal) {
            // Horizontal wrap only: the right part of the view comes from the buffer's left edge.
            blitRegion(g, left, topLocal, 240 - right, 320, 0, 0);
            blitRegion(g, 0, topLocal, right, 320, 240 - right, 0);
        } else {
            // Both edges wrap: the four corners of the ring are copied into the four quadrants of
            // the view.
            blitRegion(g, left, topLocal, 240 - right, 320 - bottom, 0, 0);
            blitRegion(g, left, 0, 240 - right, bottom, 0, 320 - bottom);
            blitRegion(g, 0, topLocal, right, 320 - bottom, 240 - right, 0);
            blitRegion(g, 0, 0, right, bottom, 240 - right, 320 - bottom);
        }
    }

    /** 裁剪并绘制缓冲画布的一部分 */
    public void blitRegion(Graphics g, int clipX, int clipY, int clipW, int clipH, int dstX, int dstY)
    {
        // Clips to the destination rectangle and draws the whole buffer shifted so that ring point
        // (clipX, clipY) lands on (dstX, dstY); anchor 20 is Graphics.TOP | Graphics.LEFT. The
        // clip is left set for the caller.
        g.setClip(dstX, dstY, clipW, clipH);
        g.drawImage(bufferImage, dstX - clipX, dstY - clipY, 20);
    }
}
