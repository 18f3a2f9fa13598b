import engine.graphics.sprite.Actor;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen. Shared game state lives in static fields. It steps the active mode each frame, and
 * draws the status screen and handles its input.
 */
public class GameCanvas extends Canvas implements Runnable
{
   /**
    * These copy entries 7 to 15 of keyTable once, when the class is initialized. keyTable must
    * already hold its values by then, and later changes to it do not reach these constants.
    */
   public static final int KEY_SOFT_LEFT = GameCanvas.keyTable[7];
   public static final int KEY_NUM5 = GameCanvas.keyTable[8];
   public static final int KEY_SOFT_RIGHT = GameCanvas.keyTable[9];
   public static final int KEY_CLEAR = GameCanvas.keyTable[10];
   public static final int KEY_UP = GameCanvas.keyTable[11];
   public static final int KEY_DOWN = GameCanvas.keyTable[12];
   public static final int KEY_LEFT = GameCanvas.keyTable[13];
   public static final int KEY_RIGHT = GameCanvas.keyTable[14];
   public static final int KEY_FIRE = GameCanvas.keyTable[15];
   protected static Graphics graphics;
   protected Thread gameThread;
   public static Font font;
   public static short screenWidth;
   public static short screenHeight;
   public static short charWidth;
   public static short charHeight;
   public static byte gameState = 0;
   public static final byte frameRate = 70;
   public static Sprite player;
   public static Inventory inventory;
   protected static Actor iconSprites;
   public static boolean gameStarted = false;
   public static boolean cutsceneActive = false;
   public static boolean dialogActive = false;
   private boolean shopActive = false;
   private boolean battleActive = false;
   private static byte saveSlotCount = 3;
   /**
    * Sized once from saveSlotCount at class initialization; changing saveSlotCount later does not
    * resize it.
    */
   public static byte[] saveSlots = new byte[saveSlotCount];
   private boolean battleFlag = false;
   private boolean eventActive = false;
   public static LevelMap levelMap;
   public static int frameCounter = 0;
   private int elapsedTime = 0;
   private Image[] keymapImages = null;
   // 0: character stats, 1: bag, 2: quests
   private byte statusTab = 0;
   private byte maxStatusTab = 2;
   private boolean bagOpen = false;
   private boolean itemMenuOpen = false;
   private byte itemOption = 0;
   private byte maxItemOption = 0;
   private byte bagScroll = 0;
   protected static byte bagCursor = 0;
   private byte bagColumns = 5;
   private boolean questListOpen = false;
   private boolean abandonConfirm = false;
   private byte confirmOption = 0;
   private byte questCursor = 0;
   Image roleImage = null;
   Vector mainQuests;
   Vector sideQuests;
   public static int totalScore = 0;
   private static boolean initialized;
   static byte loadStep = 0;
   private boolean tradeActive = false;
   private boolean pendingRepaint = false;
   private static byte loadingLoadTimer = 60;
   private static boolean hasLoadedAny = false;
   private static boolean transitionActive = false;
   byte barLength = 70;
   private short stateTimer = 0;
   private byte animFrame = 0;
   public static Vector activeQuestIds = new Vector<>();
   public static boolean questsUpdated = false;
   /**
    * Indexed by quest id and sized once from QuestData.questCount. The values 1, 2 and 3 are read
    * or written below.
    */
   public static byte[] questStates = new byte[QuestData.questCount];
   private Image[] loadingImages = null;
   static int lastKeyCode;

