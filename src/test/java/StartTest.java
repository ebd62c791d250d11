/*
 * Starts the program as the phone runs it and walks through the sound question and title to the
 * main menu. It then checks that the menu's seven items wrap around both ways.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** From the start of the program to the main menu, as the phone runs it. */
public class StartTest {
    @Test
    public void splashQuestionLoadingTitleAndMenu() throws Exception {
        GameCanvas canvas = Game.start();
        Game.waitForState(0);
        Game.press(Game.LEFT_SOFT);
        assertEquals("sound chosen at the question", (byte) 1, Game.get(null, "soundState"));
        Game.waitForState(2);
        Game.press('1');
        assertEquals(4, GameCanvas.gameState);
        assertFalse("no save yet", (Boolean) Game.get(canvas, "hasSave"));
        assertEquals(0, Game.get(canvas, "selectedOption"));
        Game.press(Game.LEFT);
        assertEquals("left wraps to the last item", 6, Game.get(canvas, "selectedOption"));
        // Starting from item 6, seven Right presses step through 0 to 5 and land on 6 again, which
        // only holds if there are exactly seven items.
        for (int i = 0; i < 7; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals("seven items, right wraps around", 6, Game.get(canvas, "selectedOption"));
    }
}
