/*
 * Runs one playable level: it loads the level file in small steps, builds actors from type codes,
 * rebuilds an active list each frame, then updates and draws actors, the HUD, a minimap and script
 * dialog or choice menus. The host calls loadLevelStep until loadProgress reaches 100, then
 * enterScene, then update and render once per frame. The actors array is shared state: slots below
 * objectCount hold objects read from the level file, and the 40 slots above hold actors spawned at
 * run time. The flags table is written to and read from the save record, and it also remembers
 * which level objects died. Those entries are keyed by stage and actor index.
 */
package game;

import game.actor.Actor;
import game.actor.BossSpawner;
import game.actor.ChaserActor;
import game.actor.Debris;
import game.actor.ItemPickup;
import game.actor.LockedDoor;
import game.actor.Monster;
import game.actor.MovingPlatform;
import game.actor.QuestMarker;
import game.actor.QuestNpc;
import game.actor.Springboard;
import game.actor.SwooperActor;
import game.actor.ValueActor;
import game.actor.BouncingActor;
import game.actor.Hero;
import game.actor.ShooterActor;
import game.actor.SpawnerActor;
import game.actor.SwitchActor;
import game.actor.BossActor;
import game.actor.FlyingActor;
import game.actor.DiveActor;
import game.actor.TriggerActor;
import game.actor.SpawnerActor2;
import game.data.GameConstants;
import game.define.GameDefine;
import game.item.CharmItem;
import game.item.ConsumableItem;
import game.item.Item;
import game.item.WeaponItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.Camera;
import util.GameDrawer;
import util.KeyState;
import util.FlashEffect;
import util.RecordStoreUtil;
import util.TileMap;
import util.animation.AnimationSet;
import util.animation.Animator;
import util.jumpString.JumpStringList;
import util.script.Choice;
import util.script.DialogLine;
import util.script.Quest;
import util.script.ScriptEngine;

/**
 * Scene object that owns the level's actors, camera, tile map, dialog state and save data; the
 * host canvas supplies input, drawing helpers and state switching.
 */
public class GameScene implements GameFonts, GameDefine, GameText
{
    public int stage;
    public TileMap tileMap;
    public MainCanvas host;
    public int phase;
    /**
     * Four-short work boxes; boxBuf receives each actor's box in isActorVisible before the overlap
     * test with the camera view.
     */
    public short[] scratchBox;
    public short[] boxBuf;
    public short[] tmpBox;
    public short[] rect = new short[4];
    public short[] rectBuf = new short[4];
    public short[] box = new short[4];
    public KeyState keyInput;
    public GameDrawer helper;
    public Camera camera;
    public JumpStringList jumpText;
    public FlashEffect flash;
    public int sceneType;

    public Animator uiAni;
    Image yellowBar;
    Image blueBar;
    Image redBar;

    public Item[] items;
    /**
     * Entry position for the next level change: enterScene moves the player here in phase 2 only
     * when targetX is at least 0, and -1 means keep the position the level file gave.
     */
    public int targetX = -1;
    public int targetY = -1;
    public int targetMode = 1;

    /**
     * Player copy built by readRecord from the save; enterScene copies it into the live player in
     * phase 1.
     */
    public Hero savedPlayer;
    public CharmItem[] charms;

    /**
     * String keys to string values; saved whole by writeRecord, and also holds one entry per dead
     * persistent level object, keyed as (stage << 16) | index.
     */
    public Hashtable flags = new Hashtable();
    public Image nameBox;
    public Image[] heads = new Image[4];

    /**
     * Fixed animation names that take ids 0 to 9; releaseAll keeps ids 7 and 8 ("ui" and "item")
     * loaded when a level is torn down.
     */
    private String[] aniNames = new String[]
        { "lishaEf", "lishaEf2", "lishaEf3", "lishaWq", "lishaWq2", "lishaWq3", "texiao", "ui", "item", "mainMenu" };
    /**
     * Fixed names followed by the unique class names; an animation's id is its position in this
     * array.
     */
    private String[] allAniNames;
    /**
     * Loaded animations by id; each entry stays null until getAniById first asks for it.
     */
    private AnimationSet[] aniCache;

    /**
     * Sized objectCount + 40 by loadLevel: level objects fill the low slots by file order, and
     * addToExList places spawned actors in the first free higher slot.
     */
    public Actor[] actors;

    /**
     * Indexes into actors for this frame's active actors; only the first activeCount entries are
     * meaningful.
     */
    public int[] activeIds;

    public int activeCount;

    public int objectCount;
    public Hero player;
    /**
     * Highest activeCount reached so far, updated by activeActor.
     */
    public int maxActive;
    public boolean sceneFlag;

    /**
     * Cleared to -1 when a dialog ends in updateDialog.
     */
    public int pendingScene = -1;
    public ScriptEngine scriptRunner;

    /**
     * Dialog paging state: dialogSeq picks the option, dialogIndex the three-line page, dialogLine
     * the line being revealed, and dialogTimer the number of characters shown on that line.
     */
    public int dialogIndex;
    public int dialogPages;
    /**
     * True while the current page is still being revealed; drawDialog draws every line of the page
     * in full once it is false.
     */
    public boolean dialogActive;
    public int dialogTimer;
    public int dialogLine;

    /**
     * Static, so the option index is shared by every GameScene instance.
     */
    public static int dialogSeq = -1;
    public static int counter = 0;
    public DialogLine dialogData;
    public int dialogHeight;

    /**
     * Set elsewhere to end the level; update then saves dead-object flags, releases resources and
     * goes to nextScene, or to host state 1 when nextScene is -1.
     */
    public boolean exiting;
    public int nextScene;
    public boolean reloadFlag;
    public boolean pendingReload;
    public boolean skipFlag;

    /**
     * Level stream kept open across loadLevel calls; loadIndex is the next object to read and
     * loadStep the number of objects read per call.
     */
    DataInputStream loader;
    int loadIndex;
    int loadStep;
    public boolean paused;
    public boolean pendingFlag;
    /**
     * Play time of the last dialog reveal tick, used by updateDialogTimer to pace the reveal.
     */
    long lastTime = 0;
    long currentTime = 0;

