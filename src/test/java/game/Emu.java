package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs game.Mid inside the test JVM the way org.microemu.app.Headless does (no window, an
 * in-memory record store, the game's classes loaded and rewritten by MicroEmulator's MIDlet class
 * loader), on a 240x320 display: the same device as `org.microemu.app.Main --resizableDevice 240
 * 320`. One game runs at a time; start() stops the one before.
 *
 * Game classes live in the MIDlet class loader, not in the test's: never name them in a test
 * (a second copy of the class would load, with its own statics). Reach them through canvas(),
 * midlet(), gameClass() and field(). Each start() loads them afresh, so their statics start over.
 *
 * Proved before the game compiled on a throwaway MIDlet built as game.Mid (a full-screen Canvas
 * with an 80 ms loop thread and a quit(), reading "/bin/x.txt" through
 * "".getClass().getResourceAsStream, counting keys and taps, saving a record): under surefire it
 * read the resource, ran in MIDletClassLoader on a MIDletThread, measured 240x320, showed its
 * pixels in screen(), got keys and taps, kept its record over restart() and not over start(), and
 * left no thread after stop().
 */
public final class Emu {
	public static final int WIDTH = 240;
	public static final int HEIGHT = 320;
	public static final String MIDLET = "game.Mid";

	private static RecordStoreManager store;
	private static NoUiDisplayComponent screen;
	private static volatile String lastError;

	static {
		System.setProperty("java.awt.headless", "true");
		// MicroEmulator logs every class it loads; keep its warnings and errors only.
		Logger.removeAllAppenders();
		Logger.addAppender(e -> {
			if (e.getLevel() >= LoggingEvent.WARN && !e.getMessage().startsWith("Loading MIDlet class")) {
				String message = e.getMessage() + (e.hasData() ? " " + e.getFormatedData() : "");
				System.err.println("MicroEmulator: " + message);
				if (e.getLevel() == LoggingEvent.ERROR) {
					lastError = message;
				}
				if (e.getThrowable() != null) {
					e.getThrowable().printStackTrace();
				}
			}
		});
	}

	private Emu() {
	}

	/** Boots game.Mid with an empty record store and returns its Canvas once it is current. */
	public static Canvas start() {
		return start(MIDLET, false);
	}

	/** Boots game.Mid again on the record store the last run left (save, then continue). */
	public static Canvas restart() {
		return start(MIDLET, true);
	}

	public static synchronized Canvas start(String midletClass, boolean keepStore) {
		stop();
		if (!keepStore || store == null) {
			store = new MemoryRecordStoreManager();
		}
		screen = new NoUiDisplayComponent();
		Common emulator = new Common(new Context(screen));
		// initParams keeps a record store manager already set, as --rms memory would make one.
		emulator.setRecordStoreManager(store);
		List<String> args = new ArrayList<>(Arrays.asList("--resizableDevice", "" + WIDTH, "" + HEIGHT, midletClass));
		DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
		emulator.initParams(args, device, J2SEDevice.class);
		lastError = null;
		emulator.initMIDlet(true);
		// initMIDlet runs the constructor and startApp on this thread; on failure the launcher runs.
		if (midlet() == null || !midlet().getClass().getName().equals(midletClass)) {
			throw new IllegalStateException(midletClass + " did not start: " + lastError);
		}
		waitUntil(() -> canvasOrNull() != null, 10000);
		return canvas();
	}

