import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen. A single thread runs run(), which reads the pending key, updates the current
 * gameState and repaints. Most state is static, so it outlives any one instance.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static boolean paused = false;
    private static boolean loaded = false;
    private int animFrame2;
    private int cursorRow;
    private int level;
    private boolean lineFinished = false;
    private String[] dialogLines = null;
    private boolean mapCleared = false;
    private int menuCursor = 0;
    private static int killCount = 0;
    static boolean isLoaded = false;
    private static String[] labels = null;
    private static String noDataMessage = "Kh\u00f4ng c\u00f3 h\u1ed3 s\u01a1";
    private static String[] hintNames;
    private static String[] altMenuLabels;
    private static String[][] baseStats;
    private static byte[] cellFlagsA;
    private static byte[] rawData;
    private static int[][] levelData;
    private static byte gridMode;
    static boolean[] flags;
    static boolean actionHeld;
    private static byte currentTab;
    private static byte nextState;
    static byte gameState;
    static boolean movingUp;
    static boolean downHeld;
    static boolean leftHeld2;
    static boolean downHeld2;
    static boolean inMenuLock;
    static final Font font;
    static final int lineHeight;
    private static int frameDelay;
    public static int screenWidth;
    public static int screenHeight;
    private static Image horseImage;
    private static Image backImage;
    private static Image backImage2;
    private static Image fireImage;
    private static Image borderImage;
    private static Image flashImage;
    private static Image curtainImage;
    private static Image menuBgImage;
    private static Image[] backgroundImages;
    private static Image[] menuSingleImages;
    private static Image armImage;
    private static Image armImageSource;
    private static Image arrowImageB;
    private static Image loadIcon;
    private static Image loadIcon2;
    private static Image[] bulletImages;
    private static byte menuState;
    private static Image[] borderImages;
    private Image backdrop;
    private static PlayerState player;
    private static int effectCount;
    int scrollX;
    int scrollY;
    private int tileWidth;
    private int tileHeight;
    private int collidedId;
    private static int frameCounter;
    static int totalTicks;
    boolean showMenu = false;
    private int[] pressedKeys = new int[4];
    private int keyIndex;
    private static boolean dirty;
    private int selectedLevel = 1;
    private static int counter;
    private boolean cursorMoved = false;
    private long[] keyTimestamps = new long[4];
    private int selectedOption = 0;
    private static String[] introText;
    private static int menuWidth;
    private static int menuHeight;
    public int chapterIndex;
    private int[] anchorPos;
    private boolean hasCommand;
    private int lastKey;
    private Player music;
    private Effect2 menu;
    private Effect2 enemySprite;
    private Effect2 bulletSprite;
    private Effect2 bonusEffect;
    private Effect2 itemSprite;
    private Effect2 effectSprite;
    private static byte[] equipped;
    private static byte[] alternateTable;
    private static byte[] equipBytes;
    private static byte[] bagBytes;
    private static byte[] fontData;
    private static int aim;
    private static int button;
    private static int buttonMapping;
    private static int bagRow;
    private static int buttonMap;
    private static int busy;
    private static int button2;
    private static int buttonMapping2;
    private static int cursor2;
    private static int cursorRow2;
    private int dialogStartIndex = 0;
    private static int framePainted;
    private boolean hasSave = false;
    private boolean hasBoss;
    private Form confirmForm = null;
    private Form formScreenB = null;

    /**
     * Game loop, run once per frame. It handles at most one pending key, then runs per-state
     * updates, then drops finished effects, then repaints. It waits for framePainted and pads the
     * frame to at least frameDelay ms.
     */
    public final void run() {
        while (true) {
            // Start time of this frame. The wait at the end measures frameDelay from here, so the
            // paint wait counts toward the frame time.
            long currentTimeMillis = System.currentTimeMillis();
            // frameCounter runs 0..500 and then wraps: 500 is followed by 0. States 1 and 31 key
            // their work to exact values of it, so one frame does one step.
            if (frameCounter < 500) {
                frameCounter++;
            } else {
                frameCounter = 0;
            }
            totalTicks++;
            GameCanvas game = this;
            // Key handling runs only while a key is pending and inMenuLock is clear. While the
            // lock is set, hasCommand stays true, so the key is kept and handled after the lock is
            // released.
            if (hasCommand && !inMenuLock) {
                switch (gameState) {
                    case 0:
                        switch (game.lastKey) {
                            case -7:
                                menuState = 0;
                                game.setGameState((byte) 31);
                                break;
                            case -6:
                                menuState = 1;
                                game.setGameState((byte) 31);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        game.selectedOption = 0;
                        gameState = 4;
                        break;
                    case 3:
                        // selectedOption is 2 only when help was opened from the state-11 menu.
                        // State 4 opens help with options 3 and 4, and its option 2 toggles music.
                        // So this returns to the menu that opened the help.
                        if (game.selectedOption != 2) {
                            if (game.lastKey == -7 || normalizeKey(game.lastKey) == -5) {
                                introText = null;
                                gameState = 4;
                            }
                        } else if (game.lastKey == -7 || normalizeKey(game.lastKey) == -5) {
                            introText = null;
                            gameState = 11;
                        }
                        game.repaint();
                        break;
                    case 4:
                        switch (normalizeKey(game.lastKey)) {
                            case -5:
                                switch (game.selectedOption) {
                                    case 0:
                                        menuSingleImages = null;
                                        backgroundImages = null;
                                        game.chapterIndex = 0;
                                        game.keyIndex = 0;
                                        dirty = false;
                                        // A new game starts in chapter 0 at anchor (1, 28). Menu
                                        // images are dropped first, and System.gc() follows, so
                                        // the memory is free before state 32 loads the level.
                                        game.anchorPos = new int[2];
                                        game.anchorPos[0] = 1;
                                        game.anchorPos[1] = 28;
                                        System.gc();
                                        game.setGameState((byte) 32);
                                        break;
                                    case 1:
                                        // Continue does nothing unless the "ROLE" store held a
                                        // record when state 31 checked it.
                                        if (game.hasSave) {
                                            menuSingleImages = null;
                                            backgroundImages = null;
                                            game.startGame(true);
                                        }
                                        break;
                                    case 2:
                                        game.toggleMusic();
                                        break;
                                    case 3:
                                    case 4:
                                        // Options 3 and 4 map to helpTexts[0] and helpTexts[1].
                                        // Text is wrapped to the screen width less a 20 px margin.
                                        introText = wrapText(helpTexts[game.selectedOption - 3], screenWidth - 20);
                                        game.dialogStartIndex = 0;
                                        gameState = 3;
                                        break;
                                    case 5:
                                        game.openWebsite();
                                        break;
                                    case 6:
                                        iApp.display.setCurrent(game.confirmForm);
                                        gameState = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                                // The main menu wraps both ways over 0..mainMenuLabels.length-1.
                                if (++game.selectedOption > mainMenuLabels.length - 1) {
                                    game.selectedOption = 0;
                                }
                                break;
                            case -3:
                                if (--game.selectedOption < 0) {
                                    game.selectedOption = mainMenuLabels.length - 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        switch (game.lastKey) {
                            case -7:
                                // The popup is sized from the labels: widest label + 8 px wide,
                                // one lineHeight per label + 10 px tall. Example: widest 60 px, 5
                                // labels, lineHeight 14 gives 68 x 80. altMenuLabels must be
                                // non-empty because index 0 seeds the maximum.
                                menuWidth = font.stringWidth(altMenuLabels[0]);
                                for (int i = 0; i < altMenuLabels.length; i++) {
                                    if (font.stringWidth(altMenuLabels[i]) > menuWidth) {
                                        menuWidth = font.stringWidth(altMenuLabels[i]);
                                    }
                                }
                                menuWidth += 8;
                                menuHeight = lineHeight * altMenuLabels.length + 10;
                                game.selectedOption = 0;
                                gameState = 11;
                                break;
                            case -6:
                                game.initMenu();
                                break;
                            case -5:
                            case 53:
                                // Confirm first sets flags 0 or 1 by player.kind. It then acts on
                                // the sprite the player touches, if there is one and it is not
                                // hidden.
                                if (player.kind == 1) {
                                    flags[0] = true;
                                }
                                if (player.kind == 2) {
                                    flags[1] = true;
                                }
                                if (game.collidedId > 0 && !findSpriteById(game.collidedId).hidden) {
                                    // Sprite types 11..16 open the dialogue state 34.
                                    if (findSpriteById(game.collidedId).spriteType >= 11 && findSpriteById(game.collidedId).spriteType <= 16) {
                                        game.setGameState((byte) 34);
                                        break;
                                    } else if (findSpriteById(game.collidedId).spriteType == 17) {
                                        // Type 17 only works after chapter 0. It reloads chapter 0
                                        // at anchor (7, 9). hasBoss is true only while
                                        // releaseResources and startGame run.
                                        if (game.chapterIndex > 0) {
                                            game.hasBoss = true;
                                            game.chapterIndex = 0;
                                            game.anchorPos = new int[2];
                                            game.anchorPos[0] = 7;
                                            game.anchorPos[1] = 9;
                                            game.releaseResources(false);
                                            game.startGame(false);
                                            game.hasBoss = false;
                                        }
                                        break;
                                    } else if (findSpriteById(game.collidedId).spriteType == 20) {
                                        player.applyAction((byte) 1);
                                        PlayerState sprite;
                                        (sprite = findSpriteById(game.collidedId)).setDirection(player.direction);
                                        if (player.collidesWith(sprite.boxX, sprite.boxY, sprite.boxW, sprite.boxH) && game.canMove(sprite)) {
                                            advanceSprite(sprite);
                                        }
                                        break;
                                    } else {
                                        player.applyAction((byte) 1);
                                        break;
                                    }
                                }
                                player.applyAction((byte) 1);
                                break;
                            case -4:
                            case 54:
                                // Direction keys (arrows, or 2/4/6/8 as Canvas key codes
                                // 50/52/54/56). Each sets its flag unless input is locked. A
                                // second press of the same direction within 300 ms also sets
                                // actionHeld. keyTimestamps holds one time per direction: 0 for
                                // -1/2, 1 for -2/8, 2 for -3/4, 3 for -4/6.
                                if (!PlayerState.inputLocked) {
                                    downHeld2 = true;
                                    if (System.currentTimeMillis() - game.keyTimestamps[3] < 300) {
                                        actionHeld = true;
                                    }
                                    game.keyTimestamps[3] = System.currentTimeMillis();
                                }
                                break;
                            case -3:
                            case 52:
                                if (!PlayerState.inputLocked) {
                                    leftHeld2 = true;
                                    if (System.currentTimeMillis() - game.keyTimestamps[2] < 300) {
                                        actionHeld = true;
                                    }
                                    game.keyTimestamps[2] = System.currentTimeMillis();
                                }
                                break;
                            case -2:
                            case 56:
                                if (!PlayerState.inputLocked) {
                                    downHeld = true;
                                    if (System.currentTimeMillis() - game.keyTimestamps[1] < 300) {
                                        actionHeld = true;
                                    }
                                    game.keyTimestamps[1] = System.currentTimeMillis();
                                }
                                break;
                            case -1:
                            case 50:
                                if (!PlayerState.inputLocked) {
                                    movingUp = true;
                                    if (System.currentTimeMillis() - game.keyTimestamps[0] < 300) {
                                        actionHeld = true;
                                    }
                                    game.keyTimestamps[0] = System.currentTimeMillis();
                                }
                                break;
                            // The '*' key (42) cycles PlayerState.phase 0, 1, 2, 0. Example: 2
                            // becomes 3, which the next check resets to 0.
                            case 42:
                                game.cursorMoved = true;
                                if (PlayerState.phase < 3) {
                                    PlayerState.phase++;
                                }
                                if (PlayerState.phase == 3) {
                                    PlayerState.phase = 0;
                                }
                                break;
                            // Keys '1' and '7' step selectedLevel down or up, wrapping within
                            // 1..4. counter restarts at 0 on each change.
                            case 49:
                                if (!PlayerState.inputLocked) {
                                    counter = 0;
                                    game.selectedLevel--;
                                    if (game.selectedLevel < 1) {
                                        game.selectedLevel = 4;
                                    }
                                }
                                break;
                            case 55:
                                if (!PlayerState.inputLocked) {
                                    counter = 0;
                                    game.selectedLevel++;
                                    if (game.selectedLevel > 4) {
                                        game.selectedLevel = 1;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        if (game.lastKey != -7 && ((Effect2) null).active) {
                            game.showMenu = false;
                            for (int i = 0; i < game.pressedKeys.length; i++) {
                                game.pressedKeys[i] = 0;
                            }
                        }
                        ((Effect2) null).handleKey(game.lastKey);
                        break;
                    case 11:
                        switch (normalizeKey(game.lastKey)) {
                            case -7:
                                game.selectedOption = 0;
                                gameState = 6;
                                break;
                            case -5:
                                switch (game.selectedOption) {
                                    case 0:
                                        game.selectedOption = 0;
                                        gameState = 6;
                                        break;
                                    case 1:
                                        game.toggleMusic();
                                        break;
                                    case 2:
                                        introText = wrapText(helpTexts[game.selectedOption - 2], screenWidth - 20);
                                        game.dialogStartIndex = 0;
                                        gameState = 3;
                                        break;
                                    case 3:
                                        showMessage(4);
                                        break;
                                    case 4:
                                        iApp.display.setCurrent(game.formScreenB);
                                        gameState = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -2:
                                if (++game.selectedOption > altMenuLabels.length - 1) {
                                    game.selectedOption = 0;
                                }
                                break;
                            case -1:
                                if (--game.selectedOption < 0) {
                                    game.selectedOption = altMenuLabels.length - 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        // The menu effect sees every raw key first. A right soft key (-7) is then
                        // sent on as -6.
                        game.menu.handleKey(game.lastKey);
                        switch (normalizeKey(game.lastKey)) {
                            case -7:
                                game.menu.handleKey(-6);
                                break;
                            case -5:
                                // Opening a submenu sets inMenuLock, which stops all key handling
                                // until something clears it.
                                inMenuLock = true;
                                switch (game.menu.selection) {
                                    case 0: {
                                        // Each submenu slides in from one screen height above (y =
                                        // -screenHeight). gameState and menu.stage are set to the
                                        // same number so both agree on the active page.
                                        game.enemySprite = new Effect2(bulletImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                        game.menu.handleKey(-6);
                                        Effect2 menuEffect = game.menu;
                                        gameState = 16;
                                        menuEffect.stage = 16;
                                        break;
                                    }
                                    case 1: {
                                        aim = 0;
                                        // Equipment page. aim 0..3 selects a worn slot in
                                        // equipped. aim 4 means the item list below, whose window
                                        // is refilled from row 0 here.
                                        fillAlternateTable(0);
                                        game.bulletSprite = new Effect2(bulletImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                        game.menu.handleKey(-6);
                                        Effect2 menuEffect = game.menu;
                                        gameState = 17;
                                        menuEffect.stage = 17;
                                        break;
                                    }
                                    case 2: {
                                        bagRow = 0;
                                        buttonMap = 0;
                                        equipBytes = new byte[9];
                                        fillEquipBytes(0);
                                        game.bonusEffect = new Effect2(bulletImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                        game.menu.handleKey(-6);
                                        Effect2 menuEffect = game.menu;
                                        gameState = 19;
                                        menuEffect.stage = 19;
                                        break;
                                    }
                                    case 3: {
                                        introText = wrapText(game.mapCleared ? "Hoàn thành nhiệm vụ!" : missionTitles[game.chapterIndex], screenWidth - 20);
                                        game.effectSprite = new Effect2(bulletImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                        game.menu.handleKey(-6);
                                        Effect2 menuEffect = game.menu;
                                        gameState = 21;
                                        menuEffect.stage = 21;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 16:
                        if (game.lastKey == -7) {
                            game.initMenu();
                            game.enemySprite.handleKey(-6);
                            game.enemySprite.stage = 15;
                        }
                        break;
                    case 17:
                        game.lastKey = normalizeKey(game.lastKey);
                        if (game.lastKey == -7) {
                            game.initMenu();
                            game.bulletSprite.handleKey(-6);
                            game.bulletSprite.stage = 15;
                            game.menu.selection = 1;
                            break;
                        } else if (game.lastKey == -1) {
                            // In the list (aim 4), Up goes back to slot 3. Down from slot 3
                            // reaches aim 4 and enters the list.
                            if (aim < 4) {
                                if (--aim < 0) {
                                    aim = 0;
                                }
                                break;
                            }
                            aim = 3;
                            break;
                        } else if (game.lastKey == -2) {
                            if (aim < 4) {
                                aim++;
                            }
                            break;
                        } else if (game.lastKey == -3) {
                            if (aim < 4) {
                                if (--aim < 0) {
                                    aim = 0;
                                }
                                break;
                            }
                            // List movement. button is the item index, clamped to 0..35.
                            // buttonMapping is the top of a three-row window, clamped to 0..33.
                            // The window scrolls so button stays within
                            // buttonMapping..buttonMapping+2. Example: button 3 with window 0
                            // gives 3 - 0 > 2, so the window moves to 1 and is refilled.
                            if (--button < 0) {
                                button = 0;
                            }
                            if (button < buttonMapping) {
                                if (--buttonMapping < 0) {
                                    buttonMapping = 0;
                                }
                                fillAlternateTable(buttonMapping);
                            }
                            break;
                        } else if (game.lastKey == -4) {
                            if (aim < 4) {
                                if (aim < 4) {
                                    aim++;
                                }
                                break;
                            }
                            if (++button > 35) {
                                button = 35;
                            }
                            if (button - buttonMapping > 2) {
                                if (++buttonMapping > 33) {
                                    buttonMapping = 33;
                                }
                                fillAlternateTable(buttonMapping);
                            }
                            break;
                        } else if (game.lastKey == -5) {
                            boolean z = false;
                            if (aim < 4) {
                                if (equipped[aim] >= 1) {
                                    z = true;
                                }
                            } else if (alternateTable[button - buttonMapping] >= 1) {
                                z = true;
                            }
                            if (z) {
                                game.showItemInfo(0);
                                gameState = 18;
                            }
                        }
                        break;
                    case 18:
                        if (game.lastKey == -7) {
                            gameState = 17;
                        } else if (game.lastKey == -3) {
                            // Info popup: Left and Right pick busy 0 or 1, -6 applies the choice
                            // via updateState, and -7 goes back.
                            busy = 0;
                        } else if (game.lastKey == -4) {
                            busy = 1;
                        } else if (game.lastKey == -6) {
                            game.updateState();
                        }
                        break;
                    case 19:
                        game.lastKey = normalizeKey(game.lastKey);
                        if (game.lastKey == -7) {
                            game.initMenu();
                            game.bonusEffect.handleKey(-6);
                            game.bonusEffect.stage = 15;
                            game.menu.selection = 2;
                        } else if (game.lastKey == -1) {
                            // Bag grid with 3 columns. buttonMap is the cell index and bagRow is
                            // the top visible row. Up and Down move by 3 and undo the move if it
                            // leaves 0..bagBytes.length-1.
                            if ((buttonMap -= 3) < 0) {
                                buttonMap += 3;
                            }
                            // The view holds 3 rows. It scrolls when the cursor goes above bagRow
                            // or more than 2 rows below it, then equipBytes is refilled from the
                            // new top cell.
                            if (buttonMap / 3 < bagRow) {
                                if (--bagRow < 0) {
                                    bagRow = 0;
                                }
                                fillEquipBytes(bagRow * 3);
                            }
                        } else if (game.lastKey == -2) {
                            if ((buttonMap += 3) > bagBytes.length - 1) {
                                buttonMap -= 3;
                            }
                            if (buttonMap / 3 - bagRow > 2) {
                                if (++bagRow > (bagBytes.length - 1) / 3) {
                                    bagRow = (bagBytes.length - 1) / 3;
                                }
                                fillEquipBytes(bagRow * 3);
                            }
                        } else if (game.lastKey == -3) {
                            int pos = buttonMap;
                            // (pos / 3) * 3 is the first cell of the cursor's row, so Left and
                            // Right never leave the row. Example: pos 7 has row start 6, so Left
                            // allows 6 and Right allows up to 8.
                            if (pos > (pos / 3) * 3) {
                                buttonMap--;
                            }
                        } else if (game.lastKey == -4) {
                            int pos = buttonMap;
                            if (pos < (pos / 3) * 3 + 2) {
                                buttonMap++;
                            }
                        } else if (game.lastKey == -5 && equipBytes[buttonMap - (bagRow * 3)] >= 1) {
                            game.showItemInfo(1);
                            gameState = 20;
                        }
                        break;
                    case 20:
                        if (game.lastKey == -7) {
                            gameState = 19;
                        } else if (game.lastKey == -3) {
                            busy = 0;
                        } else if (game.lastKey == -4) {
                            busy = 1;
                        } else if (game.lastKey == -6) {
                            game.updateState();
                        }
                        break;
                    case 21:
                        if (game.lastKey == -7) {
                            game.initMenu();
                            game.effectSprite.handleKey(-6);
                            game.effectSprite.stage = 15;
                            game.menu.selection = 3;
                        }
                        break;
                    case 22:
                    case 23: {
                        game.lastKey = normalizeKey(game.lastKey);
                        // Two 2-column grids sit side by side. gridMode 0 uses
                        // button2/buttonMapping2 (left grid); gridMode 1 uses cursor2/cursorRow2
                        // (right grid). col is the cell index, row is the top visible row, and
                        // (startCol / 2) << 1 is the first cell of the cursor's row.
                        int col = gridMode == 0 ? button2 : cursor2;
                        int row = gridMode == 0 ? buttonMapping2 : cursorRow2;
                        int startCol = col;
                        switch (game.lastKey) {
                            case -7:
                                game.itemSprite.handleKey(-6);
                                break;
                            case -5:
                                if (gridMode == 0) {
                                    if (currentTab == 22) {
                                        // col - (row << 1) is 0..5, an index into the 6-byte
                                        // window of 3 visible rows x 2 columns.
                                        if (equipBytes[col - (row << 1)] >= 1) {
                                            game.showItemInfo(2);
                                        }
                                    } else if (currentTab == 23 && alternateTable[col - (row << 1)] >= 1) {
                                        game.showItemInfo(4);
                                    }
                                } else if (gridMode == 1 && fontData[col - (row << 1)] >= 1) {
                                    if (currentTab == 22) {
                                        game.showItemInfo(3);
                                    } else if (currentTab == 23) {
                                        game.showItemInfo(5);
                                    }
                                }
                                break;
                            case -4:
                                // Right from column 1 of the left grid crosses to the right grid.
                                // There it clamps at column 1.
                                if (col < (startCol / 2 << 1) + 2) {
                                    col++;
                                }
                                if (gridMode == 0) {
                                    if (col >= (startCol / 2 << 1) + 2) {
                                        button2 = (startCol / 2 << 1) + 1;
                                        buttonMapping2 = row;
                                        // The right grid keeps its own scroll. Its cursor lands on
                                        // column 0 of the same on-screen row. Example: button2 5,
                                        // buttonMapping2 1, cursorRow2 0 gives screen row 1, so
                                        // cursor2 = 0 + 2 = 2.
                                        cursor2 = (cursorRow2 << 1) + ((button2 / 2 - buttonMapping2) << 1);
                                        gridMode = (byte) 1;
                                        break;
                                    }
                                    button2 = col;
                                    buttonMapping2 = row;
                                    break;
                                } else if (col >= (startCol / 2 << 1) + 2) {
                                    col = (startCol / 2 << 1) + 1;
                                }
                                cursor2 = col;
                                cursorRow2 = row;
                                break;
                            case -3:
                                if (col >= (startCol / 2) << 1) {
                                    col--;
                                }
                                if (gridMode == 1) {
                                    // Left from column 0 of the right grid crosses back. It lands
                                    // on column 1 of the same on-screen row in the left grid,
                                    // computed like the Right case.
                                    if (col < (startCol / 2) << 1) {
                                        cursor2 = startCol / 2 << 1;
                                        cursorRow2 = row;
                                        button2 = (buttonMapping2 << 1) + ((cursor2 / 2 - cursorRow2) << 1) + 1;
                                        gridMode = (byte) 0;
                                        break;
                                    }
                                    cursor2 = col;
                                    cursorRow2 = row;
                                    break;
                                } else if (col < (startCol / 2) << 1) {
                                    col = (startCol / 2) << 1;
                                }
                                button2 = col;
                                buttonMapping2 = row;
                                break;
                            case -2:
                                // Down moves by 2 cells and undoes the move past the last cell.
                                // Both grids are bounded by bagBytes.length.
                                col += 2;
                                if (col > bagBytes.length - 1) {
                                    col -= 2;
                                }
                                // A view holds 3 rows, and the top row is capped at
                                // (bagBytes.length - 1) / 2 - 2. Example: 12 cells gives at most
                                // 3, showing rows 3..5. Only the active grid's window is refilled.
                                if (col / 2 - row > 2) {
                                    row++;
                                    if (row > ((bagBytes.length - 1) / 2) - 2) {
                                        row = ((bagBytes.length - 1) / 2) - 2;
                                    }
                                    if (gridMode == 0) {
                                        if (gameState == 23) {
                                            fillAlternateTable(row << 1);
                                        } else {
                                            fillEquipBytes(row << 1);
                                        }
                                    } else if (gameState == 23) {
                                        fillSideTableAlt(row << 1);
                                    } else {
                                        fillSideTable(row << 1);
                                    }
                                }
                                if (gridMode == 0) {
                                    button2 = col;
                                    buttonMapping2 = row;
                                    break;
                                }
                                cursor2 = col;
                                cursorRow2 = row;
                                break;
                            case -1:
                                col -= 2;
                                if (col < 0) {
                                    col += 2;
                                }
                                if (col / 2 < row) {
                                    row--;
                                    if (row < 0) {
                                        row = 0;
                                    }
                                    if (gridMode == 0) {
                                        if (gameState == 23) {
                                            fillAlternateTable(row << 1);
                                        } else {
                                            fillEquipBytes(row << 1);
                                        }
                                    } else if (gameState == 23) {
                                        fillSideTableAlt(row << 1);
                                    } else {
                                        fillSideTable(row << 1);
                                    }
                                }
                                if (gridMode == 0) {
                                    button2 = col;
                                    buttonMapping2 = row;
                                    break;
                                }
                                cursor2 = col;
                                cursorRow2 = row;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 24:
                    case 25:
                        if (game.lastKey == -7) {
                            gameState = nextState;
                        } else if (game.lastKey == -3) {
                            busy = 0;
                        } else if (game.lastKey == -4) {
                            busy = 1;
                        } else if (game.lastKey == -6) {
                            game.updateState();
                        }
                        break;
                    case 26:
                    case 27:
                    case 28:
                        // These popups close only on -6. They return to nextState.
                        if (game.lastKey == -6) {
                            gameState = nextState;
                        }
                        break;
                    case 32:
                        switch (game.lastKey) {
                            case -7:
                                game.startGame(false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 33:
                        if (game.lineFinished) {
                            // The dialogue shows two lines per page. cursorRow is the page's first
                            // line and level (0 or 1) is the line being typed. This is true once
                            // the last line is on screen.
                            if (game.cursorRow + game.level >= game.dialogLines.length - 1) {
                                switch (game.lastKey) {
                                    case -5:
                                    case 53:
                                        // In state 33, confirm on the last page goes to play
                                        // (state 6) unless loaded is set.
                                        if (!loaded) {
                                            gameState = 6;
                                            break;
                                        }
                                        showMessage(-1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (game.lastKey) {
                                case -5:
                                case 53:
                                    // The next page starts two lines on, typing from its first
                                    // character.
                                    game.lineFinished = false;
                                    game.cursorRow += 2;
                                    game.level = 0;
                                    game.animFrame2 = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 34:
                        if (game.lineFinished) {
                            if (game.cursorRow + game.level >= game.dialogLines.length - 1) {
                                switch (game.lastKey) {
                                    case -5:
                                    case 53:
                                        PlayerState sprite;
                                        // After the dialogue, sprite type 12 opens the two-grid
                                        // trade screen with both cursors and views reset. Other
                                        // types return to play.
                                        if ((sprite = findSpriteById(game.collidedId)).spriteType == 12) {
                                            boolean hasArm = false;
                                            gridMode = 0;
                                            buttonMapping2 = 0;
                                            button2 = 0;
                                            cursorRow2 = 0;
                                            cursor2 = 0;
                                            if (hasArm) {
                                                alternateTable = new byte[6];
                                                fillAlternateTable(0);
                                                fillSideTableAlt(0);
                                                armImage = arrowImageB;
                                                gameState = 23;
                                                currentTab = 23;
                                            } else {
                                                // A 6-byte window is 3 visible rows of 2 cells. The
                                                // Effect2 drops in from above the screen.
                                                equipBytes = new byte[6];
                                                fillEquipBytes(0);
                                                fillSideTable(0);
                                                armImage = armImageSource;
                                                gameState = 22;
                                                currentTab = 22;
                                            }
                                            game.itemSprite = new Effect2(bulletImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                            game.itemSprite.handleKey(-6);
                                            break;
                                        }
                                        gameState = 6;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (game.lastKey) {
                                case -5:
                                case 53:
                                    game.lineFinished = false;
                                    game.cursorRow += 2;
                                    game.level = 0;
                                    game.animFrame2 = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Cleared only inside this branch, so one key is handled per frame at most.
                game.hasCommand = false;
            }
            switch (gameState) {
                case 1:
                    // Splash state timeline. At frame 4 the looping MIDI player is built (loop
                    // count -1 repeats indefinitely), and any failure leaves music as it was. At
                    // frame 5 the menu image loads, and at frame 40 it moves to state 0.
                    if (frameCounter == 4) {
                        menuState = 0;
                        try {
                            game.music = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
                            game.music.realize();
                            game.music.setLoopCount(-1);
                            game.music.prefetch();
                        } catch (Exception unused) {
                        }
                    } else if (frameCounter == 5) {
                        menuBgImage = loadImage("/menu/cp.png");
                    } else if (frameCounter == 40) {
                        game.setGameState((byte) 0);
                    }
                    break;
                case 2:
                    startMusic();
                    break;
                case 5:
                    openWebsite();
                    break;
                case 6:
                    // Selection sprites depend on phase, player.kind and player.count. They are
                    // checked every frame while playing.
                    if (PlayerState.phase == 0) {
                        if (player.kind == 1 && player.count > 1) {
                            game.addSelectionSprites(2);
                        }
                        if (player.kind == 2 && player.count > 1) {
                            game.addSelectionSprites(3);
                        }
                        if (player.kind == 3 && player.count == 1) {
                            game.addSelectionSprites(4);
                        }
                    }
                    if (PlayerState.phase == 1) {
                        if (player.kind == 1 && player.count > 1) {
                            game.addSelectionSprites(5);
                        }
                        if (player.kind == 2 && player.count > 1) {
                            game.addSelectionSprites(6);
                        }
                        if (player.kind == 3 && player.count == 1) {
                            game.addSelectionSprites(7);
                        }
                    }
                    if (PlayerState.phase == 2) {
                        if ((player.kind == 1 || player.kind == 2) && player.count > 1) {
                            game.addSelectionSprites(1);
                        }
                        if (player.kind == 3) {
                            if (player.count == 1) {
                                game.addSelectionSprites(1);
                            }
                            if (player.count == 2) {
                                game.addSelectionSprites(1);
                            }
                        }
                    }
                    update();
                    break;
                case 31:
                    // Loading state. It resets the play counters on every frame, then loads one
                    // group of images per frame by frameCounter. Every step runs only if
                    // frameCounter is below 3 on entry. At 20 or more it goes straight to state 2.
                    killCount = 0;
                    game.scrollY = 0;
                    game.scrollX = 0;
                    game.mapCleared = false;
                    game.menuCursor = 0;
                    loaded = false;
                    if (frameCounter < 3) {
                        menuBgImage = null;
                        backgroundImages = new Image[1];
                        for (int i = 0; i < backgroundImages.length; i++) {
                            backgroundImages[i] = loadImage("/menu/m" + i + ".png");
                        }
                    } else if (frameCounter == 3) {
                        menuSingleImages = new Image[1];
                        menuSingleImages[0] = loadImage("/menu/menu0.png");
                    } else if (frameCounter == 4) {
                        // A fresh seven-slot array is made at frame 4. Frames 4 to 10 each load
                        // one border into it.
                        borderImages = new Image[7];
                        if (borderImages[0] == null) {
                            borderImages[0] = loadImage("/ui/k0.png");
                        }
                    } else if (frameCounter == 5) {
                        if (borderImages[1] == null) {
                            borderImages[1] = loadImage("/ui/k1.png");
                        }
                    } else if (frameCounter == 6) {
                        if (borderImages[2] == null) {
                            borderImages[2] = loadImage("/ui/k2.png");
                        }
                    } else if (frameCounter == 7) {
                        if (borderImages[3] == null) {
                            borderImages[3] = loadImage("/ui/k3.png");
                        }
                    } else if (frameCounter == 8) {
                        if (borderImages[4] == null) {
                            borderImages[4] = loadImage("/ui/k4.png");
                        }
                    } else if (frameCounter == 9) {
                        if (borderImages[5] == null) {
                            borderImages[5] = loadImage("/ui/k5.png");
                        }
                    } else if (frameCounter == 10) {
                        if (borderImages[6] == null) {
                            borderImages[6] = loadImage("/ui/k6.png");
                        }
                    } else if (frameCounter > 10 && frameCounter <= 13) {
                        // idle frames between loading steps
                    } else if (frameCounter == 14) {
                        game.showMenu = false;
                        for (int i = 0; i < game.pressedKeys.length; i++) {
                            game.pressedKeys[i] = 0;
                        }
                        try {
                            // The store is opened with create set to true, so it is made if
                            // absent. hasSave is true only when it holds at least one record. Any
                            // exception leaves hasSave unchanged.
                            RecordStore openRecordStore = RecordStore.openRecordStore("ROLE", true);
                            if (openRecordStore.getNumRecords() > 0) {
                                game.hasSave = true;
                            } else {
                                game.hasSave = false;
                            }
                            openRecordStore.closeRecordStore();
                        } catch (Exception unused) {
                        }
                    } else if (frameCounter == 15) {
                        horseImage = loadImage("/sence/horse.png");
                    } else if (frameCounter == 16) {
                        backImage = loadImage("/sence/back.png");
                    } else if (frameCounter == 17) {
                        backImage2 = loadImage("/sence/back2.png");
                    } else if (frameCounter == 18) {
                        fireImage = loadImage("/sence/fire.png");
                        borderImage = loadImage("/sence/child.png");
                        flashImage = loadImage("/sence/man.png");
                    } else if (frameCounter == 19) {
                        curtainImage = loadImage("/sence/now.png");
                    } else if (frameCounter >= 20) {
                        // Loading ends on the first frame at 20 or above and moves to state 2.
                        loadIcon = null;
                        loadIcon2 = null;
                        gameState = 2;
                    }
                    break;
                case 33:
                case 34:
                    // Typing reveals one character per frame. After the first line it starts the
                    // second.
                    if (game.animFrame2 <= game.dialogLines[game.cursorRow + game.level].length() - 1) {
                        game.animFrame2++;
                        break;
                    }
                    game.level++;
                    // A page stops at two lines, or earlier at the last line. Example: 3 lines
                    // with cursorRow 2 gives index 3 for level 1, which is past the end, so level
                    // returns to 0 and the page is finished.
                    if (game.level > 1 || game.cursorRow + game.level > game.dialogLines.length - 1) {
                        game.level--;
                        game.lineFinished = true;
                        break;
                    }
                    game.animFrame2 = 0;
                    break;
                default:
                    break;
            }
            switch (gameState) {
                case 6:
                    // Finished effects are dropped so they are no longer drawn or updated. Closing
                    // the item screen also clears currentTab.
                    if (game.menu != null && game.menu.finished) {
                        game.menu = null;
                    }
                    if (game.itemSprite != null && game.itemSprite.finished) {
                        game.itemSprite = null;
                        currentTab = 0;
                    }
                    break;
                case 15:
                    if (game.bulletSprite != null && game.bulletSprite.finished) {
                        game.bulletSprite = null;
                    }
                    if (game.bonusEffect != null && game.bonusEffect.finished) {
                        game.bonusEffect = null;
                    }
                    if (game.effectSprite != null && game.effectSprite.finished) {
                        game.effectSprite = null;
                    }
                    break;
                default:
                    break;
            }
            repaint();
            // wait until the frame has been painted, then keep the frame delay
            while (framePainted == 0) {
                Thread.yield();
            }
            // Reset so the next frame waits for a new paint signal. The loop below then pads the
            // frame. Example: with frameDelay 80, there are at most about 12 frames per second.
            framePainted = 0;
            while (System.currentTimeMillis() - currentTimeMillis < frameDelay) {
                Thread.yield();
            }
        }
    }
}
