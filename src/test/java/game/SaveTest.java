/*
 * Checks the GTZX_GAME save record: what the save prompt and the ending write, what a new game
 * replaces, what returning to the title leaves alone, and what continue reads back. Each test
 * boots through Play's helpers, sets up state by writing fields through reflection, drives keys,
 * then restarts the emulator and checks what the record brought back. tearDown stops the emulator
 * after every test, so each one boots fresh.
 */
package game;

import static game.Emu.*;
import static game.Play.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class SaveTest {
	@After
	public void tearDown() {
		stop();
	}

	/** Takes the hero through a level exit to stage (setup: the exit's own job is tested elsewhere). */
	static Object travel(Object world, int stage) {
		// nextScene is set before exiting so that the exit already finds the target stage; the
		// wait needs both the new stage and state 4, and inLevel then waits for the hero to be
		// ready.
		setField(world, "nextScene", stage);
		setField(world, "exiting", true);
		waitUntil(() -> intField(world, "stage") == stage && state() == 4, 15000);
		return inLevel();
	}

	/** Stands the hero at an NPC and confirms until the script waits or ends. */
	static void talk(Object world, int npc) {
		setField(world, "player.posX", intField(actor(world, npc), "posX"));
		sleep(300);
		key(FIRE);
		// Stops after 30 presses, or once the state leaves 4 (a shop), a choice is shown, or
		// neither a dialog nor a running script remains.
		for (int i = 0; i < 30 && state() == 4 && field(world, "scriptRunner.currentChoices") == null
				&& (field(world, "dialogData") != null || intField(world, "scriptRunner.scriptIndex") != -1); i++) {
			key(FIRE);
		}
	}

	static DataInputStream saved() {
		return new DataInputStream(new ByteArrayInputStream(records("GTZX_GAME")[0]));
	}

	@Test
	public void continueBringsBackWhatTheSavePromptStored() throws IOException {
		Object field25 = newGame();
		// the weapon lies at x 280
		setField(field25, "player.posX", 250 << 8);
		hold(RIGHT, 800);
		waitUntil(() -> field(field25, "player.equippedWeapon") != null, 5000);
		((int[]) field(field25, "player.properties"))[14] = 777;
		Object world = travel(field25, 30);
		talk(world, 2); // 黛西 gives quest 1
		assertEquals(1, intField(world, "player.questCount"));
		((Hashtable) field(world, "flags")).put(String.valueOf(25 << 16 | 9), "1");
		talk(world, 2); // then offers the shop and the save
		key(FIRE); // 打开商店
		waitState(13);
		key(BACK);
		waitUntil(() -> (Boolean) field(canvas(), "dialog.visible"), 5000);
		assertEquals("是否存档", field(canvas(), "dialog.text"));
		// The prompt starts on 否, so DOWN moves to 是.
		key(DOWN);
		key(FIRE); // 是
		// Read just after saving, before the restart resets everything.
		int savedX = intField(world, "player.posX");
		DataInputStream in = saved();
		// The record opens with its flag count: one flag is stored here.
		assertEquals(1, in.readInt());

		restart();
		// continue needs no activation
		putRecord("GTZX_PAY", new byte[] { 0 });
		toTitle();
		pick("继续游戏");
		Object back = inLevel();
		assertEquals(30, intField(back, "stage"));
		assertEquals(savedX, intField(back, "player.posX"));
		assertEquals(777, ((int[]) field(back, "player.properties"))[14]);
		assertEquals(16, ((int[]) field(back, "player.equippedWeapon.stats"))[0]);
		assertTrue((Boolean) field(back, "player.equippedWeapon.equipped"));
		assertEquals(1, ((Vector) field(back, "player.gearItems")).size());
		assertEquals(1, intField(back, "player.questCount"));
		Object quest = ((Object[]) field(back, "player.quests"))[0];
		assertEquals(1, intField(quest, "id"));
		assertEquals(1, intField(quest, "state"));
		assertEquals("1", ((Hashtable) field(back, "flags")).get(String.valueOf(25 << 16 | 9)));
		assertFalse((Boolean) field(canvas(), "activated"));
	}

	@Test
	public void newGameOverASaveReplacesIt() throws IOException {
		newGame();
		((int[]) field(canvas(), "world.player.properties"))[14] = 555;
		setField(canvas(), "world.stage", 30);
		// Writes a record directly, with money 555 and stage 30, so that it differs from what a
		// new game writes.
		call(field(canvas(), "world"), "saveRecord", "GTZX_GAME");
		restart();
		toTitle();
		pick("新游戏");
		assertEquals("确定覆盖存档", field(canvas(), "dialog.text"));
		byte[] old = records("GTZX_GAME")[0];
		// FIRE on the default 否 must leave the title state and the record bytes unchanged.
		key(FIRE); // 否 stays
		assertEquals(2, state());
		assertArrayEquals(old, records("GTZX_GAME")[0]);
		pick("新游戏");
		key(DOWN);
		key(FIRE); // 是
		waitState(1);
		key(BACK);
		Object world = inLevel();
		DataInputStream in = saved();
		// Layout read here: flag count (0, so no key and value strings follow), one boolean per
		// charm, stage, two ints, the stats count as a short, then 20 stat ints.
		in.readInt(); // no flags
		for (int i = 0; i < ((Object[]) field(world, "charms")).length; i++) {
			in.readBoolean();
		}
		assertEquals(25, in.readInt());
		in.readInt();
		in.readInt();
		in.readShort(); // stats count
		int[] stats = new int[20];
		for (int i = 0; i < 20; i++) {
			stats[i] = in.readInt();
		}
		assertEquals(0, stats[14]);
		assertEquals(1, stats[4]);
	}

	@Test
	public void theEndingStoresTheTownAndContinueEntersIt() {
		Object world = newGame();
		travel(world, 31);
		// the last exit leads to scene -1
		setField(world, "nextScene", -1);
		setField(world, "exiting", true);
		waitState(1);
		assertEquals(4, intField(canvas(), "introStep"));
		for (int i = 0; i < 30 && state() == 1; i++) {
			key(FIRE);
		}
		waitState(2);
		restart();
		toTitle();
		pick("继续游戏");
		Object town = inLevel();
		assertEquals(30, intField(town, "stage"));
		// no saved point: the hero stands where the town puts it
		assertEquals(120, intField(town, "player.posX") >> 8);
	}

	@Test
	public void returnToTitleFromThePauseMenuWritesNoRecord() {
		Object world = newGame();
		// newGame has already written a record; its bytes are the baseline.
		byte[] before = records("GTZX_GAME")[0];
		((int[]) field(world, "player.properties"))[14] = 999;
		key(MENU);
		waitState(13);
		key(LEFT);
		key(LEFT); // system tab
		// Four DOWN presses move the system tab's cursor to the return-to-title row.
		for (int i = 0; i < 4; i++) {
			key(DOWN);
		}
		key(FIRE); // 返回主菜单
		assertEquals("确定返回", field(canvas(), "pauseMenu.dialog.text"));
		key(DOWN);
		key(FIRE);
		waitState(2);
		// The record is byte for byte the same, so the 999 money never reached it.
		assertArrayEquals(before, records("GTZX_GAME")[0]);
	}
}
