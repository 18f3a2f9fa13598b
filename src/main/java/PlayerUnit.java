/*
 * Models the player character: stats derived from level and skill bonuses, a per-tick state
 * machine keyed on the numeric kind, painting with blink, shadow, charge bar and level-up overlay,
 * and combat against the shared GameCanvas.actors list. Each frame, tick() runs update(). update()
 * checks NPC contact and platforms, stores a return point, ages the combo and then runs the branch
 * for the current kind. In this class setState() is the only place kind changes, and it also picks
 * the animation sequence and sets frameLimit. Outgoing hits go through attackEnemies and
 * attackEnemiesAlt, which damage monsters, drain per-category energy, award exp and gold and call
 * advanceLevel. Incoming hits arrive through checkEnemyHits and takeHit, gated by an invulnerable
 * window. The stat helpers need level set first, and loadSprites must run before painting or
 * setState, since both read animation.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import game.engine.core.Actor;
import game.engine.core.LevelLoader;

public class PlayerUnit extends Sprite {
    public int coins;
    public int maxEnergy;
    public int energy;
    /**
     * targetX2, targetY, targetWidth and targetHeight are written by findTarget and read by hits.
     * While targetLocked is set, hits moves the category 0 hit box for kinds 72 and 73 onto this
     * point.
     */
    int targetX2;
    int targetY;
    int targetWidth;
    int targetHeight;
    /**
     * Static, so one lock is shared by every PlayerUnit; clearTarget resets it together with the
     * target fields.
     */
    static boolean targetLocked;
    /**
     * Set by advanceLevel. paint then plays upgradeSprite sequence 0 once, with upgradeFrame as
     * the frame counter, and clears the flag when the sequence wraps.
     */
    boolean showUpgrade;
    Actor upgradeSprite;
    int upgradeFrame;
    /**
     * Charge progress for kind 70, from 0 to 80 in steps of 2 per drawn frame. paintCharge draws
     * it as the width of the inner bar, and paintBody zeroes it in any other kind.
     */
    int chargeBar;
    final int baseY;
    /**
     * paintEffect draws the overlay only while this is true, and clears it after checkDone reports
     * the end.
     */
    boolean playingEffect;
    /**
     * Index in GameCanvas.actors of the monster that last opened a dialog group; updateNpcContact
     * compares it when releasing that group.
     */
    byte npcIndex;
    boolean pending;
    /**
     * In kind 75 with category 2, mode 1 searches 40 px ahead and switches to kind 72, and mode 2
     * searches 60 px ahead and switches to kind 73.
     */
    public byte mode;
    /**
     * Position and facing saved by saveReturnPoint outside the isAttacking kinds; checkFall
     * restores them on levels above 7.
     */
    short returnX;
    short returnY;
    boolean returnFacingRight;
    /**
     * Toggled on each paint while not vulnerable; the body is drawn only when it is true or hp is
     * 0 or less.
     */
    boolean blink;
    /**
     * Length of the invulnerable window in milliseconds, measured from invulnerableSince.
     */
    int invulnerableMs;
    /**
     * combo counts hits landed within the window held in comboTimer. spawnHitEffect raises both,
     * and updateState counts the timer down and clears the combo.
     */
    short combo;
    int comboTimer;
    int[][] upgradeCosts;
    /**
     * A non-zero value makes the next tick of kinds 2, 8, 14, 20, 44 and 62 zero the screen shake
     * offsets, clear selected and reset this field to 0.
     */
    int pendingAction;
    public short defenseBonus;
    public short attackBonus;
    /**
     * hpBonus and manaBonus are added to the shared poolOf value to give maxHp and maxMp.
     */
    public short hpBonus;
    public short manaBonus;
    public byte level;
    public int intervalMs;
    /**
     * False during the invulnerable window; checkEnemyHits and takeHit set it back to true once
     * invulnerableMs has passed since invulnerableSince.
     */
    boolean vulnerable;
    public long invulnerableSince;
    static final short MAX_WAIT = 3000;
    /**
     * Effect type passed to addEffect when attackEnemiesAlt lands a hit; updateHeldAttack and
     * heldAttackStep pick it by frame window.
     */
    private byte sparkType;
    static Vector units;
    /**
     * Cleared by updateEffectTimer once effectTimer passes 5, so it lasts six ticks after
     * setEffectActive(true).
     */
    private boolean effectActive;
    public byte effectTimer;
    private final byte baseSpeed;
    public int score;
    private boolean selected;
    /**
     * frameIndex2, frameCount2 and frameSet are set by setState when a skill kind 72 to 75 starts:
     * frameSet is the sequence, frameIndex2 its length and frameCount2 zero.
     */
    protected byte frameIndex2;
    protected byte frameCount2;
    protected byte frameSet;
    /**
     * knockBackOffset tracks pixels climbed and dropped in the current arc, knockBackSpeed is the
     * speed for the next call, and knockBackEnd is the offset a rising call aims for.
     * startKnockBack resets all three.
     */
    private byte knockBackOffset;
    private byte knockBackSpeed;
    private byte knockBackEnd;
    /**
     * Starting speed of each arc; startKnockBack and resetStats copy it into knockBackSpeed.
     */
    private byte knockBackLift;
    /**
     * Ten flags; the new-game start in the constructor sets every one.
     */
    public boolean[] unlocked;
    public boolean autoMode;
    public boolean godMode;
    /**
     * Energy for categories 0, 1 and 2. Attacks in a category stop below minEnergy, and each
     * damaging hit lowers the matching counter by one.
     */
    public short energyA;
    public short energyB;
    public short energyC;
    public short energyMax;
    public short minEnergy;
    /**
     * skillTypes and skillValues are read at 3 * category + 1 to 3 * category + 3. Types 17, 18
     * and 19 add skillValues percent to attack, defense and armor.
     */
    public byte[] skillTypes;
    public byte[] skillValues;
    public short[][] skillTable;
    public boolean soundOn;
    /**
     * Counted down by updateHeldAttack; while it is above 0, kind 76 does not return to idle at
     * its cut points.
     */
    public int fireHeldTicks;
    public byte equippedType;
    public byte equippedCount;
    /**
     * Kind saved when update enters state 6; case 6 restores it.
     */
    byte savedKind;
    /**
     * Takes a tile coordinate and the tile size. The field defaults must be set before the
     * new-game block and resetStats, since resetStats reads level, the skill arrays and the
     * bonuses.
     */
    public PlayerUnit(short x, short y, byte tileWidth, byte tileHeight)
    {
        this.chargeBar = 0;
        this.baseY = 80;
        this.playingEffect = false;
        this.npcIndex = 0;
        this.pending = false;
        this.mode = 0;
        this.invulnerableMs = 1000;
        this.combo = 0;
        this.comboTimer = 0;
        this.upgradeCosts = new int[][] { { 2, 6, 11, 16 }, { 6, 15, 24 }, { 5, 11, 16, 23 }, { 5, 11, 15 } };
        this.pendingAction = 0;
        this.level = 1;
        this.intervalMs = 500;
        this.vulnerable = true;
        this.baseSpeed = 5;
        this.knockBackLift = 12;
        this.unlocked = new boolean[10];
        this.autoMode = false;
        this.godMode = false;
        this.energyA = 300;
        this.energyB = 300;
        this.energyC = 300;
        this.energyMax = 300;
        this.minEnergy = 10;
        this.skillTypes = new byte[10];
        this.skillValues = new byte[10];
        // Rows are indexed 3 * category + skill slot, giving three slots for each of categories 0
        // to 2. Column 0 is the damage multiplier, column 1 is the finish frames before the end,
        // and column 2 is the cost taken from mp.
        this.skillTable = new short[][] { { 2, 4, 200, 80 }, { 2, 4, 200, 80 }, { 2, 4, 300, 80 }, { 2, 3, 200, 80 }, { 2, 7, 100, 80 }, { 2, 4, 500, 80 }, { 2, 4, 200, 80 }, { 2, 4, 200, 80 }, { 2, -1, 100, 80 } };
        this.soundOn = true;
        this.visible = true;
        this.fireHeldTicks = 0;
        this.equippedType = -1;
        this.equippedCount = -1;
        // On a new game this starts at level 30 with every flag unlocked, autoMode and godMode on
        // and 3000 gold. It runs before resetStats, so the stats are built for level 30.
        if (GameCanvas.loadMode == GameCanvas.STATE_NEW_GAME) {
            this.level = 30;
            for (int i = 0; i < this.unlocked.length; ++i) {
                this.unlocked[i] = true;
            }
            this.autoMode = true;
            this.godMode = true;
            this.gold = 3000;
        }
        // x is centered in its tile and y is the tile's top edge; with tileWidth 16 and x 3, posX
        // is 48 + 8 = 56. viewX and viewY subtract the stored camera position.
        this.posX = (short)(x * tileWidth + tileWidth / 2);
        this.posY = (short)(y * tileHeight);
        this.viewX = (short)(this.posX - this.camX);
        this.viewY = (short)(this.posY - this.camY);
        this.speed = 12;
        this.jumpPhase = 12;
        this.category = 0;
        this.resetStats();
        // resetStats does not touch energy, so the three counters are filled here from energyMax.
        this.energyA = this.energyMax;
        this.energyB = this.energyMax;
        this.energyC = this.energyMax;
        this.showUpgrade = false;
    }
    
    /**
     * Base attack is 5 per level. Each type 17 entry in the three slots after 3 * category then
     * adds its skillValues as a percent of the running total, so bonuses compound under integer
     * division. Level 10 gives 50, and two 20 percent entries give 60 and then 72.
     */
    protected short attackPower(final int level) {
        short n = (short)(level * 5);
        for (int i = 1; i < 4; ++i) {
            if (this.skillTypes[3 * this.category + i] == 17) {
                n += (short)(n * this.skillValues[3 * this.category + i] / 100);
            }
        }
        return n;
    }
    
    /**
     * Defense equals the level, raised by each type 18 entry in the same way; level 10 with one 50
     * percent entry gives 15.
     */
    protected short defensePower(final int level) {
        short n = (short)level;
        for (int i = 1; i < 4; ++i) {
            if (this.skillTypes[3 * this.category + i] == 18) {
                n += (short)(n * this.skillValues[3 * this.category + i] / 100);
            }
        }
        return n;
    }
    
    /**
     * Called with attack rather than level, and gives 2 per point plus 10; attack 50 gives 110.
     */
    protected short damageOf(final int level) {
        return (short)(level * 2 + 10);
    }
    
    /**
     * 2 per level plus 1, then raised by type 19 entries as in attackPower; level 10 with no
     * entries gives 21.
     */
    protected short armorOf(final int level) {
        short n = (short)(level * 2 + 1);
        for (int i = 1; i < 4; ++i) {
            if (this.skillTypes[3 * this.category + i] == 19) {
                n += (short)(n * this.skillValues[3 * this.category + i] / 100);
            }
        }
        return n;
    }
    
    /**
     * Called with (defense, attack). For example, 10 and 60 give 100 + 900 = 1000, before hpBonus
     * or manaBonus are added.
     */
    protected short poolOf(final int defense, final int attack) {
        return (short)(defense * 10 + attack * 15);
    }
    
    /**
     * 70 percent at level 1 and one more per level, capped at 100 from level 31.
     */
    protected short hitChanceOf(final int level) {
        final short n2 = (short)(70 + level - 1);
        if (n2 >= 100) {
            return 100;
        }
        return n2;
    }
    
    /**
     * 10 at level 1 and two more per level, capped at 100 from level 46.
     */
    protected short doubleHitOf(final int level) {
        final short n2 = (short)(10 + 2 * (level - 1));
        if (n2 >= 100) {
            return 100;
        }
        return n2;
    }
    
    /**
     * 2 at level 1 and one more every two levels by integer division; level 30 gives 2 + 14 = 16.
     */
    protected short dodgeOf(final int level) {
        final short n2 = (short)(2 + (level - 1) / 2);
        if (n2 >= 100) {
            return 100;
        }
        return n2;
    }
    
    /**
     * Recomputes derived stats without touching current health, the mp pool or
     * experience. Attack and defense must be computed before damageOf and poolOf read them.
     */
    public void refreshStats() {
        this.attack = this.attackPower(this.level);
        this.defense = this.defensePower(this.level);
        this.baseDamage = this.damageOf(this.attack);
        this.armor = this.armorOf(this.level);
        // Health and the mp pool share the same poolOf base and differ only by their bonuses.
        this.maxHp = (short)(this.poolOf(this.defense, this.attack) + this.hpBonus);
        this.maxMp = (short)(this.poolOf(this.defense, this.attack) + this.manaBonus);
    }
    
    /**
     * Like refreshStats, but it also refills health and the mp pool, clears exp, and
     * resets arc, hit-chance, double-hit and dodge values. It reads level, so a level set in the
     * constructor must come before this call.
     */
    public void resetStats() {
        this.attack = this.attackPower(this.level);
        this.defense = this.defensePower(this.level);
        this.baseDamage = this.damageOf(this.attack);
        this.armor = this.armorOf(this.level);
        this.maxHp = (short)(this.poolOf(this.defense, this.attack) + this.hpBonus);
        this.maxMp = (short)(this.poolOf(this.defense, this.attack) + this.manaBonus);
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.exp = 0;
        // advanceLevel compares exp against this threshold.
        this.nextLevelExp = this.expForLevel(this.level);
        this.jumpStep = 4;
        this.hitChance = this.hitChanceOf(this.level);
        this.doubleHitThreshold = this.doubleHitOf(this.level);
        this.dodgeChance = this.dodgeOf(this.level);
        // With jumpStep 4 from above, these set the knock-back arc: gravityStep -6 slows each
        // rising call, and knockBackSpeed restarts at knockBackLift.
        this.knockBackStep = 8;
        this.gravityStep = -6;
        this.initialSpeed = 22;
        this.knockBackSpeed = this.knockBackLift;
        // Must follow the initialSpeed assignment, since it copies initialSpeed into
        // verticalSpeed.
        this.resetJumpSpeed();
        this.setFacingRight(true);
        // -1 means no door, so isAtDoor returns false.
        this.targetKind = -1;
    }
    
    /**
     * Zeroes position, stats, gold and energy and drops both animations, so loadSprites must run
     * again before painting. hp and mp are assigned after their maxima are zeroed, so they end at
     * 0. upgradeSprite is kept. targetKind becomes 0, which isAtDoor also reads as no door.
     */
    public void clearState() {
        this.level = 0;
        this.posX = 0;
        this.posY = 0;
        this.viewX = 0;
        this.viewY = 0;
        this.speed = 0;
        this.jumpPhase = 0;
        this.attack = 0;
        this.defense = 0;
        this.baseDamage = 0;
        this.armor = 0;
        this.maxHp = 0;
        this.maxMp = 0;
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.category = 0;
        this.exp = 0;
        this.nextLevelExp = 0;
        this.gold = 0;
        this.hitChance = 0;
        this.doubleHitThreshold = 0;
        this.dodgeChance = 0;
        this.energyA = 0;
        this.energyB = 0;
        this.energyC = 0;
        this.showUpgrade = false;
        this.animation = null;
        this.altAnimation = null;
        this.targetKind = 0;
    }
    
    /**
     * Each Actor is built only when missing, so calling this again reuses whatever exists.
     * upgradeSprite reads from the resource open at that point, which is /role when animation was
     * just built. altAnimation comes from /levin, and the loader is closed once at the end.
     */
    public void loadSprites(final LevelLoader levelLoader) {
        if (this.animation == null) {
            levelLoader.open("/role");
            this.animation = new Actor(levelLoader, 0);
            this.animation.setImage(levelLoader.loadImage(6));
        }
        if (this.upgradeSprite == null) {
            this.upgradeSprite = new Actor(levelLoader, 7);
            this.upgradeSprite.setImage(levelLoader.loadImage(13));
        }
        if (this.altAnimation == null) {
            levelLoader.open("/levin");
            this.altAnimation = new Actor(levelLoader, 0);
            this.altAnimation.setImage(levelLoader.loadImage(6));
        }
        levelLoader.close();
    }
    
    /**
     * Reads box type 1 of the frame as the body bounds and box type 2 as the hit box, each as
     * left, top, right and bottom relative to the sprite. A left of -10 and a right of 12 give
     * width 22. The body box uses the field sequenceIndex and the hit box uses the argument, which
     * callers pass as the same value.
     */
    private void applyFrame(final int sequenceIndex) {
        final int boxIndex = this.animation.getFrameId(this.sequenceIndex, this.frameIndex);
        final int[] array = new int[4];
        this.animation.getRect(array, boxIndex, 1, this.transform);
        this.leftOffset = array[0];
        this.topOffset = array[1];
        this.rightOffset = array[2];
        this.bottomOffset = array[3];
        this.width = this.rightOffset - this.leftOffset;
        this.height = this.bottomOffset - this.topOffset;
        final int boxIndex2 = this.animation.getFrameId(sequenceIndex, this.frameIndex);
        this.animation.getRect(array, boxIndex2, 2, this.transform);
        this.hitLeft = array[0];
        this.hitTop = array[1];
        this.hitRight = array[2];
        this.hitBottom = array[3];
        this.hitWidth = this.hitRight - this.hitLeft;
        this.hitHeight = this.hitBottom - this.hitTop;
        // While paused the frame does not advance and is only kept in range; otherwise it steps
        // forward and wraps to 0 at the end of the sequence.
        if (GameCanvas.currentState == GameCanvas.statePause) {
            if (this.frameIndex >= this.animation.sequences[this.sequenceIndex].length) {
                this.frameIndex = 0;
            }
        }
        else if (++this.frameIndex >= this.animation.sequences[this.sequenceIndex].length) {
            this.frameIndex = 0;
        }
    }
    
    public void advanceLevel() {
        // Levels up at most once per call. The old threshold is subtracted before nextLevelExp is
        // replaced, so the surplus carries over. For example, exp 130 against nextLevelExp 100
        // leaves 30. Health and the mp pool are refilled to their new maximums.
        if (this.exp >= this.nextLevelExp) {
            ++this.level;
            this.defense = this.defensePower(this.level);
            this.attack = this.attackPower(this.level);
            this.exp -= this.nextLevelExp;
            this.nextLevelExp = this.expForLevel(this.level);
            this.baseDamage = this.damageOf(this.attack);
            this.armor = this.armorOf(this.level);
            this.maxHp = (short)(this.poolOf(this.defense, this.attack) + this.hpBonus);
            this.maxMp = (short)(this.poolOf(this.defense, this.attack) + this.manaBonus);
            this.hp = this.maxHp;
            this.mp = this.maxMp;
            this.hitChance = this.hitChanceOf(this.level);
            this.doubleHitThreshold = this.doubleHitOf(this.level);
            this.dodgeChance = this.dodgeOf(this.level);
            // paint shows the level-up overlay while this is set.
            this.showUpgrade = true;
        }
    }
    
    /**
     * Lowers the mp pool, not health, with a floor of 0.
     */
    public void spendMana(final int amount) {
        this.mp -= (short)amount;
        if (this.mp < 0) {
            this.mp = 0;
        }
    }
    
    /**
     * Restores the vertical speed to initialSpeed, which is 22 after resetStats.
     */
    public void resetJumpSpeed() {
        this.verticalSpeed = this.initialSpeed;
    }
    
    /**
     * Refreshes bounds by kind, draws the body, then any level-up overlay and the exclamation or
     * question mark above the head. Kinds 72 to 75 always use applyFrame, so their hit box follows
     * the frame. Kinds 22 to 36 and 76 do so only outside category 0, and every other kind uses
     * updateFrameBounds.
     */
    public void paint(final Graphics graphics, final int n) {
        switch (this.kind) {
            case 0:
            case 6:
            case 62: {
                this.updateFrameBounds();
                this.paintBody(graphics);
                break;
            }
            case 22:
            case 24:
            case 26:
            case 28:
            case 30:
            case 32:
            case 34:
            case 36:
            case 76: {
                if (this.category == 0) {
                    this.updateFrameBounds();
                }
                else {
                    this.applyFrame(this.sequenceIndex);
                }
                this.paintBody(graphics);
                break;
            }
            case 72:
            case 73:
            case 74:
            case 75: {
                this.applyFrame(this.sequenceIndex);
                this.paintBody(graphics);
                break;
            }
            default: {
                this.updateFrameBounds();
                this.paintBody(graphics);
                break;
            }
        }
        // The clip limits the overlay to a 50 by 50 area that starts half the width left of viewX
        // and 30 px above the head. The flag clears after the last frame, so the overlay plays
        // once per level-up.
        if (this.showUpgrade) {
            graphics.setClip(this.viewX - this.width / 2, this.viewY - this.height - 30, 50, 50);
            Draw.drawWrappedText(16251781, "升级", (short)100, (short)(this.viewX - this.width / 2), (short)(this.viewY - this.height - 30), (short)0, graphics, GameCanvas.font);
            this.upgradeSprite.draw(this.viewX, this.viewY + 12, 0, this.upgradeFrame, 0, graphics);
            if (++this.upgradeFrame >= this.upgradeSprite.sequences[0].length) {
                this.upgradeFrame = 0;
                this.showUpgrade = false;
            }
        }
        if (this.exclaimMark) {
            GameCanvas.paintExclaimMark(this.viewX, this.viewY - this.height);
        }
        if (this.questionMark) {
            GameCanvas.paintQuestionMark(this.viewX, this.viewY - this.height);
        }
    }
    
    /**
     * Searches GameCanvas.actors for the first active actor of category 0, 2 or 10 to 29, not of
     * kind 42, that lies strictly ahead in the facing direction and less than n px away in view x.
     * The target size is the actor's width / n2 and height * n3 / n4, and a dimension that is 0
     * keeps its old value. Mode 1 passes (40, 500, 1, 2), so a 60 by 80 actor gives width 0 and
     * height 40. Returns false when no actor matches.
     */
    private boolean findTarget(final int n, final int n2, final int n3, final int n4) {
        final Enumeration elements = GameCanvas.actors.elements();
        while (elements.hasMoreElements()) {
            final Sprite actorEntity = (Sprite)elements.nextElement();
            if ((actorEntity.category >= 10 || actorEntity.category == 0 || actorEntity.category == 2) && actorEntity.category < 30 && actorEntity.isActive() && actorEntity.kind != 42 && ((this.facingRight && actorEntity.viewX - this.viewX < n && actorEntity.viewX - this.viewX > 0) || (!this.facingRight && this.viewX - actorEntity.viewX < n && this.viewX - actorEntity.viewX > 0))) {
                // After a match, index 0 takes the found actor's view position. Each later index
                // overwrites the target with its own position minus the camera when it is at or
                // beyond posX in the facing direction and its offset from posX is no larger
                // (facing right) or no smaller (facing left) than the previous actor's. The last
                // index that passes wins.
                for (int i = 0; i < GameCanvas.actors.size(); ++i) {
                    if (i == 0) {
                        this.targetX2 = actorEntity.viewX;
                        this.targetY = actorEntity.viewY;
                        if (actorEntity.width != 0) {
                            this.targetWidth = actorEntity.width / n2;
                        }
                        if (actorEntity.height != 0) {
                            this.targetHeight = actorEntity.height * n3 / n4;
                        }
                    }
                    else if ((this.posX <= ((Sprite)GameCanvas.actors.elementAt(i)).posX && ((Sprite)GameCanvas.actors.elementAt(i)).posX - this.posX <= ((Sprite)GameCanvas.actors.elementAt(i - 1)).posX - this.posX && this.facingRight) || (this.posX >= ((Sprite)GameCanvas.actors.elementAt(i)).posX && ((Sprite)GameCanvas.actors.elementAt(i)).posX - this.posX >= ((Sprite)GameCanvas.actors.elementAt(i - 1)).posX - this.posX && !this.facingRight)) {
                        this.targetX2 = ((Sprite)GameCanvas.actors.elementAt(i)).posX - GameCanvas.world.getCamX();
                        this.targetY = ((Sprite)GameCanvas.actors.elementAt(i)).posY - GameCanvas.world.getCamY();
                        if (((Sprite)GameCanvas.actors.elementAt(i)).width != 0) {
                            this.targetWidth = ((Sprite)GameCanvas.actors.elementAt(i)).width / n2;
                        }
                        if (((Sprite)GameCanvas.actors.elementAt(i)).height != 0) {
                            this.targetHeight = ((Sprite)GameCanvas.actors.elementAt(i)).height * n3 / n4;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Drops the static lock and zeroes the target box, so hits returns false for category 0 kinds
     * 72 and 73 from then on.
     */
    private void clearTarget() {
        PlayerUnit.targetLocked = false;
        this.targetX2 = 0;
        this.targetY = 0;
        this.targetWidth = 0;
        this.targetHeight = 0;
    }
    
    /**
     * While vulnerable is false, the body toggles on each paint, so it is drawn every other frame. A
     * player with no health is always drawn.
     */
    private void paintBody(final Graphics graphics) {
        if (!this.vulnerable) {
            this.blink = !this.blink;
        }
        else {
            this.blink = true;
        }
        if (this.blink || this.hp <= 0) {
            // advanceFrame runs only on drawn frames, so the animation also pauses on hidden blink
            // frames.
            this.advanceFrame();
            // The shadow is a black 40 by 10 ellipse centered on viewX at lowestY, drawn with the
            // clip set to the whole screen.
            if (this.visible) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillArc(this.viewX + LevelMap.shakeX - 20, this.lowestY + LevelMap.shakeY - 5, 40, 10, 0, 360);
            }
            this.animation.draw(this.viewX + LevelMap.shakeX, this.viewY + LevelMap.shakeY, this.sequenceIndex, this.frameIndex, this.transform, graphics);
            this.paintEffect(graphics);
            // Only kind 70 draws and grows the charge bar; any other kind resets it, so a new
            // charge starts from 0.
            if (this.kind == 70) {
                this.paintCharge(graphics);
            }
            else {
                this.resetCharge();
            }
        }
    }
    
    private void resetCharge() {
        this.chargeBar = 0;
    }
    
    /**
     * Charge advances here, during painting, and only on frames paintBody draws. From 0 it takes
     * 40 unpaused paints to reach 80. The next paint moves the player 16 px forward and 8 px down,
     * enters kind 10 and sets targetKind to -1. The bars sit 38 px above the head: a full 80 by 10
     * bar, then one chargeBar wide over it, with an icon from mainSheet 5 px higher.
     */
    private void paintCharge(final Graphics graphics) {
        if (GameCanvas.currentState != GameCanvas.statePause) {
            if (this.chargeBar < 80) {
                this.chargeBar += 2;
            }
            else {
                if (this.facingRight) {
                    this.posX += (short)16;
                }
                else {
                    this.posX -= (short)16;
                }
                this.posY += (short)8;
                this.setState((byte)10);
                this.targetKind = -1;
                this.chargeBar = 0;
            }
        }
        final int barRise = 38;
        final int barWidth = 80;
        final int barHeight = 10;
        GameCanvas.mainSheet.draw(this.viewX + LevelMap.shakeX, this.viewY + LevelMap.shakeY - this.height - barRise - 5, 8, GameCanvas.animFrame % 4, 0, graphics);
        Draw.drawBar(4718720, 4718720, 16711680, this.viewX + LevelMap.shakeX - barWidth / 2, this.viewY + LevelMap.shakeY - this.height - barRise, barWidth, barHeight, graphics);
        Draw.drawBar(4718720, 4718720, 255, this.viewX + LevelMap.shakeX - barWidth / 2, this.viewY + LevelMap.shakeY - this.height - barRise, this.chargeBar, barHeight, graphics);
    }
    
    /**
     * Draws the current frame at the shaken view position without advancing it, and without the
     * shadow, blink, effect or charge bar.
     */
    public void paintFrame(final Graphics graphics) {
        this.animation.draw(this.viewX + LevelMap.shakeX, this.viewY + LevelMap.shakeY, this.sequenceIndex, this.frameIndex, this.transform, graphics);
    }
    
    /**
     * Once checkDone reports the end, the effect stops after this last draw. Frames come from
     * the global animFrame. The screen flashes on even frames between 2 and length - 2.
     */
    public void paintEffect(final Graphics graphics) {
        if (!this.playingEffect) {
            return;
        }
        if (this.checkDone()) {
            this.playingEffect = false;
        }
        final int length = this.altAnimation.sequences[0].length;
        final int n = GameCanvas.animFrame % length;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // With a sequence length of 8, the flash shows on frames 2, 4 and 6.
        if (n > 1 && n < length - 1 && n % 2 == 0) {
            graphics.setColor(14279660);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        this.altAnimation.draw(this.viewX + LevelMap.shakeX, this.viewY + LevelMap.shakeY, 0, n, this.transform, graphics);
    }
    
    /**
     * Counts effectTimer up each tick while effectActive is set. On the sixth tick it passes 5,
     * which clears the flag and resets the timer.
     */
    private void updateEffectTimer() {
        if (this.effectActive && ++this.effectTimer > 5) {
            this.effectActive = false;
            this.effectTimer = 0;
        }
    }
    
    /**
     * checkEnemyHits may already pick a state for the hit; this then forces kind 12, so every kind
     * that calls this enters the knock-back start on a hit.
     */
    private void knockBackIfHit() {
        if (this.checkEnemyHits()) {
            this.setState((byte)12);
        }
    }
    
    /**
     * Only runs on level 7. The first monster in categories 31 to 37 that is engaged with this
     * player selects trigger slot category - 31 (0 to 6) and arms it once. Slot 0 plays the
     * effect from frame 0; the others start at 35, which drawNpcMarker clamps to its last frame.
     */
    private void updateNpcContact() {
        if (GameCanvas.world.levelIndex != 7) {
            return;
        }
        final Enumeration elements = GameCanvas.actors.elements();
        while (elements.hasMoreElements()) {
            final Sprite entity = (Sprite)elements.nextElement();
            if (!(entity instanceof Monster)) {
                continue;
            }
            final Sprite monster = entity;
            if (!monster.overlapsBelow(this) || monster.category != 31 && monster.category != 32 && monster.category != 33 && monster.category != 34 && monster.category != 35 && monster.category != 36 && monster.category != 37) {
                // For a monster that is not engaged, the open dialog group is released only when
                // the monster's category, its list index and the group's in-range flag all match.
                final byte index = (byte)GameCanvas.actors.indexOf(monster);
                if (GameCanvas.dialogGroup == (byte)(monster.category - 31) && this.npcIndex == index && GameCanvas.dialogGroup != -1 && GameCanvas.npcInRange[GameCanvas.dialogGroup]) {
                    GameCanvas.npcInRange[GameCanvas.dialogGroup] = false;
                    GameCanvas.npcMarkerFrame = 0;
                    GameCanvas.dialogGroup = -1;
                    GameCanvas.npcMarkerFrame = 0;
                }
                continue;
            }
            // The loop ends at the first engaged monster, so later entries are neither engaged nor
            // released this tick.
            this.npcIndex = (byte)GameCanvas.actors.indexOf(monster);
            GameCanvas.dialogGroup = (byte)(monster.category - 31);
            // The marker position and frame are set only on the tick the group comes into range;
            // later ticks keep the flag as it is.
            if (!GameCanvas.npcInRange[GameCanvas.dialogGroup]) {
                if (GameCanvas.dialogGroup != 0) {
                    GameCanvas.npcMarkerFrame = 35;
                }
                GameCanvas.npcInRange[GameCanvas.dialogGroup] = true;
                // GameCanvas.npcMarkerX and GameCanvas.npcMarkerY receive the monster's position here. For category
                // 31 the y value is posY + 60, and for the others it is the top of the monster
                // (posY - height).
                GameCanvas.npcMarkerX = monster.posX;
                if (monster.category == 31) {
                    GameCanvas.npcMarkerY = monster.posY + 60;
                }
                else {
                    GameCanvas.npcMarkerY = monster.posY - monster.height;
                }
            }
            break;
        }
    }
    
    /**
     * While on a platform in a kind where canMove is true, the player is carried by platformSpeed
     * in the platform's direction each tick. Speed 2 with facing -1 moves 2 px left. Only posX and
     * viewX change.
     */
    private void moveWithPlatform() {
        if (this.onPlatform && this.canMove()) {
            this.posX += (short)(this.platformSpeed * this.platformFacing);
            this.viewX = (short)(this.posX - GameCanvas.world.getCamX());
        }
    }
    
    /**
     * Runs one step for the current kind, in a fixed order. NPC contact and platform checks come
     * first, and the return point is saved before the platform moves the player. updateState ages
     * the combo before any hit in this tick raises it. Most branches test one transition, such as
     * a jump finishing, a fall landing, an animation ending or a hit, and then call setState.
     */
    public void update(final Graphics graphics) {
        this.updateNpcContact();
        this.checkPlatform(false);
        this.saveReturnPoint();
        this.moveWithPlatform();
        this.updateState();
        // With hasTarget false and kind 14 or 8, the kind is saved in savedKind and state 6 is
        // entered, and every path through this block returns. Case 6 restores the kind and sets
        // hasTarget once its animation reaches the last frame.
        if (!this.hasTarget && (this.kind == 14 || this.kind == 8)) {
            this.savedKind = this.kind;
            if (this.kind != 14 && this.kind != 8) {
                if (this.kind != 14) {
                    if (this.kind != 8) {
                        return;
                    }
                }
                this.setState((byte)6);
                return;
            }
            this.setState((byte)6);
            return;
        }
        else {
            switch (this.kind) {
                default: {
                    return;
                }
                case 0: {
                    // With no ground contact and nothing blocking, the player starts falling as
                    // kind 10.
                    if (this.checkContact() == 0 && !this.isBlocked()) {
                        this.setState((byte)10);
                    }
                    this.checkEnemyHits();
                    break;
                }
                case 2: {
                    // This cleanup, repeated in several kinds, zeroes the screen shake offsets,
                    // clears selected and resets pendingAction before the state runs.
                    if (this.pendingAction != 0) {
                        LevelMap.shakeX = 0;
                        LevelMap.shakeY = 0;
                        this.selected = false;
                        this.pendingAction = 0;
                    }
                    // checkContact is called up to three times here. Values 3 and 4 call climbUp;
                    // 0 with no block drops the player 8 px into kind 10.
                    if (this.checkContact() == 3 || this.checkContact() == 4) {
                        this.climbUp();
                    }
                    else if (this.checkContact() == 0 && !this.isBlocked()) {
                        this.posY += (short)8;
                        this.setState((byte)10);
                    }
                    this.checkEnemyHits();
                    break;
                }
                case 22: {
                    this.attackEnemiesAlt(graphics);
                    // When jump reports true, the attack continues airborne as kind 24, and if the
                    // animation is also done it goes straight to kind 56. Done without the jump
                    // gives kind 50. Kind 26 follows the same steps with 28. Kinds 30 and 34 also
                    // walk and use 32 or 36, then 54 and 52.
                    if (this.jump()) {
                        this.setState((byte)24);
                        if (this.checkDone()) {
                            this.setState((byte)56);
                        }
                        break;
                    }
                    if (this.checkDone()) {
                        this.setState((byte)50);
                        break;
                    }
                    break;
                }
                case 24: {
                    this.attackEnemiesAlt(graphics);
                    // Landing through fallSimple returns to idle. A finished animation before
                    // landing continues as kind 10; kinds 28, 32 and 36 use 56 or 54 instead.
                    if (this.fallSimple()) {
                        this.setState((byte)0);
                        break;
                    }
                    if (this.checkDone()) {
                        this.setState((byte)10);
                        break;
                    }
                    break;
                }
                case 26: {
                    this.attackEnemiesAlt(graphics);
                    if (this.jump()) {
                        this.setState((byte)28);
                        if (this.checkDone()) {
                            this.setState((byte)56);
                        }
                        break;
                    }
                    if (this.checkDone()) {
                        this.setState((byte)50);
                        break;
                    }
                    break;
                }
                case 28: {
                    this.attackEnemiesAlt(graphics);
                    if (this.fallSimple()) {
                        this.setState((byte)0);
                        break;
                    }
                    if (this.checkDone()) {
                        this.setState((byte)56);
                        break;
                    }
                    break;
                }
                case 30: {
                    this.attackEnemiesAlt(graphics);
                    this.walk();
                    if (this.jump()) {
                        this.setState((byte)32);
                        if (this.checkDone()) {
                            this.setState((byte)54);
                        }
                        break;
                    }
                    if (this.checkDone()) {
                        this.setState((byte)52);
                        break;
                    }
                    break;
                }
                case 32: {
                    this.attackEnemiesAlt(graphics);
                    this.walk();
                    if (this.fallSimple()) {
                        this.setState((byte)0);
                        break;
                    }
                    if (this.checkDone()) {
                        this.setState((byte)54);
                        break;
                    }
                    break;
                }
                case 34: {
                    this.attackEnemiesAlt(graphics);
                    this.walk();
                    if (this.jump()) {
                        this.setState((byte)36);
                        if (this.checkDone()) {
                            this.setState((byte)54);
                        }
                        break;
                    }
                    if (this.checkDone()) {
                        this.setState((byte)52);
                        break;
                    }
                    break;
                }
                case 36: {
                    this.attackEnemiesAlt(graphics);
                    this.walk();
                    if (this.fallSimple()) {
                        this.setState((byte)0);
                        break;
                    }
                    if (this.checkDone()) {
                        this.setState((byte)54);
                        break;
                    }
                    break;
                }
                case 8: {
                    if (this.pendingAction != 0) {
                        LevelMap.shakeX = 0;
                        LevelMap.shakeY = 0;
                        this.selected = false;
                        this.pendingAction = 0;
                    }
                    // Kind 8 becomes kind 10 when jump reports true, kind 14 walks and becomes 16,
                    // and kinds 50 and 52 become 56 and 54. The falling kinds return to idle when
                    // fallWithHit reports true.
                    if (this.jump()) {
                        this.setState((byte)10);
                    }
                    this.knockBackIfHit();
                    break;
                }
                case 10: {
                    if (this.fallWithHit()) {
                        this.setState((byte)0);
                    }
                    this.knockBackIfHit();
                    break;
                }
                case 12: {
                    // setState maps 44 to kind 20, so after the arc is reset this leads to case
                    // 20, not case 44.
                    this.startKnockBack();
                    this.setState((byte)44);
                    break;
                }
                case 44: {
                    if (this.pendingAction != 0) {
                        LevelMap.shakeX = 0;
                        LevelMap.shakeY = 0;
                        this.selected = false;
                        this.pendingAction = 0;
                    }
                    // When riseKnockBack returns true, the falling half of the arc continues in
                    // kind 38.
                    this.knockBack();
                    if (this.riseKnockBack()) {
                        this.setState((byte)38);
                    }
                    break;
                }
                case 14: {
                    if (this.pendingAction != 0) {
                        LevelMap.shakeX = 0;
                        LevelMap.shakeY = 0;
                        this.selected = false;
                        this.pendingAction = 0;
                    }
                    this.walk();
                    if (this.jump()) {
                        this.setState((byte)16);
                    }
                    this.knockBackIfHit();
                    break;
                }
                case 16: {
                    this.walk();
                    if (this.fallWithHit()) {
                        this.setState((byte)0);
                    }
                    this.knockBackIfHit();
                    break;
                }
                case 50: {
                    if (this.jump()) {
                        this.setState((byte)56);
                    }
                    this.knockBackIfHit();
                    break;
                }
                case 52: {
                    this.walk();
                    if (this.jump()) {
                        this.setState((byte)54);
                    }
                    this.knockBackIfHit();
                    break;
                }
                case 54: {
                    this.walk();
                    if (this.fallWithHit()) {
                        this.setState((byte)0);
                    }
                    this.knockBackIfHit();
                    break;
                }
                case 56: {
                    if (this.fallWithHit()) {
                        this.setState((byte)0);
                    }
                    this.knockBackIfHit();
                    break;
                }
                case 62: {
                    if (this.pendingAction != 0) {
                        LevelMap.shakeX = 0;
                        LevelMap.shakeY = 0;
                        this.selected = false;
                        this.pendingAction = 0;
                    }
                    this.checkEnemyHits();
                    if (this.checkContact() == 0 && !this.isBlocked()) {
                        this.posY += (short)8;
                        this.setState((byte)10);
                    }
                    break;
                }
                // checkContact is called for its side effect. The state ends once paintCharge clears
                // targetKind.
                case 70: {
                    this.checkContact();
                    this.checkEnemyHits();
                    if (this.targetKind == -1) {
                        this.toIdle();
                    }
                    break;
                }
                case 72: {
                    // Skill kinds attack every tick. Once checkDone reports the end, which comes
                    // from column 1 of the skill's row, they clear the target and return to idle.
                    this.attackEnemies(graphics);
                    if (this.checkDone()) {
                        this.clearTarget();
                        this.toIdle();
                    }
                    break;
                }
                case 73: {
                    this.attackEnemies(graphics);
                    if (this.checkDone()) {
                        this.clearTarget();
                        this.toIdle();
                    }
                    break;
                }
                case 74: {
                    this.attackEnemies(graphics);
                    if (this.checkDone()) {
                        this.clearTarget();
                        this.toIdle();
                    }
                    break;
                }
                case 75: {
                    // Only category 2 uses the targeting step. Past frame 1, advanceFrameClamped
                    // also runs, and a target found ahead switches to kind 72 or 73.
                    if (this.category == 2) {
                        if (this.frameIndex > 1) {
                            this.advanceFrameClamped();
                        }
                        if (this.mode == 1) {
                            if (this.findTarget(40, 500, 1, 2)) {
                                this.setState((byte)72);
                                return;
                            }
                        }
                        else if (this.mode == 2 && this.findTarget(60, 2, 1, 2)) {
                            this.setState((byte)73);
                            return;
                        }
                    }
                    this.attackEnemies(graphics);
                    if (this.checkDone()) {
                        this.clearTarget();
                        this.toIdle();
                    }
                    break;
                }
                case 38: {
                    this.knockBack();
                    // On landing the player enters kind 4. When its animation ends, kind 4 goes to
                    // kind 78 if hp is 0, or to kind 40 otherwise.
                    if (this.fallKnockBack()) {
                        this.setState((byte)4);
                    }
                    break;
                }
                case 4: {
                    if (this.checkDone()) {
                        if (this.hp <= 0) {
                            this.setState((byte)78);
                            break;
                        }
                        this.setState((byte)40);
                        break;
                    }
                    else {
                        break;
                    }
                }
                // startInvulnerability starts the invulnerable window, so the player blinks and cannot be hit
                // again for invulnerableMs.
                case 40: {
                    if (this.checkDone()) {
                        this.startInvulnerability();
                        this.setState((byte)0);
                        break;
                    }
                    break;
                }
                case 6: {
                    // frameLimit is the length of the state 6 sequence, so this fires on its last
                    // frame.
                    if (this.frameIndex >= this.frameLimit - 1) {
                        this.hasTarget = true;
                        this.setState(this.savedKind);
                    }
                    break;
                }
                case 20: {
                    if (this.pendingAction != 0) {
                        LevelMap.shakeX = 0;
                        LevelMap.shakeY = 0;
                        this.selected = false;
                        this.pendingAction = 0;
                    }
                    // When the animation ends the player goes idle and the invulnerable window
                    // starts.
                    if (this.checkDone()) {
                        this.toIdle();
                        this.startInvulnerability();
                        break;
                    }
                    break;
                }
                // updateHeldAttack counts fireHeldTicks down. heldAttackStep runs the same frame rules without
                // counting, and is used while GameCanvas.needRedraw is set.
                case 76: {
                    if (!GameCanvas.needRedraw) {
                        this.updateHeldAttack();
                    }
                    else {
                        this.heldAttackStep();
                    }
                    this.attackEnemiesAlt(graphics);
                    this.checkEnemyHits();
                    break;
                }
            }
        }
    }
    
    private void toIdle() {
        this.setState((byte)0);
    }
    
    /**
     * update runs the state first and the effect timer then ages. checkFall runs last, so it sees
     * the position and hp after this tick's movement and hits.
     */
    public void tick(final Graphics graphics) {
        this.update(graphics);
        this.updateEffectTimer();
        this.checkSelected();
        this.checkFall();
    }
    
    /**
     * Only outside attacking states, this saves a return point 32 px behind the facing direction.
     * When facingRight is true, returnX is posX - 32. returnFacingRight holds a copy of facingRight, and
     * checkFall passes that copy back to setFacingRight.
     */
    private void saveReturnPoint() {
        if (!this.isAttacking()) {
            this.returnFacingRight = this.facingRight;
            final int n = 32;
            if (this.returnFacingRight) {
                this.returnX = (short)(this.posX - n);
            }
            else {
                this.returnX = (short)(this.posX + n);
            }
            this.returnY = this.posY;
        }
    }
    
    /**
     * Inside the vertical band from -200 to three map heights, a player with no health left falls
     * once. jumpStep 1 marks that the fall has started, so onKilled is not repeated.
     */
    private void checkFall() {
        if (this.posY <= 3 * GameCanvas.world.getMapHeight() && this.posY >= -200) {
            if (this.hp <= 0 && this.jumpStep != 1) {
                this.gravityStep = -2;
                this.jumpStep = 1;
                this.onKilled();
            }
        }
        else if (GameCanvas.world.levelIndex == 7) {
            this.setPosX((short)454);
            this.setPosY((short)112);
            this.setState((byte)0);
            this.hp >>= 1;
            if (this.hp < 1) {
                this.hp = 1;
            }
            this.startInvulnerability();
            this.targetKind = -1;
        }
        else if (GameCanvas.world.levelIndex > 7) {
            // Above level 7, the player returns to the saved point and facing and loses 100 hp,
            // and reaching 0 leads to kind 78. Below level 7, leaving the band changes nothing
            // here.
            this.setPosX(this.returnX);
            this.setPosY(this.returnY);
            this.setFacingRight(this.returnFacingRight);
            this.setState((byte)0);
            this.hp -= 100;
            this.startInvulnerability();
            this.targetKind = -1;
            if (this.hp <= 0) {
                this.hp = 0;
                this.setState((byte)78);
            }
        }
    }
    
    /**
     * Rising half of the knock-back arc. Each call climbs knockBackSpeed pixels in jumpStep steps, and
     * each step first asks touchesBlocker. knockBackSpeed then shrinks by gravityStep. With knockBackLift
     * 12, gravityStep -6 and jumpStep 4, the first call climbs 12 px in three steps. The second
     * call hits phase 0, takes the last two steps without moving, and returns true. While
     * knockBackSpeed is positive and gravityStep is not negative, the arc only ends through
     * touchesBlocker.
     */
    private boolean riseKnockBack() {
        this.knockBackEnd = (byte)(this.knockBackOffset + this.knockBackSpeed);
        this.knockBackSpeed += this.gravityStep;
        if (this.knockBackSpeed <= 0) {
            for (byte step = this.knockBackOffset; step < this.knockBackEnd; step += this.jumpStep) {
                if (this.touchesBlocker()) {
                    return true;
                }
                this.knockBackOffset += this.jumpStep;
            }
            // At the apex the offset is pulled back 4 px before the falling half starts.
            this.knockBackOffset -= 4;
            return true;
        }
        for (byte step = this.knockBackOffset; step < this.knockBackEnd; step += this.jumpStep) {
            if (this.touchesBlocker()) {
                return true;
            }
            this.knockBackOffset += this.jumpStep;
            this.posY -= this.jumpStep;
            this.viewY = (short)(this.posY - GameCanvas.world.getCamY());
        }
        return false;
    }
    
    /**
     * Restarts the arc with offset and end at 0 and speed back at knockBackLift. Called when a
     * knock-back starts and when fallKnockBack lands.
     */
    private void startKnockBack() {
        this.knockBackOffset = 0;
        this.knockBackSpeed = this.knockBackLift;
        this.knockBackEnd = 0;
    }
    
    /**
     * Falling half of the arc. knockBackSpeed is forced to 0 or below and then grows more negative
     * each call, so the drop speeds up. With gravityStep -6 the player drops 8 px, then 12 px, and
     * so on, moving in jumpStep steps. When checkSolid reports 1, the player is lifted 4 px, the
     * arc state is reset and true is returned. jumpStep must be positive or the loop never ends.
     */
    private boolean fallKnockBack() {
        if (this.knockBackSpeed > 0) {
            this.knockBackSpeed = 0;
        }
        this.knockBackEnd = (byte)(this.knockBackOffset + this.knockBackSpeed - 10);
        this.knockBackSpeed += this.gravityStep;
        final int abs = Math.abs(this.knockBackSpeed);
        byte step = 0;
        while (step < abs) {
            if (this.checkSolid() == 1) {
                this.posY -= (short)4;
                this.viewY = (short)(this.posY - GameCanvas.world.getCamY());
                this.startKnockBack();
                return true;
            }
            this.knockBackOffset -= this.jumpStep;
            this.posY += this.jumpStep;
            this.viewY = (short)(this.posY - GameCanvas.world.getCamY());
            step += this.jumpStep;
        }
        return false;
    }
    
    /**
     * vulnerable stays false until invulnerableMs (1000 ms) has passed. Both checkEnemyHits and takeHit
     * check this.
     */
    public void startInvulnerability() {
        // resetJump runs first; the timestamp then starts the window that checkEnemyHits and
        // takeHit measure.
        this.resetJump();
        this.invulnerableSince = System.currentTimeMillis();
        this.vulnerable = false;
    }
    
    /**
     * Checks whether any enemy strikes the player this tick. vulnerable comes back once invulnerableMs has
     * passed since startInvulnerability. Only the first entity that passes every test is handled, and true
     * is returned even for a non-Monster entity, which deals 0 damage.
     */
    private boolean checkEnemyHits() {
        // tickDelay runs on every call, before the delayElapsed check below.
        this.tickDelay();
        if (System.currentTimeMillis() - this.invulnerableSince >= this.invulnerableMs) {
            this.vulnerable = true;
        }
        final Enumeration elements = GameCanvas.actors.elements();
        while (elements.hasMoreElements()) {
            final Sprite entity = (Sprite)elements.nextElement();
            // The random roll must reach dodgeChance (dodgeOf(level)) for the hit to count, so dodgeChance
            // acts as the threshold the roll has to beat. The entity also needs a non-zero hit
            // box. The roll is made again for each entity checked while vulnerable is true.
            if (this.vulnerable && Draw.randomInt(0, 100) >= this.dodgeChance && entity.collidesWith(this) && (entity.hitRight != 0 | entity.hitBottom != 0 | entity.hitLeft != 0 | entity.hitTop != 0)) {
                short damageTaken = 0;
                if (entity instanceof Monster) {
                    final Monster monster = (Monster)entity;
                    short damage = monster.baseDamage;
                    // The player turns to face the attacker; a monster at or left of viewX makes
                    // the player face left.
                    if (entity.viewX <= this.viewX) {
                        this.setFacingRight(false);
                    }
                    else {
                        this.setFacingRight(true);
                    }
                    // Category 2 starts the knock-back. Categories 10 to 20 normally enter kind
                    // 20. A category 13, 14, 18 or 19 monster in kind 72 deals double damage, so
                    // baseDamage 40 becomes 80. setState(44) also yields kind 20. When
                    // delayElapsed(3) is false, setDelay(10) restarts the delay.
                    switch (monster.category) {
                        case 2: {
                            this.setState((byte)12);
                            break;
                        }
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20: {
                            if (monster.category != 18 && monster.category != 19 && monster.category != 13 && monster.category != 14 || monster.kind != 72) {
                                this.setState((byte)20);
                            }
                            else {
                                damage = (short)(2 * monster.baseDamage);
                                this.setState((byte)44);
                            }
                            if (this.delayElapsed(3)) {
                                this.setState((byte)44);
                                break;
                            }
                            this.setDelay(10);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.addEffect(this.posX, this.posY - this.height / 2, this.transform, (byte)0);
                    // Damage is reduced by this player's armor through computeDamage. Other
                    // monster categories still deal damage here; they just change no state.
                    damageTaken = this.computeDamage(damage, this.armor, 0);
                }
                // hp stops at 0 here; checkFall reacts to the empty health on its next call.
                this.hp -= damageTaken;
                if (this.hp <= 0) {
                    this.hp = 0;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Damage is applied only when GameCanvas.actors is non-empty and the current kind can fire.
     */
    public boolean takeHit(final short n) {
        if (System.currentTimeMillis() - this.invulnerableSince >= this.invulnerableMs) {
            this.vulnerable = true;
        }
        if (this.vulnerable && this.canFire()) {
            final Enumeration elements = GameCanvas.actors.elements();
            if (elements.hasMoreElements()) {
                final Sprite entity = (Sprite)elements.nextElement();
                // n is reduced by armor through computeDamage and hp is floored at 0. Unlike
                // checkEnemyHits, this changes no state or facing and starts no invulnerable
                // window.
                final short damage = this.computeDamage(n, this.armor, 0);
                this.hp -= damage;
                if (this.hp <= 0) {
                    this.hp = 0;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Deals skill damage to each hit-ready actor whose body box meets the player's hit box. When
     * the current category's energy is below minEnergy (10), a tip is shown and nothing is hit.
     */
    private void attackEnemies(final Graphics graphics) {
        if (this.category == 0 && this.energyA < this.minEnergy) {
            this.showNoEnergy();
            return;
        }
        if (this.category == 1 && this.energyB < this.minEnergy) {
            this.showNoEnergy();
            return;
        }
        if (this.category == 2 && this.energyC < this.minEnergy) {
            this.showNoEnergy();
            return;
        }
        // Skill damage is baseDamage times column 0 of the skill's row in skillTable. For
        // example, 110 times 2 gives 220.
        short n = this.baseDamage;
        switch (this.kind) {
            case 72: {
                n *= this.skillTable[3 * this.category + 0][0];
                break;
            }
            case 73: {
                n *= this.skillTable[3 * this.category + 1][0];
                break;
            }
            case 74: {
                n *= this.skillTable[3 * this.category + 2][0];
                break;
            }
        }
        final Enumeration elements = GameCanvas.actors.elements();
        while (elements.hasMoreElements()) {
            final Sprite entity = (Sprite)elements.nextElement();
            // Clearing hitReady means each actor takes at most one hit until the flag is set
            // again.
            if (entity.hitReady && this.canHit(entity)) {
                entity.hitReady = false;
                if (entity instanceof Monster) {
                    final Monster monster = (Monster)entity;
                    switch (monster.category) {
                        // Categories 0 and 2 get only the spark and a combo count, with no damage.
                        case 0:
                        case 2: {
                            this.addEffect(monster.posX, monster.posY - monster.height / 2, this.transform, (byte)0);
                            this.spawnHitEffect();
                            continue;
                        }
                        case 7:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20: {
                            this.addEffect(monster.posX, monster.posY - monster.height / 2, this.transform, (byte)0);
                            // At least 1 damage always lands, so armor above the skill damage
                            // still costs the monster 1 hp.
                            short n2 = this.computeDamage(n, monster.armor, 0);
                            if (n2 < 1) {
                                n2 = 1;
                            }
                            this.spawnEffect(n2, monster.posX, monster.posY - 10, monster.topOffset, this.transform, (byte)4);
                            this.spawnHitEffect();
                            monster.hp -= n2;
                            // Each damaging hit lowers the current category's energy by one, but
                            // category 0 drains only from level index 5 on. energyA 10 becomes 9,
                            // which is below minEnergy, so the next call shows the tip.
                            if (this.category == 0 && this.energyA >= this.minEnergy) {
                                if (GameCanvas.world.levelIndex >= 5) {
                                    --this.energyA;
                                }
                            }
                            else if (this.category == 1 && this.energyB >= this.minEnergy) {
                                --this.energyB;
                            }
                            else if (this.category == 2 && this.energyC >= this.minEnergy) {
                                --this.energyC;
                            }
                            // A kill adds the monster's reward to exp and its gold to
                            // this player. It may raise the level by at most one, and then
                            // calls onKilled on the monster.
                            if (monster.hp <= 0) {
                                this.exp += monster.getExpReward();
                                this.gold += monster.gold;
                                this.advanceLevel();
                                monster.onKilled();
                            }
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
            }
        }
    }
    
    private void showNoEnergy() {
        GameCanvas.showTip((byte)0, (byte)4, null);
    }
    
    /**
     * Normal attack used by kinds 22 to 36 and 76. It has the same energy gate and targets as
     * attackEnemies but no skill multiplier. Damage is rolled for a double hit and a spread, and a
     * separate hit roll can miss.
     */
    private void attackEnemiesAlt(final Graphics graphics) {
        if (this.category == 0 && this.energyA < this.minEnergy) {
            this.showNoEnergy();
            return;
        }
        if (this.category == 1 && this.energyB < this.minEnergy) {
            this.showNoEnergy();
            return;
        }
        if (this.category == 2 && this.energyC < this.minEnergy) {
            this.showNoEnergy();
            return;
        }
        short n = this.baseDamage;
        final Enumeration elements = GameCanvas.actors.elements();
        while (elements.hasMoreElements()) {
            final Sprite entity = (Sprite)elements.nextElement();
            if (entity.hitReady && this.canHit(entity)) {
                // A roll at or above doubleHitThreshold doubles the base damage. The result is then scaled
                // by randomInt(4, 7) / 5. For example, baseDamage 110 doubled to 220 with a
                // roll of 6 gives 264.
                if (Draw.randomInt(0, 100) >= this.doubleHitThreshold) {
                    n = (short)(2 * this.baseDamage);
                }
                n = (short)(Draw.randomInt(4, 7) * n / 5);
                entity.hitReady = false;
                // Records the time of this strike on the actor.
                entity.lastHit = System.currentTimeMillis();
                if (entity instanceof Monster) {
                    final Monster monster = (Monster)entity;
                    // The hit only lands on a roll at or below hitChance (70 at level 1, up to 100).
                    // Otherwise the hit-marker type 8 is spawned at the monster and no damage is
                    // dealt.
                    if (Draw.randomInt(0, 100) <= this.hitChance) {
                        switch (monster.category) {
                            case 0:
                            case 2:
                            case 3:
                            case 4: {
                                // Categories 0, 2, 3 and 4 get the spark and a combo count but no
                                // damage; the spark type comes from sparkType.
                                this.addEffect(monster.posX, monster.posY - monster.height / 2, this.transform, this.sparkType);
                                this.spawnHitEffect();
                                continue;
                            }
                            case 7:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20: {
                                this.addEffect(monster.posX, monster.posY - monster.height / 2, this.transform, this.sparkType);
                                short n2 = this.computeDamage(n, monster.armor, 0);
                                if (n2 < 1) {
                                    n2 = 1;
                                }
                                this.spawnEffect(n2, monster.posX, monster.posY - 10, monster.topOffset, this.transform, (byte)4);
                                this.spawnHitEffect();
                                monster.hp -= n2;
                                if (this.category == 0 && this.energyA >= this.minEnergy) {
                                    if (GameCanvas.world.levelIndex >= 5) {
                                        --this.energyA;
                                    }
                                }
                                else if (this.category == 1 && this.energyB >= this.minEnergy) {
                                    --this.energyB;
                                }
                                else if (this.category == 2 && this.energyC >= this.minEnergy) {
                                    --this.energyC;
                                }
                                if (monster.hp <= 0) {
                                    this.exp += monster.getExpReward();
                                    this.gold += monster.gold;
                                    this.advanceLevel();
                                    monster.onKilled();
                                }
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    this.addEffect(monster.posX, monster.posY - monster.height / 6 + monster.topOffset, this.transform, (byte)8);
                }
            }
        }
    }
    
    /**
     * Each hit raises the combo and restarts its 10-tick window. Type-6 entries found in
     * GameCanvas.effectList are removed before the new count is spawned as type 6.
     */
    protected void spawnHitEffect() {
        ++this.combo;
        this.comboTimer = 10;
        for (int i = 0; i < GameCanvas.effectList.size(); ++i) {
            if (((Effect)GameCanvas.effectList.elementAt(i)).type == 6) {
                GameCanvas.effectList.removeElementAt(i);
            }
        }
        this.spawnEffect(this.combo, 0, 0, 0, this.transform, (byte)6);
    }
    
    /**
     * A hit sets comboTimer to 10. With no further hits, the timer counts down to 0 over ten ticks
     * and the combo resets on the eleventh.
     */
    protected void updateState() {
        if (this.comboTimer > 0) {
            --this.comboTimer;
        }
        else {
            this.comboTimer = 0;
            this.combo = 0;
        }
        // startShake fires whenever the combo count is 5, 11, 17 and so on. It fires every tick
        // the count stays there, not only once.
        if (this.combo % 6 == 5) {
            GameCanvas.world.startShake();
        }
    }
    
    /**
     * Works as a latch. When the end condition is met it sets frameReachedAt and still returns
     * false; the next call returns true and clears the flag, so the end is reported one call late.
     * The default kinds latch on the last frame, frameLimit - 1.
     */
    protected boolean checkDone() {
        if (this.frameReachedAt) {
            this.frameReachedAt = false;
            return true;
        }
        switch (this.kind) {
            // Kinds 22 to 28 never set the latch here, so they report done only if frameReachedAt
            // is already set.
            case 22:
            case 24:
            case 26:
            case 28: {
                return false;
            }
            case 72: {
                // Skill kinds latch once frameIndex passes frameLimit minus column 1; with
                // frameLimit 20 and a column value of 4, that is frame 17 on. A column value of 0
                // latches at once, and a negative one, such as -1 in the last row, never latches.
                if (this.skillTable[3 * this.category][1] > 0) {
                    this.frameReachedAt = (this.frameIndex > this.frameLimit - this.skillTable[3 * this.category][1]);
                    break;
                }
                if (this.skillTable[3 * this.category][1] == 0) {
                    this.frameReachedAt = true;
                    break;
                }
                return false;
            }
            case 73: {
                if (this.skillTable[3 * this.category + 1][1] > 0) {
                    this.frameReachedAt = (this.frameIndex > this.frameLimit - this.skillTable[3 * this.category + 1][1]);
                    break;
                }
                if (this.skillTable[3 * this.category + 1][1] == 0) {
                    this.frameReachedAt = true;
                    break;
                }
                return false;
            }
            case 74: {
                if (this.skillTable[3 * this.category + 2][1] > 0) {
                    this.frameReachedAt = (this.frameIndex > this.frameLimit - this.skillTable[3 * this.category + 2][1]);
                    break;
                }
                if (this.skillTable[3 * this.category + 2][1] == 0) {
                    this.frameReachedAt = true;
                    break;
                }
                return false;
            }
            default: {
                this.frameReachedAt = (this.frameIndex == this.frameLimit - 1);
                break;
            }
        }
        return false;
    }
    
    /**
     * Only kinds 22 to 36 and 72 to 76 can hit; any other kind hits nothing.
     */
    private boolean canHit(final Sprite entity) {
        switch (this.kind) {
            case 22:
            case 24:
            case 26:
            case 28:
            case 30:
            case 32:
            case 34:
            case 36:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76: {
                return this.hits(entity);
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Builds the player's hit box in view coordinates and tests it against the entity's body box.
     * A dead entity is never hit, and canBeHit decides the rest.
     */
    private boolean hits(final Sprite entity) {
        int left = this.viewX + this.hitLeft;
        int top = this.viewY + this.hitTop;
        int right = this.viewX + this.hitRight;
        int bottom = this.viewY + this.hitBottom;
        switch (this.category) {
            case 0: {
                switch (this.kind) {
                    case 72:
                    case 73: {
                        // a locked target moves the hit box onto that target
                        if (PlayerUnit.targetLocked) {
                            left = this.targetX2 - this.targetWidth + this.hitLeft;
                            top = this.targetY - this.targetHeight + this.hitTop;
                            right = this.targetX2 - this.targetWidth + this.hitRight;
                            bottom = this.targetY - this.targetHeight + this.hitBottom;
                            break;
                        }
                        // Without a lock, category 0 kinds 72 and 73 hit nothing.
                        return false;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.rectOverlaps(entity.viewX + entity.leftOffset, entity.viewY + entity.topOffset, entity.viewX + entity.rightOffset, entity.viewY + entity.bottomOffset, left, top, right, bottom)) {
            if (!entity.isDead()) {
                return entity.canBeHit();
            }
            return false;
        }
        return false;
    }
    
    /**
     * Also restarts effectTimer, so the six-tick window begins now.
     */
    public void setEffectActive(final boolean effectActive) {
        this.effectActive = effectActive;
        this.effectTimer = 0;
    }
    
    public void setSelected(final boolean selected) {
        this.selected = selected;
    }
    
    public boolean isEffectActive() {
        return this.effectActive;
    }
    
    public boolean isSelected() {
        return this.selected;
    }
    
    private void checkSelected() {
        if (this.selected) {}
    }
    
    private boolean isSelectedFlag() {
        return this.selected;
    }
    
    /**
     * Category 0 keeps the idle cut points of updateHeldAttack. Categories 1 and 2 only pick spark
     * types, with no cut or shake, and category 1's first window ends at frameLimit - 11 rather
     * than - 9. With frameLimit 30 in category 2, frames up to 17 use spark 1, 18 to 20 spark 2,
     * 21 to 23 spark 3 and 24 to 29 spark 1.
     */
    public void heldAttackStep() {
        switch (this.category) {
            case 0: {
                if (this.fireHeldTicks == 0) {
                    if (this.frameIndex == this.frameLimit - 25) {
                        this.toIdle();
                        break;
                    }
                    if (this.frameIndex == this.frameLimit - 17) {
                        this.toIdle();
                        break;
                    }
                    if (this.frameIndex == this.frameLimit - 10) {
                        this.toIdle();
                        break;
                    }
                    break;
                }
                break;
            }
            case 1: {
                if (this.frameIndex <= this.frameLimit - 11) {
                    this.setSparkType((byte)1);
                    break;
                }
                if (this.frameIndex <= this.frameLimit - 1) {
                    this.setSparkType((byte)3);
                    break;
                }
                break;
            }
            case 2: {
                if (this.frameIndex <= this.frameLimit - 13) {
                    this.setSparkType((byte)1);
                }
                else if (this.frameIndex <= this.frameLimit - 10) {
                    this.setSparkType((byte)2);
                }
                else if (this.frameIndex <= this.frameLimit - 7) {
                    this.setSparkType((byte)3);
                    break;
                }
                else if (this.frameIndex <= this.frameLimit - 1) {
                    this.setSparkType((byte)1);
                    break;
                }
                break;
            }
        }
    }
    
    public void setSparkType(final byte sparkType) {
        this.sparkType = sparkType;
    }
    
    /**
     * Enters kind 20, since setState maps 44 to 20, unless kind is already 44. It then copies the
     * world camera and recomputes viewX and viewY from it. checkFall calls this when hp reaches 0.
     */
    protected void onKilled() {
        if (this.facingRight) {
            if (this.kind != 44) {
                this.setState((byte)44);
            }
        }
        else if (this.kind != 44) {
            this.setState((byte)44);
        }
        this.camX = GameCanvas.world.getCamX();
        this.camY = GameCanvas.world.getCamY();
        this.viewX = (short)(this.posX - this.camX);
        this.viewY = (short)(this.posY - this.camY);
    }
    
    /**
     * True in kind 78, or whenever hp is 0 or less, even before kind 78 is reached.
     */
    protected boolean isDead() {
        return this.kind == 78 || this.hp <= 0;
    }
    
    /**
     * Maps kind to a sequence code, then mapFrame turns the code into a sequence index in
     * animation. Kind 72 gives code 26 and sequence 10, and every kind from 22 to 36 gives code 23
     * and sequence 6. A kind not listed passes the current sequenceIndex through mapFrame.
     */
    private void selectFrames() {
        switch (this.kind) {
            case 78: {
                this.sequenceIndex = 19;
                break;
            }
            case 75: {
                this.sequenceIndex = 32;
                break;
            }
            case 70: {
                this.sequenceIndex = 18;
                break;
            }
            case 76: {
                this.sequenceIndex = 20;
                break;
            }
            case 72: {
                this.sequenceIndex = 26;
                break;
            }
            case 73: {
                this.sequenceIndex = 27;
                break;
            }
            case 74: {
                this.sequenceIndex = 28;
                break;
            }
            case 62: {
                this.sequenceIndex = 0;
                break;
            }
            case 40: {
                this.sequenceIndex = 17;
                break;
            }
            case 38: {
                this.sequenceIndex = 15;
                break;
            }
            case 12:
            case 44: {
                this.sequenceIndex = 14;
                break;
            }
            case 18: {
                this.sequenceIndex = 7;
                break;
            }
            case 8:
            case 14:
            case 50:
            case 52: {
                this.sequenceIndex = 8;
                break;
            }
            case 10:
            case 16:
            case 54:
            case 56: {
                this.sequenceIndex = 9;
                break;
            }
            case 20: {
                this.sequenceIndex = 13;
                break;
            }
            case 4: {
                this.sequenceIndex = 16;
                break;
            }
            case 6: {
                this.sequenceIndex = 4;
                break;
            }
            case 2: {
                this.sequenceIndex = 3;
                break;
            }
            case 0: {
                this.sequenceIndex = 0;
                break;
            }
            case 22:
            case 24:
            case 26:
            case 28:
            case 30:
            case 32:
            case 34:
            case 36: {
                this.sequenceIndex = 23;
                break;
            }
        }
        this.sequenceIndex = this.mapFrame(this.sequenceIndex);
    }
    
    /**
     * Collapses codes onto sequence indexes, and any code not listed gives 0. Codes 16 and 19 both
     * give 14, so kind 4 and kind 78 share a sequence; codes 10 to 12 give 16.
     */
    private byte mapFrame(final byte b) {
        switch (b) {
            case 0:
            case 1:
            case 2: {
                return 0;
            }
            case 3: {
                return 1;
            }
            case 4:
            case 5:
            case 6: {
                return 2;
            }
            case 7: {
                return 3;
            }
            case 8: {
                return 4;
            }
            case 9: {
                return 5;
            }
            case 10:
            case 11:
            case 12: {
                return 16;
            }
            case 13: {
                return 11;
            }
            case 14: {
                return 12;
            }
            case 15: {
                return 13;
            }
            case 16: {
                return 14;
            }
            case 17: {
                return 15;
            }
            case 18: {
                return 0;
            }
            case 19: {
                return 14;
            }
            case 20:
            case 21:
            case 22: {
                return 6;
            }
            case 23:
            case 24:
            case 25: {
                return 6;
            }
            case 26:
            case 27:
            case 28: {
                return 10;
            }
            case 29:
            case 30:
            case 31: {
                return 0;
            }
            case 32:
            case 33:
            case 34: {
                return 0;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * setState maps 44 to kind 20, so this puts the player in kind 20.
     */
    public void stagger() {
        this.setState((byte)44);
    }
    
    /**
     * Kinds 22 to 36 keep frameIndex so a chain continues mid-animation; they all map to sequence
     * 6, so the kept index stays in range. Every other state restarts at frame 0, and a request
     * for 44 sets kind 20. frameLimit becomes the selected sequence's length, read by checkDone
     * and the held-attack rules; a length of 30 makes the default end latch at frame 29.
     */
    public void setState(final byte state) {
        switch (state) {
            default: {
                this.frameIndex = 0;
                break;
            }
            case 22:
            case 24:
            case 26:
            case 28:
            case 30:
            case 32:
            case 34:
            case 36: {
                break;
            }
        }
        if (state != 44) {
            this.kind = state;
        }
        else {
            this.kind = 20;
        }
        this.selectFrames();
        // Skill kinds also record their sequence and its length in frameSet and frameIndex2.
        if (this.kind == 72 || this.kind == 73 || this.kind == 74 || this.kind == 75) {
            this.frameCount2 = 0;
            this.frameSet = this.sequenceIndex;
            this.frameIndex2 = (byte)this.animation.sequences[this.frameSet].length;
        }
        this.frameLimit = (byte)this.animation.sequences[this.sequenceIndex].length;
    }
    
    /**
     * In categories 0 to 2, the skill returns to idle at fixed frames before the end of the
     * animation, but only while fireHeldTicks is 0. Category 1 calls startShake three frames before
     * each of its cut points. The spark type is chosen by frame window.
     */
    public void updateHeldAttack() {
        // Counting down first means a count of 1 reaches 0 this tick, so the cut points apply at
        // once.
        if (this.fireHeldTicks > 0) {
            --this.fireHeldTicks;
        }
        switch (this.category) {
            case 0: {
                if (this.fireHeldTicks == 0) {
                    // With frameLimit 40, the category 0 cut points are frames 15, 23 and 30.
                    if (this.frameIndex == this.frameLimit - 25) {
                        this.toIdle();
                        break;
                    }
                    if (this.frameIndex == this.frameLimit - 17) {
                        this.toIdle();
                        break;
                    }
                    if (this.frameIndex == this.frameLimit - 10) {
                        this.toIdle();
                        break;
                    }
                    break;
                }
                break;
            }
            case 1: {
                if (this.fireHeldTicks == 0) {
                    // With frameLimit 20, category 1 cuts at frames 11 and 19 and shakes at 8 and
                    // 16. It uses spark 1 up to frame 11 and spark 3 from 12 to 19. The shake does
                    // not depend on fireHeldTicks.
                    if (this.frameIndex == this.frameLimit - 9) {
                        this.toIdle();
                    }
                    else if (this.frameIndex == this.frameLimit - 1) {
                        this.toIdle();
                    }
                }
                if (this.frameIndex == this.frameLimit - 9 - 3) {
                    GameCanvas.world.startShake();
                }
                else if (this.frameIndex == this.frameLimit - 1 - 3) {
                    GameCanvas.world.startShake();
                }
                if (this.frameIndex <= this.frameLimit - 9) {
                    this.setSparkType((byte)1);
                    break;
                }
                if (this.frameIndex <= this.frameLimit - 1) {
                    this.setSparkType((byte)3);
                    break;
                }
                break;
            }
            case 2: {
                if (this.fireHeldTicks == 0) {
                    if (this.frameIndex == this.frameLimit - 13) {
                        this.toIdle();
                    }
                    else if (this.frameIndex == this.frameLimit - 10) {
                        this.toIdle();
                    }
                    else if (this.frameIndex == this.frameLimit - 7) {
                        this.toIdle();
                    }
                    else if (this.frameIndex == this.frameLimit - 1) {
                        this.toIdle();
                    }
                }
                if (this.frameIndex <= this.frameLimit - 13) {
                    this.setSparkType((byte)1);
                    break;
                }
                if (this.frameIndex <= this.frameLimit - 10) {
                    this.setSparkType((byte)2);
                    break;
                }
                if (this.frameIndex <= this.frameLimit - 7) {
                    this.setSparkType((byte)3);
                    break;
                }
                if (this.frameIndex <= this.frameLimit - 1) {
                    this.setSparkType((byte)1);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Kinds 0, 2, 4, 6, 38, 40, 62, 70 and 72 to 76 return true, and moveWithPlatform carries the
     * player only in these.
     */
    public boolean canMove() {
        switch (this.kind) {
            default: {
                return false;
            }
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 0:
            case 2:
            case 4:
            case 6:
            case 38:
            case 40:
            case 62:
            case 70: {
                return true;
            }
        }
    }
    
    /**
     * takeHit applies damage only in these kinds. Kinds 4, 12, 20, 38, 40, 44, 70, 72 to 75 and 78
     * return false, as does any kind not listed.
     */
    public boolean canFire() {
        switch (this.kind) {
            default: {
                return false;
            }
            case 76:
            case 0:
            case 2:
            case 6:
            case 8:
            case 10:
            case 14:
            case 16:
            case 22:
            case 24:
            case 26:
            case 28:
            case 30:
            case 32:
            case 34:
            case 36:
            case 50:
            case 52:
            case 54:
            case 56:
            case 62: {
                return true;
            }
        }
    }
    
    /**
     * True for kinds 8 to 16, 22 to 38, 44 and 50 to 56, in which saveReturnPoint keeps the last
     * point; idle and skill kinds return false.
     */
    public boolean isAttacking() {
        switch (this.kind) {
            default: {
                return false;
            }
            case 8:
            case 10:
            case 12:
            case 14:
            case 16:
            case 22:
            case 24:
            case 26:
            case 28:
            case 30:
            case 32:
            case 34:
            case 36:
            case 38:
            case 44:
            case 50:
            case 52:
            case 54:
            case 56: {
                return true;
            }
        }
    }
    
    /**
     * Pays column 2 of the slot's row from mp only when the pool covers it in full. A
     * pool of 300 with a cost of 200 leaves 100.
     */
    public boolean spendCost(final int slot) {
        if (this.mp >= this.skillTable[3 * this.category + slot][2]) {
            this.mp -= this.skillTable[3 * this.category + slot][2];
            if (this.mp <= 0) {
                this.mp = 0;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns the energy counter of the current category, or 0 for a category outside 0 to 2.
     */
    public short getEnergy() {
        short n = 0;
        if (this.category == 0) {
            n = this.energyA;
        }
        else if (this.category == 1) {
            n = this.energyB;
        }
        else if (this.category == 2) {
            n = this.energyC;
        }
        return n;
    }
    
    /**
     * Narrows exp to short for the caller.
     */
    public short getExp() {
        return (short)this.exp;
    }
    
    /**
     * checkContact sets targetKind 5 or 6 on a door tile passed in the facing direction.
     */
    public boolean isAtDoor() {
        return this.targetKind > 0;
    }
}
