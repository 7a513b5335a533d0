/*
 * Starts removed when initData[0] names an actor, and clears removed once that actor is on.
 */
package game.actor;

import game.MainCanvas;

public class SwitchActor extends Actor {

    int targetIndex;

    public SwitchActor(int idx, MainCanvas app) {
        super(idx, app);
    }

    public void update() {
        if (targetIndex < 0 ) {
            return;
        }

        if (scene.actors[targetIndex].on) {
            removed = false;
        }
    }

    public void init() {
        targetIndex = initData[0];
        removed = targetIndex >= 0;
    }
}
