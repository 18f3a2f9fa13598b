/*
 * Checks the game's passing visual lists. On the main menu the firefly list is polled until one
 * firefly is visible and then gone. In play a monster is moved in front of the player while fire
 * is held, and every effect type and any screen shake are collected. Tests run in name order, so
 * test c reuses the level and player that test b set up.
 */
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Menu fireflies, and the hit sparks, damage numbers, combo and shake of a fight. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectTest extends GameHarness {
	@Test
	public void a_mainMenuFirefliesAppearAndLeaveTheList() throws Exception {
		toMainMenu();
		// A one-element array lets the anonymous Cond keep the firefly it finds; the last visible
		// one in the list wins.
		final Projectile[] fly = new Projectile[1];
		waitFor("a visible firefly", new Cond() {
			boolean ok() {
				Vector v = GameCanvas.fireflyList;
				for (int i = 0; i < v.size(); i++)
					if (((Projectile) v.elementAt(i)).visible)
						fly[0] = (Projectile) v.elementAt(i);
				return fly[0] != null;
			}
		});
		waitFor("the firefly to finish", new Cond() {
			boolean ok() {
				return !GameCanvas.fireflyList.contains(fly[0]);
			}
		});
		// The list still holds fireflies after this one has left it.
		assertTrue(GameCanvas.fireflyList.size() > 0);
	}

	/** Holds fire with a monster just ahead; returns the effect types seen meanwhile. */
	static Vector hit() throws Exception {
		final PlayerUnit p = GameCanvas.player;
		waitFor("the player to stand", new Cond() {
			boolean ok() {
				// Kind 0 is standing, so the attack starts from rest.
				return p.kind == 0;
			}
		});
		Sprite m = (Sprite) GameCanvas.actors.elementAt(0);
		// The first actor is set 30 px to the right of the player on the same row, within reach of
		// the blow.
		m.posX = (short) (p.posX + 30);
		m.posY = p.posY;
		Vector seen = new Vector();
		game.keyPressed(FIRE);
		// 150 polls of 10 ms sample the lists for at least 1.5 s while fire is held; types are
		// kept as Byte so contains compares by value, and "shake" records any non-zero
		// LevelMap.shakeX.
		for (int i = 0; i < 150; i++) {
			Vector v = GameCanvas.effectList;
			for (int j = 0; j < v.size(); j++) {
				Byte t = new Byte(((Effect) v.elementAt(j)).type);
				if (!seen.contains(t))
					seen.addElement(t);
			}
			if (LevelMap.shakeX != 0 && !seen.contains("shake"))
				seen.addElement("shake");
			Thread.sleep(10);
		}
		game.keyReleased(FIRE);
		return seen;
	}

	@Test
	public void b_aHitShowsSparkNumberAndComboThatLeaveTheList() throws Exception {
		startFromMenu();
		enter(7, 0);
		set("paused", Boolean.FALSE);
		Vector seen = hit();
		assertTrue(seen.toString(), seen.contains(new Byte((byte) 0)));
		assertTrue(seen.toString(), seen.contains(new Byte((byte) 4)));
		assertTrue(seen.toString(), seen.contains(new Byte((byte) 6)));
		waitFor("the effects to leave effectList", new Cond() {
			boolean ok() {
				return GameCanvas.effectList.isEmpty();
			}
		});
	}

	@Test
	public void c_theFifthComboHitShakesTheScreen() throws Exception {
		// Combo 4 with a long comboTimer makes the next hit the fifth of the chain.
		GameCanvas.player.combo = 4;
		GameCanvas.player.comboTimer = 1000;
		assertTrue(hit().contains("shake"));
		waitFor("the shake to end", new Cond() {
			boolean ok() {
				return LevelMap.shakeX == 0 && LevelMap.shakeY == 0;
			}
		});
	}
}
