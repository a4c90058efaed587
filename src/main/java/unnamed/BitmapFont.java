/*
 * Loads a binary glyph font into a table from character to packed 1-bit bitmap. It draws strings
 * by plotting each set bit as a one-pixel line, and a character with no bitmap falls back to the
 * small system font. Widths, line height and glyph byte sizes are static, so the last font loaded
 * sets them for every instance and for stringWidth. drawShadowedText draws straight onto the
 * target with a drop shadow or a four-way outline, splitting text into fixed-length chunks.
 * drawCachedText renders the same onto a magenta-filled offscreen image and caches it by text,
 * width and colour until clearCache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * These metrics are static and shared: the font loaded most recently decides them for all
     * instances.
     */
    private static int narrowWidth;
    private static int wideWidth;
    public static int lineHeight;
    private static int wideGlyphSize;
    private static int narrowGlyphSize;
    private Hashtable glyphs = new Hashtable();
    public Hashtable imageCache = new Hashtable();

    public BitmapFont(String resourceName) {
        loadFont(resourceName);
    }

    /**
     * Reads two bytes low byte first; adding 256 turns signed bytes into 0 to 255 before
     * combining, so bytes 0x34, 0x12 give 0x1234.
     */
    private static short readLittleShort(DataInputStream stream) throws IOException {
        int b0 = stream.readByte();
        if (b0 < 0) b0 += 256;
        int b1 = stream.readByte();
        if (b1 < 0) b1 += 256;
        return (short)(b0 | (b1 << 8));
    }

    /**
     * Reads, in order: glyph count, wide width, line height, wide glyph byte size, narrow width,
     * one skipped byte, narrow glyph byte size and a 4-byte field. Then, per glyph, it reads a
     * 2-byte name and its bitmap. Any exception is only printed, leaving the glyphs read so far.
     */
    private void loadFont(String resourceName) {
        try {
            InputStream raw = unnamed.ResourceStore.openResourceStream(resourceName);
            DataInputStream dis = new DataInputStream(raw);

            short glyphCount = readLittleShort(dis);
            System.out.println(new StringBuffer().append("字库中共：").append(glyphCount).append("个字").toString());

            wideWidth = dis.readByte();
            lineHeight = dis.readByte();
            wideGlyphSize = readLittleShort(dis);
            narrowWidth = dis.readByte();
            dis.readByte();
            narrowGlyphSize = readLittleShort(dis);

            int imageOffset = dis.readByte() + (dis.readByte() << 8) + (dis.readByte() << 16) + (dis.readByte() << 24);

            for (int i = 0; i < glyphCount; i++) {
                byte[] nameBuf = new byte[2];
                nameBuf[0] = dis.readByte();
                nameBuf[1] = dis.readByte();

                // Only the first character of the decoded name is used as the table key.
                String glyphName = unnamed.GraphicsUtil.bytesToString(nameBuf);
                char ch = glyphName.charAt(0);

                int glyphSize = wideGlyphSize;
                // Characters below 128 carry narrow-sized bitmaps and all others wide-sized;
                // reading the wrong size would misalign every later glyph in the stream.
                if (ch < 128) {
                    glyphSize = narrowGlyphSize;
                }

                byte[] glyphData = new byte[glyphSize];
                dis.readFully(glyphData);
                glyphs.put(new Character(ch), glyphData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Characters up to 256 inclusive take the narrow width, the rest the wide width.
     */
    private static int charWidth(char ch) {
        int w = wideWidth;
        if (ch <= 256) {
            w = narrowWidth;
        }
        return w;
    }

    /**
     * Each character adds its width plus one spacing pixel; e.g. two characters of narrow width 6
     * give 14.
     */
    public static int stringWidth(String str) {
        int w = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            w += charWidth(ch) + 1;
        }
        return w;
    }

    /**
     * Draws each character left to right from its bitmap in the current colour, advancing x per
     * character; a null string draws nothing.
     */
    private void drawGlyphs(Graphics g, String str, int x, int y) {
        if (str == null) {
            return;
        }

        int pixelCount = 0;

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            byte[] glyphData = (byte[]) glyphs.get(new Character(ch));
            int cw;
            int charLine;
            int glyphByteIndex;
            int bitInByte;
            byte currentByte;
            if (glyphData != null) {
                cw = charWidth(ch);
                charLine = 0;
                pixelCount = 0;
                glyphByteIndex = 0;
                bitInByte = 0;
                currentByte = glyphData[0];
                // glyph bits are packed MSB first, row by row
                while (glyphByteIndex < glyphData.length) {
                    // The bit index modulo 8 picks bits left to right. Rows wrap at the character
                    // width rather than at byte boundaries, so with width 12 the 13th bit starts
                    // row 1 in the middle of the second byte.
                    if ((currentByte & (1 << (7 - bitInByte % 8))) != 0) {
                        g.drawLine(x + pixelCount, y + charLine, x + pixelCount, y + charLine);
                    }
                    pixelCount++;
                    bitInByte++;
                    if (pixelCount == cw) {
                        pixelCount = 0;
                        charLine++;
                    }
                    if (bitInByte == 8) {
                        bitInByte = 0;
                        glyphByteIndex++;
                    }
                    if (glyphByteIndex >= glyphData.length) {
                        break;
                    }
                    currentByte = glyphData[glyphByteIndex];
                }
            } else {
                // Characters without a bitmap fall back to the small system font, which replaces
                // the Graphics font as a side effect.
                g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
                g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            }
            // Wide characters (above 256) advance wideWidth + 1, others exactly narrowWidth; e.g.
            // narrow 6 advances 6 and wide 12 advances 13.
            x += 1 + (ch > 256 ? wideWidth : narrowWidth - 1);
        }
    }

    public final void clearCache() {
        this.imageCache.clear();
    }

    /**
     * The cache key holds the text, box width and colour but not boxHeight, outline or anchor, so
     * calls that differ only in those reuse the first rendering.
     */
    public final void drawCachedText(Graphics g, String text, int left, int top, int boxWidth, int boxHeight, boolean outline, int textColor, int anchor) {
        if (text == null) {
            return;
        }
        String cacheKey = new StringBuffer().append(text).append("_").append(boxWidth).append("_").append(textColor).toString();
        Image cached = (Image) this.imageCache.get(cacheKey);
        if (cached != null) {
            g.drawImage(cached, left, top, anchor);
            return;
        }

        int linesNeeded;
        // The image is two pixels wider than the box so the copies offset to x = 2 still fit.
        Image img = Image.createImage(boxWidth + 2, boxHeight);
        int savedColor = g.getColor();
        Graphics masked = img.getGraphics();
        masked.setColor(0xFF00FF);
        masked.fillRect(0, 0, img.getWidth(), img.getHeight());
        masked.setColor(savedColor);

        int charsPerLine;
        // Text that fits becomes one line. Otherwise each chunk has boxWidth / wideWidth - 1
        // characters, sized as if all were wide; e.g. box 100, wide 12 gives 7, so 20 characters
        // become lines of 7, 7 and 6.
        charsPerLine = (boxWidth < stringWidth(text)) ? (boxWidth / wideWidth - 1) : (text.length());

        linesNeeded = unnamed.GraphicsUtil.ceilDiv(text.length(), charsPerLine);
        int lineGap = 4;
        int blockHeight = lineHeight + lineGap;
        int totalHeight = blockHeight * linesNeeded;
        // Centres the block vertically; e.g. line height 12 gives 16-pixel rows, three rows total
        // 48, and a 60 box gives offset 6.
        int yOffset = (boxHeight - totalHeight) / 2;
        int currentY = yOffset+1;

        for (int line = 0; line < linesNeeded; line++) {
            String segment = null;
            if (line < linesNeeded - 1) {
                segment = text.substring(line * charsPerLine, (line + 1) * charsPerLine);
            } else {
                segment = text.substring(line * charsPerLine);
            }
            // The outline draws four black copies shifted one pixel right, down, left and up
            // around x = 1 before the coloured copy; otherwise a single black copy one pixel
            // down-right acts as a shadow.
            if (outline) {
                masked.setColor(0);
                drawGlyphs(masked, segment, 2,  currentY);
                drawGlyphs(masked, segment, 1,  currentY+1);
                drawGlyphs(masked, segment, 0,  currentY);
                drawGlyphs(masked, segment, 1,  currentY-1);
                masked.setColor(textColor);
                drawGlyphs(masked, segment, 1,  currentY);
            } else {
                masked.setColor(0);
                drawGlyphs(masked, segment, 2,  currentY+1);
                masked.setColor(textColor);
                drawGlyphs(masked, segment, 1,  currentY);
            }
            currentY += blockHeight;
        }

        // The finished image is drawn and then stored under the key, so later calls with the same
        // key skip rendering.
        img = GraphicsUtil.replaceColor(img, 0, 0xFF00FF);
        g.drawImage(img, left,  top, anchor);
        this.imageCache.put(cacheKey, img);
    }

    /**
     * Always splits text into boxWidth / wideWidth - 1 character chunks, even when it would fit,
     * and centres the rows vertically in boxHeight starting from y; each row starts at x.
     */
    public final void drawShadowedText(Graphics g, String text, int x, int y, int boxWidth, int boxHeight, boolean outline, int textColor) {
        if (text == null) {
            return;
        }
        int charsPerLine = boxWidth / wideWidth - 1;
        int linesNeeded = unnamed.GraphicsUtil.ceilDiv(text.length(), charsPerLine);
        int lineGap = 4;
        int blockHeight = lineHeight + lineGap;
        int totalHeight = blockHeight * linesNeeded;
        int yOffset = (boxHeight - totalHeight) / 2;
        int currentY = y+yOffset;

        for (int line = 0; line < linesNeeded; line++) {
            String segment = null;
            if (line < linesNeeded - 1) {
                segment = text.substring(line * charsPerLine, (line + 1) * charsPerLine);
            } else {
                segment = text.substring(line * charsPerLine);
            }
            if (outline) {
                g.setColor(0);
                drawGlyphs(g, segment, x + 1, currentY);
                drawGlyphs(g, segment, x, currentY + 1);
                drawGlyphs(g, segment, x - 1, currentY);
                drawGlyphs(g, segment, x, currentY - 1);
                g.setColor(textColor);
                drawGlyphs(g, segment, x, currentY);
            } else {
                g.setColor(0);
                drawGlyphs(g, segment, x + 1, currentY + 1);
                g.setColor(textColor);
                drawGlyphs(g, segment, x, currentY);
            }
            currentY += blockHeight;
        }
    }

    /**
     * Draws the text in one run at x, y in the current colour, with no wrapping.
     */
    public final void drawText(Graphics g, String text, int x, int y, int maxWidth) {
        this.drawGlyphs(g, text, x, y);
    }
}
