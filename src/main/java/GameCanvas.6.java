import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.gfx.sprite.Actor;
import engine.gfx.sprite.LevelLoader;

// Main game canvas: key handling per player action, sprite sheet loading,
// projectile and effect updates, hit and miss flashes, and the tip and dialog box.
public class GameCanvas extends Canvas implements Runnable {

    /**
     * The key codes are read from keyCodes through a null-typed expression. Java resolves a static
     * field from the declared type and never dereferences the null, so these constants are set at
     * class load from entries 8 to 15.
     */
    public static final int
            K_POUND = ((GameCanvas) null).keyCodes[8],
            K_STAR = ((GameCanvas) null).keyCodes[9],
            K_ZERO = ((GameCanvas) null).keyCodes[10], // "no key" value of the key queue
            K_UP = ((GameCanvas) null).keyCodes[11],
            K_DOWN = ((GameCanvas) null).keyCodes[12],
            K_LEFT = ((GameCanvas) null).keyCodes[13],
            K_RIGHT = ((GameCanvas) null).keyCodes[14],
            K_FIRE = ((GameCanvas) null).keyCodes[15];

    protected WMIDlet midlet;
    protected static Graphics graphics;
    public static Font font;
    public static short screenWidth;
    public static short screenHeight;
    public static short charWidth;
    public static short lineHeight;

    /**
     * Only one key is pending at a time. consumeKey clears it on a match and isKeyPressed leaves
     * it set. Because of this, at most one branch of each input handler can match per frame.
     */
    private static int pressedKey = K_ZERO; // last key waiting to be handled
    static final int forModeFlag = 24;
    public static byte currentState = 0;
    public static final byte idleState = 0;
    public static final byte skipValue = 20;
    public static short animFrame = 0;
    public static byte currentLevelByte = 0;
    private static int frameCounter = 0;
    public static PlayerUnit player;
    public static Inventory inventory;
    public static Vector actors;
    public static Vector monsterList;
    public static Vector effectList;
    public static Vector npcList;
    protected static Actor mainSheet;
    protected static Actor iconSheet;
    protected static Actor effectSheet;
    protected static Actor dialogSprite;
    public static boolean needRedraw = false;
    public static byte currentStage;

    public static boolean inputLocked = false;
    public static byte lastInput = 0;

    public static boolean awaitingInput = false;
    public static byte selectedIndex = 0;
    private static boolean loadingFlag = false;
    private static byte dialogStep = 1;
    private byte attackTimer = 0;
    private byte animationFrame = 0;
    public static LevelMap world;
    public static int score = 0;
    public static boolean equipKeyHeld = false;
    public static byte stateMode = 0;
    private static byte track = 0;
    private boolean animating = true;
    private int fadeTimer = 0;
    private byte actionCount = 0;
    public static int pendingTicks = 0;
    private Image[] faceIcons = null;
    private boolean bgmPlaying = false;
    private Image fluorescenceImage = null;
    public static Entity currentEntity;
    private static int hitCount = 0;
    private static int missCount = 0;
    private static boolean hitPending = false;
    private static boolean missPending = false;
    static byte lastLine = 0;
    private byte textDelay = 8;
    private byte textTimer = textDelay; // text typewriter timer
    private short hudX = 20;
    private short hudY = 66;
    public static String statusText = null;
    static byte introStep = 0;
    private static int tipWidth = 150;
    private static int tipHeight = 100;
    private int textOffset = 0; // text typewriter offset
    private byte cursorPos = 0;
    private boolean dialogOpen2 = false;
    byte cursorLimit = 70;
    private boolean blocked = false;
    private boolean eventDone = false;
    private byte queuedState = 0;
    public static boolean bossFlash = false;
    static boolean missFlashOn = false;
    public static boolean fastMode = false;
    public static int bonusA = 0;
    public static int bonusB = 0;

    // Returns the index of the level exit the player has reached, or -1 when
    // there is none: 0 at the right edge, 1 at the left edge.
    private byte edgeDirection() {
        // The right exit triggers within 32 pixels of the map's right edge. Entry 0 is the target
        // of exit 0, and -1 there means there is no exit. In that case the player is pushed back
        // by moveSpeed and cannot pass the edge.
        if (player.posX >= world.getMapWidth() - 32) {
            if (levelData[world.levelIndex][0] == -1) {
                player.posX -= player.moveSpeed;
                return -1;
            }
            player.setAction((byte) 0);
            return 0;
        }
        if (player.posX <= 16) {
            if (!bgmPlaying) {
                return -1;
            }
            // Entry 5 is the target level of exit 1. The left exit also requires bgmPlaying, so
            // with that flag off the left edge never leaves the level.
            if (levelData[world.levelIndex][5] == -1) {
                return -1;
            }
            player.setAction((byte) 0);
            return 1;
        }
        // A door reports exit 0, the same record as the right edge.
        return (byte) (!player.isAtDoor() ? -1 : 0);
    }

