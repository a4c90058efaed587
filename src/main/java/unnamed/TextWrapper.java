/*
 * Splits a string into screen lines by pixel width and '*' break markers, then draws a window of
 * those lines with '#'-delimited runs in a second colour. setText must run before drawText;
 * otherwise drawText prints a message and draws nothing. clearText drops both the lines and the
 * colour segments. Widths and glyphs come from BitmapFont, and rows are spaced lineHeight plus
 * lineGap apart from startY.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWrapper {
	private int textX = 0;
	private int startY = 0;
	private int maxWidth = 0;
	private int firstLine = 0;
	private int lineCount = 0;
	private int visibleLines = 0;
	private boolean scrollPending = false;
	private boolean scrollUp = false;
	private boolean hasColorMarkup = false;
	private int currentX = 0;
	private String[] lines = null;
	private String[] segments = null;
	private int cursorWidth = 0;
	private int lineHeight = 0;
	private int lineGap = 0;
	private Vector vector = new Vector();
	private BitmapFont renderer = null;
	private boolean[] segmentColored = null;
	private int colorState = 0;
	private Vector segmentTypes = new Vector();

	public TextWrapper(BitmapFont paramBitmapFont) {
		Font.getFont(0, 0, 8);
		this.renderer = paramBitmapFont;
		// With a 12-pixel font line, lineHeight is 16 and lineGap is 4, so rows are 20 pixels
		// apart.
		this.lineHeight = (BitmapFont.lineHeight + 4);
		this.cursorWidth = BitmapFont.stringWidth("脚");
		this.lineGap = (this.lineHeight >> 2);
	}

	/**
	 * The x argument is not used, and every line starts at x 10. A '*' ends a line and is dropped.
	 * Otherwise a line is cut before the character that makes its width reach the limit, so
	 * "ab*cd" in a wide enough box gives "ab" and "cd". An empty string gives no lines.
	 */
	public final void setText(String text, int x, int y, int width, int maxLines) {
		reset();
		this.textX = 10;
		this.startY = y;
		this.maxWidth = width;
		int i = this.maxWidth;
		String str = text;
		int j = 0;
		int k = 0;
		int l = 0;
		int i1 = 0;
		int i2 = str.length();
		for (int i3 = 0; i3 < i2; i3++) {
			int i4 = 0;
			if ((i3 == i2 - 1) && (str.charAt(i3) != '*')) {
				k = i3 + 1;
				i4 = 1;
			} else if (str.charAt(i3) == '*') {
				k = i3;
				i4 = 1;
			} else {
				String str2 = str.substring(j, i3 + 1);
				// The width is measured from the line start through this character, so when it
				// reaches the limit this character begins the next line.
				if (BitmapFont.stringWidth(str2) >= i) {
					k = i3;
					i4 = 1;
				}
			}
			if (i4 != 0) {
				this.vector.addElement(str.substring(j, k));
				if ((k >= i2) || (str.charAt(k) != '*')) {
					j = k;
				} else {
					j = k + 1;
				}
			}
		}
		String[] arrayOfString = new String[this.vector.size()];
		this.vector.copyInto(arrayOfString);
		this.vector.removeAllElements();
		System.gc();
		this.lines = arrayOfString;
		this.firstLine = 0;
		this.lineCount = this.lines.length;
		// Shows at most maxLines lines, fewer when the text is shorter.
		this.visibleLines = (maxLines >= this.lines.length ? this.lines.length : maxLines);
		System.gc();
	}

	public final void clearText() {
		reset();
		this.segments = null;
		this.segmentColored = null;
		System.gc();
	}

	public final void drawText(Graphics paramGraphics, int textColor, int markedColor) {
		if (null == this.lines) {
			System.out.println("text splite error");
			return;
		}
		paramGraphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		for (int i = 0; i < this.visibleLines; i++) {
			String lineStr = this.lines[(this.firstLine + i)];
			int j = 0;
			int k = 0;
			int m = 0;
			this.hasColorMarkup = false;
			// colorState carries the open or closed state into the next line, so a run that wraps
			// and closes there starts coloured. A line with no '#' is drawn entirely in textColor.
			m = this.colorState == 1 ? 1 : 0;
			// Each '#' toggles m. Text before an opening '#' becomes a plain segment, text before
			// a closing '#' becomes a coloured one, and the tail takes the current mode. Starting
			// plain, "a#b#c" yields "a" plain, "b" coloured and "c" plain.
			for (int n = 0; n < lineStr.length(); n++) {
				if (lineStr.charAt(n) == '#') {
					this.hasColorMarkup = true;
					m = m == 0 ? 1 : 0;
					if (m != 0) {

						String str = lineStr.substring(j, n);
						if (str.length() > 0) {
							this.colorState = 0;
							this.vector.addElement(str);
							this.segmentTypes.addElement(String.valueOf(this.colorState));
						}
						if (n == lineStr.length() - 1) {
							this.colorState = 1;
						}
					} else {
						this.colorState = 1;
						String str = lineStr.substring(j, n);
						this.vector.addElement(str);
						this.segmentTypes.addElement(String.valueOf(this.colorState));
						if (n == lineStr.length() - 1) {
							this.colorState = 0;
						}
					}
					j = n + 1;
				} else if (n == lineStr.length() - 1) {
					if (m != 0) {
						this.colorState = 1;
					} else {
						this.colorState = 0;
					}
					this.segmentTypes.addElement(String.valueOf(this.colorState));
					this.vector.addElement(lineStr.substring(j, lineStr.length()));
				}
			}
			if (this.hasColorMarkup) {
				this.segments = null;
				this.segments = new String[this.vector.size()];
				this.vector.copyInto(this.segments);
				this.segmentColored = null;
				this.segmentColored = new boolean[this.segmentTypes.size()];
				for (int n = 0; n < this.segmentTypes.size(); n++) {
					k = Integer.parseInt((String) this.segmentTypes.elementAt(n));
					if (k == 0) {
						this.segmentColored[n] = false;
					} else {
						this.segmentColored[n] = true;
					}
				}
			}
			this.vector.removeAllElements();
			this.segmentTypes.removeAllElements();
			if (this.firstLine + i < this.lineCount) {
				if (this.hasColorMarkup) {
					this.currentX = 0;
					for (int n = 0; n < this.segments.length; n++) {
						if (this.segmentColored[n]) {
							paramGraphics.setColor(markedColor);
						} else {
							paramGraphics.setColor(textColor);
						}
						if (n > 0) {
							// Each segment starts where the previous one ended, using its measured
							// width, and the removed '#' marks take no space.
							this.currentX += BitmapFont.stringWidth(this.segments[(n - 1)]);
						} else {
							this.currentX = this.textX;
						}
						// Row i sits at startY + (lineGap + lineHeight) * i, with anchor 20
						// meaning TOP|LEFT.
						this.renderer.drawText(paramGraphics, this.segments[n], this.currentX, this.startY + (this.lineGap + this.lineHeight) * i, 20);
					}
				} else {
					paramGraphics.setColor(textColor);
					this.renderer.drawText(paramGraphics, this.lines[(this.firstLine + i)], this.textX, this.startY + (this.lineGap + this.lineHeight) * i, 20);
				}
			}
		}
		if (this.scrollPending) {
			if (this.scrollUp) {
				if (this.firstLine > 0) {
					this.firstLine -= 1;
				}
				this.scrollPending = true;
				this.scrollUp = true;
			} else {
				if (this.firstLine + this.visibleLines < this.lineCount) {
					this.firstLine += 1;
				}
				this.scrollPending = true;
				this.scrollUp = false;
			}
		}
	}

	/**
	 * Segments are kept here; only clearText drops them.
	 */
	private void reset() {
		this.textX = 0;
		this.startY = 0;
		this.maxWidth = 0;
		this.firstLine = 0;
		this.lineCount = 0;
		this.visibleLines = 0;
		this.lines = null;
	}
}
