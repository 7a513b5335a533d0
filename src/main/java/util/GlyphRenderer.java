/*
 * Turns a 24-byte glyph bitmap into a 14x14 ARGB pixel array and draws it with Graphics.drawRGB.
 * Each of the 12 rows takes 8 pixels from one byte and 4 from the top bits of the next, inside a
 * one-pixel transparent border. Set pixels get fillColor or the row's palette entry, and then
 * empty neighbours may be painted outlineColor. BmpFont supplies the bitmap array and sets the
 * colours.
 */
package util;

import javax.microedition.lcdui.Graphics;

/** Renders 12x12 glyph bitmaps as 14x14 ARGB pixels, optionally with a gradient and outline. */
public class GlyphRenderer {
    /**
     * One gradient colour per glyph row, indexed by row 0–11 when useGradient is set.
     */
    int[] palette = {
            -256, -67072,
            -133632, -134656,
            -267776, -335104,
            -402176, -470272,
            -670720, -738304,
            -739584, -806399
    };
    int fillColor     = 0xFFFFFFFF;
    int outlineColor  = 0xFF000000;
    boolean useGradient = false;
    boolean outline     = true;
    /** Glyph pixels mask */
    public final static int[] bitMasks = new int[] { 
            1 << 7, 1 << 6, 1 << 5, 1 << 4,
            1 << 3, 1 << 2, 1 << 1, 1 << 0
    };
    public byte[][] glyphData = null;

    GlyphRenderer(byte[][] data) {
        this.glyphData = data;
    }

    public void setOutlineColor(int c) {
        this.outlineColor = c;
    }

    public void setFillColor(int f) {
        this.fillColor = f;
    }

    public void reset() {
        fillColor = 0xFFFFFFFF;
        outlineColor = 0xFF000000;
    }

    public void drawGlyph(int glyphIndex, Graphics g, int x, int y) {
        // print the char
        this.drawGlyphBits(glyphData[glyphIndex], g, x, y);
    }

    public void drawGlyphBits(byte[] bits, Graphics g, int x, int y) {
        // The image is placed so that y is its bottom edge; with processAlpha on, entries of 0
        // stay transparent.
        g.drawRGB(this.toPixels(bits), 0, 14, x, y - 14, 14, 14, true);
    }

    public int[] toPixels(byte[] bits) {
        int[] pixels = new int[196];
        // Starting at 14 skips the top padding row. Row i's first glyph pixel lands at 14 * (i +
        // 1) + 1, e.g. index 15 for row 0, and row 13 stays padding.
        int pos = 14;
        // each row: one padding pixel, 12 glyph pixels, one padding pixel
        for (int i = 0; i < 12; i ++) {
            ++ pos;
            for (int j = 0; j < 8; j ++) {
                if ((bits[i*2] & bitMasks[j]) == bitMasks[j]) {
                    if (useGradient) {
                        pixels[pos] = palette[i];
                    } else {
                        pixels[pos] = fillColor;
                    }
                } else {
                    pixels[pos] = 0;
                }
                ++ pos;
            }
            for (int j = 0; j < 4; j++) {
                // Only the high 4 bits of the second byte are read; its low 4 bits are ignored.
                if ((bits[i*2+1] & bitMasks[j]) == bitMasks[j]) {
                    if (useGradient) {
                        pixels[pos] = palette[i];
                    } else {
                        pixels[pos] = fillColor;
                    }
                } else {
                    pixels[pos] = 0;
                }
                ++ pos;
            }
            pos += 1;
        }

        if (!this.outline) {
            return pixels;
        }
        // outline: fill empty neighbours of set pixels
        for (int i = 0; i < pixels.length; i ++) {
            if (pixels[i] == 0 || pixels[i] == outlineColor) {
                continue;
            }
            if (i - 14 >= 0 && pixels[i - 14] == 0) {
                pixels[i - 14] = outlineColor;
            }
            if (i - 1 >= 0 && pixels[i - 1] == 0) {
                pixels[i - 1] = outlineColor;
            }
            if (i + 14 < pixels.length && pixels[i + 14] == 0) {
                pixels[i + 14] = outlineColor;
            }
            if (i + 1 < pixels.length && pixels[i + 1] == 0) {
                pixels[i + 1] = outlineColor;
            }
        }
        return pixels;
    }
}
