/*
 * Runs the pause and inventory screen as a set of numbered states, each pairing an ItemList
 * category with a description TextBox and a ProgressBar scroll bar. setState lays out a state.
 * Each frame, update first lets an open ConfirmDialog take the input, then cycles tabs and passes
 * keys to that state's handler, and render draws the matching panel. Cursor moves from keys or
 * onPointer set needsRefresh, which the handlers read to reload descriptions and scroll offsets
 * before update clears it. The flags clearingEnchants, enchantMode, quantityMode and tradeMode
 * hold sub-modes across frames and lock or redirect the normal tab flow.
 */
package game.ui;

import game.GameFonts;
import game.GameScene;
import game.GameText;
import game.actor.Hero;
import game.item.CharmItem;
import game.item.ConsumableItem;
import game.item.Item;
import game.item.WeaponItem;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.ConfirmDialog;
import util.GameDrawer;
import util.KeyState;
import util.TextBox;
import util.animation.AnimationSet;
import util.animation.Animator;
import util.script.Quest;

public class ItemMenuScreen
implements GameFonts, GameText {
    ProgressBar progressBar;
    /**
     * Indexed by state in render, one entry for each state 0 through 12; states can share a frame,
     * for example states 1 and 7 both draw frame 1.
     */
    public static final int[] animIndexes = new int[] {0, 1, 2, 3, 4, 5, 6, 1, 2, 6, 4, 4, 4};
    GameScene engine;
    GameDrawer gui;
    KeyState keys;
    AnimationSet uiSprites;
    Animator iconAnim;
    Animator bgAnim;
    Animator portraitAnim;
    /**
     * Shared panel origin. render and drawPanelBackground translate by these, but onPointer
     * subtracts a fixed 32 and 50, so touch hit tests match the drawing only while these keep the
     * values the constructor sets.
     */
    public static int offsetX;
    public static int offsetY;
    int state;
    /**
     * contentHeight and contentY are the top of the description box and listHeight is its height;
     * setState derives listHeight as 220 minus contentHeight.
     */
    int contentHeight;
    int panelWidth;
    int listHeight;
    int panelX;
    int contentY;
    ItemList itemList;
    TextBox textBox;
    /**
     * Property ids compared between the preview hero and the player in drawEquipment, drawn as a
     * two-by-two grid; drawStats shows the same four properties.
     */
    public int[] equipSlots = new int[] {5, 6, 7, 8};
    public WeaponItem selectedWeapon;
    public ConsumableItem selectedItem;
    public ConfirmDialog dialog;
    public boolean enchantMode;
    /**
     * Scratch hero used only for previews: refreshWeapon syncs stats between it and the player
     * while both are unarmed, and selectWeapon puts the highlighted weapon on it so drawEquipment
     * can show the differences.
     */
    private Hero previewHero;
    Image yellowBar;
    Image blueBar;
    Image redBar;
    /**
     * 0 lists the buy catalogue (category 7, priced at stats[2]); 1 lists the player's items for
     * selling (category 8, priced by getDiscountedValue).
     */
    int tradeMode;
    /**
     * True while the shop's quantity overlay is open; quantity is the count picked there and
     * tradeItem is the list entry it applies to.
     */
    boolean quantityMode;
    int quantity;
    Item tradeItem;
    /**
     * Set after using a consumable whose stats[0] is 14. It locks tab switching and turns confirm
     * on the weapon tab into stripping enchants.
     */
    boolean clearingEnchants;
    /**
     * Set by cursor movement in update or by onPointer, read by the per-state handlers to reload
     * the description and scroll offset, and cleared at the end of every update.
     */
    public boolean needsRefresh;

    public ItemMenuScreen(GameScene engine) {
        this.engine = engine;
        // The drawing helper and key state belong to the engine; this screen reads and resets the
        // same KeyState the engine uses.
        this.gui = this.engine.helper;
        this.keys = this.engine.keyInput;
        this.textBox = new TextBox(this.keys);
        this.progressBar = new ProgressBar(this.keys, this.engine.host);
        this.uiSprites = this.engine.getAni("ui");
        // The three animators are separate objects over the same ui AnimationSet, so each keeps
        // its own state, such as the finished flag render passes back in.
        this.iconAnim = new Animator(this.uiSprites);
        this.bgAnim = new Animator(this.uiSprites);
        this.portraitAnim = new Animator(this.uiSprites);
        this.itemList = new ItemList(this.engine);
        // Panel origin used by render and drawPanelBackground; it matches the 32 and 50 written
        // directly in onPointer.
        offsetX = 32;
        offsetY = 50;
        this.dialog = new ConfirmDialog(this.engine);
        // Built with id -1 and given its own stats, so previews work on this object and not on the
        // player.
        this.previewHero = new Hero(-1, this.engine.host);
        this.previewHero.initStats();
    }

    /**
     * Switches state and lays out the list, description box and scroll bar for it. Every call
     * resets clearingEnchants, the marquee, and panel width 134 at x 21, so callers needing
     * clearingEnchants set it afterwards.
     */
    public void setState(int newState) {
        this.clearingEnchants = false;
        this.state = newState;
        this.panelWidth = 134;
        this.panelX = 21;
        int[] padding = new int[]{0, 5, 0, 5};
        this.textBox.resetMarquee();
        switch (newState) {
            case 0: {
                this.contentHeight = 110;
                this.contentY = this.contentHeight;
                // Math.max(0, -80) is 0, so listHeight is 220 - contentHeight, here 220 - 110 =
                // 110. State 0 shows no list, so the list is marked inactive.
                this.listHeight = 220 - this.contentHeight - Math.max(0, -80);
                this.itemList.active = false;
                return;
            }
            case 1: {
                this.contentHeight = 140;
                this.contentY = this.contentHeight;
                this.listHeight = 220 - this.contentHeight - Math.max(0, -80);
                // Category 0 holds the player's weapons; rows start at y 99 with 14-pixel spacing.
                this.itemList.setCategory(0, false);
                this.itemList.setArea(40, 99, 100, 14, 0);
                WeaponItem weaponItem = (WeaponItem)this.itemList.getSelected();
                // refreshWeapon must run before selectWeapon because it takes the preview hero's
                // weapon off; the highlighted weapon is then put on the preview so drawEquipment
                // can show its stat changes.
                this.refreshWeapon();
                this.selectWeapon(weaponItem);
                // An empty list still gets a single-space text, so the TextBox has a string to lay
                // out either way.
                if (weaponItem != null) {
                    this.textBox.configureScrolling(weaponItem.getDescription(), this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
                } else {
                    this.textBox.configureScrolling(" ", this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
                }
                // The scroll bar at x 144 is 36 pixels tall to fit the shorter weapon list; its
                // range comes from the category 0 page size and the entry count.
                this.progressBar.setBounds(144, 100, 5, 36, padding, 1991251);
                this.progressBar.setValue(ItemList.pageSizes[0], this.itemList.getCount(), 36);
                return;
            }
            case 2: {
                this.contentHeight = 125;
                this.contentY = this.contentHeight;
                this.listHeight = 220 - this.contentHeight - Math.max(0, -80);
                // Category 3 holds consumables; rows start at y 55 with 15-pixel spacing, which
                // matches the highlight drawn by drawPanelBackground.
                this.itemList.setCategory(3, false);
                this.itemList.setArea(35, 55, 100, 15, 0);
                Item item = (ConsumableItem)this.itemList.getSelected();
                if (item != null) {
                    this.textBox.configureScrolling(item.getDescription(), this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
                } else {
                    this.textBox.configureScrolling(" ", this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
                }
                this.progressBar.setBounds(144, 54, 5, 62, padding, 1991251);
                this.progressBar.setValue(ItemList.pageSizes[3], this.itemList.getCount(), 62);
                return;
            }
            case 3: {
                this.contentHeight = 125;
                this.contentY = this.contentHeight;
                this.listHeight = 220 - this.contentHeight - Math.max(0, -80);
                // enchantMode, which updateEquipMenu sets before this call, picks category 6 for
                // choosing a charm to attach; otherwise category 5 only browses charms. The text
                // box here is 10 pixels narrower than in the other list states.
                this.itemList.setCategory(this.enchantMode ? 6 : 5, true);
                Item item = (CharmItem)this.itemList.getSelected();
                this.itemList.setArea(35, 55, 100, 15, 0);
                this.textBox.configureScrolling(item != null ? item.getDescription() : " ", this.panelX + 8, this.contentY + 5, this.panelWidth - 30, this.listHeight - 10, 1, 0, '&', null, 0, 20);
                this.progressBar.setBounds(144, 54, 5, 62, padding, 1991251);
                this.progressBar.setValue(ItemList.pageSizes[5], this.itemList.getCount(), 62);
                return;
            }
            case 4: {
                this.contentHeight = 50;
                this.contentY = this.contentHeight;
                this.listHeight = 220 - this.contentHeight - Math.max(0, -80);
                // Category 9 supplies the pause-menu labels that updateMainMenu matches; no text
                // box or scroll bar is set up for it.
                this.itemList.setCategory(9, true);
                this.itemList.setArea(35, 55, 100, 20, 0);
                return;
            }
            case 5: {
                this.contentHeight = 125;
                this.contentY = this.contentHeight;
                this.listHeight = 220 - this.contentHeight - Math.max(0, -80);
                this.itemList.setCategory(11, true);
                this.itemList.setArea(35, 55, 100, 15, 0);
                // Category 11 holds Quest objects, and each quest's description fills the text
                // box.
                Quest quest = (Quest)this.itemList.getSelected();
                if (quest != null) {
                    this.textBox.configureScrolling(quest.description, this.panelX + 8, this.contentY + 5, this.panelWidth - 10 - 10, this.listHeight - 10, 1, 0, '&', null, 0, 20);
                } else {
                    this.textBox.configureScrolling(" ", this.panelX + 8, this.contentY + 5, this.panelWidth - 10 - 10, this.listHeight - 20, 1, 0, '&', null, 0, 20);
                }
                this.progressBar.setBounds(144, 54, 5, 62, padding, 1991251);
                this.progressBar.setValue(ItemList.pageSizes[11], this.itemList.getCount(), 62);
                return;
            }
            case 6: {
                // Entering or re-entering the shop always closes the quantity overlay; updateShop
                // relies on this when it returns here after a trade or a cancel.
                this.quantityMode = false;
                this.contentHeight = 125;
                this.contentY = this.contentHeight;
                this.listHeight = 220 - this.contentHeight - Math.max(0, -80);
                // tradeMode 0 lists the buy catalogue (category 7) and 1 lists the sellable items
                // (category 8).
                this.itemList.setCategory(this.tradeMode == 0 ? 7 : 8, true);
                Item item = (Item)this.itemList.getSelected();
                if (item != null) {
                    this.textBox.configureScrolling(item.getDescription(), this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
                } else {
                    this.textBox.configureScrolling(" ", this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
                }
                this.progressBar.setBounds(144, 54, 5, 62, padding, 1991251);
                this.progressBar.setValue(ItemList.pageSizes[7], this.itemList.getCount(), 62);
                return;
            }
            case 7: {
                // The weapon and the equipped check must be read before setCategory replaces the
                // list contents with option strings. Category 2 is used when the highlighted
                // weapon is the one equipped, category 1 otherwise.
                this.selectedWeapon = (WeaponItem)this.itemList.getSelected();
                this.contentHeight = 140;
                this.contentY = this.contentHeight;
                this.listHeight = 220 - this.contentHeight - Math.max(0, -80);
                if (this.engine.player.equippedWeapon != null && this.engine.player.equippedWeapon == (WeaponItem)this.itemList.getSelected()) {
                    this.itemList.setCategory(2, true);
                } else {
                    this.itemList.setCategory(1, true);
                }
                this.itemList.setArea(40, 99, 100, 14, 0);
                this.textBox.configureScrolling(this.selectedWeapon.getDescription(), this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
                // No setBounds here: the bar keeps the position set for state 1, and in this class
                // only the weapon tab switches to state 7.
                this.progressBar.setValue(ItemList.pageSizes[0], this.itemList.getCount(), 36);
                return;
            }
            case 8: {
                // As in state 7, the consumable is captured before category 4 swaps in the option
                // strings. updateUseMenu, the discard dialog and the enchant-clearing path all use
                // this saved item.
                this.selectedItem = (ConsumableItem)this.itemList.getSelected();
                this.contentHeight = 125;
                this.contentY = this.contentHeight;
                this.listHeight = 220 - this.contentHeight - Math.max(0, -80);
                this.itemList.setCategory(4, true);
                this.itemList.setArea(35, 55, 100, 15, 0);
                this.textBox.configureScrolling(this.selectedItem.getDescription(), this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
                this.progressBar.setValue(ItemList.pageSizes[3], this.itemList.getCount(), 62);
                return;
            }
            case 10: {
                // Cases 10 and 12 set neither contentY nor listHeight, so they lay out inside
                // whatever the last state left. They are reached from state 4, where contentY is
                // 50 and listHeight is 220 - 50 = 170.
                this.textBox.configureScrolling("游戏帮助&附魔：游戏中可以获得镶在武器上的特殊魔法，每次附魔需要消耗500金钱，附魔需要武器有空插槽。武器通过打怪可以升级，升级的时候获得附魔空插槽。附魔技能的获得各式各样，需要达到相应条件才能获得。&&开启与进入关卡：需要向黛西接受主线任务才能开启相关的区域，接受任务后在安全区域的传送装置进行传送。&&操作提示：使用数字键4/6或导航键左/右移动主角。按确定键/左软键/数字键5进行普通攻击,数字键9使用魔法攻击。攻击时候按后退，主角可以向后闪避。数字键2或者导航键上可以使主角向上跳跃。按两次数字键2或者导航键上可以使主角进行二段跳。", this.panelX + 8, this.contentY + 15, this.panelWidth - 27, this.listHeight - 20, 1, 0, '&', null, 0, -1);
                this.progressBar.setBounds(146, this.contentY + 5, 5, this.listHeight - 10, padding, 1991251);
                // The total is the text's rendered height instead of an entry count, so here the
                // bar scrolls by pixels and not by list rows.
                this.progressBar.setValue(this.listHeight - 20, this.textBox.totalHeight(), this.listHeight - 20);
                this.itemList.active = false;
                return;
            }
            case 11: {
                this.itemList.setCategory(10, true);
                if (this.engine.host.musicOn) {
                    // The cursor starts on row 0 when music is on and on row 1 when it is off,
                    // matching updateSound, which treats index 0 as on.
                    this.itemList.setCursor(0);
                } else {
                    this.itemList.setCursor(1);
                }
                this.itemList.setArea(60, 90, 60, 20, 0);
                return;
            }
            case 12: {
                // Same page layout as help, filled from the player's stats text.
                this.textBox.configureScrolling(this.engine.player.getStatsText(), this.panelX + 8, this.contentY + 15, this.panelWidth - 27, this.listHeight - 20, 1, 0, '&', null, 0, -1);
                this.progressBar.setBounds(146, this.contentY + 5, 5, this.listHeight - 10, padding, 1991251);
                this.progressBar.setValue(this.listHeight - 20, this.textBox.totalHeight(), this.listHeight - 20);
                this.itemList.active = false;
                return;
            }
        }
    }

    /**
     * Draws one frame: the background grid, the state icon, the state's panel in panel
     * coordinates, the dialog on top, then the bottom label in screen coordinates.
     */
    public void render(Graphics graphics) {
        this.drawPanelBackground(graphics, 0, 0, 240, 320);
        long time = this.engine.host.getPlayTime();
        this.iconAnim.drawFrame(graphics, animIndexes[this.state], time, 120, 160, 0, this.iconAnim.finished);
        // The extra frame 13 is drawn for states 0 to 9 but not for the shop.
        if (this.state >= 0 && this.state <= 9 && this.state != 6) {
            this.bgAnim.drawFrame(graphics, 13, time, 120, 160, 0, true);
        }
        // Moves the origin onto the panel. The translate after the dialog undoes it, because for
        // non-negative offsets min(-offset, 0) equals -max(offset, 0).
        graphics.translate(Math.max(offsetX, 0), Math.max(offsetY, 0));
        switch (this.state) {
            case 0: {
                this.drawStats(graphics);
                break;
            }
            case 1: 
            case 7: {
                this.drawEquipment(graphics);
                break;
            }
            case 2: 
            case 8: {
                this.drawItemList(graphics);
                break;
            }
            case 3: {
                this.drawEnchantList(graphics);
                break;
            }
            case 4: 
            case 10: 
            case 11: 
            case 12: {
                this.drawSubMenu(graphics);
                break;
            }
            case 5: {
                this.drawScriptList(graphics);
                break;
            }
            case 6: {
                this.drawShop(graphics);
            }
        }
        // The dialog is drawn inside the translated space, so its open coordinates are
        // panel-relative, like the touch coordinates onPointer passes to handleTouch.
        this.dialog.render(graphics);
        graphics.translate(Math.min(-offsetX, 0), Math.min(-offsetY, 0));
        // The per-state draw methods leave narrow clips set, so the clip is reset to the full
        // screen before the bottom label.
        graphics.setClip(0, 0, 240, 320);
        GameDrawer.drawLeftRightText(graphics, null, "返回", 0xFFFFFF, -1, 10, 5);
    }

    /**
     * Fills the given rectangle, but the grid always covers 240 by 320. It then draws, in panel
     * coordinates, the black backing boxes and the cursor highlight that the list draw methods
     * paint over.
     */
    public void drawPanelBackground(Graphics graphics, int x, int y, int w, int h) {
        this.engine.helper.fillRect(graphics, 0x1E6253, x, y, w, h);
        graphics.setColor(0x2E867A);
        int gridStep = 8;
        // Lines every 8 pixels: 30 vertical lines at x 0 to 232 and 40 horizontal lines at y 0 to
        // 312.
        for (int i = 0; i < 240; i += gridStep) {
            graphics.drawLine(i, 0, i, 320);
        }
        for (int i = 0; i < 320; i += gridStep) {
            graphics.drawLine(0, i, 240, i);
        }
        graphics.setColor(0);
        graphics.translate(Math.max(offsetX, 0), Math.max(offsetY, 0));
        // The header box is skipped in the shop, which draws its own buy and sell tabs there.
        if (this.state != 6) {
            graphics.fillRect(25, 15, 125, 27);
        }
        switch (this.state) {
            case 1: 
            case 7: {
                graphics.fillRect(25, 50, 125, 38);
                graphics.fillRect(25, 95, 125, 40);
                if (this.itemList.getCount() < 1) break;
                graphics.setColor(0x019257);
                // The highlight is placed from the page-relative cursor: row 2 of the weapon list
                // lands at y 100 + 2 * 15 = 130. Nothing is highlighted when the list is empty.
                graphics.fillRoundRect(27, 100 + this.itemList.getCursor() * 15, 117, 15, 2, 2);
                break;
            }
            case 2: 
            case 3: 
            case 8: {
                graphics.fillRect(25, 50, 125, 70);
                if (this.itemList.getCount() < 1) break;
                graphics.setColor(0x019257);
                graphics.fillRoundRect(27, 55 + this.itemList.getCursor() * 15, 117, 15, 2, 2);
                break;
            }
            case 5: {
                graphics.fillRect(25, 50, 125, 70);
                if (this.itemList.getCount() < 1) break;
                graphics.setColor(0x019257);
                graphics.fillRoundRect(27, 55 + this.itemList.getCursor() * 15, 117, 15, 2, 2);
                break;
            }
            case 6: {
                graphics.fillRect(25, 52, 125, 70);
                if (this.itemList.getCount() < 1) break;
                graphics.setColor(0x019257);
                graphics.fillRoundRect(27, 55 + this.itemList.getCursor() * 15, 117, 15, 2, 2);
            }
        }
        graphics.translate(Math.min(-offsetX, 0), Math.min(-offsetY, 0));
    }

    /**
     * Per-frame input step. Nothing else runs while a dialog is open and unanswered. After that,
     * the tab keys and then the state's own handler see the same key state, and keys.reset at the
     * end drops this frame's presses.
     */
    public void update() {
        if (!this.updateDialog()) {
            return;
        }
        this.needsRefresh |= this.itemList.moveCursor();
        int tab = this.state;
        // Tabs 0 to 5 cycle with keys 4 and 8, wrapping 0 back to 5 and 5 to 0. This is locked
        // while enchant clearing or enchant selection is active, and those modes must be ended
        // through their own keys or dialogs.
        if (this.state >= 0 && this.state <= 5 && (this.state != 1 || !this.clearingEnchants) && (this.state != 3 || !this.enchantMode)) {
            if (this.keys.isPressed(4)) {
                --tab;
                if (tab < 0) {
                    tab = 5;
                }
                // The new state's handler in the switch below runs in this same frame.
                this.setState(tab);
            } else if (this.keys.isPressed(8)) {
                ++tab;
                if (tab > 5) {
                    tab = 0;
                }
                this.setState(tab);
            } else if (this.keys.isPressed(8192)) {
                // Key 8192 on any tab hands control back to the host in state 4 and deactivates
                // the list and the scroll bar.
                this.engine.host.setState(4);
                this.engine.host.resumeGame();
                this.itemList.active = false;
                this.progressBar.enabled = false;
            }
        }
        switch (this.state) {
            case 0: {
                this.updateStats();
                break;
            }
            case 1: {
                this.updateWeaponMenu();
                break;
            }
            case 7: {
                this.updateEquipMenu();
                break;
            }
            case 2: {
                this.updateItemMenu();
                break;
            }
            case 8: {
                this.updateUseMenu();
                break;
            }
            case 3: {
                this.updateEnchant();
                break;
            }
            case 4: {
                this.updateMainMenu();
                break;
            }
            case 5: {
                this.updateScriptList();
                break;
            }
            case 6: {
                this.updateShop();
                break;
            }
            case 10: 
            case 12: {
                this.updateHelp();
                break;
            }
            case 11: {
                this.updateSound();
                break;
            }
        }
        this.needsRefresh = false;
        this.keys.reset();
    }

    /**
     * Returns false only while a dialog is open and unanswered, which makes update skip all input
     * that frame. When a choice arrives, the state and the dialog's flags pick the follow-up, and
     * choice 2 is the confirming answer in every handler. Dialogs opened with flags -1 get no
     * follow-up, except in state 3, which reacts to any dialog.
     */
    public boolean updateDialog() {
        int choice;
        if (this.dialog.visible) {
            choice = this.dialog.pollChoice();
            if (choice < 0) {
                return false;
            }
            switch (this.state) {
                case 4: {
                    // Flags 1 marks the return dialog from updateMainMenu. Confirming saves the
                    // actor states and moves the host to state 2; any other answer re-lays out the
                    // pause menu.
                    if (this.dialog.flags != 1) break;
                    if (choice == 2) {
                        this.engine.saveActorStates();
                        this.engine.host.setState(2);
                        this.engine.host.resumeGame();
                        break;
                    }
                    this.setState(4);
                    break;
                }
                case 3: {
                    // Every dialog in state 3 comes from an enchant attempt, so any answer, a
                    // success or a failure message, ends enchant selection and goes back to the
                    // weapon tab.
                    this.enchantMode = false;
                    this.setState(1);
                    choice = -1;
                    break;
                }
                case 7: {
                    // Flags 0 marks the discard dialog from updateEquipMenu; confirming removes
                    // the weapon saved by setState(7).
                    if (this.dialog.flags != 0) break;
                    if (choice == 2) {
                        this.engine.player.removeWeapon(this.selectedWeapon);
                    }
                    this.setState(1);
                    break;
                }
                case 8: {
                    if (this.dialog.flags != 0) break;
                    if (choice == 2) {
                        // Discarding removes the whole stack, because the count passed is the
                        // saved item's full count.
                        this.engine.player.removeItems(this.selectedItem, this.selectedItem.count);
                    }
                    this.setState(2);
                    break;
                }
                case 1: {
                    // Flags 3 is opened only by the enchant-clearing success dialog. Closing it
                    // moves to the item tab, and setState drops clearingEnchants on the way.
                    if (this.dialog.flags != 3) break;
                    this.setState(2);
                    break;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Moves the progress bar offset by 10 on every frame that key 1 or key 2 is pressed or held.
     */
    public void updateStats() {
        if (this.keys.isPressed(1) || this.keys.isHeld(1)) {
            this.progressBar.setOffset(this.progressBar.getOffset() - 10);
        } else if (this.keys.isPressed(2) || this.keys.isHeld(2)) {
            this.progressBar.setOffset(this.progressBar.getOffset() + 10);
        }
    }

    /**
     * Draws the stats tab. Pairs show current over maximum, for example property 0 over property
     * 1. Each bar image is clipped to the same fraction of its width, so 30 of 60 shows half the
     * bar.
     */
    public void drawStats(Graphics graphics) {
        Hero hero = this.engine.player;
        this.gui.drawNumber(graphics, hero.getProperty(4) + "", 43, 52, 0, 20);
        this.gui.drawNumber(graphics, hero.getProperty(0) + "/" + hero.getProperty(1), 43, 63, 0, 20);
        this.gui.drawNumber(graphics, hero.getProperty(2) + "/" + hero.getProperty(3), 43, 77, 0, 20);
        this.gui.drawNumber(graphics, hero.getProperty(10) + "/" + hero.getProperty(11), 43, 91, 0, 20);
        // Bar images load on the first draw and stay cached in these fields.
        if (this.yellowBar == null) {
            this.yellowBar = GameDrawer.loadImage("yellow.png");
        }
        if (this.redBar == null) {
            this.redBar = GameDrawer.loadImage("red.png");
        }
        if (this.blueBar == null) {
            this.blueBar = GameDrawer.loadImage("blue.png");
        }
        graphics.setClip(40, 74, hero.getProperty(0) * this.redBar.getWidth() / hero.getProperty(1), this.redBar.getHeight());
        graphics.drawImage(this.redBar, 40, 74, 20);
        graphics.setClip(40, 88, hero.getProperty(2) * this.redBar.getWidth() / hero.getProperty(3), this.blueBar.getHeight());
        graphics.drawImage(this.blueBar, 40, 88, 20);
        graphics.setClip(40, 102, hero.getProperty(10) * this.redBar.getWidth() / hero.getProperty(11), this.yellowBar.getHeight());
        graphics.drawImage(this.yellowBar, 40, 102, 20);
        // The clip is reset after the bars, before the portrait and the values of properties 5 to
        // 8, the same ids as equipSlots.
        this.gui.drawBox(graphics, this.panelX, this.contentY, this.panelWidth, this.listHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        this.portraitAnim.draw(graphics, 18, this.engine.host.getPlayTime(), 68, this.contentY + 13, false);
        this.gui.drawNumber(graphics, hero.getProperty(5) + "", 111, this.contentY + 15, 0, 20);
        this.gui.drawNumber(graphics, hero.getProperty(6) + "", 111, this.contentY + 30, 0, 20);
        this.gui.drawNumber(graphics, hero.getProperty(7) + "", 111, this.contentY + 45 - 2, 0, 20);
        this.gui.drawNumber(graphics, hero.getProperty(8) + "", 111, this.contentY + 60 - 3, 0, 20);
    }

    public void updateWeaponMenu() {
        // Key 8192 is the only way out of enchant clearing besides the dialog, since tab cycling is
        // locked.
        if (this.clearingEnchants && this.keys.isPressed(8192)) {
            this.setState(2);
        } else {
            WeaponItem weaponItem = (WeaponItem)this.itemList.getSelected();
            // After a cursor change, the preview hero gets the newly highlighted weapon so
            // drawEquipment's differences follow the cursor, and the description and scroll offset
            // are refreshed.
            if (this.needsRefresh) {
                this.selectWeapon(weaponItem);
                if (weaponItem != null) {
                    this.textBox.setText(weaponItem.getDescription());
                } else {
                    this.textBox.setText(" ");
                }
                this.progressBar.setOffset(this.itemList.getPage());
            }
            if (this.keys.isPressed(16512) && weaponItem != null) {
                if (this.clearingEnchants) {
                    int w = 134;
                    int h = 54;
                    // While clearing enchants, confirm strips all enchants from the weapon. A weapon with
                    // none only gets a message with flags -1, which no case in updateDialog acts
                    // on.
                    if (weaponItem.enchants.size() <= 0) {
                        this.dialog.open("武器无附魔", (176 - w) / 2, (220 - h) / 2, w, h, 0, -1);
                    } else {
                        // Enchants are cleared in place on the weapon object and its description
                        // is rebuilt. Flags 3 then sends updateDialog to the item tab. The
                        // consumable saved by setState(8) is used up only on this success path.
                        weaponItem.enchants.removeAllElements();
                        weaponItem.refreshDescription();
                        this.dialog.open("清除附魔成功", (176 - w) / 2, (220 - h) / 2, w, h, 0, 3);
                        this.engine.player.useItem(this.selectedItem);
                    }
                } else {
                    // Outside clearing mode, confirm on a weapon opens its option list.
                    this.setState(7);
                }
            }
        }
    }

    /**
     * Equips only the preview hero; the player's own weapon is unchanged.
     */
    public void selectWeapon(WeaponItem weaponItem) {
        this.previewHero.equipWeapon(weaponItem);
    }

    /**
     * Syncs the preview hero with the real one. The real hero's weapon is taken off around
     * copyStatsFrom, so the copy is made with neither hero holding a weapon, and then it is put back.
     * The preview stays unarmed until selectWeapon equips the highlighted weapon.
     */
    private void refreshWeapon() {
        this.previewHero.unequipWeapon(this.previewHero.equippedWeapon);
        Hero hero = this.engine.player;
        WeaponItem weaponItem = hero.equippedWeapon;
        hero.unequipWeapon(weaponItem);
        hero.copyStatsFrom(this.previewHero, false);
        hero.equipWeapon(weaponItem);
    }

    /**
     * The top area shows each equipSlots property of the preview hero, with a sign and color
     * relative to the player. Index i is drawn at column 57 or 119 by i % 2 and at row 57 or 72 by
     * i > 1. State 7 lists option strings below; state 1 lists weapons with their slot icons.
     */
    public void drawEquipment(Graphics graphics) {
        Hero hero = this.engine.player;
        int firstRow = 0;
        int y = 32;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            int sign;
            int color = 0;
            int diff = this.previewHero.getProperty(this.equipSlots[i]) - hero.getProperty(this.equipSlots[i]);
            // '+', '-' or ' ' marks the change against the player's current stat
            if (diff > 0) {
                color = 2;
                sign = 43;
            } else if (diff < 0) {
                color = 1;
                sign = 45;
            } else {
                color = 0;
                sign = 32;
            }
            this.gui.drawNumber(graphics, "" + (char)sign + this.previewHero.getProperty(this.equipSlots[i]), 57 + (i % 2 == 0 ? 0 : 62), 57 + (i > 1 ? 15 : 0), color, 20);
        }
        if (this.state == 7) {
            y = 109;
            int x = 40;
            int rows = Math.min(ItemList.pageSizes[0], this.itemList.getCount());
            for (int i = 0; i < rows; ++i) {
                String label = (String)this.itemList.getItem(this.itemList.getPage() + i);
                this.gui.drawShadowText(graphics, label, x, y - 8 + 15 * (firstRow + i), 20, 0x94FEFE, -1, true);
            }
        } else {
            y = 107;
            int x = 40;
            int rows = Math.min(ItemList.pageSizes[0], this.itemList.getCount());
            for (int i = 0; i < rows; ++i) {
                WeaponItem weaponItem = (WeaponItem)this.itemList.getItem(this.itemList.getPage() + i);
                weaponItem.render(graphics, x, y + 15 * (firstRow + i));
                weaponItem.renderSlots(graphics, x + 30, y + 15 * (firstRow + i));
            }
        }
        this.progressBar.render(graphics);
        this.gui.drawBox(graphics, this.panelX, this.contentY, this.panelWidth, this.listHeight, 0);
        if (this.itemList.getSelected() != null) {
            this.textBox.drawText(graphics, 20, 0x94FEFE, -1, 0, 2, true, false);
        }
    }

    /**
     * Handles a weapon's option list. Options are matched by their label text. Equip, unequip and
     * back all return to the weapon tab, which rebuilds the list and the preview.
     */
    public void updateEquipMenu() {
        if (this.needsRefresh) {
            this.progressBar.setOffset(this.itemList.getPage());
        }
        if (this.keys.isPressed(8192)) {
            this.setState(1);
        } else if (this.keys.isPressed(16512)) {
            String option = (String)this.itemList.getSelected();
            if (option.equals("返回")) {
                this.setState(1);
            } else if (option.equals("附魔")) {
                // enchantMode must be set before setState(3), which reads it to choose the
                // attachable-charm category.
                this.enchantMode = true;
                this.setState(3);
            } else if (option.equals("装备")) {
                this.engine.player.equipWeapon(this.selectedWeapon);
                this.setState(1);
            } else if (option.equals("卸下")) {
                this.engine.player.unequipWeapon(this.selectedWeapon);
                this.setState(1);
            } else if (option.equals("丢弃")) {
                int w = 120;
                int h = 71;
                // Opens the flags 0 discard dialog; updateDialog case 7 carries out the removal.
                this.dialog.open("确定丢弃", (176 - w) / 2, (220 - h) / 2, w, h, 1, 0);
            }
        }
    }

    /**
     * On a cursor change the marquee restarts and the description follows. Confirm does nothing on
     * an empty list and otherwise opens the option list for the highlighted consumable.
     */
    public void updateItemMenu() {
        ConsumableItem consumableItem = (ConsumableItem)this.itemList.getSelected();
        if (this.needsRefresh) {
            this.textBox.resetMarquee();
            if (consumableItem != null) {
                this.textBox.setText(consumableItem.getDescription());
            } else {
                this.textBox.setText(" ");
            }
            this.progressBar.setOffset(this.itemList.getPage());
        }
        if (this.keys.isPressed(16512) && consumableItem != null) {
            this.setState(8);
        }
    }

    public void updateUseMenu() {
        if (this.needsRefresh) {
            this.progressBar.setOffset(this.itemList.getPage());
        }
        if (this.keys.isPressed(8192)) {
            this.setState(2);
        } else if (this.keys.isPressed(16512)) {
            String option = (String)this.itemList.getSelected();
            if (option.equals("返回")) {
                this.setState(2);
            } else if (option.equals("使用")) {
                // stats[0] decides how the item is used. 14 enters enchant clearing on the weapon
                // tab without using the item yet. 15 uses it and sends the player into level 30.
                // Any other value uses it and returns to the item tab.
                if (this.selectedItem.stats[0] == 14) {
                    this.setState(1);
                    // clearingEnchants must be set after setState(1), because setState clears it on every
                    // call. In this mode, confirm on the weapon tab strips enchants instead of
                    // opening the options, and tab switching is locked.
                    this.clearingEnchants = true;
                } else {
                    this.engine.player.useItem(this.selectedItem);
                    if (this.selectedItem.stats[0] == 15) {
                        // Actor states are saved before the level change; afterwards
                        // changeProperty is called on property 19 with the current value of
                        // property 18.
                        this.engine.saveActorStates();
                        this.engine.host.resumeGame();
                        this.engine.host.enterLevel(30, 2);
                        this.engine.player.changeProperty(19, this.engine.player.getProperty(18), false);
                    } else {
                        this.setState(2);
                    }
                }
            } else if (option.equals("丢弃")) {
                int w = 120;
                int h = 71;
                this.dialog.open("确定丢弃", (176 - w) / 2, (220 - h) / 2, w, h, 1, 0);
            }
        }
    }

    /**
     * State 8 draws option labels. Otherwise each consumable row draws its icon, its count at x
     * 130 and its name. The highlighted row scrolls its name as a marquee in 70 pixels, and the
     * other rows clip the name to 71.
     */
    public void drawItemList(Graphics graphics) {
        if (this.state == 8) {
            int y = 68;
            int x = 40;
            int rows = Math.min(ItemList.pageSizes[3], this.itemList.getCount());
            for (int i = 0; i < rows; ++i) {
                String label = (String)this.itemList.getItem(this.itemList.getPage() + i);
                this.gui.drawShadowText(graphics, label, x, y - 12 + 15 * i, 20, 0x94FEFE, -1, true);
            }
        } else {
            int y = 68;
            int x = 40;
            int rows = Math.min(ItemList.pageSizes[3], this.itemList.getCount());
            for (int i = 0; i < rows; ++i) {
                ConsumableItem consumableItem = (ConsumableItem)this.itemList.getItem(this.itemList.getPage() + i);
                // Each row is clipped to its own 15-pixel band, so the icon and count drawing
                // stays inside that band.
                graphics.setClip(x - 10, y - 12 + 15 * i, 111, graphics.getFont().getHeight() + 2);
                consumableItem.render(graphics, x, y + 15 * i - 5);
                this.gui.drawNumber(graphics, consumableItem.count + "", 130, y - 8 + 15 * i, 0, 20);
                if (i != this.itemList.getCursor()) {
                    graphics.setClip(57, y - 12 + 15 * i, 71, graphics.getFont().getHeight() + 2);
                    this.gui.drawShadowText(graphics, consumableItem.getName(), 57, y - 12 + 15 * i, 20, 0x94FEFE, -1, true);
                    continue;
                }
                this.textBox.drawMarquee(graphics, consumableItem.getName(), 57, y - 12 + 15 * i, 70, graphics.getFont().getHeight() + 2, 0x94FEFE, -1, true);
            }
        }
        this.progressBar.render(graphics);
        this.gui.drawBox(graphics, this.panelX, this.contentY, this.panelWidth, this.listHeight, 0);
        if (this.itemList.getSelected() != null) {
            this.textBox.drawText(graphics, 20, 0x94FEFE, -1, 0, 2, true, false);
        }
    }

    /**
     * With enchantMode off (browsing), only the description follows the cursor. With it on, key
     * 8192 cancels back to the weapon tab, and confirm tries to attach the charm to the weapon
     * saved in setState(7), showing a dialog for result 1, 2 or 0.
     */
    public void updateEnchant() {
        CharmItem charmItem = (CharmItem)this.itemList.getSelected();
        if (this.needsRefresh) {
            this.textBox.resetMarquee();
            this.textBox.setText(charmItem.getDescription());
            this.progressBar.setOffset(this.itemList.getPage());
        }
        // Clearing enchantMode here also keeps the confirm check below from running in the same
        // frame.
        if (this.keys.isPressed(8192) && this.enchantMode) {
            this.setState(1);
            this.enchantMode = false;
        }
        if (this.enchantMode && this.keys.isPressed(16512)) {
            int result = this.selectedWeapon.attachEnchant(this.engine.player, charmItem);
            int w = 134;
            int h = 54;
            if (result == 1) {
                this.dialog.open("金钱不足", (176 - w) / 2, (220 - h) / 2, w, h, 0, -1);
            } else if (result == 2) {
                this.dialog.open("附魔插槽不足", (176 - w) / 2, (220 - h) / 2, w, h, 0, -1);
            } else if (result == 0) {
                this.dialog.open("附魔成功", (176 - w) / 2, (220 - h) / 2, w, h, 0, -1);
            }
        }
    }

    /**
     * Same row layout as the consumable list but without counts, and the icon is drawn one pixel
     * higher.
     */
    public void drawEnchantList(Graphics graphics) {
        int y = 68;
        int x = 40;
        int rows = Math.min(ItemList.pageSizes[5], this.itemList.getCount());
        for (int i = 0; i < rows; ++i) {
            CharmItem charmItem = (CharmItem)this.itemList.getItem(this.itemList.getPage() + i);
            graphics.setClip(x - 12, y - 12 + 15 * i, 111, graphics.getFont().getHeight() + 2);
            charmItem.render(graphics, x, y + 15 * i - 4 - 2);
            if (i != this.itemList.getCursor()) {
                this.gui.drawShadowText(graphics, charmItem.getName(), 57, y - 12 + 15 * i, 20, 0x94FEFE, -1, true);
                continue;
            }
            this.textBox.drawMarquee(graphics, charmItem.getName(), 57, y - 12 + 15 * i, 70, graphics.getFont().getHeight() + 2, 0x94FEFE, -1, true);
        }
        this.progressBar.render(graphics);
        this.gui.drawBox(graphics, this.panelX, this.contentY, this.panelWidth, this.listHeight, 0);
        if (this.itemList.getSelected() != null) {
            this.textBox.drawText(graphics, 20, 0x94FEFE, -1, 0, 2, true, false);
        }
    }

    /**
     * Pause menu. It stores the cursor in initialCursor before acting, then matches the chosen
     * label. One label resumes the game in host state 4, three open states 12, 11 and 10, and one
     * opens a flags 1 confirmation dialog.
     */
    public void updateMainMenu() {
        if (this.keys.isPressed(16512)) {
            String option = (String)this.itemList.getSelected();
            this.itemList.initialCursor = this.itemList.getCursor();
            if (option.equals("继续游戏")) {
                this.engine.host.setState(4);
                this.engine.host.resumeGame();
            } else if (option.equals("游戏统计资料")) {
                this.setState(12);
            } else if (option.equals("音效设置")) {
                this.setState(11);
            } else if (option.equals("帮助")) {
                this.setState(10);
            } else if (option.equals("返回主菜单")) {
                int w = 120;
                int h = 71;
                this.dialog.open("确定返回", (176 - w) / 2, (220 - h) / 2, w, h, 1, 1);
            }
        }
    }

    /**
     * States 4 and 11 draw their own highlight and labels at 19-pixel spacing, centered on x 88 by
     * anchor 17 (HCENTER | TOP); pause-menu cursor 2 puts the highlight at 60 + 38 = 98. States 10
     * and 12 draw the scrolling text and its bar.
     */
    public void drawSubMenu(Graphics graphics) {
        this.gui.drawBox(graphics, this.panelX, this.contentY, this.panelWidth, this.listHeight, 0);
        int y = 60;
        int x = 88;
        switch (this.state) {
            case 4: {
                graphics.setColor(0x019257);
                graphics.fillRoundRect(26, y + this.itemList.getCursor() * 19, 123, 16, 2, 2);
                String[] labels = GameText.pauseMenuItems;
                for (int i = 0; i < labels.length; ++i) {
                    GameDrawer.drawShadowText(graphics, labels[i], x, y + 19 * i + 2, 17, 0x94FEFE, -1, true);
                }
                break;
            }
            case 11: {
                graphics.setColor(0x019257);
                graphics.fillRoundRect(26, 90 + this.itemList.getCursor() * 19, 123, 16, 2, 2);
                String[] labels = GameText.soundToggleItems;
                for (int i = 0; i < labels.length; ++i) {
                    GameDrawer.drawShadowText(graphics, labels[i], x, 90 + 19 * i + 1, 17, 0x94FEFE, -1, true);
                }
                break;
            }
            case 10: 
            case 12: {
                this.textBox.drawText(graphics, 20, 0x94FEFE, -1, 0, 0, false, false);
                this.progressBar.render(graphics);
            }
        }
    }

    /**
     * Moves the scroll bar and the text by the same step of 10 so they stay aligned; key 8192
     * returns to the pause menu.
     */
    public void updateHelp() {
        this.progressBar.moveOffset(10);
        this.textBox.scrollByKeys(10);
        if (this.keys.isPressed(8192)) {
            this.setState(4);
        }
    }

    /**
     * Index 0 turns music on and plays the host's current sound id; any other row turns music off
     * and stops sound. Both paths go back to the pause menu.
     */
    public void updateSound() {
        if (this.keys.isPressed(16512)) {
            if (this.itemList.getAbsoluteIndex() == 0) {
                this.engine.host.musicOn = true;
                this.engine.host.playSound(this.engine.host.sound.soundId, -1);
            } else {
                this.engine.host.musicOn = false;
                this.engine.host.stopSound();
            }
            this.setState(4);
        } else if (this.keys.isPressed(8192)) {
            this.setState(4);
        }
    }

    /**
     * The quest tab only displays: the description and scroll offset follow the cursor, and no
     * confirm action exists.
     */
    public void updateScriptList() {
        Quest quest = (Quest)this.itemList.getSelected();
        if (this.needsRefresh) {
            this.textBox.resetMarquee();
            if (quest != null) {
                this.textBox.setText(quest.description);
            } else {
                this.textBox.setText(" ");
            }
            this.progressBar.setOffset(this.itemList.getPage());
        }
    }

    /**
     * Quests draw labels only, starting at x 30 and clipped to 113 pixels; the highlighted row
     * scrolls as a marquee.
     */
    public void drawScriptList(Graphics graphics) {
        Quest quest = null;
        int y = 68;
        int x = 30;
        int rows = Math.min(ItemList.pageSizes[3], this.itemList.getCount());
        for (int i = 0; i < rows; ++i) {
            quest = (Quest)this.itemList.getItem(this.itemList.getPage() + i);
            if (i != this.itemList.getCursor()) {
                graphics.setClip(x, y - 12 + 15 * i, 113, graphics.getFont().getHeight() + 2);
                this.gui.drawShadowText(graphics, quest.label, x, y - 12 + 15 * i, 20, 0x94FEFE, -1, true);
                continue;
            }
            this.textBox.drawMarquee(graphics, quest.label, x, y - 12 + 15 * i, 113, graphics.getFont().getHeight() + 2, 0x94FEFE, -1, true);
        }
        this.progressBar.render(graphics);
        this.gui.drawBox(graphics, this.panelX, this.contentY, this.panelWidth, this.listHeight, 0);
        if (this.itemList.getSelected() != null) {
            this.textBox.drawText(graphics, 20, 0x94FEFE, -1, 0, 2, true, false);
        }
    }

    /**
     * Browsing: confirm opens the quantity overlay when selling, or when property 14 covers one
     * unit at stats[2]. The combined key mask 4 | 8 flips buy and sell, and 8192 leaves the shop
     * and resumes the script runner. In the overlay, keys 4 and 8 adjust the quantity, 8192
     * cancels, and confirm settles the trade.
     */
    public void updateShop() {
        Item item;
        if (!this.quantityMode) {
            item = (Item)this.itemList.getSelected();
            if (this.needsRefresh) {
                this.textBox.resetMarquee();
                if (item != null) {
                    this.textBox.setText(item.getDescription());
                } else {
                    this.textBox.setText(" ");
                }
                this.progressBar.setOffset(this.itemList.getPage());
            }
            if (this.keys.isPressed(16512) && item != null) {
                if (this.tradeMode == 1 || this.engine.player.getProperty(14) >= item.stats[2]) {
                    this.quantityMode = true;
                    this.itemList.active = false;
                    this.progressBar.enabled = false;
                    this.tradeItem = item;
                    this.quantity = 1;
                } else {
                    int w = 134;
                    int h = 54;
                    this.dialog.open("金钱不足", (176 - w) / 2, (220 - h) / 2, w, h, 0, -1);
                }
            } else if (this.keys.isPressed(4 | 8)) {
                // The mask 4 | 8 toggles tradeMode: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
                this.tradeMode = ++this.tradeMode % 2;
                this.refreshShopList();
            } else if (this.keys.isPressed(8192)) {
                this.engine.host.setState(4);
                this.engine.scriptRunner.resume();
            }
        } else {
            // Cancelling re-enters state 6, which closes the overlay and rebuilds the list.
            if (this.keys.isPressed(8192)) {
                this.setState(6);
                return;
            }
            if (this.keys.isPressed(4) || this.keys.isHeld(4)) {
                // The quantity never drops below 1.
                this.quantity = Math.max(1, --this.quantity);
            } else if (this.keys.isPressed(8) || this.keys.isHeld(8)) {
                if (this.tradeMode == 0) {
                    // One more unit is allowed only if the money left after the current total
                    // still covers another unit. With 500 money and price 120, quantity 3 costs
                    // 360 and leaves 140, so it rises to 4; at 4 only 20 is left and it stops. 99
                    // is the upper cap.
                    int total = this.quantity * this.tradeItem.stats[2];
                    if (this.engine.player.getProperty(14) - total >= this.tradeItem.stats[2]) {
                        this.quantity = Math.min(99, ++this.quantity);
                    }
                } else {
                    // A sale never exceeds the count held.
                    this.quantity = Math.min(this.tradeItem.count, ++this.quantity);
                }
            } else if (this.keys.isPressed(16512)) {
                if (this.tradeMode == 0) {
                    item = Item.create(this.tradeItem.stats[0], this.quantity, this.engine);
                    // Ids 16 and above are weapons, added as one copy per unit instead of as a
                    // stack.
                    if (item.stats[0] >= 16) {
                        for (int i = 0; i < this.quantity; ++i) {
                            this.engine.player.addWeaponCopy((WeaponItem)item);
                        }
                    } else {
                        int owned = 0;
                        Item held = this.engine.player.findItem(item);
                        if (held != null) {
                            owned = held.count;
                        }
                        // Stacks cap at 99. Owning 95 and buying 10 gives an excess of 6, so only
                        // 4 are added and paid for. Owning 99 cuts the quantity to 0, so nothing
                        // is added and nothing is charged.
                        int excess = owned + this.quantity - 99;
                        if (excess > 0) {
                            this.quantity -= excess;
                            item.addCount(-excess);
                            int w = 148;
                            int h = 71;
                            this.dialog.open("同类物品最多99个", (176 - w) / 2, (220 - h) / 2, w, h, 0, 0);
                        }
                        if (item.count > 0) {
                            this.engine.player.addItem(item);
                        }
                    }
                    // Charged after the cap, so the price covers only what was added.
                    this.engine.player.changeProperty(14, -this.quantity * this.tradeItem.stats[2], false);
                } else {
                    if (this.tradeItem.stats[0] >= 16) {
                        // A weapon sale removes that one weapon object; the payment is quantity
                        // times its discounted value.
                        this.engine.player.removeWeapon((WeaponItem)this.tradeItem);
                    } else {
                        this.engine.player.removeItems(this.tradeItem, this.quantity);
                    }
                    this.engine.player.changeProperty(14, this.quantity * this.tradeItem.getDiscountedValue(), false);
                }
                // setState(6) closes the overlay and rebuilds the list, so changed counts and
                // removed entries appear.
                this.setState(6);
            }
        }
    }

    /**
     * Rebuilds the list, text and bar for the current tradeMode without going through setState, so
     * the panel layout and quantityMode are left as they are.
     */
    public void refreshShopList() {
        int[] padding = new int[]{0, 5, 0, 5};
        this.textBox.resetMarquee();
        if (this.tradeMode == 0) {
            this.itemList.setCategory(7, true);
            Item item = (Item)this.itemList.getSelected();
            if (item != null) {
                this.textBox.configureScrolling(item.getDescription(), this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
            } else {
                this.textBox.configureScrolling(" ", this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
            }
            this.progressBar.setBounds(144, 54, 5, 62, padding, 1991251);
            this.progressBar.setValue(ItemList.pageSizes[7], this.itemList.getCount(), 62);
        } else {
            this.itemList.setCategory(8, true);
            Item item = (Item)this.itemList.getSelected();
            if (item != null) {
                this.textBox.configureScrolling(item.getDescription(), this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
            } else {
                this.textBox.configureScrolling(" ", this.panelX + 8, this.contentY + 5, this.panelWidth - 20, this.listHeight - 10, 1, 0, '&', null, 0, 20);
            }
            this.progressBar.setBounds(144, 54, 5, 62, padding, 1991251);
            this.progressBar.setValue(ItemList.pageSizes[7], this.itemList.getCount(), 62);
        }
    }

    /**
     * The header highlight sits at x 32 for buy and at 32 + 73 = 105 for sell. Rows show the icon,
     * the price and the name, with the name clipped to 60 pixels or scrolled as a marquee on the
     * cursor row.
     */
    public void drawShop(Graphics graphics) {
        graphics.setColor(0x019257);
        graphics.fillRect(32 + this.tradeMode * 73, 18, 39, 19);
        this.gui.drawShadowText(graphics, "购买", 51, 20, 17, 0x94FEFE, -1, true);
        this.gui.drawShadowText(graphics, "出售", 123, 20, 17, 0x94FEFE, -1, true);
        Item item = null;
        int y = 66;
        int x = 40;
        int rows = Math.min(ItemList.pageSizes[3], this.itemList.getCount());
        for (int i = 0; i < rows; ++i) {
            item = (Item)this.itemList.getItem(this.itemList.getPage() + i);
            graphics.setClip(x - 10, y - 12 + 15 * i, 111, graphics.getFont().getHeight() + 2);
            item.render(graphics, x, y + 15 * i - 3);
            // The price matches what updateShop charges or pays: stats[2] when buying,
            // getDiscountedValue when selling.
            int price = this.tradeMode == 0 ? item.stats[2] : item.getDiscountedValue();
            this.gui.drawNumber(graphics, price + "", 120, y - 8 + 15 * i, 0, 20);
            if (i != this.itemList.getCursor()) {
                graphics.setClip(57, y - 12 + 15 * i, 60, graphics.getFont().getHeight() + 2);
                this.gui.drawShadowText(graphics, item.getName(), 57, y - 12 + 15 * i, 20, 0x94FEFE, -1, true);
                continue;
            }
            this.textBox.drawMarquee(graphics, item.getName(), 57, y - 12 + 15 * i, 60, graphics.getFont().getHeight() + 2, 0x94FEFE, -1, true);
        }
        this.gui.drawBox(graphics, this.panelX, this.contentY, this.panelWidth, this.listHeight, 0);
        if (this.itemList.getSelected() != null) {
            this.textBox.drawText(graphics, 20, 0x94FEFE, -1, 0, 2, true, false);
        }
        this.progressBar.render(graphics);
        // The overlay previews the money after the trade: buying 4 at 120 with 500 held shows a
        // cost of 480 and 20 left.
        if (this.quantityMode) {
            this.gui.drawBox(graphics, 15, 60, 146, 110, 0);
            graphics.setClip(0, 0, 240, 320);
            long time = this.engine.host.getPlayTime();
            this.iconAnim.drawFrame(graphics, 8, time, 88, 105, 0, this.iconAnim.finished);
            this.bgAnim.drawFrame(graphics, 15, time, 88, 105, 0, this.iconAnim.finished);
            this.gui.drawNumber(graphics, this.quantity + "", 83, 92, 0, 20);
            if (this.tradeMode == 0) {
                this.gui.drawShadowText(graphics, "购买数量", 88, 65, 17, 0x94FEFE, -1, true);
                int cost = this.quantity * this.tradeItem.stats[2];
                this.gui.drawShadowText(graphics, "消耗金钱" + cost, 88, 122, 17, 0x94FEFE, -1, true);
                this.gui.drawShadowText(graphics, "持有金钱" + (this.engine.player.getProperty(14) - cost), 88, 142, 17, 0x94FEFE, -1, true);
            } else {
                this.gui.drawShadowText(graphics, "出售数量", 88, 65, 17, 0x94FEFE, -1, true);
                int gain = this.quantity * this.tradeItem.getDiscountedValue();
                this.gui.drawShadowText(graphics, "获得金钱" + gain, 88, 122, 17, 0x94FEFE, -1, true);
                this.gui.drawShadowText(graphics, "持有金钱" + (this.engine.player.getProperty(14) + gain), 88, 142, 17, 0x94FEFE, -1, true);
            }
        }
    }

    /**
     * Touch entry point. It is ignored when no dialog is open and the host's hitSkip returns true
     * for the point. Otherwise the coordinates move into panel space by the fixed 32 and 50. An
     * open dialog takes the touch alone. Else the side arrows forward keys 3 and 4 to the host,
     * the tab strip switches tabs under the same locks as key cycling, and the scroll bar and list
     * also receive the point.
     */
    public void onPointer(int x, int y) {
        if (this.dialog.visible || !this.engine.host.hitSkip(x, y)) {
            x -= Math.max(32, 0);
            y -= Math.max(50, 0);
            int tab = 0;
            if (this.dialog.visible) {
                this.dialog.handleTouch(x, y);
                return;
            }
            if (GameDrawer.pointInRect(3, 14, 23, 39, x, y)) {
                this.engine.host.keyPressed(3);
            } else if (GameDrawer.pointInRect(154, 14, 175, 39, x, y)) {
                this.engine.host.keyPressed(4);
            } else {
                // Tab strip: six 16-pixel tabs; tab ends at 6 when none was hit
                for (tab = 0; tab < 6; ++tab) {
                    int tabOffset = tab * 16;
                    // Tab i spans x 42 + 16i to 58 + 16i and y 20 to 40 in panel space, so x 80
                    // falls in tab 2, which spans 74 to 90.
                    if (GameDrawer.pointInRect(42 + tabOffset, 20, 58 + tabOffset, 40, x, y)) break;
                }
                if (tab < 6 && tab != this.state && (this.state != 1 || !this.clearingEnchants) && (this.state != 3 || !this.enchantMode) && this.state >= 0 && this.state <= 5) {
                    this.setState(tab);
                }
            }
            this.progressBar.handlePointer(x, y);
            // Click results are ORed into needsRefresh, so the next update reloads the description
            // and scroll offset.
            this.needsRefresh |= this.itemList.handleClick(x, y);
        }
    }
}