    // Applies the exit record with the given index: places the player, sets
    // the camera, switches to the target level and updates the camera offset.
    private void applyExit(int exitIndex) {
        // Each exit takes five entries in the current level's row: target level, tile x, tile y,
        // camera x, camera y. Exit 1 uses entries 5 to 9. The target level is written last because
        // every read here indexes levelData by the old level. Setting levelIndex first would read
        // the target level's row.
        player.setPosX((short) (levelData[world.levelIndex][5 * exitIndex + 1] * world.getTileWidth()));
        player.setPosY((short) (levelData[world.levelIndex][5 * exitIndex + 2] * world.getTileHeight()));
        world.camX = levelData[world.levelIndex][5 * exitIndex + 3];
        world.camY = levelData[world.levelIndex][5 * exitIndex + 4];
        world.levelIndex = (byte) levelData[world.levelIndex][5 * exitIndex];
        if (player.kind == 2) {
            player.setAction((byte) 0);
        }
        updateCameraOffset();
    }

    // Switches the game state and runs the state-specific entry logic.
    // State 70 restarts the transition effect when the mode has changed.
    public static void changeState(byte newState) {
        switch (newState) {
            case 70:
                // The transition effect restarts only when stateMode differs from track.
                // Re-entering state 70 in the same mode keeps any running transition.
                if (stateMode != track) {
                    frameCounter = 0;
                    Draw.transitionActive = true;
                    Draw.transitionStep = 0;
                    Draw.transitionTarget = Draw.randomBetween(0, 7);
                    Draw.transitionSpeed = 1;
                }
                break;
        }
        // The pending key is dropped before the state switch. A press from the old state then
        // cannot trigger an action in the new one.
        pressedKey = K_ZERO;
        currentState = newState;
        applyState(newState);
    }

    // Lets the player act, then casts the skill in slot 2 when it is unlocked
    // and affordable; otherwise shows a tip.
    private void handleConfirm() {
        // canAct is forced to true before the skill check, whatever the outcome.
        if (!player.canAct) {
            player.canAct = !player.canAct;
        }

        if (player.unlocked[2]) {
            if (player.spendCost(2)) {
                player.setAction((byte) 74);
                player.playingEffect = true;
            } else {
                showTip((byte) 0, (byte) 0, "魔法值过低");
            }
        } else {
            showTip((byte) 0, (byte) 2, null);
        }
    }

    // Input while standing. In action 70 each fire press lowers the charge bar
    // by 6 and, once it drops below 5, moves the player 16 pixels backwards.
    private void handleFightKeys() {
        if (isKeyPressed(K_LEFT)) {
            player.setFacing(false);
            player.clearInput();
            player.setAction((byte) 2);
        } else if (isKeyPressed(K_RIGHT)) {
            player.setFacing(true);
            player.clearInput();
            player.setAction((byte) 2);
        } else if (consumeKey('1')) {
            player.setFacing(false);
            player.clearInput();
            player.setAction((byte) 14);
        } else if (consumeKey(K_UP)) {
            player.setAction((byte) 8);
        } else if (consumeKey('3')) {
            player.setFacing(true);
            player.clearInput();
            player.setAction((byte) 14);
        } else if (isKeyPressed(K_FIRE)) {
            // Fire is only consumed for kind 70. For example, chargeBar 10 drops to 4 after one
            // press, which is below 5, so the player is pushed 16 pixels against the facing
            // direction. For every other kind, fire stays pending while held.
            if (player.kind == 70 && consumeKey(K_FIRE)) {
                player.chargeBar -= 6;
                if (player.chargeBar < 5) {
                    if (player.facingRight) {
                        player.posX -= 16;
                    } else {
                        player.posX += 16;
                    }
                }
            } else {
                player.setSelected(true);
                player.setAction((byte) 76);
            }
        } else if (consumeKey(K_DOWN)) {
            player.setAction((byte) 62);
        }
    }

