import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener  {

    static boolean paused = false;
    private static boolean loaded = false;
    private int scrollX;
    private int scrollY;
    private String[] dialogLines = null;
    private static String[] labels = null;
    private static String[] hintNames;
    private static String[] labelNames;
    private static String[] buyLabels;
    private static String[][] baseStats;
    private static byte[] itemFlags;
    private static int[][] levelData;
    private static int[][] cardTable;
    private static byte currentTab;
    private static byte nextState;
    static byte gameState;
    static final Font font;
    public static int screenWidth;
    public static int screenHeight;
    private static Image[] bulletImages;
    private static Image[] borderImages;
    private Image backdrop;
    private static PlayerState player;
    private static int actorCount;
    private static PlayerState[] obj;
    private int tileWidth;
    private int tileHeight;
    boolean extrasVisible = false;
    private int[] barOffsetY = new int[4];
    public int level;
    private static byte[][] EXP_TABLE;
    private static byte[] levelBytes;
    /**
     * Four equip slots, indexed by levelData column 0. 0 means empty.
     */
    private static byte[] equipped;
    private static byte[] alternateTable;
    /**
     * Equipment inventory of 1-based levelData ids; 0 is a free slot.
     */
    private static byte[] inventoryA;
    private static byte[] equipBytes;
    /**
     * Card bag of 1-based cardTable ids; 0 is a free slot.
     */
    private static byte[] bagBytes;
    private static byte[] fontData;
    private static int cursorCol;
    private static int cursorIndex;
    private static int cursorBase;
    private static int itemPage;
    private static int cursorColPos;
    private static int busy;
    private static int cursorPosA;
    private static int animFrame;
    private static int fontHeight;
    private static int shopPage;
    private int bossVisible;

    private void updateState() {
        switch (gameState) {
            // Equip the selected item, or move an equipped one back to the inventory.
            case 18:
                if (busy == 0) {
                    boolean depositOk;
                    // Columns 0-3 are the equipped slots. Any higher column is a row of the
                    // visible inventory page.
                    if (cursorCol < 4) {
                        int slot = cursorCol;
                        boolean stored = false;
                        // Unequipping needs a free inventory slot. With none, the item stays
                        // equipped and message 2 is shown.
                        for (int i = 0; i < inventoryA.length; i++) {
                            if (inventoryA[i] == 0) {
                                inventoryA[i] = equipped[slot];
                                stored = true;
                                break;
                            }
                        }
                        if (stored) {
                            applyEquipDelta(equipped[slot] - 1, -1);
                            equipped[slot] = 0;
                            loadPendingEquip(cursorBase);
                            depositOk = true;
                        } else {
                            depositOk = false;
                        }
                    } else {
                        // Item ids are 1-based and 0 means empty. Row id - 1 of levelData gives
                        // the target slot in column 0 and the required level in column 6, so the
                        // selected page entry must be non-zero.
                        int idx = cursorIndex - cursorBase;
                        int pos = levelData[alternateTable[idx] - 1][0];
                        if (player.level >= levelData[alternateTable[idx] - 1][6]) {
                            if (equipped[pos] == 0) {
                                equipped[pos] = alternateTable[idx];
                                inventoryA[cursorIndex] = 0;
                                applyEquipDelta(equipped[pos] - 1, 1);
                            } else {
                                // The old item's bonuses come off before the new item's go on, so
                                // stats never count both.
                                byte temp = equipped[pos];
                                applyEquipDelta(equipped[pos] - 1, -1);
                                equipped[pos] = alternateTable[idx];
                                inventoryA[cursorIndex] = temp;
                                applyEquipDelta(equipped[pos] - 1, 1);
                            }
                            loadPendingEquip(cursorBase);
                            depositOk = true;
                        } else {
                            depositOk = false;
                        }
                    }

                    // The break skips the return to state 17.
                    if (!depositOk) {
                        showMessage(2);
                        break;
                    }

                    gameState = 17;
                    return;
                }

                gameState = 17;
                return;
            // Use the selected card.
            case 20:
                if (busy == 0) {
                    // Card pages hold 3 entries, so page itemPage starts at bag index itemPage *
                    // 3.
                    int idx = equipBytes[cursorColPos - itemPage * 3] - 1;
                    switch (cardTable[idx][0]) {
                        // Type 0 heals by column 1, capped at maxHp.
                        case 0: {
                            int v = cardTable[idx][1];
                            player.hp += v;
                            if (player.hp > player.maxHp) {
                                player.hp = player.maxHp;
                            }
                            break;
                        }
                        case 3: {
                            // Type 3 acts only when level > 0. It tests the tile two away up,
                            // down, left, then right, and places the sprite one tile toward the
                            // first blocked one.
                            int offsetX = player.x / tileWidth;
                            int offsetY = player.y / tileHeight;
                            if (level > 0) {
                                if (isBlocked(offsetX, offsetY - 2)) {
                                    spawnSprite(0x11, 1, offsetX, offsetY - 1);
                                    bossVisible = level + 1;
                                } else if (isBlocked(offsetX, offsetY + 2)) {
                                    spawnSprite(0x11, 1, offsetX, offsetY + 1);
                                    bossVisible = level + 1;
                                } else if (isBlocked(offsetX - 2, offsetY)) {
                                    spawnSprite(0x11, 1, offsetX - 1, offsetY);
                                    bossVisible = level + 1;
                                } else if (isBlocked(offsetX + 2, offsetY)) {
                                    spawnSprite(0x11, 1, offsetX + 1, offsetY);
                                    bossVisible = level + 1;
                                }
                            }
                            break;
                        }
                    }
                    // The card is consumed even when type 3 found no blocked tile or the type has
                    // no case.
                    bagBytes[cursorColPos] = 0;
                    loadPendingStorage(itemPage);
                }
                gameState = 19;
                return;
            // Sell the selected entry for half its price.
            case 24:
                if (busy == 0) {
                    if (currentTab == 22) {
                        // Resale is half the column 5 price, rounded down: a price of 75 returns
                        // 37. Tab 22 sells cards from the bag, tab 23 equipment from the
                        // inventory.
                        player.gold += cardTable[bagBytes[cursorPosA] - 1][5] / 2;
                        bagBytes[cursorPosA] = 0;
                        loadPendingStorage(animFrame << 1);
                    } else if (currentTab == 23) {
                        player.gold += levelData[inventoryA[cursorPosA] - 1][5] / 2;
                        inventoryA[cursorPosA] = 0;
                        loadPendingEquip(animFrame << 1);
                    }
                }
                gameState = nextState;
                return;
            // Buy the selected shop entry into the first free slot.
            case 25:
                if (busy == 0) {
                    int msg = 0;
                    boolean cost_OK = false;
                    if (currentTab == 22) {
                        for (int i = 0; i < bagBytes.length; i++) {
                            if (bagBytes[i] == 0) {
                                // The shop list holds 1-based ids, the same form the bag and
                                // inventory store.
                                if (player.gold >= cardTable[fontData[fontHeight - (shopPage << 1)] - 1][5]) {
                                    bagBytes[i] = fontData[fontHeight - (shopPage << 1)];
                                    player.gold -= cardTable[fontData[fontHeight - (shopPage << 1)] - 1][5];
                                } else {
                                    msg = 1;
                                }
                                // cost_OK only means a free slot was found. An unaffordable price
                                // is reported through msg 1 instead.
                                cost_OK = true;
                                break;
                            }
                        }

                        if (cost_OK) {
                            loadPendingStorage(animFrame << 1);
                        } else {
                            msg = 2;
                        }
                    } else if (currentTab == 23) {
                        for (int i = 0; i < inventoryA.length; i++) {
                            if (inventoryA[i] == 0) {
                                if (player.gold >= levelData[fontData[fontHeight - (shopPage << 1)] - 1][5]) {
                                    inventoryA[i] = fontData[fontHeight - (shopPage << 1)];
                                    player.gold -= levelData[fontData[fontHeight - (shopPage << 1)] - 1][5];
                                } else {
                                    msg = 1;
                                }
                                cost_OK = true;
                                break;
                            }
                        }

                        if (cost_OK) {
                            loadPendingEquip(animFrame << 1);
                        } else {
                            msg = 2;
                        }
                    }

                    // Both the unaffordable case (message 1) and the no-free-slot case (message 3)
                    // leave gameState unchanged.
                    if (msg == 1) {
                        showMessage(1);
                        break;
                    }

                    if (msg == 2) {
                        showMessage(3);
                        break;
                    }

                    gameState = nextState;
                    return;
                }

                gameState = nextState;
                break;
        }
    }

    /**
     * Adds (sign 1) or removes (sign -1) an equipment row's bonuses. Types 0, 2 and 3 change maxHp
     * and defense from columns 1 and 3, type 1 changes attack from column 2, and other types
     * change nothing. Removal must use the row that was added, and hp is not lowered when maxHp
     * drops.
     */
    private static void applyEquipDelta(int equipIndex, int sign) {
        switch (levelData[equipIndex][0]) {
            case 0:
            case 2:
            case 3:
                player.maxHp += sign * levelData[equipIndex][1];
                player.defense += sign * levelData[equipIndex][3];
                return;
            case 1:
                player.attack += sign * levelData[equipIndex][2];
                break;
        }
    }

    /**
     * Adds the effect for options 1-7 at obj[0]; options 8-10 pass the range check but add
     * nothing. player.dir must be 1-4 and picks the column of each table, whose rows feed the x
     * offset, the y offset and the next two constructor arguments.
     */
    private void addSelectionSprites(int option) {
        int bossIndex = 0;
        if (option > 0 && option <= 10) {
            int defSpd = player.attack;
            int[][] coord0 = new int[][]{{6, 6, -4, 8}, {-2, 15, 10, 10}, {0, 0, -15, 15}, {-15, 15, 0, 0}};
            if (option == 1) {
                addEntry(new Effect(0, player.res, 1, obj[bossIndex].x + coord0[0][player.dir - 1], obj[bossIndex].y + coord0[1][player.dir - 1], coord0[2][player.dir - 1], coord0[3][player.dir - 1], 4, defSpd, (byte) 1, (byte) 1, player.dir));
            }
            int[][] coord1 = new int[][]{{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
            if (option == 2) {
                addEntry(new Effect(1, player.tileset[0], 1, obj[bossIndex].x + coord1[0][player.dir - 1], obj[bossIndex].y + coord1[1][player.dir - 1], coord1[2][player.dir - 1], coord1[3][player.dir - 1], 1, defSpd, (byte) 1, (byte) 1, player.dir));
            }
            int[][] coord2 = new int[][]{{-2, -2, -17, 21}, {-10, 31, 5, 5}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
            if (option == 3) {
                addEntry(new Effect(2, player.tileset[0b1], 1, obj[bossIndex].x + coord2[0][player.dir - 1], obj[bossIndex].y + coord2[1][player.dir - 1], coord2[2][player.dir - 1], coord2[3][player.dir - 1], 1, defSpd, (byte) 1, (byte) 1, player.dir));
            }
            int[][] coord3 = new int[][]{{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -5, 5}, {-5, 5, 0, 0}};
            if (option == 4) {
                addEntry(new Effect(3, player.tileset[0], 1, obj[bossIndex].x + coord3[0][player.dir - 1], obj[bossIndex].y + coord3[1][player.dir - 1], coord3[2][player.dir - 1], coord3[3][player.dir - 1], 2, defSpd, (byte) 1, (byte) 1, player.dir));
            }
            int[][] coord4 = new int[][]{{4, 4, -13, 8}, {-15, 18, 15, 15}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
            if (option == 5) {
                addEntry(new Effect(4, player.tileset[0b10], 1, obj[bossIndex].x + coord4[0][player.dir - 1], obj[bossIndex].y + coord4[1][player.dir - 1], coord4[2][player.dir - 1], coord4[3][player.dir - 1], 1, defSpd, (byte) 1, (byte) 1, player.dir));
            }
            // Option 6 shares option 5's offsets and image but uses effect kind 5.
            if (option == 6) {
                addEntry(new Effect(5, player.tileset[0b10], 1, obj[bossIndex].x + coord4[0][player.dir - 1], obj[bossIndex].y + coord4[1][player.dir - 1], coord4[2][player.dir - 1], coord4[3][player.dir - 1], 1, defSpd, (byte) 1, (byte) 1, player.dir));
            }
            // Option 7 reuses kind 2 with option 3's offsets, but with ±5 in the last two rows and
            // 2 in place of 1.
            int[][] coord5 = new int[][]{{-2, -2, -17, 21}, {-10, 31, 5, 5}, {0, 0, -5, 5}, {-5, 5, 0, 0}};
            if (option == 7) {
                addEntry(new Effect(2, player.tileset[0b1], 1, obj[bossIndex].x + coord5[0][player.dir - 1], obj[bossIndex].y + coord5[1][player.dir - 1], coord5[2][player.dir - 1], coord5[3][player.dir - 1], 2, defSpd, (byte) 1, (byte) 1, player.dir));
            }
        }
    }


    // Copies the visible window of the inventory, starting at index, into the page buffer.
    private static void loadPendingEquip(int index) {
        // Requires index + alternateTable.length <= inventoryA.length.
        for (int i = 0; i < alternateTable.length; i++) {
            alternateTable[i] = inventoryA[index + i];
        }
    }

    // Copies the visible window of the card bag, starting at index, into the page buffer.
    private static void loadPendingStorage(int index) {
        // Requires index + equipBytes.length <= bagBytes.length.
        for (int i = 0; i < equipBytes.length; i++) {
            equipBytes[i] = bagBytes[index + i];
        }
    }

    /**
     * Fills the shop list from levelBytes starting at index. Each value is stored plus 1 so that 0
     * marks the entries past the end.
     */
    private static void fillScratchFromLevel(int index) {
        for (int i = 0; i < fontData.length; i++) {
            if (i + index < levelBytes.length) {
                fontData[i] = (byte) (levelBytes[i + index] + 1);
            } else {
                fontData[i] = 0;
            }
        }
    }

    private static void fillScratchFromTable(int index) {
        int k0 = 0;
        // Levels 6 and up use row 1 of EXP_TABLE.
        if (player.level > 5) {
            k0 = 1;
        }
        for (int i = 0; i < fontData.length; i++) {
            if (i + index < EXP_TABLE[k0].length) {
                fontData[i] = (byte) (EXP_TABLE[k0][i + index] + 1);
            } else {
                // Off the edge - no data here.
                fontData[i] = 0;
            }
        }
    }


    /**
     * Returns false when the bag has no free slot.
     */
    private static boolean tryAddToHand(byte value) {
        for (int i = 0; i < bagBytes.length; i++) {
            if (bagBytes[i] == 0) {
                bagBytes[i] = value;
                return true;
            }
        }

        return false;
    }

    /**
     * With no free slot the value is dropped silently.
     */
    private static void addToStorage(byte value) {
        for (int i = 0; i < inventoryA.length; i++) {
            if (inventoryA[i] == 0) {
                inventoryA[i] = value;
                return;
            }
        }
    }

    /**
     * Exp needed to leave level count is count * 40, e.g. 120 at level 3. Above 100 it returns the
     * current exp, so the check in tryAdvanceLevel always passes there.
     */
    private static int costForLevel(int count) {
        if (count <= 100) {
            return count * 0x28;
        }

        return player.exp;
    }

    private boolean tryAdvanceLevel(int level) {
        player.nextLevelExp = costForLevel(player.level);
        if (player.exp < player.nextLevelExp) {
            return false;
        }

        player.level++;
        // Equipment bonuses come off before growth and clamping, so the 900/300/300 caps bound
        // base stats only. Re-adding them afterwards can push totals past the caps.
        byte[] savedEquipment = new byte[4];
        for (int i = 0; i < 4; i++) {
            savedEquipment[i] = equipped[i];
            if (equipped[i] > 0) {
                applyEquipDelta(equipped[i] - 1, -1);
            }
        }

        // Growth depends on the argument, not on player.level.
        if (level <= 100) {
            player.maxHp += 0x32;
            player.attack += 0xa;
            player.defense += 0x5;
            if (player.maxHp > 900) {
                player.maxHp = 900;
            }
            if (player.attack > 300) {
                player.attack = 300;
            }
            if (player.defense > 300) {
                player.defense = 300;
            }
            // hp is raised to the base maximum only, because equipment maxHp bonuses are re-added
            // after this refill.
            if (player.hp < player.maxHp) {
                player.hp = player.maxHp;
            }
        }

        for (int i = 0; i < 4; i++) {
            if (savedEquipment[i] > 0) {
                applyEquipDelta(savedEquipment[i] - 1, 1);
            }
        }

        // Going from level 3 to 4 sets prevLevelExp to costForLevel(3) = 120, the value
        // nextLevelExp held before the level-up.
        player.prevLevelExp = costForLevel(player.level - 1);
        return true;
    }

    /**
     * The panel's left edge is 88 minus half the bar image width minus barOffsetY[0], and its
     * width is 22 + 2 * barOffsetY[0]. The clip is left changed, so callers must reset it.
     */
    public final void drawPanel(Graphics graphics, int heightOffset, int tileXStart, int widthTiles, int heightTiles) {
        // One opening step per call. Offset 0 grows by 12 up to 78 (72, then 84 clamped to 78),
        // and only then does offset 2 grow by 12 up to 20. From zero, extrasVisible turns on
        // during the ninth call.
        if (barOffsetY[0] != 0x4e) {
            barOffsetY[0] += 0xc;
            barOffsetY[1] += 0x18;
        }
        if (barOffsetY[0] == 0x4e) {
            barOffsetY[0b10] += 0xc;
        }
        if (barOffsetY[0] > 0x4e) {
            barOffsetY[0] = 0x4e;
        }
        if (barOffsetY[0b10] > 0x14) {
            barOffsetY[0b10] = 0x14;
        }
        if (barOffsetY[0b10] == 0x14) {
            extrasVisible = true;
        }
        // The clip limits this full-screen fill to the current opening size.
        graphics.setClip((0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0] + 5, (0x1e - barOffsetY[0b10]) - 5, (0x16 + (barOffsetY[0] * 2)) - 5 - 5, (barOffsetY[0b10] * 2) + 5 + 5);
        graphics.setColor(0xf1db9f);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip((0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0], 21 - barOffsetY[0b10], 22 + (barOffsetY[0] * 2), 9);

        for (int i = 0; i < 0x8; i++) {
            graphics.drawImage(bulletImages[1], 0 + (i * 0x16), 21 - barOffsetY[0b10], 20);
        }
        graphics.setClip((0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0], (0x1e + barOffsetY[0b10]), (0x16 + (barOffsetY[0] * 2)), 9);

        for (int i = 0; i < 0x8; i++) {
            graphics.drawImage(bulletImages[1], 0 + (i * 0x16), 21 + barOffsetY[0b10], 20);
        }
        graphics.setClip((0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0], (0x1e - barOffsetY[0b10]), 11, barOffsetY[0b10] * 2);
        for (int i = 0; i < 0xc; i++) {
            graphics.drawImage(bulletImages[2], (0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0], 0 + (i * 0x12), 20);
        }
        graphics.setClip(((0x58 - (bulletImages[1].getWidth()) / 2) + 22) - 11 + barOffsetY[0], (0x1e - barOffsetY[0b10]), 22 - 11, barOffsetY[0b10] * 2);
        for (int i = 0; i < 0xc; i++) {
            graphics.drawImage(bulletImages[2], (0x58 - (bulletImages[1].getWidth()) / 2) + barOffsetY[0], 0 + (i * 0x12), 20);
        }
        if (extrasVisible) {
            // Corner pieces appear only once the panel is fully open.
            graphics.setClip((0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0], (0x1e - barOffsetY[0b10]) - 9, 24, 24);
            graphics.drawImage(bulletImages[0], (0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0], (0x1e - barOffsetY[0b10]) - 9, 20);
            graphics.setClip((0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0], (0x1e + barOffsetY[0b10]) - 15, 24, 24);
            graphics.drawImage(bulletImages[0], (0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0], ((0x1e + barOffsetY[0b10]) - 15) - (bulletImages[0].getWidth()) / 2, 20);
            graphics.setClip(((((0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0]) + (0x16)) + (barOffsetY[0] * 2)) - 24, (0x1e + barOffsetY[0b10]) - 15, 24, 24);
            graphics.drawImage(bulletImages[0], (((((0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0]) + (0x16)) + (barOffsetY[0] * 2)) - 24) - (bulletImages[0].getWidth()) / 2, ((0x1e + barOffsetY[0b10]) - 15) - (bulletImages[0].getWidth()) / 2, 20);
            graphics.setClip(((((0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0]) + (0x16)) + (barOffsetY[0] * 2)) - 24, (0x1e - barOffsetY[0b10]) - 9, 24, 24);
            graphics.drawImage(bulletImages[0], (((((0x58 - (bulletImages[1].getWidth()) / 2) - barOffsetY[0]) + (0x16)) + (barOffsetY[0] * 2)) - 24) - (bulletImages[0].getWidth()) / 2, (0x1e - barOffsetY[0b10]) - 9, 20);
        }
    }

    // Render a framed panel at the given position; its height is fixed at 50 pixels.
    private void drawFrame(Graphics g, int y, int x, int width, int height) {
        // y is used as the horizontal coordinate and x as the vertical one, and height is never
        // read. Width is clamped to 32..screenWidth.
        int panelWidth = width;
        int panelHeight = 50;
        if (panelWidth < 32) {
            panelWidth = 32;
        } else if (panelWidth > screenWidth) {
            panelWidth = screenWidth;
        }

        if (50 > screenHeight) {
            panelHeight = screenHeight;
        }

        // Paint the frame from 16-pixel tiles: edges first, then corners.
        // Tile count is derived from the clamped width and height.

        // Top and bottom edges repeat across the width.
        for (int i = 0; i < panelWidth / 16; i++) {
            // Width 100 gives 6 tiles (96 px), and the right edge at 84 overlaps the last tile.
            g.drawImage(borderImages[1], y + 0 + (i * 16), x, 20);
            if (panelHeight == 16) {
                drawTopEdge(g, borderImages[1], y + 0 + (i * 16), x + 8, 20);
            } else {
                drawTopEdge(g, borderImages[1], y + 0 + (i * 16), x + panelHeight - (16), 20);
            }
        }

        // Side segments repeat down the height.
        for (int i = 0; i < panelHeight / 16; i++) {
            // The height of 50 gives 3 rows covering 48 px.
            g.drawImage(borderImages[2], y + 0, x + (i << 0x4), 20);
            drawBottomEdge(g, borderImages[2], y + (panelWidth - (16)) + 0, x + (i << 0x4), 20);
        }

        // Corners are drawn last so they sit on top of the repeated edges.
        g.drawImage(borderImages[0], y + 0, x + 0, 20);
        drawBottomEdge(g, borderImages[0], y + (panelWidth - (16)) + 0, x + 0, 20);

        if (panelHeight == 16) {
            drawTopEdge(g, borderImages[0], y + 0, x + 8, 20);
            drawRightEdge(g, borderImages[0], y + (panelWidth - (16)) + 0, x + 8, 20);
        } else {
            drawTopEdge(g, borderImages[0], y + 0, x + panelHeight - (16), 20);
            drawRightEdge(g, borderImages[0], y + (panelWidth - (16)) + 0, x + panelHeight - (16), 20);
        }
    }

    /**
     * Returns null on any failure, so callers must check before drawing.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // Draws the image flipped upside down (transform 1); the anchor argument is ignored.
    private static void drawTopEdge(Graphics g, Image src, int x, int y, int anchor) {
        g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), 1, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the image mirrored left to right (transform 2); the anchor argument is ignored.
    private static void drawBottomEdge(Graphics g, Image src, int x, int y, int anchor) {
        g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), 2, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the image rotated by 180 degrees (transform 3); the anchor argument is ignored.
    private static void drawRightEdge(Graphics g, Image src, int x, int y, int anchor) {
        g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), 3, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Order matters: black shadow copies 2-4 px down-right, then a 1-px outline in four
     * directions, then the fill on top. Leaves the fill colour set.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 2, y + 2, anchor);
        g.drawString(text, x + 3, y + 3, anchor);
        g.drawString(text, x + 4, y + 4, anchor);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    // Word-wrap text to the requested width.
    // Scans glyph widths and starts a new line when the width is reached or at a newline.
    private static String[] wrapText(String text, int maxWidth) {
        // Empty text yields one empty line, and a trailing newline yields an empty last line.
        int lineStart = 0;
        int width = 0;
        Vector lines = new Vector();

        // Append one trailing marker so the last line is emitted through the loop.
        String flushed = text + '\n';
        for (int i = 0; i < flushed.length(); i++) {
            width += font.charWidth(flushed.charAt(i));
            // The overflowing glyph starts the next line, but width resets to 0 without it, so
            // that line can exceed maxWidth by one glyph.
            if (width >= maxWidth || flushed.charAt(i) == '\n') {
                lines.addElement(new String(flushed.substring(lineStart, i)));
                lineStart = i;
                if (flushed.charAt(i) == '\n') {
                    lineStart++;
                }
                width = 0;
            }
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }
}
