/*
 * Base for map-bound game objects: it keeps a map position (posX, posY), a screen position derived
 * from the camera (viewX, viewY), combat stats, and the body and hit boxes of the current
 * animation frame. Movement methods change posX or posY in pixel steps, recompute the view
 * position, and call tile scans over GameCanvas.world.collisionMap to stop, push back or land the
 * sprite. The scans turn the body box into tile rows and columns and test each non-empty tile
 * against short sensors placed in view coordinates, so viewX and viewY must be current before any
 * scan. Jumping and falling share fallPosition, verticalSpeed, jumpTarget and gravityStep, and
 * resetJump restores them between jumps. Effects are appended to GameCanvas.effectList, and
 * platforms are found in GameCanvas.actors.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import game.engine.core.Actor;

/**
 * posX and posY are map pixels; viewX and viewY are the same point minus the camera. Collision
 * uses GameCanvas.world.collisionMap, where types 0 and -1 are empty. Subclasses supply
 * updateState, checkDone, isDead and onKilled.
 */
public abstract class Sprite {
	/**
	 * Supplies frame ids, per-frame rectangles and sequence lengths to updateFrameBounds.
	 */
	protected Actor animation;

	protected Actor altAnimation;

	protected byte kind;

	protected byte facing;

	/**
	 * checkContact narrows its column scan to the column under posX when this is nonzero, tile
	 * type 7 only acts on values below 5, and checkPlatform treats Monsters of category 1 and 6 as
	 * platforms.
	 */
	protected byte category;

	/**
	 * Every overlap test works in view coordinates, so this must be recomputed as posX minus the
	 * camera x after each change to posX.
	 */
	protected short viewX;

	protected short viewY;

	protected short posX;

	protected short posY;

	/**
	 * Cached by each tile scan so that tile positions can be turned into view coordinates.
	 */
	protected short camX;

	protected short camY;

	protected boolean facingRight;

	protected byte speed;

	/**
	 * Body box as offsets from the position, filled in by updateFrameBounds; leftOffset and
	 * topOffset are normally negative.
	 */
	protected int leftOffset;

	protected int topOffset;

	protected int width;

	protected int height;

	protected int rightOffset;

	protected int bottomOffset;

	/**
	 * Hit box offsets from the same frame, used by collidesWith against another sprite's body box.
	 */
	protected int hitLeft;

	protected int hitTop;

	protected int hitRight;

	protected int hitBottom;

	protected int hitWidth;

	protected int hitHeight;

	protected byte jumpHeight;

	protected byte fallRate;

	/**
	 * Frame count used by advanceFrame, advanceFrameClamped and the consumeFrameReached checks;
	 * resetFrame sets it.
	 */
	protected byte frameLimit;

	protected byte frameSkip;

	protected byte[] scratchBuffer;

	protected boolean frameReached;

	protected boolean frameReachedAt;

	/**
	 * In jump this stays positive while the sprite is still rising; the fall methods clamp it to
	 * zero or below and use its absolute value as the distance fallen per call.
	 */
	protected byte verticalSpeed;

	protected byte stepCount;

	protected byte sequenceIndex;

	protected byte frameIndex;

	/**
	 * Mirroring code passed to getRect: setFacingRight stores 0 for right and 2 for left.
	 */
	protected byte transform;

	protected byte jumpPhase;

	protected byte gravity;

	protected byte maxFall;

	protected short healthPoints;

	protected short damage;

	/**
	 * Starts at 10; the scaleBy helpers divide by maxHp, which must be set before they are used.
	 */
	protected short hp = 10;

	protected short mp;

	protected short maxHp;

	protected short maxMp;

	protected short pixelOffset;

	protected short pixelStride;

	protected int exp;

	protected int nextLevelExp;

	protected short baseDamage;

	protected short armor;

	protected short attack;

	protected short hitChance;

	protected short defense;

	protected short doubleHitThreshold;

	protected short dodgeChance;

	protected int gold = 0;

	protected short spawnX;

	protected short spawnY;

	protected short animFrameCount;

	protected boolean landed;

	protected byte turnCounter;

	protected byte colorIndex;

	protected byte gravityStep;

	/**
	 * Loaded into verticalSpeed by resetJump to start each jump.
	 */
	protected byte initialSpeed;

	/**
	 * Size in pixels of each step in the jump and fall loops.
	 */
	protected byte jumpStep = 4;

	/**
	 * Height gained since the jump began, moved in jumpStep units; it is a byte, so the height
	 * must stay within 127.
	 */
	byte fallPosition;

	byte jumpTarget;

	protected final byte baseStep = (byte) 4;

	protected boolean hasHit;

	protected boolean exclaimMark = false;

	protected boolean questionMark = false;

	protected boolean visible = true;

	// cleared by the player's hit, re-armed by the subclass
	boolean hitReady = true;

	long lastHit;

	/**
	 * Countdown shared by setDelay, tickDelay and delayElapsed.
	 */
	int delayCounter = 0;

	int delayTicks = 0;

	protected byte knockBackStep = 4;

	/**
	 * While set, the tile scans in checkFloor, checkContact and hasFloorAhead treat every tile as
	 * solid type 2.
	 */
	boolean onPlatform;

	/**
	 * Index of the ridden platform in GameCanvas.actors, held in a byte, so it only fits lists of
	 * up to 128 actors.
	 */
	byte platformIndex;

	byte platformFacing;

	byte platformSpeed;

	/**
	 * Set by checkFloor to the highest qualifying tile top seen, in view pixels.
	 */
	int lowestY = -200;

	boolean hasTarget = false;

	byte targetX = 0;

	/**
	 * checkContact stores 5 or 6 here when a matching edge tile is touched with the player on the
	 * outer side, and -1 otherwise.
	 */
	byte targetKind = 0;

	byte targetDir = 0;

	int extraParamX;

	int extraParamY;

	static final byte KIND_0 = (byte) 0;

	static final byte KIND_2 = (byte) 2;

	static final byte KIND_4 = (byte) 4;

	static final byte KIND_6 = (byte) 6;

	static final byte KIND_8 = (byte) 8;