    // Input while walking. Like the standing input, but fire always starts
    // action 76 and releasing all keys returns to action 0.
    private void handleStageKeys() {
        // Left and right are checked with isKeyPressed, so holding them keeps walking. Keys 1, 3,
        // up and down are consumed and act once per press.
        if (isKeyPressed(K_LEFT)) {
            player.setFacing(false);
            player.clearInput();
            if (player.kind != 2) {
                player.setAction((byte) 2);
            }
        } else if (isKeyPressed(K_RIGHT)) {
            player.setFacing(true);
            player.clearInput();
            if (player.kind != 2) {
                player.setAction((byte) 2);
            }
        } else if (consumeKey('1')) {
            player.setFacing(false);
            player.setAction((byte) 14);
        } else if (consumeKey(K_UP)) {
            player.setAction((byte) 8);
        } else if (consumeKey('3')) {
            player.setFacing(true);
            player.clearInput();
            player.setAction((byte) 14);
        } else if (isKeyPressed(K_FIRE)) {
            player.setAction((byte) 76);
        } else if (consumeKey(K_DOWN)) {
            player.setAction((byte) 62);
        } else if (isKeyPressed(K_ZERO)) {
            player.setAction((byte) 0);
        }
    }

    // Input in a further action. Down moves the player one tile down when
    // canClimb allows it (in level 7 only below y 112).
    private void handleMoveKeys() {
        if (isKeyPressed(K_LEFT)) {
            player.setFacing(false);
            player.clearInput();
            player.setAction((byte) 2);
        } else if (isKeyPressed(K_RIGHT)) {
            player.setFacing(true);
            player.clearInput();
            player.setAction((byte) 2);
        } else if (consumeKey(K_DOWN)) {
            // The player moves 16 pixels down only when canClimb allows it. In level 7 it also
            // needs posY above 112.
            if ((world.levelIndex != 7 || player.posY > 112) && player.canClimb()) {
                player.setPosY((short) (player.posY + 16));
                player.setAction((byte) 10);
            }
        } else if (isKeyPressed(K_FIRE)) {
            player.setAction((byte) 76);
        } else if (consumeKey(K_UP)) {
            player.setAction((byte) 0);
        } else if (consumeKey(K_ZERO)) {
            player.setAction((byte) 0);
        }
    }

    // Holding fire keeps the cooldown at 5; once fire is released and the
    // first frame is reached the player returns to action 0.
    private void handleBurstKeys() {
        if (isKeyPressed(K_FIRE)) {
            player.cooldown = 5;
        } else if (!isKeyPressed(K_FIRE) && player.frameIndex == 0) {
            player.setAction((byte) 0);
        }
    }

    // Left/right turn the player and use action 8; fire starts action 22.
    private void handleShopKeys() {
        if (isKeyPressed(K_LEFT)) {
            player.setFacing(false);
            player.clearInput();
            if (player.kind != 8) {
                player.setAction((byte) 8);
            }
        } else if (isKeyPressed(K_RIGHT)) {
            player.setFacing(true);
            player.clearInput();
            if (player.kind != 8) {
                player.setAction((byte) 8);
            }
        }

        // This is checked outside the left/right chain. Since only one key can be pending, it
        // never competes with them in the same frame.
        if (isKeyPressed(K_FIRE)) {
            player.setAction((byte) 22);
        }
    }

    // Keys 1 and 3 start action 52 facing left or right, up starts action 50,
    // left/right use action 10 and fire starts action 24.
    private void handleScrollKeys() {
        if (consumeKey('1')) {
            player.setFacing(false);
            player.resetTimer();
            player.setAction((byte) 52);
        } else if (consumeKey(K_UP)) {
            player.resetTimer();
            player.setAction((byte) 50);
        } else if (consumeKey('3')) {
            player.setFacing(true);
            player.resetTimer();
            player.setAction((byte) 52);
        } else if (isKeyPressed(K_LEFT)) {
            player.setFacing(false);
            player.clearInput();
            if (player.kind != 10) {
                player.setAction((byte) 10);
            }
        } else if (isKeyPressed(K_RIGHT)) {
            player.setFacing(true);
            player.clearInput();
            if (player.kind != 10) {
                player.setAction((byte) 10);
            }
        }

        if (isKeyPressed(K_FIRE)) {
            player.setAction((byte) 24);
        }
    }

    // Left/right turn the player and use action 50; fire starts action 26.
    private void handleTeamKeys() {
        if (isKeyPressed(K_LEFT)) {
            player.setFacing(false);
            player.clearInput();
            if (player.kind != 50) {
                player.setAction((byte) 50);
            }
        } else if (isKeyPressed(K_RIGHT)) {
            player.setFacing(true);
            player.clearInput();
            if (player.kind != 50) {
                player.setAction((byte) 50);
            }
        } else if (isKeyPressed(K_FIRE)) {
            player.setAction((byte) 26);
        }
    }

