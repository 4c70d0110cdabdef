/*
 * Runs the title menu of a 240x320 MIDP game. loadAssets builds the images, the glyph-code text
 * lines, the per-glyph layout and the particles; after that the canvas calls update, which reads
 * keys, and paint, which draws the frame and moves each screen's state forward. The main menu and
 * each sub-screen (about, help, sound, high scores, exit, more) keep their own state int: 1 means
 * opening, 2 active, 4 closing and 8 hidden. Input handlers act only in state 2, and the paint
 * methods turn 1 into 2 and 4 into 8. Choosing the continue or new row makes paint set
 * exitRequested, and update then frees the menu data with compress and switches the canvas to
 * play, so loadAssets must run again before the menu is shown.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and stays set between calls; loadAssets reassigns most of it and compress
 * drops most of it.
 */
public final class MainMenu {

    // 背景相关
    public static Image backgroundImage;

    // 随机数组
    public static byte[] randomBytes;

    // 是否存在可继续的存档
    public static boolean hasSaveData;

    // 界面布局相关
    public static int baseY;
    /**
     * Every sub-screen draws this at 239,319 with anchor RIGHT|BOTTOM (40).
     */
    public static Image backIcon;
    /**
     * Used in two places: loadAssets also stores it as menuIcons[4], and drawHighScores draws it
     * as the page title.
     */
    public static Image hiscoreIcon;
    public static Image volumeIcon;
    /**
     * drawMusicScreen shows soundOffIcon when SoundManager.soundFlags is 3 and soundOnIcon when it
     * is 0; any other flag value shows neither.
     */
    public static Image soundOffIcon;
    public static Image soundOnIcon;
    /**
     * Indexed bottom-up: icon k is drawn at y = 237 - 17k, so index 0 is the lowest row and the
     * last index is the top row. loadAssets replaces this array and may enlarge it to eight
     * entries.
     */
    public static Image[] menuIcons = new Image[7];
    public static Image optionIcon;
    public static Image noScoreIcon;
    public static Image exitIcon;

    // 离开菜单进入游戏的请求
    public static boolean exitRequested;

    // Logo图片
    public static Image logoImage;

    // 主菜单文字数据
    public static byte[][] menuTexts;
    // 主菜单文字动画相关
    public static short[][] menuCharX;
    /**
     * Per-glyph arrays with one row per menuTexts line and one slot per glyph. loadAssets puts
     * each glyph's left edge in X, 320 in Y and a running negative counter in phase; the shadow
     * slots stay zero.
     */
    public static short[][] menuCharShadow;
    public static short[][] menuCharY;
    public static byte[][] menuCharPhase;

    // 正弦表数据
    public static short[] sinTable;
    /**
     * Length of sinTable, taken once in loadAssets; minus half of it seeds the glyph phase
     * counter.
     */
    public static int sinTableLength;
    public static byte[] sinBytes;

    /**
     * Top y of the first menu row, used for the particle band: 222 - (rows - 1) * 17, which is 120
     * for seven rows.
     */
    public static int menuBaseY;
    /**
     * Row pitch of 16 for every glyph layout; loadAssets sets it before calling initTextData.
     */
    public static int lineHeight;
    /**
     * Main menu state. 1 (opening) and 16 (back from a sub-screen) both become 2 in drawMenuItems.
     * 2 takes input, 4 closes to 8, and in 8 the menu is hidden.
     */
    public static int menuState;
    /**
     * Follows the same 1/2/4/8 cycle as the other sub-screens.
     */
    public static int aboutState;

    // 关于界面数据
    public static byte[][] aboutTexts;
    /**
     * Per-glyph x and y for aboutTexts, laid out by initTextData as a block centered vertically.
     */
    public static short[][] aboutX;
    public static short[][] aboutShadow;
    public static short[][] aboutY;
    public static byte[][] aboutPhase;

    /**
     * Plain strings drawn with the platform font by drawAboutScreen, visibleLines rows at a time
     * starting at textScroll; the empty entry gives a blank row.
     */
    public static String[] infoLines = {"果冻总动员", "(海外正版)", "v 1.0",
            "代理商:", "示例代理", "工作室",
            "开发商:", "示例开发", "工作室", "",
            "客服资料：", "电话：", "4000000000", "邮箱：",
            "service@mail.example"};
    public static int musicState;
    /**
     * Glyph-code lines. drawMusicScreen rewrites the tail of row 2 with the on/off word on every
     * frame, and when soundSupported is true it also rewrites row 3 with the volume digits.
     */
    public static byte[][] musicTexts;
    public static short[][] musicX;
    public static short[][] musicShadow;
    public static short[][] musicY;
    public static byte[][] musicPhase;
    /**
     * Set by initTextData from SoundManager.hasVolumeControl; when false, the second-to-last sound
     * line is removed and volume keys are ignored.
     */
    public static boolean soundSupported;
    /**
     * Two words from the "yes" table; drawMusicScreen writes entry 1 when soundFlags is 0 and
     * entry 0 otherwise.
     */
    public static byte[][] confirmTexts;
    /**
     * Selected sound row minus 2: 0 is row 2 (the on/off switch) and 1 is row 3.
     */
    public static int musicCursor;
    public static int exitState;
    /**
     * The last two lines are the options and use font 1; the earlier lines use font 0.
     */
    public static byte[][] exitTexts;

    public static short[][] exitX;
    public static short[][] exitShadow;
    public static short[][] exitY;

    public static byte[][] exitPhase;
    /**
     * Either 0 or 1; it selects line exitTexts.length - 2 + exitSelect. 0 ends the app through
     * compress and canvas state -1.
     */
    public static int exitSelect;
    public static int moreState;
    public static byte[][] moreTexts;
    public static short[][] moreX;
    public static short[][] moreShadow;
    public static short[][] moreY;
    public static byte[][] morePhase;
    /**
     * 0 calls UrlLauncher.openEcapUrl and then closes the screen; 1 only closes it.
     */
    public static int moreSelect;
    /**
     * Center y of the highlight bar drawn by animatePanel; it is eased toward panelTargetY on
     * every frame.
     */
    public static int panelY;
    public static int panelTargetY;
    /**
     * Eased toward panelTargetWidth in the same way as panelY.
     */
    public static int panelWidth;
    public static int panelTargetWidth;
    /**
     * While true, the bar grows to panelMax; once false, it shrinks by 2 per frame until
     * panelHeight is 0 or less.
     */
    public static boolean panelOpen;
    public static int panelHeight;
    /**
     * Full bar height: line height of font 1 plus 2.
     */
    public static int panelMax;
    public static int helpState;
    public static byte[][] helpTexts;
    public static short[][] helpX;
    public static short[][] helpShadow;
    public static short[][] helpY;
    public static byte[][] helpPhase;
    /**
     * Pixel scroll eased toward helpScrollTarget. drawHighScores reuses it, and it is reset to 0
     * when either screen closes.
     */
    public static int helpScroll;
    public static int helpScrollTarget;
    public static Image arrowImage;

    /**
     * Drawn with the platform font by drawHelpScreen and scrolled by textScroll in the same way as
     * infoLines.
     */
    public static String[] helpStrings = {"(帮助)", "将相同颜色的果冻移到",
            "一起便会产生爆炸效果",
            " 爆炸结束后果冻消失。",
            "让屏幕上的果冻全部爆", "炸即可过关。",
            "(注意)", " 游戏中有实例演示关卡",
            "供玩家参考，请玩家注", "意观看。",
            "(操作方式)", "左软键/中键/5键:确定",
            "右软键:返回/退出", "左软键:菜单",
            "导航键/2.4.6.8键:选框移动",
            "中键/5键:选定选框"};

