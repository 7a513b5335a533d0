/*
 * Drives the pause menu of the running game through the emulator helpers: each test starts with
 * newGame, changes hero data through reflection, sends keys and taps, then checks menu fields,
 * hero properties and screen pixels. The static helpers at the end read the menu's tab, selected
 * row and text box, walk the cursor to a labelled row, add items to the hero's bags and count
 * pixels of one colour. tearDown calls stop after every test.
 */
package game;

import static game.Emu.*;
import static game.Play.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The pause menu (canvas state 13): its tabs, the item actions and the shop. */
public class PauseMenuTest {
	/**
	 * Values of pauseMenu.state for the six tabs; screens opened from them use other values, which
	 * the tests check directly: 6 for the shop, 10 for help, 11 for sound, 12 for statistics.
	 */
	static final int STATS = 0, WEAPONS = 1, ITEMS = 2, CHARMS = 3, SYSTEM = 4, QUESTS = 5;

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void menuKeyOrTapPausesTheLevelAndBackResumesItWithoutCountingThePause() {
		Object world = newGame();
		int x = intField(world, "player.posX");
		// pausedTotal accumulates, so only the difference from this starting value counts for this
		// pause.
		long before = (Long) field(canvas(), "pausedTotal");
		// The three timestamps bound the pause: it must last at least from menu shown to back
		// pressed, and at most the whole time since start.
		long start = System.currentTimeMillis();
		key(MENU);
		long menuShown = System.currentTimeMillis();
		assertEquals(13, state());
		assertEquals(STATS, tab());
		assertEquals(1, intField(canvas(), "sound.soundId"));
		key(RIGHT);
		assertEquals(WEAPONS, tab());
		key(LEFT);
		key(LEFT);
		// LEFT from WEAPONS goes to STATS, and LEFT again wraps round to QUESTS (1, 0, 5).
		assertEquals(QUESTS, tab());
		tap(114, 80); // the third tab
		assertEquals(ITEMS, tab());
		tap(45, 75); // the left arrow
		assertEquals(WEAPONS, tab());
		long backPressed = System.currentTimeMillis();
		key(BACK);
		long paused = (Long) field(canvas(), "pausedTotal") - before;
		assertTrue(paused + " ms", paused >= backPressed - menuShown && paused <= System.currentTimeMillis() - start);
		assertEquals(4, state());
		// An unchanged posX shows that the level did not advance while the menu was open.
		assertEquals(x, intField(world, "player.posX"));
		tap(10, 312); // "菜单"
		assertEquals(13, state());
	}

	@Test
	public void statsTabShowsTheHerosBars() {
		Object world = newGame();
		onEventThread(() -> props(world)[0] = 175); // hurt: 175 of 350
		key(MENU);
		int[] s = screen();
		// Both bars are 70 pixels wide in one row: HP 175 of 350 fills half, 35 red pixels, while
		// 70 blue pixels mean a full MP bar.
		assertEquals(35, count(s, 72, 126, 70, 1, 0xE02020));
		assertEquals(70, count(s, 72, 140, 70, 1, 0x2040E0));
	}

