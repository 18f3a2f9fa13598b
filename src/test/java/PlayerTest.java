/*
 * Exercises the player's moves and fight rules on level 0 of one game started for the class.
 * Before each test the tutorial, pause and camera-follow flags are turned off, actors are cleared,
 * and the test waits for the player to stand with no level-up pop-up. Key presses then drive
 * walking, jumps, crouch and drop, blows, the skill and damage, and the asserts check kind,
 * position, HP, MP, gold and experience. Tests run in name order, and i ends the game, so it must
 * stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's moves and fight rules, on level 0 with the tutorial script switched off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest extends GameHarness {
	static PlayerUnit p;

	/**
	 * Overloads the harness's set for boolean values, writing them with setBoolean.
	 */
	static void set(String name, boolean v) throws Exception {
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setBoolean(game, v);
	}

	@Before
	public void freePlay() throws Exception {
		if (p == null) {
			newGame();
			p = GameCanvas.player;
		}
		set("tutorialRunning", false);
		set("paused", false);
		set("cameraFollowsMonster", false);
		GameCanvas.actors.removeAllElements();
		// Each test starts standing (kind 0) with no pop-up open, so moves left over from the
		// previous test do not leak into it.
		waitKind(0);
		waitFor("the 升级 pop-up to close", new Cond() {
			boolean ok() {
				return !p.showUpgrade;
			}
		});
	}

	static void waitKind(final int kind) throws InterruptedException {
		waitFor("player kind " + kind + " (now " + p.kind + ")", new Cond() {
			boolean ok() {
				return p.kind == kind;
			}
		});
	}

	// a level-1 bear-man dx px ahead of the player
	static Monster spawn(int dx) {
		// Type 10 at level 1, placed on the side the player faces.
		GameCanvas.world.addSpawn(p.posX + (p.facingRight ? dx : -dx), p.posY, 10, 1, (byte) 0);
		return (Monster) GameCanvas.actors.lastElement();
	}

	@Test
	public void a_standsOnTheFloorAndAnimates() throws Exception {
		int y = p.posY, seen = 0;
		for (int i = 0; i < 8; i++) {
			// Each frame index sets one bit; more than one bit after 8 frames shows the idle
			// animation moving.
			seen |= 1 << p.frameIndex;
			frames(1);
		}
		assertEquals(0, p.kind);
		assertEquals(y, p.posY);
		assertTrue("frames shown " + seen, Integer.bitCount(seen) > 1);
	}

	@Test
	public void b_leftAndRightWalk() throws Exception {
		int x = p.posX;
		game.keyPressed(RIGHT);
		frames(4);
		// Kind 2 is walking; '4' walks left, like LEFT.
		assertEquals(2, p.kind);
		game.keyReleased(RIGHT);
		assertTrue(p.posX > x);
		x = p.posX;
		game.keyPressed('4');
		frames(4);
		game.keyReleased('4');
		assertTrue(p.posX < x);
		waitKind(0);
	}

	// rises through wind-up 6 (whose sequence must be odd-long, see role/0.txt) and lands
	@Test
	public void c_jumpsUpForwardAndBack() throws Exception {
		int x = p.posX, y = p.posY;
		// '2' jumps straight up and lands at the same x; '3' jumps forward and '1' jumps back,
		// each landing on the same y.
		press('2');
		assertTrue(p.posY < y);
		waitKind(0);
		assertEquals(y, p.posY);
		assertEquals(x, p.posX);
		press('3');
		assertTrue(p.posY < y);
		waitKind(0);
		assertTrue(p.posX > x);
		x = p.posX;
		press('1');
		waitKind(0);
		assertTrue(p.posX < x);
		assertEquals(y, p.posY);
	}

	@Test
	public void d_secondJumpWhileFalling() throws Exception {
		int y = p.posY;
		press(UP);
		// Kind 10 is falling; one frame in, a second UP sets kind 50 or 56 and moves the player up
		// again.
		waitKind(10);
		frames(1);
		int falling = p.posY;
		press(UP);
		assertTrue(p.kind == 50 || p.kind == 56);
		assertTrue(p.posY < falling);
		waitKind(0);
		assertEquals(y, p.posY);
	}

	@Test
	public void e_crouchAndDropThroughAPlatform() throws Exception {
		press(DOWN);
		frames(1);
		assertEquals(0, p.kind);
		byte[][] map = GameCanvas.world.collisionMap;
		// Five cells of value 2, four tile rows above the feet, form a platform that the player is
		// dropped onto.
		int row = p.posY / 16 - 4, col = p.posX / 16;
		for (int c = col - 2; c <= col + 2; c++)
			map[row][c] = 2;
		p.setPosY((short) (row * 16));
		p.setState((byte) 10);
		waitKind(0);
		assertEquals(row * 16, p.posY);
		// down crouches for one frame; down again while crouched drops through
		game.keyPressed(DOWN);
		// Kind 62 is the crouch; a second DOWN while crouched drops the player through to below y
		// 200.
		waitKind(62);
		game.keyPressed(DOWN);
		game.keyReleased(DOWN);
		waitFor("a drop", new Cond() {
			boolean ok() {
				return p.posY > 200 && p.kind == 0;
			}
		});
		// The cells go back to 0, so later tests do not stand on them.
		for (int c = col - 2; c <= col + 2; c++)
			map[row][c] = 0;
	}

	@Test
	public void f_fireHitsAndAKillPaysAndLevelsUp() throws Exception {
		Monster m = spawn(30);
		frames(2);
		int gold = p.gold, level = p.level, maxHp = p.maxHp;
		// Experience one short of nextLevelExp makes the kill level the player up; seeding
		// Draw.random makes its draws repeat from run to run.
		p.exp = p.nextLevelExp - 1;
		Draw.random = new Random(1);
		for (int i = 0; i < 6 && m.hp > 0; i++)
			press(FIRE);
		assertTrue(m.hp <= 0);
		assertEquals(gold + m.gold, p.gold);
		assertEquals(level + 1, p.level);
		assertTrue(p.maxHp > maxHp);
		assertEquals(p.maxHp, p.hp);
		assertTrue(p.showUpgrade || p.upgradeFrame > 0);
		// Levelling uses up nextLevelExp, so exp ends at reward - 1: with a reward of 5,
		// nextLevelExp - 1 + 5 - nextLevelExp = 4.
		assertEquals(m.getExpReward() - 1, p.exp);
	}

	@Test
	public void g_skillSpendsMpOnlyWhenUnlocked() throws Exception {
		int mp = p.mp;
		// '0' casts the skill for 300 MP while unlocked[2] is set; when it is locked, or with 299
		// MP, nothing is spent and the player stays standing.
		press('0');
		assertEquals(mp - 300, p.mp);
		waitKind(0);
		p.unlocked[2] = false;
		press('0');
		assertEquals(mp - 300, p.mp);
		p.unlocked[2] = true;
		p.mp = 299;
		press('0');
		assertEquals(299, p.mp);
		assertEquals(0, p.kind);
	}

	// the stagger (kind 20) ends in the blink: no further hit for invulnerableMs
	@Test
	public void h_monsterHitHurtsAndBlinks() throws Exception {
		spawn(20);
		final int hp = p.hp;
		// dodgeChance 0 so the bear-man's blow lands.
		p.dodgeChance = 0;
		waitFor("a monster hit", new Cond() {
			boolean ok() {
				return p.hp < hp;
			}
		});
		assertEquals(20, p.kind);
		final int hurt = p.hp;
		// vulnerable false marks the blink; hp stays at its hurt value through it.
		waitFor("the blink", new Cond() {
			boolean ok() {
				return !p.vulnerable;
			}
		});
		assertEquals(hurt, p.hp);
		assertTrue(p.hp > 0);
	}

	// the last test: level 0's script sends a dead player to the menu
	@Test
	public void i_hpZeroIsDeath() throws Exception {
		// With two monsters, hp 1 and vulnerable set, the next blow kills; turning the tutorial
		// back on lets level 0's script take the dead player out of state 30.
		spawn(20);
		spawn(60);
		p.dodgeChance = 0;
		p.hp = 1;
		p.vulnerable = true;
		set("tutorialRunning", true);
		waitFor("death", new Cond() {
			boolean ok() {
				return GameCanvas.currentState != 30;
			}
		});
		assertEquals(0, p.hp);
		assertTrue(p.isDead());
	}
}
