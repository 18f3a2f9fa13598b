/*
 * Walks through the status screen as one session: each test continues from the screen the previous
 * one left, so the tests must run in name order. num and on read integer and boolean values
 * through get. Test a opens state 90 after adding two items of type 12 and one of type 2. Test b
 * uses one and equips the other, c moves the bag cursor, d abandons a side quest, and e backs out
 * to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status screen (state 90) as a player uses it, one step a press: one flow in method order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusScreenTest extends GameHarness {
	static int num(String field) {
		return ((Number) get(field)).intValue();
	}

	static boolean on(String field) {
		return ((Boolean) get(field)).booleanValue();
	}

	@Test
	public void a_leftSoftInPlayOpensTheStatsTab() throws Exception {
		newGame();
		// the first village stage, as its teleport loads it; the tutorial's pause is lifted
		enter(7, 0);
		set("paused", Boolean.FALSE);
		GameCanvas.inventory.addItem(12, 2);
		GameCanvas.inventory.addItem(2, 1);
		press(LEFT_SOFT);
		waitState(90);
		assertEquals(0, num("statusTab"));
	}

	@Test
	public void b_bagTabUsesAPotionAndEquipsANecklace() throws Exception {
		press(RIGHT);
		assertEquals(1, num("statusTab"));
		press(FIRE);
		assertTrue(on("bagOpen"));
		assertFalse(on("itemMenuOpen"));
		PlayerUnit p = GameCanvas.player;
		int maxHp = p.maxHp;
		p.hp = 10;
		press(FIRE);
		press(FIRE);
		// The potion restores up to 100 HP from 10, capped at maxHp: with maxHp 80 the result is
		// 80.
		assertEquals(Math.min(110, maxHp), p.hp);
		// Two of type 12 were added, so one is left after the use.
		assertEquals(1, ((Inventory.Item) GameCanvas.inventory.items.elementAt(0)).count);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertEquals(2, p.equippedType);
		assertEquals(maxHp + 50, p.maxHp);
		// Equipping takes the type 2 item out of the bag, leaving only the remaining type 12 item
		// and the cursor back at 0.
		assertEquals(1, GameCanvas.inventory.items.size());
		assertEquals(0, num("bagCursor"));
	}

	@Test
	public void c_cursorScrollsAndStopsAtTheLockedRow() throws Exception {
		for (int i = 0; i < 4; i++)
			press(DOWN);
		assertEquals(15, num("bagCursor"));
		assertEquals(1, num("bagScroll"));
		for (int i = 0; i < 5; i++)
			press(RIGHT);
		assertEquals(19, num("bagCursor"));
		press(RIGHT_SOFT);
		assertFalse(on("bagOpen"));
		// Closing the bag also resets its scroll.
		assertEquals(0, num("bagScroll"));
	}

	@Test
	public void d_questTabAbandonsASideQuestAfterTheConfirm() throws Exception {
		Vector side = (Vector) get("sideQuests");
		// A side quest is made accepted by hand: its index goes into sideQuests as a string and
		// its state is set to 2.
		side.addElement("5");
		GameCanvas.questStates[5] = 2;
		press(RIGHT);
		assertEquals(2, num("statusTab"));
		press(FIRE);
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		assertTrue(on("abandonConfirm"));
		press(FIRE);
		assertEquals(0, side.size());
		// Abandoning empties sideQuests and sets quest 5 back to state 1, so it is offered again.
		assertEquals(1, GameCanvas.questStates[5]);
	}

	@Test
	public void e_rightSoftGoesBackToPlay() throws Exception {
		// The first right soft closes the quest list, and the second leaves the status screen for
		// play.
		press(RIGHT_SOFT);
		assertFalse(on("questListOpen"));
		press(RIGHT_SOFT);
		waitState(30);
	}
}
