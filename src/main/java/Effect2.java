import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel of the game menu that slides in from its start to its target, rests there, and slides
 * back out when handleKey(-6) reaches it at rest. Once out it is finished and hands the game the
 * state in exitState. The game menu itself, which has a title image, also keeps the chosen page in selection.
 */
public class Effect2 {
    boolean active = true;
    boolean finished;
    /** 0 at rest, 1 sliding in, 2 sliding out. */
    int state = 1;
    /** The state handed back once the panel has slid out: play, unless the game names another. */
    int exitState = 6;
    int selection;
    private final Image[] panelImages;
    private final Image title;
    private int x;
    private int y;
    private final int startX;
    private final int startY;
    private final int targetX;
    private final int targetY;
    private int speed;
    private final int firstSpeed;
    private final int maxSpeed;
    private final byte itemCount;

    public Effect2(Image[] panelImages, Image title, int x, int y, int targetX, int targetY, int selection, int speed,
            int maxSpeed, byte itemCount) {
        this.panelImages = panelImages;
        this.title = title;
        this.x = startX = x;
        this.y = startY = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.selection = selection;
        this.speed = firstSpeed = speed;
        this.maxSpeed = maxSpeed;
        this.itemCount = itemCount;
    }

    public void handleKey(int key) {
        switch (GameCanvas.normalizeKey(key)) {
            case -5:
                if (key == -6 && state == 0) {
                    state = 2;
                    speed = firstSpeed;
                }
                break;
            case -1:
                if (state == 0 && --selection < 0) {
                    selection = itemCount - 1;
                }
                break;
            case -2:
                if (state == 0 && ++selection >= itemCount) {
                    selection = 0;
                }
                break;
            default:
                break;
        }
    }

    /** One step of the slide, faster each frame up to maxSpeed. */
    public void update() {
        if (state == 0 || finished) {
            return;
        }
        int toX = state == 1 ? targetX : startX;
        int toY = state == 1 ? targetY : startY;
        x = step(x, toX);
        y = step(y, toY);
        speed = Math.min(maxSpeed, speed + 2);
        if (x == toX && y == toY) {
            if (state == 2) {
                finish();
            }
            state = 0;
            GameCanvas.keysLocked = false;
        }
    }

    private int step(int from, int to) {
        return from < to ? Math.min(to, from + speed) : Math.max(to, from - speed);
    }

    public void finish() {
        finished = true;
        active = false;
        GameCanvas.gameState = (byte) exitState;
    }

    public void draw(Graphics g) {
        if (finished) {
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        iApp.canvas.drawPanel(g, panelImages, x, y, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (title != null) {
            // The game menu: its title image, cut into one row an item, with the chosen row framed.
            int rowHeight = title.getHeight() / itemCount;
            int left = x + (GameCanvas.screenWidth - title.getWidth()) / 2;
            int top = y + (GameCanvas.screenHeight - title.getHeight()) / 2;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(title, left, top, 20);
            g.setColor(0xffff00);
            g.drawRect(left - 2, top + selection * rowHeight, title.getWidth() + 3, rowHeight - 1);
        }
    }
}
