import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A blow, a dash trail or a shot on the map. Kinds 0 to 5 are the hero's blows, -1 his dash trail
 * and 10 an enemy's shot. It moves by (dx, dy) times speed each tick and is finished once it has
 * hit someone or its time is up.
 */
public class Effect {
    private static final int LIFE = 10;

    boolean finished;
    private final int kind;
    private final Image image;
    private final int frames;
    private int x;
    private int y;
    private final int dx;
    private final int dy;
    private final int speed;
    private final int power;
    private final byte harmful;
    private final int direction;
    private int age;

    public Effect(int kind, Image image, int frames, int x, int y, int dx, int dy, int speed, int power, byte hits,
            byte harmful) {
        this(kind, image, frames, x, y, dx, dy, speed, power, hits, harmful, 2);
    }

    public Effect(int kind, Image image, int frames, int x, int y, int dx, int dy, int speed, int power, byte hits,
            byte harmful, int direction) {
        this.kind = kind;
        this.image = image;
        this.frames = frames;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.speed = speed;
        this.power = power;
        this.harmful = harmful;
        this.direction = direction;
    }

    /** The weapon form suits the enemy: full harm. */
    public void hitSuited(PlayerState sprite) {
        strike(sprite, power);
    }

    /** The weapon form does not suit the enemy: a fifth of the harm. An enemy's shot does its full harm. */
    public void hitUnsuited(PlayerState sprite) {
        strike(sprite, kind == 10 ? power : power / 5);
    }

    /** Called for a unit of kind 0 at full harm; no unit of kind 0 is built (the hero's kind is his blow, 1 to 3), so it never runs. */
    public void onSpriteIdle(PlayerState sprite) {
        strike(sprite, power);
    }

    private void strike(PlayerState sprite, int harm) {
        boolean fromHero = kind != 10;
        boolean isHero = sprite.id == 0;
        if (finished || harmful == 0 || fromHero == isHero || sprite.kind > 10 && sprite.kind < 21
                || !sprite.collidesWith(x, y, width(), image.getHeight())) {
            return;
        }
        harm = Math.max(1, harm - sprite.defense);
        sprite.hp = Math.max(0, sprite.hp - harm);
        sprite.message = "-" + harm;
        sprite.messageTicks = 0;
        finished = true;
        if (isHero) {
            PlayerState.hurt = true;
            sprite.anim = 3;
            PlayerState.faceIndex = 2;
            if (sprite.hp == 0) {
                iApp.canvas.showMessage(0);
            }
        } else if (sprite.hp == 0) {
            sprite.dead = true;
            iApp.canvas.grantReward(sprite);
        }
    }

    public void tick() {
        x += dx * speed;
        y += dy * speed;
        if (++age >= LIFE) {
            finished = true;
        }
    }

    private int width() {
        return image.getWidth() / frames;
    }

    public void draw(Graphics g, int scrollX, int scrollY) {
        int left = x + scrollX;
        int top = y + scrollY;
        g.setClip(left, top, width(), image.getHeight());
        // Facing left or up mirrors the strip, so a blow points the way the hero faces.
        int cell = age % frames;
        int transform = direction == 3 ? Sprite.TRANS_MIRROR : direction == 1 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        g.drawRegion(image, cell * width(), 0, width(), image.getHeight(), transform, left, top, 20);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
