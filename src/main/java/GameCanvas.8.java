import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static boolean m_bPause = false;
    static boolean m_bLoad = false;
    private static String[] textLines;
    private static byte[] progressFlags;
    private static int[][] levelTable;
    private static int frameCounter;
    public static int screenWidth;
    public static int screenHeight;
    static Image bgImage;
    private static Image[] boxImages;
    private static Image[] boxIndexImages;
    private static Image[] arrowImageScaleA;
    private static Image cursorImage;
    private static Image barImage;
    private static Image box1Image;
    private static Image titleImage;
    static Image fontImage;
    private static Image[] arrowImageScaleB;
    private static Image[] playerImages;
    private static Image armImage;
    private static Image armImageSource;
    private static Image arrowCacheImage;
    private static Image[] enemyImages;
    private byte[][] passability;
    private byte[][] overlayLayer;
    private Image toolImage;
    private static PlayerState player;
    private static int playerCount;
    private static int effectCount;
    private static PlayerState[] players;
    private static PlayerBullet[] effects;
    int mapCameraX;
    int mapCameraY;
    int mapWidth;
    int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private int collidedId;
    private boolean directionBlocked;
    private boolean triggeredInteraction;
    private int idCounter;
    private Image effectImage;
    private Image arrowImageB;

    public final boolean canMove(PlayerState unit) {
        directionBlocked = false;
        triggeredInteraction = false;
        // The target is the hitbox origin, offset from posX/posY by dx/dz and advanced one step.
        // The start is the plain sprite position after the same step and is used only for the map
        // bounds test.
        int targetX = unit.posX + unit.dx;
        int targetY = unit.posY + unit.dz;
        int startX = unit.posX;
        int startY = unit.posY;

        switch (unit.direction) {
            case 1 -> {
                targetY -= unit.speed;
                startY -= unit.speed;
            }
            case 2 -> {
                targetY += unit.speed;
                startY += unit.speed;
            }
            case 3 -> {
                targetX -= unit.speed;
                startX -= unit.speed;
            }
            case 4 -> {
                targetX += unit.speed;
                startX += unit.speed;
            }
            default -> {
            }
        }

        // The test uses the sprite's width/height against the map size in pixels. A direction
        // outside 1-4 adds no step and checks the current spot.
        if (startX >= 0 && startY >= 0 && startX + unit.width < mapWidth * tileWidth
                && startY + unit.height < mapHeight * tileHeight) {
            // Nine probes test the hitbox (boxW by boxH) at the target: corners, edge midpoints
            // and centre. The first blocked tile sets directionBlocked, which unit contacts never
            // set.
            if (!isPassable((targetX + unit.boxW / 2) / tileWidth, targetY / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable((targetX + unit.boxW / 2) / tileWidth, (targetY + unit.boxH) / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable(targetX / tileWidth, (targetY + unit.boxH / 2) / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable((targetX + unit.boxW) / tileWidth, (targetY + unit.boxH / 2) / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable(targetX / tileWidth, targetY / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable((targetX + unit.boxW) / tileWidth, targetY / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable((targetX + unit.boxW) / tileWidth, (targetY + unit.boxH) / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable(targetX / tileWidth, (targetY + unit.boxH) / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable((targetX + unit.boxW / 2) / tileWidth, (targetY + unit.boxH / 2) / tileHeight)) {
                directionBlocked = true;
                return false;
            }

            boolean canMove = true;

            for (int i = 0; i < playerCount; i++) {
                if (isOnScreen(players[i])) {
                    int dx = Math.abs(players[i].posX - unit.posX) / tileWidth;
                    int dy = Math.abs(players[i].posY - unit.posY) / tileHeight;
                    // Only units within 4 tiles on both axes of the mover's current position are
                    // probed. The distance is truncated by integer division, so 63 px with 16 px
                    // tiles counts as 3.
                    if (players[i].id != unit.id && dx < 4 && dy < 4) {
                        if (players[i].containsPoint(targetX + unit.boxW / 4, targetY)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + 3 * unit.boxW / 4, targetY)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + unit.boxW / 4,
                                targetY + unit.boxH)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + 3 * unit.boxW / 4,
                                targetY + unit.boxH)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX, targetY)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + unit.boxW, targetY)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX, targetY + unit.boxH)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + unit.boxW, targetY + unit.boxH)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + unit.boxW / 2,
                                targetY + unit.boxH / 2)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX, targetY + unit.boxH / 2)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + unit.boxW,
                                targetY + unit.boxH / 2)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + unit.boxW / 2, targetY)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + unit.boxW / 2,
                                targetY + unit.boxH)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + unit.boxW,
                                targetY + unit.boxH / 4)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX, targetY + unit.boxH / 4)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX + unit.boxW,
                                targetY + 3 * unit.boxH / 4)) {
                            canMove = false;
                        } else if (players[i].containsPoint(targetX, targetY + 3 * unit.boxH / 4)) {
                            canMove = false;
                        }

                        // A unit of kind 1 records the live unit it touched. Any other unit
                        // touching players[0] while alive raises triggeredInteraction and records
                        // its own id. In every case the first contact ends the check.
                        if (!canMove) {
                            if (unit.kind == 1 && players[i].health > 0) {
                                collidedId = players[i].id;
                            } else if (unit.kind != 1 && i == 0 && unit.health > 0) {
                                triggeredInteraction = true;
                                collidedId = unit.id;
                            }

                            return false;
                        }
                    }
                }
            }

            return true;
        }

        // Leaving the map
        if (unit.id == 0) {
            // Only unit 0 clears collidedId when stepping off the map; findPlayerById turns -1
            // into null.
            collidedId = -1;
        }

        return false;
    }

    private static void pathMove(PlayerState unit, byte direction) {
        switch (direction) {
            // Values outside 1-4 leave the direction unchanged.
            case 1 -> unit.setDirection(1);
            case 2 -> unit.setDirection(2);
            case 3 -> unit.setDirection(3);
            case 4 -> unit.setDirection(4);
            default -> {
            }
        }
    }

    private static void advanceUnit(PlayerState unit) {
        if (unit == null) {
            return;
        }

        // stepCount grows on every call, moving or not. Position changes here do no collision
        // test; canMove does that separately.
        unit.stepCount++;

        if (unit.moving) {
            switch (unit.direction) {
                case 1 -> unit.posY -= unit.speed;
                case 2 -> unit.posY += unit.speed;
                case 3 -> unit.posX -= unit.speed;
                case 4 -> unit.posX += unit.speed;
                default -> {
                }
            }
        }
    }

    private boolean isPassable(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight
                && passability[tileX][tileY] > 0 && overlayLayer[tileX][tileY] >= 0) {
            return true;
        }

        return false;
    }

    private boolean isOnScreen(PlayerState unit) {
        if (unit != null && !unit.dead) {
            // Camera offsets are non-positive, so their absolute values are the view's top-left in
            // map pixels. Null or dead units are never on screen.
            if (unit.posX + unit.width > Math.abs(mapCameraX) && unit.posY + unit.height > Math.abs(mapCameraY)
                    && unit.posX < Math.abs(mapCameraX) + screenWidth
                    && unit.posY < Math.abs(mapCameraY) + screenHeight) {
                return true;
            }

            return false;
        }

        return false;
    }

    private static PlayerState findPlayerById(int id) {
        // A negative id, such as the -1 stored by canMove, always yields null.
        if (id < 0) {
            return null;
        }

        for (int i = 0; i < playerCount; i++) {
            if (players[i].id == id) {
                return players[i];
            }
        }

        return null;
    }

    /** Scrolls the map in the given direction when possible, otherwise moves the player within the screen. */
    public final void movePlayer(int direction) {
        int centerX = player.screenX + player.width / 2;
        int centerY = player.screenY + player.height / 2;
        int halfWidth = screenWidth / 2;
        int halfHeight = screenHeight / 2;
        boolean canScroll;

        switch (direction) {
            // The map scrolls only while the player's centre is at or past the screen middle for
            // that direction. Otherwise the player moves inside the screen rectangle.
            case 3 -> canScroll = centerX >= halfWidth;
            case 4 -> canScroll = centerX <= halfWidth;
            case 1 -> canScroll = centerY >= halfHeight;
            case 2 -> canScroll = centerY <= halfHeight;
            default -> canScroll = true;
        }

        if (canScroll) {
            int speed = player.speed;
            boolean scrolled;

            switch (direction) {
                case 1 -> {
                    // This equals mapCameraY > screenHeight - mapHeight * tileHeight, the most
                    // negative offset. A 240 px screen over 20 tiles of 16 px gives -80. The
                    // camera stops once it reaches or passes that edge.
                    if (mapCameraY - speed > screenHeight - mapHeight * tileHeight - speed) {
                        mapCameraY -= speed;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                }
                case 2 -> {
                    // Offsets stay at or below 0 before each step; isOnScreen relies on that by
                    // taking their absolute value.
                    if (mapCameraY < 0) {
                        mapCameraY += speed;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                }
                case 3 -> {
                    if (mapCameraX - speed > screenWidth - mapWidth * tileWidth - speed) {
                        mapCameraX -= speed;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                }
                case 4 -> {
                    if (mapCameraX < 0) {
                        mapCameraX += speed;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                }
                default -> scrolled = true;
            }

            if (scrolled) {
                player.move(direction);
                return;
            }

            // The camera is already at the map edge, so the player moves on screen instead.
            player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
            return;
        }

        player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
    }

    /** Resets the camera and walks the view to the given tile. */
    private void scrollTo(int tileX, int tileY) {
        mapCameraY = 0;
        mapCameraX = 0;
        player.reset();

        // One movePlayer call per speed pixels, rounded up: tile 5, 16 px tiles, width 12 gives 82
        // px, so 21 calls at speed 4. player.speed must be positive for these loops to end.
        for (int i = 0; i < tileX * tileWidth + (tileWidth - player.width) / 2; i += player.speed) {
            movePlayer(3);
        }

        for (int i = 0; i < tileY * tileHeight - player.height + tileHeight / 2; i += player.speed) {
            movePlayer(1);
        }
    }

    private void releaseResources(boolean releasePlayer) {
        if (releasePlayer) {
            player = null;
        }

        for (int i = 0; i < playerCount; i++) {
            players[i] = null;
        }

        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }

        // Zeroing the counts makes canMove and findPlayerById see no units. The players and
        // effects arrays themselves are kept.
        playerCount = 0;
        effectCount = 0;
        titleImage = null;
        fontImage = null;
        enemyImages = null;
        arrowCacheImage = null;
        toolImage = null;
        boxIndexImages = null;
        boxImages = null;
        barImage = null;
        effectImage = null;
        arrowImageB = null;
        box1Image = null;
        arrowImageScaleA = null;
        bgImage = null;
        clearStaticResources();
        // System.gc is only a hint to the VM. It is called once after the images go and again
        // after the map arrays.
        System.gc();
        overlayLayer = null;
        passability = null;
        armImage = null;
        armImageSource = null;
        arrowImageScaleB = null;
        playerImages = null;
        cursorImage = null;
        System.gc();
    }

    private PlayerState spawnUnit(int type, int direction, int tileX, int tileY) {
        idCounter++;
        PlayerState unit = new PlayerState(type, idCounter);
        unit.setDirection(direction);
        // Centred horizontally in the tile with the bottom at the tile's vertical middle. Tile 3,
        // 16 px tiles, height 24 gives posY 48 - 24 + 8 = 32.
        unit.posX = tileX * tileWidth + (tileWidth - unit.width) / 2;
        unit.posY = tileY * tileHeight - unit.height + tileHeight / 2;
        // A full players array throws ArrayIndexOutOfBoundsException here before playerCount
        // changes. idCounter has already advanced by then.
        players[playerCount] = unit;
        playerCount++;
        return unit;
    }

    /** Fills the rectangle and draws a border cut from a 3x3 frame image. */
    private static void drawFrame(Graphics graphics, Image frame, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(7093770);
        graphics.fillRect(x, y, width, height);
        int cellW = frame.getWidth() / 3;
        int cellH = frame.getHeight() / 3;

        // Edges tile the middle cell of the frame's top/bottom row or left/right column. The last
        // copy can run into a corner. For example, width 50 with 8 px cells draws 5 copies, the
        // fifth covering x+40 to x+48. The corners drawn afterwards cover the overlap, so they
        // must stay last.
        for (int i = 0; i < (width - cellW * 2) / cellW + 1; i++) {
            graphics.setClip(x + cellW + cellW * i, y, cellW, cellH);
            // 20 is Graphics.TOP | Graphics.LEFT. Shifting the image left by one cell places the
            // wanted cell inside the clip.
            graphics.drawImage(frame, x + cellW + cellW * i - cellW, y, 20);
            graphics.setClip(x + cellW + cellW * i, y + height - cellH, cellW, cellH);
            graphics.drawImage(frame, x + cellW + cellW * i - cellW, y + height - cellH - cellH * 2, 20);
        }

        for (int i = 0; i < (height - cellH * 2) / cellH + 1; i++) {
            graphics.setClip(x, y + cellH + cellH * i, cellW, cellH);
            graphics.drawImage(frame, x, y + cellH + cellH * i - cellH, 20);
            graphics.setClip(x + width - cellW, y + cellH + cellH * i, cellW, cellH);
            graphics.drawImage(frame, x + width - cellW - cellW * 2, y + cellH + cellH * i - cellH, 20);
        }

        // The clip is left on the last corner; callers drawing afterwards must reset it.
        graphics.setClip(x, y, cellW, cellH);
        graphics.drawImage(frame, x, y, 20);
        graphics.setClip(x + width - cellW, y, cellW, cellH);
        graphics.drawImage(frame, x + width - cellW - (cellW << 1), y, 20);
        graphics.setClip(x, y + height - cellH, cellW, cellH);
        graphics.drawImage(frame, x, y + height - cellH - cellH * 2, 20);
        graphics.setClip(x + width - cellW, y + height - cellH, cellW, cellH);
        graphics.drawImage(frame, x + width - cellW - cellW * 2, y + height - cellH - cellH * 2, 20);
    }
}