	static final byte KIND_10 = (byte) 10;

	static final byte KIND_12 = (byte) 12;

	static final byte KIND_14 = (byte) 14;

	static final byte KIND_16 = (byte) 16;

	static final byte KIND_18 = (byte) 18;

	static final byte KIND_20 = (byte) 20;

	static final byte KIND_22 = (byte) 22;

	static final byte KIND_24 = (byte) 24;

	static final byte KIND_26 = (byte) 26;

	static final byte KIND_28 = (byte) 28;

	static final byte KIND_30 = (byte) 30;

	static final byte KIND_32 = (byte) 32;

	static final byte KIND_34 = (byte) 34;

	static final byte KIND_36 = (byte) 36;

	static final byte KIND_38 = (byte) 38;

	static final byte KIND_40 = (byte) 40;

	static final byte KIND_42 = (byte) 42;

	static final byte KIND_43 = (byte) 43;

	static final byte KIND_44 = (byte) 44;

	static final byte KIND_46 = (byte) 46;

	static final byte KIND_48 = (byte) 48;

	static final byte KIND_58 = (byte) 58;

	static final byte KIND_50 = (byte) 50;

	static final byte KIND_52 = (byte) 52;

	static final byte KIND_54 = (byte) 54;

	static final byte KIND_56 = (byte) 56;

	static final byte KIND_58_ALT = (byte) 58;

	static final byte KIND_8_ALT = (byte) 8;

	static final byte KIND_66 = (byte) 66;

	static final byte KIND_60 = (byte) 60;

	static final byte KIND_62 = (byte) 62;

	static final byte KIND_64 = (byte) 64;

	static final byte KIND_66_ALT = (byte) 66;

	static final byte KIND_78 = (byte) 78;

	static final byte KIND_70 = (byte) 70;

	static final byte KIND_72 = (byte) 72;

	static final byte KIND_73 = (byte) 73;

	static final byte KIND_74 = (byte) 74;

	static final byte KIND_75 = (byte) 75;

	static final byte KIND_76 = (byte) 76;

	static final byte KIND_79 = (byte) 79;

	static final byte CODE_0 = (byte) 0;

	static final byte CODE_1 = (byte) 1;

	static final byte CODE_2 = (byte) 2;

	static final byte CODE_3 = (byte) 3;

	static final byte CODE_4 = (byte) 4;

	static final byte CODE_5 = (byte) 5;

	static final byte CODE_6 = (byte) 6;

	static final byte CODE_7 = (byte) 7;

	static final byte CODE_8 = (byte) 8;

	static final byte CODE_9 = (byte) 9;

	static final byte CODE_10 = (byte) 10;

	static final byte CODE_11 = (byte) 11;

	static final byte CODE_12 = (byte) 12;

	static final byte CODE_13 = (byte) 13;

	static final byte CODE_14 = (byte) 14;

	static final byte CODE_15 = (byte) 15;

	static final byte CODE_16 = (byte) 16;

	static final byte CODE_17 = (byte) 17;

	static final byte CODE_18 = (byte) 18;

	static final byte CODE_19 = (byte) 19;

	static final byte CODE_20 = (byte) 20;

	static final byte CODE_21 = (byte) 21;

	static final byte CODE_22 = (byte) 22;

	static final byte CODE_23 = (byte) 23;

	static final byte CODE_24 = (byte) 24;

	static final byte CODE_25 = (byte) 25;

	static final byte CODE_26 = (byte) 26;

	static final byte CODE_27 = (byte) 27;

	static final byte CODE_28 = (byte) 28;

	static final byte CODE_29 = (byte) 29;

	static final byte CODE_30 = (byte) 30;

	static final byte CODE_31 = (byte) 31;

	static final byte CODE_32 = (byte) 32;

	static final byte CODE_33 = (byte) 33;

	static final byte CODE_34 = (byte) 34;

	static final byte CODE_35 = (byte) 35;

	private final byte fixedFlag = (byte) 1;

	/**
	 * Once the countdown reaches zero, the setDelay call count is also cleared, so delayElapsed
	 * only sees calls made while a countdown was still running.
	 */
	public void tickDelay() {
		if (delayCounter > 0) {
			delayCounter -= 1;
		} else {
			delayCounter = 0;
			delayTicks = 0;
		}
	}

	/**
	 * Each call adds one to the call count and restarts the countdown. For example, three calls to
	 * setDelay(5) within five ticks leave delayTicks at 3, and delayElapsed(2) then returns true.
	 */
	public void setDelay(int ticks) {
		delayTicks += 1;
		delayCounter = ticks;
	}

	/**
	 * The count is cleared when this returns true, so a burst of setDelay calls yields true only
	 * once.
	 */
	public boolean delayElapsed(int n) {
		if (delayTicks > n) {
			delayTicks = 0;
			return true;
		}
		return false;
	}

	public byte getKind() {
		return this.kind;
	}

	protected short computeDamage(short power, short level, int modifier) {
		// Java's remainder keeps the sign, so roll lies between -9 and 9 and the final damage
		// moves by at most 9 percent either way.
		int roll = Draw.random.nextInt() % 10;
		// A higher level lowers damage by the fraction level*6/(100+level*6). For example, with
		// level 10, modifier 0 and power 50: 60*100/160 = 37, then 10*63*50/1000 = 31, and a roll
		// of 5 gives 31 + 155/100 = 32.
		short base = (short) ((10 + modifier)
				* (100 - (level * 6 * 100 / (100 + level * 6))) * power / 1000);
		return (short) (base + base * roll / 100);
	}

	protected int scaleByHp(int value) {
		// The multiply comes first to keep precision: hp 10, value 50 and maxHp 16
		// give 31. A zero denominator throws ArithmeticException.
		return this.hp * value / this.maxHp;
	}

	/**
	 * Same ratio as scaleByHp; a maxHp of 0 throws ArithmeticException.
	 */
	protected int scaleVertical(int value) {
		return this.hp * value / this.maxHp;
	}

	/**
	 * A maxMp of 0 throws. For example, mp 20, maxMp 40 and value 30 give 15.
	 */
	protected int scaleByMp(int value) {
		return this.mp * value / this.maxMp;
	}

