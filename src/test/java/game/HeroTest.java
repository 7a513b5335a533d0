package game;

import static game.Emu.*;
import static game.Play.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** The hero (issue 5), played with keys from a new game in LEVEL_25. */
public class HeroTest {
	static final int KEY2 = 50, KEY4 = 52, KEY5 = 53, KEY6 = 54, FLOOR = 351;

	@After
	public void tearDown() {
		stop();
	}

	static int prop(Object world, int id) {
		return ((int[]) field(world, "player.properties"))[id];
	}

	static void setProp(Object world, int id, int value) {
		((int[]) field(world, "player.properties"))[id] = value;
	}

	static int x(Object actor) {
		return intField(actor, "posX") >> 8;
	}

	static int y(Object actor) {
		return intField(actor, "posY") >> 8;
	}

	/** Setup: puts the hero somewhere in the level (pixels, feet). */
	static void put(Object world, int x, int y) {
		setField(world, "player.posX", x << 8);
		setField(world, "player.posY", y << 8);
	}

	/**
	 * Setup: the game's dice show one face from now on (6: birds idle, no critical hits, loot is
	 * one coin that drops straight down).
	 */
	static void fixDice(Object world, int face) {
		setField(world, "helper.random", new Random() {
			private static final long serialVersionUID = 1L;

			@Override
			public int nextInt() {
				return face;
			}
		});
	}

	/** Setup: leaves the level as an exit does, for the given stage and position (pixels). */
	static Object toLevel(Object world, int stage, int x) {
		setField(world, "targetX", x << 8);
		setField(world, "targetY", FLOOR << 8);
		setField(world, "nextScene", stage);
		setField(world, "exiting", true);
		waitState(3);
		return inLevel();
	}

	/** The canvas frames at which the hero's HP drops, the next n times. */
	static List<Integer> hitFrames(Object world, int n) {
		List<Integer> hits = new ArrayList<>();
		int[] hp = { prop(world, 0) };
		waitUntil(() -> {
			if (prop(world, 0) != hp[0]) {
				hits.add(intField(canvas(), "stateTime"));
				hp[0] = prop(world, 0);
			}
			return hits.size() == n;
		}, 15000);
		return hits;
	}

	static boolean active(Object actor) {
		return (Boolean) field(actor, "active");
	}

