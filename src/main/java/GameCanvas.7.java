import game.engine.sprite.Actor;
import game.engine.sprite.LevelLoader;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
  implements Runnable
{
  public static final int keyAlt = keyCodes[8];
  public static final int keyBack = keyCodes[9];
  public static final int keyUp = keyCodes[11];
  public static final int keyDown = keyCodes[12];
  public static final int keyFire = keyCodes[15];
  protected static Graphics graphics;
  public static Font font;
  public static short screenWidth;
  public static short screenHeight;
  public static short charWidth;
  public static short lineHeight;
  public static byte currentState = 0;
  public static short animFrame = 0;

  public static PlayerUnit player = null;
  public static Inventory inventory = null;
  public static Vector actors = null;

  protected static Actor iconSheet = null;
  protected static Actor dialogSprite = null;

  private boolean moveLeftHeld = false;
  private byte moveDirection = 0;
  private boolean moveUpHeld = false;
  private byte attackTimer = 0;

  private boolean dialogOpen3 = false;
  private byte animationFrame = 0;

  /**
   * slotCount sizes both slot arrays; the dialog frames assume three slots.
   */
  private static byte slotCount = 3;
  private boolean[] itemOwned = new boolean[slotCount];
  public static byte[] bagCounts = new byte[slotCount];

  private boolean dialogSubOpen = false;
  private byte dialogSubCursor = 0;

  private boolean attackHeld = false;

  private boolean closing = false;

  public static LevelMap world = null;
  private LevelLoader menuPanel = new LevelLoader();

  public static byte dialogGroup = 0;

  public static int score = 0;

  public static boolean handleEquipKeys = false;

  public static boolean saveExists = false;

  private static byte STATE_CONTINUE = 2;

  public static byte STATE_GAME = 3;

  private byte sceneState = 0;

  private byte actionCount = 0;

  Image bannerImage = null;

  private Image fontImage = null;

  private static boolean initialized;

  private short hudX = 20;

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

  Vector notificationList = new Vector();

  byte cursorLimit = 70;

  public static boolean bossFlash = false;

  /**
   * Indexed by quest number. 1 means offered, 2 accepted, and 3 completed and awaiting submission.
   */
  public static byte[] questStates = new byte[GameScriptData.transitionCount];

  private Image[] menuImages = null;

  private void setClosing() {
    this.closing = true;
  }

  private void drawCostDialog()
  {
    drawMessageBox((screenWidth >> 1) - 70, ((screenHeight >> 1) - 50) - 60, 140, 100, "花费1000金币修复武器耐久?", (byte)3);
  }

  private void repairWeapon()
  {
    if ((consumeKey(keyFire)) || (consumeKey(keyAlt)))
    {
      if (player.gold >= 1000)
      {
        player.gold -= 1000;

        // Restores only the energy field of the currently selected weapon.
        if (player.weaponIndex == 0)
          player.energyA = player.energyMax;
        else if (player.weaponIndex == 1)
          player.energyB = player.energyMax;
        else if (player.weaponIndex == 2) {
          player.energyC = player.energyMax;
        }

        showTip((byte)0, (byte)0, "耐久恢复");
      } else {
        showTip((byte)0, (byte)0, "金钱不足");
      }
      // Any confirm or back press closes the repair prompt, whether or not the repair happened.
      this.closing = false;
    } else if (consumeKey(keyBack)) {
      this.closing = false;
    }
  }

  /**
   * animationFrame doubles as the slot cursor, 0 to 2. Existing slots are marked owned, but
   * entries already true are not cleared.
   */
  private void openDialog(boolean attackHeld) {
    this.dialogOpen3 = true;
    this.animationFrame = 0;
    this.dialogSubOpen = false;
    this.dialogSubCursor = 0;
    this.attackHeld = attackHeld;

    for (byte i = 0; i < slotCount; i = (byte)(i + 1))
      if (Draw.slotExists(i)) {
        this.itemOwned[i] = true;
      }
  }

  private void drawDialog(boolean canEquip)
  {
    dialogSprite.paintFrame(screenWidth >> 1, screenHeight >> 1, 9, 0, 0, graphics);

    dialogSprite.paintFrame(screenWidth >> 1, screenHeight >> 1, 39 + this.animationFrame, 0, 0, graphics);
    dialogSprite.paintFrame(screenWidth >> 1, screenHeight >> 1, 42, 0, 0, graphics);

    for (byte i = 0; i < slotCount; i = (byte)(i + 1)) {
      if (this.itemOwned[i]) {
        graphics.setClip((screenWidth >> 1) + 25, (screenHeight >> 1) - 48, screenWidth >> 1, screenHeight >> 1);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("").append(bagCounts[i]).toString(), (screenWidth >> 1) + 25, ((screenHeight >> 1) - 48) + 48 * i, 0);

        dialogSprite.paintFrame(screenWidth >> 1, screenHeight >> 1, 10 + i, 0, 0, graphics);
      }
    }
    if (this.dialogSubOpen) {
      // Sub-menu frame is 13 + choice + 3 * slot; for example, slot 2 with choice 1 gives frame
      // 20.
      dialogSprite.paintFrame(screenWidth >> 1, screenHeight >> 1, 13 + this.dialogSubCursor + 3 * this.animationFrame, 0, 0, graphics);
    }

    // Restores the full-screen clip narrowed by the slot loop so the label is not cut off.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(65280);
    // Anchor 40 is BOTTOM | RIGHT, pinning the label 4 px from the corner.
    graphics.drawString("返回", screenWidth - 4, screenHeight - 4, 40);
  }

  /**
   * With hasFocus, confirming on an empty slot saves straight away, while an occupied slot opens
   * the sub-menu (0 save, 1 load, 2 delete). Without focus, confirm only loads an occupied slot.
   */
  private void handleDialogInput(boolean hasFocus)
  {
    if (this.dialogSubOpen)
    {
      if (consumeKey(keyUp)) {
        if (this.dialogSubCursor > 0) {
          this.dialogSubCursor = (byte)(this.dialogSubCursor - 1);
        }
      }
      else if (consumeKey(keyDown)) {
        if (this.dialogSubCursor < 2) {
          this.dialogSubCursor = (byte)(this.dialogSubCursor + 1);
        }
      }
      else if ((consumeKey(keyFire)) || (consumeKey(keyAlt)))
      {
        switch (this.dialogSubCursor) {
        case 0:
          Draw.saveSlot(this.animationFrame);
          this.itemOwned[this.animationFrame] = true;
          showTip((byte)1, (byte)17, null);
          break;
        case 1:
          setStateAndEnter((byte)-1, STATE_CONTINUE);
          break;
        case 2:
          this.itemOwned[this.animationFrame] = false;
          Draw.deleteSlot(this.animationFrame);
          showTip((byte)1, (byte)18, null);
        }

        this.dialogSubOpen = false;
        this.dialogSubCursor = 0;
      } else if (consumeKey(keyBack)) {
        this.dialogSubOpen = false;
        this.dialogSubCursor = 0;
      }
    }
    else if (consumeKey(keyUp)) {
      if (this.animationFrame > 0) {
        this.animationFrame = (byte)(this.animationFrame - 1);
      }
    }
    else if (consumeKey(keyDown)) {
      if (this.animationFrame < 2) {
        this.animationFrame = (byte)(this.animationFrame + 1);
      }
    }
    else if ((consumeKey(keyFire)) || (consumeKey(keyAlt)))
    {
      if (hasFocus) {
        if (this.itemOwned[this.animationFrame]) {
          this.dialogSubOpen = true;
          this.dialogSubCursor = 0;
        } else {
          Draw.saveSlot(this.animationFrame);
          this.itemOwned[this.animationFrame] = true;
          showTip((byte)1, (byte)17, null);
        }
      }
      else if (this.itemOwned[this.animationFrame]) {
        setStateAndEnter((byte)-1, STATE_CONTINUE);
      }
    }
    else if (consumeKey(keyBack)) {
      this.dialogOpen3 = false;
      this.animationFrame = 0;
    }
  }

  /**
   * Task menu rows are gated by quest states: type 0 needs quest 4 at 2 or above, type 1 quest 6,
   * type 2 quest 14, and type 6 needs quest 8 at exactly 5. Any other type, including 3 to 5,
   * returns false.
   */
  private boolean canAcceptTask(byte taskType)
  {
    switch (taskType) {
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

  private void resetTaskMenu()
  {
    this.moveLeftHeld = true;
    this.moveDirection = 0;
    this.attackTimer = 0;
  }

  private void drawTaskMenu()
  {
    dialogSprite.paintFrame(screenWidth >> 1, screenHeight >> 1, 22, 0, 0, graphics);

    // Each row owns three consecutive frames: the base at 23 + 3 * row, then the yes and no
    // highlights.
    dialogSprite.paintFrame(screenWidth >> 1, screenHeight >> 1, 23 + 3 * this.moveDirection, 0, 0, graphics);

    // Progress above 500 shows task types 0 to 2; otherwise it shows types 3 to 5, matching the
    // check on confirm.
    int start = 3;
    if (player.progress > 500) {
      start = 0;
    }

    for (byte i = (byte)start; i < 3 + start; i = (byte)(i + 1)) {
      if (canAcceptTask(i))
      {
        dialogSprite.paintFrame(screenWidth >> 1, screenHeight >> 1, 32 + i, 0, 0, graphics);
      }

    }

    if (this.moveUpHeld)
    {
      if (this.attackTimer == 0)
        dialogSprite.paintFrame(screenWidth >> 1, screenHeight >> 1, 24 + 3 * this.moveDirection, 0, 0, graphics);
      else if (this.attackTimer == 1)
        dialogSprite.paintFrame(screenWidth >> 1, screenHeight >> 1, 25 + 3 * this.moveDirection, 0, 0, graphics);
    }
  }

  private void handleTaskMenuInput()
  {
    // While the prompt is open, up and down both toggle attackTimer between 0 (yes) and 1 (no).
    if (this.moveUpHeld)
    {
      if (consumeKey(keyUp)) {
        if (this.attackTimer == 0)
          this.attackTimer = 1;
        else {
          this.attackTimer = 0;
        }

      }
      else if (consumeKey(keyDown)) {
        if (this.attackTimer == 0)
          this.attackTimer = 1;
        else {
          this.attackTimer = 0;
        }

      }
      else if (consumeKey(keyFire)) {
        if (this.attackTimer == 0)
        {
          // handleEquipKeys is one-shot: the confirm goes to transition 17 and the flag is cleared
          // before returning.
          if (handleEquipKeys) {
            setTransition((byte)17, (byte)17);

            handleEquipKeys = false;

            return;
          }

          // Entering needs room to add item 9. A full bag blocks entry and shows the tip.
          if (inventory.addItem(9, 1)) {
            // The scene chosen uses a threshold of 200, unlike the 500 used for the menu rows.
            // Above 200 the scene is moveDirection, otherwise 3 + moveDirection.
            if (player.progress > 200) {
              this.moveUpHeld = false;
              this.moveLeftHeld = false;

              setStateAndEnter(this.moveDirection, STATE_GAME);
            }
            else {
              this.moveUpHeld = false;
              this.moveLeftHeld = false;

              setStateAndEnter((byte)(3 + this.moveDirection), STATE_GAME);
            }
          }
          else
          {
            showTip((byte)1, (byte)20, "背包已满,无法自动获得回城卷");
          }
        }
        else if (this.attackTimer == 1)
        {
          this.attackTimer = 0;

          this.moveUpHeld = false;
        }
      } else if (consumeKey(keyBack)) {
        this.moveUpHeld = false;
      }

    }
    else if (consumeKey(keyUp)) {
      if (this.moveDirection > 0) {
        this.moveDirection = (byte)(this.moveDirection - 1);
      }
    }
    else if (consumeKey(keyDown)) {
      if (this.moveDirection < 2) {
        this.moveDirection = (byte)(this.moveDirection + 1);
      }
    }
    else if (consumeKey(keyFire)) {
      if (player.progress > 500) {
        if (canAcceptTask(this.moveDirection)) {
          this.moveUpHeld = true;
          this.attackTimer = 0;
        } else {
          showTip((byte)1, (byte)20, "尚未接到此任务");
        }
      }
      else if (canAcceptTask((byte)(this.moveDirection + 3))) {
        this.moveUpHeld = true;
        this.attackTimer = 0;
      } else {
        showTip((byte)1, (byte)20, "尚未接到此任务");
      }
    }
    else if (consumeKey(keyBack))
      this.moveLeftHeld = false;
  }

  private void initTaskList()
  {
    this.hintIndex = 1;
    this.dialogOpen = true;
    musicIndex = 0;
    this.shopGoldCount = 0;
    this.hintVisible = false;
    this.cursorPos = 0;

    // at most seven entries can be selected in the list
    this.hintTimer = ((byte)this.notificationList.size());
    if (this.hintTimer > 7) {
      this.hintTimer = 7;
    }
  }

  private void drawTaskState()
  {
    try {
      switch (this.hintIndex)
      {
      case 0:
        paintTextBox(this.shopItemNames[musicIndex]);
        break;
      case 1:
        Draw.fillGradient(4822961, 541824, 3308464, 0, 0, screenWidth, screenHeight, graphics);

        Draw.drawPanel(3308464, 16711352, 100, 2, 138, 140, graphics);

        Draw.drawPanel(3308464, 16711352, 2, 150, screenWidth - 4, screenHeight - 150, graphics);

        iconSheet.paintFrame(screenWidth >> 1, screenHeight >> 1, 52, 0, 0, graphics);

        iconSheet.paintFrame(screenWidth >> 1, (screenHeight >> 1) - 5, 57, animFrame % 4, 0, graphics);

        iconSheet.paintFrame(screenWidth >> 1, screenHeight >> 1, 77 + dialogGroup, 0, 0, graphics);

        int listX = screenWidth / 2 + 10;
        int listY = 5;
        int listWidth = screenWidth / 2 - 10;

        int rowHeight = 19;

        int textX = 10;
        int textY = (screenHeight >> 1) + 15;
        int textWidth = screenWidth - 20;
        int textHeight = 100;

        for (int row = 0; row < this.notificationList.size(); row++) {
          int parseInt = Integer.parseInt((String)this.notificationList.elementAt(row));

          // The clip allows 8 rows of 19 px (152 px), so rows past the eighth are cut off.
          graphics.setClip(listX, listY, listWidth, rowHeight * 8);

          // Drops the three-character type prefix; the icon drawn next shows main or side instead.
          Draw.drawWrappedText(0, GameScriptData.questEntries[parseInt][0].substring(3), (short)(listWidth + 100), (short)listX, (short)(listY + row * rowHeight), (short)0, graphics, font);

          if (GameScriptData.questEntries[parseInt][0].startsWith("(主)"))
            iconSheet.paintFrame(screenWidth >> 1, (screenHeight >> 1) + rowHeight * row, 53, 0, 0, graphics);
          else if (GameScriptData.questEntries[parseInt][0].startsWith("(支)")) {
            iconSheet.paintFrame(screenWidth >> 1, (screenHeight >> 1) + rowHeight * row, 54, 0, 0, graphics);
          }

          if (questStates[parseInt] == 2)
            iconSheet.paintFrame((screenWidth >> 1) - 130, (screenHeight >> 1) + rowHeight * row, 85, 0, 0, graphics);
          else if (questStates[parseInt] == 3) {
            iconSheet.paintFrame((screenWidth >> 1) - 130, (screenHeight >> 1) + rowHeight * row, 86, 0, 0, graphics);
          }

        }

        int parseInt = Integer.parseInt((String)this.notificationList.elementAt(this.cursorPos));

        // short descriptions are indented
        int textOffset = 0;
        // Short descriptions are offset by a quarter of the screen. Example: screenWidth 240 gives
        // textWidth 220, so a label plus text of at most 9 characters at charWidth 12 (108 px,
        // within 110) starts 60 px in.
        if ((new StringBuffer().append(GameScriptData.taskTypeLabel).append(GameScriptData.questEntries[parseInt][1]).toString().length() * charWidth <= textWidth / 2)) {
          textOffset = screenWidth >> 2;
        }

        graphics.setClip(textX, textY, textWidth, textHeight);

        Draw.drawWrappedText(0, new StringBuffer().append(GameScriptData.taskTypeLabel).append(GameScriptData.questEntries[parseInt][1]).toString(), (short)textWidth, (short)textX, (short)(textY + 25), (short)textOffset, graphics, font);

        if (questStates[parseInt] == 1) {
          Draw.drawButton((screenWidth - 7 * charWidth) / 2, screenHeight - lineHeight - 4, 7 * charWidth, lineHeight + 4, 0, "按5键接受任务", graphics, font);
        }
        else if (questStates[parseInt] == 3) {
          Draw.drawButton((screenWidth - 7 * charWidth) / 2, screenHeight - lineHeight - 4, 7 * charWidth, lineHeight + 4, 0, "按5键提交任务", graphics, font);
        }

        Draw.drawButton(screenWidth - 2 * charWidth - 4, screenHeight - lineHeight - 4, 2 * charWidth + 4, lineHeight + 4, 0, "返回", graphics, font);

        iconSheet.paintFrame(screenWidth >> 1, (screenHeight >> 1) + rowHeight * this.cursorPos, 58, 0, 0, graphics);

        // The confirmation prompt uses frames 55/56 when accepting and 83/84 when submitting.
        // tutorialStep 0 is yes and 1 is no.
        if (this.hintVisible) {
          if (this.dialogOpen2) {
            if (this.tutorialStep == 0) {
              iconSheet.paintFrame(screenWidth >> 1, (screenHeight >> 1) + 0 + rowHeight * this.cursorPos, 55, 0, 0, graphics);
            } else if (this.tutorialStep == 1) {
              iconSheet.paintFrame(screenWidth >> 1, (screenHeight >> 1) + 0 + rowHeight * this.cursorPos, 56, 0, 0, graphics);
            }

          }
          else if (this.tutorialStep == 0) {
            iconSheet.paintFrame(screenWidth >> 1, (screenHeight >> 1) + 0 + rowHeight * this.cursorPos, 83, 0, 0, graphics);
          } else if (this.tutorialStep == 1) {
            iconSheet.paintFrame(screenWidth >> 1, (screenHeight >> 1) + 0 + rowHeight * this.cursorPos, 84, 0, 0, graphics);
          }
        }
      }
    }
    catch (Exception e) {
      Draw.log(new StringBuffer().append("任务状态ID:").append(this.hintIndex).toString());
      e.printStackTrace();
    }
  }

  private void updateTaskState() {
    try {
      switch (this.hintIndex)
      {
      case 0:
        if ((!consumeKey(keyFire)) && (!consumeKey(keyAlt))) {
          break;
        }
        String nextText = this.shopItemNames[musicIndex].substring(this.shopGoldCount);
        // characters shown per page
        int textX = 2 * (screenWidth - 2 * this.hudX) / charWidth;

        // Each confirm press advances one page. After the last page of the last line, an accept
        // stores state 2 for quest menuAnimTick, while a submit grants the reward instead.
        if (nextText.length() > textX) {
          this.shopGoldCount += textX;
        }
        else if (musicIndex < this.shopItemNames.length - 1) {
          this.shopGoldCount = 0;

          musicIndex = (byte)(musicIndex + 1);
        }
        else
        {
          if (this.dialogOpen2) {
            questStates[menuAnimTick] = 2;
            // Only quest indices below 30 show the accept tip; the state change happens for every
            // index.
            if (menuAnimTick < 30)
              showTip((byte)1, (byte)20, "接受任务");
            refreshQuestList(false);
          }
          else {
            grantStageReward();
          }
          this.dialogOpen = false;
          musicIndex = 0;
          this.shopGoldCount = 0;
        }break;
      case 1:
        // An empty notificationList makes elementAt throw ArrayIndexOutOfBoundsException, which
        // the catch below logs.
        int parseInt = Integer.parseInt((String)this.notificationList.elementAt(this.cursorPos));

        if (this.hintVisible) {
          if (consumeKey(keyUp)) {
            if (this.tutorialStep == 0)
              this.tutorialStep = 1;
            else {
              this.tutorialStep = 0;
            }
          }
          else if (consumeKey(keyDown)) {
            if (this.tutorialStep == 0)
              this.tutorialStep = 1;
            else {
              this.tutorialStep = 0;
            }
          }
          else if (consumeKey(keyFire)) {
            if (this.tutorialStep == 0) {
              this.hintVisible = false;

              menuAnimTick = parseInt;

              this.hintIndex = 0;

              int length = 0;

              // State 1 loads the accept dialogue (transitionTable column 2), and state 3 loads
              // the submit dialogue (column 4). The lines are copied into shopItemNames, which
              // case 0 pages through.
              if (questStates[parseInt] == 1) {
                length = GameScriptData.dialogueLines[dialogGroup][GameScriptData.transitionTable[menuAnimTick][2]].length;

                if (length == 0)
                  this.shopItemNames = null;
                else {
                  this.shopItemNames = new String[length];
                  System.arraycopy(GameScriptData.dialogueLines[dialogGroup][GameScriptData.transitionTable[menuAnimTick][2]], 0, this.shopItemNames, 0, GameScriptData.dialogueLines[dialogGroup][GameScriptData.transitionTable[menuAnimTick][2]].length);
                }
              }
              else if (questStates[parseInt] == 3) {
                length = GameScriptData.battleDialogueLines[dialogGroup][GameScriptData.transitionTable[menuAnimTick][4]].length;

                if (length == 0)
                  this.shopItemNames = null;
                else {
                  this.shopItemNames = new String[length];
                  System.arraycopy(GameScriptData.battleDialogueLines[dialogGroup][GameScriptData.transitionTable[menuAnimTick][4]], 0, this.shopItemNames, 0, GameScriptData.battleDialogueLines[dialogGroup][GameScriptData.transitionTable[menuAnimTick][4]].length);
                }
              }

              // A submission with no dialogue lines skips paging, closes the list and grants the
              // reward at once.
              if ((questStates[parseInt] == 3) && (this.shopItemNames == null)) {
                this.dialogOpen = false;
                grantStageReward();
              }
            } else if (this.tutorialStep == 1) {
              this.hintVisible = false;
            }
          }
          else if (consumeKey(keyBack))
            this.hintVisible = false;
        }
        else {
          if (consumeKey(keyUp)) {
            if (this.cursorPos > 0)
              this.cursorPos = (byte)(this.cursorPos - 1);
          }
          else if (consumeKey(keyDown)) {
            // The cursor is capped at hintTimer - 1, so at most 7 rows are selectable even when
            // more are listed.
            if (this.cursorPos < this.hintTimer - 1)
              this.cursorPos = (byte)(this.cursorPos + 1);
          }
          else if (consumeKey(keyFire)) {
            if (questStates[parseInt] == 1) {
              this.dialogOpen2 = true;

              this.hintVisible = true;
              this.tutorialStep = 0;
            } else if (questStates[parseInt] == 3) {
              this.dialogOpen2 = false;

              this.hintVisible = true;
              this.tutorialStep = 0;
            }
          }
          else if (consumeKey(keyBack))
            this.dialogOpen = false;
        }
        break;
      }
    }
    catch (Exception e) {
      Draw.log(new StringBuffer().append("TaskState_err=").append(this.hintIndex).toString());
      e.printStackTrace();
    }
  }

  /**
   * autoSaveSlots counts the outer unit, frameDelay the inner one, and frameStep the calls within
   * each inner step.
   */
  private static void setTimer(byte slots)
  {
    autoSaveSlots = slots;
    frameDelay = 60;
    frameStep = 15;
  }

  private static void drawTimer()
  {
    // The countdown spends 17 calls per frameDelay step: frameStep runs 15 down to -1, then resets
    // to 15. frameDelay likewise runs 60 down to -1 before autoSaveSlots drops by one. The block
    // stops drawing once autoSaveSlots and frameDelay are both at or below zero.
    if ((autoSaveSlots > 0) || (frameDelay > 0))
    {
      // counts down minutes and seconds while in state 30
      if (currentState == 30) {
        if (frameDelay >= 0) {
          if (frameStep >= 0)
            frameStep = (byte)(frameStep - 1);
          else {
            frameDelay = (byte)(frameDelay - 1);
            frameStep = 15;
          }
        } else {
          autoSaveSlots = (byte)(autoSaveSlots - 1);
          frameDelay = 60;
        }

      }

      int x = (screenWidth >> 1) - 16;
      int y = 50;

      Draw.drawNumber(x, y, 16, autoSaveSlots, 0, Effect.digitImage, 0, false, graphics);

      graphics.setClip(x - 5, y - 12, 100, 50);
      graphics.setColor(16777215);
      // Anchor 33 is BOTTOM | HCENTER.
      graphics.drawString(":", x + 9, y, 33);

      // Seconds below 10 get a leading zero drawn 14 px to the left.
      if (frameDelay < 10) {
        Draw.drawNumber(x + 36 - 14, y, 16, 0, 0, Effect.digitImage, 0, true, graphics);
      }

      Draw.drawNumber(x + 36, y, 16, frameDelay, 0, Effect.digitImage, 0, true, graphics);
    }
  }

  private static void completeTask(int questIndex)
  {
    // Only an accepted quest (state 2) can complete, and completion sets it to 3. The cases that
    // break complete with no extra check.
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
    case 4:
      if (player.level < 5) {
        return;
      }
      break;
    case 5:
      if (languageIndex < 20) {
        return;
      }
      break;
    case 6:
      if (world.levelIndex == 9)
      {
        if (actors.size() > 0) {
          return;
        }
        // Quest 6 completes on level 9 only after every actor is gone, and only while neither
        // timer field has gone negative. Otherwise the failure tip shows and the quest stays at
        // state 2.
        if ((autoSaveSlots >= 0) && (frameDelay >= 0)) break;
        showTip((byte)0, (byte)20, "任务失败！需要回到城堡后重新挑战。"); return;
      }

      // Outside level 9, every call restarts the countdown at 2 with full seconds, so the timer
      // always begins fresh on entering level 9.
      setTimer((byte)2);
      return;
    case 9:
      if (!optionSoundFlag) {
        return;
      }
      break;
    case 10:
      if (!optionVibrateFlag) {
        return;
      }
      break;
    case 11:
      if (!optionShadowFlag) {
        return;
      }
      break;
    case 12:
      if (!optionFullScreenFlag) {
        return;
      }
      // Quest 12 switches to game scene 0 before its state is set to 3.
      setStateAndEnter((byte)0, STATE_GAME);
      break;
    case 14:
      if ((world.levelIndex != 10) || (!charFlag))
        return;
      break;
    case 16:
      // Quest 16 only enters scene 7 and returns, so it is never set to state 3 here.
      setStateAndEnter((byte)7, STATE_GAME);
      return;
    default:
      return;
    }

    // The completion tip is skipped for quests 0 to 3, 7, 8, 13 and 15.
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
   * returns true for every handled case, even when languageIndex is already capped at the 20 that
   * quest 5 needs.
   */
  public static boolean tryUseItem(int itemId)
  {
    if (questStates[itemId] != 2) {
      return false;
    }

    switch (itemId) {
    case 5:
      if (languageIndex < 20)
        languageIndex = (byte)(languageIndex + 1);
      return true;
    case 6:
      if (world.levelIndex == 9) {
        drawTimer();
      }
      return true;
    case 9:
      optionSoundFlag = true;
      return true;
    case 10:
      optionVibrateFlag = true;
      return true;
    case 11:
      optionShadowFlag = true;
      return true;
    case 12:
      optionFullScreenFlag = true;
      return true;
    case 14:
      charFlag = true;
      return true;
    default:
      return false;
    }
  }
}
