package unnamed;

// A roadside mesh "objN": vertices, palette, sprites and draw instructions.
public final class Model {
    public static int INSTRUCTION_STRIDE = 6;

    public int[] dims = new int[3];
    public short[] vertices = new short[0];
    public int[] palette = new int[0];
    public ImageData[] sprites = new ImageData[0];
    public boolean flipped;
    public boolean hidden;
    public boolean visible;

    public Model(String name) {
    }

    public static void clearCache() {
    }

    public final int[] getInstruction(int offset) {
        return null;
    }
}
