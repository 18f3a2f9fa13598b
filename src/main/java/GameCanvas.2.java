import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.engine.ui.LevelLoader;

public class GameCanvas extends Canvas implements Runnable {

    public static final int keyUp = keyCodes[11];

    public static final int keyDown = keyCodes[12];

    public static final int keyCodeLeft = keyCodes[4];

    public static final int keyCodeSpecialD = keyCodes[10];

    public static final int keyCodeSpecialG = keyCodes[13];

    public static final int keyCodeSpecialH = keyCodes[14];

    public static final int keyFire = keyCodes[15];

    public static final int keyBack = keyCodes[9];

    public static final int keyAlt = keyCodes[8];

    private int frameLimit = 80;

    private boolean running = true;

    protected WMIDlet midlet;

    protected static Graphics graphics;

    protected Thread gameThread;

    public static Font font;

    public static short screenWidth;

    public static short screenHeight;

    public static short charWidth;

    public static short lineHeight;

    /**
     * Static fields initialize in textual order, so keyCodeSpecialD already holds its value here.
     * Moving this field above the key constants would leave it 0.
     */
    private static int initialKeyCode = keyCodeSpecialD;

    private static boolean firstRun = true;

    static final int caseModeFlag = 0x11;

    static final int forModeFlag = 24;

    public static byte currentState = 0;

    public static short animFrame = 0;

    public static PlayerUnit player = null;

    public static boolean needRedraw = false;

    public static byte lastInput = 0;

    public static boolean awaitingInput = false;

    private boolean dialogOpen3 = false;

    private byte animationFrame = 0;

    public static byte[] bagCounts = new byte[slotCount];

    private boolean attackHeld = false;

    public static LevelMap world = null;

    private LevelLoader menuPanel = new LevelLoader();

    public static boolean[] keyPressedArray = new boolean[10];

    public static byte dialogGroup = 0;

    public static int score = 0;

    public static byte lastState = 0;

    private static byte STATE_TITLE = 0;

    boolean inMenuLoop = false;

    private Image[] backgroundImages = null;

    private int fadeAlpha = 0;

    private int fadeTimer = 0;

    private int messageIndex = 0;

    private byte actionIndex = 0;

    private static byte lastKeyState = 0;

    private static int missCount;

    private byte textTimer = textSpeed;

    private byte hintIndex = 0;

    private boolean hintVisible = false;

    private boolean dialogOpen2 = false;

    private static boolean optionVibrateFlag = false;

    public static int dialogId = 0;

    private byte comboTimer = 0;

    private byte pendingState = 0;

    public static boolean fastMode = false;

    /**
     * Rows differ in length and several are empty, so an index must be checked against the length
     * of its own row.
     */
    private String[][] keyHelpTexts = new String[][] { new String[] {
            "雷特:我是来捉拿考拉—饼干的,你们看见没有.", "熊人小三:竟干在太岁头上动土,饼干是我们老大.",
            "熊人小三:如果把你的头带给他,肯定会得到他的奖赏.", "雷特:看来今天我必须要动手了.", "熊人麦伊:不自量力的家伙.",
            "熊人麦伊:凭你一人的力量怎能打过我手下这帮弟兄.", "熊人麦伊:兄弟们,把他撕成碎片." },
            new String[] {
                    "饼干:一定不能让他发现我藏在哪,树上,好主意我太帅了.",
                    "雷特:小贼我看见你了,你绝逃不出我的手心.",
                    "饼干:服了,你走路怎么像骑驴一样,速度那么快.", "饼干:可惜你还差一步,我要跑啦.",
                    "饼干:兄弟们截住他,以后带你们偷蜂蜜.", "雷特:就凭你们也想阻拦我,可笑." },
            new String[] { "饼干:我把最长的桥炸断了.", "饼干:你是神仙也别想过来,哈哈哈." },
            new String[] { "雷特:前面应该就是熊怪的老巢了.",
                    "雷特:捣毁它,就可以阻止饼干的援军.",
                    "熊怪梅吉尔:他中埋伏了哈哈.",
                    "雷特:哎同样的计谋用了两次,估计他们就会这一招.",
                    "雷特:无名小卒受死吧.", "熊怪梅吉尔:我有名字我叫梅吉尔.",
                    "雷特:打酱油的角色,要什么名字,你的话太多了." },
            new String[] { "雷特:你无路可逃了快快束手就擒,免受皮肉之苦.",
                    "饼干:我身上有盔甲不怕你.", "雷特:看来这句要成为你的遗言了.",
                    "饼干:英雄饶命我什么都说,知道的全都告诉你.",
                    "雷特:人质在哪……", "饼干:就在东面,我是好人没伤害过他们.",
                    "雷特:我先去看一会再来收拾你.", "饼干:骗你的哈哈,我先闪了后会有期." },
            new String[] { "雷特：十字军团无比寻常,要多加小心。" },
            new String[] { "雷特：你就是邪恶巫师吧！", "雷特：今天我就要为民除害，杀了你",
                    "邪恶巫师：不要说大话了，你是来自寻死路？", "雷特： 我不是来寻死的，死的是你。",
                    "邪恶巫师：哈哈,自不量力,看招。" },
            new String[] { "天使", "天使", "商人霍姆", "商人霍姆", "商人霍姆", "阿鲁佩洛：欢迎回来！我们的大英雄。",
                    "阿鲁佩洛：大事不好邪恶巫师来了！", "阿鲁佩洛：什么时候可以带我离开这里！",
                    "阿鲁佩洛：你打败了熊人,太帅了。", "阿鲁佩洛：有什么事情都问我吧,我是最博学的人。",
                    "碧丝卡：我叫碧丝卡,哥哥你一定要保护我啊。", "碧丝卡：好害怕这里到处都是怪物。",
                    "露莎公主", "露莎公主", "露莎公主", "埃德沙：装备坏了?我可以帮你修一下！",
                    "埃德沙：我表面是医生其实我是铁匠", "系统：每个关卡的尽头都通往奥力埃塔村。",
                    "系统:叹号代表有新的任务,问号是完成任务后可交任务的提示。",
                    "商人霍姆:", "露莎公主" },
            new String[] {}, new String[] {},
            new String[] { "雷特:你在这呀我找你找的好辛苦啊",
                    "饼干：你怎么又来了,阴魂不散" }, new String[] {}, new String[] {},
            new String[] {}, new String[] {} };

