/*
 * Loads a sprite sheet image and a binary table of regions, frames and animations, then draws and
 * animates one sprite. readData stores each region as four values (x, y, width, height), each
 * frame as groups of four shorts (region index, flip flags, x offset, y offset), and each
 * animation as pairs of (frame index, ticks to hold). setAnimation starts an animation from its
 * first step, and each paint call draws the current frame and then advances the tick count. The
 * sprite moves to the next step once that step's hold is reached, and sets finished when it wraps
 * back to step zero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

    private short[] regions;
    private short[][] frameQuads;
    private byte[] frameCounts;
    private byte[][] frameData;
    private Image sheet;
    private byte currentAnim;
    public byte animation;
    public boolean finished;
    private byte tickCount = 0;
    private byte frameIndex = 0;
    private int currentFrame = 0;

    public final void setAnimation(int index) {
        // Calling again with the animation already playing does not restart it.
        if (this.currentAnim != index) {
            this.animation = (byte) index;
            this.tickCount = 0;
            this.frameIndex = 0;
            this.currentFrame = this.frameIndexAt(index, 0);
            this.currentAnim = (byte) index;
            this.finished = false;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        int frame = this.currentFrame;

        try {
            short[] quads = this.frameQuads[frame];

            for (int quad = 0; quad < quads.length; quad += 4) {
                // Each region takes four slots, so the index is multiplied by four; masking keeps
                // indices above 32767 positive.
                int region = (quads[quad] & 0xffff) << 2;
                int flags = quads[quad + 1] & 255;
                short regionX = this.regions[region];
                short regionY = this.regions[region + 1];
                short regionWidth = this.regions[region + 2];
                short regionHeight = this.regions[region + 3];
                boolean mirrorX = (flags & 1) != 0;
                boolean mirrorY = (flags & 2) != 0;
                // With a mirror flag the offset marks the far edge, so the origin moves back by
                // the size; for example x 100, offset 10 and width 16 give drawX 94.
                int drawX = x + quads[quad + 2] - (mirrorX ? regionWidth : 0);
                int drawY = y + quads[quad + 3] - (mirrorY ? regionHeight : 0);
                // 0 = none, 2 = mirror, 1 = mirror + rotate 180, 3 = rotate 180
                int transform;
                if (!mirrorX && !mirrorY) {
                    transform = 0;
                } else if (mirrorX && !mirrorY) {
                    transform = 2;
                } else if (!mirrorX && mirrorY) {
                    transform = 1;
                } else {
                    transform = 3;
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawRegion(this.sheet, regionX, regionY, regionWidth, regionHeight, transform, drawX, drawY, 20);
            }
        } catch (Exception e) {
            ;
        }

        byte anim = this.animation;
        // finished stays true only for the single paint call in which the animation wrapped.
        this.finished = false;
        this.tickCount = (byte) (this.tickCount + 1);
        // The hold time is the odd byte of each pair; for step 2 it is frameData[anim][5].
        if (this.tickCount >= this.frameData[anim][(this.frameIndex << 1) + 1]) {
            // While paused, the tick count still resets, so the same frame is shown again.
            if (!RaceStage.paused) {
                this.frameIndex = (byte) (this.frameIndex + 1);
            }

            if (this.frameIndex > this.frameCounts[anim] - 1) {
                this.frameIndex = 0;
                this.finished = true;
            }

            this.currentFrame = this.frameIndexAt(anim, this.frameIndex);
            this.tickCount = 0;
        }
    }

    public AnimatedSprite(String name) {
        // Starting at -1 makes the first setAnimation call apply even for index 0.
        this.currentAnim = (byte) -1;

        try {
            this.sheet = ResourceStore.loadImage(name + ".png");
            ByteArrayInputStream stream = new ByteArrayInputStream(ResourceStore.readDecodedBytes("/" + name + ".bin"));
            this.readData(new DataInputStream(stream));
        } catch (Exception e) {
            ;
        }

    }

    private void readData(DataInputStream in) {
        try {
            int regionCount = in.readUnsignedShort();
            this.regions = new short[regionCount << 2];

            for (int i = 0; i < regionCount; ++i) {
                // Each region value is one unsigned byte, so it ranges from 0 to 255.
                this.regions[i * 4] = (short) (in.readByte() & 255);
                this.regions[i * 4 + 1] = (short) (in.readByte() & 255);
                this.regions[i * 4 + 2] = (short) (in.readByte() & 255);
                this.regions[i * 4 + 3] = (short) (in.readByte() & 255);
            }

            int frameCount = in.readUnsignedShort();
            this.frameQuads = new short[frameCount][];
            this.frameData = new byte[frameCount][];

            for (int i = 0; i < frameCount; ++i) {
                int quadCount = in.readUnsignedByte();
                // Each quad takes four shorts.
                this.frameQuads[i] = new short[quadCount << 2];

                for (int j = 0; j < this.frameQuads[i].length; ++j) {
                    this.frameQuads[i][j] = in.readShort();
                }
            }

            int animCount = in.readUnsignedShort();
            this.frameCounts = new byte[animCount];
            this.frameData = new byte[animCount][];

            for (int i = 0; i < animCount; ++i) {
                int length = in.readUnsignedByte();
                this.frameCounts[i] = (byte) length;
                // Two bytes per step: the frame index, then the hold in ticks.
                this.frameData[i] = new byte[length << 1];
                in.read(this.frameData[i], 0, length << 1);
            }
        } catch (Exception e) {
            ;
        }

    }

    private int frameIndexAt(int anim, int step) {
        if (anim >= 0 && anim < this.frameCounts.length) {
            // The frame index is the even byte of the pair, read unsigned, so step 3 reads
            // frameData[anim][6]; an out-of-range animation or step gives -1.
            return step >= 0 && step < this.frameCounts[anim] ? this.frameData[anim][step << 1] & 255 : -1;
        } else {
            return -1;
        }
    }

}
