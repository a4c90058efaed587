/*
 * Plays frame-based animations stored in a shared MeshBuffer and draws each frame as a list of
 * image pieces and simple shapes. setSequence picks a sequence and calls setFrame, which looks up
 * that frame's address. advance counts ticks on the current frame; once the frame's hold time is
 * used up, it steps to the next frame and moves the object by that frame's offset. paint walks the
 * element list found at the frame address. Subclasses supply position, movement and flip state,
 * and both advance and paint mirror offsets on x for flip 1 and on y for flip 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimatedObject {
	
	/*
	 * Sequence data
	 */
	private MeshBuffer frameData;

	/** Active sequence index. */
	private int sequence;

	/** Active frame ticks. */
	private int tick;

	/** Sequence elements. */
	public int frame, frameCount;

	/** Loop stopper. */
	public int loop;

	/** Frame address. */
	private int frameAddress;

	/**
	 * When above zero, paint draws image pieces through the GraphicsUtil fade helpers with this
	 * amount; zero or less draws them unchanged.
	 */
	int fadeAmount;

	/**
	 * Holds the last image returned by the fade helper in static mode, compared with the next
	 * looked-up image before fading again.
	 */
	private Image cachedImage = null;
	
	/**
	 * Sequence, frame and frameAddress all start at zero, so until setSequence runs, paint draws
	 * from address 0.
	 */
	public AnimatedObject(MeshBuffer meshBuffer) {
		this.frameData = meshBuffer;
	}

	/**
	 * Sets the animation sequence.
	 */
	public final void setSequence(int sequence) {
		this.sequence = sequence;
		// indicesA holds two entries per sequence, the first and last frame index; for example,
		// entries 5 and 8 give frameCount 8 - 5 + 1 = 4.
		int i = this.sequence << 1;
		frameCount = frameData.indicesA[i + 1] - frameData.indicesA[i] + 1;
		setFrame(0);
	}

	/**
	 * Gets the number of frames in active sequence.
	 */
	public final int getFrameCount() {
		return frameCount;
	}

	/**
	 * Gets the active frame.
	 */
	public final int getFrame() {
		return frame;
	}

	/**
	 * Sets the animation frame.
	 */
	public final void setFrame(int frame) {
		this.frame = frame;
		this.tick = 0;
		// The frame number counts from the sequence's first entry. indicesB holds four values per
		// frame (address, hold ticks, x step, y step), so the address sits at i*4. Resetting tick
		// gives the new frame its full hold time.
		int i = frameData.indicesA[sequence << 1] + frame;
		this.frameAddress = frameData.indicesB[i << 2];
	}

	/**
	 * Sets the loop stopper.
	 */
	public final void setLoop(int loop) {
		this.loop = loop;
	}

	/**
	 * Advances to next frame.
	 */
	public final void advance() {
		int i = (frameData.indicesA[sequence << 1] + frame);
		int maxTick = frameData.indicesB[(i << 2) + 1];
		// A frame with hold value 2 stays while tick goes 0, 1, 2; the call after that switches
		// frames.
		if (tick < maxTick) {
			tick++;
			return;
		}
		int dx, dy;
		// On the last frame, a negative loop holds the frame with no further ticking. Otherwise,
		// setting frame to loop - 1 makes the following setFrame land on frame loop; for example,
		// loop 0 restarts at the first frame.
		if (frame < (frameCount - 1) || loop >= 0) {
			if (frame >= (frameCount - 1)) {
				frame = loop - 1;
			}
			setFrame(frame + 1);
			// Offsets are read from the newly set frame and negated on the flipped axis before
			// move; tick ends at 1 because setFrame cleared it.
			int i2 = (frameData.indicesA[sequence << 1] + frame);
			dx = frameData.indicesB[(i2 << 2) + 2];
			dy = frameData.indicesB[(i2 << 2) + 3];
			move(getFlip() == 1 ? -dx : dx, getFlip() == 2 ? -dy : dy);
			tick++;
		}
	}

	/**
	 * Paints the frame into graphics.
	 */
	public final void paint(Graphics g) {
		/* Read sequence boundaries */
		int k = frameData.flags[frameAddress << 1];
		// flags holds two shorts per frame address, the start and end positions of its elements in
		// indicesC. Each element takes four entries (element index, x, y, kind byte), so k
		// advances by 4 per element.
		short key = frameData.flags[(frameAddress << 1) + 1];

		/* Save the clip, restored after each element */
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipwidth = g.getClipWidth();
		int clipheight = g.getClipHeight();

		while (k < key) {
			short elementIndex = frameData.indicesC[k++];
			short elementX = frameData.indicesC[k++];
			short elementY = frameData.indicesC[k++];
			byte b = (byte) frameData.indicesC[k++];
			int tx = elementX;
			int ty = elementY;
			int shapeKind = b;
			drawSegment: {
				// An even kind byte marks an image piece, with bits 3-7 choosing the cache bank
				// and bits 1-2 giving the piece's own flip; odd kinds are shapes handled below.
				if ((b & 1) == 0) {
					byte bank = (byte) ((b & 0xf8) >> 3);
					byte flip = (byte) ((b & 7) >> 1);
					// indicesD gives four values per image piece: source x, y, width and height.
					int sx = frameData.indicesD[elementIndex << 2];
					int sy = frameData.indicesD[(elementIndex << 2) + 1];
					short sw = frameData.indicesD[(elementIndex << 2) + 2];
					short sh = frameData.indicesD[(elementIndex << 2) + 3];
					byte fLocal = 0;
					// Equal element and object flips cancel, leaving fLocal 0. If only one is
					// nonzero, the sum is that flip; for example, element 1 and object 0 gives 1.
					// Two different nonzero flips print a message and skip only this element.
					if (flip != getFlip()) {
						if (flip != 0 && getFlip() != 0) {
							// Complex / unsupported flip
							System.out.println(
									"FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
							break drawSegment;
						} else {
							fLocal = (byte) (flip + getFlip());
						}
					}
					// Mirrors the piece about the object origin on the flipped axis: with tx 4 and
					// width 10, it covers -14 to -4 instead of 4 to 14.
					if (getFlip() == 1) {
						tx = -tx - sw;
					} else if (getFlip() == 2) {
						ty = -ty - sh;
					}
					if (frameData.isStatic) {
						// In static mode each bank's cache entry is an Image[][] indexed from the
						// bank's first element number in normals, with the piece's image at column
						// 0. The whole image is drawn rather than a source region.
						Image img = ((Image[][]) frameData.cache.elementAt(bank))[elementIndex - frameData.normals[bank]][0];
						int rx = tx + getX(), ry = ty + getY();

						// The faded image replaces img only when img differs from the remembered
						// one. fLocal 1 and 2 pass transform values 2 and 1 to drawImageRegion,
						// and anchor 20 is TOP | LEFT.
						if (fadeAmount > 0) {
							if (cachedImage != img) {
								img = GraphicsUtil.fadeImage(img, fadeAmount);
								cachedImage = img;
							}

							switch (fLocal) {
								default: {
									break;
								}
								case 1: {
									GraphicsUtil.drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), 2, rx, ry);
									break;
								}
								case 2: {
									GraphicsUtil.drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), 1, rx, ry);
									break;
								}
								case 0: {
									g.drawImage(img, rx, ry, 20);
									break;

								}
							}
						} else {
							switch (fLocal) {
								case 1: {
									GraphicsUtil.drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), 2, rx, ry);
									break;
								}
								case 2: {
									GraphicsUtil.drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), 1, rx, ry);
									break;
								}
								case 0: {
									g.drawImage(img, rx, ry, 20);
									break;
								}
								default: {
									break;
								}
							}
						}
					} else {
						// Otherwise a bank is an Image[] strip. For fLocal 1 the source x is
						// mirrored inside m[0]; for example, width 64, sx 8 and sw 16 give 40.
						// fLocal 2 does the same vertically.
						Image[] m = ((Image[]) frameData.cache.elementAt(bank));
						if (fLocal == 1) {
							sx = m[0].getWidth() - sw - sx;
						} else if (fLocal == 2) {
							sy = m[0].getHeight() - sh - sy;
						}
						int tx2 = tx + getX();
						int ty2 = ty + getY();
						if (fadeAmount > 0) {
							// The faded path draws the whole image m[fLocal] shifted back by the
							// source offset, so the wanted region lands at tx2, ty2.
							GraphicsUtil.drawFadedImage(g, tx2 - sx, ty2 - sy, m[fLocal], fadeAmount, 20);
						} else {
							Image m2 = m[0];
							switch (fLocal) {
								default: {
									break;
								}
								case 0: {
									GraphicsUtil.drawImageClipped(g, tx2, ty2, m2, sx, sy, sw, sh, 0);
									break;
								}
								case 1: {
									GraphicsUtil.drawImageRegion(g, m2, m2.getWidth() - sx - sw, sy, sw, sh, 2, tx2, ty2);
									break;
								}
								case 2: {
									GraphicsUtil.drawImageRegion(g, m2, sx, m2.getHeight() - sy - sh, sw, sh, 1, tx2, ty2);
									break;
								}
							}
						}
					}
				} else {
					// Kinds 1 and 3 are arcs, 5 is a line, 7 and 9 are rectangles, and 11 and 13
					// are rounded rectangles; each outline/filled pair shares one table, and any
					// other odd kind draws nothing.
					switch (shapeKind) {
						case 1: {
							// outline arc; falls through
						}
						case 3: {
							short shape = elementIndex;
							// colorsA holds five values per arc: width, height, start angle, arc
							// angle and color.
							int offset = (shape * 5);
							int width = frameData.colorsA[offset];
							int height = frameData.colorsA[offset + 1];
							int startAngle = frameData.colorsA[offset + 2];
							int arcAngle = frameData.colorsA[offset + 3];
							int color = frameData.colorsA[offset + 4];
							int fill = shapeKind == 3 ? 1 : 0;
							int drawColor = color;
							int drawArcAngle = arcAngle;
							int drawStartAngle = startAngle;
							int drawHeight = height;
							int drawWidth = width;
							int drawY = elementY;
							int drawX = elementX;
							byte flipState;
							if ((flipState = getFlip()) == 1) {
								drawX = -drawX - drawWidth;
							} else if (flipState == 2) {
								drawY = -drawY - drawHeight;
							}
							int screenX = drawX + getX();
							int screenY = drawY + getY();
							g.setColor(drawColor);
							if (fill == 1) {
								g.fillArc(screenX, screenY, drawWidth, drawHeight, drawStartAngle, drawArcAngle);
							} else {
								g.drawArc(screenX, screenY, drawWidth, drawHeight, drawStartAngle, drawArcAngle);
							}
							break;
						}
						case 5: {
							int offset = elementIndex;
							offset *= 3;
							// colorsB holds three values per line: end x, end y and color; the
							// element's x and y are the start point.
							int lineEndX = frameData.colorsB[offset];
							int lineEndY = frameData.colorsB[offset + 1];
							int color = frameData.colorsB[offset + 2];
							int endY = lineEndY;
							int endX = lineEndX;
							int startY = elementY;
							int startX = elementX;
							byte flipState;
							// Line ends are points, so flipping just negates them, with no width
							// or height term as boxes need.
							if ((flipState = getFlip()) == 1) {
								startX = -startX;
								endX = -endX;
							} else if (flipState == 2) {
								startY = -startY;
								endY = -endY;
							}
							int screenX1 = startX + getX();
							int screenX2 = endX + getX();
							int screenY1 = startY + getY();
							int screenY2 = endY + getY();
							g.setColor(color);
							g.drawLine(screenX1, screenY1, screenX2, screenY2);
							break;
						}
						case 7: {
							// outline rectangle; falls through
						}
						case 9: {
							short shape = elementIndex;
							// texCoordsA holds three values per rectangle: width, height and
							// color.
							int offset = (shape * 3);
							int width = frameData.texCoordsA[offset];
							int height = frameData.texCoordsA[offset + 1];
							int color = frameData.texCoordsA[offset + 2];
							int fill = shapeKind == 9 ? 1 : 0;
							int drawColor = color;
							int drawHeight = height;
							int drawWidth = width;
							int drawY = elementY;
							int drawX = elementX;

							g.setColor(drawColor);
							byte flipState;
							if ((flipState = getFlip()) == 1) {
								drawX = -drawX - drawWidth;
							} else if (flipState == 2) {
								drawY = -drawY - drawHeight;
							}
							int screenX = drawX + getX();
							int screenY = drawY + getY();
							if (fill == 1) {
								g.fillRect(screenX, screenY, drawWidth, drawHeight);
							} else {
								g.drawRect(screenX, screenY, drawWidth, drawHeight);
							}
							break;
						}
						case 11: {
							// outline rounded rectangle; falls through
						}
						case 13: {
							short shape = elementIndex;
							// texCoordsB holds five values per rounded rectangle: width, height,
							// arc width, arc height and color.
							int offset = (shape * 5);
							int width = frameData.texCoordsB[offset];
							int height = frameData.texCoordsB[offset + 1];
							int arcWidth = frameData.texCoordsB[offset + 2];
							int arcHeight = frameData.texCoordsB[offset + 3];
							int color = frameData.texCoordsB[offset + 4];
							int fill = shapeKind == 13 ? 1 : 0;
							int drawColor = color;
							int drawArcHeight = arcHeight;
							int drawArcWidth = arcWidth;
							int drawHeight = height;
							int drawWidth = width;
							int drawY = elementY;
							int drawX = elementX;

							byte flipState;
							if ((flipState = getFlip()) == 1) {
								drawX = -drawX - drawWidth;
							} else if (flipState == 2) {
								drawY = -drawY - drawHeight;
							}
							int screenX = drawX + getX();
							int screenY = drawY + getY();
							g.setColor(drawColor);
							if (fill == 1) {
								g.fillRoundRect(screenX, screenY, drawWidth, drawHeight, drawArcWidth, drawArcHeight);
							} else {
								g.drawRoundRect(screenX, screenY, drawWidth, drawHeight, drawArcWidth, drawArcHeight);
							}
							break;
						}
					}
				}
			}
			// Restoring the clip after every element keeps a clip set while drawing one piece from
			// cutting off the next; skipped elements still reach this line through the labeled
			// break.
			g.setClip(clipx, clipy, clipwidth, clipheight);
		}
	}

	/**
	 * Gets the x coordinate of the object's state.
	 */
	protected abstract int getX();

	/**
	 * Gets the y coordinate of the object state.
	 */
	protected abstract int getY();

	/**
	 * Adds values to the x, y coordinates of the object.
	 */
	protected abstract void move(int dx, int dy);

	/**
	 * Gets the flipping state.
	 */
	protected abstract byte getFlip();
}
