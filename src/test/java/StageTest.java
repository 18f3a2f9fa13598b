/*
 * Walks the player across level exits and into the village's stages. It checks which level each
 * exit record loads, where the player lands, and that actors settle on the floor.
 * holdRightUntilLoaded presses right on every poll until state 70 appears, answering locked input
 * with fire instead. onFloor waits until the player and every on-map actor outside category 1
 * stand at LevelTest.FLOOR. Tests run in name order on one game: a starts it, b to d reuse it, and
 * a and b also check that the console stayed quiet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends GameHarness {
	/** Holds right (closing the level's dialogues with fire) until the next level loads. */
	static void holdRightUntilLoaded() throws InterruptedException {
		try {
			waitFor("the next level to load", new Cond() {
				boolean ok() {
					// The key is chosen again on each poll, so dialogues that lock input mid-walk
					// are closed with fire and walking resumes after them.
					game.keyPressed(GameCanvas.inputLocked ? FIRE : RIGHT);
					return GameCanvas.currentState == 70;
				}
			});
		} finally {
			// Released even when waitFor fails, so a held right key does not carry over into the
			// next step.
			game.keyReleased(RIGHT);
		}
		waitState(30);
	}

	static void onFloor(final String where) throws InterruptedException {
		waitFor("everyone on the floor of " + where, new Cond() {
			boolean ok() {
				for (int i = 0; i < GameCanvas.actors.size(); i++) {
					Monster m = (Monster) GameCanvas.actors.elementAt(i);
					// Actors with a negative coordinate and actors of category 1 are left out of
					// the check.
					if (m.posY != LevelTest.FLOOR && m.posX >= 0 && m.posY >= 0 && m.category != 1)
						return false;
				}
				return GameCanvas.player.posY == LevelTest.FLOOR;
			}
		});
	}

	@Test
	public void a_rightEdgesLeadThroughTheirExitRecords() throws Exception {
		LevelTest.watchConsole();
		newGame();
		set("paused", Boolean.FALSE); // the skipped tutorial leaves it on
		// 1 → 2 → 3 (placed at the edge; the locks of 3 to 6 hold a player placed there)
		int[] from = { 1, 2 }, to = { 2, 3 };
		for (int i = 0; i < from.length; i++) {
			if (from[i] == 1)
				enter(0, 0);
			GameCanvas.storyPhase = 0;
			onFloor("level " + from[i]);
			// Starts 40 px short of the map's right edge, so holding right reaches the exit
			// quickly.
			GameCanvas.player.setPosX((short) (GameCanvas.world.getMapWidth() - 40));
			holdRightUntilLoaded();
			assertEquals(to[i], GameCanvas.world.levelIndex);
			// Both exits place the player at x 48.
			assertEquals(48, GameCanvas.player.posX);
		}
		onFloor("level 3");
		LevelTest.assertQuietConsole();
	}

	@Test
	public void b_villageRecordsBringUpStagesAndArenaWithEnemiesOnTheFloor() throws Exception {
		// Village exit record r loads stage[r]: record 0 loads level 8, and record 6 loads level
		// 11, the arena.
		int[] stage = { 8, 9, 10, 12, 13, 14, 11 };
		for (int r = 0; r < stage.length; r++) {
			enter(7, r);
			assertEquals(stage[r], GameCanvas.world.levelIndex);
			// the arena's first wave comes after a delay
			waitFor("enemies on level " + stage[r], new Cond() {
				boolean ok() {
					for (int i = 0; i < GameCanvas.actors.size(); i++) {
						int c = ((Monster) GameCanvas.actors.elementAt(i)).category;
						if (c >= 10 && c <= 20)
							return true;
					}
					return false;
				}
			});
			onFloor("level " + stage[r]);
			if (r == 0) {
				// level 8's timed spawns are its ice-cave enemies (15 to 17), which a hit can kill
				waitFor("a timed spawn", new Cond() {
					boolean ok() {
						// More than two actors means the first timed spawn has joined; the newest
						// one is the last element of the vector.
						return GameCanvas.actors.size() > 2;
					}
				});
				int c = ((Monster) GameCanvas.actors.lastElement()).category;
				assertTrue("category " + c, c >= 15 && c <= 17);
			}
		}
		LevelTest.assertQuietConsole();
	}

	@Test
	public void c_deathOnAStageReturnsToTheVillageAlive() throws Exception {
		enter(7, 1);
		assertEquals(9, GameCanvas.world.levelIndex);
		GameCanvas.player.hp = 0;
		waitFor("the village", new Cond() {
			boolean ok() {
				// world is checked for null first, because it can be null while levels change, as
				// test d shows after a death.
				return GameCanvas.world != null && GameCanvas.world.levelIndex == 7 && GameCanvas.currentState == 30 && !Draw.ready;
			}
		});
		// Returning after death leaves the player with at least 1 HP.
		assertTrue(GameCanvas.player.hp >= 1);
		// exit record 1 of level 9: tile (29, 5)
		assertEquals(29 * 16, GameCanvas.player.posX);
	}

	@Test
	public void d_deathBelowTheVillageReturnsToTheMainMenu() throws Exception {
		enter(0, 0);
		assertEquals(1, GameCanvas.world.levelIndex);
		GameCanvas.player.hp = 0;
		waitState(20);
		// Dying on level 1 ends in state 20 with no world at all.
		assertTrue(GameCanvas.world == null);
	}
}
