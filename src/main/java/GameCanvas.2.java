import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also serves as a Runnable body and receives command events. Every field shown here
 * is static, so all instances share the same state.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    static boolean paused = false;
    private static String LABEL_BODY_SET[] = {"V\u00f2ng c\u1ed5", "Gia\u0300y", "A\u0301o gia\u0301p", "Ng\u00f3n tay",
            "Thi\u1ebft b\u1ecb"};
    private static String LABEL_SHOP_NAMES[] = {"M\u1ee5c C\u1eeda h\u00e0ng", "Thi\u1ebft b\u1ecb c\u1eeda h\u00e0ng"};
    /**
     * The second entry is the same string in LABEL_BUY, LABEL_SELL, LABEL_SORD and LABEL_CANCEL;
     * edit all four together to keep them matching.
     */
    private static String LABEL_BUY[] = {"Mua", "Bi\u0323 hu\u0309y bo\u0309"};
    private static String LABEL_SELL[] = {"B\u00e1n", "Bi\u0323 hu\u0309y bo\u0309"};
    private static String LABEL_SORD[] = {"S\u1eed d\u1ee5ng", "Bi\u0323 hu\u0309y bo\u0309"};
    private static String LABEL_CANCEL[] = {"H\u1ee7y b\u1ecf", "Bi\u0323 hu\u0309y bo\u0309"};
    private static String LABEL_MENUS[] = {"Tr\u1edf v\u1ec1 Game", "\u00c2m thanh:", "Vh huy\u00ea\u0301tl\u00ea\u0323",
            "L\u01b0u tr\u00f2 ch\u01a1i", "Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i"};
    /**
     * Two entries, so any index into this array must be 0 or 1.
     */
    private static String LABEL_ONOFF[] = {"\u0110\u00f3ng", "M\u01a1\u0309"};
    private static String LABEL_DETAILS[] = {"Chi ti\u00ea\u0301t", "Gi\u1ea3i th\u00edch"};
    private static String LABEL_ITEMS[] = {"Ma\u0301u", "Mana", "Ph\u00f2ng thu\u0309",
            "N\u1ed9i l\u1ef1c \u0111\u1ec3 t\u0103ng c\u01b0\u1eddng", "Y\u00eau c\u1ea7u C\u1ea5p"};
    private static String LABEL_POTION[] = {"M\u00e1u", "N\u1ed9i l\u1ef1c"};

    // Text tables that are built but never stored
    static {
        String[] typeNames = {"T\u00ecnh tr\u1ea1ng", "Thi\u1ebft b\u1ecb", "H\u00e0ng h\u00f3a", "K\u1ef9 n\u0103ng"};
        // No field is assigned in this block, so nothing outside it depends on these locals; its
        // only effect is allocation during class loading.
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
     * Column 0 is the row's own index as text, "0" through "15", so inserting a row means
     * renumbering every row after it. Column 2 is the body-part label, and rows sharing a label
     * sit together.
     */
    private static String NAMES1[][] = {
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
     * Unlike NAMES1, rows carry no id column, so only a row's position identifies it.
     */
    private static String NAMES2[][] = {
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
     * Every value is below 16, so each one is a valid NAMES1 row index; keep that true when
     * editing either table.
     */
    private static byte CELLFIX[] = {0, 1, 3, 4, 8, 9, 10, 13};
    private static byte CELLFIX0A[] = {0, 1, 1, 4, 5};
    /**
     * Column 0 runs from 0 to 3 in ascending order, one block of rows per value. Columns 1, 2 and
     * 4 are zero in every row.
     */
    private static int CELLFIX0B[][] = {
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
     * Seven rows, the same count as NAMES2. Rows 4 to 6 repeat rows 0 to 2.
     */
    private static int CELLFIX0foot[][] = {
        {0, 30, 0, 0, 0, 10},
        {0, 60, 0, 0, 0, 20},
        {0, 100, 0, 0, 0, 30},
        {3, 0, 0, 0, 0, 20},
        {0, 30, 0, 0, 0, 10},
        {0, 60, 0, 0, 0, 20},
        {0, 100, 0, 0, 0, 30},};
    static boolean flags[] = new boolean[2];
    static boolean actionHeld = false;
    static final Font font;
    // Height of one line of text
    static final int lineHeight;
    // Width of a full-width character
    private static int kanjiWidth;

    static {
        // Static initializers run in source order, so this block must stay above listBase; moved
        // below it, lineHeight would be read before it is assigned, which the compiler rejects.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        // Measured once with the bold small system font, so this width holds only for text drawn
        // in that font.
        kanjiWidth = font.charWidth('\u53e3');
    }
    /**
     * One shared generator, so every caller, on any thread, draws from the same sequence.
     */
    static Random random = new Random();
    private static Image horseImage = null;
    private static Image backImage = null;
    private static Image backImage2 = null;
    private static Image fireImage = null;
    private static Image borderImage = null;
    private static Image flashImage = null;
    private static Image curtainImage = null;
    private static Image backgroundImage = null;
    private static Image[] arrowFrames = null;
    private static Image loadIcon = null;
    private static Image loadIcon2 = null;
    private static byte menuState = 1;
    /**
     * Fixed pool sizes: at most 200 PlayerState slots and 90 Effect slots exist at a time.
     */
    private static PlayerState[] sprites = new PlayerState[200];
    private static Effect[] effects = new Effect[90];
    /**
     * imageKeys and imageCache are parallel arrays and must stay the same length. imageKeys is
     * sized by the literal 30, not by imageCapacity, so changing the capacity alone makes the two
     * lengths differ. As a byte, the capacity cannot exceed 127.
     */
    private static byte imageCapacity = 30;
    private static String[] imageKeys = new String[30];
    private static Image[] imageCache = new Image[imageCapacity];
    private static byte listCapacity = 30;
    private static boolean dirty = false;
    private static int counter = 0;
    /**
     * Five text lines plus a 26-pixel margin; with a 14-pixel font height this gives 14*5+26 = 96.
     * It is fixed at class load, so a later font change does not move it.
     */
    private static int listBase = lineHeight * 5 + 26;
    /**
     * Seven entries, the same count as keyCodes.
     */
    private static byte[] dataBuffer = {1, 6, 2, 5, 20, 22, 21};
    /**
     * Stored as bytes; each value widens to the same negative int when compared with an int key
     * code, so every entry must stay within -128..127.
     */
    private static byte[] keyCodes = {-1, -2, -3, -4, -5, -6, -7};
    /**
     * Row 0 holds 9 values and row 1 holds 11, both ascending within 0..16; code reading one row
     * must not assume the other row's length.
     */
    private static byte[][] codeIndex = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
    /**
     * Index i holds i everywhere except index 3, which repeats 2.
     */
    private static byte inputBuffer[] = {0, 1, 2, 2, 4, 5, 6, 7};
    private static int cursor = 0;
    private static int highScore = 40;
    private static int bestScore = 0;
}
