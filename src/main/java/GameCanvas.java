import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.engine.core.Actor;
import game.engine.core.LevelLoader;

/**
 * Player, actor lists, world and current state sit in static fields, so every instance of this
 * canvas shares them.
 */
public class GameCanvas extends Canvas implements Runnable
{
	private static final boolean debugMode = false;
	public static final boolean flagA = false;
	public static final boolean flagB = false;
	public static final boolean flagC = false;
	
	/**
	 * The named key constants below take their values by position in this table, so reordering or
	 * inserting entries reassigns them. 42 and 35 are the MIDP codes for '*' and '#'. The last
	 * five values equal the Canvas game actions UP, DOWN, LEFT, RIGHT and FIRE, so they compare
	 * against getGameAction results rather than raw key codes.
	 */
	private static final int[] keyCodes = new int[] { -1, -2, -3, -4, -5,
			42, 35, -16, -6, -7, 99,
			1, 6, 2,
			5, 8, };
	/**
	 * These must stay declared after the table they read from, because static fields initialize in
	 * textual order.
	 */
	public static final int keyCodeSoftLeft = keyCodes[0], keyCodeSoftRight = keyCodes[1];
	public static final int keyCodeUp = keyCodes[2], keyCodeDown = keyCodes[3], keyCodeLeft = keyCodes[4], keyCodeRight = keyCodes[5];
	public static final int keyCodeFire = keyCodes[6], keyCodeSpecialA = keyCodes[7], keyAlt = keyCodes[8], keyBack = keyCodes[9];
	public static final int keyCodeSpecialD = keyCodes[10];
	public static final int keyUp = keyCodes[11], keyDown = keyCodes[12], keyCodeSpecialG = keyCodes[13], keyCodeSpecialH = keyCodes[14], keyFire = keyCodes[15];
	
	private int menuCursorX = 0;

	private int menuCursorY = 0;

	private int frameLimit = 80;

	private boolean running = true;

	/** The MIDlet. **/
	protected WMIDlet midlet;

	/** The game canvas Graphics object **/
	protected static Graphics gameGraphics;

	/** The game thread. **/
	protected Thread gameThread;

	public static Font font;

	public static short screenWidth;
	public static short screenHeight;
	public static short charWidth;
	public static short lineHeight;

	/**
	 * This reads keyCodeSpecialD, so it must stay below that declaration.
	 */
	private static int initialKeyCode = keyCodeSpecialD;

	private static boolean firstRun = true;

	static final int menuItemWidth = 36;
	static final int menuItemHeight = 40;
	/**
	 * 40 - 7 = 33.
	 */
	static final int bannerHeight = menuItemHeight - 7;

	static final int caseModeFlag = 17;
	static final int forModeFlag = 24;
	static final int newModeFlag = 20;

	/**
	 * This starts at -1, which matches no state constant, while currentState starts at stateLogo
	 * (0), so the two always differ at start.
	 */
	public static byte stateMarker = -1;
	public static byte currentState = 0;

	/**
	 * State codes are bytes, so any new code must stay within -128..127.
	 */
	public static final byte stateLogo = 0;
	public static final byte stateTitle = 10;
	public static final byte stateIntro = 20;
	public static final byte stateGame = 21;
	public static final byte stateBattle = 22;
	public static final byte stateDialog = 23;
	public static final byte stateShop = 30;
	public static final byte stateStory = 31;
	public static final byte stateOptions = 32;
	public static final byte stateHelp = 40;
	public static final byte stateAbout = 50;
	public static final byte stateLoad = 60;

	public static final byte frameRate = 70;
	
	public static final byte stateEnd = 80;
	
	public static final byte stateWin = 90;
	public static final byte stateLose = 100;

	public static short animFrame = 0;

	public static byte currentLevelByte = 0;

	private static int frameCounter = 0;
	public static Player player;
	public static Inventory inventory;
	public static Vector actors;
	public static Vector monsterList;
	public static Vector effectList;
	public static Vector npcList;

