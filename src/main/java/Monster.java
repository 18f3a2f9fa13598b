/*
 * One Monster is every map actor. Its art comes from a static cache keyed by resource id, so
 * actors of the same kind load their sheet once. activate derives hp, damage, armour and gold from
 * level, which must already be set, and consumes LevelMap.spawnMode. Each frame, updateState
 * measures the distance to the player, removes the actor when it is outside the map, applies
 * gravity and act unless input is locked, then finishes animations. act notices damage by
 * comparing hp with lastHp, wakes enemies within 96 px, walks them toward the player and attacks
 * when the cooldown reaches 0. onKilled decides between dying and healing back.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import game.engine.core.Actor;
import game.engine.core.LevelLoader;

/**
 * A map actor whose category is its spawn type: 7 and 10 to 20 enemies (12, 18, 19 bosses), 31 to
 * 37 NPCs, 1 a platform, the rest props. Kinds 0 idle, 1 walk, 2 hurt, 3 dying and 72 attack use
 * sequences 0 to 4 of the sheet "/monster" + getResourceId().
 */
public class Monster extends Sprite {
	// one Actor per resource id
	private static Hashtable sheets = new Hashtable();

	public byte level;

	public boolean awake;

	// 7 aggressive, 8 passive (never attacks)
	public byte aiMode;

	// 6 approach, 8 stand (both only while controlLocked), 9 flee
	public byte scriptMove;

	public boolean controlLocked;

	// player.posX - posX
	public short distanceToPlayer;

	// attack cooldown, or the frames left in kind 2
	private byte timer;

	private short lastHp;

	private byte lastPlayerKind;

	public void setX(short x) {
		posX = x;
	}

	public void setY(short y) {
		posY = y;
	}

	public void setType(byte type) {
		category = type;
	}

	public int getResourceId() {
		// Categories 1 and 4 have their own sheets, the three bosses share 12, NPCs share 31, and
		// every other category, enemy 7 included, uses 10.
		if (category == 1 || category == 4)
			return category;
		if (category == 12 || category == 18 || category == 19)
			return 12;
		if (category >= 31 && category <= 37)
			return 31;
		return 10;
	}

	/**
	 * A sheet is read once from text section 0 and image section 6. The cache keeps it for all
	 * later monsters with that id.
	 */
	public void loadData(byte unused, int id, LevelLoader l) {
		Integer key = new Integer(id);
		animation = (Actor) sheets.get(key);
		if (animation == null) {
			l.open("/monster" + id);
			animation = new Actor(l, 0);
			animation.setImage(l.loadImage(6));
			l.close();
			sheets.put(key, animation);
		}
	}

	public void activate() {
		// For example, level 3 gives 90 hp (450 on a boss sheet), 40 damage, 3 armour and 6 gold.
		hp = maxHp = lastHp = (short) ((30 + 20 * level) * (getResourceId() == 12 ? 5 : 1));
		baseDamage = (short) (10 * level + 10);
		armor = level;
		gold = 2 * level;
		speed = 3;
		gravityStep = -6;
		// addSpawn hands over its mode: a script's monsters (mode above 0) come for the hero
		// wherever they land; the level's own spawns (-1) and the tutorial's (0) wait
		awake = LevelMap.spawnMode > 0;
		// Resetting to -1 makes the next activate wait unless a new mode is handed over.
		LevelMap.spawnMode = -1;
	}

	private boolean isEnemy() {
		return category == 7 || category >= 10 && category <= 20;
	}

	protected void updateState() {
		// A positive value means the player is to the right.
		distanceToPlayer = (short) (GameCanvas.player.posX - posX);
		// spawns at negative x only preload art; fleeing actors leave at the map edges
		if (posX < 0 || posX > GameCanvas.world.getMapWidth()) {
			GameCanvas.actors.removeElement(this);
			return;
		}
		viewX = (short) (posX - GameCanvas.world.getCamX());
		viewY = (short) (posY - GameCanvas.world.getCamY());
		if (!GameCanvas.inputLocked) {
			if (category != 1)
				fallSimple();
			act();
		}
		setFacingRight(facingRight);
		// Whether the sequence is on its last frame, read before updateFrameBounds runs.
		boolean last = frameIndex >= animation.sequences[sequenceIndex].length - 1;
		updateFrameBounds();
		// the level-10 boss stays in actors until the script clears them
		if (last && kind == 3 && (category != 18 || GameCanvas.world.levelIndex != 10))
			GameCanvas.actors.removeElement(this);
		// && binds tighter than ||, so this reads as a finished attack or a hurt state whose timer
		// has run out. Both return to idle and start a 15-frame cooldown.
		if (last && kind == 72 || kind == 2 && timer == 0) {
			setAnimation((byte) 0);
			timer = 15;
		}
	}

