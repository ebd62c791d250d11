import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One unit on the map: the hero (kind 0), an enemy (kinds 1 to 10 and 21 to 23), a townsperson
 * (11 to 16), the portal (17) or a pushable block (20). Positions are map pixels; screenX and
 * screenY are where the hero stands on the screen. Directions are 1 up, 2 down, 3 left, 4 right.
 */
public class PlayerState {
    /** The hero's weapon form, 0, 1 or 2, switched with the '*' key. */
    static int weaponForm;
    /** Set while the hero's swing plays, so the direction keys are ignored. */
    static boolean inputLocked;
    static boolean attacking;
    static boolean hurt;
    /** The face shown in the HUD: 0 calm, 1 attacking, 2 hurt. */
    static int faceIndex;

    /** The unit's type; for the hero, the blow of his combo, 1 to 3. */
    int kind;
    int id;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int width = 16;
    int height = 24;
    /** Collision box, relative to posX and posY. */
    int boxX = 2;
    int boxY = 12;
    int boxW = 12;
    int boxH = 12;
    /** Added to posY when sprites are sorted by depth. */
    int baseOffset = 24;
    int speed;
    int direction = 2;
    boolean moving;
    int stepCount;
    /** The hero's stance: 0 standing, 3 just hurt, which knocks a running hero in the third form back. */
    int anim;
    /** The frames of the hero's swing so far; 0 while he does not swing. */
    int swingFrame;
    boolean dead;
    boolean hidden;
    int hp;
    int maxHp;
    int mana;
    int maxMp;
    int attack;
    int defense;
    int armor;
    int level = 1;
    int exp;
    int gold;
    int nextLevelExp;
    int prevLevelExp;
    int energy;
    int energyBase;
    /** Harm done by an enemy's shot. */
    int shotPower;
    String message;
    int messageTicks = 20;
    /** The hero's effect images: thirdFormBlowImage and blowImages for his swings, dashImage for the dash, shotImages[0] for enemy shots. */
    Image thirdFormBlowImage;
    Image dashImage;
    Image[] blowImages;
    Image[] shotImages;
    private Image image;

    public PlayerState(int kind, int id) {
        this.kind = kind == 0 ? 1 : kind;
        this.id = id;
        image = GameCanvas.getCachedImage("/sprite/" + kind + ".png");
        if (kind == 0) {
            speed = 4;
            hp = maxHp = 100;
            mana = maxMp = 50;
            attack = 10;
            defense = 5;
            thirdFormBlowImage = GameCanvas.getCachedImage("/effect/0.png");
            dashImage = GameCanvas.getCachedImage("/effect/dash.png");
            blowImages = new Image[] {GameCanvas.getCachedImage("/effect/1.png"), GameCanvas.getCachedImage("/effect/2.png"),
                    GameCanvas.getCachedImage("/effect/3.png")};
            shotImages = new Image[] {GameCanvas.getCachedImage("/effect/shot.png")};
        } else if (kind <= 10 || kind >= 21 && kind <= 23) {
            // Bosses (7 to 10) are tougher; mana is the reward paid as experience and gold.
            speed = 2;
            hp = maxHp = kind >= 7 ? 150 * (kind - 6) : 30 + 10 * kind;
            mana = 100 * kind;
            defense = kind;
            shotPower = 4 + 2 * kind;
        } else {
            speed = 1;
            hp = maxHp = 1;
        }
    }

    public void setDirection(int direction) {
        this.direction = direction;
        // The hero walks through movePlayer; only the other units step on their own.
        moving = id != 0;
    }

    /** State 1 makes an enemy stand still, for instance while it touches the hero. */
    public void setState(byte state) {
        moving = state != 1;
    }

    /** The facing that a chapter's arrival gives the hero. */
    public void setFacing(byte facing) {
        direction = facing;
    }

    /** Starts the hero's swing, or takes a swing under way on to the next of its three blows. */
    public void swing(byte blows) {
        if (swingFrame == 0 || kind < 3) {
            if (swingFrame > 0) {
                kind += blows;
            }
            swingFrame = 1;
            attacking = true;
            inputLocked = true;
            faceIndex = 1;
        }
    }

    /** One frame of the hero standing: a swing plays on and ends after three frames. */
    public void act() {
        anim = 0;
        if (swingFrame > 0 && ++swingFrame > 2) {
            kind = 1;
            swingFrame = 0;
            attacking = false;
            inputLocked = false;
            faceIndex = hurt ? 2 : 0;
        }
        if (energy < energyBase + 40) {
            energy++;
        }
    }

    public boolean containsPoint(int x, int y) {
        return !dead && x >= posX + boxX && x < posX + boxX + boxW && y >= posY + boxY && y < posY + boxY + boxH;
    }

    public boolean collidesWith(int x, int y, int w, int h) {
        return x < posX + boxX + boxW && posX + boxX < x + w && y < posY + boxY + boxH && posY + boxY < y + h;
    }

    /** Walks one step in the direction the map scrolls: 1 moves down, 2 up, 3 right, 4 left. */
    public void move(int scrollDirection) {
        switch (scrollDirection) {
            case 1 -> posY += speed;
            case 2 -> posY -= speed;
            case 3 -> posX += speed;
            case 4 -> posX -= speed;
            default -> {
            }
        }
    }

    /** Like move, but on the screen as well, and only while the hero stays inside the rectangle. */
    public void moveWithin(int scrollDirection, int x, int y, int w, int h) {
        int oldX = posX;
        int oldY = posY;
        move(scrollDirection);
        int newX = screenX + posX - oldX;
        int newY = screenY + posY - oldY;
        if (newX >= x && newY >= y && newX + width <= x + w && newY + height <= y + h) {
            screenX = newX;
            screenY = newY;
        } else {
            posX = oldX;
            posY = oldY;
        }
    }

    public void reset() {
        posX = posY = screenX = screenY = 0;
        moving = false;
    }

    public void draw(Graphics g, int offsetX, int offsetY) {
        if (dead || hidden) {
            return;
        }
        int x = posX + offsetX;
        int y = posY + offsetY;
        g.setClip(x, y, width, height);
        g.drawImage(image, x, y, 20);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (message != null && messageTicks < 20) {
            messageTicks++;
            g.setColor(0xffff00);
            g.drawString(message, x + width / 2, y - 2 - messageTicks, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
