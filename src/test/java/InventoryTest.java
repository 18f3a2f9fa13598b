/*
 * Tests the bag both in the running game and on a standalone Inventory. In the game it checks a
 * revive stone added before an HP drop, and twenty items blocking the teleport with a tip. On the
 * standalone bag it checks the slot, stacking and use rules. Tests run in name order, so b starts
 * in the village that a's second death returns to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bag's rules, the revive stone on a stage from the village, and the full bag at the teleport. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InventoryTest extends GameHarness {
	static void die() throws InterruptedException {
		// The game handles the zero HP; the wait ends once hp is above 0 again, by revive or by
		// return to the village.
		GameCanvas.player.hp = 0;
		waitFor("the death to be handled", new Cond() {
			boolean ok() {
				return GameCanvas.player.hp > 0;
			}
		});
	}

	@Test
	public void a_aReviveStoneSavesThePlayerOnceOnAStageFromTheVillage() throws Exception {
		newGame();
		enter(7, 0);
		set("paused", Boolean.FALSE);
		// The first death uses up type 15, leaving the bag empty and the player still on level 8;
		// the second death, with no stone, sends the player to village 7.
		GameCanvas.inventory.addItem(15, 1);
		die();
		assertEquals(GameCanvas.player.maxHp, GameCanvas.player.hp);
		assertEquals(0, GameCanvas.inventory.items.size());
		assertEquals(8, GameCanvas.world.levelIndex);
		die();
		waitState(30);
		assertEquals(7, GameCanvas.world.levelIndex);
	}

	@Test
	public void b_aFullBagKeepsThePlayerInTheVillageWithATip() throws Exception {
		// Types 0 to 19, with 20 in place of 9, fill all twenty unlocked slots.
		for (int t = 0; t < 20; t++)
			GameCanvas.inventory.addItem(t == 9 ? 20 : t, 1);
		set("firstTeleportHint", Boolean.FALSE);
		set("teleportConfirmOpen", Boolean.TRUE);
		set("teleportMenuOpen", Boolean.TRUE);
		press(FIRE);
		assertEquals("背包已满,无法自动获得回城卷", get("tipMessage"));
		frames(10);
		assertEquals(30, GameCanvas.currentState);
		assertEquals(7, GameCanvas.world.levelIndex);
	}

	@Test
	public void c_stacksFillTheUnlockedSlotsAndUsesEmptyThem() {
		Inventory bag = new Inventory(null);
		for (int t = 0; t < 20; t++)
			assertTrue(bag.addItem(t, 1));
		// Twenty slots are unlocked: a 21st type is refused, while another of type 12 stacks on
		// its slot, making a count of 2.
		assertFalse("slot 20 is locked", bag.addItem(20, 1));
		assertTrue(bag.addItem(12, 1));
		assertEquals(20, bag.items.size());
		assertEquals(2, ((Inventory.Item) bag.items.elementAt(12)).count);
		PlayerUnit p = GameCanvas.player;
		p.hp = 1;
		// The first use with the player returns false and the second true; afterwards hp has gone
		// from 1 to min(201, maxHp) and the emptied slot is gone, leaving 19.
		assertFalse(bag.useItem((byte) 12, p));
		assertTrue(bag.useItem((byte) 12, p));
		assertEquals(Math.min(201, p.maxHp), p.hp);
		assertEquals(19, bag.items.size());
		// Without a player, type 15 is used once and then refused.
		assertTrue(bag.useItem((byte) 15));
		assertFalse(bag.useItem((byte) 15));
	}
}
