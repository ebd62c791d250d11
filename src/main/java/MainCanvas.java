import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that also acts as a Runnable and as its own CommandListener, so drawing, run() and
 * command handling share the fields below.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    private static String[] textLines = null;
    /**
     * Thirty-six two-value rows; the {-1, -1} rows stay in place, so deleting one would shift the
     * index of every later row.
     */
    private int[][] weaponTypes = {
            {13, 2},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {12, 2},
            {12, 2},
            {28, 22},
            {28, 22},
            {36, 38},
            {36, 38},
            {1, 31},
            {1, 31},
            {17, 18},
            {9, 2},
            {9, 2},
            {-1, -1},
            {28, 38},
            {28, 38},
            {3, 38},
            {-1, -1},
            {2, 18},
            {2, 18},
            {7, 37},
            {-1, -1},
            {20, 20},
            {20, 20},
            {17, 4},
            {17, 4},
            {11, 5},
            {1, 19},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1},
            {-1, -1}
    };
    /**
     * Twenty-four entries whose second twelve repeat the first twelve, each between 1 and 4; edit
     * both halves together to keep them matching.
     */
    private byte[] levelCounts = {2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3, 2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3};
    private int[] tempValues;
    private byte selectedIndex;
    private boolean enabledFlag;
    private int lastselect;
    private Player mediasrt;
    private Image mapImage;
    private Image doorImage;
    private Graphics mapGraphics;
    private Graphics bufferGraphics;
    private int currentFocusItem;
    private int mapLevel;
    private boolean state1;
    public static int BackButtonType;
    private static byte[] key1;
    private static byte[] key;
    private Effect2 t3;
    private Effect2 t4;
    private Effect2 t5;
    private Effect2 t6;
    private Effect2 t2;
    private Effect2 t1;
    /**
     * Parallel to introY: entry i of each forms one point, so both need seven entries.
     */
    private int[] introX = {68, 21, 67, 114, 45, 74, 103};
    private int[] introY = {18, 48, 83, 46, 145, 145, 145};
    private int introUp = 72;
    private int introArrow = 55;
    /**
     * These key fields are static, so every MainCanvas instance shares them and they keep their
     * values after an instance is replaced.
     */
    private static byte[][] keys;
    private static byte[] keysWithOffset;
    private static byte[] remainKeys;
    private static byte[] indexedKeyData;
    private static byte[] actualKeys;
    private static byte[] keyIndexes;
    private static byte[] allKeys;
    private static byte[] checked;
    private static int currentCheck;
    private static int positionCheck;
    private static int visibleRowCount;
    private static int currentObsCheck;
    private static int scrollTop;
    private static int bufferEntryA;
    private static int arrowFrame;
    private static int displayMode;
    private static int lastBufferEntryA;
    private static int displayOffsetP;
    private boolean isFirstRound = true;
    private int gameMode = 0;
    private int selectedPosition1 = -4;
    private static int sharedIndex;
    private boolean enableSound = true;
    private boolean gamePaused = false;
    private int remainLife;
    private boolean canRestore;
    private iApp MIDlet = null;
    private byte showUnlockNotification = 0;
    private Form backForm = null;
    private Form notificationForm = null;
    private Image menuBgImage = null;
    private Image menuItemsImage = null;
    private Image menuArrowImage = null;
    private Image[] bossIcon;
    private static int bestScore1;
    private static int bestScore2;
    private int[] enterX = {35, 88, 140};
    private int[] enterY = {16, 14, 5, 1, -3, -2, 2};
    private int[] selectedPostion;
    private int[][] cursorSwop;
}
