package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.RIGHT;
import static unnamed.Emulator.SOFT_LEFT;
import static unnamed.Emulator.SOFT_RIGHT;
import static unnamed.Emulator.get;
import static unnamed.Emulator.getInt;
import static unnamed.Emulator.set;
import static unnamed.Emulator.waitFor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs 13 to 17: losing, clearing stages, doors, the pause menu and the save. */
public class ProgressTest {
	/**
	 * A fresh emulator per test, so no test inherits another's world, save or static fields.
	 */
	private final Emulator game = Emulator.game();

	@After
	public void destroy() {
		game.destroy();
	}

	/** Loads the save into the game, as the menu does, and tells whether there was one. */
	private boolean loadSave() {
		// Returns false when no save exists; on true it also overwrites the hero's fields with the
		// saved ones.
		return (Boolean) Emulator.call(get(game.screen(), "save"), "loadPlayer", game.player());
	}

	@Test
	public void healthAtZeroDiesAndFallingOffCostsALifeAndReloadsTheLevel() {
		game.newGame();
		Object hero = game.player();
		set(hero, "health", 1);
		game.teleport(790, 271);
		game.walkRightUntil("the spikes", () -> getInt(hero, "state") == 5);
		assertFalse((Boolean) get(hero, "active"));
		// A new game starts with 4 lives, so one loss leaves 3.
		waitFor("a life lost", 10000, () -> getInt(hero, "lives") == 3);
		// State 4 is the loading screen that follows the logo in ScreensTest.
		game.waitState(4);
		game.waitPlay();
		// The reload refills health to its cap of 6.
		assertEquals(6, getInt(hero, "health"));
		assertEquals(3 * 16, getInt(hero, "posX"));
		// The loss was saved, so the reloaded hero still has 3 lives.
		assertTrue(loadSave());
		assertEquals(3, getInt(hero, "lives"));
	}

	@Test
	public void fallingOffOnTheLastLifeEndsTheGameAndSavesFreshStats() {
		game.newGame();
		Object hero = game.player();
		// The static count on GameCanvas is set here, not the hero's own field.
		game.set("unnamed.GameCanvas", "lives", 1);
		set(hero, "sunStones", 5);
		game.teleport(960, 150);
		waitFor("the game's end", 5000, () -> (Boolean) get(game.screen(), "gameEnded"));
		game.waitState(4);
		game.waitState(6);
		assertTrue(loadSave());
		// The save holds new-game stats (4 lives, no stones), not the 1 life and 5 stones of the
		// lost run.
		assertEquals(4, getInt(hero, "lives"));
		assertEquals(0, getInt(hero, "sunStones"));
	}

	@Test
	public void stageClearTilesLeadOnAndAfterTheLastStageProgressIsReset() {
		game.newGame();
		game.clearStage();
		game.teleport(1390, 271);
		// Either flag ends the walk, whichever the poll sees first.
		game.walkRightUntil("the stage-clear tile", () -> (Boolean) get(game.screen(), "stageCleared")
				|| getInt(game.screen(), "transitionTicks") > 0);
		game.waitState(4);
		game.waitPlay();
		assertEquals(3, game.stage());
		// Clearing a stage saves, so the reload agrees with the stage now in play.
		assertTrue(loadSave());
		assertEquals(3, game.stage());

		game.teleport(410, 271);
		game.walkRightUntil("the stage-clear tile", () -> getInt(game.screen(), "transitionTicks") > 0);
		// After the last stage the game ends in the menu, 6, by way of state 18, not the loading
		// screen.
		game.waitState(18);
		game.waitState(6);
		// Progress goes back to stage 1, both in play and in the save.
		assertEquals(1, game.stage());
		assertTrue(loadSave());
		assertEquals(1, game.stage());
	}

	@Test
	public void doorRestartsAtItsLevel() {
		game.newGame();
		game.teleport(1520, 271);
		game.walkRightUntil("the door", () -> (Boolean) get(game.screen(), "restartPending"));
		game.waitState(4);
		game.waitPlay();
		assertEquals(1, getInt(game.screen(), "level"));
		// The door loads level 1, whose map is 20 wide.
		assertEquals(20, ((Number) game.get("unnamed.TileMap", "mapWidth")).intValue());
	}

	@Test
	public void pauseMenuOpensHelpAndResumesTheSameWorldAsDoesThePauseScreen() {
		game.newGame();
		Object screen = game.screen();
		Object enemy = game.actors("enemies").get(0);
		game.tap(SOFT_LEFT);
		// 13 is the pause menu; the cursor starts on item 0, help (16).
		game.waitState(13);
		game.tap(FIRE);
		game.waitState(16);
		game.tap(FIRE);
		game.waitState(13);
		game.tap(DOWN);
		// DOWN moves the cursor to item 1, resume.
		assertEquals(1, getInt(screen, "menuCursor"));
		game.tap(FIRE);
		game.waitState(14);
		// The same enemy object proves resuming kept the world rather than rebuilding the level.
		assertSame(enemy, game.actors("enemies").get(0));

		game.tap(SOFT_LEFT);
		game.waitState(13);
		// The right soft key leaves the pause menu straight back to play.
		game.tap(SOFT_RIGHT);
		game.waitState(14);

		game.tap(SOFT_RIGHT);
		// The right soft key in play opens the pause screen, 9; FIRE resumes.
		game.waitState(9);
		game.tap(FIRE);
		game.waitState(14);
		assertSame(enemy, game.actors("enemies").get(0));
	}

	@Test
	public void saveAndQuitThenContinueAfterARestartResumesTheSavedGame() throws Exception {
		game.newGame();
		Object hero = game.player();
		game.set("unnamed.GameCanvas", "lives", 2);
		set(hero, "sunStones", 3);
		set(hero, "health", 5);
		game.clearStage();
		game.tap(SOFT_LEFT);
		game.waitState(13);
		game.tap(DOWN);
		// Two DOWNs from item 0 select save and quit, which returns to the main menu.
		game.tap(DOWN);
		game.tap(FIRE);
		game.waitState(6);

		RecordStore progress = RecordStore.openRecordStore("progress", false);
		// DataInputStream reads big-endian ints in the order they were written, so the reads must
		// keep that order.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(progress.getRecord(1)));
		progress.closeRecordStore();
		assertEquals(2, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(92 * 20, in.readInt());

		// After a restart only the record store carries the game over.
		game.restart();
		game.waitState(6);
		// RIGHT moves the menu selection from new game to continue.
		game.tap(RIGHT);
		game.tap(FIRE);
		game.waitPlay();
		assertEquals(2, game.stage());
		assertEquals(2, getInt(game.player(), "lives"));
		assertEquals(3, getInt(game.player(), "sunStones"));
		// Lives, stones and health all come back from the save, not as new-game values.
		assertEquals(5, getInt(game.player(), "health"));
	}
}
