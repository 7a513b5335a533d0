/*
 * Exercises the title flow from a fresh boot: logos, the music prompt, the menu cursor, settings,
 * help and about, exit, the cheat code, the unpaid new game, the story, a missing save and touch
 * input. Tests watch canvas fields through reflection and screen pixels instead of output. Every
 * test starts the emulator itself, and tearDown stops it.
 */
package game;

import static game.Emu.*;
import static game.Play.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class TitleTest {
	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void bootShowsLogosThenMusicPromptThenTitle() {
		start();
		// Right after boot the canvas is in state 0, before the logos.
		assertEquals(0, state());
		waitState(12);
		assertTrue((Boolean) field(canvas(), "dialog.visible"));
		key(FIRE);
		waitState(2);
		// FIRE on the prompt's default answer leaves music off.
		assertFalse((Boolean) field(canvas(), "musicOn"));
		assertFalse((Boolean) field(canvas(), "introDone"));
		// "任意键继续" is drawn in white at the bottom centre
		waitUntil(() -> {
			int[] s = screen();
			// Looks for any white pixel in x 60 to 179 on rows 280 and 284, retrying for up to 3
			// s.
			for (int x = 60; x < 180; x++) {
				if (pixel(s, x, 280) == 0xffffff || pixel(s, x, 284) == 0xffffff) {
					return true;
				}
			}
			return false;
		}, 3000);
		key(FIRE);
		assertTrue((Boolean) field(canvas(), "introDone"));
	}

	@Test
	public void menuCursorSkipsContinueWithoutSave() {
		start();
		toTitle();
		key(RIGHT);
		// With no save, RIGHT from row 0 skips row 1 (continue) and lands on 2; LEFT from 0 wraps
		// round to the last row, 5.
		assertEquals(2, intField(canvas(), "menuIndex"));
		key(LEFT);
		assertEquals(0, intField(canvas(), "menuIndex"));
		key(LEFT);
		assertEquals(5, intField(canvas(), "menuIndex"));
	}

	@Test
	public void settingsTurnMusicOnAndOff() {
		start();
		toTitle();
		pick("设置");
		waitState(11);
		// Settings opens on row 1; UP then FIRE turns music on, and later DOWN then FIRE turns it
		// off.
		assertEquals(1, intField(canvas(), "menuIndex"));
		key(UP);
		key(FIRE);
		waitState(2);
		assertTrue((Boolean) field(canvas(), "musicOn"));
		pick("设置");
		waitState(11);
		key(DOWN);
		key(FIRE);
		waitState(2);
		assertFalse((Boolean) field(canvas(), "musicOn"));
	}

	@Test
	public void helpScrollsAndBackReturns() {
		start();
		toTitle();
		pick("帮助");
		waitState(9);
		assertTrue(((Object[]) field(canvas(), "textBox.lines")).length > 5);
		// the text fits the box on this screen, so down keeps it at the top
		key(DOWN);
		assertEquals(0, intField(canvas(), "textBox.scrollOffset"));
		key(BACK);
		waitState(2);
		pick("关于");
		waitState(10);
		key(BACK);
		waitState(2);
	}

	@Test
	public void exitEndsTheGame() {
		start();
		toTitle();
		// Taken before exiting so that the wait can watch the game loop's thread die.
		Thread loop = (Thread) field(canvas(), "thread");
		pick("退出游戏");
		waitUntil(() -> !loop.isAlive(), 5000);
	}

	@Test
	public void cheatCodeTogglesCheatMode() {
		start();
		toTitle();
		// MIDP key codes: 42 is the star key, 35 the pound key, 48 the zero key. A further star
		// press must not turn the mode off.
		for (int code : new int[] { 42, 35, 42, 35, 48, 48, 48 }) {
			key(code);
		}
		assertTrue((Boolean) field(canvas(), "cheatEnabled"));
		key(42);
		assertTrue((Boolean) field(canvas(), "cheatEnabled"));
	}

	@Test
	public void newGameUnpaidGoesBackToTitle() {
		start();
		toTitle();
		pick("新游戏");
		waitState(1);
		key(FIRE); // finishes the line
		key(BACK); // skips the story
		waitState(2);
		// The stub's requestPayment always answers false, so no game record is written and
		// activation stays off.
		assertEquals(15, intField(canvas(), "previousState"));
		assertNull(records("GTZX_GAME"));
		assertFalse((Boolean) field(canvas(), "activated"));
	}

	@Test
	public void storyPagesTurnThenTheLevelLoads() {
		toStory();
		// At most 60 presses to page through the story before the level loads.
		for (int i = 0; i < 60 && state() == 1; i++) {
			key(FIRE);
		}
		waitState(4);
		assertEquals(25, intField(canvas(), "world.stage"));
	}

	@Test
	public void continueWithoutSaveShowsNoSave() {
		start();
		toTitle();
		// the title saw a save that is gone from the record store
		setField(canvas(), "hasSave", true);
		pick("继续游戏");
		assertTrue((Boolean) field(canvas(), "dialog.visible"));
		assertEquals("没有存档", field(canvas(), "dialog.text"));
		key(FIRE);
		assertFalse((Boolean) field(canvas(), "dialog.visible"));
		assertEquals(2, state());
	}

	@Test
	public void tapsPickTitleRowsAndSkipTheStory() {
		start();
		toTitle();
		// Row 285 holds the menu; the mainMenu label band spans x 70 to 170, with arrow bands on
		// either side, so x 200 hits the right arrow, 30 the left and 120 the label.
		tap(200, 285); // right band
		sleep(300);
		assertEquals(2, intField(canvas(), "menuIndex"));
		tap(30, 285); // left band
		sleep(300);
		assertEquals(0, intField(canvas(), "menuIndex"));
		tap(120, 285); // middle band: 新游戏
		waitState(1);
		tap(220, 310); // 跳过
		waitState(2);
	}
}
