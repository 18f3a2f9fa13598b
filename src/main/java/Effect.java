/*
 * Effects are painted once per frame, and each one advances its own tick. When the tick reaches
 * that effect's limit, kind is set to 10 so its owner can drop it. Damage numbers and sparks are
 * placed in world coordinates shifted by the camera, while the combo counter and countdown use
 * screen coordinates. loadEffects fills the shared digit strip from section 27 of "/System", and
 * clearEffects releases it and empties the list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.engine.core.LevelLoader;

// A short-lived effect in GameCanvas.effectList: hit spark (types 0-3), rising damage number (4),
// combo counter (6), miss (8) and the level-11 countdown (9). kind 10 marks it finished.
public class Effect {
	public static Image digits;
	public byte type;
	public byte kind;
	private int x, y;
	private byte transform;
	private short amount;
	private int tick;

	public Effect(int x, int y, byte transform, byte type) {
		this.x = x;
		this.y = y;
		this.transform = transform;
		this.type = type;
	}

	public void setup(byte type, short amount) {
		this.type = type;
		this.amount = amount;
	}

	public void paint(Graphics g) {
		int sx = this.x - GameCanvas.world.camX;
		int sy = this.y - GameCanvas.world.camY;
		switch (this.type) {
		case 4:
			// The number rises 2 px per frame for 12 frames, 24 px in all.
			Draw.drawNumber(sx, sy - 2 * this.tick, 16, this.amount, 0, digits, 0, false, g);
			if (++this.tick >= 12)
				this.kind = 10;
			break;
		case 6:
			// x and y are used directly as screen coordinates, and the counter lasts 20 frames.
			Draw.drawNumber(this.x, this.y, 16, this.amount, 0, digits, 0, false, g);
			if (++this.tick >= 20)
				this.kind = 10;
			break;
		case 9:
			// Counts amount down, 15 frames a step, where the wave number will show; then lets
			// the waves start.
			Draw.drawNumber(GameCanvas.screenWidth >> 1, 50, 16, this.amount - this.tick / 15, 0, digits, 0, false, g);
			// For example, amount 3 shows 3, 2 and 1 for 15 frames each and ends at tick 45.
			if (++this.tick >= 15 * this.amount) {
				GameCanvas.waveCountdownActive = false;
				this.kind = 10;
			}
			break;
		default:
			if (GameCanvas.effectSheet != null)
				GameCanvas.effectSheet.draw(sx, sy, this.type, this.tick, this.transform, g);
			if (++this.tick >= 4)
				this.kind = 10;
			break;
		}
	}

	public static void loadEffects(LevelLoader l) {
		l.open("/System");
		digits = l.loadImage(27);
		l.close();
	}

	public static void clearEffects() {
		digits = null;
		GameCanvas.effectList.removeAllElements();
	}
}