    /**
     * Number of platform-font rows that fit in 150 pixels at font height plus 2; a 12-pixel font
     * gives 150 / 14 = 10 rows. It is computed once, when the class loads.
     */
    public static int visibleLines = 150 / (BitmapFont.defaultFont.getHeight() + 2);
    /**
     * Index of the first visible row, shared by the about and help screens. Each handler keeps it
     * within 0..length - visibleLines and resets it to 0 when leaving.
     */
    public static int textScroll = 0;
    /**
     * Row index counted from the top of menuTexts. Without a save, adding 1 maps it to the same
     * action numbers used when a save exists.
     */
    public static int menuCursor;
    /**
     * Pool of 24 particles; only slots below particleCount are moved.
     */
    public static short[] particleX;
    public static short[] particleY;
    public static byte[] particleDX;
    public static byte[] particleDY;
    public static boolean[] particleFlagX;
    public static boolean[] particleFlagY;
    /**
     * Grows by one every fourth frame up to 24 and drops by one per frame while the menu is
     * closing or hidden. It can reach -1, which simply leaves no particle updated.
     */
    public static int particleCount;
    /**
     * Incremented once per updateParticles call; its low bits pace particle release and movement.
     */
    public static int frameCounter;
    /**
     * One-element array holding /image/feng0.png.
     */
    public static Image[] fengFrames;
    /**
     * flickerA, flickerB, flickerDir and flickerToggle form a small counter cycle that drawFlicker
     * advances on every frame.
     */
    public static int flickerA = 4;
    public static int flickerB = 0;
    public static int frameTick = 0;
    public static boolean flickerDir = false;
    public static boolean flickerToggle = false;

    /**
     * State of the high-score page frame (the back icon); it runs alongside highScoreState, which
     * draws the list.
     */
    public static int highState;

    // 高分榜文字数据
    public static byte[][] highTexts;
    public static short[][] highX;
    public static short[][] highShadow;
    public static short[][] highY;
    public static byte[][] highPhase;

    /**
     * Set to false whenever the high-score page opens.
     */
    public static boolean highEntryDone;
    public static int highScoreState;

    public static byte[][] highScoreTexts;
    public static short[][] highScoreX;
    public static short[][] highScoreShadow;
    public static short[][] highScoreY;
    public static byte[][] highScorePhase;
    /**
     * Raw name bytes for ranks 0..9 from RecordStorage, null when absent; the list is drawn up to
     * the first null.
     */
    public static byte[][] highNames;
    /**
     * Names turned into font glyph codes: upper-cased, with anything outside 32..90 made a space,
     * then 32 subtracted.
     */
    public static byte[][] highNameCodes;
    /**
     * Decimal digits of each score as glyph codes (ASCII minus 32).
     */
    public static byte[][] highScoreDigits;
    /**
     * Scores by rank, best first; empty ranks hold 0.
     */
    public static int[] highScores;
    /**
     * Left edge of the widest name-and-score row when it is centered; scores are placed at 240 -
     * highBaseX.
     */
    public static int highBaseX;

    // 加载主菜单资源和动画初始化
    public static void loadAssets() throws Exception {
        // 加载主菜单文字数据
        BitmapFont.lookupText("menu");
        // Order matters here: hasSaveData trims menuTexts and the "more" option extends it, and
        // only then are the per-glyph arrays, menuBaseY and particles sized from the final row
        // count. A missing image stops this method with an exception, except the logo, which is
        // optional.
        backgroundImage = Image.createImage("/m.back.png");
        backIcon = Image.createImage("/image/back.png");
        hiscoreIcon = Image.createImage("/image/hiscore.png");
        volumeIcon = Image.createImage("/image/vol.png");
        soundOffIcon = Image.createImage("/image/soundoff.png");
        soundOnIcon = Image.createImage("/image/soundopen.png");
        // Icon order follows the menu from the bottom up: exit, about, help, sound, high score,
        // new, continue.
        menuIcons = new Image[7];
        menuIcons[0] = Image.createImage("/image/exit.png");
        menuIcons[1] = Image.createImage("/image/about.png");
        menuIcons[2] = Image.createImage("/image/help.png");
        menuIcons[3] = Image.createImage("/image/sound.png");
        menuIcons[4] = hiscoreIcon;
        menuIcons[5] = Image.createImage("/image/new.png");
        menuIcons[6] = Image.createImage("/image/continue.png");
        optionIcon = Image.createImage("/image/soundoption.png");
        noScoreIcon = Image.createImage("/image/noscore.png");
        exitIcon = Image.createImage("/image/isexit.png");
        randomBytes = new byte[6];
        // Counts from 5 down to 0, so each of the six slots gets a value.
        int count = 6;
        while (--count >= 0) {
            randomBytes[count] = (byte) MathUtil.nextRandom();
        }

        // With a count of 1 the loop body runs once and loads frame 0.
        int frameCount = 1;
        fengFrames = new Image[frameCount];
        while (--frameCount >= 0) {
            fengFrames[0] = Image.createImage(new StringBuffer().append("/image/feng").append(0).append(".png").toString());
        }

        // 检查存档
        byte levelData[];
        // A save counts only when the "level" entry exists and its first byte is above 1;
        // otherwise the continue row is dropped.
        hasSaveData = (levelData = RecordStorage.getEntry("level")) != null && levelData[0] > 1;
        sinTable = ResourceReader.readShortResource("sin.0.dat");
        sinTableLength = sinTable.length;
        sinBytes = ResourceReader.readResource("sin.2.dat");

        // 构建主菜单文字和动画数据
        menuTexts = BitmapFont.lookupText("menu");
        if (!hasSaveData) {
            // Without a save, row 0 is dropped by moving rows 1..n-1 down by one, so seven rows
            // become six. The icon array keeps seven entries, and drawMenuItems never reaches the
            // continue icon at index 6.
            byte trimmed[][] = new byte[count = menuTexts.length - 1][];
            while (--count >= 0) {
                trimmed[count] = menuTexts[count + 1];
            }
            menuTexts = trimmed;
        }

        if (UrlLauncher.hasEcapUrl()) {
            // Builds a copy one row longer. The old last row goes to the new end, the first "more"
            // line goes just before it, and old rows 0..n-2 keep their indices; rows A..G become
            // A..F, more, G.
            byte extended[][] = new byte[(count = menuTexts.length) + 1][];
            extended[count] = menuTexts[count - 1];
            count--;
            byte target[][] = extended;
            int targetIndex = count;
            byte source[][] = BitmapFont.lookupText("more");
            int sourceIndex = 0;
            while (true) {
                target[targetIndex] = source[sourceIndex];
                if (--count < 0) {
                    break;
                }
                target = extended;
                targetIndex = count;
                source = menuTexts;
                sourceIndex = count;
            }
            menuTexts = extended;
            // icons run bottom-up, so "more" takes row 1, just above exit
            menuIcons = new Image[]{menuIcons[0], Image.createImage("/image/more.png"), menuIcons[1], menuIcons[2], menuIcons[3], menuIcons[4], menuIcons[5], menuIcons[6]};
        }
        // Each glyph's left x comes from walking right to left from the right edge of the centered
        // line, (240 + width) / 2, and subtracting each glyph's width. A 100-pixel line starts at
        // 170, so a last glyph 10 pixels wide sits at 160.
        menuCharX = new short[count = menuTexts.length][];
        menuCharShadow = new short[count][];
        menuCharY = new short[count][];
        menuCharPhase = new byte[count][];
        // The phase counter starts at minus half the sine table length and drops by one per glyph,
        // continuing across rows. Even rows give their first glyph the highest phase, odd rows
        // their last glyph; the byte cast wraps values once the counter goes past -128.
        int phase = -(sinTableLength >> 1);
        for (int i = 0; i < count; i++) {
            int len = (menuTexts[i]).length;
            int last = len - 1;
            menuCharX[i] = new short[len];
            menuCharShadow[i] = new short[len];
            menuCharY[i] = new short[len];
            menuCharPhase[i] = new byte[len];
            int charX = (240 + BitmapFont.getTextWidth(menuTexts[i], 0)) >> 1;
            while (--len >= 0) {
                menuCharX[i][len] = (short) (charX -= BitmapFont.getGlyphWidth(menuTexts[i][len], 0));
                // 320 is the bottom edge of the screen, so every glyph starts there.
                menuCharY[i][len] = 320;
                menuCharPhase[i][(i & 1) != 0 ? len : last - len] = (byte) --phase;
            }
        }

        // Set before initTextData runs, because every sub-screen layout uses this row pitch.
        lineHeight = 16;
        int itemCount = menuTexts.length;
        menuCursor = 0;
        baseY = 0;
        // Anchors the particle band; seven rows give 222 - 6 * 17 = 120.
        menuBaseY = 222 - (itemCount - 1) * 17;
        menuState = 1;
        // Loads the "ball" sprite; the returned frame is not stored.
        SpriteSheet.loadSprite("ball").firstFrame();
        particleX = new short[24];
        particleY = new short[24];
        particleDX = new byte[24];
        particleDY = new byte[24];
        particleFlagX = new boolean[24];
        particleFlagY = new boolean[24];
        // Particles start on the highlighted row: x is random across the centered text width and y
        // is the middle of the row.
        int width = BitmapFont.getTextWidth(menuTexts[menuCursor], 0);
        short startY = (short) (menuBaseY + menuCursor * lineHeight + (lineHeight >> 1));
        int index = 24;
        while (--index >= 0) {
            particleX[index] = (short) (MathUtil.nextRandomArithmetic() % width + ((240 - width) >> 1));
            particleY[index] = startY;
            // Step sizes are 1..4 pixels in x and 1..2 in y, and the two flags pick the starting
            // directions.
            particleDX[index] = (byte) ((MathUtil.nextRandomArithmetic() & 3) + 1);
            particleDY[index] = (byte) ((MathUtil.nextRandomArithmetic() & 1) + 1);
            particleFlagX[index] = (MathUtil.nextRandomArithmetic() & 1) == 0;
            particleFlagY[index] = (MathUtil.nextRandomArithmetic() & 1) == 0;
        }

        // updateParticles releases particles one at a time, starting from zero.
        particleCount = 0;
        arrowImage = SpriteSheet.loadSprite("arrow").firstFrame();

        // 尝试加载Logo（可能不存在）
        try {
            // If loading fails, logoImage keeps its previous value, and drawLogo skips the logo
            // while that value is null.
            logoImage = SpriteSheet.loadSprite("m.logo").firstFrame();
        } catch (Exception exception) {
        }

        panelOpen = false;
        // initTextData depends on the baseY and lineHeight values set above; the music starts
        // last.
        initTextData();
        playMenuMusic();
    }

