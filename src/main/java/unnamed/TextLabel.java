package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * A piece of game text kept as char codes and drawn with a MIDP Font. A '^' in the text breaks
 * the line. layout() wraps the text to a width; the laid-out lines can then be drawn whole, or a
 * page at a time with setHighlight() scrolling the page.
 */
public final class TextLabel {
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static short lineHeight;
    public static short lineSpacing;
    public static short padding;
    public static short sideMargin = 4;
    public static short spaceWidth;

    public short[] text;
    public short width;
    public int cachedWidth = 0;
    public int lineCount = 0;
    // Start and end (exclusive) of each laid-out line in text.
    private int[] lineStart = new int[0];
    private int[] lineEnd = new int[0];
    private int pageLines = 0;
    private int topLine = 0;

    static {
        setFont(font, 3);
    }

    public TextLabel(String value) {
        this.text = new short[value.length()];
        for(int i = 0; i < this.text.length; ++i) {
            this.text[i] = (short)value.charAt(i);
        }
        this.width = (short)measureWidth(this.text);
    }

    public TextLabel(short[] text) {
        this.text = text;
        this.width = (short)measureWidth(text);
    }

    private static void setFont(Font newFont, int lineGap) {
        font = newFont;
        lineHeight = (short)font.getHeight();
        lineSpacing = (short)(lineHeight + lineGap);
        padding = lineHeight;
        spaceWidth = (short)font.charWidth(' ');
    }

    /**
     * Loads every named font; the last one loaded draws the text. lineGap is the space between
     * two laid-out lines. Returns false when one of them can't be loaded.
     */
    public static boolean loadFonts(String[] names, int lineGap) {
        boolean loaded = true;
        for(int i = 0; i < names.length; ++i) {
            loaded &= loadFont(names[i]);
        }
        setFont(font, lineGap);
        return loaded;
    }

    /**
     * A .fnt resource holds the MIDP font size (Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE) as
     * decimal text.
     */
    public static boolean loadFont(String name) {
        try {
            InputStream stream = Midlet.getResource("/res/" + name);
            StringBuffer size = new StringBuffer();
            int c;
            while((c = stream.read()) > ' ') {
                size.append((char)c);
            }
            stream.close();
            setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Integer.parseInt(size.toString())), lineSpacing - lineHeight);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public static int measureWidth(short[] chars) {
        int total = 0;
        for(int i = 0; i < chars.length; ++i) {
            if(chars[i] != '^') {
                total += font.charWidth((char)chars[i]);
            }
        }
        return total;
    }

    private int measureRange(int from, int to) {
        int total = 0;
        for(int i = from; i < to; ++i) {
            total += font.charWidth((char)this.text[i]);
        }
        return total;
    }

    public final void append(TextLabel other) {
        short[] joined = new short[this.text.length + other.text.length];
        System.arraycopy(this.text, 0, joined, 0, this.text.length);
        System.arraycopy(other.text, 0, joined, this.text.length, other.text.length);
        this.text = joined;
        this.width = (short)measureWidth(joined);
    }

    /**
     * Draws the text on one line at the top left (x, y) and returns the x after it.
     */
    public final int draw(Graphics g, int x, int y) {
        return drawRange(g, 0, this.text.length, x, y);
    }

    public static void drawText(Graphics g, String value, int x, int y) {
        new TextLabel(value).draw(g, x, y);
    }

    private int drawRange(Graphics g, int from, int to, int x, int y) {
        StringBuffer line = new StringBuffer(to - from);
        for(int i = from; i < to; ++i) {
            if(this.text[i] != '^') {
                line.append((char)this.text[i]);
            }
        }
        String value = line.toString();
        g.setFont(font);
        // A dark shadow keeps the white text readable on light backgrounds.
        g.setColor(0);
        g.drawString(value, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(value, x, y, Graphics.TOP | Graphics.LEFT);
        return x + font.stringWidth(value);
    }

    /**
     * Returns the width of the longest start of the text that fits in maxWidth.
     */
    public final int measure(int maxWidth) {
        return measureRange(0, fitCount(0, this.text.length, maxWidth));
    }

    private int fitCount(int from, int to, int maxWidth) {
        int total = 0;
        int end = from;
        while(end < to && this.text[end] != '^' && total + font.charWidth((char)this.text[end]) <= maxWidth) {
            total += font.charWidth((char)this.text[end]);
            ++end;
        }
        return end;
    }

    /**
     * Draws the start of the text that fits in maxWidth, clipped to that width when clip is set,
     * moved by (offsetX, offsetY). Returns the x after the drawn part.
     */
    public final int drawWrapped(Graphics g, int x, int y, int maxWidth, boolean clip, int offsetX, int offsetY) {
        if(clip) {
            g.setClip(x, y, maxWidth, lineSpacing);
        }
        int end = drawRange(g, 0, fitCount(0, this.text.length, maxWidth), x + offsetX, y + offsetY);
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        return end;
    }

    /**
     * Wraps the text to maxWidth at spaces and '^'. A pageHeight above 0 shows that many pixels
     * of lines at a time in paintAt. Returns the line count.
     */
    public final int layout(int maxWidth, int pageHeight) {
        int[] starts = new int[this.text.length + 1];
        int[] ends = new int[this.text.length + 1];
        int count = 0;
        int widest = 0;
        int pos = 0;
        while(pos <= this.text.length) {
            int end = fitCount(pos, this.text.length, maxWidth);
            int next = end;
            if(end < this.text.length && this.text[end] != '^') {
                // Break at the last space that fits; a word longer than the line is cut.
                int space = end;
                while(space > pos && this.text[space] != ' ') {
                    --space;
                }
                if(space > pos) {
                    end = space;
                } else if(end == pos) {
                    ++end;
                }
                next = end;
            }
            starts[count] = pos;
            ends[count] = end;
            widest = Math.max(widest, measureRange(pos, end));
            ++count;
            if(next >= this.text.length) {
                break;
            }
            // The space or '^' that ended the line is not drawn.
            pos = this.text[next] == ' ' || this.text[next] == '^' ? next + 1 : next;
        }
        this.lineStart = new int[count];
        this.lineEnd = new int[count];
        System.arraycopy(starts, 0, this.lineStart, 0, count);
        System.arraycopy(ends, 0, this.lineEnd, 0, count);
        this.lineCount = count;
        this.cachedWidth = widest;
        this.pageLines = pageHeight > 0 ? pageHeight / lineSpacing : count;
        this.topLine = 0;
        return count;
    }

    /**
     * Draws every laid-out line from (x, y), each centered in width.
     */
    public final void drawClipped(Graphics g, int x, int y, int width) {
        for(int i = 0; i < this.lineCount; ++i) {
            int lineX = x + (width - measureRange(this.lineStart[i], this.lineEnd[i]) >> 1);
            drawRange(g, this.lineStart[i], this.lineEnd[i], lineX, y + i * lineSpacing);
        }
    }

    /**
     * Scrolls the page one line down (true) or up (false).
     */
    public final void setHighlight(boolean down) {
        if(down && this.topLine + this.pageLines < this.lineCount) {
            ++this.topLine;
        } else if(!down && this.topLine > 0) {
            --this.topLine;
        }
    }

    /**
     * Draws the visible page of lines, left aligned, from (x, y).
     */
    public final void paintAt(Graphics g, int x, int y) {
        for(int i = 0; i < this.pageLines && this.topLine + i < this.lineCount; ++i) {
            drawRange(g, this.lineStart[this.topLine + i], this.lineEnd[this.topLine + i], x, y + i * lineSpacing);
        }
    }
}