	@Test
	public void weaponsTabEquipsUnequipsAndDiscardsWithAStatPreview() {
		Object world = newGame();
		Object sword = give(world, 16, 1);
		give(world, 19, 1);
		key(MENU);
		key(RIGHT);
		// unarmed: the highlighted sword previews attack 40 against 10, in green
		assertEquals(40, ((int[]) field(menu(), "previewHero.properties"))[5]);
		assertTrue(count(screen(), 80, 100, 140, 35, 0x40FF40) > 0);
		key(FIRE);
		choose("装备");
		assertSame(sword, field(world, "player.equippedWeapon"));
		assertEquals(40, props(world)[5]);
		// Once the sword is equipped the preview equals the current stats, so no green gain is
		// drawn.
		assertEquals(0, count(screen(), 80, 100, 140, 35, 0x40FF40));
		key(BACK);
		assertTrue("weapon level on the HUD", count(screen(), 62, 35, 10, 10, 0xFFFFFF) > 0);
		key(MENU);
		key(RIGHT);
		key(FIRE);
		// An equipped weapon offers only two options, back and unequip.
		assertEquals("[返回, 卸下]", String.valueOf(field(menu(), "itemList.items")));
		choose("卸下");
		assertNull(field(world, "player.equippedWeapon"));
		assertEquals(10, props(world)[5]);
		key(DOWN);
		key(FIRE);
		choose("丢弃");
		assertEquals("确定丢弃", field(menu(), "dialog.text"));
		// The confirm dialog lists 否 first, so DOWN selects 是; a bare FIRE, as in the potion test,
		// answers no.
		key(DOWN); // 是
		key(FIRE);
		// Discarding one of the two weapons leaves one in gearItems.
		assertEquals(1, gear(world).size());
		key(BACK);
		// With no weapon equipped, the white weapon level on the HUD is gone.
		assertEquals(0, count(screen(), 62, 35, 10, 10, 0xFFFFFF));
	}

	@Test
	public void enchantingSetsTheCharmForMoneyIntoAFreeSlot() {
		Object world = newGame();
		Object sword = give(world, 16, 1);
		onEventThread(() -> {
			((int[]) field(sword, "stats"))[4] = 2; // one slot
			props(world)[14] = 600;
		});
		key(MENU);
		key(RIGHT);
		key(FIRE);
		choose("附魔");
		assertEquals(CHARMS, tab());
		assertEquals(5, ((Vector<?>) field(menu(), "itemList.items")).size());
		choose("初级暴击");
		assertEquals("附魔成功", field(menu(), "dialog.text"));
		// 600 down to 100 makes the charm cost 500, so the later try with 100 left and a free slot
		// ends in 金钱不足.
		assertEquals(100, props(world)[14]);
		assertEquals("初级暴击", field(((Vector<?>) field(sword, "enchants")).elementAt(0), "name"));
		assertTrue(((String) field(sword, "description")).contains("附魔  初级暴击"));
		// FIRE closes the result dialog and returns to WEAPONS; the next FIRE reopens the sword's
		// options.
		key(FIRE);
		assertEquals(WEAPONS, tab());
		key(FIRE);
		choose("附魔");
		key(FIRE);
		assertEquals("附魔插槽不足", field(menu(), "dialog.text"));
		key(FIRE);
		onEventThread(() -> ((int[]) field(sword, "stats"))[4] = 3);
		key(FIRE);
		choose("附魔");
		key(FIRE);
		assertEquals("金钱不足", field(menu(), "dialog.text"));
		assertEquals(1, ((Vector<?>) field(sword, "enchants")).size());
	}

	@Test
	public void anEquippedCharmTakesEffect() {
		Object world = newGame();
		Object sword = give(world, 16, 1);
		onEventThread(() -> {
			((int[]) field(sword, "stats"))[4] = 2;
			props(world)[14] = 500;
		});
		key(MENU);
		key(RIGHT);
		key(FIRE);
		choose("附魔");
		choose("初级抵抗"); // defence +20%
		// The first FIRE closes the enchant result, the second reopens the sword's options so it
		// can be equipped.
		key(FIRE);
		key(FIRE);
		choose("装备");
		key(BACK);
		int hp = props(world)[0];
		int defence = props(world)[7];
		setField(world, "player.posX", 848 << 8); // onto the spikes (value 30)
		waitUntil(() -> props(world)[0] < hp, 5000);
		// Damage is the spike value minus defence raised by 20% with integer division: with
		// defence 10 that is 10 + 2 = 12, so 30 - 12 = 18 HP lost.
		assertEquals(30 - (defence + defence * 20 / 100), hp - props(world)[0]);
	}