    // 播放主菜单背景音乐
    public static void playMenuMusic() {
        // handleMusicInput calls this again after each volume or on/off change.
        SoundManager.playMidi("menu", -1);
    }

    // 初始化各个子文字/界面的数据结构
    private static void initTextData() {
        exitRequested = false;
        aboutState = 8;
        int lines = (aboutTexts = BitmapFont.lookupText("about")).length;
        aboutX = new short[lines][];
        aboutShadow = new short[lines][];
        aboutY = new short[lines][];
        aboutPhase = new byte[lines][];
        short lineY = (short) ((320 + baseY + lines * lineHeight) >> 1);
        while (--lines >= 0) {
            int len = (aboutTexts[lines]).length;
            aboutX[lines] = new short[len];
            aboutShadow[lines] = new short[len];
            aboutY[lines] = new short[len];
            aboutPhase[lines] = new byte[len];
            // The first line uses font 0 and the rest use font 1.
            int font = lines == 0 ? 0 : 1;
            short charX = (short) ((240 + BitmapFont.getTextWidth(aboutTexts[lines], font)) >> 1);
            lineY -= lineHeight;
            while (--len >= 0) {
                aboutY[lines][len] = lineY;
                aboutX[lines][len] = charX -= BitmapFont.getGlyphWidth(aboutTexts[lines][len], font);
            }
        }

        String version;
        // Reads the MIDlet-Version attribute of the application and falls back to a fixed string
        // when it is not set.
        if ((version = GameMidlet.instance.getAppProperty("MIDlet-Version")) == null) {
            version = "1.00.00";
        }
        byte versionLine[];
        int pos = (versionLine = aboutTexts[1]).length;
        for (int charIndex = version.length(); --charIndex >= 0; ) {
            versionLine[--pos] = (byte) (version.charAt(charIndex) - 32);
        }

        helpState = 8;
        // Help text is wrapped to 210 pixels in font 1 and laid out from baseY downward; its total
        // height is lines * lineHeight.
        helpTexts = BitmapFont.wrapText(BitmapFont.lookupText("help"), 210, 1);
        lines = helpTexts.length;
        helpX = new short[lines][];
        helpShadow = new short[lines][];
        helpY = new short[lines][];
        helpPhase = new byte[lines][];
        lineY = (short) (baseY + lines * lineHeight);
        while (--lines >= 0) {
            int len = (helpTexts[lines]).length;
            helpX[lines] = new short[len];
            helpShadow[lines] = new short[len];
            helpY[lines] = new short[len];
            helpPhase[lines] = new byte[len];
            int font = lines == 0 ? 0 : 1;
            short charX = (short) ((240 + BitmapFont.getTextWidth(helpTexts[lines], font)) >> 1);
            lineY -= lineHeight;
            while (--len >= 0) {
                helpY[lines][len] = lineY;
                helpX[lines][len] = charX -= BitmapFont.getGlyphWidth(helpTexts[lines][len], font);
            }
        }

        musicState = 8;
        musicTexts = BitmapFont.lookupText("music");
        if (!(soundSupported = SoundManager.hasVolumeControl())) {
            // 不支持音量时去掉倒数第二行（音量行）
            byte trimmed[][] = new byte[lines = musicTexts.length - 1][];
            int index;
            byte target[][] = trimmed;
            int targetIndex = index = lines - 1;
            byte source[][] = musicTexts;
            int sourceIndex = index + 1;
            while (true) {
                target[targetIndex] = source[sourceIndex];
                if (--index < 0) {
                    break;
                }
                target = trimmed;
                targetIndex = index;
                source = musicTexts;
                sourceIndex = index;
            }
            musicTexts = trimmed;
        }
        musicX = new short[lines = musicTexts.length][];
        musicShadow = new short[lines][];
        musicY = new short[lines][];
        musicPhase = new byte[lines][];
        lineY = (short) (206 + ((lines * lineHeight) >> 1));
        while (--lines >= 0) {
            int len = (musicTexts[lines]).length;
            musicX[lines] = new short[len];
            musicShadow[lines] = new short[len];
            musicY[lines] = new short[len];
            musicPhase[lines] = new byte[len];
            int font = lines == 0 ? 0 : 1;
            short charX = (short) ((240 + BitmapFont.getTextWidth(musicTexts[lines], font)) >> 1);
            lineY -= lineHeight;
            while (--len >= 0) {
                musicY[lines][len] = lineY;
                musicX[lines][len] = charX -= BitmapFont.getGlyphWidth(musicTexts[lines][len], font);
            }
        }

        // Sets the full height the highlight bar grows to.
        panelMax = BitmapFont.getLineHeight(1) + 2;
        confirmTexts = BitmapFont.lookupText("yes");
        exitState = 8;
        exitTexts = BitmapFont.lookupText("exit");
        lines = exitTexts.length;
        exitX = new short[lines][];
        exitShadow = new short[lines][];
        exitY = new short[lines][];
        exitPhase = new byte[lines][];
        // Centers the exit block on y 212.
        lineY = (short) (212 + ((lines * lineHeight) >> 1));
        // The last two exit lines are the selectable options and use font 1.
        int firstOption = exitTexts.length - 2;
        while (--lines >= 0) {
            int font;
            int len = (exitTexts[lines]).length;
            exitX[lines] = new short[len];
            exitShadow[lines] = new short[len];
            exitY[lines] = new short[len];
            exitPhase[lines] = new byte[len];
            font = lines >= firstOption ? 1 : 0;
            short charX = (short) ((240 + BitmapFont.getTextWidth(exitTexts[lines], font)) >> 1);
            for (lineY -= lineHeight; --len >= 0; ) {
                exitY[lines][len] = lineY;
                exitX[lines][len] = charX -= BitmapFont.getGlyphWidth(exitTexts[lines][len], font);
            }

        }


        // An exception in this block is caught and ignored, so the high-score set-up below still
        // runs.
        try {
            moreState = 8;
            // Wrapped to 236 pixels in font 0; the last two lines are the options and use font 1.
            lines = (moreTexts = BitmapFont.wrapText(BitmapFont.lookupText("moreask"), 236, 0)).length;
            moreX = new short[lines][];
            moreShadow = new short[lines][];
            moreY = new short[lines][];
            morePhase = new byte[lines][];
            lineY = (short) ((320 + baseY + lines * lineHeight) >> 1);
            firstOption = moreTexts.length - 2;
            while (--lines >= 0) {
                int font;
                int len = (moreTexts[lines]).length;
                moreX[lines] = new short[len];
                moreShadow[lines] = new short[len];
                moreY[lines] = new short[len];
                morePhase[lines] = new byte[len];
                font = lines >= firstOption ? 1 : 0;
                short charX = (short) ((240 + BitmapFont.getTextWidth(moreTexts[lines], font)) >> 1);
                for (lineY -= lineHeight; --len >= 0; ) {
                    moreY[lines][len] = lineY;
                    moreX[lines][len] = charX -= BitmapFont.getGlyphWidth(moreTexts[lines][len], font);
                }

            }


        } catch (Exception exception1) {
        }
        highState = 8;
        lines = (highTexts = BitmapFont.lookupText("high")).length;
        highX = new short[lines][];
        highShadow = new short[lines][];
        highY = new short[lines][];
        highPhase = new byte[lines][];
        lineY = (short) ((320 + baseY + lines * lineHeight) >> 1);
        while (--lines >= 0) {
            int len = (highTexts[lines]).length;
            highX[lines] = new short[len];
            highShadow[lines] = new short[len];
            highY[lines] = new short[len];
            highPhase[lines] = new byte[len];
            // Every high-score text line uses font 1.
            short charX = (short) ((240 + BitmapFont.getTextWidth(highTexts[lines], 1)) >> 1);
            for (lineY -= lineHeight; --len >= 0; ) {
                highY[lines][len] = lineY;
                highX[lines][len] = charX -= BitmapFont.getGlyphWidth(highTexts[lines][len], 1);
            }

        }
        // These lines all sit at y = baseY and are centered in font 0.
        highScoreState = 8;
        lines = (highScoreTexts = BitmapFont.lookupText("highscore")).length;
        highScoreX = new short[lines][];
        highScoreShadow = new short[lines][];
        highScoreY = new short[lines][];
        highScorePhase = new byte[lines][];
        while (--lines >= 0) {
            int len = (highScoreTexts[lines]).length;
            highScoreX[lines] = new short[len];
            highScoreShadow[lines] = new short[len];
            highScoreY[lines] = new short[len];
            highScorePhase[lines] = new byte[len];
            short charX = (short) ((240 + BitmapFont.getTextWidth(highScoreTexts[lines], 0)) >> 1);
            while (--len >= 0) {
                highScoreY[lines][len] = (short) baseY;
                highScoreX[lines][len] = charX -= BitmapFont.getGlyphWidth(highScoreTexts[lines][len], 0);
            }

        }
        BitmapFont.lookupText("highnone");
    }

