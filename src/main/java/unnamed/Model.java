package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * A roadside mesh "objN", read from "/objN.mdl": three shorts of dims (screen width for culling,
 * height, depth); a byte, non-zero when mirrored sprites flip; the vertices (short count, then
 * x, y, z shorts in track units, x pointing away from the road); the palette (short count, then int
 * colours); the sprite names (short count, then UTF names of "jN" images); the draw instructions
 * (short count, then INSTRUCTION_STRIDE shorts each: opcode, then vertex, palette or sprite indexes).
 */
public final class Model {
    public static int INSTRUCTION_STRIDE = 6;
    private static Hashtable cache = new Hashtable();
    private static int[] instruction = new int[INSTRUCTION_STRIDE];

    public int[] dims = new int[3];
    public short[] vertices;
    public int[] palette;
    public ImageData[] sprites;
    public boolean flipped;
    public boolean hidden;
    private short[] instructions;

    public Model(String name) {
        Model loaded = (Model) cache.get(name);
        if (loaded == null) {
            try {
                DataInputStream in = new DataInputStream(ResourceStore.openResourceStream("/" + name + ".mdl"));
                for (int i = 0; i < 3; i++) {
                    this.dims[i] = in.readShort();
                }
                this.flipped = in.readByte() != 0;
                this.vertices = new short[in.readShort() * 3];
                for (int i = 0; i < this.vertices.length; i++) {
                    this.vertices[i] = in.readShort();
                }
                this.palette = new int[in.readShort()];
                for (int i = 0; i < this.palette.length; i++) {
                    this.palette[i] = in.readInt();
                }
                this.sprites = new ImageData[in.readShort()];
                for (int i = 0; i < this.sprites.length; i++) {
                    this.sprites[i] = ImageData.load(in.readUTF());
                }
                this.instructions = new short[in.readShort() * INSTRUCTION_STRIDE];
                for (int i = 0; i < this.instructions.length; i++) {
                    this.instructions[i] = in.readShort();
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cache.put(name, this);
        } else {
            this.dims = loaded.dims;
            this.flipped = loaded.flipped;
            this.vertices = loaded.vertices;
            this.palette = loaded.palette;
            this.sprites = loaded.sprites;
            this.instructions = loaded.instructions;
        }
    }

    public static void clearCache() {
        cache = new Hashtable();
    }

    // The draw instruction at offset, or null past the last one
    public final int[] getInstruction(int offset) {
        if (offset >= this.instructions.length) {
            return null;
        }
        for (int i = 0; i < INSTRUCTION_STRIDE; i++) {
            instruction[i] = this.instructions[offset + i];
        }
        return instruction;
    }
}
