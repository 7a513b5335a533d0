/*
 * Runs two separate effects on the game scene: a camera shake that shifts camera.scrollY, driven
 * by start and tick, and a blinking red frame around the 240x320 screen, driven by show and
 * render. reset turns both off.
 */
package util;

import game.GameFonts;
import game.GameScene;
import javax.microedition.lcdui.Graphics;

public class FlashEffect implements GameFonts {
    public GameScene game;
    private int amount;
    private int direction;
    private int frames;
    private boolean active;
    private boolean enabled;
    private int blinkCount;

    public FlashEffect(GameScene game) {
        this.game = game;
    }
    
    /**
     * frames is rounded up to an even number and the shift happens on even counts. So start(5, -3)
     * gives frames 6 and moves scrollY 3 pixels at counts 6, 4 and 2, 9 in total. Direction is
     * negative when the camera is at its bottom edge.
     */
    public void start(int frame, int amount) {
        this.frames = frame;
        if (this.frames % 2 != 0) {
            ++ this.frames;
        }
        this.amount = Math.abs(amount);
        this.active = true;
        if (this.game.camera.atBottomEdge) {
            this.direction = -1;
        } else {
            this.direction = 1;
        }
    }

    public void stop() {
        this.active = false;
        this.frames = 0;
    }

    public void advance() {
        if (frames > 0) {
            if (frames % 2 == 0) {
                game.camera.scrollY += (direction * amount);
            }
            if (-- frames <= 0) {
                active = false;
            }
        }
    }

    public void drawBorders(Graphics g) {
        g.setColor(0xff0000);
        g.setClip(0, 0, 240, 320);
        // show sets the counter to 0, so the border first appears on the second drawn frame and
        // then on every other frame.
        ++ blinkCount;
        if (blinkCount % 2 == 0) {
            // Three nested 1-pixel rectangles make a 3-pixel border.
            for (int i = 0; i < 3; i ++) {
                    g.drawRect(i,i,240 - 2 * i - 1,320 - 2 * i - 1);
            }
        }
    }
    
    public void show() {
        this.enabled = true;
        this.blinkCount = 0;
    }

    public void hide() {
        this.enabled = false;
    }
    
    public void tick() {
        if (this.active) {
            advance();
        }
    }
    
    public void render(Graphics g) {
        if (this.enabled) {
            drawBorders(g);
        }
    }

    public void reset() {
        hide();
        stop();
    }
}