    // 主绘制函数
    public static void paint(Graphics g) {
        // Draws one frame from back to front: background, flicker frame and logo, then the
        // particle step, then the highlight bar before the menu icons so the icons sit on top of
        // it. Every sub-screen painter is called on every frame; each returns at once while its
        // state is 8 and also performs its own 1→2 and 4→8 steps.
        drawBackground(g);
        drawFlicker(g);
        drawLogo(g);
        updateParticles();
        animatePanel(g);
        drawMenuItems(g);
        drawAboutScreen(g);
        drawHighIntro(g);
        drawHighScores(g);
        drawHelpScreen(g);
        drawMusicScreen(g);
        drawExitScreen(g);
        drawMoreScreen(g);
    }// 绘制Logo

    /**
     * Bottom-left corner: x 2, with the bottom edge at y 318.
     */
    private static void drawLogo(Graphics g) {
        if (logoImage == null) {
            return;
        } else {
            g.drawImage(logoImage, 2, 318 - logoImage.getHeight(), 0);
            return;
        }
    }// 绘制主菜单项和动画

    /**
     * Performs the menu state steps and draws the highlight bar and icons. In state 8 it draws
     * nothing, and that is where starting a game is triggered.
     */
    private static void drawMenuItems(Graphics g) {
        g.setClip(0, 0, 240, 320);
        switch (menuState) {
            case 1: // '\001'
                menuState = 2;
                break;

            // 16 marks a return from a sub-screen and reopens the menu like state 1.
            case 16: // '\020'
                menuState = 2;
                break;

            // Hidden: particles drain by one per frame. When no exit dialog is open, action 0 (the
            // continue row) sets exitRequested directly and action 1 (the new row) clears progress
            // first; any other action leaves the menu waiting for its sub-screen.
            case 8: // '\b'
                if (particleCount >= 0) {
                    particleCount--;
                }
                if (exitState != 8) {
                    return;
                }
                switch (menuCursor + (hasSaveData ? 0 : 1)) {
                    case 0: // '\0'
                        break;

                    case 1: // '\001'
                        GameLevel.clearProgress();
                        break;

                    default:
                        return;
                }
                exitRequested = true;
                return;

            // Closing: one more frame is drawn, then the menu is hidden.
            case 4: // '\004'
                if (particleCount >= 0) {
                    particleCount--;
                }
                menuState = 8;
                break;
        }
        g.setColor(0xffed7b);
        // A bar 130 wide and 15 high behind the selected row. Rows are 17 apart with row 0 on top;
        // seven rows with cursor 0 give y = 236 - 6 * 17 = 134.
        g.fillRect(55, 236 - (menuTexts.length - 1 - menuCursor) * 17, 130, 15);
        int k = menuTexts.length;
        while (--k >= 0) {
            // Anchor 17 is HCENTER|TOP; icon k sits 17k above the bottom row at 237, so the last
            // drawn index is the top row.
            g.drawImage(menuIcons[k], 120, 237 - k * 17, 17);
        }
        // Anchor 36 is LEFT|BOTTOM, which puts the OK image in the bottom-left corner.
        g.drawImage(GameCanvas.okImage, 1, 319, 36);
    }

