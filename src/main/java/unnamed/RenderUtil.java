/*
 * Collects static drawing and math helpers: integer square root and distance, bounded random
 * numbers, hex parsing, digit and text rendering from glyph strips, per-degree trig tables, angle
 * wrapping, image rescaling, outline generation and a progress bar. init must run before any table
 * lookup, since cosTable and sinTable stay null until buildTables fills them. Fonts and
 * progress-bar images load on first use and stay in static fields. drawDigits also keeps the
 * layout of the last number it drew. outlineImage passes each rectangle to traceEdges, which calls
 * fillEdge at every change of opacity.
 */
package unnamed;

import game.Main;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class RenderUtil {
	public static char dollarChar = '$';
	private static Random random = new Random(System.currentTimeMillis());
	private static Image monoFont;
	private static Image bigFont;
	/**
	 * These fields cache the last layout drawDigits built: its value, digits, total width and sign
	 * flags. They are rebuilt only when the value or a sign flag changes.
	 */
	private static int lastNumber = -1;
	private static int digitWidth = -1;
	private static int[] digits;
	private static boolean lastSignLeft;
	private static boolean lastSignRight;
	public static int[] cosTable;
	public static int[] sinTable;
	public static Image progressBack;
	public static Image progressBar;
	public static int progressBarWidth;
	public static int progressBarX;
	public static int progressBarY;
	public static int progressBarHeight;

	public static void init() {
		RenderUtil.buildTables();
	}

	// Integer square root, computed bit by bit.
	public static int sqrt(long value) {
		int result = 0;
		// bit starts at 2^15 with bitIndex 15, and both shrink together, so results stay within
		// 0..65535. For value 16, every candidate is too large until bit 4, where (0*2+4)<<2
		// equals 16, giving result 4.
		long bit = 32768;
		long bitIndex = 15L;

		do {
			long candidate = (result << 1) + bit << (int) bitIndex--;
			if (value >= candidate) {
				result += bit;
				value -= candidate;
			}
		} while ((bit >>= 1) > 0);

		return result;
	}

	public static int distance(long deltaX, long deltaY) {
		return sqrt(deltaX * deltaX + deltaY * deltaY);
	}

	public static int randomUpTo(int limit) {
		// Masking the sign bit keeps the remainder non-negative, so the result lies in 0..limit
		// inclusive; a limit of -1 divides by zero.
		return (random.nextInt() & 0x7FFFFFFF) % (limit + 1);
	}

	public static int parseHex(String text) {
		String normalized = text.toUpperCase();
		int place = 1;
		int value = 0;

		// Digits are read right to left while place grows by 16, and an X stops the scan so a 0x
		// prefix is skipped: 0x1F gives 15 + 1*16 = 31.
		for (int index = normalized.length() - 1; index >= 0; --index) {
			char current = normalized.charAt(index);
			if (current == 'X') {
				break;
			}

			value += "0123456789ABCDEF".indexOf(current) * place;
			place <<= 4;
		}

		return value;
	}

	public static void drawTimer(Graphics graphics, int elapsedMillis, boolean highlightLowTime,
			boolean showTenths) {
		int wholeSeconds = elapsedMillis / 1000;
		boolean warning = highlightLowTime && wholeSeconds <= 10;

		if (!showTenths) {
			RenderUtil.drawDigits(graphics, wholeSeconds, GameView.viewWidth - 6, 1, warning, false, false, 1);
		} else {
			// For example, 12345 ms gives wholeSeconds 12 and tenths 3.
			int tenths = elapsedMillis % 1000 / 100;
			// Seconds end at viewWidth-38 (right-aligned), and the tenths start there, after the
			// sign glyph that drawSignRight adds.
			RenderUtil.drawDigits(graphics, wholeSeconds, GameView.viewWidth - 38, 1, warning, false, false, 1);
			RenderUtil.drawDigits(graphics, tenths, GameView.viewWidth - 38, 1, warning, false, true, 0);
		}
	}

	public static void drawDigits(Graphics graphics, int value, int x, int y, boolean blinkOnAlternateFrames,
			boolean drawSignLeft, boolean drawSignRight, int alignment) {
		// Draws nothing in the second half of each 250 ms period, so the digits blink.
		if (blinkOnAlternateFrames && Main.elapsedMillis % 250L > 125L) {
			return;
		}

		if (bigFont == null) {
			bigFont = GameSession.resources.loadImage("bigN");
		}

		boolean hasSign = drawSignLeft | drawSignRight;
		int signOffset = hasSign ? 1 : 0;

		if (lastNumber != value || lastSignLeft != drawSignLeft || lastSignRight != drawSignRight) {
			lastNumber = value;
			String text = Integer.toString(value);
			int length = text.length();
			digits = new int[length];

			for (int index = length - 1; index >= 0; --index) {
				digits[index] = text.charAt(index) - 48;
			}

			// Each glyph, including the optional sign, advances 16 pixels, so 42 with no sign is
			// 32 wide.
			digitWidth = (length + signOffset) * 16;
			lastSignLeft = drawSignLeft;
			lastSignRight = drawSignRight;
		}

		// Alignment 1 treats x as the right edge and 2 as the centre; any other value keeps x as
		// the left edge.
		switch (alignment) {
		case 1:
			x -= digitWidth;
			break;
		case 2:
			x -= digitWidth >> 1;
		}

		if (hasSign) {
			int signIndex = drawSignLeft ? 10 : 11;
			// Cells in bigFont are 20 pixels wide but the pen moves 16, so neighbouring glyphs
			// overlap by 4. Cell 10 is the left sign and cell 11 the right one.
			graphics.drawRegion(bigFont, signIndex * 20, 0, 20, 24, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			x += 16;
		}

		int count = digits.length;
		for (int index = 0; index < count; ++index) {
			graphics.drawRegion(bigFont, digits[index] * 20, 0, 20, 24, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			x += 16;
		}
	}

	public static int cosLookup(int angleIndex) {
		return cosTable[angleIndex];
	}

	public static int scaledSin(int sinFactor, int angleIndex, int scale) {
		int part1 = FixedMath.mulFix(sinFactor, sinTable[angleIndex]);
		return FixedMath.mulFix(part1, scale);
	}

	public static int scaledCos(int cosFactor, int angleIndex, int scale) {
		int part1 = FixedMath.mulFix(cosFactor, cosTable[angleIndex]);
		int scaledPart = FixedMath.mulFix(part1, scale);
		int correction = FixedMath.mulFix(5, scale * scale);
		return -(scaledPart - correction);
	}

	private static void buildTables() {
		// One entry per whole degree from 0 to 359. Indices outside that range throw, so angles
		// are wrapped before lookup.
		cosTable = new int[360];
		sinTable = new int[360];

		for (int idx = 0; idx < 360; ++idx) {
			int fixedAngle = RenderUtil.degreesToFixed(idx);
			RenderUtil.sinTable[idx] = FixedMath.cos(fixedAngle);
			RenderUtil.cosTable[idx] = FixedMath.sin(fixedAngle);
		}
	}

	public static int degreesToFixed(int degrees) {
		return FixedMath.divFix(degrees * 205887, 11796480);
	}

	public static int scaleByFrame(int value) {
		// 65536000 is 1000 in 16.16, so frameDeltaFixed is scaled per thousand before multiplying.
		int scaledFrameShift = FixedMath.divFix(Main.frameDeltaFixed, 65536000);
		return FixedMath.mulFix(scaledFrameShift, value);
	}

	public static int angleDifference(int angleA, int angleB) {
		int larger = Math.max(angleA, angleB);
		int smaller = Math.min(angleA, angleB);
		// Takes the shorter way round the circle: 350 and 10 give min(340, 20) = 20.
		return Math.min(larger - smaller, 360 + smaller - larger);
	}

	public static int wrapAngle(int angle) {
		// Only one turn is added or removed, so only inputs from -360 to 719 land in 0..359.
		if (angle < 0) {
			return angle + 360;
		}
		return angle >= 360 ? angle - 360 : angle;
	}

	public static int wrapFixedAngle(int angle) {
		// Same single-step wrap as wrapAngle, applied to the larger fixed-point period.
		if (angle < 0) {
			return angle + 23592960;
		}
		return angle >= 23592960 ? angle - 23592960 : angle;
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int charSpacing) {
		if (monoFont == null) {
			monoFont = GameSession.resources.loadImage("monoFont");
		}

		int length = text.length();
		// Centres the text on x: four characters with spacing 2 take 40 pixels, so drawing starts
		// 20 pixels left of x.
		int startX = x - (length * (8 + charSpacing) >> 1);

		for (int index = 0; index < length; ++index) {
			int glyphIndex;
			char character = text.charAt(index);
			if (character == ' ') {
				startX += 8 + charSpacing;
			} else if ((glyphIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$-+=,./#"
					.indexOf(character)) != -1) {
				graphics.drawRegion(monoFont, glyphIndex * 8, 0, 8, 10, Sprite.TRANS_NONE, startX, y, Graphics.TOP | Graphics.LEFT);
				startX += 8 + charSpacing;
			}
		}
	}

	public static Image scaleImage(Image original, int sourceX, int sourceY, int sourceWidth, int sourceHeight,
			int targetWidth, int targetHeight, boolean smooth) {
		int[] sourcePixels = new int[sourceWidth * sourceHeight];
		original.getRGB(sourcePixels, 0, sourceWidth, sourceX, sourceY, sourceWidth, sourceHeight);
		int[] targetPixels = new int[targetWidth * targetHeight];
		int targetIndex;

		if (smooth) {
			// Maps each source pixel forward to its target position; when scaling up, target
			// pixels no source pixel reaches stay 0, which is fully transparent.
			int stepX = FixedMath.divFix(targetWidth << 16, sourceWidth << 16);
			int stepY = FixedMath.divFix(targetHeight << 16, sourceHeight << 16);

			for (int y = 0; y < sourceHeight; ++y) {
				for (int x = 0; x < sourceWidth; ++x) {
					targetIndex = (FixedMath.mulFix(stepY, y << 16) >> 16) * targetWidth
							+ (FixedMath.mulFix(stepX, x << 16) >> 16);
					targetPixels[targetIndex] = sourcePixels[x + y * sourceWidth];
				}
			}
		} else {
			// Samples each target pixel from the nearest source pixel at or before it: scaling
			// width 4 to 8 gives step 0.5, so target x 5 reads source x 2.
			int stepX = FixedMath.divFix(sourceWidth << 16, targetWidth << 16);
			int stepY = FixedMath.divFix(sourceHeight << 16, targetHeight << 16);

			for (int y = 0; y < targetHeight; ++y) {
				for (int x = 0; x < targetWidth; ++x) {
					targetPixels[x + y * targetWidth] = sourcePixels[(FixedMath.mulFix(stepY, y << 16) >> 16)
							* sourceWidth + (FixedMath.mulFix(stepX, x << 16) >> 16)];
				}
			}
		}

		return Image.createRGBImage(targetPixels, targetWidth, targetHeight, true);
	}

	public static Image outlineImage(Image image, int color, int thickness, int[][] points) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgbData = new int[width * height];
		image.getRGB(rgbData, 0, width, 0, 0, width, height);
		// Starts fully transparent; only outline pixels are written, and the source pixels are not
		// copied in.
		int[] outlined = new int[width * height];
		for (int i = 0; i < points.length; ++i) {
			// Each points row is {left, top, right, bottom}, right and bottom exclusive; only the
			// right edge is clamped to the image width.
			int right = points[i][2] > width ? width : points[i][2];
			RenderUtil.traceEdges(width, rgbData, outlined, color, thickness, points[i][0], points[i][1], right,
					points[i][3]);
		}

		return Image.createRGBImage(outlined, width, height, true);
	}

	// Scans rows, then columns, and draws an outline wherever opacity changes.
	private static void traceEdges(int width, int[] rgbData, int[] outlined, int color, int thickness, int sx,
			int sy, int ex, int ey) {
		// Keeps the colour's RGB and forces the alpha byte to 0xFF, since subtracting 0x1000000
		// from a 24-bit value sets the top byte in two's complement.
		int outlineColor = (color & 0xFFFFFF) - 16777216;
		boolean tracing;
		int idx = -1;
		for (int y = sy; y < ey; ++y) {
			tracing = false;
			for (int x = sx; x < ex; ++x) {
				idx = y * width + x;
				int alpha = rgbData[idx] & 0xFF000000;
				if (!tracing && alpha != 0) {
					tracing = true;
					RenderUtil.fillEdge(outlined, idx, thickness, x, ex, outlineColor, 1, false);
				} else if (tracing && alpha == 0) {
					tracing = false;
					RenderUtil.fillEdge(outlined, idx, thickness, x, ex, outlineColor, 1, true);
				}
			}
			// A run still opaque at the end of the row gets a trailing edge at its last pixel,
			// which idx still holds from the loop.
			if (!tracing)
				continue;
			RenderUtil.fillEdge(outlined, idx, thickness, ex - 1, ex, outlineColor, 1, true);
		}
		// Same scan down each column; a step of width moves one pixel down.
		for (int x = sx; x < ex; ++x) {
			tracing = false;
			for (int y = sy; y < ey; ++y) {
				idx = y * width + x;
				int alpha = rgbData[idx] & 0xFF000000;
				if (!tracing && alpha != 0) {
					tracing = true;
					RenderUtil.fillEdge(outlined, idx, thickness, y, ey, outlineColor, width, false);
				} else if (tracing && alpha == 0) {
					tracing = false;
					RenderUtil.fillEdge(outlined, idx, thickness, y, ey, outlineColor, width, true);
				}
			}
			if (!tracing)
				continue;
			RenderUtil.fillEdge(outlined, idx, thickness, ey - 1, ey, outlineColor, width, true);
		}
	}

	private static void fillEdge(int[] pixels, int origin, int length, int current, int limit, int color,
			int step, boolean trailing) {
		int adjustment;
		if (trailing) {
			// A trailing edge ends at current, for example pixels 10..12 for thickness 3 at x 12.
			// Near the start of the line it begins at position 0 instead.
			int overflow = current - length;
			adjustment = overflow >= 0 ? length - 1 : current;
		} else {
			// A leading edge starts at current and is pushed back if it would pass limit:
			// thickness 3 at x 8 with limit 10 paints 7..9.
			int remaining = limit - (current + length);
			adjustment = remaining > 0 ? 0 : -remaining;
		}

		int target = origin - adjustment * step;
		for (int offset = 0; offset < length; ++offset) {
			pixels[target + offset * step] = color;
		}
	}

	public static void releaseProgressBar() {
		// The next drawProgressBar call reloads both images and recomputes the cached geometry.
		progressBack = null;
		progressBar = null;
	}

	public static void drawProgressBar(Graphics graphics, int centerX, int centerY, int progress, int max) {
		// Position and size are cached from the first call's centre, so later calls with another
		// centre still draw the bar at the first position.
		if (progressBack == null) {
			progressBack = GameSession.resources.loadImage("progressBack");
			progressBar = GameSession.resources.loadImage("progressBar");
			progressBarWidth = FixedMath.divFix(progressBar.getWidth() << 16, 6553600);
			progressBarX = centerX - (progressBar.getWidth() >> 1);
			progressBarY = centerY - (progressBar.getHeight() >> 1);
			progressBarHeight = progressBar.getHeight();
		}

		if (progressBack != null) {
			graphics.drawImage(progressBack, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		}

		// Only the part of the bar between progress and max is shown, each measured in hundredths
		// of its width: a 200-pixel bar at progress 30 and max 100 is clipped to 140 pixels
		// starting 60 in.
		int scaledStart = FixedMath.mulFix(progressBarWidth, progress << 16) >> 16;
		int scaledEnd = FixedMath.mulFix(progressBarWidth, max << 16) >> 16;
		graphics.setClip(scaledStart + progressBarX, progressBarY, scaledEnd - scaledStart, progressBarHeight);
		if (progressBar != null) {
			graphics.drawImage(progressBar, progressBarX, progressBarY, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
	}
}
