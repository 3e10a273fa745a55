/**
 * The course that RoadRacer drives on: its bends and slopes, one of each per
 * piece of 256 along the road, and the pseudo-3D view of it from a camera
 * behind the skater. Angles are in 256ths of a turn, sines in 256ths.
 */
public final class Track {
  /**
   * A quarter wave from 0 to a quarter turn inclusive, each entry truncated toward zero; SINES[64]
   * is exactly 256.
   */
  private static final int[] SINES = new int[65];
  static {
    for (int i = 0; i <= 64; i++) {
      SINES[i] = (int) (Math.sin(i * Math.PI / 128) * 256);
    }
  }
  /** Nearest distance in front of the camera that is drawn. */
  private static final int NEAR = 32;
  /** Nine bands of 64 from the near edge to the far one. */
  private static final int VIEW = 9 * 64;
  /** Eight size steps: at the skater's depth in the view, the nearest. */
  private static final int SIZE = 8 * 112;

  private GameScreen screen;
  private RoadRacer racer;
  /**
   * The index of the last piece; every per-piece array has last + 2 entries.
   */
  private int last;
  private int[] headings;
  private int[] slopes;
  private int[] worldX;
  private int[] worldY;
  private int[] worldZ;
  private int pointX;
  private int pointY;
  private int pointZ;
  private int cameraX;
  private int cameraY;
  private int cameraZ;
  private int yaw;
  private int pitch;
  private int focalX;
  private int focalY;
  private int centerY;
  private int depth;

  /**
   * Each public field below is written by one of seek, build, layout, sample, project or
   * isVisible, and the next such call overwrites it.
   */
  public int slope;
  public int heading;
  public int skyPan;
  public int horizon;
  public int bandLeft;
  public int bandRight;
  public int bandTop;
  public int farEdge;
  public int nearEdge;
  public int screenX;
  public int screenY;
  public int scale;

  public Track(IceAgeSkaterGame game, RoadRacer racer) {
    this.screen = game;
    this.racer = racer;
  }

  public int sin(int angle) {
    // Masking wraps any int, negative ones too, into one turn: -1 becomes 255.
    angle &= 255;
    if (angle < 64) return SINES[angle];
    if (angle < 128) return SINES[128 - angle];
    if (angle < 192) return -SINES[angle - 128];
    return -SINES[256 - angle];
  }

  public int cos(int angle) {
    return sin(angle + 64);
  }

  /** Lays the course out: the heading, the slope and the centre of the road at the start of each piece. */
  public void load(int count, int[] curves, int[] heights) {
    // The course is as long as the longer list; a bend or slope past the end of its list counts as
    // 0. curves needs at least count entries.
    last = count > heights.length ? count : heights.length;
    // The loop writes the end of piece last into index last + 1.
    headings = new int[last + 2];
    slopes = new int[last + 2];
    worldX = new int[last + 2];
    worldY = new int[last + 2];
    worldZ = new int[last + 2];
    for (int k = 0; k < heights.length; k++) {
      slopes[k] = heights[k];
    }
    for (int k = 0; k <= last; k++) {
      int bend = k < count ? curves[k] : 0;
      // Each piece runs along its middle heading and advances 256 in x and z. The height rises by
      // the mean of the slope sines at its two ends.
      int direction = headings[k] + (bend >> 1);
      headings[k + 1] = headings[k] + bend;
      worldX[k + 1] = worldX[k] + sin(direction);
      worldZ[k + 1] = worldZ[k] + cos(direction);
      worldY[k + 1] = worldY[k] + ((sin(slopes[k]) + sin(slopes[k + 1])) >> 1);
    }
  }

  private int piece(int z) {
    // Distances before the start or past the last piece clamp to piece 0 or last, and within
    // clamps the fraction to 0..255, so seek holds the end values.
    int k = z >> 8;
    return k < 0 ? 0 : k > last ? last : k;
  }

  private int within(int z, int k) {
    int f = z - (k << 8);
    return f < 0 ? 0 : f > 255 ? 255 : f;
  }

