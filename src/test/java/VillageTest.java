/*
 * Tests the village NPCs' menus by keys and provides helpers that QuestTest and SaveTest also
 * call: flag, open and choose. menu reads the current dialogue's entries from dialogTexts at
 * dialogTextOffset plus GameCanvas.dialogGroup, and choose finds a label there, moves the cursor
 * down to it and confirms. Tests run in name order on one game and share p, which a sets. Tests b
 * and c check gold costs and the not-enough case, d checks the arena's gate on quest 8, and e
 * checks the teleporter's quest gate and its scroll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The village NPC menus: talk, restore, repair, the arena and the teleporter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest extends GameHarness {
	/**
	 * The player captured in test a; the later tests change its gold, HP, MP and energy directly.
	 */
	static PlayerUnit p;

	static boolean flag(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	static String[] menu() {
		return ((String[][]) get("dialogTexts"))[((Number) get("dialogTextOffset")).intValue() + GameCanvas.dialogGroup];
	}

	static void open(int category) throws InterruptedException {
		standAt(category);
		press(FIRE);
		waitFor("the NPC menu", new Cond() {
			boolean ok() {
				return flag("inDialog");
			}
		});
	}

	static void choose(String label) throws InterruptedException {
		// A missing label gives -1, which the assertion rejects with the label as its message.
		int i = java.util.Arrays.asList(menu()).indexOf(label);
		assertTrue(label, i >= 0);
		// At most 8 downs, so a cursor that stops moving cannot loop forever.
		for (int k = 0; k < 8 && GameCanvas.dialogCursor < i; k++)
			press(DOWN);
		press(FIRE);
	}

	static void waitTip(final String text) throws InterruptedException {
		waitFor(text, new Cond() {
			boolean ok() {
				return text.equals(get("tipMessage"));
			}
		});
		frames(15);
	}

	@Test
	public void a_fireAtAnNpcOpensItsMenuAndTalkShowsALine() throws Exception {
		toVillage();
		p = GameCanvas.player;
		standAt(34);
		// the first visit to the quest giver opens the menu by itself, once
		waitFor("the first menu", new Cond() {
			boolean ok() {
				return flag("inDialog");
			}
		});
		press(RIGHT_SOFT);
		assertEquals(false, flag("inDialog"));
		open(34);
		assertEquals("对话,任务,恢复,保存,取消", join(menu()));
		choose("对话");
		assertTrue(GameCanvas.inputLocked);
		int line = ((Number) get("lastLine")).intValue();
		assertTrue("line " + line, line == 10 || line == 11);
		while (GameCanvas.inputLocked)
			press(FIRE);
		open(34);
		choose("取消");
		assertEquals(false, flag("inDialog"));
	}

	/**
	 * Counts items of type 9, the scroll that the arena and teleporter hand out, and returns 0
	 * when the bag has none.
	 */
	static int scrolls() {
		for (int i = 0; i < GameCanvas.inventory.items.size(); i++) {
			Inventory.Item it = (Inventory.Item) GameCanvas.inventory.items.elementAt(i);
			if (it.type == 9)
				return it.count;
		}
		return 0;
	}

	static String join(String[] a) {
		// a[0] is read without a check, so the array must not be empty.
		StringBuffer b = new StringBuffer(a[0]);
		for (int i = 1; i < a.length; i++)
			b.append(',').append(a[i]);
		return b.toString();
	}

	@Test
	public void b_restoreCosts1000GoldOrSaysNotEnough() throws Exception {
		p.gold = 1500;
		p.hp = 1;
		p.mp = 0;
		open(34);
		choose("恢复");
		// Choosing this entry first shows tip 51, and the fire below confirms it.
		assertEquals(51, ((Number) get("tipIndex")).intValue());
		press(FIRE);
		// 1500 minus the 1000 cost leaves 500, which is below the cost, so the second attempt must
		// be refused.
		assertEquals(500, p.gold);
		assertEquals(p.maxHp, p.hp);
		assertEquals(p.maxMp, p.mp);
		waitTip("恢复体力和魔法");
		p.hp = 1;
		open(34);
		choose("恢复");
		press(FIRE);
		waitTip("金钱不足");
		assertEquals(500, p.gold);
		assertEquals(1, p.hp);
	}

	@Test
	public void c_repairCosts1000GoldOrSaysNotEnough() throws Exception {
		p.gold = 1000;
		p.category = 0;
		p.energyA = 0;
		open(36);
		choose("强化");
		assertTrue(flag("repairPromptOpen"));
		press(FIRE);
		assertEquals(p.energyMax, p.energyA);
		// 1000 gold pays for exactly one repair, leaving 0 gold for the refused second attempt.
		assertEquals(0, p.gold);
		waitTip("耐久恢复");
		p.energyA = 0;
		open(36);
		choose("强化");
		press(FIRE);
		waitTip("金钱不足");
		assertEquals(0, p.energyA);
	}

	@Test
	public void d_arenaOpensOnlyOnceItsQuestIsAccepted() throws Exception {
		open(33);
		choose("进入丛林竞技场");
		waitTip("尚未接到此任务");
		press(FIRE);
		// Marking quest 8 paid is what opens the arena on the second try.
		GameCanvas.questStates[8] = 5;
		int n = scrolls();
		open(33);
		choose("进入丛林竞技场");
		waitState(30);
		assertEquals(11, GameCanvas.world.levelIndex);
		// Entering the arena adds one scroll of type 9.
		assertEquals(n + 1, scrolls());
	}

	@Test
	public void e_teleporterGivesTheReturnScrollAndLoadsTheStage() throws Exception {
		p.hp = p.maxHp; // b left 1 HP, which stage 8's monsters take, and a scroll with it
		// Entering the game state with argument 1 lands in the village, level 7, as the assertion
		// checks.
		GameCanvas.setStateAndEnter((byte) 1, GameCanvas.STATE_GAME);
		waitState(30);
		assertEquals(7, GameCanvas.world.levelIndex);
		int n = scrolls();
		// Quest 4 is set to accepted before the menu opens; after that the first stage loads while
		// the second refuses.
		GameCanvas.questStates[4] = 2;
		standAt(37);
		press(FIRE);
		assertTrue(flag("teleportMenuOpen"));
		press(DOWN);
		press(FIRE);
		waitTip("尚未接到此任务"); // stage 2 needs quest 6
		press(FIRE);
		// Back up to the first stage, then confirm it.
		press(UP);
		press(FIRE);
		press(FIRE);
		// the first time, only the hint that every teleporter leads back to the village
		assertTrue(GameCanvas.inputLocked);
		while (GameCanvas.inputLocked)
			press(FIRE);
		press(FIRE);
		waitFor("stage 8", new Cond() {
			boolean ok() {
				return GameCanvas.world != null && GameCanvas.world.levelIndex == 8;
			}
		});
		waitState(30);
		assertEquals(n + 1, scrolls());
	}
}
