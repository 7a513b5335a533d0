/*
 * Loads a bitmap font from a byte array and draws or measures text with it. parseFont reads a
 * header, the character codes and one 24-byte bitmap per glyph, sorts the codes and bitmaps
 * together, and hands the bitmaps to a GlyphRenderer. Drawing and measuring find each char by
 * binary search in the sorted codes, so the index found addresses both arrays. Advance widths come
 * from measureChar's half-width or full-width rule, not from the bitmap. Colour calls go straight
 * to the shared GlyphRenderer.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public class BmpFont {
    public int fontHeight;
    public int baseline;
    public int charSpacing;
    public int charWidth;
    /**
     * Row i holds the bitmap for charCodes[i], and quickSort reorders both arrays in step to keep
     * it that way.
     */
    public byte[][] bitmaps;
    GlyphRenderer glyphs;
    private char[] charCodes;

    /**
     * GlyphRenderer passes colours to drawRGB with alpha processing on, so they need an alpha
     * byte; a plain 0xFFFFFF would draw transparent.
     */
    public void setColor(int fill) {
        this.glyphs.setFillColor(fill);
    }

    public void setShadowColor(int shadow) {
        this.glyphs.setOutlineColor(shadow);
    }

    /**
     * Restores white fill and black outline.
     */
    public void resetColors() {
        this.glyphs.reset();
    }

    public static BmpFont fromBytes(byte[] bytes) {
        return BmpFont.parseFont(bytes, null, false, 0);
    }

    /**
     * Reads, in order: one ignored byte, then height, baseline, spacing and charWidth bytes, a
     * big-endian int glyph count, that many 2-byte chars, then 24 bytes per glyph. A 2-glyph font
     * is 5 + 4 + 4 + 48 = 61 bytes. On any read failure the stack trace is printed and the partly
     * filled font is returned, possibly without glyphs.
     */
    public static BmpFont parseFont(byte[] data, int[] outOffset, boolean drawGlyphRow, int rowY) {
        BmpFont font = new BmpFont();
        int count = 0;
        DataInputStream stream;
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            stream = new DataInputStream(byteStream);

            // leading byte, skipped
            stream.readByte();
            count += 1;
            font.fontHeight = stream.readByte();
            // The stored height is replaced by 14, the pixel height of the cell GlyphRenderer
            // draws, which the TOP and VCENTER anchors in drawChars rely on.
            font.fontHeight = 14;
            count += 1;
            font.baseline = stream.readByte();
            count += 1;
            font.charSpacing = stream.readByte();
            // Spacing is forced to 0, so the charSpacing terms in drawChars and measureChars add
            // nothing as loaded.
            font.charSpacing = 0;
            count += 1;
            font.charWidth = stream.readByte();
            System.out.println(new StringBuffer().append("font size :").append(font.charWidth).toString());
            count += 1;
            // FontNumber
            int numChars = stream.readInt();
            System.out.println(new StringBuffer().append("font num:").append(numChars).toString());
            count += 4;
            // character codes, then 24 bitmap bytes per glyph
            font.charCodes = new char[numChars];
            font.bitmaps = new byte[numChars][24];
            for (int i = 0; i < numChars; i++) {
                font.charCodes[i] = stream.readChar();
                count = count + 2;
            }

            for (int i = 0; i < numChars; i++) {
                for (int j = 0; j < 24; j++) {
                    font.bitmaps[i][j] = stream.readByte();
                }
            }

            // Sorting has to finish before any lookup, because findGlyph is a binary search over
            // charCodes in ascending order.
            font.sortGlyphs();
            font.glyphs = new GlyphRenderer(font.bitmaps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return font;
    }

    private void sortGlyphs() {
        this.quickSort(0, charCodes.length - 1);
    }

    /** Sorts the character codes, moving the bitmaps along with them. */
    private void quickSort(int lo, int hi) {
        // This is a Hoare-style partition around the middle code. i stops at a code not below the
        // pivot and j at one not above it. The pair is then swapped in both arrays, so each bitmap
        // stays with its code. Needs a non-empty lo..hi range, so at least one glyph.
        int i = lo;
        int j = hi;
        char pivot = charCodes[(lo + hi) / 2];
        while (true) {
            while (charCodes[i] < pivot && i < hi) {
                ++i;
            }
            while (pivot < charCodes[j] && j > lo) {
                --j;
            }
            if (i <= j) {
                char tmp = charCodes[i];
                byte[] tmpData = bitmaps[i];
                charCodes[i] = charCodes[j];
                bitmaps[i] = bitmaps[j];
                charCodes[j] = tmp;
                bitmaps[j] = tmpData;
                i++;
                j--;
            }
            // Once the indices cross, lo..j holds codes no greater than the pivot and i..hi codes
            // no smaller, and each side with more than one entry is sorted recursively.
            if (i > j) {
                if (lo < j) {
                    quickSort(lo, j);
                }
                if (i < hi) {
                    quickSort(i, hi);
                }
                return;
            }
        }
    }

    public int drawString(Graphics g, String s, int x, int y, int anchor) {
        return this.drawChars(g, s.toCharArray(), x, y, anchor);
    }

    public int drawChars(Graphics g, char[] s, int x, int y, int anchor) {
        // vertical anchor
        if ((anchor & 0x10) != 0) {
            y += this.fontHeight;
        } else if ((anchor & 0x20) != 0) { //  Alignment   BOTTOM = 32
            y -= this.baseline;
        } else if ((anchor & 2) != 0) {    //  Alignment  VCENTER = 2
            y += this.fontHeight / 2;
        }
        // horizontal anchor
        int width = 0;
        // For RIGHT with a 3-letter word at charWidth 12, measureChars gives 18, so drawing starts
        // at x - 18; HCENTER would start at x - 9.
        if ((anchor & 8) != 0) {        //  Alignment HRIGHT = 8
            width = measureChars(s);
            x -= width;
        } else if ((anchor & 1) != 0) { //  Alignment HCENTER = 1
            width = measureChars(s);
            x -= width / 2;
        }
        try {
            // For a left anchor, width is still 0 and sums up as chars are drawn; for right and
            // center it holds the measured width and x advances instead. The left sum adds
            // charSpacing after the last char too, which measureChars does not.
            if (width == 0) {
                // If a right or center measurement comes out 0, for example when no char is in the
                // font, this left-anchor loop runs instead.
                for (int i = 0; i < s.length; i++) {
                        width += this.drawChar(g, s[i], x + width, y) + charSpacing;
                }
            } else {
                for (int i = 0; i < s.length; i++) {
                        x += this.drawChar(g, s[i], x, y) + charSpacing;
                }
            }
            // always thrown; the width is returned after the catch
            throw new ArrayIndexOutOfBoundsException();
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return width;
    }

    public int drawChar(Graphics g, char chr, int x, int y) {
        int width;
        // A space is only advanced over, not drawn, so it needs no glyph in the font.
        if (chr == ' ') {
            return this.charWidth;
        }
        int index = findGlyph(chr, 0, this.charCodes.length - 1);
        // A char missing from the font is logged, draws nothing and advances 0.
        if (index == -1) {
            GameDrawer.printDebug(new StringBuffer().append("need BMPFont :").append(chr).toString(), 0);
            return 0;
        }
        this.glyphs.drawGlyph(index, g, x, y);
        width = this.measureChar(chr);
        return width;
    }

    /**
     * The first char adds no spacing, so n chars carry n - 1 spacings; with charWidth 12, "ab"
     * measures 6 + 6 = 12.
     */
    public int measureChars(char[] chars) {
        if (chars.length < 1) {
            return 0;
        }
        int value = 0;
        value += this.measureChar(chars[0]);
        for (int w = 1; w < chars.length; w++) {
            value += this.measureChar(chars[w]) + charSpacing;
        }
        return value;
    }

    /**
     * Widths depend on the kind of char, not on its bitmap. Digits, ASCII letters, the listed
     * punctuation and '。' take half of charWidth. Other chars in the font, such as CJK or ':' and
     * '"', take the full width. Chars not in the font take 0.
     */
    private int measureChar(char c) {
        if (c == ' ') {
            return this.charWidth;
        }
        int index = findGlyph(c, 0, this.charCodes.length - 1);
        if (index < 0) {
            return 0;
        }
        if (c >= '0' && c <= '9') {
            return this.charWidth / 2;
        } else if (c >= 'a' && c <= 'z') {
            return this.charWidth / 2;
        } else if (c >= 'A' && c <= 'Z') {
            return this.charWidth / 2;
        } else {
            switch (c) {
                case '!':
                case '#':
                case '$':
                case '%':
                case '&':
                case '(':
                case ')':
                case '*':
                case '+':
                case ',':
                case '-':
                case '.':
                case '/':
                case ';':
                case '<':
                case '=':
                case '>':
                case '?':
                case '@':
                case '[':
                case '\\':
                case ']':
                case '^':
                case '_':
                case '{':
                case '|':
                case '}':
                case '~':
                case '。':
                            return this.charWidth / 2;
            }
        }
        return this.charWidth;
    }

    /**
     * Recursive binary search over the inclusive range low..high. Returns the index into both
     * charCodes and bitmaps, or -1 once the range is empty; it depends on the order set by
     * sortGlyphs.
     */
    private int findGlyph(char chr, int low, int high) {
        if (high < low) {
            return -1;
        }
        int mid = (low + high) / 2;
        if (this.charCodes[mid] == chr) {
            return mid;
        } else if (chr < this.charCodes[mid]) {
            return findGlyph(chr, low, mid - 1);
        } else {
            return findGlyph(chr, mid + 1, high);
        }
    }

    public int measureString(String s) {
        return this.measureChars(s.toCharArray());
    }
}
