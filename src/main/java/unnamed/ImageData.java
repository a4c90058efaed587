/*
 * Loads a named image once and keeps its width, height and pixel array in a static cache, so later
 * loads of the same name share one object until clearCache replaces the table. On two device
 * types, some names are swapped for alternate image resources before loading.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageData
{
	/**
	 * Keyed by the requested name, not the substituted one, so the device-type swap only matters
	 * on the first load of a name.
	 */
	private static Hashtable cache = new Hashtable();
  public int width;
  public int height;
  public int[] pixels;

  /**
   * Drops every cached entry by swapping in a new table, then requests garbage collection so the
   * old pixel arrays can be reclaimed.
   */
  public static void clearCache()
  {
    cache = new Hashtable();
    System.gc();
  }

  public static ImageData load(String name)
  {
    ImageData data = (ImageData)cache.get(name);
    if(data == null)
    {
      data = new ImageData(name);
      cache.put(name, data);
    }
    return data;
  }

  private ImageData(String name)
  {
	  String s = name;
    Image image = null;
    // Device types 5 and 4 each map a fixed set of names to an alternate resource ending in 2. For
    // example, j50 and j66 both map to j502, and any other name is loaded as given.
    if(GameCanvas2.saveData.deviceType == 5)
    {
      if(s.equals("j52"))
      {
        s = "j522";
      } else
      if(s.equals("j50") || s.equals("j66"))
      {
        s = "j502";
      }
      else
      if(s.equals("j51"))
      {
        s = "j512";
      } 
      else if(s.equals("j58"))
      {
        s = "j582";
      } 
      else if(s.equals("j61"))
      {
        s = "j612";
      } 
      else if(s.equals("j62"))
      {
        s = "j622";
      } 
      else if(s.equals("j63"))
      {
        s = "j632";
      } 
    } else
    if(GameCanvas2.saveData.deviceType == 4)
    {
      if(s.equals("j67"))
      {
        s = "j672";
      } else
      if(s.equals("j68"))
      {
        s = "j682";
      } else
      if(s.equals("j72"))
      {
        s = "j722";
      } else
      if(s.equals("j73"))
      {
        s = "j732";
      } else
      if(s.equals("j74"))
      {
        s = "j742";
      } else
      if(s.equals("j75"))
      {
        s = "j752";
      } else
      if(s.equals("j80"))
      {
        s = "j802";
      }
    }
    image = ResourceStore.loadImage(s);
    this.width = image.getWidth();
    this.height = image.getHeight();
    this.pixels = ImageUtil.toPixels(image);
  }
}
