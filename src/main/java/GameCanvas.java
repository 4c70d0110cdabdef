/*
 * Runs the game on one thread, started from showNotify, which steps a state machine in state every
 * 30 ms. The states cover a loading splash (1), a yes/no sound menu (3), a splash that slides in
 * as strips (4), loading and running the main menu (6, 7), and loading and running a level (8, 9).
 * Key events from the platform thread become bit masks in the 16-slot keyQueue ring, and pollKey
 * reads back one slot per frame into keyState. Every screen draws into the static 240x320 buffer
 * through bufferGraphics, and paint only copies that buffer to the display. drawPressScreen reads
 * expTable, which drawSoundMenu loads, so state 3 must run before state 4. releaseResources nulls
 * the screens' arrays so each screen rebuilds them on its next call.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Screen being stepped by run; the game loop ends once this is set below zero.
   */
  public static int state;
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static boolean paused;
  public static Image yesImage;
  public static Image noImage;
  public static Image keyImage;
  public static Image key0Image;
  public static Image soundImage;
  public static Image inImage;
  public static Image okImage;
  public static final Image buffer = Image.createImage(240, 320);
  public static final Graphics bufferGraphics = buffer.getGraphics();
  public static Image splashImage;

  /**
   * Mask polled for the current frame. Bits 2, 4, 32, 64 and 256 come from direction and fire
   * presses, and 1<<24 and 1<<25 come from the two grouped key code sets in keyPressed.
   */
  public static int keyState = 0;

  /**
   * Raw code of the last pressed key, zeroed by any release or by resetKeys; the intro screens
   * test it directly for -6 and -7.
   */
  public static int heldKey = 0;

  // ring buffer of key bit masks, 16 slots
  public static final int[] keyQueue = new int[16];
  /**
   * Slot that presses OR into; it only advances when a release or a grouped key code writes the
   * next slot.
   */
  public static int keyWriteIndex;
  /**
   * Next slot pollKey returns; when it equals keyWriteIndex, the ring holds only the current mask.
   */
  public static int keyReadIndex;
  public static byte[][] soundData;
  public static short[][] offsets;
  public static short[][] decays;
  /**
   * Per text entry: the high byte is a signed horizontal step, and the low byte is an index into
   * expTable that advances during the exit animation.
   */
  public static short[][] counters;
  public static short[] sinTable;
  public static byte[] expTable;
  public static int frame;
  public static int listTop;
  /**
   * Left edge of the sound menu highlight bar; it starts at 240 and slides left.
   */
  public static int slideX;
  public static int currentY;
  /**
   * currentY eases toward targetY, which is the row of the current selection.
   */
  public static int targetY;
  public static int selected;
  public static boolean exiting;
  /**
   * Frame count for the strip animation, reset to 0 when the exit starts so the strips move again
   * from the same start.
   */
  public static int pressFrame;
  public static byte[][] pressData;
  private static int transition = 0;

  /**
   * 1 while runFrames should keep repainting; clearMode sets it to 0 every frame, and
   * setModePaused and setModeIdle set 2 and 3.
   */
  public static int mode = 0;

  public GameCanvas()
  {
    setFullScreenMode(true);
    try {
      yesImage = Image.createImage("/image/yes.png");
      noImage = Image.createImage("/image/no.png");
      keyImage = Image.createImage("/image/key.png");
      key0Image = Image.createImage("/image/key0.png");
      soundImage = Image.createImage("/image/isSound.png");
      inImage = Image.createImage("/image/in.png");
      okImage = Image.createImage("/image/ok.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts the game thread only on the first show, moving state from 0 to 1. Later shows restart
   * the music for the menu (7) or a level (9), using the demo track when GameLevel.demoMode is
   * set.
   */
  public final void showNotify() {
    setFullScreenMode(true);
    if (state == 0) {
      state = 1;
      new Thread(this).start();
    }
    if (state == 7) {
      SoundManager.stopMusic();
      MainMenu.playMenuMusic();
    }
    if ((state == 9) && (GameLevel.demoMode))
    {
      SoundManager.stopMusic();
      SoundManager.playMidi("demo", -1);
    }
    if ((state == 9) && (!GameLevel.demoMode))
    {
      SoundManager.stopMusic();
      SoundManager.playMidi("game", -1);
    }

  }

  /**
   * Pauses unless the level is finished, and stops music in every case.
   */
  public final void hideNotify()
  {
    if (!(GameLevel.levelDone))
      paused = true;
    SoundManager.stopMusic();
  }

  /**
   * Only copies the offscreen buffer; all drawing happens on the game thread.
   */
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    g.drawImage(buffer, 0, 0, 0);
  }

  private static Graphics getGraphics() {
    return bufferGraphics;
  }

  public final void repaintNow() {
    repaint();
    serviceRepaints();
  }

  /**
   * Game thread body: it steps the current state, repaints, sleeps out the 30 ms frame, and tears
   * down the midlet when the loop ends.
   */
  public final void run() {
    try {
       Graphics g = null;
      do {
        // bufferGraphics is created along with the class, so this wait normally ends on its first
        // pass.
        if ((g = getGraphics()) != null) {
          break;
        }
        Thread.sleep(30L); } while (true);
      String platform = System.getProperty("microedition.platform");
      platform.toLowerCase().indexOf("nokia6600");

      g.setFont(font);
      setFullScreenMode(true);
      while (state >= 0) {
        // Each frame is budgeted 30 ms from its start; whatever is left after the repaint is
        // slept.
        long endTime = System.currentTimeMillis() + 30L;
        g.setClip(0, 0, 240, 320);
        setFullScreenMode(true);
        keyState = pollKey();
        switch (state) {
        default:
          break;
        case 1:
          g.setColor(16765749);
          g.fillRect(0, 0, 240, 320);
          g.setColor(0);
          g.drawString("加载中...", 120, 160, 17);
          repaintNow();
          // The deadline is taken before the loads below, so loading time counts against the 3 s.
          long splashDuration = System.currentTimeMillis() + 3000L;
          BitmapFont.loadFonts();
          BitmapFont.lookupText("press");
          splashImage = Image.createImage("/splash.png");
          SpriteSheet.loadSprite("soft").getFrames();
          // Holds the loading screen for up to 3 s, or until a polled keyState is 256. Each check
          // sleeps 1–32 ms, since & 31 gives 0..31.
          while ((splashDuration > System.currentTimeMillis()) && ((keyState = pollKey()) != 256)) {
            Thread.sleep(1 + (MathUtil.nextRandom() & 31));
          }
          // setModeRunning followed by runFrames pushes one more repaint of the buffer before the
          // state changes.
          setModeRunning();
          runFrames(g);
          setModeIdle();
          state = 3;
          break;
        case 2:
          if (isLoaded())
            state = 3;
          break;
        case 3:
          // drawSoundMenu returns true only after its exit animation has finished.
          if (drawSoundMenu(g)) {
            state = 4;
            setModeRunning();
            runFrames(g);
            setModeIdle();
          }
          break;
        case 4:
          if (drawPressScreen(g)) {
            state = 6;
            setModeRunning();
          }
          break;
        case 6:
          // Frees the intro screens' data before GameMidlet and MainMenu load the menu.
          releaseResources();
          runFrames(g);
          GameMidlet.loadResources(g);
          MainMenu.loadAssets();
          state = 7;
          GameMidlet.releaseResources();
          setModeRunning();
          runFrames(g);
          setModeIdle();
          break;
        case 7:
          MainMenu.update();
          // MainMenu.update may move to another state; drawing is skipped then, so the old screen
          // is not drawn for it.
          if (state == 7)
            MainMenu.paint(g);
          break;
        case 8:
          releaseResources();
          runFrames(g);
          GameMidlet.loadResources(g);
          GameLevel.init(g);
          state = 9;
          GameMidlet.releaseResources();
          setModeRunning();
          runFrames(g);

          setModeIdle();
          break;
        case 9:
          GameLevel.update(g);
          if (state == 9)
            GameLevel.draw(g);
          break;
        }
        // Clears mode every frame, so a runFrames loop started elsewhere stops after its current
        // pass.
        clearMode();
        repaintNow();
        long sleepTime;
        if ((sleepTime = endTime - System.currentTimeMillis()) > 0L) {
          Thread.sleep(sleepTime);
        }
        else {
          Thread.yield();
          // running late: do an extra logic update without drawing
          if (sleepTime <= -30L) {
            keyState = pollKey();
            switch (state) {
            case 7:
              MainMenu.update();
              break;
            case 9:
              GameLevel.update(g);
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Reached when state drops below zero or an exception leaves the loop; the midlet is then
    // destroyed and its instance cleared.
    releaseResources();
    SoundManager.stopMusic();
    GameMidlet.instance.destroyApp(true);
    GameMidlet.instance.notifyDestroyed();
    GameMidlet.instance = null;
  }

  /**
   * Direction and fire bits are ORed into the current slot, while the two grouped code sets
   * advance to a fresh slot that holds only 1<<24 or 1<<25. If advancing would reach keyReadIndex,
   * the ring is full and the press is dropped, though heldKey and GameLevel.pendingKeys are still
   * set.
   */
  public final void keyPressed(int keyCode)
  {
    heldKey = keyCode;
    GameLevel.pendingKeys = -1;
    if (((keyWriteIndex + 1 & 0xF) == keyReadIndex))
      return;
    System.out.println(getGameAction(keyCode));
    try
    {
      // A code with no handled game action, one whose getGameAction throws, or one of the FIRE
      // codes listed below falls through to the raw code switch.
      switch (getGameAction(keyCode)) {
      case UP:
        keyQueue[keyWriteIndex] |= 2;
        return;
      case LEFT:
        keyQueue[keyWriteIndex] |= 4;
        return;
      case RIGHT:
        keyQueue[keyWriteIndex] |= 32;
        return;
      case DOWN:
        keyQueue[keyWriteIndex] |= 64;
        return;
      case FIRE:
        switch (keyCode)
        {
        case -8:
        case -7:
        case -6:
        case -4:
        case -1:
          break;
        default:
          keyQueue[keyWriteIndex] |= 256;
          return;
        }

      }

    }
    catch (Exception e)
    {
    }

    switch (keyCode)
    {
    case -203:
    case -23:
    case -22:
    case -20:
    case -11:
    case -8:
    case -7:
    case -4:
    case 22:
    case 23:
    case 57346:
      keyWriteIndex = (keyWriteIndex + 1 & 0xF);
      keyQueue[keyWriteIndex] = 16777216;
      return;
    case -202:
    case -21:
    case -10:
    case -6:
    case -1:
    case 21:
    case 57345:
      keyWriteIndex = (keyWriteIndex + 1 & 0xF);
      keyQueue[keyWriteIndex] = 33554432;
      return;
    // Digit keys '2', '4', '6', '8' and '5' (char codes 50, 52, 54, 56, 53) give the same bits as
    // up, left, right, down and fire.
    case 50:
      keyQueue[keyWriteIndex] |= 2;
      return;
    case 52:
      keyQueue[keyWriteIndex] |= 4;
      return;
    case 54:
      keyQueue[keyWriteIndex] |= 32;
      return;
    case 56:
      keyQueue[keyWriteIndex] |= 64;
      return;
    case 53:
      keyQueue[keyWriteIndex] |= 256;
      return;
    case 35:
    case 42:
    case 49:
    case 51:
    case 55:
    case 57: } }

  /**
   * Each release copies the current mask, with that key's bit cleared, into the next slot and
   * advances, so pollKey still sees the pressed frame first. For example, with 258 (up plus fire)
   * held, releasing up writes 256 to the next slot. The negative masks are complements of the
   * press bits: -3 is ~2, and -16777217 is ~(1<<24).
   */
  public final void keyReleased(int keyCode)
  {
    try
    {
      heldKey = 0;
      switch (getGameAction(keyCode)) {
      case UP:
        keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -3;
        keyWriteIndex = (keyWriteIndex + 1 & 0xF);
        return;
      case LEFT:
        keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -5;
        keyWriteIndex = (keyWriteIndex + 1 & 0xF);
        return;
      case RIGHT:
        keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -33;
        keyWriteIndex = (keyWriteIndex + 1 & 0xF);
        return;
      case DOWN:
        keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -65;
        keyWriteIndex = (keyWriteIndex + 1 & 0xF);
        return;
      case FIRE:
        switch (keyCode)
        {
        case -8:
        case -7:
        case -6:
        case -4:
        case -1:
          break;
        default:
          keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -257;
          keyWriteIndex = (keyWriteIndex + 1 & 0xF);
          return;
        }
      }
    }
    catch (Exception e)
    {
    }
    switch (keyCode)
    {
    case -203:
    case -23:
    case -22:
    case -20:
    case -11:
    case -8:
    case -7:
    case -4:
    case 22:
    case 23:
    case 57346:
      keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -16777217;
      keyWriteIndex = (keyWriteIndex + 1 & 0xF);
      return;
    case -202:
    case -21:
    case -10:
    case -6:
    case -1:
    case 21:
    case 57345:
      keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -33554433;
      keyWriteIndex = (keyWriteIndex + 1 & 0xF);
      return;
    case 53:
      keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -257;
      keyWriteIndex = (keyWriteIndex + 1 & 0xF);
      return;
    case 50:
      keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -3;
      keyWriteIndex = (keyWriteIndex + 1 & 0xF);
      return;
    case 52:
      keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -5;
      keyWriteIndex = (keyWriteIndex + 1 & 0xF);
      return;
    case 54:
      keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -33;
      keyWriteIndex = (keyWriteIndex + 1 & 0xF);
      return;
    case 56:
      keyQueue[keyWriteIndex + 1 & 0xF] = keyQueue[keyWriteIndex] & -65;
      keyWriteIndex = (keyWriteIndex + 1 & 0xF);
      return;
    case 35:
    case 42:
    case 49:
    case 51:
    case 55:
    case 57: }

  }

  /**
   * Returns the slot at keyReadIndex, and if newer slots exist, zeroes it and moves on. When the
   * ring is caught up, the slot is kept, so a held mask comes back every frame until a release
   * writes a new slot.
   */
  public static int pollKey()
  {
    int key = keyQueue[keyReadIndex];
    if (keyReadIndex != keyWriteIndex) {
      keyQueue[keyReadIndex] = 0;
      keyReadIndex = (keyReadIndex + 1 & 0xF);
    }
    return key;
  }

  /**
   * Empties the ring and clears keyState and heldKey, so input handled by one screen is not seen
   * again by the next.
   */
  public static void resetKeys()
  {
    keyWriteIndex = (keyReadIndex = 0);
    keyQueue[keyReadIndex] = (keyState = 0);
    heldKey = 0;
  }

  public static void setGraphics(Graphics g)
  {
    g.setFont(font);
    g.setClip(0, 0, 240, 320);
  }

  private static boolean isLoaded() throws Exception
  {
    // Loading counts as done only when BitmapFont.loadTexts returns 1.
    if (BitmapFont.loadTexts() == 1) {
      return true;
    }
    return false;
  }

  /**
   * Draws one frame of the sound choice menu. The first call, when soundData is null, builds its
   * state. The choice is stored under "sound" in RecordStorage, and true is returned only when
   * every entry's counter has run out after the choice.
   */
  private static boolean drawSoundMenu(Graphics g)
    throws Exception
  {
    g.setColor(16765749);
    g.fillRect(0, 0, 240, 320);

    int itemHeight = yesImage.getHeight();

    if (soundData == null)
    {
      int maxDecay;
      resetKeys();
      selected = 1;
      // The forced keyState of 2 is handled by the switch below in this same call, so the first
      // frame toggles selected from 0 to 1 and starts the highlight moving to the second row.
      if (selected != 0)
      {
        keyState = 2;
        selected = 0;
      }
      soundData = BitmapFont.lookupText("sound");
      sinTable = ResourceReader.readShortResource("sin.0.dat");
      expTable = ResourceReader.readResource("sin.1.dat");
      frame = currentY = 0;
      slideX = 240;
      exiting = false;
      // maxDecay ends at the first index after 0 whose expTable entry is not positive.
      for (maxDecay = 0; expTable[(++maxDecay)] > 0; );
      int length;
      offsets = new short[length = soundData.length][];
      decays = new short[length][];
      counters = new short[length][];
      for (int i = soundData.length; --i >= 0; ) {
        offsets[i] = new short[soundData[i].length];
        decays[i] = new short[soundData[i].length];
        counters[i] = new short[soundData[i].length];
        int j; for (j = soundData[i].length; --j >= 0; ) {
          // t is redrawn until it is nonzero, so every counter starts nonzero and is taken up by
          // the exit loop.
          int t;
          while ((t = MathUtil.nextRandom() % 8) == 0);
          // high byte: horizontal speed, low byte: start index into expTable
          counters[i][j] = (short)((t << 8) | MathUtil.nextRandomArithmetic() % maxDecay);
        }
      }
      // With 3 entries and itemHeight 16: 320 - 48 - 8 = 264.
      listTop = 320 - soundData.length * itemHeight - (itemHeight >> 1);
    }
     int maxOffset = sinTable.length - 1;
    int selectedY = listTop + (soundData.length - 2) * itemHeight - 16;
    if (currentY == 0)
      currentY = (targetY = selectedY);
    if (currentY != targetY)
    {
      // Moves a quarter of the gap plus one step; for example, currentY 100 and targetY 120 give
      // 100 + 5 + 1 = 106.
      currentY += (targetY - currentY >> 2) + (currentY < targetY ? 1 : -1);
    }
    // The highlight bar only appears once frame has passed the last sinTable index.
    if (frame > maxOffset)
    {
      if ((slideX > 0) || (exiting))
      {
        // The slide-in step is a fifth of the distance plus one, capped at 30: from 240 the cap
        // gives 210, and from 100 the step is 21, giving 79. While exiting, the bar moves 30 per
        // frame.
        int step = (slideX / 5 + 1 > 30 ? 30 : slideX / 5 + 1);
        slideX -= (exiting ? 30 : step);
      }
      g.setColor(16772475);
      g.fillRect(slideX, currentY - 1, 240, itemHeight);
    }
    // Within the exit loop, the limit is the last expTable index, not the count found at setup.
    int maxDecay = expTable.length - 1;
    if (exiting)
    {
      int allDone = 1;
      int i = counters.length; while (--i >= 0) {
        int j = counters[i].length; while (--j >= 0)
        {
          int state;
          if ((state = counters[i][j]) == 0)
            continue;
          int decay;
          if ((decay = state & 0xFF) < maxDecay)
          {
            // Adding 1 to the whole short advances only the low byte, because the loop leaves
            // before that byte passes maxDecay.
            counters[i][j] += 1;
            allDone = 0;
          }
          else {
            counters[i][j] = 0;

            // A finished entry has its counter zeroed, which skips it from now on, and its offset
            // set to the lowest short value.
            offsets[i][j] = -32768;
          }

          decays[i][j] -= expTable[decay];
          // For example, state 0x0305 reads expTable[5] and moves the offset by 3.
          offsets[i][j] += (byte)(state >> 8);
        }

      }

      if (allDone != 0) {
        return true;
      }
    }
    frame += 1;
    int wait = 0;

    g.drawImage(soundImage, 240 >> 1, 320 - 75, 33);
    g.drawImage(okImage, 1, 319, 36);
    g.drawImage(yesImage, 240 >> 1, 320 - 35, 33);
    g.drawImage(noImage, 240 >> 1, 320 - 19, 33);



    // Raw code -6 acts as the confirm bit and -7 clears input, outside the ring.
    if (heldKey == -6)
    {
        keyState = 256;
    }
    if (heldKey == -7) {
        resetKeys();
    }
    switch (keyState) {
    case 2:
    case 4:
    case 32:
    case 64:
      if (!exiting)
      {
        selected = (1 ^ selected);
        // Selected row 0 sits at selectedY, and row 1 one item plus 4 pixels lower.
        targetY = (selected == 0 ? selectedY : selectedY + itemHeight + 4);

        resetKeys();
      }
      break;
    case 256:
      resetKeys();
      if (!exiting)
      {
        exiting = true;
        SoundManager.init();
        // The top row (selected 0) stores flags 3 and the bottom row stores 0; the byte is saved
        // at once.
        SoundManager.soundFlags = selected == 0 ? 3 : 0;
        RecordStorage.putEntry("sound", new byte[]{(byte)SoundManager.soundFlags
        });
        RecordStorage.saveToStore();
      }
      break;
    }
    return false;
  }

  /**
   * Draws one frame of the strip splash and the prompt. Fire after all strips have arrived, or a
   * held code of -6 at any time, starts the exit. True is returned, after freeing all intro data,
   * once the exit counters run out and a strip has passed 320.
   */
  private static boolean drawPressScreen(Graphics g)
  {
    int lineHeight = BitmapFont.getLineHeight(0);

    if (pressData == null)
    {
      int maxDecay;
      pressData = BitmapFont.lookupText("press");
      for (maxDecay = 0; expTable[(++maxDecay)] > 0; );
      int length;
      offsets = new short[length = pressData.length][];
      decays = new short[length][];
      counters = new short[length][];
      for (int i = pressData.length; --i >= 0; ) {
        offsets[i] = new short[pressData[i].length];
        decays[i] = new short[pressData[i].length];
        counters[i] = new short[pressData[i].length];
        int j; for (j = pressData[i].length; --j >= 0; ) {
          int t;
          while ((t = MathUtil.nextRandom() % 8) == 0);
          counters[i][j] = (short)((t << 8) | MathUtil.nextRandomArithmetic() % maxDecay);
        }
      }
      frame = 0;
      exiting = false;
      listTop = 320 - pressData.length * lineHeight - (lineHeight >> 1);
      resetKeys();
    }
    if (exiting)
    {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
    }
    pressFrame += 1;
    boolean allOffScreen = true;
    // the splash slides in as vertical strips mirrored from both sides
    int strip = 6;
    while (--strip >= 0) {
      int startX = 64 * strip;
      // Strips start 320 pixels up and move 26 per frame, each lagging 64 more. Strip 0 arrives at
      // pressFrame 13, and strip 5 at 25.
      int t = pressFrame * 26 - 320;
      int offset = exiting ? t + startX : t - startX;
      // The flag ends true while entering only if every strip has arrived. While exiting, it turns
      // false once any strip's offset exceeds 320.
      if (((offset > 0) && (!exiting)) || ((offset < 0) && (exiting)))
        offset = 0;
      else if ((exiting) && (offset <= 320));
      else
        allOffScreen = false;
      if (strip == 5)
      {
        g.setClip(84, 0, 51, 320);
        g.drawImage(splashImage, 0, offset, 0);
        continue;
      }

      // Strips 0 to 4 reveal mirrored 21-pixel columns from the left and right edges, and strip 5
      // reveals the 51-pixel center; the image is always drawn at x 0 so each clip shows its own
      // column.
      g.setClip(strip * 21, 0, 21, 320);
      g.drawImage(splashImage, 0, offset, 0);

      g.setClip(240 - (strip + 1) * 21, 0, 21, 320);
      g.drawImage(splashImage, 0, offset, 0);
    }

    g.setClip(0, 0, 240, 320);

    int maxDecay = expTable.length - 1;
    if (exiting)
    {
      int allDone = 1;
      int i = counters.length; while (--i >= 0) {
        int j = counters[i].length; while (--j >= 0)
        {
          int state;
          if ((state = counters[i][j]) == 0)
            continue;
          int decay;
          if ((decay = state & 0xFF) < maxDecay)
          {
            counters[i][j] += 1;
            allDone = 0;
          }
          else {
            counters[i][j] = 0;

            offsets[i][j] = -32768;
          }

          decays[i][j] -= expTable[decay];
          offsets[i][j] += (byte)(state >> 8);
        }

      }

      if ((allDone != 0) && (allOffScreen == false)) {
        releaseResources();
        return true;
      }
    }
    frame += 1;
    // Each entry of each line redraws the same two prompt images at fixed positions.
    int nLines = pressData.length; for (int i = 0; i < nLines; i++) {
      byte[] line = pressData[i];
      int j = line.length;
      while (--j >= 0) {
            g.setColor(16777215);

        g.drawImage(inImage, 240 >> 1, 320 - 27, 33);
        g.drawImage(keyImage, 240 >> 1, 320 - 2, 33);
      }

    }
    if (heldKey == -7) {
      resetKeys();
    }
    if (((allOffScreen) && (keyState == 256) && (!exiting)) || (heldKey == -6))
    {
      resetKeys();
      exiting = true;
      pressFrame = 0;
    }
    return false;
  }

  /**
   * setModeRunning, setModePaused and setModeIdle set mode to 1, 2 and 3, respectively.
   */
  public static void setModeRunning()
  {
    mode = 1;
    System.currentTimeMillis();
  }

  public static void setModePaused() {
    mode = 2;
    System.currentTimeMillis();
  }

  public static void setModeIdle() {
    mode = 3;
    System.currentTimeMillis();
  }

  /**
   * Repaints once per 30 ms while mode is 1. Because clearMode zeroes mode inside the loop, a call
   * right after setModeRunning repaints once and returns unless mode is set back to 1 meanwhile.
   * It also returns at once when transition is 255.
   */
  public static void runFrames(Graphics g)
  {
    try
    {
      while (mode == 1)
      {
        if (transition == 255)
          return;
        long endTime = System.currentTimeMillis() + 30L;
        clearMode();
        GameMidlet.gameCanvas.repaintNow();
        long sleepTime;
        if ((sleepTime = endTime - System.currentTimeMillis()) > 0L)
          Thread.sleep(sleepTime);
        else
          Thread.yield(); 
      }
    }
    catch (Exception e)
    {
    }
  }

  public static void clearMode()
  {
    mode = 0;
  }

  /**
   * Nulling these fields makes drawSoundMenu and drawPressScreen rebuild their state on their next
   * call; MainMenu and GameLevel release theirs, then a collection is requested.
   */
  private static void releaseResources()
  {
    try {
      splashImage = null;
      counters = (offsets = (decays = null));
      sinTable = null;
      expTable = null;
      soundData = null;
      pressData = null;

      MainMenu.compress();

      GameLevel.release();
      GameMidlet.collectGarbage();
      Thread.sleep(50L);
    }
    catch (Exception e)
    {
    }
  }
}
