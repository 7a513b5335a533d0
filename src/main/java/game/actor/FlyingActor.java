/*
 * Runs a flying enemy that hovers for 30 ticks and then picks, at random, a dash, a vertical move
 * followed by a retreat, or a two-shot volley. Dashing or retreating off-screen sends it into a
 * turn-around that flies it back until it is 50 pixels inside the anchor rectangle, and then it
 * hovers again. The two shots are FlyingActor instances from init, reused through states 14 and
 * 15: after 13 ticks each aims near the player and bounces off surfaces until its fourth bounce.
 * paint also draws an extra animation layer.
 */
package game.actor;

import game.MainCanvas;
import javax.microedition.lcdui.Graphics;
import util.animation.Animator;

public class FlyingActor extends FightActor {
    Animator animator;
    int idleTimer;
    int retreatSpeed;
    int shootSpeed;
    int dashSpeed;
    int targetY;
    boolean shotReady;
    /**
     * Pool filled in init; both stay removed until a volley fires them.
     */
    FlyingActor[] shots = new FlyingActor[2];
    int hitCount;

    public FlyingActor(int idx, MainCanvas app) {
        super(idx, app);
        moves = true;
        animator = new Animator(scene.getAniById(animId));
        setState(0);
        persistent = true;
        noCounter = true;
    }

    public void update() {
        if (removed) {
            return;
        }

        stateTime++;
        idleTimer++;

        Actor player = scene.player;

        checkTrigger();

        switch (state) {
            case 0:
                // A fresh random drift of -300 to 300 (about 1.2 pixels per tick) is picked every
                // 6 ticks.
                if (idleTimer > 5) {
                    velY = helper.randomRange(-300, 300);
                    idleTimer = 0;
                }

                // Turns toward the player every 15 ticks unless isBehind(player) is true.
                if (!isBehind(player) && stateTime % 15 == 0) {
                    faceTo(player);
                }

                if (stateTime >= 30) {
                    int choice = helper.randomRange(1, 3);

                    if (choice == 1) {
                        setState(3);
                    } else if (choice == 2) {
                        copyBox(scene.rectBuf, true);
                        // The vertical target is a random Y within the rectangle from copyBox, in
                        // fixed point.
                        targetY = helper.randomRange(
                                scene.rectBuf[1],
                                scene.rectBuf[3]) << 8;
                        setState(13);

                        copyBox(scene.rectBuf, true);
                    } else if (choice == 3) {
                        setState(10);
                    }
                }

                break;

            case 3:
            case 11:
                if (isOffScreen(100, 50)) {
                    setState(12);
                }

                break;
            case 4:
                if (anim.result == -1) {
                    setState(0);
                    // Starting at 25 means the next choice comes 5 ticks after the hit.
                    stateTime = 25;
                }
                break;

            case 12:
                // Facing -1, it stops 50 pixels inside the right edge of the anchor rectangle;
                // otherwise 50 pixels inside the left edge.
                int targetX = (facingSign() == -1 ? stageData.anchorRect[2] - 50 :
                        stageData.anchorRect[0] + 50) << 8;
                if ((facingSign() == -1 && posX <= targetX) || (facingSign() == 1 && posX >= targetX)) {
                    setState(0);
                }
                break;

            case 13:
                // Within 1280 (5 pixels) of the target; at 512 per tick the actor cannot step over
                // this 10-pixel window.
                if (Math.abs(posY - targetY) <= 1280) {
                    setState(11);
                }
                break;

            case 14:
                if (stateTime >= 13) {
                    setState(15);
                    int deltaX = player.posX - posX;
                    int deltaY = player.posY - 7680 - posY;
                    // Aims 30 pixels from the player toward smaller Y, with up to 30 angle steps
                    // of random spread. shootSpeed is already fixed point, so the result is not
                    // shifted again.
                    int angle = scene.helper.angleOf(deltaX, deltaY) + helper.randomRange(-30, 30);
                    velX = scene.helper.cosScaled(shootSpeed, angle);
                    velY = scene.helper.sinScaled(shootSpeed, angle);
                }
                break;

            case 15:
                move();
                // A tick touching both kinds of surface only flips Y; the fourth bounce removes
                // the shot.
                if (groundContact || ceilingContact) {
                    velY = -velY;
                    ++hitCount;
                    if (hitCount >= 4) {
                        removed = true;
                    }
                } else if (backContact || frontContact) {
                    velX = -velX;
                    ++hitCount;
                    if (hitCount >= 4) {
                        removed = true;
                    }
                }

                if (isOffScreen(50, 50)) {
                    removed = true;
                }
                break;

            case 5:
                if (anim.result == -1) {
                    kill();
                }
                break;

            case 10:
                getHitBox(1, scene.rectBuf, true);
                if (anim.result == -1) {
                    setState(0);
                    // Starting at -15 delays the next choice by 45 ticks.
                    stateTime = -15;
                    break;
                }

                // One volley per shooting state, once box 1 is non-empty: one shot starts at one
                // corner of the box and the other at the opposite corner.
                if (scene.rectBuf[0] != scene.rectBuf[2] &&
                        shotReady) {
                    for (int i = 0; i < shots.length; i++) {
                        if (i == 0) {
                            shots[i].posX = scene.rectBuf[0] << 8;
                            shots[i].posY = scene.rectBuf[1] << 8;
                        } else {
                            shots[i].posX = scene.rectBuf[2] << 8;
                            shots[i].posY = scene.rectBuf[3] << 8;
                        }

                        shots[i].setState(14);
                    }

                    shotReady = false;
                }
                break;
            default:
                break;
        }

        // A shot waiting in state 14 stays still, and in state 15 move() has already moved it.
        if (state != 14 && state != 15) {
            velX += accelX;
            velY += accelY;
            posX += velX;
            posY += velY;
        }
    }

