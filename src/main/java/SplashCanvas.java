/*
 * Shows a timed splash sequence of three image screens and then hands the display to the game
 * canvas. The constructor starts a thread whose run loop repaints every 400 ms, and each paint
 * increments frameCount, which picks the screen to draw and also stops that loop once it reaches
 * 10. The images load on the first paint and are released after the hand-off.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable
{
	public Image splashImage;
	public Image boxImage;
	public Image logoImage;
	public Image creditImage;

	public int  frameCount;

	public SplashCanvas()
	{
		setFullScreenMode(true);
		Thread renderThread = new Thread(this);
		renderThread.start();
	}

	public final void paint(Graphics g)
	{

		frameCount++;
		try
		{
			// Loaded only once, because splashImage stays non-null afterwards.
			if (splashImage == null)
			{
				splashImage = Image.createImage("/logo1.png");
				boxImage    = Image.createImage("/Mbox.png");
				logoImage   = Image.createImage("/logo.png");
				creditImage = Image.createImage("/hajin.png");
			}

		} catch (IOException e)
		{
			e.printStackTrace();
		}

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		g.setColor(0x000000);

		// The first paint raises frameCount to 1, so paints 1–3 show splash, 4–6 logo, 7–9
		// credits.
		if ((frameCount >=0) && (frameCount < 4))
		{
			g.drawImage(splashImage,getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
			
		} else if ((frameCount >=4) && (frameCount < 7)) {

			g.drawImage(logoImage,getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
			// Anchored at its top-right corner, 10 px in from the right edge and 30 px down.
			g.drawImage(boxImage, getWidth()-10, 30 , Graphics.RIGHT | Graphics.TOP);
						
		} else if ((frameCount >=7) && (frameCount < 10)){
			g.drawImage(creditImage,getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);

		}else{
			// Reached from the tenth paint on, which also ends the repaint loop in run.
			GameMidlet.display.setCurrent(GameMidlet.gameCanvas);

			// free up memory
			splashImage = null;
			boxImage = null;
			logoImage = null;
			creditImage = null;
		}
	}

	/**
	 * Drives the frame counter with a repaint every 400 ms until paint has handed the display to
	 * the game at frame 10.
	 */
	public final void run()
	{
		while (frameCount < 10)
		{
			try
			{
				Thread.sleep(400);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			repaint();
		}
	}

} // End of SplashCanvas.java
