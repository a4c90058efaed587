/*
 * Holds one mesh's data as separate public arrays of indices, colours, texture coordinates,
 * normals and flags. It also carries a static flag, fixed at construction, and a Vector cache.
 */
package unnamed;

import java.util.Vector;

public final class MeshBuffer {
    public short[] indicesA;
    public short[] indicesB;
    public short[] indicesC;
    public short[] indicesD;
    public int[] colorsA;
    public int[] colorsB;
    public int[] texCoordsA;
    public int[] texCoordsB;
    public short[] normals;
    short[] flags;
    boolean isStatic;
    Vector cache = new Vector();

    /**
     * Protected on a final class, so only code in this package can construct it.
     */
    protected MeshBuffer(boolean isStatic) {
        this.isStatic = isStatic;
    }
}
