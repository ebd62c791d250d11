/*
 * Drives the pause menu from play through its items in order: back to the game, sound, help, save
 * and quit. It then checks that the main menu's continue item brings back the saved chapter and
 * hero. The pause helper opens the menu with the right soft key and presses Down once per item
 * before Enter, so items count from the top, starting at 0. Hero values and three static byte
 * arrays are set just before saving and compared one by one after continuing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The pause menu, saving the hero and continuing from the main menu. */
public class SaveTest {
    /** From play, opens the pause menu and presses Enter on an item. */
    private static void pause(GameCanvas canvas, int item) throws Exception {
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, GameCanvas.gameState);
        // Item 4 means four Down presses, which lands on the fifth entry.
        for (int i = 0; i < item; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void pauseMenuSaveAndContinue() throws Exception {
        GameCanvas canvas = Game.play();
        pause(canvas, 0);
        assertEquals("back to the game", 6, GameCanvas.gameState);
        pause(canvas, 1);
        assertEquals("sound off", (byte) 0, Game.get(null, "soundState"));
        // Turning sound off leaves the cursor on item 1, so Enter again turns it back on, and one
        // Down then reaches help at item 2.
        Game.press(Game.FIRE);
        assertEquals((byte) 1, Game.get(null, "soundState"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("help", 3, GameCanvas.gameState);
        Game.press(Game.FIRE);
        assertEquals("help returns to the pause menu", 11, GameCanvas.gameState);
        // The right soft key closes the pause menu straight back to play, state 6.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(6, GameCanvas.gameState);

        // In chapter 3, with the hero's values and goods set, the game is saved.
        Game.load(3, 3, 31);
        Game.readText();
        PlayerState hero = Game.hero();
        hero.gold = 123;
        hero.exp = 35;
        hero.level = 3;
        hero.hp = 77;
        hero.maxHp = 200;
        hero.mana = 33;
        hero.maxMp = 60;
        hero.attack = 21;
        hero.defense = 17;
        ((byte[]) Game.get(null, "equipped"))[0] = 1;
        ((byte[]) Game.get(null, "inventory"))[2] = 5;
        ((byte[]) Game.get(null, "bagBytes"))[3] = 2;
        // Item 3 saves and returns to play, and the ROLE record store must then hold exactly one
        // record.
        pause(canvas, 3);
        Game.waitForState(6);
        // Opening with false makes this call fail if saving did not create the store.
        RecordStore role = RecordStore.openRecordStore("ROLE", false);
        assertEquals(1, role.getNumRecords());
        role.closeRecordStore();

        // "Thoát khỏi trò chơi": "Không" returns to play, "Có" to the main menu.
        pause(canvas, 4);
        // Quitting replaces the canvas on the display with a form, so the test waits for that
        // before sending the form's command.
        Game.waitFor(() -> iApp.display.getCurrent() != canvas);
        Game.command(new Command("Kh\u00f4ng", Command.OK, 1));
        Game.waitFor(() -> iApp.display.getCurrent() == canvas);
        assertEquals(6, GameCanvas.gameState);
        pause(canvas, 4);
        Game.waitFor(() -> iApp.display.getCurrent() != canvas);
        Game.command(new Command("Co\u0301", Command.EXIT, 0));
        Game.waitForState(2);
        // The '1' key is sent only after the frame counter on the title, state 2, has reached 24.
        Game.waitFor(() -> (Integer) Game.get(null, "frameCounter") >= 24);
        Game.press('1');
        assertEquals(4, GameCanvas.gameState);
        assertTrue("Lưu trữ continues", (Boolean) Game.get(canvas, "hasSave"));

        // Continue: the saved chapter at its start tile, and the hero as he was saved.
        Game.choose(canvas, 1);
        // Continue can pass through state 9 on its way from the menu, so the wait ends only once
        // the state is neither 4 nor 9.
        Game.waitFor(() -> GameCanvas.gameState != 9 && GameCanvas.gameState != 4);
        hero = Game.hero();
        assertEquals(3, canvas.chapterIndex);
        // The start tile (3, 31) is the same tile the chapter was loaded at before saving.
        assertArrayEquals(new int[] {3, 31}, Game.heroTile(canvas));
        // Values are listed in the same order as the assignments above, so a mismatch points
        // straight at the field that was not restored.
        assertArrayEquals(new int[] {123, 35, 3, 77, 200, 33, 60, 21, 17},
                new int[] {hero.gold, hero.exp, hero.level, hero.hp, hero.maxHp, hero.mana, hero.maxMp, hero.attack, hero.defense});
        assertEquals(1, ((byte[]) Game.get(null, "equipped"))[0]);
        assertEquals(5, ((byte[]) Game.get(null, "inventory"))[2]);
        assertEquals(2, ((byte[]) Game.get(null, "bagBytes"))[3]);
    }
}