	@Test
	public void itemsTabUsesAPotionAndDiscardsAfterTheConfirm() {
		Object world = newGame();
		Object potion = give(world, 7, 3);
		onEventThread(() -> props(world)[0] = 100);
		key(MENU);
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		choose("使用");
		// HP 100 plus the potion gives 300, under the 350 maximum, and one of the three potions is
		// used.
		assertEquals(300, props(world)[0]);
		assertEquals(2, intField(potion, "count"));
		assertEquals(ITEMS, tab());
		key(FIRE);
		choose("丢弃");
		assertEquals("确定丢弃", field(menu(), "dialog.text"));
		key(FIRE); // 否
		assertEquals(2, intField(potion, "count"));
		key(FIRE);
		choose("丢弃");
		key(DOWN);
		// Confirming with 是 removes the whole stack of two, leaving the bag empty.
		key(FIRE);
		assertTrue(bag(world).isEmpty());
	}

	@Test
	public void enchantClearScrollStripsTheChosenWeapon() {
		Object world = newGame();
		Object sword = give(world, 16, 1);
		give(world, 19, 1);
		onEventThread(() -> ((Vector<Object>) field(sword, "enchants")).addElement(((Object[]) field(world, "charms"))[0]));
		// The charm was added straight into the vector, so the description is rebuilt to include
		// it.
		call(sword, "refreshDescription");
		give(world, 14, 1);
		key(MENU);
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		choose("使用");
		// Using the clear scroll jumps to WEAPONS to pick a target and keeps the other tabs locked
		// until it finishes.
		assertEquals(WEAPONS, tab());
		key(LEFT); // the tabs stay locked
		assertEquals(WEAPONS, tab());
		// DOWN selects the second weapon, which has no charm; the failure leaves the scroll in the
		// bag.
		key(DOWN);
		key(FIRE);
		assertEquals("武器无附魔", field(menu(), "dialog.text"));
		key(FIRE);
		assertEquals(1, bag(world).size());
		key(UP);
		key(FIRE);
		assertEquals("清除附魔成功", field(menu(), "dialog.text"));
		assertTrue(((Vector<?>) field(sword, "enchants")).isEmpty());
		assertFalse(((String) field(sword, "description")).contains("附魔  "));
		assertTrue(bag(world).isEmpty());
		key(FIRE);
		assertEquals(ITEMS, tab());
	}

	@Test
	public void returnToTownCardTakesTheHeroToTown() {
		Object world = newGame();
		give(world, 15, 1);
		key(MENU);
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		choose("使用");
		inLevel();
		// Stage 30 is the town reached by the return card, which is used up.
		assertEquals(30, intField(world, "stage"));
		assertTrue(bag(world).isEmpty());
		assertFalse((Boolean) field(canvas(), "paused"));
	}

	@Test
	public void charmAndQuestTabsListWhatTheHeroHas() {
		Object world = newGame();
		Object engine = field(world, "scriptRunner");
		call(field(world, "player"), "acceptQuest", call(engine, "questById", 2));
		call(field(world, "player"), "acceptQuest", call(engine, "questById", 1));
		call(call(engine, "questById", 1), "setState", (byte) 2); // done, to be handed in
		key(MENU);
		key(LEFT);
		key(LEFT);
		key(LEFT);
		assertEquals(CHARMS, tab());
		Vector<?> charms = (Vector<?>) field(menu(), "itemList.items");
		// The charm tab lists all 22 charms, of which a new game has 5 unlocked; locked ones show
		// their unlock condition.
		assertEquals(22, charms.size());
		int unlocked = 0;
		for (Object charm : charms) {
			unlocked += (Boolean) field(charm, "unlocked") ? 1 : 0;
		}
		assertEquals(5, unlocked);
		assertTrue(text().contains("获得条件"));
		key(RIGHT);
		key(RIGHT);
		assertEquals(QUESTS, tab());
		// Quests are listed in acceptance order, so quest 2 comes first, with its state in the
		// label.
		assertEquals("清除怪物(未完成)", field(selected(), "label"));
		assertTrue(text().contains("消灭森林里的3只怪物。"));
		key(DOWN);
		assertEquals("讨伐魔王(未提交)", field(selected(), "label"));
		assertTrue(text().contains("打倒森林深处的魔王。"));
	}

