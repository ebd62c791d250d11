/*
 * Runs a tile-map action role-playing game on one Canvas, whose behaviour is keyed by the static
 * byte gameState. The constructor starts a thread in run(). Each frame, run handles at most one
 * pending key from keyPressed, advances the current state (splash and loading steps, title menu,
 * play through updatePlay, typed dialogue), repaints, and waits until paint() has set framePainted
 * before padding the frame out to frameDelay. paint() switches on the same state to draw menus,
 * loading bars, the scrolled map with depth-sorted sprites and effects, the HUD and the sliding
 * Effect2 panels. loadChapter opens a PakReader, restores the "ROLE" record written by saveRole
 * when asked, spawns units from map layers, and builds the exit cells that walkPath watches to
 * move between chapters. Inventory, bag, equipment and the sprite and effect pools are static, so
 * every instance shares them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The constructor starts a thread that runs this object's run(). As CommandListener it receives
 * the commands of exitForm and backToMenuForm, which commandAction tells apart by reference.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static boolean running = false;
    /**
     * Set when the all-dead event fires in chapter 8. In state 33 the confirm key on the last
     * dialogue page then calls showMessage(-1) instead of returning to play. It is stored in the
     * role record, restored from it, and cleared on every frame of loading state 31.
     */
    private static boolean gameWon = false;
    /**
     * Six labels for the status page (state 16). drawPanel pairs row i with the i-th drawNumber
     * call, which prints gold, level, exp, hp, mana and defense in that order, so reordering one
     * side mislabels the values.
     */
    private static String[] statLabels = {"Ti\u1ec1n", "C\u00e2\u0301p", "Kinh nghi\u1ec7m", "Ma\u0301u", "Mana",
            "Ph\u00f2ng thu\u0309"};
    /**
     * Indexed by chapterIndex when the mission page opens (game-menu entry 3) while the map is not
     * yet cleared, so it needs one entry for each chapter 0 to 8.
     */
    private static String[] missionTitles = {"Ti\u00eau di\u1ec7t t\u1ea5t c\u1ea3 k\u1ebb th\u00f9!",
            "Ti\u00eau di\u1ec7t t\u1ea5t c\u1ea3 k\u1ebb th\u00f9!",
            "\u0110\u00e1nh b\u1ea1i Ch\u00faa t\u1ec3 c\u1ee7a nh\u1eefng n\u0103m Yorkshire!",
            "Ti\u00eau di\u1ec7t t\u1ea5t c\u1ea3 k\u1ebb th\u00f9!", "\u0110\u00e1nh b\u1ea1i T\u1ed5ng Colonia Bot!",
            "V\u1ed1n c\u1ee7a Mai Anh Seya", "T\u00ecm b\u1ea1o ch\u00faa Curran \u0111a-III!",
            "X\u00f3a c\u1ee7a Andrus, ng\u01b0\u1eddi \u0111\u1ee9ng \u0111\u1ea7u!", "X\u00f3a 1 b\u1ea1o ch\u00faa!"};
    /**
     * Indexed by kind - 11 of the unit the hero bumped when state 34 starts: entry 0 belongs to
     * kind 11, entry 1 to kind 12 and entry 2 to kind 13.
     */
    private String[] tips = {"T\u1ed1t m4rlow, ti\u1ebfp t\u1ee5c t\u1ea1m \u1ee9ng! Gi\u00e1o vi\u00ean \u0111\u00e3 r\u1ea5t t\u1ef1 h\u00e0o v\u1ec1 b\u1ea1n!",
            "Ngu\u1ed3n cung c\u1ea5p ma t\u00fay \u0111\u01b0\u1ee3c ch\u00e0o \u0111\u00f3n khi \u0111\u1ebfn \u0111\u00e2y!",
            "\u1ede \u0111\u00e2y \u0111\u00e3 l\u00e0 Wings of Eagle ngh\u1ec1 nghi\u1ec7p!"};
    /**
     * Indexed [chapterIndex][pendingMissionText - 1] in setGameState(33). Column 0 shows for value
     * 1, set by loadChapter; column 1 for value 2, raised when all spawned units are dead; column
     * 2 for value 3, set by walkPath when an exit is stepped on before the map is cleared. Rows 5
     * and 6 are empty: loadChapter sets no value 1 for those chapters and updatePlay raises no
     * value 2 there.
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
    /**
     * Number of characters of the line being typed that are shown so far. run adds one per frame
     * in states 33 and 34, and paint draws substring(0, typedChars).
     */
    private int typedChars;
    /**
     * Index into dialogLines of the first line on the current two-line page. The confirm key moves
     * it on by 2 once the page has finished typing.
     */
    private int cursorRow;
    /**
     * 0 while the first line of the page is typed and 1 while the second is. At 1, paint shows
     * line cursorRow in full above the partial line cursorRow + 1.
     */
    private int pageLine;
    /**
     * Set by run when the page has finished typing. Only then do the confirm keys in states 33 and
     * 34 turn the page or close the dialogue, and only then does paint show the blinking arrow.
     */
    private boolean lineFinished = false;
    /**
     * Wrapped text of the current dialogue, rebuilt by setGameState for states 33 and 34 at
     * screenWidth - 50 pixels per line.
     */
    private String[] dialogLines = null;
    /**
     * Latch for the all-dead check in updatePlay: once true, reaching zero no longer sets
     * pendingMissionText or advances storyProgress.
     */
    private boolean mapCleared = false;
    /**
     * Count of enemy groups cleared, raised by the all-dead check in chapters 0 to 4 and 7 and
     * saved in the role record. loadChapter compares it with each chapter's threshold to choose
     * between the first spawn set and the second. Example: in chapter 1 a value of 2 fails the
     * "below 2" test, so only kind-13 units appear on tile 42.
     */
    private int storyProgress = 0;
    /**
     * Pending mission text, handled at the start of the next updatePlay. A value of 1 is acted on
     * only when firstEventEnabled is set; 2 and 3 always are. Each handled value is reset to 0, so
     * one event is handled per frame. Static like firstEventEnabled below, so both values outlive
     * any single canvas instance.
     */
    private static int pendingMissionText = 0;
    /**
     * Set by every key that keyPressed accepts, and not cleared in this class. A value 1 from
     * loadChapter therefore waits in pendingMissionText until some key has been accepted. Static,
     * so it carries over to later chapters and later canvases.
     */
    private static boolean firstEventEnabled = false;
    /**
     * Pixel size assumed by paint when it splits scrollX and scrollY into a whole-tile part and a
     * sub-tile offset for drawing mapImage. loadMapData also sizes mapImage in 16-pixel steps (<<
     * 4).
     */
    private int tileSize = 16;
    static boolean soundEnabled = false;
    /**
     * Paints shown of the intro scene. paintIntroScene adds one per paint and switches to the
     * second story page and the second figure at 150. setGameState(32) and loadChapter reset it.
     */
    private static int introFrame = 0;
    private static String[] currentText = null;
    /**
     * Two pages for the intro scene. paintIntroScene shows index min(1, introFrame / 150): page 0
     * for the first 150 paints and page 1 after that.
     */
    private static String[] introStory = {"\n\u4e2d\u4e16\u7eaa\u7684\u6b27\u6d32\uff0c\u9a91\u58eb\u7684\u94c1\u8e44\u8df5\u8e0f\u4e0b\u7684\uff0c\u662f\u5904\u5728\u6c34\u6df1\u706b\u70ed\u4e2d\u7684\u8d2b\u82e6\u767e\u59d3\u3002\u9ec4\u660f\uff0c\u5728\u5df2\u7ecf\u5316\u4f5c\u5e9f\u589f\u7684\u5c0f\u6751\u585e\u5c14\u514b\u65af\uff0c\u7a7a\u6c14\u4e2d\u5f25\u6f2b\u7740\u6d53\u91cd\u7684\u8840\u8165\u548c\u7126\u7cca\u6c14\u5473\u3002\u6709\u5b69\u5b50\u7a1a\u5ae9\u7684\u54ed\u58f0\u8fdc\u8fdc\u7684\u4f20\u6765\uff0c\u900f\u7740\u6df1\u6df1\u7684\u6050\u60e7\u548c\u65e0\u52a9\u3002\u4e00\u4e2a\u4e00\u8eab\u9ed1\u8863\u7684\u8eab\u5f71\u8d70\u6765\uff0c\u62b1\u8d77\u4e86\u5b69\u5b50\uff0c\u7136\u540e\u5e26\u7740\u8fd9\u4e2a\u53ef\u601c\u7684\u5b64\u513f\u8f6c\u8eab\u79bb\u53bb\u3002\n",
            "\n\u53c8\u662f\u4e00\u4e2a\u9ec4\u660f\uff0c\u88ab\u4eba\u9057\u5fd8\u7684\u5c0f\u6751\u585e\u5c14\u514b\u65af\u9644\u8fd1\u7684\u5c71\u5d16\u4e0a\uff0c\u4e00\u4e2a\u4e00\u8eab\u9ed1\u8863\u7684\u9752\u5e74\u9762\u5bf9\u7740\u5c0f\u6751\u7684\u5e9f\u589f\u9759\u9759\u77d7\u7acb\u3002\u5f53\u5e74\u90a3\u4e2a\u53ef\u601c\u7684\u5b64\u513f\u5982\u4eca\u5df2\u7ecf\u6210\u957f\u4e3a\u4e00\u4e2a\u8eab\u624b\u77eb\u5065\u7684\u6218\u58eb\u3002\n"};
    /**
     * Entries 0 and 1 are the text pages opened by main-menu options 3 and 4, and the pause menu's
     * option 2 opens entry 0. With handsetLayout 1 the constructor replaces entry 0; the array is
     * static, so the replacement lasts for the rest of the run.
     */
    private static String[] controlsHelp = {"\n\u4e2d\u4e16\u7eaa\u7684\u6b27\u6d32\uff0c\u9a91\u58eb\u7684\u94c1\u8e44\u8df5\u8e0f\u4e0b\u7684\uff0c\u662f\u5904\u5728\u6c34\u6df1\u706b\u70ed\u4e2d\u7684\u8d2b\u82e6\u767e\u59d3\u3002\u9ec4\u660f\uff0c\u5728\u5df2\u7ecf\u5316\u4f5c\u5e9f\u589f\u7684\u5c0f\u6751\u585e\u5c14\u514b\u65af\uff0c\u7a7a\u6c14\u4e2d\u5f25\u6f2b\u7740\u6d53\u91cd\u7684\u8840\u8165\u548c\u7126\u7cca\u6c14\u5473\u3002\u6709\u5b69\u5b50\u7a1a\u5ae9\u7684\u54ed\u58f0\u8fdc\u8fdc\u7684\u4f20\u6765\uff0c\u900f\u7740\u6df1\u6df1\u7684\u6050\u60e7\u548c\u65e0\u52a9\u3002\u4e00\u4e2a\u4e00\u8eab\u9ed1\u8863\u7684\u8eab\u5f71\u8d70\u6765\uff0c\u62b1\u8d77\u4e86\u5b69\u5b50\uff0c\u7136\u540e\u5e26\u7740\u8fd9\u4e2a\u53ef\u601c\u7684\u5b64\u513f\u8f6c\u8eab\u79bb\u53bb\u300220\u5e74\u540e\u7684\u4e00\u4e2a\u9ec4\u660f\uff0c\u88ab\u4eba\u9057\u5fd8\u7684\u5c0f\u6751\u585e\u5c14\u514b\u65af\u9644\u8fd1\u7684\u5c71\u5d16\u4e0a\uff0c\u4e00\u4e2a\u4e00\u8eab\u9ed1\u8863\u7684\u9752\u5e74\u9762\u5bf9\u7740\u5c0f\u6751\u7684\u5e9f\u589f\u9759\u9759\u77d7\u7acb\u3002\u5f53\u5e74\u90a3\u4e2a\u53ef\u601c\u7684\u5b64\u513f\u5982\u4eca\u5df2\u7ecf\u6210\u957f\u4e3a\u4e00\u4e2a\u8eab\u624b\u77eb\u5065\u7684\u6218\u58eb\u3002\n\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\n5\u952e\uff1a\u780d\u6740\n*\u952e\uff1a\u5207\u6362\u6b66\u5668\n",
            "Vh by mintleaf"};
    /**
     * One label per main-menu option 0 to 6 in run's state-4 switch. paint adds
     * suffixTexts[soundState] to entry 2 and shows noDataMessage for entry 1 when hasSave is
     * false. Right and Left wrap over menuItems.length, so its length sets how many options can be
     * selected.
     */
    private static String[] menuItems = {"Chi\u00ea\u0301n now", "L\u01b0u tr\u01b0\u0303", "\u00c2m thanh:",
            "Vh mintleaf", "V\u1ec1 c\u00e1c tr\u00f2 ch\u01a1i", "Th\u00eam Tr\u00f2 ch\u01a1i",
            "Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i"};
    private static String noDataMessage = "Kh\u00f4ng c\u00f3 h\u1ed3 s\u01a1";
    /**
     * Labels under the equipment slots. Entries 0 to 3 name the worn slots chosen by equipCursor.
     * Entry 4 shows whenever the cursor is in the gear list (equipCursor 4), because drawPanel
     * clamps the index to the last entry.
     */
    private static String[] slotNames = {"V\u00f2ng c\u1ed5", "Gia\u0300y", "A\u0301o gia\u0301p", "Ng\u00f3n tay",
            "Thi\u1ebft b\u1ecb"};
    /**
     * Title over the shop panel: drawPanel uses index 1 when currentTab is 23 and index 0
     * otherwise.
     */
    private static String[] shopTitles = {"M\u1ee5c C\u1eeda h\u00e0ng", "Thi\u1ebft b\u1ecb c\u1eeda h\u00e0ng"};
    /**
     * The second entry is the same string in shopItemOptions, ownItemOptions, bagItemOptions and equippedItemOptions;
     * edit all four together to keep them matching.
     */
    private static String[] shopItemOptions = {"Mua", "Bi\u0323 hu\u0309y bo\u0309"};
    /**
     * Options of the own-goods popup (state 24). Option 0 sells the entry in applyItemChoice;
     * option 1 only closes the popup.
     */
    private static String[] ownItemOptions = {"B\u00e1n", "Bi\u0323 hu\u0309y bo\u0309"};
    /**
     * Options for a bag item (state 20) and for an entry of the gear list in state 18. Option 0
     * uses or equips the piece.
     */
    private static String[] bagItemOptions = {"S\u1eed d\u1ee5ng", "Bi\u0323 hu\u0309y bo\u0309"};
    /**
     * Options for a worn slot in state 18. Option 0 moves the piece back into the first free
     * inventory slot.
     */
    private static String[] equippedItemOptions = {"H\u1ee7y b\u1ecf", "Bi\u0323 hu\u0309y bo\u0309"};
    /**
     * One label per pause option 0 to 4 in run's state-11 switch. drawPauseMenu adds
     * suffixTexts[soundState] to entry 1, and the -7 key in play sizes the popup from these
     * labels, so a longer label widens the box.
     */
    private static String[] pauseMenuLabels = {"Tr\u1edf v\u1ec1 Game", "\u00c2m thanh:", "Vh huy\u00ea\u0301tl\u00ea\u0323",
            "L\u01b0u tr\u00f2 ch\u01a1i", "Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i"};
    /**
     * Indexed by soundState (0 or 1) and appended to the sound entry of both menus.
     */
    private static String[] suffixTexts = {"\u0110\u00f3ng", "M\u01a1\u0309"};
    private static String[] detailLabels = {"Chi ti\u00ea\u0301t", "Gi\u1ea3i th\u00edch"};
    private static String[] bonusLabels = {"Ma\u0301u", "Mana", "Ph\u00f2ng thu\u0309",
            "N\u1ed9i l\u1ef1c \u0111\u1ec3 t\u0103ng c\u01b0\u1eddng", "Y\u00eau c\u1ea7u C\u1ea5p"};
    private static String[] itemNames2 = {"M\u00e1u", "N\u1ed9i l\u1ef1c"};

    // Text tables that are built but never stored
    static {
        String[] typeNames = {"T\u00ecnh tr\u1ea1ng", "Thi\u1ebft b\u1ecb", "H\u00e0ng h\u00f3a", "K\u1ef9 n\u0103ng"};
        String[] COOPERATON = {
            "L\u00e0 l\u1ea7n \u0111\u1ea7u ti\u00ean b\u1ea1n \u0111\u1ebfn \u0111\u00e2y! Tr\u01b0\u1edbc khi l\u00e0m nhi\u1ec7m v\u1ee5, l\u00e0m \u0111\u1ea7u ti\u00ean, th\u1ef1c h\u00e0nh n\u00f3! \u0110\u1ed1i m\u1eb7t v\u1edbi ph\u00eda nam, v\u00e0 sau \u0111\u00f3 ba l\u1ea7n li\u00ean ti\u1ebfp b\u1ea5m ph\u00edm 5 c\u00f3 th\u1ec3 kh\u1edfi \u0111\u1ed9ng m\u1ed9t \u0111\u1eadp!",
            "T\u1ed1t! Ti\u1ebfp theo, nh\u1ea5n ph\u00edm 1 ho\u1eb7c 7 \u0111\u1ec3 ch\u1ecdn c\u00e1c k\u1ef9 n\u0103ng ph\u00e9p thu\u1eadt, l\u1ef1a ch\u1ecdn, b\u1ea5m k\u1ef3 di\u1ec7u 0 ra m\u1eaft ch\u00ednh",
            "T\u1ed1t! Ti\u1ebfp theo, gi\u1eef ph\u00edm 5, khi c\u00e1c b\u1ed3n ch\u1ee9a \u0111\u1ea7y \u0111\u1ee7 n\u0103ng l\u01b0\u1ee3ng \u0111\u01b0\u1ee3c ph\u00e1t h\u00e0nh, n\u00f3 s\u1ebd kh\u1edfi \u0111\u1ed9ng b\u1ed5 sung c\u00e1c k\u1ef9 n\u0103ng mana \u0111\u1ecf",
            "T\u1ed1t! \u0110\u1ec3 t\u00ecm chung \u0111\u1ec3 ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 c\u1ee7a b\u1ea1n \u1edf ph\u00eda t\u00e2y c\u1ee7a t\u00f4i!",
            "T\u1ed1t! \u0110\u1ec3 t\u00ecm chung \u0111\u1ec3 ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 c\u1ee7a b\u1ea1n \u1edf ph\u00eda t\u00e2y c\u1ee7a t\u00f4i!"};
        (new String[1])[0] = "Xin vui l\u00f2ng ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 m\u1edbi l\u00e0m quen!";
        String[] SHOP_REPLY = {
            "Nh\u00ecn v\u00e0o c\u00f4ng c\u1ee5 c\u1ee7a t\u00f4i! C\u00f3 th\u1ec3 mang l\u1ea1i cho b\u1ea1n s\u1ef1 ng\u1ea1c nhi\u00ean b\u1ea5t ng\u1edd",
            "B\u00ean ngo\u00e0i th\u00e0nh ph\u1ed1 c\u00f3 nhi\u1ec1u huy\u1ec1n tho\u1ea1i c\u1ee7a qu\u00e1i v\u1eadt, c\u1ea3 hai cu\u1ed9c t\u1ea5n c\u00f4ng v\u1eadt l\u00fd v\u00e0 t\u1ea5n c\u00f4ng ph\u00e9p thu\u1eadt, v\u00e0 \u0111\u1ed1i ph\u00f3 v\u1edbi h\u1ecd \u0111\u1ec3 s\u1eed d\u1ee5ng c\u00e1ch th\u00edch h\u1ee3p \u0111\u1ec3 !",
            "Sau khi nh\u1eadn \u0111\u01b0\u1ee3c nhi\u1ec7m v\u1ee5? C\u00e1ch nhanh ch\u00f3ng! !",
            "C\u00f3 nh\u1eefng g\u00ec c\u1ea7n? Mua n\u00f3 cho t\u00f4i! T\u00f4i \u1edf \u0111\u00e2y m\u1ecdi th\u1ee9 l\u00e0 t\u1ed1t nh\u1ea5t!"};
        String[] GUARD_REPLY = {
            "T\u00f4i \u1edf \u0111\u00e2y \u0111\u1ec3 b\u1ea3o v\u1ec7, ch\u1ecbu tr\u00e1ch nhi\u1ec7m b\u1ea3o v\u1ec7 an to\u00e0n th\u00e0nh ph\u1ed1. B\u1ea1n kh\u00f4ng nh\u1eadn \u0111\u01b0\u1ee3c m\u1ed9t nhi\u1ec7m v\u1ee5, t\u00f4i kh\u00f4ng th\u1ec3 \u0111\u1ec3 cho qu\u00e1 kh\u1ee9 c\u1ee7a b\u1ea1n!",
            "Nh\u1ea5n n\u00fat t\u1ea5n c\u00f4ng c\u00f3 th\u1ec3 m\u1edf \u1edf ph\u00eda tr\u01b0\u1edbc c\u1ee7a ng\u00f4i m\u1ed9 t\u1eadp th\u1ec3 c\u01a1 quan nghi\u00eam tr\u1ecdng, do \u0111\u00f3, l\u00e0 c\u01a1 quan c\u00f3 \u0111\u00e1m m\u00e2y ngh\u0129a trang! Ch\u00fa \u00fd! L\u01b0u trong ngh\u0129a trang v\u00e0 sau \u0111\u00f3 \u0111\u1ecdc c\u00e1c t\u1eadp tin s\u1ebd \u0111\u01b0\u1ee3c g\u1eedi tr\u1edf l\u1ea1i l\u1ed1i v\u00e0o!",
            "V\u00ec v\u1eady, r\u1eb1ng \u00f4ng c\u00f3 th\u1ec3 nh\u1ea5n n\u00fat t\u1ea5n c\u00f4ng trong c\u00e1c t\u1ea3ng \u0111\u00e1 \u1edf ph\u00eda tr\u01b0\u1edbc di chuy\u1ec3n, l\u00e0m m\u1ecbn qua m\u00ea cung! Ch\u00fa \u00fd! L\u01b0u trong m\u00ea cung n\u00e0y v\u00e0 sau \u0111\u00f3 \u0111\u1ecdc c\u00e1c t\u1eadp tin s\u1ebd \u0111\u01b0\u1ee3c g\u1eedi tr\u1edf l\u1ea1i l\u1ed1i v\u00e0o!",
            "Tr\u00ean m\u1ed9t \u1ed5 \u0111\u0129a flash, b\u1ea1n c\u00f3 th\u1ec3 g\u1eedi \u0111\u1ebfn c\u00e1c v\u1ecb tr\u00ed ti\u1ebfp theo, cho \u0111\u1ebfn khi ra kh\u1ecfi m\u00ea cung!",
            "Hello! T\u00f4i l\u1ec7nh b\u1ea3o v\u1ec7. Kh\u00f4ng ph\u1ea3i l\u00e0 d\u1ec5 d\u00e0ng \u0111\u1ec3 \u0111\u1ebfn \u0111\u00e2y! Nhi\u1ec7m v\u1ee5 c\u1ee7a t\u00f4i ho\u00e0n th\u00e0nh, \u00f4ng c\u00f3 th\u1ec3 \u0111i!"};
        String[] TOWN_MAYOR = {"",
            "B\u00ean ngo\u00e0i ngh\u0129a trang g\u1ea7n \u0111\u00e2y ngo\u1ea1i tr\u1eeb x\u1ea3y ra! N\u1ebfu con ma \u0111\u00e3 s\u1ed1ng l\u1ea1i! \u0110\u1ed1i v\u1edbi s\u1ef1 an to\u00e0n c\u1ee7a th\u00e0nh ph\u1ed1 \u0111\u1ec3 ti\u00eau di\u1ec7t ch\u00fang!",
            "B\u00ean ngo\u00e0i b\u00e0n th\u1edd ph\u00eda b\u1eafc nh\u01b0 n\u1ebfu c\u00f3 m\u1ed9t con qu\u00e1i v\u1eadt b\u1ecb nhi\u1ec5m khu\u1ea9n, ti\u00eau di\u1ec7t ch\u00fang!",
            "L\u1ec7nh b\u1ea3o v\u1ec7 c\u1ee7a ch\u00fang t\u00f4i \u0111i ra ngo\u00e0i ph\u01b0\u01a1ng \u0110\u00f4ng, ch\u1ec9 c\u00f3 anh ta s\u1ebd nh\u1eadn \u0111\u01b0\u1ee3c tr\u1edf l\u1ea1i \u0111\u1ec3 ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 cu\u1ed1i c\u00f9ng",
            "L\u1ec7nh b\u1ea3o v\u1ec7 \u0111\u00e3 tr\u1edf l\u1ea1i \u0111\u1ec3 ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 cu\u1ed1i c\u00f9ng \u0111\u1ec3 \u0111i ra ngo\u00e0i ph\u01b0\u01a1ng T\u00e2y, n\u00ean th\u1ecb tr\u1ea5n \u0111\u1ec3 kh\u00f4i ph\u1ee5c l\u1ea1i xem tr\u01b0\u1edbc \u0111\u00f3!"};
        (new String[1])[0] = "Hello!";
        String[] NAMES3 = {"ID", "B\u00e0i t\u00ean", "Ma\u0301u", "Mana", "Ph\u00f2ng thu\u0309", "N\u1ed9i l\u1ef1c",
            "M\u1eb7c c\u00e1c b\u1ed9 ph\u1eadn", "B\u00e0i m\u00f4 t\u1ea3"};
    }
    /**
     * Rows are addressed by gear id - 1; ids are the 1-based values kept in equipped, inventory
     * and the gear shop window. Column 1 is the name drawn in the item popup and in reward
     * messages, and column 2 is the text that showItemInfo wraps into the popup. Example: id 4
     * reads row 3.
     */
    private static String[][] gearInfo = {
        {"0", " v\u00f2ng c\u1ed5 amber", "V\u00f2ng c\u1ed5",
            "\u0110\u01b0\u1ee3c th\u1ef1c hi\u1ec7n b\u1edfi gi\u1edbi qu\u00fd t\u1ed9c h\u1ed3 hi\u1ebfm th\u01b0\u1eddng v\u1edbi c\u00e1c ph\u1ee5 ki\u1ec7n."},
        {"1", "Vo\u0300ng Mammoth", "V\u00f2ng c\u1ed5",
            "\u0110\u01b0\u1ee3c l\u00e0m t\u1eeb ng\u00e0 voi kh\u1ed5ng l\u1ed3 hi\u1ebfm, r\u1ea5t hi\u1ebfm, th\u01b0\u1eddng l\u00e0 gi\u1edbi qu\u00fd t\u1ed9c, n\u00f3i r\u1eb1ng sau khi m\u1eb7c m\u1ed9t hi\u1ec7u \u1ee9ng b\u00ed \u1ea9n, c\u00f3 th\u1ec3 c\u1ea3i thi\u1ec7n kh\u1ea3 n\u0103ng c\u1ee7a m\u00ecnh."},
        {"2", "v\u00f2ng c\u1ed5 va\u0300ng", "V\u00f2ng c\u1ed5",
            "L\u00e0m b\u1eb1ng v\u00e0ng, l\u00e0 m\u1ed9t bi\u1ec3u t\u01b0\u1ee3ng tr\u1ea1ng th\u00e1i, v\u00e0 c\u00f3 th\u1ec3 k\u00edch th\u00edch n\u0103ng l\u01b0\u1ee3ng ti\u1ec1m n\u0103ng c\u1ee7a c\u01a1 th\u1ec3 c\u1ee7a ri\u00eang b\u1ea1n."},
        {"3", "Chi\u1ebfn binh kh\u1edfi \u0111\u1ed9ng", "Boots",
            "C\u1eeda h\u00e0ng b\u00e1n \u00e1o gi\u00e1p ph\u1ed5 bi\u1ebfn nh\u1ea5t, ph\u00f2ng th\u1ee7 chung."},
        {"4", "Brave kh\u1edfi \u0111\u1ed9ng", "Boots",
            "Blacksmith ng\u01b0\u1eddi \u0111\u00e0n \u00f4ng \u0111\u1eb7c bi\u1ec7t t\u00f9y ch\u1ec9nh cho kh\u1edfi \u0111\u1ed9ng Warriors c\u00f3 th\u1ec3 ch\u1ecbu \u0111\u01b0\u1ee3c cu\u1ed9c t\u1ea5n c\u00f4ng cao h\u01a1n."},
        {"5", "Dragonscale Boots", "Boots",
            "H\u00ecnh nh\u01b0 kh\u1edfi \u0111\u1ed9ng Dragonscale \u0111\u1ec3 t\u1ea1o ra c\u1ef1c k\u1ef3 kh\u00f3 kh\u0103n, nh\u01b0ng c\u00f3 m\u1ed9t l\u1ef1c l\u01b0\u1ee3ng qu\u1ed1c ph\u00f2ng m\u1ea1nh m\u1ebd."},
        {"6", "Black samurai kh\u1edfi \u0111\u1ed9ng", "Boots",
            "Ph\u00f2ng thu\u0309 l\u00e0 r\u1ea5t cao, theo truy\u1ec1n thuy\u1ebft, n\u00e2ng cao hi\u1ec7u qu\u1ea3 chi\u1ebfn \u0111\u1ea5u c\u1ee7a hi\u1ec7u \u1ee9ng kh\u1edfi \u0111\u1ed9ng \u0111\u01b0\u1ee3c m\u1eb7c b\u1edfi c\u00e1c chi\u1ebfn binh m\u00e0u \u0111en c\u1ee7a th\u1eddi c\u1ed5 \u0111\u1ea1i."},
        {"7", "Thi\u00ean Ch\u00faa kh\u1edfi \u0111\u1ed9ng", "Boots",
            "Artifact, ch\u1ec9 \u01b0a chu\u1ed9ng b\u1edfi c\u00e1c v\u1ecb th\u1ea7n \u0111\u1ec3 c\u00f3 \u0111\u01b0\u1ee3c. S\u1ee9c m\u1ea1nh c\u1ee7a v\u00f4 c\u00f9ng."},
        {"8", "Chi\u1ebfn binh Da", "A\u0301o gia\u0301p",
            "C\u1eeda h\u00e0ng b\u00e1n \u00e1o gi\u00e1p ph\u1ed5 bi\u1ebfn nh\u1ea5t, ph\u00f2ng th\u1ee7 chung."},
        {"9", "A\u0301o Brave", "A\u0301o gia\u0301p",
            "Blacksmith ng\u01b0\u1eddi \u0111\u00e0n \u00f4ng \u0111\u01b0\u1ee3c t\u00f9y ch\u1ec9nh \u0111\u1eb7c bi\u1ec7t cho c\u00e1c chi\u1ebfn binh \u00e1o gi\u00e1p c\u00f3 th\u1ec3 ch\u1ecbu \u0111\u01b0\u1ee3c m\u1ed9t cu\u1ed9c t\u1ea5n c\u00f4ng cao h\u01a1n."},
        {"10", "Con r\u1ed3ng quy m\u00f4", "A\u0301o gia\u0301p",
            "H\u00ecnh d\u1ea1ng nh\u01b0 \u00e1o gi\u00e1p Dragonscale, \u0111\u1ec3 t\u1ea1o ra v\u00f4 c\u00f9ng kh\u00f3 kh\u0103n, nh\u01b0ng c\u00f3 m\u1ed9t l\u1ef1c l\u01b0\u1ee3ng qu\u1ed1c ph\u00f2ng m\u1ea1nh m\u1ebd."},
        {"11", "Black samurai gi\u00e1p", "A\u0301o gia\u0301p",
            "Cao, qu\u1ed1c ph\u00f2ng, theo truy\u1ec1n thuy\u1ebft, n\u00e2ng cao hi\u1ec7u qu\u1ea3 chi\u1ebfn \u0111\u1ea5u c\u1ee7a c\u00e1c t\u00e1c d\u1ee5ng c\u1ee7a \u00e1o gi\u00e1p \u0111\u01b0\u1ee3c m\u1eb7c b\u1edfi c\u00e1c chi\u1ebfn binh m\u00e0u \u0111en c\u1ee7a th\u1eddi c\u1ed5 \u0111\u1ea1i."},
        {"12", "Thi\u00ean Ch\u00faa \u00e1o gi\u00e1p", "A\u0301o gia\u0301p",
            "Artifact, ch\u1ec9 \u01b0a chu\u1ed9ng b\u1edfi c\u00e1c v\u1ecb th\u1ea7n \u0111\u1ec3 c\u00f3 \u0111\u01b0\u1ee3c. S\u1ee9c m\u1ea1nh c\u1ee7a v\u00f4 c\u00f9ng."},
        {"13", "Golden Ring", "V\u00f2ng",
            "\u0110\u01b0\u1ee3c s\u1eed d\u1ee5ng v\u00e0ng ch\u1ebf bi\u1ebfn th\u00e0nh c\u00e1c v\u00f2ng, m\u1eb7c c\u00f3 th\u1ec3 l\u00e0m t\u0103ng n\u0103ng l\u01b0\u1ee3ng."},
        {"14", "M\u00e0u tr\u1eafng ng\u1ecdc b\u00edch v\u00f2ng", "V\u00f2ng",
            "Hotan, T\u00e2n C\u01b0\u01a1ng s\u1ea3n xu\u1ea5t ch\u1ebf bi\u1ebfn ng\u1ecdc tr\u1eafng t\u1ed1t l\u00e0 r\u1ea5t t\u1ed1n k\u00e9m, c\u00f3 th\u1ec3 n\u00e2ng cao gi\u00e1 tr\u1ecb c\u1ee7a m\u00e1u c\u1ee7a ng\u01b0\u1eddi s\u1eed d\u1ee5ng \u0111\u1ec3 l\u00e0m cho n\u00f3 tr\u00e0n \u0111\u1ea7y n\u0103ng l\u01b0\u1ee3ng."},
        {"15", "Nh\u00e2\u0303n Warriors", "V\u00f2ng",
            "Chi\u1ebfn binh huy\u1ec1n tho\u1ea1i \u0111eo nh\u1eabn, c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c n\u00e2ng l\u00ean, c\u1ea3i thi\u1ec7n s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng."},};
    /**
     * Unlike gearInfo, rows carry no id column, so only a row's position identifies it.
     */
    private static String[][] itemInfo = {
        {"Nh\u1ecf thu\u1ed1c", "S\u1eed d\u1ee5ng c\u00e1c m\u1ee5c",
            "C\u00f3 kh\u1ea3 n\u0103ng \u0111\u1ec3 h\u1ed3i ph\u1ee5c m\u1ed9t c\u00e1ch nhanh ch\u00f3ng."},
        {"Trong potions", "S\u1eed d\u1ee5ng c\u00e1c m\u1ee5c",
            "\u0110\u1ec3 ph\u1ee5c h\u1ed3i s\u1ee9c kh\u1ecfe nhanh ch\u00f3ng, hi\u1ec7u qu\u1ea3 l\u00e0 r\u00f5 r\u1ec7t h\u01a1n so v\u1edbi thu\u1ed1c nh\u1ecf."},
        {"Pi\u0300h ma\u0301u l\u01a1\u0301n", "S\u1eed d\u1ee5ng c\u00e1c m\u1ee5c",
            "Ph\u1ee5c h\u1ed3i m\u1ea1nh m\u1ebd c\u1ee7a y h\u1ecdc v\u1eadt l\u00fd, c\u00e1c lo\u1ea1i thu\u1ed1c t\u1ed1t nh\u1ea5t."},
        {"Quay tr\u1edf l\u1ea1i kh\u1ed1i l\u01b0\u1ee3ng", "S\u1eed d\u1ee5ng c\u00e1c m\u1ee5c",
            "B\u1ea1n c\u00f3 th\u1ec3 tri\u1ec7u t\u1eadp c\u00e1c c\u00e1nh c\u1eeda c\u1ee7a m\u1ed9t th\u1eddi gian kh\u00f4ng gian, v\u00e0 t\u1eeb gi\u1eefa chi\u1ebfn tr\u01b0\u1eddng v\u00e0 th\u00e0nh ph\u1ed1."},
        {"Little Xanh Chai", "S\u1eed d\u1ee5ng c\u00e1c m\u1ee5c",
            "C\u00f3 th\u1ec3 nhanh ch\u00f3ng ph\u1ee5c h\u1ed3i mana."},
        {"Mana", "S\u1eed d\u1ee5ng c\u00e1c m\u1ee5c",
            "C\u00f3 th\u1ec3 nhanh ch\u00f3ng ph\u1ee5c h\u1ed3i mana, hi\u1ec7u qu\u1ea3 l\u00e0 t\u1ed1t h\u01a1n so v\u1edbi l\u1ecd."},
        {"Great xanh Chai", "S\u1eed d\u1ee5ng c\u00e1c m\u1ee5c",
            "Ph\u1ee5c h\u1ed3i m\u1ea1nh m\u1ebd c\u1ee7a c\u00e1c l\u1ecd thu\u1ed1c ma thu\u1eadt, t\u00e1c d\u1ee5ng c\u1ee7a c\u00e1c lo\u1ea1i thu\u1ed1c t\u1ed1t nh\u1ea5t."},};
    /**
     * Every value is below 16, so each one is a valid gearInfo row index; keep that true when
     * editing either table.
     */
    private static byte[] gearDrops = {0, 1, 3, 4, 8, 9, 10, 13};
    /**
     * Values are itemInfo and cardTable rows. grantReward picks one index at random, stores the
     * value + 1 in the bag, and gives nothing when index 3 is drawn.
     */
    private static byte[] itemDrops = {0, 1, 1, 4, 5};
    /**
     * Rows are addressed by gear id - 1. Column 0 is the equip slot (0 to 3, an index into
     * equipped). Columns 1, 2 and 3 are the max HP, attack and defense bonuses that
     * applyEquipDelta applies. Column 5 is the price (half is paid back on a sale) and column 6
     * the level needed to wear the piece. Example: row 9 goes to slot 2, adds 35 defense, costs
     * 20, sells for 10 and needs level 4.
     */
    private static int[][] gearStats = {
        {0, 0, 0, 20, 0, 10, 0},
        {0, 0, 0, 20, 0, 30, 2},
        {0, 0, 0, 20, 0, 80, 10},
        {1, 0, 0, 20, 0, 10, 0},
        {1, 0, 0, 35, 0, 20, 4},
        {1, 0, 0, 40, 0, 40, 6},
        {1, 0, 0, 60, 0, 80, 12},
        {1, 0, 0, 80, 0, 130, 30},
        {2, 0, 0, 20, 0, 10, 0},
        {2, 0, 0, 35, 0, 20, 4},
        {2, 0, 0, 60, 0, 80, 12},
        {2, 0, 0, 80, 0, 130, 30},
        {3, 0, 0, 20, 0, 20, 0},
        {3, 0, 0, 20, 0, 50, 7},
        {3, 0, 0, 20, 0, 90, 13},
    };
    /**
     * Seven rows, the same count as itemInfo. Rows 4 to 6 repeat rows 0 to 2.
     */
    private static int[][] cardTable = {
        {0, 30, 0, 0, 0, 10},
        {0, 60, 0, 0, 0, 20},
        {0, 100, 0, 0, 0, 30},
        {3, 0, 0, 0, 0, 20},
        {0, 30, 0, 0, 0, 10},
        {0, 60, 0, 0, 0, 20},
        {0, 100, 0, 0, 0, 30},};
    /**
     * Which shop grid holds the cursor: 0 the left grid of the hero's own goods, 1 the right grid
     * of the shop's goods. Left and Right cross between them in states 22 and 23.
     */
    private static byte activeGrid;
    /**
     * Set by the confirm key in play: entry 0 when player.kind is 1, entry 1 when it is 2.
     */
    static boolean[] flags = new boolean[2];
    /**
     * Set when the same direction key is pressed twice within 300 ms. updatePlay then makes an
     * extra walkPath call and adds a dash effect each frame until keyReleased clears it with the
     * held flags.
     */
    static boolean dashing = false;
    /**
     * Which shop is open: 22 for items, 23 for gear. paint, showItemInfo and applyItemChoice
     * branch on it, and run sets it to 0 once the shop panel has finished.
     */
    private static byte currentTab;
    /**
     * State to return to when an item popup or a message box closes. showItemInfo sets it to 17,
     * 19 or the current shop tab.
     */
    private static byte nextState;
    // 当前游戏状态
    /**
     * loadChapter sets 9 while a chapter loads and 6 once it is ready.
     */
    static byte gameState;
    /**
     * The four held-direction flags are set by the arrow keys and by 2/4/6/8 in play, and
     * keyReleased clears them together. updatePlay acts on at most one of them per frame.
     */
    static boolean upHeld;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;
    /**
     * While true, keyPressed drops every key. loadChapter holds it for the whole load.
     */
    static boolean keysLocked;
    static final Font font;
    // Height of one line of text
    static final int lineHeight;
    // Width of a full-width character
    private static int kanjiWidth;

    static {
        // Bold small system font used for all text. lineHeight and kanjiWidth are measured from it
        // once, so every layout built on them follows the handset's font metrics.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        // Width of one CJK ideograph in this font.
        kanjiWidth = font.charWidth('\u53e3');
    }
    //游戏循环线程
    private Thread gameThread;
    //帧间隔
    private static int frameDelay;
    /**
     * Opened by loadMap for the chapter's pak file and read by loadMapData; loadChapter releases
     * it and sets it to null at the end.
     */
    private static PakReader mapLoader;
    /**
     * The constructor sets this to 240 whatever the real width is. drawPanel and drawTextBox also
     * clip to a fixed 240 by 320 area.
     */
    public static int screenWidth; //240
    /**
     * The constructor remaps some heights (182 to 204, 144 to 208), so this can differ from
     * getHeight(). The soft-key labels in drawPanel and drawTextBox are placed with getHeight()
     * instead.
     */
    public static int screenHeight;
    /**
     * Shared generator for spawn directions and rewards. Callers shift nextInt() with >>> or take
     * Math.abs before using %, so the result is meant to be non-negative.
     */
    static Random random = new Random();
    static Image bgImage;
    /**
     * Intro-scene images, loaded one or a few per frame in loading state 31 (frames 15 to 19) and
     * drawn by paintIntroScene.
     */
    private static Image horseImage = null;
    private static Image backImage = null;
    private static Image backImage2 = null;
    private static Image fireImage = null;
    private static Image childImage = null;
    private static Image manImage = null;
    private static Image curtainImage = null;
    private static Image faceImage = null;
    /**
     * Two frames of the page-turn arrow in the dialogue bar. paint alternates them with
     * frameCounter / 2 % 2, so each frame shows for two game frames.
     */
    private static Image[] arrowFrames = null;
    private static Image splashImage;
    /**
     * Title and main-menu background, loaded in state 31. run sets it to null when a game starts
     * or a save is loaded.
     */
    private static Image[] backgroundImages;
    /**
     * Arrow drawn left of the selected main-menu label. paint draws the same 13 by 12 region
     * mirrored on the right.
     */
    private static Image[] menuArrowImages;
    /**
     * Two HUD corner pieces: left behind the bars, right behind the face. loadChapter reloads them
     * and releaseResources drops them.
     */
    private static Image[] cornerImages;
    private static Image[] gameMenuImages;
    /**
     * A 3 by 3 frame sheet cut up by drawFrame for the pause menu, the message boxes and the death
     * and win screens.
     */
    private static Image box1Image;
    /**
     * Shown centred for 11 paints after the weapon form changes.
     */
    private static Image weaponAlertImage;
    private static Image portraitImage;
    /**
     * A strip of 11 equal digit cells, 0 to 9 then '-', read by drawNumber. drawPanel computes the
     * cell width as width / 11.
     */
    private static Image digitsImage;
    static Image cursorImage;
    private static Image[] slotImages;
    private static Image[] cursorImages;
    /**
     * Points at itemIconSheet or gearIconSheet depending on the open view. Icons are 24 by 24
     * cells, and icon id - 1 is counted row by row across the sheet.
     */
    private static Image itemIcons;
    private static Image itemIconSheet;
    private static Image gearIconSheet;
    /**
     * Loading animation. loadIcon is clipped to windows of width 14, 18 and 20 at offsets 0, 14
     * and 32, and loadIcon2 holds three equal frames side by side. paint reads both sizes, so both
     * must be loaded before states 9 and 31 are drawn.
     */
    private static Image loadIcon = null;
    private static Image loadIcon2 = null;
    /**
     * Three frame pieces from loadPanelImages: index 0 the corner, 1 the top and bottom edge, 2
     * the side. drawPanel and drawOpeningPanel use them.
     */
    private static Image[] panelImages;
    //声音开关
    private static byte soundState = 1;
    /**
     * Seven border tiles loaded in state 31. drawBarFrame uses index 0 for the corners, 1 for the
     * top and bottom edges and 2 for the sides, each 16 pixels square.
     */
    private static Image[] borderImages;
    /**
     * Per-cell passability, indexed [column][row]. isPassable treats any value above 0 as
     * walkable, and loadChapter also reads values 1 to 5 as spawn markers in chapters 0 and 6.
     */
    private byte[][] passability;
    /**
     * Per-cell tile index into tileSheet, indexed [column][row]. updateWorld draws it, isPassable
     * blocks cells whose byte is negative, and loadChapter reads some values (25, 26, 30, 35, 37,
     * 42) as spawn markers.
     */
    private byte[][] tileLayer;
    private Image tileSheet;
    /**
     * The hero. loadChapter creates it once and keeps it across chapters until
     * releaseResources(true) drops it, and loadMapData puts it in the first free sprite slot.
     */
    private static PlayerState player;
    /**
     * Number of used slots at the front of sprites. spawnUnit appends at this index, and
     * releaseResources resets it to 0.
     */
    private static int playerCount;
    /**
     * High-water mark of effects: slots below it may be null, and addEffect reuses the first null
     * slot before growing it.
     */
    private static int effectCount;
    /**
     * Fixed pool sizes: at most 200 PlayerState slots and 90 Effect slots exist at a time.
     */
    //游戏角色
    private static PlayerState[] sprites = new PlayerState[200];
    // 特效
    private static Effect[] effects = new Effect[90];
    /**
     * Camera offset in pixels, 0 or negative. The map is drawn shifted by it, so -scrollX is the
     * map x at the screen's left edge.
     */
    int scrollX;
    int scrollY;
    /**
     * Map size in tiles, read by loadMapData from the first two header bytes of the map entry,
     * together with the tile size in the next two.
     */
    int mapCols;
    int mapRows;
    private int tileWidth;
    private int tileHeight;
    /**
     * Visible tiles per axis plus one, so a partly shown column or row is still drawn. Example:
     * 240 / 16 = 15 gives 16.
     */
    private int viewCols;
    private int viewRows;
    /**
     * Number of filled entries in imageKeys and cachedImages; clearImageCache resets it to 0.
     */
    private static byte imageCount;
    /**
     * imageKeys and cachedImages are parallel arrays of imageCapacity entries. As a byte, the
     * capacity cannot exceed 127.
     */
    private static byte imageCapacity = 30;
    private static String[] imageKeys = new String[imageCapacity];
    private static Image[] cachedImages = new Image[imageCapacity];
    private static byte listCapacity = 30;
    /**
     * Id of a unit recorded by canMove, or -1. walkPath clears it before each move. The confirm
     * key in play and setGameState(34) look the unit up through findPlayerById.
     */
    private int collidedId;
    /**
     * Set by canMove when a map tile, not a unit, stopped the step; updatePlay then turns the unit
     * round.
     */
    private boolean directionBlocked;
    /**
     * Set by canMove when a living unit other than kind 1 ran into sprites[0]; updatePlay then
     * calls setState(1) on that unit.
     */
    private boolean touchedHero;
    /**
     * Read cursor into the map bytes during loadMapData, then the hero's last tile index in
     * walkPath, which acts on an exit only when that index changes.
     */
    private int lastTileIndex;
    /**
     * Reset per map. spawnUnit increments it before use, so spawned units get ids from 1 while the
     * hero was built with id 0.
     */
    private int idCounter;
    private int targetId;
    /**
     * Frame number within the current state. run counts it up to 500 and then wraps to 0, and
     * setGameState and loadChapter reset it. Timers, blinking (frameCounter / 2 % 2) and enemy
     * phases (% 20, % 30, % 60) are all derived from it.
     */
    private static int frameCounter;
    static int totalTicks;
    /**
     * Set by drawOpeningPanel once the panel has fully opened. run's state-8 handling and loading
     * state 31 clear it together with panelGrowth.
     */
    boolean panelOpen = false;
    /**
     * Opening progress: entry 0 is the half-width growth (0 to 78), entry 1 grows alongside it,
     * and entry 2 is the half-height growth (0 to 20).
     */
    private int[] panelGrowth = new int[4];
    /**
     * Set by grantReward when that reward caused a level-up, and cleared again at the end of the
     * same call.
     */
    boolean levelUp = false;
    /**
     * Written to and read from the role record, and reset to 0 by a new game.
     */
    private int dialogStep;
    int menuDepth;
    /**
     * Written to and read from the role record, and reset by a new game.
     */
    private static boolean dirty = false;
    private int gold;
    /**
     * Reset by loadChapter and raised once per frame for each living kind-23 unit.
     */
    private static int shotCount;
    /**
     * True while frameCounter % 60 is 25 to 35 for a living kind-22 unit, and set false past 35.
     */
    boolean chargingWindow = false;
    private boolean autoFire = false;
    private boolean showTips = false;
    /**
     * Cycled 1 to 4 by keys 1 and 7 in play, wrapping both ways; each press also resets counter.
     */
    private int selectedLevel = 1;
    private static int counter = 0;
    /**
     * Recomputed every frame as countdownStart minus the number of dead sprites seen so far in the
     * loop.
     */
    private static int countdown;
    /**
     * Number of units spawned by loadChapter's chapter blocks. updatePlay starts countdown from it
     * every frame, so the all-dead event needs that many dead entries in sprites.
     */
    private static int countdownStart;
    /**
     * Set by the '*' key. paint shows weaponAlertImage while it is true and clears it after 11
     * paints.
     */
    private boolean weaponAlertShown = false;
    /**
     * Counts main-menu paints and wraps from 44 back to 0.
     */
    private int animTick = 0;
    /**
     * Last press time per direction, in milliseconds, for the 300 ms double-tap that starts a
     * dash.
     */
    private long[] keyTimestamps = new long[4];
    private int alertTimer = 0;
    /**
     * Cursor of the main menu (state 4) and of the pause menu (state 11). run resets it to 0 when
     * either opens.
     */
    private int selectedOption = 0;
    private static int exp;
    /**
     * Lines shown by the text screen (state 3), the mission page and the item popups. wrapText
     * produces them, and they are cleared when the text screen closes.
     */
    private static String[] textBoxLines;
    /**
     * Top of the scrolling text in an item popup, relative to its y; drawTextBox clips the text
     * between y + 26 and y + listBase. Example: lineHeight 14 gives 96, a 70-pixel window.
     */
    private static int listBase = lineHeight * 5 + 26;
    /**
     * Popup size, set by the pause key (from the labels), showMessage and showItemInfo. paint
     * centres the popup at (screen - size) / 2.
     */
    private static int popupWidth;
    private static int popupHeight;
    /**
     * Current chapter, 0 to 8. It indexes the exit tables, missionTexts and missionTitles, and
     * picks the map that loadChapter reads.
     */
    public int chapterIndex;
    /**
     * Loading progress, 0 to 20. paint draws it in state 9 as a bar loadStep * screenWidth / 20
     * pixels wide.
     */
    private int loadStep;
    /**
     * Each of the tables exitCellsA to exitCellsD holds nine entries of two {x, y} pairs. A {-1, -1} pair is
     * a placeholder: flattened, it gives -1 - mapCols, which no cell of the map matches.
     * Row 8 here is all placeholders, and so is row 0 in the other three tables.
     */
    private int[][][] exitCellsA = {{{29, 22}, {29, 23}}, {{36, 39}, {37, 39}}, {{11, 1}, {12, 1}}, {{0, 31}, {0, 32}},
            {{8, 1}, {9, 1}}, {{2, 39}, {3, 39}}, {{6, 38}, {7, 38}}, {{4, 19}, {5, 19}}, {{-1, -1}, {-1, -1}}};
    /**
     * loadChapter flattens row chapterIndex of each of the four exit tables into exitCells[0] to
     * exitCells[3], and the table's position becomes the pairIdx that walkPath uses. Example: in
     * chapter 1, table B holds (35, 39) and (38, 39), so only those two cells lead on, not the
     * cells between them.
     */
    private int[][][] exitCellsB = {{{-1, -1}, {-1, -1}}, {{35, 39}, {38, 39}}, {{13, 1}, {13, 1}}, {{27, 39}, {28, 39}},
            {{10, 1}, {10, 1}}, {{4, 39}, {4, 39}}, {{8, 38}, {8, 38}}, {{19, 3}, {19, 4}}, {{-1, -1}, {-1, -1}}};
    private int[][][] exitCellsC = {{{-1, -1}, {-1, -1}}, {{13, 1}, {14, 1}}, {{16, 19}, {17, 19}}, {{29, 39}, {29, 39}},
            {{2, 19}, {3, 19}}, {{20, 19}, {20, 19}}, {{0, 18}, {0, 19}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
    private int[][][] exitCellsD = {{{-1, -1}, {-1, -1}}, {{12, 1}, {15, 1}}, {{18, 19}, {18, 19}}, {{-1, -1}, {-1, -1}},
            {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}, {{0, 20}, {0, 20}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
    /**
     * Indexed by [chapterIndex][pairIdx], where pairIdx is the row of exitCells the player
     * stepped on. The value becomes the next chapterIndex and is stored as given, including -1.
     * Nine rows of four entries. Every non-negative value lies from 0 to 8, so it always names
     * another row of this same table, and -1 means no link. Row 8 has no links at all. Rows 1 to 7
     * each point back to the row before and on to the row after, and row 0 points only forward to
     * row 1.
     */
    private int[][] exitChapters = {{1, -1, -1, -1}, {2, 2, 0, 0}, {1, 1, 3, 3}, {2, 4, 4, -1}, {3, 3, 5, -1}, {4, 4, 6, -1},
            {5, 5, 7, 7}, {8, 6, -1, -1}, {-1, -1, -1, -1}};
    /**
     * Four arrays of flattened exit cells for the loaded chapter, one per exit table. walkPath
     * compares the hero's tile index against them.
     */
    private int[][] exitCells;
    private static String[] textLines = null;
    /**
     * Arrival tile for each chapter and exit, read at (chapterIndex << 2) + pairIdx with the
     * chapter being left, so four rows per chapter and 36 in all. Example: leaving chapter 1 by
     * table C (pairIdx 2) reads row 6, (28, 22), while exitChapters[1][2] sends the hero to
     * chapter 0. Each {-1, -1} row matches an exit table whose entry for that chapter is a
     * placeholder.
     */
    private int[][] arrivalTiles = {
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
     * Read at (chapterIndex << 1) + pairIdx, so two entries per chapter. For chapter 3, pair 1 that
     * is index 7, which holds 2.
     * Twenty-four entries whose second twelve repeat the first twelve, each between 1 and 4; edit
     * both halves together to keep them matching.
     */
    private byte[] arrivalFacings = {2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3, 2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3};
    /**
     * Tile the hero is walked to by scrollTo when a chapter loads. It is set by a new game, an
     * exit (from arrivalTiles), the portal (7, 9) or the chapter restored from a save.
     */
    private int[] anchorPos;
    /**
     * Facing given to the hero on the next load; walkPath copies it from arrivalFacings.
     */
    private byte arrivalFacing;
    /**
     * True while a key from keyPressed waits for run. run clears it after handling, so two presses
     * before one frame are handled once, with the later code.
     */
    private boolean hasCommand;
    private int lastKey;
    /**
     * Background MIDI player made in state 1. startMusic and stopMusic wrap their calls in try,
     * and releaseMusic closes the player before exit.
     */
    private Player music;
    /**
     * Off-screen copy of the visible tiles, one tile wider and taller than the view. updateWorld
     * redraws it on each play paint, and paint draws it at the sub-tile offset. loadMapData
     * creates it only when it is null, and releaseResources drops it so the next load makes a new
     * one.
     */
    private Image mapImage;
    private Image rowBufferImage;
    private Graphics mapGraphics;
    private Graphics rowBufferGraphics;
    private int currentFocusItem;
    private int mapLevel;
    private boolean mapDirty;
    /**
     * 0, 1 or 2 from the screen height (182 gives 1, 144 gives 0, 220 gives 2). Layout 1 remaps
     * key codes and swaps the soft-key labels. Layout 3 drops the sound entries and leaves the
     * music alone on show and hide.
     */
    public static int handsetLayout;
    /**
     * Parallel to keyCodes: in layout 1, keyPressed maps the absolute code found at index i to
     * keyCodes[i]. Example: 6 or -6 becomes -2 (Down), 22 becomes -6 and 21 becomes -7.
     */
    private static byte[] handsetKeyCodes = {1, 6, 2, 5, 20, 22, 21};
    private static byte[] keyCodes = {-1, -2, -3, -4, -5, -6, -7};
    /**
     * Sliding panels: menu is the game menu, and the others are its pages and the shop. paint
     * updates and draws the non-null ones in the order menu, status, equip, bag, mission, shop, so
     * later ones cover earlier ones. run drops finished ones: menu and shop in play, and the
     * equip, bag and mission pages in state 15.
     */
    private Effect2 menu;
    private Effect2 statusPage;
    private Effect2 equipPage;
    private Effect2 bagPage;
    private Effect2 shopPanel;
    private Effect2 missionPage;
    /**
     * Panel-relative positions of the seven slots: four worn-gear slots, then three gear-bag slots.
     * Parallel to slotY: entry i of each forms one point, so both need seven entries.
     */
    private int[] slotX = {68, 21, 67, 114, 45, 74, 103};
    private int[] slotY = {18, 48, 83, 46, 145, 145, 145};
    /**
     * Panel-relative top-left of the slot name label on the equipment page.
     */
    private int slotLabelX = 72;
    private int slotLabelY = 55;
    /**
     * Row 0 holds 9 values and row 1 holds 11, both ascending within 0..16; code reading one row
     * must not assume the other row's length. This table and the fields below it up to shopTopRow are static, so
     * every GameCanvas instance shares them and they keep their values after an instance is
     * replaced.
     */
    private static byte[][] gearShopGoods = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
    /**
     * The shop's goods: index i holds itemInfo and cardTable row i.
     */
    private static byte[] itemShopGoods = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Four equip slots, indexed by gearStats column 0. 0 means empty.
     */
    private static byte[] equipped;
    /**
     * Visible part of inventory: three entries on the equipment page and six in the gear shop,
     * which allocates a new array. loadInventoryWindow refills it from an absolute start index.
     */
    private static byte[] inventoryWindow;
    /**
     * Equipment inventory of 1-based gearStats ids; 0 is a free slot.
     */
    private static byte[] inventory;
    /**
     * Visible part of bagBytes: nine cells on the bag page and six in the item shop. Both views
     * reallocate it before filling.
     */
    private static byte[] bagWindow;
    /**
     * The 36-slot item bag of 1-based itemInfo rows, with 0 for empty. It is saved with the role
     * and reset to empty when the death or win screen ends.
     */
    private static byte[] bagBytes;
    /**
     * Six visible shop entries, filled by loadItemGoods or loadGearGoods with id + 1, and with 0
     * past the end of the goods list.
     */
    private static byte[] shopWindow;
    /**
     * Values 0 to 3 select a worn slot; 4 means the cursor is in the gear list below.
     */
    private static int equipCursor;
    /**
     * Absolute index, 0 to 35, of the selected inventory entry. inventoryCursor - inventoryTop
     * gives its place in inventoryWindow.
     */
    private static int inventoryCursor;
    private static int inventoryTop;
    /**
     * Top visible row of the bag page. Rows hold three cells, so the window starts at cell bagRow
     * * 3.
     */
    private static int bagRow;
    /**
     * Absolute bag cell, 0 to 35, under the cursor.
     */
    private static int bagCursor;
    /**
     * The option selected in an item popup, 0 or 1; showItemInfo resets it to 0.
     */
    private static int optionCursor;
    /**
     * Shop grid state. The cursors are absolute cell indices (row = cell / 2), and the TopRow
     * fields hold the first visible row of a three-row window.
     */
    private static int ownCursor;
    private static int ownTopRow;
    private static int shopCursor;
    private static int shopTopRow;
    /**
     * True until the first chapter load finishes. It makes loadChapter allocate the window buffers
     * once.
     */
    private boolean firstRun = true;
    /**
     * Scroll position of a text view in pixels. It is set to 0 when a text opens and moved by
     * drawTextBox as the text scrolls.
     */
    private int scrollOffset = 0;
    /**
     * Pixels moved per scroll step in an item popup; negative, so the text moves up.
     */
    private int scrollStep = -4;
    /**
     * Handshake with run: paint sets it to 1, and run waits for that before timing the frame.
     * showNotify and hideNotify also set it, so run is released even when no paint follows.
     */
    private static int framePainted = 0;
    private boolean enableSound = true;
    /**
     * Whether a "ROLE" record exists, checked in loading state 31. The Continue option acts only
     * when it is true.
     */
    private boolean hasSave = false;
    /**
     * Chapter number + 1, recorded when a portal card places a kind-17 unit. On a load reached
     * through a portal, loadChapter places another portal beside the start tile when this is 1 or
     * more.
     */
    private int portalChapter;
    /**
     * True only around the releaseResources and loadChapter calls made when the hero uses a
     * kind-17 unit.
     */
    private boolean viaPortal;
    private iApp app = null;
    /**
     * Counts paints in state 1. Step 0 draws the splash and later steps draw the logo animation;
     * at 40 the splash image is released and the count restarts.
     */
    private byte splashStep = 0;
    private Form exitForm = null;
    private Form backToMenuForm = null;
    private Image logo51Image = null;
    private Image logo52Image = null;
    private Image logoBackground = null;
    private Image[] logoImages;
    /**
     * Sleep in milliseconds for most logo rows.
     */
    private static int animDelay = 40;
    /**
     * Current row of animFrames for drawLogo, capped at 33, the last row.
     */
    private static int logoFrame = 0;
    private int[] enterX = {35, 88, 140};
    /**
     * Vertical offsets for the rising logo rows; baseOffsets[6] is the resting position.
     */
    private int[] baseOffsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Offsets for the swinging logo rows. The constructor assigns this before building animFrames
     * from it.
     */
    private int[] swingOffsets;
    //动画帧表：每行第7项为持续时间
    private int[][] animFrames;


	/**
	 * Fixes the screen size and layout, builds the two confirmation forms, clears the static pools
	 * and starts the game thread in state 1. The pools and item arrays are static, so creating a
	 * canvas also resets the shared data of any earlier one.
	 */
	public GameCanvas(iApp app) {
		swingOffsets = new int[]{18, 15, -2, 0};
		// Built here rather than at the field because it reads swingOffsets, assigned on the line
		// before; a field initializer would still see that array as null.
		animFrames = new int[][]{{2, baseOffsets[6], 0, baseOffsets[6], 1, baseOffsets[6], 500}, {2, baseOffsets[2], 0, baseOffsets[2], 1, baseOffsets[2], animDelay},
				{2, baseOffsets[1], 0, baseOffsets[1], 1, baseOffsets[1], animDelay}, {2, baseOffsets[0], 0, baseOffsets[0], 1, baseOffsets[0], animDelay, 2},
				{-1, swingOffsets[0], -1, swingOffsets[0], -1, swingOffsets[0], animDelay}, {-1, swingOffsets[0], 5, swingOffsets[0], -1, swingOffsets[0], animDelay},
				{-1, swingOffsets[0], 5, swingOffsets[1], -1, swingOffsets[0], animDelay}, {-1, swingOffsets[0], 5, swingOffsets[2], -1, swingOffsets[0], animDelay},
				{-1, swingOffsets[0], 5, swingOffsets[3], -1, swingOffsets[0], animDelay}, {-1, swingOffsets[0], 5, swingOffsets[0], -1, swingOffsets[0], animDelay},
				{-1, swingOffsets[0], 5, swingOffsets[1], 5, swingOffsets[0], animDelay, 1}, {-1, swingOffsets[0], 5, swingOffsets[2], 5, swingOffsets[1], animDelay},
				{5, swingOffsets[0], 5, swingOffsets[3], 5, swingOffsets[2], animDelay}, {5, swingOffsets[1], 5, swingOffsets[0], 5, swingOffsets[3], animDelay},
				{5, swingOffsets[2], 5, swingOffsets[1], 5, swingOffsets[0], animDelay}, {5, swingOffsets[3], 5, swingOffsets[2], 5, swingOffsets[1], animDelay},
				{5, swingOffsets[0], 5, swingOffsets[3], 5, swingOffsets[2], animDelay}, {5, swingOffsets[1], 5, swingOffsets[0], 5, swingOffsets[3], animDelay},
				{5, swingOffsets[2], 2, baseOffsets[0], 5, swingOffsets[0], animDelay}, {5, swingOffsets[3], 2, baseOffsets[1], 5, swingOffsets[1], animDelay},
				{5, swingOffsets[0], 2, baseOffsets[2], 5, swingOffsets[2], animDelay}, {5, swingOffsets[1], 2, baseOffsets[3], 5, swingOffsets[3], animDelay},
				{5, swingOffsets[2], 2, baseOffsets[4], 5, swingOffsets[0], animDelay}, {5, swingOffsets[3], 2, baseOffsets[5], 5, swingOffsets[1], animDelay},
				{3, baseOffsets[0], 2, baseOffsets[6], 5, swingOffsets[2], animDelay}, {3, baseOffsets[1], 2, baseOffsets[6], 5, swingOffsets[3], animDelay},
				{3, baseOffsets[2], 2, baseOffsets[6], 5, swingOffsets[0], animDelay}, {3, baseOffsets[3], 2, baseOffsets[6], 5, swingOffsets[1], animDelay},
				{3, baseOffsets[4], 2, baseOffsets[6], 5, swingOffsets[2], animDelay}, {3, baseOffsets[5], 2, baseOffsets[6], 5, swingOffsets[3], animDelay},
				{4, baseOffsets[0], 2, baseOffsets[6], 3, baseOffsets[6], animDelay}, {4, baseOffsets[1], 2, baseOffsets[6], 3, baseOffsets[6], animDelay},
				{4, baseOffsets[2], 2, baseOffsets[6], 3, baseOffsets[6], animDelay}, {4, baseOffsets[6], 2, baseOffsets[6], 3, baseOffsets[6], 1000}};
		// Full-screen mode is set first, so the getHeight() read below reports the full-screen
		// canvas.
		this.setFullScreenMode(true);
		this.app = app;
		// Width is fixed at 240 whatever the display reports.
		screenWidth = 240;
		screenHeight = getHeight();

		// Only heights of 182, 144 and 220 are remapped; any other height keeps the real value and
		// leaves handsetLayout as it was, which is 0 on first load.
		if(screenHeight==182){
			handsetLayout=1;
			screenHeight=204;
		}else if(screenHeight==144){
			handsetLayout=0;
			screenHeight=208;
		}else if(screenHeight==220){
			handsetLayout=2;
			screenHeight=220;
		}

		// Layout 3 uses shorter menus without the sound entries. drawPauseMenu and paint skip the
		// sound suffix for this layout, and showNotify and hideNotify leave the music alone.
		if(handsetLayout==3){
			menuItems=new String[]{"Chi\u00ea\u0301n now","L\u01b0u tr\u01b0\u0303","Vh huy\u00ea\u0301tl\u00ea\u0323",
					"V\u1ec1 c\u00e1c tr\u00f2 ch\u01a1i","Th\u00eam Tr\u00f2 ch\u01a1i",
					"Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i"};
			pauseMenuLabels=new String[]{"Tr\u1edf v\u1ec1 Game","L\u01b0u tr\u00f2 ch\u01a1i",
					"Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i"};
		}
		else if(handsetLayout==1)
			controlsHelp[0]="\n故事背景：几千年以来，人类一直为了自己的信仰与利益而不断的进行着一场场正义或邪恶的战争。在一次巨大的浩劫之后，一群有正义感人成立了一个秘密组织，目标就是要铲除那些为了获得财富和权力而疯狂杀戮的人们。他们拥有强大的意念力和近身格斗技巧，他们并不直接使用魔法，而是借助某些有魔力的物品来施展类似元素魔法的威力。虽然关于他们的传说已广为人知，但几乎没有人在战场上见识过这些神秘的人物。。。。。。而今，一场灾难正在悄悄的降临，而这些神秘强大的斗士已经作好了战斗的准备。\n\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：系统菜单、取消\n右软键：游戏菜单、确定\nOk和5键：砍杀\n";

		// Default start tile (16, 14) and facing 3. A new game replaces the tile with (1, 28)
		// before the intro.
		anchorPos=new int[2];
		anchorPos[0]=16;
		anchorPos[1]=14;
		arrivalFacing=3;
		// Fresh, empty equipment, inventory and bag. They are static, so this also clears those of
		// any earlier canvas.
		equipped=new byte[4];
		inventory=new byte[36];
		bagBytes=new byte[36];

		// On a new object both forms are still null, so both are built here; commandAction tells
		// them apart by reference.
		if(exitForm==null){
			exitForm=new Form("Thoa\u0301t nak ?");
			exitForm.addCommand(new Command("Co\u0301",Command.EXIT,0));
			exitForm.addCommand(new Command("Kh\u00f4ng",Command.OK,1));
			exitForm.setCommandListener(this);
		}
		if(backToMenuForm==null){
			backToMenuForm=new Form("Tr\u1edf l\u1ea1i menu");
			backToMenuForm.addCommand(new Command("Co\u0301",Command.EXIT,0));
			backToMenuForm.addCommand(new Command("Kh\u00f4ng",Command.OK,1));
			backToMenuForm.setCommandListener(this);
		}

		// State 1 is the splash: run prepares the music at frame 4, loads the splash image at
		// frame 5 and moves to the sound prompt at frame 40.
		gameState = 1;

		// The pools are static and may still hold units and effects from an earlier canvas.
		for(int i=0;i<sprites.length;i++){
			sprites[i] = null;
		}
		for(int i=0;i<effects.length;i++){
			effects[i] = null;
		}
		// Milliseconds per frame. run waits out the rest of it after each paint, so at most 12.5
		// frames are shown per second.
		frameDelay = 80;

		// Started last, so every field above is set before run reads it.
		gameThread = new Thread(this);
		gameThread.start();
	}

	protected final void showNotify() { //焦点进入Canvas
		//状态>=2时恢复音乐
		if(gameState>=2&&handsetLayout!=3){
			startMusic();
		}
		// Lets run go on even if no paint comes after the canvas is shown.
		framePainted=1;
	}

	protected final void hideNotify() { //焦点离开Canvas
		//状态>=2时停止音乐
		if(gameState>=2&&handsetLayout!=3){
			stopMusic();
		}
		framePainted=1;
		// Passes lastKey to keyReleased when the canvas is hidden.
		keyReleased(lastKey);
	}

	// 开始播放音乐
	private void startMusic() {
		if(soundState==0)
			return;
		// While music is still null, before state 1 has created the player, start() throws a
		// NullPointerException, and the catch swallows it.
		try {
			music.start();
		} catch (Exception e) {
		}
	}

	// 停止播放音乐
	private void stopMusic() {
		if(soundState==0)
			return;
		try {
			music.stop();
			music.realize();
		} catch (Exception e) {
		}
	}

	// 删除音乐
	public final void releaseMusic() {
		if (music != null) {
			try {
				// deallocate and close run either way, and their exceptions are not caught here.
				if (music.getState() == Player.STARTED) {
					music.stop();
				}
			} catch (Exception e) {
			}
			music.deallocate();
			music.close();
			music = null;
		}
	}

	// 切换背景音乐开关
	private void toggleMusic() {
		// When turning on, soundState is set before startMusic, and when turning off, music is
		// stopped before clearing it. startMusic and stopMusic do nothing while soundState is 0.
		if (soundState==0) {
			soundState=1;
			startMusic();
		} else {
			stopMusic();
			soundState=0;
		}

	}

	//保存声音设置到记录1
	public static void saveSoundState() {
		// One byte holding the current soundState, kept in the "SND" store.
		byte[] bytes = new byte[1];
		bytes[0] = soundState;
		RecordStore recordStore = null;
		try {
		recordStore=RecordStore.openRecordStore("SND", true);

		// RMS record IDs start at 1, so the first addRecord creates record 1. Errors are
		// swallowed, and the store is closed either way.
		if(recordStore.getNumRecords() > 0){
			recordStore.setRecord(1, bytes, 0, bytes.length);
		}
		else{
			recordStore.addRecord(bytes, 0, bytes.length);
		}
		} catch (Exception e) {
		} finally {
			try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception e) { }
		}

	}

	/**
	 * Switches state and restarts frameCounter, so per-state timers such as the loading steps of
	 * state 31 and the 20-frame death and win screens count from 0. Code that assigns gameState
	 * directly keeps frameCounter running. States 31, 33 and 34 also prepare data that paint reads
	 * at once.
	 */
	private void setGameState(byte state) {
		gameState = state;
		frameCounter = 0;
		switch (gameState) {
			case 0:
				// The sound prompt does not use the loading icons, so they are released.
				loadIcon=null;
				loadIcon2=null;
				break;
			case 31:
				// paint reads both icons' sizes in state 31, so they are loaded before that state
				// is first drawn.
				if(loadIcon==null)
					loadIcon=loadImage("/loadIcon.png");
				if(loadIcon2==null)
					loadIcon2=loadImage("/loadIcon2.png");
				break;
			case 32:
				// Restarts the intro scene from its first frame.
				introFrame=0;
				break;
			case 33:
				// pendingMissionText must be at least 1. Wrap width is screenWidth-50, e.g. 240-50=190.
				dialogLines=wrapText(missionTexts[chapterIndex][pendingMissionText-1],screenWidth-50);
				typedChars=0;
				cursorRow=0;
				pageLine=0;
				lineFinished=false;
				break;
			case 34:
				// findPlayerById must find collidedId, and its kind must be at least 11, since
				// tips starts at type 11.
				PlayerState sprite=findPlayerById(collidedId);
				dialogLines=wrapText(tips[sprite.kind-11],screenWidth-50);
				typedChars=0;
				cursorRow=0;
				pageLine=0;
				lineFinished=false;
				break;
			default:
				break;
		}

	}



    // Per-frame update: level state, player input, enemy movement and attacks, then the effects.
    private void updatePlay() {
        // These checks see the pendingMissionText set by the sprite loop of the previous frame, so the
        // state change lags the last kill by one frame.
        if (firstEventEnabled && pendingMissionText == 1) {
            setGameState((byte) 33);
            pendingMissionText = 0;
        }
        if (pendingMissionText == 2) {
            setGameState((byte) 33);
            pendingMissionText = 0;
            if (chapterIndex == 8) {
                gameWon = true;
            }
        }
        if (pendingMissionText == 3) {
            setGameState((byte) 33);
            pendingMissionText = 0;
        }
        // Only one direction is handled per frame, in the order down, up, right, left.
        // player.act() runs only when no direction is held.
        if (downHeld) {
            // A dash adds a second walkPath call each frame. With weaponForm 2 and anim 3, the
            // extra call walks two steps against the key before the normal step, so the hero ends
            // one step back when nothing blocks. Otherwise it is one more step with the key. The
            // dash image is placed at an offset that depends on the direction.
            if (dashing) {
                if (PlayerState.weaponForm == 2 && player.anim == 3) {
                    walkPath(1, 2);
                    addEffect(new Effect(-1, player.dashImage, 3, sprites[0].posX + 3, sprites[0].posY - 4, 0, 0, 1, 0, (byte) 1, (byte) 0));
                } else {
                    walkPath(2, 1);
                    addEffect(new Effect(-1, player.dashImage, 3, sprites[0].posX + 4, sprites[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPath(2, 1);
        } else if (upHeld) {
            if (dashing) {
                if (PlayerState.weaponForm == 2 && player.anim == 3) {
                    walkPath(2, 2);
                    addEffect(new Effect(-1, player.dashImage, 3, sprites[0].posX + 4, sprites[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPath(1, 1);
                    addEffect(new Effect(-1, player.dashImage, 3, sprites[0].posX + 3, sprites[0].posY - 4, 0, 0, 1, 0, (byte) 1, (byte) 0));
                }
            }
            walkPath(1, 1);
        } else if (rightHeld) {
            if (dashing) {
                if (PlayerState.weaponForm == 2 && player.anim == 3) {
                    walkPath(3, 2);
                    addEffect(new Effect(-1, player.dashImage, 3, sprites[0].posX - 6, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPath(4, 1);
                    addEffect(new Effect(-1, player.dashImage, 3, sprites[0].posX + 13, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPath(4, 1);
        } else if (leftHeld) {
            if (dashing) {
                if (PlayerState.weaponForm == 2 && player.anim == 3) {
                    walkPath(4, 2);
                    addEffect(new Effect(-1, player.dashImage, 3, sprites[0].posX + 13, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                } else {
                    walkPath(3, 1);
                    addEffect(new Effect(-1, player.dashImage, 3, sprites[0].posX - 6, sprites[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
                }
            }
            walkPath(3, 1);
        } else {
            player.act();
        }
        // Example: countdownStart 5 with the fifth dead sprite at index 7 makes countdown reach 0 on
        // that iteration, which raises pendingMissionText to 2. With countdownStart 0, the check passes on the
        // first sprite whether or not any are dead.
        countdown = countdownStart;
        for (int i = 0; i < playerCount; i++) {
            // Kills count only in chapters 0-4, 7 and 8. Only the first group also advances
            // storyProgress. Other chapters never raise the all-dead event here.
            if (chapterIndex < 5 || chapterIndex == 7) {
                if (sprites[i].dead) {
                    countdown--;
                }
                if (countdown == 0 && !mapCleared) {
                    pendingMissionText = 2;
                    mapCleared = true;
                    storyProgress++;
                }
            }
            if (chapterIndex == 8) {
                if (sprites[i].dead) {
                    countdown--;
                }
                if (countdown == 0 && !mapCleared) {
                    pendingMissionText = 2;
                    mapCleared = true;
                }
            }
            // Only living units inside the view take part in combat and movement; isOnScreen also
            // skips null slots.
            if (!sprites[i].dead && isOnScreen(sprites[i])) {
                if (sprites[i].kind > 0) {
                    for (int j = 0; j < effectCount; j++) {
                        if (effects[j] != null) {
                            // Form-to-kind matching: form 0 hits kinds 2 and 3, form 1 kinds 1 and
                            // 5, form 2 kinds 4 and 6. Kinds 7-10 are hit by every form except 2.
                            // Every other positive kind gets hitUnsuited.
                            if (PlayerState.weaponForm == 0 && (sprites[i].kind == 2 || sprites[i].kind == 3)
                                    || PlayerState.weaponForm == 1 && (sprites[i].kind == 1 || sprites[i].kind == 5)
                                    || PlayerState.weaponForm == 2 && (sprites[i].kind == 4 || sprites[i].kind == 6)
                                    || PlayerState.weaponForm != 2 && (sprites[i].kind == 7 || sprites[i].kind == 8 || sprites[i].kind == 9 || sprites[i].kind == 10)) {
                                effects[j].hitSuited(sprites[i]);
                            } else {
                                effects[j].hitUnsuited(sprites[i]);
                            }
                        }
                    }
                }
                // Kind-0 units get onSpriteIdle from each live effect instead of a hit check.
                if (sprites[i].kind == 0) {
                    for (int j = 0; j < effectCount; j++) {
                        if (effects[j] != null) {
                            effects[j].onSpriteIdle(sprites[i]);
                        }
                    }
                }
                // Kinds 1 to 10 and 17 act on even frames only. In frames 0 to 9 of each 20, a
                // unit within 3 columns turns left or right toward the hero, without checking
                // rows. In frames 10 to 19, a unit within 3 rows turns up or down. When the gap on
                // that axis is at most one tile, it fires on every 8th frame.
                if (sprites[i].kind != 0 && (sprites[i].kind < 11 || sprites[i].kind == 17) && frameCounter % 2 == 0) {
                    PlayerState sprite = sprites[i];
                    if (!sprite.dead) {
                        // Distances are whole tiles between top-left positions, so 0 means less
                        // than one tile apart.
                        int colDistance = Math.abs(sprite.posX - player.posX) / tileWidth;
                        int rowDistance = Math.abs(sprite.posY - player.posY) / tileHeight;
                        if (frameCounter % 20 < 10) {
                            if (colDistance <= 3 && colDistance >= 0) {
                                if (sprite.posX > player.posX) {
                                    sprite.setDirection(3);
                                    if (colDistance <= 1 && colDistance >= 0 && frameCounter % 8 == 0) {
                                        // Columns are indexed by direction - 1. Rows are x offset,
                                        // y offset, x step and y step of the shot. Example: facing
                                        // left (3) gives offset (-18, 10) and step (-1, 0).
                                        int[][] shoot = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                                        addEffect(new Effect(10, player.shotImages[0], 1, sprite.posX + shoot[0][sprite.direction - 1], sprite.posY + shoot[1][sprite.direction - 1],
                                                shoot[2][sprite.direction - 1], shoot[3][sprite.direction - 1], 1, sprite.shotPower, (byte) 1, (byte) 1, sprite.direction));
                                    }
                                } else if (sprite.posX < player.posX) {
                                    sprite.setDirection(4);
                                    if (colDistance <= 1 && colDistance >= 0 && frameCounter % 8 == 0) {
                                        int[][] shoot = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                                        addEffect(new Effect(10, player.shotImages[0], 1, sprite.posX + shoot[0][sprite.direction - 1], sprite.posY + shoot[1][sprite.direction - 1],
                                                shoot[2][sprite.direction - 1], shoot[3][sprite.direction - 1], 1, sprite.shotPower, (byte) 1, (byte) 1, sprite.direction));
                                    }
                                }
                            } else if (colDistance == 0 && rowDistance <= 3 && rowDistance >= 0) {
                                if (sprite.posY > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY < player.posY) {
                                    sprite.setDirection(2);
                                }
                            }
                        } else if (rowDistance <= 3 && rowDistance >= 0) {
                            if (sprite.posY > player.posY) {
                                sprite.setDirection(1);
                                if (rowDistance <= 1 && rowDistance >= 0 && frameCounter % 8 == 0) {
                                    int[][] shoot = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                                    addEffect(new Effect(10, player.shotImages[0], 1, sprite.posX + shoot[0][sprite.direction - 1], sprite.posY + shoot[1][sprite.direction - 1],
                                            shoot[2][sprite.direction - 1], shoot[3][sprite.direction - 1], 1, sprite.shotPower, (byte) 1, (byte) 1, sprite.direction));
                                }
                            } else if (sprite.posY < player.posY) {
                                sprite.setDirection(2);
                                if (rowDistance <= 1 && rowDistance >= 0 && frameCounter % 8 == 0) {
                                    int[][] shoot = {{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
                                    addEffect(new Effect(10, player.shotImages[0], 1, sprite.posX + shoot[0][sprite.direction - 1], sprite.posY + shoot[1][sprite.direction - 1],
                                            shoot[2][sprite.direction - 1], shoot[3][sprite.direction - 1], 1, sprite.shotPower, (byte) 1, (byte) 1, sprite.direction));
                                }
                            }
                        } else if (rowDistance == 0 && colDistance <= 3 && colDistance >= 0) {
                            if (sprite.posX > player.posX) {
                                sprite.setDirection(3);
                            } else if (sprite.posX < player.posX) {
                                sprite.setDirection(4);
                            }
                        }
                        // directionBlocked and touchedHero are read right after canMove(sprite) for this same
                        // sprite, so this order must be kept.
                        if (!canMove(sprite)) {
                            // 1 is a fallback for a direction outside 1 to 4. Blocked by the map,
                            // the unit reverses. Blocked by the hero, it switches to state 1.
                            // Blocked by another unit, it stays where it is this frame.
                            int resolvedDirection = 1;
                            if (directionBlocked) {
                                switch (sprite.direction) {
                                    case 1:
                                        resolvedDirection = 2;
                                        break;
                                    case 2:
                                        resolvedDirection = 1;
                                        break;
                                    case 3:
                                        resolvedDirection = 4;
                                        break;
                                    case 4:
                                        resolvedDirection = 3;
                                        break;
                                    default:
                                        break;
                                }
                                turnUnit(sprite, (byte) resolvedDirection);
                            } else if (touchedHero) {
                                sprite.setState((byte) 1);
                            }
                        } else {
                            advanceUnit(sprite);
                        }
                    }
                }
                // Kind 21 measures from the point 20 pixels right of and 10 below its position. It
                // turns horizontally in frames 0 to 34 of each 60 and vertically from frame 35,
                // and it never fires.
                if (sprites[i].kind == 21) {
                    PlayerState sprite = sprites[i];
                    int colDistance = 0;
                    int rowDistance = 0;
                    if (!sprite.dead) {
                        if (sprite.kind > 20) {
                            colDistance = Math.abs(sprite.posX + 20 - player.posX) / tileWidth;
                            rowDistance = Math.abs(sprite.posY + 10 - player.posY) / tileHeight;
                        }
                        if (frameCounter % 60 < 35) {
                            if (colDistance <= 3 && colDistance >= 0) {
                                if (sprite.posX + 20 > player.posX) {
                                    sprite.setDirection(3);
                                } else if (sprite.posX + 20 < player.posX) {
                                    sprite.setDirection(4);
                                }
                            } else if (colDistance == 0 && rowDistance <= 3 && rowDistance >= 0) {
                                if (sprite.posY + 10 > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY + 10 < player.posY) {
                                    sprite.setDirection(2);
                                }
                            }
                        }
                        if (frameCounter % 60 >= 35) {
                            if (rowDistance <= 3 && rowDistance >= 0) {
                                if (sprite.posY + 10 > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY + 10 < player.posY) {
                                    sprite.setDirection(2);
                                }
                            } else if (rowDistance == 0 && colDistance <= 3 && colDistance >= 0) {
                                if (sprite.posX + 20 > player.posX) {
                                    sprite.setDirection(3);
                                } else if (sprite.posX + 20 < player.posX) {
                                    sprite.setDirection(4);
                                }
                            }
                        }
                        if (!canMove(sprite)) {
                            int resolvedDirection = 1;
                            if (directionBlocked) {
                                switch (sprite.direction) {
                                    case 1:
                                        resolvedDirection = 2;
                                        break;
                                    case 2:
                                        resolvedDirection = 1;
                                        break;
                                    case 3:
                                        resolvedDirection = 4;
                                        break;
                                    case 4:
                                        resolvedDirection = 3;
                                        break;
                                    default:
                                        break;
                                }
                                turnUnit(sprite, (byte) resolvedDirection);
                            } else if (touchedHero) {
                                sprite.setState((byte) 1);
                            }
                        } else {
                            advanceUnit(sprite);
                        }
                    }
                }
                // Kind 22 measures from (20, 30) into its sprite and reacts within 4 tiles. It
                // turns horizontally in frames 0 to 24 of each 60, holds chargingWindow on in
                // frames 25 to 35, and turns vertically after that.
                if (sprites[i].kind == 22) {
                    PlayerState sprite = sprites[i];
                    if (!sprite.dead) {
                        int colDistance = Math.abs(sprite.posX + 20 - player.posX) / tileWidth;
                        int rowDistance = Math.abs(sprite.posY + 30 - player.posY) / tileHeight;
                        if (frameCounter % 60 < 25 && colDistance <= 4 && colDistance >= 0) {
                            if (sprite.posX + 20 > player.posX) {
                                sprite.setDirection(3);
                            } else if (sprite.posX + 20 < player.posX) {
                                sprite.setDirection(4);
                            }
                        }
                        if (frameCounter % 60 >= 25 && frameCounter % 60 <= 35) {
                            chargingWindow = true;
                        }
                        if (frameCounter % 60 > 35) {
                            chargingWindow = false;
                            if (rowDistance <= 4 && rowDistance >= 0) {
                                if (sprite.posY + 30 > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY + 30 < player.posY) {
                                    sprite.setDirection(2);
                                }
                            }
                        }
                        if (!canMove(sprite)) {
                            int resolvedDirection = 1;
                            if (directionBlocked) {
                                switch (sprite.direction) {
                                    case 1:
                                        resolvedDirection = 2;
                                        break;
                                    case 2:
                                        resolvedDirection = 1;
                                        break;
                                    case 3:
                                        resolvedDirection = 4;
                                        break;
                                    case 4:
                                        resolvedDirection = 3;
                                        break;
                                    default:
                                        break;
                                }
                                turnUnit(sprite, (byte) resolvedDirection);
                            } else if (touchedHero) {
                                sprite.setState((byte) 1);
                            }
                        } else {
                            advanceUnit(sprite);
                        }
                    }
                }
                if (sprites[i].kind == 23) {
                    PlayerState sprite = sprites[i];
                    if (!sprite.dead) {
                        // shotCount grows by one per frame for each living kind-23 unit.
                        shotCount++;
                        int colDistance = Math.abs(sprite.posX + 20 - player.posX) / tileWidth;
                        int rowDistance = Math.abs(sprite.posY + 25 - player.posY) / tileHeight;
                        // Kind 23 reacts within 4 tiles on a 30-frame cycle: horizontal in frames
                        // 0 to 14, vertical in 16 to 29, and frame 15 matches neither. Its ranges
                        // start above 0, so a zero gap on the tested axis does not turn it.
                        if (frameCounter % 30 <= 14) {
                            if (colDistance <= 4 && colDistance > 0) {
                                if (sprite.posX + 20 > player.posX) {
                                    sprite.setDirection(3);
                                } else if (sprite.posX + 20 < player.posX) {
                                    sprite.setDirection(4);
                                }
                            } else if (colDistance == 0 && rowDistance <= 4 && rowDistance > 0) {
                                if (sprite.posY + 35 > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY + 35 < player.posY) {
                                    sprite.setDirection(2);
                                }
                            }
                        }
                        if (frameCounter % 30 > 15) {
                            if (rowDistance <= 4 && rowDistance > 0) {
                                if (sprite.posY + 35 > player.posY) {
                                    sprite.setDirection(1);
                                } else if (sprite.posY + 35 < player.posY) {
                                    sprite.setDirection(2);
                                }
                            } else if (rowDistance == 0 && colDistance <= 4 && colDistance > 0) {
                                if (sprite.posX + 20 > player.posX) {
                                    sprite.setDirection(3);
                                } else if (sprite.posX + 20 < player.posX) {
                                    sprite.setDirection(4);
                                }
                            }
                        }
                        if (!canMove(sprite)) {
                            int resolvedDirection = 1;
                            if (directionBlocked) {
                                switch (sprite.direction) {
                                    case 1:
                                        resolvedDirection = 2;
                                        break;
                                    case 2:
                                        resolvedDirection = 1;
                                        break;
                                    case 3:
                                        resolvedDirection = 4;
                                        break;
                                    case 4:
                                        resolvedDirection = 3;
                                        break;
                                    default:
                                        break;
                                }
                                turnUnit(sprite, (byte) resolvedDirection);
                            } else if (touchedHero) {
                                sprite.setState((byte) 1);
                            }
                        } else {
                            advanceUnit(sprite);
                        }
                    }
                }
            }
        }

        // A finished effect is cleared before it would tick again. Only indices below effectCount are
        // scanned, and null slots are skipped.
        for (int i = 0; i < effectCount; i++) {
            if (effects[i] != null) {
                if (effects[i].finished) {
                    effects[i] = null;
                } else {
                    effects[i].tick();
                }
            }
        }
    }



    /**
     * The game loop, with no exit of its own. Each pass counts the frame, handles at most one key
     * for the current state, runs that state's per-frame work, drops finished panels, then
     * repaints and waits for paint before padding the frame to frameDelay.
     */
    public final void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            // frameCounter runs to 500 and then restarts at 0, so phase tests such as % 60 jump at
            // the wrap.
            if (frameCounter < 500) {
                frameCounter++;
            } else {
                frameCounter = 0;
            }
            totalTicks++;
            // Key handling runs only while a key is pending and keysLocked is clear. While the
            // lock is set, hasCommand stays true, so the key is kept and handled after the lock is
            // released.
            if (hasCommand && !keysLocked) {
                switch (gameState) {
                    // Sound prompt: -7 declines sound and -6 accepts it, and both go on to the
                    // loading state 31.
                    case 0:
                        switch (lastKey) {
                            case -7:
                                soundState = 0;
                                setGameState((byte) 31);
                                break;
                            case -6:
                                soundState = 1;
                                setGameState((byte) 31);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Any key on the title screen opens the main menu with the first option
                    // selected.
                    case 2:
                        selectedOption = 0;
                        gameState = 4;
                        break;
                    // Back or confirm leaves the text screen. selectedOption 2 here can only come
                    // from the pause menu's help entry, because main-menu option 2 toggles sound
                    // instead, so that case returns to the pause menu.
                    case 3:
                        if (selectedOption != 2) {
                            if (lastKey == -7 || normalizeKey(lastKey) == -5) {
                                textBoxLines = null;
                                gameState = 4;
                            }
                        } else if (lastKey == -7 || normalizeKey(lastKey) == -5) {
                            textBoxLines = null;
                            gameState = 11;
                        }
                        repaint();
                        break;
                    case 4:
                        switch (normalizeKey(lastKey)) {
                            case -5:
                                switch (selectedOption) {
                                    // A new game drops the title images, sets chapter 0 with start
                                    // tile (1, 28), and plays the intro (state 32). The chapter
                                    // itself loads when the intro is left with -7.
                                    case 0:
                                        menuArrowImages = null;
                                        backgroundImages = null;
                                        chapterIndex = 0;
                                        dialogStep = 0;
                                        dirty = false;
                                        anchorPos = new int[2];
                                        anchorPos[0] = 1;
                                        anchorPos[1] = 28;
                                        System.gc();
                                        setGameState((byte) 32);
                                        break;
                                    case 1:
                                        // Continue works only with a save; loadChapter(true) then
                                        // reads the record.
                                        if (hasSave) {
                                            menuArrowImages = null;
                                            backgroundImages = null;
                                            loadChapter(true);
                                        }
                                        break;
                                    case 2:
                                        toggleMusic();
                                        break;
                                    case 3:
                                    case 4:
                                        // Options 3 and 4 map to controlsHelp[0] and controlsHelp[1].
                                        // Text is wrapped to the screen width less a 20 px margin.
                                        textBoxLines = wrapText(controlsHelp[selectedOption - 3], screenWidth - 20);
                                        scrollOffset = 0;
                                        gameState = 3;
                                        break;
                                    case 5:
                                        openWebsite();
                                        break;
                                    case 6:
                                        // The exit form takes over the display, and its commands
                                        // bring the canvas back through commandAction.
                                        iApp.display.setCurrent(exitForm);
                                        gameState = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                                // The main menu wraps both ways over 0..menuItems.length-1.
                                if (++selectedOption > menuItems.length - 1) {
                                    selectedOption = 0;
                                }
                                break;
                            case -3:
                                if (--selectedOption < 0) {
                                    selectedOption = menuItems.length - 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        // Play keys are compared raw: -7 opens the pause popup, -6 the game menu,
                        // confirm or 5 acts on a bumped unit or swings, and arrows or 2/4/6/8 set
                        // the held flags.
                        switch (lastKey) {
                            case -7:
                                // The popup is sized from the labels: widest label + 8 px wide,
                                // one lineHeight per label + 10 px tall. Example: widest 60 px, 5
                                // labels, lineHeight 14 gives 68 x 80. pauseMenuLabels must be
                                // non-empty because index 0 seeds the maximum.
                                popupWidth = font.stringWidth(pauseMenuLabels[0]);
                                for (int i = 0; i < pauseMenuLabels.length; i++) {
                                    if (font.stringWidth(pauseMenuLabels[i]) > popupWidth) {
                                        popupWidth = font.stringWidth(pauseMenuLabels[i]);
                                    }
                                }
                                popupWidth += 8;
                                popupHeight = lineHeight * pauseMenuLabels.length + 10;
                                selectedOption = 0;
                                gameState = 11;
                                break;
                            case -6:
                                initMenu();
                                break;
                            // Ids from spawnUnit start at 1, so collidedId > 0 names a spawned
                            // unit. Kinds 11 to 16 open its dialogue and kind 17 is a portal. Kind
                            // 20 is pushed one step along the hero's facing if still in contact
                            // and free to move. Any other kind, or no unit at all, gives a plain
                            // swing.
                            case -5:
                            case KEY_NUM5:
                                if (player.kind == 1) {
                                    flags[0] = true;
                                }
                                if (player.kind == 2) {
                                    flags[1] = true;
                                }
                                if (collidedId > 0 && !findPlayerById(collidedId).hidden) {
                                    if (findPlayerById(collidedId).kind >= 11 && findPlayerById(collidedId).kind <= 16) {
                                        setGameState((byte) 34);
                                        break;
                                    } else if (findPlayerById(collidedId).kind == 17) {
                                        // Type 17 only works after chapter 0. It reloads chapter 0
                                        // at anchor (7, 9). viaPortal is true only while
                                        // releaseResources and loadChapter run.
                                        if (chapterIndex > 0) {
                                            viaPortal = true;
                                            chapterIndex = 0;
                                            anchorPos = new int[2];
                                            anchorPos[0] = 7;
                                            anchorPos[1] = 9;
                                            releaseResources(false);
                                            loadChapter(false);
                                            viaPortal = false;
                                        }
                                        break;
                                    } else if (findPlayerById(collidedId).kind == 20) {
                                        player.swing((byte) 1);
                                        PlayerState sprite = findPlayerById(collidedId);
                                        sprite.setDirection(player.direction);
                                        if (player.collidesWith(sprite.boxX, sprite.boxY, sprite.boxW, sprite.boxH) && canMove(sprite)) {
                                            advanceUnit(sprite);
                                        }
                                        break;
                                    } else {
                                        player.swing((byte) 1);
                                        break;
                                    }
                                }
                                player.swing((byte) 1);
                                break;
                            case -4:
                            case KEY_NUM6:
                                // Direction keys (arrows, or 2/4/6/8 as Canvas key codes
                                // 50/52/54/56). Each sets its flag unless input is locked. A
                                // second press of the same direction within 300 ms also sets
                                // dashing. keyTimestamps holds one time per direction: 0 for
                                // -1/2, 1 for -2/8, 2 for -3/4, 3 for -4/6.
                                if (!PlayerState.inputLocked) {
                                    rightHeld = true;
                                    if (System.currentTimeMillis() - keyTimestamps[3] < 300) {
                                        dashing = true;
                                    }
                                    keyTimestamps[3] = System.currentTimeMillis();
                                }
                                break;
                            case -3:
                            case KEY_NUM4:
                                if (!PlayerState.inputLocked) {
                                    leftHeld = true;
                                    if (System.currentTimeMillis() - keyTimestamps[2] < 300) {
                                        dashing = true;
                                    }
                                    keyTimestamps[2] = System.currentTimeMillis();
                                }
                                break;
                            case -2:
                            case KEY_NUM8:
                                if (!PlayerState.inputLocked) {
                                    downHeld = true;
                                    if (System.currentTimeMillis() - keyTimestamps[1] < 300) {
                                        dashing = true;
                                    }
                                    keyTimestamps[1] = System.currentTimeMillis();
                                }
                                break;
                            case -1:
                            case KEY_NUM2:
                                if (!PlayerState.inputLocked) {
                                    upHeld = true;
                                    if (System.currentTimeMillis() - keyTimestamps[0] < 300) {
                                        dashing = true;
                                    }
                                    keyTimestamps[0] = System.currentTimeMillis();
                                }
                                break;
                            // The '*' key (42) cycles PlayerState.weaponForm 0, 1, 2, 0. Example: 2
                            // becomes 3, which the next check resets to 0.
                            case KEY_STAR:
                                weaponAlertShown = true;
                                if (PlayerState.weaponForm < 3) {
                                    PlayerState.weaponForm++;
                                }
                                if (PlayerState.weaponForm == 3) {
                                    PlayerState.weaponForm = 0;
                                }
                                break;
                            // Keys 1 and 7 step selectedLevel down or up through 1 to 4, ignored
                            // while input is locked.
                            case KEY_NUM1:
                                if (!PlayerState.inputLocked) {
                                    counter = 0;
                                    selectedLevel--;
                                    if (selectedLevel < 1) {
                                        selectedLevel = 4;
                                    }
                                }
                                break;
                            case KEY_NUM7:
                                if (!PlayerState.inputLocked) {
                                    counter = 0;
                                    selectedLevel++;
                                    if (selectedLevel > 4) {
                                        selectedLevel = 1;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        if (lastKey != -7 && ((Effect2) null).active) {
                            panelOpen = false;
                            for (int i = 0; i < panelGrowth.length; i++) {
                                panelGrowth[i] = 0;
                            }
                        }
                        ((Effect2) null).handleKey(lastKey);
                        break;
                    // Back or option 0 resumes play. Option 1 toggles sound and option 2 opens the
                    // help text. Option 3 shows the saving box (state 29), which paint saves from,
                    // and option 4 asks before returning to the title.
                    case 11:
                        switch (normalizeKey(lastKey)) {
                            case -7:
                                selectedOption = 0;
                                gameState = 6;
                                break;
                            case -5:
                                switch (selectedOption) {
                                    case 0:
                                        selectedOption = 0;
                                        gameState = 6;
                                        break;
                                    case 1:
                                        toggleMusic();
                                        break;
                                    case 2:
                                        textBoxLines = wrapText(controlsHelp[selectedOption - 2], screenWidth - 20);
                                        scrollOffset = 0;
                                        gameState = 3;
                                        break;
                                    case 3:
                                        showMessage(4);
                                        break;
                                    case 4:
                                        iApp.display.setCurrent(backToMenuForm);
                                        gameState = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -2:
                                if (++selectedOption > pauseMenuLabels.length - 1) {
                                    selectedOption = 0;
                                }
                                break;
                            case -1:
                                if (--selectedOption < 0) {
                                    selectedOption = pauseMenuLabels.length - 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Keys go to the menu panel first, and back passes -6 to it as well. Confirm
                    // opens the page chosen by menu.selection; each page starts one screen height
                    // above the view.
                    case 15:
                        menu.handleKey(lastKey);
                        switch (normalizeKey(lastKey)) {
                            case -7:
                                menu.handleKey(-6);
                                break;
                            case -5:
                                // Opening a submenu sets keysLocked, which stops all key handling
                                // until something clears it.
                                keysLocked = true;
                                switch (menu.selection) {
                                    case 0: {
                                        // Each submenu slides in from one screen height above (y =
                                        // -screenHeight). gameState and menu.exitState are set to the
                                        // same number so both agree on the active page.
                                        statusPage = new Effect2(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                        menu.handleKey(-6);
                                        gameState = 16;
                                        menu.exitState = 16;
                                        break;
                                    }
                                    case 1: {
                                        equipCursor = 0;
                                        // Equipment page. equipCursor 0..3 selects a worn slot in
                                        // equipped. equipCursor 4 means the item list below, whose window
                                        // is refilled from row 0 here.
                                        loadInventoryWindow(0);
                                        equipPage = new Effect2(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                        menu.handleKey(-6);
                                        gameState = 17;
                                        menu.exitState = 17;
                                        break;
                                    }
                                    case 2: {
                                        bagRow = 0;
                                        bagCursor = 0;
                                        bagWindow = new byte[9];
                                        loadBagWindow(0);
                                        bagPage = new Effect2(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                        menu.handleKey(-6);
                                        gameState = 19;
                                        menu.exitState = 19;
                                        break;
                                    }
                                    case 3: {
                                        textBoxLines = wrapText(mapCleared ? "Hoàn thành nhiệm vụ!" : missionTitles[chapterIndex], screenWidth - 20);
                                        missionPage = new Effect2(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                        menu.handleKey(-6);
                                        gameState = 21;
                                        menu.exitState = 21;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Back from the status page reopens the menu (state 15) and gives the page
                    // exitState 15.
                    case 16:
                        if (lastKey == -7) {
                            initMenu();
                            statusPage.handleKey(-6);
                            statusPage.exitState = 15;
                        }
                        break;
                    case 17:
                        // Normalised, so the digit keys act as arrows and -6 as confirm.
                        lastKey = normalizeKey(lastKey);
                        if (lastKey == -7) {
                            initMenu();
                            equipPage.handleKey(-6);
                            equipPage.exitState = 15;
                            menu.selection = 1;
                            break;
                        } else if (lastKey == -1) {
                            // In the list (equipCursor 4), Up goes back to slot 3. Down from slot 3
                            // reaches equipCursor 4 and enters the list.
                            if (equipCursor < 4) {
                                if (--equipCursor < 0) {
                                    equipCursor = 0;
                                }
                                break;
                            }
                            equipCursor = 3;
                            break;
                        } else if (lastKey == -2) {
                            if (equipCursor < 4) {
                                equipCursor++;
                            }
                            break;
                        } else if (lastKey == -3) {
                            if (equipCursor < 4) {
                                if (--equipCursor < 0) {
                                    equipCursor = 0;
                                }
                                break;
                            }
                            // List movement. inventoryCursor is the item index, clamped to 0..35.
                            // inventoryTop is the top of a three-row window, clamped to 0..33.
                            // The window scrolls so inventoryCursor stays within
                            // inventoryTop..inventoryTop+2. Example: inventoryCursor 3 with window 0
                            // gives 3 - 0 > 2, so the window moves to 1 and is refilled.
                            if (--inventoryCursor < 0) {
                                inventoryCursor = 0;
                            }
                            if (inventoryCursor < inventoryTop) {
                                if (--inventoryTop < 0) {
                                    inventoryTop = 0;
                                }
                                loadInventoryWindow(inventoryTop);
                            }
                            break;
                        } else if (lastKey == -4) {
                            if (equipCursor < 4) {
                                if (equipCursor < 4) {
                                    equipCursor++;
                                }
                                break;
                            }
                            if (++inventoryCursor > 35) {
                                inventoryCursor = 35;
                            }
                            if (inventoryCursor - inventoryTop > 2) {
                                if (++inventoryTop > 33) {
                                    inventoryTop = 33;
                                }
                                loadInventoryWindow(inventoryTop);
                            }
                            break;
                        } else if (lastKey == -5) {
                            // Only a slot or list entry holding a piece (id 1 or more) opens the
                            // info popup.
                            boolean hasItem = false;
                            if (equipCursor < 4) {
                                if (equipped[equipCursor] >= 1) {
                                    hasItem = true;
                                }
                            } else if (inventoryWindow[inventoryCursor - inventoryTop] >= 1) {
                                hasItem = true;
                            }
                            if (hasItem) {
                                showItemInfo(0);
                                gameState = 18;
                            }
                        }
                        break;
                    // Raw keys are compared here: only -6 applies the choice, only -7 closes, and
                    // 5 or the centre key do nothing.
                    case 18:
                        if (lastKey == -7) {
                            gameState = 17;
                        } else if (lastKey == -3) {
                            // Info popup: Left and Right pick optionCursor 0 or 1, -6 applies the choice
                            // via applyItemChoice, and -7 goes back.
                            optionCursor = 0;
                        } else if (lastKey == -4) {
                            optionCursor = 1;
                        } else if (lastKey == -6) {
                            applyItemChoice();
                        }
                        break;
                    case 19:
                        // Normalised like the equipment page, so 2/4/6/8 move the cursor and -6
                        // confirms.
                        lastKey = normalizeKey(lastKey);
                        if (lastKey == -7) {
                            initMenu();
                            bagPage.handleKey(-6);
                            bagPage.exitState = 15;
                            menu.selection = 2;
                        } else if (lastKey == -1) {
                            // Bag grid with 3 columns. bagCursor is the cell index and bagRow is
                            // the top visible row. Up and Down move by 3 and undo the move if it
                            // leaves 0..bagBytes.length-1.
                            if ((bagCursor -= 3) < 0) {
                                bagCursor += 3;
                            }
                            // The view holds 3 rows. It scrolls when the cursor goes above bagRow
                            // or more than 2 rows below it, then bagWindow is refilled from the
                            // new top cell.
                            if (bagCursor / 3 < bagRow) {
                                if (--bagRow < 0) {
                                    bagRow = 0;
                                }
                                loadBagWindow(bagRow * 3);
                            }
                        } else if (lastKey == -2) {
                            // Down stops at cell 35. The cursor's row tops out at 11, so bagRow
                            // reaches at most 9 and loadBagWindow(27) copies cells 27 to 35.
                            if ((bagCursor += 3) > bagBytes.length - 1) {
                                bagCursor -= 3;
                            }
                            if (bagCursor / 3 - bagRow > 2) {
                                if (++bagRow > (bagBytes.length - 1) / 3) {
                                    bagRow = (bagBytes.length - 1) / 3;
                                }
                                loadBagWindow(bagRow * 3);
                            }
                        } else if (lastKey == -3) {
                            // Left and Right stay within the cursor's row of three. Example: cell
                            // 4 lies in the row starting at 3, so Left moves it to 3; cell 5 is
                            // the row's last cell, so Right leaves it there.
                            int pos = bagCursor;
                            if (pos > (pos / 3) * 3) {
                                bagCursor--;
                            }
                        } else if (lastKey == -4) {
                            int pos = bagCursor;
                            if (pos < (pos / 3) * 3 + 2) {
                                bagCursor++;
                            }
                        } else if (lastKey == -5 && bagWindow[bagCursor - (bagRow * 3)] >= 1) {
                            showItemInfo(1);
                            gameState = 20;
                        }
                        break;
                    // Same raw-key rule as state 18: only -6 uses or discards the item.
                    case 20:
                        if (lastKey == -7) {
                            gameState = 19;
                        } else if (lastKey == -3) {
                            optionCursor = 0;
                        } else if (lastKey == -4) {
                            optionCursor = 1;
                        } else if (lastKey == -6) {
                            applyItemChoice();
                        }
                        break;
                    // Back from the mission page reopens the menu with entry 3 selected.
                    case 21:
                        if (lastKey == -7) {
                            initMenu();
                            missionPage.handleKey(-6);
                            missionPage.exitState = 15;
                            menu.selection = 3;
                        }
                        break;
                    case 22:
                    case 23: {
                        lastKey = normalizeKey(lastKey);
                        // Two 2-column grids sit side by side. activeGrid 0 uses
                        // ownCursor/ownTopRow (left grid); activeGrid 1 uses shopCursor/shopTopRow
                        // (right grid). cell is the cell index, topRow is the top visible row, and
                        // (startCell / 2) << 1 is the first cell of the cursor's row.
                        int cell = activeGrid == 0 ? ownCursor : shopCursor;
                        int topRow = activeGrid == 0 ? ownTopRow : shopTopRow;
                        int startCell = cell;
                        switch (lastKey) {
                            // -7 passes -6 to the shop panel. run drops the panel and resets
                            // currentTab once it has finished and play has resumed.
                            case -7:
                                shopPanel.handleKey(-6);
                                break;
                            // Confirm opens a popup only for a filled cell: showItemInfo 2 or 4
                            // for the hero's items or gear, 3 or 5 for the shop's.
                            case -5:
                                if (activeGrid == 0) {
                                    if (currentTab == 22) {
                                        if (bagWindow[cell - (topRow << 1)] >= 1) {
                                            showItemInfo(2);
                                        }
                                    } else if (currentTab == 23 && inventoryWindow[cell - (topRow << 1)] >= 1) {
                                        showItemInfo(4);
                                    }
                                } else if (activeGrid == 1 && shopWindow[cell - (topRow << 1)] >= 1) {
                                    if (currentTab == 22) {
                                        showItemInfo(3);
                                    } else if (currentTab == 23) {
                                        showItemInfo(5);
                                    }
                                }
                                break;
                            // Right moves within the row. From column 1 of the left grid it
                            // crosses to column 0 of the right grid; at column 1 of the right grid
                            // it stays.
                            case -4:
                                if (cell < (startCell / 2 << 1) + 2) {
                                    cell++;
                                }
                                if (activeGrid == 0) {
                                    if (cell >= (startCell / 2 << 1) + 2) {
                                        ownCursor = (startCell / 2 << 1) + 1;
                                        ownTopRow = topRow;
                                        // The right grid keeps its own scroll. Its cursor lands on
                                        // column 0 of the same on-screen row. Example: ownCursor 5,
                                        // ownTopRow 1, shopTopRow 0 gives screen row 1, so
                                        // shopCursor = 0 + 2 = 2.
                                        shopCursor = (shopTopRow << 1) + ((ownCursor / 2 - ownTopRow) << 1);
                                        activeGrid = 1;
                                        break;
                                    }
                                    ownCursor = cell;
                                    ownTopRow = topRow;
                                    break;
                                } else if (cell >= (startCell / 2 << 1) + 2) {
                                    cell = (startCell / 2 << 1) + 1;
                                }
                                shopCursor = cell;
                                shopTopRow = topRow;
                                break;
                            // Left mirrors Right: from column 0 of the right grid it crosses to
                            // column 1 of the left grid on the same on-screen row, and at column 0
                            // of the left grid it stays.
                            case -3:
                                if (cell >= (startCell / 2) << 1) {
                                    cell--;
                                }
                                if (activeGrid == 1) {
                                    if (cell < (startCell / 2) << 1) {
                                        shopCursor = startCell / 2 << 1;
                                        shopTopRow = topRow;
                                        ownCursor = (ownTopRow << 1) + ((shopCursor / 2 - shopTopRow) << 1) + 1;
                                        activeGrid = 0;
                                        break;
                                    }
                                    shopCursor = cell;
                                    shopTopRow = topRow;
                                    break;
                                } else if (cell < (startCell / 2) << 1) {
                                    cell = (startCell / 2) << 1;
                                }
                                ownCursor = cell;
                                ownTopRow = topRow;
                                break;
                            // Down moves two cells and stops at 35, the bag's last index, in both
                            // grids. The window shows three rows, so topRow tops out at 35 / 2 - 2
                            // = 15 and the refill starts at cell 30. The shop side fills entries
                            // past its goods with 0.
                            case -2:
                                cell += 2;
                                if (cell > bagBytes.length - 1) {
                                    cell -= 2;
                                }
                                if (cell / 2 - topRow > 2) {
                                    topRow++;
                                    if (topRow > ((bagBytes.length - 1) / 2) - 2) {
                                        topRow = ((bagBytes.length - 1) / 2) - 2;
                                    }
                                    if (activeGrid == 0) {
                                        if (gameState == 23) {
                                            loadInventoryWindow(topRow << 1);
                                        } else {
                                            loadBagWindow(topRow << 1);
                                        }
                                    } else if (gameState == 23) {
                                        loadGearGoods(topRow << 1);
                                    } else {
                                        loadItemGoods(topRow << 1);
                                    }
                                }
                                if (activeGrid == 0) {
                                    ownCursor = cell;
                                    ownTopRow = topRow;
                                    break;
                                }
                                shopCursor = cell;
                                shopTopRow = topRow;
                                break;
                            // Up moves two cells, stops at row 0, and scrolls the window up when
                            // the cursor passes its top, refilling from the new first cell.
                            case -1:
                                cell -= 2;
                                if (cell < 0) {
                                    cell += 2;
                                }
                                if (cell / 2 < topRow) {
                                    topRow--;
                                    if (topRow < 0) {
                                        topRow = 0;
                                    }
                                    if (activeGrid == 0) {
                                        if (gameState == 23) {
                                            loadInventoryWindow(topRow << 1);
                                        } else {
                                            loadBagWindow(topRow << 1);
                                        }
                                    } else if (gameState == 23) {
                                        loadGearGoods(topRow << 1);
                                    } else {
                                        loadItemGoods(topRow << 1);
                                    }
                                }
                                if (activeGrid == 0) {
                                    ownCursor = cell;
                                    ownTopRow = topRow;
                                    break;
                                }
                                shopCursor = cell;
                                shopTopRow = topRow;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Raw keys again: -6 sells or buys, -7 closes to nextState, and Left and Right
                    // pick the option.
                    case 24:
                    case 25:
                        if (lastKey == -7) {
                            gameState = nextState;
                        } else if (lastKey == -3) {
                            optionCursor = 0;
                        } else if (lastKey == -4) {
                            optionCursor = 1;
                        } else if (lastKey == -6) {
                            applyItemChoice();
                        }
                        break;
                    // Message boxes close only with -6, back to nextState.
                    case 26:
                    case 27:
                    case 28:
                        if (lastKey == -6) {
                            gameState = nextState;
                        }
                        break;
                    // Only -7 leaves the intro, and it loads the chapter set up by the new-game
                    // option.
                    case 32:
                        switch (lastKey) {
                            case -7:
                                loadChapter(false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 33:
                        if (lineFinished) {
                            // The dialogue shows two lines per page. cursorRow is the page's first
                            // line and pageLine (0 or 1) is the line being typed. This is true once
                            // the last line is on screen.
                            if (cursorRow + pageLine >= dialogLines.length - 1) {
                                switch (lastKey) {
                                    case -5:
                                    case KEY_NUM5:
                                        // In state 33, confirm on the last page goes to play
                                        // (state 6) unless gameWon is set.
                                        if (!gameWon) {
                                            gameState = 6;
                                            break;
                                        }
                                        showMessage(-1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (lastKey) {
                                case -5:
                                case KEY_NUM5:
                                    lineFinished = false;
                                    cursorRow += 2;
                                    pageLine = 0;
                                    typedChars = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 34:
                        if (lineFinished) {
                            if (cursorRow + pageLine >= dialogLines.length - 1) {
                                switch (lastKey) {
                                    case -5:
                                    case KEY_NUM5:
                                        // Talking to a kind-12 unit ends by opening the shop with
                                        // both grids' cursors on the first cell; any other speaker
                                        // returns the game to play.
                                        if (findPlayerById(collidedId).kind == 12) {
                                            boolean hasArm = false;
                                            activeGrid = 0;
                                            ownTopRow = 0;
                                            ownCursor = 0;
                                            shopTopRow = 0;
                                            shopCursor = 0;
                                            if (hasArm) {
                                                inventoryWindow = new byte[6];
                                                loadInventoryWindow(0);
                                                loadGearGoods(0);
                                                itemIcons = gearIconSheet;
                                                gameState = 23;
                                                currentTab = 23;
                                            } else {
                                                bagWindow = new byte[6];
                                                loadBagWindow(0);
                                                loadItemGoods(0);
                                                itemIcons = itemIconSheet;
                                                gameState = 22;
                                                currentTab = 22;
                                            }
                                            // The shop panel starts one screen height above the
                                            // view, like the menu pages.
                                            shopPanel = new Effect2(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                            shopPanel.handleKey(-6);
                                            break;
                                        }
                                        gameState = 6;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (lastKey) {
                                case -5:
                                case KEY_NUM5:
                                    lineFinished = false;
                                    cursorRow += 2;
                                    pageLine = 0;
                                    typedChars = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Cleared only after the switch, so the handled key is consumed even if the state
                // changed.
                hasCommand = false;
            }
            switch (gameState) {
                case 1:
                    // Music is prepared at frame 4 with soundState 0, so nothing plays until the
                    // prompt sets it. A loop count of -1 repeats the tune without end.
                    if (frameCounter == 4) {
                        soundState = 0;
                        try {
                            music = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
                            music.realize();
                            music.setLoopCount(-1);
                            music.prefetch();
                        } catch (Exception unused) {
                        }
                    } else if (frameCounter == 5) {
                        splashImage = loadImage("/menu/cp.png");
                    } else if (frameCounter == 40) {
                        // At frame 40 the sound prompt (state 0) appears.
                        setGameState((byte) 0);
                    }
                    break;
                case 2:
                    // startMusic runs on every title frame; it returns at once when sound is off.
                    startMusic();
                    break;
                case 5:
                    openWebsite();
                    break;
                case 6:
                    // Blow effects depend on weaponForm, player.kind and player.swingFrame. They are
                    // checked every frame while playing.
                    if (PlayerState.weaponForm == 0) {
                        if (player.kind == 1 && player.swingFrame > 1) {
                            addBlowEffect(2);
                        }
                        if (player.kind == 2 && player.swingFrame > 1) {
                            addBlowEffect(3);
                        }
                        if (player.kind == 3 && player.swingFrame == 1) {
                            addBlowEffect(4);
                        }
                    }
                    if (PlayerState.weaponForm == 1) {
                        if (player.kind == 1 && player.swingFrame > 1) {
                            addBlowEffect(5);
                        }
                        if (player.kind == 2 && player.swingFrame > 1) {
                            addBlowEffect(6);
                        }
                        if (player.kind == 3 && player.swingFrame == 1) {
                            addBlowEffect(7);
                        }
                    }
                    if (PlayerState.weaponForm == 2) {
                        if ((player.kind == 1 || player.kind == 2) && player.swingFrame > 1) {
                            addBlowEffect(1);
                        }
                        if (player.kind == 3) {
                            if (player.swingFrame == 1) {
                                addBlowEffect(1);
                            }
                            if (player.swingFrame == 2) {
                                addBlowEffect(1);
                            }
                        }
                    }
                    updatePlay();
                    break;
                case 31:
                    // These resets run on every loading frame, clearing story progress before the
                    // title shows. Continue restores it from the record later.
                    pendingMissionText = 0;
                    scrollY = 0;
                    scrollX = 0;
                    mapCleared = false;
                    storyProgress = 0;
                    gameWon = false;
                    // One group of images per frame lets paint redraw the bar in between. Frame
                    // 10, for example, draws a bar 10 * 240 / 20 = 120 pixels wide.
                    if (frameCounter < 3) {
                        splashImage = null;
                        backgroundImages = new Image[1];
                        for (int i = 0; i < backgroundImages.length; i++) {
                            backgroundImages[i] = loadImage("/menu/m" + i + ".png");
                        }
                    } else if (frameCounter == 3) {
                        menuArrowImages = new Image[1];
                        menuArrowImages[0] = loadImage("/menu/menu0.png");
                    } else if (frameCounter == 4) {
                        borderImages = new Image[7];
                        if (borderImages[0] == null) {
                            borderImages[0] = loadImage("/ui/k0.png");
                        }
                    } else if (frameCounter == 5) {
                        if (borderImages[1] == null) {
                            borderImages[1] = loadImage("/ui/k1.png");
                        }
                    } else if (frameCounter == 6) {
                        if (borderImages[2] == null) {
                            borderImages[2] = loadImage("/ui/k2.png");
                        }
                    } else if (frameCounter == 7) {
                        if (borderImages[3] == null) {
                            borderImages[3] = loadImage("/ui/k3.png");
                        }
                    } else if (frameCounter == 8) {
                        if (borderImages[4] == null) {
                            borderImages[4] = loadImage("/ui/k4.png");
                        }
                    } else if (frameCounter == 9) {
                        if (borderImages[5] == null) {
                            borderImages[5] = loadImage("/ui/k5.png");
                        }
                    } else if (frameCounter == 10) {
                        if (borderImages[6] == null) {
                            borderImages[6] = loadImage("/ui/k6.png");
                        }
                    } else if (frameCounter > 10 && frameCounter <= 13) {
                        // idle frames between loading steps
                    } else if (frameCounter == 14) {
                        panelOpen = false;
                        for (int i = 0; i < panelGrowth.length; i++) {
                            panelGrowth[i] = 0;
                        }
                        try {
                            // Only checks whether the role store has a record; Continue reads it
                            // later.
                            RecordStore recordStore = RecordStore.openRecordStore("ROLE", true);
                            if (recordStore.getNumRecords() > 0) {
                                hasSave = true;
                            } else {
                                hasSave = false;
                            }
                            recordStore.closeRecordStore();
                        } catch (Exception unused) {
                        }
                    } else if (frameCounter == 15) {
                        horseImage = loadImage("/sence/horse.png");
                    } else if (frameCounter == 16) {
                        backImage = loadImage("/sence/back.png");
                    } else if (frameCounter == 17) {
                        backImage2 = loadImage("/sence/back2.png");
                    } else if (frameCounter == 18) {
                        fireImage = loadImage("/sence/fire.png");
                        childImage = loadImage("/sence/child.png");
                        manImage = loadImage("/sence/man.png");
                    } else if (frameCounter == 19) {
                        curtainImage = loadImage("/sence/now.png");
                    } else if (frameCounter >= 20) {
                        loadIcon = null;
                        loadIcon2 = null;
                        gameState = 2;
                    }
                    break;
                case 33:
                case 34:
                    // One more character shows per frame until the whole line is out; then the
                    // next line of the page starts.
                    if (typedChars <= dialogLines[cursorRow + pageLine].length() - 1) {
                        typedChars++;
                        break;
                    }
                    pageLine++;
                    // A page stops at two lines, or earlier at the last line. Example: 3 lines
                    // with cursorRow 2 gives index 3 for pageLine 1, which is past the end, so pageLine
                    // returns to 0 and the page is finished.
                    if (pageLine > 1 || cursorRow + pageLine > dialogLines.length - 1) {
                        pageLine--;
                        lineFinished = true;
                        break;
                    }
                    typedChars = 0;
                    break;
                default:
                    break;
            }
            switch (gameState) {
                case 6:
                    // Finished panels are released here: the menu and shop in play, the equip, bag
                    // and mission pages in the menu state.
                    if (menu != null && menu.finished) {
                        menu = null;
                    }
                    if (shopPanel != null && shopPanel.finished) {
                        shopPanel = null;
                        currentTab = 0;
                    }
                    break;
                case 15:
                    if (equipPage != null && equipPage.finished) {
                        equipPage = null;
                    }
                    if (bagPage != null && bagPage.finished) {
                        bagPage = null;
                    }
                    if (missionPage != null && missionPage.finished) {
                        missionPage = null;
                    }
                    break;
                default:
                    break;
            }
            repaint();
            // wait until the frame has been painted, then keep the frame delay
            while (framePainted == 0) {
                Thread.yield();
            }
            framePainted = 0;
            while (System.currentTimeMillis() - frameStart < frameDelay) {
                Thread.yield();
            }
        }
    }



  /**
   * Writes the single "ROLE" record. The field order here is the save format and must match the
   * read sequence in loadChapter exactly. A field added or moved on one side shifts every later
   * value on the other.
   */
  private void saveRole() {
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("ROLE", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream outputStream = new DataOutputStream(byteStream);
      outputStream.writeInt(player.gold);
      outputStream.writeInt(this.dialogStep);
      outputStream.writeBoolean(dirty);
      outputStream.writeInt(this.chapterIndex);
      outputStream.writeInt(player.exp);
      outputStream.writeInt(player.hp);
      outputStream.writeInt(player.maxHp);
      outputStream.writeInt(player.mana);
      outputStream.writeInt(player.maxMp);
      outputStream.writeInt(player.attack);
      outputStream.writeInt(player.defense);
      outputStream.writeInt(pendingMissionText);
      outputStream.writeInt(this.storyProgress);
      outputStream.writeBoolean(this.mapCleared);
      outputStream.writeBoolean(gameWon);
      outputStream.writeInt(player.level);
      outputStream.writeInt(player.armor);
      // Each byte array is stored as an int count followed by that many bytes. The loader copies
      // them into the arrays already in memory, so the count must fit their current length (4, 36
      // and 36 as allocated in loadChapter).
      outputStream.writeInt(equipped.length);
      for (int i = 0; i < equipped.length; i++) {
        outputStream.writeByte(equipped[i]);
      }
      outputStream.writeInt(inventory.length);
      for (int i = 0; i < inventory.length; i++) {
        outputStream.writeByte(inventory[i]);
      }
      outputStream.writeInt(bagBytes.length);
      for (int i = 0; i < bagBytes.length; i++) {
        outputStream.writeByte(bagBytes[i]);
      }
      byte[] bytes = byteStream.toByteArray();
      // The role store keeps one record, id 1, which later saves overwrite.
      if (recordStore.getNumRecords() > 0)
        recordStore.setRecord(1, bytes, 0, bytes.length);
      else
        recordStore.addRecord(bytes, 0, bytes.length);
      outputStream.close();
      byteStream.close();
    } catch (Exception ex) {
      System.out.println("Can't save Role RMS");
    } finally {
      try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception ex) { }
    }
  }

  /**
   * Loads the chapter in chapterIndex and rebuilds its sprites. With fromSave true, progress
   * comes from the "ROLE" record; otherwise the current fields are kept. loadStep advances from 0
   * to 20 for the loading screen while keysLocked holds off key input.
   */
  private void loadChapter(boolean fromSave) {
    // Clears the hero's static attack and hurt flags, so none carry into the new map.
    PlayerState.attacking = false;
    PlayerState.hurt = false;
    // State 9 makes paint draw the bar from loadStep. refreshLoadingScreen paints it at once,
    // because this runs on the game thread and run cannot repaint meanwhile.
    gameState = 9;
    countdownStart = 0;
    introFrame = 0;
    keysLocked = true;
    this.loadStep = 0;
    shotCount = 0;
    if (loadIcon == null)
      loadIcon = loadImage("/loadIcon.png");
    if (loadIcon2 == null)
      loadIcon2 = loadImage("/loadIcon2.png");
    this.refreshLoadingScreen();
    this.loadStep = 1;
    this.refreshLoadingScreen();
    textBoxLines = null;
    System.gc();
    this.loadStep = 2;
    this.refreshLoadingScreen();
    // The hero is made once and reused by later loads until releaseResources(true) drops it.
    if (player == null) {
      player = new PlayerState(0, 0);
      player.direction = 1;
    }
    this.scrollY = this.scrollX = 0;
    this.loadStep = 3;
    this.refreshLoadingScreen();
    // Without a save the current progress fields stay as they are, and the item arrays are
    // replaced only on the first load.
    if (!fromSave) {
      if (this.firstRun) {
        equipped = new byte[4];
        inventory = new byte[36];
        bagBytes = new byte[36];
      }
    } else {
      RecordStore recordStore = null;
      try {
        recordStore = RecordStore.openRecordStore("ROLE", true);
        if (recordStore.getNumRecords() > 0) {
          // Fields are read in the order saveRole wrote them.
          ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
          DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
          player.gold = dataInputStream.readInt();
          this.dialogStep = dataInputStream.readInt();
          dirty = dataInputStream.readBoolean();
          this.chapterIndex = dataInputStream.readInt();
          player.exp = dataInputStream.readInt();
          // Start tile of each chapter
          this.anchorPos = new int[2];
          // Only set when a record is loaded, and a chapter outside 0..8 leaves the start tile at
          // (0, 0). On a new game anchorPos must already hold a value, because scrollTo and the
          // extra spawn read it.
          switch (this.chapterIndex) {
            case 0:
              this.anchorPos[0] = 1;
              this.anchorPos[1] = 27;
              break;
            case 1:
              this.anchorPos[0] = 13;
              this.anchorPos[1] = 5;
              break;
            case 2:
              this.anchorPos[0] = 12;
              this.anchorPos[1] = 3;
              break;
            case 3:
              this.anchorPos[0] = 3;
              this.anchorPos[1] = 31;
              break;
            case 4:
              this.anchorPos[0] = 9;
              this.anchorPos[1] = 3;
              break;
            case 5:
              this.anchorPos[0] = 3;
              this.anchorPos[1] = 35;
              break;
            case 6:
              this.anchorPos[0] = 7;
              this.anchorPos[1] = 34;
              break;
            case 7:
              this.anchorPos[0] = 15;
              this.anchorPos[1] = 3;
              break;
            case 8:
              this.anchorPos[0] = 11;
              this.anchorPos[1] = 5;
              break;
          }

          // The remaining stats and flags follow in write order; anchorPos was set above from the
          // restored chapter.
          player.hp = dataInputStream.readInt();
          player.maxHp = dataInputStream.readInt();
          player.mana = dataInputStream.readInt();
          player.maxMp = dataInputStream.readInt();
          player.attack = dataInputStream.readInt();
          player.defense = dataInputStream.readInt();
          pendingMissionText = dataInputStream.readInt();
          this.storyProgress = dataInputStream.readInt();
          this.mapCleared = dataInputStream.readBoolean();
          gameWon = dataInputStream.readBoolean();

          player.level = dataInputStream.readInt();
          player.armor = dataInputStream.readInt();

          int equippedCount = dataInputStream.readInt();
          for (int i = 0; i < equippedCount; i++)
            equipped[i] = dataInputStream.readByte();

          int inventoryCount = dataInputStream.readInt();
          for (int i = 0; i < inventoryCount; i++)
            inventory[i] = dataInputStream.readByte();

          int bagCount = dataInputStream.readInt();
          for (int i = 0; i < bagCount; i++)
            bagBytes[i] = dataInputStream.readByte();
          dataInputStream.close();
          byteArrayInputStream.close();
        }
      } catch (Exception exception) {
        System.out.println("Can't load Role RMS");
      } finally {
        try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception exception) { }
      }
    }
    // Locked again before the map work, though keysLocked was already set at the top.
    keysLocked = true;
    frameCounter = 0;
    // Several chapters share a pak: 1 and 2 use 1.pak, 3 and 4 use 2.pak, and 6 to 8 use 4.pak.
    // loadMap also clears the effects, the tile sheet and the image cache first.
    switch (this.chapterIndex) {
      case 0:
        this.loadMap("/map/0.pak");
        break;
      case 1:
        this.loadMap("/map/1.pak");
        break;
      case 2:
        this.loadMap("/map/1.pak");
        break;
      case 3:
        this.loadMap("/map/2.pak");
        break;
      case 4:
        this.loadMap("/map/2.pak");
        break;
      case 5:
        this.loadMap("/map/3.pak");
        break;
      case 6:
        this.loadMap("/map/4.pak");
        break;
      case 7:
        this.loadMap("/map/4.pak");
        break;
      case 8:
        this.loadMap("/map/4.pak");
        break;
    }
    this.loadStep = 4;
    this.refreshLoadingScreen();
    // Boss chapters read their own map entry but reuse the area's tile sheet.
    switch (this.chapterIndex) {
      case 0:
        this.loadMapData("/0.map", "/map/0.png");
        break;
      case 1:
        this.loadMapData("/1.map", "/map/1.png");
        break;

      case 2:
        this.loadMapData("/boss1.map", "/map/1.png");
        break;

      case 3:
        this.loadMapData("/2.map", "/map/2.png");
        break;

      case 4:
        this.loadMapData("/boss2.map", "/map/2.png");
        break;
      case 5:
        this.loadMapData("/3.map", "/map/3.png");
        break;
      case 6:
        this.loadMapData("/4.map", "/map/4.png");
        break;
      case 7:
        this.loadMapData("/boss3.map", "/map/4.png");
        break;

      case 8:
        this.loadMapData("/boss4.map", "/map/4.png");
        break;
    }
    this.loadStep = 5;
    this.refreshLoadingScreen();
    // UI images are reloaded on every chapter because releaseResources drops them between
    // chapters.
    gameMenuImages = new Image[1];
    for (int i = 0; i < gameMenuImages.length; i++) {
      gameMenuImages[i] = loadImage(new StringBuffer().append("/ui/m").append(i).append("1.png").toString());
    }
    cornerImages = new Image[2];
    (cornerImages)[0] = loadImage("/ui/hp0.png");
    (cornerImages)[1] = loadImage("/ui/hp1.png");
    faceImage = loadImage("/ui/wq.png");
    arrowFrames = new Image[2];
    (arrowFrames)[0] = loadImage("/ui/b0.png");
    (arrowFrames)[1] = loadImage("/ui/b1.png");
    weaponAlertImage = loadImage("/title.png");
    this.loadStep = 6;
    panelImages = loadPanelImages();
    digitsImage = loadImage("/ui/number.png");
    cursorImage = loadImage("/ui/number1.png");
    portraitImage = loadImage("/ui/role.png");
    this.loadStep = 7;
    gearIconSheet = loadImage("/equipImg.png");
    bgImage = loadImage("/ui/dao.png");
    itemIconSheet = loadImage("/arm.png");
    this.loadStep = 8;
    itemIcons = itemIconSheet;
    slotImages = new Image[1];
    cursorImages = new Image[1];
    (slotImages)[0] = loadImage("/ui/box1.png");
    box1Image = loadImage("/ui/box1.png");
    (cursorImages)[0] = loadImage("/ui/boxIndex1.png");
    this.loadStep = 9;
    // Walks the camera and hero from the map's origin to the start tile, then applies the arrival
    // facing.
    scrollTo(this.anchorPos[0], this.anchorPos[1]);
    player.setFacing(this.arrivalFacing);
    this.loadStep = 10;
    this.refreshLoadingScreen();
    // Each chapter compares storyProgress with its own threshold (equal to 0 here, below 2 to 7 for
    // the later chapters). Within it, the first set is spawned and pendingMissionText and mapCleared are
    // reset. Otherwise only the second set, if any, appears. Chapters 5 and 6 ignore storyProgress.
    if (this.chapterIndex == 0)
      if (this.storyProgress == 0) {
        pendingMissionText = 1;
        this.mapCleared = false;
        for (int col = 0; col < this.mapCols; col++) {
          for (int row = 0; row < this.mapRows; row++) {
            if (this.passability[col][row] == 1 || this.passability[col][row] == 2) {
              spawnUnit((this.passability[col][row] == 2) ? 2 : 1, (random.nextInt() >>> 1) % 4 + 1, col, row);
              // countdownStart counts every sprite spawned by this load. It is reset to zero at
              // the top of loadChapter.
              countdownStart++;
            }
          }
        }
      } else {
        // Past the first group, chapter 0 turns passability values 3, 4 and 5 into units of kinds
        // 11, 12 and 13, all facing up.
        for (int col = 0; col < this.mapCols; col++) {
          for (int row = 0; row < this.mapRows; row++) {
            if (this.passability[col][row] == 3 || this.passability[col][row] == 4 || this.passability[col][row] == 5) {
              spawnUnit(this.passability[col][row] + 8, 1, col, row);
              countdownStart++;
            }
          }
        }
      }
    // Chapter 1: tile 25 spawns kind 1 and tile 26 kind 2 while storyProgress is below 2; after
    // that, tile 42 spawns kind 13.
    if (this.chapterIndex == 1)
      if (this.storyProgress < 2) {
        pendingMissionText = 1;
        this.mapCleared = false;
        for (int col = 0; col < this.mapCols; col++) {
          for (int row = 0; row < this.mapRows; row++) {
            if (this.tileLayer[col][row] == 25 || this.tileLayer[col][row] == 26) {
              spawnUnit((this.tileLayer[col][row] == 25) ? 1 : 2, (random.nextInt() >>> 1) % 4 + 1, col, row);
              countdownStart++;
            }
          }
        }
      } else {
        for (int col = 0; col < this.mapCols; col++) {
          for (int row = 0; row < this.mapRows; row++) {
            if (this.tileLayer[col][row] == 42) {
              spawnUnit(13, 1, col, row);
              countdownStart++;
            }
          }
        }
      }
    this.loadStep = 11;
    // Chapters 2, 4, 7 and 8 each place one unit (kinds 7, 8, 9 and 10) at tile (10, 10) while
    // their threshold holds, and nothing after.
    if (this.chapterIndex == 2)
      if (this.storyProgress < 3) {
        pendingMissionText = 1;
        this.mapCleared = false;
        spawnUnit(7, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
        countdownStart++;
      }
    // Chapter 3: tile 30 spawns kind 3 and tile 37 kind 4 while storyProgress is below 4; after
    // that, tile 35 spawns kind 13.
    if (this.chapterIndex == 3)
      if (this.storyProgress < 4) {
        pendingMissionText = 1;
        this.mapCleared = false;
        for (int col = 0; col < this.mapCols; col++) {
          for (int row = 0; row < this.mapRows; row++) {
            if (this.tileLayer[col][row] == 30) {
              spawnUnit(3, (random.nextInt() >>> 1) % 4 + 1, col, row);
              countdownStart++;
            }
            if (this.tileLayer[col][row] == 37) {
              spawnUnit(4, (random.nextInt() >>> 1) % 4 + 1, col, row);
              countdownStart++;
            }
          }
        }
      } else {
        for (int col = 0; col < this.mapCols; col++) {
          for (int row = 0; row < this.mapRows; row++) {
            if (this.tileLayer[col][row] == 35) {
              spawnUnit(13, 1, col, row);
              countdownStart++;
            }
          }
        }
      }

    this.loadStep = 12;
    if (this.chapterIndex == 4)
      if (this.storyProgress < 5) {
        pendingMissionText = 1;
        this.mapCleared = false;
        spawnUnit(8, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
        countdownStart++;
      }
    // Chapters 5 and 6 spawn on every load, whatever storyProgress holds, and leave
    // pendingMissionText and mapCleared as they were.
    if (this.chapterIndex == 5) {
      for (int col = 0; col < this.mapCols; col++) {
        for (int row = 0; row < this.mapRows; row++) {
          if (this.tileLayer[col][row] == 35) {
            spawnUnit(5, (random.nextInt() >>> 1) % 4 + 1, col, row);
            countdownStart++;
          }
          if (this.tileLayer[col][row] == 42) {
            spawnUnit(6, (random.nextInt() >>> 1) % 4 + 1, col, row);
            countdownStart++;
          }
        }
      }
    }
    if (this.chapterIndex == 6) {
      for (int col = 0; col < this.mapCols; col++) {
        for (int row = 0; row < this.mapRows; row++) {
          if (this.passability[col][row] == 1) {
            spawnUnit(5, (random.nextInt() >>> 1) % 4 + 1, col, row);
            countdownStart++;
          }
          if (this.passability[col][row] == 2) {
            spawnUnit(6, (random.nextInt() >>> 1) % 4 + 1, col, row);
            countdownStart++;
          }
        }
      }
    }
    if (this.chapterIndex == 7)
      if (this.storyProgress < 6) {
        pendingMissionText = 1;
        this.mapCleared = false;
        spawnUnit(9, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
        countdownStart++;
      }
    if (this.chapterIndex == 8)
      if (this.storyProgress < 7) {
        pendingMissionText = 1;
        this.mapCleared = false;
        spawnUnit(10, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
        countdownStart++;
      }
    this.loadStep = 13;
    this.refreshLoadingScreen();
    // Arriving through a portal places another kind-17 unit two tiles left of the start tile.
    if (this.viaPortal && this.portalChapter >= 1)
      spawnUnit(17, 1, this.anchorPos[0] - 2, this.anchorPos[1]);
    this.loadStep = 14;
    this.refreshLoadingScreen();
    // Cell tables are flattened to column + row * mapCols
    this.exitCells = new int[4][];
    // Example: chapter 1's table-A cells (36, 39) and (37, 39) on a 40-column map become 36 + 39 *
    // 40 = 1596 and 1597.
    this.exitCells[0] = new int[(this.exitCellsA[this.chapterIndex]).length];
    for (int i = 0; i < (this.exitCells[0]).length; i++)
      this.exitCells[0][i] = this.exitCellsA[this.chapterIndex][i][0] + this.exitCellsA[this.chapterIndex][i][1] * this.mapCols;
    this.loadStep = 15;
    this.refreshLoadingScreen();
    this.exitCells[1] = new int[(this.exitCellsB[this.chapterIndex]).length];
    for (int i = 0; i < (this.exitCells[1]).length; i++)
      this.exitCells[1][i] = this.exitCellsB[this.chapterIndex][i][0] + this.exitCellsB[this.chapterIndex][i][1] * this.mapCols;
    this.exitCells[2] = new int[(this.exitCellsC[this.chapterIndex]).length];
    for (int i = 0; i < (this.exitCells[2]).length; i++)
      this.exitCells[2][i] = this.exitCellsC[this.chapterIndex][i][0] + this.exitCellsC[this.chapterIndex][i][1] * this.mapCols;
    this.exitCells[3] = new int[(this.exitCellsD[this.chapterIndex]).length];
    for (int i = 0; i < (this.exitCells[3]).length; i++)
      this.exitCells[3][i] = this.exitCellsD[this.chapterIndex][i][0] + this.exitCellsD[this.chapterIndex][i][1] * this.mapCols;
    // Play state and key input resume here, before the last loading steps.
    gameState = 6;
    keysLocked = false;
    this.loadStep = 16;
    loadIcon = null;
    loadIcon2 = null;
    // The pak reader is needed only while loading, so it is released with its data.
    mapLoader.release();
    mapLoader = null;
    System.gc();
    // The window buffers are allocated once; the bag page and the shop replace them with other
    // sizes later.
    if (this.firstRun) {
      inventoryWindow = new byte[3];
      bagWindow = new byte[9];
      shopWindow = new byte[6];
      this.firstRun = false;
    }

    // Steps 17 to 19 are never painted; only step 20 is drawn.
    this.loadStep = 17;
    this.loadStep = 18;

    this.loadStep = 19;

    this.loadStep = 20;
    this.refreshLoadingScreen();
    keysLocked = false;
  }

  /**
   * Drops the sprite slots and rebuilds an empty image cache. imageCapacity must be set before the
   * first call. playerCount is left unchanged.
   */
  private static void clearImageCache() {
    for (int i = 0; i < playerCount; i++)
      sprites[i] = null;
    imageKeys = null;
    cachedImages = null;
    System.gc();
    imageKeys = new String[imageCapacity];
    cachedImages = new Image[imageCapacity];
    imageCount = 0;
  }

  /**
   * Looks the path up in the cache and loads it on a miss. A failed load stores null, which later
   * lookups return without retrying. The cache holds imageCapacity entries, so at most that many
   * distinct paths may be requested between clearImageCache calls.
   */
  public static Image getCachedImage(String path) {
    int index = -1;
    for (int i = 0; i < imageCount; i++) {
      // compareTo == 0 is plain string equality here.
      if (path.compareTo(imageKeys[i]) == 0) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      imageKeys[imageCount] = path;
      cachedImages[imageCount] = loadImage(path);
      imageCount++;
      return cachedImages[imageCount - 1];
    }
    return cachedImages[index];
  }

  /**
   * Clears effects, the tile sheet and the image cache before opening the pak, so the old
   * chapter's images can be collected first.
   */
  private void loadMap(String pakPath) {
    clearMapCache();
    clearImageCache();
    System.gc();
    mapLoader = new PakReader(pakPath);
  }

  /**
   * Parses the map entry from the open pak into passability and tileLayer and sizes the view
   * buffers. Every path that does not throw returns true.
   */
  private boolean loadMapData(String mapEntry, String sheetPath) {
    this.scrollY = 0;
    this.scrollX = 0;
    this.mapDirty = true;
    clearImageCache();
    System.gc();
    this.idCounter = 0;
    // The hero goes in first. This relies on playerCount being 0 here, after releaseResources or
    // at a fresh start, so that sprites[0] is the hero, as updatePlay and addBlowEffect expect.
    sprites[playerCount++] = player;
    player.reset();
    this.lastTileIndex = 0;
    clearMapCache();
    this.tileSheet = loadImage(sheetPath);
    System.gc();
    // mapLoader must have been opened by loadMap. loadChapter releases it once loading ends.
    byte[] mapBytes = mapLoader.read(mapEntry);
    // Map layout: four signed header bytes (columns, rows, tile width, tile height), then two
    // bytes per cell, passability before tile, in row order with columns varying fastest.
    // Header values must stay within 1..127. A 20 by 30 map takes 4 + 20 * 30 * 2 = 1204 bytes.
    this.mapCols = mapBytes[this.lastTileIndex++];
    this.mapRows = mapBytes[this.lastTileIndex++];
    this.tileWidth = mapBytes[this.lastTileIndex++];
    this.tileHeight = mapBytes[this.lastTileIndex++];
    this.passability = new byte[this.mapCols][this.mapRows];
    this.tileLayer = new byte[this.mapCols][this.mapRows];
    for (int row = 0; row < this.mapRows; row++) {
      for (int col = 0; col < this.mapCols; col++) {
        this.passability[col][row] = mapBytes[this.lastTileIndex++];
        this.tileLayer[col][row] = mapBytes[this.lastTileIndex++];
      }
    }
    // Tiles across the screen, plus one for a partly visible tile, unless a tile is wider than the
    // screen.
    if (screenWidth / this.tileWidth == 0) {
      this.viewCols = screenWidth / this.tileWidth;
    } else {
      this.viewCols = screenWidth / this.tileWidth + 1;
    }
    if (screenHeight / this.tileHeight == 0) {
      this.viewRows = screenHeight / this.tileHeight;
    } else {
      this.viewRows = screenHeight / this.tileHeight + 1;
    }
    if (this.mapImage == null)
      this.mapImage = Image.createImage(this.viewCols + 1 << 4, this.viewRows + 1 << 4);
    if (this.rowBufferImage == null)
      this.rowBufferImage = Image.createImage(this.viewCols + 1 << 4, this.tileHeight);
    this.mapGraphics = this.mapImage.getGraphics();
    this.rowBufferGraphics = this.rowBufferImage.getGraphics();
    this.tileSheet.getWidth();
    this.tileSheet.getHeight();
    return true;
  }

  /**
   * Drops the effects below effectCount and the tile sheet; effectCount itself is left as it is.
   */
  private void clearMapCache() {
    for (int i = 0; i < effectCount; i++)
      effects[i] = null;
    this.tileSheet = null;
    System.gc();
  }

  /**
   * Folds raw and digit keys into a few codes: -7 back; -5 confirm (from -6, -5 or 5); -1 to -4
   * for Up, Down, Left and Right (also 2, 8, 4 and 6). Anything else becomes -1, so an unknown key
   * acts as Up. Example: '*' returns -1.
   */
  public static int normalizeKey(int keyCode) {
    int key;
    switch (keyCode) {
      case -7:
        key = -7;
        break;
      case -6:
      case -5:
      case KEY_NUM5:
        key = -5;
        break;
      case -4:
      case KEY_NUM6:
        key = -4;
        break;
      case -3:
      case KEY_NUM4:
        key = -3;
        break;
      case -2:
      case KEY_NUM8:
        key = -2;
        break;
      case -1:
      case KEY_NUM2:
        key = -1;
        break;
      default:
        key = -1;
        break;
    }
    return key;
  }

  /**
   * Ignored while keysLocked is set. Any accepted key sets hasCommand and firstEventEnabled before it is
   * mapped.
   */
  public final void keyPressed(int keyCode) {
    if (keysLocked)
      return;

    this.hasCommand = true;
    firstEventEnabled = true;
    // Remapped keypads report their codes through a lookup table
    if (handsetLayout == 1) {
      // In this mode the code is made positive before the lookup, so an unmatched -6 is stored as
      // 6, and -11 is no longer turned into -7. keyCodes must be at least as long as handsetKeyCodes.
      keyCode = Math.abs(keyCode);
      for (int i = 0; i < handsetKeyCodes.length; i++) {
        if (keyCode == handsetKeyCodes[i]) {
          this.lastKey = keyCodes[i];
          return;
        }
      }
    }
    // -11 counts as the back soft key.
    this.lastKey = keyCode == -11 ? -7 : keyCode;
  }



 /**
  * Draws the frame for the current gameState and ends by setting framePainted for run. Some states
  * also act here: state 1 sleeps between logo steps, state 5 launches the web request, state 29
  * saves, and states 13 and 30 reset the game after 20 frames.
  */
 protected final void paint(Graphics graphics) {
    graphics.setFont(font); 
    switch (gameState) {
    case 0: {
		// Sound prompt, with the yes and no labels over the soft keys.
		String prompt = "Mở âm nhạc?";
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawOutlinedText(graphics, prompt, screenWidth / 2, screenHeight / 2, 0xffffff, 0x000000, 17);
		graphics.setColor(0xffffff);
		// handsetLayout 1 swaps which soft key is labelled yes and which no.
		if (handsetLayout != 1) {
		    graphics.drawString("Co\u0301", 0, screenHeight - lineHeight, 0);
		    graphics.drawString("Không", screenWidth - font.stringWidth("Không"), screenHeight - lineHeight, 0);
		}
		if (handsetLayout == 1) {
		    graphics.drawString("Không", 0, screenHeight - lineHeight, 0);
		    graphics.drawString("Co\u0301", screenWidth - font.stringWidth("Co\u0301"), screenHeight - lineHeight, 0);
		}
		break;
    }

    case 1: {
	if (splashStep == 40) {
	    {
		if (splashImage != null) {
		    splashImage = null;
		    System.gc();

		}
	    }
	    splashStep = 0;
	    break;
	}

	switch (splashStep) {
	case 0:
    		splashImage=loadImage("/menu/cp.png");
		break;

	default:
		break;
	}
    	if(splashImage!=null){
    		try {
			logoBackground = Image.createImage("/logo/bg.png");
			logoImages = new Image[6];
	  		for (int i=0;i<6;i++)
		    	logoImages[i] = Image.createImage("/logo/logo"+i+".png");
			logo51Image = Image.createImage("/logo/logo51.png");
			logo52Image = Image.createImage("/logo/logo52.png");
		}catch(Exception e) {
			System.out.println("there is a error when init");
		}
		// Step 0 shows the splash image centred; later steps play the logo animation one row per
		// paint.
		if (splashStep == 0) {
		    graphics.setColor(0x000000);
		    graphics.fillRect(0, 0, screenWidth, screenHeight);
		    graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
		    
		}
		else {
		    drawLogo(graphics);
			try{
				// The sleep time comes from column 6 of row logoFrame. logoFrame is capped at 33
				// below, so animFrames needs at least 34 rows.
				Thread.sleep(animFrames[logoFrame][6]);
		    	}catch(InterruptedException e){
		    		e.printStackTrace();
		    		}
			logoFrame++;
			// Once the cap is reached the logo images are released, so drawLogo must cope with
			// them being null.
			if(logoFrame >= 33)
		    	{
		    		logoFrame = 33;
		    		logo51Image = logoBackground = logo52Image = null;
		    		logoImages = null;
		    		
		    	}
		}
	}
	splashStep++;
	break;
    }

    case 2: 
    case 4: {
		// Counts menu paints; it wraps at 44.
		animTick++;
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(backgroundImages[0], 0, 0, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);

      		// After frame 24 the start prompt blinks: three frames shown, three hidden.
      		if (gameState == 2 && frameCounter >= 24){
		  if (frameCounter / 3 % 2 == 0) 
		    drawOutlinedText(graphics, "Nhấn phím bất kỳ để bắt đầu", screenWidth / 2, screenHeight - 30, 0xd7d7ee, 0x4c5161,
				17);
      		}
		
		if (gameState == 4) {
		  graphics.setColor(0xf1db9f);
		  graphics.fillRect(scrollX, screenHeight - 50, screenWidth, 50);
		  drawBarFrame(graphics, scrollX, screenHeight - 50, screenWidth, 50);
		  // Item 2 gets a suffix chosen by soundState unless handsetLayout is 3. Item 1 shows
		  // noDataMessage when there is no save.
		  String label = menuItems[selectedOption];
        if ((handsetLayout != 3) && (selectedOption == 2))
            label = menuItems[selectedOption] + suffixTexts[soundState];
        if (selectedOption == 1 && hasSave == false) {
          label = noDataMessage;
        }
          // The arrows are placed from the width of the first label, not the selected one, so they
          // stay put while the selection changes. Example: a 60-pixel label gives labelX (240 -
          // 60) / 2 - 26 = 64, with the arrows at x 69 and 174, one pixel further on odd frames.
          int labelWidth = font.stringWidth(menuItems[0]);
          int labelX = (screenWidth - labelWidth) / 2 - 21 - 5;
          int labelY = screenHeight - 40;
          // frameCounter % 2 jitters both arrows by 1 px. The right arrow is a horizontal
          // mirror of the left one.
          graphics.setClip(labelX + frameCounter % 2 + 5, labelY + 5, 13, 12);// left

          graphics.drawImage(menuArrowImages[0], labelX + frameCounter % 2 + 5, labelY + 5, 0);
          graphics.setClip(labelX + 110 + frameCounter % 2, labelY + 5, 13, 12);// right

          graphics.drawRegion(menuArrowImages[0], 0, 0, 13, 12, Sprite.TRANS_MIRROR, labelX + 110 + frameCounter % 2, labelY + 5, 0);
		  labelY -= 5;
          graphics.setClip(labelX + 26, labelY + 7, font.stringWidth(label) + 5, 25);
          // Option 5 is drawn in red.
          if (selectedOption == 5){
            drawOutlinedText(graphics, label, labelX + 26, labelY + 7, 0xff0000, 0x4c5161, 20);
          }
          else
            drawOutlinedText(graphics, label, labelX + 26, labelY + 7, 0xd7d7ee, 0x4c5161, 20);
		} 
		if (animTick >= 44)
		  animTick = 0;
      break;
    }

    case 9: {
		// Bar length loadStep * screenWidth / 20; step 10 on a 240-pixel screen gives 120.
		// loadStep % 3 picks a loadIcon window (offsets 0, 14, 32, widths 14, 18, 20) and a
		// loadIcon2 frame, both placed at the bar's end.
		int xOffsets[] = { 0, 14, 32 }; 
		int widths[] = { 14, 18, 20 };
		int barY = screenHeight - 50;
		int partWidth = loadIcon2.getWidth() / 3;
		int partHeight = loadIcon2.getHeight();
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, barY, loadStep * screenWidth / 20, 10);
		graphics.setColor(0xffffff);
		graphics.drawRect(-1, barY, screenWidth + 2, 10);
		graphics.setClip(0 + loadStep * screenWidth / 20, barY - 22, widths[loadStep % 3], 20);
		graphics.drawImage(loadIcon, 0 + loadStep * screenWidth / 20 - xOffsets[loadStep % 3], barY - 22, 0);
		graphics.setClip(0 + loadStep * screenWidth / 20 - 30, barY - 30, partWidth, partHeight);
		graphics.drawImage(loadIcon2, 0 + loadStep * screenWidth / 20 - partWidth * (loadStep % 3) - 30, barY - 30, 0);
      break;
    }

    case 3:
		graphics.setColor(0x000000);
		graphics.fillRect(0,0,screenWidth,screenHeight);
		drawTextBox(graphics,textBoxLines,0,0,screenWidth,screenHeight);
    break;

    case 5:
		launchWebsite();
    break;

    // play
    case 6:
    case 8:
    case 11:
    case 13:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 33:
    case 34: {

	    // The world is drawn except behind the item popups and message boxes (states 18, 20 and 24
	    // to 28).
	    if (!(gameState == 18 || gameState == 20 || gameState == 24 || gameState == 25 || gameState == 26
		|| gameState == 27 || gameState == 28)
		|| (gameState == 17 && equipPage.state != 0)
		|| (gameState == 19 && bagPage.state != 0)
		|| (gameState == 21 && missionPage.state != 0)) {

	    updateWorld();


	    // Sub-tile offset for the buffer. Example: scrollX -37 gives -37 / 16 = -2 tiles, then -37
	    // + 32 = -5, and updateWorld starts at column 2, so map pixel 32 lands at screen x -5.
	    int dx = (scrollX / tileSize) * tileSize;
	    dx = scrollX - dx;

	    int dy = (scrollY / tileSize) * tileSize;
	    dy = scrollY - dy;

      graphics.setClip(0, 0, screenWidth, screenHeight);

      graphics.drawImage(mapImage, dx, dy, 20);

      // collect visible sprites and sort them by depth before drawing
      int z = 0;int visibleCount = 0;
      // Sized for every used slot; only visibleCount entries are filled.
      int drawOrder[] = new int[playerCount]; 
      int depths[] = new int[playerCount]; 
        for (z = 0; z < depths.length; z++)
	{
	  PlayerState sprite = sprites[z];
		if (isOnScreen(sprite)) {
	      // Depth is the foot line posY + baseOffset, so a unit lower on the map is drawn over one
	      // above it.
	      depths[visibleCount] = sprite.posY + sprite.baseOffset;
	      drawOrder[visibleCount] = z;
	      visibleCount++;
	    }
	}

      // Exchange sort, ascending by posY + baseOffset, that keeps drawOrder in step with depths. Sprites
      // lower on screen are drawn later, so they overlap those above.
      for (z = 0; z < visibleCount; z++)
	  
		for (int ii = z + 1; ii < visibleCount; ii++)
		  if (depths[z] > depths[ii])
		  {
		      int swapDepth = depths[z];
		      depths[z] = depths[ii];
		      depths[ii] = swapDepth;
		      
		      int swapIndex = drawOrder[z];
		      drawOrder[z] = drawOrder[ii];
		      drawOrder[ii] = swapIndex;
		  }

      for (z = 0; z < visibleCount; z++)
		sprites[drawOrder[z]].draw(graphics, scrollX, scrollY);
	    }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0xff0000);
        // Effects are drawn after all sprites, on top of them.
        for (int idx = 0; idx < effectCount; idx++)
		if (effects[idx] != null)
		  effects[idx].draw(graphics, scrollX, scrollY);

      if (weaponAlertShown) {
	  alertTimer++;
	  graphics.setClip(screenWidth / 2 - weaponAlertImage.getWidth() / 2, screenHeight / 2 - weaponAlertImage.getHeight() / 2,
		weaponAlertImage.getWidth(), weaponAlertImage.getHeight());
	  graphics.drawImage(weaponAlertImage, screenWidth / 2 - weaponAlertImage.getWidth() / 2, screenHeight / 2 - weaponAlertImage.getHeight() / 2, 20);
	  graphics.setColor(0xff, 0, 0);
	  graphics.drawString("Vũ khí để thay thế", screenWidth / 2 - weaponAlertImage.getWidth() / 2 + 8,
		screenHeight / 2 - weaponAlertImage.getHeight() / 2 + 4, 20);
	  
	  // The weapon alert stays up for 11 paints after weaponAlertShown is set.
	  if (alertTimer > 10) {
          alertTimer = 0;
          weaponAlertShown = false;
        }
      }

      if (gameState == 11) {
          drawPauseMenu(graphics, (screenWidth - popupWidth) / 2, (screenHeight - popupHeight) / 2);
      } else if (gameState == 13 || gameState == 30) {
        if (frameCounter <= 20) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(255, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawFrame(graphics, box1Image, (screenWidth - popupWidth) / 2, (screenHeight - popupHeight) / 2, popupWidth, popupHeight);
			graphics.setColor(0xffffff);
			
			graphics.setClip((screenWidth - popupWidth) / 2, (screenHeight - popupHeight) / 2, popupWidth, popupHeight);
			
		    String message = null;
	      if (gameState == 13){
			message = "You die lai na\u0300o";
	      }
		    else
		    {
		    	message = "Hoàn thành nhiệm vụ!";
		    }
          graphics.drawString(message, (screenWidth - popupWidth) / 2 + 2, (screenHeight - popupHeight) / 2 + 2, 20);

        }
        
        // At frame 20 the bag, inventory and equipment are emptied, everything including the hero
        // is released, and loading state 31 leads back to the title.
        if (frameCounter >= 20) {
          equipped = new byte[4];
          inventory = new byte[36];
          bagBytes = new byte[36];
          releaseResources(true);
          setGameState((byte)31);
          break;
        }
      }
	    if (gameState != 13 && gameState != 30) {


		// HP bar 67 pixels wide, clipped to hp * 67 / maxHp. Example: 45 of 90 HP shows 33 pixels.
		graphics.setClip(11, 7, 67, 9);
		graphics.setColor(0x000000);
		graphics.fillRect(11, 7, 67, 9);
		graphics.setClip(11, 7, player.hp * 67 / player.maxHp, 9);
		graphics.setColor(0xff0000);
		graphics.fillRect(11, 7, 67, 9);

		graphics.setClip(8, 19, 64, 3);

		graphics.setColor(0x000000);
		graphics.fillRect(8, 19, 64, 3);
		// Energy bar 64 pixels wide for 40 units above energyBase. Example: 20 above the base
		// shows 32 pixels.
		graphics.setClip(8, 19, (player.energy - player.energyBase) * 64 / 40, 3);
		graphics.setColor(0xcac67c);
		graphics.fillRect(8, 19, 64, 3);

		// Corner frames go over the bars; the face sits inside the right corner.
		graphics.setClip(0, 0, cornerImages[0].getWidth(), cornerImages[0].getHeight());
		graphics.drawImage(cornerImages[0], 0, 0, 0);
		graphics.setClip(screenWidth - cornerImages[1].getWidth(), 0, cornerImages[1].getWidth(), cornerImages[1].getHeight());
		graphics.drawImage(cornerImages[1], screenWidth - cornerImages[1].getWidth(), 0, 0);

		graphics.setClip(screenWidth - cornerImages[1].getWidth() + 6, 6, faceImage.getWidth(), faceImage.getHeight() / 3);
		// faceImage holds three faces stacked vertically. The clip is one third tall, and
		// the image is shifted up by faceIndex thirds to show one face.
		graphics.drawImage(faceImage, screenWidth - cornerImages[1].getWidth() + 6, 6 - PlayerState.faceIndex * faceImage.getHeight() / 3, 0);

	    }

	    switch (gameState) {
      case 8:
		 {
	  	((Effect2) null).update();
	  	((Effect2) null).draw(graphics);
	  	((Effect2) null).finish();
        }
       
	    break;

      case 15: 
      case 16: 
      case 20: 

      case 22: 
      case 19: 

      case 24: 
      case 25: 

      case 27: 
      case 28: 
      case 29: 
      case 18: 
      case 17: 
      case 21: 
      case 23: 
      case 26:

      {

		// Every non-null panel is updated and drawn, in the order menu, status, equip, bag,
		// mission, shop.
		if (menu != null) {
		    menu.update();
		    menu.draw(graphics);
		}
	    

		if (this.statusPage != null) {
		    this.statusPage.update();
		    this.statusPage.draw(graphics);
		}
	    

		if (this.equipPage != null) {
		    this.equipPage.update();
		    this.equipPage.draw(graphics);
		}
	    
		if (this.bagPage != null) {
		    this.bagPage.update();
		    this.bagPage.draw(graphics);
		}

		if (this.missionPage != null) {
		    this.missionPage.update();
		    this.missionPage.draw(graphics);
		}
	    

		if (this.shopPanel != null) {
		    this.shopPanel.update();
		    this.shopPanel.draw(graphics);
		}
	    

		if (gameState == 18 || gameState == 20 || gameState == 24 || gameState == 25)
		    drawTextBox(graphics, textBoxLines, (screenWidth - popupWidth) / 2, (screenHeight - popupHeight) / 2, popupWidth,
												    popupHeight);
	    

		// Message boxes 26 to 29. State 29 saves from inside paint and then returns to play, so
		// the box shows during that one paint.
		if (gameState == 26 || gameState == 27 || gameState == 28 || gameState == 29) {
		    int boxLeft = (screenWidth - popupWidth) / 2;
		    int boxTop = (screenHeight - popupHeight) / 2;

		    drawFrame(graphics, box1Image, boxLeft, boxTop, popupWidth, popupHeight);

		    graphics.setColor(0xffffff);

		    graphics.setClip(boxLeft + 4, boxTop + 4, popupWidth, popupHeight);

		    if (gameState == 26) {
                graphics.drawString("Thi\u00ea\u0301u Ti\u1ec1n hjhj!", boxLeft + 4, boxTop + 4, 20);
            }else if (gameState == 27){
                graphics.drawString("C\u00e2\u0301p l\u00e0 kh\u00f4ng \u0111\u1ee7!", boxLeft + 4, boxTop + 4, 20);
            }else if (gameState == 28){
                graphics.drawString("Box là đầy!", boxLeft + 4, boxTop + 4, 20);//Package is full!
            } else if (gameState == 29) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawString("Lưu dữ liệu ...", boxLeft + 4, boxTop + 4, 20);
                saveRole();
                gameState = 6;
            }            
		} 
		break;
	    }
      default:
	    break;
      }
      if (gameState == 33 || gameState == 34) {
	  graphics.setClip(0, 0, screenWidth, screenHeight);

	  graphics.setColor(0xf1db9f);
	  graphics.fillRect(0, 0, screenWidth, 50);
	  drawBarFrame(graphics, 0, 0, screenWidth, 50);
	  graphics.setColor(0x000000);
	  if (pageLine == 0) {
	      // At pageLine 0 one line is typed out up to typedChars characters. Otherwise the previous
	      // line is shown in full above the line being typed. Each string is drawn at x 10 and x
	      // 11 to thicken the text. typedChars must not exceed the line length, and cursorRow + 1
	      // must be in range.
	      graphics.drawString(dialogLines[cursorRow].substring(0, typedChars), 10, 4, 20);
	      graphics.drawString(dialogLines[cursorRow].substring(0, typedChars), 11, 4, 20);
	  }
	  else {
	      graphics.drawString(dialogLines[cursorRow], 10, 4, 20);
	      graphics.drawString(dialogLines[cursorRow], 11, 4, 20);
	      graphics.drawString(dialogLines[cursorRow + 1].substring(0, typedChars), 10, 24, 20);
	      graphics.drawString(dialogLines[cursorRow + 1].substring(0, typedChars), 11, 24, 20);
	  }
	  if (lineFinished)
	      graphics.drawImage(arrowFrames[frameCounter / 2 % 2], screenWidth - arrowFrames[0].getWidth() - 5,
		    -20 + 50, 20);
      }
    break;
    }
    
      // Same bar as state 9, driven by frameCounter, so frames 0 to 20 fill it.
      case 31: {
		int xOffsets[] = { 0, 14, 32 }; 
			int widths[] = { 14, 18, 20 }; 
		int barY = screenHeight - 50;
		int partWidth = loadIcon2.getWidth() / 3;
		int partHeight = loadIcon2.getHeight();
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, barY, frameCounter * screenWidth / 20, 10);
		graphics.setColor(0xffffff);
		graphics.drawRect(-1, barY, screenWidth + 2, 10);
		graphics.setClip(0 + frameCounter * screenWidth / 20, barY - 22, widths[frameCounter % 3], 20);
		graphics.drawImage(loadIcon, 0 + frameCounter * screenWidth / 20 - xOffsets[frameCounter % 3], barY - 22, 0);
		graphics.setClip(0 + frameCounter * screenWidth / 20 - 30, barY - 30, partWidth, partHeight);
		graphics.drawImage(loadIcon2, 0 + frameCounter * screenWidth / 20 - partWidth * (frameCounter % 3) - 30, barY - 30, 0);
    break;
      }
    case 32:
		paintIntroScene(graphics);
    break;
    default:
    break;
    }
    framePainted = 1;
  }

  /**
   * Draws the pause popup at (x, y). The frame extends 5 pixels beyond the popup on each side, and
   * the rows sit lineHeight apart from y + 5.
   */
  private void drawPauseMenu(Graphics graphics, int x, int y) {
    drawFrame(graphics, box1Image, x - 5, y - 5, popupWidth + 10, popupHeight + 10);
    graphics.setClip(x, y, popupWidth, popupHeight);
    String label = null;
    // Item 1 gets the soundState suffix unless handsetLayout is 3. The selected item is drawn
    // outlined instead of plain.
    for (int i = 0; i < pauseMenuLabels.length; i++) {
    	graphics.setColor(0xffffff);
      label = pauseMenuLabels[i];
      if ((handsetLayout != 3) && (i == 1)) 
        label = pauseMenuLabels[i] + suffixTexts[soundState];
      if (i == selectedOption) {
       
        drawOutlinedText(graphics, label, x + 4, y + 5 + i * lineHeight, 0xccff00, 0x4a4114, 20);
      }
      else
      
        graphics.drawString(label, x + 4, y + 5 + i * lineHeight, 20);
    }
    
  }

  /**
   * Moves the hero steps times in dir. Each step checks the tile under the hitbox centre against
   * the exit cells, then moves the camera when canMove allows. An exit taken after the map is
   * cleared loads the next chapter and ends the call.
   */
  private void walkPath(int dir, int steps) {
    player.setDirection(dir);
    collidedId = -1;
    for (int step = 0; step < steps; step++) {
    	// Tile index of the hitbox centre, row * mapCols + column. Example: posX 100, boxX 4, boxW
    	// 16 gives column 7; posY 60, boxY 10, boxH 12 gives row 4; on a 40-column map that is
    	// 167.
    	int tileIdx = (player.posY + player.boxY + player.boxH / 2) / tileHeight * mapCols + (player.posX + player.boxX + player.boxW / 2) / tileWidth;

	    int hit = 0;
	    int pairIdx = -1;
	    // The break leaves only the inner loop, so a later table holding the same cell overrides
	    // pairIdx.
	    for (int row = 0; row < exitCells.length; row++)
		{
		    for (int col = 0; col < exitCells[row].length; col++)
			{
			    if (tileIdx == exitCells[row][col])
				{
				    hit = 1;
				    pairIdx = row;
				    break;
				}
			}
		}
	    // Acts only on entering a new tile, so standing on an exit cell does not fire again each
	    // frame.
	    if ((hit != 0) && (lastTileIndex != tileIdx))
		{
			 if (mapCleared) 
			{
			anchorPos = new int[2];
			// arrivalTiles and arrivalFacings are read with the old chapterIndex, so they must come
			// before it is reassigned.
			anchorPos[0] = arrivalTiles[(chapterIndex << 2) + pairIdx][0];
			anchorPos[1] = arrivalTiles[(chapterIndex << 2) + pairIdx][1];
			arrivalFacing = arrivalFacings[(chapterIndex << 1) + pairIdx];
			
			chapterIndex = exitChapters[chapterIndex][pairIdx];
		
			// The hero is kept (false); only the map's units, effects and images are released
			// before the reload.
			releaseResources(false);
			
			loadChapter(false);
			
			
			return; 
		    }
		    else
			pendingMissionText = 3;
		}
	    lastTileIndex = tileIdx; 
	  
	    // The camera follows only a step that canMove allows; canMove also records any unit in the
	    // way.
	    if (canMove(player)) moveCamera(dir);
	}
    }



    /**
     * Returns true when the unit's next step stays inside the map, all nine probe points of its
     * hitbox fall on passable cells, and no nearby on-screen unit contains any of seventeen probe
     * points. The flags are reset on entry, so callers read them right after this call for the
     * same unit.
     */
    public final boolean canMove(PlayerState unit) {
        directionBlocked = false;
        touchedHero = false;
        // The target is the hitbox origin, offset from posX/posY by boxX/boxY and advanced one step.
        // The start is the plain sprite position after the same step and is used only for the map
        // bounds test.
        int targetX = unit.posX + unit.boxX;
        int targetY = unit.posY + unit.boxY;
        int nextPosX = unit.posX;
        int nextPosY = unit.posY;

        switch (unit.direction) {
            case 1 -> {
                targetY -= unit.speed;
                nextPosY -= unit.speed;
            }
            case 2 -> {
                targetY += unit.speed;
                nextPosY += unit.speed;
            }
            case 3 -> {
                targetX -= unit.speed;
                nextPosX -= unit.speed;
            }
            case 4 -> {
                targetX += unit.speed;
                nextPosX += unit.speed;
            }
            default -> {
            }
        }

        // Bounds use the sprite's full width and height against the map's pixel size.
        if (nextPosX >= 0 && nextPosY >= 0 && nextPosX + unit.width < mapCols * tileWidth
                && nextPosY + unit.height < mapRows * tileHeight) {
            // Nine tile probes: the edge midpoints, the corners and the centre of the hitbox after
            // the step.
            if (!isPassable((targetX + unit.boxW / 2) / tileWidth, targetY / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable((targetX + unit.boxW / 2) / tileWidth, (targetY + unit.boxH) / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable(targetX / tileWidth, (targetY + unit.boxH / 2) / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable((targetX + unit.boxW) / tileWidth, (targetY + unit.boxH / 2) / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable(targetX / tileWidth, targetY / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable((targetX + unit.boxW) / tileWidth, targetY / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable((targetX + unit.boxW) / tileWidth, (targetY + unit.boxH) / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable(targetX / tileWidth, (targetY + unit.boxH) / tileHeight)) {
                directionBlocked = true;
                return false;
            }
            if (!isPassable((targetX + unit.boxW / 2) / tileWidth, (targetY + unit.boxH / 2) / tileHeight)) {
                directionBlocked = true;
                return false;
            }

            boolean canMove = true;

            // Only on-screen units within 4 tiles on both axes are tested, and the unit skips
            // itself by id.
            for (int i = 0; i < playerCount; i++) {
                if (isOnScreen(sprites[i])) {
                    int dx = Math.abs(sprites[i].posX - unit.posX) / tileWidth;
                    int dy = Math.abs(sprites[i].posY - unit.posY) / tileHeight;
                    if (sprites[i].id != unit.id && dx < 4 && dy < 4) {
                        if (sprites[i].containsPoint(targetX + unit.boxW / 4, targetY)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + 3 * unit.boxW / 4, targetY)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + unit.boxW / 4,
                                targetY + unit.boxH)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + 3 * unit.boxW / 4,
                                targetY + unit.boxH)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX, targetY)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + unit.boxW, targetY)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX, targetY + unit.boxH)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + unit.boxW, targetY + unit.boxH)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + unit.boxW / 2,
                                targetY + unit.boxH / 2)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX, targetY + unit.boxH / 2)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + unit.boxW,
                                targetY + unit.boxH / 2)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + unit.boxW / 2, targetY)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + unit.boxW / 2,
                                targetY + unit.boxH)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + unit.boxW,
                                targetY + unit.boxH / 4)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX, targetY + unit.boxH / 4)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX + unit.boxW,
                                targetY + 3 * unit.boxH / 4)) {
                            canMove = false;
                        } else if (sprites[i].containsPoint(targetX, targetY + 3 * unit.boxH / 4)) {
                            canMove = false;
                        }

                        // A unit of kind 1 records the live unit it touched. Any other unit
                        // touching sprites[0] while alive raises touchedHero and records
                        // its own id. In every case the first contact ends the check.
                        if (!canMove) {
                            if (unit.kind == 1 && sprites[i].hp > 0) {
                                collidedId = sprites[i].id;
                            } else if (unit.kind != 1 && i == 0 && unit.hp > 0) {
                                touchedHero = true;
                                collidedId = unit.id;
                            }

                            return false;
                        }
                    }
                }
            }

            return true;
        }

        // Leaving the map
        if (unit.id == 0) {
            collidedId = -1;
        }

        return false;
    }

    /**
     * Only directions 1 to 4 are passed on; any other value leaves the unit's facing as it was.
     */
    private static void turnUnit(PlayerState unit, byte direction) {
        switch (direction) {
            case 1 -> unit.setDirection(1);
            case 2 -> unit.setDirection(2);
            case 3 -> unit.setDirection(3);
            case 4 -> unit.setDirection(4);
            default -> {
            }
        }
    }

    /**
     * stepCount counts every call, even while the unit is not moving.
     */
    private static void advanceUnit(PlayerState unit) {
        if (unit == null) {
            return;
        }

        unit.stepCount++;

        if (unit.moving) {
            switch (unit.direction) {
                case 1 -> unit.posY -= unit.speed;
                case 2 -> unit.posY += unit.speed;
                case 3 -> unit.posX -= unit.speed;
                case 4 -> unit.posX += unit.speed;
                default -> {
                }
            }
        }
    }

    /**
     * Outside the map is not passable. Inside, the cell needs passability above 0 and a tile byte
     * of 0 or more, so tile indexes stored as negative bytes block.
     */
    private boolean isPassable(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapCols && tileY >= 0 && tileY < mapRows
                && passability[tileX][tileY] > 0 && tileLayer[tileX][tileY] >= 0) {
            return true;
        }

        return false;
    }

    /**
     * scrollX and scrollY are 0 or negative, so their absolute values are the view's map origin.
     * Example: scrollX -37 on a 240-pixel screen shows map x 37 to 277.
     */
    private boolean isOnScreen(PlayerState unit) {
        if (unit != null && !unit.dead) {
            if (unit.posX + unit.width > Math.abs(scrollX) && unit.posY + unit.height > Math.abs(scrollY)
                    && unit.posX < Math.abs(scrollX) + screenWidth
                    && unit.posY < Math.abs(scrollY) + screenHeight) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Linear search over the used slots. A negative id returns null, and id 0 finds the hero.
     */
    private static PlayerState findPlayerById(int id) {
        if (id < 0) {
            return null;
        }

        for (int i = 0; i < playerCount; i++) {
            if (sprites[i].id == id) {
                return sprites[i];
            }
        }

        return null;
    }

    /** Scrolls the map in the given direction when possible, otherwise moves the player within the screen. */
    public final void movePlayer(int direction) {
        int centerX = player.screenX + player.width / 2;
        int centerY = player.screenY + player.height / 2;
        int halfWidth = screenWidth / 2;
        int halfHeight = screenHeight / 2;
        boolean canScroll;

        // The view scrolls only once the hero's screen centre has reached the middle in the
        // direction of travel; until then the hero moves on screen.
        switch (direction) {
            case 3 -> canScroll = centerX >= halfWidth;
            case 4 -> canScroll = centerX <= halfWidth;
            case 1 -> canScroll = centerY >= halfHeight;
            case 2 -> canScroll = centerY <= halfHeight;
            default -> canScroll = true;
        }

        if (canScroll) {
            int speed = player.speed;
            boolean scrolled;

            switch (direction) {
                case 1 -> {
                    // This equals scrollY > screenHeight - mapRows * tileHeight, the most
                    // negative offset. A 240 px screen over 20 tiles of 16 px gives -80. The
                    // camera stops once it reaches or passes that edge.
                    if (scrollY - speed > screenHeight - mapRows * tileHeight - speed) {
                        scrollY -= speed;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                }
                case 2 -> {
                    // Scrolling back toward the origin continues while the offset is still below
                    // 0.
                    if (scrollY < 0) {
                        scrollY += speed;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                }
                case 3 -> {
                    if (scrollX - speed > screenWidth - mapCols * tileWidth - speed) {
                        scrollX -= speed;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                }
                case 4 -> {
                    if (scrollX < 0) {
                        scrollX += speed;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                }
                default -> scrolled = true;
            }

            // After a scroll the hero moves with it; at a map edge it moves within the screen
            // instead.
            if (scrolled) {
                player.move(direction);
                return;
            }

            player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
            return;
        }

        player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
    }

    /** Resets the camera and walks the view to the given tile. */
    private void scrollTo(int tileX, int tileY) {
        scrollY = 0;
        scrollX = 0;
        player.reset();

        // Calls movePlayer once per player.speed pixels until the target is reached. Example: tile
        // 10 with 16-pixel tiles and a 16-pixel-wide hero is 160 pixels, so at speed 4 that is 40
        // calls; speed must be above 0.
        for (int i = 0; i < tileX * tileWidth + (tileWidth - player.width) / 2; i += player.speed) {
            movePlayer(3);
        }

        for (int i = 0; i < tileY * tileHeight - player.height + tileHeight / 2; i += player.speed) {
            movePlayer(1);
        }
    }

    /**
     * Empties both pools and resets their counts, drops the chapter's images and map layers, and
     * drops the hero only when releasePlayer is true.
     */
    private void releaseResources(boolean releasePlayer) {
        if (releasePlayer) {
            player = null;
        }

        for (int i = 0; i < playerCount; i++) {
            sprites[i] = null;
        }

        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }

        playerCount = 0;
        effectCount = 0;
        digitsImage = null;
        cursorImage = null;
        panelImages = null;
        gearIconSheet = null;
        tileSheet = null;
        cornerImages = null;
        arrowFrames = null;
        weaponAlertImage = null;
        mapImage = null;
        rowBufferImage = null;
        portraitImage = null;
        gameMenuImages = null;
        bgImage = null;
        clearStaticResources();
        System.gc();
        tileLayer = null;
        passability = null;
        itemIcons = null;
        itemIconSheet = null;
        slotImages = null;
        cursorImages = null;
        box1Image = null;
        System.gc();
    }

    /**
     * Places the unit's feet on the middle of the tile, centred across it. Example: tile (10, 10)
     * with 16-pixel tiles and a 24 by 32 unit gives posX 160 + (16 - 24) / 2 = 156 and posY 160 -
     * 32 + 8 = 136.
     */
    private PlayerState spawnUnit(int type, int direction, int tileX, int tileY) {
        idCounter++;
        PlayerState unit = new PlayerState(type, idCounter);
        unit.setDirection(direction);
        unit.posX = tileX * tileWidth + (tileWidth - unit.width) / 2;
        unit.posY = tileY * tileHeight - unit.height + tileHeight / 2;
        sprites[playerCount] = unit;
        playerCount++;
        return unit;
    }

    /** Fills the rectangle and draws a border cut from a 3x3 frame image. */
    private static void drawFrame(Graphics graphics, Image frame, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(7093770);
        graphics.fillRect(x, y, width, height);
        // The frame image is a 3 by 3 grid of equal cells. Example: a 24 by 24 image gives 8-pixel
        // cells, and a 100-pixel-wide box gets (100 - 16) / 8 + 1 = 11 edge pieces.
        int cellW = frame.getWidth() / 3;
        int cellH = frame.getHeight() / 3;

        for (int i = 0; i < (width - cellW * 2) / cellW + 1; i++) {
            graphics.setClip(x + cellW + cellW * i, y, cellW, cellH);
            // The image is shifted so that its middle column falls inside each clip.
            graphics.drawImage(frame, x + cellW + cellW * i - cellW, y, 20);
            graphics.setClip(x + cellW + cellW * i, y + height - cellH, cellW, cellH);
            // For the bottom edge the image is shifted up two cells, so that its bottom row shows
            // in the clip.
            graphics.drawImage(frame, x + cellW + cellW * i - cellW, y + height - cellH - cellH * 2, 20);
        }

        for (int i = 0; i < (height - cellH * 2) / cellH + 1; i++) {
            graphics.setClip(x, y + cellH + cellH * i, cellW, cellH);
            graphics.drawImage(frame, x, y + cellH + cellH * i - cellH, 20);
            graphics.setClip(x + width - cellW, y + cellH + cellH * i, cellW, cellH);
            graphics.drawImage(frame, x + width - cellW - cellW * 2, y + cellH + cellH * i - cellH, 20);
        }

        graphics.setClip(x, y, cellW, cellH);
        graphics.drawImage(frame, x, y, 20);
        graphics.setClip(x + width - cellW, y, cellW, cellH);
        graphics.drawImage(frame, x + width - cellW - (cellW << 1), y, 20);
        graphics.setClip(x, y + height - cellH, cellW, cellH);
        graphics.drawImage(frame, x, y + height - cellH - cellH * 2, 20);
        graphics.setClip(x + width - cellW, y + height - cellH, cellW, cellH);
        graphics.drawImage(frame, x + width - cellW - cellW * 2, y + height - cellH - cellH * 2, 20);
    }



   // Draws a tiled frame (corners, edges) and then the content of the current screen.
   public final void drawPanel(Graphics g, Image[] pieces, int x, int y, int width, int height) {
      // Background fill first; the frame pieces and the state's content go on top.
      g.setColor(9207079);
      g.fillRect(x, y, width, height);

      // The top edge shows the upper half of pieces[1] and the bottom edge shows its lower half.
      for (int col = 0; col < width / pieces[1].getWidth(); col++) {
         g.setClip(x + col * pieces[1].getWidth(), y, pieces[1].getWidth(), pieces[1].getHeight() / 2);
         g.drawImage(pieces[1], x + col * pieces[1].getWidth(), y, 20);
         g.setClip(
            x + col * pieces[1].getWidth(),
            y + height - pieces[1].getHeight() / 2,
            pieces[1].getWidth(),
            pieces[1].getHeight() / 2
         );
         g.drawImage(pieces[1], x + col * pieces[1].getWidth(), y + height - (pieces[1].getHeight() / 2 << 1), 20);
      }

      // The left edge shows the left half of pieces[2]. The right edge shifts the tile so that
      // only its right half falls in the clip.
      for (int row = 0; row < height / (pieces[1].getHeight() / 2); row++) {
         g.setClip(x, y + row * (pieces[1].getHeight() / 2), pieces[1].getWidth() / 2, pieces[1].getHeight() / 2);
         g.drawImage(pieces[2], x, y + row * (pieces[1].getHeight() / 2), 20);
         g.setClip(
            x + width - pieces[1].getWidth() / 2,
            y + row * (pieces[1].getHeight() / 2),
            pieces[1].getWidth() / 2,
            pieces[1].getHeight() / 2
         );
         g.drawImage(
            pieces[2], x + width - pieces[1].getWidth() / 2 - pieces[1].getWidth() / 2, y + row * (pieces[1].getHeight() / 2), 20
         );
      }

      // Each corner is one quarter of pieces[0], selected by clipping to half its width and
      // height.
      g.setClip(x, y, pieces[0].getWidth() / 2, pieces[0].getHeight() / 2);
      g.drawImage(pieces[0], x, y, 20);
      g.setClip(x + width - pieces[0].getWidth() / 2, y, pieces[0].getWidth() / 2, pieces[0].getHeight() / 2);
      g.drawImage(pieces[0], x + width - pieces[0].getWidth() / 2 - pieces[0].getWidth() / 2, y, 20);
      g.setClip(x, y + height - pieces[0].getHeight() / 2, pieces[0].getWidth() / 2, pieces[0].getHeight() / 2);
      g.drawImage(pieces[0], x, y + height - pieces[0].getHeight() / 2 - pieces[0].getHeight() / 2, 20);
      g.setClip(
         x + width - pieces[0].getWidth() / 2,
         y + height - pieces[0].getHeight() / 2,
         pieces[0].getWidth() / 2,
         pieces[0].getHeight() / 2
      );
      g.drawImage(
         pieces[0], x + width - pieces[0].getWidth() / 2 - pieces[0].getWidth() / 2, y + height - pieces[0].getHeight() / 2 - pieces[0].getHeight() / 2, 20
      );
      // Content depends on gameState: status (16), equipment (17, 18, 27), bag (19, 20), mission
      // (21) and shop (22 to 26, 28).
      switch (gameState) {
         case 16: {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(portraitImage, x + 10, y + (screenHeight - portraitImage.getHeight()) / 2 - 10, 20);
            g.setColor(16757760);
            g.drawString("Hero", x + 15, y + (screenHeight + portraitImage.getHeight()) / 2 - 10, 0);
            g.setColor(16771584);

            for (int row = 0; row < statLabels.length; row++) {
               g.drawString(statLabels[row], x + 30 + 8 + portraitImage.getWidth(), row * 20 + y + 60, 0);
            }

            // Values are drawn with the digit strip to the right of the labels, 20 pixels apart.
            int digitWidth = digitsImage.getWidth() / 11;
            int valueX = x + 30 + 12 + portraitImage.getWidth() + 60;
            int valueY = y + 60 + 3;
            drawNumber(g, player.gold + "", digitsImage, valueX, valueY, digitWidth);
            drawNumber(g, player.level + "", digitsImage, valueX, valueY + 20, digitWidth);
            drawNumber(g, player.exp + "", digitsImage, valueX, valueY + 40, digitWidth);
            drawNumber(g, player.hp + "", digitsImage, valueX, valueY + 60, digitWidth);
            drawNumber(g, player.mana + "", digitsImage, valueX, valueY + 80, digitWidth);
            drawNumber(g, player.defense + "", digitsImage, valueX, valueY + 100, digitWidth);
            break;
         }
         case 17:
         case 18:
         case 27: {
            // Gear icons are 24-pixel cells counted row by row, so icon id - 1 lies at column (id
            // - 1) % columns and row (id - 1) / columns.
            int gearColumns = gearIconSheet.getWidth() / 24;

            for (int slot = 0; slot < this.slotX.length; slot++) {
               int slotLeft = x + this.slotX[slot];
               int slotTop = y + this.slotY[slot];
               g.setClip(slotLeft, slotTop, slotImages[0].getWidth(), slotImages[0].getWidth());
               g.drawImage(slotImages[0], slotLeft, slotTop, 20);
               if (frameCounter / 2 % 2 == 0 && gameState == 17) {
                  if (equipCursor < 4 && slot == equipCursor) {
                     g.drawImage(cursorImages[0], slotLeft, slotTop, 20);
                  } else if (equipCursor >= 4 && slot == 4 + (inventoryCursor - inventoryTop)) {
                     g.drawImage(cursorImages[0], slotLeft, slotTop, 20);
                  }
               }

               // The first four slots show worn gear, the rest show the gear bag
               if (slot < 4 && equipped[slot] >= 1 || slot >= 4 && inventoryWindow[slot - 4] >= 1) {
                  byte icon;
                  if (slot < 4 && equipped[slot] >= 1) {
                     icon = equipped[slot];
                  } else {
                     icon = inventoryWindow[slot - 4];
                  }

                  int iconX = slotLeft + (slotImages[0].getWidth() - 24) / 2;
                  int iconY = slotTop + (slotImages[0].getHeight() - 24) / 2;
                  g.setClip(iconX, iconY, 24, 24);
                  // Example: a 96-pixel-wide sheet has 4 columns, so id 6 (index 5) is column 1,
                  // row 1, and the sheet is drawn 24 pixels left of and 24 up from the icon box.
                  g.drawImage(gearIconSheet, iconX - 24 * ((icon - 1) % gearColumns), iconY - 24 * ((icon - 1) / gearColumns), 20);
               }
            }

            g.setClip(x + this.slotLabelX, y + this.slotLabelY, 50, 30);
            drawOutlinedText(
               g,
               slotNames[equipCursor > slotNames.length - 1 ? slotNames.length - 1 : equipCursor],
               x + this.slotLabelX,
               y + this.slotLabelY,
               13434624,
               4866324,
               20
            );
            break;
         }
         case 19:
         case 20: {
            // Item icons use the same 24-pixel cell layout as the gear icons.
            int iconColumns = itemIcons.getWidth() / 24;
            g.setClip(0, 0, screenWidth, screenHeight);
            // Centres a 3x3 grid horizontally. bagCursor - bagRow * 3 gives the cursor's cell
            // within the visible rows.
            int gridLeft = (screenWidth - slotImages[0].getWidth() * 3) / 2;

            for (int cell = 0; cell < 9; cell++) {
               int cellX = x + gridLeft + slotImages[0].getWidth() * (cell % 3);
               int cellY = y + 60 + slotImages[0].getHeight() * (cell / 3);
               g.setClip(cellX, cellY, slotImages[0].getWidth(), slotImages[0].getHeight());
               g.drawImage(slotImages[0], cellX, cellY, 20);
               if (gameState == 19 && bagCursor - bagRow * 3 == cell && frameCounter / 2 % 2 == 0) {
                  g.drawImage(cursorImages[0], cellX, cellY, 20);
               }

               if (bagWindow[cell] >= 1) {
                  int iconX = cellX + (slotImages[0].getWidth() - 24) / 2;
                  int iconY = cellY + (slotImages[0].getHeight() - 24) / 2;
                  g.setClip(iconX, iconY, 24, 24);
                  g.drawImage(itemIcons, iconX - 24 * ((bagWindow[cell] - 1) % iconColumns), iconY - 24 * ((bagWindow[cell] - 1) / iconColumns), 20);
               }
            }
            break;
         }
         case 21:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(13434624);
            // The mission text is drawn only once the panel's top has reached the screen.
            if (y >= 0) {
               for (int line = 0; line < textBoxLines.length; line++) {
                  g.drawString(textBoxLines[line], screenWidth >> 1, line * 20 + (screenHeight >> 1) - 20, 17);
               }
            }
            break;
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 28: {
            int iconColumns = itemIcons.getWidth() / 24;
            byte icon = 0;
            g.setClip(x, y, screenWidth, 60);
            // currentTab 23 selects the second title. Every other mode uses the first.
            if (currentTab == 22) {
               icon = 0;
            } else if (currentTab == 23) {
               icon = 1;
            }

            drawOutlinedText(g, shopTitles[icon], x + (screenWidth - font.stringWidth(shopTitles[icon])) / 2, y + 10, 13434624, 4866324, 20);
            g.setColor(2279665);
            g.drawString("Ti\u1ec1n", x + 15, y + 40, 0);
            // Gold drawn with 7-pixel digit cells beside the label.
            drawNumber(g, player.gold + "", digitsImage, x + 15 + 40 + 5, y + 40 + 2, 7);
            int cellWidth = slotImages[0].getWidth();
            int cellHeight = slotImages[0].getHeight();

            // Left grid: the player's own items
            for (int cell = 0; cell < 6; cell++) {
               // Left grid: two columns by three rows, starting 10 pixels in and 60 down.
               int cellX = x + 10 + cell % 2 * cellWidth;
               int cellY = y + 60 + cell / 2 * cellHeight;
               g.setClip(cellX, cellY, cellWidth, cellHeight);
               g.drawImage(slotImages[0], cellX, cellY, 20);
               // Rows are two cells wide, so the cursor's visible cell is ownCursor - 2 *
               // ownTopRow.
               if ((gameState == 22 || gameState == 23) && activeGrid == 0 && ownCursor - (ownTopRow << 1) == cell && frameCounter / 2 % 2 == 0) {
                  g.drawImage(cursorImages[0], cellX, cellY, 20);
               }

               if (currentTab == 22) {
                  icon = bagWindow[cell];
               } else if (currentTab == 23) {
                  icon = inventoryWindow[cell];
               }

               if (icon >= 1) {
                  int iconX = cellX + (cellWidth - 24) / 2;
                  int iconY = cellY + (cellHeight - 24) / 2;
                  g.setClip(iconX, iconY, 24, 24);
                  g.drawImage(itemIcons, iconX - 24 * ((icon - 1) % iconColumns), iconY - 24 * ((icon - 1) / iconColumns), 20);
               }
            }

            // Right grid: the shop's items
            for (int cell = 0; cell < 6; cell++) {
               // Right grid: the same layout starting 100 pixels in.
               int cellX = x + 100 + cell % 2 * cellWidth;
               int cellY = y + 60 + cell / 2 * cellHeight;
               g.setClip(cellX, cellY, cellWidth, cellHeight);
               g.drawImage(slotImages[0], cellX, cellY, 20);
               if ((gameState == 22 || gameState == 23) && activeGrid == 1 && shopCursor - (shopTopRow << 1) == cell && frameCounter / 2 % 2 == 0) {
                  g.drawImage(cursorImages[0], cellX, cellY, 20);
               }

               if (shopWindow[cell] >= 1) {
                  int iconX = cellX + (cellWidth - 24) / 2;
                  int iconY = cellY + (cellHeight - 24) / 2;
                  g.setClip(iconX, iconY, 24, 24);
                  g.drawImage(itemIcons, iconX - 24 * ((shopWindow[cell] - 1) % iconColumns), iconY - 24 * ((shopWindow[cell] - 1) / iconColumns), 20);
               }
            }
            break;
         }
         default:
            break;
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(16777215);
      // The soft-key labels appear once the panel is within 20 pixels of its place. Layout 1 shows
      // only the back label, on the left.
      if (y > -20) {
         g.setClip(0, 0, 240, 320);
         if (handsetLayout == 1) {
            g.setColor(0);
            g.drawString("Quay tr\u1edf l\u1ea1i", 1, this.getHeight() - 22 + 1, 0);
            g.setColor(13434624);
            g.drawString("Quay tr\u1edf l\u1ea1i", 0, this.getHeight() - 22, 0);
         } else {
            g.setColor(0);
            g.drawString("Quay tr\u1edf l\u1ea1i", this.getWidth() - 44 + 1, this.getHeight() - 22 + 1, 0);
            g.setColor(13434624);
            g.drawString("Quay tr\u1edf l\u1ea1i", this.getWidth() - 44, this.getHeight() - 22, 0);
            g.setColor(0);
            g.drawString("X\u00e1c \u0111\u1ecbnh", 1, this.getHeight() - 22 + 1, 0);
            g.setColor(13434624);
            g.drawString("X\u00e1c \u0111\u1ecbnh", 0, this.getHeight() - 22, 0);
         }
      }
   }

   // Reads a big-endian int from the first four bytes.
   public static int bytesToInt(byte[] bytes) {
      // Example: {0, 0, 1, 2} gives 258. The first byte keeps its sign, so {-1, -1, -1, -2} gives
      // -2.
      return bytes[0] << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
   }

   /**
    * Paints the whole screen as the background, then the lines. The help screen (state 3) scrolls
    * them itself; popups scroll them inside a window and add the icon, name and two options for
    * states 18, 20, 24 and 25.
    */
   private void drawTextBox(Graphics g, String[] lines, int x, int y, int width, int height) {
      int previousColor = g.getColor();
      g.setColor(15590082);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(5001569);
      if (gameState == 3) {
         g.setClip(x, y + 5, width, height - 30);
         // Scrolls up 2 pixels per paint while the text's bottom lies below the screen, undoing a
         // step that goes too far. Example: 20 lines of 14 pixels (310 with margins) on a
         // 208-pixel screen settle at offset -100.
         if (30 + lineHeight * lines.length > screenHeight - this.scrollOffset) {
            this.scrollOffset -= 2;
            if (30 + lineHeight * lines.length <= screenHeight - this.scrollOffset) {
               this.scrollOffset += 2;
            }
         }

         for (int line = 0; line < lines.length; line++) {
            g.drawString(lines[line], x + 4, y + this.scrollOffset + 5 + line * lineHeight, 20);
         }
      } else {
         // The text enters at the window's bottom and rises 4 pixels every other frame. Example:
         // with listBase 96, three lines of 14 pixels settle at -68 with the first line at the
         // window's top, and ten lines settle at -140 with the last line at the bottom.
         g.setClip(x + 2, y + 26, width - 4, listBase - 26);
         // Scroll the text upwards every other frame until it has passed the visible area
         if (frameCounter % 2 == 0) {
            this.scrollOffset = this.scrollOffset + this.scrollStep;
            if (textBoxLines.length * lineHeight <= listBase - 26) {
               if (this.scrollOffset < -(listBase - 26)) {
                  this.scrollOffset -= this.scrollStep;
               }
            } else if (this.scrollOffset < -textBoxLines.length * lineHeight) {
               this.scrollOffset -= this.scrollStep;
            }
         }

         for (int line = 0; line < lines.length; line++) {
            g.drawString(lines[line], x + 5, y + listBase + this.scrollOffset + line * lineHeight, 20);
         }
      }

      // A 24-pixel icon box at the popup's top-left.
      if (gameState == 18 || gameState == 20 || gameState == 24 || gameState == 25) {
         g.setClip(x + 2, y + 2, 26, 26);
         g.setColor(4866324);
         g.fillRect(x + 2, y + 2, 24, 24);
         g.setColor(255);
         g.drawRect(x + 2, y + 2, 24, 24);
      }

      int iconIndex = 0;
      switch (gameState) {
         case 18: {
            // gearIcon is the 0-based row shared by the sheet cell and gearInfo.
            int gearColumns = gearIconSheet.getWidth() / 24;
            int gearIcon;
            if (equipCursor < 4) {
               gearIcon = equipped[equipCursor] - 1;
            } else {
               gearIcon = inventoryWindow[inventoryCursor - inventoryTop] - 1;
            }
            g.drawImage(gearIconSheet, x + 2 - gearIcon % gearColumns * 24, y + 2 - gearIcon / gearColumns * 24, 20);
            g.setClip(x, y, width, height);
            g.setColor(65280);
            g.drawString(gearInfo[gearIcon][1], x + 2 + 24 + 10, y + 2, 20);
            String[] options = equippedItemOptions;
            if (equipCursor >= 4) {
               options = bagItemOptions;
            }

            for (int option = 0; option < options.length; option++) {
               g.setColor(4866324);
               int blink = 0;
               if (optionCursor == option) {
                  g.setColor(65280);
                  blink = frameCounter / 2 % 2;
               }

               // Option 0 sits at the left edge and option 1 is right-aligned; the selected one
               // jitters by a pixel every two frames.
               g.drawString(
                  options[option],
                  x
                     + 5
                     + option * (width - font.stringWidth(options[option]) - 5)
                     + blink,
                  y + height - lineHeight - 4,
                  20
               );
            }
            break;
         }
         case 20: {
            int iconColumns = itemIcons.getWidth() / 24;
            // The card under the cursor, as a 0-based itemInfo row.
            int itemIcon = bagWindow[bagCursor - bagRow * 3] - 1;
            g.drawImage(itemIcons, x + 2 - itemIcon % iconColumns * 24, y + 2 - itemIcon / iconColumns * 24, 20);
            g.setClip(x, y, width, height);
            g.setColor(65280);
            g.drawString(itemInfo[itemIcon][0], x + 2 + 24 + 10, y + 2, 20);

            for (int option = 0; option < bagItemOptions.length; option++) {
               g.setColor(65280);
               int blink = 0;
               if (optionCursor == option) {
                  g.setColor(0);
                  blink = frameCounter / 2 % 2;
               }

               g.drawString(
                  bagItemOptions[option],
                  x
                     + 5
                     + option * (width - font.stringWidth(bagItemOptions[option]) - 5)
                     + blink,
                  y + height - lineHeight - 4,
                  20
               );
            }
            break;
         }
         case 24:
         case 25: {
            int iconColumns = itemIcons.getWidth() / 24;
            // State 24 reads the hero's side (bag or inventory by tab), state 25 the shop's side.
            if (gameState == 24) {
               if (currentTab == 22) {
                  iconIndex = bagWindow[ownCursor - (ownTopRow << 1)] - 1;
               } else if (currentTab == 23) {
                  iconIndex = inventoryWindow[ownCursor - (ownTopRow << 1)] - 1;
               }
            } else if (gameState == 25) {
               iconIndex = shopWindow[shopCursor - (shopTopRow << 1)] - 1;
            }

            g.drawImage(itemIcons, x + 2 - iconIndex % iconColumns * 24, y + 2 - iconIndex / iconColumns * 24, 20);
            g.setClip(x, y, width, height);
            g.setColor(65280);
            String name = "";
            if (currentTab == 22) {
               name = itemInfo[iconIndex][0];
            } else if (currentTab == 23) {
               name = gearInfo[iconIndex][1];
            }

            g.drawString(name, x + 2 + 24 + 10, y + 2, 20);
            String[] options = ownItemOptions;
            if (gameState == 25) {
               options = shopItemOptions;
            }

            for (int option = 0; option < options.length; option++) {
               g.setColor(65280);
               int blink = 0;
               if (optionCursor == option) {
                  g.setColor(0);
                  blink = frameCounter / 2 % 2;
               }

               g.drawString(
                  options[option],
                  x
                     + 5
                     + option * (width - font.stringWidth(options[option]) - 5)
                     + blink,
                  y + height - lineHeight - 4,
                  20
               );
            }
            break;
         }
         default:
            break;
      }

      g.setClip(0, 0, 240, 320);
      if (handsetLayout == 1) {
         g.setColor(0);
         g.drawString("Quay tr\u1edf l\u1ea1i", 1, this.getHeight() - 22 + 1, 0);
         g.setColor(13434624);
         g.drawString("Quay tr\u1edf l\u1ea1i", 0, this.getHeight() - 22, 0);
      } else {
         g.setColor(0);
         g.drawString("Quay tr\u1edf l\u1ea1i", this.getWidth() - 44 + 1, this.getHeight() - 22 + 1, 0);
         g.setColor(13434624);
         g.drawString("Quay tr\u1edf l\u1ea1i", this.getWidth() - 44, this.getHeight() - 22, 0);
         g.setColor(0);
         g.drawString("X\u00e1c \u0111\u1ecbnh", 1, this.getHeight() - 22 + 1, 0);
         g.setColor(13434624);
         g.drawString("X\u00e1c \u0111\u1ecbnh", 0, this.getHeight() - 22, 0);
      }

      g.setColor(previousColor);
   }

   /**
    * Experience is enemy.mana / 10. Then a roll from 0 to 4: 0 gives the same amount of gold, 1 an
    * item in the bag, 2 a piece of gear, and 3 or 4 nothing. Example: mana 250 gives 25 experience
    * and, on roll 0, 25 gold.
    */
   public final void grantReward(PlayerState enemy) {
      player.exp += enemy.mana / 10;
      int roll = Math.abs(random.nextInt()) % 5;
      if (roll == 0) {
         player.gold += enemy.mana / 10;
         player.message = "Nh\u00e2\u0323n \u0111\u01b0\u1ee3c v\u00e0ng" + enemy.mana / 10;
      } else if (roll == 1) {
         int drop;
         // Drop index 3 gives nothing; otherwise the item goes into the first free bag slot, or a
         // message says the bag is full.
         if ((drop = Math.abs(random.nextInt()) % itemDrops.length) != 3) {
            if (tryAddToBag((byte)(itemDrops[drop] + 1))) {
               player.message = "Nh\u1eadn" + itemInfo[itemDrops[drop]][0];
            } else {
               player.message = "Box l\u00e0 \u0111\u1ea7y!";
            }
         }
      } else if (roll == 2) {
         // Gear goes to the first free inventory slot; addToInventory drops it when all 36 slots
         // are taken.
         int drop = Math.abs(random.nextInt()) % gearDrops.length;
         addToInventory((byte)(gearDrops[drop] + 1));
         player.message = "Nh\u1eadn" + gearInfo[gearDrops[drop]][1];
      }

      // levelUp marks a level-up by this reward alone; it is cleared once the timer below has seen it.
      if (this.tryAdvanceLevel(player.level)) {
         this.levelUp = true;
         player.message = "Level-up!";
      }

      // The message timer restarts only once it has reached 20.
      if ((roll <= 2 || this.levelUp) && player.messageTicks >= 20) {
         player.messageTicks = 0;
      }
      this.levelUp = false;
   }

   // Puts the effect into the first free slot, or appends it.
   public static void addEffect(Effect effect) {
      // The scan covers only slots below effectCount; a new slot is added only when none of them
      // is free.
      boolean placed = false;

      for (int index = 0; index < effectCount; index++) {
         if (effects[index] == null) {
            effects[index] = effect;
            placed = true;
            break;
         }
      }

      if (!placed) {
         effects[effectCount++] = effect;
      }
   }



    /**
     * Carries out the option chosen in the current popup state, then returns to the page or shop,
     * or shows a message box when the action cannot be done.
     */
    private void applyItemChoice() {
        switch (gameState) {
            // Equip the selected item, or move an equipped one back to the inventory.
            case 18:
                if (optionCursor == 0) {
                    boolean succeeded;
                    if (equipCursor < 4) {
                        int slot = equipCursor;
                        boolean stored = false;
                        // Unequipping needs a free inventory slot; otherwise the popup shows
                        // message box 27.
                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                inventory[i] = equipped[slot];
                                stored = true;
                                break;
                            }
                        }
                        if (stored) {
                            applyEquipDelta(equipped[slot] - 1, -1);
                            equipped[slot] = 0;
                            loadInventoryWindow(inventoryTop);
                            succeeded = true;
                        } else {
                            succeeded = false;
                        }
                    } else {
                        // Item ids are 1-based and 0 means empty. Row id - 1 of gearStats gives
                        // the target slot in column 0 and the required level in column 6, so the
                        // selected page entry must be non-zero.
                        int idx = inventoryCursor - inventoryTop;
                        int slot = gearStats[inventoryWindow[idx] - 1][0];
                        if (player.level >= gearStats[inventoryWindow[idx] - 1][6]) {
                            if (equipped[slot] == 0) {
                                equipped[slot] = inventoryWindow[idx];
                                // inventoryCursor is absolute, so it clears the entry shown at
                                // window place idx.
                                inventory[inventoryCursor] = 0;
                                applyEquipDelta(equipped[slot] - 1, 1);
                            } else {
                                // A worn piece in the same slot swaps places with the chosen one:
                                // its bonuses come off before the new ones go on.
                                byte unequipped = equipped[slot];
                                applyEquipDelta(equipped[slot] - 1, -1);
                                equipped[slot] = inventoryWindow[idx];
                                inventory[inventoryCursor] = unequipped;
                                applyEquipDelta(equipped[slot] - 1, 1);
                            }
                            loadInventoryWindow(inventoryTop);
                            succeeded = true;
                        } else {
                            succeeded = false;
                        }
                    }

                    if (!succeeded) {
                        showMessage(2);
                        break;
                    }

                    gameState = 17;
                    return;
                }

                gameState = 17;
                return;
            // Use the selected card.
            case 20:
                if (optionCursor == 0) {
                    // Card pages hold 3 entries, so page bagRow starts at bag index bagRow *
                    // 3.
                    int card = bagWindow[bagCursor - bagRow * 3] - 1;
                    // Card type 0 heals by column 1, capped at maxHp; type 3 places a portal. The
                    // bag cell is emptied afterwards in both cases.
                    switch (cardTable[card][0]) {
                        case 0: {
                            // Example: a 60-point card at 70 of 100 HP raises HP to 130, which is
                            // capped to 100.
                            player.hp += cardTable[card][1];
                            if (player.hp > player.maxHp) {
                                player.hp = player.maxHp;
                            }
                            break;
                        }
                        case 3: {
                            // Type 3 acts only when chapterIndex > 0. It tests the tile two away up,
                            // down, left, then right, and places the sprite one tile toward the
                            // first blocked one.
                            int tileX = player.posX / tileWidth;
                            int tileY = player.posY / tileHeight;
                            if (chapterIndex > 0) {
                                if (!isPassable(tileX, tileY - 2)) {
                                    spawnUnit(17, 1, tileX, tileY - 1);
                                    portalChapter = chapterIndex + 1;
                                } else if (!isPassable(tileX, tileY + 2)) {
                                    spawnUnit(17, 1, tileX, tileY + 1);
                                    portalChapter = chapterIndex + 1;
                                } else if (!isPassable(tileX - 2, tileY)) {
                                    spawnUnit(17, 1, tileX - 1, tileY);
                                    portalChapter = chapterIndex + 1;
                                } else if (!isPassable(tileX + 2, tileY)) {
                                    spawnUnit(17, 1, tileX + 1, tileY);
                                    portalChapter = chapterIndex + 1;
                                }
                            }
                            break;
                        }
                    }
                    // bagCursor is absolute, so this empties the used cell before the window is
                    // refilled.
                    bagBytes[bagCursor] = 0;
                    loadBagWindow(bagRow * 3);
                }
                gameState = 19;
                return;
            // Sell the selected entry for half its price.
            case 24:
                if (optionCursor == 0) {
                    if (currentTab == 22) {
                        // Sells for half the price column. Example: bag id 2 (cardTable row 1,
                        // price 20) pays 10 gold.
                        player.gold += cardTable[bagBytes[ownCursor] - 1][5] / 2;
                        bagBytes[ownCursor] = 0;
                        loadBagWindow(ownTopRow << 1);
                    } else if (currentTab == 23) {
                        player.gold += gearStats[inventory[ownCursor] - 1][5] / 2;
                        inventory[ownCursor] = 0;
                        loadInventoryWindow(ownTopRow << 1);
                    }
                }
                gameState = nextState;
                return;
            // Buy the selected shop entry into the first free slot.
            case 25:
                // Buys into the first free slot. Too little gold shows message 1 (state 26), and a
                // full bag or inventory shows message 3 (state 28).
                if (optionCursor == 0) {
                    int msg = 0;
                    boolean slotFound = false;
                    if (currentTab == 22) {
                        for (int i = 0; i < bagBytes.length; i++) {
                            if (bagBytes[i] == 0) {
                                // Price is column 5 of the goods' table row, id - 1 of the
                                // selected shop entry.
                                if (player.gold >= cardTable[shopWindow[shopCursor - (shopTopRow << 1)] - 1][5]) {
                                    bagBytes[i] = shopWindow[shopCursor - (shopTopRow << 1)];
                                    player.gold -= cardTable[shopWindow[shopCursor - (shopTopRow << 1)] - 1][5];
                                } else {
                                    msg = 1;
                                }
                                // slotFound only means a free slot was found. An unaffordable price
                                // is reported through msg 1 instead.
                                slotFound = true;
                                break;
                            }
                        }

                        if (slotFound) {
                            loadBagWindow(ownTopRow << 1);
                        } else {
                            msg = 2;
                        }
                    } else if (currentTab == 23) {
                        for (int i = 0; i < inventory.length; i++) {
                            if (inventory[i] == 0) {
                                if (player.gold >= gearStats[shopWindow[shopCursor - (shopTopRow << 1)] - 1][5]) {
                                    inventory[i] = shopWindow[shopCursor - (shopTopRow << 1)];
                                    player.gold -= gearStats[shopWindow[shopCursor - (shopTopRow << 1)] - 1][5];
                                } else {
                                    msg = 1;
                                }
                                slotFound = true;
                                break;
                            }
                        }

                        if (slotFound) {
                            loadInventoryWindow(ownTopRow << 1);
                        } else {
                            msg = 2;
                        }
                    }

                    if (msg == 1) {
                        showMessage(1);
                        break;
                    }

                    if (msg == 2) {
                        showMessage(3);
                        break;
                    }

                    gameState = nextState;
                    return;
                }

                gameState = nextState;
                break;
        }
    }

    /**
     * sign is +1 to put a piece on and -1 to take it off. Slots 0, 2 and 3 change max HP and
     * defense; slot 1 changes attack. Example: row 13 (slot 3) changes defense by 20.
     */
    private static void applyEquipDelta(int equipIndex, int sign) {
        switch (gearStats[equipIndex][0]) {
            case 0:
            case 2:
            case 3:
                player.maxHp += sign * gearStats[equipIndex][1];
                player.defense += sign * gearStats[equipIndex][3];
                return;
            case 1:
                player.attack += sign * gearStats[equipIndex][2];
                break;
        }
    }

    /**
     * Adds the effect for options 1-7 at sprites[0]; options 8-10 pass the range check but add
     * nothing. player.direction must be 1-4 and picks the column of each table, whose rows feed the x
     * offset, the y offset and the next two constructor arguments.
     */
    private void addBlowEffect(int blow) {
        if (blow > 0 && blow <= 10) {
            int[][] coord0 = new int[][]{{6, 6, -4, 8}, {-2, 15, 10, 10}, {0, 0, -15, 15}, {-15, 15, 0, 0}};
            if (blow == 1) {
                addEffect(new Effect(0, player.thirdFormBlowImage, 1, sprites[0].posX + coord0[0][player.direction - 1], sprites[0].posY + coord0[1][player.direction - 1], coord0[2][player.direction - 1], coord0[3][player.direction - 1], 4, player.attack, (byte) 1, (byte) 1, player.direction));
            }
            int[][] coord1 = new int[][]{{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
            if (blow == 2) {
                addEffect(new Effect(1, player.blowImages[0], 1, sprites[0].posX + coord1[0][player.direction - 1], sprites[0].posY + coord1[1][player.direction - 1], coord1[2][player.direction - 1], coord1[3][player.direction - 1], 1, player.attack, (byte) 1, (byte) 1, player.direction));
            }
            int[][] coord2 = new int[][]{{-2, -2, -17, 21}, {-10, 31, 5, 5}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
            if (blow == 3) {
                addEffect(new Effect(2, player.blowImages[1], 1, sprites[0].posX + coord2[0][player.direction - 1], sprites[0].posY + coord2[1][player.direction - 1], coord2[2][player.direction - 1], coord2[3][player.direction - 1], 1, player.attack, (byte) 1, (byte) 1, player.direction));
            }
            int[][] coord3 = new int[][]{{0, 0, -18, 0}, {-10, 5, 10, 10}, {0, 0, -5, 5}, {-5, 5, 0, 0}};
            if (blow == 4) {
                addEffect(new Effect(3, player.blowImages[0], 1, sprites[0].posX + coord3[0][player.direction - 1], sprites[0].posY + coord3[1][player.direction - 1], coord3[2][player.direction - 1], coord3[3][player.direction - 1], 2, player.attack, (byte) 1, (byte) 1, player.direction));
            }
            int[][] coord4 = new int[][]{{4, 4, -13, 8}, {-15, 18, 15, 15}, {0, 0, -1, 1}, {-1, 1, 0, 0}};
            if (blow == 5) {
                addEffect(new Effect(4, player.blowImages[2], 1, sprites[0].posX + coord4[0][player.direction - 1], sprites[0].posY + coord4[1][player.direction - 1], coord4[2][player.direction - 1], coord4[3][player.direction - 1], 1, player.attack, (byte) 1, (byte) 1, player.direction));
            }
            if (blow == 6) {
                addEffect(new Effect(5, player.blowImages[2], 1, sprites[0].posX + coord4[0][player.direction - 1], sprites[0].posY + coord4[1][player.direction - 1], coord4[2][player.direction - 1], coord4[3][player.direction - 1], 1, player.attack, (byte) 1, (byte) 1, player.direction));
            }
            int[][] coord5 = new int[][]{{-2, -2, -17, 21}, {-10, 31, 5, 5}, {0, 0, -5, 5}, {-5, 5, 0, 0}};
            if (blow == 7) {
                addEffect(new Effect(2, player.blowImages[1], 1, sprites[0].posX + coord5[0][player.direction - 1], sprites[0].posY + coord5[1][player.direction - 1], coord5[2][player.direction - 1], coord5[3][player.direction - 1], 2, player.attack, (byte) 1, (byte) 1, player.direction));
            }
        }
    }


    // Copies the visible window of the inventory, starting at index, into the page buffer.
    private static void loadInventoryWindow(int index) {
        // Requires index + inventoryWindow.length <= inventory.length.
        for (int i = 0; i < inventoryWindow.length; i++) {
            inventoryWindow[i] = inventory[index + i];
        }
    }

    // Copies the visible window of the card bag, starting at index, into the page buffer.
    private static void loadBagWindow(int index) {
        // Requires index + bagWindow.length <= bagBytes.length.
        for (int i = 0; i < bagWindow.length; i++) {
            bagWindow[i] = bagBytes[index + i];
        }
    }

    /**
     * Fills the shop list from itemShopGoods starting at index. Each value is stored plus 1 so that 0
     * marks the entries past the end.
     */
    private static void loadItemGoods(int index) {
        for (int i = 0; i < shopWindow.length; i++) {
            if (i + index < itemShopGoods.length) {
                shopWindow[i] = (byte) (itemShopGoods[i + index] + 1);
            } else {
                shopWindow[i] = 0;
            }
        }
    }

    /**
     * Example: index 6 at level 5 or below reads row 0 entries 10, 13 and 14, stored as 11, 14 and
     * 15, and fills the last three entries with 0.
     */
    private static void loadGearGoods(int index) {
        int row = 0;
        // Levels 6 and up use row 1 of gearShopGoods.
        if (player.level > 5) {
            row = 1;
        }
        for (int i = 0; i < shopWindow.length; i++) {
            if (i + index < gearShopGoods[row].length) {
                shopWindow[i] = (byte) (gearShopGoods[row][i + index] + 1);
            } else {
                // Off the edge - no data here.
                shopWindow[i] = 0;
            }
        }
    }


    /**
     * Stores the value in the first empty slot and returns false when all 36 are filled.
     */
    private static boolean tryAddToBag(byte value) {
        for (int i = 0; i < bagBytes.length; i++) {
            if (bagBytes[i] == 0) {
                bagBytes[i] = value;
                return true;
            }
        }

        return false;
    }

    /**
     * First empty slot; when all are filled, the value is dropped without notice.
     */
    private static void addToInventory(byte value) {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == 0) {
                inventory[i] = value;
                return;
            }
        }
    }

    /**
     * 40 experience per level up to level 100. Example: level 3 needs 120. Beyond level 100 the
     * cost equals the current experience, so the check in tryAdvanceLevel passes.
     */
    private static int costForLevel(int level) {
        if (level <= 100) {
            return level * 0x28;
        }

        return player.exp;
    }

    /**
     * Raises one level per call when experience has reached the cost. Equipment bonuses come off
     * first and go back on after the base increase, so the caps (900 HP, 300 attack and defense)
     * apply to base stats only. Example: base 880 HP with +20 from gear becomes 930, capped to
     * 900, then 920 with the gear, and HP is refilled to 900 before the gear goes back on.
     */
    private boolean tryAdvanceLevel(int level) {
        player.nextLevelExp = costForLevel(player.level);
        if (player.exp < player.nextLevelExp) {
            return false;
        }

        player.level++;
        byte[] savedEquipment = new byte[4];
        for (int i = 0; i < 4; i++) {
            savedEquipment[i] = equipped[i];
            if (equipped[i] > 0) {
                applyEquipDelta(equipped[i] - 1, -1);
            }
        }

        if (level <= 100) {
            player.maxHp += 0x32;
            player.attack += 0xa;
            player.defense += 0x5;
            if (player.maxHp > 900) {
                player.maxHp = 900;
            }
            if (player.attack > 300) {
                player.attack = 300;
            }
            if (player.defense > 300) {
                player.defense = 300;
            }
            if (player.hp < player.maxHp) {
                player.hp = player.maxHp;
            }
        }

        for (int i = 0; i < 4; i++) {
            if (savedEquipment[i] > 0) {
                applyEquipDelta(savedEquipment[i] - 1, 1);
            }
        }

        player.prevLevelExp = costForLevel(player.level - 1);
        return true;
    }

    /**
     * The panel's left edge is 88 minus half the bar image width minus panelGrowth[0], and its
     * width is 22 + 2 * panelGrowth[0]. The clip is left changed, so callers must reset it.
     */
    public final void drawOpeningPanel(Graphics graphics, int heightOffset, int tileXStart, int widthTiles, int heightTiles) {
        // One opening step per call. Offset 0 grows by 12 up to 78 (72, then 84 clamped to 78),
        // and only then does offset 2 grow by 12 up to 20. From zero, panelOpen turns on
        // during the ninth call.
        if (panelGrowth[0] != 0x4e) {
            panelGrowth[0] += 0xc;
            panelGrowth[1] += 0x18;
        }
        if (panelGrowth[0] == 0x4e) {
            panelGrowth[0b10] += 0xc;
        }
        if (panelGrowth[0] > 0x4e) {
            panelGrowth[0] = 0x4e;
        }
        if (panelGrowth[0b10] > 0x14) {
            panelGrowth[0b10] = 0x14;
        }
        if (panelGrowth[0b10] == 0x14) {
            panelOpen = true;
        }
        // Panel interior, inset 5 pixels from the frame on each side and grown around x 88 and y
        // 30.
        graphics.setClip((0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0] + 5, (0x1e - panelGrowth[0b10]) - 5, (0x16 + (panelGrowth[0] * 2)) - 5 - 5, (panelGrowth[0b10] * 2) + 5 + 5);
        graphics.setColor(0xf1db9f);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip((0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0], 21 - panelGrowth[0b10], 22 + (panelGrowth[0] * 2), 9);

        for (int i = 0; i < 0x8; i++) {
            graphics.drawImage(panelImages[1], 0 + (i * 0x16), 21 - panelGrowth[0b10], 20);
        }
        graphics.setClip((0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0], (0x1e + panelGrowth[0b10]), (0x16 + (panelGrowth[0] * 2)), 9);

        for (int i = 0; i < 0x8; i++) {
            graphics.drawImage(panelImages[1], 0 + (i * 0x16), 21 + panelGrowth[0b10], 20);
        }
        graphics.setClip((0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0], (0x1e - panelGrowth[0b10]), 11, panelGrowth[0b10] * 2);
        for (int i = 0; i < 0xc; i++) {
            graphics.drawImage(panelImages[2], (0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0], 0 + (i * 0x12), 20);
        }
        graphics.setClip(((0x58 - (panelImages[1].getWidth()) / 2) + 22) - 11 + panelGrowth[0], (0x1e - panelGrowth[0b10]), 22 - 11, panelGrowth[0b10] * 2);
        for (int i = 0; i < 0xc; i++) {
            graphics.drawImage(panelImages[2], (0x58 - (panelImages[1].getWidth()) / 2) + panelGrowth[0], 0 + (i * 0x12), 20);
        }
        if (panelOpen) {
            graphics.setClip((0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0], (0x1e - panelGrowth[0b10]) - 9, 24, 24);
            graphics.drawImage(panelImages[0], (0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0], (0x1e - panelGrowth[0b10]) - 9, 20);
            graphics.setClip((0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0], (0x1e + panelGrowth[0b10]) - 15, 24, 24);
            graphics.drawImage(panelImages[0], (0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0], ((0x1e + panelGrowth[0b10]) - 15) - (panelImages[0].getWidth()) / 2, 20);
            graphics.setClip(((((0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0]) + (0x16)) + (panelGrowth[0] * 2)) - 24, (0x1e + panelGrowth[0b10]) - 15, 24, 24);
            graphics.drawImage(panelImages[0], (((((0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0]) + (0x16)) + (panelGrowth[0] * 2)) - 24) - (panelImages[0].getWidth()) / 2, ((0x1e + panelGrowth[0b10]) - 15) - (panelImages[0].getWidth()) / 2, 20);
            graphics.setClip(((((0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0]) + (0x16)) + (panelGrowth[0] * 2)) - 24, (0x1e - panelGrowth[0b10]) - 9, 24, 24);
            graphics.drawImage(panelImages[0], (((((0x58 - (panelImages[1].getWidth()) / 2) - panelGrowth[0]) + (0x16)) + (panelGrowth[0] * 2)) - 24) - (panelImages[0].getWidth()) / 2, (0x1e - panelGrowth[0b10]) - 9, 20);
        }
    }

    // Render a framed panel at the given position; its height is fixed at 50 pixels.
    private void drawBarFrame(Graphics g, int x, int y, int width, int height) {
        // height is never read. Width is clamped to 32..screenWidth.
        int panelWidth = width;
        int panelHeight = 50;
        if (panelWidth < 32) {
            panelWidth = 32;
        } else if (panelWidth > screenWidth) {
            panelWidth = screenWidth;
        }

        if (50 > screenHeight) {
            panelHeight = screenHeight;
        }

        // Paint the frame from 16-pixel tiles: edges first, then corners.
        // Tile count is derived from the clamped width and height.

        // Top and bottom edges repeat across the width.
        for (int i = 0; i < panelWidth / 16; i++) {
            // Top edge from the tile, bottom edge from the tile flipped upside down.
            g.drawImage(borderImages[1], x + 0 + (i * 16), y, 20);
            if (panelHeight == 16) {
                drawFlippedVertically(g, borderImages[1], x + 0 + (i * 16), y + 8, 20);
            } else {
                drawFlippedVertically(g, borderImages[1], x + 0 + (i * 16), y + panelHeight - (16), 20);
            }
        }

        // Side segments repeat down the height.
        for (int i = 0; i < panelHeight / 16; i++) {
            g.drawImage(borderImages[2], x + 0, y + (i << 0x4), 20);
            drawMirrored(g, borderImages[2], x + (panelWidth - (16)) + 0, y + (i << 0x4), 20);
        }

        // Corners are drawn last so they sit on top of the repeated edges.
        g.drawImage(borderImages[0], x + 0, y + 0, 20);
        drawMirrored(g, borderImages[0], x + (panelWidth - (16)) + 0, y + 0, 20);

        if (panelHeight == 16) {
            drawFlippedVertically(g, borderImages[0], x + 0, y + 8, 20);
            drawRotated180(g, borderImages[0], x + (panelWidth - (16)) + 0, y + 8, 20);
        } else {
            drawFlippedVertically(g, borderImages[0], x + 0, y + panelHeight - (16), 20);
            drawRotated180(g, borderImages[0], x + (panelWidth - (16)) + 0, y + panelHeight - (16), 20);
        }
    }

    /**
     * Any failure, such as a missing resource, returns null.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // Draws the image flipped upside down; the anchor argument is ignored.
    private static void drawFlippedVertically(Graphics g, Image src, int x, int y, int anchor) {
        g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the image mirrored left to right; the anchor argument is ignored.
    private static void drawMirrored(Graphics g, Image src, int x, int y, int anchor) {
        g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the image rotated by 180 degrees; the anchor argument is ignored.
    private static void drawRotated180(Graphics g, Image src, int x, int y, int anchor) {
        g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Three black shadow copies 2 to 4 pixels down and right, four copies in outlineColor one
     * pixel around, then the text in fillColor.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 2, y + 2, anchor);
        g.drawString(text, x + 3, y + 3, anchor);
        g.drawString(text, x + 4, y + 4, anchor);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    // Word-wrap text to the requested width.
    // Scans glyph widths and starts a new line when the width is reached or at a newline.
    private static String[] wrapText(String text, int maxWidth) {
        // Example: with maxWidth 30 and 7-pixel characters, the fifth character brings the width
        // to 35, so the line holds characters 0 to 3. The next line starts at character 4, with
        // the width counted afresh from the character after it. Empty text gives one empty line.
        int lineStart = 0;
        int width = 0;
        Vector lines = new Vector();

        // Append one trailing marker so the last line is emitted through the loop.
        String flushed = text + '\n';
        for (int i = 0; i < flushed.length(); i++) {
            width += font.charWidth(flushed.charAt(i));
            if (width >= maxWidth || flushed.charAt(i) == '\n') {
                // The newline or overflowing character itself is not part of the emitted line.
                lines.addElement(new String(flushed.substring(lineStart, i)));
                lineStart = i;
                if (flushed.charAt(i) == '\n') {
                    lineStart++;
                }
                width = 0;
            }
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }

    /** "Có" on the exit form ends the program; on the back-to-menu form it leaves play. "Không" closes the form. */
    public void commandAction(Command command, Displayable displayable) {
        // "Không" returns to the main menu from the exit form and to play from the back-to-menu
        // form. "Có" on the exit form saves the sound setting, releases the music and ends the
        // program; on the other form it releases everything and reloads the title.
        if (command.getCommandType() != Command.EXIT) {
            gameState = (byte) (displayable == exitForm ? 4 : 6);
        } else if (displayable == exitForm) {
            saveSoundState();
            releaseMusic();
            app.notifyDestroyed();
            return;
        } else {
            releaseResources(true);
            setGameState((byte) 31);
        }
        iApp.display.setCurrent(this);
    }

    /** Releasing a key stops the walk and the run. */
    protected void keyReleased(int keyCode) {
        // Any key release clears all four directions and the dash, not just the released key.
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        dashing = false;
    }

    /** After the hero walks dir, the map scrolls the opposite way (movePlayer takes the scroll direction). */
    private void moveCamera(int dir) {
        switch (dir) {
            case 1 -> movePlayer(2);
            case 2 -> movePlayer(1);
            case 3 -> movePlayer(4);
            case 4 -> movePlayer(3);
            default -> {
            }
        }
    }

    /** Draws the tiles under the view into mapImage; tileLayer holds each cell's tile in the chapter's sheet. */
    private void updateWorld() {
        // Redraws the whole buffer on each call. Example: scrollX -37 gives first column 2. Cells
        // past the map's right or bottom edge are filled black.
        int firstCol = -scrollX / tileWidth;
        int firstRow = -scrollY / tileHeight;
        int sheetCols = tileSheet.getWidth() / tileWidth;
        for (int col = 0; col <= viewCols; col++) {
            for (int row = 0; row <= viewRows; row++) {
                int x = col * tileWidth;
                int y = row * tileHeight;
                mapGraphics.setClip(x, y, tileWidth, tileHeight);
                int mapCol = firstCol + col;
                int mapRow = firstRow + row;
                if (mapCol >= mapCols || mapRow >= mapRows) {
                    mapGraphics.setColor(0);
                    mapGraphics.fillRect(x, y, tileWidth, tileHeight);
                    continue;
                }
                int tile = tileLayer[mapCol][mapRow];
                mapGraphics.drawImage(tileSheet, x - tile % sheetCols * tileWidth, y - tile / sheetCols * tileHeight, 20);
            }
        }
    }

    /** Shows a message box: 1 not enough gold, 2 level too low, 3 bag full, 4 saving; 0 the hero is dead, -1 the game is won. */
    void showMessage(int message) {
        // Messages 1 to 4 become states 26 to 29. 0 and -1 go through setGameState, so the death
        // and win screens time from frame 0.
        popupWidth = screenWidth - 60;
        popupHeight = lineHeight + 10;
        if (message <= 0) {
            setGameState((byte) (message == 0 ? 13 : 30));
        } else {
            gameState = (byte) (25 + message);
        }
    }

    /**
     * Opens the card of the chosen piece: 0 worn or carried gear, 1 a bag item, 2 to 5 the shop's
     * windows (2 and 4 the hero's goods, 3 and 5 the shop's, in tab 22 and 23).
     */
    private void showItemInfo(int which) {
        String text;
        switch (which) {
            case 0 -> {
                text = gearInfo[(equipCursor < 4 ? equipped[equipCursor] : inventoryWindow[inventoryCursor - inventoryTop]) - 1][2];
                nextState = 17;
            }
            case 1 -> {
                text = itemInfo[bagWindow[bagCursor - bagRow * 3] - 1][1];
                nextState = 19;
            }
            default -> {
                int id = which % 2 == 0 ? (currentTab == 22 ? bagWindow : inventoryWindow)[ownCursor - (ownTopRow << 1)]
                        : shopWindow[shopCursor - (shopTopRow << 1)];
                text = currentTab == 22 ? itemInfo[id - 1][1] : gearInfo[id - 1][2];
                nextState = currentTab;
                gameState = (byte) (which % 2 == 0 ? 24 : 25);
            }
        }
        // Popup text is wrapped 50 pixels narrower than the screen; the popup is 40 pixels
        // narrower and tall enough for the text window plus the option row.
        textBoxLines = wrapText(text, screenWidth - 50);
        popupWidth = screenWidth - 40;
        popupHeight = listBase + lineHeight + 8;
        optionCursor = 0;
        scrollOffset = 0;
    }

    /** Opens the game menu: its panel slides in, and sliding out hands play back. */
    private void initMenu() {
        menu = new Effect2(panelImages, gameMenuImages[0], 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 4);
        gameState = 15;
    }

    /** Asks for the more-games page; the next paint hands it to the phone. */
    private void openWebsite() {
        gameState = 5;
    }

    /** Hands the more-games link, the descriptor's More-Games-URL, to the phone once, then back to the menu. */
    private void launchWebsite() {
        gameState = 4;
        try {
            app.platformRequest(app.getAppProperty("More-Games-URL"));
        } catch (Exception e) {
        }
    }

    /** The story scene before the first chapter: the horseman rides in over the village while the two pages of introStory scroll up. */
    private void paintIntroScene(Graphics g) {
        introFrame++;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backImage, 0, 0, 20);
        g.drawImage(backImage2, 0, screenHeight - backImage2.getHeight(), 20);
        g.drawImage(fireImage, screenWidth / 4, screenHeight / 2, 3);
        g.drawImage(introFrame < 150 ? childImage : manImage, screenWidth * 3 / 4, screenHeight / 2, 3);
        // The horse crosses two pixels per paint and wraps. Example: a 60-pixel horse at
        // introFrame 100 is drawn at 200 % 300 - 60 = 140.
        g.drawImage(horseImage, introFrame * 2 % (screenWidth + horseImage.getWidth()) - horseImage.getWidth(), screenHeight / 2, 6);
        g.drawImage(curtainImage, 0, 0, 20);
        String[] page = wrapText(introStory[Math.min(1, introFrame / 150)], screenWidth - 20);
        // Text rises 2 pixels per paint from the screen's bottom and restarts with each 150-paint
        // page. Example: introFrame 160 shows page 1 with its top at screenHeight - 20.
        int top = screenHeight - introFrame % 150 * 2;
        g.setColor(0xffffff);
        for (int line = 0; line < page.length; line++) {
            g.drawString(page[line], 10, top + line * lineHeight, 20);
        }
    }

    /** One step of the logo: the background, then up to three logo frames from the row logoFrame of animFrames, each at its own height. */
    private void drawLogo(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (logoImages == null) {
            return;
        }
        g.drawImage(logoBackground, screenWidth / 2, screenHeight / 2, 3);
        // Columns 0, 2 and 4 name logoImages 0 to 5 or -1 for none, each followed by its y offset.
        int[] row = animFrames[logoFrame];
        for (int layer = 0; layer < 6; layer += 2) {
            if (row[layer] >= 0) {
                g.drawImage(logoImages[row[layer]], screenWidth / 2, screenHeight / 2 + row[layer + 1], 3);
            }
        }
        if (row.length > 7) {
            g.drawImage(logo51Image, screenWidth / 2, screenHeight / 2, 3);
            g.drawImage(logo52Image, screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /** Paints the loading bar at the current loadStep at once, from inside loadChapter. */
    private void refreshLoadingScreen() {
        repaint();
        serviceRepaints();
    }

    /** The game menu's panel: corner, top and bottom edge, side edge. */
    private static Image[] loadPanelImages() {
        Image[] pieces = new Image[3];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = loadImage("/ui/panel" + i + ".png");
        }
        return pieces;
    }

    /** Drops the face image and the cached sprite images with the chapter. */
    private static void clearStaticResources() {
        faceImage = null;
        clearImageCache();
    }

    /** Draws text's digits from the strip digits, cells of width w, at (x, y). */
    private static void drawNumber(Graphics g, String text, Image digits, int x, int y, int w) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // '-' uses cell 10 and digits use their value. Example: "-12" with 7-pixel cells
            // shifts the strip 70 pixels left for the first character.
            int cell = c == '-' ? 10 : c - '0';
            g.setClip(x + i * w, y, w, digits.getHeight());
            g.drawImage(digits, x + i * w - cell * w, y, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
