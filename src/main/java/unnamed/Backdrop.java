/*
 * Draws a horizontally scrolling stadium backdrop from a sky image, a seats image and coloured
 * rectangles. scrollTo stores the negated x position. drawScene moves each layer at a different
 * fraction of that position: sky 1/20, seats 1/10, flags 1/2. drawBunting moves at 3/2, giving a
 * parallax effect. drawScene records the clip size that drawBunting reads, so it has to be called
 * first in each frame. drawPanorama ignores the scroll position, animates the sky from its own
 * frame counter, and also runs before the images are loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Backdrop {
    public Image skyImage;
    public Image seatsImage;
    public int scrollX;
    public int clipWidth;
    public int clipHeight;
    public int frameCount;

    /**
     * The y coordinate is ignored; only horizontal scrolling is kept.
     */
    public void scrollTo(int x, int y) {
        this.scrollX = -x;
    }

    public void loadImages() {
        this.skyImage = GameUtil.loadImage("/images/sky.png");
        this.seatsImage = GameUtil.loadImage("/images/stadium_seats.png");
        this.scrollX = 0;
        this.frameCount = 0;
    }

    public void drawScene(Graphics g) {
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();

        g.setColor(178, 191, 69);
        g.fillRect(0, 0, this.clipWidth, this.clipHeight);

        // Adding 32768 before the modulo keeps the offset in 0..255 while scrollX / 20 stays above
        // -32768; e.g. scrollX -100 gives -5 + 32768 = 32763, and 32763 % 256 = 251.
        int baseX = (this.scrollX / 20 + 32768) % 256;
        // The sky image's bottom edge sits at one third of the clip height, with a blue fill above
        // it.
        int skyY = (g.getClipHeight() / 3 - this.skyImage.getHeight());
        g.setColor(49, 173, 255);
        g.fillRect(0, 0, this.clipWidth, skyY);
        // Drawing from the offset minus 256 to the offset plus 256 covers the range 0 to 256 for
        // any offset in 0..255.
        for (int x = baseX - 256; x <= baseX + 256; x += this.skyImage.getWidth()) {
            g.drawImage(this.skyImage, x, skyY, Graphics.TOP | Graphics.LEFT);
        }

        int seatBaseX = (this.scrollX / 10 + 32768) % 256;
        int seatsY = skyY + this.skyImage.getHeight();
        for (int x = seatBaseX - 256; x <= seatBaseX + 256; x += this.seatsImage.getWidth()) {
            g.drawImage(this.seatsImage, x, seatsY, Graphics.TOP | Graphics.LEFT);
        }

        // Flags sit directly below the seats, as alternating red and cyan 16-pixel halves of each
        // 32-pixel period.
        int flagBaseX = (this.scrollX / 2 + 32768) % 256;
        int flagY = seatsY + this.seatsImage.getHeight();
        int flagSpacing = 32;
        int flagHeight = 8;
        for (int x = flagBaseX - 256; x <= flagBaseX + 256; x += flagSpacing) {
            g.setColor(255, 0, 0);
            g.fillRect(x, flagY, flagSpacing / 2, flagHeight);
            g.setColor(0, 255, 255);
            g.fillRect(x + flagSpacing / 2, flagY, flagSpacing / 2, flagHeight);
        }
    }

    public void drawBunting(Graphics g) {
        g.setColor(255, 255, 255);
        int baseX = (this.scrollX * 3 / 2 + 32768) % 256;
        int h = 12;
        // Uses the clipHeight saved by the last drawScene call, putting a 12-pixel stripe at the
        // bottom.
        int stripeY = this.clipHeight - h;
        int spacing = 64;
        for (int x = baseX - 256; x <= baseX + 256; x += spacing) {
            g.setColor(255, 0, 0);
            g.fillRect(x, stripeY, spacing / 2, h);
            g.setColor(0, 255, 255);
            g.fillRect(x + spacing / 2, stripeY, spacing / 2, h);
        }
    }

    public void drawPanorama(Graphics g, int rw, int rh) {
        // frameCount advances once per call, so the sky drifts one pixel every two calls and wraps
        // after 128 pixels.
        this.frameCount++;
        g.setColor(3255807);
        g.fillRect(0, 0, rw, rh / 2);
        g.setColor(4376064);
        g.fillRect(0, rh / 2, rw, rh / 2);

        // The seats end 60 pixels above the bottom, where the bunting starts, and the sky is drawn
        // directly above them.
        int seatsY = rh - 60 - 64;
        int baseX = (this.frameCount / 2) % 128;

        // The null checks let this run before loadImages has been called.
        if (this.skyImage != null) {
            for (int x = baseX - 256; x <= baseX + 256; x += 128) {
                g.drawImage(this.skyImage, x, seatsY - this.skyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.seatsImage != null) {
            for (int x = 0; x <= 256; x += 64) {
                g.drawImage(this.seatsImage, x, seatsY, Graphics.TOP | Graphics.LEFT);
            }
        }

        int bunBaseX = 0;
        int bunY = rh - 60;
        int spacing = 64;
        int bh = 8;
        // Each bunting half gets a darker bottom line and a lighter top line.
        for (int x = bunBaseX; x <= rw; x += spacing) {
            g.setColor(255, 0, 0);
            g.fillRect(x, bunY, spacing / 2, bh);
            g.setColor(192, 0, 0);
            g.fillRect(x, bunY + bh - 1, spacing / 2, 1);
            g.setColor(255, 128, 128);
            g.fillRect(x, bunY, spacing / 2, 1);
            g.setColor(0, 255, 255);
            g.fillRect(x + spacing / 2, bunY, spacing / 2, bh);
            g.setColor(0, 192, 192);
            g.fillRect(x + spacing / 2, bunY + bh - 1, spacing / 2, 1);
            g.setColor(128, 255, 255);
            g.fillRect(x + spacing / 2, bunY, spacing / 2, 1);
        }
    }
}