    // Left/right turn the player and use action 56; fire starts action 28.
    private void handleEquipKeys() {
        if (isKeyPressed(K_LEFT)) {
            player.setFacing(false);
            player.clearInput();
            if (player.kind != 56) {
                player.setAction((byte) 56);
            }
        } else if (isKeyPressed(K_RIGHT)) {
            player.setFacing(true);
            player.clearInput();
            if (player.kind != 56) {
                player.setAction((byte) 56);
            }
        } else if (isKeyPressed(K_FIRE)) {
            player.setAction((byte) 28);
        }
    }

    // Left/right only turn the player; fire does nothing here.
    private void handleSkipKeys() {
        if (isKeyPressed(K_LEFT)) {
            player.setFacing(false);
            player.clearInput();
        } else if (isKeyPressed(K_RIGHT)) {
            player.setFacing(true);
            player.clearInput();
        }

        if (isKeyPressed(K_FIRE)) {
        }
    }

    // While in action 74 with category 1, left/right turn the player when
    // the checks on spendCostCheck, getRank and getTier allow it.
    private void handleTradeKeys() {
        if (player.category == 1 && player.kind == 74) {
            if (isKeyPressed(K_LEFT)) {
                if (!player.spendCostCheck((byte) 32) && player.getRank() != 1 && player.getTier() == 1) {
                    player.setFacing(false);
                    player.clearInput();
                }
            } else if (isKeyPressed(K_RIGHT)
                    && !player.spendCostCheck((byte) 32) && player.getRank() != 1 && player.getTier() == 1) {
                player.setFacing(true);
                player.clearInput();
            }
        }
    }

    // Returns true if `code` is the pending key and clears the pending key
    // back to K_ZERO, so the press is handled only once.
    public static boolean consumeKey(int code) {
        if (pressedKey == code) {
            pressedKey = K_ZERO;
            return true;
        }
        return false;
    }

    // Returns true if `code` is the pending key without clearing it, for
    // keys that are handled while held.
    public static boolean isKeyPressed(int code) {
        if (pressedKey == code) {
            return true;
        }
        return false;
    }

    // Paints every element of monsterList whose kind is not 10.
    public static void paintOverlays(Graphics graphics) {
        Enumeration enumeration = monsterList.elements();
        while (enumeration.hasMoreElements()) {
            Effect effect = (Effect) enumeration.nextElement();
            if (effect.kind != 10) {
                effect.paint(graphics);
            }
        }
    }

    // Updates and paints every projectile and removes the finished ones.
    private void updateProjectiles() {
        Enumeration enumeration = npcList.elements();
        while (enumeration.hasMoreElements()) {
            Projectile projectile = (Projectile) enumeration.nextElement();
            projectile.update(graphics);
            if (projectile.isDone()) {
                npcList.removeElement(projectile);
            }
        }
    }

    // Adds a projectile to npcList while it holds fewer than `limit`.
    // The current state decides how the projectile is created.
    private void spawnProjectile(byte limit) {
        Projectile projectile = null;
        if (npcList.size() < limit) {
            switch (currentState) {
                case 20:
                    short x = (short) Draw.randomBetween(0, screenWidth);
                    short y = (short) Draw.randomBetween(0, screenHeight);
                    projectile = new Projectile(fluorescenceImage, screenWidth, screenHeight, x, y);
                    projectile.visible = false;
                    break;

                case 30:
                    break;

                default:
                    projectile = new Projectile(fluorescenceImage, screenWidth, screenHeight);
                    break;
            }
            npcList.addElement(projectile);
        }
    }

    // Paints every actor.
    private void paintSprites(Graphics graphics) {
        Enumeration enumeration = actors.elements();
        while (enumeration.hasMoreElements()) {
            // currentEntity holds the entity being painted and still refers to the last actor
            // after the loop.
            currentEntity = (Entity) enumeration.nextElement();
            currentEntity.paint(graphics);
        }
    }

    // Paints each element of effectList.
    private void paintEffects(Graphics graphics) {
        Enumeration enumeration = effectList.elements();
        while (enumeration.hasMoreElements()) {
            ((Spark) enumeration.nextElement()).paint(graphics);
        }
    }

