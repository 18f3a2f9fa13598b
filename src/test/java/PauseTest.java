/*
 * Plays one long test through the pause menu (state 80) of a new game. It checks that the cursor
 * stops at items 0 and 4, then picks each item in turn with choose. choose steps up or down to the
 * item, fires, and waits for the screen it opens. The last item confirms a return to the main
 * menu, and the test follows that load's closing wipe and reveal until world and player are
 * cleared and the menu reacts to keys again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu in play (right soft key): its five items, 回主菜单 unloading back to the main menu. */
public class PauseTest extends GameHarness {

	static int item() {
		return ((Number) get("pauseMenuIndex")).intValue();
	}

	static void choose(int item, int state) throws Exception {
		for (int i = 0; i < 5 && item() != item; i++)
			press(item > item() ? DOWN : UP);
		press(FIRE);
		waitState(state);
	}

	@Test
	public void pauseMenuItemsAndBackToTheMainMenu() throws Exception {
		newGame();
		// the level-0 tutorial holds the keys; free the player as in open play
		set("paused", Boolean.FALSE);
		GameCanvas.awaitingInput = false;
		GameCanvas.inputLocked = false;
		press(RIGHT_SOFT);
		waitState(80);
		// Up from 0 and five downs stop at the ends, 0 and 4, rather than wrapping.
		press(UP);
		assertEquals(0, item());
		for (int i = 0; i < 5; i++)
			press(DOWN);
		assertEquals(4, item());

		// Item 0 resumes play in state 30; when the menu opens again, the cursor is back on 0.
		choose(0, 30);
		press(RIGHT_SOFT);
		waitState(80);
		assertEquals(0, item());
		press(RIGHT_SOFT);
		waitState(30);
		press(RIGHT_SOFT);
		waitState(80);

		// Item 1 toggles sound in place with the level's track 8 playing; fire on it turns the
		// sound off.
		choose(1, 80);
		assertTrue(Draw.soundOn);
		assertEquals(8, Draw.currentTrack);
		press(FIRE);
		assertFalse(Draw.soundOn);

		choose(2, 21);
		press(RIGHT);
		press(RIGHT_SOFT);
		waitState(80);
		assertEquals(0, ((Number) get("helpPage")).intValue());
		choose(3, 22);
		press(RIGHT_SOFT);
		waitState(80);

		// Item 4 opens the confirm, state 31: left soft cancels to 80, fire reopens it, and right
		// soft confirms.
		choose(4, 31);
		press(LEFT_SOFT);
		waitState(80);
		press(FIRE);
		waitState(31);
		press(RIGHT_SOFT);
		waitFor("the closing wipe of the load", new Cond() {
			boolean ok() {
				return GameCanvas.currentState == 70 && Draw.transitionActive;
			}
		});
		waitFor("the reveal", new Cond() {
			boolean ok() {
				return Draw.ready && Draw.frameIndex > 2 && Draw.frameIndex < 9;
			}
		});
		// keys are dropped until frame 12 of the reveal
		game.keyPressed(RIGHT);
		// pendingKeyCode stays at keyNone because the key is dropped during the reveal.
		assertEquals(GameCanvas.keyNone, ((Number) get("pendingKeyCode")).intValue());
		game.keyReleased(RIGHT);
		waitState(20);
		// Back on the menu, world and player are null and menu track 0 plays.
		assertNull(GameCanvas.world);
		assertNull(GameCanvas.player);
		assertEquals(0, Draw.currentTrack);
		waitFor("the menu to slide in", new Cond() {
			boolean ok() {
				return ((Number) get("menuPhase")).intValue() == 2 && ((Number) get("menuAnimTick")).intValue() == 1;
			}
		});
		press(RIGHT);
		assertEquals(1, ((Number) get("mainMenuIndex")).intValue());
	}
}
