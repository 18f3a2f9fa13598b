/*
 * Runs the whole game on one full-screen MIDP Canvas. A thread started by the constructor loops in
 * run, asks for a repaint about every 80 ms, and each paint call switches on the static
 * currentState to a draw method and an input handler for that screen. Key callbacks keep one
 * pending key in a static field, which handlers test with isKeyPressed or clear with consumeKey,
 * and several state changes clear it as well. Screens that need data pass through stateLoading,
 * where tick raises loadPercent by 5 per frame and runs the step for that percentage under the
 * current loadMode before opening the next state. During play, update hands input to whichever
 * panel is open, then moves actors, runs level scripts and quest checks and moves the camera, and
 * paintFrame draws map, sprites, HUD and panels in layers over shared static state.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.engine.core.Actor;
import game.engine.core.LevelLoader;

/**
 * Implements Runnable so that the canvas itself is the body of gameThread. The same object
 * receives the key events, draws each frame and steps the game, so all of them read and write the
 * same fields.
 */
public class GameCanvas extends Canvas implements Runnable
{
	private static final boolean debugMode = false;
	
	/**
	 * The named key constants below take their values by position in this table, so reordering or
	 * inserting entries reassigns them. The last five are Canvas game actions, so they compare
	 * against getGameAction results rather than raw key codes.
	 */
	private static final int[] keyCodes = new int[] { -1, -2, -3, -4, -5,
			KEY_STAR, KEY_POUND, -16, -6, -7, 99,
			UP, DOWN, LEFT,
			RIGHT, FIRE, };
	/**
	 * keyCodeUp to keyCodeFire hold the raw arrow codes -1 to -5. getGameAction turns those same
	 * raw codes into keyUp to keyFire before handleKeyCode stores them as the pending key.
	 */
	public static final int keyCodeUp = keyCodes[0], keyCodeDown = keyCodes[1];
	public static final int keyCodeLeft = keyCodes[2], keyCodeRight = keyCodes[3], keyCodeFire = keyCodes[4], keyCodeStar = keyCodes[5];
	/**
	 * keySoftLeft and keySoftRight are -6 and -7. handleKeyCode also turns the codes -21 and -22
	 * into these two, so both numberings of the soft keys reach the same menu actions.
	 */
	public static final int keyCodePound = keyCodes[6], keyCodeSpecialA = keyCodes[7], keySoftLeft = keyCodes[8], keySoftRight = keyCodes[9];
	public static final int keyNone = keyCodes[10]; // "no key" value of the key queue
	/**
	 * These five are Canvas game action values. They are what handleKeyCode stores for the arrows
	 * and for the digits 2, 4, 5, 6 and 8, so most handlers compare the pending key against them
	 * rather than against raw codes.
	 */
	public static final int keyUp = keyCodes[11], keyDown = keyCodes[12], keyLeft = keyCodes[13], keyRight = keyCodes[14], keyFire = keyCodes[15];
	
	private int menuCursorX = 0;

	private int menuCursorY = 0;

	/**
	 * Target length of one frame in milliseconds. run sleeps for whatever part of it the frame did
	 * not use, so the loop runs at most about 12 frames a second (1000 / 80 = 12.5).
	 */
	private int frameLimit = 80;

	/**
	 * Loop condition of run. Once it turns false the loop ends and the MIDlet is asked to exit.
	 */
	private boolean running = true;

	/** The MIDlet. **/
	protected WMIDlet midlet;

	/** The game canvas Graphics object **/
	protected static Graphics graphics;

	/** The game thread. **/
	protected Thread gameThread;

	/**
	 * Created on the first paint as the small plain system font. charWidth and lineHeight are
	 * measured from it at the same moment, so until the first paint has run both of them read 0.
	 */
	public static Font font;

	/**
	 * Fixed at 240 by 320 in the constructor, whatever the real display size is. Every layout in
	 * this class is computed from these two values.
	 */
	public static short screenWidth;
	public static short screenHeight;
	public static short charWidth;
	public static short lineHeight;

	/**
	 * This reads keyNone, so it must stay below that declaration. keyNone doubles as
	 * the "no key held" value. Both release handlers put it back, and drawMainMenu treats any
	 * other value as a held key. Only one key is pending at a time. consumeKey clears it on a match
	 * and isKeyPressed leaves it set. Because of this, at most one branch of each input handler can
	 * match per frame.
	 */
	private static int pendingKeyCode = keyNone; // last key waiting to be handled

	/**
	 * Gate for every key and pointer callback. run sets it from the reveal that follows each load
	 * (off until Draw.frameIndex reaches 12), and the level 6 script switches it directly. Turning
	 * it off also drops the pending key.
	 */
	private static boolean inputEnabled = true;

	/**
	 * Screen that help, about and the connect prompt go back to. The main menu and the pause menu
	 * set it before opening those screens, and drawHelpPage and drawCredits draw the menu behind
	 * them only when it is the main menu.
	 */
	public static byte returnState = -1;
	/**
	 * Active screen, one of the state constants below. paint switches on it every frame, and
	 * changeState is the only method that writes it.
	 */
	public static byte currentState = 0;

	/**
	 * Screen ids, used as switch labels in paint, which has a draw-and-input case for each of
	 * them. playStateTrack also chooses music from them.
	 */
	public static final byte stateLogo = 0;
	public static final byte stateSound = 10;
	public static final byte stateMainMenu = 20;
	public static final byte stateHelp = 21;
	public static final byte stateAbout = 22;
	public static final byte stateConnect = 23;
	public static final byte statePlay = 30;
	public static final byte stateQuitConfirm = 31;
	public static final byte stateExitConfirm = 32;
	public static final byte stateEnding = 50;

	public static final byte stateLoading = 70;
	
	public static final byte statePause = 80;
	
	public static final byte stateStatus = 90;
	public static final byte stateIntro = 100;

	/**
	 * Global frame counter bumped once per pass of run. It climbs to 10000 and then restarts at 0,
	 * and animations and timed spawns take it modulo small periods such as 26, 30 or 400.
	 */
	public static short animFrame = 0;

	/**
	 * Story progress: 0 during the prologue levels, 1 once the level 4 boss scene ends, 2 after
	 * the level-change load at 60 percent has reset the player, or at once on a continued game.
	 * Level loads choose between findExit and targetExit depending on whether it is 0.
	 */
	public static byte storyPhase = 0;

	/**
	 * Raised by 5 per tick, so each load step runs on the frame its percentage is reached and a
	 * full load takes 20 frames. changeState sets it back to 0 whenever a load other than the
	 * title load starts.
	 */
	private static int loadPercent = 0;            // 0...100（进度100%）
	public static PlayerUnit player;
	public static Inventory inventory;
	/**
	 * Shared entity lists. actors holds the sprites drawn and updated each frame (cast to Sprite,
	 * and to Monster where scripts steer them), effectList holds Effect objects, sparkList holds
	 * Spark objects and fireflyList holds the menu's Projectile particles.
	 */
	public static Vector actors;
	public static Vector effectList;
	public static Vector sparkList;
	public static Vector fireflyList;

	/**
	 * Sprite sheets read from the /System resource. mainSheet and dialogSheet load in the
	 * constructor; iconSheet and effectSheet load during a game load and are dropped again by
	 * resetGame.
	 */
	protected static Actor mainSheet;
	protected static Actor iconSheet;
	protected static Actor effectSheet;
	protected static Actor dialogSheet;
	/**
	 * While true, advanceText stops whenever currentStage is above 0, handleTipInput ignores all
	 * input, and updateGame only accepts play input during stages 5 to 8. initMenuState and
	 * resetGame clear it.
	 */
	public static boolean needRedraw = false;

	/**
	 * Counter whose meaning depends on the level: level 11 counts its spawned waves here, the end
	 * of the level 14 text sets it to 1, and checkStageStart and initMenuState reset it to 0.
	 */
	public static byte currentStage;
	/**
	 * Frame counter shared by the pause between level 11 waves and the delay before a fall
	 * respawn.
	 */
	public static byte waitFrames;
	/**
	 * True while a scripted dialog from levelTexts is on screen. update then sends input only to
	 * advanceText, which clears the flag after the dialog's last line.
	 */
	public static boolean inputLocked;
	
	/**
	 * Column of the current level's row in levelTexts for the line on screen. startScriptDialog
	 * sets it and advanceText steps it up to lastLine.
	 */
	public static byte scriptLine;
	
	/**
	 * True while a tip waits for the player. update, the main menu and the status screen then
	 * route input to handleTipInput, and drawTip keeps the tip visible.
	 */
	public static boolean awaitingInput;
	/**
	 * Chooses the tip: below 50 it indexes keyHelpTexts, 50 is a reward message, and above 50 it
	 * selects an action in handleTipInput (51 restore, 52 MIDlet confirm).
	 */
	public static byte tipIndex;			
	/**
	 * Whether paintArrow draws the guide arrow. showArrow only takes effect while this is false.
	 */
	private static boolean arrowVisible;

	/**
	 * Side of the screen the arrow is drawn at, 1 to 4; paintFrame passes it to paintArrow every
	 * play frame.
	 */
	private static byte arrowSide = 1;

	/**
	 * Teleport menu state: teleportCursor picks one of three rows, and the yes/no prompt toggles
	 * teleportConfirmOption between 0 and 1.
	 */
	private boolean teleportMenuOpen = false;
	private byte teleportCursor = 0;
	private boolean teleportConfirmOpen = false;
	private byte teleportConfirmOption = 0;
	/**
	 * Save-slot dialog state. slotCursor also tells the continue load which slot to read, so it
	 * must still hold the chosen slot when the load reaches step 50.
	 */
	private boolean slotDialogOpen = false;
	private byte slotCursor = 0;

	/**
	 * This sizes both arrays below once, when they are created. Changing it later does not resize
	 * them. The dialog frames assume three slots.
	 */
	private static byte slotCount = 3;
	/**
	 * Marks slots known to hold a save: openSlotDialog sets entries from Draw.slotExists, saving
	 * sets one and deleting clears one.
	 */
	private boolean[] slotUsed = new boolean[slotCount];
	/**
	 * Level number drawn beside each used slot in the save dialog.
	 */
	public static byte[] slotLevels = new byte[slotCount];
	private boolean slotMenuOpen = false;
	private byte slotMenuCursor = 0;
	private boolean saveAllowed = false;
	private boolean repairPromptOpen = false;

	public static LevelMap world;

	/**
	 * One loader reused for every resource; each sheet loader opens /System on it and closes it
	 * again before returning.
	 */
	private LevelLoader resourceLoader = new LevelLoader();

	/**
	 * One flag per NPC group, read with dialogGroup as the index; initMenuState clears all ten on
	 * every level load.
	 */
	public static boolean[] npcInRange = new boolean[10];

	/**
	 * NPC group the player is near, or -1 for none. It selects the interaction in updateGame, the
	 * row of dialogTexts, the name in areaNames and a portrait frame in the task panel.
	 */
	public static byte dialogGroup = 0;
	/**
	 * Frame of the NPC marker animation; drawNpcMarker advances it and holds it on the last frame.
	 */
	public static byte npcMarkerFrame;

	/**
	 * World position of the NPC marker; drawNpcMarker subtracts the camera to place it on screen.
	 */
	public static int npcMarkerX;
	public static int npcMarkerY;

	public static boolean firstTeleportHint;
	/**
	 * Set when a new game starts. While it is true, the first frame near an NPC that owns a listed
	 * quest builds option list 18 without waiting for a key, and the flag is cleared.
	 */
	public static boolean bossDefeated;

	public static boolean saveExists;

	/**
	 * Chooses which load sequence tick runs: one of the STATE_* values below, stored by
	 * setStateAndEnter or directly by the constructor.
	 */
	public static byte loadMode;

	/**
	 * Has no initializer, so it holds the byte default 0, which keeps it apart from the other load
	 * modes 1 to 4.
	 */
	private static byte STATE_TITLE;

	public static byte STATE_NEW_GAME = 0x1;
	private static byte STATE_CONTINUE = 0x2;
	public static byte STATE_GAME = 0x3;
	private static byte STATE_MENU = 0x4;

	/**
	 * Set by hideNotify. While true, paint shows only a resume screen until fire is pressed, and
	 * no game step or screen input runs.
	 */
	boolean suspended = false;

	/**
	 * Frame counter of the logo animation, reset to 0 when the logo hands over to the loading
	 * screen.
	 */
	private byte splashFrame = 0;

	/**
	 * Logo frames 0 to 8, the sound prompt at 9, the title at 10 and a scaled menu backdrop at 11.
	 * The title load drops the array at 10 percent.
	 */
	private Image[] backgroundImages = null;
	/**
	 * Two splash images that drawIntroFrames loads on its first call and drops when it moves on.
	 */
	Image[] iconImages = null;

	byte introFrame = 0;

	/**
	 * Menu intro tick: counts frames while the pieces appear, is pinned at 20 once they slide
	 * away, and is held at 1 in phase 2, the value handleMenuSelect waits for.
	 */
	private byte menuAnimTick = 0;

	/**
	 * True while the menu pieces are still appearing one by one. It ends after tick 30, or on any
	 * pending key once tick 10 has passed.
	 */
	private boolean animating = true;

	/**
	 * Vertical offset of the sliding menu pieces, moved 80 pixels per frame.
	 */
	private short menuSlideOffset = 0;

	/**
	 * Phase 0 brings the pieces in and slides them away, phase 1 slides the wooden panel in, phase
	 * 2 is the interactive menu.
	 */
	private byte menuPhase = 0;
	/**
	 * Selected main menu entry, 0 to 6, wrapping at both ends.
	 */
	private byte mainMenuIndex = 0;

	/**
	 * Page of basicHelpTexts on screen; both menus reset it to 0 before opening help.
	 */
	private byte helpPage = 0;

	/**
	 * Pages of the help screen; drawHelpPage and handleHelpInput take the last page from this
	 * array's length.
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

	/**
	 * Pixels the credits have scrolled. It wraps to 0 once the whole text has passed and is reset
	 * when the screen closes.
	 */
	private int creditsScroll = 0;

	/**
	 * Story pictures for the intro scenes, loaded while a new game loads and released by
	 * resetStory.
	 */
	private Image storyImage1;
	private Image storyImage2;

	/**
	 * storyScroll rises 2 per frame in handleStoryInput; storyScrollLimit caps how far the text
	 * itself moves, so the remaining 100 acts as a pause on the last position.
	 */
	private int storyScroll = 0;
	private int storyScrollLimit = 0;
	/**
	 * Intro scene index, 0 or 1; it also selects the story text shown.
	 */
	private byte sceneState = 0;

	private Image[] keymapImages = null;
	/**
	 * Last raw key code after the soft key remapping, or keyNone after a release.
	 */
	private int rawKeyCode = 0;
	private boolean messageVisible = false;

	/**
	 * Eight on/off flags the tutorial script switches as it asks for each key; loadKeymapImages
	 * replaces the array with a fresh one.
	 */
	private boolean[] buttonStates = new boolean[8];

	/**
	 * Key map overlay images, loaded on the first drawKeymap call and drawn from the next.
	 */
	private Image[] keymapOverlay = null;
	// 0: character stats, 1: bag, 2: quests
	private byte statusTab = 0;
	/**
	 * Highest status tab index; handleTabInput stops there rather than wrapping.
	 */
	private byte maxStatusTab = 2;

	/**
	 * Status screen sub-modes: the bag grid, the item action menu over it, and the quest list.
	 * handleStatusInput routes input through them in that order.
	 */
	private boolean bagOpen = false;

	private boolean itemMenuOpen = false;

	/**
	 * Selected item action and the highest index it may reach: 2 for equipment types, 1 for usable
	 * types.
	 */
	private byte itemOption = 0;
	private byte maxItemOption = 0;
	/**
	 * Bag rows scrolled off the top, 0 to 2, so rows bagScroll to bagScroll + 2 are visible.
	 */
	private byte bagScroll = 0;

	/**
	 * Selected bag slot, 0 to 24, counted row by row in rows of bagColumns.
	 */
	protected static byte bagCursor = 0;

	private byte bagColumns = 5;

	private boolean questListOpen = false;

	/**
	 * Prompt for abandoning a side quest; confirmOption 0 abandons and 1 keeps.
	 */
	private boolean abandonConfirm = false;
	private byte confirmOption = 0;
	/**
	 * Quest list row, 0 to 5: rows 0 to 2 are main quests and 3 to 5 side quests.
	 */
	private byte questCursor = 0;
	/**
	 * Character picture for the stats tab, loaded on the first frame that needs it and drawn from
	 * the next.
	 */
	Image roleImage = null;
	/**
	 * Selected pause menu row, 0 to 4.
	 */
	private byte pauseMenuIndex = 0;

	private String[] pauseMenuItems = {"继续游戏", "声音:关", "游戏帮助", "关于游戏", "回主菜单"};
	private String[] pauseMenuItemsAlt = {"继续游戏", "声音:开", "游戏帮助", "关于游戏", "回主菜单"};
	
	/**
	 * Picture for the second exit page, loaded on that page's first frame.
	 */
	private Image logoImage = null;

	/**
	 * Exit dialog page: 0 asks for confirmation, 1 shows the closing page.
	 */
	private byte exitPage = 0;

	/**
	 * Quest ids as decimal strings for the quest tab, at most three of each kind, rebuilt each
	 * time the status screen opens.
	 */
	Vector mainQuests;
	Vector sideQuests;

	/**
	 * When true, scrollToTarget follows the first actor instead of the player; level scripts
	 * switch it during chases and cut scenes.
	 */
	boolean cameraFollowsMonster = false;

	/**
	 * Main menu images: 0 backdrop, 1 title, 2 to 5 the four heads, 6 the wooden panel, 7 the
	 * arrow pair and 8 the label strip.
	 */
	private Image[] mainMenuImages = null;

	/**
	 * Pause menu label strip and the six portraits used by paintFaceIcon; both are loaded by
	 * initMenuState.
	 */
	private Image pauseMenuLabels = null;
	private Image[] faceIcons = null;

	/**
	 * Exit index passed to setStateAndEnter. A level-change load applies it at 10 percent once
	 * storyPhase is not 0, and at 20 percent value 1 with storyPhase 0 starts the player at the
	 * map's right edge.
	 */
	private static byte targetExit = 0;
	/**
	 * Gate for the left-edge exit in findExit.
	 */
	private boolean leftExitOpen = false;
	/**
	 * Particle image shared by every menu projectile, loaded at 90 percent of the title load.
	 */
	private Image fluorescenceImage = null;
	/**
	 * Scratch reference that paintSprites, refreshQuestList and addQuestEntry set to each actor in
	 * turn.
	 */
	public static Sprite currentEntity;
	/**
	 * Frame counters of the exclamation and question marks, restarted when a timed display begins.
	 */
	private static int exclaimFrame;
	private static int questionFrame;
	private static int cameraX;
	/**
	 * When true, paintExclaimMark clears the player's mark after 12 frames; questionTimed does the
	 * same for the question mark.
	 */
	private static boolean exclaimTimed;

	private static boolean questionTimed;

	/**
	 * Index of the final levelTexts line of the running dialog; advanceText unlocks input after it
	 * instead of stepping on.
	 */
	static byte lastLine = 0;
	/**
	 * Frames advanceText waits after each new line before a confirm key is accepted.
	 */
	private byte textDelay = 8;
	/**
	 * This copies textDelay at construction, so textDelay must stay declared above it. Later
	 * changes to textDelay do not reach it.
	 */
	private byte textTimer = textDelay; // text typewriter timer
	/**
	 * hudX is the side margin and hudY the distance from the bottom of the script text box, so
	 * with a 240 by 320 screen the box is 200 wide and starts at y 254.
	 */
	private short hudX = 20;

	private short hudY = 66;
	/**
	 * Message of the current tip; while it is null the text comes from tipTexts or keyHelpTexts
	 * instead.
	 */
	public static String tipMessage = null;

	/**
	 * Frames the current tip has been drawn; handleTipInput uses it to keep some tips open for a
	 * minimum time.
	 */
	static byte tipFrames = 0;
	/**
	 * Size of the centred message box used for tips numbered 50 and above.
	 */
	private static int tipWidth = 150;
	private static int tipHeight = 100;
	/**
	 * Task panel opened when the player picks the quest entry of an NPC menu.
	 */
	private boolean taskPanelOpen = false;
	/**
	 * Quest being accepted or handed in; grantQuestReward pays for this quest.
	 */
	private static int currentQuest = 0;
	/**
	 * Line of taskLines being paged through, reset when the panel opens or finishes.
	 */
	private static byte taskLineIndex = 0;

	/**
	 * Character offset into the text on screen; each page moves it by the number of characters two
	 * lines hold.
	 */
	private int textOffset = 0; // text typewriter offset

	/**
	 * Dialogue lines copied from GameScriptData for the quest being accepted or submitted.
	 */
	private String[] taskLines = null;

	/**
	 * Task panel page: 0 pages through taskLines, 1 shows the NPC's quest list.
	 */
	private byte taskPanelPage = 0;

	private byte taskCursor = 0;

	/**
	 * Number of selectable quest rows in the panel, at most 7.
	 */
	private byte taskRowCount = 0;
	private boolean taskConfirmOpen = false;

	/**
	 * True when the prompt accepts a quest, false when it submits one; it chooses the prompt
	 * frames and what happens after the last line.
	 */
	private boolean acceptingTask = false;
	private byte taskConfirmOption = 0;
	/**
	 * Kill counter for quest 5, capped at 20 by updateQuestProgress.
	 */
	public static byte barbarianKills = 0;

	/**
	 * Quest 6 countdown drawn by drawTimer; setTimer puts back these starting values.
	 */
	private static byte timerMinutes = 2;
	private static byte timerSeconds = 60;
	private static byte timerTicks = 15;
	/**
	 * Goal flags set by updateQuestProgress and checked by completeTask for quests 9, 10, 11, 12
	 * and 14; startNewGame clears them.
	 */
	static boolean quest9GoalMet = false;
	static boolean quest10GoalMet = false;
	static boolean quest11GoalMet = false;

	static boolean quest12GoalMet = false;
	static boolean quest14GoalMet = false;
	/**
	 * Set when the level 14 encounter has spawned, so it spawns only once per level load.
	 */
	public static boolean eventTriggered = false;
	/**
	 * Chooses which of three camera positions and spawn tiles the level 14 encounter uses.
	 */
	public static byte difficultyIndex = 0;

	public static boolean cheatFlag = false;
	/**
	 * Quest ids, as strings, that the current NPC offers or accepts, filled by buildOptionList.
	 */
	Vector npcQuests = new Vector();

	/**
	 * True while the NPC option menu is open; paintFrame also closes it once the player leaves the
	 * NPC's range.
	 */
	private static boolean inDialog = false;

	/**
	 * dialogId records the id buildOptionList was called with; dialogCursor is the highlighted
	 * menu row.
	 */
	public static int dialogId = 0;
	public static int dialogCursor = 0;
	byte dialogTextOffset = 0;
	/**
	 * Rows 0 to 5 are NPC menus with a quest entry and rows 6 to 11 the same menus without it; the
	 * row read is dialogTextOffset + dialogGroup. A row holding only an empty string shows one
	 * blank entry, and confirming it matches none of the handled prefixes and just closes the
	 * menu.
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
	/**
	 * Pixel width of the hp and mp bars on the HUD and the stats tab.
	 */
	byte statBarWidth = 70;

	/**
	 * Step of the tutorial or level script that is running; initMenuState and checkStageStart
	 * reset it to 0.
	 */
	private int scriptStep = 0;

	/**
	 * True while the level 0 tutorial runs; handleTipInput ignores input meanwhile, so the script
	 * reads the keys itself.
	 */
	private boolean tutorialRunning = false;
	/**
	 * Player or monster x saved by a script to measure how far it has moved since.
	 */
	private short checkpointX = 0;

	/**
	 * While true, updateGame ignores play input; scripts set it to hold the player during cut
	 * scenes.
	 */
	private boolean paused = false;
	/**
	 * Progress of the three-key combo in checkInputCombo, and frames left to press the next key.
	 */
	private boolean[] comboKeys = new boolean[3];

	private byte comboTimer = 0;

	/**
	 * Per-level flags indexed by levelIndex. A set flag stops updateStage's ambient spawns for
	 * that level, and every game load clears them.
	 */
	private boolean[] eventFlags = new boolean[20];

	/**
	 * True while runLevelScript should run; updateStage sets it on the reveal frame of levels 0 to
	 * 6 and 10.
	 */
	private boolean levelScriptRunning = false;
	/**
	 * Spawn pairs sent so far in step 3 of the level 3 script.
	 */
	private byte spawnPairCount = 0;
	/**
	 * Set when a revive item is used; the next updateActors pass damages every monster near the
	 * screen and clears it.
	 */
	public static boolean reviveBlast = false;
	public static int gameTicks = 0;
	/**
	 * Next spawn slot for spawnEnemyAt, walking left to right across the map and wrapping to 0.
	 */
	private byte spawnSlot = 0;
	/**
	 * While true, level 11 starts no new waves; it is set when the arena is entered from an NPC
	 * menu.
	 */
	public static boolean waveCountdownActive = false;
	/**
	 * Ids of listed quests as decimal strings, rebuilt by refreshQuestList(true) and read by the
	 * NPC, status and quest completion code.
	 */
	public static Vector questList = new Vector();
	public static boolean messageShown = false;
	/**
	 * Flash effect state: current frame, last frame to draw, and whether a flash is running.
	 */
	static int flashFrame = 0;
	static int flashDuration = 0;
	static boolean flashActive = false;
	/**
	 * Set when the player drops below the screen; handleFallRespawn counts frames before putting
	 * the player back.
	 */
	private boolean playerFell = false;
	
	/**
	 * Short self-closing tip: whether it shows, frames shown and which tipTexts entry it uses.
	 */
	public static boolean shortTipShowing = false;
	public static int shortTipTimer = 0;
	public static int shortTipIndex = 0;

	/**
	 * Texts for short tips, chosen by shortTipIndex when showTip is given no message string.
	 */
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
	 * Tip texts by tipIndex. Entries 0 to 6 are the tutorial prompts in the order
	 * runTutorialScript asks for them, 17 and 18 follow saving and deleting a slot, and a tip
	 * shown with a message string draws that string instead of its entry.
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

	/**
	 * Same 22-entry layout as keyHelpTexts, so one index names the same prompt in each of the
	 * three variants.
	 */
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

