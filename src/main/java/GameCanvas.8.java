import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import engine.core.gfx.Actor;
import engine.core.gfx.LevelLoader;

public class GameCanvas extends Canvas implements Runnable
{
	public static final int keyCodeSoftLeft = keyCodes[0];
	public static final int keyCodeRight = keyCodes[1];
	public static final int keyCodeUp = keyCodes[2];
	public static final int keyCodeDown = keyCodes[3];
	public static final int keyCodeLeft = keyCodes[4];

	public static final int keyBack = keyCodes[9];
	public static final int keyUp = keyCodes[11];
	public static final int keyDown = keyCodes[12];
	public static final int keyCodeSpecialG = keyCodes[13];
	public static final int keyCodeSpecialH = keyCodes[14];
	public static final int keyFire = keyCodes[15];
	protected static Graphics graphics;
	
	public static Font font;
	public static short screenWidth, screenHeight;
	
	public static PlayerUnit player;
	public static Inventory inventory;
	public static Vector actors;
	protected static Actor mainSheet;	
	protected static Actor iconSheet;
	
	public static boolean inputLocked = false;
	public static boolean awaitingInput = false;

	private static byte slotCount = 3;
	private byte dialogSubCursor = 0;
	
	public static LevelMap world;
	private LevelLoader menuPanel = new LevelLoader();
	
	
	public static byte dialogGroup = 0;
	public static byte animFrame2 = 0;
	
	public static int experience = 0;
	public static int score = 0;
	
	public static boolean saveExists = false;

	public static byte STATE_GAME = 3;

	private static byte STATE_MENU = 4;

	private boolean[] buttonStates = new boolean[8];
	private byte actionIndex = 0;
	private byte actionCount = 0;

	protected static byte slotIndex = 0;
	Vector eventList;
	boolean hasStarted = false;
	private boolean dialogOpen = false;
	private static int currentQuest = 0;
	
	private byte hintTimer = 0;
	private boolean dialogOpen2 = false;
	public static byte killCount = 0;
	
	Vector notificationList = new Vector();
	private static boolean inField1_1_dialog = false;
	public static int dialogId = 0;
	public static int dialogCursor = 0;
	byte cursorLock = 0;
	byte cursorLimit = 70;
	private int scriptStep = 0;
	private boolean blocked = false;
	private short checkpointX = 0;
	private boolean paused = false;
	private boolean[] comboKeys = new boolean[3];
	private byte comboTimer = 0;
		
	public static boolean bossFlash = false;
	public static boolean loadingDone = false;
	public static Vector messageQueue = new Vector();
	public static String[] areaNames = {"", "", "\u963f\u9c81\u4f69\u6d1b", "\u78a7\u4e1d\u5361", "", "\u57c3\u5fb7\u6c99",
			"\u4f20\u9001"};
	/**
	 * This class treats state 5 as reward paid and 2 as kill counting. States 1, 2 and 3 make a
	 * quest eligible for the option list.
	 */
	public static byte[] questStates = new byte[GameScriptData.questCount];

