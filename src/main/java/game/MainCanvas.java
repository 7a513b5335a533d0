/*
 * Runs a 240x320 game as a state machine driven by one thread, and the same class handles keys,
 * touch, sound and saves. run() calls repaint() every 80 ms, and each paint() first calls update()
 * and then draws the current state, so game logic runs inside the paint call. setState() frees the
 * old state's images through releaseState() and then loads the new state's assets and music
 * through loadState(). Key and touch events only change the KeyState bit mask and its queue, and
 * update() reads them on the next frame. An open ConfirmDialog holds back all state logic until it
 * returns a choice.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.ui.ItemMenuScreen;
import game.ui.ProgressBar;
import util.BmpFont;
import util.ConfirmDialog;
import util.GameDrawer;
import util.KeyState;
import util.MessageService;
import util.RecordStoreUtil;
import util.TextBox;
import util.animation.Animator;
import util.sound.SoundPlayer;

/**
 * Game canvas that runs one state machine on a 240x320 screen. States: 0 logos, 1 story intro, 2
 * title menu, 3 level loading, 4 in level, 9 help, 10 about, 11 sound setting, 12 music prompt, 13
 * pause menu, 14 death screen, 15 activation check.
 */
public class MainCanvas extends FullCanvas implements Runnable, MenuConstants, TextConstants {
	/**
	 * Set only by checkActivation() after the activation message succeeds; enterLevel() checks it
	 * before any level starting at phase 0.
	 */
	public boolean activated = false;
	/**
	 * frameCount is incremented once per paint only while this flag is set.
	 */
	public boolean counting = false;
	public int frameCount = 0;

	/**
	 * Current state number, using the numbering in the class comment; change it only through
	 * setState() so assets are loaded and freed.
	 */
	public int state;

	/**
	 * Recorded by setState(); checkActivation() returns here on success, which is how a level load
	 * resumes after activation.
	 */
	public int previousState;
	public Mid mid;
	private Thread thread;
	private boolean running = true;
	public GameScene world;
	public GameDrawer gfx;
	public KeyState input;
	public ItemMenuScreen pauseMenu;
	public ConfirmDialog dialog;
	Image studioLogo;
	Image publisherLogo;
	/**
	 * Frames since the last setState(), each worth about 80 ms; the logo state moves on at 50.
	 */
	int stateTime;
	public Image menuBackground;
	public String[] menuItems;
	public int[] menuAnimIds;
	/**
	 * Index into menuItems and menuAnimIds; setState() clamps it into range for the current
	 * menuItems.
	 */
	public int menuIndex;
	/**
	 * Title menu position kept in releaseState(2) and restored in loadState(2), so returning to
	 * the title keeps the cursor.
	 */
	public int savedMenuIndex;
	/**
	 * Distance of the menu animation from the bottom edge; paintTitle() and the title touch zones
	 * both use it, so they stay aligned.
	 */
	public int menuOffset = 35;
	public TextBox textBox;
	public ProgressBar scrollBar;
	public boolean musicOn;

	public Image[] chapterImages = new Image[4];

	public Image titleTop;
	public Image titleBottom;
	public boolean introDone;

	public int introStep;
	public SoundPlayer sound;
	/**
	 * Sound ids are indices here: loadState() plays 0 in menus, 1 in the pause menu, 3 or 4 in
	 * levels by stage parity and 5 on stages 26 and 27.
	 */
	public static final String[] MIDI_FILES = { "menu.mid", "pause.mid","end.mid", "level1.mid",  "level1.mid", "teach.mid" };
	public static BmpFont font;
	public Image loadBar;
	public int loadProgress;
	public Animator animation;
	boolean hasSave;
	public int cheatIndex = 0;
	public boolean cheatEnabled = false;//作弊码是否激活；
	public int cheatTimer;
	/**
	 * Seven key masks that must be pressed in this order on the title screen to toggle
	 * cheatEnabled.
	 */
	public int[] cheatCode = new int[] { 1<<10, 1<<11, 1<<10, 1<<11, 1<<4, 1<<4, 1<<4 };
	/**
	 * Sum of all paused intervals in ms; getPlayTime() subtracts it so the play clock does not
	 * advance while paused.
	 */
	public long pausedTotal;
	public long pauseStart;
	public boolean paused;
	public int pointerX = -1;
	public int pointerY = -1;
	public int lastPointerX = -1;
	public int lastPointerY = -1;
	/**
	 * While true, keyPressed() and keyReleased() ignore events entirely.
	 */
	public boolean inputLocked;
	int lastKey;