	@Test
	public void systemTabShowsStatsSetsSoundHelpsContinuesAndQuits() {
		Object world = newGame();
		onEventThread(() -> props(world)[14] = 321);
		key(MENU);
		key(LEFT);
		key(LEFT);
		assertEquals(SYSTEM, tab());
		choose("游戏统计资料");
		assertEquals(12, tab());
		assertTrue(text().contains("金钱  321"));
		key(BACK);
		choose("音效设置");
		assertEquals(11, tab());
		choose("开启音乐");
		assertTrue((Boolean) field(canvas(), "musicOn"));
		waitUntil(() -> intField(canvas(), "sound.progress") == 4, 5000); // the music started
		choose("音效设置");
		choose("关闭音乐");
		assertFalse((Boolean) field(canvas(), "musicOn"));
		// Turning music off clears SoundPlayer.player rather than only muting it.
		assertNull(field(gameClass("util.sound.SoundPlayer"), "player"));
		choose("帮助");
		assertEquals(10, tab());
		key(BACK);
		choose("继续游戏");
		assertEquals(4, state());
		key(MENU);
		key(LEFT);
		key(LEFT);
		choose("返回主菜单");
		assertEquals("确定返回", field(menu(), "dialog.text"));
		key(FIRE); // 否
		assertEquals(13, state());
		choose("返回主菜单");
		key(DOWN);
		key(FIRE);
		waitState(2);
		assertFalse((Boolean) field(canvas(), "paused"));
	}

	@Test
	public void shopBuysUpToNinetyNineAndSellsAtTheDiscount() {
		Object world = newGame();
		// Enters stage 30 directly; 95 potions make a purchase of 10 hit the 99 cap.
		call(canvas(), "enterLevel", 30, 2);
		inLevel();
		Object potions = give(world, 7, 95);
		call(field(world, "player"), "acceptQuest", call(field(world, "scriptRunner"), "questById", 1));
		onEventThread(() -> {
			setField(world, "player.posX", 220 << 8); // at 黛西
			props(world)[14] = 1000;
		});
		for (int i = 0; i < 20 && state() != 13; i++) {
			key(FIRE); // talk, then pick 打开商店
		}
		assertEquals(6, tab());
		choose("真.复活药水");
		assertEquals("金钱不足", field(menu(), "dialog.text"));
		key(FIRE);
		choose("小血瓶");
		assertTrue((Boolean) field(menu(), "quantityMode"));
		key(LEFT);
		// LEFT at quantity 1 stays at 1, the lowest amount.
		assertEquals(1, intField(menu(), "quantity"));
		for (int i = 0; i < 9; i++) {
			key(RIGHT);
		}
		assertEquals(10, intField(menu(), "quantity"));
		key(FIRE);
		assertEquals("同类物品最多99个", field(menu(), "dialog.text"));
		assertEquals(99, intField(potions, "count"));
		// Only 4 potions fit under 99, so only 4 at 30 each are charged: 1000 - 120 = 880.
		assertEquals(1000 - 4 * 30, props(world)[14]);
		key(FIRE);
		key(RIGHT); // sell
		choose("小血瓶");
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		assertEquals(96, intField(potions, "count"));
		// Selling 3 at 24 each, below the buying price of 30, raises 880 by 72.
		assertEquals(880 + 3 * 24, props(world)[14]);
		choose("小血瓶");
		key(BACK); // the amount box closes without a sale
		assertEquals(96, intField(potions, "count"));
		key(BACK);
		assertEquals(4, state());
		// Leaving the shop returns to the level and the talking script continues to its save
		// question.
		assertEquals("是否存档", field(canvas(), "dialog.text")); // the script goes on
	}

