/*
 * Base game actor that keeps its position, velocity, acceleration and push in 8.8 fixed point
 * (pixels shifted left by 8), with one animator for its body and one for a hit effect. move() runs
 * one physics step: it takes the current frame's hit box, applies velocity and push, pushes the
 * box out of other actors flagged solid and out of the tile map, snaps to whole pixels, then
 * recomputes the contact flags that isGrounded, isTouchingCeiling and isBlockedAt read. Hit and
 * attack boxes come from per-frame tables in the animation set and are mirrored when the actor
 * faces left. scene.scratchBox, scene.boxBuf and scene.tmpBox are shared scratch buffers that many
 * methods here overwrite, so a caller must read them before calling another method that fills
 * them. The rest loads spawn data from a stream, decodes its flag byte, steers the camera, drops
 * items and offers empty hooks for subclasses.
 */
package game.actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import game.GameFonts;
import game.GameScene;
import game.MainCanvas;
import game.data.GameConstants;
import game.define.GameDefine;
import game.item.Item;
import util.Camera;
import util.GameDrawer;
import util.TileMap;
import util.animation.AnimationSet;
import util.animation.Animator;

public class Actor
    implements GameFonts, GameConstants, GameDefine {

    /**
     * kind selects per-type behaviour here; kind 1 gets its hit box's left edge moved 7 pixels
     * inward in getHitBox.
     */
    public int kind;
    /**
     * Position, velocity, acceleration and push are 8.8 fixed point: shifting right by 8 gives
     * whole pixels, so 256 is one pixel.
     */
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    /**
     * pushX and pushY are one-move offsets added to velocity in move() and cleared at its end.
     */
    public int pushX;
    public int pushY;
    /**
     * prevPosX and prevPosY are the spawn position set by load; copyBox offsets savedBox by them
     * rather than by the current position.
     */
    public int prevPosX;
    public int prevPosY;
    public int state;
    public int lastState;
    public int prevState;
    public int animId;
    public int action;
    public Animator anim;
    public int stateTime;
    /**
     * blinkTimer counts down once per paint, and odd values skip drawing, which makes the actor
     * flicker.
     */
    public int blinkTimer;
    public int flags;
    public int extraInts[];
    /**
     * checkTrigger compares this with anim.result to act once per animation step; -2 is the value
     * set at construction and again by setAnim.
     */
    public int lastFrameIndex;
    public Animator effect;
    public MainCanvas canvas;
    public TileMap tileMap;
    public GameScene scene;
    Camera camera;
    public GameDrawer helper;
    /**
     * Default box extents in pixels relative to the position, set in the constructor.
     */
    public short boxLeft;
    public short boxRight;
    public short boxTop;
    public short boxBottom;
    /**
     * bodyBox is refreshed at the start of every move() with the absolute pre-move hit box;
     * collideWithSolids reads other actors' bodyBox to tell from which side they were approached.
     */
    public short bodyBox[];
    public boolean removed;
    /**
     * flagBits is the raw byte from load; decodeFlags unpacks it into facingLeft, bit1 to bit7 and
     * facingMode.
     */
    public int flagBits;
    public boolean bit1;
    public boolean bit2;
    public boolean bit3;
    public boolean bit4;
    public boolean bit5;
    public boolean bit6;
    public boolean bit7;
    public int facingMode;
    public short altBox[];
    public short savedBox[];
    public boolean alive;
    public boolean facingLeft;
    public boolean flagA;
    public boolean flagF;
    public int itemId;
    /**
     * dropChance is compared with scene.helper.randomRange(0, 100) in dropItem; an itemId below
     * zero disables the drop.
     */
    public int dropChance;
    /**
     * pushAdjX and pushAdjY accumulate the corrections from collideWithSolids and clampToTiles
     * during one move(); they are in pixels until clampToTiles shifts them into fixed point at its
     * end.
     */
    private int pushAdjX;
    private int pushAdjY;
    /**
     * Scan parameters that clampToTiles sets before each call to scanTiles.
     */
    private int scanDir;
    private int scanStep;
    private int scanCount;
    private int scanLength;
    private int scanIndex;
    /**
     * Tile contact flags recomputed by checkTileEdges after each move and reset by clearCollision.
     */
    public boolean specialContact;
    public boolean frontContact;
    public boolean frontMapEdge;
    public boolean frontTopContact;
    public boolean backContact;
    public boolean backMapEdge;
    public boolean ceilingContact;
    public boolean groundContact;
    public boolean oneWayFloorTile;
    public boolean solidFloorTile;
    public boolean groundCenter;
    public boolean groundFront;
    public boolean groundBack;
    public boolean frontBottomContact;
    /**
     * Solid-actor results recomputed by collideWithSolids, with floorActor, ceilActor, leftActor
     * and rightActor naming the actor that blocked each side.
     */
    public boolean floorBlocked;
    public boolean ceilBlocked;
    public boolean leftBlocked;
    public boolean rightBlocked;
    /**
     * clampTiles and collideSolids choose which collision passes move() runs for this actor;
     * solidActive and the four solidCheck flags make this actor a solid for others, per side of
     * approach.
     */
    public boolean clampTiles;
    public boolean solidActive;
    public boolean solidCheckRight;
    public boolean solidCheckLeft;
    public boolean solidCheckDown;
    public boolean solidCheckUp;
    public boolean collideSolids;
    Actor floorActor;
    Actor ceilActor;
    Actor leftActor;
    Actor rightActor;
    /**
     * flagsA and flagsB drive the camera targeting in updatePos; fixedX and fixedY are the pixel
     * targets it uses when the fixed bits are set.
     */
    public int flagsA;
    public int flagsB;
    public int fixedX;
    public int fixedY;
    int effectX;
    int effectY;
    private boolean effectShown;
    int cameraTargetY;
    /**
     * initData holds the shorts read by load after the boxes; releaseExtra drops it.
     */
    protected short initData[];
    /**
     * skipAnimEnd suppresses one onAnimEnd call in setAnim and is then cleared.
     */
    public boolean skipAnimEnd;
    public int width;
    public int height;
    public int attack;
    public int hp;
    public boolean floating;
    public int frozen;
    public int groupKind;
    public int groupId;
    public boolean enabled;
    public boolean carrying;
    public short hitBox[];
    public boolean moves;
    public boolean persistent;
    public boolean on;
    public boolean blocked;
    public int animFrame;
    public String actorName;
    public int index;
    public int layer;
    public boolean active;
    public boolean sleeping;
    public boolean dead;
    public boolean alwaysVisible;
    public boolean forceVisible;
    public boolean skipDraw;

    /**
     * Takes the scene, helper and camera from the canvas's world, so that world must exist before
     * any actor is built; loadAnim runs before the default box extents are set.
     */
    public Actor(int id, MainCanvas c) {
        extraInts = new int[2];
        lastFrameIndex = -2;
        bodyBox = new short[4];
        savedBox = new short[4];
        canvas = c;
        scene = canvas.world;
        helper = scene.helper;
        camera = c.world.camera;
        animId = id;
        loadAnim();
        boxLeft = -8;
        boxRight = 8;
        boxTop = -50;
        boxBottom = 0;
    }

    public void loadAnim() {
        // tileMap is read again from the world on every loadAnim, so calling it after a map change
        // refreshes the reference.
        tileMap = canvas.world.tileMap;
        AnimationSet set = canvas.world.getAniById(animId);
        // anim stays null when no set is found: setAnim and paint allow for that, and getHitBox
        // gives an all-zero box.
        if (set != null)
            anim = new Animator(set);
        // The effect animator is created on every loadAnim, so startEffect, paint and setState use
        // it without a null check.
        effect = new Animator(scene.getAni("texiao"));
        effect.finished = false;
    }

    /**
     * Empty hooks for subclasses.
     */
    public void loadState() {
    }

    public void init() {
    }

    public void releaseExtra() {
        initData = null;
    }

    public void update() {
    }

    /**
     * Anchors the effect in world pixels at the actor's x and half the hit box's height above its
     * y; paint subtracts the camera scroll later, so the effect stays where it started even if the
     * actor moves on. Example: a box from top -40 to bottom 0 at pixel y 100 gives effectY 80.
     */
    public void startEffect() {
        effectShown = true;
        getHitBox(0, scene.tmpBox, false);
        effectX = posX >> 8;
        effectY = (posY >> 8) - (scene.tmpBox[3] - scene.tmpBox[1]) / 2;
        effect.reset();
        effect.finished = false;
    }

    public void paint(Graphics g, int x, int y) {
        if (kind == 12) {
            int k = 0;
        }
        g.setClip(0, 0, 240, 320);
        // Example with blinkTimer 3: successive paints see 2 (drawn), 1 (hidden), 0 (drawn), and
        // the actor stays drawn once the timer is at zero.
        if (blinkTimer > 0)
            blinkTimer--;
        if (blinkTimer % 2 == 0) {
            long time = canvas.getPlayTime();
            Animator animator = anim;
            int trans;
            // trans 2 is passed to drawFrame when facing left and 0 otherwise; the effect below
            // uses the same choice.
            if (facingLeft) {
                trans = 2;
            } else {
                trans = 0;
            }
            if (animator != null)
                animator.drawFrame(g, action, time, x, y, trans, anim.finished);
            if (effectShown) {
                int fxX = effectX - camera.scrollX;
                int fxY = effectY - camera.scrollY;
                int fxTrans;
                if (facingLeft) {
                    fxTrans = 2;
                } else {
                    fxTrans = 0;
                }
                // The effect always plays action 2 of its set; once its result reaches -1 it stays
                // hidden until startEffect is called again.
                effect.drawFrame(g, 2, time, fxX, fxY, fxTrans, false);
                if (effect.result == -1)
                    effectShown = false;
            }
        }
    }

    /**
     * lastState always takes the old state, prevState only when the state really changes, so
     * calling setState with the current state keeps prevState pointing at the last different one;
     * stateTime restarts at zero either way.
     */
    public void setState(int s) {
        if (state != s)
            prevState = state;
        lastState = state;
        state = s;
        stateTime = 0;
        // State 4 restarts the effect animator and state 5 rolls for an item drop; other states
        // only record the change.
        switch (s) {
            case 4:
                effect.reset();
                break;

            case 5:
                dropItem();
                break;
        }
    }

    public void dropItem() {
        // Builds the pickup through scene.createExActor(11) and casts it to ItemPickup, so that id
        // must produce one; the pickup takes its animation from the item's stats[1] and starts in
        // state 6 at this actor's position.
        if (itemId >= 0 && scene.helper.randomRange(0, 100) < dropChance) {
            ItemPickup itemPickup = (ItemPickup) scene.createExActor(11);
            Item drop = Item.create(itemId, 1, scene);
            itemPickup.setAnim(drop.stats[1]);
            itemPickup.setState(6);
            itemPickup.posX = posX;
            itemPickup.posY = posY;
            itemPickup.item = drop;
        }
    }

    /**
     * action is stored before the null check, so it is kept even when no animator exists.
     */
    public void setAnim(int act) {
        action = act;
        if (anim == null) {
            return;
        } else {
            anim.reset();
            // onAnimEnd runs on every animation change unless skipAnimEnd was set, and that flag
            // only covers one call.
            if (!skipAnimEnd)
                onAnimEnd();
            skipAnimEnd = false;
            lastFrameIndex = -2;
            return;
        }
    }

    public void onAnimEnd() {
    }

    /**
     * While scene.pendingReload is set, movement is divided by 3 with truncation toward zero: 5
     * becomes 1, -5 becomes -1, and anything from -2 to 2 becomes 0.
     */
    public int scaleSpeed(int v) {
        if (scene.pendingReload)
            v /= 3;
        return v;
    }

    /**
     * The same factor scaleSpeed applies, given as a divisor for callers that scale their own
     * values.
     */
    public int speedDivisor() {
        return scene.pendingReload ? 3 : 1;
    }

    /**
     * Fills buf as left, top, right, bottom from the current frame; mode 0 reads hitBoxes, any
     * other mode attackBoxes. A missing table gives an all-zero box.
     */
    public final void getHitBox(int mode, short buf[], boolean absolute) {
        // Frame tables store x, y, width and height; they are turned into left, top, right and
        // bottom here. Example: rect {2, -30, 10, 30} gives {2, -30, 12, 0}.
        if (mode == 0) {
            if (anim == null || anim.frames.hitBoxes == null) {
                buf[3] = 0;
                buf[2] = 0;
                buf[1] = 0;
                buf[0] = 0;
                return;
            }
            // Indexed by anim.frameIndex, so the box follows the frame currently shown.
            short rect[] = anim.frames.hitBoxes[anim.frameIndex];
            buf[0] = rect[0];
            buf[2] = (short) (rect[2] + rect[0]);
            buf[1] = rect[1];
            buf[3] = (short) (rect[3] + rect[1]);
            if (kind == 1)
                buf[0] += 7;
        } else {
            if (anim == null || anim.frames.attackBoxes == null) {
                buf[3] = 0;
                buf[2] = 0;
                buf[1] = 0;
                buf[0] = 0;
                return;
            }
            short rect[] = anim.frames.attackBoxes[anim.frameIndex];
            buf[0] = rect[0];
            buf[2] = (short) (rect[2] + rect[0]);
            buf[1] = rect[1];
            buf[3] = (short) (rect[3] + rect[1]);
        }
        // Facing left mirrors around the actor's x by negating and swapping the horizontal edges:
        // {2, -30, 12, 0} becomes {-12, -30, -2, 0}. The kind 1 shift happens before this, so it
        // is mirrored too.
        if (facingLeft) {
            short left = (short) -buf[2];
            short right = (short) -buf[0];
            buf[0] = left;
            buf[2] = right;
        }
        // With absolute set, the pixel position is added and the box is in world pixels; otherwise
        // it stays relative to the actor.
        if (absolute)
            offsetBox(buf, posX >> 8, posY >> 8);
    }

    /**
     * Copies dst.length entries of savedBox into dst, printing and ignoring any exception such as
     * a dst longer than savedBox.
     */
    public void copyBox(short dst[], boolean absolute) {
        try {
            System.arraycopy(savedBox, 0, dst, 0, dst.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (absolute)
            offsetBox(dst, prevPosX >> 8, prevPosY >> 8);
    }

    /**
     * Shifts the box in place; box needs at least four entries in left, top, right, bottom order.
     */
    public void offsetBox(short box[], int dx, int dy) {
        box[0] += dx;
        box[2] += dx;
        box[1] += dy;
        box[3] += dy;
    }

    /**
     * The position change uses the velocity from before this step's acceleration, because
     * acceleration is added to velocity only after collision and contact checks.
     */
    public void move() {
        // bodyBox and scratchBox keep the box from before the move; other actors read bodyBox to see
        // which side they were approached from.
        getHitBox(0, bodyBox, true);
        getHitBox(0, scene.scratchBox, true);
        // Velocity and push are added together before scaling, so a slowed scene also slows
        // pushes.
        posX += scaleSpeed(velX + pushX);
        posY += scaleSpeed(velY + pushY);
        getHitBox(0, scene.boxBuf, true);
        // Both corrections start from zero each move; collideWithSolids and clampToTiles only add
        // to them.
        pushAdjY = pushAdjX = 0;
        if (collideSolids)
            collideWithSolids(scene.scratchBox, scene.boxBuf);
        if (clampTiles)
            clampToTiles(scene.scratchBox, scene.boxBuf);
        // Masking the low 8 bits drops the fraction, so a pushed actor stops on a whole pixel:
        // 0x1280 becomes 0x1200, and a negative value rounds toward negative infinity.
        if (pushAdjX != 0) {
            posX += pushAdjX;
            posX &= 0xffffff00;
        }
        if (pushAdjY != 0) {
            posY += pushAdjY;
            posY &= 0xffffff00;
        }
        // The box is taken again after correction; checkTileEdges compares it with the pre-move
        // box in scratchBox.
        getHitBox(0, scene.boxBuf, true);
        checkTileEdges(scene.scratchBox, scene.boxBuf, facingSign());
        velX += scaleSpeed(accelX);
        velY += scaleSpeed(accelY);
        // Pushes last for one move only.
        pushY = pushX = 0;
    }

    // Pushes the moved box out of solid actors and records which of them block each side.
    void collideWithSolids(short box0[], short box1[]) {
        floorBlocked = false;
        rightBlocked = false;
        leftBlocked = false;
        ceilBlocked = false;
        rightActor = leftActor = ceilActor = floorActor = null;
        // grown is box1 widened by one pixel on each side, so an actor resting against a solid
        // still reports contact though the boxes no longer overlap.
        short grown[] = new short[4];
        grown[0] = (short) (box1[0] - 1);
        grown[2] = (short) (box1[2] + 1);
        grown[1] = (short) (box1[1] - 1);
        grown[3] = (short) (box1[3] + 1);
        // These track the edge already pushed against on each side, so when several solids
        // overlap, only one reaching further in than the previous pushes again.
        int floorTop = scene.tileMap.pixelHeight;
        short ceilBottom = 0;
        int wallLeft = scene.tileMap.pixelWidth;
        short wallRight = 0;
        for (int i = 0; i < scene.activeCount; i++) {
            Actor actor = scene.actors[scene.activeIds[i]];
            if (!actor.solidActive)
                continue;
            actor.getHitBox(0, scene.tmpBox, true);
            // The side test uses the solid's bodyBox, its box before its own move, and this
            // actor's old box: a push to the right needs this actor to have been fully right of
            // the solid and to be moving left or standing. Example: from a zero pushAdjX, a solid
            // right edge 100 and box1 left 95 add 6, putting the left edge on 101.
            if (actor.solidCheckLeft && velX <= 0 && box0[0] > actor.bodyBox[2]) {
                if (GameDrawer.rectsIntersect(box1, scene.tmpBox) && scene.tmpBox[2] > wallRight) {
                    wallRight = scene.tmpBox[2];
                    pushAdjX += scene.tmpBox[2] - box1[0] + 1;
                    box1[0] += pushAdjX;
                }
                if (GameDrawer.rectsIntersect(grown, scene.tmpBox)) {
                    // Which flag is set follows this actor's facing, while leftActor and
                    // rightActor follow the side the solid is on.
                    if (facingSign() == -1)
                        leftBlocked = true;
                    else
                        rightBlocked = true;
                    leftActor = actor;
                }
            }
            if (actor.solidCheckRight && velX >= 0 && box0[2] < actor.bodyBox[0]) {
                if (GameDrawer.rectsIntersect(box1, scene.tmpBox) && scene.tmpBox[0] < wallLeft) {
                    wallLeft = scene.tmpBox[0];
                    // Puts the right edge one pixel left of the solid's left edge.
                    pushAdjX += scene.tmpBox[0] - box1[2] - 1;
                    box1[2] += pushAdjX;
                }
                if (GameDrawer.rectsIntersect(grown, scene.tmpBox)) {
                    if (facingSign() == -1)
                        leftBlocked = true;
                    else
                        rightBlocked = true;
                    rightActor = actor;
                }
            }
            // Ceilings count only while moving up (velY below zero) and floors while falling or
            // still, so a standing actor keeps finding the solid under it.
            if (actor.solidCheckUp && velY < 0 && box0[1] > actor.bodyBox[3]) {
                if (GameDrawer.rectsIntersect(box1, scene.tmpBox) && scene.tmpBox[3] > ceilBottom) {
                    ceilBottom = scene.tmpBox[3];
                    pushAdjY += scene.tmpBox[3] - box1[1] + 1;
                    box1[1] += pushAdjY;
                }
                if (GameDrawer.rectsIntersect(grown, scene.tmpBox)) {
                    ceilBlocked = true;
                    ceilActor = actor;
                }
            }
            if (actor.solidCheckDown && velY >= 0 && box0[3] < actor.bodyBox[1]) {
                if (GameDrawer.rectsIntersect(box1, scene.tmpBox) && scene.tmpBox[1] < floorTop) {
                    floorTop = scene.tmpBox[1];
                    // Puts the bottom one pixel above the solid's top.
                    pushAdjY += scene.tmpBox[1] - box1[3] - 1;
                    box1[3] += pushAdjY;
                }
                if (GameDrawer.rectsIntersect(grown, scene.tmpBox)) {
                    floorBlocked = true;
                    floorActor = actor;
                }
            }
        }

    }

    // Keeps the moved box inside the map and pushes it back out of solid tiles.
    void clampToTiles(short box0[], short box1[]) {
        // An unchanged box means there is no new movement to resolve.
        if (box1[0] == box0[0] && box1[1] == box0[1] && box1[2] == box0[2] && box1[3] == box0[3])
            return;
        int tileW = tileMap.tileW;
        int tileH = tileMap.tileH;
        int mapW = tileMap.pixelWidth;
        int mapH = tileMap.pixelHeight;
        short rows = TileMap.mapRows;
        short cols = TileMap.mapCols;
        // The box is kept inside the map horizontally; vertically only the bottom is clamped, and
        // only while the top is not above pixel 1.
        if (box1[0] < 1) {
            pushAdjX += 1 - box1[0];
            box1[0] = 0;
            box1[2] += pushAdjX;
        } else if (box1[2] >= mapW - 1) {
            pushAdjX += mapW - 1 - box1[2];
            box1[2] = (short) (mapW - 1);
            box1[0] += pushAdjX;
        }
        if (box1[1] >= 1 && box1[3] >= mapH - 1) {
            pushAdjY += mapH - 1 - box1[3];
            box1[3] = (short) (mapH - 1);
            box1[1] += pushAdjY;
        }
        // A box inverted by the clamping, wider than the map, is left as it is.
        if (box1[0] > box1[2])
            return;
        boolean checkUp = true;
        boolean checkDown = true;
        // Old tile cells under the pre-move box. Rows outside the map are clamped and the matching
        // vertical scan is switched off, since no tiles lie beyond them.
        int oldCol1 = box0[0] / tileW;
        int oldCol2 = box0[2] / tileW;
        int oldRow1 = box0[1] / tileH;
        int oldRow2 = box0[3] / tileH;
        if (oldRow1 < 0) {
            checkUp = false;
            oldRow1 = 0;
        }
        if (oldRow2 >= rows) {
            checkDown = false;
            oldRow2 = rows - 1;
        }
        if (oldRow1 > oldRow2)
            return;
        int newCol1 = box1[0] / tileW;
        int newCol2 = box1[2] / tileW;
        int centerX = (box1[0] + box1[2]) / 2;
        // Moving left into new columns: scanTiles walks leftward column by column over the old
        // rows. Example with tileW 16: oldCol1 5 and box1[0] 70 (column 4) give scanCount 1; if
        // column 4 blocks, free is 0 and pushAdjX grows by 80 - 70 = 10, putting the left edge on
        // column 5's first pixel.
        if (newCol1 < oldCol1) {
            scanDir = -1;
            scanStep = cols;
            scanCount = oldCol1 - newCol1;
            scanLength = oldRow2 - oldRow1 + 1;
            scanIndex = oldRow1 * cols + oldCol1;
            int free = scanTiles();
            if (free < scanCount) {
                pushAdjX += (oldCol1 - free) * tileW - box1[0];
                newCol2 = oldCol2 - free;
                newCol1 = oldCol1 - free;
            }
        }
        // Mirror case to the right: the right edge goes to the last pixel of the last free column,
        // (oldCol2 + free) * tileW + tileW - 1.
        if (newCol2 > oldCol2) {
            scanDir = 1;
            scanStep = cols;
            scanCount = newCol2 - oldCol2;
            scanLength = oldRow2 - oldRow1 + 1;
            scanIndex = oldRow1 * cols + oldCol2;
            int free = scanTiles();
            if (free < scanCount) {
                pushAdjX += (oldCol2 + free) * tileW + tileW - 1 - box1[2];
                newCol1 = oldCol1 + free;
                newCol2 = oldCol2 + free;
            }
        }

        // Vertical scans use the columns after the horizontal correction, so a box pushed out of a
        // wall is not stopped again by that wall's tiles.
        int newRow1 = box1[1] / tileH;
        int newRow2 = box1[3] / tileH;
        if (newRow1 < 0)
            newRow1 = 0;
        if (newRow2 >= rows)
            newRow2 = rows - 1;
        // Upward, the top goes to the first pixel of the highest free row.
        if (newRow1 < oldRow1 && checkUp) {
            scanDir = -cols;
            scanStep = 1;
            scanCount = oldRow1 - newRow1;
            scanLength = newCol2 - newCol1 + 1;
            scanIndex = oldRow1 * cols + newCol1;
            int free = scanTiles();
            if (free < scanCount)
                pushAdjY += (oldRow1 - free) * tileH - box1[1];
        }
        // Downward, the bottom goes to the last pixel of the lowest free row; this scan also
        // honours flag-4 tiles, see scanTiles.
        if (newRow2 > oldRow2 && checkDown) {
            scanDir = cols;
            scanStep = 1;
            scanCount = newRow2 - oldRow2;
            scanLength = newCol2 - newCol1 + 1;
            scanIndex = oldRow2 * cols + newCol1;
            int free = scanTiles();
            if (free < scanCount)
                pushAdjY += (oldRow2 + free) * tileH + tileH - 1 - box1[3];
        }
        // While falling or standing, the feet at the corrected center x and y are moved onto
        // slopes or floor by tileCollisionOffset.
        if (velY >= 0)
            pushAdjY += tileCollisionOffset(centerX + pushAdjX, (posY >> 8) + pushAdjY);
        // Converts the pixel corrections into fixed point for move().
        pushAdjX <<= 8;
        pushAdjY <<= 8;
    }

    // Counts how many tile lines along scanDir can be entered before a blocking tile.
    int scanTiles() {
        // Each outer step moves index one line along scanDir, then the inner loop tests scanLength
        // cells across that line by scanStep. Example: scanCount 3 with a blocking cell on the
        // second line returns 1.
        int index = scanIndex;
        int step;
        for (step = 0; step < scanCount; step++) {
            index += scanDir;
            int cell = index;
            int tested = 0;
            while (true) {
                tested++;
                if (tested > scanLength)
                    break;
                int tile = tileMap.tileAtIndex(cell);
                // Mask 655362 blocks in every direction; flag 4 blocks only a downward scan with
                // velY at zero or more, so such tiles are passed upward and sideways.
                if (tileMap.hasFlag(tile, 655362))
                    break;
                if (velY >= 0) {
                    if (scanDir == TileMap.mapCols && tileMap.hasFlag(tile, 4))
                        break;
                }
                cell += scanStep;
            }
            // The inner loop ends without a break only when tested is scanLength + 1, so a smaller
            // tested means a blocking cell.
            if (tested <= scanLength)
                return step;
        }

        // With no blocking line, step equals scanCount and callers apply no correction.
        return step;
    }

    // Vertical offset that keeps a walking actor on slopes and the floor below it.
    int tileCollisionOffset(int x, int y) {
        int ny = y;
        // Standing on a solid actor needs no tile correction.
        if (floorActor != null)
            return 0;
        int tile = tileMap.tileAtPixel(x, y);
        // Foot tile with flag 32768: if the tile above lacks mask 32760 the feet go to the last
        // pixel of the row above, with tileH 16 and y 100 that is 95, an offset of -5; otherwise
        // the surface is taken from the tile above.
        if (tileMap.hasFlag(tile, 32768)) {
            ny -= tileMap.tileH;
            tile = tileMap.tileAtPixel(x, ny);
            if (!tileMap.hasFlag(tile, 32760))
                return (y / tileMap.tileH) * tileMap.tileH - 1 - y;
        } else if (!tileMap.hasFlag(tile, 32760)) {
            tile = tileMap.tileAtPixel(x, ++ny);
            if (!tileMap.hasFlag(tile, 32760)) {
                ny--;
                int below = tileMap.tileAtPixel(x, ny + tileMap.tileH);
                if (!tileMap.hasFlag(below, 32760)) {
                    if (!tileMap.hasFlag(below, 655362) && !tileMap.hasFlag(below, 4))
                        return 0;
                    // Only an actor with alive false and no vertical speed snaps down to the last
                    // pixel of its current row: with y 100 and tileH 16 that is 111, an offset of
                    // 11.
                    if (velY == 0 && !alive)
                        return ((y + tileMap.tileH) / tileMap.tileH) * tileMap.tileH - 1 - y;
                    return 0;
                }
                // A 32760 tile one row below is followed only under the same condition, alive
                // false and velY zero.
                if (velY != 0 || alive)
                    return 0;
                ny += tileMap.tileH;
                tile = tileMap.tileAtPixel(x, ny);
            }
        }
        int col = x / tileMap.tileW;
        int row = ny / tileMap.tileH;
        // offX is x inside the tile, counted from the other side when mask 504 matches. Mask 16640
        // rises one pixel per pixel: with tileH 16, row 10 and offX 6 the surface is 176 - 6 =
        // 170. Other tiles add whole tiles of rise chosen by the tile id and rise one pixel per
        // two or three; Math.max keeps the surface at least one pixel above the row bottom.
        if (tileMap.hasFlag(tile, 32760)) {
            int offX = x % tileMap.tileW;
            boolean mirrored = false;
            if (tileMap.hasFlag(tile, 504)) {
                offX = tileMap.tileW - offX;
                mirrored = true;
            }
            if (tileMap.hasFlag(tile, 16640))
                ny = (row + 1) * tileMap.tileH - Math.max(offX, 1);
            else if (tileMap.hasFlag(tile, 12480)) {
                int part = !mirrored ? 13 - tile : 7 - tile;
                int rise = part * tileMap.tileW + offX;
                ny = (row + 1) * tileMap.tileH - Math.max(rise / 2, 1);
            } else {
                int part = !mirrored ? 11 - tile : 5 - tile;
                int rise = part * tileMap.tileW + offX;
                ny = (row + 1) * tileMap.tileH - Math.max(rise / 3, 1);
            }
        }
        // A pixel offset; positive moves the actor down.
        return ny - y;
    }

    /**
     * Tile and solid-actor results are combined; both are current only after move().
     */
    public boolean isGrounded() {
        return groundContact || floorBlocked;
    }

    public boolean isTouchingCeiling() {
        return ceilingContact || ceilBlocked;
    }

    /**
     * Shifts x by the sum of the relative box edges so the mirrored box covers the same pixels: a
     * box spanning x+2 to x+12 moves by 14 and, now facing left, spans x+2 to x+12 again. Velocity
     * and acceleration flip with it.
     */
    public void turnAround() {
        getHitBox(0, scene.scratchBox, false);
        short left = scene.scratchBox[0];
        short right = scene.scratchBox[2];
        posX += left + right << 8;
        setFacing(-facingSign());
        velX = -velX;
        accelX = -accelX;
    }

    public int facingSign() {
        return facingLeft ? -1 : 1;
    }

    /**
     * Zero leaves facing unchanged, so faceTo an actor at the same x keeps the current facing.
     */
    public void setFacing(int i) {
        if (i < 0)
            facingLeft = true;
        else if (i > 0)
            facingLeft = false;
    }

    public void faceTo(Actor actor) {
        setFacing(actor.posX - posX);
    }

    /**
     * True when the other actor lies on the side this actor faces; an equal x gives false.
     */
    public boolean isBehind(Actor actor) {
        return posX < actor.posX && !facingLeft || posX > actor.posX && facingLeft;
    }

    // oldBox is the hit box before the move, newBox after it, dir the facing sign.
    public void checkTileEdges(short oldBox[], short newBox[], int dir) {
        // Flags are cleared first so each call reflects only the new box; when the box bottom is
        // outside the map vertically they all stay false.
        clearCollision();
        if (newBox[3] < TileMap.mapPixelHeight - 1 && newBox[3] >= 1) {
            // Clamping the top keeps the row read just above the box from becoming a negative
            // index.
            if (newBox[1] < 1)
                newBox[1] = 1;
            // Touching a map side counts as contact: the left side is the back when facing right
            // and the front when facing left, and the right side the reverse.
            if (newBox[0] <= 1)
                if (dir > 0) {
                    backContact = true;
                    backMapEdge = true;
                } else {
                    frontContact = true;
                    frontMapEdge = true;
                    frontTopContact = true;
                }
            if (newBox[2] >= TileMap.mapPixelWidth - 1)
                if (dir < 0) {
                    backContact = true;
                    backMapEdge = true;
                } else {
                    frontContact = true;
                    frontMapEdge = true;
                    frontTopContact = true;
                }
            int boxLeftCol = newBox[0] / tileMap.tileW;
            int boxRightCol = newBox[2] / tileMap.tileW;
            int boxTopRow = newBox[1] / tileMap.tileW;
            int boxBottomRow = newBox[3] / tileMap.tileW;
            int boxCenterCol = (newBox[0] + newBox[2]) / (tileMap.tileW << 1);
            int boxCenterRow = (newBox[1] + newBox[3]) / (tileMap.tileW << 1);
            // outerLeftCol and outerRightCol are the columns one pixel left and right of the box;
            // outerTopRow and outerBottomRow are the rows one pixel above and below.
            int outerLeftCol = (newBox[0] - 1) / tileMap.tileW;
            int outerRightCol = (newBox[2] + 1) / tileMap.tileW;
            int outerTopRow = (newBox[1] - 1) / tileMap.tileW;
            int outerBottomRow = (newBox[3] + 1) / tileMap.tileW;
            int oldBottomRow = oldBox[3] / tileMap.tileW;
            int oldCenterCol = (oldBox[0] + oldBox[2]) / (tileMap.tileW << 1);
            int oldCenterIndex = oldBottomRow * TileMap.mapCols + oldCenterCol;
            int edgeX = 0;
            int backEdgeCol = 0;
            int frontEdgeCol = 0;
            int frontCol;
            int backCol;
            if (dir > 0) {
                frontCol = boxRightCol;
                backCol = boxLeftCol;
                frontEdgeCol = outerRightCol;
                backEdgeCol = outerLeftCol;
                edgeX = tileMap.tileW - 1;
            } else {
                frontCol = boxLeftCol;
                backCol = boxRightCol;
                frontEdgeCol = outerLeftCol;
                backEdgeCol = outerRightCol;
                edgeX = 0;
            }
            int topRow = boxTopRow * TileMap.mapCols;
            int bottomRow = boxBottomRow * TileMap.mapCols;
            tileMap.tileAtIndex(bottomRow + frontCol);
            // column just in front of the box
            int frontIndex = topRow + frontEdgeCol;
            int row;
            // Visits every row from boxTopRow to boxBottomRow inclusive.
            for (row = boxTopRow - 1; row != boxBottomRow; ) {
                row++;
                int tile = tileMap.tileAtIndex(frontIndex);
                if (tileMap.hasFlag(tile, 655362)) {
                    frontContact = true;
                    if (row == boxTopRow)
                        frontTopContact = true;
                    if (row == boxBottomRow)
                        frontBottomContact = true;
                }
                frontIndex += TileMap.mapCols;
            }

            // row under the box, walked from the front column to the back one
            int bottomIndex = bottomRow + frontCol;
            // When the pixel under the box falls in the next row, that row is checked, otherwise
            // the box's own bottom row.
            if (outerBottomRow > boxBottomRow)
                bottomIndex += TileMap.mapCols;
            // Visits columns from frontCol to backCol inclusive, front first, with bottomIndex
            // kept in step.
            for (int col = frontCol + dir; col != backCol; ) {
                col -= dir;
                int tile = tileMap.tileAtIndex(bottomIndex);
                int oldTile = tileMap.tileAtIndex(oldCenterIndex);
                // Ground is a solid tile; or a flag-4 tile while falling or still, only if the old
                // center cell was not one and the row below the box lies past the old bottom row,
                // so the feet came down onto it; or a tile in the masks 0x7ff8 or 0x8000 under the
                // center column.
                if (tileMap.hasFlag(tile, 655362)
                        || velY >= 0 && tileMap.hasFlag(tile, 4) && !tileMap.hasFlag(oldTile, 4) && oldBottomRow < outerBottomRow
                        || tileMap.hasFlag(tile, 0x7ff8 | 0x8000) && col == boxCenterCol) {
                    groundContact = true;
                    if (tileMap.hasFlag(tile, 4))
                        oneWayFloorTile = true;
                    if (tileMap.hasFlag(tile, 655362))
                        solidFloorTile = true;
                    if (col == frontCol)
                        groundFront = true;
                    if (col == backCol)
                        groundBack = true;
                    if (col == boxCenterCol)
                        groundCenter = true;
                    if (tileMap.hasFlag(tile, 0x40000))
                        specialContact = true;
                }
                bottomIndex -= dir;
            }

            // column just behind the box
            int backRow = boxTopRow - 1;
            for (int backIndex = topRow + backEdgeCol; backRow != boxBottomRow; ) {
                backRow++;
                int tile = tileMap.tileAtIndex(backIndex);
                if (tileMap.hasFlag(tile, 655362))
                    backContact = true;
                backIndex += TileMap.mapCols;
            }

            // row above the box
            int topIndex = topRow + frontCol;
            if (outerTopRow < boxTopRow)
                topIndex -= TileMap.mapCols;
            // Same inclusive front-to-back order as the ground row; only solid tiles set
            // ceilingContact.
            for (int col = frontCol + dir; col != backCol; ) {
                int tile = tileMap.tileAtIndex(topIndex);
                if (tileMap.hasFlag(tile, 655362))
                    ceilingContact = true;
                topIndex -= dir;
                col -= dir;
            }

            return;
        }
    }

    /**
     * Resets only the tile flags; the solid-actor flags are reset by collideWithSolids.
     */
    public void clearCollision() {
        oneWayFloorTile =
                solidFloorTile =
                        frontTopContact = frontMapEdge = backMapEdge = groundCenter =
                                specialContact = ceilingContact = groundContact = groundBack = groundFront =
                                        frontBottomContact = frontContact = backContact = false;
    }

    /**
     * Reads action, the flag byte and the data length as signed bytes, the spawn position in
     * pixels stored in fixed point and as prevPos, then savedBox, altBox and len shorts into
     * initData. A failure while reading altBox is swallowed, leaving it partly filled, and reading
     * goes on with initData.
     */
    public void load(DataInputStream dis)
            throws Exception {
        action = dis.readByte();
        flagBits = dis.readByte();
        int len = dis.readByte();
        prevPosX = posX = dis.readShort() << 8;
        prevPosY = posY = dis.readShort() << 8;
        savedBox = new short[4];
        savedBox[0] = dis.readShort();
        savedBox[1] = dis.readShort();
        savedBox[2] = dis.readShort();
        savedBox[3] = dis.readShort();
        try {
            altBox = new short[4];
            altBox[0] = dis.readShort();
            altBox[1] = dis.readShort();
            altBox[2] = dis.readShort();
            altBox[3] = dis.readShort();
        } catch (Exception e) {
        }
        initData = new short[len];
        for (int i = 0; i < len; i++)
            initData[i] = dis.readShort();

    }

    /**
     * facingMode is bit 1 plus twice bit 0: facingLeft alone gives 2, bit1 alone gives 1, both
     * give 3.
     */
    public void decodeFlags() {
        facingLeft = (flagBits & 1) == 1;
        bit1 = (flagBits >> 1 & 1) == 1;
        bit2 = (flagBits >> 2 & 1) == 1;
        bit3 = (flagBits >> 3 & 1) == 1;
        bit4 = (flagBits >> 4 & 1) == 1;
        bit5 = (flagBits >> 5 & 1) == 1;
        bit6 = (flagBits >> 6 & 1) == 1;
        bit7 = (flagBits >> 7 & 1) == 1;
        if (!facingLeft && !bit1)
            facingMode = 0;
        else if (facingLeft && !bit1)
            facingMode = 2;
        else if (!facingLeft && bit1)
            facingMode = 1;
        else
            facingMode = 3;
    }

    // Low bytes of flagsA fall back to flagsB when zero; high bits select fixed camera targets.
    public void updatePos() {
        // mode keeps flagsA's top byte and takes the low and middle bytes from flagsA or, where
        // that byte is zero, from flagsB; bits 16 to 23 are dropped.
        int low = 0;
        low = flagsA & 0xff;
        if (low == 0)
            low = flagsB & 0xff;
        int mid = 0;
        mid = flagsA & 0xff00;
        if (mid == 0)
            mid = flagsB & 0xff00;
        int mode = flagsA & 0xff000000 | low | mid;
        // Without bits 0x10000000 or 0x40000000 the Y target sits (low - 8) * 20 pixels above the
        // actor: low 10 gives 40 up and low 8 the actor itself. With them it moves to the camera
        // center only when 0x20000000 is set and otherwise keeps its last value.
        if ((mode & 0x10000000) != 0 || (mode & 0x40000000) != 0) {
            if ((mode & 0x20000000) != 0)
                cameraTargetY = camera.centerY;
        } else {
            cameraTargetY = (posY >> 8) - ((mode & 0xff) - 8) * 20;
        }
        // The X offset is (middle byte - 8) * 15 pixels; byte 10 gives 30, so the target sits 30
        // pixels left of the actor, and facing left mirrors it only when the byte came from
        // flagsB.
        int offsetX = ((mode & 0xff00) - 2048 >> 8) * 15;
        if (facingSign() == -1 && (flagsA & 0xff00) == 0)
            offsetX = -offsetX;
        int targetX = (posX >> 8) - offsetX;
        // Only the first matching fixed-target bit applies, in this order; 0x40000000 then
        // overrides both axes with the camera center.
        if ((mode & 0x2000000) != 0)
            targetX = fixedX;
        else if ((mode & 0x4000000) != 0)
            cameraTargetY = fixedY;
        else if ((mode & 0x8000000) != 0) {
            targetX = fixedX;
            cameraTargetY = fixedY;
        }
        if ((mode & 0x40000000) != 0) {
            targetX = camera.centerX;
            cameraTargetY = camera.centerY;
        }
        camera.setTarget(targetX, cameraTargetY);
        // flagsA is cleared after use unless flagsB holds any of these lock bits, so it acts as a
        // one-call override.
        if ((flagsB & 0x2000000) == 0 && (flagsB & 0x4000000) == 0 && (flagsB & 0x8000000) == 0 && (flagsB & 0x10000000) == 0 && (flagsB & 0x40000000) == 0 && (flagsB & 0x20000000) == 0)
            flagsA = 0;
    }

    public boolean isVisible() {
        return !dead && !removed;
    }

    /**
     * Base versions of these hooks report false or do nothing.
     */
    public boolean canBeHit() {
        return false;
    }

    public boolean isHazard() {
        return false;
    }

    public boolean onCollide(Actor actor, int extra[]) {
        return false;
    }

    public boolean isIdle() {
        return false;
    }

    public void copyValueTo(int extra[]) {
    }

    /**
     * Uses the attack box (mode 1) and acts only when it has positive width and height and
     * anim.result changed since the last check, so one animation step hits at most once.
     * lastFrameIndex updates before the idle check, so a step passed while the player is busy
     * never hits later; a hit runs the player's startEffect when its onCollide accepts.
     */
    public void checkTrigger() {
        Hero player = scene.player;
        getHitBox(1, scene.scratchBox, true);
        if (scene.scratchBox[2] - scene.scratchBox[0] > 0 && scene.scratchBox[3] - scene.scratchBox[1] > 0 && anim.result != lastFrameIndex) {
            lastFrameIndex = anim.result;
            if (!player.isIdle())
                return;
            player.getHitBox(0, scene.boxBuf, true);
            if (GameDrawer.rectsIntersect(scene.scratchBox, scene.boxBuf) && player.onCollide(this, null))
                player.startEffect();
        }
    }

    /**
     * 12800 is 50 pixels in fixed point. A full move runs with that fall speed, then velY is
     * restored, discarding the acceleration move added; velX still applies and pushes are still
     * cleared.
     */
    public void simulateFall() {
        int savedVelY = velY;
        velY = 12800;
        move();
        velY = savedVelY;
    }

    /**
     * Tests the pixel position against the camera's view rectangle widened by the margins; a point
     * exactly on a widened edge counts as on screen.
     */
    public boolean isOffScreen(int marginX, int marginY) {
        int x = posX >> 8;
        int y = posY >> 8;
        return x < scene.camera.viewRect[0] - marginX || x > scene.camera.viewRect[2] + marginX || y < scene.camera.viewRect[1] - marginY || y > scene.camera.viewRect[3] + marginY;
    }

    public boolean overlaps(Actor other) {
        if (other == null)
            return false;
        // Overwrites scene.scratchBox and scene.boxBuf.
        getHitBox(0, scene.scratchBox, true);
        other.getHitBox(0, scene.boxBuf, true);
        return GameDrawer.rectsIntersect(scene.scratchBox, scene.boxBuf);
    }

    public void kill() {
        removed = true;
        alive = false;
        dead = true;
        // a killed actor counts as switched on for the actors that watch it
        on = true;
    }

    /**
     * bounds are in box order, indices 0 and 1 being minimum edges; only edges the camera has
     * locked are enforced, and nothing happens until camera.touched. Example: bounds[0] 50 and a
     * box left of 45 move posX right by 5 pixels, 5 << 8 in fixed point.
     */
    public void clampToCamera(short bounds[]) {
        if (!camera.touched)
            return;
        getHitBox(0, scene.tmpBox, true);
        for (int i = 0; i < bounds.length; i++) {
            boolean minEdge = i == 0 || i == 1;
            if (camera.edgeLocked[i] && (scene.tmpBox[i] < bounds[i] && minEdge || scene.tmpBox[i] > bounds[i] && !minEdge))
                if (i == 0 || i == 2)
                    posX += bounds[i] - scene.tmpBox[i] << 8;
                else
                    posY += bounds[i] - scene.tmpBox[i] << 8;
        }

    }

    /**
     * Takes fixed-point coordinates. It also returns true, whatever x and y are, when the last
     * checkTileEdges found contact both front and back, or both ceiling and ground.
     */
    public boolean isBlockedAt(int x, int y) {
        int tile = tileMap.tileAtPixel(x >> 8, y >> 8);
        boolean solid = tileMap.hasFlag(tile, 655362);
        return frontContact && backContact || ceilingContact && groundContact || solid;
    }
}
