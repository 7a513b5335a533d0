/*
 * Runs a boss that walks one lap around a rectangle while four children circle it, then fires
 * those children at the player one at a time, sprays seven falling blades, and loops back. The
 * children are BossActor instances too, made in init and driven through their own states: orbiters
 * use 10, 12 and 11, blades use 15 and 16. Any BossActor touching the player attacks it each tick.
 * Positions, velocities and accelerations are fixed point with 8 fractional bits, so pixel values
 * are shifted left by 8.
 */
package game.actor;

import game.MainCanvas;

public class BossActor extends FightActor {
    /**
     * Orbit radius in pixels, read by the parent's orbitChildren: 70 for the first two orbiters
     * and 40 for the other two.
     */
    int radius;
    /**
     * Orbit phase, advanced by spinSpeed each patrol or spin tick and wrapped into the 0 to 256
     * range.
     */
    int angle;
    int speed;
    int spinSpeed;
    /**
     * spinSpeed is tripled on entering state 0 and set back to this base value on entering state
     * 14.
     */
    int baseSpinSpeed;
    /**
     * Set at the first left-edge turn, so that the next pass with decreasing X ends the lap at the
     * middle instead of at the edge.
     */
    boolean hasTurned;
    /**
     * Armed on entering state 0 and cleared once the blades fire, after which state 3 only waits
     * for triggerTime.
     */
    boolean attacking;
    int nextSlot;
    int launchSpeed;
    int triggerTime;
    private BossActor[] orbiters;
    private BossActor[] blades;

    public BossActor(int actId, MainCanvas app) {
        super(actId, app);
        orbiters = new BossActor[4];
        blades = new BossActor[7];
        moves = true;
        noCounter = true;
    }

    public void update() {
        if (removed) {
            return;
        }

        if (overlaps(scene.player)) {
            scene.player.attack(this, null);
        }
        stateTime++;
        scene.player.getHitBox(0, scene.rectBuf, true);

        // Centre of the player's hit box in fixed point, used as the aim point in state 14; a box
        // from 100 to 140 gives 120, stored as 30720.
        int pointX = (scene.rectBuf[0] +
                scene.rectBuf[2]) / 2 << 8;
        int pointY = (scene.rectBuf[1] +
                scene.rectBuf[3]) / 2 << 8;
        int aimAngle;

        switch (state) {
            case 0:
                // Waits for the faster spin to bring angle back to within one spinSpeed step of 0
                // before the launches begin.
                if (Math.abs(angle) <= spinSpeed) {
                    setState(14);
                }
                break;

            case 1:
                copyBox(scene.rectBuf, true);

                // In patrol, pointX and pointY are reused for the boss's own pixel position.
                pointX = posX >> 8;
                pointY = posY >> 8;

                // Each edge turns the path: left edge to increasing Y, the rectBuf[3] edge to
                // increasing X, right edge to decreasing Y, the rectBuf[1] edge to decreasing X.
                // Coming back with decreasing X after the first turn, the lap ends at the
                // rectangle's horizontal middle.
                if (hasTurned && velX < 0
                        && pointX <= (scene.rectBuf[0] + scene.rectBuf[2]) / 2) {
                    setState(0);
                }else if (velX < 0 && pointX <= scene.rectBuf[0] ) {
                    velX = 0;
                    velY = speed << 8;
                    hasTurned = true;
                } else if (velX > 0 && pointX >=
                        scene.rectBuf[2]) {
                    velX = 0;
                    velY = -speed << 8;
                } else if (velY < 0 && pointY <=
                        scene.rectBuf[1]) {
                    velY = 0;
                    velX = -speed << 8;
                } else if (velY > 0 && pointY >=
                        scene.rectBuf[3]) {
                    velY = 0;
                    velX = speed << 8;
                }
                break;

            case 12:
                // A launched orbiter moves through move() and skips the plain integration below;
                // touching ground stops it and plays animation 7 in state 11.
                move();
                if (groundContact) {
                    setState(11);
                    setAnim(7);
                    anim.finished = false;
                    velY = 0;
                    velX = 0;
                }
                break;

            case 3:
                // Blades fire once stateTime reaches 15 with attacking still set.
                if (attacking && stateTime >= 15) {
                    stateTime = 0;
                    int offset = 0;

                    for (int i = 0; i < blades.length; i++) {
                        blades[i].posX = posX;
                        blades[i].posY = posY;

                        // Horizontal speeds by index come out as 0, -4, -8, 0, 4, 8, 12 pixels per
                        // tick, all starting at the boss with no vertical motion.
                        if (i <= 2) {
                            offset = -4 * i;
                        } else if (i >= 4) {
                            offset = 4 * (i - 3);
                        } else {
                            offset = 0;
                        }

                        blades[i].velX = offset << 8;
                        blades[i].accelY = blades[i].velY = 0;
                        blades[i].setState(15);
                        blades[i].removed = false;
                    }

                    attacking = false;
                } else if (!attacking && stateTime >= triggerTime) {
                    setState(13);
                }
                break;

            case 4:
                // The hit state set by attack() lasts a single tick, so a hit never breaks the
                // pattern.
                setState(prevState);
                break;
            case 5:
                if (anim.result == -1) {
                    kill();
                }
                break;
            case 13:
                // Two animations play in turn: when one with action 3 ends, animation 4 starts;
                // when action 4 ends, the patrol restarts.
                if (anim.result == -1) {
                    if (action == 3) {
                        setAnim(4);
                    } else if (action == 4) {
                        setState(1);
                    }
                }
                break;

            case 14:
                // One orbiter leaves every 10 ticks; after the fourth the boss goes to state 3.
                // aimAngle keeps the direction for velY.
                if (stateTime >= 10) {
                    stateTime = 0;
                    // Aims from the orbiter's own position at the player's hit-box centre; the
                    // angle is kept in aimAngle so velY uses the same direction, and both parts
                    // are scaled by launchSpeed and then shifted to fixed point.
                    orbiters[nextSlot].velX =
                            scene.helper.cosScaled(launchSpeed, aimAngle = scene.helper.angleOf(
                                    pointX - orbiters[nextSlot].posX,
                                    pointY - orbiters[nextSlot].posY))
                                    << 8;
                    orbiters[nextSlot].velY =
                            scene.helper.sinScaled(launchSpeed, aimAngle) << 8;
                    // State 12 runs in the orbiter's own update, which from now on moves it
                    // through move().
                    orbiters[nextSlot].setState(12);
                    orbiters[nextSlot].moves = true;
                    nextSlot++;
                    if (nextSlot >= 4) {
                        setState(3);
                    }
                }
                break;

            case 15:
                // A blade flies straight for 15 ticks, then stops horizontally and falls with
                // accelY 768, 3 pixels per tick squared.
                if (stateTime >= 15) {
                    setState(16);
                    velX = 0;
                    accelY = 768;
                }
                break;

            case 16:
                if (isOffScreen(100, 0)) {
                    // A blade is only marked removed, not killed, so state 3 can fire it again.
                    removed = true;
                }
                break;
            case 11:
                if (anim.result == -1) {
                    // A landed orbiter disappears when animation 7 ends; entering state 1 clears
                    // removed again.
                    removed = true;
                    moves = false;
                }
                break;

            default:
                break;
        }

        // State 12 is left out because move() has already moved the actor this tick.
        if (state != 12) {
            velX += accelX;
            velY += accelY;
            posX += velX;
            posY += velY;
        }

        // Runs after the position update, so the orbiters follow the boss's new position in the
        // same tick.
        if (state == 1 || state == 0) {
            orbitChildren();
        }
    }

