package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapping text box, paged when the text is higher than maxHeight, and a tooltip painter.
 * In the texts '|' breaks a line, so "||" gives an empty line. The box is centred on x; y is its
 * top, or its centre when centerVertically is set.
 */
public class MessageBox {
	public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Taken once from the static font; it is the line step for both layout and paint.
	 */
	public static int fontHeight = font.getHeight();
	public static final int PADDING = 4;

	public int x;
	public int y;
	public int maxWidth;
	public int maxHeight;
	public int style;
	public boolean showBorder;
	public boolean wrap;
	public boolean centerVertically;
	public boolean centerLines;
	public int textColor = 0x000000;
	public int backgroundColor = 0xFFFFFF;
	public int borderColor = 0x000000;

	public String text;
	public String[] lines = new String[0];
	public int lineCount;
	/** The width of the widest line. */
	public int textWidth;
	/** The height of the text of one page. */
	public int contentHeight;
	public int page;
	public int pageCount = 1;
	public int linesPerPage = 1;
	private boolean positioned;

	/** A box without text or place: 2 = a message box in the middle of the screen, 4 = a tooltip. */
	public MessageBox(int style) {
		this(0, 0, 0, 0, style, true, true, true, true);
		// Not placed yet, so paint centres it on the view until setPosition is called.
		this.positioned = false;
	}

	public MessageBox(int x, int y, int maxWidth, int maxHeight, int style, boolean showBorder, boolean wrap,
			boolean centerVertically, boolean centerLines) {
		this.x = x;
		this.y = y;
		this.positioned = true;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.style = style;
		this.showBorder = showBorder;
		this.wrap = wrap;
		this.centerVertically = centerVertically;
		this.centerLines = centerLines;
	}

	public MessageBox(String text, int x, int y, int maxWidth, int maxHeight, int style, boolean showBorder,
			boolean wrap, boolean centerVertically, boolean centerLines) {
		this(x, y, maxWidth, maxHeight, style, showBorder, wrap, centerVertically, centerLines);
		setText(text);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		this.positioned = true;
	}

	/** Wraps the text into lines and pages and goes back to the first page. */
	public void setText(String text) {
		this.text = text;
		// Without maxWidth the view width less 16 is used: a 176-pixel view gives 176 - 16 - 8 =
		// 152.
		int width = (maxWidth > 0 ? maxWidth : GameView.viewWidth - 16) - 2 * PADDING;
		int height = (maxHeight > 0 ? maxHeight : GameView.viewHeight - 16) - 2 * PADDING;
		// At least one 'W' wide, so a cut always fits a character.
		if (width < font.charWidth('W')) width = font.charWidth('W');
		Vector out = new Vector();
		if (text != null) {
			int start = 0;
			while (true) {
				// One part per '|': "a||b" gives "a", "" and "b", and a trailing '|' adds a final
				// empty part.
				int end = text.indexOf('|', start);
				String part = end < 0 ? text.substring(start) : text.substring(start, end);
				if (wrap) wrapLine(part, width, out);
				else out.addElement(part);
				if (end < 0) break;
				start = end + 1;
			}
		}
		lines = new String[out.size()];
		textWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (String) out.elementAt(i);
			int w = font.stringWidth(lines[i]);
			if (w > textWidth) textWidth = w;
		}
		lineCount = lines.length;
		// At least one line per page: a height of 100 with 13-pixel lines gives 7, and 20 lines
		// then make 3 pages.
		linesPerPage = Math.max(1, height / fontHeight);
		pageCount = Math.max(1, (lineCount + linesPerPage - 1) / linesPerPage);
		page = 0;
		contentHeight = Math.min(lineCount, linesPerPage) * fontHeight;
	}

	private static void wrapLine(String part, int width, Vector out) {
		StringBuffer line = new StringBuffer();
		int i = 0;
		int length = part.length();
		if (length == 0) {
			out.addElement("");
			return;
		}
		while (i < length) {
			int wordEnd = part.indexOf(' ', i);
			if (wordEnd < 0) wordEnd = length;
			String word = part.substring(i, wordEnd);
			String joined = line.length() == 0 ? word : line.toString() + " " + word;
			if (font.stringWidth(joined) <= width) {
				line.setLength(0);
				line.append(joined);
			} else {
				if (line.length() > 0) out.addElement(line.toString());
				line.setLength(0);
				// A word wider than the box is cut where it no longer fits.
				while (font.stringWidth(word) > width && word.length() > 1) {
					int cut = word.length() - 1;
					while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) cut--;
					out.addElement(word.substring(0, cut));
					word = word.substring(cut);
				}
				line.append(word);
			}
			// Skips the space; two spaces in a row give an empty word, which joins as an extra
			// space.
			i = wordEnd + 1;
		}
		if (line.length() > 0) out.addElement(line.toString());
	}

	public void paint(Graphics g) {
		if (text == null) return;
		if (!positioned) {
			x = GameView.centerX;
			y = GameView.centerY;
		}
		// Clamped here, so callers may step page past either end.
		if (page >= pageCount) page = pageCount - 1;
		if (page < 0) page = 0;
		int first = page * linesPerPage;
		int count = Math.min(linesPerPage, lineCount - first);
		int boxWidth = textWidth + 2 * PADDING;
		int boxHeight = count * fontHeight + 2 * PADDING;
		int left = x - (boxWidth >> 1);
		int top = centerVertically ? y - (boxHeight >> 1) : y;
		if (showBorder) {
			g.setColor(backgroundColor);
			g.fillRect(left, top, boxWidth, boxHeight);
			g.setColor(borderColor);
			// drawRect covers one pixel more than fillRect, hence the -1 in each direction.
			g.drawRect(left, top, boxWidth - 1, boxHeight - 1);
		}
		g.setFont(font);
		g.setColor(textColor);
		for (int i = 0; i < count; i++) {
			String line = lines[first + i];
			int lineY = top + PADDING + i * fontHeight;
			if (centerLines) g.drawString(line, x, lineY, Graphics.TOP | Graphics.HCENTER);
			else g.drawString(line, left + PADDING, lineY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Paints text, laying it out again only when it differs from the last text. */
	public void drawText(Graphics g, String text) {
		if (this.text == null || !this.text.equals(text)) setText(text);
		paint(g);
	}

	/** A label centred on x: its bottom at y, or its top at yBelow when below is set. */
	public void drawTooltip(Graphics g, String text, int x, int y, int yBelow, boolean below) {
		if (this.text == null || !this.text.equals(text)) setText(text);
		// Height of the first page, so that the box's bottom sits at y.
		int boxHeight = Math.min(lineCount, linesPerPage) * fontHeight + 2 * PADDING;
		boolean wasCentered = centerVertically;
		// Turned off while painting so y is the top, then restored.
		centerVertically = false;
		// This leaves positioned set, so later paint calls draw here rather than at the view
		// centre.
		setPosition(x, below ? yBelow : y - boxHeight);
		paint(g);
		centerVertically = wasCentered;
	}

	public void drawLabel(Graphics g, String text, int x, int y, int yBelow, boolean below) {
		drawTooltip(g, text, x, y, yBelow, below);
	}
}
