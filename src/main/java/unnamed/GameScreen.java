/*
 * Full-screen canvas that hands painting to the static GameEngine paint, key presses and releases
 * to KeyInput, and hide/show events to Midlet pause and resume. Painting is skipped while paused
 * or before the engine is initialized.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import phone.Midlet;

public final class GameScreen extends GameCanvas {

	private static GameEngine engine;
	public static boolean painting,rgbMode;
	
	public GameScreen(GameEngine e)
	{
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
		// Read after enabling full-screen mode so Config gets that mode's size.
		Config.screenWidth = (short) getWidth();
		Config.screenHeight = (short) getHeight();
		engine = e;
	}
	
	public final void paint(Graphics g)
	{
		try
		{
			if (Midlet.paused || !GameEngine.initialized)
				return;
			GameEngine.paint(g);
		}
		finally
		{
			// Cleared in finally, so it resets even on early return or exception.
			painting = false;
		}
	}
	
	public final void keyPressed(int kc)
	{
		KeyInput.setKeyState(kc, true);
	}
	
	public final void keyReleased(int kc)
	{
		KeyInput.setKeyState(kc, false);
	}
	
	public final void hideNotify()
	{
		Midlet.pause();
	}
	
	public final void showNotify()
	{
		Midlet.resume();
	}
	
	// Without RGB mode the area is only filled black.
	public static void drawPixels(Graphics g,int[] rgb,int off,int scan,int x,int y,int w,int h,boolean trans)
	{
		if (rgbMode)
		{
			g.drawRGB(rgb, off, scan, x, y, w, h, trans);
			return;
		}
		
		g.setColor(0);
		g.fillRect(x, y, w, h);
	}
	
	public static void drawImageRegion(Graphics g,Image image,int sx,int sy,int w,int h,int transform,int x,int y,int anchor)
	{
		g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
	}
	
}
