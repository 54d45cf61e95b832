package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.LEFT;
import static unnamed.Emulator.RIGHT;
import static unnamed.Emulator.SOFT_RIGHT;
import static unnamed.Emulator.UP;
import static unnamed.Emulator.get;
import static unnamed.Emulator.call;
import static unnamed.Emulator.getInt;
import static unnamed.Emulator.set;
import static unnamed.Emulator.waitFor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Jobs 6 and 7: the first level of play and the hero's moves, with the rules they rest on. */
public class MovesTest {
	private static final int WHITE = 0xffffff;

	private final Emulator game = Emulator.game();

	@After
	public void destroy() {
		game.destroy();
	}

	private List<Integer> types(String list) {
		List<Integer> types = new ArrayList<>();
		for (Object actor : game.actors(list)) {
			types.add(getInt(actor, "type"));
		}
		return types;
	}

	@Test
	public void playLoadsTheMapSpawnsItsActorsOpensTheDialogAndShowsTheHud() {
		game.waitState(6);
		game.tap(FIRE);
		game.waitPlay();
		Object screen = game.screen();
		Object hero = game.player();
		assertEquals(100, ((Number) game.get("unnamed.TileMap", "mapWidth")).intValue());
		assertEquals(3 * 16, getInt(hero, "posX"));
		waitFor("the hero to land", 3000, () -> getInt(hero, "posY") == 271);
		assertEquals("[17, 16]", types("enemies").toString());
		assertTrue(types("traps").containsAll(java.util.Arrays.asList(67, 70, 71, 2)));
		assertEquals("[36]", types("pickups").toString());

		assertEquals(1, getInt(screen, "dialogMode"));
		assertEquals(0, getInt(screen, "dialogStage"));
		game.tap(FIRE);
		assertEquals(1, getInt(screen, "dialogLine"));
		game.tap(SOFT_RIGHT);
		assertEquals(0, getInt(screen, "dialogMode"));
		assertEquals(9, getInt(screen, "dialogLine"));

		// three hearts, the lives digit and the three stone counters
		waitFor("the HUD", 2000, () -> game.pixel(16, 300) == WHITE);
		for (int x : new int[] {36, 56, 82, 126, 170, 218}) {
			assertEquals("x " + x, WHITE, game.pixel(x, 300));
		}
		Emulator.set(hero, "health", 5);
		waitFor("half a heart", 2000, () -> game.pixel(60, 300) != WHITE);
		assertEquals(WHITE, game.pixel(52, 300));
	}

	@Test
	public void heroWalksJumpsCrouchesAndTheCameraFollows() {
		game.newGame();
		Object hero = game.player();
		waitFor("the hero to land", 3000, () -> getInt(hero, "posY") == 271);

		game.press(RIGHT);
		waitFor("the walk to the ledge", 5000, () -> getInt(hero, "posX") >= 140);
		assertEquals(1, getInt(hero, "state"));
		int camera = ((Number) game.get("unnamed.TileMap", "cameraX")).intValue();
		assertTrue("camera " + camera, Math.abs(camera - (getInt(hero, "posX") - 120)) <= 8);
		game.release(RIGHT);
		waitFor("the hero to stop", 2000, () -> getInt(hero, "state") == 0);

		game.tap(UP);
		waitFor("a jump", 2000, () -> getInt(hero, "posY") < 271 - 40);
		waitFor("the landing", 3000, () -> getInt(hero, "posY") == 271 && getInt(hero, "state") == 0);

		game.tap(DOWN);
		assertEquals(6, getInt(hero, "state"));
		int x = getInt(hero, "posX");
		game.press(LEFT);
		Emulator.frames(10);
		assertEquals(7, getInt(hero, "state"));
		int crawled = x - getInt(hero, "posX");
		game.release(LEFT);
		assertTrue("crawled " + crawled, crawled > 0 && crawled < 10 * 4);
		waitFor("the crouch", 2000, () -> getInt(hero, "state") == 6);
		game.tap(UP);
		assertEquals(0, getInt(hero, "state"));
	}

	@Test
	public void digitKeysOneAndThreeJumpDiagonally() {
		game.newGame();
		Object hero = game.player();
		waitFor("the hero to land", 3000, () -> getInt(hero, "posY") == 271);
		int x = getInt(hero, "posX");
		game.tap('3');
		assertEquals(2, getInt(hero, "state"));
		assertTrue((Boolean) get(hero, "driftRight"));
		waitFor("the landing", 3000, () -> getInt(hero, "state") == 0);
		assertTrue(getInt(hero, "posX") > x + 40);

		x = getInt(hero, "posX");
		game.tap('1');
		assertTrue((Boolean) get(hero, "driftLeft"));
		waitFor("the landing", 3000, () -> getInt(hero, "state") == 0);
		assertTrue(getInt(hero, "posX") < x - 40);
	}

