/*
 * Provides static drawing and string helpers over the MIDP Graphics and Image API.
 * drawImageClipped and tileImage save the caller's clip, narrow it, draw and restore it, while
 * drawScrollingText sets its own clip and then resets it to the full GameCanvas2 screen.
 * drawScrollingText keeps its wrapped lines and scroll position in static fields, so one scrolling
 * text is served at a time. replaceColor and fadeImage return new RGB images built from the source
 * pixels, and drawFadedImage builds a new one on every call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    // Draws an image clipped to a portion of the source image.
    public static void drawImageClipped(Graphics graphics, int dstX, int dstY, Image src, int srcX, int srcY, int clipW, int clipH, int anchor) {
        // The anchor is honoured by shifting dstX and dstY by the clip size, so the clip rectangle
        // is the on-screen cell. The whole source is then drawn offset by (srcX, srcY), so only
        // the requested portion shows through the clip. A null src draws nothing.
        if (src == null)
            return;

        int prevClipX = graphics.getClipX();
        int prevClipY = graphics.getClipY();
        int prevClipW = graphics.getClipWidth();
        int prevClipH = graphics.getClipHeight();

        // Example: with HCENTER and clipW 16, dstX 100 becomes 92, so the cell spans x 92 to 107.
        if ((anchor & Graphics.VCENTER) != 0)
            dstY -= clipH / 2;
        if ((anchor & Graphics.BOTTOM) != 0)
            dstY -= clipH;
        if ((anchor & Graphics.HCENTER) != 0)
            dstX -= clipW / 2;
        if ((anchor & Graphics.RIGHT) != 0)
            dstX -= clipW;

        graphics.setClip(dstX, dstY, clipW, clipH);
        // 20 is TOP | LEFT (16 + 4), so source pixel (srcX, srcY) lands at the clip's corner.
        graphics.drawImage(src, dstX - srcX, dstY - srcY, 20);
        // Restoring the saved clip keeps this call from changing what later drawing can reach.
        graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    // Draws a region of an image with transformation.
    public static void drawImageRegion(Graphics graphics, Image img, int srcX, int srcY, int srcW, int srcH, int transform, int dstX, int dstY) {
        // Anchor 20 puts the transformed region's top-left corner at (dstX, dstY).
        graphics.drawRegion(img, srcX, srcY, srcW, srcH, transform, dstX, dstY, 20);
    }

    // Performs integer ceiling division.
    public static int ceilDiv(int numerator, int denominator) {
        // Division truncates, and one is added when quotient * denominator falls short, e.g. 7 / 2
        // gives 3 and then 4. A zero denominator throws ArithmeticException.
        int quotient = numerator / denominator;
        if (quotient * denominator < numerator)
            quotient++;
        return quotient;
    }

    // Appends an integer to the end of an integer array.
    public static int[] appendToArray(int[] original, int value) {
        // Each call copies the whole array into one a slot longer and leaves the original
        // unchanged.
        int[] newArray = new int[original.length + 1];
        System.arraycopy(original, 0, newArray, 0, original.length);
        newArray[original.length] = value;
        return newArray;
    }

    // Auto-scrolling wrapped text in the small system font. The wrapped
    // lines are cached until the text changes.
    public static int scrollOffset = 0;
    /**
     * Compared with equals on every wrapping call; only a different text rebuilds lines and
     * lineCount.
     */
    private static String textCache = "";
    private static String[] lines;
    private static int lineCount;

    /**
     * Returns the height in pixels of a single font line when the text fits maxWidth, otherwise
     * lineCount * (fontHeight + 1). Each call moves the text by at most one pixel, so it has to be
     * called once per repaint to animate.
     */
    public static int drawScrollingText(Graphics graphics, int x, int y, int maxWidth, int maxHeight, String text, int scrollSpeed) {

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int textHeight = font.getHeight();
        graphics.setFont(font);

        // Text narrower than maxWidth is drawn on one line without clip changes, wrapping or
        // scrolling, and the cache is not touched.
        if (font.stringWidth(text) < maxWidth) {
            int anchor = Graphics.LEFT | Graphics.TOP;
            graphics.drawString(text, x, y, anchor);
            return font.getHeight();
        }
        if (!textCache.equals(text)) {
            Vector lineV = new Vector();
            int width = 0;

            int end = 0;
            int firstCut = 0;
            boolean isNewline = false;
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);

            // Wraps at any character, not only at spaces. When a prefix grows wider than maxWidth,
            // end steps back one, the shorter prefix becomes a line, and the loop's increment
            // re-measures the overflowing character as the start of the next line. Example:
            // 12-pixel characters and maxWidth 50 give 60 at end 5, so characters 0 to 3 form the
            // first line. A newline closes the line, and the newline itself is skipped by the
            // firstCut increment.
            for (end = 0; end <= text.length(); end++) {
                width = font
                        .stringWidth(text.substring(firstCut, end));

                if (width > maxWidth) {
                    end--;
                }
                if (end < text.length()) {
                    isNewline = text.substring(end, end + 1).equals("\n");
                }

                if (width >= maxWidth || isNewline) {
                    lineV.addElement(text.substring(firstCut, end));
                    firstCut = end;
                }

                if (isNewline) {
                    firstCut++;
                }
            }
            // The loop leaves end one past text.length(), so end - 1 is the real end of the
            // unfinished last line. The line is added only if at least one character remains.
            if ((width < maxWidth) && end > firstCut + 1) {
                lineV.addElement(text.substring(firstCut, end - 1));

            }

            String[] text2 = new String[lineV.size()];
            lineV.copyInto(text2);

            lines = text2;
            lineCount = lines.length;
            textCache = text;
        }
        graphics.setClip(x, y, maxWidth, maxHeight);
        // The first line starts maxHeight below y, so a newly wrapped text enters from under the
        // box and moves up one pixel each call as scrollOffset decreases.
        int offset = scrollOffset + maxHeight;
        for (int i = 0; i < lineCount; i++) {
            // Only lines whose top lies between one line above the box and its bottom edge are
            // drawn; the clip trims the partly visible ones.
            if (y + i * (textHeight + 1) + offset >= y - textHeight
                    && y + i * (textHeight + 1) + offset <= y + maxHeight)
                graphics.drawString((lines[i]),
                        x,
                        y + i * (textHeight + 1) + offset,
                        Graphics.LEFT | Graphics.TOP);
        }
        // Example: 5 lines with a 12-pixel font take 65 pixels, more than a maxHeight of 40. The
        // block then scrolls until its bottom passes y, which happens once offset is below -65,
        // i.e. when scrollOffset reaches -106. The next call resets it to 0, so a cycle lasts 107
        // calls.
        if (lineCount * (textHeight + 1) > maxHeight) {
            scrollOffset--;
            if (lineCount * (textHeight + 1) + offset < 0) {
                scrollOffset = 0;
            }
        } else {
            // When all lines fit, scrollOffset is set so that the next call's offset is (maxHeight
            // - total) / 2, centring the block. Example: maxHeight 60 and total 26 give -43, and
            // offset 17.
            scrollOffset = ((maxHeight - lineCount * (textHeight + 1)) / 2)
                    - maxHeight;

        }
        // The caller's previous clip is not restored; the full screen is set instead.
        graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        return (lineCount * (textHeight + 1));
    }

    // Draws a multi-digit number using digit sprites from an image.
    public static void drawImageNumber(Graphics graphics, Image img, String numberStr, int dstX, int dstY, int anchor, int digitCount) {
        if (img == null || numberStr == null)
            return;
        // The image is digitCount equal cells side by side, with cell n holding digit n. Example:
        // 110 pixels wide with digitCount 11 gives 10-pixel cells, so '7' at index 2 is drawn at
        // dstX + 20 from source x 70. '/' and '+' give -1 and -5 after subtracting '0' and both
        // use cell 10.
        int digitW = img.getWidth() / digitCount;
        int digitH = img.getHeight();
        for (int i = 0; i < numberStr.length(); i++) {
            int digit = numberStr.charAt(i) - '0';
            if (digit == -1 || digit == -5) {
                drawImageClipped(graphics, dstX + digitW * i, dstY, img, digitW * 10, 0, digitW, digitH, anchor);
            } else {
                drawImageClipped(graphics, dstX + digitW * i, dstY, img, digit * digitW, 0, digitW, digitH, anchor);
            }
        }
    }

    // Replaces all occurrences of a substring within a string.
    public static String replaceAll(String src, String find, String replace) {
        // An empty find returns src unchanged. The search resumes after the inserted replacement,
        // so a replacement containing find is not rescanned: replacing "X" with "YY" in "aXbX"
        // gives "aYYbYY".
        int idx = find.length() == 0 ? -1 : src.indexOf(find);
        while (idx != -1) {
            String head = src.substring(0, idx);
            String tail = src.substring(idx + find.length());
            src = new StringBuffer().append(head).append(replace).append(tail).toString();

            idx = src.indexOf(find, idx + replace.length());

        }
        return src;
    }

    // Converts byte array (little-endian UTF-16 pairs) to a String.
    public static String bytesToString(byte[] data) {
        // Reads two bytes per character, low byte first, with each signed byte lifted to 0 to 255
        // (-1 becomes 255). For example 0x41, 0x00 gives 'A'. An odd length throws
        // ArrayIndexOutOfBoundsException at the last missing high byte.
        StringBuffer s = new StringBuffer("");
        for (int i = 0; i < data.length;) {
            int ch1 = data[i++];
            if (ch1 < 0)
                ch1 += 256;
            int ch2 = data[i++];
            if (ch2 < 0)
                ch2 += 256;
            s.append((char) ((ch1) + (ch2 << 8)));
        }
        return s.toString();
    }

    // Outlined text, 4 black versions of the same text are drawn behind it,
    // one at the left, one at the top, one at the right and one at the bottom
    public static void drawOutlinedString(Graphics g, String s, int x, int y,
            int anchor, int outlineColor, int textColor) {

        g.setColor(0x00000000);
        g.drawString((s), x - 1, y, anchor);
        g.drawString((s), x, y - 1, anchor);
        g.drawString((s), x + 1, y, anchor);
        g.drawString((s), x, y + 1, anchor);
        // The Graphics colour stays set to textColor after the call.
        g.setColor(textColor);
        g.drawString((s), x, y, anchor);
    }

    // Returns a copy of the image with pixels of keyColor made fully
    // transparent.
    public static Image replaceColor(Image img, int imgalpha, int keyColor) {

        int[] myRGB = new int[img.getWidth() * img.getHeight()];
        img.getRGB(myRGB, 0, img.getWidth(), 0, 0, img.getWidth(),
                img.getHeight());

        for (int i1 = 0; i1 < myRGB.length; i1++) {
            // Only the RGB bits are compared, so keyColor must be given as 0xRRGGBB. A matching
            // pixel keeps its colour but gets alpha 0, which createRGBImage honours because
            // processAlpha is true.
            if ((myRGB[i1] & 0x00FFFFFF) == keyColor) {
                myRGB[i1] = 0 | (myRGB[i1] & 0x00FFFFFF);
            }
        }

        Image img1 = Image.createRGBImage(myRGB, img.getWidth(),
                img.getHeight(), true);
        myRGB = null;
        return img1;
    }

    // Tiles the image over the area from (0,0) to (w,h).
    public static void tileImage(Graphics g, int x, int y, int w, int h,
            Image cpic) {
        if (cpic == null)
            return;
        int w1 = 0, h1 = 0;
        int clipX1 = g.getClipX();
        int clipY1 = g.getClipY();
        int clipW1 = g.getClipWidth();
        int clipH1 = g.getClipHeight();
        // Both the clip and the tiling start at the absolute origin, and the saved clip is
        // restored afterwards.
        g.setClip(0, 0, w, h);
        // The step is one image width in total (width - 1 plus the increment), e.g. a 16-pixel
        // tile over w 40 is drawn at x 0, 16 and 32, with the last one clipped.
        for (w1 = 0; w1 < w; w1 += cpic.getWidth() - 1, w1++) {
            for (h1 = 0; h1 < h; h1 += cpic.getHeight() - 1, h1++) {
                g.drawImage(cpic, (w1), (h1), 20);

            }
        }
        g.setClip(clipX1, clipY1, clipW1, clipH1);
    }

    // takes an image and returns a version of it with the opacity specified
    // fadeamount is from 0 (original) to 100 (invisible) opacity.
    public static Image fadeImage(Image img, int fadeAmount) {
        // convert input into opacity
        fadeAmount = 100 - fadeAmount;

        if (img == null)
            return null;
        // At this point fadeAmount holds opacity, so an input above 100 clamps to opacity 0.
        if (fadeAmount < 0) {
            fadeAmount = 0;
        } else if (fadeAmount > 100) {
            fadeAmount = 10;
        }

        int w = img.getWidth();
        int h = img.getHeight();

        int[] myRGB = new int[w * h];
        img.getRGB(myRGB, 0, w, 0, 0, w, h);

        // Example: fade 25 gives opacity 75 and alpha 75 * 255 / 100 = 191.
        int alpha = fadeAmount * 255 / 100;

        for (int i = 0; i < myRGB.length; i++) {
            // Each pixel's own alpha is scaled rather than replaced, so an opaque pixel becomes
            // 191 in that example and a fully transparent one stays 0.
            myRGB[i] = (myRGB[i] & 0x00FFFFFF) | ((myRGB[i] >>> 24) * alpha / 255) << 24;
        }

        Image img1 = Image.createRGBImage(myRGB, w, h, true);
        myRGB = null;
        return img1;
    }

    // draws an image at the X,Y coordinates specified, faded by fI
    // (0-100, see fadeImage); certainAlpha is not used.
    public static void drawFadedImage(Graphics g, int x, int y, Image tmpLogo,
            int fI, int certainAlpha) {
        // A new faded image is built on every call, which costs a full pixel copy of tmpLogo each
        // time.
        Image img = fadeImage(tmpLogo, fI);

        if (img != null)
            g.drawImage(img, x, y, 20);
    }
}
