/*
 * Runs monsters in the live game on level 0. A @Before method starts one game for the whole class,
 * then before each test turns off the tutorial, pause and camera-follow flags, clears the actors
 * and refills the player's HP. spawn places a monster through the level's addSpawn relative to the
 * player and returns the actor it appended. The tests then watch that monster's kind, awake flag,
 * hit box and HP as the game thread updates it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Monsters in the game loop, on level 0 with the tutorial script switched off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonsterTest extends GameHarness {
	static PlayerUnit p;

	@Before
	public void freePlay() throws Exception {
		// p is null only before the first test, so newGame runs once per class.
		if (p == null) {
			newGame();
			p = GameCanvas.player;
		}
		String[] off = { "tutorialRunning", "paused", "cameraFollowsMonster" };
		for (int i = 0; i < off.length; i++) {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(off[i]);
			f.setAccessible(true);
			f.setBoolean(game, false);
		}
		GameCanvas.actors.removeAllElements();
		p.setFacingRight(true);
		p.hp = p.maxHp;
	}

	static Monster spawn(int dx, int dy, int type) {
		// Mode 0 takes pixel coordinates here, while test e passes tile coordinates with mode 2;
		// the new monster is the last element of actors.
		GameCanvas.world.addSpawn(p.posX + dx, p.posY + dy, type, 1, (byte) 0);
		return (Monster) GameCanvas.actors.lastElement();
	}

	@Test
	public void a_wakesApproachesAndHitsOnlyOnAttackFrames() throws Exception {
		// Type 10 starts asleep 80 px away; kind 72 is its attack, reached after it wakes and
		// closes in.
		final Monster m = spawn(80, 0, 10);
		assertFalse(m.awake);
		final int hp = p.hp;
		// dodgeChance 0 makes every blow land, so the HP drop can be asserted.
		p.dodgeChance = 0;
		waitFor("an attack", new Cond() {
			boolean ok() {
				return m.kind == 72;
			}
		});
		assertTrue(m.awake);
		assertTrue(Math.abs(m.distanceToPlayer) < 80);
		boolean hitBoxOff = false, hitBoxOn = false;
		// Sampling every 10 ms during the attack must see at least one frame without a hit box and
		// one with it.
		while (m.kind == 72) {
			// frames 0, 1, 4, 5 of the attack have no hit box
			if (m.hitRight == 0 && m.hitLeft == 0)
				hitBoxOff = true;
			else
				hitBoxOn = true;
			Thread.sleep(10);
		}
		assertTrue(hitBoxOff && hitBoxOn);
		assertTrue(p.hp < hp);
	}

	@Test
	public void b_killedMonsterDiesPaysAndLeavesTheActors() throws Exception {
		final Monster m = spawn(24, 0, 10);
		frames(1);
		int gold = p.gold;
		p.exp = 0;
		for (int i = 0; i < 6 && m.hp > 0; i++)
			press(FIRE);
		// Kind 3 is death; the kill pays getExpReward() experience from 0 and the monster's gold.
		assertEquals(3, m.kind);
		assertEquals(m.getExpReward(), p.exp);
		assertEquals(gold + m.gold, p.gold);
		waitFor("the dead monster to leave", new Cond() {
			boolean ok() {
				return !GameCanvas.actors.contains(m);
			}
		});
	}

	// a hurt monster staggers; a prop takes the hit but never dies
	@Test
	public void c_hurtAndPropsAndPlaceholders() throws Exception {
		Monster m = spawn(200, 0, 10);
		frames(1);
		// One point of damage wakes a monster 200 px away and sets kind 2.
		m.hp -= 1;
		frames(1);
		assertEquals(2, m.kind);
		assertTrue(m.awake);
		Monster prop = spawn(30, 0, 0);
		prop.hp = 0;
		// Type 0 is a prop: onKilled restores its HP to maxHp instead of killing it.
		prop.onKilled();
		assertEquals(prop.maxHp, prop.hp);
		// x -50 lies off the map's left edge; this spawn leaves actors by itself while the prop
		// stays.
		GameCanvas.world.addSpawn(-50, p.posY, 10, 1, (byte) 0);
		final Object placeholder = GameCanvas.actors.lastElement();
		waitFor("the placeholder to go", new Cond() {
			boolean ok() {
				return !GameCanvas.actors.contains(placeholder);
			}
		});
		assertTrue(GameCanvas.actors.contains(prop));
	}

	@Test
	public void d_platformHoldsThePlayer() throws Exception {
		final Monster plat = spawn(0, 0, 1);
		frames(1);
		// Dropped 180 px above the platform in kind 10, the player must land 126 to 141 px above
		// its posY and still be standing 5 frames later.
		p.setPosY((short) (plat.posY - 180));
		p.setState((byte) 10);
		waitFor("a landing", new Cond() {
			boolean ok() {
				return p.kind == 0;
			}
		});
		assertTrue(plat.posY - p.posY >= 126 && plat.posY - p.posY < 142);
		frames(5);
		assertEquals(0, p.kind);
	}

	// a script's wave (addSpawn mode above 0) comes from beyond the 96 px it wakes at; a spawn of
	// the level's own table (activated without addSpawn) that follows still waits
	@Test
	public void e_scriptWavesComeFromAfar() throws Exception {
		// Tile coordinates 12 columns right and 2 rows up with mode 2; the monster then comes
		// within 96 px.
		GameCanvas.world.addSpawn((p.posX >> 4) + 12, (p.posY >> 4) - 2, 10, 1, (byte) 2);
		final Monster m = (Monster) GameCanvas.actors.lastElement();
		waitFor("the wave to come", new Cond() {
			boolean ok() {
				return Math.abs(p.posX - m.posX) < 96;
			}
		});
		// A Monster activated without addSpawn stays asleep.
		Monster own = new Monster();
		own.activate();
		assertFalse(own.awake);
	}
}
