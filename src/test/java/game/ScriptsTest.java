package game;

import static game.Emu.*;
import static game.Play.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/** The NPC scripts (tools/DataGen.java script()): 薇薇 3, 黛西 1, 戈登 2, 达库拉 4. */
public class ScriptsTest {
	static final int NAME_BOX = 0x604020;

	@After
	public void tearDown() {
		stop();
	}

	/** Setup: the hero taken to a level and point, as a level exit takes it. */
	static void goTo(Object w, int stage, int x) {
		onEventThread(() -> {
			setField(w, "nextScene", stage);
			setField(w, "targetX", x << 8);
			setField(w, "targetY", 351 << 8);
			setField(w, "exiting", true);
		});
		waitUntil(() -> state() == 4 && intField(w, "stage") == stage, 15000);
	}

	static Object at(int stage, int x) {
		Object w = newGame();
		goTo(w, stage, x);
		return w;
	}

	/** Confirms until done, giving each press time to act (an extra press could answer a choice). */
	static void fireUntil(BooleanSupplier done) {
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			key(FIRE);
			long end = System.currentTimeMillis() + 400;
			while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
				sleep(10);
			}
		}
		assertTrue(done.getAsBoolean());
	}

	static boolean ended(Object w) {
		return intField(w, "scriptRunner.scriptIndex") == -1 && field(w, "dialogData") == null;
	}

	static boolean asking(Object w) {
		return field(w, "scriptRunner.currentChoices") != null;
	}

	static int dialog(Object w) {
		waitUntil(() -> field(w, "dialogData") != null, 5000);
		return intField(w, "dialogData.id");
	}

	static int prop(Object w, int id) {
		return ((int[]) field(w, "player.properties"))[id];
	}

	static void setProp(Object w, int id, int value) {
		((int[]) field(w, "player.properties"))[id] = value;
	}

	/** The dialog's name box and portraits: head i is drawn in DataGen's hue(i + 10). */
	static void waitPixel(int x, int yFromBox, int rgb, Object w) {
		waitUntil(() -> pixel(screen(), x, 320 - intField(w, "dialogHeight") - yFromBox) == rgb, 3000);
	}

	static int head(int i) {
		return Color.HSBtoRGB((i + 10) * 0.618f % 1f, 0.7f, 0.95f) & 0xFFFFFF;
	}

	@Test
	public void talkTypesEachPageWithItsSpeakerAndTheScriptGoesOn() {
		Object w = newGame();
		press(RIGHT);
		assertEquals(30, dialog(w)); // 薇薇 stops the hero by herself
		release(RIGHT);
		assertFalse((Boolean) field(w, "player.walking"));
		assertEquals(-1, intField(w, "scriptRunner.pendingScript"));
		// the typewriter reaches the page's last line (the wrap follows the system font), then stops
		int lines = ((Object[]) field(((Object[]) field(w, "dialogData.options"))[0], "lines")).length;
		waitUntil(() -> !(Boolean) field(w, "dialogActive"), 15000);
		assertEquals(Math.min(3, lines) - 1, intField(w, "dialogLine"));
		waitPixel(4, 40, head(0), w); // her portrait on the left
		waitPixel(163, 31, NAME_BOX, w); // the name box on the right
		key(FIRE); // her next page, typing
		assertEquals(1, intField(w, "dialogSeq"));
		assertTrue((Boolean) field(w, "dialogActive"));
		key(FIRE); // finishes it at once
		assertFalse((Boolean) field(w, "dialogActive"));
		key(FIRE); // ends; the action line sets the hero down past her
		waitUntil(() -> ended(w), 3000);
		assertEquals(240, intField(w, "player.posX") >> 8);
	}

	@Test
	public void choiceSelectsWithUpDownAndAFlaggedAnswerIsNotAskedAgain() {
		Object w = at(30, 300); // at 戈登
		key(FIRE);
		assertEquals(20, dialog(w));
		fireUntil(() -> asking(w));
		assertEquals("帮我消灭怪物吗？", field(w, "scriptRunner.currentText"));
		waitUntil(() -> pixel(screen(), 22, 274) == 0x019257, 3000);
		key(DOWN);
		assertEquals(1, intField(w, "scriptRunner.choiceIndex"));
		waitUntil(() -> pixel(screen(), 22, 294) == 0x019257, 3000);
		key(FIRE); // 拒绝: the script ends
		waitUntil(() -> ended(w), 3000);
		assertEquals(0, intField(w, "player.questCount"));
		key(FIRE);
		fireUntil(() -> asking(w));
		assertEquals(0, intField(w, "scriptRunner.choiceIndex"));
		key(DOWN);
		key(UP);
		key(FIRE); // 接受: the quest, then the next dialog
		assertEquals(21, dialog(w));
		assertEquals(1, intField(w, "player.questCount"));
		assertTrue(((Hashtable<?, ?>) field(w, "player.answeredChoices")).containsKey("2-1"));
		fireUntil(() -> ended(w));
		// giving it up (a remove line) puts the offer back
		key(FIRE);
		assertEquals(22, dialog(w));
		fireUntil(() -> asking(w));
		key(FIRE); // 放弃任务
		assertEquals(23, dialog(w));
		assertEquals(0, intField(w, "player.questCount"));
		fireUntil(() -> ended(w));
		// the answered offer is not asked again: the quest is taken at once
		key(FIRE);
		assertEquals(21, dialog(w));
		assertEquals(1, intField(w, "player.questCount"));
		fireUntil(() -> ended(w));
	}

	@Test
	public void questIsGivenLoggedAdvancedByKillsAndHandedInForItsRewards() {
		Object w = at(30, 300);
		waitUntil(() -> bubble(w, 3, 0xFFFF00), 3000); // 戈登 has a quest to give
		key(FIRE);
		fireUntil(() -> asking(w));
		key(FIRE);
		assertEquals(21, dialog(w));
		fireUntil(() -> ended(w));
		Object quest = ((Object[]) field(w, "player.quests"))[0];
		assertEquals(2, intField(quest, "id"));
		assertEquals(1, intField(quest, "state"));
		waitUntil(() -> intField(actor(w, 3), "bubbleState") == 1, 3000);
		// the pause menu's quest tab lists it
		key(MENU);
		waitState(13);
		key(LEFT);
		assertEquals(5, intField(canvas(), "pauseMenu.state"));
		assertEquals(Arrays.asList(quest), field(canvas(), "pauseMenu.itemList.items"));
		assertEquals("清除怪物(未完成)", field(quest, "label"));
		key(BACK);
		waitState(4);
		// two monsters down already; the hero fells the third in the forest
		((int[]) field(quest, "progress"))[0] = 2;
		goTo(w, 31, 480);
		fireUntil(() -> intField(quest, "state") == 2);
		assertEquals(3, ((int[]) field(quest, "progress"))[0]);
		goTo(w, 30, 300);
		waitUntil(() -> bubble(w, 3, 0x00FF00), 3000); // ready to hand in
		int exp = prop(w, 10);
		int money = prop(w, 14);
		key(FIRE);
		assertEquals(24, dialog(w));
		assertEquals(3, intField(quest, "state"));
		assertEquals(exp + 50, prop(w, 10));
		assertEquals(money + 100, prop(w, 14));
		Vector<?> jumps = (Vector<?>) field(w, "jumpText.items");
		assertEquals("完成任务：", field(jumps.get(0), "text"));
		assertEquals("清除怪物", field(jumps.get(1), "text"));
		fireUntil(() -> ended(w));
		assertEquals(-1, intField(actor(w, 3), "bubbleState"));
	}

	/** The NPC's bubble state and the bubble's colour above it on the screen. */
	static boolean bubble(Object w, int npc, int rgb) {
		Object a = actor(w, npc);
		int x = (intField(a, "posX") >> 8) - intField(w, "camera.scrollX");
		int y = (intField(a, "posY") >> 8) - intField(w, "camera.scrollY");
		return intField(a, "bubbleState") == (rgb == 0xFFFF00 ? 0 : 2) && pixel(screen(), x, y - 66) == rgb;
	}

	/** At 黛西: her quest taken, then her offer of the shop taken. */
	static Object toShop() {
		Object w = at(30, 220);
		key(FIRE);
		assertEquals(10, dialog(w));
		fireUntil(() -> intField(w, "player.questCount") == 1);
		assertEquals(11, dialog(w));
		fireUntil(() -> ended(w));
		key(FIRE);
		assertEquals(12, dialog(w));
		fireUntil(() -> asking(w));
		key(FIRE); // 打开商店
		waitState(13);
		return w;
	}

	@Test
	public void shopOpensAndTheScriptGoesOnWhenItCloses() {
		toShop();
		assertEquals(6, intField(canvas(), "pauseMenu.state"));
		key(BACK);
		waitState(4);
		assertTrue((Boolean) field(canvas(), "dialog.visible"));
		assertEquals("是否存档", field(canvas(), "dialog.text"));
	}

	static int savedStage(Object w) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(records("GTZX_GAME")[0]));
		for (int i = in.readInt() * 2; i > 0; i--) {
			in.readUTF();
		}
		in.skipBytes(((Object[]) field(w, "charms")).length);
		return in.readInt();
	}

	@Test
	public void savePromptYesRefillsAndSavesNoDoesNot() throws IOException {
		Object w = toShop();
		key(BACK);
		waitUntil(() -> (Boolean) field(canvas(), "dialog.visible"), 3000);
		setProp(w, 0, 100);
		setProp(w, 2, 0);
		key(FIRE); // 否
		waitUntil(() -> ended(w), 3000);
		assertEquals(100, prop(w, 0));
		assertEquals(25, savedStage(w)); // still the new game's save
		key(FIRE);
		fireUntil(() -> asking(w));
		key(FIRE);
		waitState(13);
		key(BACK);
		waitUntil(() -> (Boolean) field(canvas(), "dialog.visible"), 3000);
		key(DOWN);
		key(FIRE); // 是
		waitUntil(() -> ended(w), 3000);
		assertEquals(prop(w, 1), prop(w, 0));
		assertEquals(prop(w, 3), prop(w, 2));
		assertEquals(30, savedStage(w));
		assertFalse((Boolean) field(canvas(), "dialog.visible"));
	}

	@Test
	public void teleportTakesTheHeroToTheLevelAndPointItNames() {
		Object w = at(31, 180); // at 达库拉
		key(FIRE);
		assertEquals(40, dialog(w));
		// the first page has no speaker: no name box
		waitUntil(() -> !(Boolean) field(w, "dialogActive"), 5000);
		sleep(200);
		int dh = intField(w, "dialogHeight");
		assertNotEquals(NAME_BOX, pixel(screen(), 3, 320 - dh - 31));
		key(FIRE);
		waitPixel(236, 40, head(1), w); // his portrait on the right
		waitPixel(3, 31, NAME_BOX, w); // the name box on the left
		fireUntil(() -> asking(w));
		key(FIRE); // 回小镇
		waitUntil(() -> state() == 4 && intField(w, "stage") == 30, 15000);
		assertEquals(160, intField(w, "player.posX") >> 8);
	}

	@Test
	public void videoLineAfterTheHandInRefillsTheHero() {
		Object w = at(30, 220); // at 黛西
		key(FIRE);
		fireUntil(() -> ended(w) && intField(w, "player.questCount") == 1);
		// the boss is beaten; the hero is worn out
		Object quest = ((Object[]) field(w, "player.quests"))[0];
		call(quest, "setState", (byte) 2);
		setProp(w, 0, 100);
		setProp(w, 2, 0);
		key(FIRE);
		assertEquals(13, dialog(w)); // the video line comes after the dialog
		assertEquals(100, prop(w, 0));
		fireUntil(() -> ended(w));
		assertEquals(prop(w, 1), prop(w, 0));
		assertEquals(prop(w, 3), prop(w, 2));
		assertTrue((Boolean) field(w, "player.slotsSwapped"));
	}

	static Object wrap(Object w, String text) throws ReflectiveOperationException {
		Object rich = gameClass("util.script.RichText").getConstructor(String.class, gameClass("game.GameScene"))
				.newInstance(text, w);
		return call(field(w, "host.gfx"), "wrapTextArray", rich, Font.getFont(0, 0, 8), 228, 0, w);
	}

	@Test(timeout = 60000)
	public void longTextTurnsPagesOfThreeLinesAndEveryLineIsTyped() throws ReflectiveOperationException {
		Object w = newGame();
		// a bracket pair that holds no tag is plain text
		assertEquals("[森]", field(((Object[]) wrap(w, "[森]"))[0], "text"));
		// 薇薇's first page holds five lines, the last of one character; her second page is empty
		Object row = ((Object[]) wrap(w, String.join("", Collections.nCopies(60, "森"))))[0];
		int perLine = ((String) field(row, "text")).length();
		Object[] lines = (Object[]) wrap(w, String.join("", Collections.nCopies(perLine * 4 + 1, "森")));
		Hashtable<?, ?> dialogs = (Hashtable<?, ?>) field(gameClass("util.script.ScriptEngine"), "dialogs");
		Object[] pages = (Object[]) field(dialogs.get("30"), "options");
		assertEquals(5, lines.length);
		setField(pages[0], "lines", lines);
		setField(pages[1], "lines", wrap(w, ""));
		press(RIGHT);
		dialog(w);
		release(RIGHT);
		assertEquals(2, intField(w, "dialogPages"));
		waitUntil(() -> !(Boolean) field(w, "dialogActive"), 10000);
		assertEquals(2, intField(w, "dialogLine"));
		key(FIRE);
		assertEquals(1, intField(w, "dialogIndex"));
		waitUntil(() -> !(Boolean) field(w, "dialogActive"), 10000);
		assertEquals(1, intField(w, "dialogLine"));
		assertEquals("森", field(lines[4], "text"));
		key(FIRE); // the empty page types nothing and stops
		assertEquals(1, intField(w, "dialogSeq"));
		waitUntil(() -> !(Boolean) field(w, "dialogActive"), 3000);
		key(FIRE);
		waitUntil(() -> ended(w), 3000);
	}
}
