/*
 * Plays the opening tutorial by keys, from a new game to level 1, following the script's
 * scriptStep counter. At each tip step from 20 to 25, a wrong key must be ignored and the tip's
 * own key must advance the step. Step 28 is passed by casting, turning and attacking as the tips
 * ask. Then three waves each lock the camera and are fought with fight, and walking right leads to
 * level 1. closeDialogs and fight answer locked input with fire, and walkRightUntil holds right
 * only for one wait and always releases it.
 */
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

	/** Fights by keys until the script reaches nextStep: walks up to the first monster, faces it and attacks. */
	static void fight(int nextStep) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (step() < nextStep) {
			// Fails after 30 s with the awaited step and the one reached in the message.
			assertTrue("step " + nextStep + " (now " + step() + ")", System.currentTimeMillis() < end);
			if (GameCanvas.inputLocked)
				press(FIRE);
			else if (GameCanvas.actors.size() > 0) {
				// d is the negated distanceToPlayer, so d > 0 means that pressing right approaches
				// the first monster.
				int d = -((Monster) GameCanvas.actors.elementAt(0)).distanceToPlayer;
				// Walks toward the monster while it is farther than 30 px or the player faces
				// away, and otherwise attacks. With d 50 the press is RIGHT; with d 10 while
				// facing right it is FIRE.
				press(Math.abs(d) > 30 || d > 0 != GameCanvas.player.facingRight ? d > 0 ? RIGHT : LEFT : FIRE);
			} else
				frames(1);
		}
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
		// The keys that the tips of steps 20 to 25 ask for, in order.
		int[] keys = { '3', '1', '2', '4', '6', '5' };
		for (int k = 0; k < keys.length; k++) {
			final int s = 20 + k;
			waitFor("the tip of step " + s, new Cond() {
				boolean ok() {
					// Fire is held only while input is locked, which pages through dialogues
					// during the wait and lets go once the tip awaits its key.
					if (GameCanvas.inputLocked)
						game.keyPressed(FIRE);
					else
						game.keyReleased(FIRE);
					return step() == s && ((Boolean) get("awaitingInput")).booleanValue() && GameCanvas.player.kind == 0 && !GameCanvas.inputLocked;
				}
			});
			game.keyReleased(FIRE);
			// '9' is not asked for by any tip, so the step must stay the same.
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
		// 0 casts the skill on the two from the right; the two passive ones trail the player, and while
		// they stand behind it the tip asks to turn (4), then to attack (5)
		long end = System.currentTimeMillis() + 30000;
		while (step() == 28) {
			assertTrue("step 28 by keys", System.currentTimeMillis() < end);
			// No key is sent while kind is not 0 or input is locked.
			if (GameCanvas.player.kind != 0 || GameCanvas.inputLocked)
				frames(1);
			else if (GameCanvas.actors.size() > 0 && ((Monster) GameCanvas.actors.elementAt(0)).distanceToPlayer > 0) {
				final String tip = GameCanvas.player.facingRight ? "温馨提示:请转身" : "温馨提示:请攻击";
				waitFor(tip, new Cond() {
					boolean ok() {
						return tip.equals(get("tipMessage"));
					}
				});
				// While facing right the tip asks to turn with '4'; after the turn it asks for an
				// attack with fire.
				press(GameCanvas.player.facingRight ? '4' : FIRE);
			} else
				press('0');
		}
		waitFor("step 30", new Cond() {
			boolean ok() {
				return step() == 30;
			}
		});
		// The wave of step 29 brings the count back to four actors.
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
			// The lock position may differ by up to 12 px.
			assertEquals(locks[w], GameCanvas.world.camX, 12);
			fight(waves[w]);
			// Each cleared wave leaves two fewer actors: 4, 2, then 0.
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
