/*
 * Loads images from the /res/ folder or from byte arrays, keeping a running memory estimate and
 * its peak in usedMemory and peakMemory. A PNG load may fall back to a JPG of the same name,
 * controlled by Config.fatalErrOnJpgLoad. cacheNextImage preloads ResourceNames.imageNames into a
 * Hashtable one image per call and returns percent progress, and getCached reads from that table.
 * Load failures go through reportError, which records the message, moves GameEngine to state 13
 * and requests a repaint.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class ImageLoader {
   public static long usedMemory = 0L;
   public static long peakMemory = 0L;
   /**
    * Text of the most recent reportError call.
    */
   public static String lastMessage = null;
   private static Hashtable cache = null;
   /**
    * Index of the next name in ResourceNames.imageNames to cache; equal to the array length once
    * caching is complete.
    */
   public static short cacheIndex = 0;

   public static void reportError(String message) {
      System.out.println(message);
      lastMessage = message;
      GameEngine.setState((byte)13, null);
      Midlet.repaint2();
   }

   // memory use is estimated at 2 bytes per pixel
   public static Image loadImage(String name, boolean required) {
      Image image = null;
      try {
         // A collection runs before each decode so that unreferenced images can be reclaimed
         // before the new pixel buffer is allocated.
         System.gc();
         image = Image.createImage(new StringBuffer().append("/res/").append(name).append(".png").toString());
         // The product is computed as an int before widening; a 120x80 image adds 19200 to the
         // estimate.
         usedMemory += (long)(image.getWidth() * image.getHeight() * 2);
         if(peakMemory < usedMemory) {
            peakMemory = usedMemory;
         }
      } catch(Exception e) {
         try {
            // When fatalErrOnJpgLoad is true, no JPG attempt is made and image stays null.
            if(!Config.fatalErrOnJpgLoad) {
               image = Image.createImage(new StringBuffer().append("/res/").append(name).append(".jpg").toString());
               usedMemory += (long)(image.getWidth() * image.getHeight() * 2);
               if(peakMemory < usedMemory) {
                  peakMemory = usedMemory;
               }
            }
         } catch(Exception ex) {}
      }
      // A missing optional image returns null quietly, while a required one is also reported.
      if(image == null && required) {
         reportError(new StringBuffer().append("Not loaded: ").append(name).toString());
      }
      return image;
   }

   public static Image decodeImage(byte[] data) {
      try {
         System.gc();
         Image image = Image.createImage(data, 0, data.length);
         usedMemory += (long)(image.getWidth() * image.getHeight() * 2);
         if(peakMemory < usedMemory) {
            peakMemory = usedMemory;
         }
         return image;
      } catch(Exception e) {
         reportError(new StringBuffer().append("Not created: ").append(data.length).append(" bytes").toString());
         return null;
      }
   }

   /**
    * Only the estimate is lowered, by the same two bytes per pixel, so a load followed by a free
    * nets zero; peakMemory is never reduced. A null image throws here and is reported.
    */
   public static void freeImage(Image image) {
      try {
         usedMemory -= (long)(image.getWidth() * image.getHeight() * 2);
      } catch(Exception e) {
         reportError(new StringBuffer().append("Can't free image: ").append(e).toString());
      }
   }

   // loads one more image into the cache and returns the progress in percent
   public static short cacheNextImage() {
      if(cacheIndex >= ResourceNames.imageNames.length) {
         return 100;
      }
      // The first call creates the table and restarts the index.
      if(cache == null) {
         cache = new Hashtable();
         cacheIndex = 0;
      }
      try {
         System.gc();
         Image image = Image.createImage(new StringBuffer().append("/res/").append(ResourceNames.imageNames[cacheIndex]).append(".png").toString());
         usedMemory += (long)(image.getWidth() * image.getHeight() * 2);
         if(peakMemory < usedMemory) {
            peakMemory = usedMemory;
         }
         cache.put(ResourceNames.imageNames[cacheIndex], image);
         cacheIndex++;
      } catch(Exception e) {
         // cacheIndex is not advanced, so a later call retries the same name; returning 100 stops
         // a caller that polls until complete.
         reportError(new StringBuffer().append("Not cached: ").append(ResourceNames.imageNames[cacheIndex]).toString());
         return 100;
      }
      // Integer division: with 3 of 8 names cached, 300/8 gives 37. The result reaches 100 only
      // after the last name is cached.
      return (short)(cacheIndex * 100 / ResourceNames.imageNames.length);
   }

   public static Image getCached(String name) {
      if(cache == null) {
         reportError("Try access to not inited image's cache!");
      }
      // Keys are the exact strings from imageNames; any other name returns null.
      return (Image)cache.get(name);
   }
}