    // Updates every actor. While bossFlash is set, every monster near the
    // screen takes the damage from the inventory table, shows the hit, and on
    // death gives the player its score and gold.
    private void collideSprites() {
        Enumeration enumeration = actors.elements();
        while (enumeration.hasMoreElements()) {
            Entity entity = (Entity) enumeration.nextElement();
            entity.update();
            // Monsters up to 50 pixels beyond either screen edge are hit as well. The damage is
            // cast to byte, so table[15][3] must stay within 0..127 to remain positive damage.
            if (bossFlash
                    && entity.viewX >= -50
                    && entity.viewX <= screenWidth + 50
                    && entity instanceof Monster) {
                ((Monster) entity).setAlert((byte) 20);
                entity.hitFlag = true;
                byte damage = (byte) inventory.table[15][3];
                entity.hp -= damage;
                entity.spawnEffect(entity.posX, entity.posY - entity.height / 2, (byte) 0, (byte) 0);
                entity.showDamage((short) damage, entity.posX, entity.posY - 10, entity.animFrame, (byte) 0, (byte) 4);
                // A kill adds its score to experience and its gold to the player, then calls
                // advanceLevel before the monster respawns.
                if (entity.hp <= 0) {
                    ((Hero) player).experience += entity.getScore();
                    player.gold += entity.gold;
                    player.advanceLevel();
                    entity.respawn();
                }
            }
        }

        // bossFlash lasts exactly one pass, so each flash damages each monster once.
        if (bossFlash) {
            bossFlash = false;
        }
    }

    // Loads a sheet by kind: 1 → loadSystemSheet, 2 → loadEffectSheet.
    // Other kinds do nothing.
    private void playSheet(LevelLoader loader, byte kind) {
        switch (kind) {
            case 1:
                loadSystemSheet(loader);
                break;

            case 2:
                loadEffectSheet(loader);
        }
    }

    // Loads the main sprite sheet ("/System", section indices 0/6).
    private void loadMainSheet(LevelLoader loader) {
        // Actor reads its frame data from section 0 of "/System" and the image from section 6. The
        // loader is closed before returning.
        loader.open("/System");
        mainSheet = new Actor(loader, 0);
        mainSheet.setImage(loader.loadImage(6));
        loader.close();
    }

    // Loads the icon sprite sheet ("/System", section indices 7/13).
    // Does nothing when the sheet is already loaded.
    private void loadSystemSheet(LevelLoader loader) {
        // The sheets are static and load once. This guard makes repeated calls cheap.
        // loadMainSheet has no guard and reloads on every call.
        if (iconSheet != null) {
            return;
        }
        loader.open("/System");
        iconSheet = new Actor(loader, 7);
        iconSheet.setImage(loader.loadImage(13));
        loader.close();
    }

    // Loads the effect sprite sheet ("/System", section indices 14/20).
    // Does nothing when already loaded.
    private void loadEffectSheet(LevelLoader loader) {
        if (effectSheet != null) {
            return;
        }
        loader.open("/System");
        effectSheet = new Actor(loader, 14);
        effectSheet.setImage(loader.loadImage(20));
        loader.close();
    }

    // Loads the dialog sprite sheet ("/System", section indices 35/41).
    // Does nothing when already loaded.
    private void loadTipSheet(LevelLoader loader) {
        if (dialogSprite != null) {
            return;
        }
        loader.open("/System");
        dialogSprite = new Actor(loader, 35);
        dialogSprite.setImage(loader.loadImage(41));
        loader.close();
    }

    // Clears the loadingFlag without changing any other state.
    private void clearLoading() {
        if (loadingFlag) {
            loadingFlag = false;
        }
    }

    // Turns on the loading flag and sets dialogStep = steps.
    // No-op if the flag is already on.
    private static void pauseFor(byte steps) {
        // While the flag is on, later calls cannot change dialogStep until clearLoading runs.
        if (loadingFlag) {
            return;
        }
        dialogStep = steps;
        loadingFlag = true;
    }

    // Paints the animated cursor on the given side of the screen
    // (side 1–4 = left/right/top/bottom). Uses a 26-frame cycle driven by
    // animFrame; no-op when the loading flag is off.
    private void paintCursor(byte side) {
        if (!loadingFlag) {
            return;
        }
        int x = 25;
        int y = 35;
        // For example, animFrame 30 gives frame 4. The cursor sits 25 pixels in from the left or
        // right edge, or 35 pixels from the top or bottom.
        int frame = animFrame % 26;
        if (frame < 26) {
            switch (side) {
                case 1:
                    mainSheet.paintFrame(x, screenHeight / 2, 0, frame, 2, graphics);
                    break;

                case 2:
                    mainSheet.paintFrame(screenWidth - x, screenHeight / 2, 0, frame, 0, graphics);
                    break;

                case 3:
                    mainSheet.paintFrame(screenWidth / 2, y, 0, frame, 6, graphics);
                    break;

                case 4:
                    mainSheet.paintFrame(screenWidth / 2, screenHeight - y, 0, frame, 4, graphics);
            }
        }
    }

