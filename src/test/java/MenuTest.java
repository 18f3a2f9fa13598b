/*
 * Walks the main menu in one MIDlet run. It answers the sound question with sound on, cycles the
 * seven items, and opens the sound, help, about and more-games screens and comes back. It also
 * checks the pause on hide and finally exits. Tests share state through name order, each starting
 * on the menu the previous one left, with z exiting last. index() and the other readers go through
 * the harness's reflection, and music() reads Draw's private static player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu and its sub-screens, one MIDlet started with sound on; exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

	static int index() {
		return ((Number) get("mainMenuIndex")).intValue();
	}

	static Object music() {
		try {
			java.lang.reflect.Field f = Draw.class.getDeclaredField("musicPlayer");
			f.setAccessible(true);
			// musicPlayer is static, so get takes null.
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void waitMusic() throws Exception {
		waitFor("the music", new Cond() {
			boolean ok() {
				return music() != null;
			}
		});
	}

	/** Right/left to the item, then fire. */
	static void open(int item, int state) throws Exception {
		// At most seven presses, stepping right while the target is above the current index and
		// left otherwise; state is the screen fire must open, such as 21 for help.
		for (int i = 0; i < 7 && index() != item; i++)
			press(item > index() ? RIGHT : LEFT);
		press(FIRE);
		waitState(state);
	}

	/** hideNotify as the window gives it: iconified (pauseApp), restored (startApp's setCurrent). */
	static void hide() throws Exception {
		// pauseApp then startApp through the emulator's access, as iconify and restore do; the
		// game must then set its suspended flag.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		waitFor("the pause", new Cond() {
			boolean ok() {
				return ((Boolean) get("suspended")).booleanValue();
			}
		});
	}

	/** Also: hidden during the reveal after the load, 5 still resumes. */
	@Test
	public void a_soundOnLeadsToTheMenuWithItsMusic() throws Exception {
		waitState(10);
		press(LEFT_SOFT);
		waitFor("the reveal", new Cond() {
			boolean ok() {
				// Frames 3 to 8 of Draw's reveal; hiding here checks that the pause still takes
				// hold after the load.
				return Draw.ready && Draw.frameIndex > 2 && Draw.frameIndex < 9;
			}
		});
		hide();
		waitState(20);
		// '5' leaves the suspended state, after which track 0 plays.
		press('5');
		assertFalse(((Boolean) get("suspended")).booleanValue());
		assertTrue(Draw.soundOn);
		assertEquals(0, Draw.currentTrack);
		waitMusic();
		waitFor("the menu to slide in", new Cond() {
			boolean ok() {
				return ((Number) get("menuPhase")).intValue() == 2 && ((Number) get("menuAnimTick")).intValue() == 1;
			}
		});
	}

	@Test
	public void b_leftAndRightWrapOverSevenItems() throws Exception {
		// With seven items, left from 0 wraps to 6 and right from 6 wraps back to 0.
		press(LEFT);
		assertEquals(6, index());
		press(RIGHT);
		assertEquals(0, index());
		press(RIGHT);
		assertEquals(1, index());
		press(LEFT);
		assertEquals(0, index());
	}

	@Test
	public void c_soundItemTogglesTheMusic() throws Exception {
		// The sound item stays in state 20: fire turns off the sound that test a turned on, and a
		// second fire turns it on again with track 0.
		open(3, 20);
		assertFalse(Draw.soundOn);
		assertNull(music());
		press(FIRE);
		assertTrue(Draw.soundOn);
		assertEquals(0, Draw.currentTrack);
		waitMusic();
	}

	@Test
	public void d_helpPagesTurnAndStopAtTheEnds() throws Exception {
		open(4, 21);
		press(LEFT);
		assertEquals(0, ((Number) get("helpPage")).intValue());
		int last = ((String[]) get("basicHelpTexts")).length - 1;
		// last + 1 presses of right still end on the last page, so right stops there rather than
		// wrapping.
		for (int i = 0; i <= last; i++)
			press(RIGHT);
		assertEquals(last, ((Number) get("helpPage")).intValue());
		press(LEFT);
		assertEquals(last - 1, ((Number) get("helpPage")).intValue());
		press(RIGHT_SOFT);
		waitState(20);
		// Leaving help resets the page to 0.
		assertEquals(0, ((Number) get("helpPage")).intValue());
	}

	@Test
	public void e_aboutScrollsTheCreditsUntilBack() throws Exception {
		open(5, 22);
		frames(5);
		// After 5 frames the credits have scrolled past 3; going back resets creditsScroll.
		assertTrue(((Number) get("creditsScroll")).intValue() > 3);
		press(RIGHT_SOFT);
		waitState(20);
		assertEquals(0, ((Number) get("creditsScroll")).intValue());
	}

	@Test
	public void f_moreGamesPromptGoesBack() throws Exception {
		open(2, 23);
		press(RIGHT_SOFT);
		waitState(20);
	}

	@Test
	public void g_hiddenGamePausesUntilFive() throws Exception {
		hide();
		int i = index();
		// While suspended, right is ignored and no music plays; after '5' the same key moves the
		// cursor to i + 1.
		press(RIGHT);
		assertEquals(i, index());
		assertNull(music());
		press('5');
		assertFalse(((Boolean) get("suspended")).booleanValue());
		waitMusic();
		press(RIGHT);
		assertEquals(i + 1, index());
	}

	@Test
	public void z_exitConfirmsThenEndsTheMidlet() throws Exception {
		// State 32 is the exit confirm: right soft backs out to the menu, fire reopens it on the
		// same item, left soft moves exitPage to 1, and right soft ends the MIDlet, seen when the
		// emulator's current MIDlet changes.
		open(6, 32);
		press(RIGHT_SOFT);
		waitState(20);
		press(FIRE);
		waitState(32);
		press(LEFT_SOFT);
		assertEquals(1, ((Number) get("exitPage")).intValue());
		press(RIGHT_SOFT);
		waitFor("the MIDlet to end", new Cond() {
			boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		assertNull(music());
	}
}