    /**
     * Script lines per level: the row is world.levelIndex and the column is scriptLine, and
     * startScriptDialog chooses the first and last column shown. The speaker name at the start of
     * a line picks the portrait in paintFaceIcon.
     */
    private String[][] levelTexts = new String[][] { new String[] {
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

    /**
     * Area name drawn at the NPC marker, indexed by dialogGroup 0 to 6.
     */
    public static String[] areaNames = {
            "",
            "",
            "阿鲁佩洛",
            "碧丝卡",
            "",
            "埃德沙",
            "传送", };

    /**
     * Corner, edge and side images for drawPanel; while they are null drawPanel draws only its
     * buttons.
     */
    private Image[] rimImages = null;

    /**
     * Exit records per level, five shorts each: target level, player tile x and y, camera x and y.
     * For example row 0 record 0 is {1, 3, 10, 0, 20}, so leaving level 0 at the right puts the
     * player on tile (3, 10) of level 1 with the camera at (0, 20), and the -1 at entry 5 closes
     * its left exit.
     */
    private short[][] levelExits = new short[][] {
            { 1, 3, 10, 0, 20, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0 },

            { 2, 3, 12, 0, 20, 0, -1, 15, -1, 20 },

            { 3, 3, 10, 0, 20, 1, -1, 13, -1, 20 },

            { 4, 3, 12, 0, 20, 2, -1, 11, -1, 20 },

            { 7, 3, 10, 0, 20, 3, -1, 12, -1, 20 },

            { 6, 3, 17, 0, 20, 4, -1, 11, -1, 20 },

            { 7, 3, 10, 150, 20, 5, -1, 10, -1, 20 },

            { 8, 3, 14, 0, 10, 9, 3, 14, 0, 10, 10, 3, 14, 0, 10, 12, 3, 10, 0, 10, 13, 3, 10, 0, 10, 14, 3, 10, 0, 10,
                    11, 10, 6, 0, 0, 5, 3, 17, 0, 20, 7, 29, 5, 400, 20 },
            { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 }, { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 },
            { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 },

            { 7, 4, 10, 0, 60, 7, 29, 5, 400, 20 }, { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 },

            { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 }, { 7, 4, 10, 0, 256, 7, 29, 5, 400, 20 },

    };

    /**
     * Rows of four-number groups whose values fall inside the 240 by 320 screen.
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

    /**
     * Indexed by quest number. 1 means offered, 2 accepted, 3 completed and awaiting submission,
     * 5 reward paid.
     */
    public static byte[] questStates = new byte[GameScriptData.questCount];

    // Scroll offset for dialog text that does not fit the box
    static int textScrollOffset = 0;

    /**
     * Nothing resumes here; play restarts only when the suspended screen in paint sees a fire
     * press.
     */
    @Override
    protected void showNotify() {
    }

    /**
     * Stops the music and flags the canvas as suspended whenever it is hidden.
     */
    @Override
    protected void hideNotify() {
        Draw.stopSound(Draw.currentTrack);
        suspended = true;
    }

    /**
     * Fixes the screen size and the actor bounds first, then starts the loop, loads the logo
     * images and sheets, and last opens the sound prompt with the title load mode set.
     */
    public GameCanvas(WMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        game.engine.core.Actor.setBounds(0, 0, screenWidth, screenHeight);
        startThread();
        loadImages();
        // loadMode is set before changeState, which runs last.
        loadMode = STATE_TITLE;
        changeState(stateSound);
    }

    /**
     * Chooses music for a state. In play the track follows level bands: levels 0 to 3 track 1, 4
     * track 2, 5 and 6 track 3, 7 track 4, 8 to 10 track 5, 11 track 6 and 12 to 14 track 7, and
     * other levels start nothing. The play case reads world, so world must exist before play is
     * entered.
     */
    public static void playStateTrack(byte state) {

        switch (state) {
            case stateLogo:
                Draw.playTrack((byte) 9, false);

                break;
            case stateMainMenu:
                Draw.playTrack((byte) 0, true);
                break;
            case statePlay:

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
            case statePause:
            case stateIntro:
                Draw.playTrack((byte) 8, true);
                break;
            default:
                // States without a case restart the current track when one is set, -1 meaning
                // none.
                if (Draw.currentTrack != -1)
                    Draw.restartTrack(Draw.currentTrack);
                break;
        }

    }

    /**
     * Each call creates and starts a new thread running run; the constructor calls it once.
     */
    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Loads the dialog and main sheets, then the twelve logo and menu images; entry 11 is the menu
     * backdrop shrunk to 220 by 120 with scaleImage. An IOException stops at the failing image, so
     * it and the entries after it stay null.
     */
    public void loadImages() {
        loadDialogSheet(resourceLoader);
        loadMainSheet(resourceLoader);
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
            backgroundImages[11] = scaleImage(Image.createImage("/menu/menuBack.png"), 220, 120);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void paint(Graphics g) {
        // Each paint call's Graphics is kept in a static for the drawing methods. The font and its
        // metrics are measured only once.
        graphics = g;
        if (font != null) {
            graphics.setFont(font);
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
            charWidth = (short) font.charWidth('人');
            lineHeight = (short) font.getHeight();
        }
        // While suspended the state switch below is skipped, so no update or input handler runs
        // until fire resumes play and restarts its music.
        if (suspended) {
            if (GameCanvas.consumeKey(keyFire)) {
                suspended = false;
                playStateTrack(currentState);
            }
            Draw.fillArea(0x000000, -1, 0, 0, screenWidth, screenHeight, graphics);
            graphics.setColor(0xffffff);
            graphics.drawString("按5键继续", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            // A reveal in progress must still reach frame 12, or keys stay blocked.
            Draw.drawOverlay(graphics);
            return;
        }

        // Each state draws and then polls its own input inside this paint call, so input is read
        // once per repaint.
        switch (currentState) {
            case stateLogo:
                drawSplash();
                break;
            case stateSound:
                drawSoundPrompt();
                handleSoundPrompt();
                break;
            case stateMainMenu:
                // Order matters here: the slot dialog and tip draw over the menu, and only one
                // input handler runs, with a waiting tip first, then the slot dialog, then the
                // menu itself.
                redrawFrame();
                if (slotDialogOpen)
                    drawSlotDialog(saveAllowed);
                if (shortTipShowing || awaitingInput)
                    drawTip();
                if (awaitingInput)
                    handleTipInput();
                else if (slotDialogOpen)
                    handleSlotDialogInput(saveAllowed);
                else
                    handleMenuSelect();
                break;
            case stateHelp:
                drawHelpPage();
                handleHelpInput();
                break;
            case stateAbout:
                drawCredits();
                handleAboutInput();
                break;
            case stateConnect:
                drawConnectPrompt();
                handleConnectKeys();
                break;
            case statePlay:
                // update runs before paintFrame, so this frame draws the state that update just
                // produced.
                update();
                updateLayout(50, 180);
                paintFrame();
                break;
            case stateQuitConfirm:
                drawQuitConfirm();
                handleQuitConfirmKeys();
                break;
            case stateExitConfirm:
                drawExitDialog();
                handleExitDialogKeys();
                break;
            case stateEnding:
                drawEndingPage();
                handleBackKey();
                break;
            case stateLoading:
                // Each repaint while Draw.ready is false runs one load step; tick sets Draw.ready
                // once loadPercent reaches 100, which stops the steps.
                if (!Draw.ready) {
                    drawProgressBar();
                    tick();
                }
                break;
            case statePause:
                drawPauseMenu();
                handlePauseMenuKeys();
                break;
            case stateIntro:
                drawIntroScene();
                handleStoryInput();
                break;
            case stateStatus:
                drawStatusScreen();
                // The status screen uses the same tip overlay and input priority as the main menu.
                updateLayout(50, 180);
                if (shortTipShowing || awaitingInput)
                    drawTip();
                if (awaitingInput)
                    handleTipInput();
                else
                    handleStatusInput();
                break;
        }
        // This runs for every state, including states the switch does not list.
        Draw.drawOverlay(graphics);
    }

    @Override
    public void run() {
        // Each pass refreshes the input gate, advances animFrame, requests a repaint and sleeps
        // the rest of frameLimit. A pass that took 30 ms sleeps 50 ms, and one that took 90 ms
        // does not sleep at all.
        while (running) {
            long startTime = System.currentTimeMillis();
            // inputEnabled is updated only while Draw.ready is true. It becomes true once
            // Draw.frameIndex reaches 12.
            if (Draw.ready) {
                if (Draw.frameIndex >= 12) {
                    setInputEnabled(true);
                } else {
                    setInputEnabled(false);
                }
            }
            // The incremented value is assigned back, so animFrame counts up to 10000 and then
            // restarts at 0.
            animFrame = animFrame < 10000 ? ++animFrame : 0;
            this.repaint();
            long elapse = System.currentTimeMillis() - startTime;
            try {
                if (elapse < frameLimit) {
                    Thread.sleep(frameLimit - elapse);
                }
            } catch (Exception e) {
            }
        }
        // Reached only after running has turned false.
        midlet.exitApp();
    }

    /**
     * Enabling only sets the flag; disabling also drops any pending key, so a key held while input
     * goes off is not acted on later.
     */
    public static void setInputEnabled(boolean enabled) {
        if (enabled) {
            inputEnabled = enabled;
        } else {
            inputEnabled = enabled;
            // Turning inputEnabled off also resets the stored key to keyNone.
            pendingKeyCode = keyNone;
        }
    }

    /**
     * Turns a raw key code into the stored pending key. For example KEY_NUM5 or the raw code -5
     * becomes keyFire, while the digit 1 is stored as its own character code, which is why
     * handlers test '1' and '3' directly.
     */
    private void handleKeyCode(int keyCode) {
        // the two soft keys are mapped to their own codes
        if (keyCode == -21)
            keyCode = keySoftLeft;
        else if(keyCode == -22)
            keyCode = keySoftRight;

        int gameAction = getGameAction(keyCode);
        // getGameAction is the override below. On a logical key that key is stored, otherwise the
        // remapped raw code is stored.
        if (gameAction == keyUp || gameAction == keyLeft || gameAction == keyRight || gameAction == keyDown || gameAction == keyFire)
            pendingKeyCode = gameAction;
        else
            pendingKeyCode = keyCode;
        // rawKeyCode keeps the code before the game action mapping.
        rawKeyCode = keyCode;
    }

    /**
     * Overrides Canvas.getGameAction. The arrow codes -1 to -5 and the digit keys '2', '8', '4',
     * '6', '5' map to the same logical key, so the keypad and the d-pad
     * act alike. Any other code is returned unchanged.
     */
    public int getGameAction(int keyCode) {
        int gameAction = 0;
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                gameAction = keyUp;
                break;
            case -2:
            case KEY_NUM8:
                gameAction = keyDown;
                break;
            case -3:
            case KEY_NUM4:
                gameAction = keyLeft;
                break;
            case -4:
            case KEY_NUM6:
                gameAction = keyRight;
                break;
            case -5:
            case KEY_NUM5:
                gameAction = keyFire;
                break;
            default:
                gameAction = keyCode;
        }
        return gameAction;
    }

	/**
	 * Only the latest press is kept: a second key pressed before the next frame replaces the
	 * first.
	 */
	protected void keyPressed(int pressedKeyCode) {
		// Input is handled only while inputEnabled is true. Once it is false, every key and pointer
		// event is dropped.
		if (!inputEnabled) {
			return;
		}
		handleKeyCode(pressedKeyCode);
	}

	/**
	 * Any release clears the pending key, even the release of a different key from the one
	 * pending.
	 */
	protected void keyReleased(int releasedKeyCode) {
		if (!inputEnabled) {
			return;
		}
		pendingKeyCode = keyNone;
		rawKeyCode = keyNone;
	}

	/**
	 * Repeats change nothing; a held key stays pending until it is released or consumed.
	 */
	protected void keyRepeated(int pressedKeyCode) {
		if (!inputEnabled) {
			return;
		}
	}

	/**
	 * Pointer presses store no key, so touch input alone does not reach the handlers.
	 */
	protected void pointerPressed(int pressedX, int pressedY) {
		if (!inputEnabled) {
			return;
		}
	}

	/**
	 * A pointer release clears the pending key in the same way as a key release.
	 */
	protected void pointerReleased(int releasedX, int releasedY) {
		if (!inputEnabled) {
			return;
		}
		pendingKeyCode = keyNone;
		rawKeyCode = keyNone;
	}

	protected void pointerDragged(int dragX, int dragY) {
	}

	/**
	 * Logo animation: three slots beside a centred logo cycle through images 3 to 5 and then
	 * settle. For example on frame 16 the left slot is 16 % 3 + 3 = 4, so the middle shows 5 and
	 * the right wraps to 3. After frame 55 the loading screen opens and the counter resets.
	 */
	private void drawSplash() {
		splashFrame++;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// clipRect intersects with the current clip rather than replacing it.
		graphics.clipRect(0, 0, screenWidth + 1, screenHeight + 1);
		graphics.drawImage(backgroundImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		int leftImage = 6;
		int middleImage = 1;
		int rightImage = 2;
		if (splashFrame > 10) {
			leftImage = splashFrame % 3 + 3;
		}
		if (splashFrame > 13) {
			if (leftImage == 5) {
				middleImage = 3;
			} else {
				middleImage = leftImage + 1;
			}
		}
		if (splashFrame > 15) {
			if (middleImage == 5) {
				rightImage = 3;
			} else {
				rightImage = middleImage + 1;
			}
		}
		// The slots then settle one by one on images 6, 7 and 8, at frames 33, 41 and 46. This
		// needs at least nine background images, and drawSoundPrompt needs twelve.
		if (splashFrame > 32) {
			middleImage = 6;
		}
		if (splashFrame > 40) {
			leftImage = 7;
		}
		if (splashFrame > 45) {
			rightImage = 8;
		}
		if (splashFrame > 55) {

			changeState(stateLoading);
			splashFrame = 0;

		}
		graphics.drawImage(backgroundImages[leftImage], (screenWidth >> 1) - 53, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		graphics.drawImage(backgroundImages[middleImage], (screenWidth >> 1) - 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		graphics.drawImage(backgroundImages[rightImage], (screenWidth >> 1) + 51, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * The first call loads two splash images; later calls show image 0 for frames 1 to 9 and image
	 * 1 for frames 10 to 19, and at frame 20 the images are dropped and loading starts.
	 */
	private void drawIntroFrames() {
		if (iconImages != null) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (++introFrame < 10) {
				graphics.drawImage(iconImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}else if (introFrame < 20) {
				graphics.drawImage(iconImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

			}else if(introFrame<30){
				iconImages =null;

				changeState(stateLoading);
			}
		} else {
			iconImages = new Image[2];
			try {
				iconImages[0] = Image.createImage("/SP.png");
				iconImages[1] = Image.createImage("/CP.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws the sound prompt over a black screen: backdrop, title, logo image 6 at the centre and
	 * the prompt image at the bottom.
	 */
	private void drawSoundPrompt() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Later images draw over earlier ones.
		graphics.drawImage(backgroundImages[11], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
		graphics.drawImage(backgroundImages[10], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
		graphics.drawImage(backgroundImages[6], screenWidth >> 1, (screenHeight >> 1) + 5, Graphics.HCENTER | Graphics.TOP);
		graphics.drawImage(backgroundImages[9], screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
	}

	private void handleSoundPrompt() {
		// keySoftLeft turns sound on and keySoftRight turns it off; either one leaves for state 0.
		if (consumeKey(keySoftLeft)) {
			Draw.soundOn = true;
			changeState(stateLogo);
		} else if (consumeKey(keySoftRight)) {
			Draw.soundOn = false;
			changeState(stateLogo);
		}

	}

	/**
	 * Draws the main menu by phase. Phase 0 reveals the pieces over ticks 3 to 11, then slides
	 * them off in 80-pixel steps; from offset 0 it takes four frames to reach -320, which ends the
	 * phase. Phase 1 slides the wooden panel back in from -320, and phase 2 draws the panel, both
	 * arrows and the label for mainMenuIndex.
	 */
	private void drawMainMenu() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(mainMenuImages[0], 0, 0, 0);

		int middleX = screenWidth >> 1;
		int middleY = (screenHeight >> 1) - 0;

		switch (menuPhase) {
		case 0:
			if (menuSlideOffset > -screenHeight) {
				menuAnimTick = (byte) (animating ? menuAnimTick + 1 : 20);
				// The offset stays 0 while pieces appear; afterwards it drops 80 per frame, and
				// the heads move up with it while the title, which subtracts it, moves down.
				menuSlideOffset = (short) (animating ? 0 : menuSlideOffset - 80);

				if (menuAnimTick > 30 && animating) {
					animating = false;

				}

				if (menuAnimTick > 10) {
					graphics.drawImage(mainMenuImages[5], middleX - 50, middleY - 100 + menuSlideOffset, Graphics.LEFT | Graphics.TOP);
					if (pendingKeyCode != keyNone) {
						animating = false;

					}
				}

				if (menuAnimTick > 8) {
					graphics.drawImage(mainMenuImages[4], middleX + 10, middleY - 30 + menuSlideOffset, Graphics.HCENTER | Graphics.TOP);
				}
				if (menuAnimTick > 4) {
					graphics.drawImage(mainMenuImages[2], middleX - 115, middleY - 40 + menuSlideOffset, Graphics.LEFT | Graphics.TOP);
				}
				if (menuAnimTick > 6) {
					graphics.drawImage(mainMenuImages[3], middleX + 115, middleY - 60 + menuSlideOffset, Graphics.RIGHT | Graphics.TOP);
				}
				if (menuAnimTick > 2) {

					graphics.drawImage(mainMenuImages[1], middleX, middleY + 30 - menuSlideOffset, Graphics.HCENTER | Graphics.TOP);
				}

			} else {
				menuAnimTick = 0;
				menuPhase = 1;

			}

			break;

			case 1:
			if (menuSlideOffset <0) {
				menuSlideOffset += 80;
			}else{
				menuSlideOffset=0;
				menuPhase=2;
			}

			graphics.drawImage(mainMenuImages[6], 50, 180 + menuSlideOffset, Graphics.LEFT | Graphics.TOP);
			break;

		case 2:
			int	baseX	= 50;
			int	baseY	= 180;
			graphics.drawImage(mainMenuImages[6], baseX, baseY + menuSlideOffset, Graphics.LEFT | Graphics.TOP);
			// A pressed arrow uses the second half of the arrow image and sits 2 pixels further
			// out from the panel.
			byte leftPressed = pendingKeyCode == keyLeft ? (byte) 1 : 0;
			byte rightPressed = pendingKeyCode == keyRight ? (byte) 1 : 0;

			// The left arrow ends 10 pixels left of the panel.
			graphics.drawRegion(mainMenuImages[7],
								(mainMenuImages[7].getWidth() >> 1) * leftPressed, 
								0, 
								mainMenuImages[7].getWidth() >> 1, 
								mainMenuImages[7].getHeight(), 
								0, 
								(baseX - 10) - (leftPressed << 1), 
								baseY + 30, 
								Graphics.RIGHT | Graphics.TOP);
			// Transform 2 mirrors the same arrow to point right, starting 10 pixels right of the
			// panel.
			graphics.drawRegion(mainMenuImages[7], 
								(mainMenuImages[7].getWidth() >> 1) * rightPressed, 
								0, 
								mainMenuImages[7].getWidth() >> 1, 
								mainMenuImages[7].getHeight(), 
								2,
								baseX + mainMenuImages[6].getWidth() + 10 + (rightPressed << 1) ,
								baseY + 30, 
								Graphics.LEFT | Graphics.TOP);
			
								int	labelWidth	= mainMenuImages[8].getWidth();
			// The label strip holds eight rows. Rows 0 to 6 match mainMenuIndex, and row 7 replaces
			// row 3 while sound is on.
			int	labelHeight	= mainMenuImages[8].getHeight() >> 3;

			if (mainMenuIndex == 3 && Draw.soundOn) {
				graphics.drawRegion(mainMenuImages[8], 0, 7 * labelHeight, labelWidth, labelHeight, 0, baseX + 10, baseY + 15, Graphics.LEFT | Graphics.TOP);
			} else {
				graphics.drawRegion(mainMenuImages[8], 0, mainMenuIndex * labelHeight, labelWidth, labelHeight, 0, baseX + 10, baseY + 15, Graphics.LEFT | Graphics.TOP);
			}
			if (menuAnimTick != 1) {
				// Phase 2 keeps menuAnimTick at 1, the value handleMenuSelect waits for.
				menuAnimTick = 1;
			}
			break;

		default:
			break;
		}

	}

	/**
	 * The menu also spawns and moves up to five particles, so screens drawn over it keep the
	 * particles alive.
	 */
	private void drawMainMenuScene() {
		drawMainMenu();
		spawnProjectile((byte) 5);
		updateProjectiles();
	}

	/**
	 * Only the main menu state calls this; it draws the menu together with its particles.
	 */
	private void redrawFrame() {
		drawMainMenuScene();
	}

	/**
	 * Clears the quest 5 counter, the level 14 variant and the story phase before a new game.
	 */
	private void resetSelectionState() {
		barbarianKills = 0;
		difficultyIndex = 0;
		storyPhase = 0;
	}

	/**
	 * Left and right wrap between entries 0 and 6, and fire acts on the entry. Entry 0 starts a
	 * new game load, entry 1 opens the slot dialog in load-only mode, entry 3 toggles sound and
	 * replays the current track, and the other entries open screens that return here.
	 */
	private void handleMenuSelect() {
		// the menu only reacts once it has finished sliding in
		if (menuPhase != 2 | menuAnimTick != 1) {
			return;
		}
		int lastIndex = 6;
		if (consumeKey(keyLeft)) {
			mainMenuIndex = mainMenuIndex <= 0 ? (byte) lastIndex : (byte) (mainMenuIndex - 1);
			if (mainMenuIndex == 2) {
			}
		} else if (consumeKey(keyRight)) {
			mainMenuIndex = mainMenuIndex >= lastIndex ? (byte) 0 : (byte) (mainMenuIndex + 1);
			if (mainMenuIndex == 2) {

			}

		} else if (consumeKey(keyFire)) {
			switch (mainMenuIndex) {
			case 0:
				resetSelectionState();
				setStateAndEnter((byte) -1, STATE_NEW_GAME);
				break;
			case 1:
				openSlotDialog(false);
				break;
			case 2:
				// returnState 20 lets the follow-up screens draw the menu behind them and return
				// to it through changeState(returnState) on back.
				returnState = stateMainMenu;
				changeState(stateConnect);
				break;
			case 3:
				Draw.soundOn = !Draw.soundOn;
				Draw.playTrack(Draw.currentTrack, true);
				break;
			case 4:
				helpPage = 0;
				returnState = stateMainMenu;
				changeState(stateHelp);
				break;
			case 5:
				returnState = stateMainMenu;
				changeState(stateAbout);
				break;
			case 6:
				returnState = stateMainMenu;
				changeState(stateExitConfirm);
				break;
			default:
				break;
			}

		}

	}

	/**
	 * The left soft key confirms, drawn bottom left, and the right cancels, matching
	 * handleConnectKeys.
	 */
	private void drawConnectPrompt() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		graphics.drawString("连接网络",
							screenWidth >> 1,
							screenHeight >> 1,
							Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString("并退出游戏?",
							screenWidth >> 1,
							screenHeight >> 1,
							Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("是",
							4,
							screenHeight - 4,
							Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("否",
							screenWidth - 4,
							screenHeight - 4,
							Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Stops the music and makes a platform request, then exits whether or not the request
	 * succeeded.
	 */
	private void openDownloadLink() {
		Draw.stopSound(Draw.currentTrack);
		try {
			midlet.platformRequest("   ");
		} catch (ConnectionNotFoundException cnfe) {
			cnfe.printStackTrace();
			System.out.println("连接网络失败");
		}

		midlet.exitApp();
	}

	private void handleConnectKeys() {
		if (consumeKey(keySoftLeft)) {
			openDownloadLink();
		} else if (consumeKey(keySoftRight)) {
			changeState(returnState);
		}
	}

	/**
	 * Draws one help page over a bordered panel, with the menu behind it when help came from the
	 * main menu. The page marker hides the arrow at each end, so page 1 shows only the right arrow
	 * and page 7 only the left.
	 */
	private void drawHelpPage() {

		if (returnState == stateMainMenu) {
			drawMainMenuScene();
		}
		int marginX = 20;
		int marginY = 20;
		int BgW = screenWidth - (marginX << 1);
		int BgH = screenHeight - (marginY << 1);

		drawPanel(marginX, marginY, BgW, BgH, (byte) 2);

		graphics.setColor(0);
		String str = new StringBuffer().append("<< ").append(helpPage + 1).append(" >>").toString();
		if (helpPage == 0) {
			str = new StringBuffer().append("     ").append(helpPage + 1).append(" >>").toString();
		} else if (helpPage == basicHelpTexts.length - 1) {
			str = new StringBuffer().append("<< ").append(helpPage + 1).append("     ").toString();
		}
		graphics.drawString(str, marginX + BgW / 2, marginY + (screenHeight - 80) - 6, 17 | 32);
		// With a 240 by 320 screen the text area is 140 by 200 at (50, 60), and the first line is
		// indented by 35 minus one character width.
		int textX = (screenWidth / 2 - 70), textY = (screenHeight / 2 - 100);
		graphics.setClip(textX, textY, 140, 200);
		Draw.drawWrappedText(0, basicHelpTexts[helpPage], (short) 140, (short) textX, (short) textY, (short) (70 / 2 - charWidth), graphics, font);
	}

	/**
	 * Left and right stop at the first and last page; only the right soft key leaves, back to
	 * returnState.
	 */
	private void handleHelpInput() {
		if (consumeKey(keyLeft)) {
			if (helpPage > 0) {
				helpPage--;
			}
		} else if (consumeKey(keyRight)) {
			if (helpPage < basicHelpTexts.length - 1) {
				helpPage++;
			}
		} else if (consumeKey(keySoftRight)) {
			helpPage = 0;
			changeState(returnState);
		}

	}

	/**
	 * Scrolls the credits upwards inside a clipped area of the panel, one pixel per frame.
	 */
	private void drawCredits() {

		String[] lines = { "开发商:", "示例游戏工作", "室有限公司", "", "客服电话：", "010-00000000", "",
				"客服邮箱：", "support@studio"
				, ".example", "", "版本\u53f7:1.0" };

		if (returnState == stateMainMenu) {
			drawMainMenuScene();
		}
		int margin = 20;
		int marginY = 20;
		int BgW = screenWidth - (margin << 1);
		int BgH = screenHeight - (marginY << 1);

		drawPanel(margin, marginY, BgW, BgH, (byte) 2);

		int textHeight = lines.length * lineHeight;
		// Adds the extra lines the last entry needs when it wraps: its length divided by how many
		// characters fit across the panel.
		textHeight += lines[lines.length - 1].length() / (BgW / charWidth) * lineHeight;
		// With a 240 by 320 screen the clip is 136 by 192 at (52, 64).
		int BgX = margin + 8 + 24;
		int BgY = marginY + 12 + 32;
		int clipWidth = BgW - 64;
		int clipHeight = BgH - 88;
		graphics.setClip(BgX, BgY, clipWidth, clipHeight);
		// The text starts just below the clip and climbs 1 pixel per frame. With 12 lines of 16
		// pixels and a 192-pixel clip, it wraps to 0 once the scroll passes 192 + 192 = 384.
		if (creditsScroll > textHeight + clipHeight) {
			creditsScroll = 0;
		} else {
			creditsScroll++;
		}
		// Each line starts clipHeight below its resting place, so the text enters at the bottom
		// edge and rises by creditsScroll.
		for (int i = 0; i < lines.length; i++) {
			Draw.drawWrappedText(0, lines[i], (short) clipWidth, (short) BgX, (short) (BgY + i * lineHeight - creditsScroll + clipHeight), (short) 0,
					graphics, font);
		}
	}

	private void handleAboutInput() {
		if (consumeKey(keySoftRight)) {
			creditsScroll = 0;

			changeState(returnState);
		}
	}

	/**
	 * Loads both story pictures; startNewGame calls it during the new-game load so the intro
	 * scenes find them ready.
	 */
	private void loadStoryImages() {
	try {
		storyImage1 = Image.createImage("/menu/story1.png");
		storyImage2 = Image.createImage("/menu/story2.png");
	} catch (IOException e) {
		e.printStackTrace();
	}
	}

	/**
	 * Drops the story pictures and restarts the reveal, so run keeps input off until
	 * Draw.frameIndex reaches 12 again.
	 */
	private void resetStory() {
		Draw.ready = true;
		Draw.frameIndex = 0;
		storyImage1 = null;
		storyImage2 = null;
		storyScroll = 0;
		
		sceneState = 0;
	}

	/**
	 * Draws one intro scene: scene 0 puts the picture at the top left with a text column beside
	 * it, scene 1 puts it at the top centre with a 200-pixel column below. Once the scroll passes
	 * the limit plus 100, scene 0 moves to scene 1 and scene 1 enters play.
	 */
	private void drawIntroScene() {
		Draw.fillArea(0, 0xFFFFFF, 0, 0, screenWidth, screenHeight, graphics);
		final String[] str = { "西元时代，人类与怪兽和平相处了400余年，突然有一天怪兽们变的狂暴起来，原因是一个邪恶巫师控制了它们。就这样人与怪兽的战争开始了，一些体质比较好的人组成了猎杀怪物的组织、这些人被称为怪兽猎人，他们的使命是消灭邪恶力量让世界恢复和平。但现实是怪兽的数量超过了人类，只有消灭它们的首领才能避免更大的灾难",
				"我叫雷特福克斯，是最强的怪兽猎人，我得到消息，奥力埃塔村遭到熊怪袭击，熊怪的首领考拉—饼干把村民抓起来当成人质，我的任务就是打败它，解救人质。" };

		final int margin = 10;
		final int margin2 = 20;
		int x = 0, y = 0, w = 0, h = 0;
		// storyImage1 and storyImage2 must already be loaded by loadStoryImages.
		if (sceneState == 0) {
				storyScrollLimit = 1000;
				y = margin2;
				x = margin;
				graphics.drawImage(storyImage1, x, y, 0);
				x = margin * 2 + storyImage1.getWidth();
				w = screenWidth - (margin * 3 + storyImage1.getWidth());
				h = screenHeight - y - lineHeight - 2;

				// The scroll is capped at storyScrollLimit, so the extra 100 acts as a hold on the final
				// position. At 2 per frame, scene 0 lasts 550 frames and scene 1 lasts 175.
				if (storyScroll >=  storyScrollLimit + 100) {
					storyScroll = 0;
					sceneState = 1;
				}
		} else if (sceneState == 1) {
				storyScrollLimit = 250;
				y = margin;
				graphics.drawImage(storyImage2, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
				w = 200;
				x = (screenWidth - w) / 2;
				y = margin * 2 + storyImage2.getHeight();
				h = screenHeight - (margin * 2 + storyImage2.getHeight()) - lineHeight;

				if (storyScroll >=  storyScrollLimit + 100) {
				resetStory();
				// The same target as the skip path in handleStoryInput.
				changeState(statePlay);
				return;
			}
		}
		graphics.setClip(x, y, w, h);
		// The text's top starts 10 pixels above the bottom edge and rises with storyScroll, capped
		// at 1000 or 250 pixels.
		final int textRise = storyScroll < storyScrollLimit ? storyScroll : storyScrollLimit;
		Draw.drawWrappedText(0xffffff, str[sceneState], (short) (w - 4), (short) (x + 2), (short) (screenHeight - 10 - textRise), (short) (2 * charWidth), graphics, font);

		graphics.setClip(0, screenHeight - lineHeight - 1, screenWidth, lineHeight);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("按5键跳过", screenWidth / 2, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * The scroll always gains 2 per frame; holding up takes 1 back (net 1) and holding down adds 2
	 * more (net 4). Fire or either soft key skips to the next scene or into play.
	 */
	private void handleStoryInput() {
		
		storyScroll += 2;
		if (isKeyPressed(keyUp)) {
			storyScroll -= 1;
		} else if (isKeyPressed(keyDown)) {
			storyScroll += 2;
		} else if (consumeKey(keyFire) | consumeKey(keySoftRight) | consumeKey(keySoftLeft)) {

			// The non-short-circuit | runs all three checks, but only the one matching the single
			// pending key clears it.
			if (sceneState == 0) {
				sceneState = 1;
				storyScroll = 0;
			} else if (sceneState == 1) {
				resetStory();
				changeState(statePlay);
			}
		}
	}

	/**
	 * Draws a play frame bottom to top: map, actors, NPC marker, player, foreground, HUD, sparks
	 * and effects, then the open panels and script text, the guide arrow, and the flash last so it
	 * covers everything.
	 */
	private void paintFrame() {		
		world.render(graphics);		
		paintSprites(graphics);
		
		// dialogGroup indexes npcInRange (length 10), so it must stay below 10; -1 switches
		// the check off. When the flag is off, inDialog is cleared, so drawDialogText below is
		// skipped.
		if (dialogGroup>-1&&npcInRange[dialogGroup]) {
			drawNpcMarker();
		}else if(inDialog){
			inDialog=false;
		}

		player.paint(graphics, 0);

		world.renderForeground(graphics);
		drawHud();
		paintEffects(graphics);

	paintOverlays(graphics);

	if(repairPromptOpen){
		drawRepairPrompt();
	}
	if(slotDialogOpen){
		drawSlotDialog(saveAllowed);
	}

	if(teleportMenuOpen){
		drawTeleportMenu();
	}
	if(inDialog){	
		drawDialogText();
	}

    if(taskPanelOpen){
    	drawTaskState();
    }
    if(shortTipShowing||awaitingInput){
    	drawTip();
    }
    	
    	if(inputLocked){
			 // world.levelIndex and scriptLine must both index a text in levelTexts.
			 paintTextBox(levelTexts[world.levelIndex][scriptLine]);
		  }	
	paintArrow(arrowSide);
	drawFlash();
		
	}

	/**
	 * Takes a position but draws nothing; the play and status screens call it each frame.
	 */
	private void updateLayout(int w, int h) {
	}

	/**
	 * Loads the eight on-screen key images and gives them a fresh set of button flags.
	 */
	private void loadKeymapImages() {
		try {
			keymapImages = new Image[8];
			keymapImages[0] = Image.createImage("/keymap/keyup.png");
			keymapImages[1] = Image.createImage("/keymap/keydown.png");
			keymapImages[2] = Image.createImage("/keymap/keyleft.png");
			keymapImages[3] = Image.createImage("/keymap/keyright.png");
			keymapImages[4] = Image.createImage("/keymap/keyfire.png");
			keymapImages[5] = Image.createImage("/keymap/keyleftup.png");
			keymapImages[6] = Image.createImage("/keymap/keyrightup.png");
			keymapImages[7] = Image.createImage("/keymap/keykill.png");
			buttonStates = new boolean[8];
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	private void releaseKeymapImages() {
		keymapImages = null;
		buttonStates = null;
	}

    /**
     * Lays out the key map images with coordinates reaching 640 by 360; in play it adds four extra
     * images, elsewhere a single one at the top right.
     */
    private void drawKeymap(Graphics graphics) {
        if (keymapOverlay != null) {
            graphics.setClip(0, 0, 640, 360);
            graphics.drawImage(keymapOverlay[0], 80 - keymapOverlay[0].getWidth() / 2, 140 - keymapOverlay[0].getHeight() / 2, 0);
            if (currentState == statePlay) {
                graphics.drawImage(keymapOverlay[1], 560 - keymapOverlay[1].getWidth() / 2, 60, 0);
                graphics.drawImage(keymapOverlay[2], 560 - keymapOverlay[2].getWidth() / 2, 170, 0);
                graphics.drawImage(keymapOverlay[7], 40 - keymapOverlay[7].getWidth() / 2, 10, 0);
                graphics.drawImage(keymapOverlay[8], 120 - keymapOverlay[8].getWidth() / 2, 10, 0);
            } else {
                graphics.drawImage(keymapOverlay[5], 560 - keymapOverlay[5].getWidth() / 2, 60, 0);
            }
            graphics.drawImage(keymapOverlay[3], 80 - keymapOverlay[3].getWidth() / 2, 340 - keymapOverlay[3].getHeight(), 0);
            graphics.drawImage(keymapOverlay[4], 560 - keymapOverlay[4].getWidth() / 2, 340 - keymapOverlay[4].getHeight(), 0);
            // Image 6 is drawn four times, with Sprite transforms 2, 7, 0 and 5. Anchor 0 counts as
            // TOP|LEFT.
            graphics.drawRegion(keymapOverlay[6], 0, 0, keymapOverlay[6].getWidth(), keymapOverlay[6].getHeight(), 2, 200, 20, Graphics.RIGHT | Graphics.TOP);
            graphics.drawRegion(keymapOverlay[6], 0, 0, keymapOverlay[6].getWidth(), keymapOverlay[6].getHeight(), 7, 160, -20, 0);
            graphics.drawImage(keymapOverlay[6], 440, 20, 0);
            graphics.drawRegion(keymapOverlay[6], 0, 0, keymapOverlay[6].getWidth(), keymapOverlay[6].getHeight(), 5, 160, 340, 0);
        } else {
            // images are loaded on the first call and drawn from the next one on
            try {
                keymapOverlay = new Image[9];
                keymapOverlay[0] = Image.createImage("/keymap/000.png");
                keymapOverlay[1] = Image.createImage("/keymap/001.png");
                keymapOverlay[2] = Image.createImage("/keymap/002.png");
                keymapOverlay[3] = Image.createImage("/keymap/003.png");
                keymapOverlay[4] = Image.createImage("/keymap/004.png");
                keymapOverlay[5] = Image.createImage("/keymap/005.png");
                keymapOverlay[6] = Image.createImage("/keymap/006.png");
                keymapOverlay[7] = Image.createImage("/keymap/007.png");
                keymapOverlay[8] = Image.createImage("/keymap/008.png");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * One input owner per frame, by priority: script text, then a waiting tip, the task panel, the
     * NPC menu, the teleport menu, the slot dialog, the repair prompt, and last normal play.
     * Actors, effects, scripts, camera and exits then update whichever panel took the input.
     */
    private void update() {
        if (inputLocked) {
            advanceText();
        } else if (awaitingInput) {
            handleTipInput();
        } else if (taskPanelOpen) {
            updateTaskState();
        } else if (inDialog) {
            handleNpcMenuInput();
        } else if (teleportMenuOpen) {
            handleTeleportMenuInput();
        } else if (slotDialogOpen) {
            handleSlotDialogInput(saveAllowed);
        } else if (repairPromptOpen) {
            repairWeapon();
        } else {
            updateGame();
        }
        updateActors();
        updateEffects();
        checkStageStart();
        updateStage();
        scrollToTarget();
        checkAutoEnter();
        // From level 7 on, every listed quest is checked for completion each frame.
        if (world.levelIndex >= 7) {
            for (int idx = 0; idx < questList.size(); idx++) {
                completeTask(Integer.parseInt((String) questList.elementAt(idx)));
            }
        }
    }

    // Finished effects (kind 10) leave effectList.
    private void updateEffects() {
        for (int i = effectList.size() - 1; i >= 0; i--) {
            if (((Effect) effectList.elementAt(i)).kind == 10) {
                effectList.removeElementAt(i);
            }
        }
    }

    /**
     * Draws the level badge and number at positions given relative to the bottom right corner; the
     * status screen passes (0, -6).
     */
    private void drawLevelBadge(int x, int y) {
        iconSheet.draw(x + screenWidth + 12, y + screenHeight, 10, 0, 0, graphics);
        Draw.drawNumber(x + screenWidth - 10, y + screenHeight - 20 - 8, 6, player.level, iconSheet, 14, true, graphics);
    }

    /**
     * Shows current exp and the exp needed for the next level, 15 pixels apart.
     */
    private void drawExp(int x, int y) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Draw.drawNumber(x, y, 5, player.getExp(), iconSheet, 25, true, graphics);
        Draw.drawNumber(x + 15, y, 5, player.nextLevelExp, iconSheet, 25, false, graphics);
    }

    /**
     * Draws the status screen over a gradient: tab 0 stats, tab 1 bag, tab 2 quests, then the
     * level badge and return button on every tab.
     */
    private void drawStatusScreen() {
        Draw.fillGradient(4822961, 541824, 3308464, 0, 0, screenWidth, screenHeight, graphics);
        switch (statusTab) {
            case 0:
                {
                    Draw.drawPanel(3308464, 3308464, 128, 80, 96, 170, graphics);
                    iconSheet.draw(screenWidth >> 1, screenHeight >> 1, 6, 0, 0, graphics);
                    int x = 70;
                    int y = 50;
                    Draw.drawNumber(x - 6, y - 1, 5, player.hp, iconSheet, 14, true, graphics);
                    Draw.drawNumber(x + 10, y - 1, 5, player.maxHp, iconSheet, 14, false, graphics);
                    Draw.drawNumber(x + 130, y + 7, 5, player.mp, iconSheet, 14, true, graphics);
                    Draw.drawNumber(x + 130 + 15, y + 7, 5, player.maxMp, iconSheet, 14, false, graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawHpBarEmpty(x - 30, y + 8, statBarWidth);
                    drawMpBarEmpty(x + 77, y + 7, statBarWidth);
                    int statX = 190;
                    int statY = 90;
                    int statGap = 26;
                    Draw.drawNumber(statX, statY, 5, player.attack, iconSheet, 14, true, graphics);
                    Draw.drawNumber(statX, statY + statGap, 5, player.defense, iconSheet, 14, true, graphics);
                    Draw.drawNumber(statX, statY + 2 * statGap, 5, player.doubleHitThreshold, iconSheet, 14, true, graphics);
                    int attrX = 186;
                    int attrY = 168;
                    int attrGap = 22;
                    // attack is shown as a range from 4/5 to 6/5 of the base value
                    Draw.drawNumber(attrX, attrY, 5, player.baseDamage * 4 / 5, iconSheet, 25, true, graphics);
                    Draw.drawNumber(attrX + 15, attrY, 5, player.baseDamage * 6 / 5, iconSheet, 25, false, graphics);
                    Draw.drawNumber(attrX, attrY + attrGap - 1, 5, player.armor, iconSheet, 25, true, graphics);
                    Draw.drawNumber(attrX, attrY + 2 * attrGap, 5, player.hitChance, iconSheet, 25, true, graphics);
                    Draw.drawNumber(attrX, attrY + 3 * attrGap + 2, 5, player.dodgeChance, iconSheet, 25, true, graphics);
                    if (roleImage != null) {
                        int imageX = 10;
                        int imageY = 90;
                        graphics.setClip(imageX, imageY, roleImage.getWidth(), roleImage.getHeight());
                        graphics.drawImage(roleImage, imageX, imageY, 0);
                    } else {
                        try {
                            roleImage = Image.createImage("/role.png");
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    drawExp(52, 208);
                    break;
                }
            case 1:
                {
                    iconSheet.draw(screenWidth >> 1, screenHeight >> 1, 11, 0, 0, graphics);
                    int gridX = 15;
                    int gridY = 62;
                    int cellSize = 45;
                    if (bagOpen) {
                        // The cursor frame sits on the selected cell, shifted up by the scroll.
                        // For example slot 7 is column 2, row 1, so at scroll 0 it lands at (104,
                        // 106).
                        iconSheet.draw(gridX + bagCursor % bagColumns * cellSize - 1, gridY + bagCursor / bagColumns * cellSize - 1 - bagScroll * cellSize, 12, 0, 0, graphics);
                        if (bagCursor < inventory.items.size()) {
                            int textX = 10;
                            int textY = screenHeight - 115;
                            int textWidth = screenWidth - 20;
                            int textHeight = 90;
                            int indent = 10;
                            // Text no wider than half the box is indented by a quarter screen.
                            // With charWidth 12 and textWidth 220, a text of at most 9 characters
                            // (108 px) is indented.
                            if (inventory.descriptions[((Inventory.Item) inventory.items.elementAt(bagCursor)).type].length() * charWidth <= textWidth / 2) {
                                indent = screenWidth >> 2;
                            }
                            graphics.setClip(textX, textY, textWidth, textHeight);
                            Draw.drawWrappedText(0, inventory.descriptions[((Inventory.Item) inventory.items.elementAt(bagCursor)).type], (short) textWidth, (short) textX,
                                    (short) (textY + 25), (short) indent, graphics, font);
                            graphics.drawString(inventory.names[((Inventory.Item) inventory.items.elementAt(bagCursor)).type], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
                        }
                        if (itemMenuOpen) {
                            byte itemType = ((Inventory.Item) inventory.items.elementAt(bagCursor)).type;
                            // Item types below 6 get a three-row action menu and types 9, 12, 13,
                            // 14 and 16 a two-row one; frame 74 or 75 plus itemOption marks the
                            // selected row.
                            if (itemType < 6) {
                                iconSheet.draw(screenWidth >> 1, screenHeight >> 1, 26, 0, 0, graphics);
                                for (int option = 0; option < 3; option++) {
                                    iconSheet.draw(screenWidth >> 1, screenHeight >> 1, 71 + option, 0, 0, graphics);
                                }
                                iconSheet.draw(screenWidth >> 1, screenHeight >> 1, 74 + itemOption, 0, 0, graphics);
                            } else if (itemType == 9 || itemType == 12 || itemType == 13 || itemType == 14 || itemType == 16) {
                                iconSheet.draw(screenWidth >> 1, screenHeight >> 1, 27, 0, 0, graphics);
                                for (int option = 0; option < 2; option++) {
                                    iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) - 16, 72 + option, 0, 0, graphics);
                                }
                                iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) - 16, 75 + itemOption, 0, 0, graphics);
                            }
                        }
                    } else {
                        Draw.drawButton((screenWidth - 7 * charWidth) / 2, screenHeight - lineHeight - 4, 7 * charWidth, lineHeight + 4, 0, "\u63095\u952e\u8fdb\u5165\u80cc\u5305",
                                graphics, font);
                    }
                    // only three rows of the bag are visible at a time
                    for (int slot = 0; slot < inventory.items.size(); slot++) {
                        if (slot >= 5 * bagScroll && slot < 15 + 5 * bagScroll) {
                            inventory.drawItem(graphics, (short) (gridX + 10 + cellSize * (slot % bagColumns)), (short) (gridY + 10 + cellSize * (slot / bagColumns) - bagScroll * cellSize),
                                    (Inventory.Item) inventory.items.elementAt(slot));
                        }
                    }
                    // A lock frame covers each visible slot that is not unlocked yet.
                    for (int slot = 0; slot < 25; slot++) {
                        if (slot >= 5 * bagScroll && slot < 15 + 5 * bagScroll && !inventory.unlockedSlots[slot]) {
                            iconSheet.draw(gridX + cellSize * (slot % bagColumns), gridY + cellSize * (slot / bagColumns) - bagScroll * cellSize, 15, 0, 0, graphics);
                        }
                    }
                    // The scroll marker moves 33 pixels per scrolled row.
                    iconSheet.draw(screenWidth - 14, 66 + bagScroll * 33, 14, 0, 0, graphics);
                    break;
                }
            case 2:
                {
                    Draw.drawPanel(3308464, 541824, 2, 50, screenWidth - 4, 120, graphics);
                    Draw.drawPanel(3308464, 541824, 2, 180, screenWidth - 4, 140, graphics);
                    iconSheet.draw(screenWidth >> 1, screenHeight >> 1, 18, 0, 0, graphics);
                    int listX = 36;
                    int listY = 54;
                    int listWidth = screenWidth - 40;
                    int rowHeight = 19;
                    int textX = 10;
                    int textY = (screenHeight >> 1) + 40 + 0;
                    int textWidth = screenWidth - 20;
                    int textHeight = 100;
                    // Main quests take rows 0 to 2 and side quests rows 3 to 5, 19 pixels apart,
                    // each with its three-character prefix cut off. A quest in state 2 gets frame
                    // 21 and one in state 3 frame 20.
                    for (int row = 0; row < mainQuests.size(); row++) {
                        graphics.setClip(listX, listY, listWidth, 6 * rowHeight);
                        int questId = Integer.parseInt((String) mainQuests.elementAt(row));
                        Draw.drawWrappedText(0, GameScriptData.questEntries[questId][0].substring(3), (short) listWidth, (short) listX, (short) (listY + row * rowHeight),
                                (short) 0, graphics, font);
                        if (questStates[questId] == 2) {
                            iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + rowHeight * row, 21, 0, 0, graphics);
                        } else if (questStates[questId] == 3) {
                            iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + rowHeight * row, 20, 0, 0, graphics);
                        }
                    }
                    for (int row = 0; row < sideQuests.size(); row++) {
                        graphics.setClip(listX, listY, listWidth, 6 * rowHeight);
                        int questId = Integer.parseInt((String) sideQuests.elementAt(row));
                        Draw.drawWrappedText(0, GameScriptData.questEntries[questId][0].substring(3), (short) listWidth, (short) listX,
                                (short) (listY + 3 * rowHeight + row * rowHeight), (short) 0, graphics, font);
                        if (questStates[questId] == 2) {
                            iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + 3 * rowHeight + rowHeight * row, 21, 0, 0, graphics);
                        } else if (questStates[questId] == 3) {
                            iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + 3 * rowHeight + rowHeight * row, 20, 0, 0, graphics);
                        }
                    }
                    if (questListOpen) {
                        graphics.setClip(textX, textY, textWidth, textHeight);
                        // the first three rows hold main quests, the next three side quests
                        if (questCursor < 3) {
                            if (questCursor < mainQuests.size()) {
                                int questId = Integer.parseInt((String) mainQuests.elementAt(questCursor));
                                int indent = 0;
                                if (new StringBuffer().append(GameScriptData.taskTypeLabel).append(GameScriptData.questEntries[questId][1]).toString().length()
                                        * charWidth <= textWidth / 2) {
                                    indent = screenWidth >> 2;
                                }
                                Draw.drawWrappedText(0, new StringBuffer().append(GameScriptData.taskTypeLabel).append(GameScriptData.questEntries[questId][1]).toString(),
                                        (short) textWidth, (short) textX, (short) (textY + 25), (short) indent, graphics, font);
                                // Only quests 5 and 25 among main quests, and 6 to 8 among side
                                // quests, ask drawKillCount for a counter, and it draws one only
                                // for quest 5.
                                if (questId == 5 || questId == 25) {
                                    drawKillCount(questId, textX, textY, textWidth, indent);
                                }
                            }
                        } else if (questCursor - 3 < sideQuests.size()) {
                            int questId = Integer.parseInt((String) sideQuests.elementAt(questCursor - 3));
                            int indent = 0;
                            if (new StringBuffer().append(GameScriptData.taskTypeLabel).append(GameScriptData.questEntries[questId][1]).toString().length() * charWidth
                                    <= textWidth / 2) {
                                indent = screenWidth >> 2;
                            }
                            Draw.drawWrappedText(0, new StringBuffer().append(GameScriptData.taskTypeLabel).append(GameScriptData.questEntries[questId][1]).toString(),
                                    (short) textWidth, (short) textX, (short) (textY + 25), (short) indent, graphics, font);
                            if (questId == 6 || questId == 7 || questId == 8) {
                                drawKillCount(questId, textX, textY, textWidth, indent);
                            }
                        }
                        iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + rowHeight * questCursor, 19, 0, 0, graphics);
                        if (abandonConfirm) {
                            iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + rowHeight * questCursor, 22 + confirmOption, 0, 0, graphics);
                        }
                        // Leaving the case here skips the button that is drawn while the list is
                        // closed.
                        break;
                    }
                    Draw.drawButton((screenWidth - 9 * charWidth) / 2, screenHeight - lineHeight - 4, 9 * charWidth, lineHeight + 4, 0,
                            "\u63095\u952e\u8fdb\u5165\u67e5\u770b\u4efb\u52a1", graphics, font);
                    break;
                }
            default:
                break;
        }
        drawLevelBadge(0, -6);
        Draw.drawButton(screenWidth - 2 * charWidth - 4, screenHeight - lineHeight - 4, 2 * charWidth + 4, lineHeight + 4, 0, "\u8fd4\u56de", graphics, font);
    }

    /**
     * Routes status input to the innermost open layer: item menu, bag, quest list, or tab
     * switching.
     */
    private void handleStatusInput() {
        if (bagOpen) {
            if (itemMenuOpen) {
                handleItemMenuInput();
            } else {
                handleBagInput();
            }
        } else if (questListOpen) {
            handleQuestInput();
        } else {
            handleTabInput();
        }
    }

    /**
     * Up and down move within 0 to maxItemOption; fire or the left soft key acts on the option and
     * closes the menu; the right soft key only closes it.
     */
    private void handleItemMenuInput() {
        if (consumeKey(keyUp)) {
            if (itemOption > 0) {
                itemOption--;
            }
        } else if (consumeKey(keyDown)) {
            if (itemOption < maxItemOption) {
                itemOption++;
            }
        } else if (!consumeKey(keyFire) && !consumeKey(keySoftLeft)) {
            // Reached only when neither confirm key is pending; the action branch below runs when
            // one of them was consumed.
            if (consumeKey(keySoftRight)) {
                itemMenuOpen = false;
                itemOption = 0;
            }
        } else {
            byte itemType = ((Inventory.Item) inventory.items.elementAt(bagCursor)).type;
            if (itemType < 6) {
                switch (itemOption) {
                    case 0:
                        // equip; a previously equipped item goes back into the bag or stacks with the new one
                        Draw.onEquip(bagCursor, ((Inventory.Item) inventory.items.elementAt(bagCursor)).type, ((Inventory.Item) inventory.items.elementAt(bagCursor)).count);
                        // Equipping into an empty hand just moves the item. With an item already
                        // held, the same type stacks, so holding type 2 x3 and equipping type 2 x4
                        // gives x7; a different type goes back into the bag.
                        if (player.equippedType == -1) {
                            player.equippedType = ((Inventory.Item) inventory.items.elementAt(bagCursor)).type;
                            player.equippedCount = ((Inventory.Item) inventory.items.elementAt(bagCursor)).count;
                            inventory.removeItem(bagCursor);
                        } else {
                            byte oldItem = player.equippedType;
                            byte oldCount = player.equippedCount;
                            player.equippedType = ((Inventory.Item) inventory.items.elementAt(bagCursor)).type;
                            player.equippedCount = ((Inventory.Item) inventory.items.elementAt(bagCursor)).count;
                            if (player.equippedType == oldItem) {
                                inventory.removeItem(bagCursor);
                                player.equippedCount = (byte) (player.equippedCount + oldCount);
                            } else {
                                inventory.removeItem(bagCursor);
                                inventory.addItem(oldItem, oldCount);
                            }
                        }
                        // The equipped item left the bag, so the cursor steps back one slot.
                        if (bagCursor > 0) {
                            bagCursor--;
                        }
                        break;
                    case 1:
                        // The cursor steps back only when useItem returns true.
                        if (inventory.useItem(bagCursor, player) && bagCursor > 0) {
                            bagCursor--;
                        }
                        break;
                    default:
                        break;
                }
            } else if (itemType == 9 || itemType == 12 || itemType == 13 || itemType == 14 || itemType == 16) {
                switch (itemOption) {
                    case 0:
                        if (inventory.useItem(bagCursor, player) && bagCursor > 0) {
                            bagCursor--;
                        }
                        break;
                    default:
                        break;
                }
            }
            itemMenuOpen = false;
            itemOption = 0;
        }
    }

    /**
     * Moves the bag cursor over 25 slots in rows of 5, scrolling so the cursor stays within the
     * three visible rows. Moving right or down into a locked slot is refused. For example going
     * down from slot 12 to 17, row 3, at scroll 0 scrolls to 1.
     */
    private void handleBagInput() {
        // This local 25 hides the static slotCount of 3 that sizes the save slots.
        int slotCount = 25;
        if (consumeKey(keyLeft)) {
            if (bagCursor > 0) {
                bagCursor--;
            }
            if (bagCursor == bagColumns - 1 && bagScroll == 1) {
                bagScroll = 0;
            } else if (bagCursor == 2 * bagColumns - 1 && bagScroll == 2) {
                bagScroll = 1;
            }
        } else if (consumeKey(keyRight)) {
            // locked slots cannot be entered
            if (bagCursor + 1 < slotCount && !inventory.unlockedSlots[bagCursor + 1]) {
                return;
            }
            if (bagCursor < slotCount - 1) {
                bagCursor++;
            }
            if (bagCursor == 3 * bagColumns && bagScroll == 0) {
                bagScroll = 1;
            } else if (bagCursor == 4 * bagColumns && bagScroll == 1) {
                bagScroll = 2;
            }
        } else if (consumeKey(keyUp)) {
            if (bagCursor >= 5) {
                bagCursor -= 5;
            }
            if (bagCursor >= 0 && bagCursor <= bagColumns - 1 && bagScroll == 1) {
                bagScroll = 0;
            } else if (bagCursor >= bagColumns && bagCursor <= 2 * bagColumns - 1 && bagScroll == 2) {
                bagScroll = 1;
            }
        } else if (consumeKey(keyDown)) {
            if (bagCursor + 5 < slotCount && !inventory.unlockedSlots[bagCursor + 5]) {
                return;
            }
            if (bagCursor < slotCount - 5) {
                bagCursor += 5;
            }
            if (bagCursor >= 3 * bagColumns && bagCursor <= 4 * bagColumns - 1 && bagScroll == 0) {
                bagScroll = 1;
            } else if (bagCursor >= 4 * bagColumns && bagCursor <= 5 * bagColumns - 1 && bagScroll == 1) {
                bagScroll = 2;
            }
        } else if (!consumeKey(keyFire) && !consumeKey(keySoftLeft)) {
            if (consumeKey(keySoftRight)) {
                bagOpen = false;
                bagScroll = 0;
            }
        } else if (bagCursor < inventory.items.size()) {
            byte itemType = ((Inventory.Item) inventory.items.elementAt(bagCursor)).type;
            if (itemType < 6) {
                maxItemOption = 2;
                itemMenuOpen = true;
                itemOption = 0;
            } else if (itemType != 9 && itemType != 12 && itemType != 13 && itemType != 14 && itemType != 16) {
                // Other item types cannot be used from the bag and show a short tip instead.
                showTip((byte) 0, (byte) 20, "\u65e0\u6cd5\u4f7f\u7528");
            } else {
                maxItemOption = 1;
                itemMenuOpen = true;
                itemOption = 0;
            }
        }
    }

    /**
     * Moves the quest cursor over six rows and opens the abandon prompt for a listed side quest;
     * inside the prompt, up and down both flip the option.
     */
    private void handleQuestInput() {
        if (abandonConfirm) {
            if (consumeKey(keyUp)) {
                if (confirmOption == 0) {
                    confirmOption = 1;
                } else if (confirmOption == 1) {
                    confirmOption = 0;
                }
            } else if (consumeKey(keyDown)) {
                if (confirmOption == 0) {
                    confirmOption = 1;
                } else if (confirmOption == 1) {
                    confirmOption = 0;
                }
            } else if (consumeKey(keyFire)) {
                // Option 0 removes the side quest, sets its state back to 1, then calls
                // refreshQuestList. questCursor is not moved, and the draw code checks the list size
                // before reading it.
                if (confirmOption == 0) {
                    int questId = Integer.parseInt((String) sideQuests.elementAt(questCursor - 3));
                    sideQuests.removeElementAt(questCursor - 3);
                    questStates[questId] = 1;
                    refreshQuestList(false);
                }
                abandonConfirm = false;
            } else if (consumeKey(keySoftRight)) {
                abandonConfirm = false;
            }
            return;
        }
        if (consumeKey(keyUp)) {
            if (questCursor > 0) {
                questCursor--;
            }
        } else if (consumeKey(keyDown)) {
            if (questCursor < 5) {
                questCursor++;
            }
        } else if (consumeKey(keyFire)) {
            // only side quests can be abandoned
            if (questCursor >= 3 && questCursor - 3 < sideQuests.size()) {
                abandonConfirm = true;
                confirmOption = 0;
            }
        } else if (!consumeKey(keySoftLeft) && consumeKey(keySoftRight)) {
            questListOpen = false;
        }
    }

    /**
     * Left and right change tab without wrapping, fire opens the bag or the quest list, and the
     * right soft key returns to play; a left soft key press is consumed and ignored.
     */
    private void handleTabInput() {
        if (consumeKey(keyLeft)) {
            if (statusTab > 0) {
                statusTab--;
            }
        } else if (consumeKey(keyRight)) {
            if (statusTab < maxStatusTab) {
                statusTab++;
            }
        } else if (consumeKey(keyFire)) {
            switch (statusTab) {
                case 1:
                    bagOpen = true;
                    bagCursor = 0;
                    bagScroll = 0;
                    break;
                case 2:
                    questListOpen = true;
                    questCursor = 0;
                    break;
                default:
                    break;
            }
        } else if (!consumeKey(keySoftLeft) && consumeKey(keySoftRight)) {
            statusTab = 0;
            changeState(statePlay);
        }
    }

    /**
     * The still part of a play frame, used as the backdrop of the pause menu.
     */
    private void drawGame() {
        world.render(graphics);
        paintSprites(graphics);
        player.paint(graphics, 0);
        world.renderForeground(graphics);
        drawHud();
    }

    /**
     * Draws five labels from a two-column strip over the panel. For example with a 120-pixel strip
     * each row is 20 high and spacing is (280 - 88 - 100) / 4 = 23, so rows start at y 64, 107,
     * 150 and so on.
     */
    private void drawPauseMenu() {
        drawGame();
        int menuX = 20;
        int menuY = 20;
        int menuWidth = screenWidth - (menuX << 1);
        int menuHeight = screenHeight - (menuY << 1);
        drawPanel(menuX, menuY, menuWidth, menuHeight, (byte) 0);
        // pauseMenuLabels has two columns (normal and selected) and six rows. Rows 0 to 4 are the items,
        // and row 5 replaces item 1 while sound is on.
        int iconWidth = pauseMenuLabels.getWidth() >> 1;
        int itemHeight = pauseMenuLabels.getHeight() / 6;
        int spacing = (menuHeight > itemHeight * 5) ? (menuHeight - 88 - itemHeight * 5) >> 2 : 0;
        for (byte item = 0; item < 5; item++) {
            byte selected = (byte) (item == pauseMenuIndex ? 1 : 0);
            if (Draw.soundOn && item == 1) {
                graphics.drawRegion(this.pauseMenuLabels, iconWidth * selected, 5 * itemHeight, iconWidth, itemHeight, 0, screenWidth >> 1, menuY + 44 + (itemHeight + spacing) * item, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawRegion(this.pauseMenuLabels, iconWidth * selected, itemHeight * item, iconWidth, itemHeight, 0, screenWidth >> 1, menuY + 44 + (itemHeight + spacing) * item, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Up and down stop at both ends; fire acts on the row and the right soft key resumes play.
     */
    private void handlePauseMenuKeys() {
        if (consumeKey(keyUp)) {
            if (pauseMenuIndex > 0) {
                pauseMenuIndex--;
            }
        } else if (consumeKey(keyDown)) {
            // The upper bound comes from pauseMenuItems, which has 5 entries, matching the 5 rows
            // drawn by drawPauseMenu.
            if (pauseMenuIndex < pauseMenuItems.length - 1) {
                pauseMenuIndex++;
            }
        } else if (consumeKey(keyFire)) {
            switch (pauseMenuIndex) {
                case 0:
                    changeState(statePlay);
                    break;
                case 1:
                    Draw.soundOn = !Draw.soundOn;
                    Draw.playTrack(Draw.currentTrack, true);
                    break;
                case 2:
                    helpPage = 0;
                    // returnState is set to 80 before help or about opens. 80 is the state
                    // handleSoftKeys enters after resetting pauseMenuIndex.
                    returnState = statePause;
                    changeState(stateHelp);
                    break;
                case 3:
                    returnState = statePause;
                    changeState(stateAbout);
                    break;
                case 4:
                    // Quitting first asks for confirmation on its own screen.
                    changeState(stateQuitConfirm);
                    break;
                default:
                    break;
            }
        } else if (consumeKey(keySoftRight)) {
            changeState(statePlay);
        }
    }

    /**
     * Here the left soft key means no and the right means yes, the reverse of the connect and exit
     * prompts.
     */
    private void drawQuitConfirm() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("退出游戏", (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString("并返回主菜单?", (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        // The labels sit over the two soft keys.
        graphics.drawString("否", 4, (screenHeight - 4), Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("是", (screenWidth - 4), (screenHeight - 4), Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Left returns to the pause menu; right runs the menu load, which resets the game before
     * showing the main menu.
     */
    private void handleQuitConfirmKeys() {
        if (consumeKey(keySoftLeft)) {
            changeState(statePause);
        } else if (consumeKey(keySoftRight)) {
            setStateAndEnter((byte) 0, STATE_MENU);
        }
    }

    /**
     * Page 0 asks to exit; page 1 loads its picture on the first frame and draws it with the final
     * prompts from the next.
     */
    private void drawExitDialog() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        switch (exitPage) {
            case 0:
                graphics.drawString("确认退出游戏？", (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("是", 4, (screenHeight - 4), Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString("否", (screenWidth - 4), (screenHeight - 4), Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 1:
                if (logoImage == null) {
                    try {
                        logoImage = Image.createImage("/logo/last.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    graphics.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("更多精彩游戏", (screenWidth >> 1), (screenHeight >> 1) - 2 * lineHeight, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("尽在游戏频道", (screenWidth >> 1), (screenHeight >> 1) - lineHeight, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("  ", (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("确认", 4, (screenHeight - 4), Graphics.LEFT | Graphics.BOTTOM);
                    graphics.drawString("退出", (screenWidth - 4), (screenHeight - 4), Graphics.RIGHT | Graphics.BOTTOM);
                }
            default:
                break;
        }
    }

    /**
     * On page 0 the left soft key goes to page 1 and the right goes straight back to the main
     * menu. On page 1 both keys exit, the left one after a platform request.
     */
    private void handleExitDialogKeys() {
        switch (exitPage) {
            case 0:
                if (consumeKey(keySoftLeft)) {
                    exitPage = 1;
                } else if (consumeKey(keySoftRight)) {
                    changeState(stateMainMenu);
                }
                break;
            case 1:
                if (consumeKey(keySoftLeft)) {
                    Draw.stopSound(Draw.currentTrack);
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
                } else if (consumeKey(keySoftRight)) {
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

    /**
     * Draws the ending text in a 100 by 200 box centred on the screen, with a return label at the
     * bottom right.
     */
    private void drawEndingPage() {
        Draw.fillArea(0, 16777215, 0, 0, this.screenWidth, this.screenHeight, graphics);
        graphics.setColor(-1);
        graphics.drawString("返回", (screenWidth - 4), (screenHeight - 4), Graphics.RIGHT | Graphics.BOTTOM);
        String endingText = "雷特打败饼干后,离开了奥力埃塔的村。^期待新的冒险。";
        int halfWidth = 50;
        int halfHeight = 100;
        graphics.setClip(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, halfWidth * 2, halfHeight * 2);
        Draw.drawWrappedText(16777215, endingText, (short) (halfWidth * 2), (short) (screenWidth / 2 - halfWidth), (short) (screenHeight / 2 - halfHeight), (short) 0, graphics, font);
    }

    /**
     * The ending screen's return key runs the same menu load as quitting from the pause menu.
     */
    private void handleBackKey() {
        if (consumeKey(keySoftRight)) {
            setStateAndEnter((byte) 0, STATE_MENU);
        }
    }

    /**
     * The left soft key opens the status screen while the player is alive: listed quests in state
     * 2 or 3 are split by their title prefix into at most three main and three side entries, and
     * the screen opens on the stats tab. The right soft key opens the pause menu on its first row.
     */
    private void handleSoftKeys() {
        if (consumeKey(keySoftLeft) && player.hp > 0) {
            this.mainQuests = new Vector();
            this.sideQuests = new Vector();
            for (int i = 0; i < questList.size(); i++) {
                int questIndex = Integer.parseInt((String) questList.elementAt(i));
                if (questStates[questIndex] == 2 || questStates[questIndex] == 3) {
                    if (GameScriptData.questEntries[questIndex][0].startsWith("(主)")) {
                        if (this.mainQuests.size() < 3) {
                            this.mainQuests.addElement(Integer.toString(questIndex));
                        }
                    } else if (GameScriptData.questEntries[questIndex][0].startsWith("(支)") && this.sideQuests.size() < 3) {
                        this.sideQuests.addElement(Integer.toString(questIndex));
                    }
                }
            }
            this.bagOpen = false;
            this.itemMenuOpen = false;
            this.questListOpen = false;
            this.statusTab = 0;
            inventory.refresh(inventory.currentTab);
            changeState(stateStatus);
        } else if (consumeKey(keySoftRight)) {
            pauseMenuIndex = 0;
            changeState(statePause);
        }
    }

    /**
     * Handles play input when nothing else owns it: first the NPC interaction for the group in
     * range, then the movement handler for the player's current action, then the soft keys and the
     * special skill.
     */
    private void updateGame() {
        // While player.showUpgrade is true no play input is read.
        if (player.showUpgrade) {
            return;
        }
        if (!paused && (!needRedraw || (currentStage >= 5 && currentStage < 9)) && !awaitingInput && !teleportMenuOpen && !inputLocked && !taskPanelOpen && !inDialog) {
            // dialogGroup -1 means no group, as set by initMenuState. Any other value indexes
            // npcInRange, so it must stay below 10.
            if (dialogGroup > -1 && npcInRange[dialogGroup]) {
                // Group 6 opens the teleport menu on fire.
                if (dialogGroup == 6) {
                    if (consumeKey(keyFire)) {
                        openTeleportMenu();
                        return;
                    }
                } else if (questList.size() <= 0) {
                    switch (dialogGroup) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            if (consumeKey(keyFire)) {
                                if (!player.isAttacking()) {
                                    buildOptionList(dialogGroup, (byte) 6);
                                }
                                if (player.getKind() != 0) {
                                    player.setState((byte) 0);
                                }
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // With quests listed, groups 0 to 5 open their menu on fire whether or not
                    // they own a quest; buildOptionList decides which row set is shown. The first
                    // entry that sees fire consumes it and returns.
                    for (int i = 0; i < questList.size(); i++) {
                        int questIndex = Integer.parseInt((String) questList.elementAt(i));
                        // A quest matches this group through questTable column 1 when its
                        // state is 1 or 2, or through column 3 when its state is 3. Both columns
                        // are offset by 31.
                        if ((GameScriptData.questTable[questIndex][1] - 31 == dialogGroup && (questStates[questIndex] == 1 || questStates[questIndex] == 2)) || (GameScriptData.questTable[questIndex][3] - 31 == dialogGroup && questStates[questIndex] == 3)) {
                            if (bossDefeated) {
                                buildOptionList(18, (byte) 18);
                                bossDefeated = false;
                            } else if (consumeKey(keyFire)) {
                                if (!player.isAttacking()) {
                                    buildOptionList(dialogGroup, (byte) 0);
                                }
                                if (player.getKind() != 0) {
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
                                            buildOptionList(dialogGroup, (byte) 6);
                                        }
                                        if (player.getKind() != 0) {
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
            // Each player action id has its own input handler; ids without a case take no movement
            // input.
            switch (player.kind) {
                case 0:
                case 70:
                    handleIdleKeys();
                    break;
                case 76:
                    handleAttackKeys();
                    break;
                case 74:
                case 75:
                case 72:
                case 73:
                    handleSkillKeys();
                    break;
                case 62:
                    handleCrouchKeys();
                    break;
                case 18:
                    handleSkipKeys();
                    break;
                case 2:
                    handleWalkKeys();
                    break;
                case 54:
                case 56:
                    handleDoubleJumpFallKeys();
                    break;
                case 50:
                case 52:
                    handleDoubleJumpKeys();
                    break;
                case 10:
                case 16:
                    handleFallKeys();
                    break;
                case 8:
                case 14:
                    handleJumpKeys();
                    break;
                default:
                    break;
            }
            handleSoftKeys();
            // The 0 digit is not remapped, so its character code is tested; casting is refused
            // while the player is already in action 74.
            if (consumeKey(KEY_NUM0) && player.getKind() != 74) {
                castSpecialSkill();
            }
            return;
        }
    }

    /**
     * Follows the player, or the first actor during scripted chases, then refreshes the player's
     * screen position.
     */
    private void scrollToTarget() {
        if (!this.cameraFollowsMonster) {
            world.followTarget(player.posX, player.posY, player.facingRight);
        } else if (actors.size() > 0) {
            // Once cameraFollowsMonster is true, the camera follows the first entry of actors, which must be
            // a Monster. The entry is cast three times.
            world.followTarget(((Monster) actors.elementAt(0)).posX, ((Monster) actors.elementAt(0)).posY, ((Monster) actors.elementAt(0)).facingRight);
        }
        updateCameraOffset();
    }

    /**
     * Screen position is world position minus camera; posX 400 with camX 300 draws at x 100. The
     * player then runs its per-frame tick.
     */
    private void updateCameraOffset() {
        player.viewX = (short) (player.posX - world.camX);
        player.viewY = (short) (player.posY - world.camY);
        player.tick(graphics);
    }

    /**
     * Clears the screen and draws a 4-pixel bar near the bottom whose end follows loadPercent.
     */
    public void drawProgressBar() {
        Draw.fillArea(0, 16777215, 0, 0, this.screenWidth, this.screenHeight, graphics);
        int barWidth = this.screenWidth - 4;
        int barX = 2;
        int barY = this.screenHeight - 30;
        // The end x of each row grows with loadPercent. For example, with a screen 240 wide,
        // barWidth is 236, so at loadPercent 50 the end is 50*2 + 36 = 136.
        int barEnd = loadPercent * (barWidth / 100) + (barWidth % 100);
        int barHeight = 4;
        Draw.fillArea(8947848, 15658734, barX, barY, barWidth, barHeight, graphics);
        // The four rows get colours (0,0,0), (30,50,40), (60,100,80) and (90,150,120), growing
        // lighter downwards.
        for (int i = 0; i < barHeight; i++) {
            graphics.setColor(i * 30, i * 50, i * 40);
            graphics.drawLine(barX, barY + i, barEnd, barY + i);
        }
    }

    /**
     * Nearest-neighbour scaling in two passes, columns first, then rows. Each destination column i
     * is a one-pixel clip through which the source is drawn shifted so that source column i *
     * srcWidth / width lands there; shrinking 240 to 220, column 110 shows source column 120. The
     * row pass repeats this on the column result.
     */
    private Image scaleImage(Image srcImage, int width, int height) {
        Image columnsScaled = Image.createImage(width, srcImage.getHeight());
        Graphics g1 = columnsScaled.getGraphics();
        int i;
        for (i = 0; i < width; i++) {
            g1.setClip(i, 0, 1, srcImage.getHeight());
            g1.drawImage(srcImage, i - i * srcImage.getWidth() / width, 0, 0);
        }
        Image scaled = Image.createImage(width, height);
        Graphics g2 = scaled.getGraphics();
        for (i = 0; i < height; i++) {
            g2.setClip(0, i, width, 1);
            g2.drawImage(columnsScaled, 0, i - i * srcImage.getHeight() / height, 0);
        }
        return scaled;
    }

    /**
     * Loads the nine main menu images and the three panel rim images.
     */
    private void loadMenuImages() {
        try {
            this.mainMenuImages = new Image[9];
            this.mainMenuImages[0] = Image.createImage("/menu/menuBack.png");
            this.mainMenuImages[1] = Image.createImage("/menu/gameName.png");
            this.mainMenuImages[2] = Image.createImage("/menu/head0.png");
            this.mainMenuImages[3] = Image.createImage("/menu/head1.png");
            this.mainMenuImages[4] = Image.createImage("/menu/head2.png");
            this.mainMenuImages[5] = Image.createImage("/menu/head3.png");
            this.mainMenuImages[6] = Image.createImage("/menu/wooden.png");
            this.mainMenuImages[7] = Image.createImage("/menu/menuIcon.png");
            this.mainMenuImages[8] = Image.createImage("/menu/menuFont1.png");
            this.rimImages = new Image[3];
            this.rimImages[0] = Image.createImage("/menu/rim0.png");
            this.rimImages[1] = Image.createImage("/menu/rim1.png");
            this.rimImages[2] = Image.createImage("/menu/rim2.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only mainMenuImages is dropped, and rimImages stays referenced.
     */
    private void releaseMenuImages() {
        if (this.mainMenuImages != null) {
            this.mainMenuImages = null;
        }
    }

    /**
     * Takes away the prologue's advantages: every unlocked skill is locked again, auto and god
     * modes go off, and item types 6 to 8 leave the bag.
     */
    private void clearPrologueBoosts() {
        int i;
        for (i = 0; i < player.unlocked.length; i++) {
            player.unlocked[i] = false;
        }
        player.autoMode = false;
        player.godMode = false;
        for (i = 0; i < inventory.items.size(); i++) {
            Inventory.Item item = (Inventory.Item) inventory.items.elementAt(i);
            // Items of type 6, 7 and 8 are removed. i steps back after a removal, so the item that
            // moves into slot i is checked too.
            if (item.type == 6 || item.type == 7 || item.type == 8) {
                inventory.removeItem((byte) i);
                i--;
            }
        }
    }

    /**
     * Runs one load step per call, adding 5 to loadPercent first, so the step for a percentage
     * runs on the call that reaches it. Percentages without a case do nothing but still take a
     * frame.
     */
    public void tick() {
        try {
            loadPercent += 5;
            // The load mode is kept in loadMode. The STATE_* fields are not final, so they
            // cannot be switch labels, which is why this is an if/else chain. A mode matching none
            // of them runs only the completion check at the end.
            if (loadMode == STATE_TITLE) {
                // Title load: 10 drops the logo images, 60 loads the menu images, 80 makes the
                // particle list, 90 loads the particle image and 100 opens the main menu.
                switch (loadPercent) {
                    case 100:
                        this.changeState(stateMainMenu);
                        break;
                    case 90:
                        fluorescenceImage = Image.createImage("/menu/fluorescence.png");
                        break;
                    case 80:
                        fireflyList = new Vector();
                        break;
                    case 60:
                        this.loadMenuImages();
                        break;
                    case 10:
                        if (backgroundImages != null) {
                            backgroundImages = null;
                        }
                        break;
                }
            } else if (loadMode == STATE_NEW_GAME || loadMode == STATE_CONTINUE) {
                // Order matters for new and continued games. At 20 the world is created, and at 35
                // the player is built from world tile sizes. At 50 the inventory is made, which
                // must happen before clearPrologueBoosts at 60. loadLevel at 55 runs before
                // loadSpawns at 60.
                switch (loadPercent) {
                    case 100:
                        // A new game goes to the intro story first; a continued game goes straight
                        // to play.
                        player.setState((byte) 0);
                        if (loadMode == STATE_NEW_GAME) {
                            this.changeState(stateIntro);
                        } else {
                            this.changeState(statePlay);
                        }
                        break;

                    case 90:
                        if (loadMode == STATE_CONTINUE && world.levelIndex == 7) {
                            refreshQuestList(true);
                            refreshQuestList(false);
                        }
                        break;

                    case 80:
                        // Sheets load in the order 0, 1, 2, and loadSheet acts only on 1 and 2.
                        loadSheet(resourceLoader, (byte) 2);
                        break;
                    case 75:
                        loadSheet(resourceLoader, (byte) 1);
                        break;
                    case 70:
                        loadSheet(resourceLoader, (byte) 0);
                        break;
                    case 60:
                        // Actors are rebuilt before the level's spawns load into them.
                        actors = new Vector();
                        world.loadSpawns(resourceLoader);
                        if (loadMode == STATE_NEW_GAME && world.levelIndex >= 7) {
                            player.level = 1;
                            player.resetStats();
                            refreshQuestList(true);
                            clearPrologueBoosts();
                        }
                        break;

                    case 55:
                        world.loadLevel(resourceLoader);
                        break;
                    case 50:
                        inventory = new Inventory(this);
                        for (int i = 0; i < eventFlags.length; i++) {
                            eventFlags[i] = false;
                        }
                        if (loadMode == STATE_NEW_GAME) {
                            // A new game always starts on level 0, with the teleport hint and the
                            // boss flag armed.
                            world.levelIndex = (byte) 0;
                            if (world.levelIndex >= 7) {
                                storyPhase = 2;
                            }
                            firstTeleportHint = true;
                            saveExists = true;
                            bossDefeated = true;
                            startNewGame();
                            // The inventory's default item is selected after startNewGame has run.
                            inventory.selectItem(inventory.defaultIndex);
                        } else if (loadMode == STATE_CONTINUE) {
                            // Continue reads the slot chosen in the dialog, then closes the dialog
                            // and resets its cursor.
                            Draw.loadGame(slotCursor);
                            slotDialogOpen = false;
                            slotCursor = (byte) 0;
                        }
                        break;
                    case 35:
                        // The player object is kept across loads unless resetGame dropped it,
                        // while its sprites reload every time.
                        if (player == null) {
                            player = new PlayerUnit((short) 6, (short) 4, world.getTileWidth(), world.getTileHeight());
                        }
                        player.loadSprites(resourceLoader);
                        break;

                    case 30:
                        sparkList = new Vector();
                        effectList = new Vector();
                        Effect.loadEffects(resourceLoader);
                        break;
                    case 20:
                        if (world == null) {
                            world = new LevelMap();
                        }
                        break;
                    case 10:
                        if (loadMode == STATE_CONTINUE) {
                            storyPhase = 2;
                        }
                        // The menu images go first, then initMenuState loads the in-game panels
                        // and clears script state.
                        releaseMenuImages();
                        initMenuState();
                        break;

                }

            } else if (loadMode == STATE_GAME) {
                // In a level change, tiles load at 10, the level at 20 and spawns at 40. The
                // one-shot check at 60 moves storyPhase from 1 to 2, so it cannot fire
                // again.
                switch (loadPercent) {
                    case 100:
                        player.setVisible(true);
                        player.setState((byte) 0);
                        this.changeState(statePlay);
                        break;
                    case 90:
                        if (world.levelIndex == 7) {
                            refreshQuestList(true);
                            refreshQuestList(false);
                        }
                        break;
                    case 80:
                        sparkList = null;
                        // The spark list starts empty on each level.
                        sparkList = new Vector();
                        break;
                    case 60:
                        if (storyPhase == 1) {
                            refreshQuestList(true);
                            storyPhase = 2;
                            player.resetStats();
                            player.animFrameCount = (byte) 0;
                            player.setState((byte) 0);
                        }
                        break;
                    case 40:
                        world.loadSpawns(resourceLoader);
                        break;
                    case 20:
                        world.loadLevel(resourceLoader);
                        // With storyPhase 0 and targetExit 1, the camera starts at the
                        // right edge of the map and the player is placed 32 pixels left of it.
                        if (storyPhase == 0) {
                            if (targetExit == 1) {
                                world.camX = (short) (world.getMapWidth() - screenWidth);
                                player.setPosX((short) (world.getMapWidth() - 32));
                            }
                        }
                        break;
                    case 10:
                        // The map layer is cleared and the exit applied before the level data
                        // loads at 20 percent.
                        world.clearMapLayer(resourceLoader);
                        if (storyPhase == 0) {
                            applyExit(findExit());
                        } else {
                            applyExit(targetExit);
                        }
                        initMenuState();
                        break;

                }
            } else if (loadMode == STATE_MENU) {
                // Menu load: 10 resets the game, 20 loads the menu images, 30 runs loadProgress
                // and 100 opens the main menu. The particle list and image from the title load are
                // reused.
                switch (loadPercent) {
                    case 100:
                        this.changeState(stateMainMenu);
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
            // Finishing restarts the reveal counters, so run keeps input off until the reveal
            // reaches frame 12.
            if (loadPercent >= 100) {
                Draw.ready = true;
                Draw.frameIndex = 0;
                Draw.frameCounter = 0;
            }
        } catch (Exception e) {
            // A step that throws is logged and not retried; loadPercent has already moved on, so
            // the next call runs the next step.
            Draw.log(new StringBuffer().append("载入数据时出错：").append(loadPercent).append("::状态::").append(loadMode).toString());
            e.printStackTrace();
        }
    }

    /**
     * Loads the pause label strip and the six portraits, then clears the per-level script state:
     * flags, NPC proximity, dialog group, camera lock, stage, step, wait counter and guide arrow.
     * Every game or level load calls it at 10 percent.
     */
    private void initMenuState() {
        try {
            pauseMenuLabels = Image.createImage("/menu/menuFont2.png");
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
        spawnSlot = (byte) 0;
        this.tutorialRunning = false;
        this.levelScriptRunning = false;
        for (int i = 0; i < npcInRange.length; i++) {
            npcInRange[i] = false;
        }
        dialogGroup = (byte) -1;
        LevelMap.cameraLocked = false;
        currentStage = 0;
        scriptStep = 0;
        waitFrames = 0;
        arrowSide = 0;
        hideArrow();
    }

    /**
     * Drops what a game built: quest states, world, sparks, player, inventory, effects, actors,
     * pause labels, portraits and the icon and effect sheets. mainSheet and dialogSheet stay, and
     * the menu's slot dialog still draws with dialogSheet.
     */
    private void resetGame() {
        this.needRedraw = false;
        this.tutorialRunning = false;
        this.levelScriptRunning = false;
        LevelMap.cameraLocked = false;
        currentStage = 0;
        scriptStep = 0;
        waitFrames = 0;
        arrowSide = 0;
        for (int i = 0; i < questStates.length; i++) {
            questStates[i] = (byte) 0;
        }
        hideArrow();
        if (world != null) {
            world.unload();
            world = null;
        }
        if (sparkList != null) {
            sparkList = null;
        }
        if (player != null) {
            player.clearState();
            player = null;
        }
        if (inventory != null) {
            inventory.items.removeAllElements();
            inventory = null;
        }
        if (effectList != null) {
            Effect.clearEffects();
            effectList = null;
        }
        if (actors != null) {
            actors.removeAllElements();
            actors = null;
        }
        if (pauseMenuLabels != null) {
            pauseMenuLabels = null;
        }
        iconSheet = null;
        effectSheet = null;
        if (faceIcons != null) {
            faceIcons = null;
        }
    }

    // State 100 follows only this load and draws the story images. The quest flags, the quest-5
    // kill count and the quest-6 timer are not cleared by resetGame.
    private void startNewGame() {
        loadStoryImages();
        quest9GoalMet = false;
        quest10GoalMet = false;
        quest11GoalMet = false;
        quest12GoalMet = false;
        quest14GoalMet = false;
        barbarianKills = 0;
        difficultyIndex = 0;
        // Quest 6's countdown starts again from 2 minutes.
        setTimer((byte) 2);
    }

    // The slot dialog reads the slots itself when it opens.
    private void loadProgress() {
    }

    private void checkAutoEnter() {
        // Needs a kind other than 0, HP above 0, a slot of 0 or more, and any level
        // except 7.
        if (player.kind == 0 || player.hp <= 0) {
            return;
        }
        // An exit found anywhere but level 7 starts a level load. findExit runs a second time to
        // pass the index, so its reset of the player's state happens twice.
        if (findExit() > -1 && world.levelIndex != 7) {
            setStateAndEnter(findExit(), STATE_GAME);
        }
    }

    // 记录目标关卡和载入方式，然后进入载入状态
    public static void setStateAndEnter(byte exit, byte mode) {
        // Exit -1 goes with new game and continue, whose loads never read it.
        targetExit = exit;
        loadMode = mode;
        changeState(stateLoading);
    }

    // Returns the index of the level exit the player has reached, or -1 when
    // there is none: 0 at the right edge, 1 at the left edge.
    private byte findExit() {
        // The right exit triggers within 32 pixels of the map's right edge. Entry 0 is the target
        // of exit 0, and -1 there means there is no exit. In that case the player is pushed back
        // by speed and cannot pass the edge.
        if (player.posX >= world.getMapWidth() - 32) {
            if (levelExits[world.levelIndex][0] == -1) {
                player.posX -= player.speed;
                return -1;
            }
            player.setState((byte) 0);
            return 0;
        }
        if (player.posX <= 16) {
            if (!leftExitOpen) {
                return -1;
            }
            // Entry 5 is the target level of exit 1. The left exit also requires leftExitOpen, so
            // with that flag off the left edge never leaves the level.
            if (levelExits[world.levelIndex][5] == -1) {
                return -1;
            }
            player.setState((byte) 0);
            return 1;
        }
        // Away from both edges, standing at a door counts as exit 0.
        return (byte) (!player.isAtDoor() ? -1 : 0);
    }

    // Applies the exit record with the given index: places the player, sets
    // the camera, switches to the target level and updates the camera offset.
    private void applyExit(int exitIndex) {
        // Each exit takes five entries in the current level's row: target level, tile x, tile y,
        // camera x, camera y. Exit 1 uses entries 5 to 9. The target level is written last because
        // every read here indexes levelExits by the old level. Setting levelIndex first would read
        // the target level's row.
        player.setPosX((short) (levelExits[world.levelIndex][5 * exitIndex + 1] * world.getTileWidth()));
        player.setPosY((short) (levelExits[world.levelIndex][5 * exitIndex + 2] * world.getTileHeight()));
        world.camX = levelExits[world.levelIndex][5 * exitIndex + 3];
        world.camY = levelExits[world.levelIndex][5 * exitIndex + 4];
        // For example leaving level 1 by exit 0 reads {2, 3, 12, 0, 20}: tile (3, 12) and camera
        // (0, 20) are set while still on level 1, and then the level becomes 2.
        world.levelIndex = (byte) levelExits[world.levelIndex][5 * exitIndex];
        if (player.kind == 2) {
            player.setState((byte) 0);
        }
        updateCameraOffset();
    }

    // Switches the game state and runs the state-specific entry logic.
    // State 70 restarts the transition effect when the mode has changed.
    public static void changeState(byte newState) {
        switch (newState) {
            case stateLoading:
                // The transition effect restarts only when loadMode differs from STATE_TITLE.
                // Re-entering state 70 in the same mode keeps any running transition.
                if (loadMode != STATE_TITLE) {
                    loadPercent = 0;
                    Draw.transitionActive = true;
                    Draw.transitionStep = 0;
                    Draw.transitionPattern = Draw.randomBetween(0, 7);
                    Draw.transitionSpeed = 1;
                }
                break;
        }
        // Clearing the key stops the press that caused the change from acting again on the new
        // screen.
        pendingKeyCode = keyNone;
        currentState = newState;
        playStateTrack(newState);
    }

    // Lets the player act, then casts the skill in slot 2 when it is unlocked
    // and affordable; otherwise shows a tip.
    private void castSpecialSkill() {
        // vulnerable is forced to true before the skill check, whatever the outcome.
        if (!player.vulnerable) {
            player.vulnerable = !player.vulnerable;
        }

        // Skill slot 2 is unlocked by quest 4's reward; spendCost decides whether the cost can be
        // paid, and a refused cast shows a short tip.
        if (player.unlocked[2]) {
            if (player.spendCost(2)) {
                player.setState((byte) 74);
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
    private void handleIdleKeys() {
        // Held directions use isKeyPressed so walking continues while the key stays down; jumps
        // use consumeKey so one press makes one jump.
        if (isKeyPressed(keyLeft)) {
            player.setFacingRight(false);
            player.stepHorizontal();
            player.setState((byte) 2);
        } else if (isKeyPressed(keyRight)) {
            player.setFacingRight(true);
            player.stepHorizontal();
            player.setState((byte) 2);
        } else if (consumeKey('1')) {
            player.setFacingRight(false);
            player.stepHorizontal();
            player.setState((byte) 14);
        } else if (consumeKey(keyUp)) {
            player.setState((byte) 8);
        } else if (consumeKey('3')) {
            player.setFacingRight(true);
            player.stepHorizontal();
            player.setState((byte) 14);
        } else if (isKeyPressed(keyFire)) {
            // In action 70 each fire press is consumed and lowers chargeBar by 6; from 10 it falls
            // to 4, below 5, and the player moves 16 pixels against the way it faces.
            if (player.kind == 70 && consumeKey(keyFire)) {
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
                player.setState((byte) 76);
            }
        } else if (consumeKey(keyDown)) {
            player.setState((byte) 62);
        }
    }

    // Input while walking. Like the standing input, but fire always starts
    // action 76 and releasing all keys returns to action 0.
    private void handleWalkKeys() {
        if (isKeyPressed(keyLeft)) {
            player.setFacingRight(false);
            player.stepHorizontal();
            if (player.kind != 2) {
                player.setState((byte) 2);
            }
        } else if (isKeyPressed(keyRight)) {
            player.setFacingRight(true);
            player.stepHorizontal();
            if (player.kind != 2) {
                player.setState((byte) 2);
            }
        } else if (consumeKey('1')) {
            player.setFacingRight(false);
            player.setState((byte) 14);
        } else if (consumeKey(keyUp)) {
            player.setState((byte) 8);
        } else if (consumeKey('3')) {
            player.setFacingRight(true);
            player.stepHorizontal();
            player.setState((byte) 14);
        } else if (isKeyPressed(keyFire)) {
            player.setState((byte) 76);
        } else if (consumeKey(keyDown)) {
            player.setState((byte) 62);
        } else if (isKeyPressed(keyNone)) {
            player.setState((byte) 0);
        }
    }

    // Input in a further action. Down moves the player one tile down when
    // hasFloorAhead allows it (in level 7 only below y 112).
    private void handleCrouchKeys() {
        if (isKeyPressed(keyLeft)) {
            player.setFacingRight(false);
            player.stepHorizontal();
            player.setState((byte) 2);
        } else if (isKeyPressed(keyRight)) {
            player.setFacingRight(true);
            player.stepHorizontal();
            player.setState((byte) 2);
        } else if (consumeKey(keyDown)) {
            // The player moves 16 pixels down only when hasFloorAhead allows it. In level 7 it also
            // needs posY above 112.
            if ((world.levelIndex != 7 || player.posY > 112) && player.hasFloorAhead()) {
                player.setPosY((short) (player.posY + 16));
                player.setState((byte) 10);
            }
        } else if (isKeyPressed(keyFire)) {
            player.setState((byte) 76);
        } else if (consumeKey(keyUp)) {
            player.setState((byte) 0);
        } else if (consumeKey(keyNone)) {
            player.setState((byte) 0);
        }
    }

    // Holding fire keeps fireHeldTicks at 5; once fire is released and the
    // first frame is reached the player returns to action 0.
    private void handleAttackKeys() {
        if (isKeyPressed(keyFire)) {
            player.fireHeldTicks = 5;
        } else if (!isKeyPressed(keyFire) && player.frameIndex == 0) {
            player.setState((byte) 0);
        }
    }

    // Left/right turn the player and use action 8; fire starts action 22.
    private void handleJumpKeys() {
        if (isKeyPressed(keyLeft)) {
            player.setFacingRight(false);
            player.stepHorizontal();
            if (player.kind != 8) {
                player.setState((byte) 8);
            }
        } else if (isKeyPressed(keyRight)) {
            player.setFacingRight(true);
            player.stepHorizontal();
            if (player.kind != 8) {
                player.setState((byte) 8);
            }
        }

        // A separate test, but with a single pending key it cannot match in the same frame as a
        // direction.
        if (isKeyPressed(keyFire)) {
            player.setState((byte) 22);
        }
    }

    // Keys 1 and 3 start action 52 facing left or right, up starts action 50,
    // left/right use action 10 and fire starts action 24.
    private void handleFallKeys() {
        if (consumeKey('1')) {
            player.setFacingRight(false);
            player.resetJumpSpeed();
            player.setState((byte) 52);
        } else if (consumeKey(keyUp)) {
            player.resetJumpSpeed();
            player.setState((byte) 50);
        } else if (consumeKey('3')) {
            player.setFacingRight(true);
            player.resetJumpSpeed();
            player.setState((byte) 52);
        } else if (isKeyPressed(keyLeft)) {
            player.setFacingRight(false);
            player.stepHorizontal();
            if (player.kind != 10) {
                player.setState((byte) 10);
            }
        } else if (isKeyPressed(keyRight)) {
            player.setFacingRight(true);
            player.stepHorizontal();
            if (player.kind != 10) {
                player.setState((byte) 10);
            }
        }

        if (isKeyPressed(keyFire)) {
            player.setState((byte) 24);
        }
    }

    // Left/right turn the player and use action 50; fire starts action 26.
    private void handleDoubleJumpKeys() {
        if (isKeyPressed(keyLeft)) {
            player.setFacingRight(false);
            player.stepHorizontal();
            if (player.kind != 50) {
                player.setState((byte) 50);
            }
        } else if (isKeyPressed(keyRight)) {
            player.setFacingRight(true);
            player.stepHorizontal();
            if (player.kind != 50) {
                player.setState((byte) 50);
            }
        } else if (isKeyPressed(keyFire)) {
            player.setState((byte) 26);
        }
    }

    // Left/right turn the player and use action 56; fire starts action 28.
    private void handleDoubleJumpFallKeys() {
        if (isKeyPressed(keyLeft)) {
            player.setFacingRight(false);
            player.stepHorizontal();
            if (player.kind != 56) {
                player.setState((byte) 56);
            }
        } else if (isKeyPressed(keyRight)) {
            player.setFacingRight(true);
            player.stepHorizontal();
            if (player.kind != 56) {
                player.setState((byte) 56);
            }
        } else if (isKeyPressed(keyFire)) {
            player.setState((byte) 28);
        }
    }

    // Left/right only turn the player; fire does nothing here.
    private void handleSkipKeys() {
        if (isKeyPressed(keyLeft)) {
            player.setFacingRight(false);
            player.stepHorizontal();
        } else if (isKeyPressed(keyRight)) {
            player.setFacingRight(true);
            player.stepHorizontal();
        }

        if (isKeyPressed(keyFire)) {
        }
    }

    // While in action 74 with category 1, left/right turn the player when
    // the checks on isOutsideMapBy, checkTileHit and checkFloor allow it.
    private void handleSkillKeys() {
        if (player.category == 1 && player.kind == 74) {
            if (isKeyPressed(keyLeft)) {
                if (!player.isOutsideMapBy((byte) 32) && player.checkTileHit() != 1 && player.checkFloor() == 1) {
                    player.setFacingRight(false);
                    player.stepHorizontal();
                }
            } else if (isKeyPressed(keyRight)
                    && !player.isOutsideMapBy((byte) 32) && player.checkTileHit() != 1 && player.checkFloor() == 1) {
                player.setFacingRight(true);
                player.stepHorizontal();
            }
        }
    }

    // Returns true if `code` is the pending key and clears the pending key
    // back to keyNone, so the press is handled only once.
    public static boolean consumeKey(int code) {
        if (pendingKeyCode == code) {
            pendingKeyCode = keyNone;
            return true;
        }
        return false;
    }

    // Returns true if `code` is the pending key without clearing it, for
    // keys that are handled while held.
    public static boolean isKeyPressed(int code) {
        if (pendingKeyCode == code) {
            return true;
        }
        return false;
    }

    // Paints every element of effectList whose kind is not 10.
    public static void paintOverlays(Graphics graphics) {
        Enumeration enumeration = effectList.elements();
        while (enumeration.hasMoreElements()) {
            Effect effect = (Effect) enumeration.nextElement();
            if (effect.kind != 10) {
                effect.paint(graphics);
            }
        }
    }

    // Updates and paints every projectile and removes the finished ones.
    private void updateProjectiles() {
        // The index steps back after a removal so the element that slides into place is still
        // updated this frame.
        for (int i = 0; i < fireflyList.size(); i++) {
            Projectile projectile = (Projectile) fireflyList.elementAt(i);
            projectile.update(graphics);
            if (projectile.isDone()) {
                fireflyList.removeElementAt(i--);
            }
        }
    }

    // Adds a projectile to fireflyList while it holds fewer than `limit`.
    // The current state decides how the projectile is created.
    private void spawnProjectile(byte limit) {
        // At most one particle is added per call, so the list grows by one per frame until it
        // holds limit. Menu particles start hidden at a random spot, and play adds none.
        Projectile projectile = null;
        if (fireflyList.size() < limit) {
            switch (currentState) {
                case stateMainMenu:
                    short x = (short) Draw.randomBetween(0, screenWidth);
                    short y = (short) Draw.randomBetween(0, screenHeight);
                    projectile = new Projectile(fluorescenceImage, screenWidth, screenHeight, x, y);
                    projectile.visible = false;
                    break;

                case statePlay:
                    break;

                default:
                    projectile = new Projectile(fluorescenceImage, screenWidth, screenHeight);
                    break;
            }
            if (projectile != null)
                fireflyList.addElement(projectile);
        }
    }

    // Paints every actor.
    private void paintSprites(Graphics graphics) {
        // currentEntity is left pointing at the last actor after the loop.
        Enumeration enumeration = actors.elements();
        while (enumeration.hasMoreElements()) {
            currentEntity = (Sprite) enumeration.nextElement();
            currentEntity.paint(graphics);
        }
    }

    // Paints each element of sparkList.
    private void paintEffects(Graphics graphics) {
        Enumeration enumeration = sparkList.elements();
        while (enumeration.hasMoreElements()) {
            ((Spark) enumeration.nextElement()).paint(graphics);
        }
    }

    // Updates every actor. While reviveBlast is set, every monster near the
    // screen takes the damage from the inventory table, shows the hit, and on
    // death gives the player its score and gold.
    private void updateActors() {
        Enumeration enumeration = actors.elements();
        while (enumeration.hasMoreElements()) {
            Sprite entity = (Sprite) enumeration.nextElement();
            entity.updateState();
            // Monsters up to 50 pixels beyond either screen edge are hit as well. The damage is
            // cast to byte, so itemStats[15][3] must stay within 0..127 to remain positive damage.
            if (reviveBlast
                    && entity.viewX >= -50
                    && entity.viewX <= screenWidth + 50
                    && entity instanceof Monster) {
                ((Monster) entity).hurt((byte) 20);
                entity.hasHit = true;
                byte damage = (byte) inventory.itemStats[15][3];
                entity.hp -= damage;
                entity.addEffect(entity.posX, entity.posY - entity.height / 2, (byte) 0, (byte) 0);
                entity.spawnEffect(damage, entity.posX, entity.posY - 10, entity.topOffset, (byte) 0, (byte) 4);
                // A kill adds its reward to exp and its gold to the player, then calls
                // advanceLevel before onKilled runs on the monster.
                if (entity.hp <= 0) {
                    player.exp += entity.getExpReward();
                    player.gold += entity.gold;
                    player.advanceLevel();
                    entity.onKilled();
                }
            }
        }

        // reviveBlast lasts exactly one pass, so each flash damages each monster once.
        if (reviveBlast) {
            reviveBlast = false;
        }
    }

    // Loads a sheet by kind: 1 → loadIconSheet, 2 → loadEffectSheet.
    // Other kinds do nothing.
    private void loadSheet(LevelLoader loader, byte kind) {
        // Kind 0, which the game load passes at 70 percent, matches no case and loads nothing.
        switch (kind) {
            case 1:
                loadIconSheet(loader);
                break;

            case 2:
                loadEffectSheet(loader);
        }
    }

    // Loads the main sprite sheet ("/System", section indices 0/6).
    private void loadMainSheet(LevelLoader loader) {
        // Unlike the icon, effect and dialog loaders, this one has no already-loaded check, so
        // every call builds a new sheet.
        loader.open("/System");
        mainSheet = new Actor(loader, 0);
        mainSheet.setImage(loader.loadImage(6));
        loader.close();
    }

    // Loads the icon sprite sheet ("/System", section indices 7/13).
    // Does nothing when the sheet is already loaded.
    private void loadIconSheet(LevelLoader loader) {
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
    private void loadDialogSheet(LevelLoader loader) {
        if (dialogSheet != null) {
            return;
        }
        loader.open("/System");
        dialogSheet = new Actor(loader, 35);
        dialogSheet.setImage(loader.loadImage(41));
        loader.close();
    }

    // Clears arrowVisible without changing any other state.
    private void hideArrow() {
        if (arrowVisible) {
            arrowVisible = false;
        }
    }

    // Turns on the arrow and sets arrowSide = side.
    // No-op if the flag is already on.
    private static void showArrow(byte side) {
        // While the flag is on, later calls cannot change arrowSide until hideArrow runs.
        if (arrowVisible) {
            return;
        }
        arrowSide = side;
        arrowVisible = true;
    }

    // Paints the animated cursor on the given side of the screen
    // (side 1–4 = left/right/top/bottom). Uses a 26-frame cycle driven by
    // animFrame; no-op when the loading flag is off.
    private void paintArrow(byte side) {
        // Draws the guide arrow's animation from mainSheet at the chosen edge, with a different
        // last draw argument for each side; a side outside 1 to 4 draws nothing.
        if (!arrowVisible) {
            return;
        }
        int x = 25;
        int y = 35;
        int frame = animFrame % 26;
        if (frame < 26) {
            switch (side) {
                case 1:
                    mainSheet.draw(x, screenHeight / 2, 0, frame, 2, graphics);
                    break;

                case 2:
                    mainSheet.draw(screenWidth - x, screenHeight / 2, 0, frame, 0, graphics);
                    break;

                case 3:
                    mainSheet.draw(screenWidth / 2, y, 0, frame, 6, graphics);
                    break;

                case 4:
                    mainSheet.draw(screenWidth / 2, screenHeight - y, 0, frame, 4, graphics);
            }
        }
    }

    // Paints the "!" mark (mainSheet animation 1). While exclaimTimed, the
    // player's exclaimMark is cleared after 12 frames.
    public static void paintExclaimMark(int x, int y) {
        // exclaimFrame is incremented before use, so frames run 1..5, 0. exclaimMark is cleared from
        // the 13th paint on.
        mainSheet.draw(x, y, 1, ++exclaimFrame % 6, 0, graphics);
        if (exclaimTimed && exclaimFrame > 12) {
            player.exclaimMark = false;
        }
    }

    // Paints the "?" mark (mainSheet animation 2). While questionTimed, the
    // player's questionMark flag is cleared after 12 frames.
    public static void paintQuestionMark(int x, int y) {
        // questionFrame is incremented before use, so frames run 1 to 5 and then 0, and a timed
        // mark clears from the 13th paint on.
        mainSheet.draw(x, y, 2, ++questionFrame % 6, 0, graphics);
        if (questionTimed && questionFrame > 12) {
            player.questionMark = false;
        }
    }

    // Sets player.exclaimMark and exclaimTimed; restarts exclaimFrame when active.
    public void showExclaimMark(boolean active) {
        // exclaimMark is set even when active is false. In that case paintExclaimMark never clears it, and
        // only hideExclaimMark does.
        player.exclaimMark = true;
        exclaimTimed = active;
        if (exclaimTimed) {
            exclaimFrame = 0;
        }
    }

    // Clears player.exclaimMark and exclaimTimed.
    public void hideExclaimMark() {
        player.exclaimMark = false;
        exclaimTimed = false;
    }

    // Sets player.questionMark and questionTimed; restarts questionFrame when active.
    public void showQuestionMark(boolean active) {
        // questionMark is set even when active is false. paintQuestionMark clears it only while questionTimed, so
        // otherwise hideQuestionMark is needed.
        player.questionMark = true;
        questionTimed = active;
        if (questionTimed) {
            questionFrame = 0;
        }
    }

    // Clears player.questionMark and questionTimed.
    public void hideQuestionMark() {
        player.questionMark = false;
        questionTimed = false;
    }

    // Paints animation 15 of the main sheet at the bottom centre of the screen.
    private void drawTipIcon() {
        int x = screenWidth / 2;
        int y = screenHeight - 10;
        mainSheet.draw(x, y, 15, 0, 0, graphics);
    }

    // Paints animation 4 of the icon sheet at the bottom centre of the screen.
    private void drawTextBoxIcon() {
        int x = screenWidth / 2;
        int y = screenHeight - 10;
        iconSheet.draw(x, y, 4, 0, 0, graphics);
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

        // textTimer counts down once per call and stops at 0; the reset after each line makes the
        // player wait textDelay frames before the next confirm counts.
        textTimer = --textTimer < 0 ? (byte) 0 : textTimer;
        if (textTimer <= 0 && (consumeKey(keyFire) || consumeKey(keySoftLeft))) {
            String text = levelTexts[world.levelIndex][scriptLine].substring(textOffset);
            // step is how many characters two lines hold: 2 * (240 - 40) / charWidth, which is 33
            // with charWidth 12.
            int step = 2 * (screenWidth - 2 * hudX) / charWidth;
            if (text.length() > step) {
                textOffset += step;
            } else {
                // lastLine is the index of the final line of this level's dialog. Reaching its end
                // unlocks input instead of advancing scriptLine.
                if (scriptLine == lastLine) {
                    textOffset = 0;
                    inputLocked = false;
                    textTimer = textDelay;
                    if (world.levelIndex == 14) {
                        currentStage = 1;
                    }
                } else {
                    textOffset = 0;
                    scriptLine++;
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
            // unmirrored. The image's bottom centre sits at (left, y), directly
            // above the text box.
            byte transform = (byte) (index != 0 ? 0 : 2);
            short width = (short) faceIcons[index].getWidth();
            short height = (short) faceIcons[index].getHeight();
            short left = (short) (index != 3
                    ? screenWidth - (width >> 1)
                    : (width >> 1));
            g.setClip(left - (width >> 1), y - height, width, height);
            g.drawRegion(faceIcons[index], 0, 0, width, height, transform, left, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    // Draws the dialog box: portrait, bottom icon and the text from
    // textOffset on, clipped to two lines.
    private void paintTextBox(String text) {
        // The box is two lines tall at y 254 and 200 wide; the portrait is drawn above its top
        // edge.
        short top = (short) (screenHeight - hudY);
        short width = (short) (screenWidth - 2 * hudX);
        short height = (short) (lineHeight * 2);
        paintFaceIcon(text, top, graphics);
        drawTextBoxIcon();
        graphics.setClip(hudX, top, width, height);
        Draw.drawWrappedText(0, text.substring(textOffset), width, hudX, top, (short) 0, graphics, font);
        paintHint(screenWidth - 15, screenHeight - 25);
    }

    // Opens a tip. Target 0 shows a short tip that closes by itself;
    // otherwise the tip waits for input.
    public static void showTip(byte target, byte value, String text) {
        // For target 0, value is an index into tipTexts, shown for about 11 frames. Otherwise
        // value becomes tipIndex, which indexes keyHelpTexts, or selects an action when it is
        // above 50.
        if (target == 0) {
            shortTipShowing = true;
            tipIndex = 0;
            shortTipIndex = value;
        } else {
            awaitingInput = true;
            tipIndex = value;
            shortTipIndex = 0;
        }
        tipMessage = text;
        shortTipTimer = 0;
        tipFrames = 0;
        // Clearing the key keeps the press that opened the tip from closing it at once.
        pendingKeyCode = keyNone;
    }

    // Tip input. Ignored while needRedraw or tutorialRunning, and while levelScriptRunning
    // unless in level 7. For tips above 50 a confirm key runs the tip's
    // action (51 = restore HP and mana for 1000 gold, 52 = midlet action)
    // and star cancels. Other tips close on a confirm key, but only after a
    // minimum number of frames for quest-complete tips and tip 50.
    private void handleTipInput() {
        // Input is ignored entirely while needRedraw or the tutorial runs; the tutorial reads tip
        // keys itself.
        if (needRedraw || tutorialRunning) {
            return;
        }

        // Outside level 7, a running level script keeps tip input to itself.
        if (!levelScriptRunning || world.levelIndex == 7) {
            if (tipIndex > 50) {
                if (consumeKey(keyFire) || consumeKey(keySoftLeft)) {
                    switch (tipIndex) {
                        case 51:
                            // For example with 1500 gold the player pays 1000, keeps 500, and hp
                            // and mp are refilled; with less, only a short tip appears.
                            if (player.gold >= 1000) {
                                player.gold = player.gold - 1000;
                                player.hp = player.maxHp;
                                player.mp = player.maxMp;
                                showTip((byte) 0, (byte) 20, "恢复体力和魔法");
                            } else {
                                showTip((byte) 0, (byte) 20, "金钱不足");
                            }
                            break;

                        case 52:
                            midlet.onConfirm();
                            break;
                    }

                    awaitingInput = false;
                } else if (consumeKey(keySoftRight)) {
                    awaitingInput = false;
                }
            } else if (consumeKey(keyFire) || consumeKey(keySoftLeft)) {
                // tipIndex is range-checked before keyHelpTexts is indexed. drawTip counts
                // tipFrames up once per frame, so quest-complete tips stay open for at least 8
                // frames and tip 50 for at least 5.
                if ((tipIndex < keyHelpTexts.length && keyHelpTexts[tipIndex].startsWith("任务完成")
                        || (tipMessage != null && tipMessage.startsWith("任务完成")))
                        && tipFrames < 8) {
                    return;
                }

                if (tipIndex == 50 && tipFrames < 5) {
                    return;
                }

                awaitingInput = false;
            }
        }
    }

    // Draws the current tip. Counts tipFrames up each frame and draws the
    // bottom icon for tips below 50. Long texts go to a message box or the
    // dialog box, short ones are drawn in a small clipped area.
    private void drawTip() {
        try {

            // tipFrames counts every frame the tip is drawn, which handleTipInput uses as a
            // minimum display time.
            tipFrames++;
            if (tipIndex < 50) {
                drawTipIcon();
            }

            int extra = 0;
            int gap = 10;
            if (tipIndex >= 12 || tipMessage != null) {
                extra = 18;
            }

            // With a 240 by 320 screen the small box is 80 wide at (90, 260), or 98 wide at (72,
            // 260) for tips from index 12 or with a message. Text of at least 2 * boxW / charWidth
            // characters goes to the script text box instead.
            int boxX = screenWidth / 2 - 30 - extra;
            int boxY = screenHeight - 50 - gap;
            int boxW = 80 + extra;
            int boxH = 2 * (lineHeight + 1);

            graphics.setClip(boxX, boxY, boxW, boxH);
            int drawHint = 1;
            if (tipMessage != null) {
                if (tipIndex > 50) {
                    // For action tips, when lineHeight is at least 15 and the message is wider
                    // than three box lines, a box 30 wider and 20 taller is used; tip 51's normal
                    // box sits 60 pixels higher.
                    if (lineHeight >= 15 && font.stringWidth(tipMessage) >= 3 * (tipWidth - 8)) {
                        drawMessageBox((screenWidth >> 1) - (tipWidth + 30) / 2, (screenHeight >> 1) - (tipHeight + 20) / 2, tipWidth + 30, tipHeight + 20, tipMessage, (byte) 3);
                    } else {
                        drawMessageBox((screenWidth >> 1) - tipWidth / 2, (screenHeight >> 1) - tipHeight / 2 + (tipIndex != 51 ? 0 : -60), tipWidth, tipHeight, tipMessage, (byte) 3);
                    }
                } else if (tipIndex == 50) {
                    if (lineHeight >= 15 && font.stringWidth(tipMessage) >= 2 * (tipWidth - 8)) {
                        drawMessageBox((screenWidth >> 1) - (tipWidth + 30) / 2, (screenHeight >> 1) - (tipHeight + 20) / 2, tipWidth + 30, tipHeight + 20, tipMessage, (byte) 1);
                    } else {
                        drawMessageBox((screenWidth >> 1) - tipWidth / 2, (screenHeight >> 1) - tipHeight / 2, tipWidth, tipHeight, tipMessage, (byte) 1);
                    }
                } else {
                    // shortTipTimer passes 10 on the 11th frame, so the short tip closes by itself after
                    // 11 frames.
                    if (shortTipShowing && ++shortTipTimer > 10) {
                        shortTipShowing = false;
                        shortTipTimer = 0;
                    }
                    if (tipMessage.length() >= 2 * boxW / charWidth) {
                        paintTextBox(tipMessage);
                        drawHint = 0;
                    } else {
                        Draw.drawWrappedText(0, tipMessage, (short) boxW, (short) boxX, (short) boxY, (short) 0, graphics, font);
                    }
                }
            } else if (shortTipShowing) {
                if (tipTexts[shortTipIndex].length() >= 2 * boxW / charWidth) {
                    paintTextBox(tipTexts[shortTipIndex]);
                    drawHint = 0;
                } else {
                    Draw.drawWrappedText(0, tipTexts[shortTipIndex], (short) boxW, (short) boxX, (short) boxY, (short) 0, graphics, font);
                }
                if (++shortTipTimer > 10) {
                    shortTipShowing = false;
                    shortTipTimer = 0;
                }
            } else if (keyHelpTexts[tipIndex].length() >= 2 * boxW / charWidth) {
                paintTextBox(keyHelpTexts[tipIndex]);
                drawHint = 0;
            } else {
                Draw.drawWrappedText(0, keyHelpTexts[tipIndex], (short) boxW, (short) boxX, (short) boxY, (short) 0, graphics, font);
            }

            if (tipIndex < 50 && drawHint != 0 && !shortTipShowing) {
                paintHint(screenWidth / 2 + 45, screenHeight - 22);
            }
        } catch (Exception ex) {
            Draw.log("DrawTip=" + tipMessage, "::" + shortTipShowing, "::" + shortTipIndex, "::" + tipIndex);
            ex.printStackTrace();
        }

    }

  private void openRepairPrompt() {
    this.repairPromptOpen = true;
  }

  /**
   * Draws the repair question in a 140 by 100 box at (50, 50) with confirm and return labels.
   */
  private void drawRepairPrompt()
  {
    drawMessageBox((screenWidth >> 1) - 70, ((screenHeight >> 1) - 50) - 60, 140, 100, "花费1000金币修复武器耐久?", (byte)3);
  }

  /**
   * Confirm pays 1000 gold and refills the energy field matching player.category (energyA, energyB
   * or energyC) to energyMax; too little gold shows a short tip instead. Either way, or on the
   * right soft key, the prompt closes.
   */
  private void repairWeapon()
  {
    if ((consumeKey(keyFire)) || (consumeKey(keySoftLeft)))
    {
      if (player.gold >= 1000)
      {
        player.gold -= 1000;

        if (player.category == 0)
          player.energyA = player.energyMax;
        else if (player.category == 1)
          player.energyB = player.energyMax;
        else if (player.category == 2) {
          player.energyC = player.energyMax;
        }

        showTip((byte)0, (byte)0, "耐久恢复");
      } else {
        showTip((byte)0, (byte)0, "金钱不足");
      }
      this.repairPromptOpen = false;
    } else if (consumeKey(keySoftRight)) {
      this.repairPromptOpen = false;
    }
  }

  /**
   * slotCursor is the slot cursor, 0 to 2. Existing slots are marked owned, but
   * entries already true are not cleared.
   */
  private void openSlotDialog(boolean saveAllowed) {
    // Opens the dialog on slot 0 with its sub-menu closed; saveAllowed decides whether confirm
    // saves or only loads.
    this.slotDialogOpen = true;
    this.slotCursor = 0;
    this.slotMenuOpen = false;
    this.slotMenuCursor = 0;
    this.saveAllowed = saveAllowed;

    for (byte i = 0; i < slotCount; i = (byte)(i + 1))
      if (Draw.slotExists(i)) {
        this.slotUsed[i] = true;
      }
  }

  /**
   * Slots are 48 pixels apart. Used slots show their level number and marker frame 10 + slot, and
   * the open sub-menu highlights frame 13 + option + 3 * slot.
   */
  private void drawSlotDialog(boolean saveAllowed)
  {
    dialogSheet.draw(screenWidth >> 1, screenHeight >> 1, 9, 0, 0, graphics);

    dialogSheet.draw(screenWidth >> 1, screenHeight >> 1, 39 + this.slotCursor, 0, 0, graphics);
    dialogSheet.draw(screenWidth >> 1, screenHeight >> 1, 42, 0, 0, graphics);

    for (byte i = 0; i < slotCount; i = (byte)(i + 1)) {
      if (this.slotUsed[i]) {
        graphics.setClip((screenWidth >> 1) + 25, (screenHeight >> 1) - 48, screenWidth >> 1, screenHeight >> 1);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("").append(slotLevels[i]).toString(), (screenWidth >> 1) + 25, ((screenHeight >> 1) - 48) + 48 * i, 0);

        dialogSheet.draw(screenWidth >> 1, screenHeight >> 1, 10 + i, 0, 0, graphics);
      }
    }
    if (this.slotMenuOpen) {
      dialogSheet.draw(screenWidth >> 1, screenHeight >> 1, 13 + this.slotMenuCursor + 3 * this.slotCursor, 0, 0, graphics);
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(65280);
    // The label is pinned 4 px from the corner.
    graphics.drawString("返回", screenWidth - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
  }

  /**
   * With saveAllowed, confirming on an empty slot saves straight away, while an occupied slot opens
   * the sub-menu (0 save, 1 load, 2 delete). Without it, confirm only loads an occupied slot.
   */
  private void handleSlotDialogInput(boolean saveAllowed)
  {
    // Sub-menu open: up and down pick 0 to 2, and confirm saves, loads or deletes the selected
    // slot, then closes the sub-menu.
    if (this.slotMenuOpen)
    {
      if (consumeKey(keyUp)) {
        if (this.slotMenuCursor > 0) {
          this.slotMenuCursor = (byte)(this.slotMenuCursor - 1);
        }
      }
      else if (consumeKey(keyDown)) {
        if (this.slotMenuCursor < 2) {
          this.slotMenuCursor = (byte)(this.slotMenuCursor + 1);
        }
      }
      else if ((consumeKey(keyFire)) || (consumeKey(keySoftLeft)))
      {
        switch (this.slotMenuCursor) {
        case 0:
          Draw.saveSlot(this.slotCursor);
          this.slotUsed[this.slotCursor] = true;
          showTip((byte)1, (byte)17, null);
          break;
        case 1:
          // slotCursor still holds the chosen slot here, and the continue load reads it at 50
          // percent.
          setStateAndEnter((byte)-1, STATE_CONTINUE);
          break;
        case 2:
          this.slotUsed[this.slotCursor] = false;
          Draw.deleteSlot(this.slotCursor);
          showTip((byte)1, (byte)18, null);
        }

        this.slotMenuOpen = false;
        this.slotMenuCursor = 0;
      } else if (consumeKey(keySoftRight)) {
        this.slotMenuOpen = false;
        this.slotMenuCursor = 0;
      }
    }
    else if (consumeKey(keyUp)) {
      // With the sub-menu closed, up and down move over the three slots without wrapping.
      if (this.slotCursor > 0) {
        this.slotCursor = (byte)(this.slotCursor - 1);
      }
    }
    else if (consumeKey(keyDown)) {
      if (this.slotCursor < 2) {
        this.slotCursor = (byte)(this.slotCursor + 1);
      }
    }
    else if ((consumeKey(keyFire)) || (consumeKey(keySoftLeft)))
    {
      if (saveAllowed) {
        if (this.slotUsed[this.slotCursor]) {
          this.slotMenuOpen = true;
          this.slotMenuCursor = 0;
        } else {
          Draw.saveSlot(this.slotCursor);
          this.slotUsed[this.slotCursor] = true;
          showTip((byte)1, (byte)17, null);
        }
      }
      else if (this.slotUsed[this.slotCursor]) {
        setStateAndEnter((byte)-1, STATE_CONTINUE);
      }
    }
    else if (consumeKey(keySoftRight)) {
      // The right soft key closes the dialog.
      this.slotDialogOpen = false;
      this.slotCursor = 0;
    }
  }

  /**
   * Teleporter rows are gated by quest states: exit 0 needs quest 4 at 2 or above, exit 1 quest 6,
   * exit 2 quest 14, and exit 6 needs quest 8 at exactly 5. Any other exit, including 3 to 5,
   * returns false.
   */
  private boolean isStageUnlocked(byte exit)
  {
    switch (exit) {
    case 0:
      if (questStates[4] >= 2) {
        return true;
      }

      break;
    case 6:
      if (questStates[8] == 5) {
        return true;
      }

      break;
    case 2:
      if (questStates[14] >= 2) {
        return true;
      }

      break;
    case 1:
      if (questStates[6] >= 2) {
        return true;
      }
      break;
    default:
      break;
    }
    return false;
  }

  /**
   * Opens the teleport list on its first row with the prompt option reset.
   */
  private void openTeleportMenu()
  {
    this.teleportMenuOpen = true;
    this.teleportCursor = 0;
    this.teleportConfirmOption = 0;
  }

  private void drawTeleportMenu()
  {
    // Row frames are 23, 24 and 25 plus 3 * cursor for the plain, yes and no highlights; each
    // unlocked destination adds frame 32 + exit.
    dialogSheet.draw(screenWidth >> 1, screenHeight >> 1, 22, 0, 0, graphics);

    dialogSheet.draw(screenWidth >> 1, screenHeight >> 1, 23 + 3 * this.teleportCursor, 0, 0, graphics);

    // Beyond x 500 the rows stand for exits 0 to 2, otherwise for exits 3 to 5.
    int start = 3;
    if (player.posX > 500) {
      start = 0;
    }

    for (byte i = (byte)start; i < 3 + start; i = (byte)(i + 1)) {
      if (isStageUnlocked(i))
      {
        dialogSheet.draw(screenWidth >> 1, screenHeight >> 1, 32 + i, 0, 0, graphics);
      }

    }

    if (this.teleportConfirmOpen)
    {
      if (this.teleportConfirmOption == 0)
        dialogSheet.draw(screenWidth >> 1, screenHeight >> 1, 24 + 3 * this.teleportCursor, 0, 0, graphics);
      else if (this.teleportConfirmOption == 1)
        dialogSheet.draw(screenWidth >> 1, screenHeight >> 1, 25 + 3 * this.teleportCursor, 0, 0, graphics);
    }
  }

  private void handleTeleportMenuInput()
  {
    // While the prompt is open, up and down both toggle teleportConfirmOption between 0 (yes) and 1 (no).
    if (this.teleportConfirmOpen)
    {
      if (consumeKey(keyUp)) {
        if (this.teleportConfirmOption == 0)
          this.teleportConfirmOption = 1;
        else {
          this.teleportConfirmOption = 0;
        }

      }
      else if (consumeKey(keyDown)) {
        if (this.teleportConfirmOption == 0)
          this.teleportConfirmOption = 1;
        else {
          this.teleportConfirmOption = 0;
        }

      }
      else if (consumeKey(keyFire)) {
        if (this.teleportConfirmOption == 0)
        {
          // firstTeleportHint is one-shot: the confirm goes to transition 17 and the flag is cleared
          // before returning.
          if (firstTeleportHint) {
            startScriptDialog((byte)17, (byte)17);

            firstTeleportHint = false;

            return;
          }

          // Each teleport puts one type 9 item in the bag; when the bag cannot take it the trip is
          // refused with a tip.
          if (inventory.addItem(9, 1)) {
            // The scene chosen uses a threshold of 200, unlike the 500 used for the menu rows.
            // Above 200 the scene is teleportCursor, otherwise 3 + teleportCursor.
            if (player.posX > 200) {
              this.teleportConfirmOpen = false;
              this.teleportMenuOpen = false;

              setStateAndEnter(this.teleportCursor, STATE_GAME);
            }
            else {
              this.teleportConfirmOpen = false;
              this.teleportMenuOpen = false;

              setStateAndEnter((byte)(3 + this.teleportCursor), STATE_GAME);
            }
          }
          else
          {
            showTip((byte)1, (byte)20, "背包已满,无法自动获得回城卷");
          }
        }
        else if (this.teleportConfirmOption == 1)
        {
          this.teleportConfirmOption = 0;

          this.teleportConfirmOpen = false;
        }
      } else if (consumeKey(keySoftRight)) {
        this.teleportConfirmOpen = false;
      }

    }
    else if (consumeKey(keyUp)) {
      // Outside the prompt, up and down move over three rows without wrapping, and fire opens the
      // prompt for an unlocked row.
      if (this.teleportCursor > 0) {
        this.teleportCursor = (byte)(this.teleportCursor - 1);
      }
    }
    else if (consumeKey(keyDown)) {
      if (this.teleportCursor < 2) {
        this.teleportCursor = (byte)(this.teleportCursor + 1);
      }
    }
    else if (consumeKey(keyFire)) {
      // The unlock check uses the same x 500 split as the drawn rows, so the cursor row maps to
      // exit cursor or cursor + 3.
      if (player.posX > 500) {
        if (isStageUnlocked(this.teleportCursor)) {
          this.teleportConfirmOpen = true;
          this.teleportConfirmOption = 0;
        } else {
          showTip((byte)1, (byte)20, "尚未接到此任务");
        }
      }
      else if (isStageUnlocked((byte)(this.teleportCursor + 3))) {
        this.teleportConfirmOpen = true;
        this.teleportConfirmOption = 0;
      } else {
        showTip((byte)1, (byte)20, "尚未接到此任务");
      }
    }
    else if (consumeKey(keySoftRight))
      this.teleportMenuOpen = false;
  }

  /**
   * Opens the task panel on its list page with the cursor, paging and prompt reset.
   */
  private void initTaskList()
  {
    this.taskPanelPage = 1;
    this.taskPanelOpen = true;
    taskLineIndex = 0;
    this.textOffset = 0;
    this.taskConfirmOpen = false;
    this.taskCursor = 0;

    // at most seven entries can be selected in the list
    this.taskRowCount = ((byte)this.npcQuests.size());
    if (this.taskRowCount > 7) {
      this.taskRowCount = 7;
    }
  }

  /**
   * Page 0 shows the current task line in the script text box. Page 1 draws the NPC's quests with
   * type and state icons, the description of the selected one, and the accept, submit and return
   * buttons.
   */
  private void drawTaskState()
  {
    try {
      switch (this.taskPanelPage)
      {
      case 0:
        paintTextBox(this.taskLines[taskLineIndex]);
        break;
      case 1:
        Draw.fillGradient(4822961, 541824, 3308464, 0, 0, screenWidth, screenHeight, graphics);

        Draw.drawPanel(3308464, 16711352, 100, 2, 138, 140, graphics);

        Draw.drawPanel(3308464, 16711352, 2, 150, screenWidth - 4, screenHeight - 150, graphics);

        iconSheet.draw(screenWidth >> 1, screenHeight >> 1, 52, 0, 0, graphics);

        // Frame 57 animates through four frames driven by animFrame.
        iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) - 5, 57, animFrame % 4, 0, graphics);

        iconSheet.draw(screenWidth >> 1, screenHeight >> 1, 77 + dialogGroup, 0, 0, graphics);

        int listX = screenWidth / 2 + 10;
        int listY = 5;
        int listWidth = screenWidth / 2 - 10;

        int rowHeight = 19;

        int textX = 10;
        int textY = (screenHeight >> 1) + 15;
        int textWidth = screenWidth - 20;
        int textHeight = 100;

        for (int row = 0; row < this.npcQuests.size(); row++) {
          int questIndex = Integer.parseInt((String)this.npcQuests.elementAt(row));

          // Rows are 19 pixels apart in a clip eight rows tall on the right half of the screen.
          graphics.setClip(listX, listY, listWidth, rowHeight * 8);

          Draw.drawWrappedText(0, GameScriptData.questEntries[questIndex][0].substring(3), (short)(listWidth + 100), (short)listX, (short)(listY + row * rowHeight), (short)0, graphics, font);

          if (GameScriptData.questEntries[questIndex][0].startsWith("(主)"))
            iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + rowHeight * row, 53, 0, 0, graphics);
          else if (GameScriptData.questEntries[questIndex][0].startsWith("(支)")) {
            iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + rowHeight * row, 54, 0, 0, graphics);
          }

          if (questStates[questIndex] == 2)
            iconSheet.draw((screenWidth >> 1) - 130, (screenHeight >> 1) + rowHeight * row, 85, 0, 0, graphics);
          else if (questStates[questIndex] == 3) {
            iconSheet.draw((screenWidth >> 1) - 130, (screenHeight >> 1) + rowHeight * row, 86, 0, 0, graphics);
          }

        }

        int questIndex = Integer.parseInt((String)this.npcQuests.elementAt(this.taskCursor));

        // short descriptions are indented
        int indent = 0;
        if ((new StringBuffer().append(GameScriptData.taskTypeLabel).append(GameScriptData.questEntries[questIndex][1]).toString().length() * charWidth <= textWidth / 2)) {
          indent = screenWidth >> 2;
        }

        graphics.setClip(textX, textY, textWidth, textHeight);

        Draw.drawWrappedText(0, new StringBuffer().append(GameScriptData.taskTypeLabel).append(GameScriptData.questEntries[questIndex][1]).toString(), (short)textWidth, (short)textX, (short)(textY + 25), (short)indent, graphics, font);

        // The action button depends on the selected quest's state: 1 offers accepting, 3 offers
        // handing in.
        if (questStates[questIndex] == 1) {
          Draw.drawButton((screenWidth - 7 * charWidth) / 2, screenHeight - lineHeight - 4, 7 * charWidth, lineHeight + 4, 0, "按5键接受任务", graphics, font);
        }
        else if (questStates[questIndex] == 3) {
          Draw.drawButton((screenWidth - 7 * charWidth) / 2, screenHeight - lineHeight - 4, 7 * charWidth, lineHeight + 4, 0, "按5键提交任务", graphics, font);
        }

        Draw.drawButton(screenWidth - 2 * charWidth - 4, screenHeight - lineHeight - 4, 2 * charWidth + 4, lineHeight + 4, 0, "返回", graphics, font);

        iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + rowHeight * this.taskCursor, 58, 0, 0, graphics);

        // The confirmation prompt uses frames 55/56 when accepting and 83/84 when submitting.
        // taskConfirmOption 0 is yes and 1 is no.
        if (this.taskConfirmOpen) {
          if (this.acceptingTask) {
            if (this.taskConfirmOption == 0) {
              iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + 0 + rowHeight * this.taskCursor, 55, 0, 0, graphics);
            } else if (this.taskConfirmOption == 1) {
              iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + 0 + rowHeight * this.taskCursor, 56, 0, 0, graphics);
            }

          }
          else if (this.taskConfirmOption == 0) {
            iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + 0 + rowHeight * this.taskCursor, 83, 0, 0, graphics);
          } else if (this.taskConfirmOption == 1) {
            iconSheet.draw(screenWidth >> 1, (screenHeight >> 1) + 0 + rowHeight * this.taskCursor, 84, 0, 0, graphics);
          }
        }
      }
    }
    catch (Exception e) {
      Draw.log(new StringBuffer().append("任务状态ID:").append(this.taskPanelPage).toString());
      e.printStackTrace();
    }
  }

  /**
   * Page 0 pages through taskLines on each confirm. Page 1 moves the cursor, opens the yes/no
   * prompt and, on yes, copies the accept or submit lines into taskLines and switches to page 0.
   */
  private void updateTaskState() {
    try {
      switch (this.taskPanelPage)
      {
      case 0:
        if ((!consumeKey(keyFire)) && (!consumeKey(keySoftLeft))) {
          break;
        }
        String nextText = this.taskLines[taskLineIndex].substring(this.textOffset);
        // characters shown per page
        int textX = 2 * (screenWidth - 2 * this.hudX) / charWidth;

        // Each confirm press advances one page. After the last page of the last line, an accept
        // stores state 2 for quest currentQuest, while a submit grants the reward instead.
        if (nextText.length() > textX) {
          this.textOffset += textX;
        }
        else if (taskLineIndex < this.taskLines.length - 1) {
          this.textOffset = 0;

          taskLineIndex = (byte)(taskLineIndex + 1);
        }
        else
        {
          if (this.acceptingTask) {
            questStates[currentQuest] = 2;
            // Quests numbered 30 and above are accepted without the tip.
            if (currentQuest < 30)
              showTip((byte)1, (byte)20, "接受任务");
            refreshQuestList(false);
          }
          else {
            grantQuestReward();
          }
          this.taskPanelOpen = false;
          taskLineIndex = 0;
          this.textOffset = 0;
        }break;
      case 1:
        // An empty npcQuests makes elementAt throw ArrayIndexOutOfBoundsException, which
        // the catch below logs.
        int questIndex = Integer.parseInt((String)this.npcQuests.elementAt(this.taskCursor));

        if (this.taskConfirmOpen) {
          if (consumeKey(keyUp)) {
            if (this.taskConfirmOption == 0)
              this.taskConfirmOption = 1;
            else {
              this.taskConfirmOption = 0;
            }
          }
          else if (consumeKey(keyDown)) {
            if (this.taskConfirmOption == 0)
              this.taskConfirmOption = 1;
            else {
              this.taskConfirmOption = 0;
            }
          }
          else if (consumeKey(keyFire)) {
            if (this.taskConfirmOption == 0) {
              this.taskConfirmOpen = false;

              currentQuest = questIndex;

              this.taskPanelPage = 0;

              int length = 0;

              // State 1 loads the accept dialogue (questTable column 2), and state 3 loads
              // the submit dialogue (column 4). The lines are copied into taskLines, which
              // case 0 pages through.
              if (questStates[questIndex] == 1) {
                length = GameScriptData.acceptDialogueLines[dialogGroup][GameScriptData.questTable[currentQuest][2]].length;

                if (length == 0)
                  this.taskLines = null;
                else {
                  this.taskLines = new String[length];
                  System.arraycopy(GameScriptData.acceptDialogueLines[dialogGroup][GameScriptData.questTable[currentQuest][2]], 0, this.taskLines, 0, GameScriptData.acceptDialogueLines[dialogGroup][GameScriptData.questTable[currentQuest][2]].length);
                }
              }
              else if (questStates[questIndex] == 3) {
                length = GameScriptData.submitDialogueLines[dialogGroup][GameScriptData.questTable[currentQuest][4]].length;

                if (length == 0)
                  this.taskLines = null;
                else {
                  this.taskLines = new String[length];
                  System.arraycopy(GameScriptData.submitDialogueLines[dialogGroup][GameScriptData.questTable[currentQuest][4]], 0, this.taskLines, 0, GameScriptData.submitDialogueLines[dialogGroup][GameScriptData.questTable[currentQuest][4]].length);
                }
              }

              // A submit without dialogue lines pays the reward at once and closes the panel.
              if ((questStates[questIndex] == 3) && (this.taskLines == null)) {
                this.taskPanelOpen = false;
                grantQuestReward();
              }
            } else if (this.taskConfirmOption == 1) {
              this.taskConfirmOpen = false;
            }
          }
          else if (consumeKey(keySoftRight))
            this.taskConfirmOpen = false;
        }
        else {
          if (consumeKey(keyUp)) {
            if (this.taskCursor > 0)
              this.taskCursor = (byte)(this.taskCursor - 1);
          }
          else if (consumeKey(keyDown)) {
            // The cursor is capped at taskRowCount - 1, so at most 7 rows are selectable even when
            // more are listed.
            if (this.taskCursor < this.taskRowCount - 1)
              this.taskCursor = (byte)(this.taskCursor + 1);
          }
          else if (consumeKey(keyFire)) {
            // Fire opens the prompt only for quests in state 1 (accept) or state 3 (submit).
            if (questStates[questIndex] == 1) {
              this.acceptingTask = true;

              this.taskConfirmOpen = true;
              this.taskConfirmOption = 0;
            } else if (questStates[questIndex] == 3) {
              this.acceptingTask = false;

              this.taskConfirmOpen = true;
              this.taskConfirmOption = 0;
            }
          }
          else if (consumeKey(keySoftRight))
            this.taskPanelOpen = false;
        }
        break;
      }
    }
    catch (Exception e) {
      Draw.log(new StringBuffer().append("TaskState_err=").append(this.taskPanelPage).toString());
      e.printStackTrace();
    }
  }

  /**
   * timerMinutes counts the outer unit, timerSeconds the inner one, and timerTicks the calls within
   * each inner step.
   */
  private static void setTimer(byte minutes)
  {
    timerMinutes = minutes;
    timerSeconds = 60;
    timerTicks = 15;
  }

  private static void drawTimer()
  {
    // The countdown spends 17 calls per timerSeconds step: timerTicks runs 15 down to -1, then resets
    // to 15. timerSeconds likewise runs 60 down to -1 before timerMinutes drops by one. The block
    // stops drawing once timerMinutes and timerSeconds are both at or below zero.
    if ((timerMinutes > 0) || (timerSeconds > 0))
    {
      // counts down minutes and seconds while in state 30
      if (currentState == statePlay) {
        if (timerSeconds >= 0) {
          if (timerTicks >= 0)
            timerTicks = (byte)(timerTicks - 1);
          else {
            timerSeconds = (byte)(timerSeconds - 1);
            timerTicks = 15;
          }
        } else {
          timerMinutes = (byte)(timerMinutes - 1);
          timerSeconds = 60;
        }

      }

      // Minutes go at x 104, y 50, the colon 9 pixels right of that and the seconds 36 pixels
      // right; below 10 a zero is drawn 14 pixels before the seconds.
      int x = (screenWidth >> 1) - 16;
      int y = 50;

      Draw.drawNumber(x, y, 16, timerMinutes, 0, Effect.digits, 0, false, graphics);

      graphics.setClip(x - 5, y - 12, 100, 50);
      graphics.setColor(16777215);
      graphics.drawString(":", x + 9, y, Graphics.HCENTER | Graphics.BOTTOM);

      if (timerSeconds < 10) {
        Draw.drawNumber(x + 36 - 14, y, 16, 0, 0, Effect.digits, 0, true, graphics);
      }

      Draw.drawNumber(x + 36, y, 16, timerSeconds, 0, Effect.digits, 0, true, graphics);
    }
  }

  /**
   * Moves an accepted quest, state 2, to state 3 once its goal holds, then refreshes the quest
   * list and the NPC marks. Quests without a goal check complete on the first call.
   */
  private static void completeTask(int questIndex)
  {
    if (questStates[questIndex] != 2) {
      return;
    }

    switch (questIndex) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 8:
    case 7:
    case 13:
    case 15:
      break;
    // Quest 4 needs player level 5.
    case 4:
      if (player.level < 5) {
        return;
      }
      break;
    case 5:
      if (barbarianKills < 20) {
        return;
      }
      break;
    // Away from level 9, quest 6 only restarts its timer and stays at state 2.
    case 6:
      if (world.levelIndex == 9)
      {
        if (actors.size() > 0) {
          return;
        }
        // Quest 6 completes on level 9 only after every actor is gone, and only while the timer
        // still runs (drawTimer stops it at 0:00). Otherwise the failure tip shows and the quest
        // stays at state 2.
        if ((timerMinutes > 0) || (timerSeconds > 0)) break;
        showTip((byte)0, (byte)20, "任务失败！需要回到城堡后重新挑战。"); return;
      }

      setTimer((byte)2);
      return;
    case 9:
      if (!quest9GoalMet) {
        return;
      }
      break;
    case 10:
      if (!quest10GoalMet) {
        return;
      }
      break;
    case 11:
      if (!quest11GoalMet) {
        return;
      }
      break;
    case 12:
      if (!quest12GoalMet) {
        return;
      }
      // Completing quest 12 also starts a level load through exit 0.
      setStateAndEnter((byte)0, STATE_GAME);
      break;
    case 14:
      if ((world.levelIndex != 10) || (!quest14GoalMet))
        return;
      break;
    case 16:
      // Quest 16 never reaches state 3 here; it only loads exit 7.
      setStateAndEnter((byte)7, STATE_GAME);
      return;
    default:
      return;
    }

    // Quests 0 to 3, 7, 8, 13 and 15 complete silently; the rest show a tip.
    if ((questIndex > 3) && (questIndex != 7) && (questIndex != 8) && (questIndex != 13) && (questIndex != 15))
    {
      if ((questIndex == 15) || (questIndex == 24))
        showTip((byte)1, (byte)20, "探索完毕");
      else
        showTip((byte)1, (byte)20, "任务完成");
    }
    questStates[questIndex] = 3;

    refreshQuestList(true);
    refreshQuestList(false);
  }

  /**
   * This only acts on accepted quests (state 2) and feeds the conditions completeTask checks. It
   * returns true for every handled case, even when barbarianKills is already capped at the 20 that
   * quest 5 needs.
   */
  public static boolean updateQuestProgress(int questId)
  {
    if (questStates[questId] != 2) {
      return false;
    }

    switch (questId) {
    case 5:
      if (barbarianKills < 20)
        barbarianKills = (byte)(barbarianKills + 1);
      return true;
    case 6:
      if (world.levelIndex == 9) {
        drawTimer();
      }
      return true;
    case 9:
      quest9GoalMet = true;
      return true;
    case 10:
      quest10GoalMet = true;
      return true;
    case 11:
      quest11GoalMet = true;
      return true;
    case 12:
      quest12GoalMet = true;
      return true;
    case 14:
      quest14GoalMet = true;
      return true;
    default:
      return false;
    }
  }

	/**
	 * Pays a quest's reward once: exp by quest, extra gold or a skill for some, a tip for quests
	 * below 15, then state 5 so a second call returns early. The default exp is maxHp / 6, so with
	 * maxHp 120 quest 4 gives 20 exp and quest 0 gives 120 / 2 + 10 = 70.
	 */
	private void grantQuestReward()
	{
		if (questStates[currentQuest] == 5)
		{
			return;
		}
		int reward = player.maxHp / 6;
		switch (currentQuest)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 8:
				reward = player.maxHp / 2 + 10;
				break;
			case 4:
				player.unlocked[2] = true;
				break;
			case 5:
				player.gold += 1000;
				break;
			case 6:
				player.gold += 1000;
				break;
			case 7:
				reward = player.maxHp / 2 + 10;
				break;
			case 9:
				reward = player.maxHp / 2 + 10;
				player.gold += 200;
				break;
			case 10:
				reward = player.maxHp / 2 + 10;
				player.gold += 200;
				break;
			case 11:
				reward = player.maxHp / 2 + 10;
				player.gold += 200;
				break;
			case 12:
				reward = player.maxHp / 2 + 10;
				player.gold += 300;
				break;
			case 13:
				reward = player.maxHp / 2 + 10;
				break;
			case 14:
				reward = player.maxHp / 2 + 10;
				break;
			case 15:
				// Quest 15 gives a 20-frame flash and no tip.
				startFlash(20);
				break;
			default:
				return;
		}
		if (currentQuest < 15)
		{
			if (currentQuest == 5)
			{
				// Quest 5's tip names its 1000 gold in place of the quest's own reward text.
				showTip((byte) 1, (byte) 50, "^获得经验:" + reward + "^获得金币：1000");
			}
			else if (GameScriptData.questEntries[currentQuest][2] != null && GameScriptData.questEntries[currentQuest][2] != "")
			{
				showTip((byte) 1, (byte) 50, "获得经验:" + reward + "^" + GameScriptData.questEntries[currentQuest][2]);
			}
			else 
			{
				showTip((byte) 1, (byte) 50, "获得经验:" + reward);
			}
		}
		addExperience(reward);
		questStates[currentQuest] = 5;
		refreshQuestList(true);
		refreshQuestList(false);
	}

	/**
	 * Draws a progress line only for quest 5 while it is accepted, such as 7 /20; other ids draw
	 * nothing.
	 */
	private void drawKillCount(int questId, int x, int y, int width, int indent)
	{
		if (questStates[questId] != 2)
		{
			return;
		}
		switch (questId)
		{
			case 5:
				Draw.drawWrappedText(0, "杀死野蛮人：" + barbarianKills + " /20", (short) width, (short) x, (short) (y + 5), (short) indent, graphics, font);
				break;
			default:
				break;
		}
	}

	/**
	 * Adds exp and lets the player level up.
	 */
	private void addExperience(int amount)
	{
		player.exp += amount;
		player.advanceLevel();
	}

	/**
	 * Opens the NPC option menu and collects the quests this NPC owns: offered or accepted ones
	 * through questTable column 1, completed ones through column 3. The quest row set is used when
	 * any matched.
	 */
	private void buildOptionList(int id, byte mode)
	{
		inDialog = true;
		dialogCursor = 0;
		dialogId = id;
		npcQuests.removeAllElements();
		for (int i = 0; i < questList.size(); i++)
		{
			// Each questList entry must be a decimal quest index string, or Integer.parseInt throws
			// NumberFormatException.
			int questIndex = Integer.parseInt((String) questList.elementAt(i));
			if (GameScriptData.questTable[questIndex][1] - 31 == dialogGroup && (questStates[questIndex] == 1 || questStates[questIndex] == 2) || (GameScriptData.questTable[questIndex][3] - 31 == dialogGroup && questStates[questIndex] == 3))
			{
				npcQuests.addElement(Integer.toString(questIndex));
			}
		}
		if (npcQuests.size() <= 0)
		{
			// dialogTextOffset picks the text set, since dialogTexts is indexed by dialogTextOffset +
			// dialogGroup. It is 6 when no quest matched and 0 otherwise.
			dialogTextOffset = 6;
		}
		else
		{
			dialogTextOffset = 0;
		}
	}

	private void drawDialogText()
	{

		try
		{
			// If dialogTextOffset + dialogGroup is outside dialogTexts, both values are logged and no
			// menu is drawn this frame.
			Draw.drawMenu(dialogCursor, dialogTexts[dialogTextOffset + dialogGroup], graphics, font);
		}
		catch (Exception ex)
		{
			Draw.log("err=" + dialogTextOffset, "" + dialogGroup);
			ex.printStackTrace();
		}
	}

	/**
	 * Moves the cursor within the current row of dialogTexts and, on fire, closes the menu and
	 * acts by the chosen entry's text prefix, so those texts and these prefix checks must stay in
	 * step.
	 */
	private void handleNpcMenuInput()
	{
		if (consumeKey(keyUp))
		{
			if (dialogCursor > 0)
			{
				dialogCursor--;
			}
		}
		else if (consumeKey(keyDown))
		{
			if (dialogCursor < dialogTexts[dialogTextOffset + dialogGroup].length - 1)
			{
				dialogCursor++;
			}
		}
		else if (consumeKey(keyFire))
		{
			int roll;
			String text = dialogTexts[dialogTextOffset + dialogGroup][dialogCursor];
			inDialog = false;
			if (text.startsWith("对话"))
			{
				roll = Draw.randomInt(0, 10);
				switch (dialogGroup)
				{
					case 2:
						if (roll < 2)
						{
							startScriptDialog((byte) 5, (byte) 5);
							break;
						}
						else if (roll < 4)
						{
							startScriptDialog((byte) 6, (byte) 6);
							break;
						}
						else if (roll < 6)
						{
							startScriptDialog((byte) 7, (byte) 7);
							break;
						}
						else if (roll < 8)
						{
							startScriptDialog((byte) 8, (byte) 8);
							break;
						}
						startScriptDialog((byte) 9, (byte) 9);
						break;
					case 3:
						if (roll < 5)
						{
							startScriptDialog((byte) 10, (byte) 10);
						}
						else
						{
							startScriptDialog((byte) 11, (byte) 11);
						}
						break;
					case 5:
						if (roll < 5)
						{
							startScriptDialog((byte) 15, (byte) 15);
						}
						else
						{
							startScriptDialog((byte) 16, (byte) 16);
						}
						break;
				}
			}
			else if (text.startsWith("任务"))
			{
				initTaskList();
			}
			else if (text.startsWith("取消"))
			{
				return;
			}
			else if (text.startsWith("恢复"))
			{
				showTip((byte) 1, (byte) 51, "花费1000金币恢复体力?");
			}
			else if (text.startsWith("进入丛林竞技场"))
			{
				if (isStageUnlocked((byte) 6))
				{
					// Entering the arena also needs bag room for a type 9 item, and switches the
					// wave countdown on.
					if (inventory.addItem(9, 1))
					{
						waveCountdownActive = true;
						setStateAndEnter((byte) 6, STATE_GAME);
					}
					else
					{
						showTip((byte) 1, (byte) 20, "背包已满,无法自动获得回城卷");
					}
				}
				else
				{
					showTip((byte) 1, (byte) 20, "尚未接到此任务");
				}
			}
			else if (text.startsWith("保存"))
			{
				openSlotDialog(true);
			}
			else if (text.startsWith("强化") || text.startsWith("修复"))
			{
				openRepairPrompt();
			}
			return;
		}
		else if (consumeKey(keySoftRight))
		{
			inDialog = false;
		}
	}

	/**
	 * Plays sequence 17 of mainSheet once at the marker and holds its last frame, on which the
	 * area name appears.
	 */
	private void drawNpcMarker()
	{
		int effectIndex = 17;
		int length = mainSheet.sequences[effectIndex].length;
		// npcMarkerX and npcMarkerY serve here as the effect's world position, shifted by the camera.
		int x = npcMarkerX - world.camX;
		int y = npcMarkerY - world.camY;
		int boxWidth = 100;
		int boxHeight = 60;
		mainSheet.draw(x, y, effectIndex, npcMarkerFrame, 0, graphics);
		npcMarkerFrame++;
		if (npcMarkerFrame >= length - 1)
		{
			npcMarkerFrame = (byte)(length - 1);
		}
		// On the last frame, the area name is shown in a box above the effect
		if (npcMarkerFrame == length - 1)
		{
			// The clip is a 100x60 box centred on the effect, and the name hangs from the box's top
			// edge.
			graphics.setClip(x - (boxWidth >> 1), y - (boxHeight >> 1), boxWidth, boxHeight);
			graphics.setColor(0);
			graphics.drawString(areaNames[dialogGroup], x, y - boxHeight / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Draws the HUD frame, the bars and numbers, and the bottom icon.
	 */
	private void drawHud()
	{
		iconSheet.draw(0, 0, 0, 0, 0, graphics);
		drawStatusBar();
		iconSheet.draw(screenWidth / 2, screenHeight, 1, 0, 0, graphics);
	}

	/**
	 * Draws hp, max hp, mp and max mp, then the empty parts of both bars clipped to the top 40
	 * pixels, and the level.
	 */
	private void drawStatusBar()
	{
		int x = 50;
		int y = 10;
		Draw.drawNumber(x - 2, y, 5, player.hp, iconSheet, 14, true, graphics);
		Draw.drawNumber(x + 11, y, 5, player.maxHp, iconSheet, 14, false, graphics);
		Draw.drawNumber(x + 24, y + 14, 5, player.mp, iconSheet, 14, true, graphics);
		Draw.drawNumber(x + 37, y + 14, 5, player.maxMp, iconSheet, 14, false, graphics);
		graphics.setClip(0, 0, screenWidth, 40);
		drawHpBarEmpty(x - 16, y - 5, statBarWidth);
		drawMpBarEmpty(x - 11, y + 8, statBarWidth);
		drawPlayerLevel(x - 23, y + 12);
	}

	// Covers the empty part of the bar; the end columns are shorter to follow its rounded shape
	private void drawHpBarEmpty(int x, int y, int total)
	{
		graphics.setColor(0x5C3C2C);
		// Only columns from scaleByHp(total) up to total - 1 are covered. Because drawLine
		// includes both ends, columns 0 and total - 1 are 2 px tall, columns 1 and total - 2 are 3
		// px, and the rest are 4 px. With total 70, column 68 spans y+1 to y+3.
		for (int i = 0; i < total - player.scaleByHp(total); i++)
		{
			if (player.scaleByHp(total) + i == total - 1)
			{
				graphics.drawLine(x + player.scaleByHp(total) + i, y + 2, x + player.scaleByHp(total) + i, y + 2 + 1);
			}
			else if (player.scaleByHp(total) + i == total - 2)
			{
				graphics.drawLine(x + player.scaleByHp(total) + i, y + 1, x + player.scaleByHp(total) + i, y + 1 + 2);
			}
			else if (player.scaleByHp(total) + i == 0)
			{
				graphics.drawLine(x + player.scaleByHp(total) + i, y, x + player.scaleByHp(total) + i, y + 1);
			}
			else if (player.scaleByHp(total) + i == 1)
			{
				graphics.drawLine(x + player.scaleByHp(total) + i, y, x + player.scaleByHp(total) + i, y + 2);
			}
			else
			{
				graphics.drawLine(x + player.scaleByHp(total) + i, y, x + player.scaleByHp(total) + i, y + 3);
			}
		}
	}

	/**
	 * Same shape as drawHpBarEmpty, for the mana bar starting at scaleByMp(total).
	 */
	private void drawMpBarEmpty(int x, int y, int total)
	{
		graphics.setColor(0x5C3C2C);
		for (int i = 0; i < total - player.scaleByMp(total); i++)
		{
			if (player.scaleByMp(total) + i == total - 1)
			{
				graphics.drawLine(x + player.scaleByMp(total) + i, y + 2, x + player.scaleByMp(total) + i, y + 2 + 1);
			}
			else if (player.scaleByMp(total) + i == total - 2)
			{
				graphics.drawLine(x + player.scaleByMp(total) + i, y + 1, x + player.scaleByMp(total) + i, y + 1 + 2);
			}
			else if (player.scaleByMp(total) + i == 0)
			{
				graphics.drawLine(x + player.scaleByMp(total) + i, y, x + player.scaleByMp(total) + i, y + 1);
			}
			else if (player.scaleByMp(total) + i == 1)
			{
				graphics.drawLine(x + player.scaleByMp(total) + i, y, x + player.scaleByMp(total) + i, y + 2);
			}
			else
			{
				graphics.drawLine(x + player.scaleByMp(total) + i, y, x + player.scaleByMp(total) + i, y + 3);
			}
		}
	}

	/**
	 * Single-digit levels move 3 pixels left to stay centred.
	 */
	private void drawPlayerLevel(int x, int y)
	{
		if (player.level > 9)
		{
			Draw.drawNumber(x, y, 5, player.level, iconSheet, 14, true, graphics);
		}
		else
		{
			Draw.drawNumber(x - 3, y, 5, player.level, iconSheet, 14, true, graphics);
		}
	}

	// Scripted sequence of the first level, advanced one step at a time through scriptStep
	private void runTutorialScript()
	{
		// Runs only while tutorialRunning is set on level 0. Once Draw.frameCounter is 14 or less, it clears
		// tutorialRunning and stops running. Steps advance by 10 between phases and by 1 within 20 to 29.
		// Most steps wait until inputLocked clears, but step 30 does not.
		if (tutorialRunning && world.levelIndex == 0)
		{
			if (world.levelIndex == 0 && Draw.frameCounter > 14)
			{
				switch (scriptStep)
				{
					// Step 0 wakes the first two monsters in mode 7, speeds the first to 4 and
					// points the camera at it.
					case 0:
						if (!inputLocked)
						{
							((Monster) actors.elementAt(0)).awake = true;
							((Monster) actors.elementAt(1)).awake = true;
							((Monster) actors.elementAt(0)).aiMode = 7;
							((Monster) actors.elementAt(1)).aiMode = 7;
							((Monster) actors.elementAt(0)).speed = 4;
							cameraFollowsMonster = true;
							scriptStep += 10;
						}
						break;
					case 10:
						if (!inputLocked)
						{
							short distance = ((Monster) actors.elementAt(0)).distanceToPlayer;
							if (distance != 0 && Math.abs(distance) < 96)
							{
								if (player.getKind() != 0)
								{
									player.setState((byte) 0);
								}
								startScriptDialog((byte) 0, (byte) 3);
								cameraFollowsMonster = false;
								scriptStep += 10;
								buttonStates[4] = true;
							}
						}
						break;
					// Step 20 shows tip 0 and, while it waits, sends both monsters into mode 8
					// until the 3 key makes the player jump forward.
					case 20:
						if (!inputLocked)
						{
							if (awaitingInput)
							{
								if (consumeKey(KEY_NUM3))
								{
									player.setFacingRight(true);
									player.setState((byte) 14);
									showTip((byte) 1, (byte) 1, null);
									scriptStep++;
									buttonStates[6] = false;
									buttonStates[5] = true;
									break;
								}
								((Monster) actors.elementAt(0)).aiMode = 8;
								((Monster) actors.elementAt(1)).aiMode = 8;
								((Monster) actors.elementAt(1)).speed = 4;
								break;
							}
							showTip((byte) 1, (byte) 0, null);
							buttonStates[4] = false;
							buttonStates[6] = true;
						}
						break;
					// Steps 21 to 23 each wait for one key, make the move and show the next
					// prompt: 1 for a back jump, 2 or up, then 4 or left.
					case 21:
						if (!inputLocked && awaitingInput && player.getKind() == 0)
						{
							if (consumeKey(KEY_NUM1))
							{
								player.setFacingRight(false);
								player.setState((byte) 14);
								showTip((byte) 1, (byte) 2, null);
								scriptStep++;
								buttonStates[5] = false;
								buttonStates[0] = true;
							}
						}
						break;
					case 22:
						if (!inputLocked && awaitingInput && player.getKind() == 0)
						{
							if (consumeKey(KEY_NUM2) || consumeKey(keyUp) || consumeKey(keyCodeUp))
							{
								player.setState((byte) 8);
								showTip((byte) 1, (byte) 3, null);
								checkpointX = player.posX;
								scriptStep++;
								buttonStates[0] = false;
								buttonStates[2] = true;
							}
						}
						break;
					case 23:
						if (!inputLocked && awaitingInput && player.getKind() == 0)
						{
							if (consumeKey(KEY_NUM4) || consumeKey(keyLeft) || consumeKey(keyCodeLeft))
							{
								player.setFacingRight(false);
								player.setState((byte) 2);
								showTip((byte) 1, (byte) 4, null);
								scriptStep++;
								buttonStates[2] = false;
								buttonStates[3] = true;
							}
						}
						break;
					// Step 24 walks the player left until 32 pixels past the saved x, then waits
					// for right; step 25 walks right 48 pixels and waits for fire.
					case 24:
						if (!inputLocked && awaitingInput)
						{
							if (player.posX < checkpointX - 32)
							{
								if (player.kind != 0)
								{
									player.setState((byte) 0);
								}
								if (consumeKey(KEY_NUM6) || consumeKey(keyRight) || consumeKey(keyCodeRight))
								{
									showTip((byte) 1, (byte) 5, null);
									player.setFacingRight(true);
									checkpointX = player.posX;
									player.setState((byte) 2);
									scriptStep++;
									buttonStates[3] = false;
									buttonStates[4] = true;
								}
							}
							else
							{
								player.stepHorizontal();
							}
						}
						break;
					case 25:
						if (!inputLocked && awaitingInput)
						{
							if (player.posX > checkpointX + 48)
							{
								if (player.kind != 0)
								{
									player.setState((byte) 0);
								}
								if (consumeKey(KEY_NUM5) || consumeKey(keyFire) || consumeKey(keyCodeFire))
								{
									showTip((byte) 0, (byte) 0, "系统:往前走");
									showArrow((byte) 2);
									awaitingInput = false;
									player.setState((byte) 76);
									// Fire also shows the guide arrow and spawns two more monsters
									// at 512 and 544, woken in mode 7.
									short spawnY = player.posY;
									world.addSpawn(512, spawnY, 10, 1, (byte) 0);
									world.addSpawn(544, spawnY, 10, 1, (byte) 0);
									((Monster) actors.elementAt(2)).awake = true;
									((Monster) actors.elementAt(3)).awake = true;
									((Monster) actors.elementAt(2)).aiMode = 7;
									((Monster) actors.elementAt(3)).aiMode = 7;
									scriptStep++;
									buttonStates[4] = false;
									buttonStates[3] = true;
								}
							}
							else
							{
								player.stepHorizontal();
							}
						}
						break;
					case 26:
						if (!inputLocked && (consumeKey(keyRight) || consumeKey(KEY_NUM6)))
						{
							((Monster) actors.elementAt(0)).speed = 4;
							((Monster) actors.elementAt(1)).speed = 6;
							player.setState((byte) 2);
							hideArrow();
							scriptStep++;
							buttonStates[3] = false;
						}
						break;
					// Step 27 walks the player on to x 320 and then prompts for the skill key.
					case 27:
						if (!inputLocked)
						{
							if (player.posX >= 320)
							{
								if (player.getKind() != 0)
								{
									player.setState((byte) 0);
									showTip((byte) 1, (byte) 6, null);
									scriptStep++;
									buttonStates[7] = true;
								}
							}
							else
							{
								player.stepHorizontal();
							}
						}
						break;
					// Step 28: key 0 casts the skill; once every actor is gone the tutorial moves
					// on, and a monster in front brings turn or attack prompts.
					case 28:
						if (!inputLocked && player.getKind() == 0)
						{
							if (consumeKey(KEY_NUM0))
							{
								player.setState((byte) 74);
								player.playingEffect = true;
							}
							else if (actors.size() <= 0)
							{
								player.setFacingRight(true);
								showArrow((byte) 2);
								awaitingInput = false;
								scriptStep++;
								buttonStates[7] = false;
							}
							else if (((Monster) actors.elementAt(0)).distanceToPlayer > 0)
							{
								if (consumeKey(keyLeft))
								{
									player.setFacingRight(false);
								}
								else if (consumeKey(keyFire))
								{
									player.setState((byte) 76);
								}
								else if (player.facingRight)
								{
									showTip((byte) 0, (byte) 0, "温馨提示:请转身");
								}
								else
								{
									showTip((byte) 1, (byte) 0, "温馨提示:请攻击");
								}
							}
						}
						break;
					case 29:
						if (!inputLocked)
						{
							short spawnY = player.posY;
							world.addSpawn(544, spawnY, 10, 4, (byte) 0);
							world.addSpawn(560, spawnY, 10, 4, (byte) 0);
							world.addSpawn(608, spawnY, 10, 4, (byte) 0);
							world.addSpawn(640, spawnY, 10, 4, (byte) 0);
							scriptStep++;
						}
						break;
					case 30:
						{
							int abs = Math.abs(((Monster) actors.elementAt(0)).distanceToPlayer);
							if (!((Monster) actors.elementAt(0)).awake)
							{
								((Monster) actors.elementAt(0)).awake = true;
								((Monster) actors.elementAt(0)).speed = 4;
								((Monster) actors.elementAt(0)).aiMode = 7;
								break;
							}
							if (abs != 0 && abs < 96)
							{
								hideArrow();
								startScriptDialog((byte) 4, (byte) 6);
								((Monster) actors.elementAt(0)).awake = false;
								player.setState((byte) 0);
								paused = false;
								scriptStep += 10;
								buttonStates[4] = true;
								break;
							}
							if (isKeyPressed(keyRight) || isKeyPressed(keyCodeRight) || isKeyPressed(KEY_NUM6))
							{
								if (player.getKind() != 2)
								{
									player.setState((byte) 2);
								}
								// Holding the key moves the player by speed directly rather than
								// through stepHorizontal.
								player.posX += player.speed;
							}
							else if (player.getKind() != 0)
							{
								player.setState((byte) 0);
							}
							break;
						}
					// Steps 40 to 60 lock the camera to a widening span, spawn the next group when
					// the field is clear and show the arrow; step 70 has no case.
					case 40:
						if (!inputLocked)
						{
							world.checkCameraLock(256, 480);
							if (actors.size() <= 0)
							{
								short spawnY = player.posY;
								world.addSpawn(736, spawnY, 10, 5, (byte) 0);
								world.addSpawn(800, spawnY, 10, 5, (byte) 0);
								world.addSpawn(896, spawnY, 10, 5, (byte) 0);
								world.addSpawn(928, spawnY, 10, 5, (byte) 0);
								scriptStep += 10;
							}
							if (buttonStates[4])
							{
								buttonStates[4] = false;
							}
						}
						break;
					case 50:
						if (!inputLocked)
						{
							world.checkCameraLock(256, 880);
							if (actors.size() <= 0)
							{
								short spawnY = player.posY;
								world.addSpawn(1120, spawnY, 10, 6, (byte) 0);
								world.addSpawn(1184, spawnY, 10, 6, (byte) 0);
								showArrow((byte) 2);
								scriptStep += 10;
							}
						}
						break;
					case 60:
						if (!inputLocked)
						{
							if (actors.size() <= 0)
							{
								showArrow((byte) 2);
								world.checkCameraLock(256, 1120);
								scriptStep += 10;
							}
							else
							{
								if (player.posX >= 960)
								{
									hideArrow();
								}
								world.checkCameraLock(256, 1040);
							}
						}
						break;
				}
				// Dying during the tutorial goes back through the menu load.
				if (player.isDead())
				{
					setStateAndEnter((byte) 0, STATE_MENU);
				}
			}
			else
			{
				tutorialRunning = false;
			}
		}
	}

	// Returns true once the three key groups were pressed in order before the timer ran out
	private boolean checkInputCombo()
	{
		boolean flag = false;
		if (consumeKey(keyCodeFire) || consumeKey(keyFire) || consumeKey(KEY_NUM5))
		{
			if (!comboKeys[0])
			{
				comboKeys[0] = true;
				comboTimer = 6;
			}
		}
		else if (consumeKey(keyCodeDown) || consumeKey(keyDown) || consumeKey(KEY_NUM8))
		{
			if (!comboKeys[1] && comboKeys[0])
			{
				comboKeys[1] = true;
				comboTimer = 6;
			}
		}
		else if (consumeKey(keyCodeUp) || consumeKey(keyUp) || consumeKey(KEY_NUM2))
		{
			if (!comboKeys[2] && comboKeys[0] && comboKeys[1])
			{
				comboKeys[2] = true;
				comboTimer = 6;
			}
		}
		if (comboKeys[0] && comboKeys[1] && comboKeys[2])
		{
			for (byte i = 0; i < comboKeys.length; i++)
			{
				if (comboKeys[i])
				{
					comboKeys[i] = false;
				}
			}
			comboTimer = 0;
			flag = true;
		}
		else
		{
			// The timer starts at 6 on a press and falls once per call; the call that takes it
			// below 0 clears all progress.
			comboTimer--;
			if (comboTimer < 0)
			{
				comboTimer = 0;
				for (byte i = 0; i < comboKeys.length; i++)
				{
					if (comboKeys[i])
					{
						comboKeys[i] = false;
					}
				}
			}
		}
		return flag;
	}

    /**
     * On level 0, once the reveal reaches frame 14, the stage and step counter reset and the script is
     * tutorialRunning and paused. Otherwise the per-frame script runs.
     */
    private void checkStageStart() {
        if (world.levelIndex == 0 && isLevelRevealed()) {
            currentStage = 0;
            tutorialRunning = true;
            paused = true;
            scriptStep = 0;
        } else {
            runTutorialScript();
        }
    }

    /**
     * True for the one frame on which the reveal after a load has reached frame 14.
     */
    private boolean isLevelRevealed() {
        if (Draw.lastReady && Draw.lastFrameIndex == 14) {
            return true;
        }
        return false;
    }

    // Runs the scripted event sequence of the current level, one step per frame.
    private void runLevelScript() {
        // The script only runs while levelScriptRunning is true. The default branch and the ending of level
        // 4 clear it, which stops the script.
        if (!levelScriptRunning) {
            return;
        }
        // scriptStep is the step index within the current level's script. Levels 1, 2 and 10
        // advance it by 10 and levels 3 to 6 by 1, so case labels must match the increments used.
        switch (world.levelIndex) {
            case 1:
                switch (scriptStep) {
                    case 0:
                        if (!cameraFollowsMonster) {
                            cameraFollowsMonster = true;
                        }
                        if (!paused) {
                            paused = true;
                        }
                        if (world.camX >= ((Monster) actors.elementAt(0)).posX - 240) {
                            for (byte idx = 0; idx < 4; idx++) {
                                ((Monster) actors.elementAt(idx)).controlLocked = true;
                                ((Monster) actors.elementAt(idx)).scriptMove = 8;
                            }
                            ((Monster) actors.elementAt(0)).speed = 8;
                            checkpointX = ((Monster) actors.elementAt(0)).posX;
                            startScriptDialog((byte) 0, (byte) 4);
                            scriptStep += 10;
                        }
                        break;
                    case 10:
                        if (!inputLocked) {
                            // Until the first monster has moved 80 px past the checkpoint, it is
                            // kept in scriptMove 9.
                            if (((Monster) actors.elementAt(0)).posX - checkpointX >= 80) {
                                cameraFollowsMonster = false;
                                scriptStep += 10;
                            } else {
                                ((Monster) actors.elementAt(0)).scriptMove = 9;
                            }
                        }
                        break;
                    case 20:
                        if (world.camX <= player.posX) {
                            if (paused) {
                                paused = false;
                            }
                            for (byte idx = 0; idx < 4; idx++) {
                                ((Monster) actors.elementAt(idx)).controlLocked = false;
                            }
                            startScriptDialog((byte) 5, (byte) 5);
                            scriptStep += 10;
                        }
                        break;
                    case 30:
                        if (!inputLocked) {
                            showArrow((byte) 2);
                            checkpointX = player.posX;
                            scriptStep += 10;
                        }
                        break;
                    case 40:
                        if (!inputLocked && player.posX - checkpointX >= 48) {
                            hideArrow();
                            scriptStep += 10;
                        }
                        break;
                    case 50:
                        if (!inputLocked) {
                            if (actors.size() == 1) {
                                if (player.posX >= ((Monster) actors.elementAt(0)).posX - 160) {
                                    hideArrow();
                                } else {
                                    showArrow((byte) 2);
                                }
                            } else if (actors.size() == 0) {
                                showArrow((byte) 2);
                                if (LevelMap.cameraLocked) {
                                    LevelMap.cameraLocked = false;
                                }
                                scriptStep += 10;
                            } else if (player.posX - checkpointX >= 48) {
                                hideArrow();
                                world.checkCameraLock(0, 1088);
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (scriptStep) {
                    case 0:
                        if (world.camX >= 720) {
                            ((Monster) actors.elementAt(0)).scriptMove = 9;
                            world.forwardStep = 12;
                            world.backwardStep = 8;
                            startScriptDialog((byte) 0, (byte) 1);
                            scriptStep += 10;
                            break;
                        }
                        if (!cameraFollowsMonster) {
                            ((Monster) actors.elementAt(0)).controlLocked = true;
                            ((Monster) actors.elementAt(0)).scriptMove = 8;
                            ((Monster) actors.elementAt(0)).speed = 12;
                            world.forwardStep = 24;
                            world.backwardStep = 16;
                            checkpointX = ((Monster) actors.elementAt(0)).posX;
                            cameraFollowsMonster = true;
                            paused = true;
                        }
                        break;
                    // Step 10 waits for the camera to return, then for the player to move 80
                    // pixels; meanwhile the camera lets go of the monster once it is 240 pixels
                    // ahead.
                    case 10:
                        short stopX = player.posX;
                        if (world.camX <= stopX) {
                            if (paused) {
                                paused = false;
                                world.forwardStep = 12;
                                world.backwardStep = 8;
                                checkpointX = player.posX;
                                showArrow((byte) 2);
                                break;
                            }
                            if (stopX - checkpointX >= 80) {
                                hideArrow();
                                scriptStep += 10;
                            }
                        } else if (((Monster) actors.elementAt(0)).posX - checkpointX >= 240 && cameraFollowsMonster) {
                            cameraFollowsMonster = false;
                            world.forwardStep = 24;
                            world.backwardStep = 16;
                        }
                        break;
                    case 20:
                        if (actors.size() == 0) {
                            LevelMap.cameraLocked = false;
                            showArrow((byte) 2);
                            scriptStep += 10;
                        }
                        break;
                }
                break;
            case 3:
                switch (scriptStep) {
                    case 0:
                        if (player.posX >= 416) {
                            if (actors.size() < 4) {
                                // posX >> 4 turns pixels into 16-pixel tiles for the spawn
                                // positions.
                                short tileX = (short) (player.posX >> 4);
                                short rowY = (short) ((player.posY >> 4) - 1);
                                world.addSpawn(tileX - 6, rowY, 10, 4, (byte) 11);
                                world.addSpawn(tileX + 6, rowY, 10, 4, (byte) 2);
                                world.addSpawn(tileX + 12, rowY, 10, 4, (byte) 2);
                                world.addSpawn(tileX + 16, rowY, 10, 4, (byte) 2);
                            }
                            if (player.getKind() != 0) {
                                player.setVisible(true);
                                player.setState((byte) 0);
                            }
                            startScriptDialog((byte) 0, (byte) 1);
                            hideArrow();
                            scriptStep++;
                            break;
                        }
                        if (actors.size() == 0) {
                            showArrow((byte) 2);
                            if (LevelMap.cameraLocked) {
                                LevelMap.cameraLocked = false;
                            }
                            break;
                        }
                        if (!LevelMap.cameraLocked) {
                            LevelMap.cameraLocked = true;
                            break;
                        }
                        break;
                    // Step 1: after the field clears the player walks to x 832, where the screen
                    // shakes and the player is held.
                    case 1:
                        if (!inputLocked) {
                            if (actors.size() == 0) {
                                world.checkCameraLock(240, 800);
                                if (player.posX >= 832) {
                                    hideArrow();
                                    LevelMap.shakeY = 20;
                                    if (player.getKind() != 0) {
                                        player.setState((byte) 0);
                                    }
                                    player.exclaimMark = true;
                                    LevelMap.cameraLocked = true;
                                    paused = true;
                                    scriptStep++;
                                } else {
                                    showArrow((byte) 2);
                                }
                            } else {
                                world.checkCameraLock(643, 655);
                            }
                        }
                        break;
                    case 2:
                        if (!inputLocked) {
                            if (LevelMap.shakeY != 0) {
                                LevelMap.shakeY = 0;
                            }
                            if (actors.size() == 0) {
                                world.addSpawn((player.posX >> 4) - 10, (player.posY >> 4) - 2, 10, 4, (byte) 11);
                                world.addSpawn((player.posX >> 4) - 7, (player.posY >> 4) - 2, 10, 4, (byte) 11);
                                world.addSpawn((player.posX >> 4) - 4, (player.posY >> 4) - 2, 10, 4, (byte) 11);
                                world.addSpawn((player.posX >> 4) + 4, (player.posY >> 4) - 2, 10, 4, (byte) 2);
                                world.addSpawn((player.posX >> 4) + 6, (player.posY >> 4) - 2, 10, 4, (byte) 2);
                            } else if (actors.size() == 5) {
                                startScriptDialog((byte) 2, (byte) 5);
                                paused = false;
                                scriptStep++;
                            }
                        }
                        break;
                    case 3:
                        if (!inputLocked) {
                            if (player.exclaimMark) {
                                player.exclaimMark = false;
                            }
                            world.checkCameraLock(643, 790);
                            // spawnPairCount caps this stage at five spawn pairs. After the fifth, the
                            // step waits for an empty field, then transitions and resets the
                            // count.
                            if (spawnPairCount >= 5) {
                                if (actors.size() == 0) {
                                    startScriptDialog((byte) 6, (byte) 6);
                                    spawnPairCount = 0;
                                    scriptStep++;
                                }
                                break;
                            } else if (actors.size() <= 2) {
                                // Near the left limit, tile 41, the left spawn moves 8 tiles right
                                // of the player, and near the right limit, tile 63, the right
                                // spawn moves 8 tiles left. For example at tile 44 the left edge
                                // is 40, so spawns go to tiles 52 and 48.
                                int leftEdge = (player.posX >> 4) - 4;
                                int rightEdge = (player.posX >> 4) + 4;
                                int spawnLeft;
                                if (leftEdge <= 41) {
                                    spawnLeft = (player.posX >> 4) + 8;
                                } else {
                                    spawnLeft = (player.posX >> 4) - 4;
                                }
                                int spawnRight;
                                if (rightEdge >= 63) {
                                    spawnRight = (player.posX >> 4) - 8;
                                } else {
                                    spawnRight = (player.posX >> 4) + 4;
                                }
                                world.addSpawn(spawnLeft, (player.posY >> 4) - 2, 10, 4, (byte) 11);
                                world.addSpawn(spawnRight, (player.posY >> 4) - 2, 10, 4, (byte) 2);
                                spawnPairCount++;
                                break;
                            }
                            break;
                        } else {
                            // While a dialog holds input, monsters above the player drop 8 pixels
                            // per frame.
                            for (byte idx = 0; idx < actors.size(); idx++) {
                                if (((Monster) actors.elementAt(idx)).posY < player.posY) {
                                    ((Monster) actors.elementAt(idx)).posY += 8;
                                }
                            }
                            if (spawnPairCount != 0) {
                                spawnPairCount = 0;
                            }
                            break;
                        }
                    // Step 4 keeps the arrow up until x 1024 and advances when the field is clear;
                    // while text is locked it tops the field up with two monsters.
                    case 4:
                        if (!inputLocked) {
                            world.checkCameraLock(640, 1088);
                            if (player.posX >= 1024) {
                                if (actors.size() == 0) {
                                    showArrow((byte) 2);
                                    scriptStep++;
                                    break;
                                }
                                hideArrow();
                                break;
                            } else {
                                showArrow((byte) 2);
                                break;
                            }
                        } else {
                            if (actors.size() < 2) {
                                world.addSpawn(72, 6, 10, 4, (byte) 2);
                                world.addSpawn(74, 6, 10, 4, (byte) 11);
                            }
                            hideArrow();
                            break;
                        }
                    case 5:
                        if (!inputLocked && LevelMap.cameraLocked) {
                            LevelMap.cameraLocked = false;
                            break;
                        }
                        break;
                }
                break;
            case 4:
                switch (scriptStep) {
                    case 0:
                        if (!inputLocked) {
                            if (player.posX >= ((Monster) actors.elementAt(0)).posX - 128) {
                                hideArrow();
                                if (player.getKind() != 0) {
                                    player.setVisible(true);
                                    player.setState((byte) 0);
                                }
                                player.hp = player.maxHp;
                                startScriptDialog((byte) 0, (byte) 2);
                                scriptStep += 10;
                                break;
                            } else {
                                for (byte idx = 0; idx < actors.size(); idx++) {
                                    if (((Monster) actors.elementAt(idx)).getKind() != 0) {
                                        ((Monster) actors.elementAt(idx)).setAnimation((byte) 0);
                                    }
                                }
                                showArrow((byte) 2);
                                break;
                            }
                        }
                        break;
                    case 10:
                        if (!inputLocked) {
                            if (!LevelMap.cameraLocked) {
                                LevelMap.cameraLocked = true;
                            }
                            // Triggers once the first monster's hp is at most half its
                            // maxHp. For example, with maxHp 40 the threshold is 20.
                            if (((Monster) actors.elementAt(0)).hp <= ((Monster) actors.elementAt(0)).maxHp >> 1) {
                                if (player.getKind() != 0) {
                                    player.setState((byte) 0);
                                }
                                ((Monster) actors.elementAt(0)).controlLocked = true;
                                ((Monster) actors.elementAt(0)).scriptMove = 8;
                                ((Monster) actors.elementAt(0)).speed = 8;
                                if (actors.size() > 1) {
                                    for (byte idx = 1; idx < actors.size(); idx++) {
                                        actors.removeElementAt(idx);
                                    }
                                    break;
                                } else {
                                    paused = true;
                                    LevelMap.cameraLocked = false;
                                    startScriptDialog((byte) 3, (byte) 6);
                                    scriptStep += 10;
                                    break;
                                }
                            }
                        }
                        break;
                    case 20:
                        if (!inputLocked) {
                            if (player.getKind() != 2) {
                                player.setVisible(true);
                                player.setState((byte) 2);
                                break;
                            } else if ((short) (player.posX - ((Monster) actors.elementAt(0)).posX) >= 80) {
                                ((Monster) actors.elementAt(0)).setVisible(true);
                                ((Monster) actors.elementAt(0)).scriptMove = 6;
                                if (player.getKind() != 2) {
                                    player.setState((byte) 2);
                                }
                                cameraFollowsMonster = true;
                                scriptStep += 10;
                                break;
                            } else {
                                player.stepHorizontal();
                                break;
                            }
                        }
                        break;
                    case 30:
                        if ((short) Math.abs(player.posX - ((Monster) actors.elementAt(0)).posX) < 96) {
                            player.setState((byte) 0);
                            startScriptDialog((byte) 7, (byte) 7);
                            paused = false;
                            cameraFollowsMonster = false;
                            scriptStep++;
                            break;
                        }
                        break;
                    case 31:
                        if (!inputLocked && ((Monster) actors.elementAt(0)).getKind() != 72) {
                            ((Monster) actors.elementAt(0)).setAnimation((byte) 72);
                            scriptStep++;
                            break;
                        }
                        break;
                    // At the boss animation's frame 2 the prologue ends: the player is hidden,
                    // boosts are cleared, level reset to 1 and storyPhase set to 1 before exit 0
                    // loads.
                    case 32:
                        if (((Monster) actors.elementAt(0)).reachedFrame(2)) {
                            player.setVisible(false);
                            player.setState((byte) 38);
                            // levelScriptRunning is cleared before the state change, so this script stops
                            // running.
                            levelScriptRunning = false;
                            clearPrologueBoosts();
                            player.level = 1;
                            storyPhase = 1;
                            setStateAndEnter((byte) 0, STATE_GAME);
                            break;
                        }
                        break;
                    case 99:
                        if (!inputLocked) {
                            levelScriptRunning = false;
                            clearPrologueBoosts();
                            player.level = 1;
                            storyPhase = 1;
                            setStateAndEnter((byte) 0, STATE_GAME);
                            break;
                        }
                        break;
                }
                break;
            // Level 5: waves spawn whenever three or fewer actors remain, with camera locks in
            // between and the arrow hidden once the camera passes x 100 and x 600.
            case 5:
                switch (scriptStep) {
                    case 0:
                        if (!LevelMap.cameraLocked) {
                            LevelMap.cameraLocked = true;
                            hideArrow();
                            startScriptDialog((byte) 0, (byte) 0);
                            break;
                        } else if (actors.size() <= 3) {
                            world.addSpawn(24, 9, 10, 5, (byte) 2);
                            world.addSpawn(32, 9, 10, 5, (byte) 2);
                            world.addSpawn(35, 9, 11, 5, (byte) 2);
                            LevelMap.cameraLocked = false;
                            showArrow((byte) 2);
                            scriptStep++;
                            break;
                        }
                        break;
                    case 1:
                        if (world.camX >= 100) {
                            hideArrow();
                            scriptStep++;
                            break;
                        }
                        break;
                    case 2:
                        if (actors.size() <= 3) {
                            world.addSpawn(50, 9, 10, 5, (byte) 2);
                            world.addSpawn(45, 9, 10, 5, (byte) 2);
                            world.addSpawn(54, 9, 11, 5, (byte) 2);
                            world.addSpawn(56, 9, 11, 5, (byte) 2);
                            LevelMap.cameraLocked = false;
                            showArrow((byte) 2);
                            scriptStep++;
                            break;
                        } else {
                            world.checkCameraLock(100, 400);
                            break;
                        }
                    case 3:
                        if (world.camX >= 600) {
                            hideArrow();
                            scriptStep++;
                            break;
                        }
                        break;
                    case 4:
                        if (actors.size() <= 3) {
                            LevelMap.cameraLocked = false;
                            showArrow((byte) 2);
                            // eventFlags has 20 entries, so levelIndex must stay below 20. This
                            // step never advances scriptStep and repeats every frame while three
                            // or fewer actors remain.
                            eventFlags[world.levelIndex] = true;
                            break;
                        } else {
                            world.checkCameraLock(500, 740);
                            break;
                        }
                }
                if (awaitingInput && consumeKey(keyFire)) {
                    awaitingInput = false;
                }
                break;
            case 6:
                if (awaitingInput && consumeKey(keyFire)) {
                    awaitingInput = false;
                }
                // The level 6 script only runs when storyPhase is 2.
                if (storyPhase == 2) {
                    switch (scriptStep) {
                        case 0:
                            if (actors.size() <= 0) {
                                world.addSpawn(32, 17, 12, 1, (byte) 2);
                                LevelMap.cameraLocked = false;
                                showArrow((byte) 2);
                                scriptStep++;
                                break;
                            } else {
                                world.checkCameraLock(0, 150);
                                break;
                            }
                        case 1:
                            // inputEnabled is static and shared. The first pass waits for posX past
                            // 410 and clears it. The next pass checks distance and player.kind,
                            // and sets it back to true when advancing.
                            if (inputEnabled) {
                                if (player.posX > 410) {
                                    setInputEnabled(false);
                                    break;
                                }
                            } else if (player.posX >= ((Monster) actors.elementAt(0)).posX - 144) {
                                if (player.kind == 2) {
                                    player.setVisible(true);
                                    player.setState((byte) 0);
                                    break;
                                } else if (player.kind == 0) {
                                    setInputEnabled(true);
                                    hideArrow();
                                    startScriptDialog((byte) 0, (byte) 4);
                                    scriptStep++;
                                    break;
                                }
                            } else if (((Monster) actors.elementAt(0)).getKind() != 0) {
                                ((Monster) actors.elementAt(0)).setAnimation((byte) 0);
                                break;
                            }
                            break;
                        case 2:
                            if (!inputLocked && actors.size() == 0) {
                                changeState(stateEnding);
                                break;
                            }
                            break;
                    }
                }
                break;
            // Level 7 runs only the fall check.
            case 7:
                handleFallRespawn();
                break;
            case 8:
                switch (scriptStep) {
                }
                break;
            case 9:
                switch (scriptStep) {
                }
                break;
            // Level 10: the quest 14 encounter. Until that quest is accepted the first monster is
            // parked at y -50 and the script returns early.
            case 10:
                switch (scriptStep) {
                    case 0:
                        if (awaitingInput && consumeKey(keyFire)) {
                            awaitingInput = false;
                        }
                        if (questStates[14] != 2) {
                            if (((Monster) actors.elementAt(0)).posY != -50) {
                                ((Monster) actors.elementAt(0)).posY = -50;
                            }
                            return;
                        }
                        if (player.posX >= ((Monster) actors.elementAt(0)).posX - 96) {
                            if (player.getKind() != 0) {
                                player.setState((byte) 0);
                            }
                            if (!((Monster) actors.elementAt(0)).facingRight) {
                                ((Monster) actors.elementAt(0)).facingRight = true;
                                ((Monster) actors.elementAt(0)).setAnimation((byte) 0);
                            }
                            LevelMap.cameraLocked = true;
                            startScriptDialog((byte) 0, (byte) 1);
                            scriptStep += 10;
                            break;
                        } else {
                            if (((Monster) actors.elementAt(0)).getKind() != 0) {
                                ((Monster) actors.elementAt(0)).setAnimation((byte) 0);
                            }
                            break;
                        }
                    case 10:
                        // hp at 0 or below ends the encounter.
                        if (!inputLocked && ((Monster) actors.elementAt(0)).hp <= 0) {
                            LevelMap.cameraLocked = false;
                            showArrow((byte) 2);
                            scriptStep += 10;
                            break;
                        }
                        break;
                    case 20:
                        if (!inputLocked && awaitingInput && consumeKey(keyFire)) {
                            awaitingInput = false;
                            if (actors.size() != 0) {
                                actors.removeAllElements();
                            }
                            changeState(stateEnding);
                            break;
                        }
                        break;
                }
                break;
            case 11:
                switch (scriptStep) {
                }
                break;
            case 12:
                switch (scriptStep) {
                }
                break;
            case 13:
                switch (scriptStep) {
                }
                break;
            case 14:
                switch (scriptStep) {
                }
                break;
            default:
                levelScriptRunning = false;
                break;
        }
        // The death check runs after every level branch except the early return for level 10. At
        // level 7 or above the player respawns with stats reset and hp at least 1, in
        // stage 8 for level 7 and stage 1 otherwise. Below level 7 death goes to the menu.
        if (player.isDead()) {
            if (world.levelIndex >= 7) {
                inventory.useItem((byte) 9);
                player.resetStats();
                player.setState((byte) 0);
                if (player.hp < 1) {
                    player.hp = 1;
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

    /**
     * Moves a position out of two small boxes spanning y 128 to 159. For x of 500 or more the box
     * spans x 744 to 792, and a point there with x up to 760 and y exactly 128 becomes (743, 160).
     * Below 500 the box spans 232 to 280, and x of 260 or more at y 128 becomes (281, 160).
     * Anything else is returned unchanged.
     */
    private short[] clampPosition(short[] pos) {
        if (pos[0] >= 500) {
            if (pos[0] >= 793 || pos[0] <= 743 || pos[1] <= 127 || pos[1] >= 160) {
                return pos;
            }
            if (pos[0] <= 760 && pos[1] == 128) {
                return new short[]{743, 160};
            }
        } else {
            if (pos[0] >= 281 || pos[0] <= 231 || pos[1] <= 127 || pos[1] >= 160) {
                return pos;
            }
            if (pos[0] >= 260 && pos[1] == 128) {
                return new short[]{281, 160};
            }
        }
        return pos;
    }

    private static void startScriptDialog(byte firstLine, byte endLine) {
        // Sets inputLocked and records the first and last line of the level's text.
        inputLocked = true;
        scriptLine = firstLine;
        lastLine = endLine;
        pendingKeyCode = keyNone;
    }

    /**
     * Pulls values inside five bands down to set values: 17 to 20 become 10, 28 and 29 become 25,
     * 43 to 46 become 35, 54 to 58 become 50 and 82 to 85 become 70, so 18 gives 10. spawnEnemyAt
     * applies it to spawn tiles.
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
        // result is only the starting value: a quest in chainedQuestIds overwrites it with 1 or 2,
        // and any other quest gets it back unchanged.
        byte chainState = result;

        for (int index = 0; index < GameScriptData.chainedQuestIds.length; ++index) {
            if (quest == GameScriptData.chainedQuestIds[index]) {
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

    /**
     * With rebuild, walks the quest table in order, listing started quests and starting those
     * whose level requirement is met; chained quests pass through checkQuestChain, and the walk
     * can stop early at them, leaving later quests unlisted in that pass. Without rebuild, it sets
     * each actor's exclamation or question mark from the quest states.
     */
    public static void refreshQuestList(boolean rebuild) {
        if (rebuild) {
            questList.removeAllElements();

            for (int quest = 0; quest < GameScriptData.questTableSize; ++quest) {
                byte chainState;
                // States 0 and 5 land here; only a state 0 quest whose level requirement the
                // player meets can start, and a finished one adds nothing.
                if (questStates[quest] < 1 || questStates[quest] >= 5) {
                    // Column 0 of questTable is compared with the player's level; a
                    // not-started quest becomes active once the player reaches it.
                    if (questStates[quest] == 0 && GameScriptData.questTable[quest][0] <= player.level) {
                        // A quest needing level 3 starts for a level 3 player, is checked against
                        // its chain, and if still at state 1 is added once for each actor that
                        // owns it.
                        questStates[quest] = 1;
                        chainState = checkQuestChain((byte) 0, quest);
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
                    // Chain state 2 has reset the quest to 0: it is not listed, and the list ends here.
                    if (chainState == 2) {
                        break;
                    }

                    questList.addElement(Integer.toString(quest));
                    if (questStates[quest] == 1 && chainState == 1) {
                        break;
                    }
                }
            }
        } else {
            Enumeration entities = actors.elements();

            while (entities.hasMoreElements()) {
                currentEntity = (Sprite) entities.nextElement();
                // The loop stops at the first quest still at state 0, so later quests mark
                // nothing; an accepted or finished quest clears the actor's marks and the scan
                // goes on.
                for (int quest = 0; quest < GameScriptData.questTableSize && questStates[quest] != 0; ++quest) {
                    if (questStates[quest] == 3) {
                        if (currentEntity.category == GameScriptData.questTable[quest][3]) {
                            currentEntity.questionMark = true;
                            break;
                        }
                    } else if (questStates[quest] == 1) {
                        if (currentEntity.category == GameScriptData.questTable[quest][1]) {
                            currentEntity.exclaimMark = true;
                            break;
                        }
                    } else {
                        currentEntity.exclaimMark = false;
                        currentEntity.questionMark = false;
                    }
                }
            }

        }

    }

    /**
     * Adds one entry per matching actor, so the same quest id can appear more than once in
     * questList.
     */
    private static void addQuestEntry(int quest) {
        Enumeration entities = actors.elements();

        while (entities.hasMoreElements()) {
            currentEntity = (Sprite) entities.nextElement();
            if (currentEntity.category == GameScriptData.questTable[quest][1]) {
                questList.addElement(Integer.toString(quest));
                currentEntity.exclaimMark = true;
            }
        }
    }

    /**
     * A call while a flash runs is ignored, so the running flash keeps its own duration.
     */
    public static void startFlash(int duration) {
        if (flashActive) {
            return;
        }

        flashActive = true;
        flashFrame = 0;
        flashDuration = duration;
    }

    /**
     * Cycles white, black and no fill every three frames; with duration 20 it draws frames 0 to
     * 20, 21 frames in all.
     */
    public void drawFlash() {
        if (!flashActive) {
            return;
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (flashFrame % 3 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else if (flashFrame % 3 == 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            ++flashFrame;
            if (flashFrame > flashDuration) {
                flashActive = false;
            }

        }
    }

    /**
     * Levels 0 to 6 and 10 run their scripted sequence; the others run ambient spawns unless their
     * event flag is set, followed by the death check.
     */
    private void updateStage() {
        if (world.levelIndex <= 4 || world.levelIndex == 10 || world.levelIndex == 5 || world.levelIndex == 6) {
            if (isLevelRevealed()) {
                this.levelScriptRunning = true;
            }

            runLevelScript();
            return;
        }

        if (this.levelScriptRunning) {
            this.levelScriptRunning = false;
        }

        // eventFlags has 20 entries, so levelIndex must stay below 20 past this point.
        if (this.eventFlags[world.levelIndex]) {
            return;
        }

        switch (world.levelIndex) {
            case 8:
                // Level 8: every 30 frames, while fewer than 6 actors exist, one enemy of type 15
                // plus Draw.random(3) appears.
                if (animFrame % 30 == 0 && actors.size() < 6) {
                    byte offset = (byte) Draw.random(3);
                    spawnEnemyAt(screenWidth / 2, (byte) (offset + 15));
                }
                break;
            case 10:
                if (player.posX > 1360 && animFrame % 200 == 0) {
                    world.addSpawn(Draw.randomBetween(80, 100), 15, 15, 5, (byte) 1);
                }
                break;
            case 11:
                int maxActors = 0;
                int waveDelay = 12;
                if (isLevelRevealed()) {
                    player.spawnEffect((short) 5, 0, 0, 0, (byte) 0, (byte) 9);
                }

                // Level 11 waves: a new wave needs an empty field and the countdown flag off,
                // waits about 14 frames, then spawns a pair whose types and level grow with
                // currentStage, with type 11 swapped for 17.
                if (!waveCountdownActive && actors.size() <= maxActors) {
                    // Wait a number of frames between waves
                    if (waitFrames <= waveDelay) {
                        ++waitFrames;
                        return;
                    }

                    waitFrames = 0;
                    int spawnLevel = 1;
                    int secondMin = 10;
                    int secondMax = 12;
                    int firstMin = 10;
                    int firstMax = 12;
                    // Type ranges by wave: waves 0 to 2 use (10, 11), waves 3 to 5 use (10, 12),
                    // and later waves pair (10, 12) with (16, 17), then (15, 17), then (15, 18).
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
                    if (rightType == 16) {
                        rightType = (byte) Draw.randomFromRanges(10, 12, 15, 16);
                    }

                    // Monster level is 2 for waves 0 to 3 and rises to 5 from wave 12 on.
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

                // Wave counts feed quests 9 to 12; passing wave 15 also leaves through exit 0.
                if (currentStage > 1) {
                    updateQuestProgress(9);
                }

                if (currentStage > 3) {
                    updateQuestProgress(10);
                }

                if (currentStage > 8) {
                    updateQuestProgress(11);
                }

                if (currentStage > 15) {
                    updateQuestProgress(12);
                    setStateAndEnter((byte) 0, STATE_GAME);
                }
                break;
            case 12:
                // Level 12 spawns nothing while quest 20 or 21 is accepted; otherwise, with fewer
                // than 3 actors, one enemy appears at frames 0 and 200 of every 400, alternating
                // between two spans.
                if (questStates[20] == 2 || questStates[21] == 2) {
                    return;
                }

                if (actors.size() < 3) {
                    int spawnX;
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
                // Level 14: the camera position that triggers the encounter, the spawn and the
                // lock span all depend on difficultyIndex, and the dialog plays once.
                if (difficultyIndex == 0) {
                    if (world.camX > 240 && !eventTriggered) {
                        world.addSpawn(27, 15, 19, 4, (byte) 2);
                        startDialog();
                        eventTriggered = true;
                    }

                    if (eventTriggered) {
                        world.checkCameraLock(240, 350);
                    }
                } else if (difficultyIndex == 1) {
                    if (world.camX >= 860 && !eventTriggered) {
                        world.addSpawn(65, 15, 19, 3, (byte) 2);
                        // This branch snaps camX and sets the lock flag once instead of calling
                        // checkCameraLock.
                        world.camX = 864;
                        LevelMap.cameraLocked = true;
                        startDialog();
                        eventTriggered = true;
                    }
                } else if (difficultyIndex == 2) {
                    if (world.camX > 1428 && !eventTriggered) {
                        world.addSpawn(100, 15, 19, 5, (byte) 2);
                        world.checkCameraLock(1356, 1600);
                        startDialog();
                        eventTriggered = true;
                    }

                    if (eventTriggered) {
                        world.checkCameraLock(1356, 1500);
                    }
                }
                break;
            default:
                break;
        }

        if ((world.levelIndex != 6 || currentStage < 7) && player.isDead()) {
            // Revive with item 15 if available
            if (inventory.useItem((byte) 15)) {
                reviveBlast = true;
                player.resetStats();
                player.setState((byte) 38);
                player.hp = player.maxHp;
                player.mp = player.maxMp;
                showTip((byte) 0, (byte) 20, new StringBuffer().append("使用").append(inventory.names[15]).toString());
            } else if (world.levelIndex >= 7) {
                inventory.useItem((byte) 9);
                player.resetStats();
                player.setState((byte) 0);
                // Keeps hp at no less than 1 after the restart.
                if (player.hp < 1) {
                    player.hp = 1;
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

    /**
     * Plays the whole row of the current level, first line to last.
     */
    private void startDialog() {
        // Row 14 of levelTexts has no lines, so there is nothing to show there.
        if (levelTexts[world.levelIndex].length > 0) {
            startScriptDialog((byte) 0, (byte) (levelTexts[world.levelIndex].length - 1));
        }
    }

    private void spawnEnemyAt(int spacing, byte type) {
        // maxCount is the map width divided by the spacing; a 1920-pixel map at spacing 120 allows
        // 16 actors.
        byte maxCount = (byte) (world.getMapWidth() / spacing);
        if (actors.size() <= maxCount) {
            // Each slot is spacing / 16 tiles wide, and spawnSlot walks the slots left to right.
            // With spacing 120 that is 7 tiles: slot 0 picks from 4 to 6, slot 1 from 11 to 13.
            int minX = (4 + (spacing / 16) * this.spawnSlot);
            short spawnX = roundToBand((short) Draw.randomBetween(minX, ((spacing / 16) * (this.spawnSlot + 1) - 1)));
            world.addSpawn(spawnX, 12, type, 1, (byte) 1);
            // spawnSlot wraps to 0 when the slot after next would pass the map's width in tiles.
            if ((spacing / 16) * (this.spawnSlot + 2) > world.getMapWidth() / 16) {
                this.spawnSlot = 0;
            } else {
                ++this.spawnSlot;
            }
        }

    }

    /**
     * Draws text in a gradient box three ways: one centred line when it fits, wrapped lines when
     * the estimated line count fits, and otherwise a loop scrolling it up 2 pixels per frame. A
     * 150 by 100 box holds one line up to 142 pixels wide, and with lineHeight 16 wrapped text of
     * up to 5 lines.
     */
    public static void drawMessageBox(int x, int y, int width, int height, String text, byte buttons) {
        Draw.fillGradientBox(6276841, 541824, x, y, width, height, graphics);
        int textWidth = font.stringWidth(text);
        if (textWidth <= width - 8) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(0);
            graphics.drawString(text, x + width / 2, y + height / 2 + lineHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (textWidth / (width - 8) + 1 <= (height - 8) / lineHeight) {
            graphics.setClip(x, y, width, height);
            Draw.drawWrappedText(0, text, (short) (width - 10), (short) (x + 6), (short) (y + 6), (short) 0, graphics, font);
        } else {
            // Text is too long for the box: scroll it upwards
            graphics.setClip(x + 4, y + 4, width - 8, height - 8);
            // textScrollOffset is static and shared by every dialog, so a new scrolling dialog starts from
            // whatever offset the last one left.
            Draw.drawWrappedText(0, text, (short) (width - 10), (short) (x + 6), (short) (y + height - textScrollOffset - 4), (short) 0, graphics, font);
            if (textScrollOffset < 2 * (textWidth / (width - 8) + 1) * lineHeight + 10) {
                textScrollOffset += 2;
            } else {
                textScrollOffset = 0;
            }
        }

        // buttons 1 draws a centred confirm label, 2 a return label at the right, 3 both.
        switch (buttons) {
            case 1:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("确定", x + width / 2, y + height - 6, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 2:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("返回", x + width - 4, y + height - 6, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 3:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("确定", x + 4, y + height - 6, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString("返回", x + width - 4, y + height - 6, Graphics.RIGHT | Graphics.BOTTOM);
        }

    }

    private void handleFallRespawn() {
        switch (world.levelIndex) {
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                if (this.playerFell) {
                    ++waitFrames;
                    // waitFrames counts frames after the fall; the respawn happens on the 9th
                    // call.
                    if (waitFrames > 8) {
                        // Takes 50 off hp, floored at 0, or at 1 on level 7.
                        player.hp = (short) (player.hp - 50 < 0 && world.levelIndex == 7 ? 1 : player.hp - 50 < 0 ? 0 : player.hp - 50);
                        // levelExits has one row per level starting at level 1; columns 1 and 2
                        // hold tile coordinates.
                        short respawnX = (short) (levelExits[world.levelIndex - 1][1] * world.getTileWidth());
                        short respawnY = (short) (levelExits[world.levelIndex - 1][2] * world.getTileHeight());
                        player.setPosX(respawnX);
                        player.setPosY(respawnY);
                        LevelMap.cameraLocked = false;
                        this.playerFell = false;
                        player.startInvulnerability();
                    }
                } else {
                    // Player fell below the screen
                    if (player.posY >= screenHeight && player.posX >= 0) {
                        this.playerFell = true;
                        waitFrames = 0;
                    }

                }
            default:
        }
    }

    private void drawPanel(int x, int y, int width, int height, byte buttons) {
        if (this.rimImages != null) {
            int cornerWidth = this.rimImages[0].getWidth();
            int cornerHeight = this.rimImages[0].getHeight();
            int edgeWidth = this.rimImages[1].getWidth();
            int edgeHeight = this.rimImages[1].getHeight();
            int sideWidth = this.rimImages[2].getWidth();
            int sideHeight = this.rimImages[2].getHeight();
            graphics.setClip(x, y, width, height);
            graphics.setColor(16773969);
            graphics.fillRect(x + sideWidth, y + edgeHeight, width - (sideWidth << 1) + 2, height - (edgeHeight << 1) + 2);

            int offset;
            for (offset = cornerWidth; offset < width; offset += edgeWidth) {
                graphics.drawImage(this.rimImages[1], x + offset, y, Graphics.LEFT | Graphics.TOP);
                graphics.drawRegion(this.rimImages[1], 0, 0, edgeWidth, edgeHeight, 1, x + offset, y + height, Graphics.LEFT | Graphics.BOTTOM);
            }

            graphics.setClip(x, y, width, height);

            for (offset = cornerHeight; offset < height; offset += sideHeight) {
                graphics.drawImage(this.rimImages[2], x, y + offset, Graphics.LEFT | Graphics.TOP);
                graphics.drawRegion(this.rimImages[2], 0, 0, sideWidth, sideHeight, 2, x + width, y + offset, Graphics.RIGHT | Graphics.TOP);
            }

            graphics.drawImage(this.rimImages[0], x, y, Graphics.LEFT | Graphics.TOP);
            graphics.drawRegion(this.rimImages[0], 0, 0, cornerWidth, cornerHeight, 2, x + width, y, Graphics.RIGHT | Graphics.TOP);
            graphics.drawRegion(this.rimImages[0], 0, 0, cornerWidth, cornerHeight, 3, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawRegion(this.rimImages[0], 0, 0, cornerWidth, cornerHeight, 1, x, y + height, Graphics.LEFT | Graphics.BOTTOM);
        }

        // Buttons are drawn even without rimImages; only values 1 and 2 draw anything here.
        switch (buttons) {
            case 1:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("确定", x + width / 2, y + height - 6, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 2:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("返回", x + width - 4, y + height - 6, Graphics.RIGHT | Graphics.BOTTOM);
        }

    }
}