    // Paints the hit flash (mainSheet animation 1). While hitPending, the
    // player's pausedFlag is cleared after 12 frames.
    public static void paintHit(int x, int y) {
        // hitCount is incremented before use, so frames run 1..5, 0. pausedFlag is cleared from
        // the 13th paint on.
        mainSheet.paintFrame(x, y, 1, ++hitCount % 6, 0, graphics);
        if (hitPending && hitCount > 12) {
            player.pausedFlag = false;
        }
    }

    // Paints the miss flash (mainSheet animation 2). While missPending, the
    // player's moving flag is cleared after 12 frames.
    public static void paintMiss(int x, int y) {
        mainSheet.paintFrame(x, y, 2, ++missCount % 6, 0, graphics);
        if (missPending && missCount > 12) {
            player.moving = false;
        }
    }

    // Sets player.pausedFlag and hitPending; restarts hitCount when active.
    public void setHitFlash(boolean active) {
        // pausedFlag is set even when active is false. In that case paintHit never clears it, and
        // only clearHitFlash does.
        player.pausedFlag = true;
        hitPending = active;
        if (hitPending) {
            hitCount = 0;
        }
    }

    // Clears player.pausedFlag and hitPending.
    public void clearHitFlash() {
        player.pausedFlag = false;
        hitPending = false;
    }

    // Sets player.moving and missPending; restarts missCount when active.
    public void setMissFlash(boolean active) {
        // moving is set even when active is false. paintMiss clears it only while missPending, so
        // otherwise clearMissFlash is needed.
        player.moving = true;
        missPending = active;
        if (missPending) {
            missCount = 0;
        }
    }

    // Clears player.moving and missPending.
    public void clearMissFlash() {
        player.moving = false;
        missPending = false;
    }

    // Paints animation 15 of the main sheet at the bottom centre of the screen.
    private void drawTopIcon() {
        int x = screenWidth / 2;
        int y = screenHeight - 10;
        mainSheet.paintFrame(x, y, 15, 0, 0, graphics);
    }

    // Paints animation 4 of the icon sheet at the bottom centre of the screen.
    private void drawBottomIcon() {
        int x = screenWidth / 2;
        int y = screenHeight - 10;
        iconSheet.paintFrame(x, y, 4, 0, 0, graphics);
    }

    // Hint drawn at the given position; currently draws nothing.
    private void paintHint(int x, int y) {
    }

    // Advances the dialog text. After the typewriter delay, a confirm key
    // shows the next chunk of the current line, then the next line, and
    // after the last line ends the dialog.
    private void advanceText() {
        if (needRedraw && currentStage > 0) {
            return;
        }

        // The timer counts down once per call and is held at 0. With textDelay 8, a confirm key is
        // accepted only from the eighth call after a line change.
        textTimer = --textTimer < 0 ? (byte) 0 : textTimer;
        if (textTimer <= 0 && (consumeKey(K_FIRE) || consumeKey(K_POUND))) {
            String text = dialogLines[world.levelIndex][lastInput].substring(textOffset);
            // This is the number of characters that fit in two lines of the box. With screenWidth
            // 176, hudX 20 and charWidth 12, it is 2 * 136 / 12 = 22 characters per chunk.
            int step = 2 * (screenWidth - 2 * hudX) / charWidth;
            if (text.length() > step) {
                textOffset += step;
            } else {
                // lastLine is the index of the final line of this level's dialog. Reaching its end
                // unlocks input instead of advancing lastInput.
                if (lastInput == lastLine) {
                    textOffset = 0;
                    inputLocked = false;
                    textTimer = textDelay;
                    // In level 14 the end of the dialog sets currentStage to 1. While needRedraw
                    // is also set, this makes advanceText return at once.
                    if (world.levelIndex == 14) {
                        currentStage = 1;
                    }
                } else {
                    textOffset = 0;
                    lastInput++;
                    textTimer = textDelay;
                }
            }
        }
    }

