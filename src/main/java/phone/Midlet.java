/*
 * Runs the game as a MIDlet: the constructor builds the engine and canvas and starts one thread
 * that loads settings, initialises the engine and then loops update and repaint at roughly one
 * frame per 30 ms. Lifecycle callbacks only toggle the static flags paused and running, which that
 * loop reads. Pause and resume also release the last key, then stop sound or resume the engine.
 * Once running is false the loop exits and calls destroyApp itself.
 */
package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.GameEngine;
import unnamed.KeyInput;

public class Midlet extends MIDlet implements Runnable
{
	public static boolean running = true;
	public static boolean paused = false;
	private static GameEngine engine = null;
	private static Thread thread = null;
	public static GameCanvas canvas = null;
	public static Display display = null;
	public static long frameTime;
	public static Midlet instance = null;

	public Midlet()
	{
		// Gives getResource and openPlatformUrl the MIDlet object they need.
		instance = this;
		engine = new GameEngine();
		canvas = new GameCanvas(engine);
		KeyInput.setCanvas(canvas);
		thread = new Thread(this);
		thread.start();
	}

	public void startApp() throws MIDletStateChangeException
	{
		display = Display.getDisplay(this);
		// On a restore the canvas is still current: setting it again would hide it after resume().
		if(display.getCurrent() != canvas) display.setCurrent(canvas);
		if(display.numAlphaLevels() > 2 || Config.forceAlpha) GameCanvas.useRgbDraw = true;
		resume();
	}

	public void pauseApp()
	{
		pause();
		notifyPaused();
	}

	public static void resume()
	{
		if(paused)
		{
			KeyInput.releaseLast();
			paused = false;
			GameEngine.resume();
		}
	}

	public static void pause()
	{
		if(!paused)
		{
			KeyInput.releaseLast();
			paused = true;
			GameEngine.stopSound();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		display.setCurrent(null);
		GameEngine.release();
		notifyDestroyed();
	}

	public void run()
	{
		Config.loadSettings();
		GameEngine.init();
		while(running)
		{
			if(paused) try { Thread.sleep(500); }
			catch(Exception ex) {}
			else
			{
				frameTime = System.currentTimeMillis();
				GameEngine.update();
				repaint2();
				long lastCycle = System.currentTimeMillis() - frameTime;
				// With the test enabled, a frame over 3 s is cycled through pause and resume,
				// which releases the last key and resumes the engine.
				if(Config.jvmFreezeTest && lastCycle > 3000)
				{
					pause();
					resume();
				}
				// Pads each frame to 30 ms: a 12 ms update and repaint sleeps 18 ms. Slower frames
				// still sleep 10 ms and yield so other threads get to run.
				if(lastCycle < 30) try { Thread.sleep(30 - lastCycle); }
				catch(Exception ex) {}
				else
				{
					try { Thread.sleep(10); }
					catch(Exception ex) {}
					Thread.yield();
				}
			}
		}
		destroyApp(false);
	}

	public static void stop()
	{
		running = false;
	}

	public static void repaint2()
	{
		GameCanvas.repainting = true;
		canvas.repaint();
		// Either spin until repainting is cleared elsewhere, or block on serviceRepaints.
		if(Config.manualRepaintWait)
			while(GameCanvas.repainting) Thread.yield();
		else canvas.serviceRepaints();
	}

	public static final InputStream getResource(String path)
	{
		return instance.getClass().getResourceAsStream(path);
	}

	public static boolean openPlatformUrl(String url)
	{
		try { return instance.platformRequest(url); }
		catch (Exception ex) {}
		return false;
	}

	/**
	 * Returns false when vibration is disabled in settings or the display call throws.
	 */
	public static boolean vibrate(int duration)
	{
		if(Config.vibrationEnabled) try { return display.vibrate(duration); }
		catch (Exception ex) {}
		return false;
	}
}