	/**
	 * Ends the running game: calls the canvas's quit() if it has one (the game's own way out, which
	 * ends its loop thread), then destroys the MIDlet, and waits until no MIDlet thread is left.
	 */
	public static synchronized void stop() {
		if (screen == null) {
			return;
		}
		screen = null;
		Displayable current = current();
		if (current != null) {
			try {
				Method quit = current.getClass().getMethod("quit");
				quit.setAccessible(true);
				quit.invoke(current);
			} catch (NoSuchMethodException e) {
				// nothing to call: destroyApp below interrupts its threads
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		long end = System.currentTimeMillis() + 5000;
		while (midletThreads() > 0 && System.currentTimeMillis() < end) {
			sleep(20);
		}
		// Destroys the MIDlet still current (the game, or the launcher that its exit started):
		// cancels its display's event thread and interrupts its threads.
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		if (access != null) {
			try {
				access.destroyApp(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		end = System.currentTimeMillis() + 2000;
		while (midletThreads() > 0 && System.currentTimeMillis() < end) {
			sleep(20);
		}
		if (midletThreads() > 0) {
			throw new IllegalStateException("a MIDlet thread is still running after stop()");
		}
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		if (access == null || access.getDisplayAccess() == null) {
			return null;
		}
		return access.getDisplayAccess().getCurrent();
	}

	public static Canvas canvas() {
		Canvas canvas = canvasOrNull();
		if (canvas == null) {
			throw new IllegalStateException("no Canvas is current: " + current());
		}
		return canvas;
	}

	private static Canvas canvasOrNull() {
		Displayable current = current();
		return current instanceof Canvas ? (Canvas) current : null;
	}

	/** A class of the game, from the MIDlet class loader (for static fields). */
	public static Class<?> gameClass(String name) {
		try {
			return Class.forName(name, true, midlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Key codes as MIDP gives them: -1..-7 arrows, fire and soft keys, '0'..'9', '*', '#'. */
	public static void press(int key) {
		display().keyPressed(key);
	}

	public static void release(int key) {
		// a key that ended the MIDlet is let go of with no display left
		DisplayAccess display = display();
		if (display != null) {
			display.keyReleased(key);
		}
	}

	/** A finger's tap: down for two frames, then up (a release clears the game's keys). */
	public static void tap(int x, int y) {
		display().pointerPressed(x, y);
		sleep(200);
		display().pointerReleased(x, y);
	}

	public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + timeoutMillis + " ms");
			}
			sleep(10);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Reads a field by a dotted path, e.g. field(canvas, "world.stage"); private and inherited
	 * fields too. With a Class (see gameClass) the first name is a static field.
	 */
	public static Object field(Object obj, String path) {
		for (String name : path.split("\\.")) {
			Field f = findField(obj, name);
			try {
				obj = f.get(Modifier.isStatic(f.getModifiers()) ? null : obj);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return obj;
	}

	public static int intField(Object obj, String path) {
		return ((Number) field(obj, path)).intValue();
	}

	/** Sets the field at the end of a dotted path. */
	public static void setField(Object obj, String path, Object value) {
		int dot = path.lastIndexOf('.');
		Object owner = dot < 0 ? obj : field(obj, path.substring(0, dot));
		Field f = findField(owner, path.substring(dot + 1));
		try {
			f.set(Modifier.isStatic(f.getModifiers()) ? null : owner, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field findField(Object obj, String name) {
		if (obj == null) {
			throw new IllegalArgumentException("null before field " + name);
		}
		for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + obj.getClass().getName());
	}

	/** Runs r on the display's event thread, between two frames, and waits for it. */
	public static void onEventThread(Runnable r) {
		Display d = display().getDisplay();
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] error = new Throwable[1];
		d.callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				error[0] = t;
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(5, TimeUnit.SECONDS)) {
				throw new AssertionError("event thread busy for 5 s");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
	}

	/**
	 * The last frame the emulator painted, WIDTH*HEIGHT ARGB pixels row by row: a copy of the
	 * mutable Image the emulator paints the current Canvas into. It does not call paint() itself:
	 * the game's paint runs its logic, so an extra paint would be an extra game tick.
	 */
	public static int[] screen() {
		int[] pixels = new int[WIDTH * HEIGHT];
		NoUiDisplayComponent display = screen;
		onEventThread(() -> {
			Image image = (Image) display.getDisplayImage();
			if (image != null) {
				image.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
			}
		});
		return pixels;
	}

	public static int pixel(int[] screen, int x, int y) {
		return screen[y * WIDTH + x] & 0xffffff;
	}

	/** All records of a record store of the running game, by record ID; null if there is none. */
	public static byte[][] records(String name) {
		List<byte[]> records = new ArrayList<>();
		boolean[] found = new boolean[1];
		onEventThread(() -> {
			String[] names = RecordStore.listRecordStores();
			if (names == null || !Arrays.asList(names).contains(name)) {
				return;
			}
			found[0] = true;
			try {
				RecordStore rs = RecordStore.openRecordStore(name, false);
				try {
					for (int id = 1; id < rs.getNextRecordID(); id++) {
						try {
							records.add(rs.getRecord(id));
						} catch (javax.microedition.rms.InvalidRecordIDException e) {
							// deleted record
						}
					}
				} finally {
					rs.closeRecordStore();
				}
			} catch (javax.microedition.rms.RecordStoreException e) {
				throw new IllegalStateException(e);
			}
		});
		return found[0] ? records.toArray(new byte[0][]) : null;
	}

	/** Writes record 1 of a store (made if missing), as the game's RecordStoreUtil does. */
	public static void putRecord(String name, byte[] data) {
		onEventThread(() -> {
			try {
				RecordStore rs = RecordStore.openRecordStore(name, true);
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
				rs.closeRecordStore();
			} catch (javax.microedition.rms.RecordStoreException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static int midletThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MIDletThread && t.isAlive()) {
				n++;
			}
		}
		return n;
	}

	/** What Headless gives the emulator: no window, a display component that paints off screen. */
	private static final class Context implements EmulatorContext {
		private final DisplayComponent displayComponent;
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		Context(DisplayComponent displayComponent) {
			this.displayComponent = displayComponent;
		}

		public DisplayComponent getDisplayComponent() {
			return displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public java.io.InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			return false;
		}
	}
}
