/*
 * Lays out and draws a vertical list of TextBlock items, each with an enabled flag, optional
 * cycling sub-values and an optional header above. Selection moves with selectFrom, selectNextItem
 * and selectPrevItem, which skip disabled items and wrap at both ends. A one-row move stamps
 * lastMoveTime so paint can animate it. paint marks the selected row with two scroller sprites,
 * or, when no sprite is set, with a bar that slides between rows, and then draws the items.
 * setHeader should come before setOffsets with -2, since centring uses getContentHeight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class Menu {
    private TextBlock[] items = null;
    private boolean[] enabled = null;
    private boolean[] multiItem = null;
    private TextBlock[][] subItems = (TextBlock[][])null;
    private byte[] subIndex = null;
    /**
     * Per-item centred x, fixed at construction or by setItem; paint adds titleOffset.
     */
    private short[] itemX = null;
    public short selected;
    private short lastSelected;
    public short titleOffset = -1;
    public short listY = -2;
    private TextBlock header = null;
    public int headerGap = 0;
    public int headerWidth = 0;
    private int maxItemWidth = 0;
    private int totalHeight = 0;
    private int headerBodyHeight = 0;
    /**
     * Shared by every Menu; when null, paint draws the sliding bar instead.
     */
    private static Sprite scroller = null;
    /**
     * Time of the last one-row move or, with a scroller, the last sprite frame change; paint and
     * isAnimating both measure from it.
     */
    private long lastMoveTime;
    public boolean showHint = true;
    public short truncateWidth = 0;
    private TextBlock ellipsis = new TextBlock("...");

    public Menu(TextBlock[] items) {
        this.items = items;
        this.enabled = new boolean[this.items.length];
        this.multiItem = new boolean[this.items.length];
        this.subItems = new TextBlock[this.items.length][];
        this.subIndex = new byte[this.items.length];
        this.itemX = new short[this.items.length];
        this.selected = 0;
        this.totalHeight = this.items.length * TextBlock.lineHeight;

        for(int index = this.items.length; --index >= 0; this.subIndex[index] = 0) {
            // A null item counts as width 0, so it does not affect maxItemWidth and is never
            // drawn.
            short itemWidth = this.items[index] == null ? 0 : this.items[index].width;
            this.itemX[index] = (short)(Config.screenWidth - itemWidth >> 1);
            this.enabled[index] = true;
            this.multiItem[index] = false;
            this.subItems[index] = null;
            if (this.maxItemWidth < itemWidth) {
                this.maxItemWidth = itemWidth;
            }
        }

        this.lastMoveTime = 0;
    }

    public static void setScroller(Sprite sprite) {
        scroller = sprite;
        // Anchored at the sprite's last column and top row.
        scroller.setAnchor((short)(scroller.width - 1), (short)0);
    }

    public final void setHeader(TextBlock text) {
        this.header = text;
        this.headerGap = TextBlock.lineHeight;
        this.headerWidth = Config.screenWidth - (TextBlock.margin << 1);
        // Wrapped first to the available width, then to the width that produced, so lineCount sets
        // the header height, e.g. 3 lines at lineHeight 20 give 60.
        text.wrap(this.headerWidth, 0);
        text.wrap(text.blockWidth, 0);
        this.headerBodyHeight = text.lineCount * TextBlock.lineHeight;
    }

    public final int getContentHeight() {
        // For example, 5 rows at 20 plus a 60 high header plus a 20 gap give 180.
        return this.totalHeight + this.headerBodyHeight + (this.header != null ? this.headerGap : 0);
    }

    public final void setEnabled(int index, boolean value) {
        this.enabled[index] = value;
    }

    public final void setSubItems(int index, TextBlock[] values) {
        this.multiItem[index] = true;
        this.subItems[index] = values;
        this.subIndex[index] = 0;
    }

    public final void setItem(int index, TextBlock text) {
        this.items[index] = text;
        this.itemX[index] = (short)(Config.screenWidth - text.width >> 1);
    }

    public final byte nextSubItem(int index) {
        if (this.multiItem[index]) {
            // Cycles with wrap, e.g. with 3 values 0, 1, 2, 0; a plain item returns -1 and is left
            // unchanged.
            if (this.subIndex[index] + 1 >= this.subItems[index].length) {
                this.subIndex[index] = 0;
            } else {
                ++this.subIndex[index];
            }

            return this.subIndex[index];
        } else {
            return -1;
        }
    }

    public final void setSubIndex(int index, int value) {
        // Values past the end and plain items are ignored.
        if (this.multiItem[index] && value < this.subItems[index].length) {
            this.subIndex[index] = (byte)value;
        }

    }

    public final boolean selectFrom(int index) {
        // Out-of-range indexes wrap first, then the search walks forward to the next enabled item,
        // e.g. index 4 of 4 becomes 0, and becomes 1 if item 0 is disabled.
        if (index < 0) {
            index = (short)(this.items.length - 1);
        } else if (index >= this.items.length) {
            index = 0;
        }

        while(!this.enabled[index]) {
            ++index;
            if (index >= this.items.length) {
                index = 0;
            }
        }

        this.selected = (short)index;
        return true;
    }

    // Returns false only when the index stays in range on an enabled item.
    private boolean trySelect(int index) {
        this.selected = (short)index;
        if (this.selected < 0) {
            this.selected = (short)(this.items.length - 1);
        } else if (this.selected >= this.items.length) {
            this.selected = 0;
        } else if (this.enabled[this.selected]) {
            return false;
        }

        return true;
    }

    public final void selectNextItem() {
        this.lastSelected = this.selected;

        boolean wrapped;
        // Repeats until an enabled item is reached; wrapped reflects only the last try, so
        // stepping from the last item to 0 never starts a slide.
        do {
            wrapped = this.trySelect((short)(this.selected + 1));
        } while(!this.enabled[this.selected]);

        // Only a move to a neighbouring row stamps the time, so paint slides the bar just for
        // plain one-row moves.
        if (!wrapped && (this.selected == this.lastSelected + 1 || this.selected == this.lastSelected - 1)) {
            this.lastMoveTime = Midlet.lastFrameTime;
        }

    }

    public final void selectPrevItem() {
        this.lastSelected = this.selected;

        boolean wrapped;
        do {
            wrapped = this.trySelect((short)(this.selected - 1));
        } while(!this.enabled[this.selected]);

        if (!wrapped && (this.selected == this.lastSelected + 1 || this.selected == this.lastSelected - 1)) {
            this.lastMoveTime = Midlet.lastFrameTime;
        }

    }

    public final void setOffsets(int x, int y) {
        if (x == -1) {
            this.titleOffset = 0;
        } else {
            this.titleOffset = (short)x;
        }

        if (y == -2) {
            // -2 centres the content vertically, e.g. (208 - 180) >> 1 = 14.
            this.listY = (short)(Config.screenHeight - this.getContentHeight() >> 1);
        } else {
            this.listY = (short)y;
        }

    }

    public final void paint(Graphics graphics) {
        int headerHeight = 0;
        if (this.header != null) {
            this.header.drawWrapped(graphics, Config.screenWidth - this.header.blockWidth >> 1, this.listY, this.header.blockWidth);
            // Rows start below the header and its gap.
            headerHeight = this.headerGap + this.headerBodyHeight;
        }

        if (scroller != null) {
            short spriteOffsetY = (short)(TextBlock.fontSize - scroller.height >> 1);
            int leftX;
            // The left sprite sits just left of the row's text: a multi item's label ends at
            // centerX, a truncated item uses its shortened width plus ellipsis, and others are
            // centred.
            if (this.multiItem[this.selected]) {
                leftX = this.titleOffset + GameLoop.centerX - this.items[this.selected].width - scroller.width;
            } else if (this.truncateWidth > 0 && this.items[this.selected].width >= this.truncateWidth) {
                leftX = this.titleOffset + GameLoop.centerX - (this.items[this.selected].truncatedWidth((int)(this.truncateWidth - this.ellipsis.width)) + this.ellipsis.width >> 1) - scroller.width;
            } else {
                leftX = this.titleOffset + GameLoop.centerX - (this.items[this.selected].width >> 1) - scroller.width;
            }

            // With a header of 60 plus a gap of 20, listY 14, lineHeight 20 and row 2, this gives
            // 14 + 40 + 80 = 134.
            int rowY = this.listY + this.selected * TextBlock.lineHeight + headerHeight;
            scroller.setPosition((short)(leftX - 5), (short)(rowY + spriteOffsetY));
            scroller.paint(graphics);
            if (this.showHint) {
                int rightX;
                if (this.multiItem[this.selected]) {
                    rightX = leftX + (this.items[this.selected].width + this.subItems[this.selected][this.subIndex[this.selected]].width + scroller.width);
                } else if (this.truncateWidth > 0 && this.items[this.selected].width >= this.truncateWidth) {
                    rightX = leftX + (this.items[this.selected].truncatedWidth((int)(this.truncateWidth - this.ellipsis.width)) + this.ellipsis.width + scroller.width - 6);
                } else {
                    rightX = leftX + (this.items[this.selected].width + scroller.width - 6);
                }

                // The right sprite follows the text, and for a multi item also its current value.
                scroller.setPosition((short)(rightX + 10), (short)(rowY + spriteOffsetY));
                scroller.paint(graphics);
            }

            // The sprite advances a frame every 500 ms; this reuses lastMoveTime, so isAnimating
            // stays true while paint keeps running with a scroller.
            if ((long)(Midlet.lastFrameTime - this.lastMoveTime) > 500L) {
                this.lastMoveTime = Midlet.lastFrameTime;
                scroller.nextFrame();
            }
        } else {
            long elapsed = Midlet.lastFrameTime - this.lastMoveTime;
            int direction = this.lastSelected < this.selected ? 1 : -1;
            int barY;
            if (elapsed > 500L) {
                barY = this.listY + this.selected * TextBlock.lineHeight + headerHeight;
            } else {
                // Slide the highlight bar from the previous item over 500 ms.
                barY = (int)((long)this.listY + headerHeight + (long)(this.lastSelected * TextBlock.lineHeight) + (long)(direction * TextBlock.lineHeight) * elapsed / 500L);
            }

            graphics.setColor(15515667);
            graphics.fillRect(TextBlock.margin, barY, Config.screenWidth - (TextBlock.margin << 1), TextBlock.lineHeight);
            graphics.setColor(12425743);
            // Both margin strips are filled in the second colour at the bar's height.
            graphics.fillRect(0, barY, TextBlock.margin, TextBlock.lineHeight);
            graphics.fillRect(Config.screenWidth - TextBlock.margin, barY, TextBlock.margin, TextBlock.lineHeight);
        }

        for(int index = this.items.length; --index >= 0; ) {
            // Disabled items keep their row but draw nothing.
            if (this.enabled[index]) {
                int itemY = this.listY + index * TextBlock.lineHeight + headerHeight;
                if (this.items[index] != null) {
                    if (this.multiItem[index]) {
                        // A multi item's label ends at mid-screen and its value follows after a
                        // margin gap.
                        int itemLeft = (Config.screenWidth >> 1) - this.items[index].width;
                        int end = this.items[index].draw(graphics, itemLeft, itemY);
                        this.subItems[index][this.subIndex[index]].draw(graphics, end + TextBlock.margin, itemY);
                        continue;
                    }

                    int itemLeft = this.titleOffset + this.itemX[index];
                    if (this.truncateWidth > 0 && this.items[index].width >= this.truncateWidth) {
                        // Long items are cut to truncateWidth minus the ellipsis, centred, and the
                        // ellipsis is drawn where the text ended.
                        int truncatedLeft = (Config.screenWidth >> 1) - (this.items[index].truncatedWidth((int)(this.truncateWidth - this.ellipsis.width)) + this.ellipsis.width >> 1);
                        int end = this.items[index].drawTruncated(graphics, truncatedLeft, itemY, this.truncateWidth - this.ellipsis.width, true, 0, 0);
                        this.ellipsis.draw(graphics, end, itemY);
                        continue;
                    }

                    this.items[index].draw(graphics, itemLeft, itemY);
                }
            }
        }

    }

    public final boolean isAnimating() {
        // True for one second after the last stamp.
        return Midlet.lastFrameTime - this.lastMoveTime < 1000L;
    }
}
