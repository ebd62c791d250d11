import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it shows the game's canvas; destroyed, it saves the sound setting and releases the music. */
public class iApp extends MIDlet {
    static Display display;
    static GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.saveSoundState();
        canvas.releaseMusic();
    }
}