    /**
     * initAniNames must run before getAni("ui"), because lookup and caching need allAniNames and
     * aniCache. Then one Item is made per indexTable row and one CharmItem per charmTable row,
     * with each charm's index as its id.
     */
    public GameScene(MainCanvas mainCanvas) {
        initAniNames();

        host = mainCanvas;
        keyInput = mainCanvas.input;
        helper = mainCanvas.gfx;
        scriptRunner = new ScriptEngine(this);

        scratchBox = new short[4];
        boxBuf = new short[4];
        tmpBox = new short[4];
        activeIds = new int[100];
        jumpText = new JumpStringList();
        flash = new FlashEffect(this);
        uiAni = new Animator(getAni("ui"));

        items = new Item[GameConstants.indexTable.length];
        for (int i = 0; i < items.length; i++) {

            items[i] = Item.create(GameConstants.indexTable[i][0], 1, this);
        }

        charms = new CharmItem[GameConstants.charmTable.length];
        for (int i = 0; i < charms.length; i++) {
            charms[i] = new CharmItem(i, 1, this);
        }
    }

    /**
     * Builds the name table: the ten fixed names come first, followed by each class name the first
     * time it appears. For example, class names {"a", "b", "a"} add "a" as id 10 and "b" as id 11.
     * A class name that equals a fixed name is stored twice, and getAniId returns the first copy.
     */
    public void initAniNames() {

        Vector uniqueNames = new Vector(40);
        for (int i = 0; i < classNames.length; i++) {
            if (!uniqueNames.contains(classNames[i])) {
                uniqueNames.addElement(classNames[i]);
            }

        }


        allAniNames = new String[aniNames.length + uniqueNames.size()];
        for (int i = 0; i < allAniNames.length; i++) {
            if (i < aniNames.length) {
                allAniNames[i] = aniNames[i];
            } else {
                allAniNames[i] = (String)uniqueNames.elementAt(i - aniNames.length);
            }

        }


        // One cache slot per name; every slot starts empty and is filled on demand.
        aniCache = new AnimationSet[allAniNames.length];


    }

    /**
     * Looks up the id by name and then loads through the cache; an unknown name gives null.
     */
    public AnimationSet getAni(String name) {
        int id = getAniId(name);
        if (id >= 0) {
            return getAniById(id);
        }
        return null;
    }

    /**
     * Returns the cached set and loads it the first time an id is asked for; an id outside the
     * table is logged and gives null.
     */
    public AnimationSet getAniById(int id) {

        if (id < 0 || id >= aniCache.length) {
            GameDrawer.printDebug("GameScene.getAniById(int id),id error，id = " + id, 0);

            return null;
        }

        if (aniCache[id] == null) {
            aniCache[id] = GameDrawer.loadAnimation(allAniNames[id]);
        }

        return aniCache[id];
    }

    /**
     * Linear search by exact string match that gives the first matching position, or -1 after
     * logging when no name matches.
     */
    public int getAniId(String name) {

        int i = 0;
        for (; i < allAniNames.length && !name.equals(allAniNames[i]); i++) {
        }

        if (i >= allAniNames.length) {

            GameDrawer.printDebug("GameScene.getAniId(String name)can not found ani,name =  " + name, 0);

            i = -1;
        }
        return i;
    }

    /**
     * Draw order sets stacking: the tile map comes first, then actors, the HUD, the menu label in
     * the bottom-left corner, dialog boxes, floating text and finally the flash overlay on top.
     * The first getPlayTime call's result is not used.
     */
    public void render(Graphics graphics) {
        host.getPlayTime();
        tileMap.renderView(graphics, camera.scrollX, camera.scrollY);
        drawActors(graphics);
        drawHud(graphics);
        GameDrawer.drawShadowText(graphics, "菜单", 0, 320, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 0, true);
        drawDialog(graphics);
        jumpText.paint(graphics);
        flash.render(graphics);
    }

    /**
     * Draws the three bars by clipping each image to a fraction of its width. For example,
     * property 0 = 30 and property 1 = 60 with a 100 px wide red image gives a 50 px clip, so half
     * the bar shows.
     */
    public void drawHud(Graphics graphics)
    {
        long now = host.getPlayTime();


        uiAni.draw(graphics, 10, now, 0, 0, false);
        if (yellowBar == null) {
            yellowBar = helper.loadImage("yellow.png");
        }
        if (redBar == null) {
            redBar = helper.loadImage("red.png");
        }
        if (blueBar == null) {
            blueBar = helper.loadImage("blue.png");
        }

        int x = 49;
        int y = 7;
        int rowH = 8;


        // The clip width is the current value scaled against the maximum; the pairs are properties
        // 0/1, 2/3 and 10/11 for the red, blue and yellow rows.
        graphics.setClip(x, y, player.getProperty(0) * redBar.getWidth() / player.getProperty(1), redBar.getHeight());
        graphics.drawImage(redBar, x, y, Graphics.TOP | Graphics.LEFT);


        graphics.setClip(x, y + rowH, player.getProperty(2) * redBar.getWidth() / player.getProperty(3), blueBar.getHeight());
        graphics.drawImage(blueBar, x, y + rowH, Graphics.TOP | Graphics.LEFT);


        graphics.setClip(x, y + rowH * 2 + 2, player.getProperty(10) * redBar.getWidth() / player.getProperty(11), yellowBar.getHeight());
        graphics.drawImage(yellowBar, x, y + rowH * 2 + 2, Graphics.TOP | Graphics.LEFT);

        int hpX = 37;
        int hpY = 43;
        int weaponX = 62;
        int weaponY = 35;


        // Both branches draw property 4 at the same place.
        if (player.getProperty(4) >= 10) {
            helper.drawNumber(graphics, "" + player.getProperty(4), hpX, hpY, 0, Graphics.TOP | Graphics.LEFT);
        } else {

            helper.drawNumber(graphics, "" + player.getProperty(4), hpX, hpY, 0, Graphics.TOP | Graphics.LEFT);
        }


        // The weapon number comes from stats[4] of the equipped weapon and is skipped when no
        // weapon is equipped.
        if (player.equippedWeapon != null) {

            helper.drawNumber(graphics, "" + player.equippedWeapon.stats[4], weaponX, weaponY, 0, Graphics.TOP | Graphics.LEFT);
        }


        // Resets the clip that the bar drawing left narrowed; without this the next frames of the
        // ui animation would be cut to the last bar's rectangle.
        graphics.setClip(0, 0, 240, 320);
        uiAni.draw(graphics, 11, now, 240, 0, false);
        graphics.setColor(0);

        int boxW = 53;
        int boxH = 35;


        // Property 14 is drawn as a number 40 px from the right edge.
        helper.drawNumber(graphics, "" + player.getProperty(14), 240 - 40, 40, 0, Graphics.TOP | Graphics.LEFT);


        uiAni.draw(graphics, 12, now, 120, 320, false);

        // The minimap sits in the top-right corner, 53 x 35 px, 2 px in from the right edge.
        drawMinimap(graphics, 240 - boxW - 2, 1, boxW, boxH);


        graphics.setClip(0, 0, 240, 320);


    }

