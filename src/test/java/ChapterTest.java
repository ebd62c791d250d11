/*
 * Drives a new game through the headless host with key presses and reads the game's private fields
 * by reflection. The first test goes from the main menu through the intro and chapter loading to
 * the paged first mission text, ending in play (state 6); the second loads each of the nine
 * chapters at its start tile and counts its sprites. Tests run in name order on one shared running
 * game, so the second continues from where the first leaves it.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the intro, the loading of a chapter, its sprites and the first mission text. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest {
    private static final int[][] START = {{1, 27}, {13, 5}, {12, 3}, {3, 31}, {9, 3}, {3, 35}, {7, 34}, {15, 3}, {11, 5}};
    /**
     * Enemies per chapter; the sprite count adds one for the hero.
     */
    private static final int[] ENEMIES = {4, 3, 1, 3, 1, 3, 3, 1, 1};

    @Test
    public void a_newGameIntroLoadingAndFirstMissionText() throws Exception {
        GameCanvas canvas = Game.mainMenu(Game.LEFT_SOFT);
        Game.choose(canvas, 0);
        assertEquals(32, GameCanvas.gameState);
        Game.waitFor(() -> (Integer) Game.get(null, "introFrame") > 10);
        Game.press(Game.RIGHT_SOFT);
        assertEquals("loaded to the end", 20, Game.get(canvas, "loadStep"));
        assertEquals(0, canvas.chapterIndex);
        assertArrayEquals(new int[] {1, 28}, Game.heroTile(canvas));

        // A key was pressed, so the first mission text types out, two lines a page.
        Game.waitForState(33);
        Game.frames(1);
        String[] lines = (String[]) Game.get(canvas, "dialogLines");
        assertEquals(((String[][]) Game.get(canvas, "missionTexts"))[0][0], String.join("", lines));
        // Two lines a page, rounded up: five lines give three pages.
        for (int page = 0; page < (lines.length + 1) / 2; page++) {
            Game.waitFor(() -> (Boolean) Game.get(canvas, "lineFinished"));
            // Each page starts two rows lower, so page 2 expects cursorRow 4.
            assertEquals(2 * page, Game.get(canvas, "cursorRow"));
            Game.press(Game.FIRE);
        }
        assertEquals(6, GameCanvas.gameState);
    }

    @Test
    public void b_everyChapterLoadsAtItsStartTileWithItsSprites() throws Exception {
        GameCanvas canvas = Game.start();
        for (int chapter = 0; chapter < 9; chapter++) {
            Game.load(chapter, START[chapter][0], START[chapter][1]);
            assertArrayEquals("chapter " + chapter, START[chapter], Game.heroTile(canvas));
            assertEquals("chapter " + chapter, 1 + ENEMIES[chapter], Game.get(null, "playerCount"));
            assertEquals(ENEMIES[chapter], Game.get(null, "countdownStart"));
        }
    }
}
