import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {

	public static final int		keyCodeRight	= keyCodes[1];

	public static final int		keyCodeLeft		= keyCodes[4];

	public static final int		keyAlt			= keyCodes[8];

	public static final int		keyBack			= keyCodes[9];

	public static final int		keyCodeSpecialD	= keyCodes[10];

	public static final int		keyUp			= keyCodes[11];

	public static final int		keyDown			= keyCodes[12];

	public static final int		keyCodeSpecialG	= keyCodes[13];

	public static final int		keyCodeSpecialH	= keyCodes[14];

	public static final int		keyFire			= keyCodes[15];

	protected WMIDlet			midlet;

	protected static Graphics	graphics;

	public static Font			font;

	public static short			screenWidth;

	public static short			screenHeight;

	public static short			charWidth;

	public static short			lineHeight;

	/**
	 * keyCodeSpecialD doubles as the "no key held" value. Both release handlers put it back, and
	 * drawBossEntrance treats any other value as a held key.
	 */
	private static int			initialKeyCode	= keyCodeSpecialD;

	private static boolean		firstRun		= true;


	static final int			caseModeFlag	= 17;

	static final int			newModeFlag	= 20;

	public static byte			stateMarker = -1;

	public static final byte	stateGame		= 21;

	public static final byte	stateShop		= 30;

	public static final byte 	stateStory	= 31;
	
	public static short animFrame = 0;

	public static byte currentLevelByte = 0;


	public static PlayerUnit player;

	public static Vector npcList;
	public static boolean inputLocked = false;
	public static byte lastInput = 0;
	public static boolean awaitingInput = false;

	private static byte	dialogStep		= 1;

	private boolean		moveLeftHeld		= false;

	private boolean		dialogOpen3		= false;
	private boolean		attackHeld		= false;

	private boolean		closing		= false;

	public static LevelMap	world;

	public static boolean[]	keyPressedArray		= new boolean[10];

	public static byte dialogGroup = 0;

	public static int		score	= 0;

	public static byte STATE_NEW_GAME =1;

	boolean inMenuLoop = false;

	private byte splashFrame = 0;

	private Image[] backgroundImages = null;

	Image[]	iconImages = null;

	byte introFrame = 0;

	private byte menuAnimTick = 0;

	private boolean animating = true;

	private short backgroundOffsetY = 0;
	private byte menuPhase = 0;

	private byte menuIndex = 0;

	private byte helpPage = 0;

	private int creditsScroll = 0;

	private Image titleImage;
	private Image logoImage2;

	private int fadeAlpha = 0;
	private int fadeTimer		= 0;

	private byte sceneState = 0;

	private Image[] keymapImages = null;

	private int lastKeyCode = 0;

	private boolean[] buttonStates = new boolean[8];

	private boolean aboutVisible = false;

	private byte actionIndex = 0;

	private byte actionCount = 0;

	protected static byte selectedSlot = 0;

	Vector activeQuests;

	private Image[] effectImages = null;

	private Image fontImage = null;

	private byte textTimer = defaultTextTimer;

	private boolean dialogOpen = false;

	private byte hintIndex = 0;

	private byte	tutorialStep		= 0;
	public static byte		languageIndex		= 0;

	private static boolean	optionVibrateFlag	= false;

	private static boolean charFlag = false;

	public static byte difficultyIndex = 0;

	private static boolean inDialog = false;
	public static int dialogId = 0;
	

	byte cursorLimit = 70;

	private int comboCount = 0;

	private byte comboTimer = 0;

	private byte pendingState = 0;

	public static boolean fastMode = false;
	/**
	 * One entry per script transition.
	 */
	public static byte[] questStates = new byte[GameScriptData.transitionCount];

	protected void keyPressed(int pressedKeyCode) {
		// Input is handled only while firstRun is true. Once it is false, every key and pointer
		// event is dropped.
		if (!firstRun) {
			return;
		}
		handleKeyPressed(pressedKeyCode);
	}

	protected void keyReleased(int releasedKeyCode) {
		if (!firstRun) {
			return;
		}
		initialKeyCode = keyCodeSpecialD;
		lastKeyCode = keyCodeSpecialD;
	}

	protected void keyRepeated(int pressedKeyCode) {
		if (!firstRun) {
			return;
		}
	}

	protected void pointerPressed(int pressedX, int pressedY) {
		if (!firstRun) {
			return;
		}
	}

	protected void pointerReleased(int releasedX, int releasedY) {
		if (!firstRun) {
			return;
		}
		initialKeyCode = keyCodeSpecialD;
		lastKeyCode = keyCodeSpecialD;
	}

	protected void pointerDragged(int dragX, int dragY) {
	}

	private void drawSplash() {
		splashFrame++;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.clipRect(0, 0, screenWidth + 1, screenHeight + 1);
		// Anchor 3 is HCENTER|VCENTER.
		graphics.drawImage(backgroundImages[0], screenWidth >> 1, screenHeight >> 1, 3);
		int caseKeyword = 6;
		int caseField = 1;
		int newField = 2;
		int location = 0;
		int pop = 0;
		int push = 0;
		// From frame 11 the first slot cycles through images 3 to 5 (frame 11 gives 11 % 3 + 3 =
		// 5). From frames 14 and 16 the second and third slots show the next image in that cycle,
		// wrapping 5 back to 3, so frame 16 shows 4, 5, 3.
		if (splashFrame > 10) {
			caseKeyword = splashFrame % 3 + 3;
		}
		if (splashFrame > 13) {
			if (caseKeyword == 5) {
				caseField = 3;
			} else {
				caseField = caseKeyword + 1;
			}
		}
		if (splashFrame > 15) {
			if (caseField == 5) {
				newField = 3;
			} else {
				newField = caseField + 1;
			}
		}
		// The slots then settle one by one on images 6, 7 and 8, at frames 33, 41 and 46. This
		// needs at least nine background images, and drawTitleScreen needs twelve.
		if (splashFrame > 32) {
			caseField = 6;
		}
		if (splashFrame > 40) {
			caseKeyword = 7;
		}
		if (splashFrame > 45) {
			newField = 8;
		}
		// After frame 55 the state changes and the counter restarts, so the byte never passes 56.
		// The three images are still drawn once more this frame.
		if (splashFrame > 55) {

			changeState((byte) 70);
			splashFrame = 0;

		}
		graphics.drawImage(backgroundImages[caseKeyword], (screenWidth >> 1) - 53, (screenHeight >> 1) + location, 3);
		graphics.drawImage(backgroundImages[caseField], (screenWidth >> 1) - 1, (screenHeight >> 1) + pop, 3);
		graphics.drawImage(backgroundImages[newField], (screenWidth >> 1) + 51, (screenHeight >> 1) + push, 3);
	}

	private void drawIntroFrames() {
		if (iconImages != null) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// The first call only loads the images. Frames 1 to 9 then show the first image and
			// frames 10 to 19 the second; at 20 the images are dropped and the state changes.
			if (++introFrame < 10) {
				graphics.drawImage(iconImages[0], screenWidth >> 1, screenHeight >> 1, 3);
			}else if (introFrame < 20) {
				graphics.drawImage(iconImages[1], screenWidth >> 1, screenHeight >> 1, 3);

			}else if(introFrame<30){
				iconImages =null;

				changeState((byte)70);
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

	private void drawTitleScreen() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Anchor 17 is TOP|HCENTER and 33 is BOTTOM|HCENTER. Later images draw over earlier ones.
		graphics.drawImage(backgroundImages[11], screenWidth >> 1, 0, 17);
		graphics.drawImage(backgroundImages[10], screenWidth >> 1, 0, 17);
		graphics.drawImage(backgroundImages[6], screenWidth >> 1, (screenHeight >> 1) + 5, 17);
		graphics.drawImage(backgroundImages[9], screenWidth >> 1, screenHeight, 33);
	}

	private void handleOptionToggle() {
		// keyAlt turns sound on and keyBack turns it off; either one leaves for state 0.
		if (consumeKey(keyAlt)) {
			Draw.soundOn = true;
			changeState((byte) 0);
		} else if (consumeKey(keyBack)) {
			Draw.soundOn = false;
			changeState((byte) 0);
		}

	}

	private void drawBossEntrance() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(effectImages[0], 0, 0, 0);

		int middleX = screenWidth >> 1;
		int middleY = (screenHeight >> 1) - 0;

		switch (menuPhase) {
		case 0:
			// While animating, the tick counts up and the offset stays 0, so the pieces appear
			// staggered at ticks 3, 5, 7, 9 and 11. Once animating stops (tick above 30, or a key
			// held after tick 10), the tick is pinned at 20 and the offset drops 80 per frame
			// until it reaches -screenHeight. On a 320-pixel screen that takes 4 frames.
			if (backgroundOffsetY > -screenHeight) {
				menuAnimTick = (byte) (animating ? menuAnimTick + 1 : 20);
				backgroundOffsetY = (short) (animating ? 0 : backgroundOffsetY - 80);

				if (menuAnimTick > 30 && animating) {
					animating = false;

				}

				if (menuAnimTick > 10) {
					graphics.drawImage(effectImages[5], middleX - 50, middleY - 100 + backgroundOffsetY, 20);
					if (initialKeyCode != keyCodeSpecialD) {
						animating = false;

					}
				}

				if (menuAnimTick > 8) {
					graphics.drawImage(effectImages[4], middleX + 10, middleY - 30 + backgroundOffsetY, 17);
				}
				if (menuAnimTick > 4) {
					graphics.drawImage(effectImages[2], middleX - 115, middleY - 40 + backgroundOffsetY, 20);
				}
				if (menuAnimTick > 6) {
					graphics.drawImage(effectImages[3], middleX + 115, middleY - 60 + backgroundOffsetY, 24);
				}
				if (menuAnimTick > 2) {

					// This piece moves down while the others move up, because the offset is
					// subtracted here.
					graphics.drawImage(effectImages[1], middleX, middleY + 30 - backgroundOffsetY, 17);
				}

			} else {
				menuAnimTick = 0;
				menuPhase = 1;

			}

			break;


			case 1:
			// The offset left by phase 0 is a multiple of -80, so adding 80 lands exactly on 0
			// before phase 2.
			if (backgroundOffsetY <0) {
				backgroundOffsetY += 80;
			}else{
				backgroundOffsetY=0;
				menuPhase=2;
			}

			graphics.drawImage(effectImages[6], 50, 180 + backgroundOffsetY, 20);
			break;

		case 2:
			int	baseX	= 50;
			int	baseY	= 180;
			graphics.drawImage(effectImages[6], baseX, baseY + backgroundOffsetY, 20);
			// A value of 1 picks the pressed right half of the two-frame arrow strip and pushes
			// that arrow 2 pixels outward.
			byte leftPressed = initialKeyCode == keyCodeSpecialG ? (byte) 1 : 0;
			byte rightPressed = initialKeyCode == keyCodeSpecialH ? (byte) 1 : 0;

			// Anchor 24 is TOP|RIGHT, so the left arrow ends 10 pixels left of the panel.
			graphics.drawRegion(effectImages[7],
								(effectImages[7].getWidth() >> 1) * leftPressed, 
								0, 
								effectImages[7].getWidth() >> 1, 
								effectImages[7].getHeight(), 
								0, 
								(baseX - 10) - (leftPressed << 1), 
								baseY + 30, 
								24);
			// Transform 2 mirrors the same arrow to point right. Anchor 20 (TOP|LEFT) starts it 10
			// pixels right of the panel.
			graphics.drawRegion(effectImages[7], 
								(effectImages[7].getWidth() >> 1) * rightPressed, 
								0, 
								effectImages[7].getWidth() >> 1, 
								effectImages[7].getHeight(), 
								2,
								baseX + effectImages[6].getWidth() + 10 + (rightPressed << 1) ,
								baseY + 30, 
								20);
			
								int	labelWidth	= effectImages[8].getWidth();
			// The label strip holds eight rows. Rows 0 to 6 match menuIndex, and row 7 replaces
			// row 3 while sound is on.
			int	labelHeight	= effectImages[8].getHeight() >> 3;

			if (menuIndex == 3 && Draw.soundOn) {
				graphics.drawRegion(effectImages[8], 0, 7 * labelHeight, labelWidth, labelHeight, 0, baseX + 10, baseY + 15, 20);
			} else {
				graphics.drawRegion(effectImages[8], 0, menuIndex * labelHeight, labelWidth, labelHeight, 0, baseX + 10, baseY + 15, 20);
			}
			// handleMenuSelect accepts keys only when this tick is 1 in phase 2, so setting it
			// here is what unlocks menu input.
			if (menuAnimTick != 1) {
				menuAnimTick = 1;
			}
			break;

		default:
			break;
		}

	}

	private void renderFrame() {
		drawBossEntrance();
		drawSoftKeys((byte) 5);
		drawMenuFrame();
	}

	private void redrawFrame() {
		renderFrame();
	}

	private void resetSelectionState() {
		languageIndex = 0;
		difficultyIndex = 0;
		currentLevelByte = 0;
	}

	private void handleMenuSelect() {
		// the menu only reacts once it has finished sliding in
		if (menuPhase != 2 | menuAnimTick != 1) {
			return;
		}
		// Selection wraps over 0 to 6 in both directions.
		int lastIndex = 6;
		if (consumeKey(keyCodeSpecialG)) {
			menuIndex = menuIndex <= 0 ? (byte) lastIndex : (byte) (menuIndex - 1);
			if (menuIndex == 2) {
			}
		} else if (consumeKey(keyCodeSpecialH)) {
			menuIndex = menuIndex >= lastIndex ? (byte) 0 : (byte) (menuIndex + 1);
			if (menuIndex == 2) {

			}

		} else if (consumeKey(keyFire)) {
			switch (menuIndex) {
			case 0:
				resetSelectionState();
				enterState((byte) -1, STATE_NEW_GAME);
				break;
			case 1:
				openDialog(false);
				break;
			case 2:
				// stateMarker 20 lets the follow-up screens draw the menu behind them and return
				// to it through changeState(stateMarker) on back.
				stateMarker = 20;
				changeState((byte) 23);
				break;
			case 3:
				Draw.soundOn = !Draw.soundOn;
				Draw.playSound(Draw.musicId, true);
				break;
			case 4:
				helpPage = 0;
				stateMarker = 20;
				changeState((byte) 21);
				break;
			case 5:
				stateMarker = 20;
				changeState((byte) 22);
				break;
			case 6:
				stateMarker = 20;
				changeState((byte) 32);
				break;
			default:
				break;
			}

		}

	}

	private void drawConnectPrompt() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		// Anchored BOTTOM and TOP at the same midline, the two lines stack just above and below
		// the center.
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

	private void openDownloadLink() {
		Draw.stopSound((int) Draw.musicId);
		try {
			((MIDlet) midlet).platformRequest("   ");
		} catch (ConnectionNotFoundException cnfe) {
			cnfe.printStackTrace();
			System.out.println("连接网络失败");
		}

		// The app exits whether or not the platform request succeeded.
		midlet.exitApp();
	}

	private void drawPagedText() {

		if (stateMarker == 20) {
			renderFrame();
		}
		int bottomY = 20;
		int widthModifier = 20;
		int BgW = screenWidth - (bottomY << 1);
		int BgH = screenHeight - (widthModifier << 1);

		drawPanel(bottomY, widthModifier, BgW, BgH, (byte) 2);

		graphics.setColor(0);
		String str = new StringBuffer().append("<< ").append(helpPage + 1).append(" >>").toString();
		// The first and last pages pad the missing arrow with spaces so the page number keeps its
		// place. With a single page, the first-page form wins.
		if (helpPage == 0) {
			str = new StringBuffer().append("     ").append(helpPage + 1).append(" >>").toString();
		} else if (helpPage == helpTexts.length - 1) {
			str = new StringBuffer().append("<< ").append(helpPage + 1).append("     ").toString();
		}
		graphics.drawString(str, bottomY + BgW / 2, widthModifier + (screenHeight - 80) - 6, 17 | 32);
		int z = (screenWidth / 2 - 70), z1 = (screenHeight / 2 - 100);
		graphics.setClip(z, z1, 140, 200);
		Draw.drawWrappedText(0, helpTexts[helpPage], (short) 140, (short) z, (short) z1, (short) (70 / 2 - charWidth), graphics, font);
	}

	private void handlePageInput() {
		if (consumeKey(keyCodeSpecialG)) {
			if (helpPage > 0) {
				helpPage--;
			}
		} else if (consumeKey(keyCodeSpecialH)) {
			if (helpPage < helpTexts.length - 1) {
				helpPage++;
			}
		} else if (consumeKey(keyBack)) {
			helpPage = 0;
			changeState(stateMarker);
		}

	}

	private void drawCredits() {

		String[] lines = { "开发商:", "示例游戏工作", "室有限公司", "", "客服电话：", "010-00000000", "",
				"客服邮箱：", "support@studio"
				, ".example", "", "版本\u53f7:1.0" };

		if (stateMarker == 20) {
			renderFrame();
		}
		int margin = 20;
		int marginY = 20;
		int BgW = screenWidth - (margin << 1);
		int BgH = screenHeight - (marginY << 1);

		drawPanel(margin, marginY, BgW, BgH, (byte) 2);

		// Counts one row per entry, plus extra wrapped rows for the last entry only, computed as
		// its length divided by characters per row.
		int textHeight = lines.length * lineHeight;
		textHeight += lines[lines.length - 1].length() / (BgW / charWidth) * lineHeight;
		int BgX = margin + 8 + 24;
		int BgY = marginY + 12 + 32;
		int drawOff = BgW - 64;
		int clipHeight = BgH - 88;
		graphics.setClip(BgX, BgY, drawOff, clipHeight);
		// The text starts just below the clip and climbs 1 pixel per frame. With 12 lines of 16
		// pixels and a 200-pixel clip, it wraps to 0 once the scroll passes 192 + 200 = 392.
		if (creditsScroll > textHeight + clipHeight) {
			creditsScroll = 0;
		} else {
			creditsScroll++;
		}
		for (int i = 0; i < lines.length; i++) {
			Draw.drawWrappedText(0, lines[i], (short) drawOff, (short) BgX, (short) (BgY + i * lineHeight - creditsScroll + clipHeight), (short) 0,
					graphics, font);
		}
	}

	private void handleSkipInput() {
		if (consumeKey(keyBack)) {
			creditsScroll = 0;

			changeState(stateMarker);
		}
	}

	private void loadStoryImages() {
	try {
		titleImage = Image.createImage("/menu/story1.png");
		logoImage2 = Image.createImage("/menu/story2.png");
	} catch (IOException e) {
		e.printStackTrace();
	}
	}

	private void resetStory() {
		Draw.loadPending = true;
		Draw.loadStep = 0;
		titleImage = null;
		logoImage2 = null;
		fadeAlpha = 0;
		
		sceneState = 0;
	}

	private void drawIntroScene() {
		Draw.fillBackground(0, 0xFFFFFF, 0, 0, screenWidth, screenHeight, graphics);
		final String[] str = { "西元时代，人类与怪兽和平相处了400余年，突然有一天怪兽们变的狂暴起来，原因是一个邪恶巫师控制了它们。就这样人与怪兽的战争开始了，一些体质比较好的人组成了猎杀怪物的组织、这些人被称为怪兽猎人，他们的使命是消灭邪恶力量让世界恢复和平。但现实是怪兽的数量超过了人类，只有消灭它们的首领才能避免更大的灾难",
				"我叫雷特福克斯，是最强的怪兽猎人，我得到消息，奥力埃塔村遭到熊怪袭击，熊怪的首领考拉—饼干把村民抓起来当成人质，我的任务就是打败它，解救人质。" };

		final int margin = 10;
		final int margin2 = 20;
		int x = 0, y = 0, w = 0, h = 0;
		// titleImage and logoImage2 must already be loaded by loadStoryImages.
		if (sceneState == 0) {
				fadeTimer = 1000;
				y = margin2;
				x = margin;
				graphics.drawImage(titleImage, x, y, 0);
				x = margin * 2 + titleImage.getWidth();
				w = screenWidth - (margin * 3 + titleImage.getWidth());
				h = screenHeight - y - lineHeight - 2;

				// The scroll is capped at fadeTimer, so the extra 100 acts as a hold on the final
				// position. At 2 per frame, scene 0 lasts 550 frames and scene 1 lasts 175.
				if (fadeAlpha >=  fadeTimer + 100) {
					fadeAlpha = 0;
					sceneState = 1;
				}
		} else if (sceneState == 1) {
				fadeTimer = 250;
				y = margin;
				graphics.drawImage(logoImage2, screenWidth / 2, y, 17);
				w = 200;
				x = (screenWidth - w) / 2;
				y = margin * 2 + logoImage2.getHeight();
				h = screenHeight - (margin * 2 + logoImage2.getHeight()) - lineHeight;

				if (fadeAlpha >=  fadeTimer + 100) {
				resetStory();
				// 30 equals stateShop, the same target as the skip path in handleStoryInput.
				changeState((byte) 30);
				return;
			}
		}
		graphics.setClip(x, y, w, h);
		// The text's top starts 10 pixels above the bottom edge and rises with fadeAlpha, capped
		// at 1000 or 250 pixels.
		final int cur_s = fadeAlpha < fadeTimer ? fadeAlpha : fadeTimer;
		Draw.drawWrappedText(0xffffff, str[sceneState], (short) (w - 4), (short) (x + 2), (short) (screenHeight - 10 - cur_s), (short) (2 * charWidth), graphics, font);

		graphics.setClip(0, screenHeight - lineHeight - 1, screenWidth, lineHeight);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("按5键跳过", screenWidth / 2, screenHeight - 1, 33);
	}

	private void handleStoryInput() {
		
		// Each frame adds 2 in total. Holding up makes it 1 and holding down makes it 4; while
		// either is held, the skip keys are not checked.
		fadeAlpha += 2;
		if (isKeyHeld(keyUp)) {
			fadeAlpha -= 1;
		} else if (isKeyHeld(keyDown)) {
			fadeAlpha += 2;
		} else if (consumeKey(keyFire) | consumeKey(keyBack) | consumeKey(keyAlt)) {

			if (sceneState == 0) {
				sceneState = 1;
				fadeAlpha = 0;
			} else if (sceneState == 1) {
				resetStory();
				changeState(stateShop);
			}
		}
	}

	private void paintFrame() {		
		// Paint order sets the layering: world background, sprites, player, foreground and HUD,
		// then dialogs and menus, with the cursor and flash drawn last on top.
		world.renderBackground(graphics);		
		paintSprites(graphics);
		
		// dialogGroup indexes keyPressedArray (length 10), so it must stay below 10; -1 switches
		// the check off. When the flag is off, inDialog is cleared, so drawDialogText below is
		// skipped.
		if (dialogGroup>-1&&keyPressedArray[dialogGroup]) {
			drawEffectAnim();
		}else if(inDialog){
			inDialog=false;
		}
		

		player.paint(graphics, 0);

		world.renderForeground(graphics);
		drawHud();
		paintEffects(graphics);

	paintOverlays(graphics);
	
	
	
	if(closing){
		drawCostDialog();
	}
	if(dialogOpen3){
		drawDialog(attackHeld);
	}


	if(moveLeftHeld){
		drawTaskMenu();
	}
	if(inDialog){	
		drawDialogText();
	}

    if(dialogOpen){
    	drawTaskState();
    }
    if(fastMode||awaitingInput){
    	runAutoAdvance();
    }
    	
    	if(inputLocked){
			 // world.levelIndex and lastInput must both index a text in levelTexts.
			 paintTextBox(levelTexts[world.levelIndex][lastInput]);
		  }	
	paintCursor(dialogStep);
	drawFlash();
		
	}

	private void updateLayout(int w, int h) {
	}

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
			// buttonStates matches the eight images one to one. If loading fails, the array keeps
			// the images read so far and null after them.
			buttonStates = new boolean[8];
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	private void releaseKeymapImages() {
		keymapImages = null;
		buttonStates = null;
	}

}
