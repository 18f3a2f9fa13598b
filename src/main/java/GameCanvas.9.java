import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    private static final boolean debugMode = false;
    public static final int keyCodeSpecialD = keyCodes[10];
    public static final int keyUp = keyCodes[11];
    public static final int keyFire = keyCodes[15];
    protected Thread gameThread;
    private static boolean firstRun = true;
    public static byte currentLevelByte = 0;
    public static PlayerUnit player;
    public static Inventory inventory;
    public static Vector actors;
    public static byte currentStage;
    public static boolean inputLocked = false;
    public static boolean awaitingInput = false;
    public static LevelMap world;
    public static int score = 0;
    public static byte STATE_GAME = 3;
    private static byte STATE_MENU = 4;
    private byte actionCount = 0;
    boolean hasStarted = false;
    private boolean dialogOpen = false;
    byte cursorLimit = 70;
    private int comboCount = 0;
    private boolean blocked = false;
    private short checkpointX = 0;
    private boolean paused = false;
    private boolean[] eventFlags = new boolean[20];
    private boolean eventDone = false;
    private byte stepCount = 0;
    /**
     * One entry per script transition. Indexes used here must stay below
     * GameScriptData.transitionCount.
     */
    public static byte[] questStates = new byte[GameScriptData.transitionCount];

    /**
     * On level 0, once Draw reports mode 14, the stage and step counter reset and the script is
     * blocked and paused. Otherwise the per-frame script runs.
     */
    private void checkStageStart() {
        if (world.levelIndex == 0 && isLevelFinished()) {
            currentStage = 0;
            blocked = true;
            paused = true;
            comboCount = 0;
        } else {
            updateScript();
        }
    }

    /**
     * True only while Draw is enabled and in mode 14.
     */
    private boolean isLevelFinished() {
        if (Draw.enabled && Draw.mode == 14) {
            return true;
        }
        return false;
    }

    // Runs the scripted event sequence of the current level, one step per frame.
    private void updateState() {
        // The script only runs while eventDone is true. The default branch and the ending of level
        // 4 clear it, which stops the script.
        if (!eventDone) {
            return;
        }
        // comboCount is the step index within the current level's script. Levels 1, 2 and 10
        // advance it by 10 and levels 3 to 6 by 1, so case labels must match the increments used.
        switch (world.levelIndex) {
            case 1:
                switch (comboCount) {
                    case 0:
                        if (!hasStarted) {
                            hasStarted = true;
                        }
                        if (!paused) {
                            paused = true;
                        }
                        // Fires once the camera is within 240 px of the first monster. The loop
                        // needs at least four Monsters in actors, or elementAt throws.
                        if (world.camX >= ((Monster) actors.elementAt(0)).posX - 240) {
                            for (byte idx = 0; idx < 4; idx++) {
                                ((Monster) actors.elementAt(idx)).controlLocked = true;
                                ((Monster) actors.elementAt(idx)).animState = 8;
                            }
                            ((Monster) actors.elementAt(0)).speed = 8;
                            // Records the monster's start so step 10 can measure its run. The step
                            // ends after 80 px.
                            checkpointX = ((Monster) actors.elementAt(0)).posX;
                            setTransition((byte) 0, (byte) 4);
                            comboCount += 10;
                        }
                        break;
                    case 10:
                        if (!inputLocked) {
                            // Until the first monster has moved 80 px past the checkpoint, it is
                            // kept in animState 9.
                            if (((Monster) actors.elementAt(0)).posX - checkpointX >= 80) {
                                hasStarted = false;
                                comboCount += 10;
                            } else {
                                ((Monster) actors.elementAt(0)).animState = 9;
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
                            setTransition((byte) 5, (byte) 5);
                            comboCount += 10;
                            if (actors.size() <= 5) {}
                        }
                        break;
                    case 30:
                        if (!inputLocked) {
                            pauseFor((byte) 2);
                            // New checkpoint from the player's position, so step 40 waits for 48
                            // px of player movement.
                            checkpointX = player.posX;
                            comboCount += 10;
                        }
                        break;
                    case 40:
                        if (!inputLocked && player.posX - checkpointX >= 48) {
                            advanceStep();
                            comboCount += 10;
                        }
                        break;
                    case 50:
                        if (!inputLocked) {
                            // Order matters here. With exactly one actor, the player approaching
                            // within 160 px advances the script. With none, the camera is released
                            // and the step advances. With more, 48 px of player movement advances
                            // it.
                            if (actors.size() == 1) {
                                if (player.posX >= ((Monster) actors.elementAt(0)).posX - 160) {
                                    advanceStep();
                                } else {
                                    pauseFor((byte) 2);
                                }
                            } else if (actors.size() == 0) {
                                pauseFor((byte) 2);
                                if (LevelMap.cameraLocked) {
                                    LevelMap.cameraLocked = false;
                                }
                                comboCount += 10;
                            } else if (player.posX - checkpointX >= 48) {
                                advanceStep();
                                world.updateCameraLock(0, 1088);
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (comboCount) {
                    case 0:
                        // The camera check comes first, so once camX reaches 720 the setup block
                        // below no longer runs.
                        if (world.camX >= 720) {
                            ((Monster) actors.elementAt(0)).animState = 9;
                            world.slowStep = 12;
                            world.fastStep = 8;
                            setTransition((byte) 0, (byte) 1);
                            comboCount += 10;
                            break;
                        }
                        if (!hasStarted) {
                            ((Monster) actors.elementAt(0)).controlLocked = true;
                            ((Monster) actors.elementAt(0)).animState = 8;
                            ((Monster) actors.elementAt(0)).speed = 12;
                            // The step sizes are doubled to 24/16 during the chase and restored to
                            // 12/8 when it ends. The two values always change together.
                            world.slowStep = 24;
                            world.fastStep = 16;
                            checkpointX = ((Monster) actors.elementAt(0)).posX;
                            hasStarted = true;
                            paused = true;
                        }
                        break;
                    case 10:
                        short stopX = player.posX;
                        if (world.camX <= stopX) {
                            // On the first frame the camera catches the player: unpause, restore
                            // step sizes, reset the checkpoint and stop here, so the 80 px measure
                            // starts next frame.
                            if (paused) {
                                paused = false;
                                world.slowStep = 12;
                                world.fastStep = 8;
                                checkpointX = player.posX;
                                pauseFor((byte) 2);
                                break;
                            }
                            if (stopX - checkpointX >= 80) {
                                advanceStep();
                                comboCount += 10;
                            }
                        } else if (((Monster) actors.elementAt(0)).posX - checkpointX >= 240 && hasStarted) {
                            hasStarted = false;
                            world.slowStep = 24;
                            world.fastStep = 16;
                        }
                        break;
                    case 20:
                        if (actors.size() == 0) {
                            LevelMap.cameraLocked = false;
                            pauseFor((byte) 2);
                            comboCount += 10;
                        }
                        break;
                }
                break;
            case 3:
                switch (comboCount) {
                    case 0:
                        if (player.posX >= 416) {
                            // A new wave is added only when fewer than four actors exist. The step
                            // advances either way.
                            if (actors.size() < 4) {
                                // Shifting by 4 turns pixels into 16-px tiles. At posX 416, tileX
                                // is 26 and spawns land on tiles 20, 32, 38 and 42, one row above
                                // the player.
                                short tileX = (short) (player.posX >> 4);
                                short rowY = (short) ((player.posY >> 4) - 1);
                                world.addSpawn(tileX - 6, rowY, 10, 4, (byte) 11);
                                world.addSpawn(tileX + 6, rowY, 10, 4, (byte) 2);
                                world.addSpawn(tileX + 12, rowY, 10, 4, (byte) 2);
                                world.addSpawn(tileX + 16, rowY, 10, 4, (byte) 2);
                            }
                            if (player.getState() != 0) {
                                player.setVisible(true);
                                player.setState((byte) 0);
                            }
                            setTransition((byte) 0, (byte) 1);
                            advanceStep();
                            // Level 3 advances by 1, so its cases are numbered 0 to 5.
                            comboCount++;
                            break;
                        }
                        // Before x 416: with no actors the camera is released; otherwise it is
                        // locked.
                        if (actors.size() == 0) {
                            pauseFor((byte) 2);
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
                    case 1:
                        if (!inputLocked) {
                            if (actors.size() == 0) {
                                world.updateCameraLock(240, 800);
                                // Pixel 832 is tile 52.
                                if (player.posX >= 832) {
                                    advanceStep();
                                    LevelMap.shakeY = 20;
                                    if (player.getState() != 0) {
                                        player.setState((byte) 0);
                                    }
                                    player.pausedFlag = true;
                                    LevelMap.cameraLocked = true;
                                    paused = true;
                                    comboCount++;
                                } else {
                                    pauseFor((byte) 2);
                                }
                            } else {
                                world.updateCameraLock(643, 655);
                            }
                        }
                        break;
                    case 2:
                        if (!inputLocked) {
                            if (LevelMap.shakeY != 0) {
                                LevelMap.shakeY = 0;
                            }
                            // Five spawns are queued on an empty field. The step waits until
                            // actors holds exactly 5; any other nonzero count leaves it waiting.
                            if (actors.size() == 0) {
                                world.addSpawn((player.posX >> 4) - 10, (player.posY >> 4) - 2, 10, 4, (byte) 11);
                                world.addSpawn((player.posX >> 4) - 7, (player.posY >> 4) - 2, 10, 4, (byte) 11);
                                world.addSpawn((player.posX >> 4) - 4, (player.posY >> 4) - 2, 10, 4, (byte) 11);
                                world.addSpawn((player.posX >> 4) + 4, (player.posY >> 4) - 2, 10, 4, (byte) 2);
                                world.addSpawn((player.posX >> 4) + 6, (player.posY >> 4) - 2, 10, 4, (byte) 2);
                            } else if (actors.size() == 5) {
                                setTransition((byte) 2, (byte) 5);
                                paused = false;
                                paused = false;
                                comboCount++;
                            }
                        }
                        break;
                    case 3:
                        if (!inputLocked) {
                            if (player.pausedFlag) {
                                player.pausedFlag = false;
                            }
                            world.updateCameraLock(643, 790);
                            // stepCount caps this stage at five spawn pairs. After the fifth, the
                            // step waits for an empty field, then transitions and resets the
                            // count.
                            if (stepCount >= 5) {
                                if (actors.size() == 0) {
                                    setTransition((byte) 6, (byte) 6);
                                    stepCount = 0;
                                    comboCount++;
                                }
                                break;
                            } else if (actors.size() <= 2) {
                                int leftEdge = (player.posX >> 4) - 4;
                                int rightEdge = (player.posX >> 4) + 4;
                                int spawnLeft;
                                // Keeps spawns away from the edges around tiles 41 and 63. For
                                // example, a player on tile 44 gives leftEdge 40, so the left
                                // spawn goes to tile 52 instead of 40. A player on tile 60 gives
                                // rightEdge 64, so the right spawn goes to tile 52.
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
                                stepCount++;
                                break;
                            }
                            break;
                        } else {
                            // While input is locked, monsters above the player drop 8 px per
                            // frame, and the wave count starts again from zero.
                            for (byte idx = 0; idx < actors.size(); idx++) {
                                if (((Monster) actors.elementAt(idx)).posY < player.posY) {
                                    ((Monster) actors.elementAt(idx)).posY += 8;
                                }
                            }
                            if (stepCount != 0) {
                                stepCount = 0;
                            }
                            break;
                        }
                    case 4:
                        if (!inputLocked) {
                            world.updateCameraLock(640, 1088);
                            if (player.posX >= 1024) {
                                if (actors.size() == 0) {
                                    pauseFor((byte) 2);
                                    comboCount++;
                                    break;
                                }
                                advanceStep();
                                break;
                            } else {
                                pauseFor((byte) 2);
                                break;
                            }
                        } else {
                            // While input is locked, two spawns at tiles 72 and 74, row 6, are
                            // added whenever fewer than two actors remain.
                            if (actors.size() < 2) {
                                world.addSpawn(72, 6, 10, 4, (byte) 2);
                                world.addSpawn(74, 6, 10, 4, (byte) 11);
                            }
                            advanceStep();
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
                switch (comboCount) {
                    case 0:
                        if (!inputLocked) {
                            if (player.posX >= ((Monster) actors.elementAt(0)).posX - 128) {
                                advanceStep();
                                if (player.getState() != 0) {
                                    player.setVisible(true);
                                    player.setState((byte) 0);
                                }
                                player.cellHeight = player.tileWidth;
                                setTransition((byte) 0, (byte) 2);
                                comboCount += 10;
                                break;
                            } else {
                                for (byte idx = 0; idx < actors.size(); idx++) {
                                    if (((Monster) actors.elementAt(idx)).getState() != 0) {
                                        ((Monster) actors.elementAt(idx)).setAnimation((byte) 0);
                                    }
                                }
                                pauseFor((byte) 2);
                                break;
                            }
                        }
                        break;
                    case 10:
                        if (!inputLocked) {
                            if (!LevelMap.cameraLocked) {
                                LevelMap.cameraLocked = true;
                            }
                            // Triggers once the first monster's cellHeight is at most half its
                            // tileWidth. For example, with tileWidth 40 the threshold is 20.
                            if (((Monster) actors.elementAt(0)).cellHeight <= ((Monster) actors.elementAt(0)).tileWidth >> 1) {
                                if (player.getState() != 0) {
                                    player.setState((byte) 0);
                                }
                                ((Monster) actors.elementAt(0)).controlLocked = true;
                                ((Monster) actors.elementAt(0)).animState = 8;
                                ((Monster) actors.elementAt(0)).speed = 8;
                                // The transition only fires when the first monster is the sole
                                // actor; other actors are removed first.
                                if (actors.size() > 1) {
                                    for (byte idx = 1; idx < actors.size(); idx++) {
                                        actors.removeElementAt(idx);
                                    }
                                    break;
                                } else {
                                    paused = true;
                                    LevelMap.cameraLocked = false;
                                    setTransition((byte) 3, (byte) 6);
                                    comboCount += 10;
                                    break;
                                }
                            }
                        }
                        break;
                    case 20:
                        if (!inputLocked) {
                            if (player.getState() != 2) {
                                player.setVisible(true);
                                player.setState((byte) 2);
                                break;
                            } else if ((short) (player.posX - ((Monster) actors.elementAt(0)).posX) >= 80) {
                                ((Monster) actors.elementAt(0)).setVisible(true);
                                ((Monster) actors.elementAt(0)).animState = 6;
                                if (player.getState() != 2) {
                                    player.setState((byte) 2);
                                }
                                hasStarted = true;
                                comboCount += 10;
                                break;
                            } else {
                                player.halt();
                                break;
                            }
                        }
                        break;
                    case 30:
                        // Within 96 px on either side of the first monster.
                        if ((short) Math.abs(player.posX - ((Monster) actors.elementAt(0)).posX) < 96) {
                            player.setState((byte) 0);
                            setTransition((byte) 7, (byte) 7);
                            paused = false;
                            hasStarted = false;
                            comboCount++;
                            break;
                        }
                        break;
                    case 31:
                        if (!inputLocked && ((Monster) actors.elementAt(0)).getState() != 72) {
                            ((Monster) actors.elementAt(0)).setAnimation((byte) 72);
                            comboCount++;
                            break;
                        }
                        break;
                    case 32:
                        // Waits for animation 72 of the first monster to reach frame 2 before
                        // leaving the level.
                        if (((Monster) actors.elementAt(0)).reachedFrame(2)) {
                            player.setVisible(false);
                            player.setState((byte) 38);
                            // eventDone is cleared before the state change, so this script stops
                            // running.
                            eventDone = false;
                            removeDefeatedUnits();
                            player.level = 1;
                            currentLevelByte = 1;
                            setStateAndEnter((byte) 0, STATE_GAME);
                            break;
                        }
                        break;
                    case 99:
                        if (!inputLocked) {
                            eventDone = false;
                            removeDefeatedUnits();
                            player.level = 1;
                            currentLevelByte = 1;
                            setStateAndEnter((byte) 0, STATE_GAME);
                            break;
                        }
                        break;
                }
                break;
            case 5:
                switch (comboCount) {
                    case 0:
                        if (!LevelMap.cameraLocked) {
                            LevelMap.cameraLocked = true;
                            advanceStep();
                            setTransition((byte) 0, (byte) 0);
                            break;
                        } else if (actors.size() <= 3) {
                            world.addSpawn(24, 9, 10, 5, (byte) 2);
                            world.addSpawn(32, 9, 10, 5, (byte) 2);
                            world.addSpawn(35, 9, 11, 5, (byte) 2);
                            LevelMap.cameraLocked = false;
                            pauseFor((byte) 2);
                            comboCount++;
                            break;
                        }
                        break;
                    case 1:
                        if (world.camX >= 100) {
                            advanceStep();
                            comboCount++;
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
                            pauseFor((byte) 2);
                            comboCount++;
                            break;
                        } else {
                            world.updateCameraLock(100, 400);
                            break;
                        }
                    case 3:
                        if (world.camX >= 600) {
                            advanceStep();
                            comboCount++;
                            break;
                        }
                        break;
                    case 4:
                        if (actors.size() <= 3) {
                            LevelMap.cameraLocked = false;
                            pauseFor((byte) 2);
                            // eventFlags has 20 entries, so levelIndex must stay below 20. This
                            // step never advances comboCount and repeats every frame while three
                            // or fewer actors remain.
                            eventFlags[world.levelIndex] = true;
                            break;
                        } else {
                            world.updateCameraLock(500, 740);
                            break;
                        }
                }
                // During level 5, the fire key dismisses a pending input prompt.
                if (awaitingInput && consumeKey(keyFire)) {
                    awaitingInput = false;
                }
                break;
            case 6:
                if (awaitingInput && consumeKey(keyFire)) {
                    awaitingInput = false;
                }
                // The level 6 script only runs when currentLevelByte is 2.
                if (currentLevelByte == 2) {
                    switch (comboCount) {
                        case 0:
                            if (actors.size() <= 0) {
                                world.addSpawn(32, 17, 12, 1, (byte) 2);
                                LevelMap.cameraLocked = false;
                                pauseFor((byte) 2);
                                comboCount++;
                                break;
                            } else {
                                world.updateCameraLock(0, 150);
                                break;
                            }
                        case 1:
                            // firstRun is static and shared. The first pass waits for posX past
                            // 410 and clears it. The next pass checks distance and player.kind,
                            // and sets it back to true when advancing.
                            if (firstRun) {
                                if (player.posX > 410) {
                                    setFirstRun(false);
                                    break;
                                }
                            } else if (player.posX >= ((Monster) actors.elementAt(0)).posX - 144) {
                                if (player.kind == 2) {
                                    player.setVisible(true);
                                    player.setState((byte) 0);
                                    break;
                                } else if (player.kind == 0) {
                                    setFirstRun(true);
                                    advanceStep();
                                    setTransition((byte) 0, (byte) 4);
                                    comboCount++;
                                    break;
                                }
                            } else if (((Monster) actors.elementAt(0)).getState() != 0) {
                                ((Monster) actors.elementAt(0)).setAnimation((byte) 0);
                                break;
                            }
                            break;
                        case 2:
                            if (!inputLocked && actors.size() == 0) {
                                changeState((byte) 50);
                                break;
                            }
                            break;
                    }
                }
                break;
            case 7:
                handleAttackInput();
                break;
            case 8:
                switch (comboCount) {
                }
                break;
            case 9:
                switch (comboCount) {
                }
                break;
            case 10:
                switch (comboCount) {
                    case 0:
                        if (awaitingInput && consumeKey(keyFire)) {
                            awaitingInput = false;
                        }
                        // Until questStates[14] equals 2, the level 10 script is held: the first
                        // monster is parked at y = -50, and the return skips the player death
                        // check at the end of this method. The array must therefore hold more than
                        // 15 entries.
                        if (questStates[14] != 2) {
                            if (((Monster) actors.elementAt(0)).posY != -50) {
                                ((Monster) actors.elementAt(0)).posY = -50;
                            }
                            return;
                        }
                        if (player.posX >= ((Monster) actors.elementAt(0)).posX - 96) {
                            if (player.getState() != 0) {
                                player.setState((byte) 0);
                            }
                            if (!((Monster) actors.elementAt(0)).facingRight) {
                                ((Monster) actors.elementAt(0)).facingRight = true;
                                ((Monster) actors.elementAt(0)).setAnimation((byte) 0);
                            }
                            LevelMap.cameraLocked = true;
                            setTransition((byte) 0, (byte) 1);
                            comboCount += 10;
                            break;
                        } else {
                            if (((Monster) actors.elementAt(0)).getState() != 0) {
                                ((Monster) actors.elementAt(0)).setAnimation((byte) 0);
                            }
                            break;
                        }
                    case 10:
                        // cellHeight at 0 or below ends the encounter.
                        if (!inputLocked && ((Monster) actors.elementAt(0)).cellHeight <= 0) {
                            LevelMap.cameraLocked = false;
                            pauseFor((byte) 2);
                            comboCount += 10;
                            break;
                        }
                        break;
                    case 20:
                        // The level ends only on a fire press while input is free. Any remaining
                        // actors are cleared first.
                        if (!inputLocked && awaitingInput && consumeKey(keyFire)) {
                            awaitingInput = false;
                            if (actors.size() != 0) {
                                actors.removeAllElements();
                            }
                            changeState((byte) 50);
                            break;
                        }
                        break;
                }
                break;
            case 11:
                switch (comboCount) {
                }
                break;
            case 12:
                switch (comboCount) {
                }
                break;
            case 13:
                switch (comboCount) {
                }
                break;
            case 14:
                switch (comboCount) {
                }
                break;
            default:
                eventDone = false;
                break;
        }
        // The death check runs after every level branch except the early return for level 10. At
        // level 7 or above the player respawns with stats reset and cellHeight at least 1, in
        // stage 8 for level 7 and stage 1 otherwise. Below level 7 death goes to the menu.
        if (player.isDead()) {
            if (world.levelIndex >= 7) {
                inventory.showPanel((byte) 9);
                player.resetStats();
                player.setState((byte) 0);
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

    /**
     * Nudges a position out of two small rectangles, one where x is at least 500 and one below. A
     * new array is returned only when snapping; otherwise the same array comes back unchanged.
     */
    private short[] clampPosition(short[] pos) {
        if (pos[0] >= 500) {
            // The upper zone is 743 < x < 793 and 127 < y < 160. Only y == 128 with x <= 760
            // snaps: for example, (750, 128) becomes (743, 160), while (770, 128) is returned as
            // is.
            if (pos[0] >= 793 || pos[0] <= 743 || pos[1] <= 127 || pos[1] >= 160) {
                return pos;
            }
            if (pos[0] <= 760 && pos[1] == 128) {
                return new short[]{743, 160};
            }
        } else {
            // The lower zone is 231 < x < 281 and 127 < y < 160. Only y == 128 with x >= 260
            // snaps: for example, (270, 128) becomes (281, 160), while (240, 128) is returned as
            // is.
            if (pos[0] >= 281 || pos[0] <= 231 || pos[1] <= 127 || pos[1] >= 160) {
                return pos;
            }
            if (pos[0] >= 260 && pos[1] == 128) {
                return new short[]{281, 160};
            }
        }
        return pos;
    }
}