    public static String[] name = {
            "",
            "",
            "阿鲁佩洛",
            "碧丝卡",
            "",
            "埃德沙",
            "传送", };

    public static byte[] questStates = new byte[GameData.transitionCount];

    private Image[] menuImages = null;

    static int loadStep = 0;

    private short[][] spawnTable = new short[][] {
            { 1, 3, 10, 0, 20, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0 },

            { 2, 3, 12, 0, 20, 0, -1, 15, -1, 20 },

            { 3, 3, 10, 0, 20, 1, -1, 13, -1, 20 },

            { 4, 3, 12, 0, 20, 2, -1, 11, -1, 20 },

            { 7, 3, 10, 0, 20, 3, -1, 12, -1, 20 },

            { 6, 3, 17, 0, 20, 4, -1, 11, -1, 20 },

            { 7, 3, 10, 150, 20, 5, -1, 10, -1, 20 },

            { 8, 3, 14, 0, 10, 9, 3, 14, 0, 10, 10, 3, 14, 0, 10, 12, 3, 10, 0, 10, 13, 3, 10, 0, 10, 14, 3, 10, 0, 10,
                    11, 10, 6, 0, 0, 5, 3, 17, 0, 20, 3, 7, 29, 5, 400, 20 },
            { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 }, { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 },
            { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 },

            { 7, 4, 10, 0, 60, 7, 29, 5, 400, 20 }, { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 },

            { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 }, { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 },

    };

