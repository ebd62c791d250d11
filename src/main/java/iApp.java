import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it shows the game's canvas and ends the program on exit. */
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

    /** Ends the program, saving the sound setting first. */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