	protected static Actor mainSheet;
	protected static Actor iconSheet;
	protected static Actor effectSheet;
	protected static Actor dialogSprite;
	public static boolean pendingRedraw = false;

	public static byte currentStage;
	public static byte musicVolume;
	public static boolean inputLocked;
	
	public static byte lastInput;
	
	public static boolean awaitingInput;
	public static byte selectedIndex;			
	private static boolean loadingFlag;

	private static byte dialogStep = 1;

	private boolean moveLeftHeld = false;
	private byte moveDirection = 0;
	private boolean moveUpHeld = false;
	private byte moveUpTimer = 0;
	private boolean dialogOpen3 = false;
	private byte dialogTimer = 0;

	/**
	 * This sizes both arrays below once, when they are created. Changing it later does not resize
	 * them.
	 */
	private static byte slotCount = 3;
	private boolean[] itemOwned = new boolean[slotCount];
	/**
	 * This is static and sized at class initialization, so it is shared by all instances.
	 */
	public static byte[] bagCounts = new byte[slotCount];
	private boolean dialogSubOpen = false;
	private byte dialogSubIndex = 0;
	private boolean attackHeld = false;
	private boolean closing = false;

	public static LevelMap world;

	private LevelLoader menuPanel = new LevelLoader();

	public static boolean[] keyPressedArray = new boolean[10];

	public static byte dialogGroup = 0;
	public static byte animFrame2;


	public static int experience;
	public static int score;

	public static boolean handleEquipKeys;
	public static boolean bossDefeated;

	public static boolean saveExists;

	public static byte clearHitFlash;

	private static byte stateTitleIndex;

	public static byte STATE_NEW_GAME = 0x1;
	private static byte STATE_CONTINUE = 0x2;
	public static byte STATE_GAME = 0x3;
	private static byte STATE_MENU = 0x4;

	boolean inMenuLoop = false;

	private byte sceneState = 0;

	private Image[] backgroundImages = null;
	Image[] iconImages = null;

	byte cursorStep = 0;

	private byte shakeCounter = 0;

	private boolean animating = true;

	private short bossHealth = 0;

	private byte playerHealth = 0;
	private byte playerMana = 0;

	private byte enemyCount = 0;

	/**
	 * Each entry uses '^' to split its heading from its following segments.
	 */
	String[] basicHelpTexts =
	{
			"基本操作^游戏中左软键属性^右软键系统菜单",
			"基本操作^数字1:后跳^数字2:上跳^数字3:前跳",
			"基本操作^数字4:向后走^数字5:攻击/确认^数字6:前进",
			"基本操作^数字8:拾取^按0键:释放技能",
			"基本操作^导航键:方向和攻击^双击数字2键:连跳",
			"基本属性^血是主角生命,到0死亡;蓝是技能值,释放技能会消耗技能值.",
			"基本属性^在升级之后主角各项属性都会增加.",
	};

	String[] touchHelpTexts =
	{
			"操作说明^点击虚拟键盘左上方向键:主角向左跳^点击虚拟键盘上方向键:主角向上跳^点击虚拟键盘右上方向键:主角向右跳",
			"操作说明^点击虚拟键盘左方向键:主角向左移动^点击虚拟键盘攻击键:主角攻击/确认/对话^点击虚拟键盘右方向键:主角向右移动",
			"操作说明^连续点虚拟键盘上方向键/左上方向键/右上方向键：主角连跳^点击虚拟键盘下方向键:主角下蹲/拾取^点击技能图标,主角释放技能",
			"基本属性^血是主角向生命值,到0死亡;蓝是技能值,释放技能会消耗技能值,在升级之后主角向各项属性都会增加"
	};

