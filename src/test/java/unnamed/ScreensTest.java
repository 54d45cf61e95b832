package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.LEFT;
import static unnamed.Emulator.RIGHT;
import static unnamed.Emulator.SOFT_LEFT;
import static unnamed.Emulator.SOFT_RIGHT;
import static unnamed.Emulator.getInt;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3 to 5: pausing the MIDlet, the logo and loading screens, the main menu. */
public class ScreensTest {
	/**
	 * A fresh emulator per test; destroy tears it down after each.
	 */
	private final Emulator game = Emulator.game();

	@After
	public void destroy() {
		game.destroy();
	}

	@Test
	public void logoThenLoadingThenMenu() {
		List<Integer> states = new ArrayList<>();
		long start = System.currentTimeMillis();
		long logoEnd = 0;
		// Runs until the last recorded state is the menu, 6, failing after 20 seconds.
		while (states.isEmpty() || states.get(states.size() - 1) != 6) {
			assertTrue("no menu", System.currentTimeMillis() - start < 20000);
			// Before the screen exists the state counts as 0 and is not recorded.
			int state = game.screen() == null ? 0 : game.state();
			// Integer against int unboxes, so states compare by value; only changes are recorded,
			// giving one entry per screen.
			if (state != 0 && (states.isEmpty() || states.get(states.size() - 1) != state)) {
				states.add(state);
				if (state == 4) {
					logoEnd = System.currentTimeMillis();
				}
			}
			Emulator.sleep(10);
		}
		assertEquals("[2, 4, 6]", states.toString());
		// two logos of about 25 frames each
		assertTrue(logoEnd - start > 40 * 64);
	}

	@Test
	public void pauseAndStartShowTheGameAgainAndHidingItOpensThePauseMenu() throws Exception {
		game.newGame();
		Object screen = game.screen();
		// Showing another Displayable hides the game canvas, which must open the pause menu, 13.
		MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
		game.waitState(13);
		assertNotSame(screen, game.current());

		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Emulator.waitFor("the game screen", 5000, () -> game.current() == screen);
		Emulator.frames(5);
		// Coming back from pauseApp and startApp shows the game again but leaves it in the pause
		// menu, not play.
		assertEquals(13, game.state());
	}

	@Test
	public void menuCyclesItsFiveItemsAndNewGameWithoutSaveStartsStageOne() {
		game.waitState(6);
		Object screen = game.screen();
		for (int i = 0; i < 5; i++) {
			// Five RIGHTs wrap the five-item menu back to item 0.
			game.tap(RIGHT);
		}
		assertEquals(0, getInt(screen, "menuSelection"));
		game.tap(LEFT);
		// LEFT from item 0 wraps to the last item, 4.
		assertEquals(4, getInt(screen, "menuSelection"));
		game.tap(RIGHT);

		game.tap(SOFT_LEFT);
		game.waitPlay();
		assertEquals(1, game.stage());
		// The menu's screen object is also the one in play, starting at level 0 with 4 lives and 6
		// health.
		assertEquals(0, getInt(screen, "level"));
		assertEquals(4, getInt(game.player(), "lives"));
		assertEquals(6, getInt(game.player(), "health"));
	}

	@Test
	public void newGameOverASaveAsksFirstNoKeepsItAndYesWipesIt() {
		game.newGame();
		game.clearStage();
		game.tap(SOFT_LEFT);
		game.waitState(13);
		game.tap(Emulator.DOWN);
		game.tap(Emulator.DOWN);
		game.tap(FIRE);
		game.waitState(6);
		Object screen = game.screen();

		game.tap(SOFT_LEFT);
		// With a save present, new game first asks for confirmation.
		assertEquals(1, getInt(screen, "confirmPending"));
		// The right soft key answers no: the game goes back to the menu through loading and the
		// saved stage 2 stays.
		game.tap(SOFT_RIGHT);
		game.waitState(4);
		game.waitState(6);
		assertEquals(0, getInt(screen, "confirmPending"));
		assertEquals(2, game.stage());

		game.tap(SOFT_LEFT);
		// The first SOFT_LEFT asks again, the second answers yes, so the save is wiped and stage 1
		// starts.
		game.tap(SOFT_LEFT);
		game.waitPlay();
		assertEquals(1, game.stage());
	}

	@Test
	public void continueWithoutSaveStartsANewGame() {
		game.waitState(6);
		// A stale static stage must not leak into continue when no save exists.
		game.set("unnamed.GameScreen", "stage", 3);
		game.tap(RIGHT);
		game.tap(FIRE);
		game.waitPlay();
		assertEquals(1, game.stage());
		assertEquals(4, getInt(game.player(), "lives"));
		// Starting that new game writes a save.
		assertTrue((Boolean) Emulator.call(game.get(game.screen(), "save"), "loadPlayer", game.player()));
	}

	@Test
	public void helpTurnsTwoPagesAboutShowsItsOwnAndFireGoesBack() {
		game.waitState(6);
		Object screen = game.screen();
		game.tap(RIGHT);
		game.tap(RIGHT);
		// Item 2 is help, with pages 0 and 1.
		game.tap(FIRE);
		game.waitState(16);
		assertEquals(0, getInt(screen, "helpPage"));
		game.tap(SOFT_RIGHT);
		assertEquals(1, getInt(screen, "helpPage"));
		game.tap(SOFT_LEFT);
		assertEquals(0, getInt(screen, "helpPage"));
		game.tap(FIRE);
		game.waitState(6);

		game.tap(RIGHT);
		game.tap(RIGHT);
		game.tap(RIGHT);
		// Item 3 is about, with its own pages 2 and 3.
		game.tap(FIRE);
		game.waitState(16);
		assertEquals(2, getInt(screen, "helpPage"));
		game.tap(SOFT_RIGHT);
		assertEquals(3, getInt(screen, "helpPage"));
		game.tap(FIRE);
		game.waitState(6);
	}

	@Test
	public void exitEndsTheMidlet() {
		game.waitState(6);
		Object midlet = game.midlet();
		// LEFT from item 0 wraps to item 4, exit.
		game.tap(LEFT);
		game.tap(FIRE);
		Emulator.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertSame(null, game.get("sns.GameMIDlet", "_inst"));
	}
}
