package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.UP;
import static unnamed.Emulator.get;
import static unnamed.Emulator.getInt;
import static unnamed.Emulator.set;
import static unnamed.Emulator.waitFor;

import org.junit.After;
import org.junit.Test;

/** Jobs 8 to 12: enemies, bosses, traps, pickups and the dialog tiles. */
public class WorldTest {
	/**
	 * A fresh emulator per test; destroy tears it down after each.
	 */
	private final Emulator game = Emulator.game();

	@After
	public void destroy() {
		game.destroy();
	}

	@Test
	public void enemiesPatrolAndShootStompingKillsAndTouchingHurts() {
		game.newGame();
		Object hero = game.player();
		// Actors are looked up by list name and type number.
		Object face = game.actor("enemies", 17);
		Object monkey = game.actor("enemies", 16);

		game.teleport(getInt(face, "posX") - 60, 271);
		int x = getInt(face, "posX");
		waitFor("a patrol", 3000, () -> getInt(face, "posX") != x);

		game.teleport(getInt(face, "posX"), 271);
		// A new hero has 6 health; one touch takes it to 5.
		waitFor("a hit", 3000, () -> getInt(hero, "health") == 5);
		// the hit starts 30 frames of flicker
		int invulnerable = getInt(hero, "invulnTimer");
		// The poll may see the timer a few frames late, so anything above 20 passes.
		assertTrue("invulnTimer " + invulnerable, invulnerable > 20 && invulnerable <= 30);
		assertTrue((Boolean) get(hero, "flickering"));

		game.teleport(getInt(monkey, "posX") - 100, 271);
		// Type 101 is the shot from enemy type 16.
		waitFor("a shot", 5000, () -> game.actors("bullets").stream().anyMatch(b -> getInt(b, "type") == 101));

		// 30 above ground level, so the hero lands on the enemy from above.
		game.teleport(getInt(monkey, "posX"), 241);
		waitFor("the stomp", 3000, () -> getInt(monkey, "state") == 5);
		// State 5 is death, with health at 0; the body is removed later.
		assertEquals(0, getInt(monkey, "health"));
		waitFor("the body to go", 10000, () -> !game.actors("enemies").contains(monkey));
	}

	@Test
	public void chaserGivesUpWhenItsChaseTimesOut() {
		game.newGame();
		game.clearStage();
		Object chaser = game.actor("enemies", 19);
		game.teleport(getInt(chaser, "posX") - 40, 271);
		// 40 to the left starts the chase, state 2; 200 away times it out into patrol, state 6.
		waitFor("the chase", 3000, () -> getInt(chaser, "state") == 2);
		game.teleport(getInt(chaser, "posX") - 200, 271);
		waitFor("the patrol", 5000, () -> getInt(chaser, "state") == 6);
	}

	/**
	 * The door leads to level 1, where the boss of type 113 is.
	 */
	private void throughTheDoor() {
		game.teleport(1520, 271);
		game.walkRightUntil("the door", () -> (Boolean) get(game.screen(), "restartPending"));
		game.waitState(4);
		game.waitPlay();
	}

	@Test
	public void bossRunsItsPatternsInTurnAndShoots() {
		game.newGame();
		throughTheDoor();
		Object boss = game.actor("enemies", 113);
		// on the top row, away from where the boss stops, it comes back to shoot at the hero
		game.teleport(72, 130);
		// Patterns come in order: subState 0, then 1, then 2.
		waitFor("the second pattern", 15000, () -> getInt(boss, "subState") == 1);
		// Type 102 is the boss's shot.
		waitFor("a shot", 10000, () -> game.actors("bullets").stream().anyMatch(b -> getInt(b, "type") == 102));
		waitFor("the third pattern", 10000, () -> getInt(boss, "subState") == 2);
	}

	@Test
	public void bossDeathClearsTheStageAndOpensTheLastDialog() {
		game.newGame();
		throughTheDoor();
		Object boss = game.actor("enemies", 113);
		set(boss, "health", 1);
		Emulator.frames(2);
		// Just left of the boss and above it, so the hero falls onto it.
		game.teleport(getInt(boss, "posX") - 4, 217);
		waitFor("the boss's death", 3000, () -> getInt(boss, "state") == 5);
		// The boss's death opens dialog stage 9, then the next stage loads.
		waitFor("the last dialog", 10000, () -> getInt(game.screen(), "dialogStage") == 9);
		assertEquals(2, getInt(game.screen(), "dialogMode"));
		game.waitState(4);
		game.waitPlay();
		assertEquals(2, game.stage());
	}

	@Test
	public void secondBossFallsAndCanBeStomped() {
		game.newGame();
		game.clearStage();
		game.clearStage();
		Object boss = game.actor("enemies", 114);
		// 271 is the ground level these tests use, so the boss has landed.
		waitFor("the fall", 3000, () -> getInt(boss, "posY") == 271);
		game.teleport(getInt(boss, "posX"), 225);
		waitFor("the stomp", 3000, () -> getInt(boss, "health") == 7);
		// A stomp takes one health and leaves the boss in state 3 rather than killing it.
		assertEquals(3, getInt(boss, "state"));
	}

