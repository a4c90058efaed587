/*
 * Keeps one shared static RoadRenderer. Static paint calls go to it, and the constructor replaces
 * that instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RendererHolder
{
	public static RoadRenderer renderer = new RoadRenderer();

	public RendererHolder()
	{
		renderer = new RoadRenderer();
	}

	private static int valueA = 0;
	private static int valueB = 1;

	public static void paint(Graphics g)
	{
		renderer.render(g);
	}
}
