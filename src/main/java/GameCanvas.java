import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A MIDP canvas that also serves as the body of its own thread and as its own command handler.
 * Most game state is static, so it belongs to the class rather than to any one canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Static, so it is shared by every GameCanvas and keeps its value when a new canvas is created
     * while the class stays loaded.
     */
    static boolean running = false;
    private static boolean loaded = false;
    /**
     * Six labels in a fixed order, so any index used with this table has to stay within 0 to 5.
     */
    private static String[] statLabels = {"Ti\u1ec1n", "C\u00e2\u0301p", "Kinh nghi\u1ec7m", "Ma\u0301u", "Mana",
            "Ph\u00f2ng thu\u0309"};
    /**
     * Nine titles. The first, second and fourth are the same string.
     */
    private static String[] missionTitles = {"Ti\u00eau di\u1ec7t t\u1ea5t c\u1ea3 k\u1ebb th\u00f9!",
            "Ti\u00eau di\u1ec7t t\u1ea5t c\u1ea3 k\u1ebb th\u00f9!",
            "\u0110\u00e1nh b\u1ea1i Ch\u00faa t\u1ec3 c\u1ee7a nh\u1eefng n\u0103m Yorkshire!",
            "Ti\u00eau di\u1ec7t t\u1ea5t c\u1ea3 k\u1ebb th\u00f9!", "\u0110\u00e1nh b\u1ea1i T\u1ed5ng Colonia Bot!",
            "V\u1ed1n c\u1ee7a Mai Anh Seya", "T\u00ecm b\u1ea1o ch\u00faa Curran \u0111a-III!",
            "X\u00f3a c\u1ee7a Andrus, ng\u01b0\u1eddi \u0111\u1ee9ng \u0111\u1ea7u!", "X\u00f3a 1 b\u1ea1o ch\u00faa!"};
    private String[] tips = {"T\u1ed1t m4rlow, ti\u1ebfp t\u1ee5c t\u1ea1m \u1ee9ng! Gi\u00e1o vi\u00ean \u0111\u00e3 r\u1ea5t t\u1ef1 h\u00e0o v\u1ec1 b\u1ea1n!",
            "Ngu\u1ed3n cung c\u1ea5p ma t\u00fay \u0111\u01b0\u1ee3c ch\u00e0o \u0111\u00f3n khi \u0111\u1ebfn \u0111\u00e2y!",
            "\u1ede \u0111\u00e2y \u0111\u00e3 l\u00e0 Wings of Eagle ngh\u1ec1 nghi\u1ec7p!"};
    /**
     * Nine rows, the same count as missionTitles, so one index fits both tables. Rows 5 and 6 are
     * empty arrays, and reading any element of them throws ArrayIndexOutOfBoundsException, so
     * callers must check the length first. Every other row has three strings, and the last string
     * is the same in all of them.
     */
    private String[][] missionTexts = {{"Wings c\u1ee7a c\u00e1c c\u01a1 s\u1edf Eagle g\u1ea7n l\u00e0ng Kaldor b\u1edfi c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng qu\u00e2n \u0111\u1ed9i c\u1ee7a Anh, Robin \u0111\u00e3 \u0111\u01b0\u1ee3c l\u1ec7nh h\u1ed7 tr\u1ee3. Lo\u1ea1i b\u1ecf l\u00e0ng t\u1ea5t c\u1ea3 c\u00e1c k\u1ebb th\u00f9! Ch\u00fa \u00fd! ! ! K\u1ebb th\u00f9 kh\u00e1c nhau v\u1edbi c\u00e1c v\u0169 kh\u00ed kh\u00e1c nhau \u0111\u1ec3 \u0111\u1ed1i ph\u00f3 v\u1edbi! Ch\u1ecdn c\u00e1c lo\u1ea1i v\u0169 kh\u00ed v\u00e0 cung c\u1ea5p cho c\u00e1c k\u1ebb th\u00f9 \u0111\u1ec3 mang l\u1ea1i hi\u1ec7u qu\u1ea3 ch\u1ea5n th\u01b0\u01a1ng Ng\u01b0\u1ee3c l\u1ea1i, thi\u1ec7t h\u1ea1i s\u1ebd l\u00e0 r\u1ea5t th\u1ea5p DOT hi\u1ec3n th\u1ecb l\u00e0 \u0111\u1ec3 g\u00e2y thi\u1ec7t h\u1ea1i m\u1ed9t ph\u00f4ng ch\u1eef l\u1edbn!",
            "\u0110\u00e3 \u0111\u01b0\u1ee3c kh\u00f4i ph\u1ee5c b\u00ecnh t\u0129nh! Wings Eagle l\u1ea5y l\u1ea1i ng\u00f4i l\u00e0ng, Robin \u0111\u00e3 b\u1eaft \u0111\u1ea7u \u0111\u1ec3 di chuy\u1ec3n tr\u00ean!",
            "Nhi\u1ec7m v\u1ee5 \u0111\u00e3 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh v\u00e0 kh\u00f4ng c\u00f3 th\u1ec3 \u0111\u1ec3 l\u1ea1i!"},
            {"V\u01b0\u01a1ng qu\u1ed1c c\u1ee7a l\u1ef1c l\u01b0\u1ee3ng t\u1eeb th\u00e0nh l\u0169y qu\u00e2n s\u1ef1 c\u1ee7a V\u01b0\u01a1ng qu\u1ed1c Yorkshire g\u1ea7n \u0111\u00f3. \u0110\u1ec3 ng\u0103n ch\u1eb7n c\u0103n c\u1ee9 b\u1ecb t\u1ea5n c\u00f4ng m\u1ed9t l\u1ea7n n\u1eefa, Silver Wing Eagle \u0111\u00e3 quy\u1ebft \u0111\u1ecbnh \u0111\u1ec3 t\u1eadn d\u1ee5ng l\u1ee3i th\u1ebf c\u1ee7a Yorkshire phong tr\u00e0o qu\u00e2n s\u1ef1, qu\u00e2n \u0111\u1ed9i l\u00e0 t\u01b0\u01a1ng \u0111\u1ed1i tr\u1ed1ng r\u1ed7ng, b\u1ea5t ng\u1edd Yorkshire.",
            "Qu\u00e2n \u0111\u1ed9i \u0111\u00e3 b\u1ecb lo\u1ea1i b\u1ecf ti\u1ebfp t\u1ee5c di chuy\u1ec3n v\u1ec1 ph\u00eda tr\u01b0\u1edbc \u0111\u1ec3 \u0111\u00e1nh b\u1ea1i c\u00e1c l\u00e3nh ch\u00faa c\u1ee7a n\u01a1i Yorkshire!",
            "Nhi\u1ec7m v\u1ee5 \u0111\u00e3 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh v\u00e0 kh\u00f4ng c\u00f3 th\u1ec3 \u0111\u1ec3 l\u1ea1i!"},
            {"Yorkshire ch\u00faa m\u00e0 th\u1ea5t b\u1ea1i Posa h\u1ed3, s\u1ebd c\u00f3 th\u1ec3 ki\u1ec3m so\u00e1t n\u01a1i Yorkshire",
            "Wings of Eagles l\u1ea5y l\u1ea1i Yorkshire n\u01a1i Robin b\u1eaft \u0111\u1ea7u \u0111\u1ec3 ti\u1ebfp t\u1ee5c cu\u1ed9c h\u00e0nh tr\u00ecnh!",
            "Nhi\u1ec7m v\u1ee5 \u0111\u00e3 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh v\u00e0 kh\u00f4ng c\u00f3 th\u1ec3 \u0111\u1ec3 l\u1ea1i!"},
            {"Wings c\u1ee7a c\u00e1c c\u01a1 s\u1edf Eagle ti\u1ebfp t\u1ee5c ph\u00e1t tri\u1ec3n, cu\u1ed9c \u0111\u1ed1i \u0111\u1ea7u v\u1edbi V\u01b0\u01a1ng qu\u1ed1c c\u1ee7a qu\u00e2n \u0111\u1ed9i trong s\u00f4ng Adams, Mo Yan. Robin \u0111\u00e3 \u0111\u01b0\u1ee3c \u0111\u1eb7t h\u00e0ng \u0111\u1ec3 c\u00f3 \u0111\u01b0\u1ee3c nh\u1eefng th\u00e0nh ph\u1ed1 c\u1ee7a k\u1ebb th\u00f9 Bhutto Gal ti\u1ebfp t\u1ebf.",
            "K\u1ebb th\u00f9 \u0111\u00e3 b\u1ecb lo\u1ea1i b\u1ecf ti\u1ebfp t\u1ee5c di chuy\u1ec3n v\u1ec1 ph\u00eda tr\u01b0\u1edbc \u0111\u1ec3 \u0111\u00e1nh b\u1ea1i T\u1ed5ng Colonia Bot!",
            "Nhi\u1ec7m v\u1ee5 \u0111\u00e3 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh v\u00e0 kh\u00f4ng c\u00f3 th\u1ec3 \u0111\u1ec3 l\u1ea1i!"},
            {"\u0110\u00e1nh b\u1ea1i T\u1ed5ng Colonia Bot! S\u1ebd c\u00f3 th\u1ec3 ki\u1ec3m so\u00e1t th\u00e0nh ph\u1ed1 c\u1ee7a Gal Bhutto",
            "Wings of Eagle ki\u1ec3m so\u00e1t ti\u1ebfp t\u1ebf! Robin v\u1ed1n c\u1ee7a Mai Anh Seya",
            "Nhi\u1ec7m v\u1ee5 \u0111\u00e3 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh v\u00e0 kh\u00f4ng c\u00f3 th\u1ec3 \u0111\u1ec3 l\u1ea1i!"},
            new String[0], new String[0],
            {"Andrus, ng\u01b0\u1eddi \u0111\u1ee9ng \u0111\u1ea7u c\u1ee7a c\u00e1c Hi\u1ec7p s\u0129 \u0111\u00e3 \u0111\u00e1nh b\u1ea1i V\u01b0\u01a1ng qu\u1ed1c c\u1ee7a Imperial Guard l\u00e0 ti\u1ec1n \u0111\u1ec1 c\u1ee7a c\u00e1c b\u1ea1o ch\u00faa \u0111\u00e3 \u0111\u00e1nh b\u1ea1i!",
            "Andrus \u0111\u00e3 l\u1eadt \u0111\u1ed5 ph\u00f2ng ti\u1ebfp theo c\u1ee7a c\u00e1c b\u1ea1o ch\u00faa! T\u1ed1t nh\u1ea5t \u0111\u1ec3 chu\u1ea9n b\u1ecb \u0111\u1ea7y \u0111\u1ee7 tr\u01b0\u1edbc khi \u0111i\u1ec1u n\u00e0y!",
            "Nhi\u1ec7m v\u1ee5 \u0111\u00e3 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh v\u00e0 kh\u00f4ng c\u00f3 th\u1ec3 \u0111\u1ec3 l\u1ea1i!"},
            {"Curran \u0111\u00e3 \u0111\u00e1nh b\u1ea1i b\u1ea1o ch\u00faa III v\u00e0 nhi\u1ec1u h\u01a1n n\u1eefa!",
            "B\u1ea1o ch\u00faa \u0111\u00e3 gi\u1ea3m, m\u1ed9t k\u1ef7 nguy\u00ean m\u1edbi.",
            "Nhi\u1ec7m v\u1ee5 \u0111\u00e3 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh v\u00e0 kh\u00f4ng c\u00f3 th\u1ec3 \u0111\u1ec3 l\u1ea1i!"}};
    private int level;
    private int startX;
    private int startY;
    private boolean mapCleared = false;
    private String[] dialogLines = null;
    private boolean dialogOpen = false;
    private int dialogIndex = 0;
    /**
     * Static like the save flag below, so both values outlive any single canvas instance.
     */
    private static int killCount = 0;
    private static boolean saveExists = false;
    private int tileSize = 16;
    static boolean soundEnabled = false;
    private static int animFrame3 = 0;
    private static String[] currentText = null;
    /**
     * Two pages, each beginning and ending with a newline.
     */
    private static String[] introStory = {"\n\u4e2d\u4e16\u7eaa\u7684\u6b27\u6d32\uff0c\u9a91\u58eb\u7684\u94c1\u8e44\u8df5\u8e0f\u4e0b\u7684\uff0c\u662f\u5904\u5728\u6c34\u6df1\u706b\u70ed\u4e2d\u7684\u8d2b\u82e6\u767e\u59d3\u3002\u9ec4\u660f\uff0c\u5728\u5df2\u7ecf\u5316\u4f5c\u5e9f\u589f\u7684\u5c0f\u6751\u585e\u5c14\u514b\u65af\uff0c\u7a7a\u6c14\u4e2d\u5f25\u6f2b\u7740\u6d53\u91cd\u7684\u8840\u8165\u548c\u7126\u7cca\u6c14\u5473\u3002\u6709\u5b69\u5b50\u7a1a\u5ae9\u7684\u54ed\u58f0\u8fdc\u8fdc\u7684\u4f20\u6765\uff0c\u900f\u7740\u6df1\u6df1\u7684\u6050\u60e7\u548c\u65e0\u52a9\u3002\u4e00\u4e2a\u4e00\u8eab\u9ed1\u8863\u7684\u8eab\u5f71\u8d70\u6765\uff0c\u62b1\u8d77\u4e86\u5b69\u5b50\uff0c\u7136\u540e\u5e26\u7740\u8fd9\u4e2a\u53ef\u601c\u7684\u5b64\u513f\u8f6c\u8eab\u79bb\u53bb\u3002\n",
            "\n\u53c8\u662f\u4e00\u4e2a\u9ec4\u660f\uff0c\u88ab\u4eba\u9057\u5fd8\u7684\u5c0f\u6751\u585e\u5c14\u514b\u65af\u9644\u8fd1\u7684\u5c71\u5d16\u4e0a\uff0c\u4e00\u4e2a\u4e00\u8eab\u9ed1\u8863\u7684\u9752\u5e74\u9762\u5bf9\u7740\u5c0f\u6751\u7684\u5e9f\u589f\u9759\u9759\u77d7\u7acb\u3002\u5f53\u5e74\u90a3\u4e2a\u53ef\u601c\u7684\u5b64\u513f\u5982\u4eca\u5df2\u7ecf\u6210\u957f\u4e3a\u4e00\u4e2a\u8eab\u624b\u77eb\u5065\u7684\u6218\u58eb\u3002\n"};
    /**
     * Two entries. The second is only a short credit line.
     */
    private static String[] controlsHelp = {"\n\u4e2d\u4e16\u7eaa\u7684\u6b27\u6d32\uff0c\u9a91\u58eb\u7684\u94c1\u8e44\u8df5\u8e0f\u4e0b\u7684\uff0c\u662f\u5904\u5728\u6c34\u6df1\u706b\u70ed\u4e2d\u7684\u8d2b\u82e6\u767e\u59d3\u3002\u9ec4\u660f\uff0c\u5728\u5df2\u7ecf\u5316\u4f5c\u5e9f\u589f\u7684\u5c0f\u6751\u585e\u5c14\u514b\u65af\uff0c\u7a7a\u6c14\u4e2d\u5f25\u6f2b\u7740\u6d53\u91cd\u7684\u8840\u8165\u548c\u7126\u7cca\u6c14\u5473\u3002\u6709\u5b69\u5b50\u7a1a\u5ae9\u7684\u54ed\u58f0\u8fdc\u8fdc\u7684\u4f20\u6765\uff0c\u900f\u7740\u6df1\u6df1\u7684\u6050\u60e7\u548c\u65e0\u52a9\u3002\u4e00\u4e2a\u4e00\u8eab\u9ed1\u8863\u7684\u8eab\u5f71\u8d70\u6765\uff0c\u62b1\u8d77\u4e86\u5b69\u5b50\uff0c\u7136\u540e\u5e26\u7740\u8fd9\u4e2a\u53ef\u601c\u7684\u5b64\u513f\u8f6c\u8eab\u79bb\u53bb\u300220\u5e74\u540e\u7684\u4e00\u4e2a\u9ec4\u660f\uff0c\u88ab\u4eba\u9057\u5fd8\u7684\u5c0f\u6751\u585e\u5c14\u514b\u65af\u9644\u8fd1\u7684\u5c71\u5d16\u4e0a\uff0c\u4e00\u4e2a\u4e00\u8eab\u9ed1\u8863\u7684\u9752\u5e74\u9762\u5bf9\u7740\u5c0f\u6751\u7684\u5e9f\u589f\u9759\u9759\u77d7\u7acb\u3002\u5f53\u5e74\u90a3\u4e2a\u53ef\u601c\u7684\u5b64\u513f\u5982\u4eca\u5df2\u7ecf\u6210\u957f\u4e3a\u4e00\u4e2a\u8eab\u624b\u77eb\u5065\u7684\u6218\u58eb\u3002\n\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\n5\u952e\uff1a\u780d\u6740\n*\u952e\uff1a\u5207\u6362\u6b66\u5668\n",
            "Vh by mintleaf"};
    /**
     * Seven entries. Only the third ends with a colon.
     */
    private static String[] menuItems = {"Chi\u00ea\u0301n now", "L\u01b0u tr\u01b0\u0303", "\u00c2m thanh:",
            "Vh mintleaf", "V\u1ec1 c\u00e1c tr\u00f2 ch\u01a1i", "Th\u00eam Tr\u00f2 ch\u01a1i",
            "Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i"};
    private static String noDataMessage = "Kh\u00f4ng c\u00f3 h\u1ed3 s\u01a1";
    /**
     * None of these tables has an initializer, so each stays null until assigned. Reading one
     * before it is filled throws NullPointerException.
     */
    private static String[] labelNames;
    private static String[] hintNames;
    private static String[] buyLabels;
    private static String[] sellLabels;
    private static String[] itemMenuItems;
    private static String[] cancelLabels;
    private static String[] altMenuLabels;
    private static String[] suffixTexts;
    private static String[] detailLabels;
    private static String[] bonusLabels;
    private static String[] itemNames2;
    private static String[][] baseStats;
    private static String[][] itemNames;
    private static byte[] cellFlagsA;
    private static byte[] rawData;
    private static int[][] levelData;
    private static int[][] cardTable;
    /**
     * State codes are bytes, so they range from -128 to 127.
     */
    private static byte stateCode;
    static boolean[] flags;
    static boolean inBattle;
    private static byte prevState;
    private static byte nextState;
    static byte gameState;
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyLeft;
    static boolean keyRight;
    static boolean keyFire;
    /**
     * Both fields are static final with no initializer, so the language requires a static
     * initializer to assign each exactly once, before any instance exists.
     */
    static final Font font;
    static final int lineHeight;
    private static int kanjiWidth;
    private Thread gameThread;
    private static int frameDelay;
    private static MapLoader mapLoader;
    public static int screenWidth;
    public static int screenHeight;
    static Random random;
    static Image bgImage;
    private static Image logoImage;
    private static Image titleImage;
    private static Image menuImage;
    private static Image arrowImage;
    private static Image frameImage;
    private static Image panelImage;
    private static Image dialogImage;
    private static Image faceImage;
    private static Image[] backgroundImages;
    private static Image numberImage;
    private static Image[] menuSingleImages;
    private static Image[] cornerImages;
    private static Image[] iconImages;
    private static Image[] effectImages;
    private static Image box1Image;
    private static Image barImage;
    private static Image hpBarImage;
    private static Image mpBarImage;
    static Image cursorImage;
    private static Image[] boxImages;
    private static Image[] boxIndexImages;
    private static Image armImage;
    private static Image armImageSource;
    private static Image loadIcon;
    private static Image shadowImage;
    private static Image weaponImage;
    private static Image[] bulletImages;
    private static byte menuState;
    private static Image[] borderImages;
    private byte[][] passability;
    private byte[][] tileLayer;
    private Image backdrop;
    private static PlayerState player;
    private static int spriteCount;
    private static int actorCount;
    private static PlayerState[] sprites;
    private static Actor[] actors;
    int scrollX;
    int scrollY;
    int mapCols;
    int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int viewCols;
    private int viewRows;
    /**
     * The image count and capacity are bytes, which hold at most 127. A cache larger than that
     * would wrap to negative values.
     */
    private static byte imageCount;
    private static byte imageCapacity;
    private static String[] imageKeys;
    private static Image[] imageCache;
    private static byte listCapacity;
    private int collidedId;
    private boolean blocked;
    private boolean pushed;
    private int lastTileIndex;
    private int idCounter;
    private int targetId;
    private static int frameCounter;
    static int totalTicks;
    boolean commandsCleared = false;
    /**
     * Four slots, all zero until set.
     */
    private int[] pathDeltas = new int[4];
    boolean levelUpPending = false;
    private int dialogStep;
    int menuDepth;
    private static boolean bossDefeated;
    private int comboCount;
    private static int shotCount;
    boolean chargingWindow = false;
    private boolean autoFire = false;
    private boolean showTips = false;
    /**
     * Starts at 1, not 0.
     */
    private int selectedLevel = 1;
    private static int counter;
    private static int countdown;
    private static int countdownStart;
    private boolean cursorMoved = false;
    private int animTick = 0;
    /**
     * Four long slots, all zero until set.
     */
    private long[] keyTimes = new long[4];
    private int selectedIndex = 0;
    private int scrollOffset = 0;
    private static int exp;
    private static String[] introText;
    private static int listBase;
    private static int menuOffset;
    private static int menuHeight;
    public int chapterIndex;
    private int loadStep;
    /**
     * Each of the four tileFrame tables holds nine entries of two {x, y} pairs. A {-1, -1} pair is
     * a placeholder that cannot be used as an array index, so any lookup must test for it first.
     * Row 8 here is all placeholders, and so is row 0 in the other three tables.
     */
    private int[][][] tileFrameA = {{{29, 22}, {29, 23}}, {{36, 39}, {37, 39}}, {{11, 1}, {12, 1}}, {{0, 31}, {0, 32}},
            {{8, 1}, {9, 1}}, {{2, 39}, {3, 39}}, {{6, 38}, {7, 38}}, {{4, 19}, {5, 19}}, {{-1, -1}, {-1, -1}}};
    /**
     * Some entries repeat one pair twice, as in row 2, so both halves of such an entry give the
     * same cell.
     */
    private int[][][] tileFrameB = {{{-1, -1}, {-1, -1}}, {{35, 39}, {38, 39}}, {{13, 1}, {13, 1}}, {{27, 39}, {28, 39}},
            {{10, 1}, {10, 1}}, {{4, 39}, {4, 39}}, {{8, 38}, {8, 38}}, {{19, 3}, {19, 4}}, {{-1, -1}, {-1, -1}}};
    private int[][][] tileFrameC = {{{-1, -1}, {-1, -1}}, {{13, 1}, {14, 1}}, {{16, 19}, {17, 19}}, {{29, 39}, {29, 39}},
            {{2, 19}, {3, 19}}, {{20, 19}, {20, 19}}, {{0, 18}, {0, 19}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
    private int[][][] tileFrameD = {{{-1, -1}, {-1, -1}}, {{12, 1}, {15, 1}}, {{18, 19}, {18, 19}}, {{-1, -1}, {-1, -1}},
            {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}, {{0, 20}, {0, 20}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
    /**
     * Nine rows of four entries. Every non-negative value lies from 0 to 8, so it always names
     * another row of this same table, and -1 means no link. Row 8 has no links at all. Rows 1 to 7
     * each point back to the row before and on to the row after, and row 0 points only forward to
     * row 1.
     */
    private int[][] stateTransitions = {{1, -1, -1, -1}, {2, 2, 0, 0}, {1, 1, 3, 3}, {2, 4, 4, -1}, {3, 3, 5, -1}, {4, 4, 6, -1},
            {5, 5, 7, 7}, {8, 6, -1, -1}, {-1, -1, -1, -1}};
    /**
     * Null until assigned.
     */
    private int[][] exitPoints;
}