	@Test
	public void doubleJumpIsTheAirJumpLeftAfterFallingNotAfterAJump() {
		game.newGame();
		Object hero = game.player();
		game.teleport(100, 100);
		waitFor("the fall", 2000, () -> getInt(hero, "state") == 2);
		game.tap(UP);
		assertEquals(-10, getInt(hero, "velocityY"));
		assertEquals(1, getInt(hero, "airActions"));
		game.tap(UP);
		assertEquals(2, getInt(hero, "airActions"));

		waitFor("the landing", 3000, () -> getInt(hero, "state") == 0);
		game.tap(UP);
		assertEquals(-13, getInt(hero, "velocityY"));
		game.tap(UP);
		assertEquals(-13, getInt(hero, "velocityY"));
		assertEquals(2, getInt(hero, "airActions"));
	}

	@Test
	public void wallJumpPushesOffTheWallUpward() {
		game.newGame();
		Object hero = game.player();
		// falling down the shaft after the tunnel, against its right wall
		game.teleport(487, 100);
		waitFor("the wall", 2000, () -> (Boolean) get(hero, "atLedge"));
		game.tap(UP);
		assertTrue((Boolean) get(hero, "jumping"));
		assertTrue((Boolean) get(hero, "driftLeft"));
		assertFalse((Boolean) get(hero, "flipX"));
		int x = getInt(hero, "posX");
		Emulator.frames(3);
		assertTrue(getInt(hero, "posX") < x);
	}

	@Test
	public void crouchWalksIntoTheLowTunnelWhereTheHeroCannotStandUp() {
		game.newGame();
		Object hero = game.player();
		game.teleport(300, 200);
		waitFor("the ledge", 3000, () -> getInt(hero, "posY") == 207 && getInt(hero, "state") == 0);
		game.press(RIGHT);
		Emulator.frames(8);
		game.release(RIGHT);
		assertTrue("a standing hero walks into the tunnel", getInt(hero, "posX") <= 311);
		waitFor("the hero to stop", 2000, () -> getInt(hero, "state") == 0);

		game.tap(DOWN);
		game.press(RIGHT);
		waitFor("the tunnel", 5000, () -> getInt(hero, "posX") > 360);
		game.release(RIGHT);
		waitFor("the crouch", 2000, () -> getInt(hero, "state") == 6);
		game.tap(UP);
		assertEquals(6, getInt(hero, "state"));
	}

	@Test
	public void heroStopsAtAWallThatOnlyTheMiddleOfItsBodyTouches() {
		game.newGame();
		game.clearStage();
		Object hero = game.player();
		Object platform = game.actor("traps", 66);
		int x = getInt(platform, "posX");
		game.teleport(x, getInt(platform, "posY") - 40);
		waitFor("the platform", 3000, () -> getInt(hero, "state") == 0);
		int y = getInt(hero, "posY");
		int row = (y - 14) / 16;
		assertTrue("head " + y, (y - 28) / 16 < row && y / 16 > row);
		// one solid tile at the height of the body's middle, left of the platform
		int column = (x - 8) / 16 - 1;
		((byte[]) game.get("unnamed.TileMap", "collisionData"))[column + row * ((Number) game.get("unnamed.TileMap", "mapWidth")).intValue()] = 0;
		game.hold(LEFT, 20);
		assertTrue("left edge " + (getInt(hero, "posX") - 8), getInt(hero, "posX") - 8 >= (column + 1) * 16);
	}

	// a short read leaves a broken image, whose size is then waited for forever
	@Test(timeout = 60000)
	public void spriteSheetsReadAnImageHandedOnInPiecesAndKeepMirroredModulesInPlace() throws Exception {
		game.waitState(6);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = MovesTest.class.getResourceAsStream("/hero/pandada0");
		for (int b; (b = in.read()) >= 0;) {
			bytes.write(b);
		}
		// as a stream out of a jar hands it on: a few bytes at a time
		InputStream pieces = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			public int read(byte[] buffer, int offset, int length) throws IOException {
				return super.read(buffer, offset, Math.min(length, 8));
			}
		};
		Object sheet = game.type("unnamed.SpriteSheet").newInstance();
		call(sheet, "read", new DataInputStream(pieces));
		assertEquals(16, call(get(sheet, "sheetImage"), "getWidth"));

		// a module with its own mirror bit, in an unflipped and a flipped cell
		Class<?> image = game.type("javax.microedition.lcdui.Image");
		Object module = call(image, "createImage", 8, 4);
		call(call(module, "getGraphics"), "fillRect", 0, 0, 8, 4);
		set(sheet, "sheetImage", module);
		set(sheet, "regions", new short[] {0, 0, 8, 4});
		set(sheet, "partTables", new short[][] {{0, 2, 2, 0}});
		Object target = call(image, "createImage", 100, 4);
		call(sheet, "drawPart", call(target, "getGraphics"), 50, 0, false, false, 0);
		call(sheet, "drawPart", call(target, "getGraphics"), 30, 0, true, false, 0);
		int[] row = new int[100];
		call(target, "getRGB", row, 0, 100, 0, 0, 100, 1);
		StringBuilder drawn = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			drawn.append((row[i] & 0xffffff) == WHITE ? '.' : '#');
		}
		// flipped at 30: 30 - 2 - 8 = 20; unflipped at 50: 50 + 2 = 52
		assertEquals(dots(20) + "########" + dots(24) + "########" + dots(40), drawn.toString());
	}

	private static String dots(int count) {
		return new String(new char[count]).replace('\0', '.');
	}
}
