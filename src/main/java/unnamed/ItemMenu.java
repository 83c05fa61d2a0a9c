/*
 * Shows a vertical list of TextLabel items, optionally below a wrapped header label, with a
 * selection that skips hidden items and wraps at both ends. Each item can be hidden, truncated
 * with an ellipsis past wrapWidth, or given cycling value frames drawn beside it. Rows are spaced
 * by TextLabel.lineSpacing from baseY, below the header's height. The selection is marked either
 * by the shared popup sprite, drawn on both sides of the selected row, or by a highlight bar that
 * slides between rows. lastMoveTime, compared with Midlet.frameTime, drives the slide, the popup
 * animation and isMoving. setOffset centering reads getHeight, so the header should be set before
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class ItemMenu {
   private TextLabel[] items = null;
   private boolean[] visible = null;
   private boolean[] animated = null;
   private TextLabel[][] frames = null;
   /**
    * Current frame per animated item; meaningful only where animated is true.
    */
   private byte[] frameIndex = null;
   /**
    * Left x that centers each item across the full screen width.
    */
   private short[] offsetX = null;
   public short selected;
   /**
    * Selection before the last move, used as the start row of the highlight slide.
    */
   private short previous;
   /**
    * These start values equal the sentinels setOffset recognises: -1 for x and -2 for y.
    */
   public short baseX = -1;
   public short baseY = -2;
   private TextLabel current = null;
   /**
    * One extra lineSpacing reserved beneath the header's own lines.
    */
   public int currentHeight = 0;
   public int panelWidth = 0;
   private int maxItemHeight = 0;
   private int totalHeight = 0;
   /**
    * Header line count times lineSpacing, taken after layout.
    */
   private int currentOffset = 0;
   /**
    * Static, so every menu shares one popup sprite and its animation state.
    */
   private static Sprite popup = null;
   private long lastMoveTime;
   public boolean showValue = true;
   /**
    * Zero disables truncation; items at least this wide are cut to wrapWidth minus the ellipsis
    * and followed by "...".
    */
   public short wrapWidth = 0;
   private TextLabel ellipsis = new TextLabel("...");

   public ItemMenu(TextLabel[] items) {
      this.items = items;
      this.visible = new boolean[this.items.length];
      this.animated = new boolean[this.items.length];
      this.frames = new TextLabel[this.items.length][];
      this.frameIndex = new byte[this.items.length];
      this.offsetX = new short[this.items.length];
      this.selected = 0;
      // Counts every item, hidden ones included, so hidden rows still take vertical space.
      this.totalHeight = this.items.length * TextLabel.lineSpacing;
      int length = this.items.length;
      while(--length >= 0) {
         short s = this.items[length] == null ? (short)0 : this.items[length].width;
         // Subtraction binds before the shift: screenWidth 176 and width 60 give (176-60)>>1 = 58.
         // Null items are treated as width 0.
         this.offsetX[length] = (short)(Config.screenWidth - s >> 1);
         this.visible[length] = true;
         this.animated[length] = false;
         this.frames[length] = null;
         this.frameIndex[length] = 0;
         if(this.maxItemHeight < s) {
            this.maxItemHeight = s;
         }
      }
      this.lastMoveTime = 0L;
   }

   public static void setPopup(Sprite sprite) {
      popup = sprite;
      popup.setOrigin((short)(popup.width - 1), (short)0);
   }

   public final void setCurrent(TextLabel current) {
      this.current = current;
      this.currentHeight = TextLabel.lineSpacing;
      this.panelWidth = Config.screenWidth - (TextLabel.sideMargin << 1);
      current.layout(this.panelWidth, 0);
      // A second pass lays the header out again at the width the first pass left in cachedWidth,
      // and currentOffset is read only after that.
      current.layout(current.cachedWidth, 0);
      this.currentOffset = current.lineCount * TextLabel.lineSpacing;
   }

   public final int getHeight() {
      // Example: 5 items, spacing 20, and a two-line header give 100 + 40 + 20 = 160.
      return this.totalHeight + this.currentOffset + (this.current != null ? this.currentHeight : 0);
   }

   public final void setVisible(int index, boolean show) {
      this.visible[index] = show;
   }

   public final void setFrames(int index, TextLabel[] lines) {
      this.animated[index] = true;
      this.frames[index] = lines;
      this.frameIndex[index] = 0;
   }

   public final void setItem(int index, TextLabel label) {
      this.items[index] = label;
      this.offsetX[index] = (short)(Config.screenWidth - label.width >> 1);
   }

   public final byte nextFrame(int index) {
      // Items without frames report -1 and keep their index.
      if(!this.animated[index]) {
         return -1;
      } else {
         // Frames cycle, so with 3 frames the index runs 0, 1, 2, 0.
         if(this.frameIndex[index] + 1 >= this.frames[index].length) {
            this.frameIndex[index] = 0;
         } else {
            this.frameIndex[index]++;
         }
         return this.frameIndex[index];
      }
   }

   public final void setFrame(int index, int frame) {
      // Requests beyond the frame count are ignored.
      if(this.animated[index] && frame < this.frames[index].length) {
         this.frameIndex[index] = (byte)frame;
      }
   }

   /**
    * The start index wraps, and the scan then moves forward to the first visible item; at least
    * one item must be visible or the scan never ends. The result is always true.
    */
   public final boolean selectFrom(int index) {
      if(index < 0) {
         index = (short)(this.items.length - 1);
      } else if(index >= this.items.length) {
         index = 0;
      }
      while(!this.visible[index]) {
         if(++index >= this.items.length) {
            index = 0;
         }
      }
      this.selected = (short)index;
      return true;
   }

   // returns false only when the new index is in range and visible
   private boolean tryIndex(int newIndex) {
      this.selected = (short)newIndex;
      if(this.selected < 0) {
         this.selected = (short)(this.items.length - 1);
      } else if(this.selected >= this.items.length) {
         this.selected = 0;
      } else if(this.visible[this.selected]) {
         return false;
      }
      return true;
   }

   public final void moveNext() {
      this.previous = this.selected;
      boolean wrapped;
      // Steps repeat past hidden items, and tryIndex wraps the index at either end.
      do {
         wrapped = tryIndex((short)(this.selected + 1));
      } while(!this.visible[this.selected]);
      // The slide timer restarts only for a step to a direct neighbour with no wrap. If row 3 is
      // hidden, moving from 2 lands on 4 without restarting, and the highlight jumps instead of
      // sliding.
      if(!wrapped && (this.selected == this.previous + 1 || this.selected == this.previous - 1)) {
         this.lastMoveTime = Midlet.frameTime;
      }
   }

   public final void movePrev() {
      this.previous = this.selected;
      boolean wrapped;
      do {
         wrapped = tryIndex((short)(this.selected - 1));
      } while(!this.visible[this.selected]);
      if(!wrapped && (this.selected == this.previous + 1 || this.selected == this.previous - 1)) {
         this.lastMoveTime = Midlet.frameTime;
      }
   }

   public final void setOffset(int x, int y) {
      // -1 places the menu at x 0, and -2 centers it vertically: screenHeight 220 and height 160
      // give baseY 30.
      if(x == -1) {
         this.baseX = 0;
      } else {
         this.baseX = (short)x;
      }
      if(y == -2) {
         this.baseY = (short)(Config.screenHeight - this.getHeight() >> 1);
      } else {
         this.baseY = (short)y;
      }
   }

   public final void draw(Graphics g) {
      int listOffset = 0;
      int spareOffset = 0;
      int spareIndex = 0;
      if(this.current != null) {
         // The header is centered horizontally on its laid-out width.
         this.current.drawClipped(g, Config.screenWidth - this.current.cachedWidth >> 1, this.baseY, this.current.cachedWidth);
         listOffset = this.currentHeight + this.currentOffset;
      }
      if(popup != null) {
         // Centers the sprite vertically within the text line.
         short popupOffset = (short)(TextLabel.lineHeight - popup.height >> 1);
         int arrowX;
         // The left arrow sits one sprite width left of the visible label start. Animated labels
         // end at the center, full labels are centered, and truncated ones use their measured
         // width plus the ellipsis.
         if(this.animated[this.selected]) {
            arrowX = this.baseX + GameEngine.centerX - this.items[this.selected].width - popup.width;
         } else if(this.wrapWidth > 0 && this.items[this.selected].width >= this.wrapWidth) {
            arrowX = this.baseX + GameEngine.centerX - (this.items[this.selected].measure(this.wrapWidth - this.ellipsis.width) + this.ellipsis.width >> 1) - popup.width;
         } else {
            arrowX = this.baseX + GameEngine.centerX - (this.items[this.selected].width >> 1) - popup.width;
         }
         int rowY = this.baseY + this.selected * TextLabel.lineSpacing + listOffset;
         popup.setPosition((short)(arrowX - 5), (short)(rowY + popupOffset));
         popup.draw(g);
         if(this.showValue) {
            int labelX;
            if(this.animated[this.selected]) {
               // The right arrow is placed past the label and, for animated items, past the
               // current frame's width.
               labelX = arrowX + (this.items[this.selected].width + this.frames[this.selected][this.frameIndex[this.selected]].width + popup.width);
            } else if(this.wrapWidth > 0 && this.items[this.selected].width >= this.wrapWidth) {
               labelX = arrowX + (this.items[this.selected].measure(this.wrapWidth - this.ellipsis.width) + this.ellipsis.width + popup.width - 6);
            } else {
               labelX = arrowX + (this.items[this.selected].width + popup.width - 6);
            }
            popup.setPosition((short)(labelX + 10), (short)(rowY + popupOffset));
            popup.draw(g);
         }
         // The popup advances at most once per 500 ms. Because this also refreshes lastMoveTime,
         // isMoving stays true while the popup animates.
         if(Midlet.frameTime - this.lastMoveTime > 500L) {
            this.lastMoveTime = Midlet.frameTime;
            popup.animate();
         }
      } else {
         long elapsed = Midlet.frameTime - this.lastMoveTime;
         int dir = this.previous < this.selected ? 1 : -1;
         int rowY;
         // Example: lineSpacing 20, elapsed 250 ms, moving down gives the previous row's y plus
         // 10.
         if(elapsed > 500L) {
            rowY = this.baseY + this.selected * TextLabel.lineSpacing + listOffset;
         } else {
            // slide the highlight from the previous row over 500 ms
            rowY = (int)(this.baseY + listOffset + this.previous * TextLabel.lineSpacing + dir * TextLabel.lineSpacing * elapsed / 500L);
         }
         // The bar fills the inner width with one color and the two side margins with another.
         g.setColor(15515667);
         g.fillRect(TextLabel.sideMargin, rowY, Config.screenWidth - (TextLabel.sideMargin << 1), TextLabel.lineSpacing);
         g.setColor(12425743);
         g.fillRect(0, rowY, TextLabel.sideMargin, TextLabel.lineSpacing);
         g.fillRect(Config.screenWidth - TextLabel.sideMargin, rowY, TextLabel.sideMargin, TextLabel.lineSpacing);
      }
      int length = this.items.length;
      // Text is drawn after the marker so it appears on top; hidden and null items are skipped.
      while(--length >= 0) {
         if(this.visible[length]) {
            int y = this.baseY + length * TextLabel.lineSpacing + listOffset;
            if(this.items[length] != null) {
               if(this.animated[length]) {
                  // Animated rows ignore baseX and offsetX: the label ends at screen center, and
                  // the frame follows one sideMargin after the x that draw returns.
                  int rowX = (Config.screenWidth >> 1) - this.items[length].width;
                  int x = this.items[length].draw(g, rowX, y);
                  this.frames[length][this.frameIndex[length]].draw(g, x + TextLabel.sideMargin, y);
               } else {
                  int rowX = this.baseX + this.offsetX[length];
                  if(this.wrapWidth > 0 && this.items[length].width >= this.wrapWidth) {
                     // Truncated rows are centered on the measured width plus the ellipsis, and
                     // the ellipsis is drawn where drawWrapped stops.
                     int centerX = (Config.screenWidth >> 1) - (this.items[length].measure(this.wrapWidth - this.ellipsis.width) + this.ellipsis.width >> 1);
                     int x = this.items[length].drawWrapped(g, centerX, y, this.wrapWidth - this.ellipsis.width, true, 0, 0);
                     this.ellipsis.draw(g, x, y);
                  } else {
                     this.items[length].draw(g, rowX, y);
                  }
               }
            }
         }
      }
   }

   public final boolean isMoving() {
      // True within one second of the last slide start or popup animation step.
      if(Midlet.frameTime - this.lastMoveTime < 1000L) {
         return true;
      }
      return false;
   }
}
