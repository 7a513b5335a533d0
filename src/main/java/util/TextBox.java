package util;

import game.GameFonts;
import game.MainCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * state 0 is paged text set up by configurePaged, and state 1 is scrolling text set up by
 * configureScrolling. Methods meant for the other state return early.
 */
public class TextBox implements GameFonts {
    public static final int TYPE_ONE_BY_ONE = 1;
    public int mode;
    public int state;
    int typingLine, linesPerPage, pageIndex;
    int pageCount;
    /** progress made on current line */
    int revealWidth, lineGap;
    KeyState keys;
    /** wrapped lines of the text */
    String[] lines;
    int boxWidth, boxHeight, boxX, boxY;
    /** frame counter for the typing effect */
    int frameCounter;
    int scrollDelay;
    /** font height plus line gap */
    public int lineHeight; 
    Font font;
    char wrapChar;
    /** vertical offset of the first line */
    int scrollOffset;
    int scrollStart;
    int marqueeX, marqueeTimer;
    int scrollTimer;

    public TextBox(KeyState keys) {
       this.keys = keys;
    }

    /**
     * Re-wraps the text with the last settings, but always switches to the scrolling state and
     * restarts the scroll from scrollStart.
     */
    public void setText(String text) {
        this.configureScrolling(text, boxX, boxY, boxWidth, boxHeight,
        lineGap, mode, wrapChar, font, scrollStart, scrollDelay);
    }

    /** Sets up the box for scrolling text. */
    public void configureScrolling(
        String text, int x, int y, int boxW, int boxH,
        int gap, int mode, char delim, Font font, int scrollStart, int scrollDelay) {
        state = 1;
        if (font == null) {
            this.font = smallFont;
        } else {
            this.font = font;
        }
        // Wraps with this.font, not the argument, so a null font has already been replaced by
        // smallFont.
        lines = wrapText(text, boxW, delim, this.font);
        this.boxX = x;
        this.boxY = y;
        this.boxWidth = boxW;
        this.boxHeight = boxH;
        this.lineGap = gap;
        this.mode = mode;
        this.wrapChar = delim;
        this.scrollStart = scrollStart;
        this.scrollOffset = scrollStart;
        this.scrollDelay = scrollDelay;
        this.frameCounter = 0;
        this.scrollTimer = 0;
        this.lineHeight = this.font.getHeight() + this.lineGap;
    }

    /** Sets up the box for text shown page by page. */
    public void configurePaged(String text, int x, int y, int boxW, int boxH,
                int gap, int mode, char delim, Font font) {
        state = 0;
        if (font == null) {
            this.font = smallFont;
        } else {
            this.font = font;
        }
        lines = wrapText(text, boxW, delim, this.font);
        this.boxX = x;
        this.boxY = y;
        this.boxWidth = boxW;
        this.boxHeight = boxH;
        this.lineGap = gap;
        this.mode = mode;
        this.wrapChar = delim;
        this.frameCounter = 0;
        this.scrollTimer = 0;
        this.lineHeight = this.font.getHeight() + this.lineGap;

        this.revealWidth = 0;
        this.typingLine = 0;
        this.pageIndex = 0;
        // Needs a box at least one line tall and text that is not empty. Otherwise linesPerPage is
        // 0 and the page count below divides by zero.
        this.linesPerPage = Math.min(boxH / (this.font.getHeight() + gap), lines.length);
        // Ceiling division: 7 lines at 3 per page give 3 pages.
        this.pageCount = lines.length / linesPerPage +
            (lines.length % linesPerPage == 0? 0 : 1);

    }

