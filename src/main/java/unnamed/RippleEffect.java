/*
 * Draws an animated background of filled circles that grow from near the screen center in
 * alternating colors, plus a tiled fade overlay. render fills the screen with currentColor, which
 * takes each circle's color as it outgrows maxDiameter. It then advances and draws the circles via
 * drawRings, and while active it covers the screen with 32-pixel tiles from the mask image. start
 * and update run that overlay for 500 ms by stepping frameIndex through the mask's columns. All
 * state is static and shared by these calls.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class RippleEffect {

    public static int elapsedTicks;
    public static int pulse;
    public static Vec2 origin = new Vec2(0, 0);
    public static Image maskImage;
    public static boolean active = true;
    public static boolean paused;
    public static boolean fading;
    /**
     * Half of the width left over after whole 32-pixel tiles; width 240 gives 8, so the tile grid
     * is centered.
     */
    public static final int gridOffsetX = (GameView.viewWidth - GameView.viewWidth
        / 32 * 32) / 2;
    public static final int gridOffsetY = (GameView.viewHeight - GameView.viewHeight
        / 32 * 32) / 2;
    /**
     * 8/500: fadeTime in 16.16 ms maps to mask column 0..8 over 500 ms; 300 ms gives column 4.
     */
    public static final int fadeStep = FixedMath.divFix(8 << 16, 500 << 16);

    public static int frameIndex;
    public static int fadeTime;
    /**
     * Twice the larger raw side plus 64 pixels, in 16.16; 240×320 gives 704 pixels.
     */
    public static final int maxDiameter = (Math.max(GameView.rawWidth, GameView.rawHeight) << 16) * 2 + (1 << 16) * 64;
    public static final int[] palette = {
        0xF03EAC, 0xC023D7
    };
    public static int currentColor = palette[0];

    public static int spawnCooldown = 0;
    public static int colorIndex = 0;
    public static int ringCount;
    public static int[] ringDiameters = new int[8];
    public static int[] ringColors = new int[8];
    public static Vec2[] rings;

    public static void reset() {
        active = false;
        maskImage = null;
        pulse = 0;
        elapsedTicks = 0;
        paused = false;
        fading = false;
    }

    public static void start() {
        active = true;
        fadeTime = 0;
    }

    public static void update() {
        if (active) {
            fadeTime += Main.frameDeltaFixed;
            if (fadeTime > 500 << 16) {
                active = false;
            } else {
                frameIndex = FixedMath.mulFix(fadeStep, fadeTime) >> 16;
            }
        }
    }

    public static void render(Graphics g) {
        Main.canvas.fillBackground(g, currentColor);
        drawRings(g);

        // The rings stand still in the pause menu, so the first ten are only run through outside it.
        while (ringCount <= 10 && !Main.inPauseMenu) drawRings(g);

        if (maskImage == null) {
            maskImage = GameSession.resources.loadImage("mask");
        }

        if (active && maskImage != null) {
            for (int y = -gridOffsetY; y < GameView.rawHeight; y += 32) {
                for (int x = -gridOffsetX; x < GameView.rawWidth; x += 32) {
                    g.drawRegion(maskImage, frameIndex * 32, 0, 32, 32, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static void drawRings(Graphics g) {
        if (rings == null) rings = new Vec2[8];

        // Until ten rings have finished, each call counts as 100 ms and grows rings by 5 pixels,
        // so render's loop fast-forwards. After that both follow the frame time.
        int scale = ringCount >= 10 ? Main.frameDelta : 100;
        if (Main.inPauseMenu) scale = 0;

        spawnCooldown -= scale;
        if (spawnCooldown <= 0 && !Main.inPauseMenu) {
            spawnCooldown = RenderUtil.randomUpTo(1500) + 800;
            int index;

            for (index = 0; index < 8; index++) {
                if (rings[index] == null) break;
            }

            if (index == 8) return;

            // New rings spawn a random distance from the center, up to a quarter of the smallest
            // live diameter in pixels (>> 18). With no rings the sentinel becomes 1.0, so the ring
            // spawns at the center.
            int smallest = 10000 * (1 << 16);

            for (int n = 0; n < 8; n++) {
                if (rings[n] != null && ringDiameters[n] < smallest) {
                    smallest = ringDiameters[n];
                }
            }

            if (smallest == 10000 * (1 << 16)) smallest = 1 << 16;

            Vec2 spawn = new Vec2(0, RenderUtil.randomUpTo(smallest >> 18));
            spawn.rotate(RenderUtil.randomUpTo(359));
            spawn.translate(GameView.centerX, GameView.centerY);
            rings[index] = spawn;
            ringDiameters[index] = 1;
            colorIndex += 1;
            if (colorIndex >= palette.length) colorIndex = 0;
            ringColors[index] = palette[colorIndex];
        }

        int growthScale = ringCount >= 10 ? RenderUtil.scaleByFrame(45 * (1 << 16))
            : (1 << 16) * 5;
        if (Main.inPauseMenu) growthScale = 0;

        for (int i = 0; i < 8; i++) {
            if (rings[i] == null) continue;
            ringDiameters[i] += growthScale;

            // A ring past maxDiameter sets the background color and the later slots shift down
            // one. i then steps back to visit the ring moved into this slot.
            if (ringDiameters[i] >= maxDiameter) {
                ringCount += 1;
                currentColor = ringColors[i];

                for (int k = i; k < 7; k++) {
                    rings[k] = rings[k + 1];
                    ringDiameters[k] = ringDiameters[k + 1];
                    ringColors[k] = ringColors[k + 1];
                }

                rings[7] = null;
                ringDiameters[7] = -1;
                ringColors[7] = -1;
                i -= 1;
            } else {
                // With no Graphics, rings are advanced only up to the first one still growing.
                if (g == null) return;
                g.setColor(ringColors[i]);
                int diameter = ringDiameters[i] >> 16;
                int radius = diameter >> 1;
                g.fillArc(rings[i].posX - radius,
                    rings[i].posY - radius, diameter, diameter, 0, 360);
            }
        }
    }
}