    private void drawKeymap(Graphics graphics) {
        if (keymapImages != null) {
            // The clip is a fixed 640 by 360 area, not screenWidth by screenHeight.
            graphics.setClip(0, 0, 640, 360);
            graphics.drawImage(keymapImages[0], 80 - keymapImages[0].getWidth() / 2, 140 - keymapImages[0].getHeight() / 2, 0);
            // State 30 shows images 1, 2, 7 and 8; every other state shows image 5 in the right
            // column instead.
            if (gameState == 30) {
                graphics.drawImage(keymapImages[1], 560 - keymapImages[1].getWidth() / 2, 60, 0);
                graphics.drawImage(keymapImages[2], 560 - keymapImages[2].getWidth() / 2, 170, 0);
                graphics.drawImage(keymapImages[7], 40 - keymapImages[7].getWidth() / 2, 10, 0);
                graphics.drawImage(keymapImages[8], 120 - keymapImages[8].getWidth() / 2, 10, 0);
            } else {
                graphics.drawImage(keymapImages[5], 560 - keymapImages[5].getWidth() / 2, 60, 0);
            }
            graphics.drawImage(keymapImages[3], 80 - keymapImages[3].getWidth() / 2, 340 - keymapImages[3].getHeight(), 0);
            graphics.drawImage(keymapImages[4], 560 - keymapImages[4].getWidth() / 2, 340 - keymapImages[4].getHeight(), 0);
            // Image 6 is drawn four times, with Sprite transforms 2, 7, 0 and 5. Anchor 24 is
            // TOP|RIGHT, and anchor 0 counts as TOP|LEFT.
            graphics.drawRegion(keymapImages[6], 0, 0, keymapImages[6].getWidth(), keymapImages[6].getHeight(), 2, 200, 20, 24);
            graphics.drawRegion(keymapImages[6], 0, 0, keymapImages[6].getWidth(), keymapImages[6].getHeight(), 7, 160, -20, 0);
            graphics.drawImage(keymapImages[6], 440, 20, 0);
            graphics.drawRegion(keymapImages[6], 0, 0, keymapImages[6].getWidth(), keymapImages[6].getHeight(), 5, 160, 340, 0);
        } else {
            // images are loaded on the first call and drawn from the next one on
            try {
                keymapImages = new Image[9];
                keymapImages[0] = Image.createImage("/keymap/000.png");
                keymapImages[1] = Image.createImage("/keymap/001.png");
                keymapImages[2] = Image.createImage("/keymap/002.png");
                keymapImages[3] = Image.createImage("/keymap/003.png");
                keymapImages[4] = Image.createImage("/keymap/004.png");
                keymapImages[5] = Image.createImage("/keymap/005.png");
                keymapImages[6] = Image.createImage("/keymap/006.png");
                keymapImages[7] = Image.createImage("/keymap/007.png");
                keymapImages[8] = Image.createImage("/keymap/008.png");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void update() {
        // Exactly one mode updater runs per frame, and the first set flag in this order wins. A
        // dialog opened during a battle, for example, holds the battle update until it ends.
        if (cutsceneActive) {
            updateCutscene();
        } else if (dialogActive) {
            updateDialog();
        } else if (tradeActive) {
            updateTrade();
        } else if (transitionActive) {
            updateTransition();
        } else if (shopActive) {
            updateShop();
        } else if (battleActive) {
            updateBattle(battleFlag);
        } else if (eventActive) {
            updateEvent();
        } else {
            updatePlaying();
        }
        // These run every frame, whichever mode is active.
        updateActors();
        updateEffects();
        updateMessages();
        updateTimers();
        updateCamera();
        updateTriggers();
        // Quest checks start only at chapter 7. Ids are stored as strings and must parse as ints,
        // or NumberFormatException ends the update.
        if (levelMap.chapter >= 7) {
            for (int idx = 0; idx < activeQuestIds.size(); idx++) {
                checkQuest(Integer.parseInt((String) activeQuestIds.elementAt(idx)));
            }
        }
    }

    private void drawLevelBadge(int x, int y) {
        iconSprites.drawFrame(x + screenWidth + 12, y + screenHeight, 10, 0, 0, graphics);
        Draw.drawNumber(x + screenWidth - 10, y + screenHeight - 20 - 8, 6, player.level, iconSprites, 14, true, graphics);
    }

    private void drawExp(int x, int y) {
        short exp = player.getExp();
        // The full-screen clip is reset so a clip left by earlier drawing does not cut off the
        // numbers.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Draw.drawNumber(x, y, 5, exp, iconSprites, 25, true, graphics);
        Draw.drawNumber(x + 15, y, 5, player.maxExp, iconSprites, 25, false, graphics);
    }

    private void drawStatusScreen() {
        Draw.fillGradient(4822961, 541824, 3308464, 0, 0, screenWidth, screenHeight, graphics);
        switch (statusTab) {
            case 0:
                {
                    Draw.drawPanel(3308464, 3308464, 128, 80, 96, 170, graphics);
                    iconSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 6, 0, 0, graphics);
                    int x = 70;
                    int y = 50;
                    Draw.drawNumber(x - 6, y - 1, 5, player.hp, iconSprites, 14, true, graphics);
                    Draw.drawNumber(x + 10, y - 1, 5, player.maxHp, iconSprites, 14, false, graphics);
                    // The cast needs player to be a Hero whenever tab 0 is drawn; otherwise it
                    // throws ClassCastException.
                    Draw.drawNumber(x + 130, y + 7, 5, ((Hero) player).mp, iconSprites, 14, true, graphics);
                    Draw.drawNumber(x + 130 + 15, y + 7, 5, player.maxMp, iconSprites, 14, false, graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawHpBar(x - 30, y + 8, barLength);
                    drawMpBar(x + 77, y + 7);
                    int statX = 190;
                    int statY = 90;
                    int statGap = 26;
                    Draw.drawNumber(statX, statY, 5, player.strength, iconSprites, 14, true, graphics);
                    Draw.drawNumber(statX, statY + statGap, 5, player.vitality, iconSprites, 14, true, graphics);
                    Draw.drawNumber(statX, statY + 2 * statGap, 5, player.agility, iconSprites, 14, true, graphics);
                    int attrX = 186;
                    int attrY = 168;
                    int attrGap = 22;
                    // attack is shown as a range from 4/5 to 6/5 of the base value
                    Draw.drawNumber(attrX, attrY, 5, player.attackPower * 4 / 5, iconSprites, 25, true, graphics);
                    // Integer division truncates both ends: base 50 shows 40 to 60, base 7 shows 5
                    // to 8.
                    Draw.drawNumber(attrX + 15, attrY, 5, player.attackPower * 6 / 5, iconSprites, 25, false, graphics);
                    Draw.drawNumber(attrX, attrY + attrGap - 1, 5, player.defense, iconSprites, 25, true, graphics);
                    Draw.drawNumber(attrX, attrY + 2 * attrGap, 5, player.hitRate, iconSprites, 25, true, graphics);
                    Draw.drawNumber(attrX, attrY + 3 * attrGap + 2, 5, player.dodgeRate, iconSprites, 25, true, graphics);
                    // The portrait is loaded on the first frame of this tab and shown from the
                    // next. A failed load leaves it null, so the load is tried again every frame.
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
                    iconSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 11, 0, 0, graphics);
                    int gridX = 15;
                    int gridY = 62;
                    int cellSize = 45;
                    if (bagOpen) {
                        // Cursor 7 is column 2, row 1. At scroll 0 that gives x = 15 + 90 - 1 =
                        // 104 and y = 62 + 45 - 1 = 106, and each scroll step moves the cell up
                        // 45.
                        iconSprites.drawFrame(gridX + bagCursor % bagColumns * cellSize - 1, gridY + bagCursor / bagColumns * cellSize - 1 - bagScroll * cellSize, 12, 0, 0, graphics);
                        if (bagCursor < inventory.items.size()) {
                            int textX = 10;
                            int textY = screenHeight - 115;
                            int textWidth = screenWidth - 20;
                            int textHeight = 90;
                            int indent = 10;
                            // Text no wider than half the box is indented by a quarter screen.
                            // With charWidth 12 and textWidth 620, a 20-character text (240 px) is
                            // indented.
                            if (inventory.descriptions[((Inventory.Item) inventory.items.elementAt(bagCursor)).type].length() * charWidth <= textWidth / 2) {
                                indent = screenWidth >> 2;
                            }
                            graphics.setClip(textX, textY, textWidth, textHeight);
                            Draw.drawWrappedText(0, inventory.descriptions[((Inventory.Item) inventory.items.elementAt(bagCursor)).type], (short) textWidth, (short) textX,
                                    (short) (textY + 25), (short) indent, graphics, font);
                            graphics.drawString(inventory.names[((Inventory.Item) inventory.items.elementAt(bagCursor)).type], screenWidth >> 1, textY, 17);
                        }
                        if (itemMenuOpen) {
                            byte itemType = ((Inventory.Item) inventory.items.elementAt(bagCursor)).type;
                            if (itemType < 6) {
                                iconSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 26, 0, 0, graphics);
                                for (int option = 0; option < 3; option++) {
                                    iconSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 71 + option, 0, 0, graphics);
                                }
                                iconSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 74 + itemOption, 0, 0, graphics);
                            } else if (itemType == 9 || itemType == 12 || itemType == 13 || itemType == 14 || itemType == 16) {
                                iconSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 27, 0, 0, graphics);
                                for (int option = 0; option < 2; option++) {
                                    iconSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) - 16, 72 + option, 0, 0, graphics);
                                }
                                iconSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) - 16, 75 + itemOption, 0, 0, graphics);
                            }
                        }
                    } else {
                        Draw.drawButton((screenWidth - 7 * charWidth) / 2, screenHeight - charHeight - 4, 7 * charWidth, charHeight + 4, 0, "\u63095\u952e\u8fdb\u5165\u80cc\u5305",
                                graphics, font);
                    }
                    // only three rows of the bag are visible at a time
                    for (int slot = 0; slot < inventory.items.size(); slot++) {
                        // The 5 and 15 assume five columns and three visible rows. Scroll 0, 1 and
                        // 2 show slots 0-14, 5-19 and 10-24. They must stay in step with
                        // bagColumns and the 25-slot grid in handleBagInput.
                        if (slot >= 5 * bagScroll && slot < 15 + 5 * bagScroll) {
                            inventory.drawItem(graphics, (short) (gridX + 10 + cellSize * (slot % bagColumns)), (short) (gridY + 10 + cellSize * (slot / bagColumns) - bagScroll * cellSize),
                                    (Inventory.Item) inventory.items.elementAt(slot));
                        }
                    }
                    for (int slot = 0; slot < 25; slot++) {
                        if (slot >= 5 * bagScroll && slot < 15 + 5 * bagScroll && !inventory.unlockedSlots[slot]) {
                            // Slots that are not unlocked get a lock frame over them, for the same
                            // visible rows as the items.
                            iconSprites.drawFrame(gridX + cellSize * (slot % bagColumns), gridY + cellSize * (slot / bagColumns) - bagScroll * cellSize, 15, 0, 0, graphics);
                        }
                    }
                    // The scroll marker moves down 33 px per scroll step.
                    iconSprites.drawFrame(screenWidth - 14, 66 + bagScroll * 33, 14, 0, 0, graphics);
                    break;
                }
            case 2:
                {
                    Draw.drawPanel(3308464, 541824, 2, 50, screenWidth - 4, 120, graphics);
                    Draw.drawPanel(3308464, 541824, 2, 180, screenWidth - 4, 140, graphics);
                    iconSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 18, 0, 0, graphics);
                    int listX = 36;
                    int listY = 54;
                    int listWidth = screenWidth - 40;
                    int rowHeight = 19;
                    int textX = 10;
                    int textY = (screenHeight >> 1) + 40 + 0;
                    int textWidth = screenWidth - 20;
                    int textHeight = 100;
                    for (int row = 0; row < mainQuests.size(); row++) {
                        // The list is clipped to six rows: three for main quests, then three for
                        // side quests.
                        graphics.setClip(listX, listY, listWidth, 6 * rowHeight);
                        int questId = Integer.parseInt((String) mainQuests.elementAt(row));
                        // substring(3) drops the first three characters, so every title needs at
                        // least three or substring throws.
                        Draw.drawWrappedText(0, QuestData.questTexts[questId][0].substring(3), (short) listWidth, (short) listX, (short) (listY + row * rowHeight),
                                (short) 0, graphics, font);
                        // Only states 2 and 3 get a mark; other states show the title alone.
                        if (questStates[questId] == 2) {
                            iconSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + rowHeight * row, 21, 0, 0, graphics);
                        } else if (questStates[questId] == 3) {
                            iconSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + rowHeight * row, 20, 0, 0, graphics);
                        }
                    }
                    for (int row = 0; row < sideQuests.size(); row++) {
                        graphics.setClip(listX, listY, listWidth, 6 * rowHeight);
                        int questId = Integer.parseInt((String) sideQuests.elementAt(row));
                        Draw.drawWrappedText(0, QuestData.questTexts[questId][0].substring(3), (short) listWidth, (short) listX,
                                (short) (listY + 3 * rowHeight + row * rowHeight), (short) 0, graphics, font);
                        if (questStates[questId] == 2) {
                            iconSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + 3 * rowHeight + rowHeight * row, 21, 0, 0, graphics);
                        } else if (questStates[questId] == 3) {
                            iconSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + 3 * rowHeight + rowHeight * row, 20, 0, 0, graphics);
                        }
                    }
                    if (questListOpen) {
                        graphics.setClip(textX, textY, textWidth, textHeight);
                        // the first three rows hold main quests, the next three side quests
                        if (questCursor < 3) {
                            if (questCursor < mainQuests.size()) {
                                int questId = Integer.parseInt((String) mainQuests.elementAt(questCursor));
                                int indent = 0;
                                // The prefix is counted in the length, so the half-width test sees
                                // the text as drawn.
                                if (new StringBuffer().append(QuestData.descriptionPrefix).append(QuestData.questTexts[questId][1]).toString().length()
                                        * charWidth <= textWidth / 2) {
                                    indent = screenWidth >> 2;
                                }
                                Draw.drawWrappedText(0, new StringBuffer().append(QuestData.descriptionPrefix).append(QuestData.questTexts[questId][1]).toString(),
                                        (short) textWidth, (short) textX, (short) (textY + 25), (short) indent, graphics, font);
                                if (questId == 5 || questId == 25) {
                                    drawQuestProgress(questId, textX, textY, textWidth, indent);
                                }
                            }
                        } else if (questCursor - 3 < sideQuests.size()) {
                            int questId = Integer.parseInt((String) sideQuests.elementAt(questCursor - 3));
                            int indent = 0;
                            if (new StringBuffer().append(QuestData.descriptionPrefix).append(QuestData.questTexts[questId][1]).toString().length() * charWidth
                                    <= textWidth / 2) {
                                indent = screenWidth >> 2;
                            }
                            Draw.drawWrappedText(0, new StringBuffer().append(QuestData.descriptionPrefix).append(QuestData.questTexts[questId][1]).toString(),
                                    (short) textWidth, (short) textX, (short) (textY + 25), (short) indent, graphics, font);
                            if (questId == 6 || questId == 7 || questId == 8) {
                                drawQuestProgress(questId, textX, textY, textWidth, indent);
                            }
                        }
                        iconSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + rowHeight * questCursor, 19, 0, 0, graphics);
                        if (abandonConfirm) {
                            iconSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + rowHeight * questCursor, 22 + confirmOption, 0, 0, graphics);
                        }
                        // This break leaves the switch and skips the enter button while the list
                        // is open. The level badge and back button still draw.
                        break;
                    }
                    Draw.drawButton((screenWidth - 9 * charWidth) / 2, screenHeight - charHeight - 4, 9 * charWidth, charHeight + 4, 0,
                            "\u63095\u952e\u8fdb\u5165\u67e5\u770b\u4efb\u52a1", graphics, font);
                    break;
                }
            default:
                break;
        }
        // These are drawn after every tab, so they sit above the tab content.
        drawLevelBadge(0, -6);
        Draw.drawButton(screenWidth - 2 * charWidth - 4, screenHeight - charHeight - 4, 2 * charWidth + 4, charHeight + 4, 0, "\u8fd4\u56de", graphics, font);
    }

    private void handleStatusInput() {
        // Exactly one handler runs per call, in priority order: item menu, bag, quest list, tabs.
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

    private void handleItemMenuInput() {
        // The option stays within 0 to maxItemOption and does not wrap.
        if (isKeyPressed(KEY_UP)) {
            if (itemOption > 0) {
                itemOption--;
            }
        } else if (isKeyPressed(KEY_DOWN)) {
            if (itemOption < maxItemOption) {
                itemOption++;
            }
        } else if (!isKeyPressed(KEY_FIRE) && !isKeyPressed(KEY_NUM5)) {
            if (isKeyPressed(KEY_SOFT_RIGHT)) {
                itemMenuOpen = false;
                itemOption = 0;
            }
        } else {
            byte itemType = ((Inventory.Item) inventory.items.elementAt(bagCursor)).type;
            if (itemType < 6) {
                // maxItemOption is 2 for these types and three options are drawn, but option 2 has
                // no case and only closes the menu.
                switch (itemOption) {
                    case 0:
                        // equip; a previously equipped item goes back into the bag or stacks with the new one
                        Draw.onEquip(bagCursor, ((Inventory.Item) inventory.items.elementAt(bagCursor)).type, ((Inventory.Item) inventory.items.elementAt(bagCursor)).count);
                        // -1 means nothing is equipped.
                        if (player.equippedItem == -1) {
                            player.equippedItem = ((Inventory.Item) inventory.items.elementAt(bagCursor)).type;
                            player.equippedCount = ((Inventory.Item) inventory.items.elementAt(bagCursor)).count;
                            inventory.removeItem(bagCursor);
                        } else {
                            byte oldItem = player.equippedItem;
                            byte oldCount = player.equippedCount;
                            player.equippedItem = ((Inventory.Item) inventory.items.elementAt(bagCursor)).type;
                            player.equippedCount = ((Inventory.Item) inventory.items.elementAt(bagCursor)).count;
                            if (player.equippedItem == oldItem) {
                                inventory.removeItem(bagCursor);
                                // The summed count is cast to byte, so a stack above 127 wraps
                                // negative; 100 + 50 gives -106.
                                player.equippedCount = (byte) (player.equippedCount + oldCount);
                            } else {
                                // Removal comes first, so the old item is added after the new one
                                // has left the bag.
                                inventory.removeItem(bagCursor);
                                inventory.addItem(oldItem, oldCount);
                            }
                        }
                        // The items list has changed, so the cursor steps back one slot unless it
                        // is already at 0.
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
            // After every confirm the menu closes and the option resets, even when the type
            // matched neither group.
            itemMenuOpen = false;
            itemOption = 0;
        }
    }

    private void handleBagInput() {
        // 25 slots form 5 rows of 5. bagScroll runs from 0 to 2, keeping three rows in view.
        int slotCount = 25;
        if (isKeyPressed(KEY_LEFT)) {
            if (bagCursor > 0) {
                bagCursor--;
            }
            // Scroll back when the cursor moves into the row above the view: 5 to 4 at scroll 1
            // gives scroll 0, 10 to 9 at scroll 2 gives scroll 1.
            if (bagCursor == bagColumns - 1 && bagScroll == 1) {
                bagScroll = 0;
            } else if (bagCursor == 2 * bagColumns - 1 && bagScroll == 2) {
                bagScroll = 1;
            }
        } else if (isKeyPressed(KEY_RIGHT)) {
            // locked slots cannot be entered
            if (bagCursor + 1 < slotCount && !inventory.unlockedSlots[bagCursor + 1]) {
                return;
            }
            if (bagCursor < slotCount - 1) {
                bagCursor++;
            }
            // Slot 15 starts row 3, which is visible only from scroll 1. Slot 20 starts row 4,
            // which needs scroll 2.
            if (bagCursor == 3 * bagColumns && bagScroll == 0) {
                bagScroll = 1;
            } else if (bagCursor == 4 * bagColumns && bagScroll == 1) {
                bagScroll = 2;
            }
        } else if (isKeyPressed(KEY_UP)) {
            if (bagCursor >= 5) {
                bagCursor -= 5;
            }
            if (bagCursor >= 0 && bagCursor <= bagColumns - 1 && bagScroll == 1) {
                bagScroll = 0;
            } else if (bagCursor >= bagColumns && bagCursor <= 2 * bagColumns - 1 && bagScroll == 2) {
                bagScroll = 1;
            }
        } else if (isKeyPressed(KEY_DOWN)) {
            // Down is ignored when the slot five ahead is locked; cursor and scroll stay as they
            // are.
            if (bagCursor + 5 < slotCount && !inventory.unlockedSlots[bagCursor + 5]) {
                return;
            }
            // The cursor moves down only from rows 0 to 3; in the last row nothing changes.
            if (bagCursor < slotCount - 5) {
                bagCursor += 5;
            }
            if (bagCursor >= 3 * bagColumns && bagCursor <= 4 * bagColumns - 1 && bagScroll == 0) {
                bagScroll = 1;
            } else if (bagCursor >= 4 * bagColumns && bagCursor <= 5 * bagColumns - 1 && bagScroll == 1) {
                bagScroll = 2;
            }
        } else if (!isKeyPressed(KEY_FIRE) && !isKeyPressed(KEY_NUM5)) {
            if (isKeyPressed(KEY_SOFT_RIGHT)) {
                bagOpen = false;
                bagScroll = 0;
            }
        } else if (bagCursor < inventory.items.size()) {
            byte itemType = ((Inventory.Item) inventory.items.elementAt(bagCursor)).type;
            // Types 0 to 5 get three options, and types 9, 12, 13, 14 and 16 get two. Any other
            // type only shows a tip.
            if (itemType < 6) {
                maxItemOption = 2;
                itemMenuOpen = true;
                itemOption = 0;
            } else if (itemType != 9 && itemType != 12 && itemType != 13 && itemType != 14 && itemType != 16) {
                showTip((byte) 0, (byte) 20, "\u65e0\u6cd5\u4f7f\u7528");
            } else {
                maxItemOption = 1;
                itemMenuOpen = true;
                itemOption = 0;
            }
        }
    }

    private void handleQuestInput() {
        // While the confirm box is open, every other quest key is ignored through the return
        // below.
        if (abandonConfirm) {
            // Up and down both toggle between options 0 and 1.
            if (isKeyPressed(KEY_UP)) {
                if (confirmOption == 0) {
                    confirmOption = 1;
                } else if (confirmOption == 1) {
                    confirmOption = 0;
                }
            } else if (isKeyPressed(KEY_DOWN)) {
                if (confirmOption == 0) {
                    confirmOption = 1;
                } else if (confirmOption == 1) {
                    confirmOption = 0;
                }
            } else if (isKeyPressed(KEY_FIRE)) {
                // Option 0 removes the side quest, sets its state back to 1, then calls
                // updateQuests. questCursor is not moved, and the draw code checks the list size
                // before reading it.
                if (confirmOption == 0) {
                    int questId = Integer.parseInt((String) sideQuests.elementAt(questCursor - 3));
                    sideQuests.removeElementAt(questCursor - 3);
                    questStates[questId] = 1;
                    updateQuests(false);
                }
                abandonConfirm = false;
            } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
                abandonConfirm = false;
            }
            return;
        }
        if (isKeyPressed(KEY_UP)) {
            if (questCursor > 0) {
                questCursor--;
            }
        } else if (isKeyPressed(KEY_DOWN)) {
            // The cursor runs from 0 to 5, even over empty rows: 0-2 are main quests, 3-5 side
            // quests.
            if (questCursor < 5) {
                questCursor++;
            }
        } else if (isKeyPressed(KEY_FIRE)) {
            // only side quests can be abandoned
            if (questCursor >= 3 && questCursor - 3 < sideQuests.size()) {
                abandonConfirm = true;
                confirmOption = 0;
            }
        } else if (!isKeyPressed(KEY_NUM5) && isKeyPressed(KEY_SOFT_RIGHT)) {
            questListOpen = false;
        }
    }

    private void handleTabInput() {
        // Tab 1 is stepped over in both directions: left from 2 lands on 1 and is pushed on to 0,
        // right from 0 lands on 1 and is pushed on to 2. So these keys only move between tabs 0
        // and 2.
        if (isKeyPressed(KEY_LEFT)) {
            if (statusTab > 0) {
                statusTab--;
            }
            if (statusTab == 1) {
                statusTab = 0;
            }
        } else if (isKeyPressed(KEY_RIGHT)) {
            if (statusTab < maxStatusTab) {
                statusTab++;
            }
            if (statusTab == 1) {
                statusTab = 2;
            }
        } else if (isKeyPressed(KEY_FIRE)) {
            // Fire on tab 0 does nothing.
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
        } else if (!isKeyPressed(KEY_NUM5) && isKeyPressed(KEY_SOFT_RIGHT)) {
            // Leaving resets to tab 0, so the next visit starts on character stats.
            statusTab = 0;
            setState((byte) 30);
        }
    }

    private void drawGame() {
        // Drawn back to front: the foreground layer covers NPCs and player, and the HUD goes on
        // top.
        levelMap.drawBackground(graphics);
        drawNpcs(graphics);
        player.draw(graphics, 0);
        levelMap.drawForeground(graphics);
        drawHud();
    }
}
