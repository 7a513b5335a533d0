/*
 * Moves the player to another stage when the player presses the key from getInputKey(true) while
 * facing the same way as this trigger, in state 1, and inside its box. A watched actor index of 0
 * or more keeps it idle until that actor is on.
 */
package game.actor;

import game.MainCanvas;

public class TriggerActor extends Actor {

    int destStage;
    int destTileX;
    int destTileY;
    int watchedIndex;
    int direction;

    public TriggerActor(int idx, MainCanvas app) {
        super(idx, app);
        moves = true;
    }

    public void init() {
        destStage = initData[0];
        destTileX = initData[1];
        destTileY = initData[2];
        watchedIndex = initData[3];
        System.out.println("TriggerActor exit direction flag: " + initData[4]);
        // initData[4] of 0 gives facing sign 1; any other value gives -1.
        direction = (initData[4] == 0) ? 1 : -1;
    }

    public void update() {
        if (watchedIndex >= 0 && !scene.actors[watchedIndex].on) {
            return;
        }

        copyBox(scene.rectBuf, true);
        scene.player.getHitBox(0, scene.boxBuf, true);

        if (scene.keyInput.isPressed(scene.player.getInputKey(true)) &&
            scene.player.facingSign() == facingSign()) {
            if (scene.player.state != 1) {
                // Outside state 1 the key press is ignored.
                return;
            }

            if (helper.rectsIntersect(scene.rectBuf, scene.boxBuf)) {
                scene.exiting = true;
                scene.nextScene = destStage;
                // Tile coordinates become fixed-point pixels: tile 3 with 16-pixel tiles gives 48
                // pixels, stored as 12288.
                scene.targetX = (destTileX * tileMap.tileW) << 8;
                scene.targetY = (destTileY * tileMap.tileH) << 8;
                scene.targetMode = direction;
            }
        }
    }
}
