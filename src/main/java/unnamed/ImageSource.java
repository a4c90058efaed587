/*
 * Declares a contract that turns a named resource into an array of lcdui Image frames, in two
 * variants.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageSource {
    Image[] loadFrames(String resourceName, int slotIndex, int cellSize);
    Image[] loadSlicedFrames(String resourceName, int slotIndex, int modeFlags,
            int sliceCount, int sliceWidth, int sliceHeight, int packedCoords);
}
