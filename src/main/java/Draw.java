/*
 * Static helpers that the rest of the game calls for drawing, music, random numbers, screen
 * transitions and save slots. The drawing helpers reset the clip to the full screen before they
 * draw, because Actor.draw leaves its own clip set on the Graphics. drawOverlay runs once per
 * frame. While transitionActive is set, it closes a black wipe over 8 steps. Once that is done and
 * ready is set, it uncovers the screen over 12 frames and keeps ready until frame 16. saveSlot and
 * loadGame write and read the same fields in the same order to record 1 of the store "save" +
 * slot, so a change to one must be made to the other as well.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import game.engine.core.Actor;

// Static helpers: boxes, text and numbers, music, random numbers, the load wipe and reveal, saves.
public class Draw {

	/**
	 * One shared generator behind every random helper in this class.
	 */
	public static Random random = new Random();

	/**
	 * Stays -1 until the first playTrack call sets it.
	 */
	public static byte currentTrack = -1;
	public static boolean soundOn;
	private static boolean looping;
	/**
	 * At most one player exists at a time, because stopSound closes the current one before
	 * playTrack creates the next.
	 */
	private static Player musicPlayer;

	// Closing wipe when a load starts (pattern transitionPattern 0..7).
	public static boolean transitionActive;
	/**
	 * transitionStep grows by transitionSpeed each frame up to 8. For example, a speed of 2 closes
	 * the wipe in 4 frames.
	 */
	public static int transitionStep, transitionPattern, transitionSpeed;
	// Reveal after a load: input waits for frame 12; lastReady/lastFrameIndex report the frame of the reveal.
	public static boolean ready, lastReady;
	/**
	 * frameIndex counts frames of the reveal, while frameCounter counts every drawOverlay call.
	 */
	public static int frameIndex, frameCounter, lastFrameIndex;

	/**
	 * Actor.draw narrows the clip, so every helper here restores the whole screen before drawing.
	 */
	private static void fullClip(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * A border of -1 means no frame. drawRect gets w-1 and h-1 so the outline lies on the last
	 * pixels of the filled w by h area.
	 */
	public static void fillArea(int fill, int border, int x, int y, int w, int h, Graphics g) {
		fullClip(g);
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		if (border != -1) {
			g.setColor(border);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	// Vertical gradient c1 (top) to c2 (bottom), framed with c3.
	public static void fillGradient(int c1, int c2, int c3, int x, int y, int w, int h, Graphics g) {
		fullClip(g);
		for (int i = 0; i < h; i++) {
			int c = 0;
			// Each pass blends one 8-bit channel: s = 0 is blue, 8 is green and 16 is red, and the
			// top byte stays 0. For example, with a red of 255 at the top, 0 at the bottom, h = 10
			// and i = 5, the red is 255 + (-255 * 5 / 10) = 128. The last row (i = h - 1) stops
			// one step short of c2.
			for (int s = 0; s < 24; s += 8) {
				int a = c1 >> s & 255;
				c |= (a + ((c2 >> s & 255) - a) * i / h) << s;
			}
			g.setColor(c);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
		g.setColor(c3);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// Light message box body: white to c1, framed with c2.
	public static void fillGradientBox(int c1, int c2, int x, int y, int w, int h, Graphics g) {
		fillGradient(0xFFFFFF, c1, c2, x, y, w, h, g);
	}

	// Filled with the lighter colour, framed with the other.
	public static void drawPanel(int cA, int cB, int x, int y, int w, int h, Graphics g) {
		// Brightness is the plain sum of the three channels. On a tie the else branch runs, so cB
		// fills and cA frames.
		if (light(cA) > light(cB)) {
			fillArea(cA, cB, x, y, w, h, g);
		} else {
			fillArea(cB, cA, x, y, w, h, g);
		}
	}

	private static int light(int c) {
		return (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
	}

	public static void drawButton(int x, int y, int w, int h, int style, String label, Graphics g, Font f) {
		fillArea(0x084480, 0xFFFFFF, x, y, w, h, g);
		g.setFont(f);
		// Centres the label horizontally and puts it (h - font height) / 2 below the top.
		g.drawString(label, x + w / 2, y + (h - f.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
	}

	// Frame c1, inner frame c2, filled with fill.
	public static void drawBar(int c1, int c2, int fill, int x, int y, int w, int h, Graphics g) {
		fillArea(fill, c1, x, y, w, h, g);
		g.setColor(c2);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	// Option list centred on the screen, the cursor row highlighted.
	public static void drawMenu(int cursor, String[] items, Graphics g, Font f) {
		// Each row is the font height plus 4. The box is the widest item plus 20 wide and extends
		// 4 px above and below the rows.
		int lh = f.getHeight() + 4;
		int w = 0;
		for (int i = 0; i < items.length; i++) {
			w = Math.max(w, f.stringWidth(items[i]));
		}
		w += 20;
		int x = (GameCanvas.screenWidth - w) / 2;
		int y = (GameCanvas.screenHeight - lh * items.length) / 2;
		fillArea(0x084480, 0xFFFFFF, x, y - 4, w, lh * items.length + 8, g);
		g.setFont(f);
		for (int i = 0; i < items.length; i++) {
			if (i == cursor) {
				g.setColor(0x327AB0);
				g.fillRect(x + 2, y + i * lh, w - 4, lh);
			}
			g.setColor(0xFFFFFF);
			g.drawString(items[i], x + w / 2, y + i * lh + 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// Top-left at (x, y), the first line indented; wraps at w by character, '^' breaks the line.
	public static void drawWrappedText(int color, String s, short w, short x, short y, short indent, Graphics g, Font f) {
		g.setColor(color);
		g.setFont(f);
		int cx = x + indent;
		int cy = y;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int cw = f.charWidth(c);
			// The width check happens before a character is drawn, so a character that would cross
			// x + w starts the next line. A '^' moves down without being drawn. There is no height
			// limit, and if indent plus the first character's width already exceeds w, the first
			// line stays empty.
			if (c == '^' || cx + cw > x + w) {
				cx = x;
				cy += f.getHeight();
				if (c == '^') {
					continue;
				}
			}
			g.drawChar(c, cx, cy, Graphics.TOP | Graphics.LEFT);
			cx += cw;
		}
	}

	// Digit d is frame d of sequence seq; with rightAlign the last digit sits at x.
	public static void drawNumber(int x, int y, int spacing, int value, Actor sheet, int seq, boolean rightAlign, Graphics g) {
		String s = String.valueOf(value);
		if (rightAlign) {
			// For example, value 123 with spacing 16 and x = 100 moves x to 68, so the digits land
			// at 68, 84 and 100.
			x -= (s.length() - 1) * spacing;
		}
		for (int i = 0; i < s.length(); i++) {
			// A minus sign gives '-' - '0' = -3, which getFrameId rejects, so negative numbers
			// draw only their digits.
			sheet.draw(x + i * spacing, y, seq, s.charAt(i) - '0', 0, g);
		}
	}

	// The same from a strip of ten glyphs.
	public static void drawNumber(int x, int y, int spacing, int value, int a, Image strip, int b, boolean rightAlign, Graphics g) {
		String s = String.valueOf(value);
		// The strip is split into ten equal glyphs, and digit d is cut from d * gw.
		int gw = strip.getWidth() / 10;
		if (rightAlign) {
			x -= (s.length() - 1) * spacing;
		}
		fullClip(g);
		for (int i = 0; i < s.length(); i++) {
			int d = s.charAt(i) - '0';
			// Skips the minus sign, whose value is -3.
			if (d >= 0) {
				g.drawRegion(strip, d * gw, 0, gw, strip.getHeight(), 0, x + i * spacing, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// Covers the screen with black: p of n steps of pattern type.
	private static void cover(Graphics g, int type, int p, int n) {
		int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
		// p / n of the screen is covered. With a width of 240, p = 3 and n = 8, cw = 90, and p = n
		// covers everything. Patterns 4 and 5 grow from the centre. Pattern 6 grows 20-px
		// horizontal bands, and 7 and higher grow vertical bands.
		int cw = w * p / n, ch = h * p / n;
		fullClip(g);
		g.setColor(0);
		switch (type) {
			case 0: g.fillRect(0, 0, cw, h); break;
			case 1: g.fillRect(w - cw, 0, cw, h); break;
			case 2: g.fillRect(0, 0, w, ch); break;
			case 3: g.fillRect(0, h - ch, w, ch); break;
			case 4: g.fillRect((w - cw) / 2, 0, cw, h); break;
			case 5: g.fillRect(0, (h - ch) / 2, w, ch); break;
			case 6:
				for (int i = 0; i < h; i += 20) {
					g.fillRect(0, i, w, 20 * p / n);
				}
				break;
			default:
				for (int i = 0; i < w; i += 20) {
					g.fillRect(i, 0, 20 * p / n, h);
				}
		}
	}

	// Every frame: the closing wipe, then after a load the reveal (frames 0..15).
	public static void drawOverlay(Graphics g) {
		frameCounter++;
		// The last* fields keep the values from before this frame's update, so readers see the
		// state the frame started with.
		lastReady = ready;
		lastFrameIndex = frameIndex;
		if (transitionActive) {
			transitionStep += transitionSpeed;
			// The step is clamped when the speed overshoots. At speed 3 the steps are 3, 6, 9, and
			// 9 draws as 8, after which the wipe ends.
			cover(g, transitionPattern, Math.min(transitionStep, 8), 8);
			transitionActive = transitionStep < 8;
		} else if (ready) {
			if (frameIndex < 12) {
				cover(g, transitionPattern, 12 - frameIndex, 12);
			}
			ready = ++frameIndex < 16;
		}
	}

	public static void playTrack(byte id, boolean loop) {
		// The id and loop flag are stored even when sound is off, so restartTrack can replay the
		// track later.
		currentTrack = id;
		looping = loop;
		stopSound(id);
		if (soundOn) {
			try {
				// Plays "/music/<id>.mid". A loop count of -1 repeats the track until it is
				// closed. Any failure, such as a missing file, is swallowed and leaves no music
				// playing.
				musicPlayer = Manager.createPlayer(Draw.class.getResourceAsStream("/music/" + id + ".mid"), "audio/midi");
				musicPlayer.setLoopCount(loop ? -1 : 1);
				musicPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	public static void restartTrack(byte id) {
		playTrack(id, looping);
	}

	public static void stopSound(int id) {
		// Closes whatever player is current, whatever the argument. With nothing playing, this
		// does nothing.
		if (musicPlayer != null) {
			try {
				musicPlayer.close();
			} catch (Exception e) {
			}
			musicPlayer = null;
		}
	}

	public static int random(int n) {
		// Returns 0 to n-1. n must be positive, or nextInt throws.
		return random.nextInt(n);
	}

	// a..b, both included.
	public static int randomBetween(int a, int b) {
		// For example, randomBetween(30, 80) returns one of 51 values. b must not be below a.
		return a + random.nextInt(b - a + 1);
	}

	// a..b-1.
	public static int randomInt(int a, int b) {
		// b must be greater than a.
		return a + random.nextInt(b - a);
	}

	// One of the two ranges, then a value in it; upper bounds excluded.
	public static int randomFromRanges(int a1, int a2, int b1, int b2) {
		// Each range is chosen with even odds, whatever its size.
		return random.nextInt(2) == 0 ? randomInt(a1, a2) : randomInt(b1, b2);
	}

	public static void log(String a) {
		System.out.println(a);
	}

	public static void log(String a, String b) {
		System.out.println(a + b);
	}

	public static void log(String a, String b, String c, String d) {
		System.out.println(a + b + c + d);
	}

	// Equipment bonuses of inventory.itemStats (HP, MP, defence, attack) replace the previous ones.
	public static void onEquip(byte slot, byte type, byte count) {
		// Row type of itemStats supplies the four bonuses. Equipping overwrites the bonuses rather
		// than adding to them, and refreshStats then recomputes the player's stats.
		short[] t = GameCanvas.inventory.itemStats[type];
		PlayerUnit p = GameCanvas.player;
		p.hpBonus = t[0];
		p.manaBonus = t[1];
		p.defenseBonus = t[2];
		p.attackBonus = t[3];
		p.refreshStats();
	}

	/**
	 * Returns record 1, or null when the store is missing or any RMS call fails. Callers treat
	 * null as an empty slot.
	 */
	private static byte[] readSlot(byte slot) {
		try {
			RecordStore rs = RecordStore.openRecordStore("save" + slot, false);
			byte[] b = rs.getRecord(1);
			rs.closeRecordStore();
			return b;
		} catch (Exception e) {
			return null;
		}
	}

	// Also puts the saved player level into slotLevels for the slot dialog.
	public static boolean slotExists(byte slot) {
		byte[] b = readSlot(slot);
		if (b == null) {
			return false;
		}
		// Byte 0 of a save is the player level, because saveSlot writes it first.
		GameCanvas.slotLevels[slot] = b[0];
		return true;
	}

	public static void deleteSlot(byte slot) {
		try {
			RecordStore.deleteRecordStore("save" + slot);
		} catch (Exception e) {
		}
	}

	/**
	 * The layout has no length fields: questStates is written raw, and load reads back exactly as
	 * many bytes as that array holds.
	 */
	public static void saveSlot(byte slot) {
		PlayerUnit p = GameCanvas.player;
		Inventory inv = GameCanvas.inventory;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(bo);
			o.writeByte(p.level);
			o.writeByte(GameCanvas.world.levelIndex);
			o.writeShort(p.posX);
			o.writeShort(p.posY);
			o.writeShort(GameCanvas.world.camX);
			o.writeShort(GameCanvas.world.camY);
			o.write(GameCanvas.questStates);
			o.writeByte(GameCanvas.barbarianKills);
			o.writeByte(GameCanvas.difficultyIndex);
			o.writeBoolean(GameCanvas.quest9GoalMet);
			o.writeBoolean(GameCanvas.quest10GoalMet);
			o.writeBoolean(GameCanvas.quest11GoalMet);
			o.writeBoolean(GameCanvas.quest12GoalMet);
			o.writeBoolean(GameCanvas.quest14GoalMet);
			o.writeBoolean(GameCanvas.bossDefeated);
			o.writeByte(p.category);
			o.writeInt(p.exp);
			o.writeInt(p.gold);
			o.writeShort(p.hp);
			o.writeShort(p.mp);
			o.writeShort(p.hpBonus);
			o.writeShort(p.manaBonus);
			o.writeShort(p.defenseBonus);
			o.writeShort(p.attackBonus);
			o.writeShort(p.energyA);
			o.writeShort(p.energyB);
			o.writeShort(p.energyC);
			// Exactly 10 skill entries and 25 slot flags are written, so these arrays must have at
			// least those sizes.
			for (int i = 0; i < 10; i++) {
				o.writeBoolean(p.unlocked[i]);
				o.writeByte(p.skillTypes[i]);
				o.writeByte(p.skillValues[i]);
			}
			o.writeBoolean(p.facingRight);
			o.writeBoolean(p.autoMode);
			o.writeBoolean(p.godMode);
			o.writeByte(p.equippedType);
			o.writeByte(p.equippedCount);
			for (int i = 0; i < 25; i++) {
				o.writeBoolean(inv.unlockedSlots[i]);
			}
			// The item count is a single byte.
			o.writeByte(inv.items.size());
			for (int i = 0; i < inv.items.size(); i++) {
				Inventory.Item it = (Inventory.Item) inv.items.elementAt(i);
				o.writeByte(it.type);
				o.writeByte(it.count);
			}
			byte[] b = bo.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("save" + slot, true);
			// The first save adds the record, which RMS numbers 1. Later saves overwrite record 1.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
			// The slot dialog's level is updated only after the record has been written without an
			// exception.
			GameCanvas.slotLevels[slot] = p.level;
		} catch (Exception e) {
			log("save failed: ", e.toString());
		}
	}

	// Load step 50 of a continued game: world, player and an empty inventory already exist.
	public static void loadGame(byte slot) {
		PlayerUnit p = GameCanvas.player;
		Inventory inv = GameCanvas.inventory;
		try {
			// A missing slot makes readSlot return null, and the stream constructor throws on it.
			// The catch below logs this and leaves the player unchanged. With truncated data, the
			// fields read before the failure remain applied.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readSlot(slot)));
			p.level = in.readByte();
			GameCanvas.world.levelIndex = in.readByte();
			p.posX = in.readShort();
			p.posY = in.readShort();
			GameCanvas.world.camX = in.readShort();
			GameCanvas.world.camY = in.readShort();
			in.readFully(GameCanvas.questStates);
			GameCanvas.barbarianKills = in.readByte();
			GameCanvas.difficultyIndex = in.readByte();
			GameCanvas.quest9GoalMet = in.readBoolean();
			GameCanvas.quest10GoalMet = in.readBoolean();
			GameCanvas.quest11GoalMet = in.readBoolean();
			GameCanvas.quest12GoalMet = in.readBoolean();
			GameCanvas.quest14GoalMet = in.readBoolean();
			GameCanvas.bossDefeated = in.readBoolean();
			p.category = in.readByte();
			// exp, hp and mp are kept in locals and assigned only after resetStats, so its
			// recomputation cannot replace the saved values.
			int exp = in.readInt();
			p.gold = in.readInt();
			short hp = in.readShort();
			short mp = in.readShort();
			p.hpBonus = in.readShort();
			p.manaBonus = in.readShort();
			p.defenseBonus = in.readShort();
			p.attackBonus = in.readShort();
			p.energyA = in.readShort();
			p.energyB = in.readShort();
			p.energyC = in.readShort();
			for (int i = 0; i < 10; i++) {
				p.unlocked[i] = in.readBoolean();
				p.skillTypes[i] = in.readByte();
				p.skillValues[i] = in.readByte();
			}
			p.setFacingRight(in.readBoolean());
			p.autoMode = in.readBoolean();
			p.godMode = in.readBoolean();
			p.equippedType = in.readByte();
			p.equippedCount = in.readByte();
			// resetStats derives the stats from level, skills and bonuses, then zeroes experience.
			p.resetStats();
			p.exp = exp;
			p.hp = hp;
			p.mp = mp;
			// The unlock flags are restored before the items, so addItem's locked-slot check sees
			// the saved unlocks.
			for (int i = 0; i < 25; i++) {
				inv.unlockedSlots[i] = in.readBoolean();
			}
			// The inventory is expected to be empty, so each saved pair becomes its own stack. A
			// pair whose slot is locked is dropped, because addItem returns false.
			for (int n = in.readByte(); n > 0; n--) {
				inv.addItem(in.readByte(), in.readByte());
			}
		} catch (Exception e) {
			log("load failed: ", e.toString());
		}
	}
}
