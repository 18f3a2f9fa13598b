/*
 * Checks the HUD by painting a frame off-screen. frame() runs GameCanvas.paint on the display
 * thread into a 240x320 image and copies out its pixels, and empty() counts the pixels of the bar
 * cover colour along one row. The second test sets the quest array so that handing in the last
 * quest starts the screen flash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The HUD's HP and MP bars as the game paints them, and the screen flash of the last quest's hand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HudTest extends GameHarness {
	/** A frame as the game paints it, painted on the display thread into an image in place of the screen. */
	static int[] frame() throws InterruptedException {
		final Image img = Image.createImage(240, 320);
		final boolean[] painted = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				game.paint(img.getGraphics());
				painted[0] = true;
			}
		});
		waitFor("the paint", new Cond() {
			boolean ok() {
				return painted[0];
			}
		});
		int[] px = new int[240 * 320];
		// getRGB copies row by row with a scan length of 240, so pixel (x, y) is px[y * 240 + x].
		img.getRGB(px, 0, 240, 0, 0, 240, 320);
		return px;
	}

	/** Columns of the 70 px bar at (x, y) that the dark cover of its empty part hides. */
	static int empty(int[] px, int x, int y) {
		int n = 0;
		for (int i = 0; i < 70; i++)
			if ((px[y * 240 + x + i] & 0xFFFFFF) == 0x5C3C2C)
				n++;
		return n;
	}

	@Test
	public void a_barsFollowHpAndMp() throws Exception {
		toVillage();
		PlayerUnit p = GameCanvas.player;
		int[] px = frame();
		assertEquals(0, empty(px, 34, 7));
		p.hp = (short) (p.maxHp / 2);
		p.mp = (short) (p.maxMp / 4);
		px = frame();
		// the HP bar at (34, 5), the MP bar at (39, 18); the row 2 px down is covered from column 1 on
		assertEquals(70 - p.hp * 70 / p.maxHp, empty(px, 34, 7));
		assertEquals(70 - p.mp * 70 / p.maxMp, empty(px, 39, 20));
	}

	@Test
	public void b_theLastQuestsHandInFlashesTheScreen() throws Exception {
		byte[] q = GameCanvas.questStates;
		for (int i = 0; i < 15; i++)
			q[i] = 5;
		// Quests 0 to 14 are paid and 15 stands at 3; questAt(33) hands it in, which must move it
		// to 5 and set flashActive.
		q[15] = 3;
		GameCanvas.refreshQuestList(true);
		QuestTest.questAt(33);
		assertEquals(5, q[15]);
		assertTrue(GameCanvas.flashActive);
		waitFor("the flash to end", new Cond() {
			boolean ok() {
				return !GameCanvas.flashActive;
			}
		});
	}
}
