import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    protected static Graphics graphics;
    protected Thread gameThread;
    public static Font font;
    public static short screenWidth;
    public static short screenHeight;
    public static short lineHeight;
    private static int initialKeyCode = ((GameCanvas) null).keyCodeSpecialD;
    public static short animFrame = 0;
    public static PlayerUnit player;
    public static Inventory inventory;
    public static Vector actors;
    public static byte currentStage;
    public static byte musicVolume;
    public static boolean inputLocked = false;
    public static byte lastInput = 0;
    public static LevelMap world;
    public static int score = 0;
    public static byte STATE_GAME = 3;
    private static byte STATE_MENU = 4;
    boolean inMenuLoop = false;
    private short bossHealth = 0;
    private boolean aboutVisible = false;
    private byte actionCount = 0;
    public static Entity currentEntity;
    static byte transitionKind = 0;
    public static boolean eventTriggered = false;
    public static byte difficultyIndex = 0;
    byte cursorLimit = 70;
    private boolean[] levelDone = new boolean[20];
    private boolean eventDone = false;
    public static boolean bossFlash = false;
    private byte loadIndex = 0;
    public static boolean loadingDone = false;
    public static Vector messageQueue = new Vector();
    static int flashFrame = 0;
    static int flashDuration = 0;
    static boolean clearMissFlash = false;
    private boolean chargingAttack = false;
    /**
     * One state byte per quest. Every index used with questStates must be below transitionCount.
     */
    public static byte[] questStates = new byte[GameScriptData.transitionCount];
    private Image[] menuImages = null;
    // Scroll offset for dialog text that does not fit the box
    static int loadStep;

    private static final boolean debugMode = false;
    /**
     * The null cast only names the class, so this works only because keyCodes is static; Java does
     * not dereference the null for a static field.
     */
    public static final int keyCodeSpecialA = ((GameCanvas) null).keyCodes[7];
    public static final int keyCodeSpecialD = ((GameCanvas) null).keyCodes[10];
    public static final int keyUp = ((GameCanvas) null).keyCodes[11];

    private static void setTransition(byte input, byte kind) {
        // Sets inputLocked and records the input and transition kind.
        inputLocked = true;
        lastInput = input;
        transitionKind = kind;
        initialKeyCode = keyCodeSpecialD;
    }

    /**
     * Maps values in fixed open ranges to set values: 17 to 20 becomes 10, 28 to 29 becomes 25, 43
     * to 46 becomes 35, 54 to 58 becomes 50, and 82 to 85 becomes 70. All other values pass
     * through unchanged.
     */
    private short roundToBand(short value) {
        if (value > 16 && value < 21) {
            value = 10;
        } else if (value > 27 && value < 30) {
            value = 25;
        } else if (value > 42 && value < 47) {
            value = 35;
        } else if (value > 53 && value < 59) {
            value = 50;
        } else if (value > 81 && value < 86) {
            value = 70;
        }

        return value;
    }

    // Returns 2 if the quest's predecessor is unfinished (the quest is reset), 1 if it may proceed
    private static byte checkQuestChain(byte result, int quest) {
        byte chainState = result;

        for (int index = 0; index < GameScriptData.stateIds.length; ++index) {
            if (quest == GameScriptData.stateIds[index]) {
                // A predecessor state below 5 counts as unfinished. Index 0 has no predecessor and
                // may always proceed.
                if (quest > 0 && questStates[quest - 1] < 5) {
                    chainState = 2;
                    questStates[quest] = 0;
                } else {
                    chainState = 1;
                }
                break;
            }
        }

        return chainState;
    }

    public static void refreshQuestList(boolean rebuild) {
        if (rebuild) {
            messageQueue.removeAllElements();

            for (int quest = 0; quest < GameScriptData.transitionCount; ++quest) {
                byte chainState;
                if (questStates[quest] < 1 || questStates[quest] >= 5) {
                    // Column 0 of transitionTable is compared with the player's level; a
                    // not-started quest becomes active once the player reaches it.
                    if (questStates[quest] == 0 && GameScriptData.transitionTable[quest][0] <= player.level) {
                        questStates[quest] = 1;
                        chainState = checkQuestChain((byte) 0, quest);
                        // The chain check may reset this quest to 0, so its state is read again
                        // before it is listed.
                        if (questStates[quest] == 1) {
                            if (chainState == 2) {
                                break;
                            }

                            addQuestEntry(quest);
                            if (chainState == 1) {
                                break;
                            }
                        }
                    }

                } else {
                    chainState = checkQuestChain((byte) 0, quest);
                    if (questStates[quest] == 1 && chainState == 2) {
                        break;
                    }

                    messageQueue.addElement(Integer.toString(quest));
                    if (questStates[quest] == 1 && chainState == 1) {
                        break;
                    }
                }
            }
        } else {
            Enumeration entities = actors.elements();

            while (entities.hasMoreElements()) {
                currentEntity = (Entity) entities.nextElement();
                // The scan stops at the first quest still in state 0, so quests are expected to
                // become active in index order.
                for (int quest = 0; quest < GameScriptData.transitionCount && questStates[quest] != 0; ++quest) {
                    if (questStates[quest] == 3) {
                        // Column 3 gives the actor category for state 3, and column 1 the category
                        // for state 1.
                        if (currentEntity.category == GameScriptData.transitionTable[quest][3]) {
                            currentEntity.moving = true;
                            break;
                        }
                    } else if (questStates[quest] == 1) {
                        if (currentEntity.category == GameScriptData.transitionTable[quest][1]) {
                            currentEntity.pausedFlag = true;
                            break;
                        }
                    } else {
                        currentEntity.pausedFlag = false;
                        currentEntity.moving = false;
                    }
                }
            }

            entities = null;
        }

    }

    /**
     * Adds one entry per matching actor, so the same quest id can appear more than once in
     * messageQueue.
     */
    private static void addQuestEntry(int quest) {
        Enumeration entities = actors.elements();

        while (entities.hasMoreElements()) {
            currentEntity = (Entity) entities.nextElement();
            if (currentEntity.category == GameScriptData.transitionTable[quest][1]) {
                messageQueue.addElement(Integer.toString(quest));
                currentEntity.pausedFlag = true;
            }
        }

        entities = null;
    }

    public static void startFlash(int duration) {
        // A flash already running is neither restarted nor extended.
        if (clearMissFlash) {
            return;
        }

        clearMissFlash = true;
        flashFrame = 0;
        flashDuration = duration;
    }

    public void drawFlash() {
        if (!clearMissFlash) {
            return;
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Cycles white, black, then no fill. The flash lasts flashDuration + 1 frames; for
            // example, duration 5 draws frames 0 to 5.
            if (flashFrame % 3 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else if (flashFrame % 3 == 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else if (flashFrame % 3 == 2) {
            }

            ++flashFrame;
            if (flashFrame > flashDuration) {
                clearMissFlash = false;
            }

        }
    }

    private void updateStage() {
        // These levels only check for completion and update state; the per-level spawns below are
        // not reached for them.
        if (world.levelIndex <= 4 || world.levelIndex == 10 || world.levelIndex == 5 || world.levelIndex == 6) {
            if (isLevelFinished()) {
                this.eventDone = true;
            }

            updateState();
            return;
        }

        if (this.eventDone) {
            this.eventDone = false;
        }

        // levelDone has 20 entries, so levelIndex must stay below 20 past this point.
        if (this.levelDone[world.levelIndex]) {
            return;
        }

        switch (world.levelIndex) {
            case 8:
                // Every 30 frames while fewer than 6 actors exist.
                if (animFrame % 30 == 0 && actors.size() < 6) {
                    byte offset = (byte) Draw.random(50);
                    spawnEnemyAt(screenWidth / 2, (byte) (offset + 15));
                }
                break;
            case 10:
                if (player.posX > 1360 && animFrame % 200 == 0) {
                    int spawnX = Draw.randomBetween(80, 100);
                    world.addSpawn(spawnX, 15, 15, 5, (byte) 1);
                }
                break;
            case 11:
                int maxActors = 0;
                int waveDelay = 12;
                if (isLevelFinished()) {
                    player.addEffect((short) 5, 0, 0, 0, (byte) 0, (byte) 9);
                }

                if (!loadingDone && actors.size() <= maxActors) {
                    // Wait a number of frames between waves
                    if (musicVolume <= waveDelay) {
                        ++musicVolume;
                        // Returning here also skips the achievement checks and the death handling
                        // below, so a dead player is not processed until the wave delay runs out.
                        return;
                    }

                    musicVolume = 0;
                    int spawnLevel = 1;
                    int secondMin = 10;
                    int secondMax = 12;
                    int firstMin = 10;
                    int firstMax = 12;
                    if (currentStage > 15) {
                        secondMin = 15;
                        secondMax = 18;
                    } else if (currentStage > 10) {
                        secondMin = 15;
                        secondMax = 17;
                    } else if (currentStage > 5) {
                        secondMin = 16;
                        secondMax = 17;
                    } else if (currentStage <= 2) {
                        secondMin = 10;
                        secondMax = 11;
                        firstMin = 10;
                        firstMax = 11;
                    }

                    byte leftType = (byte) Draw.randomFromRanges(firstMin, firstMax, secondMin, secondMax);
                    byte rightType = (byte) Draw.randomFromRanges(firstMin, firstMax, secondMin, secondMax);
                    // A right-side type of 16 is drawn again from the narrower ranges.
                    if (rightType == 16) {
                        rightType = (byte) Draw.randomFromRanges(10, 12, 15, 16);
                    }

                    // Uses currentStage before it is incremented as the wave count below.
                    if (currentStage < 4) {
                        spawnLevel = 2;
                    } else if (currentStage < 8) {
                        spawnLevel = 3;
                    } else if (currentStage < 12) {
                        spawnLevel = 4;
                    } else if (currentStage < 15) {
                        spawnLevel = 5;
                    } else {
                        spawnLevel = 5;
                    }

                    ++currentStage;
                    // Type 11 never spawns here; it becomes 17 on both sides.
                    if (leftType == 11) {
                        leftType = 17;
                    }

                    if (rightType == 11) {
                        rightType = 17;
                    }

                    if (leftType > 0) {
                        world.addSpawn(17, 14, leftType, spawnLevel, (byte) 1);
                    }

                    if (rightType > 0) {
                        world.addSpawn(4, 14, rightType, spawnLevel, (byte) 3);
                    }
                }

                // currentStage counts spawned waves. After more than 15 waves the stage ends.
                if (currentStage > 1) {
                    unlockAchievement(9);
                }

                if (currentStage > 3) {
                    unlockAchievement(10);
                }

                if (currentStage > 8) {
                    unlockAchievement(11);
                }

                if (currentStage > 15) {
                    unlockAchievement(12);
                    setStateAndEnter((byte) 0, STATE_GAME);
                }
                break;
            case 12:
                if (questStates[20] == 2 || questStates[21] == 2) {
                    // While quest 20 or 21 is in state 2, the whole stage update stops, including
                    // the death check. questStates needs at least 22 entries for this.
                    return;
                }

                if (actors.size() < 3) {
                    int spawnX;
                    // Spawns alternate every 200 frames between a left and a right range, while
                    // fewer than 3 actors exist.
                    if (animFrame % 400 == 0) {
                        spawnX = Draw.randomFromRanges(15, 20, 29, 48);
                        world.addSpawn(spawnX, 15, 17, 6, (byte) 1);
                    } else if (animFrame % 400 == 200) {
                        spawnX = Draw.randomFromRanges(62, 81, 89, 99);
                        world.addSpawn(spawnX, 15, 17, 6, (byte) 1);
                    }
                }
                break;
            case 14:
                // difficultyIndex picks one of three trigger points. eventTriggered makes each
                // spawn and dialog fire only once.
                if (difficultyIndex == 0) {
                    if (world.camX > 240 && !eventTriggered) {
                        world.addSpawn(27, 15, 19, 4, (byte) 2);
                        startDialog();
                        eventTriggered = true;
                    }

                    // The camera lock is applied again every frame after the trigger.
                    if (eventTriggered) {
                        world.updateCameraLock(240, 350);
                    }
                } else if (difficultyIndex == 1) {
                    if (world.camX >= 860 && !eventTriggered) {
                        world.addSpawn(65, 15, 19, 3, (byte) 2);
                        // This branch snaps camX and sets the lock flag once instead of calling
                        // updateCameraLock.
                        world.camX = 864;
                        LevelMap.cameraLocked = true;
                        startDialog();
                        eventTriggered = true;
                    }
                } else if (difficultyIndex == 2) {
                    if (world.camX > 1428 && !eventTriggered) {
                        world.addSpawn(100, 15, 19, 5, (byte) 2);
                        world.updateCameraLock(1356, 1600);
                        startDialog();
                        eventTriggered = true;
                    }

                    if (eventTriggered) {
                        world.updateCameraLock(1356, 1500);
                    }
                }
                break;
            default:
                break;
        }

        if ((world.levelIndex != 6 || currentStage < 7) && player.isDead()) {
            // Revive with item 15 if available
            if (inventory.useItem((byte) 15)) {
                bossFlash = true;
                player.resetStats();
                player.setState((byte) 38);
                player.cellHeight = player.tileWidth;
                player.scaledWidth = player.sourceWidth;
                showTip((byte) 0, (byte) 20, new StringBuffer().append("使用").append(inventory.itemNames[15]).toString());
            } else if (world.levelIndex >= 7) {
                inventory.useItem((byte) 9);
                player.resetStats();
                player.setState((byte) 0);
                // Keeps cellHeight at no less than 1 after the restart.
                if (player.cellHeight < 1) {
                    player.cellHeight = 1;
                }

                if (world.levelIndex == 7) {
                    setStateAndEnter((byte) 8, STATE_GAME);
                } else {
                    setStateAndEnter((byte) 1, STATE_GAME);
                }
            } else {
                setStateAndEnter((byte) 0, STATE_MENU);
            }

        }
    }

    private void spawnEnemyAt(int spacing, byte type) {
        // Caps the actor count at one per spacing-wide strip of the map.
        byte maxCount = (byte) (world.getMapWidth() / spacing);
        if (actors.size() <= maxCount) {
            // Each slot is spacing / 16 tiles wide, and loadIndex walks the slots left to right.
            // With spacing 120 that is 7 tiles: slot 0 picks from 4 to 6, slot 1 from 11 to 13.
            int minX = (4 + (spacing / 16) * this.loadIndex);
            short spawnX = roundToBand((short) Draw.randomBetween(minX, ((spacing / 16) * (this.loadIndex + 1) - 1)));
            world.addSpawn(spawnX, 12, type, 1, (byte) 1);
            // Wraps to slot 0 once the next slot would pass the map width in tiles.
            if ((spacing / 16) * (this.loadIndex + 2) > world.getMapWidth() / 16) {
                this.loadIndex = 0;
            } else {
                ++this.loadIndex;
            }
        }

    }


    public static void drawDialog(int x, int y, int width, int height, String text, byte buttons) {
        Draw.fillGradientBox(6276841, 541824, x, y, width, height, graphics);
        int textWidth = font.stringWidth(text);
        if (textWidth <= width - 8) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(0);
            // Anchor 33 is HCENTER | BOTTOM; 40 and 36 below are RIGHT | BOTTOM and LEFT | BOTTOM.
            graphics.drawString(text, x + width / 2, y + height / 2 + lineHeight / 2, 33);
        } else if (textWidth / (width - 8) + 1 <= (height - 8) / lineHeight) {
            graphics.setClip(x, y, width, height);
            Draw.drawWrappedText(0, text, (short) (width - 10), (short) (x + 6), (short) (y + 6), (short) 0, graphics, font);
        } else {
            // Text is too long for the box: scroll it upwards
            graphics.setClip(x + 4, y + 4, width - 8, height - 8);
            // loadStep is static and shared by every dialog, so a new scrolling dialog starts from
            // whatever offset the last one left.
            Draw.drawWrappedText(0, text, (short) (width - 10), (short) (x + 6), (short) (y + height - loadStep - 4), (short) 0, graphics, font);
            // The scroll wraps after the estimated text height twice over plus 10 px, moving 2 px
            // per call.
            if (loadStep < 2 * (textWidth / (width - 8) + 1) * lineHeight + 10) {
                loadStep += 2;
            } else {
                loadStep = 0;
            }
        }

        // 1 draws a centred confirm label, 2 a right-aligned back label, and 3 both.
        switch (buttons) {
            case 1:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("确定", x + width / 2, y + height - 6, 33);
                break;
            case 2:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("返回", x + width - 4, y + height - 6, 40);
                break;
            case 3:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("确定", x + 4, y + height - 6, 36);
                graphics.drawString("返回", x + width - 4, y + height - 6, 40);
        }

    }

    private void handleAttackInput() {
        switch (world.levelIndex) {
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                if (this.chargingAttack) {
                    ++musicVolume;
                    // musicVolume counts frames after the fall; the respawn happens on the 9th
                    // call.
                    if (musicVolume > 8) {
                        // Takes 50 off cellHeight, floored at 0, or at 1 on level 7.
                        player.cellHeight = (short) (player.cellHeight - 50 < 0 && world.levelIndex == 7 ? 1 : player.cellHeight - 50 < 0 ? 0 : player.cellHeight - 50);
                        // respawnPoints has one row per level starting at level 1; columns 1 and 2
                        // hold tile coordinates.
                        short respawnX = (short) (respawnPoints[world.levelIndex - 1][1] * world.getTileWidth());
                        short respawnY = (short) (respawnPoints[world.levelIndex - 1][2] * world.getTileHeight());
                        player.setPosX(respawnX);
                        player.setPosY(respawnY);
                        LevelMap.cameraLocked = false;
                        this.chargingAttack = false;
                        player.markActive();
                    }
                } else {
                    // Player fell below the screen
                    if (player.posY - 0 >= screenHeight && player.posX >= 0) {
                        this.chargingAttack = true;
                        musicVolume = 0;
                    }

                }
            default:
        }
    }

    private void drawPanel(int x, int y, int width, int height, byte buttons) {
        if (this.menuImages != null) {
            int cornerWidth = this.menuImages[0].getWidth();
            int cornerHeight = this.menuImages[0].getHeight();
            int edgeWidth = this.menuImages[1].getWidth();
            int edgeHeight = this.menuImages[1].getHeight();
            int sideWidth = this.menuImages[2].getWidth();
            int sideHeight = this.menuImages[2].getHeight();
            graphics.setClip(x, y, width, height);
            graphics.setColor(16773969);
            graphics.fillRect(x + sideWidth, y + edgeHeight, width - (sideWidth << 1) + 2, height - (edgeHeight << 1) + 2);

            int offset;
            for (offset = cornerWidth; offset < width; offset += edgeWidth) {
                graphics.drawImage(this.menuImages[1], offset, y, 20);
                // Transform 1 is TRANS_MIRROR_ROT180, so the bottom edge is the top tile flipped
                // vertically.
                graphics.drawRegion(this.menuImages[1], 0, 0, edgeWidth, edgeHeight, 1, offset, y + height, 36);
            }

            graphics.setClip(x, y, width, height);

            for (offset = cornerHeight; offset < height; offset += sideHeight) {
                graphics.drawImage(this.menuImages[2], x, offset, 20);
                // Transform 2 is TRANS_MIRROR, so the right side is the left tile mirrored.
                graphics.drawRegion(this.menuImages[2], 0, 0, sideWidth, sideHeight, 2, x + width, offset, 24);
            }

            // Corners are drawn last so they cover where the edge tiles overlap.
            graphics.drawImage(this.menuImages[0], x, y, 20);
            graphics.drawRegion(this.menuImages[0], 0, 0, cornerWidth, cornerHeight, 2, x + width, y, 24);
            graphics.drawRegion(this.menuImages[0], 0, 0, cornerWidth, cornerHeight, 3, x + width, y + height, 40);
            graphics.drawRegion(this.menuImages[0], 0, 0, cornerWidth, cornerHeight, 1, x, y + height, 36);
        }

        // Buttons are drawn even without menuImages; only values 1 and 2 draw anything here.
        switch (buttons) {
            case 1:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("确定", x + width / 2, y + height - 6, 33);
                break;
            case 2:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("返回", x + width - 4, y + height - 6, 40);
        }

    }

}
