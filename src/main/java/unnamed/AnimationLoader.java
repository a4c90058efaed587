/*
 * Loads animation resources for the sprite system. loadAnimation parses a binary animation stream
 * into a MeshBuffer. For each animation it calls back into an ImageSource, which supplies either
 * one whole image or one cropped image per frame. loadImageTiles and loadImages are the helpers
 * such a source calls to fetch and crop image sheets. Loaded sheets are memoised in two parallel
 * static vectors that share indexes, and loadAnimation empties both once it succeeds, so a sheet
 * is reused only within a single animation load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimationLoader
{
	/**
	 * 图片缓存
	 */
	private static Vector imageCache = new Vector();

	/**
	 * 图片路径缓存
	 */
	private static Vector pathCache = new Vector();

	/**
	 * 动画图片接口
	 */
	public static Image[] loadImageTiles(String imagePath, int x, int y, int width, int height)
	{
		// 确保地址以 "/" 开始
		if (!imagePath.startsWith("/"))
		{
			// Paths are normalised so that "arrow.png" and "/arrow.png" hit the same cache entry;
			// a null path fails here with an exception.
			imagePath = "/" + imagePath;
		}

		// A sheet found at index n of pathCache is taken from imageCache at the same n, because
		// both vectors are always appended together.
		Image frame;
		int index;
		// 查找是否已经加载过图片了
		if ((index = findCachedPath(imagePath)) != -1)
		{
			frame = (Image) imageCache.elementAt(index);
		}
		else
		{
			// 否则加载图片并缓存
			frame = ResourceStore.loadImage(imagePath);
			pathCache.addElement(imagePath);
			imageCache.addElement(frame);
		}

		// Only slot 0 receives an image; slots 1 and 2 remain null.
		Image[] frames = new Image[3];

		// 裁剪图片
		frames[0] = Image.createImage(frame, x, y, width, height, Sprite.TRANS_NONE);

		// 将所有白色变为透明
		frames[0] = replaceColor(frames[0], 0, 0xffffff);

		return frames;
	}

	/**
	 * Linear search that returns the position of an equal path, or -1 when the path was not cached
	 * since the last clear.
	 */
	private static int findCachedPath(String path)
	{
		for (int i = 0; i < pathCache.size(); i++)
		{
			if (path.equals(pathCache.elementAt(i)))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * 加载手动拼图
	 */
	public static Image[] loadImages(String imagePath)
	{
		Image[] frames = null;

		// 确保地址以 "/" 开始
		if (!imagePath.startsWith("/"))
		{
			imagePath = "/" + imagePath;
		}

		// This path bypasses the cache, so every call loads the sheet again.
		Image frame = ResourceStore.loadImage(imagePath);

		frames = new Image[3];
		frames[0] = frame;

		return frames;
	}

	/**
	 * 将指定颜色的像素变为透明
	 */
	private static Image replaceColor(Image image, int alpha, int keyColor)
	{
		// getRGB fills the buffer row by row with one ARGB int per pixel, using the image width as
		// the scan length.
		int[] pixelsBuffer = new int[image.getWidth() * image.getHeight()];

		image.getRGB(pixelsBuffer, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

		for (int i = 0; i < pixelsBuffer.length; i++)
		{
			// Only the RGB bits are compared, so for white 0xFFFFFFFF becomes 0x00FFFFFF, which is
			// fully transparent with the colour kept.
			if ((pixelsBuffer[i] & 0x00ffffff) == keyColor)
			{
				// 清除 alpha 通道
				pixelsBuffer[i] = pixelsBuffer[i] & 0x00ffffff;
			}
		}

		// processAlpha is true, so the cleared alpha bytes take effect in the new image.
		image = Image.createRGBImage(pixelsBuffer, image.getWidth(), image.getHeight(), true);

		return image;
	}

	// 加载动画
	public static MeshBuffer loadAnimation(String path, boolean loadSlices, ImageSource imageLoader)
	{
		int entryCount;

		int i, j, k;

		// 检查输入参数
		if (imageLoader == null)
		{
			throw new IllegalArgumentException("Image Loader cannot be null");
		}

		// The mesh is created before parsing so that the per-animation image arrays can be
		// appended to mesh.cache as each animation is read.
		MeshBuffer mesh = new MeshBuffer(loadSlices);
		DataInputStream dis = new DataInputStream(ResourceStore.openResourceStream(path));

		short[] indexBuffer;
		short[] vertexBuffer;
		short[] faceData;
		short[] animData1;
		short[] animStart;
		short[] animEnd;

		int[] colorObjects1;
		int[] colorObjects2;
		int[] triObjects;
		int[] quadObjects;

		try
		{
			// 加载并忽略文件头
			dis.readShort();
			dis.readUTF();

			int count = dis.readByte();
			// Two shorts are stored per entry, so entry i occupies slots 2i and 2i+1.
			indexBuffer = new short[count << 1];

			for (i = 0; i < count; i++)
			{
				indexBuffer[(i << 1)] = dis.readShort();
				indexBuffer[(i << 1) + 1] = dis.readShort();
			}

			count = dis.readShort();
			vertexBuffer = new short[count << 2];

			for (i = 0; i < count; i++)
			{
				vertexBuffer[(i << 2)] = dis.readShort();
				// The second field of each four-short vertex record is stored in the file as a
				// single signed byte.
				vertexBuffer[(i << 2) + 1] = (short) dis.readByte();
				vertexBuffer[(i << 2) + 2] = dis.readShort();
				vertexBuffer[(i << 2) + 3] = dis.readShort();
			}

			// 每条记录占 4 个 short
			int faceDataCount = dis.readShort();
			// The file gives the total number of shorts in all groups, and each record fills four
			// of them, the last read from a byte.
			faceData = new short[faceDataCount];

			// 每组记录的起止位置
			count = dis.readShort();
			animStart = new short[count << 1];

			int faceIndex = 0;

			for (i = 0; i < count; i++)
			{
				// A group that starts at faceIndex 0 and holds 2 records stores the pair (0, 7),
				// the first and last short it occupies.
				animStart[(i << 1)] = (short) faceIndex;

				entryCount = dis.readShort();

				for (j = 0; j < entryCount; j++)
				{
					faceData[faceIndex++] = dis.readShort();
					faceData[faceIndex++] = dis.readShort();
					faceData[faceIndex++] = dis.readShort();
					faceData[faceIndex++] = (short) dis.readByte(); // Flags
				}

				animStart[(i << 1) + 1] = (short) (faceIndex - 1);
			}

			// 帧总数
			int animDataCount = dis.readShort();

			// 动画数目
			count = dis.readByte();

			// 每帧的裁剪区域
			animEnd = new short[animDataCount << 2];

			int frameIndex = 0;
			// Holds the global number of each animation's first frame; animations of 3 and 2
			// frames give 0 and 3.
			animData1 = new short[count];
			int frameStart = 0;

			for (i = 0; i < count; i++)
			{
				// 该动画第一帧的序号
				animData1[i] = (short) frameStart;

				entryCount = dis.readShort();

				Image[][] arr = new Image[entryCount][];

				for (j = 0; j < entryCount; j++)
				{
					// Each frame rectangle takes four consecutive shorts in animEnd and is also
					// kept locally for the slice request.
					short tileX = animEnd[frameIndex++] = dis.readShort();
					short tileY = animEnd[frameIndex++] = dis.readShort();
					short tileWidth = animEnd[frameIndex++] = dis.readShort();
					short tileHeight = animEnd[frameIndex++] = dis.readShort();

					if (loadSlices)
					{
						int anchor = 0;

						for (k = 0; k + 3 < faceDataCount; k += 4)
						{
							int frameOffset = faceData[k];
							// The record's flag byte packs a 3-bit flag in the low bits and an
							// animation index above them, so 0x1A gives flag 2 and index 3.
							byte flag = (byte) (faceData[k + 3] & 0x7);
							byte imageIndex = (byte) ((faceData[k + 3] & 0xF8) >> 3);

							// Subtracting the animation's first global frame turns the stored
							// frame number into a frame index local to that animation.
							frameOffset -= animData1[imageIndex];

							// Only records of this animation and this frame with flag bit 0 clear
							// contribute, and bits 1 and 2 of their flags are OR-ed into anchor.
							if (frameOffset == j && (flag & 0x1) == 0 && imageIndex == i)
							{
								anchor |= flag;
							}
						}

						// 加载指定的图片组
						arr[j] = imageLoader.loadSlicedFrames(path,
							i,
							tileX,
							tileY,
							tileWidth,
							tileHeight,
							(byte) (anchor >> 1));
					}
				}

				// 累计帧序号
				frameStart += entryCount;

				// Without slices the frame is ignored, so all flags of the animation are merged
				// and one image array is requested per animation.
				if (!loadSlices)
				{
					byte anchor = 0;

					for (k = 0; k + 3 < faceDataCount; k += 4)
					{
						byte flag = (byte) (faceData[k + 3] & 0x7);
						byte imageIndex = (byte) ((faceData[k + 3] & 0xF8) >> 3);

						if ((flag & 0x1) == 0 && imageIndex == i)
						{
							anchor |= flag;
						}
					}

					// 只加载完全帧
					mesh.cache.addElement(imageLoader.loadFrames(path, i, (byte) (anchor >> 1)));
				}
				else
				{
					// Each element of mesh.cache is therefore an Image[][] with one array per
					// frame when slices are loaded, and an Image[] otherwise.
					mesh.cache.addElement(arr);
				}
			}

			count = dis.readShort();
			// Records here have four short fields followed by one int, stored in five consecutive
			// ints.
			colorObjects1 = new int[count * 5];

			for (i = 0; i < count; i++)
			{
				colorObjects1[(i * 5)] = dis.readShort();
				colorObjects1[(i * 5) + 1] = dis.readShort();
				colorObjects1[(i * 5) + 2] = dis.readShort();
				colorObjects1[(i * 5) + 3] = dis.readShort();
				colorObjects1[(i * 5) + 4] = dis.readInt();
			}

			count = dis.readShort();
			colorObjects2 = new int[count * 3];

			for (i = 0; i < count; i++)
			{
				colorObjects2[(i * 3)] = dis.readShort();
				colorObjects2[(i * 3) + 1] = dis.readShort();
				colorObjects2[(i * 3) + 2] = dis.readInt();
			}

			count = dis.readShort();
			triObjects = new int[count * 3];

			for (i = 0; i < count; i++)
			{
				triObjects[(i * 3)] = dis.readShort();
				triObjects[(i * 3) + 1] = dis.readShort();
				triObjects[(i * 3) + 2] = dis.readInt();
			}

			count = dis.readShort();
			quadObjects = new int[count * 5];

			for (i = 0; i < count; i++)
			{
				quadObjects[(i * 5)] = dis.readShort();
				quadObjects[(i * 5) + 1] = dis.readShort();
				quadObjects[(i * 5) + 2] = dis.readShort();
				quadObjects[(i * 5) + 3] = dis.readShort();
				quadObjects[(i * 5) + 4] = dis.readInt();
			}

			// 读取并丢弃
			count = dis.readShort();
			short[] sequenceObjects = new short[count << 1];

			for (i = 0; i < count; i++)
			{
				sequenceObjects[(i << 1)] = dis.readShort();
				sequenceObjects[(i << 1) + 1] = dis.readShort();
			}
		}
		catch (Exception e)
		{
			// Any read or parse failure, including an index outside an array, makes the method
			// return null instead of a partial mesh.
			e.printStackTrace();
			return null;
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		mesh.indicesA = indexBuffer;
		mesh.indicesB = vertexBuffer;
		mesh.flags = animStart;
		mesh.indicesC = faceData;
		mesh.indicesD = animEnd;
		mesh.colorsA = colorObjects1;
		mesh.colorsB = colorObjects2;
		mesh.texCoordsA = triObjects;
		mesh.texCoordsB = quadObjects;
		mesh.normals = animData1;

		// Clearing both vectors together keeps their indexes aligned and releases the sheets once
		// the mesh holds its own images.
		pathCache.removeAllElements();
		imageCache.removeAllElements();

		return mesh;
	}
}
