/*
 * Draws one frame of a pseudo-3D race view and holds the per-race scene state behind it. enter
 * loads camera and road settings, builds a shade gradient and two sets of ground strip images
 * indexed by pixel width, and takes over the level object table. render builds a camera matrix
 * from the player car and spawns pooled roadside objects and ground switch points that have come
 * within the view distance. It then merges the visible cars into a depth-ordered render list and
 * projects track nodes into screen rows. drawTrack fills the road row by row from the horizon
 * down, drawing objects and cars between rows as it passes their track positions; much of this
 * state is static, so destroy resets it between races.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer
{
  private int tiltAngle = 45;

  public Track track;
  public static RoadRenderer I;

  /**
   * Angle in degrees; 3294198/1048576 ≈ 3.14159, so cameraAngle*3294198/360 is half of it in
   * 20-bit fixed radians (22.5 degrees for 45).
   */
  private static long cameraAngle = 45;
  // Projection scale derived from the camera's field of view
  private static long projScaleY = 175921860444160L / (MathUtil.tan(cameraAngle * 3294198L / 360L));
  /**
   * Same scale with 120, half of the 240-pixel width used by projectX, in place of 160, so
   * horizontal and vertical pixels per unit stay equal.
   */
  private static long projScaleX = projScaleY / 160L * 120L;

  private static int screenWidth = 320;
  /**
   * Added to the vertical center in projectY, shifting the projected scene down by this many
   * pixels; enter replaces it with the "cenOff" setting.
   */
  private static int cameraOffset = 20;

  /**
   * View distance in 20-bit fixed track units (1048576 = 1.0): 24 * 100.0 = 2400.0, the span
   * render draws ahead of the camera.
   */
  public static final long trackLength = 24 * 104857600L;
  public static long halfTrackLength = trackLength >> 4;
  /**
   * Track position of the next ground switch point to queue; render advances it by 140.0 units per
   * point, modulo the track's total length.
   */
  public static long nextSpawnPos;
  public static long camBack = 314572800;
  public static long camHeight = 0x1900000;

  /**
   * 2400.0 / 140.0 truncates to 17, about one shade per switch point across the view, and the
   * length of the colors gradient.
   */
  private static int gradientSteps = (int) (trackLength / 146800640L);
  private static int skyVariant = 0;
  private static int laneCount = 24;
  /**
   * Layer id whose level objects render skips instead of spawning; set after each frame's drawing
   * from the player's laneOffset, -1 otherwise.
   */
  private static int layerTag;
  private static int esLevel;
  private static int stageCount;

  public static int[] skyYs = null;
  public static int[] skySpeeds = null;
  public static int[] layerOffsets = null;

  public static int stage = 1;

  public static boolean turning;
  public static boolean clearSky = true;

  public static Model[] sprites = new Model[255];

  /**
   * One entry per projected track point, nearest first: [0] screen x at +halfWidth, [1] screen y,
   * [2] x at -halfWidth, [3] x of the center.
   */
  private int[][] rowCache = new int[96][4];
  private int rowCount;

  private FixedVec3 camVec = new FixedVec3();

  private static int scratchIdx = 0;

  /**
   * Frame counts at which each of the three sky flashes starts; after a flash ends its entry is
   * rerolled as 100 + 5*index + 0..5.
   */
  private int[] blinkThresholds;
  private int blinkIndex;
  private boolean flashOn;

  private int blinkTimer;

  private Random random;

  private Car playerCar;
  private int backgroundColor;

  private int segmentIndex = 0;

  private static int startCell;
  private static long roadOffset;

  private static int stripWidth;

  public RoadRenderer()
  {
    new FixedVec3();
    blinkThresholds = new int[]
    { 100, 105, 110 };
    random = new Random();
    skyColor = 16777215;
    cameraTmp1 = new FixedVec3();
    cameraTmp2 = new FixedVec3();
    segRows = new int[48][2];
    baseSeg = 0;
    targetSeg = -1;
    spanVec = new FixedVec3();
    new FixedVec3();
    new FixedVec3();
    groundStrips = new Image[2][432];
  }

  private FixedVec3 cameraTmp1;
  private FixedVec3 cameraTmp2;

  private static FixedVector tmpCam = new FixedVector();

  public Matrix3D camera3d = new Matrix3D();

  private int[] carOrder;

  /**
   * Indexed by saveData.levelIndex; entries are track positions in whole units. render reads a row
   * as (start, end) pairs of turning ranges, and drawSky uses chosen entries as the span where the
   * sky is not clear.
   */
  private static int curveTable[][] = {
      { 28800, 36001, 43897, 48613, 54109, 55770, 70569, 75001, 95916, 102450 },
      {},
      { 33719, 46424, 57669, 69958 }, {},
      {},
      { 28800, 36001, 43897, 48613, 54109, 55770, 70569, 75001, 95916, 102450 },
      {},
      { 46166, 49109, 58607, 66119, 70502, 85501 },
      { 28800, 36001, 43897, 48613, 54109, 55770, 70569, 75001, 95916, 102450 },
      {},
      { 33719, 46424, 57669, 69958 },
      {},
      { 28800, 36001, 43897, 48613, 54109, 55770, 70569, 75001, 95916, 102450 },
      {},

  };

  private static ObjectList drawList = new ObjectList();
  /**
   * Passing true sets the model's hidden flag, so the parameter means hidden.
   */
  public static void setCarVisible(int indexof, boolean value)
  {
    RoadRenderer.sprites[Track.modelSlots[indexof]].hidden = value;
  }

  /**
   * Restarts object spawning at table entry sgElement with an empty render list, reusing the pool
   * from slot 0.
   */
  public static void reset(int sgElement)
  {
    curSegment = sgElement;
    poolIndex = 0;
    renderList = new ObjectList();
  }

  /**
   * Returns the track direction at t in a shared vector and copies track.lastPoint into camVec
   * right after directionAt; sidePoint and offsetPoint read camVec as the track position.
   */
  public final FixedVec3 cameraAt(long t)
  {
    cameraTmp1.copyFrom(track.directionAt(t, 104857600L));

    camVec.copyFrom(track.lastPoint);

    return cameraTmp1;
  }

  // Track point at t, shifted sideways by side
  public final FixedVec3 sidePoint(long t, long side)
  {
    FixedVec3 dir = cameraAt(t);
    // (dir.z, -dir.x) is the direction turned a quarter turn in the ground plane; scaled by side
    // it is the sideways offset subtracted from the point, with height unchanged.
    tmpCam.set(dir.z, -dir.x);
    tmpCam.scale(side);
    // Returns the shared cameraTmp2, which the next sidePoint or offsetPoint call overwrites.
    cameraTmp2.set(camVec.x - tmpCam.fixedX, camVec.y, camVec.z - tmpCam.fixedY);
    return cameraTmp2;
  }

  // Track point at t + ahead, shifted sideways by side and raised by height
  public final FixedVec3 offsetPoint(long t, long side, long height, long ahead)
  {
    // Direction and base point are both taken at t + ahead before the side and height offsets
    // apply.
    FixedVec3 dir = cameraAt(t + ahead);
    tmpCam.set(dir.z, -dir.x);
    tmpCam.scale(side);
    cameraTmp2.set(camVec.x - tmpCam.fixedX, camVec.y + height, camVec.z - tmpCam.fixedY);
    return cameraTmp2;
  }

  private long cameraPos;
  public long cameraEnd;
  private int spawnCounter;

  /**
   * Transforms vec into camera space in place and fills one rowCache entry; vec is left shifted by
   * -halfWidth, so callers reload it before each call.
   */
  private void fillSegment(FixedVec3 vec, int[] out, long halfWidth)
  {
    camera3d.transform(vec);

    // keep the point in front of the near plane
    if (vec.z < 83886080L)
      vec.z = 83886080L;

    // The center is projected before any shift; adding halfWidth, then subtracting it twice, gives
    // the two edges, and y is taken once since x does not change it.
    out[3] = projectX(vec);
    vec.x += halfWidth;
    out[0] = projectX(vec);
    out[1] = projectY(vec);
    vec.x -= halfWidth << 1;
    out[2] = projectX(vec);
  }

  public int lastLayer = 999;

  private static int[] scanBuffer = new int[80 * 3];

  private int[] colors;
  private static boolean roadDirty;
  public static Image[] skyImages = null;

  // Resamples the part [start, end) (16.16 fractions) of src into width pixels
  private static int[] scaleLine(int[] src, int start, int end, int width)
  {
    // start and end are 16.16 fractions of src (0x10000 = whole row); start at or past the row
    // end, end below zero or width not positive returns null and nothing is drawn.
    if (start >= 0x10000 || end < 0 || width <= 0)
      return null;

    int srcLen = src.length;
    int pos = start * srcLen;
    // Per-pixel source step in 16.16. Example: 100 source pixels, start 0, end 0x8000, width 25
    // gives (0x8000*100)/25 = 131072 = 2.0, sampling src[0], src[2] ... src[48]. width must stay
    // within the 240 entries of scanBuffer.
    int stepFix = (end * srcLen - pos) / width;
    // Width rounded down to a multiple of 8 for the unrolled loop; the loop after it fills the
    // last 0..7 pixels.
    int block = (width / 8) << 3;

    pos = start * srcLen;
    int n = 0;
    while (n < block)
    {
      scanBuffer[n++] = src[pos >> 16];
      pos += stepFix;
      scanBuffer[n++] = src[pos >> 16];
      pos += stepFix;
      scanBuffer[n++] = src[pos >> 16];
      pos += stepFix;
      scanBuffer[n++] = src[pos >> 16];
      pos += stepFix;
      scanBuffer[n++] = src[pos >> 16];
      pos += stepFix;
      scanBuffer[n++] = src[pos >> 16];
      pos += stepFix;
      scanBuffer[n++] = src[pos >> 16];
      pos += stepFix;
      scanBuffer[n++] = src[pos >> 16];
      pos += stepFix;
    }

    while (n < width)
    {
      scanBuffer[n++] = src[pos >> 16];
      pos += stepFix;
    }

    // The result is the shared scanBuffer; callers pass stripWidth to drawRGB as scan length and
    // width.
    stripWidth = width;
    return scanBuffer;
  }

  public final void Init()
  {
    RoadRenderer.I = this;
    RoadRenderer.sprites = new Model[255];
    Model.clearCache();
    ImageData.clearCache();

    drawList = new ObjectList();

    System.gc();
  }

  public final void enter(Track tk, Car[] carArr, DataTable roadCfg, RaceStage raceStage)
  {
    // camBack and camHeight are whole-unit settings scaled to 20-bit fixed; esLevel is the layer
    // skipped while the player's laneOffset lies in 1..stageCount-1.
    String cfgPath = "/camera.cfg";
    DataTable camCfg = new DataTable(cfgPath);
    cameraOffset = camCfg.getInt("cenOff");
    camBack = camCfg.getInt("camBack") * 1048576L;
    camHeight = camCfg.getInt("camH") * 1048576L;
    esLevel = roadCfg.getInt("es");
    layerTag = -1;
    stageCount = raceStage.raceMode;

    ShadowCaster.resetSlots();
    screenWidth = 320;

    // Each pool slot gets a fresh ShadowCaster here; destroy leaves the pool array empty until
    // this runs again.
    for (int i = 0; i < pool.length; i++)
      pool[i] = new ShadowCaster();

    carOrder = new int[carArr.length];
    for (int i = 0; i < carArr.length; i++)
    {
      // The player car is the car of type 0, the last one if several match; carOrder starts as the
      // identity and is re-sorted each frame.
      if (carArr[i].type == 0)
        playerCar = carArr[i];
      carOrder[i] = i;
    }

    frontCars = new Car[carArr.length];
    int r1 = roadCfg.getInt("Color1");
    int r2 = roadCfg.getInt("Color0");
    // Linear blend per channel from Color0 at index 0 to Color1 at the last index. Example with 17
    // steps, Color0 0x000000, Color1 0x0000FF: index 8 gets blue 255*8/16 = 127.
    colors = new int[gradientSteps];
    System.out.println("  SHADOWFOOLOR     " + gradientSteps);
    for (int i = 0; i < colors.length; i++)
    {
      int step = i;
      int max = gradientSteps - 1;
      if (step >= max)
        colors[i] = r1;
      else if (step <= 0)
        colors[i] = r2;
      else
      {
        colors[i] = (r1 & 0xff) * step / max + (r2 & 0xff) * (max - step)
            / max + (((r1 >> 8 & 0xff) * step / max + (r2 >> 8 & 0xff)
                * (max - step) / max) << 8) + (((r1 >> 16 & 0xff) * step / max + (r2 >> 16 & 0xff) * (max - step) / max) << 16);
      }
    }
    backgroundColor = roadCfg.getInt("BColor");
    skyColor = roadCfg.getInt("skyColor");
    try
    {
      carList = carArr;
      this.track = tk;
      renderList = new ObjectList();
      // Copies the level objects out of LevelLoader, emptied afterwards. Entries hold [0] track
      // position in whole units, [1] sideways offset, [2] layer (model index, -1 for none), [3]
      // side code. Scanning down leaves curSegment at the lowest index for which isAhead(entry
      // position, nextSpawnPos) holds.
      segmentTable = new int[LevelLoader.objects.size()][];
      for (int i = segmentTable.length - 1; i >= 0; i--)
      {
        segmentTable[i] = (int[]) LevelLoader.objects.elementAt(i);

        if (tk.isAhead(segmentTable[i][0] * 1048576L, nextSpawnPos))
          curSegment = i;
      }
      LevelLoader.objects.removeAllElements();
      System.gc();

      int roadIDA = roadCfg.getInt("roadIDA");
      int roadIDB = roadCfg.getInt("roadIDB");
      buildGroundStrip(roadIDA, roadIDB);
    }
    catch (Exception e)
    {
      // A failure here is stored as text in GameEngine.version, not thrown.
      GameEngine.version = e.toString();
    }
    System.gc();
  }

  /**
   * For each of the two road ids, builds one image per half-road pixel width: index i comes from
   * ImageUtil.scaleRow of a single source row with i as its first size argument, and drawTrack
   * looks strips up by projected half width.
   */
  private void buildGroundStrip(int roadIdA, int roadIdB)
  {
    roadDirty = true;
    int baseH = 216;
    this.groundStrips = new Image[2][432];
    Image tileSrc = null;
    try
    {
      int idx = roadIdA;
      for (int s = 0; s < 2; s++)
      {
        if (s == 1)
        {
          // Equal ids share one strip set and clear roadDirty, which turns off the switch point
          // queue in render and the strip and shade changes in drawTrack.
          if (roadIdA == roadIdB)
          {
            roadDirty = false;
            this.groundStrips[1] = this.groundStrips[0];
            break;
          }
          idx = roadIdB;
        }
        Image source = ResourceStore.loadImage("ground" + idx);
        int srcW = source.getWidth();
        int srcH = source.getHeight();
        tileSrc = Image.createImage(srcW, 1);
        Graphics g = tileSrc.getGraphics();
        int srcY = 0;
        // Source rows per strip row in 8.8 fixed over 216 steps. Example: a 108-pixel source gives
        // 128 (0.5), so strip row n reads source row n/2.
        int srcStep = srcH * 256 / baseH;
        for (int i = 1; i < 431; i++)
        {
          // Only even indices build an image and the inner loop copies it to the next odd index,
          // so indices 2..431 are filled while 0 and 1 stay null.
          if ((i + 2) % 2 == 0)
          {
            int curSrcY = srcY * srcStep >> 8;
            g.setClip(0, 0, srcW, 1);
            g.drawImage(source, 0, 0 - curSrcY, 0);
            this.groundStrips[s][i] = ImageUtil.scaleRow(tileSrc, i, 1, 0);
            srcY++;
            for (int k = 1; k < 2; k++)
              this.groundStrips[s][i + k] = this.groundStrips[s][i];
          }
        }
      }
      // the row followed by its mirror image
      Image wrap = Image.createImage(tileSrc.getWidth() << 1, 1);
      Graphics wg = wrap.getGraphics();
      wg.drawImage(tileSrc, 0, 0, 0);
      wg.drawRegion(tileSrc, 0, 0, tileSrc.getWidth(), tileSrc.getHeight(), 2, tileSrc.getWidth(), 0, 0);
      // tileSrc still holds the last source row copied, so wrapStrip is that row plus its
      // horizontal mirror (drawRegion transform 2), stretched by scaleLine when a road half is
      // wider than the strips.
      this.wrapStrip = ImageUtil.toPixels(wrap);
      System.gc();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    System.gc();
  }

  /**
   * Does nothing until skyImages is allocated; a failed load leaves the slot unchanged.
   */
  public static void loadSprite(String spritePrefix, int idx)
  {
    if (RoadRenderer.skyImages == null)
      return;
    try
    {
      Image img = ResourceStore.loadImage(spritePrefix + ".png");
      RoadRenderer.skyImages[idx] = img;
    }
    catch (Exception e)
    {}
  }

  private int skyColor;

  /**
   * Fills the area above the horizon, then tiles each parallax layer of the chosen sky image
   * across 240 pixels, shifted by the player's heading.
   */
  private void drawSky(Graphics g, int clipW, int clipH, int horizon)
  {
    g.setColor(backgroundColor);
    g.setClip(0, 0, 240, 0 + horizon);
    g.fillRect(0, 0, 240, horizon);

    g.setClip(0, 0, 240, 320);

    // Stage 49 at difficulty 0 gets a flat skyColor fill and skips the images and flash timer.
    if (stage == 49 && GameCanvas2.difficulty == 0)
    {
      g.setColor(skyColor);
      g.fillRect(0, 0, 240, horizon);
      return;
    }

    int oldX = g.getClipX();
    int oldY = g.getClipY();
    g.getClipWidth();
    int oldH = g.getClipHeight();

    long bgW = 6588396L;
    int[] groundYs = skyYs;
    int[] speeds = skySpeeds;

    // skyVariant is picked before clearSky is recomputed below, so it follows the previous frame's
    // value; while not clear it alternates with flashOn, showing image 0 during a flash.
    if (GameCanvas2.saveData.levelIndex == 0 || GameCanvas2.saveData.levelIndex == 7 || GameCanvas2.saveData.levelIndex == 8
        || GameCanvas2.saveData.levelIndex == 12)
    {
      skyVariant = clearSky ? 0 : 1;
      if (!clearSky)
        skyVariant = flashOn ? 0 : 1;
    }
    else
    {
      skyVariant = 0;
    }
    Image gndImg = skyImages[skyVariant];

    switch (GameCanvas2.saveData.levelIndex)
    {
      case 0:
      case 8:
      case 12:
        // Not clear while the player's position lies between the second and the last entries of
        // the level's row.
        if (this.playerCar.position2 >= curveTable[GameCanvas2.saveData.levelIndex][1] * 1048576L
            && this.playerCar.position2 <= curveTable[GameCanvas2.saveData.levelIndex][9] * 1048576L)
          clearSky = false;
        else
          clearSky = true;
        break;
      case 2:
      case 5:
      case 10:
        clearSky = false;
        break;
      case 7:
        if (this.playerCar.position2 >= curveTable[GameCanvas2.saveData.levelIndex][1] * 1048576L
            && this.playerCar.position2 <= curveTable[GameCanvas2.saveData.levelIndex][5] * 1048576L)
          clearSky = false;
        else
          clearSky = true;
        break;
    }

    if (GameCanvas2.saveData.levelIndex == 0 || GameCanvas2.saveData.levelIndex == 7 || GameCanvas2.saveData.levelIndex == 8
        || GameCanvas2.saveData.levelIndex == 12)
    {
      // Counts frames only while not clear and not paused. With thresholds 100, 105, 110: flash on
      // at frame 100, off at 101, on at 105, off at 106, on at 110, off at 111, then counter and
      // index restart.
      if (!clearSky)
      {
        if (!RaceStage.paused)
        {
          this.blinkTimer++;
          if (!flashOn && this.blinkTimer >= this.blinkThresholds[this.blinkIndex])
          {
            flashOn = true;
          }
          else if (flashOn && this.blinkTimer >= this.blinkThresholds[this.blinkIndex] + 1)
          {
            this.blinkThresholds[this.blinkIndex] = 100 + this.blinkIndex * 5
                + Math.abs(this.random.nextInt() % 6);
            this.blinkIndex++;
            flashOn = false;
          }

          if (this.blinkIndex >= 3)
          {
            this.blinkTimer = 0;
            this.blinkIndex = 0;
          }
        }
      }
    }

    int imgW = gndImg.getWidth();
    long curAngle = MathUtil.atan2(playerCar.cameraDirection.fixedY, playerCar.cameraDirection.fixedX);

    for (int k = 0; k < groundYs.length; k++)
    {
      // speeds[k] / 100 is integer division, so speeds below 100 keep a layer still and 100..199
      // scroll it at the heading rate.
      long acc = -curAngle * (speeds[k] / 100);
      // Wraps into [0, bgW); 6588396 is about 2π in 20-bit fixed, so a full turn scrolls a
      // speed-100 layer one image width. Example: a quarter turn with a 240-pixel image gives acc
      // 4941297 and startX 180.
      acc = (acc % bgW + bgW) % bgW;
      int startX = oldX + (int)(acc * imgW / bgW);
      startX %= imgW;
      int drawX = 0;

      // Anchor 6 is LEFT|VCENTER, centering each layer vertically on its skyYs value.
      for (drawX = -startX; drawX < 240; drawX += imgW)
        g.drawImage(gndImg, drawX, groundYs[k], 6);
    }

    g.setClip(oldX, oldY, 240, oldH);
  }

  /**
   * The camera matrix is built first because switch points are projected with it; spawning and car
   * sorting fill renderList before updateSegments fills rowCache, and drawTrack uses both.
   * layerTag and nitro lines follow the drawing.
   */
  public final void render(Graphics g)
  {

    viewDirection.set(this.playerCar.cameraDirection.fixedX, this.playerCar.cameraDirection.fixedY);
    viewPoint.copyFrom(this.playerCar.cameraSpot);
    startCell = this.playerCar.cameraSegment;
    roadOffset = this.playerCar.cameraDist;

    cameraPos = wrap(this.playerCar.cameraPosition);
    cameraEnd = wrap(cameraPos + trackLength);

    ShadowCaster.maxDepth = 0;
    Matrix3D camera = this.camera3d;
    FixedVector dir = viewDirection;
    FixedVec3 vec = viewPoint;
    // World-to-camera rows: right axis (dir.y, 0, -dir.x), world up, heading (dir.x, 0, dir.y).
    // Translations are minus the rotated camera position, shifted by 20 since both factors are
    // 20-bit fixed.
    camera.m00 = dir.fixedY;
    camera.m01 = 0;
    camera.m02 = -dir.fixedX;
    camera.m03 = -(vec.x * camera.m00 + vec.z * camera.m02) >> 20;
    camera.m10 = 0;
    camera.m11 = 1 << 20;
    camera.m12 = 0;
    camera.m13 = -vec.y;
    camera.m20 = dir.fixedX;
    camera.m21 = 0;
    camera.m22 = dir.fixedY;
    camera.m23 = -(vec.x * camera.m20 + vec.z * camera.m22) >> 20;
    long startPos = this.cameraPos;
    long endPos = this.cameraEnd;
    long baseTime = startPos;

    if (roadDirty)
    {
      long endTime = endPos;
      // add ground switch points up to the far end of the view
      for (boolean more = this.track.isAhead(endTime, nextSpawnPos); more; more = this.track.isAhead(endTime, nextSpawnPos))
      {
        FixedVec3 point = this.track.pointNear(nextSpawnPos, startCell);
        long[] entry = new long[]
        { point.x, point.y, point.z, (long)(this.spawnCounter++ & 1), nextSpawnPos };
        drawList.add(entry);
        // Each point stores its world position, a strip set flag alternating 0 and 1, and its
        // track position.
        nextSpawnPos = (nextSpawnPos + 146800640L) % this.track.totalLength;
      }
      long spanTime = baseTime;

      int idx;
      // idx stops at the first point for which isAhead(point position, camera position) holds;
      // earlier points are removed by shifting ObjectList's items and size directly.
      for (idx = 0; idx < drawList.size(); idx++)
      {
        long[] entry = (long[]) drawList.get(idx);
        if (this.track.isAhead(entry[4], spanTime))
          break;
      }
      // drop the points already behind the camera
      if (idx != 0)
      {
        ObjectList list = drawList;
        int end = idx - 1;
        int from = 0;
        int to = end;
        if (from > to)
        {
          from = end;
          to = 0;
        }
        int count = to - from + 1;
        for (int j = to + 1; j < list.size; j++)
          list.items[j - count] = list.items[j];
        for (int j = list.size - count; j < list.size; j++)
          list.items[j] = null;
        list.size -= count;
      }
      this.lastRow = drawList.size() - 1;
      // segRows gets each kept point's screen row and strip flag, the farthest at the last index;
      // drawTrack walks segmentIndex down from there.
      for (int e = drawList.size() - 1; e >= 0; e--)
      {
        long[] entry = (long[]) drawList.get(e);
        tmpVec.set(entry[0], entry[1], entry[2]);
        this.camera3d.transform(tmpVec);
        this.segRows[e][0] = projectY(tmpVec);
        this.segRows[e][1] = (int) entry[3];
      }
      this.segmentIndex = this.lastRow;
    }
    long startTime = baseTime;
    boolean expired = true;
    // Cars are removed every frame and re-inserted by sortCars. Objects are dropped from the
    // front, where the nearest sit, while the camera is ahead of them; the first one still in view
    // ends the check.
    for (int r = 0; r < renderList.size(); r++)
    {
      if (renderList.get(r) instanceof Car)
      {
        renderList.remove(renderList.get(r));
        r--;
        continue;
      }
      if (expired)
      {
        ShadowCaster obj = (ShadowCaster) renderList.get(r);
        if (expired = this.track.isAhead(startTime, obj.time))
        {
          renderList.remove(obj);
          obj.releaseSlot();
          r--;
        }
      }
    }

    long segEnd = endPos;
    // Once curSegment reaches the table end, spawning stops for the race; until then each entry
    // the view end has passed becomes pooled objects.
    if (curSegment != segmentTable.length)
    {
      boolean c = this.track.isAhead(segEnd, segmentTable[curSegment][0] * 1048576L);
      while (c)
      {
        int layer;
        boolean mirrored;
        boolean listed;
        // Entries on layerTag are skipped with a modulo wrap to 0, unlike the increment below,
        // which ends spawning at the table end.
        if (segmentTable[curSegment][2] == layerTag)
        {
          curSegment = (curSegment + 1) % segmentTable.length;
        }
        else
        {
          if ((layer = segmentTable[curSegment][2]) != -1)
          {
            if (Track.specialIds == null)
              listed = false;
            else if (Track.specialIds.length == 0)
              listed = false;
            else
            {
              listed = false;
              for (int j = 0; j < Track.specialIds.length; j++)
              {
                if (layer == Track.specialIds[j])
                {
                  listed = true;
                  break;
                }
              }
            }
            mirrored = false;
            // Codes of magnitude above 10 draw mirrored; 0, 1, 11 place the sprite at +offset, -1
            // and -11 at -offset, 2 and 12 on both sides, other codes spawn nothing.
            if (Math.abs(segmentTable[curSegment][3]) > 10)
            {
              mirrored = true;
            }
            switch (segmentTable[curSegment][3])
            {
              case 0:
              case 1:
              case 11:
                renderList.add(pool[poolIndex].init(sprites[layer], segmentTable[curSegment][0] * 1048576L,
                    segmentTable[curSegment][1] * 1048576L, this, mirrored, listed));
                // Slots are reused round-robin, so the next slot written is the one set 128 spawns
                // earlier.
                poolIndex = (poolIndex + 1) % 128;
                break;
              case -1:
              case -11:
                renderList.add(pool[poolIndex].init(sprites[layer], segmentTable[curSegment][0] * 1048576L,
                    -segmentTable[curSegment][1] * 1048576L, this, mirrored, listed));
                poolIndex = (poolIndex + 1) % 128;
                break;
              case 2:
              case 12:
                renderList.add(pool[poolIndex].init(sprites[layer], segmentTable[curSegment][0] * 1048576L,
                    segmentTable[curSegment][1] * 1048576L, this, mirrored, listed));
                poolIndex = (poolIndex + 1) % 128;
                renderList.add(pool[poolIndex].init(sprites[layer], segmentTable[curSegment][0] * 1048576L,
                    -segmentTable[curSegment][1] * 1048576L, this, mirrored, listed));
                poolIndex = (poolIndex + 1) % 128;
                break;
            }
          }
          if (++curSegment == segmentTable.length)
          {
            c = false;
            continue;
          }
        }
        c = this.track.isAhead(segEnd, segmentTable[curSegment][0] * 1048576L);
      }
    }

    // Exchange sort of car indices: cars for which isAhead(cameraEnd, position) holds go first,
    // and among them the farther car comes first.
    for (int ia = 0; ia < this.carOrder.length; ia++)
    {
      for (int ib = ia + 1; ib < this.carOrder.length; ib++)
      {
        int ca = this.carOrder[ia];
        int cb = this.carOrder[ib];
        long pos1 = this.carList[ca].position2;
        long pos2 = this.carList[cb].position2;
        boolean before1 = this.track.isAhead(this.cameraEnd, pos1);
        boolean before2 = this.track.isAhead(this.cameraEnd, pos2);
        boolean swap = false;
        if (before1 && before2)
        {
          if (this.track.isAhead(pos2, pos1))
            swap = true;
        }
        else if (before2 && !before1)
          swap = true;
        if (swap)
        {
          this.carOrder[ia] = cb;
          this.carOrder[ib] = ca;
        }
      }
    }

    // sortCars relies on this order, merging cars while walking the list from the far end.
    this.sortCars(baseTime, endPos);

    turning = false;
    // turning is set when the player's position is ahead of a pair's start and not ahead of its
    // end.
    for (int i = 0; i < curveTable[GameCanvas2.saveData.levelIndex].length; i += 2)
    {
      if (this.track.isAhead(this.playerCar.position2, curveTable[GameCanvas2.saveData.levelIndex][i] * 1048576L)
          && !this.track.isAhead(this.playerCar.position2, curveTable[GameCanvas2.saveData.levelIndex][i + 1] * 1048576L))
      {
        turning = true;
        break;
      }
      turning = false;
    }
    updateSegments(20L * (track.roadWidth / 2L), cameraPos, cameraEnd);
    g.setClip(0, 0, 240, 320);
    drawTrack(g);

    // Decided after drawing, so the skip applies to objects spawned from the next frame on.
    if (playerCar.laneOffset < stageCount && playerCar.laneOffset >= 1)
      layerTag = esLevel;
    else
      layerTag = -1;

    // Two calls draw two random streak pairs per frame while nitro is active and the car has not
    // crashed.
    if (playerCar.nitroLevel != 0 && !playerCar.crashed)
    {
      drawRoadLines(g);
      drawRoadLines(g);
    }
  }

  /**
   * Draws two segments on opposite sides of the clip center at a random angle, spanning radii r1
   * to r2; an angle of exactly 90 draws nothing.
   */
  public static void drawRoadLines(Graphics g)
  {
    if (RaceStage.paused)
      return;

    g.setColor(15461355);
    int startAngle = 0;
    int stopAngle = 0;
    int randAngle = 0;

    startAngle = 0;
    stopAngle = 0;
    int startX = 0;
    int startY = 0;
    randAngle = 0;

    // With a 240x320 clip, r1 is in 80..120 and r2 in 120..212, since the shift binds after the
    // division: (320 / 3) << 1 = 212.
    int r1 = randomInRange(g.getClipWidth() / 3, g.getClipWidth() / 2);
    int r2 = randomInRange(g.getClipWidth() / 2, g.getClipHeight() / 3 << 1);
    int centerX = g.getClipWidth() >> 1;
    int centerY = g.getClipHeight() >> 1;

    // Below 90 the pair runs up-left to down-right; above 90 the angle becomes 180 - angle and the
    // pair runs up-right to down-left. Degrees become 20-bit radians via 3294198/180, and sin and
    // cos products are shifted back by 20.
    if ((randAngle = randomInRange(0, 180)) < 90)
    {
      long sin = MathUtil.sin(randAngle * 3294198L / 180L);
      long cos = MathUtil.cos(randAngle * 3294198L / 180L);
      g.drawLine(centerX - (int) (r1 * cos >> 20), centerY - (int) (r1 * sin >> 20), centerX
          - (int) (r2 * cos >> 20), centerY - (int) (r2 * sin >> 20));

      g.drawLine(centerX + (int) (r1 * cos >> 20), centerY + (int) (r1 * sin >> 20), centerX
          + (int) (r2 * cos >> 20), centerY + (int) (r2 * sin >> 20));
    }
    else if (randAngle > 90)
    {
      long sin = MathUtil.sin((180 - randAngle) * 3294198L / 180L);
      long cos = MathUtil.cos((180 - randAngle) * 3294198L / 180L);
      g.drawLine(centerX + (int) (r1 * cos >> 20), centerY - (int) (r1 * sin >> 20), centerX
          + (int) (r2 * cos >> 20), centerY - (int) (r2 * sin >> 20));

      g.drawLine(centerX - (int) (r1 * cos >> 20), centerY + (int) (r1 * sin >> 20), centerX
          - (int) (r2 * cos >> 20), centerY + (int) (r2 * sin >> 20));
    }
  }

  /**
   * Returns a value in [min, max] inclusive: absolute random value modulo the range size, plus
   * min.
   */
  private static int randomInRange(int min, int max)
  {
    int i = rng.nextInt();
    if (i < 0)
      i = -i;
    return i % (1 + max - min) + min;
  }

  /**
   * Fills row pairs from the farthest to the nearest, so nearer road overwrites farther. After
   * each pair the render list item at drawIdx, starting at the far end, is drawn once its track
   * position is ahead of that row's node.
   */
  private void drawTrack(Graphics g)
  {
    this.firstRow = true;
    // Pair (row, row + 1) is a near row and the farther one above it; rowCount - 2 starts with the
    // two farthest.
    int row = this.rowCount - 2;
    int lastRow = -1;
    int drawIdx = renderList.size - 1;
    colorIndex = 0;
    while (row >= 0)
    {
      if (row != lastRow)
      {
        int[] rowA = this.rowCache[row];
        int[] rowB = this.rowCache[row + 1];
        int[] rowHere = rowA;
        Graphics gfx = g;
        RoadRenderer self = this;
        int aRight = rowHere[0];
        int aLeft = rowHere[2];
        int aY = rowHere[1];
        int bRight = rowB[0];
        int bLeft = rowB[2];
        int bY = rowB[1];
        int aMid = rowHere[3];
        int bMid = rowB[3];
        // The first pair also paints the sky down to the farthest row's y, acting as the horizon,
        // and fills below it with the first shade.
        if (self.firstRow)
        {
          self.firstRow = false;
          gfx.setClip(0, 0, 240, 320);
          self.drawSky(gfx, 240, 320, bY);
          self.lastLayer = 999;
          gfx.setColor(self.colors[0]);
          gfx.fillRect(0, bY, 240, 320);
          gfx.setClip(0, 0, 240, 320);
        }
        int span;
        // Only pairs whose near row is lower on screen and whose far row starts above y 320 are
        // filled; aY is clipped to that bottom.
        if ((span = aY - bY) > 0 && bY <= screenWidth)
        {
          if (aY > screenWidth)
            aY = screenWidth;
          // Edges advance per scanline in 16.16. Example: far right x 130, near 150, span 10 give
          // step 6553 and dRight 131060, about 2 pixels per line.
          int step = 65536 / span;
          int dRight = (aRight - bRight) * step;
          int dLeft = (aLeft - bLeft) * step;
          int dMid = (aMid - bMid) * step;
          int xRight = bRight << 16;
          int xLeft = bLeft << 16;
          int xMid = bMid << 16;
          int nextBreak = 0;
          int stripIdx = 0;
          gfx.setColor(self.colors[self.colorIndex]);
          // With roadDirty the first break and strip set come from the farthest switch point;
          // otherwise strip set 0 is used throughout.
          if (roadDirty)
          {
            int[] seg;
            nextBreak = (seg = self.segRows[self.segmentIndex])[0];
            stripIdx = seg[1];
            int rowEnd = aY;
            int rowStart = bY;
            int leftStart = xLeft;
            int rightStart = xRight;
            Graphics target = gfx;
          }
          Image[] strips;
          int stripLen = (strips = self.groundStrips[stripIdx]).length;
          for (int y = bY; y < aY; y++)
          {
            // next ground switch point reached: change strip set and shade
            if (roadDirty && y > nextBreak && self.segmentIndex > 0)
            {
              // Crossing a point's screen row moves to the next nearer point, takes its strip set
              // and steps the shade from Color0 toward Color1, capped at the last entry;
              // colorIndex restarts at 0 each frame.
              self.segmentIndex--;
              int[] seg2;
              nextBreak = (seg2 = (int[]) self.segRows[self.segmentIndex])[0];
              strips = self.groundStrips[seg2[1]];
              int next = self.colorIndex + 1;
              self.colorIndex = next;
              int shade = next;
              if (next >= gradientSteps)
              {
                self.colorIndex--;
                shade = gradientSteps - 1;
              }
              gfx.setColor(self.colors[shade]);
              int rowEnd = aY;
              int rowStart = y;
              int leftStart = xLeft;
              int rightStart = xRight;
              Graphics target = gfx;
            }
            if (y == bY)
              gfx.setClip(0, bY, 240, span);
            // Pixel widths of the two road halves on this line, used directly as groundStrips
            // indices.
            int rightEdge = xMid - xRight >> 16;
            int leftEdge = xLeft - xMid >> 16;

            int rightIdx = rightEdge;
            int leftIdx = leftEdge;

            // The whole line is first painted in the current shade, then the road halves go over
            // it.
            for (int dy = 0; dy < 1; dy++)
              gfx.drawLine(0, y + dy, 240, y + dy);

            int gap = 0;
            int spanLo;
            int spanHi;
            // The right half is the strip for its width at the right edge x; the left half is
            // drawn mirrored right after it, its index adjusted by the half width minus the tile
            // width.
            if (rightIdx < stripLen)
            {
              int xA = xRight >> 16;
              Image tile;
              int tileW = (tile = strips[rightIdx]).getWidth();
              int tileH = tile.getHeight();
              gap = 0;
              spanLo = rightIdx - tileW;
              spanHi = xA + tileW;
              gfx.drawImage(tile, xA, y, 0);
            }
            else
            {
              // When the half is wider than the strips, nothing is drawn here; spanLo and spanHi
              // come from the widest strip for the left-half test.
              int xB = xMid >> 16;
              Image tile;
              int tileW = (tile = strips[stripLen - 1]).getWidth();
              int tileH = tile.getHeight();
              spanLo = stripLen - tileW - 1;
              int xC;
              spanHi = (xC = xB - tileW) + tileW;
              gfx.setClip(0, y, 240, tileH);
            }
            int srcIdx;
            if ((srcIdx = leftIdx + spanLo) < stripLen)
            {
              Image tile2;
              int tileW2 = (tile2 = strips[srcIdx]).getWidth();
              int tileH2 = tile2.getHeight();
              gfx.drawRegion(tile2, 0, 0, tileW2, tileH2, 2, spanHi, y, 0);
            }
            else
            {
              // too wide for the prepared strips: stretch the mirrored row
              int xD = xRight >> 16;
              // The wide case stretches wrapStrip over wrapLen pixels from the right edge x,
              // drawing only the part inside 240 pixels.
              int wrapLen = rightIdx + srcIdx;
              if (xD < 0)
              {
                int startFrac = 0;
                int absX;
                // Example: xD -100 and wrapLen 500 give fracA 13107 (0.2), edge 400, endPx 340,
                // fracB 44564 (0.68) and spanPx 240, filling the line from x 0.
                int fracA = ((absX = Math.abs(xD)) << 16) / wrapLen;
                int edge = wrapLen + xD;
                int endPx;
                int fracB;
                if (edge > 240)
                  fracB = ((endPx = Math.abs(xD) + 240) << 16) / wrapLen;
                else
                {
                  endPx = wrapLen;
                  fracB = 65536;
                }
                int spanPx = Math.abs(endPx - absX);
                int[] line;
                if ((line = scaleLine(self.wrapStrip, fracA, fracB, spanPx)) != null)
                  for (int dy2 = 0; dy2 < 1; dy2++)
                    gfx.drawRGB(line, 0, stripWidth, 0, y + dy2, stripWidth, 1, true);
              }
              else
              {
                int fracC = 0;
                int drawW;
                int fracD;
                // Starting on screen, the sample runs to the screen edge or the whole row if it
                // fits; the line is repainted before drawRGB since the stretch may not reach 240.
                if (wrapLen + xD > 240)
                  fracD = ((drawW = 240 - xD) << 16) / wrapLen;
                else
                {
                  drawW = wrapLen;
                  fracD = 65536;
                }
                int spanPx2 = Math.abs(drawW);
                int[] line2;
                if ((line2 = scaleLine(self.wrapStrip, 0, fracD, spanPx2)) != null)
                  for (int dy3 = 0; dy3 < 1; dy3++)
                  {
                    gfx.drawLine(0, y + dy3, 240, y + dy3);
                    gfx.drawRGB(line2, 0, stripWidth, xD, y, stripWidth, 1, true);
                  }
              }
            }
            xRight += dRight;
            xLeft += dLeft;
            xMid += dMid;
          }
          gfx.setClip(0, 0, 240, 320);
        }
      }
      // lastRow stops a pair from being filled twice when row is stepped back up to test the next
      // item.
      lastRow = row;

      // Row r of rowCache (r ≥ 1) is node baseSeg + r, wrapped over nodePositions.length - 1
      // nodes.
      int node = (this.baseSeg + row) % (this.track.nodePositions.length - 1);
      long nodePos = this.track.nodePositions[node];

      row--;
      if (drawIdx < 0)
        continue;
      else if (renderList.items[drawIdx] instanceof Car)
      {
        Car car;
        // The player car is never drawn between rows: drawIdx stays on it, and the final pass
        // handles it.
        if ((car = (Car) renderList.items[drawIdx]) == this.playerCar)
        {
          continue;
        }
        // After drawing, row is raised back so the same node is tested against the next nearer
        // item.
        if (this.track.isAhead(car.position2, nodePos))
        {
          car.drawFrame(g, this.cameraPos, RoadRenderer.roadOffset, this);
          drawIdx--;
          row++;
        }

        continue;
      }
      else
      {
        ShadowCaster sc = (ShadowCaster) renderList.items[drawIdx];
        if (this.track.isAhead(sc.time, nodePos))
        {
          sc.draw(g, this.cameraPos, RoadRenderer.roadOffset, null);
          drawIdx--;
          row++;
        }

        continue;
      }
    }

    // Items left are nearer than every node: objects are drawn at once, cars collected and drawn
    // afterwards far to near, the player car through drawEffects.
    int carCount = 0;
    for (int ci = drawIdx; ci >= 0; ci--)
    {
      if (renderList.items[ci] instanceof Car)
      {
        frontCars[carCount] = (Car) renderList.items[ci];
        carCount++;
      }
      else
      {
        ShadowCaster sc = (ShadowCaster) renderList.items[ci];
        sc.draw(g, this.cameraPos, RoadRenderer.roadOffset, null);
      }
    }
    if (carCount != 0)
      for (int ci = 0; ci < carCount; ci++)
        if (this.frontCars[ci] == playerCar)
          this.frontCars[ci].drawEffects(g, this);
        else
          this.frontCars[ci].drawFrame(g, this.cameraPos, RoadRenderer.roadOffset, this);
  }

  // Inserts the visible cars into the render list among the roadside objects
  private void sortCars(long startTime, long endTime)
  {
    if (carOrder.length == 0)
      return;
    int placed = 0;
    // renderList holds only ShadowCasters at this point since render removed the cars; cars
    // inserted at r + 1 sit above r and the downward walk never reaches them.
    for (int r = renderList.size - 1; r >= 0; r--)
    {
      if (placed >= carOrder.length)
        return;
      ShadowCaster sc = (ShadowCaster) renderList.items[r];
      Car car = carList[carOrder[placed]];
      long pos = car.position2;
      // A car the camera is ahead of ends the merge, leaving it and every later car in carOrder
      // unlisted.
      if (track.isAhead(startTime, pos))
        return;
      if (track.isAhead(endTime, pos))
      {
        // The car goes just after the first object, from the far end, that it is ahead of;
        // placed++ with r++ tests the same object against the next car.
        if (track.isAhead(pos, sc.time))
        {
          if (car.attachments != null)
          {
            for (int j = 0; j < car.attachments.length; j++)
              car.attachments[j].update(car.attachState, car.position2);
          }
          if (r + 1 >= renderList.size)
            renderList.add(car);
          else
            renderList.insert(r + 1, car);
          placed++;
          r++;
        }
      }
      else
      {
        // A car beyond the view end is skipped without being listed.
        placed++;
        r++;
      }
    }
    // Unplaced cars are nearer than all listed objects; each goes to index 0, so the nearest ends
    // up first.
    for (; placed < carOrder.length; placed++)
    {
      Car car = carList[carOrder[placed]];
      long pos = car.position2;
      if (track.isAhead(startTime, pos))
        return;
      if (car.attachments != null)
      {
        for (int j = 0; j < car.attachments.length; j++)
          car.attachments[j].update(car.attachState, car.position2);
      }
      renderList.insert(0, car);
    }
  }

  /**
   * Normalizes a track position into [0, totalLength) for inputs above -totalLength.
   */
  private long wrap(long t)
  {
    return (t + track.totalLength) % track.totalLength;
  }

  /**
   * Frees the scene, resets static and flash state and destroys every car; carList must have been
   * set by enter.
   */
  public final void destroy()
  {
    this.groundStrips = null;
    segmentTable = null;
    System.out.println("clean  Res!!!");
    RoadRenderer.sprites = new Model[255];
    ImageData.clearCache();
    Model.clearCache();
    renderList = new ObjectList();
    drawList = new ObjectList();
    skyImages = null;
    skyVariant = 0;
    clearSky = true;
    flashOn = false;
    blinkTimer = 0;
    blinkThresholds = new int[]
    { 100, 105, 110 };
    blinkIndex = 0;

    pool = new ShadowCaster[128];
    for (int i = 0; i < RoadRenderer.sprites.length; i++)
      RoadRenderer.sprites[i] = null;
    for (int i = 0; i < carList.length; i++)
      carList[i].destroy();

    System.gc();
  }

  /**
   * Object-to-world matrix: the transpose of render's rotation with pos as translation, placing a
   * model at pos facing dir.
   */
  public static void setTransform(Matrix3D m, FixedVector dir, FixedVec3 pos)
  {
    m.m00 = dir.fixedY;
    m.m01 = 0L;
    m.m02 = dir.fixedX;
    m.m03 = pos.x;
    m.m10 = 0L;
    m.m11 = 1048576L;
    m.m12 = 0L;
    m.m13 = pos.y;
    m.m20 = -dir.fixedX;
    m.m21 = 0L;
    m.m22 = dir.fixedY;
    m.m23 = pos.z;
  }

  private Car[] carList;
  private Car[] frontCars;
  public static int curSegment;
  private static int[][] segmentTable = { new int[0] };
  private int[][] segRows;

  /**
   * Depth-ordered draw list: index 0 nearest the camera, last item farthest; holds ShadowCasters,
   * plus cars from sortCars until the next render.
   */
  private static ObjectList renderList;

  private static Random rng = new Random();
  private boolean firstRow;
  private static FixedVector viewDirection = new FixedVector();
  private static FixedVec3 viewPoint = new FixedVec3();

  private int colorIndex;
  private int lastRow;
  public static int scaleFactor = 1;
  private static ShadowCaster[] pool = new ShadowCaster[128];
  private static int poolIndex;

  private static FixedVec3 tmpVec = new FixedVec3();

  private int baseSeg;
  private int targetSeg;
  private FixedVec3 spanVec;
  private Image[][] groundStrips;
  private int[] wrapStrip;

  /**
   * Projects the camera's own track point, each node between its cell and the cell at endTime, and
   * the end point, so rowCount is the node count plus 2.
   */
  private void updateSegments(long halfWidth, long startTime, long endTime)
  {
    this.rowCount = 0;
    int trackSize = this.track.nodePositions.length;
    this.baseSeg = startCell;
    this.targetSeg = this.track.segmentAt(endTime, this.baseSeg);
    int start = this.baseSeg;
    int end = this.targetSeg;

    this.spanVec.copyFrom(this.track.pointAt(startTime, start));
    fillSegment(this.spanVec, this.rowCache[this.rowCount++], halfWidth);

    // Node count wrapped over nodePositions.length - 1 cells. Example: 101 positions, start 98,
    // end 2 give (2 - 98 + 100) % 100 = 4, projecting nodes 99, 0, 1, 2.
    int count = (end - start + (trackSize - 1)) % (trackSize - 1);
    for (int s = 0; s < count; s++)
    {
      int seg = (start + 1 + s) % (trackSize - 1);
      this.spanVec.copyFrom(this.track.nodePoint(seg));
      fillSegment(this.spanVec, this.rowCache[this.rowCount++], halfWidth);
    }

    this.spanVec.copyFrom(this.track.pointAt(endTime, end));
    fillSegment(this.spanVec, this.rowCache[this.rowCount], halfWidth);
    this.rowCount++;
  }

  /**
   * x and the scale are pre-shifted by 10 so their product stays in range; divided by the 20-bit
   * depth it gives pixels from the 120 center, negative camera-space x landing right of it.
   */
  public static int projectX(FixedVec3 vec)
  {
    return (int) (120L + ((-vec.x >> 10) * (projScaleX >> 10)) / vec.z);
  }

  /**
   * Same scaling around 160 + cameraOffset; points above the camera (positive y) get a smaller
   * screen y.
   */
  public static int projectY(FixedVec3 vec)
  {
    return (int) (160L + cameraOffset + ((-vec.y >> 10) * (projScaleY >> 10)) / vec.z);
  }

}
