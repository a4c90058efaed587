/*
 * Gives AnimatedObject a plain position with no flipping; drawAt paints the current frame at a
 * given point without fading.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteObject extends AnimatedObject {
	
	/** Current position. */
	public int x;

	/** Current position. */
	public int y;

	public SpriteObject(MeshBuffer meshBuffer, int x, int y) {
		super(meshBuffer);
		this.x = x;
		this.y = y;
	}

	public final byte getFlip() {
		return 0;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Draws the current frame at the given position.
	 */
	public final void drawAt(Graphics g, int x, int y) {
		// The position is stored, so later advance moves start from it.
		this.x = x;
		this.y = y;
		this.fadeAmount = 0;
		paint(g);
	}
}