	/**
	 * Pays the current quest's reward at most once, because state 5 marks it as paid and later
	 * calls return early. The default experience is maxHp / 6. Most quests replace it with maxHp /
	 * 2 + 10, so maxHp 120 gives 20 by default or 70 on those quests. Unknown quest ids return
	 * without paying or marking.
	 */
	private void grantStageReward()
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
				startFlash(20);
				break;
			default:
				return;
		}
		// Quest 15 gets only the flash and no tip, but experience is still added.
		if (currentQuest < 15)
		{
			// Quest 5 pays 1000 gold, so its tip states that amount.
			if (currentQuest == 5)
			{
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
		// Experience is added before the paid mark. Both list refreshes, first true and then
		// false, run after the mark.
		addExperience(reward);
		questStates[currentQuest] = 5;
		refreshQuestList(true);
		refreshQuestList(false);
	}

	/**
	 * Draws only while the quest state is 2. Quest 5 is the only one with a counter, and its
	 * target is fixed at 20.
	 */
	private void drawKillCount(int questId, int y, int top, int x, int width)
	{
		if (questStates[questId] != 2)
		{
			return;
		}
		switch (questId)
		{
			case 5:
				Draw.drawTextBox(0, "杀死野蛮人：" + killCount + " /20", (short) x, (short) y, (short) (top + 5), (short) width, graphics, font);
				break;
			default:
				break;
		}
	}

	private void addExperience(int amount)
	{
		((Sprite) player).rowSpan += amount;
		// advanceLevel runs after every grant, including a grant of 0.
		player.advanceLevel();
	}

	private void buildOptionList(int id, byte mode)
	{
		inField1_1_dialog = true;
		dialogCursor = 0;
		dialogId = id;
		notificationList.removeAllElements();
		for (int i = 0; i < messageQueue.size(); i++)
		{
			// Each messageQueue entry must be a decimal quest index string, or parseInt throws
			// NumberFormatException.
			int questIndex = Integer.parseInt((String) messageQueue.elementAt(i));
			// && binds tighter than ||, so a quest matches when its column 1 minus 31 equals
			// dialogGroup and its state is 1 or 2, or when its column 3 minus 31 equals
			// dialogGroup and its state is 3. For example, dialogGroup 2 matches table values of
			// 33.
			if (GameScriptData.transitionTable[questIndex][1] - 31 == dialogGroup && (questStates[questIndex] == 1 || questStates[questIndex] == 2) || (GameScriptData.transitionTable[questIndex][3] - 31 == dialogGroup && questStates[questIndex] == 3))
			{
				notificationList.addElement(Integer.toString(questIndex));
			}
		}
		if (notificationList.size() <= 0)
		{
			// cursorLock picks the text set, since dialogTexts is indexed by cursorLock +
			// dialogGroup. It is 6 when no quest matched and 0 otherwise.
			cursorLock = 6;
		}
		else
		{
			cursorLock = 0;
		}
	}

	private void drawDialogText()
	{

		try
		{
			// If cursorLock + dialogGroup is outside dialogTexts, both values are logged and no
			// menu is drawn this frame.
			Draw.drawMenu(dialogCursor, dialogTexts[cursorLock + dialogGroup], graphics, font);
		}
		catch (Exception ex)
		{
			Draw.log("err=" + cursorLock, "" + dialogGroup);
			ex.printStackTrace();
		}
	}

	private void handleDialogInput()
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
			// The cursor stops at the last entry and does not wrap at either end.
			if (dialogCursor < dialogTexts[cursorLock + dialogGroup].length - 1)
			{
				dialogCursor++;
			}
		}
		else if (consumeKey(keyFire))
		{
			int roll;
			String text = dialogTexts[cursorLock + dialogGroup][dialogCursor];
			// The dialog closes on any confirmed entry, before that entry's action runs.
			inField1_1_dialog = false;
			if (text.startsWith("对话"))
			{
				roll = Draw.randomInt(0, 10);
				// Group 2 splits the roll into bands 0-1, 2-3, 4-5 and 6-7, and the rest goes to
				// transition 9. Groups 3 and 5 split at 5. Any other group starts no transition.
				switch (dialogGroup)
				{
					case 2:
						if (roll < 2)
						{
							setTransition((byte) 5, (byte) 5);
							break;
						}
						else if (roll < 4)
						{
							setTransition((byte) 6, (byte) 6);
							break;
						}
						else if (roll < 6)
						{
							setTransition((byte) 7, (byte) 7);
							break;
						}
						else if (roll < 8)
						{
							setTransition((byte) 8, (byte) 8);
							break;
						}
						setTransition((byte) 9, (byte) 9);
						break;
					case 3:
						if (roll < 5)
						{
							setTransition((byte) 10, (byte) 10);
						}
						else
						{
							setTransition((byte) 11, (byte) 11);
						}
						break;
					case 5:
						if (roll < 5)
						{
							setTransition((byte) 15, (byte) 15);
						}
						else
						{
							setTransition((byte) 16, (byte) 16);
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
				if (canAcceptTask((byte) 6))
				{
					// The state change happens only after item 9 is added, so a full inventory
					// leaves the player where they are.
					if (inventory.addItem(9, 1))
					{
						loadingDone = true;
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
				openDialog(true);
			}
			else if (text.startsWith("强化") || text.startsWith("修复"))
			{
				setClosing();
			}
			return;
		}
		else if (consumeKey(keyBack))
		{
			inField1_1_dialog = false;
		}
	}

	private void drawEffectAnim()
	{
		int effectIndex = 17;
		int length = mainSheet.frames[effectIndex].length;
		// experience and score serve here as the effect's world position, shifted by the camera.
		int x = experience - world.camX;
		int y = score - world.camY;
		int boxWidth = 100;
		int boxHeight = 60;
		mainSheet.draw(x, y, effectIndex, animFrame2, 0, graphics);
		animFrame2++;
		// Clamped to the last frame, so later calls keep showing the final frame and the area
		// name.
		if (animFrame2 >= length - 1)
		{
			animFrame2 = (byte)(length - 1);
		}
		// On the last frame, the area name is shown in a box above the effect
		if (animFrame2 == length - 1)
		{
			// The clip is a 100x60 box centred on the effect. 0x11 is HCENTER | TOP, so the name
			// hangs from the box's top edge.
			graphics.setClip(x - (boxWidth >> 1), y - (boxHeight >> 1), boxWidth, boxHeight);
			graphics.setColor(0);
			graphics.drawString(areaNames[dialogGroup], x, y - boxHeight / 2, 0x11);
		}
	}

	private void drawHud()
	{
		iconSheet.draw(0, 0, 0, 0, 0, graphics);
		drawStatusBar();
		iconSheet.draw(screenWidth / 2, (short)screenHeight, 1, 0, 0, graphics);
	}

	private void drawStatusBar()
	{
		int x = 50;
		int y = 10;
		Draw.drawDigits(x - 2, y, 5, player.life, iconSheet, 14, true, graphics);
		Draw.drawDigits(x + 11, y, 5, player.lifeLimit, iconSheet, 14, false, graphics);
		Draw.drawDigits(x + 24, y + 14, 5, player.mana, iconSheet, 14, true, graphics);
		Draw.drawDigits(x + 37, y + 14, 5, player.manaLimit, iconSheet, 14, false, graphics);
		graphics.setClip(0, 0, screenWidth, 40);
		drawTickBar(x - 16, y - 5, cursorLimit);
		drawTickBarAlt(x - 11, y + 8, cursorLimit);
		drawNumber(x - 23, y + 12);
	}

	// Covers the empty part of the bar; the end columns are shorter to follow its rounded shape
	private void drawTickBar(int x, int y, int total)
	{
		graphics.setColor(0x5C3C2C);
		// Only columns from lifeBarStart(total) up to total - 1 are covered. Because drawLine
		// includes both ends, columns 0 and total - 1 are 2 px tall, columns 1 and total - 2 are 3
		// px, and the rest are 4 px. With total 70, column 68 spans y+1 to y+3.
		for (int i = 0; i < total - player.lifeBarStart(total); i++)
		{
			if (player.lifeBarStart(total) + i == total - 1)
			{
				graphics.drawLine(x + player.lifeBarStart(total) + i, y + 2, x + player.lifeBarStart(total) + i, y + 2 + 1);
			}
			else if (player.lifeBarStart(total) + i == total - 2)
			{
				graphics.drawLine(x + player.lifeBarStart(total) + i, y + 1, x + player.lifeBarStart(total) + i, y + 1 + 2);
			}
			else if (player.lifeBarStart(total) + i == 0)
			{
				graphics.drawLine(x + player.lifeBarStart(total) + i, y, x + player.lifeBarStart(total) + i, y + 1);
			}
			else if (player.lifeBarStart(total) + i == 1)
			{
				graphics.drawLine(x + player.lifeBarStart(total) + i, y, x + player.lifeBarStart(total) + i, y + 2);
			}
			else
			{
				graphics.drawLine(x + player.lifeBarStart(total) + i, y, x + player.lifeBarStart(total) + i, y + 3);
			}
		}
	}

	/**
	 * Same shape as drawTickBar, for the mana bar starting at manaBarStart(total).
	 */
	private void drawTickBarAlt(int x, int y, int total)
	{
		graphics.setColor(0x5C3C2C);
		for (int i = 0; i < total - player.manaBarStart(total); i++)
		{
			if (player.manaBarStart(total) + i == total - 1)
			{
				graphics.drawLine(x + player.manaBarStart(total) + i, y + 2, x + player.manaBarStart(total) + i, y + 2 + 1);
			}
			else if (player.manaBarStart(total) + i == total - 2)
			{
				graphics.drawLine(x + player.manaBarStart(total) + i, y + 1, x + player.manaBarStart(total) + i, y + 1 + 2);
			}
			else if (player.manaBarStart(total) + i == 0)
			{
				graphics.drawLine(x + player.manaBarStart(total) + i, y, x + player.manaBarStart(total) + i, y + 1);
			}
			else if (player.manaBarStart(total) + i == 1)
			{
				graphics.drawLine(x + player.manaBarStart(total) + i, y, x + player.manaBarStart(total) + i, y + 2);
			}
			else
			{
				graphics.drawLine(x + player.manaBarStart(total) + i, y, x + player.manaBarStart(total) + i, y + 3);
			}
		}
	}

	private void drawNumber(int x, int y)
	{
		// Single-digit levels are drawn 3 px further left.
		if (player.level > 9)
		{
			Draw.drawDigits(x, y, 5, player.level, iconSheet, 14, true, graphics);
		}
		else
		{
			Draw.drawDigits(x - 3, y, 5, player.level, iconSheet, 14, true, graphics);
		}
	}

	// Scripted sequence of the first level, advanced one step at a time through scriptStep
	private void updateScript()
	{
		// Runs only while blocked is set on level 0. Once frameCounter is 14 or less, it clears
		// blocked and stops running. Steps advance by 10 between phases and by 1 within 20 to 29.
		// Most steps wait until inputLocked clears, but step 30 does not.
		if (blocked && world.levelIndex == 0)
		{
			if (world.levelIndex == 0 && Draw.frameCounter > 14)
			{
				switch (scriptStep)
				{
					case 0:
						if (!inputLocked)
						{
							((Monster) actors.elementAt(0)).awake = true;
							((Monster) actors.elementAt(1)).awake = true;
							((Monster) actors.elementAt(0)).aiMode = 7;
							((Monster) actors.elementAt(1)).aiMode = 7;
							((Monster) actors.elementAt(0)).speed = 4;
							hasStarted = true;
							scriptStep += 10;
						}
						break;
					case 10:
						if (!inputLocked)
						{
							// A distance of exactly 0 never triggers. Only nonzero values under 96
							// in either direction do.
							short distance = ((Monster) actors.elementAt(0)).distanceToPlayer;
							if (distance != 0 && Math.abs(distance) < 96)
							{
								if (player.getState() != 0)
								{
									player.setState((byte) 0);
								}
								setTransition((byte) 0, (byte) 3);
								hasStarted = false;
								scriptStep += 10;
								buttonStates[4] = true;
							}
						}
						break;
					case 20:
						if (!inputLocked)
						{
							if (awaitingInput)
							{
								// Raw codes 48 to 56 are the ASCII digits '0' to '8', which MIDP
								// uses for KEY_NUM0 to KEY_NUM8.
								if (consumeKey(51))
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
					case 21:
						if (!inputLocked && awaitingInput && player.getState() == 0)
						{
							if (consumeKey(49))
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
						if (!inputLocked && awaitingInput && player.getState() == 0)
						{
							if (consumeKey(50) || consumeKey(keyUp) || consumeKey(keyCodeSoftLeft))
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
						if (!inputLocked && awaitingInput && player.getState() == 0)
						{
							if (consumeKey(52) || consumeKey(keyCodeSpecialG) || consumeKey(keyCodeUp))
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
					case 24:
						if (!inputLocked && awaitingInput)
						{
							// The player is walked forward until posX is more than 32 below the
							// checkpoint, and only then is the next key read. Step 25 does the
							// same with 48 above.
							if (player.posX < checkpointX - 32)
							{
								if (player.kind != 0)
								{
									player.setState((byte) 0);
								}
								if (consumeKey(54) || consumeKey(keyCodeSpecialH) || consumeKey(keyCodeDown))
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
								player.walkForward();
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
								if (consumeKey(53) || consumeKey(keyFire) || consumeKey(keyCodeLeft))
								{
									showTip((byte) 0, (byte) 0, "系统:往前走");
									pauseFor((byte) 2);
									awaitingInput = false;
									player.setState((byte) 76);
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
								player.walkForward();
							}
						}
						break;
					case 26:
						if (!inputLocked && (consumeKey(keyCodeSpecialH) || consumeKey(54)))
						{
							((Monster) actors.elementAt(0)).speed = 4;
							((Monster) actors.elementAt(1)).speed = 6;
							player.setState((byte) 2);
							advanceScene();
							scriptStep++;
							buttonStates[3] = false;
						}
						break;
					case 27:
						if (!inputLocked)
						{
							if (player.posX >= 320)
							{
								if (player.getState() != 0)
								{
									player.setState((byte) 0);
									showTip((byte) 1, (byte) 6, null);
									scriptStep++;
									buttonStates[7] = true;
								}
							}
							else
							{
								player.walkForward();
							}
						}
						break;
					case 28:
						if (!inputLocked && player.getState() == 0)
						{
							if (consumeKey(48))
							{
								player.setState((byte) 74);
								player.playingEffect = true;
							}
							else if (actors.size() <= 0)
							{
								player.setFacingRight(true);
								pauseFor((byte) 2);
								awaitingInput = false;
								scriptStep++;
								buttonStates[7] = false;
							}
							else if (((Monster) actors.elementAt(0)).distanceToPlayer > 0)
							{
								if (consumeKey(keyCodeSpecialG))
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
							// The first pass only wakes actor 0. Distance and movement are checked
							// on later passes.
							if (!((Monster) actors.elementAt(0)).awake)
							{
								((Monster) actors.elementAt(0)).awake = true;
								((Monster) actors.elementAt(0)).speed = 4;
								((Monster) actors.elementAt(0)).aiMode = 7;
								break;
							}
							if (abs != 0 && abs < 96)
							{
								advanceScene();
								setTransition((byte) 4, (byte) 6);
								((Monster) actors.elementAt(0)).awake = false;
								player.setState((byte) 0);
								paused = false;
								scriptStep += 10;
								buttonStates[4] = true;
								break;
							}
							if (isKeyPressed(keyCodeSpecialH) || isKeyPressed(keyCodeDown) || isKeyPressed(54))
							{
								if (player.getState() != 2)
								{
									player.setState((byte) 2);
								}
								// Holding the key moves the player by speed directly rather than
								// through walkForward.
								player.posX += player.speed;
							}
							else if (player.getState() != 0)
							{
								player.setState((byte) 0);
							}
							break;
						}
					case 40:
						if (!inputLocked)
						{
							// Each phase widens the camera lock (480, 880, 1040, then 1120) and
							// spawns the next wave only once no actors remain.
							world.updateCameraLock(256, 480);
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
							world.updateCameraLock(256, 880);
							if (actors.size() <= 0)
							{
								short spawnY = player.posY;
								world.addSpawn(1120, spawnY, 10, 6, (byte) 0);
								world.addSpawn(1184, spawnY, 10, 6, (byte) 0);
								pauseFor((byte) 2);
								scriptStep += 10;
							}
						}
						break;
					case 60:
						if (!inputLocked)
						{
							if (actors.size() <= 0)
							{
								pauseFor((byte) 2);
								world.updateCameraLock(256, 1120);
								scriptStep += 10;
							}
							else
							{
								if (player.posX >= 960)
								{
									advanceScene();
								}
								world.updateCameraLock(256, 1040);
							}
						}
						break;
				}
				// The death check runs after whatever step executed on this call, and it sends the
				// game to the menu state.
				if (player.isDead())
				{
					setStateAndEnter((byte) 0, STATE_MENU);
				}
			}
			else
			{
				blocked = false;
			}
			return;
		}
	}

	// Returns true once the three key groups were pressed in order before the timer ran out
	private boolean checkInputCombo()
	{
		boolean flag = false;
		if (consumeKey(keyCodeLeft) || consumeKey(keyFire) || consumeKey(53))
		{
			if (!comboKeys[0])
			{
				comboKeys[0] = true;
				comboTimer = 6;
			}
		}
		else if (consumeKey(keyCodeRight) || consumeKey(keyDown) || consumeKey(56))
		{
			if (!comboKeys[1] && comboKeys[0])
			{
				comboKeys[1] = true;
				comboTimer = 6;
			}
		}
		else if (consumeKey(keyCodeSoftLeft) || consumeKey(keyUp) || consumeKey(50))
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

}
