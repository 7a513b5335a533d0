/*
 * Spawns copies of a template Monster at regular intervals. State 0 waits spawnDelay ticks while
 * fewer than maxCount active actors are of kind 6. State 3 plays animation 1, places one clone at
 * box 1 the first time that box is non-empty, and returns to state 0 when the animation ends. A
 * negative templateIndex turns spawning off.
 */
package game.actor;

import game.MainCanvas;

public class SpawnerActor2 extends FightActor {
    public int templateIndex;
    public int maxCount;
    public int spawnDelay;
    public boolean spawnReady = true;

    public SpawnerActor2(int actId, MainCanvas app) {
        super(actId, app);
        noCounter = true;
    }

    public void init() {
        setProperty(13, initData[0]);
        this.gainLevel(initData[1]);
        templateIndex = initData[2];
        groupKind = initData[3];
        groupId = initData[4];
        spawnDelay = initData[5];
        maxCount = initData[6];
        setState(0);
    }

    public void update() {
        ++stateTime;

        switch (state) {
            case 0:
                if (templateIndex >= 0 && stateTime >= spawnDelay &&
                        countSameKind() < maxCount) {
                    setState(3);
                    setAnim(1);
                    spawnReady = true;
                }
                break;

            case 4:
                if (anim.result == -1) {
                    setState(0);
                }
                break;

            case 3:
                getHitBox(1, scene.rectBuf, true);

                // spawnReady limits each spawning state to one clone.
                if (scene.rectBuf[0] != scene.rectBuf[2] && spawnReady) {
                    Monster template = (Monster) scene.actors[templateIndex];
                    Monster spawned = (Monster) scene.createExActor(template.kind);
                    scene.activeActor(spawned.index);
                    template.copyTo(spawned);
                    spawned.persistent = true;
                    // Previous and current positions are set together at the corner of box 1.
                    spawned.posX = spawned.prevPosX = scene.rectBuf[0] << 8;
                    spawned.posY = spawned.prevPosY = scene.rectBuf[1] << 8;
                    spawned.setState(0);
                    spawnReady = false;
                }

                if (anim.result == -1) {
                    setState(0);
                    setAnim(0);
                }
                break;

            case 5:
                if (anim.result == -1) {
                    kill();
                }
                break;
        }
    }

    public int countSameKind() {
        int total = 0;

        for (int i = 0; i < scene.activeCount; i++) {
            if (scene.actors[scene.activeIds[i]].kind == 6) {
                total++;
            }
        }

        return total;
    }
}
