/*
 * Shows a modal box with a message and, for kind 1, a no/yes choice, and turns key presses or
 * touches into a result. open sets the geometry and text and makes the box visible. Each frame,
 * the caller runs pollChoice against the shared KeyState and render to draw it. handleTouch only
 * injects key codes through the host, so touches reach pollChoice the same way keys do.
 */
package util;

import game.GameFonts;
import game.GameScene;
import javax.microedition.lcdui.Graphics;

/** Modal message box with one button or a no/yes choice. */
public class ConfirmDialog implements GameFonts {
    GameScene game;
    public boolean visible;
    public int kind;                             // 0 = single button, 1 = no/yes
    public int flags;
    public int x, y;
    public int width, height;
    public String text;
    public int selected;                         // 0 = no, 1 = yes
    KeyState keys;

    public ConfirmDialog(GameScene game) {
        this.game = game;
        this.keys = game.keyInput;
    }

    public void open(String text, int x, int y, int w, int h, int mode, int flags) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.kind = mode;
        this.flags = flags;
        this.text = text;
        this.visible = true;
        this.selected = 0;
    }

    /**
     * Resetting the shared KeyState clears pressed, so the press that closed the dialog no longer
     * answers isPressed until the next advance.
     */
    public void close() {
        this.visible = false;
        this.keys.reset();
    }

    /** Returns -1 while open, 0 for the single button, else selected + 1. */
    public int pollChoice() {
        if (kind == 0) {
            // 16512 is 16384 | 128, the bits KeyState.keyMask gives key codes 5 and 53.
            if(keys.isPressed(16512)) {
                close();
                return 0;
            }
        } else if (kind == 1) {
            // Bits 1 and 2 come from key codes 1/50 and 2/56; with two rows, either one toggles
            // between no and yes.
            if(keys.isPressed(1 | 2)) {
                this.selected = (selected + 1) % 2;
            }
            if(keys.isPressed(16512)) {
                close();
                // No gives 1 and yes gives 2.
                return this.selected + 1;
            }
        }
        return -1;
    }

    public void render(Graphics g) {
        if (this.visible) {
            g.setClip(0, 0, 240, 320);
            game.helper.drawBox(g, x, y, width, height, 0); 
            int rowHeight = 15;
            int startY = this.y + 5;
			game.helper.drawShadowText(g, text, x + width / 2, startY, 17, 0x94FEFE, -1, true);
            if (kind == 1) {
                g.setColor(0x019257);    // highlight of the selected row
                // Row 0 (no) sits one rowHeight below startY and row 1 (yes) sits two; with y =
                // 100 the rows span 120–135 and 135–150.
                g.fillRect(x + width / 2 - 15, startY + rowHeight * (selected + 1), 30, rowHeight);
                game.helper.drawShadowText(g, "否", x + width / 2, startY + rowHeight + 2, 17, 0xFFFFFF, -1, true);
                game.helper.drawShadowText(g, "是", x + width / 2, startY + rowHeight * 2 + 2, 17, 0xFFFFFF, -1, true);
            }
        }
    }

    public void handleTouch(int ex, int ey) {
        int rowHeight = 15;
        int startY = this.y + 5;
        if (this.kind != 0) {
            int which;
            // Finds the row band the touch falls in, using the same rows as render but across the
            // full dialog width.
            for (which = 0; which < 2; which ++) {
               if (GameDrawer.pointInRect(
                      x, startY + rowHeight * (which + 1),
                      x + width, startY + rowHeight * (which + 1) + rowHeight, ex, ey)) {
                       break;
               }
            }
            if (which >= 2) {
               return;
            }
            // Touching the highlighted row sends key code 5, which confirms it. Touching the other
            // row sends key code 1, which only moves the highlight, so choosing the other row
            // takes two taps.
            if (which == this.selected) {
                game.host.keyPressed(5);
            } else {
                game.host.keyPressed(1);
            }
        } else {
            game.host.keyPressed(5);
	}
    }
}
