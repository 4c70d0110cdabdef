/*
 * MIDlet entry point that builds the game canvas in its constructor and shows the splash screen
 * whenever the app starts or pauses. It also draws the loading animation, throttled to one frame
 * per 30 ms, into the Graphics that loadResources stores, so loadResources must run before
 * drawFrame has any effect. Name entry shows a TextBox, and commandAction publishes the result
 * through the static out field, which the game can poll.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主类,实现了MIDlet,CommandListener接口
 */
public final class GameMidlet extends MIDlet implements CommandListener {

	/**
	 * Set in the constructor; used as the Display key and as the TextBox command listener.
	 */
	public static GameMidlet instance;
	public static GameCanvas gameCanvas;
	/**
	 * Created during class initialization, before the constructor runs.
	 */
	public static SplashCanvas splashScreen = new SplashCanvas();
	public static Display display;

	public GameMidlet () {
		instance = this;
		// The host finds resources through the current MIDlet, which exists only from here on.
		gameCanvas = new GameCanvas();
	}

	/**
	 * 显示启动界面
	 */
	public final void startApp () {
		display = Display.getDisplay(instance);
		display.setCurrent(splashScreen);
	}

	public final void pauseApp () {
		// Pausing selects the splash screen again, the same as a start.
		startApp();
	}

	public final void destroyApp (boolean unconditional) {
	}

	public static void collectGarbage () {
		System.gc();
	}

	/**
	 * 清屏并加载载入动画的帧
	 * @param g 绘制用的画笔
	 */
	public static void loadResources (Graphics g) throws Exception {
		gfx = g;
		g.setColor(0x000000);
		// Clears a fixed 240x320 area, matching the coordinates drawFrame uses.
		g.fillRect(0, 0, 240, 320);
		// getFrames drops the sheet's own references, so only this array holds the animation
		// frames.
		sprite = SpriteSheet.loadSprite("load").getFrames();
		GameCanvas.setModeIdle();
	}

	public static void releaseResources () {
		sprite = null;
		titleCover = null;
	}


	public static long lastShow;
	public static byte showCount;
	public static Graphics gfx;
	public static Image[] sprite;
	public static byte[] titleCover;

	/**
	 * 每30毫秒最多绘制一帧载入动画
	 */
	public static void drawFrame () {
		if (sprite != null && lastShow < System.currentTimeMillis()) {
			lastShow = System.currentTimeMillis() + 30;
			// The cover is drawn with the origin shifted up by 112, so it is centred at y 48
			// instead of 160.
			if (titleCover != null) {gfx.translate(0, -112); BitmapFont.drawCentered(titleCover, 120, 160, gfx, 0); gfx.translate(0, 112);}
			// Masking with 127 keeps the index non-negative after the byte counter wraps, and
			// dividing by 3 holds each frame for three draws; for example, with showCount 7 and 4
			// frames, 7/3 = 2, so frame 2 is shown.
			Image frame = sprite[((++showCount & 127) / 3) % sprite.length];
			// Anchors the frame in the bottom-right corner with a 1-pixel margin.
			int dx = 240 - 1 - frame.getWidth(), dy = 320 - 1 - frame.getHeight();
			gfx.drawImage(frame, dx, dy, Graphics.TOP | Graphics.LEFT);
			GameCanvas.clearMode();
			gameCanvas.repaintNow();
		}
	}
	

	public static TextBox tb;
	// 取消输入时为长度为0的字节数组；确定时为用户输入
	public static byte[] out;
	/**
	 * 显示输入界面
	 */
	public static void showNameInput() {
		// Null means no answer yet; commandAction replaces it.
		out = null;
		String name = "";
		// The box is built once, and later calls reuse it with whatever text it still holds.
		if(tb == null){
			try {
				// Prefills the box with the name stored under "cna", or with empty text if none is
				// stored.
				byte[] ret = RecordStorage.getEntry("cna");
				name = ret == null ? "" : new String(ret, "UTF-8");
				System.out.println("name "+name);
				BitmapFont.lookupText("hmenu");
				tb = new TextBox("输入姓名(仅限3个字符)", name,3,TextField.ANY);
				tb.addCommand(new Command("确定", Command.OK, 1));
		        tb.addCommand(new Command("返回", Command.CANCEL, 1));
		        tb.setCommandListener(instance);

			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		try {
			Display.getDisplay(instance).setCurrent(tb);
			
			// 显示输入框后关闭全屏模式,以便显示软键
			Thread.sleep(30);
			gameCanvas.setFullScreenMode(false);
			Thread.sleep(30);
			
		}
		catch (Exception ex) {
		}
		
	}
	public final void commandAction(Command cmd, Displayable displayable) {
		// Input that is blank after trimming also yields a zero-length array, the same as a
		// cancel.
		if(cmd.getCommandType() == Command.OK){
			try {
				String name = tb.getString().trim();
				out = name.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if(cmd.getCommandType() == Command.CANCEL)
			out=new byte[0];

	}

}
