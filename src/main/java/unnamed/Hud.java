/*
 * Draws the top status bar: six stat bars for the current pet, the HUD image, the pet's name and
 * the score, with a timed slide. phase holds the mode: 1 drawn in place, 3 hidden, 0 and 2
 * sliding. The sliding cases fall through into the drawing case and then into default, which
 * undoes the slide translation. Layout constants in the static block depend on wideScreen, a view
 * at least 176 pixels wide.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hud {
	public static final boolean wideScreen = GameView.viewWidth >= 176;
	public static int hudHeight;
	public static final int barWidth;
	public static final int barTop;
	public static final int separatorY;
	public static final int outerBarHeight;
	public static final int innerBarHeight;
	public static final int outerBarScale;
	public static final int innerBarScale;
	private Image hudImage;
	private int phase = 3;
	private int slideRemaining;
	private int slideRange;
	private int nameY;
	private int scoreY;
	public String valueText;
	public int lastValue = -1;
	public int hudX;
	public static final int[] barX;
	public static final int[] barScales;
	public static final int[] barHeights;

	public Hud() {
		this.nameY = (!wideScreen ? 2 : 3);
		this.scoreY = (!wideScreen ? 15 : 22);
		this.hudImage = GameSession.resources.loadImage("hud" + (wideScreen ? "Big" : ""));
		hudHeight = this.hudImage.getHeight();
		// Fixed-point value: the HUD height divided by 500, in pixels per millisecond, matching
		// the 500 ms slide set in slideOut.
		this.slideRange = FixedMath.divFix(hudHeight << 16, 32768000);
		// A positive hudX means the view is wider than the image, and draw then fills the sides
		// with the background and separator lines.
		this.hudX = (GameView.viewWidth >> 1) - (this.hudImage.getWidth() >> 1);
	}

	public void draw(Graphics g) {
		if (this.hudImage == null) return;
		int offset = 0;
		switch (this.phase) {
			case 3: return;
			case 0:
			case 2: {
				this.slideRemaining -= Main.frameDelta;
				if (this.slideRemaining <= 0) {
					this.slideRemaining = 0;
					// When time runs out, phase 0 becomes 1 and is drawn in place, while phase 2
					// becomes 3 and nothing more is drawn.
					++this.phase;
					if (this.phase == 3) return;
				}
				else {
					// hudHeight * remaining / 500: a 20-pixel HUD with 250 ms left gives 10. Phase
					// 2 reverses it, so the HUD rises from 0 to its full height as time runs out.
					offset = FixedMath.mulFix(this.slideRange, this.slideRemaining << 16) >> 16;
					if (this.phase == 2) offset = hudHeight - offset;
					g.translate(0, -offset);
				}
			}
			case 1: {
				if (this.hudX > 0) {
					g.setColor(8985087);
					final int separatorY = Hud.separatorY;
					g.fillRect(0, 0, GameView.viewWidth, separatorY);
					final int separatorY2 = separatorY - 3;
					g.setColor(11028223);
					g.drawLine(0, separatorY2, GameView.viewWidth, separatorY2);
					final int separatorY3 = separatorY2 + 1;
					g.setColor(8867267);
					g.drawLine(0, separatorY3, GameView.viewWidth, separatorY3);
					final int separatorY4 = separatorY3 + 1;
					g.setColor(0);
					g.drawLine(0, separatorY4, GameView.viewWidth, separatorY4);
				}
				final Pet pet = GameSession.level.currentPet;
				// Changed stats blink, drawn black for the first 125 ms of each 250 ms period.
				final boolean blinkDark = Main.elapsedMillis % 250L < 125L;
				g.translate(this.hudX, 0);
				for (int i = 0; i < 6; ++i) {
					final int x = barX[i];
					// barScales hold bar height / 1024 in 16.16 fixed point, so a stat of 512 on
					// an 18-pixel bar fills 9 pixels. The green part grows from the bottom and red
					// fills the rest.
					final int filled = FixedMath.mulFix(pet.stats[i] << 16, barScales[i]) >> 16;
					final int height = barHeights[i];
					if (blinkDark && pet.statChanged[i]) {
						g.setColor(0);
						g.fillRect(x, barTop, barWidth, height);
					}
					else {
						g.setColor(65280);
						g.fillRect(x, height + barTop - filled, barWidth, filled);
						g.setColor(16711680);
						g.fillRect(x, barTop, barWidth, height - filled);
					}
				}
				g.drawImage(this.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.translate(-this.hudX, 0);
				RenderUtil.drawText(g, GameSession.level.currentPet.name, GameView.centerX, this.nameY, -2);
				// The score text is rebuilt only on change; lastValue starts at -1 so the first
				// draw builds it.
				if (this.lastValue != GameSession.score) {
					this.valueText = "" + RenderUtil.dollarChar + GameSession.score;
					this.lastValue = GameSession.score;
				}
				RenderUtil.drawText(g, this.valueText, GameView.centerX, this.scoreY, -2);
			}
			default: {
				if (offset > 0)
					g.translate(0, offset);
			}
		}
	}

	/**
	 * Jumps straight to shown or hidden, with no slide.
	 */
	public void setActive(boolean active) {
		this.phase = (active ? 1 : 3);
	}

	/** Slides the HUD up out of view (phase 2), as the mini-games do to free the top of the screen. */
	public void slideOut() {
		this.phase = 2;
		this.slideRemaining = 500;
	}

	static {
		barWidth = ((!wideScreen) ? 5 : 8);
		barTop = ((!wideScreen) ? 11 : 14);
		separatorY = ((!wideScreen) ? 14 : 17);
		outerBarHeight = ((!wideScreen) ? 11 : 18);
		innerBarHeight = ((!wideScreen) ? 9 : 14) + 1;
		outerBarScale = FixedMath.divFix(outerBarHeight << 16, 67108864);
		innerBarScale = FixedMath.divFix(innerBarHeight << 16, 67108864);
		barX = ((!wideScreen) ? new int[] { 6, 18, 30, 93, 105, 117 } : new int[] { 6, 25, 43, 126, 144, 162 });
		barScales = new int[] { outerBarScale, innerBarScale, innerBarScale, innerBarScale, innerBarScale, outerBarScale };
		barHeights = new int[] { outerBarHeight, innerBarHeight, innerBarHeight, innerBarHeight, innerBarHeight, outerBarHeight };
	}
}
