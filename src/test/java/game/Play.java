package game;

import static game.Emu.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Drives the game the way a player's keys do, for the tests. */
final class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7, MAGIC = 57;

	private Play() {
	}

	static int state() {
		return intField(canvas(), "state");
	}

	static void key(int code) {
		press(code);
		sleep(100);
		release(code);
		sleep(200);
	}

	static void hold(int code, long millis) {
		press(code);
		sleep(millis);
		release(code);
		sleep(200);
	}

	/** Waits for the state and its first frame, once the switch has cleared the keys. */
	static void waitState(int state) {
		waitUntil(() -> state() == state && intField(canvas(), "stateTime") >= 1, 15000);
	}

	/** From a fresh boot: past the logos, music off at the prompt, past "任意键继续". */
	static void toTitle() {
		waitState(12);
		key(FIRE);
		waitState(2);
		key(FIRE);
		waitUntil(() -> (Boolean) field(canvas(), "introDone"), 5000);
	}

	/** A player who has paid before: the activation record holds true. */
	static void boughtBefore() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new DataOutputStream(bytes).writeBoolean(true);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		putRecord("GTZX_PAY", bytes.toByteArray());
	}

	/** Picks a title row by its text with left/right, then confirms it. */
	static void pick(String row) {
		String[] rows = (String[]) field(canvas(), "menuItems");
		for (int i = 0; i < 12 && !rows[intField(canvas(), "menuIndex")].equals(row); i++) {
			key(RIGHT);
		}
		key(FIRE);
	}

	/** A new game from a fresh boot behind a paid activation, skipping the story, into stage 25. */
	static Object newGame() {
		skipToNewGame();
		return inLevel();
	}

	/** Boots behind a paid activation and starts a new game, skipping the story. */
	static void skipToNewGame() {
		toStory();
		key(BACK);
	}

	/** Boots behind a paid activation and picks 新游戏: the story runs. */
	static void toStory() {
		start();
		boughtBefore();
		restart();
		toTitle();
		pick("新游戏");
		waitState(1);
	}

	/** Waits for the level to run and returns the scene. */
	static Object inLevel() {
		waitState(4);
		Object world = field(canvas(), "world");
		waitUntil(() -> field(world, "player") != null && intField(world, "player.state") == 0, 10000);
		return world;
	}

	/** Calls a game method by name, on the event thread between two frames. */
	static Object call(Object obj, String name, Object... args) {
		Object[] result = new Object[1];
		onEventThread(() -> {
			for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
				for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						try {
							result[0] = m.invoke(obj, args);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
						return;
					}
				}
			}
			throw new IllegalArgumentException("no method " + name);
		});
		return result[0];
	}

	static Object actor(Object world, int index) {
		return ((Object[]) field(world, "actors"))[index];
	}
}
