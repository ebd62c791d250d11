import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The town: the merchant's words, then his shop: buying with and without gold, with a full bag, selling, every good. */
public class ShopTest {
    @Test
    public void talkBuySell() throws Exception {
        GameCanvas canvas = Game.play();
        PlayerState hero = Game.hero();
        int[][] cards = (int[][]) Game.get(null, "cardTable");
        byte[] bag = (byte[]) Game.get(null, "bagBytes");
        // The town's first fight is won: chapter 0 has its townsfolk, the merchant at (10, 12).
        Game.set(canvas, "storyProgress", 1);
        Game.load(0, 9, 12);
        Game.hold(Game.RIGHT, 6);
        Game.press(Game.FIRE);
        assertEquals(34, GameCanvas.gameState);
        assertEquals(((String[]) Game.get(canvas, "tips"))[1], String.join("", Game.readText()));
        assertEquals("the merchant opens his shop", 22, GameCanvas.gameState);

        // To the shop's window, on its first goods; no gold.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        hero.gold = 0;
        Game.press(Game.FIRE);
        assertEquals(25, GameCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        assertEquals("Thiếu Tiền", 26, GameCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(22, GameCanvas.gameState);

        // With gold: the goods go to the first free bag cell and the price is paid.
        int price = cards[0][5];
        hero.gold = 1000;
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        assertEquals(22, GameCanvas.gameState);
        assertEquals(1, bag[0]);
        assertEquals(1000 - price, hero.gold);

        // Selling it from the hero's window returns half the price.
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(24, GameCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(0, bag[0]);
        assertEquals(1000 - price + price / 2, hero.gold);

        // A full bag takes nothing.
        Arrays.fill(bag, (byte) 2);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        assertEquals("Box là đầy", 28, GameCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(1000 - price + price / 2, hero.gold);

        // Each cell of the shop's window in turn: the seven goods, the return scroll (4) among them,
        // open their cards and are bought; the eighth cell is empty.
        Arrays.fill(bag, (byte) 0);
        for (int cell = 0; cell < 8; cell++) {
            Game.press(Game.FIRE);
            Game.press(Game.LEFT_SOFT);
            Game.press(cell % 2 == 0 ? Game.RIGHT : Game.DOWN);
            if (cell % 2 == 1) {
                Game.press(Game.LEFT);
            }
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 0}, Arrays.copyOf(bag, 8));

        // The right soft key slides the shop out, back to play.
        Effect2 shop = (Effect2) Game.get(canvas, "shopPanel");
        Game.waitFor(() -> shop.state == 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(6);
        Game.waitFor(() -> Game.get(canvas, "shopPanel") == null);
    }
}