    /** Break a string into lines based on the specified width. */
    public String[] wrapText(String text, int wrapWidth, char delim, Font font) {
        /** Stands in for an empty line */
        String nonbreakBlank = " ";
        // dw is how much wider a wide char is than a space. Reserving it makes a line break before
        // its next char could pass wrapWidth.
        int dw = font.stringWidth("宽") - font.stringWidth(" ");
        Vector lineVector = new Vector();
        int i, start = 0;
        for (i = 0; i < text.length(); i ++) {
            /** 
             * Break at the delimiter, when the line gets too wide, or at the last char
             */ 
            if (text.charAt(i) == delim ||
                font.stringWidth(text.substring(start, i)) >= wrapWidth - dw ||
                i == text.length() - 1) {
                // The width test measures only the chars before i, so on an overflow, char i
                // starts the next line. A delimiter itself is never kept.
                if (text.charAt(i) == delim) {
                    if (start == i) {
                       // Two delimiters in a row give a line holding one space, so the empty line
                       // still takes a row.
                       lineVector.addElement(nonbreakBlank);
                    } else {
                       lineVector.addElement(text.substring(start, i));
                    }
                    start = i + 1;
                } else if (font.stringWidth(text.substring(start, i)) >= wrapWidth - dw) {
                    // add the partial chars to vector
                    lineVector.addElement(text.substring(start, i));
                    // break line and continue
                    start = i;
                    // at the last char, step back so it is handled once more
                    if (i == text.length() - 1) {
                        // Stepping back makes the loop visit the last char again with start == i,
                        // so it reaches the end branch and becomes its own line.
                        i --;
                    }
                // i reach the end
                } else {
                    // add string to the last
                    lineVector.addElement(text.substring(start, i + 1));
                }
            }
        }
       // Empty text gives an empty array, and a trailing delimiter adds no empty last line.
       String result[] = new String[lineVector.size()];
       for (int j = 0; j < result.length; j ++) {
           result[j] = (String) lineVector.elementAt(j);
       }
       return result;
    }

    /** Moves to the next page; past the last one it wraps if start is set. */
    public void nextPage(boolean start) {
       if (this.state != 0) {
           return;
       }
       // Leaving a page restarts typing at its first line.
       ++ pageIndex;
       revealWidth = 0;
       typingLine = 0;
       if (pageIndex >= pageCount) {
           // With start true, paging past the end wraps to the first page; with false, it holds on
           // the last page.
           if (start) {
               pageIndex = 0;
           } else {
               pageIndex = pageCount - 1;
           }
       }
    }

    /** Reveals the whole page at once in typing mode. */
    public void beginTypewriter() {
        if (this.state == 0 && mode == TYPE_ONE_BY_ONE) {
            // Jumps to the page's last line with full reveal, so isLineDone holds at once.
            typingLine = this.lastLineOnPage();
            revealWidth = this.boxWidth;
        }
    }
    
    private int lastLineOnPage() {
        // This is the index of the page's last line, not a count. For 7 lines at 3 per page it is
        // 2 on pages 0 and 1, and 0 on page 2.
        return pageIndex < pageCount - 1? this.linesPerPage - 1 :
            lines.length - pageIndex * this.linesPerPage - 1;
    }

    /** Whether the current page is fully shown. */
    public boolean isLineDone() {
        if (this.state != 0) {
            return false;
        }
        // && binds tighter than ||, so mode 0 is always done. Otherwise the last line must be
        // revealed to the box width or to 20 pixels past its text.
        if (typingLine == this.lastLineOnPage() &&
            (revealWidth == boxWidth
            || revealWidth > font.stringWidth(lines[pageIndex * linesPerPage + typingLine]) + 20)
            || mode == 0) {
            return true;
        }
        return false;
    }

    /** Whether the last page is fully shown. */
    public boolean isFinished() {
        if (state != 0) {
            return false;
        }
        return pageIndex == pageCount - 1 && isLineDone();
    }

    /** Draws scrolling text; returns true once it has scrolled out. */
    public boolean drawText(Graphics g, int anchor, int fg, int bg, int pause, int speed, boolean loop, boolean force) {
        int alignX;
        if (this.state != 1) {
            return false;
        }
        int ny;
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        Font oldFont = g.getFont();
        g.setFont(this.font);
        alignX = (anchor & 1) != 0? boxX + boxWidth / 2 : boxX;
        ny = boxY + scrollOffset;
        /** lineHeight  */
        int h = font.getHeight() + this.lineGap;
        // A negative scrollDelay stops both the timer and the scroll. After the delay, text moves
        // speed pixels per frame, only if it is taller than the box or force is set. With delay
        // 30, speed 1 and timer 40, the text sits 10 pixels up.
        if (scrollDelay >= 0 && ++ scrollTimer >= scrollDelay && (lines.length * h > boxHeight || force)) {
            // shift up by the frames elapsed after the delay
            ny -= speed * (scrollTimer - scrollDelay);
        }
        if (this.mode == 0) {
            for (int i = 0; i < lines.length; i ++) {
                int sy = ny + i * h;
                // Only lines within one line height of the box are drawn.
                if (sy >= boxY - h && sy <= boxY + boxHeight + h) {
                    GameDrawer.drawShadowText(g, lines[i], alignX, sy, anchor, fg, bg, false);
                }
            }
            // True once the last line has passed the top of the box. With loop, the timer is held
            // at the delay and the text re-enters from the box's bottom edge.
            if (boxY - ny >= lines.length * h) {
                if (loop) {
                    // restart from the bottom of the box
                    this.scrollTimer = this.scrollDelay;
                    this.scrollOffset = this.boxHeight;
                }
                g.setFont(oldFont);
                return true;
            }
        }
        g.setFont(oldFont);
        return false;
    }

