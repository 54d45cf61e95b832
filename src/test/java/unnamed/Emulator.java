package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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

/**
 * Runs a MIDlet in a headless MicroEmulator inside the test JVM, with a record store in memory
 * that lasts as long as this emulator. Classes, fields and methods of the game are reached through
 * the MIDlet's class loader, the one that finds the game's resources.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private final Common common;
	private ClassLoader loader;

	private Emulator(String midletClass) {
		MIDletThread.graceTerminationPeriod = 0;
		common = new Common(new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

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

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
		List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
				"--appclasspath", "target/classes", midletClass));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
	}

	/** The game behind the splash, as the test-only MIDlet starts it. */
	static Emulator game() {
		return start("sns.BehindSplashMidlet");
	}

	static Emulator start(String midletClass) {
		Emulator emulator = new Emulator(midletClass);
		emulator.restart();
		return emulator;
	}

	/** Starts the MIDlet anew, in a new class loader, keeping the record store. */
	void restart() {
		common.initMIDlet(true);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	void destroy() {
		if (MIDletBridge.getMIDletAccess() != null) {
			try {
				MIDletBridge.getMIDletAccess().destroyApp(true);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	Object current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	// keys, as the device hands them to the current screen

	void press(int keyCode) {
		call(current(), "keyPressed", keyCode);
	}

	void release(int keyCode) {
		call(current(), "keyReleased", keyCode);
	}

	/** Presses and releases a key, then waits for a frame to read it and to run. */
	void tap(int keyCode) {
		press(keyCode);
		release(keyCode);
		waitFor("a frame to read the key", 3000, () -> ((Number) get("unnamed.BaseCanvas", "keyPending")).intValue() == -1);
		frames(2);
	}

	/** Holds a key down for a number of frames. */
	void hold(int keyCode, int count) {
		press(keyCode);
		frames(count);
		release(keyCode);
	}

	/** Holds the right key until the condition holds. */
	void walkRightUntil(String what, BooleanSupplier condition) {
		press(RIGHT);
		try {
			waitFor(what, 8000, condition);
		} finally {
			release(RIGHT);
		}
	}

	static void frames(int count) {
		sleep(count * 64L);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(16);
		}
	}

	// the game's own classes and fields, through the MIDlet's class loader

	Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name + " in " + type);
	}

	Object get(String className, String name) {
		try {
			return field(type(className), name).get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	void set(String className, String name, Object value) {
		try {
			field(type(className), name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	/** Calls a method of the target, or a static one where the target is a class. */
	static Object call(Object target, String name, Object... args) {
		boolean statics = target instanceof Class;
		for (Class<?> c = statics ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					try {
						method.setAccessible(true);
						return method.invoke(statics ? null : target, args);
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	// the game behind the splash

	Object screen() {
		return get("sns.GameMIDlet", "_game");
	}

	int state() {
		return getInt(screen(), "state");
	}

	Object player() {
		return get(screen(), "player");
	}

	int stage() {
		return getInt(screen(), "stage");
	}

	void waitState(int state) {
		waitFor("state " + state, 20000, () -> screen() != null && state() == state);
	}

	/** Waits for a level to be loaded and played. */
	void waitPlay() {
		waitState(14);
		waitFor("the level", 10000, () -> get(screen(), "mapLayer") != null && !(Boolean) get(screen(), "loading"));
		frames(4);
	}

	/** From the start, through the logo and the menu, to stage 1 with its opening dialog skipped. */
	void newGame() {
		waitState(6);
		tap(FIRE);
		waitPlay();
		tap(SOFT_RIGHT);
	}

	/** Clears the stage the way the stage-clear tile does, and waits for the next one to play. */
	void clearStage() {
		int next = stage() + 1;
		set(screen(), "stageCleared", true);
		waitState(4);
		waitPlay();
		if (stage() != next) {
			throw new AssertionError("stage " + stage() + ", not " + next);
		}
	}

	/** The actors of one of the game screen's lists: enemies, traps, pickups or bullets. */
	List<Object> actors(String list) {
		return new ArrayList<>((java.util.Vector<?>) get(screen(), list));
	}

	Object actor(String list, int type) {
		for (Object actor : actors(list)) {
			if (getInt(actor, "type") == type) {
				return actor;
			}
		}
		throw new AssertionError("no actor of type " + type + " in " + list);
	}

	/** Puts the hero at x, y of the map. */
	void teleport(int x, int y) {
		Object hero = player();
		waitFor("the hero at " + x + "," + y, 2000, () -> {
			set(hero, "posX", x);
			set(hero, "posY", y);
			sleep(20);
			return Math.abs(getInt(hero, "posX") - x) <= 8;
		});
	}

	/** The colour of a pixel of the frame the game draws. */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		call(get("unnamed.BaseCanvas", "frame"), "getRGB", rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
