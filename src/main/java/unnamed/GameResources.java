/*
 * Holds the game's shared UI data in static fields: label tables, help and about text, and images
 * fetched through ImageLoader.getCachedImage, plus two synchronized counters. load fills the
 * images and about text and then builds the help text, which depends on AppState settings read at
 * that moment. unloadImages nulls every image field. releaseOptionImages and reloadOptionImages
 * clear and restore one matching subset, leaving the bar, arrow, border, hand, next, ok and return
 * images loaded.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Static game resources, UI strings, images, and ID generators
public final class GameResources {

    // -----------------------------------------------------------------------
    //  Counters
    // -----------------------------------------------------------------------

    private static int idCounter = 1000;
    private static int tokenCounter = 1;

    /**
     * Pre-increments under the class lock, so concurrent callers never get the same value. The
     * first call returns 1001, and after Integer.MAX_VALUE the Java int wraps to a negative value.
     */
    public static final synchronized int nextId() {
        return ++idCounter;
    }

    /**
     * A sequence separate from nextId; its first call returns 2, because the counter starts at 1
     * and is incremented before it is returned.
     */
    public static final synchronized int nextToken() {
        return ++tokenCounter;
    }

    // -----------------------------------------------------------------------
    //  Menu strings
    // -----------------------------------------------------------------------

    // Main menu group
    public static String[][] menuLabels = {
        {"状态", "行囊", "好友", "设置"},
        {"图鉴"},
        {"区域", "地图", "玩家"},
        {"公聊", "喊话", "收信", "写信"},
        {"帮助", "关于", "退出"}
    };

    // Element names
    public static String[] elementNames = {"无", "金", "木", "水", "火", "土", "乾", "坤", "震", "坎", "离"};

    /**
     * Index 0 is each table's first entry; switchStates has exactly two entries, so an int 0 or 1
     * selects one directly.
     */
    public static String[] battleTypes = {"融合", "非战斗", "战斗", "战斗与非战斗"};
    public static String[] consumeTypes = {"非消耗型", "消耗型"};
    public static String[] roleTypes = {"人", "神", "魔"};
    public static String[] switchStates = {"关", "开"};

    // -----------------------------------------------------------------------
    //  Static text panels
    // -----------------------------------------------------------------------

    public static String helpText = null;
    /**
     * Both text fields stay null until load runs: aboutText is set at the end of loadImages and
     * helpText by buildHelpText.
     */
    public static String aboutText = null;

    // -----------------------------------------------------------------------
    //  Shared table from LayoutTable
    // -----------------------------------------------------------------------

    public static int[] paletteData = LayoutTable.layoutD;

    // -----------------------------------------------------------------------
    //  Images
    // -----------------------------------------------------------------------

    // Bar images
    public static Image barSheet = null;
    /**
     * Filled by loadImages, either derived from barSheet or loaded from three separate files,
     * depending on AppState.active at that call.
     */
    public static Image barPartA = null;
    public static Image barPartB = null;
    public static Image barPartC = null;

    // Cursor arrows
    public static Image arrowImage = null;
    /**
     * Set by loadImages to copies of arrowImage and arrowHlImage flipped top to bottom, so each
     * frame depends on its source image being loaded first.
     */
    public static Image arrowFrame = null;
    public static Image arrowHlImage = null;
    public static Image arrowHlFrame = null;

    // UI indicators
    public static Image soundOnImage = null;
    public static Image soundOffImage = null;
    public static Image nextImage = null;
    public static Image handImage = null;

    // Border images
    public static Image borderLeft = null;
    public static Image borderRight = null;
    public static Image borderCenter = null;
    public static Image borderBottom = null;

    // Hero sprites
    public static Image heroSprite0 = null;
    public static Image heroSprite1 = null;
    public static Image heroSprite2 = null;
    public static Image heroSprite3 = null;
    public static Image heroSprite4 = null;
    public static Image heroSprite5 = null;

    // Action icons
    public static Image okImage = null;
    public static Image returnImage = null;
    public static Image optionImage = null;
    public static Image messageImage = null;

    // Level indicators
    public static Image levelImage = null;
    /**
     * Five entries, lev0 to lev4 at indexes 0 to 4; levelImage is loaded separately from its own
     * file.
     */
    public static Image[] levelImages = null;

    // -----------------------------------------------------------------------
    //  Image loading
    // -----------------------------------------------------------------------

    /**
     * Loads all UI images from resources into the static fields.
     */
    public static final void loadImages() {
        // Loaded first because the AppState.active branch cuts all three bar parts from it.
        barSheet = ImageLoader.getCachedImage("/ui/barct.png");

        if (AppState.active) {
            // Each copy spans the whole sheet with a transform. TRANS_MIRROR flips it left to
            // right and TRANS_MIRROR_ROT180 flips it top to bottom. Mirroring that second copy
            // again makes barPartC the sheet turned 180 degrees.
            barPartA = Image.createImage(barSheet, 0, 0, barSheet.getWidth(), barSheet.getHeight(), Sprite.TRANS_MIRROR);
            barPartB = Image.createImage(barSheet, 0, 0, barSheet.getWidth(), barSheet.getHeight(), Sprite.TRANS_MIRROR_ROT180);
            barPartC = Image.createImage(barPartB, 0, 0, barPartB.getWidth(), barPartB.getHeight(), Sprite.TRANS_MIRROR);
        } else {
            barPartA = ImageLoader.getCachedImage("/ui/barct1.png");
            barPartB = ImageLoader.getCachedImage("/ui/barct2.png");
            barPartC = ImageLoader.getCachedImage("/ui/barct3.png");
        }

        handImage = ImageLoader.getCachedImage("/ui/hand.png");

        arrowImage = ImageLoader.getCachedImage("/ui/arrow.png");
        // TRANS_MIRROR_ROT180 is a vertical flip, so this frame is the arrow upside down at the
        // same size.
        arrowFrame = Image.createImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR_ROT180);

        arrowHlImage = ImageLoader.getCachedImage("/ui/arrow_hl.png");
        arrowHlFrame = Image.createImage(arrowHlImage, 0, 0, arrowHlImage.getWidth(), arrowHlImage.getHeight(), Sprite.TRANS_MIRROR_ROT180);

        soundOnImage = ImageLoader.getCachedImage("/ui/soundon.png");
        soundOffImage = ImageLoader.getCachedImage("/ui/soundoff.png");
        nextImage = ImageLoader.getCachedImage("/ui/next.png");

        borderLeft = ImageLoader.getCachedImage("/ui/bl.png");
        borderRight = ImageLoader.getCachedImage("/ui/br.png");
        borderCenter = ImageLoader.getCachedImage("/ui/bc.png");
        borderBottom = ImageLoader.getCachedImage("/ui/bd.png");

        // The hero sprites are cut in their own method because reloadOptionImages repeats exactly
        // the same step.
        loadHeroSprites();

        okImage = ImageLoader.getCachedImage("/ui/ok.png");
        returnImage = ImageLoader.getCachedImage("/ui/ret.png");
        optionImage = ImageLoader.getCachedImage("/ui/opt.png");
        messageImage = ImageLoader.getCachedImage("/ui/message.png");

        levelImages = new Image[5];
        for (int i = 0; i < levelImages.length; i++) {
            // The index is joined into the path, so entry i comes from the file lev followed by i,
            // for i from 0 to 4.
            levelImages[i] = ImageLoader.getCachedImage("/ui/lev" + i + ".png");
        }

        levelImage = ImageLoader.getCachedImage("/ui/lev.png");

        // aboutText is assigned here, not in buildHelpText, so every loadImages call sets it again
        // while reloadOptionImages leaves it alone.
        aboutText = "\u300a\u5927\u8bdd\u563b\u6e38\u300b\n(C)\u793a\u4f8b\u5de5\u4f5c\u5ba4 \n" +
                    "2005\u5e74 \u7248\u6743\u6240\u6709 \n" +
                    "\u5ba2\u670d\u7535\u8bdd (000)55501234 \n" +
                    "email:\nsupport@studio.example\n\n" +
                    "BN:1.4.0.036";
    }

    /**
     * Run once while the canvas starts: the images before any screen is built, and the help and
     * about texts the menus show.
     */
    public static final void load() {
        loadImages();
        // Must follow loadImages only by the order load keeps; it reads AppState.currentMode and
        // debugMode, so the text reflects them as they were at this call and must be rebuilt if
        // they change.
        buildHelpText();
    }

    /**
     * Builds the help text string with controls information.
     */
    public static final void buildHelpText() {
        helpText = "\u3000\u3000\u300a\u64cd\u4f5c\u5e2e\u52a9\u300b\n" +
                   "\u65b9\u5411\u952e:\u3000\u79fb\u52a8\u89d2\u8272\n" +
                   "\u3000\u3000\u3000\u3000 \u9009\u62e9\u83dc\u5355\n" +
                   "\u786e\u5b9a\u952e:\u3000\u9009\u9879\u786e\u8ba4\n" +
                   "\u3000\u3000\u3000\u3000 \u8fdb\u884c\u5bf9\u8bdd\n";

        // The two soft-key lines swap sides with currentMode == 1, the same swap getGameAction
        // applies to leftSoftKey and rightSoftKey.
        if (AppState.currentMode == 1) {
            helpText = helpText + "\u5de6\u8f6f\u952e:\u3000\u5f39\u51fa\u83dc\u5355\n" +
                       "\u3000\u3000\u3000\u3000 \u6218\u6597\u51fa\u62db\n" +
                       "\u53f3\u8f6f\u952e:\u3000\u8fd4\u56de\u4e0a\u7ea7\n" +
                       "\u3000\u3000\u3000\u3000 \u53d6\u6d88\u5bf9\u8bdd\n";
        } else {
            helpText = helpText + "\u53f3\u8f6f\u952e:\u3000\u5f39\u51fa\u83dc\u5355\n" +
                       "\u3000\u3000\u3000\u3000 \u6218\u6597\u51fa\u62db\n" +
                       "\u5de6\u8f6f\u952e:\u3000\u8fd4\u56de\u4e0a\u7ea7\n" +
                       "\u3000\u3000\u3000\u3000 \u53d6\u6d88\u5bf9\u8bdd\n";
        }

        // One extra line is added only when AppState.debugMode is set, the same flag under which
        // GameCanvasBase.getGameAction maps clearKey to -3.
        if (AppState.debugMode) {
            helpText = helpText + "\u4e2d\u8f6f\u952e:\u3000\u67e5\u770b\u72b6\u6001\n";
        }
    }

    /**
     * Loads the six hero sprite variants (top quarter of each sheet).
     */
    private static void loadHeroSprites() {
        // height / 4 uses integer division, so a 130-pixel-high sheet gives a 32-pixel sprite cut
        // from its top rows; the final 0 is TRANS_NONE, so the pixels are not turned.
        heroSprite0 = Image.createImage(ImageLoader.getCachedImage("/role/hero0.png"), 0, 0,
            ImageLoader.getCachedImage("/role/hero0.png").getWidth(),
            ImageLoader.getCachedImage("/role/hero0.png").getHeight() / 4, 0);

        heroSprite1 = Image.createImage(ImageLoader.getCachedImage("/role/hero1.png"), 0, 0,
            ImageLoader.getCachedImage("/role/hero1.png").getWidth(),
            ImageLoader.getCachedImage("/role/hero1.png").getHeight() / 4, 0);

        heroSprite2 = Image.createImage(ImageLoader.getCachedImage("/role/hero2.png"), 0, 0,
            ImageLoader.getCachedImage("/role/hero2.png").getWidth(),
            ImageLoader.getCachedImage("/role/hero2.png").getHeight() / 4, 0);

        heroSprite3 = Image.createImage(ImageLoader.getCachedImage("/role/hero3.png"), 0, 0,
            ImageLoader.getCachedImage("/role/hero3.png").getWidth(),
            ImageLoader.getCachedImage("/role/hero3.png").getHeight() / 4, 0);

        heroSprite4 = Image.createImage(ImageLoader.getCachedImage("/role/hero4.png"), 0, 0,
            ImageLoader.getCachedImage("/role/hero4.png").getWidth(),
            ImageLoader.getCachedImage("/role/hero4.png").getHeight() / 4, 0);

        heroSprite5 = Image.createImage(ImageLoader.getCachedImage("/role/hero5.png"), 0, 0,
            ImageLoader.getCachedImage("/role/hero5.png").getWidth(),
            ImageLoader.getCachedImage("/role/hero5.png").getHeight() / 4, 0);
    }

    /**
     * Sets all image references to null for garbage collection.
     */
    public static final void unloadImages() {
        // Only image fields are cleared; text and label tables stay set, and every image field
        // reads null until loadImages runs again.
        barSheet = null;
        barPartA = null;
        barPartB = null;
        barPartC = null;
        handImage = null;
        arrowImage = null;
        arrowFrame = null;
        arrowHlImage = null;
        arrowHlFrame = null;
        soundOnImage = null;
        soundOffImage = null;
        nextImage = null;
        borderLeft = null;
        borderRight = null;
        borderCenter = null;
        borderBottom = null;
        heroSprite0 = null;
        heroSprite1 = null;
        heroSprite2 = null;
        heroSprite3 = null;
        heroSprite4 = null;
        heroSprite5 = null;
        okImage = null;
        returnImage = null;
        optionImage = null;
        messageImage = null;
        levelImage = null;
        levelImages = null;
    }

    /**
     * Reloads the sound, hero, option, message and level images.
     */
    public static final void reloadOptionImages() {
        // Restores exactly the fields that releaseOptionImages clears and assigns nothing else, so
        // the two form a matching pair.
        soundOnImage = ImageLoader.getCachedImage("/ui/soundon.png");
        soundOffImage = ImageLoader.getCachedImage("/ui/soundoff.png");
        loadHeroSprites();
        optionImage = ImageLoader.getCachedImage("/ui/opt.png");
        messageImage = ImageLoader.getCachedImage("/ui/message.png");
        levelImages = new Image[5];
        for (int i = 0; i < levelImages.length; i++) {
            levelImages[i] = ImageLoader.getCachedImage("/ui/lev" + i + ".png");
        }
        levelImage = ImageLoader.getCachedImage("/ui/lev.png");
    }

    /**
     * Sets the images reloaded by reloadOptionImages to null.
     */
    public static final void releaseOptionImages() {
        // Bar, arrow, border, hand, next, ok and return images are not touched and stay loaded
        // between this call and reloadOptionImages.
        soundOnImage = null;
        soundOffImage = null;
        heroSprite0 = null;
        heroSprite1 = null;
        heroSprite2 = null;
        heroSprite3 = null;
        heroSprite4 = null;
        heroSprite5 = null;
        optionImage = null;
        messageImage = null;
        levelImage = null;
        levelImages = null;
    }
}