	/**
	 * For example, exp 45, nextLevelExp 90 and value 40 give 20. A nextLevelExp of 0 throws.
	 */
	protected int scaleByExp(int value) {
		return this.exp * value / this.nextLevelExp;
	}

	/**
	 * Linear in the level: level 3 gives 267.
	 */
	protected int expForLevel(int value) {
		return 89 * value;
	}

	protected void stepHorizontal() {
		// The move is allowed only if the leading edge, after moving the full speed, stays at
		// least 16 pixels inside the map. For example, facing left with posX 20, leftOffset -8 and
		// speed 4 gives 8, so the sprite does not move.
		if ((this.facingRight || this.posX + this.leftOffset - this.speed >= 16)
				&& (!this.facingRight || this.posX + this.leftOffset
						+ this.width + this.speed <= GameCanvas.world
						.getMapWidth() - 16)) {
			if (this.facingRight) {
				this.posX += this.speed;
				// viewX has to be updated before snapToWall, because that method's overlap test
				// reads viewX.
				this.viewX = (short) (this.posX - GameCanvas.world.getCamX());
				this.snapToWall();
				// This revert runs after snapToWall has adjusted posX, so it undoes the step from
				// the snapped position.
				if (this.isOutsideMap() || this.atScreenEdge())
					this.posX -= this.speed;
			} else {
				this.posX -= this.speed;
				this.viewX = (short) (this.posX - GameCanvas.world.getCamX());
				this.snapToWall();
				if (this.isOutsideMap() || this.atScreenEdge())
					this.posX += this.speed;
			}
		}
	}

	protected void spawnEffect(short amount, int x, int y, int offsetY,
			byte transform, byte effectId) {
		switch (effectId) {
		// Effect id 9 also sets GameCanvas.waveCountdownActive before the effect is created.
		case CODE_9:
			GameCanvas.waveCountdownActive = true;
			break;
		}
		// The effect is placed 15 pixels right of x and offsetY below y, and setup receives the id
		// and amount before the effect is added to the list.
		Effect effect = new Effect(x + 15, y + offsetY, transform,
				effectId);
		effect.setup(effectId, amount);
		GameCanvas.effectList.addElement(effect);
	}

	protected void addEffect(int srcX, int srcY, byte transform, byte effectId) {
		// Unlike spawnEffect, this adds no offset and does not call setup.
		Effect effect = new Effect(srcX, srcY, transform, effectId);
		GameCanvas.effectList.addElement(effect);
	}

	public void walk() {
		if (this.posX >= 0 && this.posX <= GameCanvas.world.getMapWidth()) {
			// The sprite moves one pixel per iteration, up to speed pixels. An iteration where
			// checkContact reports 1, 2 or 3 leaves posX unchanged, and each of the up to three
			// calls repeats the whole tile scan.
			for (int i = 0; i < this.speed; i++) {
				if (this.checkContact() != 1 && this.checkContact() != 2
						&& this.checkContact() != 3) {
					// These checks run before the step, so a sprite already in the margin or at
					// the screen edge does not move in either direction.
					if (!this.atScreenEdge() && !this.isOutsideMap()) {
						if (this.facingRight) {
							this.posX++;
						} else
							this.posX--;
					}
					this.viewX = (short) (this.posX - GameCanvas.world
							.getCamX());
				}
			}
		}
		// Runs even when the posX range check fails, so a sprite overlapping a wall is still
		// pushed out.
		this.snapToWall();
	}

	public void knockBack() {
		// The sprite moves knockBackStep pixels toward +x when facingRight is false and toward -x when
		// it is true. The move is reverted if it ends in the map margin or at the screen edge.
		if (!this.facingRight) {
			this.posX += this.knockBackStep;
		} else
			this.posX -= this.knockBackStep;
		this.snapToWall();
		if (this.isOutsideMap() || this.atScreenEdge()) {
			if (!this.facingRight) {
				this.posX -= this.knockBackStep;
			} else
				this.posX += this.knockBackStep;
		}
	}

	protected boolean atScreenEdge() {
		// These edges only apply while the camera is locked. For example, a screenWidth of 240
		// stops the sprite at viewX 224 or above and at 16 or below.
		if (LevelMap.cameraLocked) {
			if (this.viewX >= GameCanvas.screenWidth - 16) {
				return true;
			}
			if (this.viewX <= 16)
				return true;
		}
		return false;
	}

	// pushes the sprite out of the first wall tile it overlaps
	protected byte snapToWall() {
		byte tw = GameCanvas.world.getTileWidth();
		byte th = GameCanvas.world.getTileHeight();
		// Tile indices and counts are held in bytes, so the scans assume a map of fewer than 128
		// rows and columns. A negative start index is clamped to 0, and the loop bounds cap the
		// end index.
		byte startTileX = (byte) ((this.posX + this.leftOffset) / tw);
		byte endTileX = (byte) ((this.posX + this.rightOffset) / tw);
		byte startTileY = (byte) ((this.posY + this.topOffset) / th);
		byte endTileY = (byte) ((this.posY + this.bottomOffset) / th);
		if (startTileX <= 0)
			startTileX = 0;
		if (startTileY <= 0)
			startTileY = 0;
		byte colCount = (byte) GameCanvas.world.collisionMap[0].length;
		byte rowCount = (byte) GameCanvas.world.collisionMap.length;
		this.camX = GameCanvas.world.getCamX();
		this.camY = GameCanvas.world.getCamY();
		for (byte tileY = startTileY; tileY <= endTileY && tileY < rowCount; tileY++) {
			for (byte tileX = startTileX; tileX <= endTileX
					&& tileX < colCount; tileX++) {
				byte tileType = GameCanvas.world.collisionMap[tileY][tileX];
				// Types 1, 5 and 6 act as walls here.
				if (tileType == 1 || tileType == 5 || tileType == 6) {
					short tileLeft = (short) (tileX * tw - this.camX);
					short tileTop = (short) (tileY * th - this.camY);
					// The push distance is the larger absolute box offset plus one. For example,
					// offsets -6 and 8 give 9.
					int penetration = (Math.abs(this.leftOffset) > Math
							.abs(this.rightOffset) ? Math.abs(this.leftOffset)
							: Math.abs(this.rightOffset)) + 1;
					int extraRight = 0;
					// When facing right, the tile is tested 2 pixels further left, which catches a
					// wall slightly before the body reaches it.
					if (this.facingRight)
						extraRight = 2;
					if (overlapsTile((short) (tileLeft - extraRight), tileTop,
							tw, th)) {
						// For example, with a 16-pixel tile at map x 64 and a push of 9, an
						// ordinary sprite facing right is placed at 55 and one facing left at 89.
						// Kinds 44, 79 and 38 are pushed to the opposite side.
						if (this.facingRight) {
							if (this.kind == KIND_44
									| this.kind == KIND_79
									| this.kind == KIND_38) {
								this.posX = (short) (tileLeft + this.camX
										+ tw + penetration);
							} else
								this.posX = (short) (tileLeft + this.camX
										- penetration);
						} else {
							if (this.kind == KIND_44
									| this.kind == KIND_79
									| this.kind == KIND_38) {
								this.posX = (short) (tileLeft + this.camX
										- penetration);
							} else
								this.posX = (short) (tileLeft + this.camX
										+ tw + penetration);
						}
						this.viewX = (short) (this.posX - GameCanvas.world
								.getCamX());
						// Only the first wall found is resolved in each call.
						return 1;
					}
				}
			}
		}
		return 0;
	}

