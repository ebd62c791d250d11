import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu's sound, help, more-games and exit items. */
public class MenuTest {
    private static int musicState(GameCanvas canvas) throws Exception {
        Player music = (Player) Game.get(canvas, "music");
        return music == null ? -1 : music.getState();
    }

    @Test
    public void menuItems() throws Exception {
        List<String> requests = new ArrayList<>();
        org.microemu.app.ui.Message.addListener((level, title, text, throwable) -> requests.add(text));
        GameCanvas canvas = Game.mainMenu(Game.LEFT_SOFT);
        assertEquals("music plays from the title on", Player.STARTED, musicState(canvas));

        // Sound off stops the music, on starts it again.
        Game.choose(canvas, 2);
        assertEquals((byte) 0, Game.get(null, "soundState"));
        assertNotEquals(Player.STARTED, musicState(canvas));
        Game.press(Game.FIRE);
        assertEquals((byte) 1, Game.get(null, "soundState"));
        assertEquals(Player.STARTED, musicState(canvas));

        // The two help pages, wrapped to the screen; the long one scrolls up; Enter and the right soft key go back.
        Game.choose(canvas, 3);
        assertEquals(3, GameCanvas.gameState);
        String[] page = (String[]) Game.get(null, "textBoxLines");
        assertTrue("wrapped into many lines", page.length > 10);
        // A text taller than the screen scrolls up 2 px a frame and stops just before it would fit.
        Game.set(null, "textBoxLines", new String[40]);
        java.util.Arrays.fill((String[]) Game.get(null, "textBoxLines"), "x");
        int end = GameCanvas.screenHeight - 30 - GameCanvas.lineHeight * 40;
        Game.waitFor(() -> (Integer) Game.get(canvas, "scrollOffset") <= end + 2);
        Thread.sleep(300);
        assertTrue(end < (Integer) Game.get(canvas, "scrollOffset"));
        Game.press(Game.FIRE);
        assertEquals(4, GameCanvas.gameState);
        Game.choose(canvas, 4);
        assertEquals(3, GameCanvas.gameState);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(4, GameCanvas.gameState);

        // More games: the phone is asked once for the descriptor's link, and the menu comes back.
        Game.choose(canvas, 5);
        Game.waitForState(4);
        Thread.sleep(500);
        assertEquals(1, requests.stream().filter(t -> t.contains("http://localhost:8080/more-games")).count());

        // Exit: the form hides the game and stops the music; "Không" comes back to the menu.
        Game.choose(canvas, 6);
        Game.waitFor(() -> iApp.display.getCurrent() != canvas);
        Game.waitFor(() -> musicState(canvas) != Player.STARTED);
        Game.command(new Command("Kh\u00f4ng", Command.OK, 1));
        Game.waitFor(() -> musicState(canvas) == Player.STARTED);
        Game.waitFor(() -> iApp.display.getCurrent() == canvas);
        assertEquals(4, GameCanvas.gameState);

        // "Có" saves the sound setting, releases the music and ends the MIDlet.
        Game.choose(canvas, 2);
        Game.choose(canvas, 6);
        Game.waitFor(() -> iApp.display.getCurrent() != canvas);
        Game.command(new Command("Co\u0301", Command.EXIT, 0));
        Game.waitFor(() -> Game.get(canvas, "music") == null);
        RecordStore sound = RecordStore.openRecordStore("SND", false);
        assertArrayEquals(new byte[] {0}, sound.getRecord(1));
        sound.closeRecordStore();
    }
}