	@Test
	public void hidingTheGameParksTheLevelInTheMenuAndStopsTheMusic() {
		newGame();
		Canvas game = canvas();
		Class<?> sound = gameClass("util.sound.SoundPlayer");
		setField(game, "musicOn", true);
		call(game, "playSound", 4, -1); // the level's music
		assertNotNull(field(sound, "player"));
		// Showing another screen hides the canvas; the finally block puts the canvas back even if
		// an assertion fails.
		Display.getDisplay(midlet()).setCurrent(new Form("来电"));
		try {
			waitUntil(() -> (Boolean) field(game, "paused"), 5000);
			assertEquals(13, intField(game, "state"));
			assertEquals(SYSTEM, intField(game, "pauseMenu.state"));
			assertNull(field(sound, "player"));
		} finally {
			Display.getDisplay(midlet()).setCurrent(game);
		}
		waitUntil(() -> !(Boolean) field(game, "paused"), 5000);
		// The music restarts when the canvas returns, while the menu stays open.
		assertNotNull(field(sound, "player"));
		assertEquals(13, state());
		choose("继续游戏");
		assertEquals(4, state());
	}

	static Object menu() {
		return field(canvas(), "pauseMenu");
	}

	static int tab() {
		return intField(menu(), "state");
	}

	static Object selected() {
		Vector<?> rows = (Vector<?>) field(menu(), "itemList.items");
		// The selected row's index is page plus cursor; past the end of the list there is no
		// selection.
		int i = intField(menu(), "itemList.page") + intField(menu(), "itemList.cursor");
		return i < rows.size() ? rows.elementAt(i) : null;
	}

	/** The menu's text box, its wrapped lines joined. */
	static String text() {
		return String.join("", (String[]) field(menu(), "textBox.lines"));
	}

	/** Moves up, then down the list to the row named label, then confirms it. */
	static void choose(String label) {
		// Climbs until the label is selected or the top row is reached, then walks down at most 25
		// rows; the assert fails if the label was never found.
		while (!label.equals(name(selected())) && intField(menu(), "itemList.page") + intField(menu(), "itemList.cursor") > 0) {
			key(UP);
		}
		for (int i = 0; i < 25 && !label.equals(name(selected())); i++) {
			key(DOWN);
		}
		assertEquals(label, name(selected()));
		key(FIRE);
	}

	static String name(Object row) {
		// Rows are either plain option strings or objects carrying a name field.
		return row instanceof String ? (String) row : (String) field(row, "name");
	}

	static int[] props(Object world) {
		return (int[]) field(world, "player.properties");
	}

	static Vector<?> gear(Object world) {
		return (Vector<?>) field(world, "player.gearItems");
	}

	static Vector<?> bag(Object world) {
		return (Vector<?>) field(world, "player.bagItems");
	}

	/** Puts a new item (id 16 up: a weapon) among the hero's things. */
	@SuppressWarnings("unchecked")
	static Object give(Object world, int id, int count) {
		Object[] item = new Object[1];
		// Creating the item and adding it happen in one event-thread task; ids from 16 go to
		// gearItems, lower ids to bagItems, and the one-element array carries the item out of the
		// lambda.
		onEventThread(() -> {
			try {
				item[0] = gameClass("game.item.Item").getMethod("create", int.class, int.class, world.getClass())
						.invoke(null, id, count, world);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			((Vector<Object>) (id >= 16 ? gear(world) : bag(world))).addElement(item[0]);
		});
		return item[0];
	}

	/**
	 * Counts exact RGB matches in the w by h rectangle whose top left is x0, y0.
	 */
	static int count(int[] screen, int x0, int y0, int w, int h, int rgb) {
		int n = 0;
		for (int x = x0; x < x0 + w; x++) {
			for (int y = y0; y < y0 + h; y++) {
				n += pixel(screen, x, y) == rgb ? 1 : 0;
			}
		}
		return n;
	}
}
