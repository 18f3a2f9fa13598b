/*
 * Drives the quest chain through the village NPCs and the first stage by checking each quest's
 * state byte. The assertions use 0 for not offered, 1 for offered, 2 for accepted, 3 for complete
 * and 5 for paid. The tests run in name order and share the static q, which test a points at
 * GameCanvas.questStates, so b and c depend on a having run first. questAt opens an NPC's menu,
 * picks the quest entry and pages through its dialogue. state blocks until a quest reaches the
 * given value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quests: offered at their level by the NPC's marker, accepted, counted, completed and paid, in chain order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest extends GameHarness {
	/**
	 * Set to GameCanvas.questStates by test a, so writes through it change the game's quest states
	 * directly.
	 */
	static byte[] q;

	/**
	 * Linear search of the actors that returns the first sprite of the given category, or null
	 * when none matches.
	 */
	static Sprite npc(int category) {
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			Sprite s = (Sprite) GameCanvas.actors.elementAt(i);
			if (s.category == category)
				return s;
		}
		return null;
	}

	/** At the NPC: its menu, 任务, the first quest of the list confirmed, its dialogue paged through. */
	static void questAt(int category) throws InterruptedException {
		standAt(category);
		frames(3);
		// The first visit may already have opened the menu, so the menu is only opened by key when
		// it is not showing.
		if (!VillageTest.flag("inDialog"))
			VillageTest.open(category);
		VillageTest.choose("任务");
		assertTrue(VillageTest.flag("taskPanelOpen"));
		press(FIRE);
		press(FIRE);
		// Pages at most 30 more times, so a panel that never closes ends the loop instead of
		// hanging, and the assertions that follow report it.
		for (int i = 0; i < 30 && VillageTest.flag("taskPanelOpen"); i++)
			press(FIRE);
	}

	static void state(final int quest, final int state) throws InterruptedException {
		waitFor("quest " + quest + " in state " + state, new Cond() {
			boolean ok() {
				return q[quest] == state;
			}
		});
	}

	@Test
	public void a_questIsAcceptedCompletedAndPaidAtItsNpcs() throws Exception {
		toVillage();
		q = GameCanvas.questStates;
		assertEquals(1, q[0]);
		assertTrue(npc(34).exclaimMark); // the giver's marker
		questAt(34);
		assertEquals("接受任务", get("tipMessage"));
		press(FIRE);
		state(0, 3); // a talk quest completes once accepted
		assertTrue(npc(33).questionMark); // the hand-in marker
		PlayerUnit p = GameCanvas.player;
		int exp = p.exp;
		questAt(33);
		assertEquals(5, q[0]);
		// Payment trace: with maxHp 100 and exp 0 before, the player ends with 0 + 50 + 10 = 60.
		assertEquals(exp + p.maxHp / 2 + 10, p.exp);
		assertTrue(((String) get("tipMessage")).startsWith("获得经验:"));
		press(FIRE);
		// the chain offers the next quest only now
		assertEquals(1, q[1]);
		assertEquals(0, q[2]);
	}

	@Test
	public void b_questFiveCountsKillsToTwentyThenCompletes() throws Exception {
		for (int i = 0; i < 5; i++)
			q[i] = 5;
		q[5] = 2;
		// 19 kills plus the one made below reach the count of 20 that completes quest 5.
		GameCanvas.barbarianKills = 19;
		GameCanvas.refreshQuestList(true); // as when accepted
		GameCanvas.setStateAndEnter((byte) 0, GameCanvas.STATE_GAME); // the first stage
		waitState(30);
		Monster m = null;
		// Takes the first actor of category 7 or 10 to 20 as the target; the loop has no bound of
		// its own.
		for (int i = 0; m == null; i++) {
			int c = ((Sprite) GameCanvas.actors.elementAt(i)).category;
			if (c == 7 || c >= 10 && c <= 20)
				m = (Monster) GameCanvas.actors.elementAt(i);
		}
		for (int i = 0; i < 20 && q[5] == 2; i++) {
			// With one HP left, and the player 30 px to its left facing right, each press is a
			// killing blow; the loop stops as soon as quest 5 leaves state 2.
			m.hp = 1;
			GameCanvas.player.setPosX((short) (m.posX - 30));
			GameCanvas.player.setFacingRight(true);
			press(FIRE);
		}
		assertEquals(20, GameCanvas.barbarianKills);
		assertEquals(3, q[5]);
		assertEquals("任务完成", get("tipMessage"));
	}

	@Test
	public void c_aQuestWaitsForItsLevelAndForThePreviousOneToBePaid() throws Exception {
		PlayerUnit p = GameCanvas.player;
		// Quests 0 to 2 are paid and the rest are not offered, so only quest 3's state and the
		// level decide what the refresh offers.
		for (int i = 0; i < 17; i++)
			q[i] = (byte) (i < 3 ? 5 : 0);
		q[3] = 3;
		p.level = 5;
		GameCanvas.refreshQuestList(true);
		assertEquals(0, q[4]); // quest 3 done but not paid
		q[3] = 5;
		p.level = 1;
		GameCanvas.refreshQuestList(true);
		assertEquals(0, q[4]); // quest 4 asks for level 2
		p.level = 2;
		GameCanvas.refreshQuestList(true);
		assertEquals(1, q[4]);
		assertEquals(0, q[5]);
	}
}
