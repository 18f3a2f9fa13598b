/*
 * Plays the story levels to their scripted ends using keys only. playUntil polls done and, between
 * polls, releases the walk keys. It waits while the state is not 30 or Draw.ready is set, and
 * answers locked input or awaiting prompts with fire. Otherwise it walks toward the nearest living
 * enemy of categories 10 to 20 and attacks it, or walks right. level and ENDING are the stopping
 * conditions. Tests run in name order on one game, each continuing from the story state the
 * previous test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story levels' scripts played to their ends: flee, waves, the level-4 escape, the wizard and the level-10 boss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameHarness {
	/**
	 * Plays by keys until done: closes dialogues and tips with fire, walks right, and turns on the
	 * nearest enemy to hit it.
	 */
	static void playUntil(String what, Cond done) throws InterruptedException {
		playUntil(what, done, true);
	}

	static void playUntil(String what, Cond done, boolean fight) throws InterruptedException {
		// A 150-second cap per playthrough, so a stalled script fails with the target named
		// instead of hanging.
		long end = System.currentTimeMillis() + 150000;
		try {
			while (!done.ok()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out playing to " + what);
				// The walk keys are released on every pass, so a key pressed in one pass is held
				// only for that pass's 80 ms sleep.
				game.keyReleased(LEFT);
				game.keyReleased(RIGHT);
				if (GameCanvas.currentState != 30 || Draw.ready) {
					Thread.sleep(40);
					continue;
				}
				if (GameCanvas.inputLocked || Boolean.TRUE.equals(get("awaitingInput"))) {
					tap(FIRE);
					continue;
				}
				Monster t = null;
				for (int i = 0; i < GameCanvas.actors.size(); i++) {
					Monster m = (Monster) GameCanvas.actors.elementAt(i);
					// Keeps the enemy with the smallest absolute distance: given distances -50 and
					// 30, the one at 30 is taken.
					if (m.category >= 10 && m.category <= 20 && m.posY > 0 && m.hp > 0
							&& (t == null || Math.abs(m.distanceToPlayer) < Math.abs(t.distanceToPlayer)))
						t = m;
				}
				// Enemies 160 px away or farther are ignored, and the player walks right instead.
				if (fight && t != null && Math.abs(t.distanceToPlayer) < 160) {
					// Positive distances turn LEFT, the same mapping TutorialTest.fight uses
					// through its negated d.
					int k = t.distanceToPlayer > 0 ? LEFT : RIGHT;
					// Beyond 40 px the player walks toward the enemy for 80 ms; within 40 px it
					// taps to face the enemy, then taps fire.
					if (Math.abs(t.distanceToPlayer) > 40) {
						game.keyPressed(k);
						Thread.sleep(80);
					} else {
						tap(k);
						tap(FIRE);
					}
				} else {
					game.keyPressed(RIGHT);
					Thread.sleep(80);
				}
			}
		} finally {
			game.keyReleased(LEFT);
			game.keyReleased(RIGHT);
		}
	}

	static Cond level(final int level) {
		return new Cond() {
			boolean ok() {
				return GameCanvas.currentState == 30 && GameCanvas.world.levelIndex == level && !Draw.ready;
			}
		};
	}

	static final Cond ENDING = new Cond() {
		boolean ok() {
			return GameCanvas.currentState == 50;
		}
	};

	@Test
	public void a_bossesOfLevelsOneAndTwoFleeAndLeave() throws Exception {
		newGame();
		set("paused", Boolean.FALSE); // the skipped tutorial leaves it on
		for (int lv = 1; lv <= 2; lv++) {
			enter(lv - 1, 0);
			// Actor 0 is the category 18 boss; the reference is kept so that its removal from the
			// actors can be detected.
			final Monster boss = (Monster) GameCanvas.actors.elementAt(0);
			assertEquals(18, boss.category);
			final short x = boss.posX;
			// walking on (no blows) until the script sends him off
			playUntil("the boss of level " + lv + " to run off", new Cond() {
				boolean ok() {
					return !GameCanvas.actors.contains(boss);
				}
			}, false);
			assertEquals(9, boss.scriptMove);
			// Full HP shows he left by the script and not by blows, since fight is false here.
			assertEquals(boss.maxHp, boss.hp);
			assertTrue(boss.posX > x + 240);
		}
	}

	@Test
	public void b_levelThreeWavesLeadToFourWhoseBossEscapesIntoTheVillage() throws Exception {
		set("paused", Boolean.FALSE); // left on by level 2's script, left before its end
		enter(2, 0);
		playUntil("level 4", level(4));
		// The bag is emptied first, so the size check after the escape counts only the two items
		// added.
		GameCanvas.inventory.items.removeAllElements();
		GameCanvas.inventory.addItem(6, 1); // quest items, which the escape takes away
		GameCanvas.inventory.addItem(7, 1);
		playUntil("the village", level(7));
		assertEquals(0, GameCanvas.inventory.items.size());
		assertEquals(1, GameCanvas.player.level);
		assertEquals(2, GameCanvas.storyPhase);
	}

	@Test
	public void c_levelFiveLeadsToSixWhoseWizardEndsTheStory() throws Exception {
		GameCanvas.player.level = 20; // grown on the village's stages
		GameCanvas.player.resetStats();
		// Village record 7 loads level 5.
		enter(7, 7);
		assertEquals(5, GameCanvas.world.levelIndex);
		playUntil("level 6", level(6));
		playUntil("the ending page", ENDING);
	}

	@Test
	public void d_levelTenBossEndsInTheEndingPageThenTheMainMenu() throws Exception {
		byte[] q = GameCanvas.questStates;
		// Quests 0 to 13 are paid and 14 is accepted, so the level-10 fight can complete quest 14.
		for (int i = 0; i < 14; i++)
			q[i] = 5;
		q[14] = 2;
		GameCanvas.refreshQuestList(true); // as when accepted
		// Village record 2 loads level 10.
		enter(7, 2);
		assertEquals(18, ((Monster) GameCanvas.actors.elementAt(0)).category);
		playUntil("the ending page", ENDING);
		assertEquals(3, q[14]);
		press(RIGHT_SOFT);
		waitState(20);
		assertTrue(GameCanvas.world == null);
	}
}
