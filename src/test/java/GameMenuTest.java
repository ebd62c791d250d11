import static org.junit.Assert.*;

import org.junit.Test;

/** The game menu's pages: status, equipment, bag and mission. */
public class GameMenuTest {
    private static final String[] PAGES = {"statusPage", "equipPage", "bagPage", "missionPage"};

    /** From play, opens the game menu and its page, each once it has slid in. */
    private static Effect2 open(GameCanvas canvas, int page) throws Exception {
        Game.press(Game.LEFT_SOFT);
        assertEquals(15, GameCanvas.gameState);
        Effect2 menu = (Effect2) Game.get(canvas, "menu");
        Game.waitFor(() -> menu.state == 0);
        for (int i = 0; i < page; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(page, menu.selection);
        Game.press(Game.FIRE);
        Effect2 panel = (Effect2) Game.get(canvas, PAGES[page]);
        Game.waitFor(() -> panel.state == 0 && menu.finished);
        return panel;
    }

    /** Slides the page out to the menu, and the menu out to play. */
    private static void close(GameCanvas canvas) throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(15);
        Effect2 menu = (Effect2) Game.get(canvas, "menu");
        Game.waitFor(() -> menu.state == 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(6);
    }

    @Test
    public void pages() throws Exception {
        GameCanvas canvas = Game.play();
        PlayerState hero = Game.hero();
        byte[] carried = (byte[]) Game.get(null, "inventory");
        byte[] worn = (byte[]) Game.get(null, "equipped");
        byte[] bag = (byte[]) Game.get(null, "bagBytes");

        open(canvas, 0);
        assertEquals("status", 16, GameCanvas.gameState);
        close(canvas);

        // Equipment: a piece that needs level 10 is refused, a piece of level 0 is worn and
        // raises defense, and taken off it goes back to a free slot.
        carried[0] = 3;
        carried[1] = 1;
        open(canvas, 1);
        assertEquals(17, GameCanvas.gameState);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(18, GameCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        assertEquals("Cấp là không đủ", 27, GameCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(17, GameCanvas.gameState);
        int defense = hero.defense;
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        assertEquals(17, GameCanvas.gameState);
        assertEquals(1, worn[0]);
        assertEquals(0, carried[1]);
        assertEquals(defense + 20, hero.defense);
        Game.press(Game.UP);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.UP);
        }
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        assertEquals(0, worn[0]);
        assertEquals(1, carried[1]);
        assertEquals(defense, hero.defense);
        close(canvas);

        // Bag: a potion heals by its amount, up to the maximum.
        bag[0] = 1;
        hero.hp = 10;
        open(canvas, 2);
        Game.press(Game.FIRE);
        assertEquals(20, GameCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(40, hero.hp);
        assertEquals(0, bag[0]);
        assertEquals(19, GameCanvas.gameState);
        close(canvas);

        // Mission: the chapter's title.
        open(canvas, 3);
        assertArrayEquals(new String[] {((String[]) Game.get(null, "missionTitles"))[0]}, (String[]) Game.get(null, "textBoxLines"));
        close(canvas);

        // The return scroll, used outside the town beside a wall, places a portal next to the hero;
        // Enter at the portal takes him to the town at (7, 9), with a portal beside him.
        Game.load(1, 2, 10);
        Game.readText();
        bag[0] = 4;
        open(canvas, 2);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        PlayerState[] sprites = (PlayerState[]) Game.get(null, "sprites");
        PlayerState portal = sprites[(Integer) Game.get(null, "playerCount") - 1];
        assertEquals(17, portal.kind);
        // The wall two tiles to the left is the first blocked one; the tile is taken from the sprite's top.
        assertArrayEquals(new int[] {1, 9}, new int[] {portal.posX / 16, (portal.posY + portal.height) / 16});
        close(canvas);
        Game.hold(Game.UP, 4);
        Game.hold(Game.LEFT, 3);
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameCanvas.gameState != 9);
        assertEquals(0, canvas.chapterIndex);
        assertArrayEquals(new int[] {7, 9}, Game.heroTile(canvas));
        portal = sprites[(Integer) Game.get(null, "playerCount") - 1];
        assertEquals(17, portal.kind);
        assertEquals(5, portal.posX / 16);
    }
}
