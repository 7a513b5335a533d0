package game;

import static game.Emu.*;
import static game.Play.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The enemies and level objects of the three levels (tools/DataGen.java), met as a player meets them. */
public class ActorsTest {
	@After
	public void tearDown() {
		stop();
	}

	/** Setup: the hero stands at x on the floor, and the view has caught up with it. */
	static void place(Object world, int x) {
		onEventThread(() -> {
			setField(world, "player.posX", x << 8);
			setField(world, "player.posY", 351 << 8);
		});
		int scroll = Math.max(0, Math.min(x - 120, intField(world, "tileMap.pixelWidth") - 241));
		waitUntil(() -> Math.abs(intField(world, "camera.scrollX") - scroll) < 8, 15000);
	}

	/** Setup: a new game whose hero has taken up the weapon lying near the start. */
	static Object armedNewGame() {
		Object world = newGame();
		place(world, 270);
		waitUntil(() -> field(world, "player.equippedWeapon") != null, 5000);
		return world;
	}

	/** Setup: the hero is carried to a level, where that level puts it. */
	static void go(Object world, int stage) {
		onEventThread(() -> {
			setField(world, "nextScene", stage);
			setField(world, "exiting", true);
		});
		waitUntil(() -> intField(world, "stage") == stage, 5000);
		inLevel();
	}

	/** Setup: every roll of the game's dice comes out as v. */
	static void dice(int v) {
		setField(canvas(), "gfx.random", new Random() {
			@Override
			public int nextInt() {
				return v;
			}
		});
	}

	static int hero(Object world, int property) {
		return ((int[]) field(world, "player.properties"))[property];
	}

	static int x(Object actor) {
		return intField(actor, "posX") >> 8;
	}

	/** The floating numbers shown now, gathered into seen. */
	static boolean gather(Object world, List<String> seen) {
		for (Object s : (Vector<?>) field(world, "jumpText.items")) {
			seen.add((String) field(s, "text"));
		}
		return true;
	}

	/** The run-time actors of a kind: shots (-2), debris (-1), pickups (11); those gone too if dead is set. */
	static List<Object> made(Object world, int kind, boolean dead) {
		List<Object> found = new ArrayList<>();
		Object[] actors = (Object[]) field(world, "actors");
		for (int i = intField(world, "objectCount"); i < actors.length; i++) {
			if (actors[i] != null && intField(actors[i], "kind") == kind && (dead || !(Boolean) field(actors[i], "dead"))) {
				found.add(actors[i]);
			}
		}
		return found;
	}

	/** Shots of shooter's animation set, in animation action, that leave during one attack in animation attack. */
	static int shotsOfOneAttack(Object world, Object shooter, int attack, int action) {
		waitUntil(() -> intField(shooter, "action") == attack, 20000);
		Set<Object> shots = Collections.newSetFromMap(new IdentityHashMap<>());
		long end = System.currentTimeMillis() + 5000;
		while (intField(shooter, "action") == attack && System.currentTimeMillis() < end) {
			for (Object shot : made(world, -2, true)) {
				if (intField(shot, "animId") == intField(shooter, "animId") && intField(shot, "action") == action) {
					shots.add(shot);
				}
			}
			sleep(10);
		}
		return shots.size();
	}

	@Test
	public void anEnemyAndTheHeroTradeBlowsUntilItDiesAndDrops() {
		Object world = armedNewGame();
		dice(11); // no critical blows; the Monster hovers in reach; the kill drops money
		go(world, 31);
		Object monster = actor(world, 3);
		int weaponExp = ((int[]) field(world, "player.equippedWeapon.stats"))[5];
		place(world, 460);
		List<String> shown = new ArrayList<>();
		// the Monster flies up beside the hero and strikes: attack 40 against defence 10
		waitUntil(() -> gather(world, shown) && hero(world, 0) < 350, 15000);
		waitUntil(() -> gather(world, shown) && shown.contains("-30"), 2000);
		assertEquals(320, hero(world, 0));
		for (int i = 0; i < 10 && !(Boolean) field(monster, "dead"); i++) {
			key(FIRE);
			gather(world, shown);
		}
		// two blows of the weapon's attack 40 against no defence
		assertTrue((Boolean) field(monster, "dead"));
		assertTrue(shown.toString(), shown.contains("-40"));
		assertEquals(1, hero(world, 17));
		assertEquals(5, hero(world, 10));
		assertEquals(weaponExp + 1, ((int[]) field(world, "player.equippedWeapon.stats"))[5]);
		Object coin = made(world, 11, false).get(0);
		// its debris flies up, lands and is gone
		assertTrue(made(world, -1, false).stream().anyMatch(d -> intField(d, "action") == 5));
		waitUntil(() -> made(world, -1, false).stream().anyMatch(d -> intField(d, "action") == 1), 3000);
		waitUntil(() -> made(world, -1, false).isEmpty(), 3000);
		// its money has landed on the floor and stays there until the hero walks over it
		assertEquals(0, intField(coin, "state"));
		assertFalse((Boolean) field(coin, "dead"));
		press(x(coin) < x(field(world, "player")) ? LEFT : RIGHT);
		waitUntil(() -> hero(world, 14) == 25, 5000);
		release(RIGHT);
		release(LEFT);
	}