    public void setState(int newState) {
        super.setState(newState);
        switch (newState) {
            case 0:
                setAnim(0);
                velY = 0;
                velX = 0;
                break;
            case 3:
                velX = dashSpeed * facingSign();
                velY = 0;
                setAnim(1);
                break;
            case 10:
                velY = 0;
                velX = 0;
                setAnim(2);
                anim.finished = false;
                shotReady = true;
                break;
            case 11:
                setAnim(3);
                velY = 0;
                velX = facingSign() * retreatSpeed;
                break;
            case 12:
                turnAround();
                posY = prevPosY;
                velY = 0;
                // Flies back at 8 pixels per tick along the new facing, after setting Y back to
                // prevPosY.
                velX = 8 * facingSign() << 8;
                setAnim(0);
                break;
            case 13:
                velX = 0;
                // Moves 2 pixels per tick toward targetY.
                velY = (posY > targetY ? -2 : 2) << 8;
                break;
            case 14:
                // Re-arms a pooled shot: visible, still and with no bounces counted.
                hitCount = 0;
                removed = false;
                velY = 0;
                velX = 0;
                break;
        }
    }

    public void paint(Graphics g, int posX, int posY) {
        super.paint(g, posX, posY);

        long time = scene.host.getPlayTime();

        // Draws animation 6 from the extra animator at the current play time, with flag 2 when
        // facing left and 0 otherwise.
        this.animator.drawFrame(g, 6, time,
                posX, posY,
                facingLeft ? 2 : 0, true);
    }

    public void init() {
        setProperty(13, initData[0]);
        this.gainLevel(initData[1]);
        groupKind = initData[2];
        groupId = initData[3];
        // Speeds from initData are turned into fixed point.
        retreatSpeed = initData[4] << 8;
        shootSpeed = initData[5] << 8;
        dashSpeed = initData[6] << 8;

        for (int i = 0; i < shots.length; i++) {
            shots[i] = (FlyingActor) scene.createExActor(20);
            // Shots copy this actor's attack stat and fixed-point shot speed.
            shots[i].properties[5] = properties[5];
            shots[i].removed = true;
            shots[i].setAnim(5);
            shots[i].shootSpeed = shootSpeed;
            shots[i].moves = true;
        }
    }
}
