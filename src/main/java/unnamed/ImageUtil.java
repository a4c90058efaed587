/*
 * Resamples MIDP images and ARGB pixel arrays by nearest-neighbour lookup in 16.16 fixed point,
 * and skews columns of a source between sloped top and bottom edges. The static block sizes one
 * shared int array once, from available memory; scaleBuffer and transformBuffer both write into
 * that array and return it, so each call overwrites the previous result and callers must use or
 * copy it first. transformBuffer also reports its output height through resultHeight, which should
 * be read right after the call. Both return null when the output would not fit the shared array.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageUtil {

    /**
     * Shared output array returned by scaleBuffer and transformBuffer; its contents stay valid
     * only until the next call to either.
     */
    private static int[] buffer;
    /**
     * Length of buffer, and so the largest width times height either method will produce.
     */
    private static int bufferCapacity;
    /**
     * Output height of the latest transformBuffer call; it is set before the capacity check, so it
     * changes even when that call returns null.
     */
    public static int resultHeight;
    private static int[] smallBuffer;

    static {
        bufferCapacity = 100000;
        long freeMem;
        // Compares an eighth of total memory with the byte size of the int array; with totalMemory
        // 2,000,000 the eighth is 250,000, below 400,000, so capacity drops to 62,500 ints.
        if ((freeMem = Runtime.getRuntime().totalMemory() / 8L) < bufferCapacity << 2) bufferCapacity = (int) (freeMem / 4L);
        while (true) {
            try {
                buffer = new int[bufferCapacity];
            } catch (final OutOfMemoryError eX) {
                // Retries with 1000 fewer ints until the allocation succeeds.
                bufferCapacity -= 1000;
                continue;
            }
            // Allocated only after buffer succeeds, at an eighth of its final length.
            smallBuffer = new int[bufferCapacity / 8];
            break;
        }

    }

    public static int[] toPixels(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // getRGB yields ARGB ints, and -1 is opaque white; 16777215 is white with alpha 0, so
        // opaque white pixels become fully transparent.
        for (int i = 0; i < pixels.length; i++) if (pixels[i] == -1) pixels[i] = 16777215;

        return pixels;
    }

    public static Image scaleRow(final Image image, final int newWidth, final int newXPos, final int rows) {
        final int srcWidth = image.getWidth();
        image.getHeight();
        final int[] newImage = new int[newWidth];
        final int[] oldImage = toPixels(image);
        // Source columns per output column in 16.16 fixed point; srcWidth 100 and newWidth 50 give
        // 131072, i.e. 2.0, so columns 0, 2, 4 are picked.
        final int xRatio = (srcWidth << 16) / newWidth;
        for (int row = 0; row < 1; ++row) {
            final int newOffset = row * newWidth;
            final int srcOffset = row * srcWidth;
            int xPosition = 0;
            for (int col = 0; col < newWidth; ++col) {
                newImage[newOffset + col] = oldImage[srcOffset + (xPosition >> 16)];
                xPosition += xRatio;
            }
        }
        // only the first row is scaled, so the result is one pixel high
        return Image.createRGBImage(newImage, newWidth, 1, true);
    }

    /**
     * bitmap must hold bitmapWidth by bitmapHeight pixels row-major; the result holds width by
     * height pixels in the shared buffer.
     */
    public static int[] scaleBuffer(final int[] bitmap, final int width, final int height, final int bitmapWidth, final int bitmapHeight, final boolean keepOrientation) {
        final int[] resultBitmap = buffer;
        final int oldWidth = bitmapWidth;
        final int oldHeight = bitmapHeight;
        final int oldWidthMinus1 = bitmapWidth - 1;
        if (width == 0 || height == 0) return null;
        // Output larger than the shared buffer yields null rather than an exception.
        if (width * height > bufferCapacity) return null;
        final int[] pixelValues = bitmap;
        // Shrinking 4 columns to 8 gives widthRatio 32768, i.e. 0.5, so each source pixel is
        // repeated twice.
        final int widthRatio = (oldWidth << 16) / width;
        final int heightRatio = (oldHeight << 16) / height;
        int inverseHeightRatio = 0;
        for (int row = 0; row < height; ++row) {
            final int resultOffset = row * width;
            // Integer part of the row accumulator picks the source row, then the accumulator
            // advances by one step.
            final int bitmapOffset = (inverseHeightRatio >> 16) * oldWidth;
            inverseHeightRatio += heightRatio;
            if (keepOrientation) {
                int inverseWidthRatio = 0;
                for (int col = 0; col < width; ++col) {
                    resultBitmap[resultOffset + col] = pixelValues[bitmapOffset + (inverseWidthRatio >> 16)];
                    inverseWidthRatio += widthRatio;
                }
            } else {
                int inverseWidthRatio = 0;
                for (int col = 0; col < width; ++col) {
                    // Mirrors horizontally: output column 0 reads source column bitmapWidth - 1.
                    resultBitmap[resultOffset + col] = pixelValues[bitmapOffset + (oldWidthMinus1 - (inverseWidthRatio >> 16))];
                    inverseWidthRatio += widthRatio;
                }
            }
        }
        return resultBitmap;
    }

    /**
     * Output is bitmapWidth wide; each column samples source column col * oldWidth / width, maps
     * rows between a per-column top and bottom edge linearly onto source rows, and fills the rest
     * with 0. Sign of each factor chooses which edge slopes and whether the height grows.
     */
    public static int[] transformBuffer(final int[] bitmap, final int bitmapWidth, final int bitmapHeight, final int inverseScaleFactorX, final int inverseScaleFactorY, final int oldWidth, final int oldHeight, final boolean flip) {
        final int[] pixels = bitmap;
        final int scaleFactorX = inverseScaleFactorX;
        final int scaleFactorY = inverseScaleFactorY;
        int width = bitmapWidth;
        int height = bitmapHeight;
        // Zero sizes become 1 so the divisions below never divide by zero.
        if (width == 0 || height == 0) {
            width = 1;
            height = 1;
        }
        final int fixedScaleFactor = (oldWidth << 16) / width;
        // Both factors are non-positive, so height is unchanged: the top edge moves down to
        // -scaleFactorX and the bottom edge up by -scaleFactorY across the width; both zero also
        // lands here.
        if (scaleFactorX <= 0 && scaleFactorY <= 0) {
            resultHeight = height;
            if (bufferCapacity < resultHeight * width) return null;
            // With width 10 and scaleFactorX -5 the step is 32768, so column 4 starts at row 2.
            final int initialStepMultiplier = -(scaleFactorX << 16) / width;
            final int finalStepMultiplier = -(scaleFactorY << 16) / width;
            for (int col = 0; col < width; ++col) {
                final int xPosition = col * fixedScaleFactor >> 16;
                final int initialOffset = col * initialStepMultiplier >> 16;
                final int finalOffset = resultHeight - (col * finalStepMultiplier >> 16);
                // Source rows per visible output row; finalOffset must exceed initialOffset or the
                // division throws.
                final int internalOffsetFactor = (oldHeight << 16) / (finalOffset - initialOffset);
                for (int row = 0; row < resultHeight; ++row) {
                    int yPosition;
                    if (row >= initialOffset && row < finalOffset) {
                        // Rows mapping past the last source row are left unwritten; flip writes
                        // into the mirrored column instead.
                        if ((yPosition = (row - initialOffset) * internalOffsetFactor >> 16) < oldHeight) if (flip) buffer[row * width + (width - 1 - col)] = pixels[yPosition * oldWidth + xPosition];
                        else buffer[row * width + col] = pixels[yPosition * oldWidth + xPosition];
                    } else if (flip) buffer[row * width + (width - 1 - col)] = 0;
                    else buffer[row * width + col] = 0;
                }
            }
        } else if (scaleFactorX <= 0 && scaleFactorY >= 0) {
            // Bottom edge slopes downward, growing the height by scaleFactorY at the last column.
            resultHeight = height + scaleFactorY;
            if (bufferCapacity < resultHeight * width) return null;
            final int initialStepMultiplier = -(scaleFactorX << 16) / width;
            final int finalStepMultiplier = (scaleFactorY << 16) / width;
            for (int col = 0; col < width; ++col) {
                final int xPosition = col * fixedScaleFactor >> 16;
                final int initialOffset = col * initialStepMultiplier >> 16;
                final int finalOffset = height + (col * finalStepMultiplier >> 16);
                final int internalOffsetFactor = (oldHeight << 16) / (finalOffset - initialOffset);
                for (int row = 0; row < resultHeight; ++row) {
                    int yPosition;
                    if (row >= initialOffset && row < finalOffset) {
                        if ((yPosition = (row - initialOffset) * internalOffsetFactor >> 16) < oldHeight) if (flip) buffer[row * width + (width - 1 - col)] = pixels[yPosition * oldWidth + xPosition];
                        else buffer[row * width + col] = pixels[yPosition * oldWidth + xPosition];
                    } else if (flip) buffer[row * width + (width - 1 - col)] = 0;
                    else buffer[row * width + col] = 0;
                }
            }
        } else if (scaleFactorX >= 0 && scaleFactorY <= 0) {
            // Top edge starts scaleFactorX rows down at column 0 and rises toward row 0, so the
            // height grows by scaleFactorX.
            resultHeight = height + scaleFactorX;
            if (bufferCapacity < resultHeight * width) return null;
            final int initialStepMultiplier = (scaleFactorX << 16) / width;
            final int finalStepMultiplier = -(scaleFactorY << 16) / width;
            for (int col = 0; col < width; ++col) {
                final int xPosition = col * fixedScaleFactor >> 16;
                // With scaleFactorX 4 and width 8, step is 32768 and column 4 starts at row 2.
                final int initialOffset = scaleFactorX - (col * initialStepMultiplier >> 16);
                final int finalOffset = scaleFactorX + height - (col * finalStepMultiplier >> 16);
                final int internalOffsetFactor = (oldHeight << 16) / (finalOffset - initialOffset);
                for (int row = 0; row < resultHeight; ++row) {
                    int yPosition;
                    if (row >= initialOffset && row < finalOffset) {
                        if ((yPosition = (row - initialOffset) * internalOffsetFactor >> 16) < oldHeight) if (flip) buffer[row * width + (width - 1 - col)] = pixels[yPosition * oldWidth + xPosition];
                        else buffer[row * width + col] = pixels[yPosition * oldWidth + xPosition];
                    } else if (flip) buffer[row * width + (width - 1 - col)] = 0;
                    else buffer[row * width + col] = 0;
                }
            }
        } else {
            // Both edges slope outward, so the height grows by both factors.
            resultHeight = height + scaleFactorX + scaleFactorY;
            if (bufferCapacity < resultHeight * width) return null;
            final int initialStepMultiplier = (scaleFactorX << 16) / width;
            final int finalStepMultiplier = (scaleFactorY << 16) / width;
            for (int col = 0; col < width; ++col) {
                final int xPosition = col * fixedScaleFactor >> 16;
                final int initialOffset = scaleFactorX - (col * initialStepMultiplier >> 16);
                final int finalOffset = scaleFactorX + height + (col * finalStepMultiplier >> 16);
                final int internalOffsetFactor = (oldHeight << 16) / (finalOffset - initialOffset);
                for (int row = 0; row < resultHeight; ++row) {
                    int yPosition;
                    if (row >= initialOffset && row < finalOffset) {
                        if ((yPosition = (row - initialOffset) * internalOffsetFactor >> 16) < oldHeight) if (flip) buffer[row * width + (width - 1 - col)] = pixels[yPosition * oldWidth + xPosition];
                        else buffer[row * width + col] = pixels[yPosition * oldWidth + xPosition];
                    } else if (flip) buffer[row * width + (width - 1 - col)] = 0;
                    else buffer[row * width + col] = 0;
                }
            }
        }
        // Only the first width * resultHeight entries belong to this result.
        return buffer;
    }


}
