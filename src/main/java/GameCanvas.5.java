import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.res.Actor;
import game.engine.res.LevelLoader;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * These are copied once when the class is initialised, so later changes to keyCodes are not
     * seen here.
     */
    public static final int keyAlt = GameCanvas.keyCodes[8];
    public static final int keyBack = GameCanvas.keyCodes[9];
    public static final int keyUp = GameCanvas.keyCodes[11];
    public static final int keyDown = GameCanvas.keyCodes[12];
    public static final int keyFire = GameCanvas.keyCodes[15];
    protected WMIDlet midlet;
    protected static Graphics graphics;
    public static Font font;
    public static short screenWidth, screenHeight, lineHeight;

    final static int newModeFlag = 20;
    public static byte stateMarker = -1;
    public static final byte stateNone = 0;
    public static final byte stateIntro = 20;
    public static final byte stateLoad = 60;
    public static final byte frameRate = 70;
    public static byte currentLevelByte = 0;
    private static int frameCounter = 0;            // 0...100（进度100%）
    public static PlayerUnit player;
    public static Inventory inventory;
    public static Vector actors;
    public static Vector monsterList;
    public static Vector effectList;
    public static Vector npcList;
    protected static Actor iconSheet;
    protected static Actor effectSheet;
    public static boolean needRedraw = false;
    public static byte currentStage;
    public static byte musicVolume;
    public static boolean inputLocked = false;
    public static byte lastInput = 0;
    public static boolean awaitingInput = false;
    private static byte dialogVolume = 1;
    private boolean isSkipping = false;
    private boolean moveLeftHeld = false;
    private byte animationFrame = 0;
    public static LevelMap world;
    private LevelLoader menuPanel = new LevelLoader();
    public static boolean[] keyPressedArray = new boolean[10];
    public static byte dialogGroup = 0;

    public static int score = 0;
    public static boolean showArrow = false;
    public static boolean bossDefeated = false;
    public static boolean saveExists = false;
    public static byte clearHitFlash = 0;

    private static byte STATE_TITLE = 0;
    public static byte STATE_NEW_GAME = 1;
    private static byte STATE_CONTINUE = 2;
    public static byte STATE_GAME = 3;
    private static byte STATE_MENU = 4;
    private byte sceneState = 0;
    private Image[] effectImages = null;
    Image[] iconImages = null;
    byte cursorStep = 0;
    private boolean animating = true;
    private byte cursorPos = 0;
    private byte actionCount = 0;
    private boolean bagItemSelected = false;
    private boolean aboutVisible = false;
    private byte heroFrame = 0;
    private boolean inQuestView = false;
    private byte inventoryCursor = 0;
    private byte menuIndex = 0;
    private String[] pauseMenuItems = {"继续游戏", "声音:关", "游戏帮助", "关于游戏", "回主菜单",};
    private Image logoImage = null;
    private byte exitPage = 0;
    Vector activeQuests;
    Vector dialogOptions;
    boolean hasStarted = false;
    private Image[] backgroundImages = null;
    private Image fontImage = null;
    private Image[] faceIcons = null;
    private static byte targetLevel = 0;
    private Image fluorescenceImage = null;
    private static int missCount;
    private static boolean sceneReady;
    private boolean dialogOpen3 = false;
    private byte pendingState = 0;
    private boolean hintVisible = false;
    private boolean dialogOpen = false;
    private static byte frameDelay = 60;
    public static boolean eventTriggered = false;
    public static boolean cheatFlag = false;
    private static boolean inDialog = false;
    byte dialogTone = 70;
    private int idleTimer = 0;
    private boolean blocked = false;
    private boolean paused = false;
    private boolean[] eventFlags = new boolean[20];
    private boolean eventDone = false;
    private byte enemyCount = 0;
    private byte loadIndex = 0;
    public static Vector messageQueue = new Vector();
    public static boolean questAvailable = false;
    /**
     * Sized by questCount, and every quest index parsed from messageQueue must stay below it.
     */
    public static byte[] questStates = new byte[GameScriptData.questCount];
    private Image[] menuImages = null;

    private void drawMenuItems() {
        renderFrame();
        int menuX = 20;
        int menuY = 20;
        int menuWidth = screenWidth - (menuX << 1);
        int menuHeight = screenHeight - (menuY << 1);
        paintTextBox(menuX, menuY, menuWidth, menuHeight, (byte) 0);
        // fontImage has two columns (normal and selected) and six rows. Rows 0 to 4 are the items,
        // and row 5 replaces item 1 while sound is on.
        int iconWidth = fontImage.getWidth() >> 1;
        int itemHeight = fontImage.getHeight() / 6;
        // The space left after the 44 px top offset and the five rows is shared across the 4 gaps
        // between items. For example, with menuHeight 180 and itemHeight 16: (180 - 88 - 80) >> 2
        // = 3.
        int spacing = (menuHeight > itemHeight * 5) ? (menuHeight - 88 - itemHeight * 5) >> 2 : 0;
        for (byte item = 0; item < 5; item++) {
            byte selected = (byte) (item == menuIndex ? 1 : 0);
            if (GameUtil.soundEnabled && item == 1) {
                graphics.drawRegion(this.fontImage, iconWidth * selected, 5 * itemHeight, iconWidth, itemHeight, 0, screenWidth >> 1, menuY + 44 + (itemHeight + spacing) * item, 17);
            } else {
                graphics.drawRegion(this.fontImage, iconWidth * selected, itemHeight * item, iconWidth, itemHeight, 0, screenWidth >> 1, menuY + 44 + (itemHeight + spacing) * item, 17);
            }
        }
    }

    private void handleMenuKeys() {
        if (consumeKey(keyUp)) {
            if (menuIndex > 0) {
                menuIndex--;
            }
        } else if (consumeKey(keyDown)) {
            // The upper bound comes from pauseMenuItems, which has 5 entries, matching the 5 rows
            // drawn by drawMenuItems.
            if (menuIndex < pauseMenuItems.length - 1) {
                menuIndex++;
            }
        } else if (consumeKey(keyFire)) {
            switch (menuIndex) {
                case 0:
                    changeState((byte) 30);
                    break;
                case 1:
                    GameUtil.soundEnabled = !GameUtil.soundEnabled;
                    GameUtil.setOption(GameUtil.option, true);
                    break;
                case 2:
                    cursorPos = 0;
                    // stateMarker is set to 80 before help or about opens. 80 is the state
                    // handleTeamSelect enters after resetting menuIndex.
                    stateMarker = 80;
                    changeState((byte) 21);
                    break;
                case 3:
                    stateMarker = 80;
                    changeState((byte) 22);
                    break;
                case 4:
                    changeState((byte) 31);
                    break;
                default:
                    break;
            }
        } else if (consumeKey(keyBack)) {
            changeState((byte) 30);
        }
    }

    private void drawQuitConfirm() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        // The anchors 33 (bottom) and 17 (top) share one point, so the first line sits just above
        // the centre and the second just below it.
        graphics.drawString("退出游戏", (screenWidth >> 1), (screenHeight >> 1), 33);
        graphics.drawString("并返回主菜单?", (screenWidth >> 1), (screenHeight >> 1), 17);
        // Anchor 36 is bottom-left and 40 is bottom-right, which places the labels over the two
        // soft keys.
        graphics.drawString("否", 4, (screenHeight - 4), 36);
        graphics.drawString("是", (screenWidth - 4), (screenHeight - 4), 40);
    }

    private void handleExitKeys() {
        if (consumeKey(keyAlt)) {
            changeState((byte) 80);
        } else if (consumeKey(keyBack)) {
            // Leaving goes through the STATE_MENU load, whose step 10 calls resetGame.
            setStateAndEnter((byte) 0, STATE_MENU);
        }
    }

    private void drawExitDialog() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        switch (exitPage) {
            case 0:
                graphics.drawString("确认退出游戏？", (screenWidth >> 1), (screenHeight >> 1), 17);
                graphics.drawString("是", 4, (screenHeight - 4), 36);
                graphics.drawString("否", (screenWidth - 4), (screenHeight - 4), 40);
                break;
            case 1:
                // On the first frame of page 1 the logo is only loaded and nothing is drawn.
                // Drawing starts on the next frame.
                if (logoImage == null) {
                    try {
                        logoImage = Image.createImage("/logo/last.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    graphics.drawImage(logoImage, 0, 0, 20);
                    graphics.drawString("更多精彩游戏", (screenWidth >> 1), (screenHeight >> 1) - 2 * lineHeight, 17);
                    graphics.drawString("尽在游戏频道", (screenWidth >> 1), (screenHeight >> 1) - lineHeight, 17);
                    graphics.drawString("  ", (screenWidth >> 1), (screenHeight >> 1), 17);
                    graphics.drawString("确认", 4, (screenHeight - 4), 36);
                    graphics.drawString("退出", (screenWidth - 4), (screenHeight - 4), 40);
                }
            default:
                break;
        }
    }

    private void handleExitDialogKeys() {
        switch (exitPage) {
            case 0:
                if (consumeKey(keyAlt)) {
                    exitPage = 1;
                } else if (consumeKey(keyBack)) {
                    changeState(stateIntro);
                }
                break;
            case 1:
                if (consumeKey(keyAlt)) {
                    GameUtil.stopOption((int) GameUtil.option);
                    try {
                        this.midlet.platformRequest("   ");
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                        System.out.println("连接网络失败");
                    }
                    midlet.exitApp();
                    if (logoImage != null) {
                        logoImage = null;
                    }
                } else if (consumeKey(keyBack)) {
                    midlet.exitApp();
                    if (logoImage != null) {
                        logoImage = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawStoryPage() {
        GameUtil.fillArea(0, 16777215, 0, 0, this.screenWidth, this.screenHeight, graphics);
        Object image = null;
        graphics.setColor(-1);
        graphics.drawString("返回", (screenWidth - 4), (screenHeight - 4), 40);
        String string = "雷特打败饼干后,离开了奥力埃塔的村。^期待新的冒险。";
        int tmp = 50;
        int tmp1 = 100;
        // Text is clipped to a 100 × 200 box centred on the screen, and the wrap width passed
        // below is the same 100.
        graphics.setClip(screenWidth / 2 - tmp, screenHeight / 2 - tmp1, tmp * 2, tmp1 * 2);
        GameUtil.drawWrappedText(16777215, string, (short) (tmp * 2), (short) (screenWidth / 2 - tmp), (short) (screenHeight / 2 - tmp1), (short) 0, graphics, font);
    }

    private void handleBackKey() {
        if (consumeKey(keyBack)) {
            setStateAndEnter((byte) 0, STATE_MENU);
        }
    }

    private void handleTeamSelect() {
        // consumeKey runs first, so the alt key is used up even when lives is 0 or less. Then the
        // back key is checked.
        if (consumeKey(keyAlt) && player.lives > 0) {
            this.activeQuests = new Vector();
            this.dialogOptions = new Vector();
            for (int i = 0; i < messageQueue.size(); i++) {
                // Queue entries are quest indices stored as strings. A non-numeric entry throws
                // NumberFormatException. An index of questCount or more overruns questStates.
                int parseInt = Integer.parseInt((String) messageQueue.elementAt(i));
                // Only quests in state 2 or 3 are listed. At most 3 go under "(主)" and 3 under
                // "(支)", and the rest are dropped silently.
                if (questStates[parseInt] == 2 || questStates[parseInt] == 3) {
                    if (GameScriptData.questEntries[parseInt][0].startsWith("(主)")) {
                        if (this.activeQuests.size() < 3) {
                            this.activeQuests.addElement(Integer.toString(parseInt));
                        }
                    } else if (GameScriptData.questEntries[parseInt][0].startsWith("(支)") && this.dialogOptions.size() < 3) {
                        this.dialogOptions.addElement(Integer.toString(parseInt));
                    }
                }
            }
            this.bagItemSelected = false;
            this.aboutVisible = false;
            this.inQuestView = false;
            this.actionCount = 0;
            inventory.refresh(inventory.currentTab);
            changeState((byte) 90);
        } else if (consumeKey(keyBack)) {
            menuIndex = 0;
            changeState((byte) 80);
        }
    }

    private void updateGame() {
        if (player.showUpgrade) {
            return;
        }
        // Input is handled only when no pause, skip, lock or dialog is active. needRedraw still
        // lets input through while currentStage is 5 to 8.
        if (!paused && (!needRedraw || (currentStage >= 5 && currentStage < 9)) && !awaitingInput && !isSkipping && !inputLocked && !dialogOpen3 && !inDialog) {
            // dialogGroup -1 means no group, as set by initMenuState. Any other value indexes
            // keyPressedArray, so it must stay below 10.
            if (dialogGroup > -1 && keyPressedArray[dialogGroup]) {
                int index = 0;
                if (dialogGroup == 6) {
                    if (consumeKey(keyFire)) {
                        handleShortcut();
                        return;
                    }
                } else if (messageQueue.size() <= 0) {
                    switch (dialogGroup) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            if (consumeKey(keyFire)) {
                                if (!player.isAttacking()) {
                                    buildOptionList((int) dialogGroup, (byte) 6);
                                }
                                if (player.currentState() != 0) {
                                    player.setState((byte) 0);
                                }
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Entries are checked in queue order, and the first one that takes the fire
                    // key returns. An earlier entry that does not match can therefore open option
                    // list 6 before a later matching entry is reached.
                    for (int i = 0; i < messageQueue.size(); i++) {
                        int parseInt = Integer.parseInt((String) messageQueue.elementAt(i));
                        // A quest matches this group through transitionTable column 1 when its
                        // state is 1 or 2, or through column 3 when its state is 3. Both columns
                        // are offset by 31.
                        if ((GameScriptData.transitionTable[parseInt][1] - 31 == dialogGroup && (questStates[parseInt] == 1 || questStates[parseInt] == 2)) || (GameScriptData.transitionTable[parseInt][3] - 31 == dialogGroup && questStates[parseInt] == 3)) {
                            // bossDefeated opens list 18 without waiting for a key and is cleared
                            // right away, so this happens once.
                            if (bossDefeated) {
                                buildOptionList((byte) 18, (byte) 18);
                                bossDefeated = false;
                            } else if (consumeKey(keyFire)) {
                                if (!player.isAttacking()) {
                                    buildOptionList((int) dialogGroup, (byte) 0);
                                }
                                if (player.currentState() != 0) {
                                    player.setState((byte) 0);
                                }
                                return;
                            }
                        } else {
                            switch (dialogGroup) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    if (consumeKey(keyFire)) {
                                        if (!player.isAttacking()) {
                                            buildOptionList((int) dialogGroup, (byte) 6);
                                        }
                                        if (player.currentState() != 0) {
                                            player.setState((byte) 0);
                                        }
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            switch (player.kind) {
                case 0:
                case 70:
                    handleMoveKeys();
                    break;
                case 76:
                    handleCollectKeys();
                    break;
                case 74:
                case 75:
                case 72:
                case 73:
                    handleStageKeys();
                    break;
                case 62:
                    handleDialogKeys();
                    break;
                case 18:
                    handleSkipKeys();
                    break;
                case 2:
                    updateTimer();
                    break;
                case 54:
                case 56:
                    handleEquipKeys();
                    break;
                case 50:
                case 52:
                    handleListKeys();
                    break;
                case 10:
                case 16:
                    handleScrollKeys();
                    break;
                case 8:
                case 14:
                    handleShopKeys();
                    break;
                default:
                    break;
            }
            handleTeamSelect();
            // 48 is Canvas.KEY_NUM0, the '0' key.
            if (consumeKey(48) && player.currentState() != 74) {
                handleConfirm();
            }
            return;
        }
    }

    private void scrollToTarget() {
        if (!this.hasStarted) {
            world.followTarget(player.posX, player.posY, player.facingRight);
        } else if (actors.size() > 0) {
            // Once hasStarted is true, the camera follows the first entry of actors, which must be
            // a Monster. The entry is cast three times.
            world.followTarget(((Monster) actors.elementAt(0)).posX, ((Monster) actors.elementAt(0)).posY, ((Monster) actors.elementAt(0)).facingRight);
        }
        updateCameraOffset();
    }

    private void updateCameraOffset() {
        // Converts world coordinates to screen coordinates. The result is cut to short.
        player.viewX = (short) (player.posX - world.camX);
        player.viewY = (short) (player.posY - world.camY);
        player.draw(graphics);
    }

    public void drawProgressBar() {
        GameUtil.fillArea(0, 16777215, 0, 0, this.screenWidth, this.screenHeight, graphics);
        int barWidth = this.screenWidth - 4;
        int tmp = 2;
        int tmp1 = this.screenHeight - 30;
        // The end x of each row grows with frameCounter. For example, with a screen 240 wide,
        // barWidth is 236, so at frameCounter 50 the end is 50*2 + 56 = 156.
        int step = frameCounter * (barWidth / 90) + (barWidth % 90);
        int barHeight = 4;
        GameUtil.fillArea(8947848, 15658734, tmp, tmp1, barWidth, barHeight, graphics);
        for (int i = 0; i < barHeight; i++) {
            // Row i is drawn in (30i, 50i, 40i). With 4 rows the brightest is (90, 150, 120),
            // which stays inside the 0 to 255 range.
            graphics.setColor(i * 30, i * 50, i * 40);
            graphics.drawLine(tmp, tmp1 + i, step, tmp1 + i);
        }
    }

    /**
     * Nearest-neighbour scale done in two passes: first columns into a width × srcHeight image,
     * then rows. The target width and height must be positive, or Image.createImage throws.
     */
    private Image tileImage(Image srcImage, int width, int height) {
        Image temp1 = Image.createImage(width, srcImage.getHeight());
        Graphics g1 = temp1.getGraphics();
        int i;
        for (i = 0; i < width; i++) {
            g1.setClip(i, 0, 1, srcImage.getHeight());
            // The offset lands source column i*srcW/width at x = i. For example, with a 50 px
            // source scaled to 100, column 10 shows source column 5.
            g1.drawImage(srcImage, i - i * srcImage.getWidth() / width, 0, 0);
        }
        Image temp2 = Image.createImage(width, height);
        Graphics g2 = temp2.getGraphics();
        for (i = 0; i < height; i++) {
            g2.setClip(0, i, width, 1);
            g2.drawImage(temp1, 0, i - i * srcImage.getHeight() / height, 0);
        }
        return temp2;
    }

    private void loadMenuImages() {
        try {
            this.backgroundImages = new Image[9];
            this.backgroundImages[0] = Image.createImage("/menu/menuBack.png");
            this.backgroundImages[1] = Image.createImage("/menu/gameName.png");
            this.backgroundImages[2] = Image.createImage("/menu/head0.png");
            this.backgroundImages[3] = Image.createImage("/menu/head1.png");
            this.backgroundImages[4] = Image.createImage("/menu/head2.png");
            this.backgroundImages[5] = Image.createImage("/menu/head3.png");
            this.backgroundImages[6] = Image.createImage("/menu/wooden.png");
            this.backgroundImages[7] = Image.createImage("/menu/menuIcon.png");
            this.backgroundImages[8] = Image.createImage("/menu/menuFont1.png");
            this.menuImages = new Image[3];
            this.menuImages[0] = Image.createImage("/menu/rim0.png");
            this.menuImages[1] = Image.createImage("/menu/rim1.png");
            this.menuImages[2] = Image.createImage("/menu/rim2.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only backgroundImages is dropped, and menuImages stays referenced.
     */
    private void releaseMenuImages() {
        if (this.backgroundImages != null) {
            this.backgroundImages = null;
        }
    }

    private void removeDefeatedUnits() {
        int i;
        for (i = 0; i < player.unlocked.length; i++) {
            player.unlocked[i] = false;
        }
        player.autoMode = false;
        player.godMode = false;
        for (i = 0; i < inventory.items.size(); i++) {
            Inventory.InventoryItem item = (Inventory.InventoryItem) inventory.items.elementAt(i);
            // Items of type 6, 7 and 8 are removed. When i is above 0, it steps back after a
            // removal.
            if (item.type == 6 || item.type == 7 || item.type == 8) {
                inventory.removeItem((byte) i);
                if (i > 0) {
                    i--;
                }
            }
        }
    }

    public void tick() {
        try {
            // The counter advances by 5 before the switch, so only multiples of 5 can match a
            // case. Steps run in rising order (10, 20, 30...), the reverse of how the cases are
            // written. If a step throws, the catch below logs it, and the next tick still moves on
            // to the following step.
            frameCounter += 5;
            // The load mode is kept in clearHitFlash. The STATE_* fields are not final, so they
            // cannot be switch labels, which is why this is an if/else chain. A mode matching none
            // of them runs only the completion check at the end.
            if (clearHitFlash == STATE_TITLE) {
                switch (frameCounter) {
                    case 100:
                        this.changeState(stateIntro);
                        break;
                    case 90:
                        fluorescenceImage = Image.createImage("/menu/fluorescence.png");
                        break;
                    case 80:
                        npcList = new Vector();
                        break;
                    case 60:
                        this.loadMenuImages();
                        break;
                    case 10:
                        if (effectImages != null) {
                            effectImages = null;
                        }
                        break;
                }
            } else if (clearHitFlash == STATE_NEW_GAME || clearHitFlash == STATE_CONTINUE) {
                // Order matters for new and continued games. At 20 the world is created, and at 35
                // the player is built from world tile sizes. At 50 the inventory is made, which
                // must happen before removeDefeatedUnits at 60. loadLevel at 55 runs before
                // loadSpawns at 60.
                switch (frameCounter) {
                    case 100:
                        player.setState((byte) 0);
                        if (clearHitFlash == STATE_NEW_GAME) {
                            this.changeState((byte) 100);
                        } else {
                            this.changeState((byte) 30);
                        }
                        break;

                    case 90:
                        if (clearHitFlash == STATE_CONTINUE && world.levelIndex == 7) {
                            refreshQuestList(true);
                            refreshQuestList(false);
                        }
                        break;

                    case 80:
                        playSheet(menuPanel, (byte) 2);
                        break;
                    case 75:
                        playSheet(menuPanel, (byte) 1);
                        break;
                    case 70:
                        playSheet(menuPanel, (byte) 0);
                        break;
                    case 60:
                        actors = new Vector();
                        world.loadSpawns(menuPanel);
                        if (clearHitFlash == STATE_NEW_GAME && world.levelIndex >= 7) {
                            player.phase = 1;
                            player.resetStats();
                            refreshQuestList(true);
                            removeDefeatedUnits();
                        }
                        break;

                    case 55:
                        world.loadLevel(menuPanel);
                        break;
                    case 50:
                        inventory = new Inventory(this);
                        for (int i = 0; i < eventFlags.length; i++) {
                            eventFlags[i] = false;
                        }
                        if (clearHitFlash == STATE_NEW_GAME) {
                            world.levelIndex = (byte) 0;
                            if (world.levelIndex >= 7) {
                                currentLevelByte = 2;
                            }
                            showArrow = true;
                            saveExists = true;
                            bossDefeated = true;
                            startNewGame();
                            inventory.selectItem(inventory.defaultIndex);
                        } else if (clearHitFlash == STATE_CONTINUE) {
                            GameUtil.loadGame(animationFrame);
                            moveLeftHeld = false;
                            animationFrame = (byte) 0;
                        }
                        break;
                    case 35:
                        if (player == null) {
                            player = new PlayerUnit((short) 6, (short) 4, world.getTileWidth(), world.getTileHeight());
                        }
                        player.loadSprites(menuPanel);
                        break;

                    case 30:
                        effectList = new Vector();
                        monsterList = new Vector();
                        Effect.loadEffects(menuPanel);
                        break;
                    case 20:
                        if (world == null) {
                            world = new LevelMap();
                        }
                        break;
                    case 10:
                        if (clearHitFlash == STATE_CONTINUE) {
                            currentLevelByte = 2;
                        }
                        releaseMenuImages();
                        initMenuState();
                        break;

                }

            } else if (clearHitFlash == STATE_GAME) {
                // In a level change, tiles load at 10, the level at 20 and spawns at 40. The
                // one-shot check at 60 moves currentLevelByte from 1 to 2, so it cannot fire
                // again.
                switch (frameCounter) {
                    case 100:
                        player.setEnabled(true);
                        player.setState((byte) 0);
                        this.changeState((byte) 30);
                        break;
                    case 90:
                        if (world.levelIndex == 7) {
                            refreshQuestList(true);
                            refreshQuestList(false);
                        }
                        break;
                    case 80:
                        effectList = null;
                        effectList = new Vector();
                        break;
                    case 60:
                        if (currentLevelByte == 1) {
                            refreshQuestList(true);
                            currentLevelByte = 2;
                            player.resetStats();
                            player.animFrameCount = (byte) 0;
                            player.setState((byte) 0);
                        }
                        break;
                    case 40:
                        world.loadSpawns(menuPanel);
                        break;
                    case 20:
                        world.loadLevel(menuPanel);
                        // With currentLevelByte 0 and targetLevel 1, the camera starts at the
                        // right edge of the map and the player is placed 32 pixels left of it.
                        if (currentLevelByte == 0) {
                            if (targetLevel == 1) {
                                world.camX = (short) (world.getMapWidth() - screenWidth);
                                player.setMissFlash((short) (world.getMapWidth() - 32));
                            }
                        }
                        break;
                    case 10:
                        world.loadTiles(menuPanel);
                        if (currentLevelByte == 0) {
                            applyExit(currentSlot());
                        } else {
                            applyExit(targetLevel);
                        }
                        initMenuState();
                        break;

                }
            } else if (clearHitFlash == STATE_MENU) {
                switch (frameCounter) {
                    case 100:
                        this.changeState(stateIntro);
                        break;
                    case 30:
                        loadProgress();
                        break;
                    case 20:
                        loadMenuImages();
                        break;
                    case 10:
                        resetGame();
                        break;

                }
            }
            // Reached once the counter is 100 or more, so the repaint and timer flags are reset
            // after the last step of any mode.
            if (frameCounter >= 100) {
                GameUtil.repaintFlag = true;
                GameUtil.frameTick = 0;
                GameUtil.flashTimer = 0;
            }
        } catch (Exception e) {
            // The log line holds the step value and the load mode, which together identify the
            // step that failed.
            GameUtil.log(new StringBuffer().append("载入数据时出错：").append(frameCounter).append("::状态::").append(clearHitFlash).toString());
            e.printStackTrace();
        }
    }

    /**
     * Loads the in-game menu font and face icons, then resets the per-level flags. It runs at the
     * last load step of every mode except STATE_MENU.
     */
    private void initMenuState() {
        try {
            fontImage = Image.createImage("/menu/menuFont2.png");
            faceIcons = new Image[6];
            faceIcons[0] = Image.createImage("/menu/head0.png");
            faceIcons[1] = Image.createImage("/menu/head1.png");
            faceIcons[2] = Image.createImage("/menu/head2.png");
            faceIcons[3] = Image.createImage("/menu/head3.png");
            faceIcons[4] = Image.createImage("/menu/head4.png");
            faceIcons[5] = Image.createImage("/menu/head5.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        cheatFlag = false;
        eventTriggered = false;
        this.needRedraw = false;
        loadIndex = (byte) 0;
        this.blocked = false;
        this.eventDone = false;
        for (int i = 0; i < keyPressedArray.length; i++) {
            keyPressedArray[i] = false;
        }
        // Sets "no group", which the dialogGroup > -1 guard in updateGame relies on.
        dialogGroup = (byte) -1;
        LevelMap.cameraLocked = false;
        currentStage = 0;
        idleTimer = 0;
        musicVolume = 0;
        dialogVolume = 0;
        resetPlayerState();
    }

    /**
     * Nulls world and player so that steps 20 and 35 of the next new or continued load create them
     * again. All quest states go back to 0.
     */
    private void resetGame() {
        this.needRedraw = false;
        this.blocked = false;
        this.eventDone = false;
        LevelMap.cameraLocked = false;
        currentStage = 0;
        idleTimer = 0;
        musicVolume = 0;
        dialogVolume = 0;
        for (int i = 0; i < questStates.length; i++) {
            questStates[i] = (byte) 0;
        }
        resetPlayerState();
        if (world != null) {
            world.unload();
            world = null;
        }
        if (effectList != null) {
            effectList = null;
        }
        if (player != null) {
            player.clearState();
            player = null;
        }
        if (inventory != null) {
            inventory.items.removeAllElements();
            inventory = null;
        }
        if (monsterList != null) {
            Effect.clearEffects();
            monsterList = null;
        }
        if (actors != null) {
            actors.removeAllElements();
            actors = null;
        }
        if (fontImage != null) {
            fontImage = null;
        }
        iconSheet = null;
        effectSheet = null;
        if (faceIcons != null) {
            faceIcons = null;
        }
    }

    private void checkAutoEnter() {
        // Needs a kind other than 0, at least one charge, a slot of 0 or more, and any level
        // except 7.
        if (player.kind == 0 || player.charges <= 0) {
            return;
        }
        if (currentSlot() > -1 && world.levelIndex != 7) {
            setStateAndEnter((byte) (currentSlot()), STATE_GAME);
        }
    }

    // 记录目标关卡和载入方式，然后进入载入状态
    public static void setStateAndEnter(byte level, byte mode) {
        // tick reads these two values during state 70. mode should be one of the STATE_* values.
        targetLevel = level;
        clearHitFlash = mode;
        changeState((byte) 70);
    }
}