	private void act() {
		int d = distanceToPlayer;
		// hitReady is set again whenever the player's kind changes.
		if (GameCanvas.player.kind != lastPlayerKind) {
			lastPlayerKind = GameCanvas.player.kind;
			hitReady = true;
		}
		if (timer > 0)
			timer--;
		// A drop in hp since the last frame counts as a hit and holds kind 2 for 4 frames.
		if (hp < lastHp)
			hurt((byte) 4);
		lastHp = hp;
		// Hurt, dying and attacking actors (kind above 1) and all non-enemies skip the AI,
		// although NPCs still turn toward the player.
		if (kind > 1 || !isEnemy()) {
			if (category > 30)
				setFacingRight(d > 0);
			return;
		}
		if (Math.abs(d) < 96)
			awake = true;
		boolean fight = !controlLocked && awake;
		setFacingRight(d > 0);
		// Checked in order: flee, approach, attack, idle. For example, with d = -50, a width of 30
		// and an awake, unlocked monster, 50 > 30, so it walks left. A locked monster with
		// scriptMove 6 walks until it is within 96 px.
		if (scriptMove == 9)
			move(d < 0, true);
		else if (fight ? Math.abs(d) > width : controlLocked && scriptMove == 6 && Math.abs(d) >= 96)
			move(d > 0, false);
		else if (fight && aiMode != 8 && timer == 0)
			setAnimation((byte) 72);
		else if (kind != 0)
			setAnimation((byte) 0);
	}

	// off screen, or when fleeing, the step ignores walls and the locked camera's edges
	private void move(boolean right, boolean free) {
		setFacingRight(right);
		if (kind != 1)
			setAnimation((byte) 1);
		// Within 16 px of either screen edge, the plain step runs instead of stepHorizontal.
		if (free || viewX < 16 || viewX > GameCanvas.screenWidth - 16)
			posX += right ? speed : -speed;
		else
			stepHorizontal();
	}

	protected boolean checkDone() {
		return false;
	}

	public void hurt(byte n) {
		if (kind != 3) {
			awake = true;
			// n becomes the length of the hurt state in frames. A dying actor ignores hits.
			timer = n;
			setAnimation((byte) 2);
		}
	}

	public void setAnimation(byte k) {
		kind = k;
		// Attack kind 72 maps to sequence 4, and every other kind uses its own number as the
		// sequence.
		sequenceIndex = k == 72 ? 4 : k;
		frameIndex = 0;
	}

	public boolean reachedFrame(int n) {
		return frameIndex >= n;
	}

	public int getExpReward() {
		return 5 + 3 * level;
	}

	protected boolean isDead() {
		return hp <= 0;
	}

	// a kill starts the dying animation; others (and a locked boss) only heal; the level-4 boss
	// keeps 1 HP, so his script locks him for his escape
	protected void onKilled() {
		// Quest items such as NPCs and props, and script-locked actors, heal to full instead of
		// dying. A kill reports quest progress only once, because kind 3 is then already set.
		if (!isEnemy() || controlLocked)
			hp = maxHp;
		else if (category == 18 && GameCanvas.world.levelIndex == 4)
			hp = 1;
		else if (kind != 3) {
			// the boss's death is quest 14's condition (it completes on level 10)
			GameCanvas.updateQuestProgress(category == 18 ? 14 : 5);
			setAnimation((byte) 3);
		}
	}

	public boolean canBeHit() {
		return visible && !controlLocked;
	}

	public void paint(Graphics g) {
		if (!visible)
			return;
		// The screen shake offsets only move the drawn image.
		int x = posX - GameCanvas.world.getCamX() + LevelMap.shakeX;
		int y = posY - GameCanvas.world.getCamY() + LevelMap.shakeY;
		animation.draw(x, y, sequenceIndex, frameIndex, transform, g);
		// quest markers: "!" a quest to take, "?" one to hand in
		if (exclaimMark || questionMark) {
			g.setColor(0xFFFF00);
			// The marker is drawn above the point at topOffset from the anchor.
			g.drawString(exclaimMark ? "!" : "?", x, y + topOffset, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