    public void setState(int newState) {
        super.setState(newState);

        switch (state) {
            case 0:
                velY = 0;
                velX = 0;
                // The spin runs three times as fast in state 0, for example a base of 4 becomes
                // 12.
                spinSpeed *= 3;
                attacking = true;
                hasTurned = false;
                break;
            case 1:
                setAnim(5);
                velX = -speed << 8;
                velY = 0;
                int anIndex = 0;
                // Each new lap gives back all four orbiters, including those that landed and were
                // removed.
                for (anIndex = 0; anIndex < orbiters.length; anIndex++) {
                    orbiters[anIndex].removed = false;
                    orbiters[anIndex].setState(10);
                    orbiters[anIndex].setAnim(6);
                }

                break;

            case 5:
                velY = 0;
                velX = 0;

                // Death also kills every orbiter and blade.
                for (int i = 0; i < orbiters.length; i++) {
                    orbiters[i].kill();
                }

                for (int i = 0; i < blades.length; i++) {
                    blades[i].kill();
                }
                break;

            case 13:
                setAnim(3);
                break;

            case 14:
                // Restores the normal spin and starts the launch order at orbiter 0.
                spinSpeed = baseSpinSpeed;
                nextSlot = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Reads initData in the order growth type, level, group kind, group id, speed, spin speed,
     * launch speed and trigger time, then builds the children. The children copy this actor's
     * attack stat, so their touch damage matches the boss's.
     */
    public void init() {

        setProperty(13, initData[0]);
        this.gainLevel(initData[1]);
        groupKind = initData[2];
        groupId = initData[3];
        speed = initData[4];
        spinSpeed = initData[5];
        baseSpinSpeed = spinSpeed;
        launchSpeed = initData[6];
        triggerTime = initData[7];

        for (int i = 0; i < orbiters.length; i++) {
            orbiters[i] = (BossActor) scene.createExActor(21);
            orbiters[i].setAnim(6);
            orbiters[i].setState(10);
            if (i == 0 || i == 1) {
                orbiters[i].radius = 70;
            } else {
                orbiters[i].radius = 40;
            }

            orbiters[i].setProperty(5, properties[5]);
            orbiters[i].persistent = true;
        }

        for (int i = 0; i < blades.length; i++) {
            blades[i] = (BossActor) scene.createExActor(21);
            blades[i].removed = true;
            blades[i].setAnim(2);
            blades[i].setState(10);
            blades[i].setProperty(5, getProperty(5));
        }
        angle = 0;
        setState(1);
        setAnim(5);
    }

    public void orbitChildren() {
        angle += spinSpeed;

        // Wraps back to 0 once angle passes 256.
        if (angle > 256) {
            angle = 0;
        }

        for (int i = 0; i < orbiters.length; i++) {
            // Orbiters 0 and 2 sit at angle, while 1 and 3 are shifted by 128, half the 256-step
            // range, wrapping with % 256; angle 200 gives 328 % 256 = 72.
            if (i == 0 || i == 2) {
                orbiters[i].posX = posX + (helper.cosScaled(orbiters[i].radius, angle) << 8);
                orbiters[i].posY = posY + (helper.sinScaled(orbiters[i].radius, angle) << 8);
            } else {
                orbiters[i].posX = posX + (helper.cosScaled(orbiters[i].radius, (angle + 128) % 256) << 8);
                orbiters[i].posY = posY + (helper.sinScaled(orbiters[i].radius, (angle + 128) % 256) << 8);
            }
        }
    }
}
