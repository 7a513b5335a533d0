/*
 * Moves a short-lived projectile that damages on contact and then either dies at once or, with
 * returnsAfterHit, stops and plays its after-hit animation. Each tick it moves, dies if off-screen
 * or when certain animations end, and then checks hits. In sweeping mode it tests box 1 against
 * every actor that can be hit. Otherwise it tests only the player and may home in on the player
 * during its first 25 ticks.
 */
package game.actor;

import game.MainCanvas;

/**
 * Actor that can't be hit, so it gives no reward and sweeps skip it. spawnHitEffects plays
 * stateAfterHit and freezes the actor; once hasHit is set, it dies when that animation ends.
 */
public class DiveActor extends FightActor {
    int lastAnimResult;
    boolean sweeping;
    boolean dodgeOnContact;
    int stateAfterHit;
    boolean hasHit;
    boolean homing;
    boolean returnsAfterHit;

    public DiveActor(int idx, MainCanvas app) {
        super(idx, app);
        boxLeft = -10;
        boxRight = 10;
        boxTop = -20;
        boxBottom = 0;
        persistent = true;
    }

    public void update() {
        stateTime++;

        if (moves) {
            // With moves set, move() drives motion; otherwise the position takes the old velocity
            // before acceleration is added, so acceleration shows up one tick later.
            move();
        } else {
            posX += velX;
            posY += velY;
            velX += accelX;
            velY += accelY;
        }

        if (isOffScreen(50, 50)) {
            kill();
            return;
        }

        // With dodgeOnContact the actor dies as soon as its animation ends, hit or not.
        if (dodgeOnContact && anim.result == -1) {
            kill();
            return;
        }

        // A wall or ceiling strike counts only before the first hit.
        if ((backContact || frontContact || ceilingContact) && !hasHit) {
            if (returnsAfterHit) {
                spawnHitEffects();
            } else {
                kill();
                return;
            }
        }

        if (hasHit && anim.result == -1) {
            kill();
            return;
        }

        if (sweeping) {
            getHitBox(1, scene.rectBuf, true);

            // An empty box 1 means this frame has no damaging area.
            if (scene.rectBuf[2] - scene.rectBuf[0] <= 0 ||
                scene.rectBuf[3] - scene.rectBuf[1] <= 0 ) {
                return;
            }

            // A sweep runs only when anim.result differs from the value seen at the last sweep, so
            // one frame cannot hit on every tick it lasts.
            if (anim.result == lastAnimResult) {
                return;
            }

            lastAnimResult = anim.result;
            for (int i = 0; i < scene.activeCount; i++) {
                Actor actor = scene.actors[scene.activeIds[i]];
                if (actor.canBeHit() && ((FightActor) actor).canAttack()) {
                    actor.getHitBox(0, scene.boxBuf, true);
                    if (scene.helper.rectsIntersect(scene.rectBuf, scene.boxBuf)) {
                        if (((FightActor) actor).attack(this, null)) {
                            actor.startEffect();
                        }

                        if (returnsAfterHit) {
                            spawnHitEffects();
                        } else {
                            kill();
                        }
                    }
                }
            }
        } else {
            if (homing && stateTime < 25) {
                int deltaX;
                int deltaY;
                int angle;

                deltaX = scene.player.posX - posX;
                // Aims 30 pixels (7680 in fixed point) from the player's position toward smaller
                // Y, at 5 pixels per tick; after 25 ticks the last velocity is kept.
                deltaY = scene.player.posY - 7680 - posY;
                angle = scene.helper.angleOf(deltaX, deltaY);

                setVelocity(scene.helper.cosScaled(5, angle) << 8,
                        scene.helper.sinScaled(5, angle) << 8, 0, 0);
            }

            getHitBox(1, scene.rectBuf, true);
            scene.player.getHitBox(0, scene.boxBuf, true);

            boolean touching = false;
            touching = this.helper.rectsIntersect(scene.rectBuf, scene.boxBuf) || this.overlaps(scene.player);

            // Without returnsAfterHit, a dodgeOnContact actor survives the hit and dies later,
            // when its animation ends.
            if (touching && !hasHit) {
                scene.player.attack(this, null);
                if (returnsAfterHit) {
                    spawnHitEffects();
                } else {
                    if (!dodgeOnContact) {
                        kill();
                    }
                }
            }
        }
    }

    public void spawnHitEffects() {
        setAnim(stateAfterHit);
        hasHit = true;
        accelY = 0;
        velX = velY = accelX = accelY = 0;
        anim.finished = false;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void setVelocity(int vx, int vy, int ax, int ay) {
        velX = vx;
        velY = vy;
        accelX = ax;
        accelY = ay;
    }

    public boolean canBeHit() {
        return false;
    }
}
