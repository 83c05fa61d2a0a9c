/*
 * Wraps a full-screen MIDP canvas that records its size in Config and forwards drawing to
 * GameEngine, key events to KeyInput, and visibility changes to Midlet pause and resume. Painting
 * is skipped while the midlet is paused or the engine is not yet initialized. Two static helpers
 * route pixel-array and image-region drawing through one place, and the pixel path honours the
 * useRgbDraw switch.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends Canvas {
   private static GameEngine engine;
   /**
    * Cleared by paint on every call, including skipped frames.
    */
   public static boolean repainting = false;
   /**
    * Chooses the drawPixels path; false by default, so pixel data is replaced by a black
    * rectangle.
    */
   public static boolean useRgbDraw = false;

   public GameCanvas(GameEngine engine) {
      // Full-screen mode is set before reading the size so it covers the whole display.
      // Config.loadSettings may later override both values.
      setFullScreenMode(true);
      Config.screenWidth = (short)getWidth();
      Config.screenHeight = (short)getHeight();
      GameCanvas.engine = engine;
   }

   public final void paint(Graphics g) {
      try {
         if(Midlet.paused || !GameEngine.initialized)
            return;
         GameEngine.paint(g);
      } finally {
         repainting = false;
      }
   }

   public final void keyPressed(int keyCode) {
      KeyInput.setKeyState(keyCode, true);
   }

   public final void keyReleased(int keyCode) {
      KeyInput.setKeyState(keyCode, false);
   }

   public final void hideNotify() {
      Midlet.pause();
   }

   public final void showNotify() {
      Midlet.resume();
   }

   // without RGB drawing support the area is filled black instead
   public static void drawPixels(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
      if(useRgbDraw) {
         g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
      } else {
         g.setColor(0);
         g.fillRect(x, y, width, height);
      }
   }

   public static void drawImageRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
      g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
   }
}
