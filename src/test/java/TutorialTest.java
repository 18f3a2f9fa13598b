import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest extends GameHarness {
	static int step() {
		return ((Number) get("scriptStep")).intValue();
	}

	static void closeDialogs() throws InterruptedException {
		while (GameCanvas.inputLocked)
			press(FIRE);
	}

	/** The monsters killed (setup: fighting them by keys takes minutes); the script must bring the next wave. */
	static void clearWave(final int nextStep) throws InterruptedException {
		GameCanvas.actors.removeAllElements();
		waitFor("step " + nextStep + " (now " + step() + ")", new Cond() {
			boolean ok() {
				return step() == nextStep;
			}
		});
	}

	static void walkRightUntil(String what, Cond c) throws InterruptedException {
		game.keyPressed(RIGHT);
		try {
			waitFor(what, c);
		} finally {
			game.keyReleased(RIGHT);
		}
	}

	@Test
	public void tipsAskForEachKeyThenWavesFollowAndTheRightEdgeLeadsToLevel1() throws Exception {
		LevelTest.watchConsole();
		newGame();
		// the script wakes the first two monsters; the tips start when one comes within 96 px
		waitFor("step 10", new Cond() {
			boolean ok() {
				return step() >= 10;
			}
		});
		assertTrue(((Monster) GameCanvas.actors.elementAt(0)).awake);
		int[] keys = { '3', '1', '2', '4', '6', '5' };
		for (int k = 0; k < keys.length; k++) {
			final int s = 20 + k;
			waitFor("the tip of step " + s, new Cond() {
				boolean ok() {
					if (GameCanvas.inputLocked)
						game.keyPressed(FIRE);
					else
						game.keyReleased(FIRE);
					return step() == s && ((Boolean) get("awaitingInput")).booleanValue() && GameCanvas.player.kind == 0 && !GameCanvas.inputLocked;
				}
			});
			game.keyReleased(FIRE);
			press('9');
			assertEquals("a wrong key", s, step());
			press(keys[k]);
			assertEquals("after key " + (char) keys[k], s + 1, step());
		}
		// 5 attacks and brings two more; 6 walks to x 320 and the tip asks for 0
		assertEquals(4, GameCanvas.actors.size());
		press('6');
		waitFor("step 28", new Cond() {
			boolean ok() {
				return step() == 28 && GameCanvas.player.posX >= 320;
			}
		});
		game.keyPressed('0');
		waitFor("the skill", new Cond() {
			boolean ok() {
				return GameCanvas.player.kind == 74;
			}
		});
		game.keyReleased('0');
		clearWave(30);
		assertEquals("wave of step 29", 4, GameCanvas.actors.size());
		walkRightUntil("the first of them within 96 px", new Cond() {
			boolean ok() {
				return step() == 40;
			}
		});
		closeDialogs();
		// each wave holds the camera at 480, 880, then 1040 until it is gone and brings the next
		int[] waves = { 50, 60, 70 }, locks = { 480, 880, 1040 };
		for (int w = 0; w < waves.length; w++) {
			waitFor("the camera free", new Cond() {
				boolean ok() {
					return !LevelMap.cameraLocked;
				}
			});
			walkRightUntil("the camera lock", new Cond() {
				boolean ok() {
					return LevelMap.cameraLocked;
				}
			});
			assertEquals(locks[w], GameCanvas.world.camX, 12);
			clearWave(waves[w]);
			assertEquals(4 - 2 * w, GameCanvas.actors.size());
		}
		walkRightUntil("level 1", new Cond() {
			boolean ok() {
				return GameCanvas.currentState == 70;
			}
		});
		waitState(30);
		assertEquals(1, GameCanvas.world.levelIndex);
		// exit record 0 of level 0: tile (3, 10), then the drop to the floor
		assertEquals(48, GameCanvas.player.posX);
		waitFor("the player on the floor of level 1", new Cond() {
			boolean ok() {
				return GameCanvas.player.posY == LevelTest.FLOOR;
			}
		});
		LevelTest.assertQuietConsole();
	}
}
