/*
 * Drives the arena and two later stages of a started game, with tests run in name order so each
 * one continues from the state the previous one left. Quest progress is written straight into the
 * game's quest-state array and the quest list is refreshed. The tests win waves by clearing actors
 * on every poll, read private timer fields by reflection, and wait for tip texts or level changes
 * that show a quest ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The arena's waves and the quests they complete; quest 6's timer on level 9; the level-14 boss lock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest extends GameHarness {
	/**
	 * Aliases GameCanvas.questStates once test a has reached the village; tests b and c use it
	 * without setting it again.
	 */
	static byte[] q;

	/** Quests before this one paid, this one accepted. */
	static void accept(int quest) {
		// accept(9), for example, leaves q[0..8] at 5 and q[9] at 2; the refresh makes the game
		// rebuild its list from the array.
		for (int i = 0; i < quest; i++)
			q[i] = 5;
		q[quest] = 2;
		GameCanvas.refreshQuestList(true);
	}

	/** Takes every actor off the map (they leave on their next update). */
	static void clearActors() {
		for (int i = 0; i < GameCanvas.actors.size(); i++)
			((Sprite) GameCanvas.actors.elementAt(i)).posX = -1;
	}

	static void waitTip(final String text) throws InterruptedException {
		waitFor(text, new Cond() {
			boolean ok() {
				return text.equals(get("tipMessage"));
			}
		});
	}

	/**
	 * True while an effect of type 9 is in the effect list; test a expects it on arrival and gone
	 * once wave 1 starts.
	 */
	static boolean banner() {
		for (int i = 0; i < GameCanvas.effectList.size(); i++)
			if (((Effect) GameCanvas.effectList.elementAt(i)).type == 9)
				return true;
		return false;
	}

	/** Clears the waves until the wave count reaches n. */
	static void winWavesTo(final int n) throws InterruptedException {
		waitFor("wave " + n, new Cond() {
			boolean ok() {
				// Clearing inside the condition repeats on every 20 ms poll, so the monsters of
				// each new wave are removed too, until currentStage reaches n.
				clearActors();
				return GameCanvas.currentStage >= n;
			}
		});
	}

	@Test
	public void a_arenaWavesFollowTheCountdownCompleteQuestsAndEndInTheVillage() throws Exception {
		toVillage();
		q = GameCanvas.questStates;
		accept(9);
		enter(7, 6);
		assertEquals(11, GameCanvas.world.levelIndex);
		assertTrue(banner());
		// 40 frames is fewer than the 75 of the countdown, so the stage is still 0 here.
		frames(40); // the countdown (5 × 15 frames) holds the first wave
		assertTrue(GameCanvas.waveCountdownActive);
		assertEquals(0, GameCanvas.currentStage);
		waitFor("the first wave", new Cond() {
			boolean ok() {
				return GameCanvas.currentStage == 1;
			}
		});
		assertTrue(!banner() && !GameCanvas.waveCountdownActive);
		// The start of wave 1 leaves quest 9 accepted; only a won wave moves it from 2 to 3.
		assertEquals(2, q[9]);
		winWavesTo(2); // one win
		waitTip("任务完成");
		assertEquals(3, q[9]);
		// Jumping the stage to 15 with quest 12 accepted lets one more cleared wave reach 16
		// without fighting the rest.
		q[9] = q[10] = q[11] = 5;
		q[12] = 2;
		GameCanvas.refreshQuestList(true);
		GameCanvas.currentStage = 15;
		winWavesTo(16); // all won: back through exit record 0
		waitState(30);
		// Exit record 0 puts the player at tile column 4, posX 64 on 16 px tiles.
		assertEquals(7, GameCanvas.world.levelIndex);
		assertEquals(4 * 16, GameCanvas.player.posX);
		assertEquals(3, q[12]);
	}

	/**
	 * Reads a private numeric field as an int, whatever its boxed type.
	 */
	static int timer(String f) {
		return ((Number) get(f)).intValue();
	}

	@Test
	public void b_questSixFailsWhenItsTimerRunsOutAndCompletesWithinIt() throws Exception {
		accept(6);
		enter(7, 1);
		assertEquals(9, GameCanvas.world.levelIndex);
		frames(20);
		// After 20 frames level 9 has set quest 6's timer, whose minutes read 2.
		assertEquals(2, timer("timerMinutes"));
		assertTrue(timer("timerSeconds") < 60);
		// the last second
		set("timerMinutes", new Byte((byte) 0));
		set("timerSeconds", new Byte((byte) 1));
		frames(25);
		assertEquals(0, timer("timerSeconds"));
		// With the timer at zero, clearing the monsters brings the failure tip instead, and quest
		// 6 stays accepted at 2.
		clearActors();
		waitTip("任务失败！需要回到城堡后重新挑战。");
		assertEquals(2, q[6]);
		// back in the village the timer starts afresh
		enter(9, 1);
		assertEquals(7, GameCanvas.world.levelIndex);
		enter(7, 1);
		assertEquals(2, timer("timerMinutes"));
		clearActors();
		waitTip("任务完成");
		assertEquals(3, q[6]);
		// Fire is pressed while the game's awaitingInput flag is set, so test c starts in open
		// play.
		while (VillageTest.flag("awaitingInput"))
			press(FIRE);
	}

	@Test
	public void c_level14BringsItsBossAndHoldsTheCamera() throws Exception {
		enter(7, 5);
		assertEquals(14, GameCanvas.world.levelIndex);
		// HP is refilled every frame so 100 frames of walking right through level 14 reach the
		// boss without dying.
		for (int i = 0; i < 100; i++) {
			GameCanvas.player.hp = GameCanvas.player.maxHp;
			game.keyPressed(RIGHT);
			frames(1);
		}
		game.keyReleased(RIGHT);
		assertTrue(QuestTest.npc(19) != null);
		assertTrue(LevelMap.cameraLocked);
		int camX = GameCanvas.world.camX;
		// The locked camera rests between 240 and 360, and the player stays left of its right
		// edge, camX + screenWidth.
		assertTrue("camX " + camX, camX > 240 && camX < 360);
		assertTrue(GameCanvas.player.posX < camX + GameCanvas.screenWidth);
	}
}