    // Picks the portrait from the speaker name at the start of the text and
    // draws it above the text box, at the left for index 3 and at the right
    // otherwise; portrait 0 is drawn mirrored.
    private void paintFaceIcon(String name, short y, Graphics g) {
        int index = -1;
        if (name.startsWith("雷特")) {
            index = 3;
        } else if (name.startsWith("熊人")) {
            index = 4;
        } else if (name.startsWith("饼干")) {
            index = 5;
        } else if (name.startsWith("阿鲁佩洛")) {
            index = 2;
        } else if (name.startsWith("碧丝卡")) {
            index = 0;
        } else if (name.startsWith("埃德沙")) {
            index = 1;
        } else if (textOffset == 0) {
            index = -1;
        }

        if (index != -1) {
            // Portrait 0 gets drawRegion transform 2, Sprite.TRANS_MIRROR; all others are drawn
            // unmirrored. Anchor 33 is HCENTER | BOTTOM, so the image's bottom centre sits at (cx,
            // top), directly above the text box.
            byte anchor = (byte) (index != 0 ? 0 : 2);
            short width = (short) faceIcons[index].getWidth();
            short height = (short) faceIcons[index].getHeight();
            // Index 3 is centred half its width from the left edge, so it touches the left border.
            // The others touch the right border. The clip rectangle matches the drawn image
            // exactly.
            short left = (short) (index != 3
                    ? screenWidth - (width >> 1)
                    : (width >> 1));
            short top = y;
            short cx = (short) left;
            g.setClip(cx - (width >> 1), top - height, width, height);
            g.drawRegion(faceIcons[index], 0, 0, width, height, anchor, cx, top, 33);
        }
    }

    // Draws the dialog box: portrait, bottom icon and the text from
    // textOffset on, clipped to two lines.
    private void paintTextBox(String text) {
        // The box starts hudY pixels above the screen bottom, is inset hudX on each side and is
        // two lines tall. With screenWidth 176 it is 136 pixels wide.
        short top = (short) (screenHeight - hudY);
        short width = (short) (screenWidth - 2 * hudX);
        short height = (short) (lineHeight * 2);
        paintFaceIcon(text, top, graphics);
        drawBottomIcon();
        graphics.setClip(hudX, top, width, height);
        Draw.drawText(0, text.substring(textOffset), width, hudX, top, (short) 0, graphics, font);
        paintHint(screenWidth - 15, screenHeight - 25);
    }

    // Opens a tip. Target 0 shows a short tip that closes by itself;
    // otherwise the tip waits for input.
    public static void showTip(byte target, byte value, String text) {
        // For target 0, value is an index into tipTexts, shown for about 11 frames. Otherwise
        // value becomes selectedIndex, which indexes keyHelpTexts, or selects an action when it is
        // above 50.
        if (target == 0) {
            fastMode = true;
            selectedIndex = 0;
            bonusB = value;
        } else {
            awaitingInput = true;
            selectedIndex = value;
            bonusB = 0;
        }
        statusText = text;
        bonusA = 0;
        introStep = 0;
        pressedKey = K_ZERO;
    }

    // Tip input. Ignored while needRedraw or blocked, and while eventDone
    // unless in level 7. For tips above 50 a confirm key runs the tip's
    // action (51 = restore HP and mana for 1000 gold, 52 = midlet action)
    // and star cancels. Other tips close on a confirm key, but only after a
    // minimum number of frames for quest-complete tips and tip 50.
    private void handleTipInput() {
        if (needRedraw || blocked) {
            return;
        }

        if (!eventDone || world.levelIndex == 7) {
            if (selectedIndex > 50) {
                if (consumeKey(K_FIRE) || consumeKey(K_POUND)) {
                    switch (selectedIndex) {
                        case 51:
                            if (player.gold >= 1000) {
                                player.gold = player.gold - 1000;
                                player.hp = player.tileWidth;
                                player.scaledWidth = player.sourceWidth;
                                showTip((byte) 0, (byte) 20, "恢复体力和魔法");
                            } else {
                                showTip((byte) 0, (byte) 20, "金钱不足");
                            }
                            break;

                        case 52:
                            midlet.onConfirm();
                            break;
                    }

                    // The tip closes after any confirm, including the not-enough-gold case. The
                    // showTip call above has already replaced it with a short self-closing tip.
                    awaitingInput = false;
                } else if (consumeKey(K_STAR)) {
                    awaitingInput = false;
                }
            } else if (consumeKey(K_FIRE) || consumeKey(K_POUND)) {
                // selectedIndex is range-checked before keyHelpTexts is indexed. drawTip counts
                // introStep up once per frame, so quest-complete tips stay open for at least 8
                // frames and tip 50 for at least 5.
                if ((selectedIndex < keyHelpTexts.length && keyHelpTexts[selectedIndex].startsWith("任务完成")
                        || (statusText != null && statusText.startsWith("任务完成")))
                        && introStep < 8) {
                    return;
                }

                if (selectedIndex == 50 && introStep < 5) {
                    return;
                }

                awaitingInput = false;
            }
        }
    }

