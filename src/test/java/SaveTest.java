/*
 * Exercises the save-slot dialog through key presses. It saves into an empty slot, restores that
 * game through the main menu's continue entry, then saves over, loads and deletes a used slot, and
 * finally checks that an empty slot does not load. Tests run in name order and share slot 0, which
 * a fills, b overwrites and deletes, and c expects gone. snapshot packs the level, HP, gold, items
 * and the 17 quest states into one string, so a restored game can be compared in a single
 * assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save slots: saving at the village NPC, continuing from the main menu, overwrite, load and delete. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHarness {
	static boolean slotDialog() {
		return VillageTest.flag("slotDialogOpen");
	}

	static void openSaves() throws InterruptedException {
		standAt(34);
		frames(3);
		if (!VillageTest.flag("inDialog"))
			VillageTest.open(34);
		VillageTest.choose("保存");
		assertTrue(slotDialog());
	}

	static void toSlot(int slot) throws InterruptedException {
		while (((Number) get("slotCursor")).intValue() < slot)
			press(DOWN);
	}

	static String snapshot() {
		PlayerUnit p = GameCanvas.player;
		StringBuffer b = new StringBuffer();
		b.append(GameCanvas.world.levelIndex).append(" lv ").append(p.level).append(" hp ").append(p.hp)
				.append(" gold ").append(p.gold).append(" items");
		for (int i = 0; i < GameCanvas.inventory.items.size(); i++) {
			Inventory.Item it = (Inventory.Item) GameCanvas.inventory.items.elementAt(i);
			b.append(' ').append(it.type).append('x').append(it.count);
		}
		b.append(" quests");
		for (int i = 0; i < 17; i++)
			b.append(' ').append(GameCanvas.questStates[i]);
		return b.toString();
	}

	static String saved;

	/** Back to the main menu, then 继续. */
	static void continueFromMenu() throws InterruptedException {
		GameCanvas.setStateAndEnter((byte) 0, ((Byte) get("STATE_MENU")).byteValue());
		waitState(20);
		// Waits for menuPhase 2 and menuAnimTick 1 so that the key presses below are only sent
		// once the menu has reached that phase.
		waitFor("the menu", new Cond() {
			boolean ok() {
				return ((Number) get("menuPhase")).intValue() == 2 && ((Number) get("menuAnimTick")).intValue() == 1;
			}
		});
		// Steps right until entry 1, the continue entry, is selected.
		while (((Number) get("mainMenuIndex")).intValue() != 1)
			press(RIGHT);
		press(FIRE);
	}

	@Test
	public void a_aGameSavedAtTheNpcContinuesFromTheMainMenu() throws Exception {
		toVillage();
		PlayerUnit p = GameCanvas.player;
		p.level = 3;
		p.resetStats();
		// HP is set after resetStats, so the saved value is exactly 17.
		p.hp = 17;
		p.gold = 4321;
		GameCanvas.inventory.addItem(12, 2);
		GameCanvas.questStates[1] = 2;
		openSaves();
		press(FIRE); // slot 0 is empty: saved at once
		assertEquals(17, ((Number) get("tipIndex")).intValue()); // 保存完毕
		press(FIRE);
		press(RIGHT_SOFT);
		assertFalse(slotDialog());
		// Taken after the save, so it records the state written to slot 0 for the comparison after
		// loading.
		saved = snapshot();
		continueFromMenu();
		assertTrue(slotDialog());
		assertEquals(3, GameCanvas.slotLevels[0]); // the slot shows the saved level
		press(FIRE);
		waitState(30);
		assertEquals(saved, snapshot());
		assertFalse(slotDialog());
	}

	@Test
	public void b_aUsedSlotOffersSaveLoadAndDelete() throws Exception {
		PlayerUnit p = GameCanvas.player;
		p.gold = 99;
		openSaves();
		// Fire on the used slot 0 opens its menu instead of saving at once. Its entries are save,
		// then load one down, then delete two down.
		press(FIRE);
		assertTrue(VillageTest.flag("slotMenuOpen"));
		press(FIRE); // save over it
		press(FIRE);
		press(RIGHT_SOFT);
		// Gold is changed after the save, so reading 99 after the load proves that the slot was
		// read back.
		p.gold = 5;
		openSaves();
		press(FIRE);
		press(DOWN);
		press(FIRE); // load it
		waitState(30);
		assertEquals(99, GameCanvas.player.gold);
		openSaves();
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE); // delete it
		assertEquals(18, ((Number) get("tipIndex")).intValue()); // 删除完毕
		assertFalse(Draw.slotExists((byte) 0));
		press(FIRE);
		press(RIGHT_SOFT);
	}

	@Test
	public void c_anEmptySlotDoesNotLoad() throws Exception {
		continueFromMenu();
		// Moves to slot 1, which these tests never write.
		press(DOWN);
		assertTrue(slotDialog());
		press(FIRE);
		frames(5);
		// Still in state 20, the menu state that continueFromMenu waits for, so nothing was
		// loaded.
		assertEquals(20, GameCanvas.currentState);
		press(RIGHT_SOFT);
		assertFalse(slotDialog());
	}
}