    /** Scrolls the text by key input when it is taller than the box. */
    public void scrollByKeys(int speed) {
        // Keys scroll only when the text is taller than the box. The offset stays in boxHeight -
        // totalHeight .. 0, for example -40 .. 0 for a 60-pixel box holding 100 pixels of text.
        if (state != 1 || boxHeight >= this.totalHeight()) {
            return;
        }
        // Bit 1 moves toward the top of the text and bit 2 toward its end. Bit 1 wins if both are
        // new this frame.
        if (keys.isPressed(1)) {
            scrollOffset += speed;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        else {
            if (keys.isPressed(2)) {
                scrollOffset -= speed;
                if (scrollOffset < boxHeight - this.totalHeight()) {
                    scrollOffset = boxHeight - this.totalHeight();
                }
            }
        }
    }

    /** Draws the current page, revealing it line by line in typing mode. */
    public void drawPage(Graphics g, int alignFlags, int fg, int bg, int stepFrames) {
        if (this.state != 0) {
            return;
        }
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        Font old = g.getFont();
        g.setFont(this.font);
        int targetX = boxX;
        if ((alignFlags & 1) != 0) {
            targetX = boxX + boxWidth / 2;
        }
        if (this.mode == 0) {
            for (int i = 0; i < this.linesPerPage; i ++ ) {
                    // The last page may hold fewer lines than linesPerPage.
                    if (pageIndex * linesPerPage + i < lines.length) {
                            GameDrawer.drawShadowText(g, lines[pageIndex * linesPerPage + i], targetX, boxY + i * (font.getHeight() + this.lineGap),alignFlags, fg, bg, false);
                    }
            }
        } else {
            // Lines before typingLine are drawn in full. Line typingLine is drawn through a
            // clip that widens by one wide char every stepFrames frames, so stepFrames must be
            // positive.
            for (int i = 0; i < this.typingLine; i ++) {
                GameDrawer.drawShadowText( g, lines[pageIndex * linesPerPage + i], targetX, boxY + i * (font.getHeight() + this.lineGap), alignFlags, fg, bg, false);
            }
            int wideCharStep = font.stringWidth("宽") - font.stringWidth(" ");
            if (++ frameCounter % stepFrames == 0) {
                revealWidth = Math.min(boxWidth, revealWidth + wideCharStep);
            }
            g.setClip(boxX, boxY + typingLine * (font.getHeight() + this.lineGap),
                revealWidth, font.getHeight() + this.lineGap);
            GameDrawer.drawShadowText(g, lines[pageIndex * linesPerPage + typingLine], targetX, boxY+typingLine*(font.getHeight() + this.lineGap), alignFlags, fg, bg, false);

            // The +20 lets a short line finish before the clip reaches the box width. The line
            // index only advances while the page is not done.
            if (revealWidth >= boxWidth || revealWidth > font.stringWidth(lines[pageIndex
                        * linesPerPage + typingLine]) + 20) {
                     if (!isLineDone()) {
                             revealWidth = 0;
                             typingLine ++;
                     }
            }
        }
        g.setFont(old);
    }
    
    /** Draws a single line that scrolls left when it is wider than the box. */
    public void drawMarquee(Graphics g, String s, int x, int y, int w, int h,
                int bg, int fg, boolean largeFont) {
        // The caller's clip is saved here and restored at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, w, h);

        // width of the text
        int textWidth;
        if (largeFont) {
            textWidth = MainCanvas.font.measureString(s);
        } else {
            textWidth = g.getFont().stringWidth(s);
        }

        // if the text is too long to fit in the frame in one go
        if (-- marqueeTimer <= 0 && textWidth > w) {
            // scroll left by two pixels
            marqueeX -= 1 << 1;
        }
        GameDrawer.drawShadowText(g, s, x + marqueeX, y, 20,
                        bg, fg, largeFont);
        
        // wrap around once the text has left the box on the left
        if (marqueeX < -textWidth) {
                // Once the text is fully off the left edge, it restarts at the right edge, x + w.
                marqueeX = w;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void resetMarquee() {
        // offset from left boundary in pixels
        marqueeX = 0;
        marqueeTimer = 15;
    }

    /** Height of all lines together. */
    public int totalHeight() {
       // Uses lineHeight from the last configure call.
       return lineHeight * lines.length;
    }
}
