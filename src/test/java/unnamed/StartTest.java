package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2: the advert stand-in, the hand-over to the game, and the protection. */
public class StartTest {

	@Test
	public void keyOnAdvertStartsSplashWhichTheProtectionEnds() {
		// This MIDlet shows the advert first.
		Emulator emulator = Emulator.start("unnamed.ExtendTorpedoMidlet");
		Object midlet = emulator.midlet();
		Emulator.waitFor("the advert", 5000, () -> emulator.current() != null);
		assertEquals("unnamed.AdvertTorpedoLi", emulator.current().getClass().getName());

		emulator.press(Emulator.FIRE);
		// no /_bb is shipped: the splash finds nothing to unpack and the MIDlet is destroyed
		Emulator.waitFor("the MIDlet to end", 10000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
		// the splash was made for this MIDlet, and the game behind it never started
		assertEquals(midlet, emulator.get("unnamed.GameCanvas", "midlet"));
		assertTrue((Boolean) Emulator.get(midlet, "destroyed"));
		assertEquals(null, emulator.get("sns.GameMIDlet", "_game"));
	}

	@Test
	public void rightSoftKeyOnAdvertEndsMidlet() {
		Emulator emulator = Emulator.start("unnamed.ExtendTorpedoMidlet");
		Object midlet = emulator.midlet();
		Emulator.waitFor("the advert", 5000, () -> emulator.current() != null);

		emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the MIDlet to end", 10000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
		// The game was never started before the MIDlet ended.
		assertEquals(0, ((Number) emulator.get("sns.GameMIDlet", "startCount")).intValue());
	}

	@Test
	public void protectionStopsPlayWhenItsChecksAreNotMet() {
		// A MIDlet whose checks fail must still reach the menu and play, 14.
		Emulator emulator = Emulator.start("sns.UncheckedMidlet");
		// No @After here, so the emulator is destroyed even when an assertion fails.
		try {
			emulator.waitState(6);
			emulator.tap(Emulator.FIRE);
			emulator.waitState(14);
			Emulator.frames(20);
			// With the checks failing no map is built and the hero never moves from 0.
			assertEquals(null, Emulator.get(emulator.screen(), "mapLayer"));
			assertEquals(0, Emulator.getInt(emulator.player(), "posX"));
		} finally {
			emulator.destroy();
		}
	}
}
