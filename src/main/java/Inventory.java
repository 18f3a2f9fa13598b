/*
 * items is a Vector of stacks whose index is the slot number. names, descriptions and itemStats
 * are parallel arrays indexed by item type, 17 types in all. A new stack takes the next free slot
 * only if that slot is unlocked. The constructor unlocks slots 0 to 19, and saveSlot and loadGame
 * persist both the stacks and the unlock flags. useItem(index) applies a potion or the return
 * scroll before consuming, while useItem(type) only consumes.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// The bag: up to 25 stacks in slot order, with item names, texts and numbers by type.
public class Inventory {
	public static class Item {
		public byte type;
		/**
		 * count is a byte, so a sum above 127 wraps. For example, 120 + 10 stores -126.
		 */
		public byte count;
	}

	public Vector items = new Vector();
	public String[] names = { "力量戒指", "守护戒指", "生命项链", "魔力项链", "勇者护符", "王者护符", "村长的信", "冰洞钥匙",
			"古老地图", "回城卷", "兽皮", "冰晶", "生命药水", "魔法药水", "大生命药水", "复活石", "万能药水" };
	public String[] descriptions = { "装备后攻击+5", "装备后防御+3", "装备后生命上限+50", "装备后魔法上限+30",
			"装备后生命+30,魔法+20,防御+2,攻击+3", "装备后生命+60,魔法+40,防御+4,攻击+6", "任务物品", "任务物品", "任务物品",
			"在野外使用,返回村庄", "野兽的毛皮,无法使用", "寒冰洞穴的晶石,无法使用", "恢复生命100", "恢复魔法50", "恢复生命300",
			"死亡时自动复活,并震伤周围敌人", "恢复生命300,魔法150" };
	// Per type: 0 HP, 1 MP, 2 defence, 3 attack. Equipment (0-5) adds them as bonuses, potions
	// restore HP and MP, and type 15 deals column 3 as its revive blast.
	public short[][] itemStats = { { 0, 0, 0, 5 }, { 0, 0, 3, 0 }, { 50, 0, 0, 0 }, { 0, 30, 0, 0 }, { 30, 20, 2, 3 },
			{ 60, 40, 4, 6 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, { 100, 0, 0, 0 }, { 0, 50, 0, 0 }, { 300, 0, 0, 0 }, { 0, 0, 0, 100 }, { 300, 150, 0, 0 } };
	// The last row starts locked.
	public boolean[] unlockedSlots = new boolean[25];
	public byte currentTab;
	public byte defaultIndex;

	public Inventory(GameCanvas canvas) {
		// Slots 20 to 24 start locked.
		for (int i = 0; i < 20; i++)
			this.unlockedSlots[i] = true;
	}

	public void drawItem(Graphics g, short x, short y, Item item) {
		// The icon is sequence 28 + type of the icon sheet.
		GameCanvas.iconSheet.draw(x, y, 28 + item.type, 0, 0, g);
		g.setColor(0xFFFFFF);
		// The count is right-aligned to the bottom-right corner of a 33 by 33 cell.
		g.drawString(String.valueOf(item.count), x + 33, y + 33, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// Stacks onto the same type, otherwise takes the next slot if it is unlocked.
	public boolean addItem(int type, int count) {
		for (int i = 0; i < this.items.size(); i++) {
			Item item = (Item) this.items.elementAt(i);
			if (item.type == type) {
				item.count = (byte) (item.count + count);
				return true;
			}
		}
		// A new stack goes to index items.size(). It fails when 25 stacks already exist or that
		// slot is still locked.
		if (this.items.size() >= 25 || !this.unlockedSlots[this.items.size()])
			return false;
		Item item = new Item();
		item.type = (byte) type;
		item.count = (byte) count;
		this.items.addElement(item);
		return true;
	}

	public void removeItem(byte index) {
		this.items.removeElementAt(index);
	}

	// Uses one from the slot; true once the stack is gone.
	public boolean useItem(byte index, PlayerUnit player) {
		Item item = (Item) this.items.elementAt(index);
		// Below level index 8 the scroll is refused and the stack is left untouched. Types 0 to 8,
		// 10 and 11 have no effect here but still lose one from the count.
		if (item.type == 9) {
			// Only from the levels whose exit 1 leads back to the village.
			if (GameCanvas.world.levelIndex < 8)
				return false;
			GameCanvas.setStateAndEnter((byte) 1, GameCanvas.STATE_GAME);
		} else if (item.type > 11) {
			// Restoring is capped at the maximum. For example, hp 250 of 300 with type 12 (+100)
			// becomes 300.
			player.hp = (short) Math.min(player.hp + this.itemStats[item.type][0], player.maxHp);
			player.mp = (short) Math.min(player.mp + this.itemStats[item.type][1], player.maxMp);
		}
		// Returns true only when this use empties the stack and removes it.
		if (--item.count > 0)
			return false;
		this.items.removeElement(item);
		return true;
	}

	// Uses one item of the type; false when there is none.
	public boolean useItem(byte type) {
		for (int i = 0; i < this.items.size(); i++) {
			Item item = (Item) this.items.elementAt(i);
			if (item.type == type) {
				// The method returns right after removing, so the index shift from removeElementAt
				// cannot skip an element.
				if (--item.count <= 0)
					this.items.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	public void refresh(byte tab) {
		this.currentTab = tab;
	}

	public void selectItem(byte index) {
		this.currentTab = index;
	}
}
