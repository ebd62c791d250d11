import java.lang.reflect.Field;

/** Starts the game once in MicroEmulator's headless host and drives it as a player would, with keys. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Game() {
    }

    static synchronized GameCanvas start() throws Exception {
        if (iApp.canvas == null) {
            Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--device",
                    "org/microemu/device/large/device.xml", "--rms", "memory", "--propertiesjad", "src/main/jad/iApp.jad", "--appclassloader", "system", "iApp"}));
            host.setDaemon(true);
            host.start();
            waitFor(() -> iApp.canvas != null);
            // Four times the phone's pace, so that the texts type out sooner.
            set(null, "frameDelay", 20);
        }
        return iApp.canvas;
    }

    /** From the start to the main menu, answering the music question with the left (on) or right (off) soft key. */
    static GameCanvas mainMenu(int answer) throws Exception {
        GameCanvas canvas = start();
        waitForState(0);
        press(answer);
        waitForState(2);
        // The prompt shows after 24 frames of the title.
        waitFor(() -> (Integer) get(null, "frameCounter") >= 24);
        press('1');
        waitForState(4);
        return canvas;
    }

    /** Moves the main menu's cursor to an item and presses Enter on it. */
    static void choose(GameCanvas canvas, int item) throws Exception {
        while ((Integer) get(canvas, "selectedOption") != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!check.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out in state " + GameCanvas.gameState);
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key and waits until the game loop has taken it. */
    static void press(int key) throws Exception {
        GameCanvas canvas = start();
        canvas.keyPressed(key);
        waitFor(() -> !(Boolean) get(canvas, "hasCommand"));
    }

    static void waitForState(int state) throws InterruptedException {
        waitFor(() -> GameCanvas.gameState == state);
    }

    /** A new game from the main menu, through the intro and the first mission text, to play in chapter 0. */
    static GameCanvas play() throws Exception {
        GameCanvas canvas = mainMenu(LEFT_SOFT);
        choose(canvas, 0);
        press(RIGHT_SOFT);
        waitForState(33);
        readText();
        waitForState(6);
        return canvas;
    }

    /** Pages through the text in the box at the top (state 33 or 34) to its end, returning its lines. */
    static String[] readText() throws Exception {
        GameCanvas canvas = start();
        waitFor(() -> GameCanvas.gameState == 33 || GameCanvas.gameState == 34);
        // setGameState names the state before it wraps the text, within the same frame.
        frames(1);
        int state = GameCanvas.gameState;
        String[] lines = (String[]) get(canvas, "dialogLines");
        while (GameCanvas.gameState == state) {
            waitFor(() -> GameCanvas.gameState != state || (Boolean) get(canvas, "lineFinished"));
            press(FIRE);
        }
        return lines;
    }

    /** Leaves the chapter and loads another at a tile, as an exit does. */
    static void load(int chapter, int x, int y) throws Exception {
        GameCanvas canvas = start();
        GameCanvas.gameState = 32;
        frames(3);
        call(canvas, "releaseResources", false);
        canvas.chapterIndex = chapter;
        set(canvas, "anchorPos", new int[] {x, y});
        press(RIGHT_SOFT);
    }

    /** Every enemy of the chapter dies. */
    static void killAll() throws Exception {
        PlayerState[] sprites = (PlayerState[]) get(null, "sprites");
        for (int i = 1; i < (Integer) get(null, "playerCount"); i++) {
            sprites[i].dead = true;
        }
    }

    /** Answers the form on the screen with a command, on the phone's event thread as the phone does. */
    static void command(javax.microedition.lcdui.Command command) throws Exception {
        javax.microedition.lcdui.Displayable form = iApp.display.getCurrent();
        iApp.display.callSerially(() -> iApp.canvas.commandAction(command, form));
    }

    /** Lets n frames of the game loop pass. */
    static void frames(int n) throws InterruptedException {
        int end = GameCanvas.totalTicks + n;
        waitFor(() -> GameCanvas.totalTicks >= end);
    }

    /** Holds a key for n frames, then releases it. */
    static void hold(int key, int n) throws Exception {
        GameCanvas canvas = start();
        press(key);
        frames(n);
        canvas.keyReleased(key);
        frames(2);
    }

    static PlayerState hero() throws Exception {
        return (PlayerState) get(null, "player");
    }

    /** Calls one of the game's own methods. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : GameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The tile under the centre of the hero's collision box. */
    static int[] heroTile(GameCanvas canvas) throws Exception {
        PlayerState hero = (PlayerState) get(null, "player");
        return new int[] {(hero.posX + hero.boxX + hero.boxW / 2) / (Integer) get(canvas, "tileWidth"),
                (hero.posY + hero.boxY + hero.boxH / 2) / (Integer) get(canvas, "tileHeight")};
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
