/*
 * Shows a story intro of three images, loaded as cg0 to cg2, each paired with story text revealed
 * character by character under a shrinking black grid mask. The constructor sets layout values and
 * calls init, which loads the images and, through addStoryLine, splits each story part into pages.
 * Pages go into textLines, with a parallel image tag in lineTags. paint runs once per frame with
 * the pressed keys and drives all timing through tickCounter, pauseTimer and hintTimer. It sets
 * finished after the last page or when key bit 1 is set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen2 {

	/* Fields */
	private String[] wrappedLines;
	private Font font;
	private int textX, textY;
	private int visibleRow, charIndex, lineLength;
	private int charDelay;
	private int lineCount;
	private int currentLine;
	private String currentText;
	private int textWidth;
	private int boxHeight, imageWidth, imageHeight;
	private int pauseTimer, pauseTicks;
	private Image[] images;
	private ObjectList textLines;
	private ObjectList lineTags;
	private int imageIndex, tickCounter;

	public boolean finished;
	private int hintTimer;

	private static String[] storyParts = {"被地下赛车界誉为极道车神的东尼在创造了一个又一个的世界纪录后，突然消失在了人们的视线中，甚至连他的女儿吉尔和爱徒斯麦尔都不知道他的去向。",

		"正当二人苦心寻找东尼之际，有一天，斯麦尔回到家中，却发现吉尔不见了，在一张吉尔的照片背面，斯麦尔发现了一行字——如果再想见到她，速来皇后大街。",

		"为了自己的爱人，斯麦尔只身驾车前往，等待他的仅仅是一场又一场的死亡赛车比赛么，还是背后蕴藏着更加巨大的阴谋？"};

	public final void paint(Graphics g, int keyPressed) {
		/* Draw headline image */
		int headlineY = 25;
		if (GameCanvas2.screenWidth == 360) {
			headlineY = 100;
		}

		g.drawImage(images[imageIndex], 0, headlineY, Graphics.TOP | Graphics.LEFT);

		int width = imageWidth;
		int height = imageHeight;
		int tick = tickCounter;
		int originX = 0;
		int originY = headlineY;
		int cols = 12;
		int rows = 7;

		// Black mask
		g.setColor(0);
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				// The image is covered by a 12 by 7 grid of black cells, each shrunk by
				// tickCounter pixels, so gaps widen every frame until the cells vanish.
				// tickCounter resets when a page switches image.
				g.fillRect(originX + (i * (width / cols)), originY + (j * (height / rows)), (width / cols) - tick, (height / rows) - tick);
			}
		}

		// Advance story text
		if (!currentText.equals(textLines.items[currentLine].toString())) {
			wrappedLines = wrapText(textLines.items[currentLine].toString(), textWidth);
			currentText = textLines.items[currentLine].toString();
		}
		if (visibleRow < wrappedLines.length) {
			lineLength = wrappedLines[visibleRow].length();
			if (charIndex < lineLength) {
				// With charDelay 3, one more character appears every third frame; at a row's end
				// the next row starts.
				if ((tickCounter % charDelay) == 0) {
					charIndex++;
				}
			} else {
				visibleRow++;
				charIndex = 0;
			}
		}

		// Draw story text
		int rows2 = 0;
		int row2 = 0;
		g.setColor(16777215);
		int sx = textX, sy = textY;
		textLines.items[currentLine].toString();
		int lineHeight = font.getHeight();
		g.setFont(font);
		for (rows2 = 0; rows2 < wrappedLines.length; rows2++) {
			if (rows2 > visibleRow) {
				continue;
			}
			for (row2 = 0; row2 < wrappedLines[rows2].length(); row2++) {
				// Uses the first row's length as the row stride, so a character is drawn once its
				// flat position is at or before visibleRow and charIndex.
				if ((rows2 * wrappedLines[0].length()) + row2 > (visibleRow * wrappedLines[0].length()) + charIndex) {
					continue;
				}
				String wrap = wrappedLines[rows2].substring(row2, row2 + 1);
				// Characters sit at a pitch of their own width times column, and characters coded
				// below '9' get double that offset.
				int cxOff = font.stringWidth(wrap) * row2;
				if (wrap.charAt(0) < '9') {
					cxOff = cxOff << 1;
				}
				g.drawString(wrap, sx + cxOff, sy + (lineHeight * rows2), Graphics.TOP | Graphics.LEFT);
			}
		}

		// Next indexes
		boolean nextIdx = visibleRow >= wrappedLines.length;
		if (nextIdx) {
			// Wait a while for the next line
			if ((++pauseTimer) % pauseTicks == 0) {
				pauseTimer = 0;
				nextIdx = wrappedLines != null && lineCount - 1 == currentLine ? visibleRow >= wrappedLines.length : false;
				if (nextIdx) {
					finished = true;
				} else {
					currentLine++;
					visibleRow = 0;
					charIndex = 0;
					// lineTags holds each page's image number, so a tag change moves to the next
					// image and restarts the mask.
					if (((Integer) lineTags.items[currentLine]).intValue() != ((Integer) lineTags.items[currentLine - 1]).intValue()) {
						imageIndex++;
						tickCounter = 0;
						pauseTicks = 1 << 3;
					} else {
						pauseTicks = 1 << 4;
					}
				}
			}
		}

		// Tick image
		tickCounter++;

		int hintHeight = 280;
		if (GameCanvas2.screenWidth == 360) {
			hintHeight = 520;
		}
		hintTimer++;
		// The skip hint blinks on a 20-frame cycle, shown on frames 1 through 10.
		if (hintTimer > 0 && hintTimer <= 10) {
			g.drawString("请按0键跳过", GameCanvas2.screenWidth / 2, hintHeight, Graphics.TOP | Graphics.HCENTER);
		} else if (hintTimer >= 20) {
			hintTimer = 0;
		}

		// Update keys
		this.onKey(keyPressed);
	}

	/**
	 * Decides whether to leave the intro.
	 */
	private void onKey(int key) {
		// Bit 1 of the key state ends the intro after clearing engine keys; skip reuses this path
		// by passing 1.
		if ((key & 1) != 0) {
			GameEngine.clearKeys();
			finished = true;
		}
	}

	public final void skip() {
		onKey(1);
	}

	private void init() {
		lineCount = 0;

		// A 360-wide screen moves text to 70, 385; other widths keep the constructor's 10, 200.
		if (GameCanvas2.screenWidth == 360) {
			textX = 70;
			textY = 385;
		}

		// images has three slots and storyParts three texts, so image i and text i pair up by
		// index.
		for (int i = 0; i < images.length; i++) {
			images[i] = ResourceStore.loadImage("cg" + i);
			addStoryLine(storyParts[i], i);
		}
		imageWidth = images[0].getWidth();
		imageHeight = images[0].getHeight();
	}

	/**
	 * Add a line of story descriptions.
	 * 
	 * @param infoLine the story text
	 * @param i the image index the text belongs to
	 */
	private void addStoryLine(String infoLine, int i) {
		// After the ellipsis swap, the text is wrapped and grouped into pages of (boxHeight - 10)
		// / font height rows, joined without separators for paint to re-wrap. For example, box 80
		// and a 14-pixel font give 5 rows per page, so 12 rows make 3 pages.
		infoLine = GraphicsUtil.replaceAll(infoLine, "…", "。。");

		String[] array = wrapText(infoLine, textWidth);
		int size = GraphicsUtil.ceilDiv(array.length, (boxHeight - 10) / font.getHeight());
		String[] pivotArray = new String[(size)];
		for (int i2 = 0; i2 < pivotArray.length; i2++) {
			pivotArray[i2] = "";
			for (int i3 = i2 * ((boxHeight - 10) / font.getHeight()); i3 < (i2 * ((boxHeight - 10) / font.getHeight())) + ((boxHeight - 10) / font.getHeight()) && i3 < array.length; i3++) {
				pivotArray[i2] = pivotArray[i2] + array[i3];
			}
		}
		for (int i2 = 0; i2 < pivotArray.length; i2++) {
			lineCount++;
			textLines.add(pivotArray[i2]);
			lineTags.add(new Integer(i));
		}
	}

	/**
	 * Word wrap a text line.
	 * 
	 * @return the wrapped lines
	 */
	private String[] wrapText(String text, int width) {
		Vector rows = new Vector();
		int width2 = 0;
		boolean isLineEnd = false;
		int stringWidth = 0;
		int textLength = 0;
		// Grows a substring from textLength one character at a time. When it gets wider than
		// width, the index steps back one and the row is cut there; a newline also cuts a row and
		// is then skipped.
		for (stringWidth = 0; stringWidth <= text.length(); stringWidth++) {
			if ((width2 = font.stringWidth(text.substring(textLength, stringWidth))) > width) {
				stringWidth--;
			}
			if (stringWidth < text.length()) {
				isLineEnd = text.substring(stringWidth, stringWidth + 1).equals("\n");
			}
			if (width2 >= width || isLineEnd) {
				rows.addElement(text.substring(textLength, stringWidth));
				textLength = stringWidth;
			}
			if (isLineEnd) {
				textLength++;
			}
		}
		// The loop leaves stringWidth at length + 1, so stringWidth - 1 is the text end; a tail
		// narrower than width is kept only if it has characters.
		if (width2 < width && stringWidth > textLength + 1) {
			rows.addElement(text.substring(textLength, stringWidth - 1));
		}
		String[] rowStrings = new String[rows.size()];
		rows.copyInto(rowStrings);
		return rowStrings;
	}

	/* Constructors */
	public IntroScreen2(GameData gameState) {
		// These fields must be set before init, because addStoryLine uses font, textWidth and
		// boxHeight.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		textLines = new ObjectList();
		lineTags = new ObjectList();
		textX = 10;
		textY = 200;
		charDelay = 3;
		currentText = "";
		pauseTicks = 1 << 3;
		images = new Image[3];
		textWidth = 220;
		boxHeight = 80;

		init();
	}
}
