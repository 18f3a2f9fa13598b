import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void soundQuestionLeadsThroughTheLogoToTheMainMenu() throws Exception {
		waitState(10);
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
