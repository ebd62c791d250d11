import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Canvas that is also the Runnable and the CommandListener for the game.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static boolean statusFlag = false;
    private static boolean lastChapterDone = false;
    /**
     * Latch for the all-dead check in workflowStep: once true, reaching zero no longer sets
     * killCount or advances cursor.
     */
    private boolean move = false;
    private int cursor = 0;
    /**
     * Pending level event, handled at the start of the next workflowStep. A value of 1 is acted on
     * only when firstEventEnabled is set; 2 and 3 always are. Each handled value is reset to 0, so
     * one event is handled per frame.
     */
    private static int killCount = 0;
    private static boolean firstEventEnabled = false;
    static boolean modeFlag = false;
    private static String noRecordText = "Kh\u00f4ng c\u00f3 h\u1ed3 s\u01a1";
    private static byte[] byteBuffer;
    private static int[][] primaryTable;
    private static int[][] secondaryTable;
    static boolean actionHeld;
    static boolean movingUp;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean downHeld2;
    public static int screenWidth;
    private Image canvasImage;
    private static PlayerState player;
    private static int spriteCount;
    private static int elapsed;
    private static PlayerState[] sprites;
    private static Effect[] effects;
    private int tileWidth, tileHeight;
    private boolean blocked, pushed;
    private static int frameCounter;
    private static int shootC;
    boolean chargingWindow = false;
    /**
     * Recomputed every frame as mapCapacity minus the number of dead sprites seen so far in the
     * loop.
     */
    private static int second;
    private static int mapCapacity;
    public int chapterIndex;

    // Per-frame update: level state, player input, enemy movement and attacks, then the effects.
    private void workflowStep() {
        // These checks see the killCount set by the sprite loop of the previous frame, so the
        // state change lags the last kill by one frame.
        if (firstEventEnabled && killCount == 1) {
            setGameState((byte) 33);
            killCount = 0;
        }
        if (killCount == 2) {
            setGameState((byte) 33);
            killCount = 0;
            // Only chapter 8 marks the last chapter as done when the all-dead event is handled.
            if (chapterIndex == 8) {
                lastChapterDone = true;
            }
        }
        if (killCount == 3) {
            setGameState((byte) 33);
            killCount = 0;
        }
        // Only one direction is handled per frame, in the order up, down, left, downHeld2.
        // player.act() runs only when no direction is held.
        if (movingUp) {
            if (actionHeld) {
                if (PlayerState.form == 2 && player.anim == 3) {
                    walkPath(1, 2);
                } else {
                    walkPath(2, 1);
                    addEntry(new Effect(-1, player.effectType, 3, sprites[0].posX + 4, sprites[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPath(2, 1);
        } else if (downHeld) {
            if (actionHeld) {
                if (PlayerState.form == 2 && player.anim == 3) {
                    walkPath(2, 2);
                    addEntry(new Effect(-1, player.effectType, 3, sprites[0].posX + 4, sprites[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPath(1, 1);
                    addEntry(new Effect(-1, player.effectType, 3, sprites[0].posX + 3, sprites[0].posY - 4, 0, 0, 1, 0, (byte) 1, (byte) 0));
                }
            }
            walkPath(1, 1);
        } else if (leftHeld) {
            if (actionHeld) {
                if (PlayerState.form == 2 && player.anim == 3) {
                    walkPath(3, 2);
                    addEntry(new Effect(-1, player.effectType, 3, sprites[0].posX - 6, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPath(4, 1);
                    addEntry(new Effect(-1, player.effectType, 3, sprites[0].posX + 13, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPath(4, 1);
        } else if (downHeld2) {
            if (actionHeld) {
                if (PlayerState.form == 2 && player.anim == 3) {
                    walkPath(4, 2);
                    addEntry(new Effect(-1, player.effectType, 3, sprites[0].posX + 13, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPath(3, 1);
                    addEntry(new Effect(-1, player.effectType, 3, sprites[0].posX - 6, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPath(3, 1);
        } else {
            player.act();
        }
        // Example: mapCapacity 5 with the fifth dead sprite at index 7 makes second reach 0 on
        // that iteration, which raises killCount to 2. With mapCapacity 0, the check passes on the
        // first sprite whether or not any are dead.
        second = mapCapacity;
        for (int i = 0; i < spriteCount; i++) {
            // Kills count only in chapters 0-4, 7 and 8. Only the first group also advances
            // cursor. Other chapters never raise the all-dead event here.
            if (chapterIndex < 5 || chapterIndex == 7) {
                if (sprites[i].dead) {
                    second--;
                }
                if (second == 0 && !move) {
                    killCount = 2;
                    move = true;
                    cursor++;
                }
            }
            if (chapterIndex == 8) {
                if (sprites[i].dead) {
                    second--;
                }
                if (second == 0 && !move) {
                    killCount = 2;
                    move = true;
                }
            }
            // Only living sprites for which isOnScreen is true interact with effects or move.
            if (!sprites[i].dead && isOnScreen(sprites[i])) {
                if (sprites[i].kind > 0) {
                    for (int j = 0; j < elapsed; j++) {
                        if (effects[j] != null) {
                            // Form-to-kind matching: form 0 hits kinds 2 and 3, form 1 kinds 1 and
                            // 5, form 2 kinds 4 and 6. Kinds 7-10 are hit by every form except 2.
                            // Every other positive kind gets onSpriteMiss.
                            if (PlayerState.form == 0 && (sprites[i].kind == 2 || sprites[i].kind == 3)
                                    || PlayerState.form == 1 && (sprites[i].kind == 1 || sprites[i].kind == 5)
                                    || PlayerState.form == 2 && (sprites[i].kind == 4 || sprites[i].kind == 6)
                                    || PlayerState.form != 2 && (sprites[i].kind == 7 || sprites[i].kind == 8 || sprites[i].kind == 9 || sprites[i].kind == 10)) {
                                effects[j].onSpriteHit(sprites[i]);
                            } else {
                                effects[j].onSpriteMiss(sprites[i]);
                            }
                        }
                    }
                }
                if (sprites[i].kind == 0) {
                    for (int j = 0; j < elapsed; j++) {
                        if (effects[j] != null) {
                            effects[j].onSpriteIdle(sprites[i]);
                        }
                    }
                }
                // Kinds 1-10 and 17 are updated only on even frames, so these enemies react at
                // half rate.
                if (sprites[i].kind != 0 && (sprites[i].kind < 11 || sprites[i].kind == 17) && frameCounter % 2 == 0) {
                    PlayerState sprite = sprites[i];
                    if (!sprite.dead) {
                        // Distances are in whole tiles through integer division. tileWidth and
                        // tileHeight must be nonzero or this throws ArithmeticException.
                        int colDistance = Math.abs(sprite.posX - player.posX) / tileWidth;
                        int rowDistance = Math.abs(sprite.posY - player.posY) / tileHeight;
                        // 20-frame cycle: frames 0-9 prefer lining up horizontally, frames 10-19
                        // vertically. The other axis is used only when the sprite already shares a
                        // column or row with the player.
                        if (frameCounter % 20 < 10) {
                            if (colDistance <= 3 && colDistance >= 0) {
                                if (sprite.posX > player.posX) {
                                    // The sprite is right of the player, so it faces left (3).
                                    // Directions are 1 up, 2 down, 3 left, 4 right.
                                    sprite.setDirection(3);
                                    // Shoots only within one tile and on frames divisible by 8.
                                    // Together with the even-frame gate, this gives at most one
                                    // shot per 8 frames.
                                    if (colDistance <= 1 && colDistance >= 0 && frameCounter % 8 == 0) {
                                        // Rows are indexed by direction - 1: x offset, y offset, x
                                        // step and y step. Example: direction 3 spawns at posX -
                                        // 18, posY + 10 and moves by (-1, 0). A direction outside
                                        // 1-4 would throw ArrayIndexOutOfBoundsException.
                                        int[][] shoot = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                                        addEntry(new Effect(10, player.frames[0], 1, sprite.posX + shoot[0][sprite.direction - 1], sprite.posY + shoot[1][sprite.direction - 1],
                                                shoot[2][sprite.direction - 1], shoot[3][sprite.direction - 1], 1, sprite.layer, (byte) 1, (byte) 1, sprite.direction));
                                    }
                                } else if (sprite.posX < player.posX) {
                                    sprite.setDirection(4);
                                    if (colDistance <= 1 && colDistance >= 0 && frameCounter % 8 == 0) {
                                        int[][] shoot = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                                        addEntry(new Effect(10, player.frames[0], 1, sprite.posX + shoot[0][sprite.direction - 1], sprite.posY + shoot[1][sprite.direction - 1],
                                                shoot[2][sprite.direction - 1], shoot[3][sprite.direction - 1], 1, sprite.layer, (byte) 1, (byte) 1, sprite.direction));
                                    }
                                }
                            } else if (colDistance == 0 && rowDistance <= 3 && rowDistance >= 0) {
                                if (sprite.posY > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY < player.posY) {
                                    sprite.setDirection(2);
                                }
                            }
                        } else if (rowDistance <= 3 && rowDistance >= 0) {
                            if (sprite.posY > player.posY) {
                                sprite.setDirection(1);
                                if (rowDistance <= 1 && rowDistance >= 0 && frameCounter % 8 == 0) {
                                    int[][] shoot = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                                    addEntry(new Effect(10, player.frames[0], 1, sprite.posX + shoot[0][sprite.direction - 1], sprite.posY + shoot[1][sprite.direction - 1],
                                            shoot[2][sprite.direction - 1], shoot[3][sprite.direction - 1], 1, sprite.layer, (byte) 1, (byte) 1, sprite.direction));
                                }
                            } else if (sprite.posY < player.posY) {
                                sprite.setDirection(2);
                                if (rowDistance <= 1 && rowDistance >= 0 && frameCounter % 8 == 0) {
                                    int[][] shoot = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                                    addEntry(new Effect(10, player.frames[0], 1, sprite.posX + shoot[0][sprite.direction - 1], sprite.posY + shoot[1][sprite.direction - 1],
                                            shoot[2][sprite.direction - 1], shoot[3][sprite.direction - 1], 1, sprite.layer, (byte) 1, (byte) 1, sprite.direction));
                                }
                            }
                        } else if (rowDistance == 0 && colDistance <= 3 && colDistance >= 0) {
                            if (sprite.posX > player.posX) {
                                sprite.setDirection(3);
                            } else if (sprite.posX < player.posX) {
                                sprite.setDirection(4);
                            }
                        }
                        // blocked and pushed are read right after canMove(sprite) for this same
                        // sprite, so this order must be kept.
                        if (!canMove(sprite)) {
                            // Stays 1 if the direction is not 1-4, so such a sprite steps up.
                            int resolvedDirection = 1;
                            if (blocked) {
                                // A blocked sprite steps the opposite way: 1 and 2 swap, and 3 and
                                // 4 swap.
                                switch (sprite.direction) {
                                    case 1:
                                        resolvedDirection = 2;
                                        break;
                                    case 2:
                                        resolvedDirection = 1;
                                        break;
                                    case 3:
                                        resolvedDirection = 4;
                                        break;
                                    case 4:
                                        resolvedDirection = 3;
                                        break;
                                    default:
                                        break;
                                }
                                stepSprite(sprite, (byte) resolvedDirection);
                            } else if (pushed) {
                                sprite.setState((byte) 1);
                            }
                        } else {
                            advanceSprite(sprite);
                        }
                    }
                }
                // Kind 21 moves every frame, with no even-frame gate. Distances are taken from the
                // point (posX + 20, posY + 10) instead of the sprite origin.
                if (sprites[i].kind == 21) {
                    PlayerState sprite = sprites[i];
                    int colDistance = 0;
                    int rowDistance = 0;
                    if (!sprite.dead) {
                        if (sprite.kind > 20) {
                            colDistance = Math.abs(sprite.posX + 20 - player.posX) / tileWidth;
                            rowDistance = Math.abs(sprite.posY + 10 - player.posY) / tileHeight;
                        }
                        // 60-frame cycle: frames 0-34 prefer horizontal alignment, frames 35-59
                        // vertical.
                        if (frameCounter % 60 < 35) {
                            if (colDistance <= 3 && colDistance >= 0) {
                                if (sprite.posX + 20 > player.posX) {
                                    sprite.setDirection(3);
                                } else if (sprite.posX + 20 < player.posX) {
                                    sprite.setDirection(4);
                                }
                            } else if (colDistance == 0 && rowDistance <= 3 && rowDistance >= 0) {
                                if (sprite.posY + 10 > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY + 10 < player.posY) {
                                    sprite.setDirection(2);
                                }
                            }
                        }
                        if (frameCounter % 60 >= 35) {
                            if (rowDistance <= 3 && rowDistance >= 0) {
                                if (sprite.posY + 10 > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY + 10 < player.posY) {
                                    sprite.setDirection(2);
                                }
                            } else if (rowDistance == 0 && colDistance <= 3 && colDistance >= 0) {
                                if (sprite.posX + 20 > player.posX) {
                                    sprite.setDirection(3);
                                } else if (sprite.posX + 20 < player.posX) {
                                    sprite.setDirection(4);
                                }
                            }
                        }
                        if (!canMove(sprite)) {
                            int resolvedDirection = 1;
                            if (blocked) {
                                switch (sprite.direction) {
                                    case 1:
                                        resolvedDirection = 2;
                                        break;
                                    case 2:
                                        resolvedDirection = 1;
                                        break;
                                    case 3:
                                        resolvedDirection = 4;
                                        break;
                                    case 4:
                                        resolvedDirection = 3;
                                        break;
                                    default:
                                        break;
                                }
                                stepSprite(sprite, (byte) resolvedDirection);
                            } else if (pushed) {
                                sprite.setState((byte) 1);
                            }
                        } else {
                            advanceSprite(sprite);
                        }
                    }
                }
                // Kind 22 measures from (posX + 20, posY + 30) and turns toward the player within
                // four tiles.
                if (sprites[i].kind == 22) {
                    PlayerState sprite = sprites[i];
                    if (!sprite.dead) {
                        int colDistance = Math.abs(sprite.posX + 20 - player.posX) / tileWidth;
                        int rowDistance = Math.abs(sprite.posY + 30 - player.posY) / tileHeight;
                        // Frames 0-24: face the player horizontally. Frames 25-35: chargingWindow
                        // is set and the direction is held. Frames 36-59: face vertically.
                        if (frameCounter % 60 < 25 && colDistance <= 4 && colDistance >= 0) {
                            if (sprite.posX + 20 > player.posX) {
                                sprite.setDirection(3);
                            } else if (sprite.posX + 20 < player.posX) {
                                sprite.setDirection(4);
                            }
                        }
                        if (frameCounter % 60 >= 25 && frameCounter % 60 <= 35) {
                            // chargingWindow is one instance field, not per sprite. Any live
                            // kind-22 sprite on screen sets or clears it. With none, it keeps its
                            // last value.
                            chargingWindow = true;
                        }
                        if (frameCounter % 60 > 35) {
                            chargingWindow = false;
                            if (rowDistance <= 4 && rowDistance >= 0) {
                                if (sprite.posY + 30 > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY + 30 < player.posY) {
                                    sprite.setDirection(2);
                                }
                            }
                        }
                        if (!canMove(sprite)) {
                            int resolvedDirection = 1;
                            if (blocked) {
                                switch (sprite.direction) {
                                    case 1:
                                        resolvedDirection = 2;
                                        break;
                                    case 2:
                                        resolvedDirection = 1;
                                        break;
                                    case 3:
                                        resolvedDirection = 4;
                                        break;
                                    case 4:
                                        resolvedDirection = 3;
                                        break;
                                    default:
                                        break;
                                }
                                stepSprite(sprite, (byte) resolvedDirection);
                            } else if (pushed) {
                                sprite.setState((byte) 1);
                            }
                        } else {
                            advanceSprite(sprite);
                        }
                    }
                }
                if (sprites[i].kind == 23) {
                    PlayerState sprite = sprites[i];
                    if (!sprite.dead) {
                        // Incremented once per frame for each live kind-23 sprite on screen.
                        shootC++;
                        int colDistance = Math.abs(sprite.posX + 20 - player.posX) / tileWidth;
                        int rowDistance = Math.abs(sprite.posY + 25 - player.posY) / tileHeight;
                        // 30-frame cycle: frames 0-14 prefer horizontal, frames 16-29 vertical.
                        // Frame 15 turns neither way. The distance tests use > 0, so a sprite
                        // already in the player's column or row does not turn along that axis.
                        if (frameCounter % 30 <= 14) {
                            if (colDistance <= 4 && colDistance > 0) {
                                if (sprite.posX + 20 > player.posX) {
                                    sprite.setDirection(3);
                                } else if (sprite.posX + 20 < player.posX) {
                                    sprite.setDirection(4);
                                }
                            } else if (colDistance == 0 && rowDistance <= 4 && rowDistance > 0) {
                                if (sprite.posY + 35 > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY + 35 < player.posY) {
                                    sprite.setDirection(2);
                                }
                            }
                        }
                        if (frameCounter % 30 > 15) {
                            if (rowDistance <= 4 && rowDistance > 0) {
                                if (sprite.posY + 35 > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY + 35 < player.posY) {
                                    sprite.setDirection(2);
                                }
                            } else if (rowDistance == 0 && colDistance <= 4 && colDistance > 0) {
                                if (sprite.posX + 20 > player.posX) {
                                    sprite.setDirection(3);
                                } else if (sprite.posX + 20 < player.posX) {
                                    sprite.setDirection(4);
                                }
                            }
                        }
                        if (!canMove(sprite)) {
                            int resolvedDirection = 1;
                            if (blocked) {
                                switch (sprite.direction) {
                                    case 1:
                                        resolvedDirection = 2;
                                        break;
                                    case 2:
                                        resolvedDirection = 1;
                                        break;
                                    case 3:
                                        resolvedDirection = 4;
                                        break;
                                    case 4:
                                        resolvedDirection = 3;
                                        break;
                                    default:
                                        break;
                                }
                                stepSprite(sprite, (byte) resolvedDirection);
                            } else if (pushed) {
                                sprite.setState((byte) 1);
                            }
                        } else {
                            advanceSprite(sprite);
                        }
                    }
                }
            }
        }

        // A finished effect is cleared before it would tick again. Only indices below elapsed are
        // scanned, and null slots are skipped.
        for (int i = 0; i < elapsed; i++) {
            if (effects[i] != null) {
                if (effects[i].finished) {
                    effects[i] = null;
                } else {
                    effects[i].tick();
                }
            }
        }
    }
}