    /**
     * Draws a tile-per-pixel map of the area starting at the camera's top-left tile, then marks
     * actors and the hero. Clipping to the box keeps marks from spilling outside it.
     */
    public void drawMinimap(Graphics graphics, int x, int y, int w, int h) {

        graphics.setClip(x, y, w, h);
        graphics.setColor(3432589);
        graphics.fillRect(x, y, w, h);

        // one minimap pixel per tile
        int startRow = camera.scrollY / tileMap.tileH;
        int startCol = camera.scrollX / tileMap.tileW;


        // Row-major index of the top-left visible tile; each row down adds mapCols.
        int base = startRow * TileMap.mapCols + startCol;
        graphics.setColor(65280);

        // Scans one pixel per tile and stops early at the bottom or right edge of the map, so a
        // camera near the edge leaves the rest of the box empty.
        for (int row = 0; row < h; row++) {
            int index = base + row * TileMap.mapCols;
            if (startRow + row >= TileMap.mapRows) {
                break;
            }

            for (int col = 0; col < w; col++) {
                if (startCol + col >= TileMap.mapCols) {
                    break;
                }

                // Plots tiles whose code carries flag bits 0xa0006; the length check keeps the
                // index inside tileCodes.
                if (index + col < tileMap.tileCodes.length && tileMap.hasFlag(tileMap.tileAtIndex(index + col), 0xa0006)) {
                    graphics.drawLine(x + col, y + row, x + col, y + row);
                }
            }
        }



        // Actor positions are fixed point with 8 fraction bits. Shift binds looser than minus, so
        // the on-screen offset is divided by 16. For example, posX 0x3200 is 50 px, and with
        // scrollX 18 the mark lands at (50 - 18) >> 4 = 2.
        for (int slot = 0; slot < activeCount; slot++) {
            Actor actor = actors[activeIds[slot]];
            if (actor.isVisible()) {

                int screenX = (actor.posX >> 8) - camera.scrollX >> 4;
                int screenY = (actor.posY >> 8) - camera.scrollY >> 4;
                // Kind 8, the MovingPlatform code in createActorOfType, is marked with a 5 px
                // horizontal green line; every other visible actor gets a 3 px vertical red line.
                if (actor.kind == 8) {
                    graphics.setColor(65280);
                    graphics.drawLine(x + screenX - 2, y + screenY, x + screenX + 2, y + screenY);
                } else {

                    graphics.setColor(0xff0000);
                    graphics.drawLine(x + screenX, y + screenY - 2, x + screenX, y + screenY);
                }


            }

        }

        // The hero gets a yellow mark drawn last, so it stays visible over other marks.
        graphics.setColor(0xffff00);
        int heroX = (player.posX >> 8) - camera.scrollX >> 4;
        int heroY = (player.posY >> 8) - camera.scrollY >> 4;
        graphics.drawLine(x + heroX, y + heroY - 2, x + heroX, y + heroY);


    }


    /**
     * Runs one frame. Any pending script step resumes first, then the dialog reveal timer
     * advances. While updateDialog reports an open dialog or choice menu, the world is frozen and
     * the frame ends there.
     */
    public void update()
    {
        scriptRunner.resumePending();

        if (dialogActive) {
            updateDialogTimer();
        }

        if (updateDialog()) {

            return;
        }

        // Key mask 4096 opens the pause menu: host state 13 with the pause menu at state 0, and
        // the frame stops before actors move.
        if (this.keyInput.isPressed(4096)) {
            this.host.setState(13);

            host.pauseMenu.setState(0);

            this.host.pauseGame();
            return;
        }

        // Actors update before the camera, so the camera follows this frame's positions.
        updateActors();
        camera.update(true, false);
        flash.tick();
        jumpText.update();


        // saveActorStates must run before releaseAll, because releaseAll nulls the actors array
        // that the save reads.
        if (exiting) {

            saveActorStates();

            releaseAll();
            if (nextScene == -1) {

                // Both exit paths set property 19 from property 18; the level branch does it after
                // enterLevel.
                player.changeProperty(19, player.getProperty(18), false);


                host.introStep = 4;
                host.setState(1);
            } else {
                host.enterLevel(nextScene, 2);


                player.changeProperty(19, player.getProperty(18), false);
            }
        }

        // A pending reload switches the host to state 14 after the rest of the frame has run.
        if (reloadFlag) {

            host.setState(14);
        }
    }

    /**
     * Call repeatedly until loadProgress is 100. The first call, at progress 0, loads the scripts
     * and moves to 10; each later call runs one step of loadLevel for the current stage.
     */
    public int loadLevelStep() {
        if (host.loadProgress == 0) {
            scriptRunner.loadScripts();
            host.loadProgress = 10;
        } else {
            loadLevel(stage);
        }
        return host.loadProgress;
    }

    /**
     * Prepares the loaded level for play. phase selects the start: 0 begins a new game and writes
     * a fresh save, 1 continues from the save loaded into savedPlayer, and 2 continues after a
     * level change, using the target position when one is set.
     */
    public void enterScene()
    {
        exiting = false;
        reloadFlag = false;
        camera.unlockEdges();

        switch (phase) {
        default:
            break;
        case 0:
            resetScripts();

            targetY = -1;
            targetX = -1;
            player.resetForNewGame();
            saveRecord("GTZX_GAME");


            break;
        case 1:
            resetScripts();

            player.copyFrom(savedPlayer);

            break;
        case 2:
            if (targetX >= 0) {
                player.posX = targetX;
                player.posY = targetY;
                player.setFacing(targetMode);
            }
            break;
        }
        // Actors recorded as dead for this stage are killed before the level starts, so they do
        // not return after a level change or load.
        restoreActorStates();
        // Puts the player in the active list right away; updateActors rebuilds the list on the
        // next frame.
        activeActor(player.index);
        player.simulateFall();
        player.updatePos();
        // The camera update is called with the opposite pair of booleans to the one in update,
        // before the first frame is drawn.
        camera.update(false, true);
        player.syncState();
        jumpText.clear();
        keyInput.reset();
        // Only targetX is reset; targetY is read only when targetX is at least 0, so the stale
        // value is never used.
        targetX = -1;
    }

