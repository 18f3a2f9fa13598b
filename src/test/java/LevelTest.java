/*
 * Loads every level through the game's own LevelLoader and checks the start of a new game, while
 * tee'd console streams catch anything the game thread prints. watchConsole installs the copy
 * once, and assertQuietConsole fails on any captured Exception, Error or load-error marker. Test a
 * swaps the actors vector while loading all fifteen levels, so the menu's list is left alone. Test
 * b runs after it in name order and starts a game from the menu that test a reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.core.LevelLoader;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameHarness {
	/**
	 * Tile row 19 at 16 px per tile, y 304, where the player and the monsters land.
	 */
	static final int FLOOR = 19 * 16;
	static final StringBuffer console = new StringBuffer();

	/** Copies System.out and System.err into console, so a test sees what the game thread logs. */
	static void watchConsole() {
		// The leading space marks the streams as already wrapped, so a second call does not wrap
		// the wrappers.
		if (console.length() > 0)
			return;
		console.append(' ');
		System.setOut(tee(System.out));
		System.setErr(tee(System.err));
	}

	static PrintStream tee(final PrintStream to) {
		return new PrintStream(new OutputStream() {
			public void write(int b) {
				// Each byte is passed on unchanged and appended under the console lock, since the
				// game and test threads may both write.
				to.write(b);
				synchronized (console) {
					console.append((char) b);
				}
			}
		}, true);
	}

	/** No exception was printed and no load step logged an error (载入/导入…出错). */
	static void assertQuietConsole() {
		synchronized (console) {
			String s = console.toString();
			assertTrue(s, s.indexOf("Exception") < 0 && s.indexOf("Error") < 0 && s.indexOf("出错") < 0);
		}
	}

	@Test
	public void a_sheetsAndAllFifteenLevelsLoadThroughTheGameCode() throws Exception {
		watchConsole();
		toMainMenu();
		assertTrue(GameCanvas.mainSheet.sequences.length >= 18 && GameCanvas.mainSheet.sequences[0].length >= 26);
		assertTrue(GameCanvas.dialogSheet.sequences.length >= 43);
		LevelLoader l = new LevelLoader();
		// A fresh PlayerUnit outside the running game checks that the player's sprite sequences
		// load.
		PlayerUnit p = new PlayerUnit((short) 6, (short) 4, (byte) 16, (byte) 16);
		p.loadSprites(l);
		assertTrue(p.animation.sequences.length >= 17 && p.animation.sequences[6].length >= 26 && p.animation.sequences[10].length >= 8);
		// the menu does not touch actors; the monsters of each level go there
		Vector menuActors = GameCanvas.actors;
		GameCanvas.actors = new Vector();
		try {
			// levelIndex is set before loadLevel; loadSpawns adds monsters to GameCanvas.actors,
			// which is why a fresh vector is used and the menu's is restored in finally even when
			// an assert fails.
			for (byte level = 0; level < 15; level++) {
				LevelMap m = new LevelMap();
				m.levelIndex = level;
				m.loadLevel(l);
				m.loadSpawns(l);
				assertNotNull("map sheet of level " + level, m.mapLayer);
				byte[][] grid = m.collisionMap;
				assertTrue("rows of level " + level, grid.length >= 20);
				// The bottom row of the collision grid must be solid, value 1, across its whole
				// width.
				for (int x = 0; x < grid[0].length; x++)
					assertEquals("floor of level " + level, 1, grid[grid.length - 1][x]);
				for (int i = 0; i < GameCanvas.actors.size(); i++) {
					Monster mo = (Monster) GameCanvas.actors.elementAt(i);
					assertNotNull(mo.animation);
					assertTrue("spawn inside level " + level, mo.posX < m.getMapWidth() && mo.posY <= m.getMapHeight());
				}
			}
		} finally {
			GameCanvas.actors = menuActors;
		}
		assertQuietConsole();
	}

	@Test
	public void b_aNewGamesPlayerAndMonstersDropOntoTheFloor() throws Exception {
		startFromMenu();
		// PlayerUnit(6, 4) starts at y 64 and the level-0 monsters at tile row 6, high above row 19
		waitFor("the player and the two monsters on the floor", new Cond() {
			boolean ok() {
				// The player and both monsters at y 304 show gravity has run for every actor.
				return GameCanvas.player.posY == FLOOR && GameCanvas.actors.size() == 2
						&& ((Monster) GameCanvas.actors.elementAt(0)).posY == FLOOR && ((Monster) GameCanvas.actors.elementAt(1)).posY == FLOOR;
			}
		});
		assertTrue(GameCanvas.iconSheet.sequences.length >= 87 && GameCanvas.iconSheet.sequences[14].length >= 10);
		assertNotNull(Effect.digits);
		assertQuietConsole();
	}
}