    /**
     * Shows infoLines in the platform font: visibleLines rows starting at textScroll, placed font
     * height + 2 apart from y 146, plus scroll arrows and the back icon.
     */
    private static void drawAboutScreen(Graphics g) {
        switch (aboutState) {
            case 1: // '\001'
                aboutState = 2;
                break;

            case 4: // '\004'
                aboutState = 8;
                break;

            case 8: // '\b'
                return;
        }
        g.setColor(0);
        // Draws nothing if textScroll exceeds length - visibleLines; with 15 lines and 10 visible,
        // textScroll runs 0..5.
        for (int i = 0; i < visibleLines && textScroll < infoLines.length - visibleLines + 1; i++) {
            g.drawString(infoLines[i + textScroll], 120, 146 + i * (BitmapFont.defaultFont.getHeight() + 2), 17);
        }

        // Shows the down arrow while rows remain below and the up arrow once scrolled. Both images
        // are created from resources on each call, and a load failure only prints its stack trace.
        if (textScroll < infoLines.length - visibleLines) {
            try {
                Image arrow = Image.createImage("/image/arrow1.png");
                g.drawImage(arrow, 120, 319, 33);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (textScroll > 0) {
            try {
                Image arrow2 = Image.createImage("/image/arrow2.png");
                g.drawImage(arrow2, 120, 307, 33);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g.drawImage(backIcon, 239, 319, 40);
    }


    private static void drawMusicScreen(Graphics g) {
        switch (musicState) {
            case 1: // '\001'
                musicState = 2;
                panelOpen = true;
                // When the screen opens, the bar is placed on row 2, the first selectable row,
                // with height 0 so that it grows in.
                panelTargetY = panelY = musicY[2][0] - 1 + (panelMax >> 1);
                panelTargetWidth = panelWidth = lineHeight + BitmapFont.getTextWidth(musicTexts[2], 1);
                panelHeight = 0;
                musicCursor = 0;
                break;

            case 4: // '\004'
                musicState = 8;
                break;

            case 8: // '\b'
                return;
        }
        int pos;
        // Uses confirmTexts[1] while soundFlags is 0 and [0] otherwise.
        byte stateText[] = confirmTexts[SoundManager.soundFlags == 0 ? 1 : 0];
        byte line[] = musicTexts[2];
        pos = line.length;
        // 清除行尾旧的开关文字，再写入当前状态
        do {
            if (line[--pos] != 0) {
                line[pos] = 0;
                continue;
            }
            pos = line.length;
            int src = stateText.length;
            while (--src >= 0) {
                line[--pos] = stateText[src];
            }
            break;
        } while (true);

        // 绘制
        short charX = (short) ((240 + BitmapFont.getTextWidth(line, 1)) >> 1);
        short lineX[] = musicX[2];
        for (pos = line.length - 1; pos >= 0; pos--) {
            lineX[pos] = charX -= BitmapFont.getGlyphWidth(line[pos], 1);
        }

        if (soundSupported) {
            // Pads the percentage with three spaces and takes its last three characters; 60 gives
            // " 60", written as glyph codes 0, 22, 16 into the three slots before the row's final
            // glyph.
            byte digits[] = (new StringBuffer()).append("   ").append(SoundManager.getVolumePercent()).toString().getBytes();
            byte line2[] = musicTexts[3];
            pos = line2.length - 1;
            int src = digits.length;
            for (int remaining = 3; --remaining >= 0; ) {
                line2[--pos] = (byte) (digits[--src] - 32);
            }

            charX = (short) ((240 + BitmapFont.getTextWidth(line2, 1)) >> 1);
            short line2X[] = musicX[3];
            for (pos = line2.length - 1; pos >= 0; pos--) {
                line2X[pos] = charX -= BitmapFont.getGlyphWidth(line2[pos], 1);
            }

        }
        // Icons are drawn at fixed y positions, independent of the glyph layout.
        g.drawImage(optionIcon, 120, 164, 17);
        // soundFlags 3 shows the off icon and 0 the on icon, the two values handleMusicInput
        // toggles between.
        if (SoundManager.soundFlags == 3) {
            g.drawImage(soundOffIcon, 120, 194, 17);
        } else if (SoundManager.soundFlags == 0) {
            g.drawImage(soundOnIcon, 120, 194, 17);
        }
        g.drawImage(volumeIcon, 120, 210, 17);
        g.drawImage(backIcon, 239, 319, 40);
        g.drawImage(GameCanvas.okImage, 1, 319, 36);
    }

    // 绘制退出界面
    private static void drawExitScreen(Graphics g) {
        // Opens the bar on the first option (line length - 2) with exitSelect 0, then draws the
        // prompt and the yes/no images at fixed positions.
        switch (exitState) {
            case 1: // '\001'
                exitState = 2;
                panelOpen = true;
                int option;
                panelTargetY = panelY = exitY[option = exitTexts.length - 2][0] - 1 + (panelMax >> 1);
                panelTargetWidth = panelWidth = lineHeight + BitmapFont.getTextWidth(exitTexts[option], 1);
                panelHeight = 0;
                exitSelect = 0;
                break;

            case 4: // '\004'
                exitState = 8;
                break;

            case 8: // '\b'
                return;
        }
        g.setColor(0);
        g.drawImage(exitIcon, 120, 175, 17);
        g.drawImage(GameCanvas.yesImage, 120, 224, 17);
        g.drawImage(GameCanvas.noImage, 120, 240, 17);
        g.drawImage(backIcon, 239, 319, 40);
        g.drawImage(GameCanvas.okImage, 1, 319, 36);
    }

    // 绘制更多选项界面
    private static void drawMoreScreen(Graphics g) {
        switch (moreState) {
            case 1: // '\001'
                moreState = 2;
                System.out.println("more zzzzzzzzzzzzzzzzzzzzzzzzz");
                panelOpen = true;
                int option;
                // The bar starts on the first of the last two lines, with height 0 and moreSelect
                // 0.
                panelTargetY = panelY = moreY[option = moreTexts.length - 2][0] - 1 + (panelMax >> 1);
                panelTargetWidth = panelWidth = lineHeight + BitmapFont.getTextWidth(moreTexts[option], 1);
                panelHeight = 0;
                moreSelect = 0;
                break;

            case 4: // '\004'
                moreState = 8;
                break;

            case 8: // '\b'
                return;
        }
        // This screen draws its text glyph by glyph through BitmapFont, adding the per-glyph
        // shadow offset to x; the last two lines, the options, use font 1.
        int firstOption = moreTexts.length - 2;
        int j = moreTexts.length;
        while (--j >= 0) {
            int i = (moreTexts[j]).length;
            int font = j >= firstOption ? 1 : 0;
            while (--i >= 0) {
                BitmapFont.drawGlyph(moreTexts[j][i], moreX[j][i] + moreShadow[j][i], moreY[j][i], g, font);
            }
        }

    }// 选中高亮条的展开收起动画

    /**
     * Draws the shared highlight bar, 130 wide and centered on panelY, then moves height, y and
     * width one step for the next frame.
     */
    public static void animatePanel(Graphics g) {
        if (panelOpen || panelHeight > 0) {
            g.setColor(0xffed7b);
            // The drawn height is panelHeight - 3, so nothing visible appears until the height
            // passes 3.
            g.fillRect(55, panelY - (panelHeight >> 1), 130, panelHeight - 3);
            // Closed: shrinks by 2 per frame. Open: grows by 2 per frame, capped at panelMax.
            if (!panelOpen) {
                panelHeight -= 2;
            } else if (panelHeight < panelMax) {
                if ((panelHeight += 2) > panelMax) {
                    panelHeight = panelMax;
                }
            }
            if (panelY != panelTargetY) {
                // Moves a quarter of the gap plus one pixel toward the target, so 100 toward 140
                // goes 111, 119, 125. Because >> rounds down, a gap of -1 steps by -2 and the next
                // frame steps back by +1.
                panelY += ((panelTargetY - panelY) >> 2) + (panelTargetY > panelY ? 1 : -1);
            }
            if (panelWidth != panelTargetWidth) {
                panelWidth += ((panelTargetWidth - panelWidth) >> 2) + (panelTargetWidth > panelWidth ? 1 : -1);
            }
        }
    }// 绘制帮助界面

    private static void drawHelpScreen(Graphics g) {
        switch (helpState) {
            case 1: // '\001'
                helpState = 2;
                break;

            case 4: // '\004'
                helpState = 8;
                // Closing resets the pixel scroll, so the next visit starts at the top.
                helpScrollTarget = 0;
                helpScroll = 0;
                break;

            case 8: // '\b'
                return;
        }
        if (helpScroll != helpScrollTarget) {
            // Eases by a sixth of the gap plus one pixel in the direction of the target.
            helpScroll += ((helpScrollTarget - helpScroll) / 6) + (helpScroll > helpScrollTarget ? -1 : 1);
        }

        // Finds the first wrapped line whose y, after scrolling, lies below 320 - lineHeight; if
        // there is one while the screen is active, a centered arrow is drawn at the bottom.
        int count = helpTexts.length;
        int row = -1;
        int limit = 320 - lineHeight;
        for (g.setClip(0, 0, 240, 320); ++row < count; ) {
            if (helpY[row].length >= 1 && helpY[row][0] - helpScroll > limit) {
                if (helpState == 2) {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(arrowImage, (240 - arrowImage.getWidth()) >> 1, 319 - arrowImage.getHeight(), 0);
                }
                break;
            }
        }

        g.setColor(0);
        // The visible page comes from helpStrings and is scrolled by textScroll as on the about
        // screen; 16 lines with 10 visible allow textScroll 0..6.
        for (int line = 0; line < visibleLines && textScroll < helpStrings.length - visibleLines + 1; line++) {
            g.drawString(helpStrings[line + textScroll], 120, 146 + line * (BitmapFont.defaultFont.getHeight() + 2), 17);
            System.out.println(new StringBuffer().append("startlinenum 0 ").append(textScroll).toString());
        }
        if (textScroll < helpStrings.length - visibleLines) {

            try {
                Image arrow = Image.createImage("/image/arrow1.png");
                g.drawImage(arrow, 120, 319, 33);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (textScroll > 0) {
            try {
                Image arrow2 = Image.createImage("/image/arrow2.png");
                g.drawImage(arrow2, 120, 307, 33);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g.drawImage(backIcon, 239, 319, 40);
        g.setClip(0, 0, 240, 320);
    }

    // 更新菜单光标周围的粒子动画

    private static void updateParticles() {
        // Moves particles inside the box of the highlighted row: x between the left and right
        // edges of the centered text, y between innerTop and innerBottom, a quarter of a row in
        // from the top and bottom. A 100-pixel text on row 0 with menuBaseY 120 gives x 70..170
        // and y 124..132.
        int cursor = menuCursor;
        int width = BitmapFont.getTextWidth(menuTexts[cursor], 0);
        int left = (240 - width) >> 1;
        int right = (240 + width) >> 1;
        int top;
        int bottom = (top = menuBaseY + lineHeight * cursor) + lineHeight;
        int innerTop = top + (lineHeight >> 2);
        int innerBottom = bottom - (lineHeight >> 2);
        // Releases one more particle every fourth frame, up to 24, as long as glyph 0 of menu row
        // 1 is not above the top of the screen.
        if ((++frameCounter & 3) == 0 && menuCharY[1][0] >= 0 && particleCount < 24) {
            particleCount++;
        }
        for (int j1 = particleCount; --j1 >= 0; ) {
            int dx = particleX[j1];
            int dy = particleY[j1];
            // Particles move only on even frames.
            if ((frameCounter & 1) == 0) {
                boolean v1 = particleFlagX[j1];
                boolean v2 = particleFlagY[j1];
                // Passing an edge while moving outward flips the direction and picks a new speed
                // of 1 or 2.
                if (dx < left && !v1 || dx > right && v1) {
                    v1 = particleFlagX[j1] = !v1;
                    particleDX[j1] = (byte) ((MathUtil.nextRandomArithmetic() & 1) + 1);
                }
                int d1 = lineHeight >> 2;
                // A particle 4 to 15 pixels outside the band jumps a full row toward it; y 118
                // with innerTop 124 becomes 134.
                if (innerTop - dy >= d1 && innerTop - dy < lineHeight) dy += lineHeight;
                if (dy - innerBottom >= d1 && dy - innerBottom < lineHeight) dy -= lineHeight;
                if (dy < innerTop && !v2 || dy > innerBottom && v2) {
                    v2 = particleFlagY[j1] = !v2;
                    particleDY[j1] = (byte) ((MathUtil.nextRandomArithmetic() & 1) + 1);
                }
                // A particle more than a row away closes an eighth of the gap per step, which
                // brings it back after the cursor moves to another row.
                if (innerBottom > dy && innerBottom - dy > lineHeight) dy += (innerBottom - dy) >> 3;
                if (innerTop < dy && dy - innerTop > lineHeight) dy -= (dy - innerTop) >> 3;
                particleX[j1] = (short) (dx + (v1 ? particleDX[j1] : -particleDX[j1]));
                particleY[j1] = (short) (dy + (v2 ? particleDY[j1] : -particleDY[j1]));
            }
        }
    }// 屏幕闪烁

    /**
     * Draws the single feng frame at 3,6, then advances the flicker counters.
     */
    private static void drawFlicker(Graphics g) {
        int remaining = 1;
        while (--remaining >= 0) {
            g.drawImage(fengFrames[0], 3, 6, 0);
        }
        frameTick++;
        // When flickerA runs down to 0, the direction switches to counting flickerB up and A is
        // reset to 2; when flickerB reaches 2, it switches back and B is reset to 0.
        if (flickerA == 0) {
            flickerDir = true;
            flickerA = 2;
        } else if (flickerB == 2) {
            flickerDir = false;
            flickerB = 0;
        }
        // The counters step every second frame while flickerToggle is false; while it is true, the
        // direction flips every fourth frame instead. flickerToggle itself flips every 16 frames.
        if (frameTick % 2 == 0 && !flickerToggle) {
            if (flickerDir) {
                flickerB++;
            } else {
                flickerA--;
            }
        }
        if (frameTick % 4 == 0 && flickerToggle) {
            flickerDir = !flickerDir;
        }
        if (frameTick % 16 == 0) {
            flickerToggle = !flickerToggle;
        }
    }// 绘制背景

    /**
     * A background shorter than the 320-pixel screen gets a solid fill underneath it, so the area
     * below is still painted.
     */
    private static void drawBackground(Graphics g) {
        if (backgroundImage.getHeight() < 320) {
            g.setColor(0xfeaa20);
            g.fillRect(0, 0, 240, 320);
        }
        g.drawImage(backgroundImage, 0, 0, 0);
    }

    // 每帧更新逻辑
    public static void update() {
        // Runs every input handler on every frame, but each acts only while its screen is in state
        // 2. Once drawMenuItems has set exitRequested, this frees the menu data, switches the
        // canvas to running mode and sets its state to 8.
        handleMenuInput();
        handleAboutInput();
        handleHelpInput();
        handleHighInput();
        handleMusicInput();
        handleExitInput();
        handleMoreInput();
        if (MainMenu.exitRequested) {
            compress();
            GameCanvas.setModeRunning();
            GameCanvas.state = 8;
        }
    }// 处理退出界面输入

    /**
     * Confirm is keyState 256 or held key -6, and back is held key -7. Setting keyState to
     * 0x1000000 sends the second option through the same close path as back.
     */
    private static void handleExitInput() {
        if (exitState == 2) {
            if (GameCanvas.keyState == 256 || GameCanvas.heldKey == -6) {
                GameCanvas.resetKeys();
                switch (exitSelect) {
                    case 0: // '\0'
                        compress();
                        // Option 0 frees the menu data and sets canvas state -1.
                        GameCanvas.state = -1;
                        return;

                    case 1: // '\001'
                        GameCanvas.keyState = 0x1000000;
                        break;

                }
            }
            if (GameCanvas.heldKey == -7) {
                GameCanvas.keyState = 0x1000000;
            }
            if (GameCanvas.keyState == 0x1000000) {
                GameCanvas.resetKeys();
                // exitState 4 lets the next paint hide the dialog, menuState 16 brings the menu
                // back, and clearing panelOpen shrinks the bar.
                exitState = 4;
                menuState = 16;
                panelOpen = false;
            }
            // Bits 2 and 0x40 both toggle between the two options; & 1 keeps exitSelect at 0 or 1.
            if ((GameCanvas.keyState & 2) != 0 || (GameCanvas.keyState & 0x40) != 0) {
                GameCanvas.resetKeys();
                exitSelect++;
                exitSelect &= 1;
                int line = exitTexts.length - 2 + exitSelect;
                panelTargetY = exitY[line][0] - 1 + (panelMax >> 1);
                System.out.println(new StringBuffer().append("subToY ").append(panelTargetY).toString());
                // Here the width target is a fixed 67 rather than a measured text width.
                panelTargetWidth = 67;
            }
        }
    }// 处理“更多”界面输入

    private static void handleMoreInput() {
        if (moreState == 2) {
            // Only keyState 256 confirms on this screen.
            if (GameCanvas.keyState == 256) {
                GameCanvas.resetKeys();
                switch (moreSelect) {
                    case 0: // '\0'
                        UrlLauncher.openEcapUrl();
                        GameCanvas.keyState = 0x1000000;
                        break;

                    case 1: // '\001'
                        GameCanvas.keyState = 0x1000000;
                        break;

                }
            }
            if (GameCanvas.keyState == 0x1000000) {
                GameCanvas.resetKeys();
                moreState = 4;
                menuState = 16;
                panelOpen = false;
            }
            if ((GameCanvas.keyState & 2) != 0 || (GameCanvas.keyState & 0x40) != 0) {
                GameCanvas.resetKeys();
                moreSelect++;
                moreSelect &= 1;
                int line = moreTexts.length - 2 + moreSelect;
                panelTargetY = moreY[line][0] - 1 + (panelMax >> 1);
                // The bar width follows the selected line: its text width plus one row height.
                panelTargetWidth = BitmapFont.getTextWidth(moreTexts[line], 1) + lineHeight;
            }
        }
    }

    // 处理音乐界面输入
    private static void handleMusicInput() {
        // Bit 4 lowers and bit 0x20 raises the volume by 20, clamped to 0..100, but only on the
        // volume row when volume control exists; 90 plus 20 is stored as 100.
        if (musicState == 2) {
            if ((GameCanvas.keyState & 4) != 0) {
                GameCanvas.resetKeys();
                switch (musicCursor) {
                    case 1: // '\001'
                        if (soundSupported) {
                            int volume = SoundManager.getVolumePercent();
                            volume -= 20;
                            if (volume < 0) {
                                volume = 0;
                            }
                            SoundManager.setVolumePercent(volume);
                            playMenuMusic();
                        }
                        break;

                    default:
                        break;

                }
            }
            if ((GameCanvas.keyState & 0x20) != 0) {
                GameCanvas.resetKeys();
                switch (musicCursor) {
                    case 1: // '\001'
                        if (soundSupported) {
                            int volume = SoundManager.getVolumePercent();
                            volume += 20;
                            if (volume > 100) {
                                volume = 100;
                            }
                            SoundManager.setVolumePercent(volume);
                            playMenuMusic();
                        }
                        break;

                    default:
                        break;

                }
            }
            if (GameCanvas.keyState == 256 || GameCanvas.heldKey == -6) {
                GameCanvas.resetKeys();
                switch (musicCursor) {
                    case 0: // '\0'
                        // Toggles soundFlags between 0 and 3, then stops and restarts the menu
                        // music.
                        SoundManager.soundFlags = SoundManager.soundFlags != 0 ? 0 : 3;
                        SoundManager.stopMusic();
                        playMenuMusic();
                        break;

                    default:
                        break;

                }
            }
            // Back saves the volume and the sound flag as one-byte entries and commits them with
            // saveToStore.
            if (GameCanvas.heldKey == -7) {
                GameCanvas.resetKeys();
                musicState = 4;
                menuState = 16;
                panelOpen = false;
                RecordStorage.putEntry("volume", new byte[]{
                        (byte) SoundManager.getVolumePercent()
                });
                RecordStorage.putEntry("sound", new byte[]{
                        (byte) SoundManager.soundFlags
                });
                RecordStorage.saveToStore();
                return;
            }
            if ((GameCanvas.keyState & 2) != 0) {
                GameCanvas.resetKeys();
                // Rows from 2 on are selectable, so moving up wraps to musicTexts.length - 4; with
                // five rows the cursor runs 0..1, and with four it stays 0.
                if (--musicCursor < 0) {
                    musicCursor = musicTexts.length - 1 - 2 - 1;
                }
                panelTargetY = musicY[musicCursor + 2][0] - 1 + (panelMax >> 1);
                panelTargetWidth = BitmapFont.getTextWidth(musicTexts[musicCursor + 2], 1) + lineHeight;
            }
            if ((GameCanvas.keyState & 0x40) != 0) {
                GameCanvas.resetKeys();
                musicCursor++;
                // After & 0x7f, the modulo by length - 3 wraps the cursor back to 0 after the last
                // row.
                musicCursor &= 0x7f;
                musicCursor %= musicTexts.length - 2 - 1;
                panelTargetY = musicY[musicCursor + 2][0] - 1 + (panelMax >> 1);
                panelTargetWidth = BitmapFont.getTextWidth(musicTexts[musicCursor + 2], 1) + lineHeight;
            }
        }
    }// 处理帮助界面输入

    /**
     * Bits 2 or 4 scroll up one row and bits 0x20 or 0x40 scroll down, within
     * 0..helpStrings.length - visibleLines. Held key -7 closes the screen and resets textScroll.
     */
    private static void handleHelpInput() {
        if (helpState == 2) {
            if ((GameCanvas.keyState & 6) != 0) {
                GameCanvas.resetKeys();
                if (textScroll > 0) {
                    textScroll--;
                }
            }
            if ((GameCanvas.keyState & 0x60) != 0) {
                GameCanvas.resetKeys();
                if (textScroll < helpStrings.length - visibleLines) {
                    textScroll++;
                }
            }
            if (GameCanvas.heldKey == -7) {
                GameCanvas.resetKeys();
                helpState = 4;
                menuState = 16;
                textScroll = 0;
            }
        }
    }

    // 处理关于界面输入（类似帮助）
    private static void handleAboutInput() {
        if (aboutState == 2) {
            if ((GameCanvas.keyState & 6) != 0) {
                GameCanvas.resetKeys();
                if (textScroll > 0) {
                    textScroll--;
                }
            }
            if ((GameCanvas.keyState & 0x60) != 0) {
                GameCanvas.resetKeys();
                // The scroll limit here comes from infoLines.
                if (textScroll < infoLines.length - visibleLines) {
                    textScroll++;
                }
            }
            if (GameCanvas.heldKey == -7) {
                GameCanvas.resetKeys();
                aboutState = 4;
                menuState = 16;
                textScroll = 0;
            }
        }
    }// 处理主菜单输入（包括退出按钮）

    /**
     * Bits 2 or 4 move the cursor up, wrapping to the last row; bits 0x20 or 0x40 move it down,
     * modulo the row count.
     */
    private static void handleMenuInput() {
        if (menuState == 2) {
            if ((GameCanvas.keyState & 6) != 0) {
                GameCanvas.resetKeys();
                if (--menuCursor < 0) {
                    menuCursor = menuTexts.length - 1;
                    System.out.println(new StringBuffer().append("cursor UP ").append(menuCursor).toString());
                }
            }
            if ((GameCanvas.keyState & 0x60) != 0) {
                GameCanvas.resetKeys();
                menuCursor++;
                menuCursor %= menuTexts.length;
                System.out.println(new StringBuffer().append("cursor DOWN ").append(menuCursor).toString());
            }
            if (GameCanvas.keyState == 256 || GameCanvas.heldKey == -6) {
                GameCanvas.resetKeys();
                menuState = 4;
                // 根据光标位置响应不同操作
                switch (menuCursor + (hasSaveData ? 0 : 1)) {
                    case 2: // '\002'
                        highState = 1;
                        loadHighScores();
                        highEntryDone = false;
                        highScoreState = 1;
                        return;

                    case 3: // '\003'
                        musicState = 1;
                        return;

                    case 4: // '\004'
                        helpState = 1;
                        return;

                    case 5: // '\005'
                        aboutState = 1;
                        return;

                    case 6: // '\006'
                        if (UrlLauncher.hasEcapUrl()) {
                            moreState = 1;
                            return;
                        }
                        break;

                    case 7: // '\007'
                        break;

                    default:
                        return;
                }
                // Exit was chosen: opens the exit dialog, and its open state stops drawMenuItems
                // from starting a game.
                GameCanvas.resetKeys();
                menuState = 4;
                exitState = 1;
            }
        }
    }

    // 处理高分榜输入
    private static void handleHighInput() {
        // Back (held key -7) goes through keyState 0x2000000 and closes both high-score layers and
        // the bar.
        if (highState == 2) {
            if (GameCanvas.heldKey == -7) {
                GameCanvas.keyState = 0x2000000;
            }
            if (GameCanvas.keyState == 0x2000000) {
                GameCanvas.resetKeys();
                highState = 4;
                menuState = 16;
                highScoreState = 4;
                panelOpen = false;
            }
        }
    }// 绘制“高分介绍页”

    /**
     * Frame layer of the high-score page: it performs its own state steps and draws only the back
     * icon.
     */
    private static void drawHighIntro(Graphics g) {
        switch (highState) {
            case 1: // '\001'
                highState = 2;
                break;

            case 4: // '\004'
                highState = 8;
                break;

            case 8: // '\b'
                return;
        }
        g.setColor(0);
        g.drawImage(backIcon, 239, 319, 40);
    }// 绘制高分榜界面

    private static void drawHighScores(Graphics g) {
        switch (highScoreState) {
            case 1: // '\001'
                highScoreState = 2;
                break;

            case 4: // '\004'
                highScoreState = 8;
                // Closing resets the shared helpScroll.
                helpScrollTarget = 0;
                helpScroll = 0;
                break;

            case 8: // '\b'
                return;
        }
        // 绘制高分榜标题和返回图标
        g.setColor(0);
        g.drawImage(hiscoreIcon, 120, 136, 17);
        g.drawImage(backIcon, 239, 319, 40);
        // Rows below 320 minus (font 1 line height + 2) are not drawn; the first such row shows
        // the arrow instead.
        int bottomY = BitmapFont.getLineHeight(1) + 2;
        int scoreX = 240 - highBaseX;
        int limit = 320 - bottomY;
        // The list is drawn only when rank 0 has glyph codes; otherwise the no-score image is
        // shown.
        if (highNameCodes[0] != null) {
            if (helpScroll != helpScrollTarget) {
                helpScroll += ((helpScrollTarget - helpScroll) / 6) + (helpScroll > helpScrollTarget ? -1 : 1);
            }
            // Rows start at y 174 and step by platform font height + 2, stopping at the first rank
            // with no name.
            int rowY = 174 - helpScroll;
            int count = highNames.length;
            int i = -1;
            byte name[];
            while (++i < count && (name = highNames[i]) != null) {
                if (rowY > limit) {
                    if (highScoreState == 2) {
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(arrowImage, (240 - arrowImage.getWidth()) >> 1, 319 - arrowImage.getHeight(), 0);
                    }
                    break;
                }
                // Only rows inside baseY..300 are drawn; names use their raw bytes and scores are
                // placed at x = 240 - highBaseX.
                if (rowY >= baseY && rowY <= 300) {
                    BitmapFont.drawUtf8Text(name, rowY, g, 1);
                    BitmapFont.drawGlyphsLeft(highScoreDigits[i], scoreX, rowY, g, 1);
                }
                rowY += BitmapFont.defaultFont.getHeight() + 2;
            }
        } else {
            g.drawImage(noScoreIcon, 120, 160, 17);
        }

        g.setClip(0, 0, 240, 320);
    }// 加载高分记录

    /**
     * Reads ten ranks from the RecordStorage keys name0..name9 and score0..score9, builds glyph
     * codes for names and digits, and measures the widest row so the list can be centered. A rank
     * without a stored score keeps highScores at 0 and gets no glyph arrays.
     */
    private static void loadHighScores() {
        highNames = new byte[10][];
        highNameCodes = new byte[10][];
        highScoreDigits = new byte[10][];
        highScores = new int[10];
        // Padding is three widths of glyph 0 in font 1, and each row's width adds it three times.
        int padding = BitmapFont.getGlyphWidth((byte) 0, 1) * 3;
        int maxWidth = 0;
        byte bytebuf[];
        for (int rank = 10; --rank >= 0; ) {
            //相应排名的名字
            highNames[rank] = (RecordStorage.getEntry(new StringBuffer().append("name").append(rank).toString()));
            if ((bytebuf = RecordStorage.getEntry(new StringBuffer().append("score").append(rank).toString())) != null && highNames[rank] != null) {
                //由4字节转换成int的高分
                int score = (bytebuf[3] & 0xff) | ((bytebuf[2] & 0xff) << 8) | ((bytebuf[1] & 0xff) << 16) | ((bytebuf[0] & 0xff) << 24);
                highScores[rank] = score;
                int len = (bytebuf = String.valueOf(score).getBytes()).length;
                while (--len >= 0) {
                    // Turns ASCII digits into glyph codes by subtracting 32, so '3' (51) becomes
                    // 19.
                    bytebuf[len] -= 32;
                }

                highScoreDigits[rank] = (bytebuf);
                System.out.println(new StringBuffer().append("highScore[").append(rank).append("] == ").append(highScoreDigits[rank]).toString());
                len = (highNames[rank]).length;
                highNameCodes[rank] = new byte[len];
                while (--len >= 0) {
                    int code;
                    // Codes above 90 drop by 32, so 'b' (98) becomes 'B' (66). Anything still
                    // outside 32..90 becomes a space, and subtracting 32 then gives 34 for 'b'.
                    if ((code = highNames[rank][len]) > 90) {
                        code -= 32;
                    }
                    if (code < 32 || code > 90) {
                        code = 32;
                    }
                    highNameCodes[rank][len] = (byte) (code - 32);
                }

                int width = BitmapFont.getTextWidth(highNameCodes[rank], 1) + BitmapFont.getTextWidth(bytebuf, 1) + padding * 3;
                if (maxWidth < width) {
                    maxWidth = width;
                }
            }
        }

        // With no entries, maxWidth stays 0 and highBaseX is 120.
        highBaseX = (240 - maxWidth) >> 1;
    }

    // 插入新高分并保存
    public static void insertHighScore(byte name[], int score) {
        // Reloads the table, inserts the entry at the first rank whose score is at most the new
        // one, and writes all ten ranks back. A tie puts the new entry first: with 500, 300, 100
        // and a new 300, it goes to rank 1 and the old 300 moves to rank 2. Empty ranks score 0,
        // so any non-negative score finds a slot, while a score below all ten stored scores is not
        // inserted.
        loadHighScores();
        //按分数排名
        int pos;
        for (pos = 0; pos < 10; pos++) {
            if (highScores[pos] <= score) {
                // Moves ranks pos..8 down by one and drops rank 9. Only names and scores move; the
                // glyph arrays are rebuilt by the next loadHighScores.
                int k = 9;
                while (--k >= pos) {
                    highNames[k + 1] = highNames[k];
                    highScores[k + 1] = highScores[k];
                }

                highNames[pos] = name;
                highScores[pos] = score;
                break;
            }
        }

        pos = 10;
        do {
            if (--pos < 0) {
                break;
            }
            RecordStorage.putEntry(new StringBuffer().append("name").append(pos).toString(), highNames[pos]);
            int value = highScores[pos];
            // Stored big-endian, the reverse of the decode in loadHighScores.
            RecordStorage.putEntry(new StringBuffer().append("score").append(pos).toString(), new byte[]{
                    (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value
            });
        } while (true);
        RecordStorage.saveToStore();
    }

    // 释放资源
    public static void compress() {
        // Drops references to the menu's texts, layouts, tables and several images so they can be
        // garbage collected; loadAssets must rebuild them before paint or update runs again. The
        // icon images, menuIcons, the logo and the particle arrays stay referenced.
        aboutTexts = null;
        aboutPhase = null;
        aboutShadow = null;
        aboutX = null;
        aboutY = null;
        randomBytes = null;
        arrowImage = null;
        exitTexts = null;
        exitPhase = null;
        exitShadow = null;
        exitX = null;
        exitY = null;
        moreTexts = null;
        morePhase = null;
        moreShadow = null;
        moreX = null;
        moreY = null;
        helpTexts = null;
        helpPhase = null;
        helpShadow = null;
        helpX = null;
        helpY = null;
        highNames = null;
        highNameCodes = null;
        highScoreDigits = null;
        highScores = null;
        highTexts = null;
        highPhase = null;
        highShadow = null;
        highX = null;
        highY = null;
        backgroundImage = null;
        fengFrames = null;
        menuTexts = null;
        menuCharPhase = null;
        menuCharShadow = null;
        menuCharX = null;
        menuCharY = null;
        highScoreTexts = null;
        highScorePhase = null;
        highScoreShadow = null;
        highScoreX = null;
        highScoreY = null;
        sinBytes = null;
        sinTable = null;
        musicTexts = null;
        musicPhase = null;
        musicShadow = null;
        musicX = null;
        musicY = null;
        confirmTexts = null;
    }
}