	@Test
	public void shootersLetShotsGoAtEachShootingFrame() {
		Object world = newGame();
		dice(89); // the Chaser shoots, the Shooter throws, the BossSpawner sends its waves
		go(world, 31);
		place(world, 1100);
		assertEquals(2, shotsOfOneAttack(world, actor(world, 6), 7, 9));
		place(world, 1380);
		assertEquals(6, shotsOfOneAttack(world, actor(world, 7), 4, 9));
		place(world, 1880);
		Object boss = actor(world, 9);
		assertEquals(2, shotsOfOneAttack(world, boss, 1, 4));
		dice(90); // now its laser
		assertEquals(1, shotsOfOneAttack(world, boss, 2, 5));
	}

	@Test
	public void lockedDoorPinsTheViewToTheArenaUntilTheSpawnerDies() {
		Object world = armedNewGame();
		place(world, 1300);
		Object spawner = actor(world, 10);
		press(RIGHT);
		waitUntil(() -> intField(spawner, "state") == 0, 10000);
		release(RIGHT);
		boolean[] locked = (boolean[]) field(world, "camera.edgeLocked");
		short[] bounds = (short[]) field(world, "camera.bounds");
		waitUntil(() -> locked[0], 3000);
		assertTrue(locked[0] && !locked[1] && locked[2] && !locked[3]);
		assertEquals(1160, bounds[0]);
		assertEquals(1570, bounds[2]);
		press(LEFT);
		waitUntil(() -> x(field(world, "player")) < 1180, 8000);
		sleep(1000); // still pushing left
		assertTrue(x(field(world, "player")) >= 1170); // the hero's left edge at the arena's, 1160
		assertEquals(1160, intField(world, "camera.scrollX"));
		release(LEFT);
		press(RIGHT);
		waitUntil(() -> x(spawner) - x(field(world, "player")) < 30, 10000);
		release(RIGHT);
		for (int i = 0; i < 10 && !(Boolean) field(spawner, "dead"); i++) {
			key(FIRE);
		}
		assertTrue((Boolean) field(spawner, "dead"));
		assertFalse(locked[0] || locked[2]);
		press(LEFT);
		waitUntil(() -> x(field(world, "player")) < 1150 && intField(world, "camera.scrollX") < 1100, 10000);
		release(LEFT);
	}

	@Test
	public void crateBlocksTheWayBreaksWhenStruckAndShowsTheSwitch() {
		Object world = newGame();
		Object crate = actor(world, 5);
		Object lever = actor(world, 6);
		assertTrue((Boolean) field(lever, "removed"));
		place(world, 480);
		hold(RIGHT, 1500);
		assertEquals(517, x(field(world, "player"))); // the hero's right edge 1 px short of the crate
		assertFalse(leverShown(world));
		key(FIRE);
		assertEquals(5, intField(crate, "state"));
		assertEquals(12, intField(crate, "action"));
		waitUntil(() -> (Boolean) field(crate, "dead"), 3000);
		waitUntil(() -> leverShown(world), 3000);
		press(RIGHT);
		waitUntil(() -> x(field(world, "player")) > 560, 3000);
		release(RIGHT);
	}

	/** The lever's colour at its place on the screen. */
	static boolean leverShown(Object world) {
		int[] screen = screen();
		return pixel(screen, 580 - intField(world, "camera.scrollX"), 341 - intField(world, "camera.scrollY")) == 0xC08040;
	}

	@Test
	public void movingPlatformCarriesTheHeroBetweenItsEnds() {
		Object world = newGame();
		Object platform = actor(world, 7);
		place(world, 688);
		Object hero = field(world, "player");
		for (int i = 0; i < 3 && intField(hero, "posY") >> 8 != 299; i++) {
			waitUntil(() -> Math.abs(x(platform) - 688) < 8, 10000);
			key(UP);
			sleep(1000);
		}
		assertEquals(299, intField(hero, "posY") >> 8); // on the platform's top, y 300
		int offset = x(hero) - x(platform);
		int way = intField(platform, "velX");
		waitUntil(() -> intField(platform, "velX") == -way, 5000); // turned at an end of its 640-736
		int end = x(platform);
		waitUntil(() -> Math.abs(x(platform) - end) > 40, 5000);
		assertEquals(299, intField(hero, "posY") >> 8);
		assertEquals(offset, x(hero) - x(platform));
	}

