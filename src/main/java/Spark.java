/*
 * Each paint draws a 2 by 2 white point at the spark's world position shifted by the camera and
 * uses up one frame of life.
 */
import javax.microedition.lcdui.Graphics;

// An element of GameCanvas.sparkList: a point that shows for its remaining life. Nothing adds one.
public class Spark {
	int x, y;
	byte life;

	public void paint(Graphics g) {
		if (this.life > 0) {
			this.life--;
			g.setColor(0xFFFFFF);
			g.fillRect(this.x - GameCanvas.world.camX, this.y - GameCanvas.world.camY, 2, 2);
		}
	}
}