    /**
     * Each row is a series of four-int groups, and every row length is a multiple of four. Some
     * groups are all -1, and row 8 is empty.
     */
    private int[][] rectTable = new int[][]{new int[]{0, 270, 50, 50, 190, 270, 50, 50},
            new int[]{0, 190, 50, 60, 150, 190, 50, 60, 50, 190, 100, 60},
            new int[]{45, 180, 32, 32, 160, 180, 32, 32},
            new int[]{70, 114, 100, 35, 70, 161, 100, 35, 70, 208, 100, 35, 0, 288, 32, 32, 208, 288, 32, 32},
            new int[]{70, 220, 50, 50, 120, 220, 50, 50, 170, 260, 70, 70},
            new int[]{170, 260, 70, 70},
            new int[]{0, 270, 50, 50, 190, 270, 50, 50},
            new int[]{0, 270, 50, 50, 190, 270, 50, 50},
            new int[0], new int[]{10, 10, 220, 300},
            new int[]{25, 288, 32, 32, 183, 288, 32, 32,
                    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, -1},
            new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    207, 302, 33, 18},
            new int[]{70, 55, 100, 42, 70, 97, 100, 42, 70, 139, 100, 42, 70, 181, 100, 42, 70, 223, 100, 42},
            new int[]{10, 250, 220, 50},
            new int[]{50, 132, 140, 38},
            new int[]{40, 76, 158, 50, 40, 139, 158, 50, 40, 202, 158, 50, 185, 251, 20, 20},
            new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 208, 288, 32, 32}};

    @Override
    protected void showNotify() {
    }

    @Override
    protected void hideNotify() {
        Draw.restartTrack(Draw.currentTrack);
        // Pauses the game. paint shows the resume prompt until fire is pressed.
        inMenuLoop = true;
    }

    public GameCanvas(WMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // The screen size is fixed at 240x320 instead of being queried from the device. setBounds
        // reads these statics, so it has to come after them.
        screenWidth = 240;
        screenHeight = 320;
        game.engine.ui.Actor.setBounds(0, 0, screenWidth, screenHeight);
        // Repainting starts here, before loadImages and changeState have run.
        startThread();
        loadImages();
        // lastState is set before changeState, which runs last.
        lastState = STATE_TITLE;
        changeState((byte) 10);
    }

    public static void playStateTrack(byte state) {

        switch (state) {
            case 0:
                Draw.playTrack((byte) 9, false);

                break;
            case 20:
                Draw.playTrack((byte) 0, true);
                break;
            case 30:

                // world must be non-null when state 30 is entered. A levelIndex above 14 starts no
                // track.
                if (world.levelIndex <= 3) {
                    Draw.playTrack((byte) 1, true);
                } else if (world.levelIndex == 4) {
                    Draw.playTrack((byte) 2, true);
                } else if (world.levelIndex == 5 || world.levelIndex == 6) {
                    Draw.playTrack((byte) 3, true);
                } else if (world.levelIndex == 7) {
                    Draw.playTrack((byte) 4, true);
                } else if (world.levelIndex == 8 || world.levelIndex == 9
                        || world.levelIndex == 10) {
                    Draw.playTrack((byte) 5, true);
                } else if (world.levelIndex == 11) {
                    Draw.playTrack((byte) 6, true);
                } else if (world.levelIndex == 12 || world.levelIndex == 13
                        || world.levelIndex == 14) {
                    Draw.playTrack((byte) 7, true);

                }
                break;
            case 80:
            case 100:
                Draw.playTrack((byte) 8, true);
                break;
            default:
                // -1 means no track is set. Otherwise the current track is restarted.
                if (Draw.currentTrack != -1)
                    Draw.restartTrack(Draw.currentTrack);
                break;
        }

    }

    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void loadImages() {
        loadDialogSheet(menuPanel);
        loadMainSheet(menuPanel);
        try {
            backgroundImages = new Image[12];
            backgroundImages[0] = Image.createImage("/logo/000.png");
            backgroundImages[1] = Image.createImage("/logo/001.png");
            backgroundImages[2] = Image.createImage("/logo/002.png");
            backgroundImages[3] = Image.createImage("/logo/003.png");
            backgroundImages[4] = Image.createImage("/logo/004.png");
            backgroundImages[5] = Image.createImage("/logo/005.png");
            backgroundImages[6] = Image.createImage("/logo/006.png");
            backgroundImages[7] = Image.createImage("/logo/007.png");
            backgroundImages[8] = Image.createImage("/logo/008.png");
            backgroundImages[9] = Image.createImage("/logo/soundAsk.png");
            backgroundImages[10] = Image.createImage("/menu/gameName.png");
            backgroundImages[11] = tileImage(Image.createImage("/menu/menuBack.png"), 220, 120);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void paint(Graphics g) {
        // The Graphics from the first paint call is kept in a static and used on every later call.
        // The font and its metrics are measured only once.
        if (graphics != null) {
            graphics.setFont(font);
        } else {
            graphics = g;
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
            // This is the width of one full-width CJK glyph, because the on-screen text is
            // Chinese.
            charWidth = (short) font.charWidth('人');
            lineHeight = (short) font.getHeight();
        }
        // hideNotify sets this flag. While it is set only the resume prompt is drawn and no state
        // logic runs. Fire clears it and replays the music for the current state.
        if (inMenuLoop) {
            if (GameCanvas.consumeKey(keyFire)) {
                inMenuLoop = false;
                playStateTrack(currentState);
            }
            Draw.fillScreen(0x000000, -1, 0, 0, screenWidth, screenHeight, graphics);
            graphics.setColor(0xffffff);
            graphics.drawString("按5键继续", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        switch (currentState) {
            case 0:
                updateTitle();
                break;
            case 10:
                prepareScene();
                drawScene();
                break;
            case 20:
                updateDialog();
                if (dialogOpen3)
                    drawDialog(attackHeld);
                // The fade runs in fast mode or while awaiting input. awaitingInput takes
                // precedence over both dialog input and gameplay drawing.
                if (fastMode || awaitingInput)
                    updateFade();
                if (awaitingInput)
                    resetPlayer();
                else if (dialogOpen3)
                    handleDialogInput(attackHeld);
                else
                    drawGameplay();
                break;
            case 21:
                updateLevelPanel();
                drawLevelPanel();
                break;
            case 22:
                updateMap();
                drawMap();
                break;
            case 23:
                drawTaskView();
                break;
            case 30:
                updateCutscene();
                drawCutscene(50, 180);
                drawCutsceneText();
                break;
            case 31:
                drawQuitConfirm();
                handleExitKeys();
                break;
            case 32:
                drawExitDialog();
                handleExitDialogKeys();
                break;
            case 50:
                drawStoryPage();
                handleBackKey();
                break;
            case 70:
                // The progress bar and tick run only until Draw.ready is set. After that, this
                // state draws only the overlay.
                if (!Draw.ready) {
                    drawProgressBar();
                    tick();
                }
                break;
            case 80:
                drawMenuItems();
                handleMenuKeys();
                break;
            case 100:
                updateEnding();
                drawEnding();
                break;
            case 0x5a:
                drawTabs();
                drawCutscene(50, 180);
                if (fastMode || awaitingInput)
                    updateFade();
                if (awaitingInput)
                    resetPlayer();
                else
                    handleKeys();
                break;
        }
        // This runs for every state, including states the switch does not list. Only the pause
        // screen returns before reaching it.
        Draw.drawOverlay(graphics);
    }

    @Override
    public void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            // firstRun is updated only while Draw.ready is true. It becomes true once
            // Draw.frameIndex reaches 12.
            if (Draw.ready) {
                if (Draw.frameIndex >= 12) {
                    setFirstRun(true);
                } else {
                    setFirstRun(false);
                }
            }
            // The counter runs from 0 to 10000 and then wraps to 0, so it always fits in a short.
            animFrame = animFrame < 10000 ? ++animFrame : 0;
            this.repaint();
            long elapse = System.currentTimeMillis() - startTime;
            try {
                // The loop is capped at one frame per 80 ms, about 12.5 frames per second. A frame
                // that took longer than that is not followed by a sleep.
                if (elapse < frameLimit) {
                    Thread.sleep(frameLimit - elapse);
                }
            } catch (Exception e) {
            }
        }
        // Setting running to false ends the loop and quits the MIDlet.
        midlet.quit();
    }

    public static void setFirstRun(boolean fr) {
        if (fr) {
            firstRun = fr;
        } else {
            firstRun = fr;
            // Turning firstRun off also resets the stored key to keyCodeSpecialD.
            initialKeyCode = keyCodeSpecialD;
        }
    }

    private void handleKeyCode(int keyCode) {
        // the two soft keys are mapped to their own codes
        if (keyCode == -21)
            keyCode = keyAlt;
        else if(keyCode == -22)
            keyCode = keyBack;

        int gameAction = getGameAction(keyCode);
        // getGameAction is the override below, so 1, 2, 5, 6 and 8 are compared with the logical
        // code it returns. On a match that code is stored, otherwise the remapped raw code is
        // stored.
        if (gameAction == 1 || gameAction == 2 || gameAction == 5 || gameAction == 6 || gameAction == 8)
            initialKeyCode = gameAction;
        else
            initialKeyCode = keyCode;
        // This holds the code after soft-key remapping, not the logical key.
        messageIndex = keyCode;
    }

    /**
     * Overrides Canvas.getGameAction. The arrow codes -1 to -5 and the digit keys '2', '8', '4',
     * '6', '5' (codes 50, 56, 52, 54, 53) map to the same logical key, so the keypad and the d-pad
     * act alike. Any other code is returned unchanged.
     */
    public int getGameAction(int keyCode) {
        int gameAction = 0;
        switch (keyCode) {
            case -1:
            case 50:
                gameAction = keyUp;
                break;
            case -2:
            case 56:
                gameAction = keyDown;
                break;
            case -3:
            case 52:
                gameAction = keyCodeSpecialG;
                break;
            case -4:
            case 54:
                gameAction = keyCodeSpecialH;
                break;
            case -5:
            case 53:
                gameAction = keyFire;
                break;
            default:
                gameAction = keyCode;
        }
        return gameAction;
    }

}