	/**
	 * Builds the helpers, starts the frame thread, registers every MIDI file under its array index
	 * and loads the bitmap font, then enters the logo state.
	 */
	public MainCanvas(Mid midlet) {
		this.input = new KeyState();
		this.mid = midlet;
		this.gfx = new GameDrawer();
		this.world = new GameScene(this);
		this.thread = new Thread(this);
		this.thread.start();
		this.world.stage = 0;
		this.pauseMenu = new ItemMenuScreen(this.world);
		this.dialog = new ConfirmDialog(this.world);
		this.textBox = new TextBox(this.input);
		this.scrollBar = new ProgressBar(this.input, this);

		this.sound = new SoundPlayer();
		//将音频文件放入数组。
		for (int i = 0; i < MIDI_FILES.length; i++) {
			this.sound.loadSound(MIDI_FILES[i], i);
		}
		this.font = BmpFont.fromBytes(this.gfx.readResourceBytes("font.bin"));
		this.setState(0);
	}

	/**
	 * Frame loop at an 80 ms budget: if a frame takes 30 ms it sleeps 50. In state 15 it runs the
	 * activation check instead of painting. Once quit() clears running, the loop ends and the
	 * MIDlet is destroyed from this thread.
	 */
	public void run() {
		while (this.running) {
			long time = System.currentTimeMillis();
			if (this.state != 15) {
				this.repaint();
			} else {
				this.checkActivation();
			}
			long elapsedTime = System.currentTimeMillis() - time;
			if (elapsedTime < 80L) {
				try {
					Thread.sleep(80L - elapsedTime);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		this.mid.destroyApp(true);
		this.mid.notifyDestroyed();
	}

	/**
	 * Advances the frame counter and input queue before anything else, so dialogs still see fresh
	 * input. If updateDialog() returns false, a dialog is waiting and the state logic is skipped
	 * this frame.
	 */
	public void update() {
		this.stateTime++;
		this.input.advance();
		if (!this.updateDialog()) {
			return;
		}

		switch (this.state) {
		case 0:
			// 50 frames is about four seconds; paint() shows the studio logo for the first 25 and
			// then the publisher logo.
			if (this.stateTime >= 50) {
				this.setState(12);
			}
			break;
		case 1:
			this.updateIntro();
			break;
		case 2:
			this.updateMenu();
			break;
		case 3:
			this.updateLoading();
			break;
		case 4:
			try {
				world.update();
			} catch (ArrayIndexOutOfBoundsException ex) {
				// a frame that fails on an index is skipped
			}
			break;
		case 9:
		case 10: {
			this.scrollBar.moveOffset(20);
			this.textBox.scrollByKeys(20);
			if (this.input.isPressed(8192)) {
				this.setState(2);
			}
			break;
		}
		case 11: {
			// The sound menu moves only vertically; confirming row 0 turns music on and restarts
			// the last sound id, and row 1 stops it.
			this.moveMenuCursor(false, true, this.menuItems.length);
			if (this.input.isPressed(16512)) {
				if (this.menuIndex == 0) {
					this.musicOn = true;
					this.playSound(this.sound.soundId, -1);
				} else {
					this.musicOn = false;
					this.stopSound();
				}

				this.setState(2);
			} else if (this.input.isPressed(8192)) {
				this.setState(2);
			}
			break;
		}
		case 13:
			this.pauseMenu.update();
			break;

		case 14:
			if (this.input.isPressed(20479)) {
				this.setState(2);
			}
			break;
		}
	}

	/**
	 * Until introDone is set, any key only dismisses the prompt. After that, the cursor moves
	 * horizontally and the confirm key acts on the item's label text, so the label strings must
	 * match TextConstants.startMenuItems.
	 */
	public void updateMenu() {
		if (!this.introDone) {
			if (this.input.isPressed(20479)) {
				this.introDone = true;
				this.stateTime = 0;
			}

		} else {
			this.moveMenuCursor(true, false, this.menuAnimIds.length);
			// Without a save, the second item is stepped over. Mask 5 combines the backward bits
			// that moveMenuCursor uses, so moving back from 2 lands on 0 and moving forward from 0
			// lands on 2.
			if (!this.hasSave && this.menuIndex == 1) {
				if (this.input.isPressed(5)) {
					this.menuIndex = 0;
				} else {
					this.menuIndex = 2;
				}
			}

			if (this.input.isPressed(16512)) {
				String item = this.menuItems[this.menuIndex];
				if (item.equals("新游戏")) {
					if (this.hasSave) {
						// Opened with flags 5; updateDialog() starts a new story only if this
						// dialog returns choice 2.
						this.dialog.open("确定覆盖存档", 60, 120, 120, 80, 1, 5);
					} else {
						this.introStep = 0;
						this.setState(1);
					}
				} else if (item.equals("继续游戏")) {
					if (RecordStoreUtil.recordExists("GTZX_GAME")) {
						this.world.loadRecord("GTZX_GAME");
						// Continuing uses phase 1, so enterLevel() skips the activation check.
						this.enterLevel(this.world.stage, 1);
					} else {
						int w = 120;
						int h = 70;
						// Centred on the screen: x = (240-120)/2 = 60, y = (320-70)/2 = 125.
						this.dialog.open("没有存档", (240 - w) / 2, (320 - h) / 2, w, h, 0,
								1);
					}
				} else if (item.equals("设置")) {
					this.setState(11);
				} else if (item.equals("帮助")) {
					this.setState(9);
				} else if (item.equals("关于")) {
					this.setState(10);
				} else if (item.equals("退出游戏")) {
					this.quit();
				}

			}
		}
	}

	/**
	 * The animation for the selected item and overlay animation 7 are drawn at the same point,
	 * timed by the pause-adjusted play clock.
	 */
	public void paintTitle(Graphics g) {
		g.drawImage(this.menuBackground, 0, 0, 0);
		if (this.introDone) {
			if (this.stateTime < 1) {
				g.drawImage(this.titleTop, 240 / 2, 30, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawImage(this.titleBottom, 240 / 2, 30, Graphics.TOP | Graphics.HCENTER);
			}

			long time = this.getPlayTime();
			this.animation.drawFrame(g, this.menuAnimIds[this.menuIndex], time, 240 / 2,
					320 - this.menuOffset, 0, false);
			this.animation.drawFrame(g, 7, time, 240 / 2, 320 - this.menuOffset,
					0, true);
		} else if (this.stateTime % 5 != 0) {
			GameDrawer.drawShadowText(g, "任意键继续", 240 / 2, 290,
					Graphics.BOTTOM | Graphics.HCENTER, 16777215, 0, true);
		}

	}

	/**
	 * The 8-pixel grid always covers the whole screen whatever rectangle is passed; only the fill
	 * and the frame box use x, y, width and height.
	 */
	public void paintBackground(Graphics g, int x, int y, int width, int height) {
		this.world.helper.fillRect(g, 1991251, x, y, width, height);
		g.setColor(3049082);

		int pos;
		for (pos = 0; pos < 240; pos += 8) {
			g.drawLine(pos, 0, pos, 320);
		}

		for (pos = 0; pos < 320; pos += 8) {
			g.drawLine(0, pos, 240, pos);
		}

		this.world.helper.drawBox(g, x, y, width, height - 1,
				-1);
	}

	/**
	 * The confirm key first finishes the typewriter line, then turns the page, then moves to the
	 * next chapter until introStep reaches 3, where a new game starts. At step 4 the game is saved
	 * at stage 30 with the player position cleared, and control goes back to the title. The back
	 * key jumps straight to the same end actions.
	 */
	public void updateIntro() {
		if (this.input.isPressed(16512)) {
			if (!this.textBox.isLineDone()) {
				this.textBox.beginTypewriter();
			} else if (!this.textBox.isFinished()) {
				this.textBox.nextPage(false);
			} else if (this.introStep <= 2) {
				++this.introStep;
				this.drawStoryPage();
			} else if (this.introStep == 3) {
				this.world.resetGame();
				this.enterLevel(this.world.stage, 0);
			} else if (this.introStep == 4) {
				this.world.stage = 30;
				this.world.player.posX = this.world.player.posY = -1;
				this.world.saveRecord("GTZX_GAME");
				this.setState(2);
			}
		} else if (this.input.isPressed(8192)) {
			if (this.introStep <= 3) {
				this.world.resetGame();
				this.enterLevel(this.world.stage, 0);
			} else if (this.introStep == 4) {
				this.world.stage = 30;
				this.world.player.posX = this.world.player.posY = -1;
				this.world.saveRecord("GTZX_GAME");
				this.setState(2);
			}

		}
	}

	public void paintIntro(Graphics g) {
		g.setClip(0, 0, 240, 320);

		// Step 3 has no picture, and step 4 reuses picture 3.
		if (introStep != 3) {
			g.drawImage(this.chapterImages[introStep == 4 ? 3 : introStep], 240 / 2, 10,
					Graphics.TOP | Graphics.HCENTER);
		}
		this.textBox.drawPage(g, 20, 16777215, -1, 1);

		GameDrawer.drawLeftRightText(g, null, "跳过",
				16777215, -1, 10, 5);
	}

	/**
	 * The text area is placed under the chapter picture: with a 100-pixel picture, h =
	 * 320-(100+46) = 174, y = 320-174-26 = 120 and x = (240-225)/2 = 7.
	 */
	public void drawStoryPage() {
		int w = 225;
		int h = 320
				- (this.chapterImages[0].getHeight() + 20 + 16 + 10);
		this.textBox.configurePaged(TextConstants.storyTexts[this.introStep], (240 - w) / 2,320 - h - 16 - 10, w, h, 2, 1, '&', null);
	}

	public void paint(Graphics g) {
		if (counting) {
			frameCount++;
		}
		// Logic runs before drawing, so each frame shows the state as updated.
		this.update();
		this.gfx.fillRect(g, 0, 0, 0, 240, 320);
		switch (this.state) {
		case 0:
			this.gfx.fillRect(g, 16777215, 0, 0, 240, 320);
			if (this.stateTime < 25) {
				g.drawImage(this.studioLogo, 120, 160,
						Graphics.VCENTER | Graphics.HCENTER);
			} else {
				g.drawImage(this.publisherLogo, 0, 0, 0);
			}
			break;
		case 1:
			this.paintIntro(g);
			break;
		case 2:
			this.paintTitle(g);
			break;
		case 3:
			this.paintLoading(g);
			break;
		case 4:
			this.world.render(g);
			break;
		case 9:
		case 10: {
			this.paintBackground(g, 0, 0, 240, 320);
			this.textBox.drawText(g, 20, 16777215, -1, -1, 0, false, false);
			this.scrollBar.render(g);
			GameDrawer.drawLeftRightText(g, null, "返回",
					16777215,-1, 10, 5);
			break;
		}
		case 11: {
			this.paintBackground(g, 0, 0, 240, 320);
			// Translates by (32, 50); pointerPressed() subtracts the same offsets to hit-test the
			// 19-pixel rows.
			g.translate(Math.max(32, 0), Math.max(50, 0));
			g.setColor(102999);
			g.fillRoundRect(26, 90 + this.menuIndex * 19, 123, 16, 2, 2);
			for (int i = 0; i < TextConstants.soundToggleItems.length; ++i) {
				GameDrawer.drawShadowText(g, TextConstants.soundToggleItems[i], 88, 90 + 19 * i + 2, Graphics.TOP | Graphics.HCENTER, 9764606, -1,
						true);
			}
			g.translate(Math.min(-32, 0), Math.min(-50, 0));
			GameDrawer.drawLeftRightText(g, null, "返回", 16777215,-1, 10, 5);
			break;
		}

		case 12:
			this.paintBackground(g, 0, 0, 240, 320);
			break;
		case 13:
			this.pauseMenu.render(g);
			break;
		case 14:
			this.paintBackground(g, 0, 0, 240, 320);
			GameDrawer.drawShadowText(g, "对不起，你已经阵亡了！", 240 / 2, 150, Graphics.BOTTOM | Graphics.HCENTER,
					0, 0, true);
			GameDrawer.drawShadowText(g, "任意键返回主菜单", 240 / 2, 170, Graphics.TOP | Graphics.HCENTER, 0,
					0, true);
			break;
		}

		// The dialog is drawn after every state, so it is always on top.
		this.dialog.render(g);
		if (cheatEnabled) {
			g.setClip(0, 0, 240, 320);
			GameDrawer.drawShadowText(g, "作弊模式", 240 / 2, 1, Graphics.TOP | Graphics.HCENTER,
					0xFFFFFF, -1, false);
		}
	}

	/**
	 * Wall-clock time minus paused time: after 5000 ms paused, the result lags the clock by 5000.
	 */
	public long getPlayTime() {
		return System.currentTimeMillis() - this.pausedTotal;
	}

	/**
	 * Guarded so that a second call does not move pauseStart and lose paused time.
	 */
	public void pauseGame() {
		if (!this.paused) {
			this.paused = true;
			this.pauseStart = System.currentTimeMillis();
		}
	}

	public void resumeGame() {// 维护暂停累计值
		if (this.paused) {
			this.paused = false;
			this.pausedTotal += System.currentTimeMillis() - this.pauseStart;
		}
	}

	/**
	 * Phase 0 starts a level fresh and needs the activation record plus the activated flag.
	 * Setting state to 3 before setState(15) makes previousState 3, so a successful activation
	 * returns to loading.
	 */
	public void enterLevel(int stage, int phase) {
		this.world.stage = stage;
		this.world.phase = phase;
		if (phase == 0) {
			if (!RecordStoreUtil.recordExists("GTZX_PAY")) {
				this.state = 3;
				this.setState(15);
				return;
			}

			this.world.loadRecord("GTZX_PAY");
			if (!this.activated) {
				this.state = 3;
				this.setState(15);
				return;
			}
		}

		this.setState(3);
	}

	/**
	 * Called once per frame in state 3 until loadLevelStep() reports 100; only then is the scene
	 * entered and the player's play time stamped.
	 */
	private void updateLoading() {
		if (this.world.loadLevelStep() == 100) {
			this.world.enterScene();
			this.setState(4);
			this.world.player.playTime = this.getPlayTime();
		}

	}

	/**
	 * The fill width is loadProgress*width/100 - 1: a 200-pixel bar at 50% fills 99 pixels
	 * starting one pixel in.
	 */
	public void paintLoading(Graphics g) {
		int centerX = 240 / 2;
		this.paintBackground(g, 0, 0, 240, 320);
		if (this.loadBar == null) {
			this.loadBar = this.gfx.loadImage("loadBar.png");
		}
		int leftX = centerX - this.loadBar.getWidth() / 2;
		int posy = 140;
		g.setColor(0);
		g.fillRect(leftX + 1, posy, this.loadBar.getWidth() - 2, this.loadBar
				.getHeight());
		g.setColor(1703797);
		g.fillRect(leftX + 1, posy, this.loadProgress * this.loadBar.getWidth() / 100
				- 1, this.loadBar.getHeight());
		g.drawImage(this.loadBar, centerX, posy,
				Graphics.TOP | Graphics.HCENTER);
		 gfx.drawShadowText(g, this.loadProgress + "%", centerX, posy + 30, Graphics.TOP
				| Graphics.HCENTER, 0x00ff00, 0, false);
	}

	/**
	 * Order matters: previousState is recorded and the old assets freed before the new state
	 * loads, and menuIndex is clamped against whichever menuItems the new state set.
	 */
	public void setState(int next) {
		this.stateTime = 0;
		this.previousState = this.state;
		this.releaseState(this.previousState);
		this.state = next;
		this.loadState(this.state);
		if (this.menuItems != null) {
			if (this.menuIndex >= this.menuItems.length) {
				this.menuIndex = this.menuItems.length - 1;
			} else if (this.menuIndex < 0) {
				this.menuIndex = 0;
			}
		}

	}

	public void releaseState(int previous) {
		switch (previous) {
		case 0:
			this.publisherLogo = null;

			this.studioLogo = null;
			break;
		case 1:
			for (int i = 0; i < this.chapterImages.length; ++i) {
				this.chapterImages[i] = null;
			}
			break;
		case 2:
			this.menuBackground = null;
			this.titleBottom = null;
			this.titleTop = null;
			this.savedMenuIndex = this.menuIndex;
		}

	}

	/**
	 * Music is chosen first: in a level, stage 30 plays 0, stages 26 and 27 play 5, even stages
	 * play 3 and odd stages play 4 (stage 7 plays 4). The pause menu plays 1 and every other state
	 * plays 0. The input reset at the end drops keys held over from the previous state.
	 */
	public void loadState(int next) {
		if (next == 4) {
			if (this.world.stage != 26 && this.world.stage != 27) {
				if (this.world.stage == 30) {
					this.playSound(0, -1);
				} else if (this.world.stage % 2 == 0) {
					this.playSound(3, -1);
				} else {
					this.playSound(4, -1);
				}
			} else {
				this.playSound(5, -1);
			}
		} else if (next == 13) {
			this.playSound(1, -1);
		} else {
			this.playSound(0, -1);
		}

		switch (next) {
		case 0: //这里是初始状态的图片
			if (this.studioLogo == null) {
				this.studioLogo = this.gfx.loadImage("wydLogo.png");
			}

			if (this.publisherLogo == null) {
				this.publisherLogo = this.gfx.loadImage("adoLogo.png");
			}
			break;
		case 1:
			for (int i = 0; i < this.chapterImages.length; ++i) {
				this.chapterImages[i] = this.gfx.loadImage("CG" + i + ".png");
			}
			this.drawStoryPage();
			break;
		case 2:
			if (this.menuBackground == null) {
				this.menuBackground = this.gfx.loadImage("menu.png");
			}
			if (this.titleTop == null) {
				this.titleTop = this.gfx.loadImage("title0.png");
			}

			if (this.titleBottom == null) {
				this.titleBottom = this.gfx.loadImage("title1.png");
			}

			// A new Animator is built on each entry to the title.
			this.animation = new Animator(this.world.getAni("mainMenu"));
			this.menuItems = TextConstants.startMenuItems;
			this.menuAnimIds = MenuConstants.startMenuAnimIds;
			this.hasSave = RecordStoreUtil.recordExists("GTZX_GAME");
			this.menuIndex = this.savedMenuIndex;
			break;
		case 3:
			this.loadProgress = 0;
			this.textBox.beginTypewriter();
			break;
		case 4:
			this.world.flash.reset();
			break;
		case 9:
		case 10: {
			int w = 215;
			int h = 275;
			String help = next == 9
					? "游戏帮助&附魔：游戏中可以获得镶在武器上的特殊魔法，每次附魔需要消耗500金钱，附魔需要武器有空插槽。武器通过打怪可以升级，升级的时候获得附魔空插槽。附魔技能的获得各式各样，需要达到相应条件才能获得。&&开启与进入关卡：需要向黛西接受主线任务才能开启相关的区域，接受任务后在安全区域的传送装置进行传送。&&操作提示：使用数字键4/6或导航键左/右移动主角。按确定键/左软键/数字键5进行普通攻击,数字键9使用魔法攻击。攻击时候按后退，主角可以向后闪避。数字键2或者导航键上可以使主角向上跳跃。按两次数字键2或者导航键上可以使主角进行二段跳。"
					: "游戏关于&游戏名称：钢铁之心&客服热线：400-0000000或13800000000&客服邮箱：service@game-studio.example&版本: 1.0.0";
			// Pages are split on '&'; the scroll bar range is then set from the laid-out text's
			// total height against the 275-pixel view.
			this.textBox.configureScrolling(help, (240 - w) / 2, (320 - h) / 2, w - 10, h, 2, 0, '&', null, 0, -1);
			int margin[] = { 0, 5, 0, 5 };
			this.scrollBar.setBounds(230, 5, 5, 310, margin,
					1991251);
			this.scrollBar.setValue(h, this.textBox.totalHeight(), h);
			break;
		}
		case 11:
			this.menuItems = TextConstants.soundToggleItems;
			if (this.musicOn) {
				this.menuIndex = 0;
			} else {
				this.menuIndex = 1;
			}
			break;
		case 12: //是否开启音乐
			// Flags 4 marks this as the music prompt for updateDialog().
			this.dialog.open("是否开启音乐", 60, 120, 120, 80, 1, 4);
			break;
		case 15:
			if (this.checker == null) {
				this.checker = new MessageService(this);
			}
			this.checker.dispose();
			break;
		}

		this.input.reset();
	}

	/**
	 * Only stops the loop; run() does the destroy and notify after its current frame.
	 */
	public void quit() {
		this.running = false;
	}

	@Override
	protected void showNotify() {
		// Resets the scene's frame timers so time spent hidden does not count as one long step.
		this.world.lastTime = (this.world.currentTime = 0);
		this.playSound(this.sound.soundId, -1);
		this.resumeGame();
	}

	@Override
	public void hideNotify() {
		this.input.reset();
		gfx.printDebug("hideNotify", 0);
		// A hidden level is parked in the pause menu at its state 4, and the play clock stops.
		if (this.state == 4) {
			this.setState(13);
			this.pauseMenu.setState(4);
		}
		this.stopSound();
		this.pauseGame();
	}

	/**
	 * Records the touch point and then acts on it.
	 */
	@Override
	public void pointerPressed(int x, int y) {
		this.pointerX = this.lastPointerX = x;
		this.pointerY = this.lastPointerY = y;
		// Touch is turned into key presses. An open dialog takes priority, then the pause menu,
		// then the level.
		if (this.dialog.visible) {
			this.dialog.handleTouch(x, y);
		} else if (this.state == 13) {
			this.pauseMenu.onPointer(x, y);
		} else if (this.state == 4) {
			this.world.onPointer(x, y);
		} else {
			switch (this.state) {
			case 1:
				if (!this.hitSkip(x, y)) {
					this.keyPressed(5);
				}
				break;
			case 2: {
				if (!this.introDone) {
					this.keyPressed(5);
				} else {
					// Three zones in a band 30 pixels high around y = 285: x up to 70 sends raw
					// key 3, x from 170 sends key 4, and the middle sends key 5.
					int threshold = 70;
					if (GameDrawer.pointInRect(0, 320 - this.menuOffset - 15, threshold, 320 - this.menuOffset + 15, x, y)) {
						this.keyPressed(3);
					} else if (GameDrawer.pointInRect(threshold + 100, 320 - this.menuOffset - 15, 240, 320 - this.menuOffset + 15, x, y)) {
						this.keyPressed(4);
					} else if (GameDrawer.pointInRect(threshold, 320 - this.menuOffset - 15, threshold + 100, 320 - this.menuOffset + 15, x, y)) {
						this.keyPressed(5);
					}
				}
				break;
			}
			case 9:
			case 10:
				this.scrollBar.handlePointer(x, y);
				this.hitSkip(x, y);
				break;
			case 11:
				this.hitSkip(x, y);
				int localX = x - Math.max(32, 0);
				int localY = y - Math.max(50, 0);
				int hit = -1;
				// Tapping the selected row confirms with key 5; tapping the other row sends key 2
				// to move to it. For example, y = 164 gives local y 114, which is row 1.
				for (int i = 0; i < 2; ++i) {
					if (GameDrawer.pointInRect(26, 90 + i * 19, 123, 90 + (i + 1) * 19, localX, localY)) {
						hit = i;
						break;
					}
				}
				if (hit >= 0) {
					if (hit == this.menuIndex) {
						this.keyPressed(5);
					} else {
						this.keyPressed(2);
					}
				}
			}
		}

	}

	public void pointerReleased(int x, int y) {
		this.pointerX = this.pointerY = -1;
		this.input.reset();
	}

	/**
	 * Bottom-right touch area for the skip/back label; sends raw key 7 and returns true so the
	 * caller does not also treat the touch as a confirm.
	 */
	public boolean hitSkip(int x, int y) {
		if (x > 210 && x < 230 && y > 295) {
			this.keyPressed(7);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void keyPressed(int key) {
		if (this.inputLocked) {
			return;
		}

		this.lastKey = key;
		// The raw key code is converted to a game-key bit mask before the cheat check and the
		// press are recorded.
		int gameKey = this.input.keyMask(key);
		this.checkCheat(gameKey);
		this.pressKey(gameKey);
	}

	public void pressKey(int gameKey) {
		// heldKeys holds the bits of all keys held now. Each change is queued as a full snapshot.
		this.input.heldKeys |= gameKey; //进行按位或操作；
		this.input.enqueue(this.input.heldKeys);//将按键情况入列。
	}

	public void keyReleased(int key) {
		if (this.inputLocked) {
			return;
		}

		this.releaseKey(this.input.keyMask(key));
	}

	public void releaseKey(int gameKey) {
		// Clears only the released bits and queues the new snapshot.
		this.input.heldKeys &= ~gameKey;
		this.input.enqueue(this.input.heldKeys);
	}

	/**
	 * Returns false only while a dialog is open without a choice. Flags 4 is the music prompt,
	 * where choice 1 means music off and then the title. Flags 5 is the overwrite prompt, where
	 * choice 2 zeroes lives and restarts the story. Any other dialog passes its choice to the
	 * scene.
	 */
	public boolean updateDialog() {
		if (this.dialog.visible) {
			int choice = this.dialog.pollChoice();
			if (choice < 0) {
				return false;
			}

			if (dialog.flags == 4) {
				if (choice == 1) {
					this.musicOn = false;
				} else {
					this.musicOn = true;
				}

				this.setState(2);
			} else if (dialog.flags == 5) {
				if (choice == 2) {
					if (this.world.player != null) {
						this.world.player.lives = 0;
					}

					this.introStep = 0;
					this.setState(1);
				}
			} else {
				this.world.onSceneKey(choice);
			}
		}

		return true;
	}

	/**
	 * Wraps at both ends: with 6 items, moving up from 0 gives 5 and moving down from 5 gives 0.
	 * If both directions are pressed in one frame, up wins.
	 */
	public void moveMenuCursor(boolean horizontalToggle, boolean verticalToggle, int count) {
		int upMask = 0;
		int downMask = 0;
		if (horizontalToggle) {
			upMask |= 4;
			downMask |= 8;
		}

		if (verticalToggle) {
			upMask |= 1;
			downMask |= 2;
		}

		if (this.input.isPressed(upMask)) {
			--this.menuIndex;
			if (this.menuIndex < 0) {
				this.menuIndex = count - 1;
			}
		} else if (this.input.isPressed(downMask)) {
			++this.menuIndex;
			if (this.menuIndex >= count) {
				this.menuIndex = 0;
			}
		}

	}

	public void playSound(int soundId, int loops) {
		this.sound.play(soundId, loops, this);
	}

	public void stopSound() {
		this.sound.stop(this);
	}

	/**
	 * Only on the title screen: each matching mask advances the index, and any other key resets it
	 * to 0. Completing all seven toggles cheat mode on or off.
	 */
	public void checkCheat(int code) {
		if (this.state == 2) {
			if (code == this.cheatCode[this.cheatIndex]) {
				this.cheatTimer = 0;
				this.cheatIndex++;
				if (this.cheatIndex == this.cheatCode.length) {
					this.cheatEnabled = !this.cheatEnabled;
					this.cheatIndex = 0;
					System.out.println("cheat " + this.cheatEnabled);
				}
			} else {
				this.cheatIndex = 0;
			}
		}
	}
	
	//校验
	 
	MessageService checker;
	
	
	/**
	 * Runs on the frame thread in place of painting while in state 15. If send() returns true, the
	 * game is marked activated, the pay record is saved and the previous state resumes; otherwise
	 * the actor states are saved and the title is shown.
	 */
	public void checkActivation() {
		if (this.checker == null) {
			this.checker = new MessageService(this);
			this.checker.dispose();
		}
		if (this.checker.send("激活游戏", 4)) { //同意
			this.activated = true;
			this.world.saveRecord("GTZX_PAY");
			this.setState(this.previousState);
		} else {
			this.world.saveActorStates();
			this.setState(2);
		}
	}
}