	static int[] region(int x0, int y0, int w, int h) {
		int[] s = screen();
		int[] r = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				r[y * w + x] = pixel(s, x0 + x, y0 + y);
			}
		}
		return r;
	}

	@Test
	public void walksJumpsTwiceAndTheCameraFollows() {
		Object world = newGame();
		Object hero = field(world, "player");
		press(KEY6);
		waitUntil(() -> x(hero) >= 150, 10000);
		release(KEY6);
		waitUntil(() -> intField(hero, "state") == 0, 5000);
		int scroll = intField(world, "camera.scrollX");
		assertTrue(scroll > 0);
		assertTrue(x(hero) - scroll > 60 && x(hero) - scroll < 180);
		int at = x(hero);
		hold(KEY4, 300);
		assertTrue(x(hero) < at);
		assertTrue((Boolean) field(hero, "facingLeft"));
		key(UP);
		waitUntil(() -> intField(hero, "jumps") == 1 && intField(hero, "velY") >= 0, 3000);
		int top = y(hero);
		assertTrue(top < FLOOR - 40);
		key(KEY2); // a second jump from the top of the first
		waitUntil(() -> intField(hero, "jumps") == 2 && intField(hero, "velY") >= 0, 3000);
		assertTrue(y(hero) < top - 40);
		waitUntil(() -> intField(hero, "state") == 0 && intField(hero, "jumps") == 0, 5000);
		assertEquals(FLOOR, y(hero));
	}

	@Test
	public void landsOnTheLedgeAndRidesThePlatform() {
		Object world = newGame();
		Object hero = field(world, "player");
		// under the one-way ledge (columns 22-27, top y 304): a jump goes up through it, lands on it
		put(world, 370, FLOOR);
		key(UP);
		waitUntil(() -> intField(hero, "state") == 0 && y(hero) < FLOOR, 5000);
		assertEquals(303, y(hero));
		// above the moving platform (#7, top y 300) the hero falls onto it and is carried
		Object platform = actor(world, 7);
		put(world, 600, FLOOR);
		waitUntil(() -> active(platform), 5000);
		put(world, x(platform), 200);
		waitUntil(() -> field(hero, "floorActor") == platform && intField(hero, "state") == 0, 5000);
		assertEquals(299, y(hero));
		int start = x(hero), offset = x(platform) - x(hero);
		sleep(800);
		assertTrue(Math.abs(x(hero) - start) >= 10);
		assertEquals(offset, x(platform) - x(hero), 2);
		assertEquals(299, y(hero));
	}

	@Test
	public void attacksCastsDodgesAndActsOnTaps() {
		Object world = newGame();
		Object hero = field(world, "player");
		fixDice(world, 6);
		Object bird = actor(world, 9); // SwooperActor at x 1250, 80 HP
		put(world, 1225, FLOOR);
		waitUntil(() -> active(bird) && intField(world, "camera.scrollX") > 1000, 10000);
		key(KEY5);
		assertEquals(70, ((int[]) field(bird, "properties"))[0]);
		waitUntil(() -> intField(hero, "state") == 0, 3000);
		key(MAGIC);
		assertEquals(110, prop(world, 2));
		assertEquals(1, prop(world, 16));
		assertEquals(50, ((int[]) field(bird, "properties"))[0]);
		waitUntil(() -> intField(hero, "state") == 0, 3000);
		// without MP 9 does nothing
		setProp(world, 2, 5);
		key(MAGIC);
		assertEquals(5, prop(world, 2));
		assertNotEquals(6, intField(hero, "state"));
		// fire, then the key away from the facing: a dodge backwards
		int at = x(hero);
		press(FIRE);
		press(LEFT);
		waitUntil(() -> intField(hero, "state") == 7, 3000);
		release(LEFT);
		release(FIRE);
		waitUntil(() -> intField(hero, "state") == 0, 3000);
		assertTrue(x(hero) < at - 10);
		assertFalse((Boolean) field(hero, "facingLeft"));
		// taps: lower right walks right, upper half jumps, lower middle attacks
		int before = x(hero);
		tap(220, 250);
		waitUntil(() -> x(hero) > before, 3000);
		tap(120, 60);
		waitUntil(() -> intField(hero, "jumps") == 1, 3000);
		waitUntil(() -> intField(hero, "state") == 0, 5000);
		tap(120, 250);
		waitUntil(() -> intField(hero, "state") == 3, 3000);
	}

	@Test
	public void enemyHitsHurtAndAKillPaysAdvancesTheQuestAndLevelsUp() {
		Object world = newGame();
		Object hero = field(world, "player");
		put(world, 270, FLOOR); // the weapon lying at x 280 (#3)
		waitUntil(() -> field(hero, "equippedWeapon") != null, 8000);
		int weaponExp = ((int[]) field(hero, "equippedWeapon.stats"))[5];
		assertEquals(0, weaponExp); // a new weapon has no experience yet
		// to the forest, whose Monster (#3) is the target of kill quest 2, taken
		toLevel(world, 31, 470);
		Object quest = ((Hashtable<?, ?>) field(gameClass("util.script.ScriptEngine"), "quests")).get("2");
		((Object[]) field(hero, "quests"))[0] = quest;
		setField(hero, "questCount", 1);
		setField(quest, "state", (byte) 1);
		setProp(world, 10, 5); // half way to level 2
		fixDice(world, 6);
		int[] hud = region(37, 43, 20, 12);
		Object monster = actor(world, 3);
		// its attack (40 against the hero's defence 10) lands through checkTrigger
		waitUntil(() -> prop(world, 0) < 350, 15000);
		assertEquals(320, prop(world, 0));
		for (int i = 0; i < 10 && !(Boolean) field(monster, "dead"); i++) {
			waitUntil(() -> intField(hero, "state") == 0, 3000);
			key(FIRE);
		}
		waitUntil(() -> (Boolean) field(monster, "dead"), 3000);
		assertEquals(1, prop(world, 17));
		assertEquals(weaponExp + 1, ((int[]) field(hero, "equippedWeapon.stats"))[5]);
		assertEquals(1, ((int[]) field(quest, "progress"))[0]);
		assertEquals(2, prop(world, 4));
		assertEquals(0, prop(world, 10));
		assertFalse(Arrays.equals(hud, region(37, 43, 20, 12)));
		// the coin it dropped
		press(RIGHT);
		waitUntil(() -> prop(world, 14) > 0, 5000);
		release(RIGHT);
		assertEquals(prop(world, 14), prop(world, 18));
	}

	@Test
	public void deathShowsTheDeathScreenThenTitleAndContinueWorks() {
		Object world = newGame();
		Object hero = field(world, "player");
		setProp(world, 0, 20);
		put(world, 790, FLOOR);
		waitUntil(() -> active(actor(world, 8)), 5000);
		press(RIGHT); // into the spikes (#8, value 30)
		waitState(14);
		release(RIGHT);
		assertTrue((Boolean) field(world, "reloadFlag"));
		assertTrue((Boolean) field(hero, "dead"));
		assertEquals(1, prop(world, 15));
		key(KEY5);
		waitState(2);
		pick("继续游戏");
		inLevel();
		assertFalse((Boolean) field(hero, "dead"));
		assertEquals(350, prop(world, 0));
		hold(RIGHT, 300);
		assertTrue(x(hero) > 40);
	}

	@Test
	public void statsTextShowsTheProperties() {
		Object world = newGame();
		key(MAGIC);
		waitUntil(() -> intField(world, "player.state") == 0, 3000);
		key(MENU);
		waitState(13);
		key(LEFT);
		key(LEFT);
		key(DOWN);
		key(FIRE);
		waitUntil(() -> intField(canvas(), "pauseMenu.state") == 12, 3000);
		List<String> lines = Arrays.asList((String[]) field(canvas(), "pauseMenu.textBox.lines"));
		assertTrue(lines.toString(),
				lines.containsAll(Arrays.asList("等级  1", "生命  350/350", "魔法  110/120", "经验  0/10", "魔法次数  1")));
	}

	@Test
	public void aHeldOrThirdJumpKeyDoesNothingAndLandingResetsTheJumps() {
		Object world = newGame();
		Object hero = field(world, "player");
		int[] top = { FLOOR };
		press(UP);
		waitUntil(() -> {
			top[0] = Math.min(top[0], y(hero));
			return top[0] < FLOOR && intField(hero, "state") == 0;
		}, 5000);
		release(UP);
		assertTrue(top[0] > FLOOR - 70);
		key(UP);
		key(UP);
		waitUntil(() -> intField(hero, "jumps") == 2 && intField(hero, "velY") > 0, 3000);
		key(UP);
		assertEquals(2, intField(hero, "jumps"));
		assertTrue(intField(hero, "velY") > 0);
		waitUntil(() -> intField(hero, "state") == 0 && intField(hero, "jumps") == 0, 5000);
		key(UP);
		assertEquals(1, intField(hero, "jumps"));
	}

	@Test
	public void aHitIsFollowedByRecoveryNotByAHitEveryTick() {
		Object world = newGame();
		put(world, 848, FLOOR); // standing in the spikes (#8: checkTrigger, onCollide)
		List<Integer> hits = hitFrames(world, 2);
		assertEquals(350 - 2 * (30 - 10), prop(world, 0)); // value 30 against defence 10
		assertTrue(hits.toString(), hits.get(1) - hits.get(0) >= 20);
		// in the boss's lap (LEVEL_31 #10), whose orbiters hit by touch (attack)
		toLevel(world, 31, 2300);
		hits = hitFrames(world, 2);
		assertTrue(prop(world, 0) < 290);
		assertTrue(hits.toString(), hits.get(1) - hits.get(0) >= 20);
	}

	@Test
	public void aNewGameAfterDeathStartsFresh() {
		Object world = newGame();
		Object hero = field(world, "player");
		setProp(world, 0, 20);
		setProp(world, 10, 7);
		put(world, 848, FLOOR);
		waitState(14);
		key(FIRE);
		waitState(2);
		pick("新游戏");
		key(DOWN); // overwrite the save: yes
		key(FIRE);
		waitState(1);
		key(BACK);
		inLevel();
		assertSame(hero, field(world, "player"));
		assertFalse((Boolean) field(hero, "dead"));
		assertEquals(Arrays.asList(350, 0, 0), Arrays.asList(prop(world, 0), prop(world, 10), prop(world, 15)));
		hold(RIGHT, 300);
		assertTrue(x(hero) > 40);
	}
}