    // Draws the current tip. Counts introStep up each frame and draws the
    // bottom icon for tips below 50. Long texts go to a message box or the
    // dialog box, short ones are drawn in a small clipped area.
    private void drawTip() {
        try {

            introStep++;
            if (selectedIndex < 50) {
                drawTopIcon();
            }

            int extra = 0;
            int gap = 10;
            if (selectedIndex >= 12 || statusText != null) {
                extra = 18;
            }

            // For example, screenWidth 176 with extra 18 gives boxX 40 and boxW 98. The box top is
            // 60 pixels above the screen bottom.
            int boxX = screenWidth / 2 - 30 - extra;
            int boxY = screenHeight - 50 - gap;
            int boxW = 80 + extra;
            int boxH = 2 * (lineHeight + 1);

            graphics.setClip(boxX, boxY, boxW, boxH);
            int drawHint = 1;
            if (statusText != null) {
                if (selectedIndex > 50) {
                    // Status texts needing three lines of tipWidth - 8 pixels or more get a box 30
                    // pixels wider and 20 taller, but only when lineHeight is at least 15. Tip 51
                    // is raised by 60 pixels.
                    if (lineHeight >= 15 && font.stringWidth(statusText) >= 3 * (tipWidth - 8)) {
                        paintMessageBox((screenWidth >> 1) - (tipWidth + 30) / 2, (screenHeight >> 1) - (tipHeight + 20) / 2, tipWidth + 30, tipHeight + 20, statusText, (byte) 3);
                    } else {
                        paintMessageBox((screenWidth >> 1) - tipWidth / 2, (screenHeight >> 1) - tipHeight / 2 + (selectedIndex != 51 ? 0 : -60), tipWidth, tipHeight, statusText, (byte) 3);
                    }
                } else if (selectedIndex == 50) {
                    if (lineHeight >= 15 && font.stringWidth(statusText) >= 2 * (tipWidth - 8)) {
                        paintMessageBox((screenWidth >> 1) - (tipWidth + 30) / 2, (screenHeight >> 1) - (tipHeight + 20) / 2, tipWidth + 30, tipHeight + 20, statusText, (byte) 1);
                    } else {
                        paintMessageBox((screenWidth >> 1) - tipWidth / 2, (screenHeight >> 1) - tipHeight / 2, tipWidth, tipHeight, statusText, (byte) 1);
                    }
                } else {
                    // bonusA passes 10 on the 11th frame, so the short tip closes by itself after
                    // 11 frames.
                    if (fastMode && ++bonusA > 10) {
                        fastMode = false;
                        bonusA = 0;
                    }
                    // Texts longer than two lines of the small box go to the dialog box, and the
                    // hint is skipped for them.
                    if (statusText.length() >= 2 * boxW / charWidth) {
                        paintTextBox(statusText);
                        drawHint = 0;
                    } else {
                        Draw.drawText(0, statusText, (short) boxW, (short) boxX, (short) boxY, (short) 0, graphics, font);
                    }
                }
            } else if (fastMode) {
                if (tipTexts[bonusB].length() >= 2 * boxW / charWidth) {
                    paintTextBox(tipTexts[bonusB]);
                    drawHint = 0;
                } else {
                    Draw.drawText(0, tipTexts[bonusB], (short) boxW, (short) boxX, (short) boxY, (short) 0, graphics, font);
                }
                if (++bonusA > 10) {
                    fastMode = false;
                    bonusA = 0;
                }
            } else if (keyHelpTexts[selectedIndex].length() >= 2 * boxW / charWidth) {
                System.out.println("sdfasdfasdfasdfasfd");
                paintTextBox(keyHelpTexts[selectedIndex]);
                drawHint = 0;
            } else {
                Draw.drawText(0, keyHelpTexts[selectedIndex], (short) boxW, (short) boxX, (short) boxY, (short) 0, graphics, font);
            }

            if (selectedIndex < 50 && drawHint != 0 && !fastMode) {
                paintHint(screenWidth / 2 + 45, screenHeight - 22);
            }
        } catch (Exception ex) {
            Draw.debugLog("DrawTip=" + statusText, "::" + fastMode, "::" + bonusB, "::" + selectedIndex);
            ex.printStackTrace();
        }

    }
}