	public byte checkFloor() {
		byte tw = GameCanvas.world.getTileWidth();
		byte th = GameCanvas.world.getTileHeight();
		byte startTileX = (byte) ((this.posX + this.leftOffset) / tw);
		byte endTileX = (byte) ((this.posX + this.rightOffset) / tw);
		byte startTileY = (byte) ((this.posY + this.topOffset) / th);
		if (startTileX <= 0)
			startTileX = 0;
		if (startTileY <= 0)
			startTileY = 0;
		byte colCount = (byte) GameCanvas.world.collisionMap[0].length;
		byte rowCount = (byte) GameCanvas.world.collisionMap.length;
		this.camX = GameCanvas.world.getCamX();
		this.camY = GameCanvas.world.getCamY();
		// Rows are scanned from the body top down to the bottom of the map, not only through the
		// body, so the first tile below the sprite can be found.
		for (byte tileY = startTileY; tileY < rowCount; tileY++) {
			for (byte tileX = startTileX; tileX <= endTileX
					&& tileX < colCount; tileX++) {
				byte tileType = GameCanvas.world.collisionMap[tileY][tileX];
				// While riding, every tile counts as solid type 2.
				if (this.onPlatform)
					tileType = (byte) 2;
				if (tileType != 0 && tileType != -1) {
					short tileLeft = (short) (tileX * tw - this.camX);
					short tileTop = (short) (tileY * th - this.camY);
					// A tile qualifies when its top is no more than 8 pixels above viewY and its
					// left edge is within two tile widths of viewX.
					if (tileTop >= this.viewY - 8
							&& Math.abs(this.viewX - tileLeft) <= 2 * tw) {
						if (tileTop < this.lowestY) {
							this.lowestY = tileTop;
						}
						return 1;
					}
				}
				// Each non-qualifying tile resets lowestY to below the map. For example, 15 rows
				// of 16 pixels give 340.
				this.lowestY = rowCount * th + 100;
			}
		}
		return 0;
	}

