/*
 * Shared base of all the test classes. It launches the MIDlet once in MicroEmulator's headless
 * mode with in-memory record storage and keeps the MIDlet and its GameCanvas in statics. It gives
 * the tests polling waits, key presses, frame timing and reflective access to private GameCanvas
 * fields. Every wait goes through waitFor's 20 s poll, and the navigation helpers chain:
 * toMainMenu, then startFromMenu, then load or enter on the live game. Steps that change level
 * data run on the display thread through callSerially.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test class on MicroEmulator's headless 240x320 device
 * (each test class runs in its own JVM) and drives it with key presses.
 */
public abstract class GameHarness {
	/**
	 * MIDP key codes as keyPressed receives them; number keys are passed as their characters, such
	 * as '5'.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static MIDlet midlet;
	static GameCanvas game;

	@BeforeClass
	public static void startGame() throws Exception {
		// The static game is kept while the JVM lives, so a second call does not launch another
		// MIDlet.
		if (game != null)
			return;
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "WMIDlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor("the game canvas", new Cond() {
			boolean ok() {
				return Display.getDisplay(midlet).getCurrent() instanceof GameCanvas;
			}
		});
		game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	abstract static class Cond {
		abstract boolean ok();
	}

	/**
	 * Polls every 20 ms on the test thread until c.ok() holds, and fails with the description once
	 * 20000 ms have passed.
	 */
	static void waitFor(String what, Cond c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static void waitState(final int state) throws InterruptedException {
		waitFor("state " + state + " (now " + GameCanvas.currentState + ")", new Cond() {
			boolean ok() {
				// Draw.ready and Draw.transitionActive must both be false as well, so the wait
				// also covers the end of any wipe or reveal.
				return GameCanvas.currentState == state && !Draw.ready && !Draw.transitionActive;
			}
		});
	}

	/** Holds a key for a few frames, so the game's paint loop sees it, then lets it go. */
	static void press(int key) throws InterruptedException {
		game.keyPressed(key);
		// 250 ms held covers about three frames of the 80 ms that frames() assumes; the 120 ms
		// after release lets the game see the key go up.
		Thread.sleep(250);
		game.keyReleased(key);
		Thread.sleep(120);
	}

	/** A key seen by exactly one frame: one blow or step of the keys that play reads while held. */
	static void tap(int key) throws InterruptedException {
		afterFrame();
		game.keyPressed(key);
		afterFrame();
		game.keyReleased(key);
	}

	/** Returns just after the next frame has been painted. */
	static void afterFrame() throws InterruptedException {
		final int f = GameCanvas.animFrame;
		waitFor("a frame", new Cond() {
			boolean ok() {
				// A changed animFrame shows a new frame has begun; the Runnable passed to
				// callSerially then runs on the display thread, so once it has run that thread is
				// past the paint.
				return GameCanvas.animFrame != f;
			}
		});
		Thread.sleep(10);
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitFor("the paint", new Cond() {
			boolean ok() {
				return done[0];
			}
		});
	}

	static void frames(int n) throws InterruptedException {
		// 80 ms per frame of wall-clock time, so counts such as frames(40) are approximate.
		Thread.sleep(80L * n);
	}

	/** A private field of the live GameCanvas (the tests read the game's own state). */
	static Object get(String name) {
		try {
			// getDeclaredField finds only fields declared in GameCanvas itself; for a static field
			// the game argument is ignored. Reflection failures become unchecked, so callers
			// declare no throws.
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(String name, Object value) {
		try {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			// The boxed value must match the field's type, for example a Byte for a byte field, or
			// the set throws.
			f.set(game, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sound question, logo and loading: the way every run reaches the main menu. */
	static void toMainMenu() throws InterruptedException {
		waitState(10);
		// The right soft key answers the sound question the other way from MenuTest's left soft
		// key, which turns sound on.
		press(RIGHT_SOFT);
		waitState(20);
		waitFor("the menu to slide in", new Cond() {
			boolean ok() {
				// menuPhase 2 with menuAnimTick 1 is taken to mean the slide-in has finished and
				// the menu will react to keys.
				return ((Number) get("menuPhase")).intValue() == 2 && ((Number) get("menuAnimTick")).intValue() == 1;
			}
		});
	}

	/** 开始 on the main menu, the story intro skipped: level 0 in play. */
	static void newGame() throws InterruptedException {
		toMainMenu();
		startFromMenu();
	}

	/** 开始 with the cursor on it, the story intro skipped. */
	static void startFromMenu() throws InterruptedException {
		press(FIRE);
		waitState(100);
		// State 100 is the story intro; fire is pressed until it is left, then play state 30 is
		// awaited.
		while (GameCanvas.currentState == 100)
			press(FIRE);
		waitState(30);
	}

	/** Loads the level of exit record r of level from, as the village teleport does. */
	static void enter(int from, int r) throws InterruptedException {
		load(2, from, r);
	}

	/**
	 * The load starts on the display's own thread, between two paints, so no frame is drawn with
	 * the new level index and the old level's data.
	 */
	static void load(final int levelByte, final int from, final int r) throws InterruptedException {
		final boolean[] started = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				// All three steps run in one display-thread call, so no paint falls between
				// setting levelIndex and starting the load.
				GameCanvas.storyPhase = (byte) levelByte;
				GameCanvas.world.levelIndex = (byte) from;
				GameCanvas.setStateAndEnter((byte) r, GameCanvas.STATE_GAME);
				started[0] = true;
			}
		});
		waitFor("the load to start", new Cond() {
			boolean ok() {
				return started[0];
			}
		});
		waitState(30);
	}

	/** A new game taken into the village as the level-4 ending does (first entry, level 1). */
	static void toVillage() throws Exception {
		newGame();
		load(1, 4, 0);
		set("paused", Boolean.FALSE); // left on by the skipped level-0 tutorial
	}

	/** Puts the player on the village NPC of this category and waits until it is the one at hand. */
	static void standAt(final int category) throws InterruptedException {
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			Sprite s = (Sprite) GameCanvas.actors.elementAt(i);
			// If several actors share the category, the player ends on the last of them.
			if (s.category == category)
				GameCanvas.player.setPosX(s.posX);
		}
		waitFor("NPC " + category, new Cond() {
			boolean ok() {
				// dialogGroup equals the category less 31, for example 2 for category 33.
				return GameCanvas.dialogGroup == category - 31;
			}
		});
	}
}