    /**
     * Tears the level down: actor slots are nulled, and every cached animation except ids 7 and 8
     * is released and dropped so it reloads when next asked for. The tile map is released last.
     */
    public void releaseAll() {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }

        }
        actors = null;
        if (aniCache != null) {
            for (int i = 0; i < aniCache.length; i++) {
                if (aniCache[i] != null && i != 7 && i != 8) {
                    aniCache[i].release();
                    aniCache[i] = null;
                }

            }

        }
        tileMap.release();



    }

    /**
     * Appends a valid, existing actor to the active list and marks it awake. At most
     * activeIds.length - 1 entries (99) are accepted, and past that the call returns null. No
     * check for duplicates is made, so callers add each actor once per rebuild.
     */
    public Actor activeActor(int actorId) {
        if (actorId < 0 || actorId >= actors.length) {
            GameDrawer.printDebug("GameScene.activeActor(int actorId) error param,actorId = " + actorId, 0);

            return null;
        }

        if (actors[actorId] == null) {
            GameDrawer.printDebug("GameScene.activeActor(int actorId )object not exist,actorId = " + actorId, 0);

            return null;
        }

        if (activeCount < activeIds.length - 1) {

            activeIds[activeCount++] = actorId;
            actors[actorId].active = true;
            actors[actorId].sleeping = false;

            if (activeCount > maxActive) {
                maxActive = activeCount;
            }

            return actors[actorId];
        }

        System.out.println("too many active actor ,num > " + activeIds.length);



        return null;
    }


    /**
     * Only the count is reset; the old ids stay in the array but are ignored.
     */
    public void clearActiveActors() {
        activeCount = 0;
    }

    /**
     * Starts the typewriter reveal at the first line of the current page.
     */
    public void resetDialog()
    {
        dialogActive = true;
        dialogLine = 0;
        dialogTimer = 0;
    }

    /**
     * Two passes put actors with a negative layer behind all others, and the player is drawn last
     * so it sits on top. Actors more than the isOffScreen margins (120, 50) outside the view are
     * skipped.
     */
    public void drawActors(Graphics graphics) {
        int i;
        Actor actor;
        for (i = 0; i < activeCount; i++) {

            actor = actors[activeIds[i]];
            if (!actor.skipDraw && !actor.removed && actor != player && actor.layer < 0 && !actor.isOffScreen(120, 50)) {

                actor.paint(graphics, (actor.posX >> 8) - camera.scrollX, (actor.posY >> 8) - camera.scrollY);
            }
        }
        for (i = 0; i < activeCount; i++) {
            actor = actors[activeIds[i]];
            if (!actor.skipDraw && !actor.removed && actor != player && actor.layer >= 0 && !actor.isOffScreen(120, 50)) {

                actor.paint(graphics, (actor.posX >> 8) - camera.scrollX, (actor.posY >> 8) - camera.scrollY);
            }
        }


        if (!player.dead && !exiting)
            player.paint(graphics, (player.posX >> 8) - camera.scrollX, (player.posY >> 8) - camera.scrollY);
    }

    /**
     * Rebuilds the active list from scratch each frame by scanning every slot. Dead spawned actors
     * (index at or above objectCount) free their slot for addToExList. Dead level objects stay in
     * place so saveActorStates can still find them.
     */
    public void updateActors() {

        int previousCount = activeCount;
        activeCount = 0;

        for (int i = 0; i < actors.length; i++) {

            Actor actor = actors[i];
            if (actor != null)
                if (actor.dead) {

                    if (actor.index >= objectCount) {
                        actors[i] = null;
                    }
                } else if (isActorVisible(actor)) {

                    activeActor(actor.index);
                } else {

                    actor.active = false;
                }
        }
        updateActiveActors();
    }

    /**
     * Level objects are active when awake, alive and either overlapping the camera view or flagged
     * alwaysVisible. Spawned actors only need their position point inside the view. An actor that
     * is already active stays active while forceVisible is set or it is within the 100 px
     * off-screen margin, so it does not drop out as soon as it leaves the view.
     */
    public boolean isActorVisible(Actor actor) {
        boolean vis = false;

        if (actor.index < objectCount) {

            if (!actor.sleeping && !actor.dead) {

                actor.copyBox(boxBuf, true);

                if (!actor.alwaysVisible) {

                    if (GameDrawer.rectsIntersect(camera.viewRect, boxBuf)) {
                        vis = true;
                    }
                } else {

                    vis = true;
                }
            }
        } else if (GameDrawer.rectContains(camera.viewRect, actor.posX >> 8, actor.posY >> 8)) {
            vis = true;
        }


        if (actor.active) {

            if (actor.forceVisible || !actor.isOffScreen(100, 100)) {
                vis = true;
            }
        }
        return vis;
    }

    /**
     * The player is skipped in the loop and updated once at the end, after every other active
     * actor.
     */
    public void updateActiveActors() {

        for (int i = 0; i < activeCount; i++) {

            Actor actor = actors[activeIds[i]];

            if (actor != player && !actor.dead) {
                actor.update();
            }
        }


        player.update();
    }

    /**
     * Serializes into memory first and then stores the bytes under the given record name. Failures
     * are logged, and "save game" is printed either way.
     */
    public void saveRecord(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            writeRecord(name, dos);
            RecordStoreUtil.saveStream(name, bytes);
            dos.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
            GameDrawer.printDebug("save game error", 0);
        }
        GameDrawer.printDebug("save game", 0);
    }

    /**
     * The "GTZX_PAY" record holds one boolean. Every other record holds, in order: the flags, one
     * unlocked boolean per charm with no count, the stage, the player position and stats, the
     * weapons with their enchant ids, the equipped index, bag items as id/count pairs, and quests.
     * readRecord must read the fields in this exact order.
     */
    private void writeRecord(String name, DataOutputStream stream) throws Exception
    {


        if (name.equals("GTZX_PAY")) {
            stream.writeBoolean(host.activated);
            return;
        }

        Enumeration flagKeys = flags.keys();
        stream.writeInt(flags.size());
        while (flagKeys.hasMoreElements()) {

            String key = (String)flagKeys.nextElement();
            String value = (String)flags.get(key);
            stream.writeUTF(key);
            stream.writeUTF(value);
        }

        // No length is written, so reading back requires the same charms table length.
        for (int i = 0; i < charms.length; i++) {
            stream.writeBoolean(charms[i].unlocked);
        }


        stream.writeInt(stage);


        stream.writeInt(player.posX);
        stream.writeInt(player.posY);

        GameDrawer.writeIntArray(player.getStats(), stream);



        stream.writeInt(player.gearItems.size());
        for (int i = 0; i < player.gearItems.size(); i++) {
            WeaponItem weapon = (WeaponItem)player.gearItems.elementAt(i);
            GameDrawer.writeIntArray(weapon.stats, stream);
            GameDrawer.writeIntArray(weapon.effects, stream);


            stream.writeInt(weapon.enchants.size());
            for (int j = 0; j < weapon.enchants.size(); j++)
            {

                CharmItem enchant = (CharmItem)weapon.enchants.elementAt(j);

                // Only stats[0] of each enchant is stored; readRecord uses it directly as an index
                // into charms.
                stream.writeInt(enchant.stats[0]);
                GameDrawer.printDebug("保存附魔   " + weapon.getName() + ",id = " + enchant.stats[0], 0);
            }
        }


        if (player.equippedWeapon == null) {
            stream.writeInt(-1);
        } else {

            // This stores the equipped weapon as its position in gearItems. -1 means no weapon, and
            // indexOf also returns -1 when the weapon is not in the list.
            stream.writeInt(player.gearItems.indexOf(player.equippedWeapon));
        }





        // Each bag item is stored as its stats[0] and its count.
        stream.writeInt(player.bagItems.size());
        for (int i = 0; i < player.bagItems.size(); i++) {

            ConsumableItem consumable = (ConsumableItem)player.bagItems.elementAt(i);

            stream.writeInt(consumable.stats[0]);
            stream.writeInt(consumable.count);
        }


        stream.writeInt(player.questCount);


        // Each quest is written as three ints (id, state, first progress value). readRecord reads them back
        // as triples.
        for (int i = 0; i < player.questCount; i++) {

            stream.writeInt(player.quests[i].id);
            stream.writeInt(player.quests[i].state);
            stream.writeInt(player.quests[i].progress[0]);
        }
    }

    /**
     * Reads the named record through the record store helper; exceptions are printed and the
     * fields read before the failure keep their new values.
     */
    public void loadRecord(String name)
    {
        try {
            readRecord(name, RecordStoreUtil.readRecordStream(name));
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameDrawer.printDebug("loaded record", 0);
    }

    /**
     * Mirrors writeRecord field by field into savedPlayer, which is created on first use. Flags
     * are cleared before filling, so keys from an earlier session do not survive.
     */
    private void readRecord(String name, DataInputStream stream)
    throws Exception  {

        if (name.equals("GTZX_PAY")) {
            host.activated = stream.readBoolean();
            return;
        }

        int i;
        if (savedPlayer == null) {
            savedPlayer = new Hero(-1, host);

            savedPlayer.initStats();
        }


        int count = stream.readInt();
        flags.clear();
        for (i = 0; i < count; i++) {

            String key = stream.readUTF();
            String value = stream.readUTF();
            flags.put(key, value);
        }

        for (i = 0; i < charms.length; i++) {
            charms[i].unlocked = stream.readBoolean();
        }


        stage = stream.readInt();
        savedPlayer.posX = stream.readInt();
        savedPlayer.posY = stream.readInt();
        savedPlayer.copyStats(GameDrawer.readIntArray(stream), true);





        WeaponItem weapon = null;


        int weaponCount = stream.readInt();


        savedPlayer.gearItems = new Vector();
        for (int j = 0; j < weaponCount; j++)
        {
            int[] weaponStats = GameDrawer.readIntArray(stream);

            int[] weaponEffects = GameDrawer.readIntArray(stream);

            // Each weapon is rebuilt through Item.create from its saved stats[0], then the saved
            // stats and effects overwrite the fresh arrays.
            weapon = (WeaponItem)Item.create(weaponStats[0], 1, this);
            System.arraycopy(weaponStats, 0, weapon.stats, 0, weaponStats.length);

            System.arraycopy(weaponEffects, 0, weapon.effects, 0, weaponEffects.length);


            int enchantCount = stream.readInt();
            for (int k = 0; k < enchantCount; ++k) {
                int charmId = stream.readInt();

                weapon.enchants.addElement(charms[charmId]);
                GameDrawer.printDebug("读取附魔   " + weapon.getName() + ",id = " + charmId, 0);
            }


            savedPlayer.gearItems.addElement(weapon);
        }


        // A negative index leaves equippedWeapon as it was.
        int equippedIndex = stream.readInt();

        if (equippedIndex >= 0) {

            savedPlayer.equippedWeapon = (WeaponItem)savedPlayer.gearItems.elementAt(equippedIndex);
        }







        int bagCount = stream.readInt();

        savedPlayer.bagItems = new Vector();
        for (int j = 0; j < bagCount; j++) {



            // Java evaluates arguments left to right, so the id is read before the count, which
            // matches the write order.
            savedPlayer.bagItems.addElement(Item.create(stream.readInt(), stream.readInt(), this));
        }




        int questCount = stream.readInt();

        // Each quest triple is kept as three consecutive Integers.
        savedPlayer.questTriples = new Vector();
        for (int j = 0; j < questCount; ++j) {
            int questId = stream.readInt();
            int questState = stream.readInt();
            int questProgress = stream.readInt();

            savedPlayer.questTriples.addElement(new Integer(questId));
            savedPlayer.questTriples.addElement(new Integer(questState));
            savedPlayer.questTriples.addElement(new Integer(questProgress));
        }
    }

    /**
     * Starts a new game's progress at stage 25, relocks the charms that resetCharmFlags covers and
     * empties all flags.
     */
    public void resetGame() {

        stage = 25;


        resetCharmFlags();


        flags.clear();
    }

    /**
     * Negative keys are ignored. When host.dialog.flags is 2, key 2 also saves dead objects, sets
     * property 0 to property 1 and property 2 to property 3, and writes the game record. Any key
     * at that flag value then resumes the script.
     */
    public void onSceneKey(int key) {
        if (key < 0) {
            return;
        }

        if (host.dialog.flags == 2 && key == 2) {

            saveActorStates();
            player.setProperty(0, player.getProperty(1));
            player.setProperty(2, player.getProperty(3));
            saveRecord("GTZX_GAME");
        }
        if (host.dialog.flags == 2) {
            scriptRunner.resume();
        }
    }

    /**
     * Locks every charm except indices 0, 3, 9, 12 and 21, which keep their current state.
     */
    public void resetCharmFlags()
    {
        for (int i = 0; i < charms.length; i++) {
            if (i != 0 && i != 3 && i != 9 && i != 12 && i != 21)
            {

                charms[i].unlocked = false;
            }
        }
    }

    /**
     * Records each dead level object that is marked persistent. For example, stage 3 and index 5
     * give the key (3 << 16) | 5 = 196613, stored as the string "196613".
     */
    public void saveActorStates() {

        for (int i = 0; i < objectCount; i++) {

            Actor actor = actors[i];
            if (actor.persistent && actor.dead)
            {

                // key: stage in the high bits, actor index in the low bits
                flags.put(((stage << 16) | actor.index) + "", "1");
                GameDrawer.printDebug("save actor state ，id = " + actor.index, 0);
            }
        }
    }

    /**
     * Kills every level object whose stage and index key is in flags; the persistent mark is not
     * checked here.
     */
    public void restoreActorStates() {
        for (int i = 0; i < objectCount; i++) {

            Actor actor = actors[i];

            String key = ((stage << 16) | actor.index) + "";
            if (flags.containsKey(key))
            {

                actor.kill();
                GameDrawer.printDebug("reset actor state，id = " + actor.index, 0);
            }
        }
    }

    /**
     * Sets every loaded quest back to state 0 with zero progress.
     */
    void resetScripts() {

        for (Enumeration keys = ScriptEngine.quests.keys(); keys.hasMoreElements(); )
        {

            Quest quest = (Quest)ScriptEngine.quests.get(keys.nextElement());
            quest.setState((byte)0);
            quest.progress[0] = 0;
        }

    }

    /**
     * One step per call, driven by host.loadProgress: at 10 it opens the level file; at 20 it
     * reads the header, builds the tile map and sizes actors; from 30 to 98 it reads objects in
     * slices; at 99 it closes the stream and sets 100. An exception is logged and leaves the
     * progress value unchanged.
     */
    public void loadLevel(int level)
    {
        try {
            if (host.loadProgress == 10) {
                clearActiveActors();

                loader = new DataInputStream(new ByteArrayInputStream(GameDrawer.readResourceBytes("LEVEL_" + level + ".scene")));
                host.loadProgress = 20;


                return;
            }
            if (host.loadProgress == 20) {
                // Header fields that are read but not used are skipped so that the stream stays
                // aligned.
                loader.readInt();
                sceneType = loader.readByte();
                tileMap = new TileMap(host, sceneType);

                // The camera is created once and reused across levels, with only its tile map
                // swapped.
                if (camera == null) {
                    camera = new Camera(this);
                } else {
                    camera.tileMap = tileMap;
                }

                loader.readUTF();
                loader.readByte();
                loader.readByte();
                objectCount = loader.readShort();
                GameDrawer.printDebug("load level " + level + ", object count =" + objectCount, 0);

                // Forty spare slots above the level objects hold actors spawned during play.
                actors = new Actor[objectCount + 40];

                host.loadProgress = 30;
                loadIndex = 0;
                // Makes about seven slices. For example, 30 objects give loadStep 4, so calls
                // return after objects 3, 7, 11 and so on, and each return adds 10 to the
                // progress, capped at 98.
                loadStep = Math.max(1, objectCount / 7);


                return;
            }
            if (host.loadProgress < 99) {
                for (int i = loadIndex; i < objectCount; i++) {
                    // Each record is a skipped byte, a class id, and then the data that actor.load
                    // reads; the setup calls follow in the order load, index, decodeFlags,
                    // loadState, init.
                    loader.readByte();
                    int classId = loader.readShort();

                    Actor actor;



                    actors[i] = (actor = createActor(classId));
                    actor.load(loader);
                    actor.index = i;
                    actor.decodeFlags();
                    actor.loadState();
                    actor.init();

                    // Class id 1 is the player; createActorOfType reuses an existing player
                    // object, so the hero carries over between levels.
                    if (classId == 1) {
                        player = (Hero)actor;
                    }
                    // The last object moves progress to 99 so that the next call closes the
                    // stream.
                    if (i == objectCount - 1) {
                        host.loadProgress = 99;


                        return;
                    }

                    // load in slices so the progress bar can advance
                    if ((i + 1) % loadStep == 0) {
                        loadIndex = i + 1;
                        host.loadProgress = Math.min(98, host.loadProgress + 10);


                        return;
                    }
                }
            } else {

                if (host.loadProgress == 99) {
                    loader.close();
                    loader = null;
                    host.loadProgress = 100;
                }
                return;
            }
        } catch (Exception e) {
            GameDrawer.printDebug("load level err:", 1);

            e.printStackTrace();
            return;
        }
    }

    /**
     * Maps a class id to its animation through classNames before building the actor. Negative ids
     * are rejected here, so the negative type codes can only be built through createActorWithId.
     */
    public Actor createActor(int classId) {
        int aniId = -1;
        if (classId >= 0) {

            aniId = getAniId(classNames[classId]);
        } else {

            GameDrawer.printDebug("GameScene.createActor(int classId),classId<0，classID = " + classId, 0);

            return null;
        }
        return createActorOfType(classId, aniId);
    }

    /**
     * Picks the concrete class by type code, and any code not listed becomes a plain Actor. The
     * code is stored as kind, which drawMinimap and the layer rule below read.
     */
    public Actor createActorOfType(int typeCode, int aniId) {
        Actor actor = null;


        switch (typeCode) {




        case -2:
            actor = new DiveActor(aniId, host);
            break;

        case -1:
            actor = new Debris(aniId, host);
            break;
        case 0:
            actor = new LockedDoor(aniId, host);
            break;

        case 1:
            // Only the first player is constructed; later levels reuse it and reload its
            // animation.
            if (player == null) {
                actor = new Hero(aniId, host);
            } else {

                actor = player;
                player.loadAnim();
            }
            break;
        case 2:
            actor = new BossSpawner(aniId, host);
            break;
        case 3:
            actor = new ShooterActor(aniId, host);
            break;
        case 6:
        case 14:
        case 17:
            actor = new Monster(aniId, host);
            break;
        case 5:
        case 9:
        case 15:
        case 18:
            actor = new SwooperActor(aniId, host);
            break;

        case 10:
            actor = new ChaserActor(aniId, host);
            break;

        case 7:
            actor = new ValueActor(aniId, host);
            break;
        case 8:
            actor = new MovingPlatform(aniId, host);
            break;





        case 11:
            actor = new ItemPickup(aniId, host);
            break;
        case 12:
            actor = new Springboard(aniId, host);
            break;
        case 13:
            actor = new SpawnerActor(aniId, host);
            break;
        case 16:
            actor = new BouncingActor(aniId, host);
            break;



        case 20:
            actor = new FlyingActor(aniId, host);
            break;
        case 21:
            actor = new BossActor(aniId, host);
            break;


        case 23:
            actor = new TriggerActor(aniId, host);
            break;


        case 25:
            actor = new SpawnerActor2(aniId, host);
            break;



        case 26:
        case 27:
        case 28:
        case 30:
            actor = new QuestNpc(aniId, host);
            break;


        case 29:
            actor = new SwitchActor(aniId, host);
            break;



        case 31:
            actor = new QuestMarker(aniId, host);
            break;
        default:

            actor = new Actor(aniId, host);
            break;
        }
        actor.kind = typeCode;



        // Kinds 22 and 32 get layer -1, so drawActors paints them in the back pass.
        if (actor.kind == 22 || actor.kind == 32) {
            actor.layer = -1;
        }


        return actor;
    }

    /**
     * Builds an actor from a class id and places it in the spawned-actor region; negative ids are
     * logged and give null.
     */
    public Actor createExActor(int classId) {
        if (classId < 0) {
            GameDrawer.printDebug("GameScene.createExActor(int classId),classId<0，classID = " + classId, 0);

            return null;
        }

        Actor actor = createActor(classId);
        addToExList(actor);
        return actor;
    }

    /**
     * Same as createExActor, but the animation id is given directly and negative type codes are
     * accepted.
     */
    public Actor createActorWithId(int typeCode, int aniId) {
        Actor actor = createActorOfType(typeCode, aniId);
        addToExList(actor);
        return actor;
    }

    /**
     * Scans from objectCount for the first empty slot and stores the actor there with its index
     * set to match. When all spare slots are in use, it logs and returns without storing.
     */
    public void addToExList(Actor actor) {


        int i;

        for (i = objectCount; i < actors.length; i++) {
            if (actors[i] == null) {
                break;
            }
        }


        if (i >= actors.length) {


            GameDrawer.printDebug("GameScene.addToExList(),ex list is full", 0);
            return;
        }


        actors[i] = actor;
        actor.index = i;
    }


    /**
     * Handles dialog input and returns true while a choice menu or dialog owns the frame. With
     * choices shown, keys 1 and 2 move the selection with wraparound (three choices, index 0, up
     * gives (0 + 3 - 1) % 3 = 2), and mask 16512 answers.
     */
    public boolean updateDialog() {
        Choice[] choices = scriptRunner.currentChoices;
        if (choices != null) {
            if (keyInput.isPressed(1)) {
                scriptRunner.choiceIndex = (scriptRunner.choiceIndex + choices.length - 1) % choices.length;
            } else if (keyInput.isPressed(2)) {
                scriptRunner.choiceIndex = (scriptRunner.choiceIndex + 1) % choices.length;
            } else if (keyInput.isPressed(16512)) {
                scriptRunner.answerChoice();
            }
            return true;
        }

        // With no dialog open, a pending dialog id is looked up in the dialog table and started on
        // its first option and page. The player is set to state 0, and the return value tells
        // whether a dialog opened.
        if (dialogData == null) {

            if (scriptRunner.pendingDialog != -1) {


                dialogData = (DialogLine)ScriptEngine.dialogs.get(String.valueOf(scriptRunner.pendingDialog));
                dialogSeq = 0;
                dialogIndex = 0;


                int lineCount = dialogData.options[dialogSeq].lines.length;
                // Pages hold three lines; 7 lines give 7 / 3 + 1 = 3 pages. The formula at the
                // next option gives the same rounding up.
                dialogPages = lineCount % 3 == 0 ? lineCount / 3 : lineCount / 3 + 1;


                resetDialog();
                player.setState(0);
            }
            return dialogData != null;
        }


        // The confirm key first finishes a running reveal. After that it turns the page, then
        // moves to the next option, and after the last option closes the dialog and steps the
        // script to its next line.
        if (this.keyInput.isPressed(16512)) {

            if (dialogActive)
                dialogActive = false;
            else if (dialogIndex < dialogPages - 1) {
                dialogIndex++;
                resetDialog();
            } else if (dialogSeq < dialogData.options.length - 1) {

                dialogSeq++;
                dialogPages = (dialogData.options[dialogSeq].lines.length - 1) / 3 + 1;
                dialogIndex = 0;



                resetDialog();
            } else {
                dialogData = null;
                pendingScene = -1;
                scriptRunner.pendingDialog = -1;
                scriptRunner.lineIndex++;
                scriptRunner.execute();
            }
        }
        return true;
    }

    /**
     * Advances the reveal by at most one character per call, and only when more than 10 play-time
     * units have passed since the last tick. Any exception is logged, and the state stays as it
     * was.
     */
    public void updateDialogTimer()
    {
        try {
            currentTime = host.getPlayTime();

            if (currentTime - lastTime > 10) {
                dialogTimer++;

                // The timer counts reveal ticks for the current line. When it reaches that line's
                // duration, the reveal moves to the next line on the page or stops.
                if (dialogTimer >= dialogData.options[dialogSeq].lines[dialogIndex * 3 + dialogLine].text.length()) {
                    //每页三行
                    if (dialogLine >= 2 || dialogIndex * 3 + dialogLine + 1 >=
                        dialogData.options[dialogSeq].lines.length) {
                        dialogActive = false;
                    } else {

                        dialogLine++;
                    }





                    dialogTimer = 0;
                }




                lastTime = currentTime;




            }


        } catch (Exception e) {
            GameDrawer.printDebug("update dialog error", 1);
            e.printStackTrace();
        }
    }

    /**
     * Fills the box 1 px inside the given rectangle, then draws a border w - 2 by h - 2 px from
     * the same corner.
     */
    public void drawBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0x388c);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(0xdbca91);
        graphics.drawRect(x, y, w - 2, h - 2);
    }

    /**
     * Draws the choice menu when one is open, then the dialog box when a dialog is loaded. Both
     * can appear in the same frame.
     */
    public void drawDialog(Graphics graphics)
    {
        Choice[] choices = scriptRunner.currentChoices;
        if (choices != null) {
            // The box height grows with the choice count: three choices give top = 320 - 80 - 10 =
            // 230, a 90 px box. The prompt sits at top + 4 and each choice 20 px lower than the
            // previous one.
            int top = 320 - 20 * (choices.length + 1) - 10;
            drawBox(graphics, 0, top, 240, 320 - top);
            GameDrawer.drawShadowText(graphics, scriptRunner.currentText, 120, top + 4, Graphics.TOP | Graphics.HCENTER, 0xffffff, -1, true);
            for (int i = 0; i < choices.length; i++) {
                graphics.setColor(0x019257);
                if (i == scriptRunner.choiceIndex) {
                    graphics.fillRect(20, top + 22 + 20 * i, 200, 18);
                }
                GameDrawer.drawShadowText(graphics, choices[i].label, 120, top + 24 + 20 * i, Graphics.TOP | Graphics.HCENTER, 0xffffff, -1, true);
            }
        }

        if (dialogData == null) {
            return;
        }


        // Height comes from the font set before smallFont is chosen, so box size follows the
        // caller's font. Three rows with 2 px spacing fit each page.
        int fontHeight = graphics.getFont().getHeight();
        dialogHeight = 3 * (fontHeight + 2);



        graphics.setFont(smallFont);
        drawBox(graphics, 0, 320 - dialogHeight - 6, 240, dialogHeight + 6);

        graphics.setColor(-1);

        int lineOffset = 0;
        // After the reveal ends, the whole page is drawn; during the reveal, earlier lines are
        // drawn in full and the current line only up to dialogTimer characters.
        if (!dialogActive) {
            for (int i = 0; i < 3; i++) {
                int textIndex = dialogIndex * 3 + i;

                if (textIndex < dialogData.options[dialogSeq].lines.length) {

                    dialogData.options[dialogSeq].lines[textIndex]
                    .drawAll(graphics, 5, 320 - dialogHeight + i * (fontHeight + 2), 0);
                }
            }
        } else {


            for (int i = 0; i < dialogLine + 1; i++) {
                int textIndex = dialogIndex * 3 + i;

                if (textIndex < dialogData.options[dialogSeq].lines.length) {
                    if (i == dialogLine)
                        dialogData.options[dialogSeq].lines[textIndex].drawRange(graphics, 0, dialogTimer, 5,
                            320 - dialogHeight + i * (fontHeight + 2), 0);
                    else

                        dialogData.options[dialogSeq].lines[textIndex]
                        .drawAll(graphics, 5, 320 - dialogHeight + i * (fontHeight + 2), 0);
                }
            }
        }



        // A speaker value of -1 means no name box. Otherwise the name box and the four head images
        // are loaded the first time they are needed.
        if (dialogData.options[dialogSeq].speaker != -1) {
            if (nameBox == null) {
                nameBox = helper.loadImage("namebox.png");
            }



            for (int i = 0; i < heads.length; i++) {
                if (heads[i] == null) {
                    heads[i] = helper.loadImage("head" + i + ".png");
                }

            }
            String speakerName = scriptRunner.loadedNames[dialogData.options[dialogSeq].speaker];
            // Only the four names in this test get a portrait; headIndex is that name's position
            // in characterNames. The first name is drawn with its portrait on the left and the
            // name box on the right, and the other three the other way round.
            if (speakerName.equals("薇薇")
                || speakerName.equals("达库拉") || speakerName.equals(
                    "黛西") ||
            speakerName.equals(
                "戈登")) {
                int headIndex;
                for (headIndex = 0; headIndex < characterNames.length && !speakerName.equals(characterNames[headIndex]); headIndex++) {
                }
                if (speakerName.equals("薇薇")) {
                    graphics.drawImage(heads[headIndex], 0,
                                       320 - dialogHeight - 6, Graphics.BOTTOM | Graphics.LEFT);

                    graphics.drawImage(nameBox, 240 - nameBox.getWidth(),
                                       320 - dialogHeight - 33, Graphics.TOP | Graphics.LEFT);

                    GameDrawer.drawShadowText(graphics,
                                              speakerName,
                                              240 - nameBox.getWidth() / 2,
                                              320 - dialogHeight - 27, Graphics.TOP | Graphics.HCENTER, 0xffffff, -1, true);
                }




                else {
                    graphics.drawImage(heads[headIndex], 240,
                                       320 - dialogHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);

                    graphics.drawImage(nameBox, 0, 320 - dialogHeight -
                                       33, Graphics.TOP | Graphics.LEFT);

                    GameDrawer.drawShadowText(graphics, speakerName,
                                              nameBox.getWidth() / 2,
                                              320 - dialogHeight - 27, Graphics.TOP | Graphics.HCENTER, 0xffffff, -1, true);
                }

            } else {


                // Speakers without a portrait get only the name box at the left.
                graphics.drawImage(nameBox, 0, 320 - dialogHeight -
                                   33, Graphics.TOP | Graphics.LEFT);


                GameDrawer.drawShadowText(graphics, speakerName, nameBox.getWidth() / 2,
                                          320 - dialogHeight - 27, Graphics.TOP | Graphics.HCENTER, 0xffffff, -1, true);
            }
        }
    }


    /**
     * Any tap during a dialog acts as key 5. A tap in the bottom-left area where render draws the
     * menu label acts as key 6. Other taps go to the hero.
     */
    public void onPointer(int x, int y) {
        if (dialogData != null) {
            host.keyPressed(5);

        } else if (GameDrawer.pointInRect(0, 304, 30, 320, x, y)) {
            host.keyPressed(6);
        } else {
            player.handleTouch(x, y);
        }

    }
}