	// returns 1 for ground, 2 and 3 for tile types 3 and 4, 0 for none
	public byte checkContact() {
		byte tw = GameCanvas.world.getTileWidth();
		byte th = GameCanvas.world.getTileHeight();
		// A nonzero category collapses the column range to the single column under posX.
		int leftEdge = this.category != 0 ? 0 : this.leftOffset;
		int rightEdge = this.category != 0 ? 0 : this.rightOffset;
		byte startTileX = (byte) ((this.posX + this.leftOffset) / tw);
		byte startTileY = (byte) ((this.posY + this.topOffset) / th);
		if (startTileX > 0)
			startTileX = (byte) ((this.posX + leftEdge) / tw);
		else
			startTileX = 0;
		byte endTileX = (byte) ((this.posX + rightEdge) / tw);
		byte endTileY = (byte) ((this.posY + this.bottomOffset) / th);
		if (startTileY <= 0)
			startTileY = 0;
		byte colCount = (byte) GameCanvas.world.collisionMap[0].length;
		byte rowCount = (byte) GameCanvas.world.collisionMap.length;
		this.camX = GameCanvas.world.getCamX();
		this.camY = GameCanvas.world.getCamY();
		for (byte tileY = startTileY; tileY <= endTileY && tileY < rowCount; tileY++) {
			for (byte tileX = startTileX; tileX <= endTileX
					&& tileX < colCount; tileX++) {
				byte tileType = GameCanvas.world.collisionMap[tileY][tileX];
				// While riding, tile types 3, 4 and 7 cannot be reported, and any tile returns
				// ground.
				if (this.onPlatform)
					tileType = (byte) 2;
				if (tileType == 3) {
					if (this.overlapsTile((short) (tileX * tw
							- this.camX), (short) (tileY * th
							- this.camY), tw, th)) {
						return 2;
					}
				} else if (tileType == 4) {
					if (this.overlapsTile((short) (tileX * tw
							- this.camX), (short) (tileY * th
							- this.camY), tw, th)) {
						return 3;
					}
				} else if (tileType != 0 && tileType != -1) {
					// These are map pixels with no camera offset; the type 5 and 6 checks below
					// compare them with the player's map posX.
					short tileLeft = (short) (tileX * tw);
					short tileTop = (short) (tileY * th);
					if (this.isOnSolidGround(tileLeft, tileTop, tw, th)) {
						// Tile type 7 fires only for category below 5 and only while player.vulnerable
						// is set. Clearing vulnerable below makes it fire once until something sets it
						// again.
						if (tileType == 7 && this.category < 5
								&& GameCanvas.player.vulnerable) {
							GameCanvas.player.setState((byte) 20);
							// The player's hp is taken from this sprite's hp minus
							// 100, clamped at 0.
							GameCanvas.player.hp = (short) (this.hp - 100);
							if (GameCanvas.player.hp <= 0)
								GameCanvas.player.hp = 0;
							this.addEffect(this.posX, this.posY - 20,
									this.transform, (byte) 0);
							GameCanvas.player.vulnerable = false;
						}
						// For example, with a tile at map x 160 of type 6, a player at posX 176
						// facing right makes targetKind 6.
						if ((tileType == 5 && GameCanvas.player.posX <= tileLeft && !GameCanvas.player.facingRight)
								|| (tileType == 6
										&& GameCanvas.player.posX >= tileLeft + 16 && GameCanvas.player.facingRight)) {
							this.targetKind = tileType;
						} else
							this.targetKind = -1;
						return 1;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Any non-empty tile that meets the one-pixel line above the feet returns 1.
	 */
	public byte checkSolid() {
		byte tw = GameCanvas.world.getTileWidth();
		byte th = GameCanvas.world.getTileHeight();
		byte startTileX = (byte) ((this.posX + this.leftOffset) / tw);
		byte endTileX = (byte) ((this.posX + this.rightOffset) / tw);
		byte startTileY = (byte) ((this.posY + this.topOffset) / th);
		byte endTileY = (byte) ((this.posY + this.bottomOffset) / th);
		if (startTileX <= 0)
			startTileX = 0;
		if (startTileY <= 0)
			startTileY = 0;
		byte colCount = (byte) GameCanvas.world.collisionMap[0].length;
		byte rowCount = (byte) GameCanvas.world.collisionMap.length;
		this.camX = GameCanvas.world.getCamX();
		this.camY = GameCanvas.world.getCamY();
		for (byte tileY = startTileY; tileY <= endTileY && tileY < rowCount; tileY++) {
			for (byte tileX = startTileX; tileX <= endTileX
					&& tileX < colCount; tileX++) {
				byte tileType = GameCanvas.world.collisionMap[tileY][tileX];
				if (tileType == 0 || tileType == -1) {
				} else {
					if (this.overlapsTile((short) (tileX * tw
							- this.camX), (short) (tileY * th
							- this.camY), tw, th)) {
						return 1;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Only type 2 tiles count, or any tile while riding, and each must pass isOnSolidGround within
	 * the body's rows and columns.
	 */
	public boolean hasFloorAhead() {
		byte tw = GameCanvas.world.getTileWidth();
		byte th = GameCanvas.world.getTileHeight();
		byte startTileX = (byte) ((this.posX + this.leftOffset) / tw);
		byte endTileX = (byte) ((this.posX + this.rightOffset) / tw);
		byte startTileY = (byte) ((this.posY + this.topOffset) / th);
		byte endTileY = (byte) ((this.posY + this.bottomOffset) / th);
		if (startTileX <= 0)
			startTileX = 0;
		if (startTileY <= 0)
			startTileY = 0;
		byte colCount = (byte) GameCanvas.world.collisionMap[0].length;
		byte rowCount = (byte) GameCanvas.world.collisionMap.length;
		this.camX = GameCanvas.world.getCamX();
		this.camY = GameCanvas.world.getCamY();
		for (byte tileY = startTileY; tileY <= endTileY && tileY < rowCount; tileY++) {
			for (byte tileX = startTileX; tileX <= endTileX
					&& tileX < colCount; tileX++) {
				byte tileType = GameCanvas.world.collisionMap[tileY][tileX];
				if (tileType == 2 || this.onPlatform) {
					short tileLeft = (short) (tileX * tw);
					short tileTop = (short) (tileY * th);
					if (this.isOnSolidGround(tileLeft, tileTop, tw, th)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only type 1 tiles count, tested with the head sensor; jump uses this to stop a rise.
	 */
	public boolean touchesBlocker() {
		byte tw = GameCanvas.world.getTileWidth();
		byte th = GameCanvas.world.getTileHeight();
		byte startTileX = (byte) ((this.posX + this.leftOffset) / tw);
		byte endTileX = (byte) ((this.posX + this.rightOffset) / tw);
		byte startTileY = (byte) ((this.posY + this.topOffset) / th);
		byte endTileY = (byte) ((this.posY + this.bottomOffset) / th);
		if (startTileX <= 0)
			startTileX = 0;
		if (startTileY <= 0)
			startTileY = 0;
		byte colCount = (byte) GameCanvas.world.collisionMap[0].length;
		byte rowCount = (byte) GameCanvas.world.collisionMap.length;
		this.camX = GameCanvas.world.getCamX();
		this.camY = GameCanvas.world.getCamY();
		for (byte tileY = startTileY; tileY <= endTileY && tileY < rowCount; tileY++) {
			for (byte tileX = startTileX; tileX <= endTileX
					&& tileX < colCount; tileX++) {
				byte tileType = GameCanvas.world.collisionMap[tileY][tileX];
				if (tileType == 1
						&& this.overlapsTopSensor(
								(short) (tileX * tw - this.camX),
								(short) (tileY * th - this.camY), tw,
								th)) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean rectOverlaps(int ax1, int ay1, int ax2, int ay2,
			int bx1, int by1, int bx2, int by2) {
		// The comparisons are strict, so boxes that only share an edge do not overlap. A
		// zero-height box still hits a tile whose rows surround it: a=(0,9,10,9) and b=(5,0,21,16)
		// overlap.
		if (bx1 < ax2 && by1 < ay2 && bx2 > ax1 && by2 > ay1)
			return true;
		return false;
	}

	private boolean overlapsTile(short tileX, short tileY, byte tw, byte th) {
		// The sprite side is a zero-height line one pixel above viewY, spanning the body width.
		if (this.rectOverlaps(this.viewX + this.leftOffset, this.viewY - 1,
				this.viewX + this.rightOffset, this.viewY - 1, tileX, tileY,
				tileX + tw, tileY + th)) {
			return true;
		}
		return false;
	}

	public boolean isOnSolidGround(short tileX, short tileY, byte tw, byte th) {
		// This is true whenever the tile top is at or below the feet, because a line at viewY
		// cannot then lie strictly inside the tile. For example, viewY 96 with tile top 96 gives
		// true, and viewY 100 gives false.
		if (this.viewY <= tileY
				&& !this.rectOverlaps(this.viewX + this.leftOffset + 1,
						this.viewY, this.viewX + this.rightOffset - 1,
						this.viewY, tileX, tileY, tileX + tw, tileY + th))
			return true;
		return false;
	}

	private boolean overlapsTopSensor(short tileX, short tileY, byte tw, byte th) {
		// The sensor is 16 pixels wide around viewX and runs from the box top down to one pixel
		// above the feet.
		if (this.rectOverlaps(this.viewX - 8, this.viewY + this.topOffset,
				this.viewX + 8, this.viewY - 1, tileX, tileY, tileX + tw, tileY
						+ th)) {
			return true;
		}
		return false;
	}

	protected boolean jump() {
		// For example, a posY of 100 has 4 left over and is moved up by 12 to 88.
		if (this.posY % 16 != 0) {
			this.posY -= 16 - this.posY % 16;
		}
		this.jumpTarget = (byte) (this.fallPosition + this.verticalSpeed);
		this.verticalSpeed += this.gravityStep;
		// Once gravity has used up the upward speed, the loop only advances fallPosition without
		// moving the sprite, fallPosition then drops by 4, and true reports that the rise has
		// ended.
		if (this.verticalSpeed <= 0) {
			for (byte i = this.fallPosition; i < this.jumpTarget; i += this.jumpStep) {
				if (this.touchesBlocker())
					return true;
				this.fallPosition += this.jumpStep;
			}
			this.fallPosition -= 4;
			return true;
		}
		// While rising, the sprite goes up jumpStep pixels until fallPosition reaches jumpTarget,
		// and it stops early, returning true, when touchesBlocker is true. For example, with speed
		// 12, gravityStep -4 and a step of 4, the first call rises 12 pixels and the next 8.
		for (byte i = this.fallPosition; i < this.jumpTarget; i += this.jumpStep) {
			if (this.touchesBlocker())
				return true;
			this.fallPosition += this.jumpStep;
			this.posY -= this.jumpStep;
			this.viewY = (short) (this.posY - GameCanvas.world.getCamY());
		}
		return false;
	}

	/**
	 * Call this before each new jump; both fall methods call it on landing.
	 */
	public void resetJump() {
		this.fallPosition = 0;
		this.verticalSpeed = this.initialSpeed;
		this.jumpTarget = 0;
	}

	protected boolean fallWithHit() {
		// A fall starts from rest, so any leftover upward speed is dropped.
		if (this.verticalSpeed > 0)
			this.verticalSpeed = 0;
		this.jumpTarget = (byte) (this.fallPosition + this.verticalSpeed - 10);
		this.verticalSpeed += this.gravityStep;
		// With a negative gravityStep such as -4 and a step of 4, successive calls fall 4, 8, 12
		// and so on pixels, checking platforms and contact before each step.
		int absVal = Math.abs(this.verticalSpeed);
		for (byte i = 0; i < absVal; i += this.jumpStep) {
			this.checkPlatform(true);
			byte floorCheck = this.checkContact();
			if (floorCheck == 1 || floorCheck == 2 || floorCheck == 3) {
				this.resetJump();
				this.hasTarget = false;
				return true;
			}
			this.fallPosition -= this.jumpStep;
			this.posY += this.jumpStep;
			this.viewY = (short) (this.posY - GameCanvas.world.getCamY());
		}
		return false;
	}

	protected void checkPlatform(boolean setPlatform) {
		// Every element is cast to Sprite, so GameCanvas.actors must hold only Sprites.
		Enumeration allElements = GameCanvas.actors.elements();
		while (allElements.hasMoreElements()) {
			Sprite actor = (Sprite) allElements.nextElement();
			if (!(actor instanceof Monster))
				continue;
			Monster platform = (Monster) actor;
			int rideHeight = 10;
			int windowHeight = 16;
			if (platform.category == 1)
				rideHeight = 126;
			else if (platform.category == 6) {
				rideHeight = 32;
			} else
				continue;
			// The rider must be within half the platform width horizontally and rideHeight to
			// rideHeight+15 pixels above it. For example, a category 6 platform at posY 200
			// carries a sprite at posY 160, since the difference is 40.
			if (Math.abs(platform.posX - this.posX) <= platform.width / 2
					&& platform.posY - this.posY >= rideHeight
					&& platform.posY - this.posY < rideHeight + windowHeight) {
				// Moving platforms (category 6) pass on their direction and speed, while category
				// 1 zeroes them; this happens even when setPlatform is false.
				if (platform.category == 6) {
					if (platform.facingRight) {
						this.platformFacing = 1;
					} else
						this.platformFacing = -1;
					this.platformSpeed = platform.speed;
				} else {
					this.platformFacing = 0;
					this.platformSpeed = 0;
				}
				if (setPlatform) {
					this.platformIndex = (byte) GameCanvas.actors.indexOf(platform);
					this.onPlatform = true;
					break;
				}
			} else {
				byte index = (byte) GameCanvas.actors.indexOf(platform);
				// Without setPlatform, leaving a platform clears onPlatform only if that platform
				// is the one stored in platformIndex.
				if (!setPlatform && this.platformIndex == index) {
					this.onPlatform = false;
					this.platformIndex = 0;
				}
			}
		}
	}

	/**
	 * Same as fallWithHit but without checkPlatform, so onPlatform is not updated during the fall.
	 */
	protected boolean fallSimple() {
		if (this.verticalSpeed > 0)
			this.verticalSpeed = 0;
		this.jumpTarget = (byte) (this.fallPosition + this.verticalSpeed - 10);
		this.verticalSpeed += this.gravityStep;
		int absVal = Math.abs(this.verticalSpeed);
		for (byte i = 0; i < absVal; i += this.jumpStep) {
			byte floorCheck = this.checkContact();
			if (floorCheck == 1 || floorCheck == 2 || floorCheck == 3) {
				this.resetJump();
				this.hasTarget = false;
				return true;
			}
			this.fallPosition -= this.jumpStep;
			this.posY += this.jumpStep;
			this.viewY = (short) (this.posY - GameCanvas.world.getCamY());
		}
		return false;
	}

	protected boolean climbUp() {
		if (this.posX >= 0 && this.posX <= GameCanvas.world.getMapWidth()) {
			// Rises speed/2 pixels with integer division (speed 5 gives 2, speed 1 gives 0), with
			// no tile checks, and always returns false.
			for (int i = 0; i < this.speed / 2; i++) {
				this.posY--;
				this.viewY = (short) (this.posY - GameCanvas.world.getCamY());
			}
		}
		return false;
	}

	protected boolean climbUpSafe() {
		if (this.posX >= 0 && this.posX <= GameCanvas.world.getMapWidth()) {
			for (int i = 0; i < this.speed / 2; i++) {
				this.posY--;
				this.viewY = (short) (this.posY - GameCanvas.world.getCamY());
			}
			// Unlike climbUp, this reports whether posX was inside the map and the climb ran.
			return true;
		}
		return false;
	}

	protected boolean descend() {
		if (this.posX >= 0 && this.posX <= GameCanvas.world.getMapWidth()) {
			// Falls speed pixels with no tile checks; the result is always false.
			for (int i = 0; i < this.speed; i++) {
				this.posY++;
				this.viewY = (short) (this.posY - GameCanvas.world.getCamY());
			}
		}
		return false;
	}

	protected boolean descendUntilHit() {
		if (this.posX >= 0 && this.posX <= GameCanvas.world.getMapWidth()) {
			// Falls up to twice speed pixels, returning true as soon as checkContact reports 1, 2
			// or 3, before the next step.
			for (int i = 0; i < this.speed * 2; i++) {
				if (this.checkContact() == 1 || this.checkContact() == 2
						|| this.checkContact() == 3)
					return true;
				this.posY++;
				this.viewY = (short) (this.posY - GameCanvas.world.getCamY());
			}
		}
		return false;
	}

	protected boolean descendFixed() {
		// Falls at most 10 pixels and stops only on plain ground (1), not on tile types 3 or 4.
		for (int i = 0; i < 10; i++) {
			if (this.checkContact() == 1)
				return true;
			this.posY++;
			this.camY = GameCanvas.world.getCamY();
			this.viewY = (short) (this.posY - this.camY);
		}
		return false;
	}

	protected boolean isOutsideMap() {
		// The margin is 4 pixels at each end. For example, a map width of 320 gives posX 4 or
		// less, or 316 or more.
		if (this.posX <= 4 || this.posX >= GameCanvas.world.getMapWidth() - 4)
			return true;
		return false;
	}

	protected boolean isOutsideMapBy(byte n) {
		if (this.posX <= n || this.posX >= GameCanvas.world.getMapWidth() - n)
			return true;
		return false;
	}

	protected boolean isPastRight(byte n) {
		if (this.posX >= GameCanvas.world.getMapWidth() - n)
			return true;
		return false;
	}

	protected boolean isPastLeft(byte n) {
		if (this.posX <= n)
			return true;
		return false;
	}

	protected boolean isBlocked() {
		if (this.facingRight) {
		} else {
		}
		return false;
	}

	/**
	 * Uses the same wall types and sensor as snapToWall but only reports the hit, without moving
	 * the sprite.
	 */
	protected byte checkTileHit() {
		byte tw = GameCanvas.world.getTileWidth();
		byte th = GameCanvas.world.getTileHeight();
		byte startTileX = (byte) ((this.posX + this.leftOffset) / tw);
		byte endTileX = (byte) ((this.posX + this.rightOffset) / tw);
		byte startTileY = (byte) ((this.posY + this.topOffset) / th);
		byte endTileY = (byte) ((this.posY + this.bottomOffset) / th);
		if (startTileX <= 0)
			startTileX = 0;
		if (startTileY <= 0)
			startTileY = 0;
		byte colCount = (byte) GameCanvas.world.collisionMap[0].length;
		byte rowCount = (byte) GameCanvas.world.collisionMap.length;
		this.camX = GameCanvas.world.getCamX();
		this.camY = GameCanvas.world.getCamY();
		for (byte tileY = startTileY; tileY <= endTileY && tileY < rowCount; tileY++) {
			for (byte tileX = startTileX; tileX <= endTileX
					&& tileX < colCount; tileX++) {
				byte tileType = GameCanvas.world.collisionMap[tileY][tileX];
				if (tileType == 1 || tileType == 5 || tileType == 6) {
					if (this.overlapsTile((short) (tileX * tw - this.camX),
							(short) (tileY * th - this.camY), tw, th)) {
						return 1;
					}
				}
			}
		}
		return 0;
	}

	protected byte checkTileHitAt(int sensorOffset) {
		byte tw = GameCanvas.world.getTileWidth();
		byte th = GameCanvas.world.getTileHeight();
		byte startTileX = (byte) ((this.posX + this.leftOffset) / tw);
		byte endTileX = (byte) ((this.posX + this.rightOffset) / tw);
		// The row range and the sensor line are both shifted by sensorOffset. For example, -16
		// probes one 16-pixel row higher.
		byte startTileY = (byte) ((this.posY + sensorOffset + this.topOffset) / th);
		byte endTileY = (byte) ((this.posY + sensorOffset + this.bottomOffset) / th);
		if (startTileX <= 0)
			startTileX = 0;
		if (startTileY <= 0)
			startTileY = 0;
		byte colCount = (byte) GameCanvas.world.collisionMap[0].length;
		byte rowCount = (byte) GameCanvas.world.collisionMap.length;
		this.camX = GameCanvas.world.getCamX();
		this.camY = GameCanvas.world.getCamY();
		for (byte tileY = startTileY; tileY <= endTileY && tileY < rowCount; tileY++) {
			for (byte tileX = startTileX; tileX <= endTileX
					&& tileX < colCount; tileX++) {
				byte tileType = GameCanvas.world.collisionMap[tileY][tileX];
				if (tileType == 0 || tileType == -1) {
				} else {
					if (this.overlapsSensorAt(
							(short) (tileX * tw - this.camX),
							(short) (tileY * th - this.camY), tw, th,
							sensorOffset)) {
						return 1;
					}
				}
			}
		}
		return 0;
	}

	private boolean overlapsSensorAt(short tileX, short tileY, byte tw,
			byte th, int sensorOffset) {
		// This sensor is only 10 pixels wide, centred on viewX.
		if (this.rectOverlaps(this.viewX - 5, this.viewY - 1 + sensorOffset,
				this.viewX + 5, this.viewY - 1 + sensorOffset, tileX, tileY,
				tileX + tw, tileY + th)) {
			return true;
		}
		return false;
	}

	protected boolean collidesWith(Sprite other) {
		// This sprite's hit box is tested against the other sprite's body box, so both view
		// positions must come from the same camera.
		if (this.rectOverlaps(this.viewX + this.hitLeft, this.viewY
				+ this.hitTop, this.viewX + this.hitRight, this.viewY
				+ this.hitBottom, other.viewX + other.leftOffset, other.viewY
				+ other.topOffset, other.viewX + other.rightOffset, other.viewY
				+ other.bottomOffset)) {
			return true;
		}
		return false;
	}

	protected boolean overlapsBelow(Sprite other) {
		// The other sprite's body box is shifted down 16 pixels before the test.
		if (this.rectOverlaps(this.viewX + this.leftOffset, this.viewY
				+ this.topOffset, this.viewX + this.rightOffset, this.viewY
				+ this.bottomOffset, other.viewX + other.leftOffset,
				other.viewY + other.topOffset + 16, other.viewX
						+ other.rightOffset, other.viewY + other.bottomOffset
						+ 16)) {
			return true;
		}
		return false;
	}

	public void setFacingRight(boolean right) {
		this.facingRight = right;
		// getRect reads transform in updateFrameBounds, so the boxes mirror with the facing from
		// the next frame on.
		if (this.facingRight) {
			this.transform = 0;
		} else {
			this.transform = 2;
		}
	}

	public void setFacingLeft(boolean left) {
		// This sets facingRight from the argument as setFacingRight does, but with the opposite
		// transform, so the two calls are not interchangeable.
		this.facingRight = left;
		if (this.facingRight) {
			this.transform = 2;
		} else {
			this.transform = 0;
		}
	}

	public void setPosX(short x) {
		this.posX = x;
	}

	public void setPosY(short y) {
		this.posY = y;
	}

	public void paint(Graphics g) {
	}

	protected boolean consumeFrameReached() {
		// The flag is computed and cleared in the same call, so it never persists. For example, a
		// frameLimit of 6 gives true at index 5.
		this.frameReached = this.frameIndex == this.frameLimit - 1;
		if (this.frameReached) {
			this.frameReached = false;
			return true;
		}
		return false;
	}

	protected boolean consumeFrameReachedAt(int offset) {
		// For example, with frameLimit 6 and offset 3, this is true at index 3.
		this.frameReachedAt = this.frameIndex == this.frameLimit - offset;
		if (this.frameReachedAt) {
			this.frameReachedAt = false;
			return true;
		}
		return false;
	}

	// reads the body box (type 1) and hit box (type 2) of the current frame
	public void updateFrameBounds() {
		int animId = animation.getFrameId(sequenceIndex, frameIndex);
		int rectType = 1;
		// The boxes are read for the current frameIndex before it advances, using transform so
		// they mirror with the facing.
		int[] boundsBuffer = new int[4];
		animation.getRect(boundsBuffer, animId, rectType, transform);
		leftOffset = boundsBuffer[0];
		topOffset = boundsBuffer[1];
		rightOffset = boundsBuffer[2];
		bottomOffset = boundsBuffer[3];
		width = rightOffset - leftOffset;
		height = bottomOffset - topOffset;
		animId = animation.getFrameId(sequenceIndex, frameIndex);
		rectType = 2;
		animation.getRect(boundsBuffer, animId, rectType, transform);
		hitLeft = boundsBuffer[0];
		hitTop = boundsBuffer[1];
		hitRight = boundsBuffer[2];
		hitBottom = boundsBuffer[3];
		hitWidth = hitRight - hitLeft;
		hitHeight = hitBottom - hitTop;
		// While paused, the frame only wraps if it is out of range, so the animation holds still.
		// The wrap length here comes from the sequence, not from frameLimit.
		if (GameCanvas.currentState == GameCanvas.statePause) {
			if (frameIndex >= animation.sequences[sequenceIndex].length) {
				frameIndex = 0;
			}
		} else if (++frameIndex >= animation.sequences[sequenceIndex].length) {
			frameIndex = 0;
		}
	}

	protected abstract void updateState();

	protected abstract boolean checkDone();

	protected abstract boolean isDead();

	protected abstract void onKilled();

	public void setVisible(boolean b) {
		visible = b;
	}

	/**
	 * Both this and canBeHit return the visibility flag.
	 */
	public boolean isActive() {
		return visible;
	}

	public boolean canBeHit() {
		return visible;
	}

	// experience awarded for a kill
	public int getExpReward() {
		return 0;
	}

	public void paintEffect(Graphics g) {
	}

	public void advanceFrame() {
		// Wraps at frameLimit rather than at the sequence length that updateFrameBounds uses.
		if (++frameIndex >= frameLimit) {
			frameIndex = 0;
		}
	}

	public void advanceFrameClamped() {
		// The index holds on the last frame instead of wrapping. A frameLimit of 0 leaves it
		// at -1.
		if (++frameIndex >= frameLimit) {
			frameIndex = (byte) (frameLimit - 1);

		}
	}

	public void setExtraParamX(int x) {
		extraParamX = x;
	}

	public void setExtraParamY(int y) {
		extraParamY = y;
	}

	public void resetFrame(int newFrameCount) {
		// The count is cast to a byte, and the animation restarts at frame 0.
		frameLimit = (byte) newFrameCount;
		frameIndex = 0;

	}
}