	@Test
	public void moversMoveAndCarryTheHeroAndTheSpringLaunchesIt() {
		game.newGame();
		Object hero = game.player();
		game.teleport(648, 230);
		// The spring sets the hero's vertical speed to -20, upward.
		waitFor("the launch", 5000, () -> getInt(hero, "velocityY") == -20);
		waitFor("the height", 3000, () -> getInt(hero, "posY") < 120);

		game.clearStage();
		Object vertical = game.actor("traps", 64);
		int y = getInt(vertical, "posY");
		Object horizontal = game.actor("traps", 65);
		game.teleport(getInt(horizontal, "posX"), 180);
		// Riding means the hero's y stays 8 above the mover's.
		waitFor("the ride", 3000, () -> getInt(hero, "posY") == getInt(horizontal, "posY") - 8);
		int heroX = getInt(hero, "posX");
		int moverX = getInt(horizontal, "posX");
		Emulator.frames(8);
		int moved = getInt(horizontal, "posX") - moverX;
		assertNotEquals(0, moved);
		// Across 8 frames the hero moves the same way as the horizontal mover, so it is carried.
		assertEquals(Integer.signum(moved), Integer.signum(getInt(hero, "posX") - heroX));
		assertNotEquals(y, getInt(vertical, "posY"));
	}

	@Test
	public void spikesHurtAndTheHatHeroBreaksTheBlock() {
		game.newGame();
		Object hero = game.player();
		game.teleport(790, 271);
		game.walkRightUntil("the spikes", () -> getInt(hero, "health") < 6);

		game.teleport(1330, 271);
		// Picking up the hat switches the hero to variant 1 and its second sprite set.
		game.walkRightUntil("the hat", () -> getInt(hero, "variant") == 1);
		assertSame(((Object[]) game.get("unnamed.GameScreen", "heroSprites"))[1], get(hero, "animation"));

		Object block = game.actor("traps", 2);
		game.teleport(1400, 271);
		// The hero must be grounded before UP breaks the block.
		waitFor("the ground", 2000, () -> getInt(hero, "state") == 0);
		game.tap(UP);
		waitFor("the broken block", 5000, () -> !game.actors("traps").contains(block));
		// With the block gone, getCollision gives -1 at its place.
		assertEquals(-1, ((Number) Emulator.call(game.type("unnamed.TileMap"), "getCollision", 1400, 216)).intValue());
	}

	@Test
	public void dropperDropsItsStoneWhichFallsLandsHitsAnEnemyAndFades() {
		game.newGame();
		game.clearStage();
		Object dropper = game.actor("traps", 80);
		// The stone is the first bullet on stage 2, type 100, inactive until dropped.
		Object stone = game.actors("bullets").get(0);
		assertEquals(100, getInt(stone, "type"));
		assertFalse((Boolean) get(stone, "detected"));

		game.teleport(getInt(dropper, "posX"), getInt(dropper, "posY") - 40);
		waitFor("the drop", 5000, () -> (Boolean) get(stone, "detected"));
		// animId 3 marks the landed stone.
		waitFor("the landing", 5000, () -> getInt(stone, "animId") == 3);
		Object monkey = game.actor("enemies", 16);
		set(monkey, "posX", getInt(stone, "posX"));
		set(monkey, "posY", getInt(stone, "posY"));
		waitFor("the hit", 3000, () -> getInt(monkey, "state") == 5);
		// The stone goes inactive again once it fades.
		waitFor("the fade", 8000, () -> !(Boolean) get(stone, "detected"));
	}

	@Test
	public void pickupsRaiseTheirCountersAndHealthStopsAtSix() {
		game.newGame();
		game.clearStage();
		Object hero = game.player();
		set(hero, "health", 5);
		game.walkRightUntil("the pickups", () -> game.actors("pickups").isEmpty());
		assertEquals(1, getInt(hero, "sunStones"));
		assertEquals(1, getInt(hero, "moonStones"));
		assertEquals(1, getInt(hero, "starStones"));
		assertEquals(6, getInt(hero, "health"));
		// Each pickup leaves a floating text.
		assertFalse(((java.util.Vector<?>) game.get("unnamed.GameScreen", "floatingTexts")).isEmpty());
	}

	@Test
	public void dialogTilesFireInOrderAndOnce() {
		game.newGame();
		Object screen = game.screen();
		// The first tile opens dialog stage 1 in mode 2.
		game.walkRightUntil("the first dialog tile", () -> getInt(screen, "dialogStage") == 1);
		assertEquals(2, getInt(screen, "dialogMode"));

		// the third tile before the second: nothing
		game.teleport(466, 200);
		Emulator.frames(10);
		assertEquals(1, getInt(screen, "dialogStage"));

		// A later tile fires only after the earlier one has.
		game.teleport(240, 207);
		game.walkRightUntil("the second dialog tile", () -> getInt(screen, "dialogStage") == 2);
		game.teleport(100, 271);
		game.walkRightUntil("the first tile again", () -> getInt(game.player(), "posX") > 130);
		// Walking over the first tile again leaves the stage at 2, so each tile fires only once.
		assertEquals(2, getInt(screen, "dialogStage"));
	}
}