  /** Sets slope and heading at distance z. */
  public void seek(int z) {
    int k = piece(z);
    int f = within(z, k);
    // Slopes 0, -20, 0 and z 384 give piece 1, fraction 128 and slope -20 + (20 * 128 >> 8) = -10.
    slope = slopes[k] + ((slopes[k + 1] - slopes[k]) * f >> 8);
    heading = headings[k] + ((headings[k + 1] - headings[k]) * f >> 8);
  }

  /** The world position of the point x to the side of the road's centre and y above it at distance z. */
  private void locate(int z, int x, int y) {
    int k = piece(z);
    // This fraction is not clamped, so positions before the start or past the end run on straight
    // along the end piece while the heading is held.
    int f = z - (k << 8);
    int angle = headings[k] + ((headings[k + 1] - headings[k]) * within(z, k) >> 8);
    // The side offset runs along (cos, -sin), square to the heading (sin, cos).
    pointX = worldX[k] + ((worldX[k + 1] - worldX[k]) * f >> 8) + (x * cos(angle) >> 8);
    pointZ = worldZ[k] + ((worldZ[k + 1] - worldZ[k]) * f >> 8) - (x * sin(angle) >> 8);
    pointY = worldY[k] + ((worldY[k + 1] - worldY[k]) * f >> 8) + y;
  }

  /**
   * Sets the camera for a frame: the focal lengths across and down, the screen y of the
   * view's centre, the side offset and the height (negative above the road), the heading
   * and the pitch, the distance behind the skater (negative) and the skater's distance.
   */
  public void build(int focalX, int focalY, int centerY, int side, int height, int yaw, int pitch, int behind, int z) {
    this.focalX = focalX;
    this.focalY = focalY;
    this.centerY = centerY;
    this.yaw = yaw;
    this.pitch = pitch;
    locate(z + behind, side, -height);
    cameraX = pointX;
    cameraY = pointY;
    cameraZ = pointZ;
    nearEdge = z + behind + NEAR;
    farEdge = nearEdge + VIEW;
  }

  /** Sets the sky's sideways scroll and the y of the top of the sky strip, which stands on the horizon. */
  public void layout() {
    // 201 / 8192 is close to 2π / 256, which turns yaw into radians: yaw 4 and focalX 144 give 4 *
    // 144 * 201 >> 13 = 14, so skyPan is -14.
    skyPan = -(yaw * focalX * 201 >> 13);
    // This is the tangent of the pitch. A pitch of a quarter turn makes cos 0, and then the
    // division throws.
    horizon = centerY + focalY * sin(pitch) / cos(pitch)
        - screen.getSprite(racer.skySpriteIds[racer.levelIndex / 2]).frameHeight;
  }

  /** Sets the road's left x, right x and screen y at band i, the bands step apart from the near edge. */
  public void sample(int i, int step) {
    int z = nearEdge + i * step;
    project(z, -racer.laneHalfWidth, 0);
    bandLeft = screenX;
    bandTop = screenY;
    project(z, racer.laneHalfWidth, 0);
    bandRight = screenX;
  }

  /** Sets screenX and screenY for the point x to the side and y above the road at distance z. */
  public void project(int z, int x, int y) {
    locate(z, x, y);
    int dx = pointX - cameraX;
    int dy = pointY - cameraY;
    int dz = pointZ - cameraZ;
    int across = (dx * cos(yaw) - dz * sin(yaw)) >> 8;
    int ahead = (dx * sin(yaw) + dz * cos(yaw)) >> 8;
    int up = (dy * cos(pitch) - ahead * sin(pitch)) >> 8;
    depth = (dy * sin(pitch) + ahead * cos(pitch)) >> 8;
    // The clamp applies only to the division. depth stays unclamped, so isVisible can reject
    // points behind the camera.
    int d = depth < NEAR ? NEAR : depth;
    screenX = (screen.screenWidth >> 1) + across * focalX / d;
    screenY = centerY - up * focalY / d;
  }

  /** Projects the point as project does, sets scale, its size step, and says whether it is in view. */
  public boolean isVisible(int z, int x, int y) {
    project(z, x, y);
    // At depth 112 this gives 896 / 112 - 1 = 7, at 224 it gives 3, and past 448 it gives 0.
    scale = depth < NEAR ? 0 : SIZE / depth - 1;
    if (scale < 0) scale = 0;
    if (scale > 7) scale = 7;
    return depth >= NEAR;
  }
}
