package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of equal size cut from one image, left to right, then top to bottom. flipX (2) and
 * flipY (1) add up to the MIDP transform: 2 mirrors, 1 turns upside down, 3 does both.
 */
public final class Sprite {
    private Image image;
    public short width;
    public short height;
    public byte frame = 0;
    public byte flipX = 0;
    public byte flipY = 0;
    private short x = 0;
    private short y = 0;
    private short originX = 0;
    private short originY = 0;

    public Sprite(Image image, short frameWidth, short frameHeight) {
        this.image = image;
        this.width = frameWidth;
        this.height = frameHeight;
    }

    public final void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The point of the frame that lands on the position.
     */
    public final void setOrigin(short x, short y) {
        this.originX = x;
        this.originY = y;
    }

    public final void draw(Graphics g) {
        draw(g, this.x, this.y);
    }

    public final void draw(Graphics g, int x, int y) {
        if(this.image == null || this.width <= 0 || this.height <= 0) {
            return;
        }
        int columns = Math.max(1, this.image.getWidth() / this.width);
        GameCanvas.drawImageRegion(g, this.image, this.frame % columns * this.width, this.frame / columns * this.height,
            this.width, this.height, this.flipX + this.flipY, x - this.originX, y - this.originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the frame at its position, showing only what lies inside the given rectangle.
     */
    public final void drawRegion(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        draw(g);
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    }

    public final void animate() {
        if(this.image != null && this.width > 0 && this.height > 0) {
            int frames = Math.max(1, this.image.getWidth() / this.width) * Math.max(1, this.image.getHeight() / this.height);
            this.frame = (byte)((this.frame + 1) % frames);
        }
    }
}
