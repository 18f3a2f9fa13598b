/*
 * Each firefly gets a random delay and a life of 30 to 80 frames. update moves and draws it once
 * per frame, and the owner drops it once isDone returns true. The width passed in is the
 * horizontal limit used by isDone.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A menu firefly in GameCanvas.fireflyList: drifts up and flickers until its life runs out.
public class Projectile {
	public boolean visible = true;
	private Image image;
	private short width;
	private int x, y;
	private int delay, life;

	public Projectile(Image image, short width, short height, short x, short y) {
		this.image = image;
		this.width = width;
		this.x = x;
		this.y = y;
		this.delay = Draw.randomBetween(0, 20);
		this.life = Draw.randomBetween(30, 80);
	}

	// Starts just below the bottom edge.
	public Projectile(Image image, short width, short height) {
		this(image, width, height, (short) Draw.randomBetween(0, width), height);
	}

	public void update(Graphics g) {
		if (!this.visible) {
			if (--this.delay <= 0)
				this.visible = true;
			return;
		}
		// Each frame the firefly drifts -1 to 1 px sideways and 1 px up. It is drawn on three of
		// the four possible random values, which makes it flicker.
		this.x += Draw.randomBetween(-1, 1);
		this.y--;
		this.life--;
		if (this.image != null && Draw.randomBetween(0, 3) > 0)
			g.drawImage(this.image, this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public boolean isDone() {
		// The firefly ends when its life runs out or it leaves the top, the left or the right edge
		// at width.
		return this.life <= 0 || this.y < 0 || this.x < 0 || this.x > this.width;
	}
}