	@Test
	public void spikesHurtTheHeroByTheirValue() {
		Object world = newGame();
		place(world, 800);
		List<String> shown = new ArrayList<>();
		press(RIGHT);
		waitUntil(() -> gather(world, shown) && hero(world, 0) < 350, 5000);
		release(RIGHT);
		waitUntil(() -> gather(world, shown) && shown.contains("-20"), 2000);
		assertEquals(330, hero(world, 0)); // value 30 against defence 10
	}

	@Test
	public void pickupsGiveTheWeaponAndThePotion() {
		Object world = newGame();
		place(world, 250);
		press(RIGHT);
		waitUntil(() -> field(world, "player.equippedWeapon") != null, 3000);
		release(RIGHT);
		assertEquals(16, ((int[]) field(world, "player.equippedWeapon.stats"))[0]);
		assertEquals(40, hero(world, 5)); // attack 10 and the weapon's 30
		waitUntil(() -> (Boolean) field(actor(world, 3), "dead"), 2000);
		place(world, 400); // under the ledge the potion lies on
		key(UP);
		waitUntil(() -> ((Vector<?>) field(world, "player.bagItems")).size() == 1, 3000);
		assertEquals(7, ((int[]) field(((Vector<?>) field(world, "player.bagItems")).get(0), "stats"))[0]);
	}

	@Test
	public void exitTakesTheHeroWhoWalksItsWayAndTapsOnToTheNextLevel() {
		Object world = newGame();
		place(world, 1480);
		Object hero = field(world, "player");
		press(RIGHT);
		waitUntil(() -> x(hero) >= 1525, 3000); // into the exit's box
		release(RIGHT);
		assertEquals(25, intField(world, "stage"));
		key(RIGHT); // while the hero still walks
		waitUntil(() -> intField(world, "stage") == 30, 5000);
		inLevel();
		assertEquals(3, x(hero) / 16); // the exit's target tile (3, 21)
		assertEquals(351, intField(hero, "posY") >> 8);
	}

	@Test
	public void questMarkerOpensOnceItsQuestIsTakenAndTakesTheHeroToItsLevel() {
		Object world = newGame();
		go(world, 30);
		Object marker = actor(world, 4);
		place(world, 520);
		key(FIRE);
		assertEquals(0, intField(marker, "action"));
		assertFalse(mapNameShown(world));
		assertEquals(30, intField(world, "stage"));
		place(world, 215); // 黛西 gives quest 1
		Object quest = ((java.util.Hashtable<?, ?>) field(world, "scriptRunner.quests")).get("1");
		for (int i = 0; i < 10 && intField(quest, "state") == 0; i++) {
			key(FIRE);
		}
		for (int i = 0; i < 10 && field(world, "dialogData") != null; i++) {
			key(FIRE);
		}
		place(world, 520);
		assertEquals(1, intField(marker, "action"));
		assertTrue(mapNameShown(world));
		waitUntil(() -> intField(world, "player.state") == 0, 3000);
		key(FIRE);
		waitUntil(() -> intField(world, "stage") == 31, 5000);
		inLevel();
	}

	/** "森林" (GameText.mapNames[1]) in green above the marker. */
	static boolean mapNameShown(Object world) {
		int[] screen = screen();
		int x = 520 - intField(world, "camera.scrollX");
		for (int y = 190; y < 222; y++) {
			for (int dx = -30; dx <= 30; dx++) {
				if (pixel(screen, x + dx, y) == 0x00FF00) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aKilledFlierStaysDeadWhenTheHeroComesBack() {
		Object world = armedNewGame();
		go(world, 31);
		Object flier = actor(world, 8);
		assertTrue((Boolean) field(flier, "persistent"));
		place(world, 1660);
		for (int i = 0; i < 12 && !(Boolean) field(flier, "dead"); i++) {
			waitUntil(() -> Math.abs(x(flier) - 1680) < 40, 10000);
			key(UP); // magic from a jump reaches it
			key(MAGIC);
			sleep(300);
		}
		assertTrue((Boolean) field(flier, "dead"));
		place(world, 60); // at the way back to the town
		key(LEFT);
		key(LEFT);
		waitUntil(() -> intField(world, "stage") == 30, 5000);
		inLevel();
		assertTrue(((java.util.Hashtable<?, ?>) field(world, "flags")).containsKey("" + (31 << 16 | 8)));
		go(world, 31);
		assertTrue((Boolean) field(actor(world, 8), "dead"));
	}
}
