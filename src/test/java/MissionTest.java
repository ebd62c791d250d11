import static org.junit.Assert.*;

import org.junit.Test;

/** Missions: clearing a chapter opens its exits, an exit leads on, the last chapter ends the game. */
public class MissionTest {
    @Test
    public void exitsOpenWhenTheChapterIsClearedAndTheLastChapterEndsTheGame() throws Exception {
        GameCanvas canvas = Game.play();
        String[][] texts = (String[][]) Game.get(canvas, "missionTexts");
        // Beside chapter 0's exit (29, 22), where the way back from chapter 1 arrives.
        Game.load(0, 28, 22);
        Game.readText();
        Game.hold(Game.RIGHT, 8);
        assertEquals("not cleared: the third text, and he stays", 33, GameCanvas.gameState);
        assertEquals(texts[0][2], String.join("", Game.readText()));
        assertEquals(0, canvas.chapterIndex);

        Game.killAll();
        Game.waitForState(33);
        assertTrue((Boolean) Game.get(canvas, "mapCleared"));
        assertEquals("story progress", 1, Game.get(canvas, "storyProgress"));
        assertEquals(texts[0][1], String.join("", Game.readText()));

        // Off the exit and on again: chapter 1 loads at the exit's tile, facing the way arrivalFacings gives.
        Game.hold(Game.LEFT, 8);
        Game.press(Game.RIGHT);
        Game.waitFor(() -> GameCanvas.gameState == 9);
        canvas.keyReleased(Game.RIGHT);
        Game.waitFor(() -> GameCanvas.gameState != 9);
        assertEquals(1, canvas.chapterIndex);
        assertArrayEquals(new int[] {13, 2}, Game.heroTile(canvas));
        assertEquals(2, Game.hero().direction);

        // Chapter 8: its boss cleared and its text read to the end, the game is won.
        Game.readText();
        Game.load(8, 11, 5);
        Game.readText();
        Game.killAll();
        Game.waitForState(33);
        assertEquals(texts[8][1], String.join("", Game.readText()));
        Game.waitForState(30);
        Game.waitForState(31);
        Game.waitForState(2);
        Game.press('1');
        assertEquals(4, GameCanvas.gameState);
    }
}