	String[] numericHelpTexts =
	{
			"操作说明^点击虚拟键盘1键:主角向左跳^点击虚拟键盘上方向键:主角向上跳^点击虚拟键盘3键:主角向右跳",
			"操作说明^点击虚拟键盘左方向键:主角向左移动^点击虚拟键盘攻击键:主角攻击/确认/对话^点击虚拟键盘右方向键:主角向右移动",
			"操作说明^连续点虚拟键盘上方向键/1键/3键：主角连跳^点击虚拟键盘下方向键:主角下蹲/拾取^点击必杀键,主角释放技能",
			"基本属性^血是主角向生命值,到0死亡;蓝是技能值,释放技能会消耗技能值,在升级之后主角向各项属性都会增加.^本游戏仅支持横屏使用,^且仅支持虚拟键盘操作",

	};

	private int animCounter = 0;

	private Image titleImage;
	private Image logoImage2;

	private int fadeAlpha = 0;
	private int fadeTimer = 0;
	private byte transitionType = 0;

	private Image[] portraitImages = null;
	private int messageIndex = 0;
	private boolean messageVisible = false;

	private boolean[] buttonStates = new boolean[8];


	private Image[] heroImages = null;
	private byte heroFrame = 0;
	private byte heroDirection = 2;

	private boolean bagItemSelected = false;

	private boolean aboutVisible = false;

	private byte actionIndex = 0;
	private byte actionCount = 0;
	private byte difficultyStep = 0;

	protected static byte selectedSlot = 0;

	private byte columnCount = 5;

	private boolean inQuestView = false;

	private boolean inSubMenu = false;
	private byte inventoryPage = 0;
	private byte inventoryCursor = 0;
	Image menuImage = null;
	private byte menuIndex = 0;

	/**
	 * This differs from the next array only in the second entry, the sound label, so both arrays
	 * must keep the same length and order.
	 */
	private String[] pauseMenuItems = {"继续游戏", "声音:关", "游戏帮助", "关于游戏", "回主菜单"};
	private String[] pauseMenuItemsAlt = {"继续游戏", "声音:开", "游戏帮助", "关于游戏", "回主菜单"};
	
	private Image logoImage = null;

	private byte exitPage = 0;

	Vector activeQuests;
	Vector dialogOptions;
	public static int advanceText = 0;

	boolean hasStarted = false;

	private Image[] effectImages = null;

	private Image fontImage = null;
	private Image[] faceIcons = null;

	private static byte lastKeyState = 0;
	private boolean bgmPlaying = false;
	private Image fluorescenceImage = null;
	public static Entity currentEntity;
	private static int hitCount;
	private static int missCount;
	private static int cameraX;
	private static boolean cameraY;

	private static boolean initialized;

	static byte collideSprites = 0;
	private byte textSpeed = 8;
	/**
	 * This copies textSpeed at construction, so textSpeed must stay declared above it. Later
	 * changes to textSpeed do not reach it.
	 */
	private byte textTimer = textSpeed;
	private short hudX = 20;

	private short hudY = 66;
	public static String statusText = null;

	static byte introStep = 0;
	private static int tipWidth = 150;
	private static int tipHeight = 100;
	private boolean dialogOpen = false;
	private static int menuAnimTick = 0;
	private static byte musicIndex = 0;

	private int shopGoldCount = 0;

	private String[] shopItemNames = null;

	private byte hintIndex = 0;

	private byte cursorPos = 0;

	private byte hintTimer = 0;
	private boolean hintVisible = false;

	private boolean dialogOpen2 = false;
	private byte tutorialStep = 0;
	public static byte languageIndex = 0;

	private static byte autoSaveSlots = 2;
	private static byte frameDelay = 60;
	private static byte frameStep = 15;
	private static boolean optionSoundFlag = false;
	private static boolean optionVibrateFlag = false;
	private static boolean optionShadowFlag = false;

	private static boolean optionFullScreenFlag = false;
	private static boolean charFlag = false;
	public static boolean eventTriggered = false;
	public static byte difficultyIndex = 0;

	public static boolean cheatFlag = false;
	Vector notificationList = new Vector();

	private static boolean inDialog = false;

