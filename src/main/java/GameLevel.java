/*
 * Runs one level of a grid puzzle: loadLevel reads a level file into parallel arrays for
 * characters, blocks, lifts, bombs, crushers, teleporters, one-way gates, holes and magnet
 * switches, and paints the static scene into levelBuffer. Positions are world pixels on 16-pixel
 * cells, and every draw method scales them by 5/4, subtracts scrollX and adds offsetY to fit the
 * 240 by 320 screen. update advances the demo script, input and each mechanism in a fixed order,
 * then may block in the level-complete or pause loop, both of which call draw. Same-kind
 * characters that end up side by side vanish, and the level ends when none is left. init must run
 * before update and draw, and several draw methods also advance animation timers, so draw belongs
 * once per frame. Progress lives in record store entries named level, score and retry.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
    /**
     * Graphics handed to init; runGameOver paints straight onto it instead of going through draw.
     */
    public static Graphics screen;
    public static boolean soundOn = false;
    public static Image pmenuImage;
    public static Image backGameImage;
    public static Image restartImage;
    public static Image skipImage;
    public static Image mainMenuImage;
    public static Image deImage;
    public static Image kouImage;
    public static Image zongImage;
    /**
     * Counts draw calls; cloud drift, teleporter sparkle timing and the bobbing of the cursor
     * arrows are keyed off it.
     */
    public static int frameCount;
    public static int skyCount;
    public static Image[] skyImages;
    /**
     * Tallest cloud image plus one pixel, found in init; placeClouds never makes a cloud band
     * thinner than this.
     */
    public static int skyHeightMax;
    /**
     * Height of the vertical band each cloud layer is scattered in, set by placeClouds.
     */
    public static int skyStep;
    /**
     * Per-layer cloud x positions in screen pixels; drawSky shifts them left and wraps them back
     * to 240.
     */
    public static int[][] skyXs;
    public static int[][] skyYs;
    /**
     * Screen y of the highest level object seen at the last cloud placement; loadLevel re-scatters
     * the clouds only when this changes.
     */
    public static int skyScrollStart;
    public static Image[] cursorImages;
    public static Image[] cursorSetImages;
    public static Image[] cursorWayImages;
    /**
     * Cursor position in unscaled world pixels; drawCursor eases it toward targetCamX and
     * targetCamY and multiplies it by 5/4 for the screen.
     */
    public static int camX;
    public static int camY;
    public static int targetCamX;
    public static int targetCamY;
    /**
     * Cursor animation counter; its value shifted right by one is the frame shown, so each frame
     * lasts two draws.
     */
    public static int moveFrame;
    public static int cursorFrameCount;
    public static int cursorSetCount;
    /**
     * Index of the entity under control, or -1; a match, a bomb blast or a magnet pull on it
     * resets it to -1.
     */
    public static int selectedIndex;
    /**
     * True while the cursor is still easing toward its target; player moves and the demo script
     * wait until it clears.
     */
    public static boolean cameraMoving;
    /**
     * Set while an entity is selected so that, after deselection, drawCursor plays the set
     * animation backwards once before the idle cursor loop resumes.
     */
    public static boolean cursorActive;
    public static int cursorHalfH;
    /**
     * Arrow width plus one pixel, the gap kept between the cursor image and the left arrow.
     */
    public static int cursorWayWidth;
    /**
     * Counts update calls; entity, crusher and idle animations step on its low bits, and the
     * random fun reaction fires when its low 8 bits are 0.
     */
    public static int tickCount;
    public static int menuIndex;
    /**
     * Camera key bits latched while the cursor is settled; set to 0 as soon as one direction has
     * been applied.
     */
    public static int pendingKeys;
    // key codes that finish the current level when typed in order
    public static final byte[] cheatCode = {56, 55, 50, 50, 51, 50, 52, 56};
    /**
     * How many leading entries of cheatCode have been matched so far.
     */
    public static int cheatIndex;
    /**
     * Off-screen image holding the tiled background and every static object of the level, blitted
     * each frame shifted by scrollX.
     */
    public static Image levelBuffer;
    /**
     * Horizontal scroll in scaled screen pixels, eased toward scrollTargetX by drawBackground.
     */
    public static int scrollX;
    /**
     * Screen y added to every scaled world y: 320 minus the scaled map height, so the bottom of
     * the map meets the bottom of the screen.
     */
    public static int offsetY;
    /**
     * Map size in scaled pixels once loadLevel has multiplied the file values by 5/4.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int scrollTargetX;
    /**
     * Level being played, starting at 1; it names the level files and indexes demoSteps at levelNo
     * - 1.
     */
    public static int levelNo;
    /**
     * True while a recorded demo replays instead of player input; loadLevel also reads it to
     * decide whether to skip the demo file.
     */
    public static boolean demoMode;
    public static Image[] objImages;
    /**
     * Entity centres in world pixels; blocks occupy the indices below blockCount and characters
     * the ones above.
     */
    public static int[] entX;
    public static int[] entY;
    /**
     * Destination of the current walk or teleport; walking eases toward it, and the teleport
     * animation jumps there halfway through.
     */
    public static int[] homeX;
    public static int[] homeY;
    /**
     * Entity kind: 1 to 8 are matchable characters, 9 a block, -1 a removed slot; checkMatches
     * adds 0xff0000 to mark entities about to be removed.
     */
    public static int[] entType;
    /**
     * Bit flags: 1 walking left, 2 walking right, 4 falling, 8 landing, 0x10 teleporting, 0x20
     * being pulled by updateSwitches. 0 means standing.
     */
    public static int[] entState;
    /**
     * Next bounceTable index of a fall; reset to 0 whenever a fall or a magnet pull begins.
     */
    public static byte[] entFallStep;
    /**
     * Sheet the entity currently shows, one of its charAnims or teleModAnims; switching sheets
     * restarts entFrame, and for most states entPhase as well.
     */
    public static SpriteSheet[] entAnim;
    /**
     * Free-running phase of the current animation, turned into entFrame by ping-pong arithmetic in
     * updateEntities.
     */
    public static byte[] entPhase;
    public static byte[] entFrame;
    /**
     * Reaction sheet drawn over a character: idleAnim while standing with nothing to react to,
     * null while moving.
     */
    public static SpriteSheet[] entOverlay;
    /**
     * Tick counter of the overlay animation; entOverlayFrame holds the overlay frame actually
     * drawn.
     */
    public static byte[] entOverlayTick;
    public static byte[] entOverlayFrame;
    public static int entityCount;
    /**
     * Reaction sets filled in loadCharacters; neighbours, crushers, gates and holes pick from sets
     * 1 to 4, the periodic fun reaction from set 6, and set 0 supplies idleAnim.
     */
    public static SpriteSheet[][] actionSets;
    public static SpriteSheet idleAnim;
    public static SpriteSheet funAnim;
    /**
     * Per kind, five sheets in the order stand, walk left, walk right, fall, land; kind 9 uses one
     * sheet for all five.
     */
    public static SpriteSheet[][] charAnims;
    /**
     * Solid flags of a 14-column grid of 13 rows, indexed (y >> 4) * 14 + (x >> 4); nonzero means
     * solid.
     */
    public static byte[] solidGrid;
    /**
     * Signed per-tick offsets read from a resource; a fall subtracts an entry from y, a magnet
     * pull adds one and a lift moves by minus half of one.
     */
    public static byte[] bounceTable;
    /**
     * Last valid index of bounceTable; every user clamps its step index here and keeps reusing the
     * final entry.
     */
    public static int bounceTableMax;
    /**
     * Characters removed during the current level, added to score at level end.
     */
    public static int killCount;
    public static Image lineImage;
    public static Image[][] sparkImages;
    /**
     * Per HUD piece: 0 while intact, 2 or more once cleared, its value shifted right by one giving
     * the spark frame; pieceKind -1 hides the piece.
     */
    public static byte[] pieceState;
    public static byte[] pieceKind;
    /**
     * Current x of each HUD piece, eased toward its slot by drawHud.
     */
    public static int[] pieceX;
    public static int pieceSpacing;
    public static int pieceFrames;
    /**
     * Y of the HUD strip; it starts above the screen at minus twice the line image height and
     * slides down to 2.
     */
    public static int hudY;
    public static int hudOffset;
    public static int pieceCount;
    /**
     * Per-step vertical particle offsets read from a resource; a particle's step index runs
     * through it once.
     */
    public static byte[] sinTable3;
    public static short[] particleX;
    public static short[] particleY;
    /**
     * Packed particle state: the low byte is the step index into sinTable3 and the bits from 8 up
     * the horizontal speed; 0 marks a free slot.
     */
    public static short[] particleLife;
    public static Image[] particleImages;
    /**
     * Index of the first sinTable3 entry, scanning from index 1, that is 4 or less; new particles
     * start at a random step below it.
     */
    public static int sinTableLen;
    public static int sinTable3Len;
    public static Image[][] blowImages;
    public static int lastRandom;
    /**
     * Lift centre x and top y in world pixels.
     */
    public static short[] liftX;
    public static short[] liftY;
    /**
     * Low two bits give the direction, 0 down, 1 up, 2 left, 3 right; the bits above them count
     * down the pause at each stop.
     */
    public static byte[] liftMode;
    /**
     * Animation counter, advanced by updateLifts while the lift moves and by drawLifts on every
     * draw.
     */
    public static byte[] liftFrame;
    /**
     * Ticks since the lift last left a stop; indexes bounceTable for its speed.
     */
    public static short[] liftTimer;
    public static Image[] liftFrames;
    public static int liftCount;
    public static int liftFrameCount;
    /**
     * A lift closer than this many pixels to its stop slows down linearly instead of following
     * bounceTable.
     */
    public static int liftSlowDistance = 24;
    /**
     * Pause length in ticks at each lift stop. It is shifted left by 2 into a byte, so it must
     * stay below 64.
     */
    public static int liftPause = 48;
    public static short[] crushX;
    public static short[] crushY;
    /**
     * Crusher stage 0 to 3 indexing crushAnims, or -1 once destroyed; stages 0 and 1 block
     * movement in isBlocked.
     */
    public static byte[] crushState;
    /**
     * Frame within the current stage; nonzero means the stage animation is running.
     */
    public static byte[] crushFrame;
    /**
     * Set by a nearby explosion; once set, every remaining stage plays without needing an entity
     * above.
     */
    public static boolean[] crushHit;
    public static SpriteSheet[] crushAnims;
    public static int crushCount;
    /**
     * Bomb centre in world pixels; bombX -1 marks a bomb that has exploded.
     */
    public static short[] bombX;
    public static short[] bombY;
    /**
     * Countdown set to 8 when the bomb is lit; the bomb explodes on the tick it would step down
     * from 1.
     */
    public static byte[] bombFuse;
    /**
     * 0 while the bomb rests, otherwise the next bounceTable index of its fall.
     */
    public static short[] bombFallStep;
    public static Image bombImage;
    public static int bombHalfW;
    public static int bombHalfH;
    public static int bombCount;
    public static short[] teleX;
    public static short[] teleY;
    /**
     * Teleporters sharing a kind are partners; checkTeleport sends an entity to the other one.
     */
    public static byte[] teleKind;
    /**
     * Sparkle countdown per teleporter, 0 while idle.
     */
    public static byte[] teleTimer;
    public static Image teleImage;
    /**
     * Draw offsets of the teleporter base image, taken from frame 0 of its sheet.
     */
    public static int teleOffX;
    public static int teleOffY;
    public static SpriteSheet teleAnim;
    public static int teleCount;
    /**
     * Highest frame index of teleAnim; a sparkle starts counting down from it.
     */
    public static int teleFrames;
    public static SpriteSheet[] teleModAnims;
    public static short[] trapX;
    public static short[] trapY;
    /**
     * One-way gate direction: a kind 1 gate stops leftward moves out of its cell, a kind 0 gate
     * rightward ones.
     */
    public static byte[] trapKind;
    public static Image[] onewayImages;
    public static int onewayHalfW;
    public static int onewayH;
    public static int trapCount;
    public static Image levelImage;
    public static Image demoImage;
    public static Image demo1Image;
    /**
     * Centre of the cell above each hole, where an entity standing on the hole sits; such an
     * entity cannot walk sideways.
     */
    public static short[] holeX;
    public static short[] holeY;
    public static Image trapImage;
    public static int holeCount;
    /**
     * Centre of each magnet's own cell.
     */
    public static short[] magnetX;
    public static short[] magnetY;
    /**
     * Centre of the cell above each switch, where an entity must stand to press it.
     */
    public static short[] switchX;
    public static short[] switchY;
    /**
     * Low seven bits of the file kind; a pressed switch drives every magnet with the same kind.
     */
    public static byte[] magnetKind;
    public static byte[] switchKind;
    /**
     * Ticks the switch has been pressed, used as the bounceTable index of the pull; back to 0 on
     * release.
     */
    public static byte[] switchTimer;
    public static Image magnetImage;
    public static Image magnetSwitchImage;
    public static int switchCount;
    /**
     * Offset of the next command pair in the current demoSteps entry.
     */
    public static int demoStep;
    /**
     * Ticks left before the next demo command is read.
     */
    public static int demoWait;
    /**
     * Queued demo moves, issued one at a time whenever the selected entity stands still.
     */
    public static int demoLeftMoves;
    public static int demoRightMoves;
    /**
     * Y just below the demo header image, where the explanatory image and prompt are placed.
     */
    public static int demoTextY;
    public static byte[][] demoData;
    public static byte[][] demoScript;
    // per level demo scripts as pairs of (command, argument)
    public static final byte[][] demoSteps = new byte[][]{
            new byte[]{0, 32, 1, 3, 2, 2, 0, 32, 1, 0, 2, 1, 0, 64},
            new byte[0],
            new byte[]{0, 32, 1, 1, 2, 1, 0, 32, 1, 0, 3, 1, 0, 16, 1, 2, 2, 4, 0, 64},
            new byte[0],
            new byte[]{0, 32, 1, 1, 3, 2, 0, 48, 3, 2, 0, 64},
            new byte[0],
            new byte[]{0, 32, 1, 0, 3, 1, 0, 32, 1, 0, 3, 4, 0, 48, 1, 1, 2, 1, 0, 12, 2, 2, 0, 64},
            new byte[0],
            new byte[]{1, 1, 0, 32, 2, 1, 0, 48, 1, 0, 3, 3, 0, 64},
            new byte[0],
            new byte[0],
            new byte[]{0, 32, 1, 0, 3, 1, 0, 32, 1, 0, 3, 3, 0, 64},
            new byte[1]};
    /**
     * Set by clearing the board, by a skip or by the key sequence; update then runs
     * runLevelComplete.
     */
    public static boolean levelDone;
    /**
     * Playable loads of the current level; each load adds one, so the level-end penalty is
     * retryCount minus 1.
     */
    public static int retryCount;
    public static int scrollFrame;
    /**
     * Running total carried across levels and saved with progress; clamped to 0 after each level.
     */
    public static int score;
    /**
     * Height of the clip that reveals the level-complete panel, growing 11 pixels per pass.
     */
    public static int clipH;
    /**
     * Level-end choice: 0 continue, 1 save score.
     */
    public static int menuSel;
    /**
     * Highlight bar x, eased toward barTarget; the bar is right-aligned for choice 0 and
     * left-aligned for choice 1.
     */
    public static int barX;
    public static int barTarget;
    public static int barW;
    public static byte[][] bscoreData;
    public static byte[][] rscoreData;
    public static byte[][] tscoreData;
    public static byte[][] mscoreData;
    public static short[] boomX;
    public static short[] boomY;
    /**
     * Per-slot countdown of twice the boom frame count; addBoom and drawBooms use only the first 8
     * slots.
     */
    public static byte[] boomTimer;
    public static SpriteSheet boomAnim;
    public static byte boomFrameCount;
    /**
     * One past the highest busy boom slot, so drawBooms scans no further.
     */
    public static int boomCount;

    /**
     * Must run before update or draw. Loads saved progress and the menu images, paints the loading
     * text on the given Graphics, builds the title, loads every sprite and then the current level.
     * The order matters: loadCharacters, lineImage and the gate, trap and magnet images are all
     * used inside loadLevel, which paints into levelBuffer, builds the HUD pieces and runs one
     * entity pass.
     */
    public static void init(Graphics graphics) throws Exception {
        screen = graphics;
        loadProgress();
        pmenuImage = Image.createImage("/image/pmenu.png");
        backGameImage = Image.createImage("/image/backgame.png");
        restartImage = Image.createImage("/image/restart.png");
        skipImage = Image.createImage("/image/skip.png");
        mainMenuImage = Image.createImage("/image/mainmenu.png");
        levelImage = Image.createImage("/image/level.png");
        demoImage = Image.createImage("/image/demo.png");
        demo1Image = Image.createImage("/image/demo1.png");
        deImage = Image.createImage("/image/de.png");
        kouImage = Image.createImage("/image/kou.png");
        zongImage = Image.createImage("/image/zong.png");
        GameCanvas.paused = false;
        demoMode = false;
        byte[] labelText = BitmapFont.lookupText("level")[0];
        byte[] numberBytes = new StringBuffer(" ").append(levelNo).toString().getBytes();
        int numberLength = numberBytes.length;
        int labelLength = labelText.length;
        byte[] label = new byte[labelLength + numberLength];
        graphics.setColor(255, 255, 255);
        graphics.drawString("\u4e3a\u4e86\u7528\u6237\u80fd\u66f4\u6d41\u7545", 120, 116, 17);
        graphics.drawString("\u4f53\u9a8c\u6e38\u620f\uff0c\u6b63\u5728\u4e00", 120, 138, 17);
        graphics.drawString("\u6b21\u6027\u8bfb\u53d6\u56fe\u7247\u5185\u5bb9\uff0c", 120, 160, 17);
        graphics.drawString("\u7b49\u5f85\u65f6\u95f4\u7a0d\u957f\uff0c", 120, 182, 17);
        graphics.drawString("\u8bf7\u7b49\u5019...", 120, 204, 17);
        graphics.drawImage(levelImage, 95, 48, 20);
        // Writes the bytes of " " plus levelNo into the tail of label, each lowered by 32; for
        // level 3 the bytes 32 and 51 become 0 and 19.
        int position = labelLength + numberLength;
        while (--numberLength >= 0) {
            position--;
            label[position] = (byte) (numberBytes[numberLength] - 32);
        }
        GameMidlet.titleCover = label;
        loadCharacters();
        skyImages = SpriteSheet.loadSprite("sky").getFrames();
        skyCount = skyImages.length;
        skyXs = new int[skyCount][];
        skyYs = new int[skyCount][];
        skyHeightMax = 0;
        // Set before loadLevel, which re-scatters the clouds whenever the highest object's screen
        // y differs from this value.
        skyScrollStart = -320;
        int layer = skyCount;
        // Finds the tallest cloud so that each cloud band is at least that high.
        while (--layer >= 0) {
            int height = skyImages[layer].getHeight() + 1;
            if (skyHeightMax < height) {
                skyHeightMax = height;
            }
        }
        lineImage = SpriteSheet.loadSprite("line").firstFrame();
        onewayImages = SpriteSheet.loadSprite("oneway").getFrames();
        onewayHalfW = onewayImages[0].getWidth() >> 1;
        onewayH = onewayImages[0].getHeight();
        trapImage = SpriteSheet.loadSprite("trap").firstFrame();
        magnetImage = SpriteSheet.loadSprite("magnet").firstFrame();
        magnetSwitchImage = SpriteSheet.loadSprite("magnet.switch").firstFrame();
        SoundManager.stopMusic();
        loadLevel(levelNo);
        initParticles();
        cursorImages = SpriteSheet.loadSprite("cursor").getFrames();
        cursorSetImages = SpriteSheet.loadSprite("cursor.set").getFrames();
        cursorWayImages = SpriteSheet.loadSprite("cursor.way").getFrames();
        cursorFrameCount = cursorImages.length;
        cursorSetCount = cursorSetImages.length;
        cursorHalfH = cursorWayImages[0].getHeight() >> 1;
        cursorWayWidth = cursorWayImages[0].getWidth() + 1;
        liftFrames = SpriteSheet.loadSprite("lift").getFrames();
        liftFrameCount = liftFrames.length;
        // Four crusher sheets, crush.0 to crush.3, one per crushState value.
        int crusher = 4;
        crushAnims = new SpriteSheet[4];
        while (--crusher >= 0) {
            crushAnims[crusher] = SpriteSheet.loadSprite(new StringBuffer("crush.").append(crusher).toString());
        }
        bombImage = SpriteSheet.loadSprite("bomb").firstFrame();
        bombHalfW = bombImage.getWidth() >> 1;
        bombHalfH = bombImage.getHeight() >> 1;
        initBooms();
        SpriteSheet teleport = SpriteSheet.loadSprite("teleport");
        teleOffX = teleport.offsetX[0];
        teleOffY = teleport.offsetY[0];
        teleImage = teleport.firstFrame();
        teleAnim = SpriteSheet.loadSprite("teleport.anim");
        teleFrames = teleAnim.frames.length - 1;
        killCount = 0;
    }

    /**
     * Paints one frame from back to front, so the cursor ends on top. Besides painting, drawSky
     * moves clouds, drawCursor eases the camera, drawHud slides the HUD, and the lift, boom,
     * particle and teleporter draws advance their timers, so calling draw twice in a frame runs
     * all of these twice as fast. The pause and level-complete loops call it too, which keeps
     * these animations going there.
     */
    public static void draw(Graphics graphics) {
        frameCount++;
        drawBackground(graphics);
        drawSky(graphics);
        drawTeleports(graphics);
        drawEntities(graphics);
        drawCrushers(graphics);
        drawBombs(graphics);
        drawBooms(graphics);
        drawLifts(graphics);
        drawParticles(graphics);
        drawHud(graphics);
        drawCursor(graphics);
    }

    /**
     * Scatters each sky layer's clouds above the level's highest object and returns false when a
     * cloud cannot be placed. Layers are filled from the last down; perLayer 7, 6, 5 gives 3, 3
     * and 2 clouds, and each band lies skyStep above the previous one. For example skyScrollStart
     * 100, three layers and skyHeightMax 20 give skyStep 33 and band tops 67, 34 and 1; a band
     * whose top would be negative gets no clouds.
     */
    private static boolean placeClouds() {
        skyStep = skyScrollStart / skyCount;
        if (skyStep < skyHeightMax) {
            skyStep = skyHeightMax;
        }
        int perLayer = 7;
        int top = skyScrollStart;
        int layer = skyCount;
        while (--layer >= 0) {
            int cloudCount = perLayer-- >> 1;
            if ((top -= skyStep) < 0) {
                cloudCount = 0;
            }
            skyXs[layer] = new int[cloudCount];
            skyYs[layer] = new int[cloudCount];
            int total = cloudCount;
            int gap = skyImages[layer].getWidth() + 10;
            int height = skyImages[layer].getHeight();
            while (--cloudCount >= 0) {
                // Random y inside the band, kept low enough that the cloud image ends before the
                // band does.
                skyYs[layer][cloudCount] = top + MathUtil.nextRandomArithmetic() % (skyStep - height);
                int attempts = 32;
                while (true) {
                    // A candidate closer than gap to another cloud of the layer is rejected; slots
                    // not yet placed still hold 0, so x values within gap of 0 are rejected too,
                    // and a drawn 0 counts as rejected because 0 marks failure.
                    int x = MathUtil.nextRandomArithmetic() % 240;
                    int other = total;
                    while (--other >= 0) {
                        if (other == cloudCount) {
                            continue;
                        }
                        int otherX = skyXs[layer][other];
                        if (x < otherX - gap || x > otherX + gap) {
                            continue;
                        }
                        x = 0;
                        // Each cloud tolerates 33 rejections before the whole layout fails;
                        // loadLevel then calls placeClouds again from scratch.
                        if (attempts-- < 0) {
                            return false;
                        }
                        break;
                    }
                    if (x != 0) {
                        skyXs[layer][cloudCount] = x;
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Draws the HUD line, then every cloud, moving layer n one pixel left every n + 1 draws so
     * layer 0 drifts fastest. A cloud that has fully left the screen wraps back to x 240.
     */
    private static void drawSky(Graphics graphics) {
        graphics.drawImage(lineImage, 0, hudY, 0);
        int layer = skyCount;
        while (--layer >= 0) {
            int[] xs = skyXs[layer];
            int[] ys = skyYs[layer];
            int cloud = xs.length;
            while (--cloud >= 0) {
                graphics.drawImage(skyImages[layer], xs[cloud], ys[cloud], 0);
                // The comparison uses the value before the decrement, so the cloud is drawn once
                // more fully off screen before it wraps.
                if (frameCount % (layer + 1) == 0 && xs[cloud]-- < -skyImages[layer].getWidth()) {
                    xs[cloud] = 240;
                }
            }
        }
    }

    /**
     * Eases the camera, then chooses the cursor image: the idle loop with nothing selected, the
     * set animation forwards while an entity is selected, and backwards once after deselection.
     * With a selection and a settled camera it snaps the camera onto the entity and draws an arrow
     * toward each side that has a free cell.
     */
    private static void drawCursor(Graphics graphics) {
        if (cameraMoving) {
            cameraMoving = false;
            if (camX != targetCamX) {
                cameraMoving = true;
                // Each step covers a third of the gap plus one pixel, which never overshoots and
                // lands exactly: from 40 toward 8 the camera goes 29, 21, 16, 13, 11, 9, 8.
                camX += (targetCamX - camX) / 3 + (targetCamX > camX ? 1 : -1);
            }
            if (camY != targetCamY) {
                cameraMoving = true;
                camY += (targetCamY - camY) / 3 + (targetCamY > camY ? 1 : -1);
            }
        }
        // World to screen scaling used throughout: five quarters of the world coordinate, so world
        // 104 becomes 130.
        int screenX = camX * 5 / 4;
        int screenY = camY * 5 / 4;
        int frame = moveFrame >> 1;
        Image image;
        if (selectedIndex < 0) {
            if (cursorActive && frame > 0 && frame < cursorSetCount + 1) {
                image = cursorSetImages[frame - 1];
                moveFrame--;
            } else {
                // Masking the sign bit keeps the frame index non-negative once moveFrame wraps
                // past the int range.
                image = cursorImages[(frame & 0x7fffffff) % cursorFrameCount];
                moveFrame++;
                cursorActive = false;
            }
        } else {
            cursorActive = true;
            // Plays the set frames forwards, then holds the last one for as long as the selection
            // lasts.
            image = cursorSetImages[frame < cursorSetCount ? moveFrame++ >> 1 : cursorSetCount - 1];
            if (!cameraMoving) {
                camX = targetCamX = entX[selectedIndex];
                camY = targetCamY = entY[selectedIndex];
                screenX = camX * 5 / 4;
                screenY = camY * 5 / 4;
                // Arrows appear only toward cells free of other entities and solid points; lifts,
                // gates and holes, which moveLeft and moveRight also check, are not considered
                // here.
                if (findEntityAt(camX + 16, camY, selectedIndex) < 0 && !isBlocked(camX + 16, camY)) {
                    // The two arrows shift one pixel outward in opposite phase, switching every
                    // four draws.
                    graphics.drawImage(cursorWayImages[1], screenX + (image.getWidth() >> 1) - scrollX + 1 + (~frameCount >> 2 & 1), screenY - cursorHalfH + offsetY, 0);
                }
                if (findEntityAt(camX - 16, camY, selectedIndex) < 0 && !isBlocked(camX - 16, camY)) {
                    graphics.drawImage(cursorWayImages[0], screenX - (image.getWidth() >> 1) - scrollX - cursorWayWidth - (frameCount >> 2 & 1), screenY - cursorHalfH + offsetY, 0);
                }
            }
        }
        graphics.drawImage(image, screenX - (image.getWidth() >> 1) - scrollX, screenY - (image.getHeight() >> 1) + offsetY, 0);
    }

    /**
     * Only maps wider than the screen scroll. The target keeps the cursor at screen x 120, clamped
     * between 0 and mapWidth - 240, and scrollX moves a quarter of the gap per draw; with the
     * arithmetic shift a gap of 1 to 3 pixels to the right gives 0 and leaves scrollX where it is,
     * while a small gap to the left still moves it by -1.
     */
    private static void drawBackground(Graphics graphics) {
        if (mapWidth > 240) {
            int screenX = camX * 5 / 4;
            if (screenX < 120) {
                scrollTargetX = 0;
            } else {
                scrollTargetX = screenX - 120;
                if (scrollTargetX > mapWidth - 240) {
                    scrollTargetX = mapWidth - 240;
                }
            }
            scrollX += scrollTargetX - scrollX >> 2;
        }
        graphics.drawImage(levelBuffer, -scrollX, 0, 0);
    }

    /**
     * One simulation tick. Input and the demo run before lifts, and lifts before entities, so
     * entities see moved riders and new destinations in the same tick; updateSwitches runs after
     * updateEntities. The last two calls return at once unless a level ended or the game is
     * paused, and otherwise block in their own loops until the player leaves them.
     */
    public static void update(Graphics graphics) {
        tickCount++;
        updateDemo();
        handleInput();
        updateLifts();
        updateEntities();
        updateCrushers();
        updateBombs();
        updateSwitches();
        runLevelComplete(graphics);
        runPauseMenu(graphics);
    }

    /**
     * Modal pause menu that redraws the frozen level on each pass. Items are 0 resume, 1 restart,
     * 2 skip level, 3 sound toggle, 4 main menu. Item 2 when refused, item 3 and item 4 return
     * with GameCanvas.paused still true, so the next update reopens the menu at the first item. Any
     * exception closes the menu silently.
     */
    private static void runPauseMenu(Graphics graphics) {
        if (!GameCanvas.paused) {
            return;
        }
        try {
            int lineH = GameCanvas.font.getHeight() - 2;
            byte[][] items = BitmapFont.lookupText("pause");
            byte[][] skipText = BitmapFont.wrapText(BitmapFont.lookupText("skiplevel"), 236, 1);
            byte[][] soundText = BitmapFont.lookupText("pausesound");
            byte[] levelText = BitmapFont.toGlyphIndices(new StringBuffer().append(levelNo).toString());
            byte[] scoreText = BitmapFont.toGlyphIndices(new StringBuffer().append(score).toString());
            // Centres the item list vertically; shift binds looser than minus, so five items of 20
            // pixels give (320 - 100) >> 1 = 110.
            int top = 320 - items.length * lineH >> 1;
            menuIndex = 0;
            MainMenu.panelOpen = true;
            MainMenu.panelY = MainMenu.panelTargetY = top - 1 + (lineH >> 1);
            MainMenu.panelWidth = MainMenu.panelTargetWidth = BitmapFont.getTextWidth(items[menuIndex], 0) + lineH;
            MainMenu.panelHeight = 0;
            MainMenu.panelMax = lineH;
            int textLineH = BitmapFont.getLineHeight(1) + 2;
            GameCanvas.setModePaused();
            while (true) {
                draw(graphics);
                GameCanvas.clearMode();
                GameCanvas.keyState = GameCanvas.pollKey();
                // A choice is confirmed by key state 256 or by held key -6, the same held key that
                // opens the menu in handleInput.
                if (GameCanvas.keyState == 256 || GameCanvas.heldKey == -6) {
                    System.out.println(new StringBuffer("0000 GameCanvas.heldKey ").append(GameCanvas.heldKey).toString());
                    switch (menuIndex) {
                        case 0:
                            GameCanvas.resetKeys();
                            GameCanvas.paused = false;
                            GameCanvas.setModeIdle();
                            return;
                        // Setting demoMode first makes loadLevel skip the demo file and reload the
                        // playable level, counting one more retry; from a running demo this starts
                        // the real level.
                        case 1:
                            demoMode = true;
                            loadLevel(levelNo);
                            GameCanvas.resetKeys();
                            GameCanvas.paused = false;
                            GameCanvas.setModeIdle();
                            return;
                        case 2:
                            // retryCount 51 makes the level-end penalty -(51 - 1) = -50, which
                            // matches the 50 points required here; levelDone then takes the normal
                            // level-end path.
                            if (score >= 50 && !demoMode) {
                                retryCount = 51;
                                levelDone = true;
                                GameCanvas.resetKeys();
                                GameCanvas.paused = false;
                                GameCanvas.setModeIdle();
                            }
                            return;
                        case 3:
                            if (soundOn) {
                                SoundManager.soundFlags = 0;
                                SoundManager.stopMusic();
                            } else {
                                SoundManager.soundFlags = 3;
                                SoundManager.playMidi(demoMode ? "demo" : "game", -1);
                            }
                            // The new flags are stored under sound and written to the record store
                            // at once.
                            RecordStorage.putEntry("sound", new byte[]{(byte) SoundManager.soundFlags});
                            RecordStorage.saveToStore();
                            return;
                        case 4:
                            GameCanvas.state = 6;
                            return;
                        default:
                            break;
                    }
                }
                // Key bits 2 or 4 move the highlight up and bits 0x20 or 0x40 move it down, each
                // wrapping around the item list.
                if ((GameCanvas.keyState & 6) != 0) {
                    GameCanvas.resetKeys();
                    if (--menuIndex < 0) {
                        menuIndex = items.length - 1;
                    }
                }
                if ((GameCanvas.keyState & 0x60) != 0) {
                    GameCanvas.resetKeys();
                    menuIndex = (menuIndex + 1) % items.length;
                }
                // Item 3's text follows the current sound flags, so the highlight width is
                // measured on the label of the current state.
                items[3] = soundText[SoundManager.soundFlags == 0 ? 1 : 0];
                // The highlight panel chases the row of the current item; MainMenu.animatePanel
                // eases it there on each pass.
                MainMenu.panelTargetY = top - 1 + (lineH >> 1) + lineH * menuIndex;
                MainMenu.panelTargetWidth = BitmapFont.getTextWidth(items[menuIndex], 0) + lineH;
                MainMenu.animatePanel(graphics);
                graphics.setColor(0);
                graphics.drawImage(backGameImage, 120, top + lineH * 0, 17);
                graphics.drawImage(restartImage, 120, top + lineH * 1, 17);
                graphics.drawImage(skipImage, 120, top + lineH * 2, 17);
                if (SoundManager.soundFlags == 3) {
                    graphics.drawImage(MainMenu.soundOffIcon, 120, top + lineH * 3, 17);
                } else if (SoundManager.soundFlags == 0) {
                    graphics.drawImage(MainMenu.soundOnIcon, 120, top + lineH * 3, 17);
                }
                graphics.drawImage(mainMenuImage, 120, top + lineH * 4, 17);
                graphics.drawImage(GameCanvas.okImage, 1, 319, 36);
                // The level and score bar and the skip hint are left out during a demo.
                if (!demoMode) {
                    graphics.setColor(13202433);
                    graphics.fillRect(0, hudY, 240, BitmapFont.defaultFont.getHeight() + 2);
                    graphics.setColor(0);
                    graphics.drawString("\u5173\u5361", 5, hudY - 1 + 2, 0);
                    BitmapFont.drawGlyphsLeft(levelText, 5 + BitmapFont.defaultFont.stringWidth("\u5173        \u5361"), hudY + 1 + 2, graphics, 1);
                    graphics.drawString("\u5206\u6570", 220, hudY - 1 + 2, 24);
                    BitmapFont.drawGlyphsLeft(scoreText, 238, hudY + 1 + 2, graphics, 1);
                    graphics.drawImage(GameCanvas.okImage, 1, 319, 36);
                    // The hint about the 50-point cost of skipping shows only while item 2 is
                    // highlighted.
                    if (menuIndex == 2) {
                        int line = skipText.length;
                        int bottom = 318;
                        while (--line >= 0) {
                            graphics.setColor(13202433);
                            graphics.fillRect(0, (bottom -= textLineH) - 1 - 26, 240, textLineH + 1 + 28);
                            graphics.setColor(0);
                            graphics.drawString("\u9700\u8981\u626350\u5206\u624d\u80fd\u8df3\u8fc7\u672c\u5173", 120, 281, 17);
                            graphics.drawString("\u5206\u6570\u4e0d\u8db3\u5219\u65e0\u6548", 120, 300, 17);
                        }
                    }
                }
                // Pushes the frame to the display and waits 30 ms, pacing the menu at roughly 33
                // passes a second.
                GameMidlet.gameCanvas.repaintNow();
                Thread.sleep(30L);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Advances every live entity by one tick. Matches are resolved first; then each entity runs
     * the branches for its state bits in turn: falling, landing, teleporting, standing, walking. A
     * branch may clear its bit so a later branch acts on the new state in the same tick, and at
     * the end a standing entity with nothing below it starts falling.
     */
    private static void updateEntities() {
        // Every 256 ticks one random live entity, sought with up to entityCount random tries,
        // plays a reaction from set 6 and makes its neighbours react too; if every try lands on a
        // removed slot nothing happens.
        if ((tickCount & 0xff) == 0) {
            int tries = entityCount;
            int pick = -1;
            while (--tries >= 0) {
                int candidate = MathUtil.nextRandomArithmetic() % entityCount;
                if (entType[candidate] >= 0) {
                    pick = candidate;
                    break;
                }
            }
            if (pick >= 0) {
                startReaction(pick, actionSets[6]);
                notifyNeighbours(pick);
            }
        }
        checkMatches();
        int index = entityCount;
        while (--index >= 0) {
            if (entType[index] < 0) {
                continue;
            }
            int state = entState[index];
            int x = entX[index];
            int y = entY[index];
            // falling
            if ((state & 4) != 0) {
                // While 0x20 is set, updateSwitches owns the position and this tick only clears the
                // flag. Normal falling resumes once the pull stops setting the flag again.
                if ((state & 0x20) == 0) {
                    int below;
                    // Landing on an entity stacks this one exactly one cell above it and aligns it
                    // to that entity's x.
                    if ((below = findEntityAt(x, y + 16, index)) >= 0) {
                        entY[index] = y = entY[below] - 16;
                        entX[index] = x = entX[below];
                        entState[index] = state = state & ~4 | 8;
                    } else if (isBlocked(x, y + 16)) {
                        // Hitting a solid point snaps the entity to its cell centre: y 37 becomes
                        // 32 + 8 = 40.
                        entY[index] = y = (y & ~0xf) + 8;
                        entX[index] = x = (x & ~0xf) + 8;
                        entState[index] = state = state & ~4 | 8;
                    } else {
                        // Advances one bounceTable step per tick and repeats the last entry once
                        // the table is used up.
                        byte step = entFallStep[index];
                        int tableIndex;
                        if (step > bounceTableMax) {
                            tableIndex = bounceTableMax;
                        } else {
                            tableIndex = entFallStep[index];
                            entFallStep[index] = (byte) (tableIndex + 1);
                        }
                        entY[index] = y = y - bounceTable[tableIndex];
                        int lift;
                        // Probes one pixel below the entity's bottom for a lift. A lift caught on
                        // the very first step (step 0) stops the fall without the landing
                        // animation.
                        if ((lift = findLiftAt(x, y + 8 + 1)) >= 0) {
                            entY[index] = y = liftY[lift] - 8;
                            entX[index] = x = liftX[lift];
                            entState[index] = state = state & ~4 | (step != 0 ? 8 : 0);
                        }
                    }
                } else {
                    entState[index] = state = state & ~0x20;
                }
                // Falling shows the fall sheet from frame 0, stepping every second tick and
                // holding its last frame.
                entOverlay[index] = null;
                SpriteSheet fall = charAnims[entType[index]][3];
                if (entAnim[index] != fall) {
                    entAnim[index] = fall;
                    entFrame[index] = 0;
                } else if ((tickCount & 1) == 0) {
                    int next;
                    if ((next = entFrame[index] + 1) < fall.frames.length) {
                        entFrame[index] = (byte) next;
                    }
                }
            }
            // landing
            if ((state & 8) != 0) {
                entOverlay[index] = null;
                SpriteSheet drop = charAnims[entType[index]][4];
                if (entAnim[index] != drop) {
                    entAnim[index] = drop;
                    entFrame[index] = 0;
                    entPhase[index] = 0;
                } else if ((tickCount & 1) == 0) {
                    int next;
                    if ((next = entFrame[index] + 1) < drop.frames.length) {
                        entFrame[index] = (byte) next;
                    } else {
                        // When the landing animation ends, neighbours react and a teleporter under
                        // the entity is checked.
                        entState[index] = state &= ~8;
                        notifyNeighbours(index);
                        checkTeleport(x, y, index);
                    }
                }
            }
            // teleporting
            if ((state & 0x10) != 0) {
                entOverlay[index] = null;
                SpriteSheet warp = teleModAnims[entType[index]];
                if (entAnim[index] != warp) {
                    entAnim[index] = warp;
                    entPhase[index] = 0;
                    entFrame[index] = 0;
                } else if ((tickCount & 1) == 0) {
                    int length = warp.frames.length;
                    // The warp plays its frames up and back down; with 4 frames cycle is 7 and
                    // phases 0 to 8 show frames 0, 1, 2, 3, 3, 2, 1, 0, 1, the entity jumping to
                    // homeX and homeY at phase 4 where the frames turn back. The flag clears once
                    // the phase passes cycle.
                    int cycle = (length << 1) - 1;
                    byte phase = entPhase[index];
                    entPhase[index] = (byte) (phase + 1);
                    if (phase > cycle) {
                        entState[index] = state &= ~0x10;
                    }
                    int frame;
                    if ((frame = phase % cycle) >= length) {
                        entX[index] = homeX[index];
                        entY[index] = homeY[index];
                        frame = cycle - frame;
                    }
                    entFrame[index] = (byte) frame;
                }
            }
            // standing
            if (state == 0) {
                // On entering stand, the idle overlay is attached and both phase counters start at
                // the same random value, so entities do not animate in step.
                SpriteSheet stand = charAnims[entType[index]][0];
                if (entAnim[index] != stand) {
                    entAnim[index] = stand;
                    entOverlay[index] = idleAnim;
                    entOverlayFrame[index] = 0;
                    entFrame[index] = 0;
                    entOverlayTick[index] = entPhase[index] = (byte) MathUtil.nextRandom();
                } else if ((tickCount & 3) == 0) {
                    byte phase = ++entPhase[index];
                    // The stand sheet ping-pongs only while the low seven bits of the phase are
                    // below 16; otherwise the phase jumps ahead by up to 7 extra, shortening the
                    // rest before the next play. With 3 frames cycle is 4 and frames run 0, 1, 2,
                    // 1.
                    if ((phase & 0x7f) < 16) {
                        int length = stand.frames.length;
                        int cycle = (length << 1) - 2;
                        int frame = (phase & 0xff) % cycle;
                        entFrame[index] = (byte) (frame < length ? frame : cycle - frame);
                    } else {
                        entPhase[index] = (byte) (entPhase[index] + (MathUtil.nextRandom() & 7));
                    }
                    animateOverlay(index);
                }
            }
            // walking left or right
            if ((state & 3) != 0) {
                // The x step is a quarter of the gap plus one, so a 16-pixel walk goes 5, 3, 3, 2,
                // 1, 1, 1 without overshooting.
                int destX = homeX[index];
                int destY = homeY[index];
                boolean moving = false;
                if (destX != x) {
                    moving = true;
                    entX[index] = x += destX > x ? (destX - x >> 2) + 1 : -((x - destX >> 2) + 1);
                }
                if (destY != y) {
                    moving = true;
                    entY[index] = y += (destY - y >> 2) + (destY > y ? 1 : -1);
                }
                // On arrival the walk bits clear; with no support the entity starts to fall from
                // its column centre, otherwise matches are resolved at once.
                if (!moving) {
                    entState[index] = state &= ~3;
                    if (findEntityAt(x, y + 16, index) < 0 && !isBlocked(x, y + 16) && findLiftAt(x, y + 8 + 1) < 0) {
                        entState[index] = state |= 4;
                        entFallStep[index] = 0;
                        entX[index] = (entX[index] & ~0xf) + 8;
                    } else {
                        checkMatches();
                        // checkMatches may just have removed this entity, so it is skipped before
                        // neighbours are notified.
                        if (entType[index] < 0) {
                            continue;
                        }
                        notifyNeighbours(index);
                        checkTeleport(x, y, index);
                    }
                } else {
                    entOverlay[index] = null;
                    SpriteSheet walk = charAnims[entType[index]][(state & 1) != 0 ? 1 : 2];
                    if (entAnim[index] != walk) {
                        entAnim[index] = walk;
                        entFrame[index] = 0;
                        entPhase[index] = 0;
                    } else if ((tickCount & 1) == 0) {
                        int length = walk.frames.length;
                        int cycle = (length << 1) - 2;
                        // The walk sheet ping-pongs every second tick; the phase stays within 0 to
                        // cycle - 1.
                        byte phase = entPhase[index] = (byte) (((entPhase[index] & 0x7fffff) + 1) % cycle);
                        entFrame[index] = (byte) (phase < length ? (int) phase : cycle - phase);
                    }
                }
            }
            // A standing entity whose support vanished, such as a cleared entity below or a lift
            // that moved away, starts falling from its column centre.
            if (state == 0 && findEntityAt(x, y + 16, index) < 0 && !isBlocked(x, y + 16) && findLiftAt(x, y + 8 + 1) < 0) {
                entState[index] = state | 4;
                entFallStep[index] = 0;
                entX[index] = (entX[index] & ~0xf) + 8;
            }
        }
    }

    /**
     * Makes the four orthogonal neighbours of an entity react, each from the set for its side: the
     * one above from set 2, below from set 1, left from set 4 and right from set 3. Only
     * neighbours exactly one cell away on the same row or column count, and startReaction ignores
     * any that is not currently idle.
     */
    private static void notifyNeighbours(int index) {
        int x = entX[index];
        int y = entY[index];
        int right = x + 16;
        int below = y + 16;
        int left = x - 16;
        int above = y - 16;
        int other = entityCount;
        while (--other >= 0) {
            if (entType[other] >= 0) {
                int otherX = entX[other];
                int otherY = entY[other];
                if (x == otherX && above == otherY) {
                    startReaction(other, actionSets[2]);
                }
                if (x == otherX && below == otherY) {
                    startReaction(other, actionSets[1]);
                }
                if (left == otherX && y == otherY) {
                    startReaction(other, actionSets[4]);
                }
                if (right == otherX && y == otherY) {
                    startReaction(other, actionSets[3]);
                }
            }
        }
    }

    /**
     * Replaces an entity's overlay with a random sheet of the given set, but only while the
     * overlay is idleAnim, so walking, falling or already reacting entities are left alone. Tick
     * and frame restart at 0 so the new sheet plays from its start.
     */
    private static void startReaction(int index, SpriteSheet[] reactions) {
        SpriteSheet overlay;
        if ((overlay = entOverlay[index]) != null && overlay == idleAnim) {
            entOverlayTick[index] = 0;
            entOverlayFrame[index] = 0;
            entOverlay[index] = reactions[MathUtil.nextRandomArithmetic() % reactions.length];
        }
    }

    /**
     * Steps the overlay once per standing tick; entOverlayTick counts ticks and entOverlayFrame
     * receives the frame to draw. The fun reaction ping-pongs for 16 ticks, then hands back to
     * idle with a random phase.
     */
    private static void animateOverlay(int index) {
        SpriteSheet overlay;
        if ((overlay = entOverlay[index]) == null) {
            return;
        }
        int length = overlay.frames.length;
        int cycle = (length << 1) - 2;
        byte tick = ++entOverlayTick[index];
        if (overlay == funAnim) {
            if (tick < 16) {
                int frame = ((tick & 0x1f) + 1) % cycle;
                entOverlayFrame[index] = (byte) (frame < length ? frame : cycle - frame);
            } else {
                entOverlay[index] = idleAnim;
                entOverlayTick[index] = (byte) MathUtil.nextRandom();
            }
            return;
        }
        // A reaction other than fun plays through the else branch while its tick is below its
        // frame count, holds for 16 ticks, then shows frame length - past for past from 1 to
        // length and hands back to idle.
        if (overlay != idleAnim && tick >= length) {
            int past;
            if ((past = tick - (length + 16)) <= 0) {
                return;
            }
            if (past <= length) {
                entOverlayFrame[index] = (byte) (length - past);
            } else {
                entOverlay[index] = idleAnim;
                entOverlayTick[index] = (byte) MathUtil.nextRandom();
            }
        } else {
            // Idle plays its ping-pong in the first cycle ticks of every 32 and holds otherwise;
            // with 3 frames, ticks 0 to 3 of each window show frames 1, 2, 1, 0.
            if ((tick & 0x1f) >= cycle) {
                return;
            }
            int frame = ((tick & 0x1f) + 1) % cycle;
            entOverlayFrame[index] = (byte) (frame < length ? frame : cycle - frame);
        }
    }

    /**
     * Marks every pair of same-kind characters whose |dx| + |dy| is 16, orthogonal neighbours on
     * the grid, and removes all marked ones together, so a chain of three or more goes at once.
     * The tested character must be standing or under a magnet pull, its partner standing. Each
     * removal spawns a blast, clears a HUD piece, adds to killCount and drops the selection.
     * remaining counts characters before removal, so the level is declared done on the first call
     * that finds none.
     */
    private static void checkMatches() {
        boolean matched = false;
        int remaining = 0;
        int index = entityCount;
        while (--index >= 0) {
            int kind;
            // 0xff0000 marks entities that take part in a match
            if ((kind = entType[index] & ~0xff0000) >= 0 && kind <= 8) {
                remaining++;
                int state;
                if ((state = entState[index]) != 0 && (state & 0x20) == 0) {
                    continue;
                }
                int x = entX[index];
                int y = entY[index];
                int other = entityCount;
                while (--other >= 0) {
                    int otherX = entX[other];
                    int otherY = entY[other];
                    int dx = otherX > x ? otherX - x : x - otherX;
                    int dy = otherY > y ? otherY - y : y - otherY;
                    if (dx + dy == 16 && kind == (entType[other] & ~0xff0000) && entState[other] == 0) {
                        entType[index] |= 0xff0000;
                        entType[other] |= 0xff0000;
                        matched = true;
                    }
                }
            }
        }
        if (matched) {
            int other = entityCount;
            while (--other >= 0) {
                int type;
                if ((type = entType[other]) >= 0 && (type & 0xff0000) != 0) {
                    spawnBlast((short) entX[other], (short) entY[other], type & 0xff);
                    markPieceCleared(type & 0xff);
                    killCount++;
                    entType[other] = -1;
                }
            }
            selectedIndex = -1;
        }
        if (remaining == 0 && !demoMode) {
            levelDone = true;
        }
    }

    /**
     * Starts a one-cell walk left when the target cell centre holds no entity, lift or solid point
     * and the current cell has neither a kind 1 gate nor a hole below it. On success homeX and
     * homeY get the target and the state becomes walking left; otherwise nothing changes apart
     * from a possible reaction from the gate or hole check.
     */
    private static void moveLeft(int index) {
        // Snaps to the current cell centre first, so an entity slightly off centre still moves a
        // whole cell: x 60 gives 56 - 16 = 40.
        int x = (entX[index] & ~0xf) + 8 - 16;
        int y = (entY[index] & ~0xf) + 8;
        // The gate and hole checks come last, so their reactions play only when the target cell
        // itself is free.
        if (findEntityAt(x, y, index) < 0 && findLiftAt(x, y) < 0 && !isBlocked(x, y) && passesOneway(x + 16, y, 1, index) && !isHole(x + 16, y, index)) {
            homeX[index] = x;
            homeY[index] = y;
            entState[index] = 1;
        }
    }

    /**
     * Mirror of moveLeft: the target is one cell to the right, and a kind 0 gate in the current
     * cell blocks the move.
     */
    private static void moveRight(int index) {
        int x = (entX[index] & ~0xf) + 8 + 16;
        int y = (entY[index] & ~0xf) + 8;
        if (findEntityAt(x, y, index) < 0 && findLiftAt(x, y) < 0 && !isBlocked(x, y) && passesOneway(x - 16, y, 0, index) && !isHole(x - 16, y, index)) {
            homeX[index] = x;
            homeY[index] = y;
            entState[index] = 2;
        }
    }

    /**
     * Returns the highest-index live entity whose 16 by 16 box strictly contains the point, other
     * than skip, or -1. Box edges do not count: an entity centred at 24 covers x 17 to 31 only, so
     * probing the centre of a neighbouring cell never finds an entity sitting exactly on its own
     * cell.
     */
    private static int findEntityAt(int x, int y, int skip) {
        int index = entityCount;
        while (--index >= 0) {
            if (entType[index] >= 0) {
                int left = entX[index] - 8;
                int top = entY[index] - 8;
                if (x > left && x < left + 16 && y > top && y < top + 16 && skip != index) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the highest-index live entity centred exactly on the point, other than skip, or -1;
     * lifts and switches use it so only grid-aligned entities count.
     */
    private static int findEntityExact(int x, int y, int skip) {
        int index = entityCount;
        do {
            if (--index < 0) {
                return -1;
            }
        } while (entType[index] < 0 || x != entX[index] || y != entY[index] || skip == index);
        return index;
    }

    /**
     * Reports a point as solid when it lies in a crusher at stage 0 or 1, in a live bomb, in a
     * solid grid cell, or outside the 182-cell grid. Crusher and bomb boxes include their edges,
     * unlike findEntityAt, so a probe on a cell boundary next to them is blocked.
     */
    private static boolean isBlocked(int x, int y) {
        int crusher = crushCount;
        while (--crusher >= 0) {
            if (crushState[crusher] >= 0 && crushState[crusher] < 2) {
                int left = crushX[crusher] - 8;
                int top = crushY[crusher] - 8;
                if (x >= left && x <= left + 16 && y >= top && y <= top + 16) {
                    return true;
                }
            }
        }
        int bomb = bombCount;
        while (--bomb >= 0) {
            short centreX;
            if ((centreX = bombX[bomb]) >= 0) {
                int top = bombY[bomb] - 8;
                if (x >= centreX - 8 && x <= centreX + 8 && y >= top && y <= top + 16) {
                    return true;
                }
            }
        }
        int cell;
        // Grid index with 14 columns: the point (40, 72) is row 4, column 2, cell 58.
        if ((cell = (y >> 4) * 14 + (x >> 4)) >= 0 && cell < 182) {
            return solidGrid[cell] != 0;
        }
        return true;
    }

    /**
     * Compares held keys one by one against cheatCode; a match consumes the key, and any other
     * non-zero key restarts from the first entry. Completing the sequence sets levelDone, which
     * update turns into the normal level-end screen.
     */
    private static void checkCheatCode() {
        if (GameCanvas.heldKey == cheatCode[cheatIndex]) {
            GameCanvas.heldKey = 0;
            if (++cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                GameCanvas.resetKeys();
                levelDone = true;
            }
        } else if (GameCanvas.heldKey != 0) {
            cheatIndex = 0;
        }
    }

    /**
     * Reads the key state for one tick. In a demo only bit 0x100 matters: it reloads the level,
     * which with demoMode still set loads the playable file, and returns before the pause checks.
     * Otherwise a selected entity takes moves, and without a selection the keys step the cursor
     * one cell at a time or select the entity nearest to it.
     */
    private static void handleInput() {
        if (demoMode) {
            if ((GameCanvas.keyState & 0x100) != 0) {
                if (!GameCanvas.paused) {
                    GameCanvas.resetKeys();
                    loadLevel(levelNo);
                }
                System.out.println(new StringBuffer("demo 1 ").append(demoMode).toString());
                return;
            }
        } else {
            checkCheatCode();
            if (selectedIndex >= 0) {
                // Moves are accepted only while the entity stands and the camera has settled; the
                // switch compares whole key states, so combined bits do nothing.
                if (entState[selectedIndex] == 0 && !cameraMoving) {
                    switch (GameCanvas.keyState) {
                        case 2:
                        case 64:
                        case 256:
                            GameCanvas.resetKeys();
                            selectedIndex = -1;
                            break;
                        case 4:
                            moveLeft(selectedIndex);
                            break;
                        case 32:
                            moveRight(selectedIndex);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Keys are latched only while the camera is still; each applied direction zeroes
                // pendingKeys, so of several bits held together only the first of up, down, left,
                // right acts.
                if (!cameraMoving || pendingKeys < 0) {
                    pendingKeys = GameCanvas.keyState;
                }
                if ((pendingKeys & 2) != 0) {
                    // A step that would bring the target to 0 or above is undone: from 8, 8 - 16 =
                    // -8 reverts to 8.
                    if ((targetCamY -= 16) <= 0) {
                        targetCamY += 16;
                    }
                    cameraMoving = true;
                    pendingKeys = 0;
                }
                if ((pendingKeys & 0x40) != 0) {
                    // The limit converts the scaled map height back to world pixels; a scaled
                    // height of 400 gives 320, so 312 + 16 = 328 reverts to 312.
                    int limit = mapHeight * 4 / 5;
                    if ((targetCamY += 16) >= limit) {
                        targetCamY -= 16;
                    }
                    cameraMoving = true;
                    pendingKeys = 0;
                }
                if ((pendingKeys & 4) != 0) {
                    if ((targetCamX -= 16) <= 0) {
                        targetCamX += 16;
                    }
                    cameraMoving = true;
                    pendingKeys = 0;
                }
                if ((pendingKeys & 0x20) != 0) {
                    int limit = mapWidth * 4 / 5;
                    if ((targetCamX += 16) >= limit) {
                        targetCamX -= 16;
                    }
                    cameraMoving = true;
                    pendingKeys = 0;
                }
                if ((GameCanvas.keyState & 0x100) != 0) {
                    GameCanvas.resetKeys();
                    selectNearest();
                }
            }
        }
        // Held key -6 opens the pause menu on the next update pass; held key -7 is only cleared.
        if (GameCanvas.heldKey == -6) {
            GameCanvas.resetKeys();
            GameCanvas.paused = true;
            return;
        }
        if (GameCanvas.heldKey == -7) {
            GameCanvas.resetKeys();
        }
    }

    /**
     * Selects the live entity, blocks included, closest to the cursor by MathUtil.distance; on a
     * tie the higher index wins, since only a strictly smaller distance replaces the best. A
     * selection sends the camera onto it and restarts the cursor set animation.
     */
    private static void selectNearest() {
        int best = Integer.MAX_VALUE;
        selectedIndex = -1;
        int index = entityCount;
        while (--index >= 0) {
            if (entType[index] >= 0) {
                int x = entX[index];
                int y = entY[index];
                int distance = MathUtil.distance(camX, camY, x, y);
                if (best > distance) {
                    best = distance;
                    selectedIndex = index;
                }
            }
        }
        if (selectedIndex >= 0) {
            targetCamX = entX[selectedIndex];
            targetCamY = entY[selectedIndex];
            cameraMoving = true;
            moveFrame = 0;
        }
    }

    /**
     * Rebuilds all level state from level.N-demo.dat or level.N.dat. The file is read twice: first
     * the header for the map size, then, after the old arrays are dropped and levelBuffer is
     * allocated, objects, entities, solid cells and each mechanism in a fixed order. Static
     * objects, gates, holes, switches and magnets are painted into levelBuffer here and not
     * redrawn per frame. Any exception is printed and leaves the level partly built.
     */
    private static void loadLevel(int level) {
        try {
            levelNo = level;
            String fileName;
            ResourceReader.openResource(fileName = new StringBuffer("level.").append(level).append("-demo").append(".dat").toString());
            // The demo file is used only when not already in demo mode; restart and the end of a
            // demo call this with demoMode set, which falls through to the playable file.
            if (ResourceReader.isOpen() && !demoMode) {
                demoMode = true;
                demoStep = 0;
                demoWait = 0;
                demoLeftMoves = 0;
                demoRightMoves = 0;
            } else {
                killCount = 0;
                // Every playable load counts as a retry, the first included, which is why the
                // penalty subtracts one.
                retryCount++;
                demoMode = false;
                ResourceReader.openResource(fileName = new StringBuffer("level.").append(level).append(".dat").toString());
                // No file for this level number ends the game through runGameOver.
                if (!ResourceReader.isOpen()) {
                    runGameOver();
                    return;
                }
            }
            System.out.println(new StringBuffer("demo 3 ").append(demoMode).toString());
            // Header: one count byte and four ints, 1 + 4 * 4 = 17 bytes, skipped on the second
            // read.
            int objectCount = ResourceReader.readUnsignedByte();
            int originX = ResourceReader.readInt();
            int extraHeight = ResourceReader.readInt();
            mapWidth = ResourceReader.readInt();
            mapHeight = ResourceReader.readInt() + extraHeight;
            ResourceReader.closeResource();
            // Centres the camera row on a cell centre in world units, before scaling: a map height
            // of 208 gives (104 & ~15) + 8 = 104.
            camY = targetCamY = (mapHeight >> 1 & ~0xf) + 8;
            selectedIndex = -1;
            cameraMoving = false;
            cursorActive = false;
            mapWidth = mapWidth * 5 / 4;
            mapHeight = mapHeight * 5 / 4;
            // A world height of 208 scales to 260, giving offsetY 60, which pushes the map down to
            // the screen's bottom edge.
            offsetY = 320 - mapHeight;
            saveProgress();
            // Dropping the previous level's arrays before collecting garbage lets their memory be
            // reclaimed before the large levelBuffer is allocated.
            demoScript = null;
            demoData = null;
            levelBuffer = null;
            entX = null;
            entY = null;
            homeX = null;
            homeY = null;
            entType = null;
            entState = null;
            entFallStep = null;
            entAnim = null;
            entPhase = null;
            entFrame = null;
            entOverlay = null;
            entOverlayTick = null;
            entOverlayFrame = null;
            teleTimer = null;
            solidGrid = null;
            pieceState = null;
            pieceKind = null;
            pieceX = null;
            demoData = null;
            GameMidlet.collectGarbage();
            // At least a full screen in each direction, so drawBackground can blit it unscrolled
            // on narrow or short maps.
            levelBuffer = Image.createImage(mapWidth < 240 ? 240 : mapWidth, mapHeight < 320 ? 320 : mapHeight);
            Graphics canvas = levelBuffer.getGraphics();
            Image[] backImages = SpriteSheet.loadSprite("back").getFrames();
            Image back = Image.createImage("/back.png");
            int backRow = backImages.length;
            // The back sheet's frame count only decides how many rows of back.png are tiled, each
            // drawn at x 0 and x 240.
            int rowHeight = 320 / backRow;
            while (--backRow >= 0) {
                int rowY = backRow * rowHeight;
                canvas.drawImage(back, 0, rowY, 0);
                canvas.drawImage(back, 240, rowY, 0);
            }
            // objImages is set to null once the objects are painted, so each loadLevel loads it
            // again.
            if (objImages == null) {
                objImages = SpriteSheet.loadSprite("obj").getFrames();
            }
            ResourceReader.openResource(fileName);
            ResourceReader.skipBytes(17);
            int skyTop = 320;
            int object = objectCount;
            while (--object >= 0) {
                int imageIndex = ResourceReader.readUnsignedByte();
                short objX = ResourceReader.readShort();
                short objY = ResourceReader.readShort();
                int drawX = objX * 5 / 4;
                int drawY = objY * 5 / 4;
                int screenY;
                // Object y counts upward from a 320-pixel base; skyTop keeps the smallest
                // resulting screen y for cloud placement.
                canvas.drawImage(objImages[imageIndex], drawX, screenY = 320 - drawY, 0);
                if (skyTop > screenY) {
                    skyTop = screenY;
                }
            }
            objImages = null;
            GameMidlet.collectGarbage();
            GameMidlet.collectGarbage();
            solidGrid = new byte[182];
            int characterCount = ResourceReader.readUnsignedByte();
            int blockCount = ResourceReader.readUnsignedByte();
            int index;
            entityCount = index = characterCount + blockCount;
            entX = new int[entityCount];
            entY = new int[entityCount];
            homeX = new int[entityCount];
            homeY = new int[entityCount];
            entType = new int[entityCount];
            entState = new int[entityCount];
            entFallStep = new byte[entityCount];
            entAnim = new SpriteSheet[entityCount];
            entPhase = new byte[entityCount];
            entFrame = new byte[entityCount];
            entOverlay = new SpriteSheet[entityCount];
            entOverlayTick = new byte[entityCount];
            entOverlayFrame = new byte[entityCount];
            int maxX = 0;
            int minX = Integer.MAX_VALUE;
            // Characters fill indices from entityCount - 1 down to blockCount. Each cell byte
            // holds the column in its low nibble and the row in its high nibble: 0x35 is column 5,
            // row 3, giving x 88 - originX and y 56.
            while (--index >= blockCount) {
                int type = ResourceReader.readUnsignedByte();
                int cell;
                int x = (((cell = ResourceReader.readUnsignedByte()) & 0xf) << 4) + 8 - originX;
                int y = ((cell >> 4 & 0xf) << 4) + 8;
                if (x > maxX) {
                    maxX = x;
                }
                if (x < minX) {
                    minX = x;
                }
                entType[index] = type;
                entX[index] = x;
                entY[index] = y;
            }
            // The camera starts over the middle of the characters' span: x from 24 to 104 gives
            // (64 & ~15) + 8 = 72.
            camX = targetCamX = (maxX + minX >> 1 & ~0xf) + 8;
            while (--blockCount >= 0) {
                int cell;
                int column = (cell = ResourceReader.readUnsignedByte()) & 0xf;
                int row = cell >> 4 & 0xf;
                // Blocks take the low indices and kind 9, which checkMatches and explodeAt never
                // remove.
                entType[blockCount] = 9;
                entX[blockCount] = (column << 4) + 8 - originX;
                entY[blockCount] = (row << 4) + 8;
            }
            int solidCount = ResourceReader.readUnsignedByte();
            while (--solidCount >= 0) {
                int cell = ResourceReader.readUnsignedByte();
                // Solid cells shift by originX >> 4 columns while entities shift by originX
                // pixels; the two agree when originX is a multiple of 16.
                solidGrid[(cell >> 4 & 0xf) * 14 + (cell & 0xf) - (originX >> 4)] = -1;
            }
            int lifts;
            // Each lift record is a mode byte then a cell byte; the frame counter starts at a
            // random value so lifts do not animate in step.
            initLifts(lifts = ResourceReader.readUnsignedByte());
            while (--lifts >= 0) {
                liftMode[lifts] = (byte) ResourceReader.readUnsignedByte();
                int cell = ResourceReader.readUnsignedByte();
                liftX[lifts] = (short) (((cell & 0xf) << 4) + 8 - originX);
                // Lift y is the cell top, the surface riders stand on; riders sit at liftY - 8.
                liftY[lifts] = (short) ((cell >> 4 & 0xf) << 4);
                liftFrame[lifts] = (byte) MathUtil.nextRandom();
            }
            int bombs;
            initBombs(bombs = ResourceReader.readUnsignedByte());
            while (--bombs >= 0) {
                int cell = ResourceReader.readUnsignedByte();
                bombX[bombs] = (short) (((cell & 0xf) << 4) + 8 - originX);
                bombY[bombs] = (short) (((cell >> 4 & 0xf) << 4) + 8);
            }
            int crushers;
            initCrushers(crushers = ResourceReader.readUnsignedByte());
            while (--crushers >= 0) {
                int cell = ResourceReader.readUnsignedByte();
                crushX[crushers] = (short) (((cell & 0xf) << 4) + 8 - originX);
                crushY[crushers] = (short) (((cell >> 4 & 0xf) << 4) + 8);
            }
            int teleports;
            initTeleports(teleports = ResourceReader.readUnsignedByte());
            while (--teleports >= 0) {
                teleKind[teleports] = (byte) ResourceReader.readUnsignedByte();
                int cell = ResourceReader.readUnsignedByte();
                teleX[teleports] = (short) (((cell & 0xf) << 4) + 8 - originX);
                // Teleporter y is the bottom of its cell, so teleY - 8 in checkTeleport is the
                // centre of that same cell.
                teleY[teleports] = (short) (((cell >> 4 & 0xf) << 4) + 16);
            }
            int traps;
            initTraps(traps = ResourceReader.readUnsignedByte());
            while (--traps >= 0) {
                byte kind = trapKind[traps] = (byte) ResourceReader.readUnsignedByte();
                int cell = ResourceReader.readUnsignedByte();
                short trapLeft = trapX[traps] = (short) (((cell & 0xf) << 4) + 8 - originX);
                // Gates are painted once, with their bottom at the bottom edge of their cell.
                int trapBottom = trapY[traps] = (short) (((cell >> 4 & 0xf) << 4) + 8);
                trapBottom += 8;
                int drawX = trapLeft * 5 / 4;
                int drawY = trapBottom * 5 / 4;
                canvas.drawImage(onewayImages[kind], drawX - onewayHalfW, drawY - onewayH + offsetY, 0);
            }
            int holes;
            initHoles(holes = ResourceReader.readUnsignedByte());
            while (--holes >= 0) {
                int cell;
                int x = (((cell = ResourceReader.readUnsignedByte()) & 0xf) << 4) + 8 - originX;
                int y = ((cell >> 4 & 0xf) << 4) + 8;
                holeX[holes] = (short) x;
                // holeY is the centre of the cell above the hole; the hole cell itself becomes
                // solid so entities rest on it.
                holeY[holes] = (short) (y - 16);
                solidGrid[(y >> 4) * 14 + (x >> 4)] = -1;
                y -= 8;
                int drawX = x * 5 / 4;
                int drawY = y * 5 / 4;
                canvas.drawImage(trapImage, drawX - (trapImage.getWidth() >> 1), drawY - (trapImage.getHeight() >> 2) + offsetY, 0);
            }
            int pairs;
            initSwitches(pairs = ResourceReader.readUnsignedByte());
            int magnetIndex = 0;
            int switchIndex = 0;
            // Every switch and magnet cell becomes solid. A switch records the centre of the cell
            // above it, which updateSwitches checks with findEntityExact, and a magnet the centre
            // of its own cell, its image drawn to end at that cell's bottom.
            while (--pairs >= 0) {
                int kind = ResourceReader.readUnsignedByte();
                int cell;
                int x = (((cell = ResourceReader.readUnsignedByte()) & 0xf) << 4) + 8 - originX;
                int y = (cell >> 4 & 0xf) << 4;
                solidGrid[(y >> 4) * 14 + (x >> 4)] = -1;
                Image image;
                // the high bit tells the magnet apart from its switch
                if ((kind & 0x80) == 0) {
                    switchX[switchIndex] = (short) x;
                    switchY[switchIndex] = (short) (y - 8);
                    switchKind[switchIndex++] = (byte) kind;
                    image = magnetSwitchImage;
                } else {
                    magnetX[magnetIndex] = (short) x;
                    magnetY[magnetIndex] = (short) (y + 8);
                    magnetKind[magnetIndex++] = (byte) (kind & 0x7f);
                    y += 16;
                    image = magnetImage;
                }
                int drawX = x * 5 / 4;
                int drawY = y * 5 / 4;
                canvas.drawImage(image, drawX - (image.getWidth() >> 1), drawY - image.getHeight() + offsetY, 0);
            }
            ResourceReader.closeResource();
            // HUD pieces are built from the finished entity list, one per character.
            initPieces();
            // Clouds are re-scattered only when the highest object moved, retrying until
            // placeClouds succeeds.
            if (skyTop != skyScrollStart) {
                skyScrollStart = skyTop;
                while (!placeClouds()) {
                }
            }
            scrollX = 0;
            levelDone = false;
            // One entity pass gives every entity an animation sheet before the first draw;
            // drawEntities reads entAnim without a null check.
            updateEntities();
            if (demoMode) {
                SoundManager.playMidi("demo", -1);
            }
            if (!demoMode) {
                SoundManager.playMidi("game", -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads bounceTable and every character sheet. Kinds 8 down to 1 get the same base sheets
     * tinted by hueAngles[kind], kind 8 also with offset -180; kind 0 is never loaded and kind 9
     * uses the unbreakable sheet for all five states. idleAnim and funAnim are then taken from the
     * first sheet of sets 0 and 6.
     */
    private static void loadCharacters() throws Exception {
        bounceTable = ResourceReader.readResource("sin.2.dat");
        bounceTableMax = bounceTable.length - 1;
        charAnims = new SpriteSheet[10][5];
        blowImages = new Image[10][];
        teleModAnims = new SpriteSheet[10];
        sparkImages = new Image[10][];
        SpriteSheet unbreakable = SpriteSheet.loadSprite("m.unbreak");
        charAnims[9][0] = unbreakable;
        charAnims[9][1] = unbreakable;
        charAnims[9][2] = unbreakable;
        charAnims[9][3] = unbreakable;
        charAnims[9][4] = unbreakable;
        short[] hueAngles = new short[]{0, 0, 45, 90, 115, 180, 225, 270, 315};
        short[] hueOffsets = new short[]{0, 0, 0, 0, 0, 0, 0, 0, -180};
        int kind = 9;
        while (--kind > 0) {
            short angle = hueAngles[kind];
            short offset = hueOffsets[kind];
            charAnims[kind][0] = SpriteSheet.loadTintedSprite("m.stand", angle, (short) 0, offset);
            charAnims[kind][1] = SpriteSheet.loadTintedSprite("m.left", angle, (short) 0, offset);
            charAnims[kind][2] = SpriteSheet.loadTintedSprite("m.right", angle, (short) 0, offset);
            charAnims[kind][3] = SpriteSheet.loadTintedSprite("m.fall", angle, (short) 0, offset);
            charAnims[kind][4] = SpriteSheet.loadTintedSprite("m.drop", angle, (short) 0, offset);
            blowImages[kind] = SpriteSheet.loadTintedSprite("s.blow", angle, (short) 0, offset).getFrames();
            sparkImages[kind] = SpriteSheet.loadTintedSprite("mini", angle, (short) 0, offset).getFrames();
            teleModAnims[kind] = SpriteSheet.loadTintedSprite("teleport.mod", angle, (short) 0, offset);
        }
        actionSets = new SpriteSheet[7][];
        actionSets[0] = loadSequence("s.");
        actionSets[1] = loadSequence("s.up.");
        actionSets[2] = loadSequence("s.down.");
        actionSets[3] = loadSequence("s.left.");
        actionSets[4] = loadSequence("s.right.");
        actionSets[5] = loadSequence("s.but.");
        actionSets[6] = loadSequence("s.fun.");
        idleAnim = actionSets[0][0];
        funAnim = actionSets[6][0];
    }

    // loads prefix0, prefix1, ... until a load fails
    private static SpriteSheet[] loadSequence(String prefix) {
        // Counts up from prefix0, growing the array by one slot per sheet, and returns what it has
        // when a load throws; null if even the first load fails.
        SpriteSheet[] sequence = null;
        try {
            int count = 0;
            while (true) {
                SpriteSheet sprite = SpriteSheet.loadSprite(new StringBuffer(prefix).append(count).toString());
                if (sequence == null || count == sequence.length) {
                    SpriteSheet[] grown = new SpriteSheet[count + 1];
                    int copy = count;
                    while (--copy >= 0) {
                        grown[copy] = sequence[copy];
                    }
                    sequence = grown;
                }
                sequence[count++] = sprite;
            }
        } catch (Exception e) {
            return sequence;
        }
    }

    /**
     * Draws each live entity's current frame at its scaled position, shifted by the sheet's
     * per-frame offset, then its overlay on top for kinds 8 and below, so blocks never show
     * reactions.
     */
    private static void drawEntities(Graphics graphics) {
        int index = entityCount;
        while (--index >= 0) {
            int type;
            if ((type = entType[index]) >= 0) {
                int x = entX[index];
                int y = entY[index];
                int drawX = x * 5 / 4;
                int drawY = y * 5 / 4;
                int screenX = drawX - scrollX;
                int screenY = drawY + offsetY;
                SpriteSheet anim = entAnim[index];
                byte frame = entFrame[index];
                graphics.drawImage(anim.frames[frame], screenX - anim.offsetX[frame], screenY - anim.offsetY[frame], 0);
                SpriteSheet overlay;
                if ((overlay = entOverlay[index]) != null && type <= 8) {
                    byte overlayFrame = entOverlayFrame[index];
                    graphics.drawImage(overlay.frames[overlayFrame], screenX - overlay.offsetX[overlayFrame], screenY - overlay.offsetY[overlayFrame], 0);
                }
            }
        }
    }

    /**
     * Creates one HUD piece per character and lays the pieces out off screen to the right so
     * drawHud can slide them in. Spacing is the spark width plus 2, shrunk to fit 236 pixels: 20
     * pieces of width 14 would need 320, so each gets 236 / 20 = 11. Pieces start at 240 + 2 *
     * spacing * k for k from count - 1 down to 0.
     */
    private static void initPieces() throws Exception {
        pieceCount = 0;
        int index = entityCount;
        while (--index >= 0) {
            if (entType[index] <= 8) {
                pieceCount++;
            }
        }
        pieceState = new byte[pieceCount];
        pieceKind = new byte[pieceCount];
        pieceX = new int[pieceCount];
        Image spark = sparkImages[1][0];
        // The HUD strip starts above the screen; hudOffset centres a spark vertically within the
        // line image.
        hudY = -(lineImage.getHeight() << 1);
        hudOffset = lineImage.getHeight() - (spark.getHeight() - 1) >> 1;
        pieceFrames = sparkImages[1].length;
        pieceSpacing = spark.getWidth() + 2;
        if (pieceSpacing * pieceCount > 236) {
            pieceSpacing = 236 / pieceCount;
        }
        int step = pieceSpacing << 1;
        int startX = 240 + step * pieceCount;
        int piece = 0;
        int entity = entityCount;
        while (--entity >= 0) {
            int type;
            if ((type = entType[entity]) <= 8) {
                pieceKind[piece] = (byte) type;
                pieceState[piece] = 0;
                pieceX[piece++] = startX -= step;
            }
        }
    }

    /**
     * Draws the HUD: the remaining-piece tokens and sliding strip during play, the explanatory
     * texts in a demo, and the menu image in both. Nothing is drawn once levelDone is set.
     */
    private static void drawHud(Graphics graphics) {
        if (levelDone) {
            return;
        }
        if (!demoMode) {
            int y = hudY + hudOffset;
            int piece = pieceCount;
            int slotX = 2;
            while (--piece >= 0) {
                if (pieceKind[piece] >= 0) {
                    int frame;
                    // A cleared piece's state counts up once per draw, so each spark frame lasts
                    // two draws; after the last frame the piece is hidden for good.
                    if ((frame = pieceState[piece] >> 1) != 0) {
                        if (frame >= pieceFrames) {
                            pieceKind[piece] = -1;
                            continue;
                        }
                        pieceState[piece]++;
                    }
                    int x;
                    // Visible pieces take consecutive slots from x 2 + spacing, so gaps close as
                    // pieces vanish. A piece approaches from the right by a fifth of the gap plus
                    // one: from 100 toward 30 it moves to 85.
                    if ((x = pieceX[piece]) != (slotX += pieceSpacing)) {
                        pieceX[piece] = x += (slotX - x) / 5 - 1;
                    }
                    // About one draw in 256 a piece is lifted by one pixel.
                    int jitter = (MathUtil.nextRandom() & 0xff) == 0 ? 1 : 0;
                    graphics.drawImage(sparkImages[pieceKind[piece]][frame], x, y - jitter, 0);
                }
            }
            if (hudY != 2) {
                // The strip eases down toward y 2 by a fifth of the gap plus one, for example from
                // -30 to -23.
                hudY += (2 - hudY) / 5 + 1;
            }
        } else {
            if (demoData == null) {
                demoData = BitmapFont.lookupText("demo");
                demoScript = BitmapFont.wrapText(BitmapFont.lookupText(new StringBuffer("demo").append(levelNo).toString()), 236, 1);
                demoTextY = 4 + BitmapFont.getLineHeight(0);
            }
            graphics.setColor(0);
            graphics.drawImage(demoImage, 120, 4, 17);
            graphics.drawImage(demo1Image, 120, demoTextY + 6, 17);
            int textHeight = BitmapFont.getLineHeight(1) * (demoScript.length + 1);
            // The prompt blinks off while bits 9 and 10 of the millisecond clock are both zero,
            // 512 ms out of every 2048.
            if ((System.currentTimeMillis() & 0x600L) != 0L) {
                graphics.drawImage(GameCanvas.inImage, 120, demoTextY + textHeight, 17);
                graphics.drawImage(GameCanvas.key0Image, 120, demoTextY + textHeight + 25, 17);
            }
        }
        graphics.setColor(255, 255, 255);
        graphics.drawImage(pmenuImage, 1, 319, 36);
    }

    /**
     * Starts the spark of the highest-index intact piece of that kind by setting its state to 2;
     * does nothing if none is left.
     */
    private static void markPieceCleared(int kind) {
        int piece = pieceCount;
        do {
            if (--piece < 0) {
                return;
            }
        } while (pieceKind[piece] != kind || pieceState[piece] != 0);
        pieceState[piece] = 2;
    }

    /**
     * Allocates 96 particle slots, then finds sinTableLen by scanning sinTable3 from index 1 for
     * the first entry of 4 or less.
     */
    private static void initParticles() throws Exception {
        sinTable3 = ResourceReader.readResource("sin.3.dat");
        sinTable3Len = sinTable3.length;
        particleX = new short[96];
        particleY = new short[96];
        particleLife = new short[96];
        particleImages = new Image[96];
        sinTableLen = 0;
        while (sinTable3[++sinTableLen] > 4) {
        }
    }

    /**
     * Fills up to 16 free particle slots at one point; if fewer are free the rest are dropped.
     * Pieces 15 to 9 use blow frame 2, 8 to 3 frame 1 and 2 to 0 frame 0, each with a random start
     * step below sinTableLen and a random speed.
     */
    private static void spawnBlast(short x, short y, int kind) {
        if (!levelDone) {
            int pick;
            do {
                pick = MathUtil.nextRandom() & 7;
            } while (pick == lastRandom);
        }
        int piece = 16;
        pieces:
        while (--piece >= 0) {
            int slot = 96;
            do {
                if (--slot < 0) {
                    continue pieces;
                }
            } while (particleLife[slot] != 0);
            particleX[slot] = x;
            particleY[slot] = y;
            particleImages[slot] = blowImages[kind][piece > 8 ? 2 : piece > 2 ? 1 : 0];
            int speed;
            // A zero speed is drawn again; with start step 0 it would also pack to 0, which marks
            // a free slot.
            while ((speed = MathUtil.nextRandom() % 6) == 0) {
            }
            // low byte: position in the sine table, high bits: horizontal speed
            particleLife[slot] = (short) (MathUtil.nextRandomArithmetic() % sinTableLen | speed << 8);
        }
    }

    /**
     * Moves and draws every live particle once per draw, freeing it when its step reaches the end
     * of sinTable3.
     */
    private static void drawParticles(Graphics graphics) {
        int slot = 96;
        while (--slot >= 0) {
            if (particleLife[slot] != 0) {
                short life = particleLife[slot];
                particleLife[slot] = (short) (life + 1);
                int step;
                if ((step = life & 0xff) >= sinTable3Len) {
                    particleLife[slot] = 0;
                    continue;
                }
                // life >> 9 is the speed halved: speed 5 packs to 1280 plus the step and drifts 2
                // pixels per draw, while speed 1 drifts none.
                short x = particleX[slot] += life >> 9;
                short y = particleY[slot] -= sinTable3[step];
                int drawX = x * 5 / 4;
                int drawY = y * 5 / 4;
                graphics.drawImage(particleImages[slot], drawX - scrollX, drawY + offsetY, 0);
            }
        }
    }

    private static void initLifts(int count) throws Exception {
        liftX = new short[count];
        liftY = new short[count];
        liftMode = new byte[count];
        liftFrame = new byte[count];
        liftTimer = new short[count];
        liftCount = count;
    }

    /**
     * Moves each lift one tick. A lift first measures how far it can still travel in its
     * direction; at 0 or less it stops, snaps and reverses after a pause, otherwise it moves by a
     * speed from bounceTable or the slow-down rule and carries the stack of entities exactly above
     * it.
     */
    private static void updateLifts() {
        int lift = liftCount;
        while (--lift >= 0) {
            short x = liftX[lift];
            short y = liftY[lift];
            byte mode;
            // the upper bits count down a pause, the lower two bits give the direction
            if (((mode = liftMode[lift]) & 0xfc) != 0) {
                // With liftPause 48 the byte starts at 48 << 2 plus the direction. Subtracting 4
                // per tick clears the pause in 48 ticks and leaves the direction bits untouched.
                liftMode[lift] -= 4;
                continue;
            }
            int riderTop = y;
            int distance = 0;
            int probeX = x;
            switch (mode & 3) {
                // Down: scans from the lift's own cell downward to the first entity or solid
                // point; with the lift top at 32 and a solid cell at 80 the distance is 80 - 32 -
                // 16 = 32, ending with the lift directly on that cell.
                case 0: {
                    int probeY;
                    for (probeY = y + 8; findEntityAt(x, probeY, -1) < 0 && !isBlocked(x, probeY); probeY += 16) {
                    }
                    distance = (probeY & ~0xf) - y - 16;
                    break;
                }
                // Up: skips the riders stacked above, then scans up to the first solid cell; minus
                // 32 leaves room for one rider cell and the solid cell's own height. Lift top 96,
                // one rider, solid cell at 48: 96 - 48 - 32 = 16, so the rider ends just below the
                // solid cell.
                case 1: {
                    int probeY = y - 8;
                    int rider;
                    while ((rider = findEntityAt(x, probeY, -1)) >= 0) {
                        probeY -= 16;
                        riderTop = entY[rider] + 8;
                    }
                    int ceiling;
                    for (ceiling = y & ~0xf; !isBlocked(x, ceiling); ceiling -= 16) {
                    }
                    distance = riderTop - ceiling - 32;
                    break;
                }
                // Left: scans the lift's own row leftward; lift x 88 with a solid cell starting at
                // 48 gives 88 - 48 - 24 = 16, ending in the cell beside it.
                case 2: {
                    int probeY = y + 8;
                    for (; findEntityAt(probeX, probeY, -1) < 0 && !isBlocked(probeX, probeY); probeX -= 16) {
                    }
                    distance = x - (probeX & ~0xf) - 16 - 8;
                    break;
                }
                // Right: lift x 88 with a solid cell starting at 128 gives 128 - 88 - 8 = 32,
                // ending in the cell beside it.
                case 3: {
                    int probeY = y + 8;
                    for (; findEntityAt(probeX, probeY, -1) < 0 && !isBlocked(probeX, probeY); probeX += 16) {
                    }
                    distance = (probeX & ~0xf) - x - 8;
                    break;
                }
                default:
                    break;
            }
            // At a stop the lift snaps to its cell, reverses direction and waits liftPause ticks,
            // and its speed curve restarts from timer 0.
            if (distance <= 0) {
                liftTimer[lift] = 0;
                liftX[lift] = (short) ((liftX[lift] & ~0xf) + 8);
                liftY[lift] &= ~0xf;
                switch (mode & 3) {
                    case 0:
                        liftMode[lift] = (byte) (1 | liftPause << 2);
                        continue;
                    case 1:
                        liftMode[lift] = (byte) (liftPause << 2);
                        continue;
                    case 2:
                        liftMode[lift] = (byte) (3 | liftPause << 2);
                        continue;
                    case 3:
                        liftMode[lift] = (byte) (2 | liftPause << 2);
                        continue;
                    default:
                        continue;
                }
            }
            liftFrame[lift]++;
            short timer = liftTimer[lift]++;
            int speed;
            // Closer than liftSlowDistance, the speed tapers linearly, so 12 pixels away gives 3.
            // Otherwise bounceTable sets the speed, halved.
            if (distance < liftSlowDistance) {
                speed = distance / 6 + 1;
            } else {
                speed = -bounceTable[timer > bounceTableMax ? bounceTableMax : (int) timer] >> 1;
            }
            // Carries every entity stacked exactly above the lift, found cell by cell upward from
            // its top.
            int riderY = y - 8;
            int rider;
            switch (mode & 3) {
                case 0:
                    for (; (rider = findEntityExact(x, riderY, -1)) >= 0; riderY -= 16) {
                        entY[rider] += speed;
                    }
                    liftY[lift] = (short) (y + speed);
                    break;
                case 1:
                    for (; (rider = findEntityExact(x, riderY, -1)) >= 0; riderY -= 16) {
                        entY[rider] -= speed;
                    }
                    liftY[lift] = (short) (y - speed);
                    break;
                case 2:
                    for (; (rider = findEntityExact(x, riderY, -1)) >= 0; riderY -= 16) {
                        int riderX;
                        entX[rider] = (riderX = entX[rider]) - speed;
                        int riderRow = entY[rider];
                        // A rider whose leading edge runs into an entity or solid point is put
                        // back at the centre of the cell it was in, so it is no longer exactly on
                        // the lift and stops being carried.
                        if (findEntityAt(riderX - 8, riderRow, rider) >= 0 || isBlocked(riderX - 8, riderRow)) {
                            entX[rider] = (riderX & ~0xf) + 8;
                        }
                    }
                    liftX[lift] = (short) (liftX[lift] - speed);
                    break;
                case 3:
                    for (; (rider = findEntityExact(x, riderY, -1)) >= 0; riderY -= 16) {
                        int riderX;
                        entX[rider] = (riderX = entX[rider]) + speed;
                        int riderRow = entY[rider];
                        if (findEntityAt(riderX + 8, riderRow, rider) >= 0 || isBlocked(riderX + 8, riderRow)) {
                            entX[rider] = (riderX & ~0xf) + 8;
                        }
                    }
                    liftX[lift] = (short) (liftX[lift] + speed);
                    break;
                default:
                    continue;
            }
        }
    }

    private static void drawLifts(Graphics graphics) {
        int lift = liftCount;
        while (--lift >= 0) {
            Image image = liftFrames[(liftFrame[lift]++ & 0xff) % liftFrameCount];
            short x = liftX[lift];
            short y = liftY[lift];
            int drawX = x * 5 / 4;
            int drawY = y * 5 / 4;
            graphics.drawImage(image, drawX - scrollX - (image.getWidth() >> 1), drawY + offsetY, 0);
        }
    }

    /**
     * Returns a lift whose centre is strictly within 8 pixels of x and whose top is between y - 16
     * and y, or -1. Entities probe 9 pixels below their centre: an entity at 40 probes 49, which
     * finds a lift whose top is 48.
     */
    private static int findLiftAt(int x, int y) {
        int lift = liftCount;
        short top;
        short centreX;
        do {
            if (--lift < 0) {
                return -1;
            }
            top = liftY[lift];
        } while ((centreX = liftX[lift]) <= x - 8 || centreX >= x + 8 || y < top || y > top + 16);
        return lift;
    }

    private static void initCrushers(int count) {
        crushX = new short[count];
        crushY = new short[count];
        crushState = new byte[count];
        crushFrame = new byte[count];
        crushHit = new boolean[count];
        crushCount = count;
    }

    /**
     * Advances crusher stages. A crusher resting in frame 0 starts its stage animation when an
     * entity is above it, after an explosion hit it, or by itself in stage 3; the entity above
     * gets a reaction from set 1. The animation steps on even ticks, and at its end the stage
     * advances, stage 4 becoming -1, removed.
     */
    private static void updateCrushers() {
        int crusher = crushCount;
        while (--crusher >= 0) {
            if (crushState[crusher] >= 0) {
                byte frame;
                if ((frame = crushFrame[crusher]) != 0) {
                    if ((tickCount & 1) != 0) {
                        continue;
                    }
                    // Stages 0 and 1 block movement, so two triggers are needed before the cell
                    // opens; after a hit every remaining stage chains without waiting.
                    if (frame >= crushAnims[crushState[crusher]].frames.length - 1) {
                        crushFrame[crusher] = 0;
                        if (++crushState[crusher] < 4) {
                            continue;
                        }
                        crushState[crusher] = -1;
                    } else {
                        crushFrame[crusher] = (byte) (crushFrame[crusher] + 1);
                    }
                } else {
                    int above;
                    if ((above = findEntityAt(crushX[crusher], crushY[crusher] - 16, -1)) < 0 && !crushHit[crusher] && crushState[crusher] < 3) {
                        continue;
                    }
                    if (above >= 0) {
                        startReaction(above, actionSets[1]);
                    }
                    crushFrame[crusher] = (byte) (crushFrame[crusher] + 1);
                }
            }
        }
    }

    private static void drawCrushers(Graphics graphics) {
        int crusher = crushCount;
        while (--crusher >= 0) {
            if (crushState[crusher] >= 0) {
                short x = crushX[crusher];
                short y = crushY[crusher];
                int drawX = x * 5 / 4;
                int drawY = y * 5 / 4;
                SpriteSheet anim = crushAnims[crushState[crusher]];
                byte frame = crushFrame[crusher];
                graphics.drawImage(anim.frames[frame], drawX - anim.offsetX[frame] - scrollX, drawY - anim.offsetY[frame] + offsetY, 0);
            }
        }
    }

    private static void initBombs(int count) {
        bombX = new short[count];
        bombY = new short[count];
        bombFuse = new byte[count];
        bombFallStep = new short[count];
        bombCount = count;
    }

    /**
     * Steps each live bomb. A bomb with an entity right above it is lit; a resting bomb with no
     * support starts falling on the next tick and is lit when it lands on an entity or solid
     * point. A lit bomb stays put while its fuse of 8 counts down to 1 over seven ticks, then on
     * the next tick it blasts the eight surrounding cells, disappears and clears the selection.
     */
    private static void updateBombs() {
        int bomb = bombCount;
        while (--bomb >= 0) {
            short x = bombX[bomb];
            short y = bombY[bomb];
            if (x >= 0) {
                if (bombFuse[bomb] == 1) {
                    explodeAt(x, y - 16);
                    explodeAt(x, y + 16);
                    explodeAt(x - 16, y);
                    explodeAt(x + 16, y);
                    explodeAt(x - 16, y - 16);
                    explodeAt(x - 16, y + 16);
                    explodeAt(x + 16, y - 16);
                    explodeAt(x + 16, y + 16);
                    bombX[bomb] = -1;
                    selectedIndex = -1;
                    continue;
                }
                if (bombFuse[bomb] > 0) {
                    bombFuse[bomb]--;
                    continue;
                }
                if (findEntityAt(x, y - 16, -1) >= 0) {
                    bombFuse[bomb] = 8;
                    addBoom(x, y);
                }
                short fall;
                // A bomb resting on a lift does not start falling.
                if ((fall = bombFallStep[bomb]) == 0 && findEntityAt(x, y + 16, -1) < 0 && !isBlocked(x, y + 16) && findLiftAt(x, y + 8 + 1) < 0) {
                    bombFallStep[bomb] = 1;
                }
                if (fall != 0) {
                    int below;
                    int newY;
                    if ((below = findEntityAt(x, y + 16, -1)) >= 0) {
                        newY = entY[below] - 16;
                        bombFuse[bomb] = 8;
                        addBoom(x, newY);
                    } else if (isBlocked(x, y + 16)) {
                        newY = (y & ~0xf) + 8;
                        bombFuse[bomb] = 8;
                        addBoom(x, newY);
                    } else {
                        short step = bombFallStep[bomb]++;
                        newY = y - bounceTable[step > bounceTableMax ? bounceTableMax : (int) step];
                    }
                    bombY[bomb] = (short) newY;
                }
            }
        }
    }

    /**
     * Hits one point: a character there is removed as in a match, a crusher covering the point is
     * marked hit, and any live bomb covering it is lit with a full fuse of 8, which restarts a
     * fuse already burning. Blocks are not removed.
     */
    private static void explodeAt(int x, int y) {
        int hit;
        int type;
        if ((hit = findEntityAt(x, y, -1)) >= 0 && (type = entType[hit]) <= 8) {
            spawnBlast((short) x, (short) y, type);
            markPieceCleared(type);
            killCount++;
            entType[hit] = -1;
        }
        int crusher = crushCount;
        while (--crusher >= 0) {
            if (crushState[crusher] >= 0) {
                int left = crushX[crusher] - 8;
                int top = crushY[crusher] - 8;
                if (x >= left && x <= left + 16 && y >= top && y <= top + 16) {
                    crushHit[crusher] = true;
                }
            }
        }
        int bomb = bombCount;
        while (--bomb >= 0) {
            short centreX;
            if ((centreX = bombX[bomb]) >= 0) {
                int top = bombY[bomb] - 8;
                if (x >= centreX - 8 && x <= centreX + 8 && y >= top && y <= top + 16) {
                    bombFuse[bomb] = 8;
                }
            }
        }
    }

    private static void drawBombs(Graphics graphics) {
        int bomb = bombCount;
        while (--bomb >= 0) {
            short x;
            if ((x = bombX[bomb]) >= 0) {
                short y = bombY[bomb];
                int drawX = x * 5 / 4;
                int drawY = y * 5 / 4;
                graphics.drawImage(bombImage, drawX - bombHalfW - scrollX, drawY - bombHalfH + offsetY, 0);
            }
        }
    }

    private static void initTeleports(int count) {
        teleX = new short[count];
        teleY = new short[count];
        teleKind = new byte[count];
        teleTimer = new byte[count];
        teleCount = count;
    }

    /**
     * When an entity stands centred in a teleporter cell, flags it as teleporting and sets homeX
     * and homeY to the partner teleporter of the same kind. If the partner cell is occupied the
     * destination is the entity's own position, so the warp plays in place.
     */
    private static void checkTeleport(int x, int y, int index) {
        int tele = teleCount;
        teleports:
        while (--tele >= 0) {
            if (teleX[tele] == x && teleY[tele] - 8 == y) {
                entState[index] |= 0x10;
                byte kind = teleKind[tele];
                int other = teleCount;
                do {
                    if (--other < 0) {
                        continue teleports;
                    }
                } while (tele == other || teleKind[other] != kind);
                int destX = teleX[other];
                int destY = teleY[other] - 8;
                if (findEntityAt(destX, destY, index) >= 0) {
                    destX = x;
                    destY = y;
                }
                homeX[index] = destX;
                homeY[index] = destY;
                return;
            }
        }
    }

    /**
     * Draws each teleporter and its sparkle. An idle teleporter starts a sparkle with a 1 in 64
     * chance per draw at frame teleFrames, which counts down every second draw, so the sparkle
     * plays from its last frame to frame 0; frame 0 shows while idle.
     */
    private static void drawTeleports(Graphics graphics) {
        int tele = teleCount;
        while (--tele >= 0) {
            short x = teleX[tele];
            short y = teleY[tele];
            int drawX = x * 5 / 4;
            int drawY = y * 5 / 4;
            graphics.drawImage(teleImage, drawX - teleOffX - scrollX, drawY - teleOffY + offsetY + 2, 0);
            byte frame = teleTimer[tele];
            if ((MathUtil.nextRandom() & 0x3f) == 0 && frame == 0) {
                teleTimer[tele] = (byte) teleFrames;
            }
            if (frame > 0 && (frameCount & 1) == 0) {
                teleTimer[tele]--;
            }
            graphics.drawImage(teleAnim.frames[frame], drawX - teleAnim.offsetX[frame] - scrollX, drawY - teleAnim.offsetY[frame] + offsetY + 2, 0);
        }
    }

    private static void initTraps(int count) {
        trapX = new short[count];
        trapY = new short[count];
        trapKind = new byte[count];
        trapCount = count;
    }

    /**
     * Returns false, with a reaction from set 3 for kind 1 or set 4 for kind 0, when a gate of the
     * given direction kind sits exactly at the point; true otherwise.
     */
    private static boolean passesOneway(int x, int y, int direction, int index) {
        int trap = trapCount;
        do {
            if (--trap < 0) {
                return true;
            }
        } while (x != trapX[trap] || y != trapY[trap] || direction != trapKind[trap]);
        startReaction(index, actionSets[direction != 0 ? 3 : 4]);
        return false;
    }

    private static void initHoles(int count) {
        holeX = new short[count];
        holeY = new short[count];
        holeCount = count;
    }

    /**
     * Returns true, with a reaction from set 2, when the point is the cell centre directly above a
     * hole; false otherwise.
     */
    private static boolean isHole(int x, int y, int index) {
        int hole = holeCount;
        do {
            if (--hole < 0) {
                return false;
            }
        } while (x != holeX[hole] || y != holeY[hole]);
        startReaction(index, actionSets[2]);
        return true;
    }

    /**
     * The file count covers magnets and switches together, so each list gets half of it.
     */
    private static void initSwitches(int count) {
        int half;
        magnetX = new short[half = count >> 1];
        magnetY = new short[half];
        magnetKind = new byte[half];
        switchX = new short[half];
        switchY = new short[half];
        switchKind = new byte[half];
        switchTimer = new byte[half];
        switchCount = half;
    }

    /**
     * While an entity stands exactly on a switch, each magnet of the same kind pulls the first
     * entity found below it, probing down in 8-pixel steps until a solid point ends the search.
     * The pulled entity is deselected, given state 36 (falling plus pulled) and moved up by
     * bounceTable entries, the opposite sign to a fall, until it reaches limit, the centre of the
     * cell under the magnet, where it also takes the magnet's x.
     */
    private static void updateSwitches() {
        int switchIndex = switchCount;
        while (--switchIndex >= 0) {
            if (findEntityExact(switchX[switchIndex], switchY[switchIndex], -1) >= 0) {
                byte timer;
                if ((timer = switchTimer[switchIndex]) == 0) {
                    switchTimer[switchIndex]++;
                }
                byte kind = switchKind[switchIndex];
                int magnet = switchCount;
                magnets:
                while (--magnet >= 0) {
                    if (kind == magnetKind[magnet]) {
                        short pullX = magnetX[magnet];
                        int probeY;
                        int limit = (probeY = magnetY[magnet]) + 16;
                        int pulled;
                        do {
                            probeY += 8;
                            if (isBlocked(pullX, probeY)) {
                                continue magnets;
                            }
                        } while ((pulled = findEntityAt(pullX, probeY, -1)) < 0);
                        if (pulled == selectedIndex) {
                            selectedIndex = -1;
                        }
                        entState[pulled] = 36;
                        entFallStep[pulled] = 0;
                        int currentY = entY[pulled];
                        int tableIndex;
                        if (timer > bounceTableMax) {
                            tableIndex = bounceTableMax;
                        } else {
                            tableIndex = switchTimer[switchIndex];
                            switchTimer[switchIndex] = (byte) (tableIndex + 1);
                        }
                        int newY = currentY + bounceTable[tableIndex];
                        entY[pulled] = newY;
                        if (newY < limit) {
                            entY[pulled] = limit;
                            entX[pulled] = pullX;
                        }
                    }
                }
                continue;
            }
            // On release the timer resets, and the entity's fall restarts from bounceTable index 0
            // because the pull reset its fall step.
            switchTimer[switchIndex] = 0;
        }
    }

    /**
     * Plays the current level's demoSteps entry as (command, argument) pairs: 0 waits that many
     * ticks, 1 selects that entity and moves the camera to it, 2 and 3 queue left and right moves.
     * Nothing is read while a wait counts or the camera moves, and queued moves go out one at a
     * time whenever the selected entity stands. Once the entry is exhausted, loadLevel runs with
     * demoMode still set and so starts the playable level.
     */
    private static void updateDemo() {
        if (!demoMode) {
            return;
        }
        if (demoWait <= 0 && !cameraMoving) {
            if (selectedIndex >= 0) {
                if (demoLeftMoves > 0) {
                    if (entState[selectedIndex] == 0) {
                        demoLeftMoves--;
                        moveLeft(selectedIndex);
                    }
                    return;
                }
                if (demoRightMoves > 0) {
                    if (entState[selectedIndex] == 0) {
                        demoRightMoves--;
                        moveRight(selectedIndex);
                    }
                    return;
                }
            }
            byte[] steps = demoSteps[levelNo - 1];
            if (demoStep >= steps.length) {
                loadLevel(levelNo);
                return;
            }
            switch (steps[demoStep]) {
                case 0:
                    demoWait = steps[demoStep + 1];
                    break;
                case 1:
                    selectedIndex = steps[demoStep + 1];
                    targetCamX = entX[selectedIndex];
                    targetCamY = entY[selectedIndex];
                    cameraMoving = true;
                    moveFrame = 0;
                    break;
                case 2:
                    demoLeftMoves = steps[demoStep + 1];
                    break;
                case 3:
                    demoRightMoves = steps[demoStep + 1];
                    break;
                default:
                    break;
            }
            demoStep += 2;
            return;
        }
        demoWait--;
    }

    /**
     * Scores the finished level, advances and saves progress, then loops drawing the frozen level
     * with fireworks and a score panel until the player continues or saves a score. Continue loads
     * the next level; save opens name entry, stores the name and high score once and returns the
     * choice to continue.
     */
    private static void runLevelComplete(Graphics graphics) {
        if (!levelDone) {
            return;
        }
        try {
            // The penalty is one point per retry beyond the first: 6 kills with retryCount 3 add 6
            // - 2 = 4.
            int retryPenalty = -(retryCount - 1) * 1;
            score += killCount + retryPenalty;
            if (score < 0) {
                score = 0;
            }
            retryCount = 0;
            // levelNo is advanced and saved before the panel appears, so the next level is where
            // play resumes if the game stops here.
            levelNo++;
            saveProgress();
            SoundManager.playMidi("win", -1);
            int lineH = BitmapFont.getLineHeight(0) + 2;
            int smallLineH = BitmapFont.getLineHeight(1) + 2;
            BitmapFont.lookupText("complete");
            bscoreData = BitmapFont.lookupText("bscore");
            rscoreData = BitmapFont.lookupText("rscore");
            tscoreData = BitmapFont.lookupText("tscore");
            mscoreData = BitmapFont.lookupText("mscore");
            int top = 320 - ((bscoreData.length + 1) + (rscoreData.length + 1) + (tscoreData.length + 1)) * lineH >> 1;
            int bWidth = maxWidth(bscoreData, 0, 0);
            int rWidth = maxWidth(rscoreData, 0, bWidth);
            int tWidth;
            int margin;
            // margin centres the widest label plus six glyph widths across 240 pixels, but never
            // drops below 2.
            if ((margin = 240 - ((tWidth = maxWidth(tscoreData, 0, rWidth)) + BitmapFont.getGlyphWidth((byte) 25, 0) * 6) >> 1) < 2) {
                margin = 2;
            }
            int barY = 320 - smallLineH - 2;
            clipH = 0;
            menuSel = 0;
            boolean saved = false;
            barW = BitmapFont.getTextWidth(mscoreData[menuSel], 1) + lineH;
            barX = barTarget = menuSel == 0 ? 240 - barW : 0;
            GameCanvas.setModePaused();
            GameCanvas.resetKeys();
            while (true) {
                // Each pass targets 30 ms: it sleeps for what remains, or only yields when drawing
                // ran over.
                long deadline = System.currentTimeMillis() + 30L;
                draw(graphics);
                // Every eighth pass a blast of a random kind from 1 to 8 goes off at a random
                // spot.
                if ((++scrollFrame & 7) == 0) {
                    spawnBlast((short) (scrollX + MathUtil.nextRandomArithmetic() % 240), (short) (MathUtil.nextRandomArithmetic() % 320 - offsetY), (MathUtil.nextRandomArithmetic() & 7) + 1);
                }
                GameCanvas.clearMode();
                GameCanvas.keyState = GameCanvas.pollKey();
                // Key bits 0x2000000 and 0x1000000 pick save or continue directly and then act as
                // a confirm; save is no longer offered once a score was saved.
                if ((GameCanvas.keyState & 0x2000000) != 0 && !saved) {
                    menuSel = 1;
                    GameCanvas.keyState = 256;
                    System.out.println("\u6309\u952e");
                }
                if ((GameCanvas.keyState & 0x1000000) != 0) {
                    menuSel = 0;
                    GameCanvas.keyState = 256;
                    System.out.println("\u6309\u952e0");
                }
                if ((GameCanvas.keyState & 0x100) != 0) {
                    GameCanvas.resetKeys();
                    SoundManager.stopMusic();
                    switch (menuSel) {
                        case 0:
                            GameCanvas.resetKeys();
                            loadLevel(levelNo);
                            GameCanvas.setModeIdle();
                            return;
                        case 1:
                            SoundManager.playMidi("game", -1);
                            GameMidlet.showNameInput();
                            // Waits for the name screen to fill GameMidlet.out, then brings the
                            // game canvas back full screen.
                            while (GameMidlet.out == null) {
                                Thread.sleep(30L);
                            }
                            Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.gameCanvas);
                            Thread.sleep(30L);
                            GameMidlet.gameCanvas.setFullScreenMode(true);
                            Thread.sleep(30L);
                            // An empty name stores nothing and leaves the save choice available.
                            if (GameMidlet.out.length > 0) {
                                RecordStorage.putEntry("cna", GameMidlet.out);
                                RecordStorage.saveToStore();
                                MainMenu.insertHighScore(GameMidlet.out, score);
                                String name = new String(GameMidlet.out);
                                System.out.println(new StringBuffer("a.text").append(name).toString());
                                saved = true;
                            }
                            menuSel = 0;
                            barW = BitmapFont.getTextWidth(mscoreData[menuSel], 1) + lineH;
                            barTarget = menuSel == 0 ? 240 - barW : 0;
                            break;
                        default:
                            break;
                    }
                }
                // Any of bits 2, 4, 0x20 or 0x40 toggles between the two choices while saving is
                // still possible.
                if ((GameCanvas.keyState & 0x66) != 0 && !saved) {
                    GameCanvas.resetKeys();
                    menuSel = menuSel + 1 & 1;
                    barW = BitmapFont.getTextWidth(mscoreData[menuSel], 1) + lineH;
                    barTarget = menuSel == 0 ? 240 - barW : 0;
                }
                if (barX != barTarget) {
                    barX += (barTarget - barX >> 2) + (barTarget > barX ? 1 : -1);
                }
                // The clip grows 11 pixels per pass, wiping the panel in from the top over about
                // 29 passes for 320 pixels.
                graphics.setClip(0, 0, 240, clipH += 11);
                graphics.setColor(16765749);
                graphics.fillRect(0, 1, 240, lineH + 8);
                graphics.setColor(0);
                graphics.drawString("!!\u606d\u559c\u8fc7\u5173!!", 120, 3, 17);
                int rowY = top + (lineH >> 1);
                graphics.drawImage(deImage, margin + 30, rowY + 7, 17);
                BitmapFont.drawString(String.valueOf(killCount), 240 - margin, rowY + (lineH >> 1), graphics, 0);
                int penaltyY = rowY + lineH * 3;
                graphics.drawImage(kouImage, margin + 30, penaltyY + 7, 17);
                BitmapFont.drawString(String.valueOf(retryPenalty), 240 - margin, penaltyY + (lineH >> 1), graphics, 0);
                int totalY = penaltyY + lineH * 3;
                graphics.drawImage(zongImage, margin + 30, totalY + 7, 17);
                BitmapFont.drawString(String.valueOf(score), 240 - margin, totalY + (lineH >> 1), graphics, 0);
                graphics.setColor(13202433);
                graphics.fillRect(0, barY - 1 - 10, 240, smallLineH + 10);
                graphics.setColor(16765749);
                graphics.fillRect(barX, barY - 1 - 10, barW, smallLineH + 10);
                graphics.setColor(0);
                graphics.drawString("\u7ee7\u7eed", 187, 297, 20);
                if (!saved) {
                    graphics.drawString("\u4fdd\u5b58\u5206\u6570", 1, 297, 20);
                }
                graphics.setClip(0, 0, 240, 320);
                GameMidlet.gameCanvas.repaintNow();
                long wait;
                if ((wait = deadline - System.currentTimeMillis()) > 0L) {
                    Thread.sleep(wait);
                    continue;
                }
                Thread.yield();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns the widest line's width in the given font, or minimum if that is larger; feeding
     * each result in as the next minimum gives the widest of several texts.
     */
    private static int maxWidth(byte[][] lines, int font, int minimum) {
        int widest = 0;
        int line = lines.length;
        while (--line >= 0) {
            int width = BitmapFont.getTextWidth(lines[line], font);
            if (widest < width) {
                widest = width;
            }
        }
        if (widest > minimum) {
            return widest;
        }
        return minimum;
    }

    /**
     * Shown when no file exists for the level being loaded. Clears saved progress, scrolls a text
     * block up from y 320 and waits for a key with bit 0x100 or 0x1000000, which opens name entry,
     * stores the high score and sets GameCanvas.state to 6.
     */
    private static void runGameOver() {
        try {
            GameCanvas.resetKeys();
            GameCanvas.setGraphics(screen);
            GameCanvas.setModeIdle();
            int lineH = BitmapFont.getLineHeight(0) + 2;
            int smallLineH = BitmapFont.getLineHeight(1) + 2;
            BitmapFont.lookupText("gameover");
            bscoreData = BitmapFont.wrapText(BitmapFont.lookupText("title"), 240 - lineH, 1);
            mscoreData = BitmapFont.lookupText("gexit");
            barW = BitmapFont.getTextWidth(mscoreData[menuSel], 1) + lineH;
            barX = barTarget = menuSel == 0 ? 240 - barW : 0;
            scrollFrame = 320;
            int barY = 320 - smallLineH - 2;
            clearProgress();
            while (true) {
                long deadline = System.currentTimeMillis() + 30L;
                GameCanvas.keyState = GameCanvas.pollKey();
                if ((GameCanvas.keyState & 0x1000100) != 0) {
                    GameCanvas.resetKeys();
                    GameMidlet.showNameInput();
                    while (GameMidlet.out == null) {
                        Thread.sleep(30L);
                    }
                    Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.gameCanvas);
                    Thread.sleep(30L);
                    GameMidlet.gameCanvas.setFullScreenMode(true);
                    Thread.sleep(30L);
                    if (GameMidlet.out.length > 0) {
                        RecordStorage.putEntry("cna", GameMidlet.out);
                        RecordStorage.saveToStore();
                        MainMenu.insertHighScore(GameMidlet.out, score);
                    }
                    GameCanvas.resetKeys();
                    GameCanvas.setGraphics(screen);
                    GameCanvas.state = 6;
                    GameCanvas.resetKeys();
                    return;
                }
                screen.setColor(16765749);
                screen.fillRect(0, 0, 240, 320);
                int textY;
                if ((textY = scrollFrame) > -lineH && textY < 320) {
                    screen.setColor(0);
                    screen.drawString("\u606d\u559c\u901a\u5173!", 120, textY, 17);
                    screen.drawString("\u60a8\u5df2\u7ecf\u5b8c\u6210\u4e86\u6240", 120, textY + 20, 17);
                    screen.drawString("\u6709\u7684\u5173\u5361\u4efb\u52a1.", 120, textY + 40, 17);
                    screen.drawString("\u611f\u8c22\u60a8\u7684\u652f\u6301!", 120, textY + 60, 17);
                    screen.drawString("\u661f\u6cb3\u6e38\u620f", 120, textY + 80, 17);
                }
                // Scrolling stops once the text top plus a line height reaches 160, so with lineH
                // 18 the block rests at y 142.
                if (textY + lineH > 160) {
                    scrollFrame--;
                }
                screen.setColor(16772475);
                screen.fillRect(0, 1, 240, lineH + 8);
                screen.setColor(0);
                screen.drawString("! \u6e38\u620f\u7ed3\u675f !", 120, 3, 17);
                screen.fillRect(140, barY - 1 - 7, 240, smallLineH + 15);
                screen.setColor(255, 255, 255);
                screen.drawString("\u4fdd\u5b58\u5f97\u5206", 194, barY - 6, 17);
                GameCanvas.clearMode();
                GameMidlet.gameCanvas.repaintNow();
                long wait;
                if ((wait = deadline - System.currentTimeMillis()) > 0L) {
                    Thread.sleep(wait);
                    continue;
                }
                Thread.yield();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Stores the level as one byte and score and retry count as big-endian 16-bit values; score
     * 300 is written as 1 and 44, and anything above 65535 keeps only its low 16 bits.
     */
    private static void saveProgress() {
        RecordStorage.putEntry("level", new byte[]{(byte) levelNo});
        RecordStorage.putEntry("score", new byte[]{(byte) (score >> 8), (byte) score});
        RecordStorage.putEntry("retry", new byte[]{(byte) (retryCount >> 8), (byte) retryCount});
        RecordStorage.saveToStore();
    }

    /**
     * Reads the same records, defaulting to level 1, score 0 and no retries when an entry is
     * missing; the level byte is read signed while score and retries are read unsigned.
     */
    private static void loadProgress() {
        byte[] levelData;
        levelNo = (levelData = RecordStorage.getEntry("level")) == null ? 1 : (int) levelData[0];
        byte[] scoreData;
        score = (scoreData = RecordStorage.getEntry("score")) == null ? 0 : (scoreData[0] & 0xff) << 8 | scoreData[1] & 0xff;
        byte[] retryData;
        retryCount = (retryData = RecordStorage.getEntry("retry")) == null ? 0 : (retryData[0] & 0xff) << 8 | retryData[1] & 0xff;
    }

    public static void clearProgress() {
        RecordStorage.putEntry("level", (byte[]) null);
        RecordStorage.putEntry("score", (byte[]) null);
        RecordStorage.putEntry("retry", (byte[]) null);
        RecordStorage.saveToStore();
    }

    /**
     * boomFrameCount comes from the boom sheet and sets how long each boom lasts.
     */
    private static void initBooms() throws Exception {
        boomX = new short[8];
        boomY = new short[8];
        boomTimer = new byte[96];
        boomCount = 0;
        boomAnim = SpriteSheet.loadSprite("boom");
        boomFrameCount = (byte) boomAnim.frameCount;
    }

    /**
     * Takes the lowest free slot and starts its timer at twice the frame count so each frame shows
     * for two draws; with all eight slots busy the boom is dropped.
     */
    private static void addBoom(int x, int y) {
        for (int slot = 0; slot < 8; slot++) {
            if (boomTimer[slot] == 0) {
                boomX[slot] = (short) x;
                boomY[slot] = (short) y;
                boomTimer[slot] = (byte) (boomFrameCount << 1);
                if (boomCount < slot + 1) {
                    boomCount = slot + 1;
                }
                return;
            }
        }
    }

    /**
     * Counts each boom down once per draw and shows frame timer >> 1, so the sheet plays from its
     * last frame to frame 0. When one finishes, boomCount shrinks to just past the highest slot
     * still running.
     */
    private static void drawBooms(Graphics graphics) {
        int slot = boomCount;
        while (--slot >= 0) {
            if (boomTimer[slot] > 0) {
                byte timer = --boomTimer[slot];
                if (timer == 0) {
                    int last = boomCount;
                    while (--last >= 0 && boomTimer[last] <= 0) {
                    }
                    boomCount = last + 1;
                }
                short x = boomX[slot];
                short y = boomY[slot];
                int drawX = x * 5 / 4;
                int drawY = y * 5 / 4;
                int frame = timer >> 1;
                graphics.drawImage(boomAnim.frames[frame], drawX - scrollX - boomAnim.offsetX[frame], drawY + offsetY - boomAnim.offsetY[frame], 0);
            }
        }
    }

    /**
     * Drops references to the level's images and arrays so their memory can be reclaimed; init
     * must run again before update or draw.
     */
    public static void release() {
        particleImages = null;
        particleLife = null;
        sinTable3 = null;
        blowImages = null;
        particleX = null;
        particleY = null;
        bombImage = null;
        bombFallStep = null;
        bombFuse = null;
        bombX = null;
        bombY = null;
        bscoreData = null;
        mscoreData = null;
        rscoreData = null;
        tscoreData = null;
        crushFrame = null;
        crushHit = null;
        crushAnims = null;
        crushState = null;
        crushX = null;
        crushY = null;
        cursorImages = null;
        cursorSetImages = null;
        cursorWayImages = null;
        demoData = null;
        demoScript = null;
        bounceTable = null;
        screen = null;
        liftFrames = null;
        magnetImage = null;
        magnetSwitchImage = null;
        objImages = null;
        skyImages = null;
        trapImage = null;
        onewayImages = null;
        pieceKind = null;
        lineImage = null;
        sparkImages = null;
        pieceState = null;
        pieceX = null;
        liftFrame = null;
        liftTimer = null;
        liftMode = null;
        liftX = null;
        liftY = null;
        switchTimer = null;
        magnetKind = null;
        switchKind = null;
        switchX = null;
        switchY = null;
        magnetX = null;
        magnetY = null;
        solidGrid = null;
        charAnims = null;
        actionSets = null;
        entState = null;
        entFallStep = null;
        entType = null;
        entOverlay = null;
        entOverlayTick = null;
        entOverlayFrame = null;
        entAnim = null;
        entPhase = null;
        entOverlayFrame = null;
        homeX = null;
        homeY = null;
        entX = null;
        entY = null;
        levelBuffer = null;
        skyXs = null;
        skyYs = null;
        idleAnim = null;
        funAnim = null;
        teleTimer = null;
        teleKind = null;
        teleModAnims = null;
        teleImage = null;
        teleAnim = null;
        teleX = null;
        teleY = null;
        holeX = null;
        holeY = null;
        trapKind = null;
        trapX = null;
        trapY = null;
    }
}
