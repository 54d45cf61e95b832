package sns;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import unnamed.GameCanvas;

/**
 * Test-only MIDlet: it starts where the splash leaves the game when it passes, doing what
 * GameCanvas.startGame does. For the test run alone it marks the splash as done and gives the
 * table entries that the game's checks read an arbitrary value with the matching check value.
 */
public class BehindSplashMidlet extends GameMIDlet {

	public void startApp() {
		if (startCount != 0) {
			super.startApp();
			return;
		}
		startCount++;
		try {
			set("started", new Integer(1));
			passChecks();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		initGame();
		resumeGame();
	}

	/** Gives the entries that checksumMismatch0 and checksumMismatch2 read a matching pair. */
	protected void passChecks() throws Exception {
		String[] table = (String[]) get("encodedStrings");
		table[5] = "test5";
		table[1] = "test1";
		long elapsed = ((Long) get("elapsed")).longValue();
		set("checkValue5", new Long(hash(table[5]) - elapsed));
		set("checkValue1", new Long(hash(table[1]) - elapsed));
	}

	private static Field field(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(String name) throws Exception {
		return field(name).get(null);
	}

	private static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	private static long hash(String value) throws Exception {
		Method method = GameCanvas.class.getDeclaredMethod("hashString", new Class[] {String.class});
		method.setAccessible(true);
		return ((Integer) method.invoke(null, new Object[] {value})).longValue();
	}
}