	public static int dialogId = 0;
	public static int dialogCursor = 0;
	byte cursorLock = 0;
	/**
	 * There are 12 rows. Rows 8, 9 and 11 repeat rows 2, 3 and 5 without the "任务" option, so a
	 * change to one row of a pair may need the same change in its twin. Rows holding a single ""
	 * have no options.
	 */
	String[][] dialogTexts =
			{
					{""},
					{""},
					{"对话","任务","进入丛林竞技场","取消"},
					{"对话","任务","恢复","保存","取消"},
					{""},
					{"对话","任务","强化","取消"},
					{""},
					{""},
					{"对话","进入丛林竞技场","取消"},
					{"对话","恢复","保存","取消"},
					{""},
					{"对话","强化","取消"}
			};
	byte cursorLimit = 70;

	private int comboCount = 0;

	private boolean blocked = false;
	private short checkpointX = 0;

	private boolean paused = false;
	private boolean[] comboKeys = new boolean[3];

	private byte comboTimer = 0;

	private boolean[] eventFlags = new boolean[20];

	private boolean eventDone = false;
	private byte changeState = 0;
	public static boolean bossFlash = false;
	public static int gameTicks = 0;
	private byte loadIndex = 0;
	public static boolean loadingDone = false;
	public static Vector messageQueue = new Vector();
	public static boolean messageShown = false;
	static int flashFrame = 0;
	static int flashDuration = 0;
	static boolean clearMissFlash = false;
	private boolean chargingAttack = false;
	
	public static boolean fastMode = false;
	public static int bonusA = 0;
	public static int bonusB = 0;


	private String[] tipTexts =
			{
					"拾取宝物",
					"背包已满",
					"未习得技能",
					"未获得新武器",
					"提示：武器耐久过低，请回程修理或更换武器。",
					"武器耐久过低，请回程修理或更换武器。",
			};

	/**
	 * This table, keyHelpTextsRight and keyHelpTextsFire are parallel, with 22 entries each. Only
	 * the first seven differ, wording the same action for a different input style, so an index
	 * must mean the same message in all three. Entries 17 and 18 repeat at 20 and 21, and entries
	 * 15, 16 and 19 are empty.
	 */
	private String[] keyHelpTexts =
			{
						"按3键前跳",
						"按1键后跳",
						"按2键上跳",
						"按4键向左移动",
						"按6键向右移动",
						"按5键攻击",
						"按0键放必杀",
						"系统提示:一直向前走",
						"系统:挥刀,以示神威",
						"按0键使用技能",
						"按7键使用技能",
						"按9键使用技能",
						"按*键换武器",
						"按#键快捷键",
						"按8键拾取",
						"",
						"",
						"保存完毕",
						"删除完毕",
						"",
						"保存完毕",
						"删除完毕"
			};

	private String[] keyHelpTextsRight =
			{
						"点右上方向键:前大跳",
						"点左上方向键:后大跳",
						"点上方向键:上跳",
						"点左方向键:左移动",
						"点右方向键:右移动",
						"点攻击键:攻击",
						"点技能键:放必杀",
						"系统提示:一直向前走",
						"系统:挥刀,以示神威",
						"按0键使用技能",
						"按7键使用技能",
						"按9键使用技能",
						"按*键换武器",
						"按#键快捷键",
						"按8键拾取",
						"",
						"",
						"保存完毕",
						"删除完毕",
						"",
						"保存完毕",
						"删除完毕"
			};
	private String[] keyHelpTextsFire =
			{
					"点3键:前大跳",
					"点1键:后大跳",
					"点上方向键:上跳",
					"点左方向键:左移动",
					"点右方向键:右移动",
					"点攻击键:攻击",
					"点必杀键:放必杀",
					"系统提示:一直向前走",
					"系统:挥刀,以示神威",
					"按0键使用技能",
					"按7键使用技能",
					"按9键使用技能",
					"按*键换武器",
					"按#键快捷键",
					"按8键拾取",
					"",
					"",
					"保存完毕",
					"删除完毕",
					"",
					"保存完毕",
					"删除完毕"
			};
}
