/*
 * Answers the opening sound question with right soft. It then checks that the frame is black, that
 * logo state 0 follows and that state 20 comes next with sound off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void soundQuestionLeadsThroughTheLogoToTheMainMenu() throws Exception {
		waitState(10);
		// a paint draws on the Graphics it is handed, not on the first paint's
		assertEquals(0, HudTest.frame()[0] & 0xffffff); // the question's black background
		press(RIGHT_SOFT);
		waitFor("the logo", new Cond() {
			boolean ok() {
				return GameCanvas.currentState == 0;
			}
		});
		waitState(20);
		assertEquals(false, Draw.soundOn);
	}
}
