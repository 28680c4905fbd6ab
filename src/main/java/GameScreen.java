/*
 * Maps court positions (x, y, z values combined through MathUtil) to pixels and draws the court
 * with its props, markings and animated people. The constructor loads every layer and sprite, then
 * snaps the camera onto focusPos. moveTo or placeAt sets a target, and each step call moves
 * focusPos toward it through moveBy; moveBy lets the camera follow only while the world still
 * covers the screen. render translates by the camera, and paintWorld then draws in world pixels,
 * while update advances the animations once per frame. overlaps, hitsBackboard, isInZone and
 * isOutside test the positions they are given against fixed court constants.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Court scene: maps world positions to screen pixels, keeps the camera on its focus and draws the
 * court, its decorations and markers in a fixed back-to-front order.
 */
public final class GameScreen implements Entity {

    /**
     * Its x and z are the far bounds for isOutside, and its x is the plane tested by
     * hitsBackboard, isInZone and paintBall. It is one shared static object, so changing its
     * fields affects every GameScreen.
     */
    public static final Point3 courtSize = new Point3(240249733L, 51170508L, 255684772L);
    /**
     * The point the camera centers on; step moves it toward targetPos, and placeAt replaces it.
     */
    private Point3 focusPos = new Point3(89254789L, 0, 71135396L);
    /**
     * Destination for step, set by moveTo and placeAt. It starts equal to focusPos, so the first
     * step reports arrival.
     */
    private Point3 targetPos = new Point3(89254789L, 0, 71135396L);
    /**
     * Recomputed on every step call from the remaining distance; this initial value holds only
     * until then.
     */
    public long speed;
  /**
   * Lower bound for speed, so the final approach never takes steps smaller than this.
   */
  public long minSpeed;

  /**
   * Each layer is placed at its offset in world pixels during loadLevel, and render adds the
   * camera at draw time.
   */
  public TiledLayer courtLayer;
    public int courtOffsetX = 0;
    public int courtOffsetY = 48;
    public TiledLayer wallLayer;
    public int wallOffsetX = -30;
    public int wallOffsetY = 0;
    public TiledLayer surroundLayer;
    public int surroundOffsetX = 25;
    public int surroundOffsetY = 90 - 25;
  public Sprite tableSprite;
  public int tableOffsetY = 58;
  /**
   * Field rectangle in world pixels: its outline is drawn around it, and toScreen and updateCamera
   * count screen y up from its bottom edge.
   */
  public int fieldLeft = 17;
   public int fieldTop = 139;
   public int fieldWidth = 350;
   public int fieldHeight = 201;
    /**
     * Translation added by render and paintSpectators. moveBy stores it only inside its bounds,
     * but updateCamera(true) sets it without that check.
     */
    public int cameraX;
    public int cameraY;
    /**
     * World size in pixels; moveBy compares the camera plus these sizes with the screen size.
     */
    public int worldWidth = 384;
    public int worldHeight = 368;
  public Point arc = new Point(129, 5 + 70 + 8);
  public Point centerCircle = new Point(55, 25);
  public int freeThrowY = 58;
  public int freeThrowWidth = 86;
  /**
   * Length of the table pole and the y offset of the red marker at its foot.
   */
  public int markerY = 74;
  /**
   * scaleX turns z into screen x and scaleY turns x into screen y; toCell reuses scaleY.
   */
  public long scaleX;
  public long scaleY;
  public long heightScale;
  /**
   * Not assigned in this class, yet paintBall reads it, so it has to be set before the first
   * render.
   */
  public Ball ball;
  /**
   * Together with courtSize.x this is the center used by overlaps and distanceBetween.
   */
  public long basketZ = MathUtil.div(courtSize.z, 512L << 16);
  /**
   * How far spawnPos sits short of courtSize.x.
   */
  private long baseY = 26675773L;
  private long hoopHeight;
  public Point3 spawnPos;
  public Sprite boomboxSprite;
  /**
   * Cycles 0, 1, 2 in update and shifts the boombox arcs left by that many pixels.
   */
  public int bobFrame;
  public Sprite niuniaSprite;
  public Sprite dwieNiunieSprite;
  public Sprite brat1Sprite;
  public Sprite brat2Sprite;
  public Sprite brat3Sprite;
  public Sprite brat4Sprite;
  public Sprite plonacySprite;
  /**
   * Six world-pixel positions where plonacySprite is painted in turn, so one animated sprite shows
   * as six copies. After each paint the sprite is left at the last spot, (260, 80).
   */
  private int[][] obstacleSpots = {{50, 84}, {70, 86}, {60, 90}, {200, 70}, {230, 70}, {260, 80}};
  public Sprite lowriderSprite;
  /**
   * The lowrider moves while its x is at most 60, so starting from an even x it halts at 62.
   */
  public int stopX = 0 + 60;
  public Sprite kololoSprite;
  /**
   * Inclusive z and y range of the backboard face at x = courtSize.x, used by hitsBackboard.
   */
  public long backboardMinZ;
  public long backboardMaxZ;
  public long backboardMaxY;
  public long backboardMinY;
  /**
   * Depth of the band just below courtSize.x that isInZone accepts.
   */
  public long tolerance;
  /**
   * Inclusive z and y range for isInZone, lying inside the backboard range on both axes.
   */
  public long zoneMinZ;
  public long zoneMaxZ;
  public long zoneMaxY;
  public long zoneMinY;
  public long boundMaxX;
  public long boundMinZ;
  public long boundMaxZ;
  public long boundMinX;
  /**
   * Sizes passed to drawEllipse for the two filled markers shown while stateCode is 12 to 14.
   */
  public Point targetMarker;
  public Point smallMarker;
  /**
   * When non-null, paintWorld draws a marker there: green if GameState.pickupAllowed is set, red
   * otherwise.
   */
  public Point pickupPoint;
  public ParticleSystem particles;

    public GameScreen() {
        hoopHeight = 51170508L;
        spawnPos = new Point3(courtSize.x - baseY, hoopHeight, basketZ);
        bobFrame = 0;
        tolerance = 3355443L;
        scaleX = 385303516L;
        scaleY = 235490252L;
        heightScale = 341045051L;
        particles = new ParticleSystem();
        targetMarker = new Point(45, 28);
        smallMarker = new Point(22, 14);
        backboardMinZ = 114692883L;
        backboardMaxZ = 142452944L;
        backboardMaxY = 66270003L;
        backboardMinY = 46137344L;
        zoneMinZ = 125650802L;
        zoneMaxZ = 131495025L;
        zoneMaxY = 54525951L;
        zoneMinY = 47815065L;
        boundMaxX = 257026949L;
        boundMinZ = -12418974L;
        boundMaxZ = 268103747L;
        boundMinX = -33467624L;
        speed = 3523215L;
        minSpeed = 3523215L;
        // loadLevel runs while cameraX and cameraY are still zero, so the layers it positions get
        // plain world coordinates that render later offsets.
        loadLevel();
        // Snaps the camera onto focusPos without the bound checks in moveBy.
        updateCamera(true);
    }

    public final void checkCollision() {
    }

    public final int toCell(long value) {
        // Scales an x-axis length with scaleY, the same factor toScreen uses for screen y.
        return MathUtil.toInt(MathUtil.mul(value, scaleY));
    }

    /**
     * Only x and z count; y is ignored.
     */
    public static final long distance(Point3 from, Point3 to) {
        // Euclidean distance in the x/z plane: each squared difference goes through MathUtil.mul,
        // and MathUtil.sqrt is applied to their sum.
        return MathUtil.sqrt(MathUtil.mul(from.z - to.z, from.z - to.z) + MathUtil.mul(from.x - to.x, from.x - to.x));
    }

    /**
     * Ellipse test around (basketZ, courtSize.x) in z/x. The radius is in screen pixels and is
     * divided by the axis scales; getX pairs with z because toScreen maps z to screen x.
     */
    public final boolean overlaps(Point radius, Point3 position) {
        long radiusZ = MathUtil.div(MathUtil.toFixed(radius.getX()), scaleX);
        long radiusX = MathUtil.div(MathUtil.toFixed(radius.getY()), scaleY);
        long dz2 = MathUtil.mul(position.z - basketZ, position.z - basketZ);
        long dx2 = MathUtil.mul(position.x - courtSize.x, position.x - courtSize.x);
        long rz2 = MathUtil.mul(radiusZ, radiusZ);
        long rx2 = MathUtil.mul(radiusX, radiusX);
        // Each squared offset is divided by its squared radius, so a point exactly one radius out
        // along one axis and centered on the other gives exactly the limit.
        long sum = MathUtil.div(dz2, rz2) + MathUtil.div(dx2, rx2);
        // Same value headingTo uses as unit length, so a sum of at most one means inside or on the
        // ellipse.
        return sum <= 16777216L;
    }

    /**
     * z maps to screen x and x to screen y, counted up from the field bottom so a larger x sits
     * higher. The camera is included; offsetY 0 lands on fieldTop + fieldHeight = 340 plus cameraY.
     */
    public final Point toScreen(Point3 position) {
        int offsetX = MathUtil.toInt(MathUtil.mul(position.z, scaleX));
        int offsetY = MathUtil.toInt(MathUtil.mul(position.x, scaleY));
        int screenX = cameraX + fieldLeft + offsetX;
        // Subtracting offsetY from fieldHeight flips the axis: offsetY 50 gives screenY = cameraY
        // + 139 + 151 = cameraY + 290.
        int screenY = cameraY + fieldTop + (fieldHeight - offsetY);
        return new Point(screenX, screenY);
    }

    public final long distanceBetween(long x, long z) {
        // Distance in x/z from the point (courtSize.x, basketZ) to (x, z).
        return distance(new Point3(courtSize.x, 0, basketZ), new Point3(x, 0, z));
    }

    // Angle in degrees of the direction from 'from' to 'to', measured from the z axis
    public final long headingTo(Point3 from, Point3 to) {
        // Equal points return 0 at once; otherwise delta would have zero length and the cosine
        // would divide by it.
        if (from.sameAs(to)) {
            return 0;
        }
        // The reference vector has only an x component, the first constructor argument, so cos
        // comes from delta.x over the length of delta.
        Point3 unit = new Point3(16777216L, 0, 0);
        Point3 delta = new Point3(to.x - from.x, 0, to.z - from.z);
        long cos;
        // acos yields 0 to PI. Multiplying by the constant and dividing by MathUtil.PI rescales
        // that range so that an acos of PI maps to the constant itself.
        long angle = MathUtil.div(MathUtil.mul(3019898880L,
                MathUtil.acos(cos = MathUtil.div(MathUtil.mul(unit.z, delta.z) + MathUtil.mul(unit.x, delta.x),
                        MathUtil.sqrt(MathUtil.mul(delta.z, delta.z) + MathUtil.mul(delta.x, delta.x))))), MathUtil.PI);
        if (from.z > to.z) {
            // acos gives the same value on both sides of the x axis, so for targets at lower z the
            // angle becomes 6039797760 (twice that constant) minus the angle. Headings then span 0
            // up to 6039797760.
            angle = MathUtil.abs(angle - 6039797760L);
        }
        return angle;
    }

    /**
     * True only when the move crosses x = courtSize.x from below and the end point lies on the
     * backboard. All bounds are inclusive.
     */
    public final boolean hitsBackboard(Point3 from, Point3 to) {
        // Both ends below the plane means no crossing. When from.x is below and to.x is at or past
        // courtSize.x, the range checks decide; when from.x is already at or past the plane, the
        // result is false even if to lies on the board.
        if (to.x < courtSize.x && from.x < courtSize.x) {
            return false;
        }
        if (to.x >= courtSize.x && from.x < courtSize.x && to.z >= backboardMinZ && to.z <= backboardMaxZ && to.y >= backboardMinY && to.y <= backboardMaxY) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isInZone(Point3 position) {
        // x must lie in a band of width tolerance at or just below courtSize.x; all bounds are
        // inclusive.
        if (position.x >= courtSize.x - tolerance && position.x <= courtSize.x && position.y >= zoneMinY && position.y <= zoneMaxY && position.z >= zoneMinZ && position.z <= zoneMaxZ) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isOutside(Point3 position) {
        // Inside means 0 <= x <= courtSize.x and 0 <= z <= courtSize.z, bounds inclusive. y is not
        // checked, so a point high above the court still counts as inside.
        if (position.x <= courtSize.x && position.x >= 0 && position.z <= courtSize.z && position.z >= 0) {
            return false;
        } else {
            return true;
        }
    }

    private void loadLevel() {
        Log.print("ladowanie gry");
        // 9 by 8 cells of 48 pixels, 432 by 384 in total. TiledLayer treats cell value 0 as empty,
        // so every value here picks a tile from the image.
        courtLayer = new TiledLayer(9, 8, ImageCache.loadImage("court"), 48, 48);
        byte[][] tiles = {{2, 2, 2, 2, 2, 2, 2, 2, 2},
                {1, 1, 1, 1, 1, 1, 1, 1, 1}, {2, 3, 3, 2, 2, 2, 3, 2, 2},
                {3, 3, 2, 2, 2, 3, 2, 3, 3}, {2, 3, 2, 3, 2, 2, 3, 2, 2},
                {4, 4, 4, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4, 4, 4, 4},
                {4, 4, 4, 4, 4, 4, 4, 4, 4}};
        Log.print("ladowanie asfaltu");
        // Array rows become layer rows; fillLayer swaps the indices because setCell takes the
        // column first.
        fillLayer(courtLayer, tiles, cameraX + courtOffsetX, cameraY + courtOffsetY);
        Log.print("asfalt zaladowany");
        // 14 by 3 cells of 36 by 30 pixels, 504 by 90 in total.
        wallLayer = new TiledLayer(14, 3, ImageCache.loadImage("36x30_wall"), 36, 30);
        tiles = new byte[][]{{1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2},
                {2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1},
                {1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2}};
        fillLayer(wallLayer, tiles, cameraX + wallOffsetX, cameraY + wallOffsetY);
        // 10 by 2 cells of 36 by 30 pixels, 360 by 60; paintWorld draws seams on it every two
        // cells.
        surroundLayer = new TiledLayer(10, 2, ImageCache.loadImage("36x30_surround"), 36, 30);
        tiles = new byte[][]{{1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};
        fillLayer(surroundLayer, tiles, cameraX + surroundOffsetX, cameraY + surroundOffsetY);
    tableSprite = new Sprite(ImageCache.loadImage("table"));
    // Centered horizontally in the world. Its y adds cameraX, which is still zero here, so the
    // table lands at y 58.
    tableSprite.setPosition(worldWidth / 2 - tableSprite.getWidth() / 2, cameraX + tableOffsetY);
    plonacySprite = new Sprite(ImageCache.loadImage("19x32_plonacykosz_s60"), 19, 32);
    // paintSpots overwrites this position every frame.
    plonacySprite.setPosition(14, worldHeight - 35);
    setupAnimation(plonacySprite);
    boomboxSprite = new Sprite(ImageCache.loadImage("20x14_boombox_s60"));
    boomboxSprite.setPosition(250, 122);
    niuniaSprite = new Sprite(ImageCache.loadImage("34x16_niunia1_s60"), 16, 34);
    niuniaSprite.setPosition(220, 101);
    setupAnimation(niuniaSprite);
    dwieNiunieSprite = new Sprite(ImageCache.loadImage("60x26_dwieniunie_s60"), 30, 26);
    dwieNiunieSprite.setPosition(worldWidth - 50, 85);
    brat1Sprite = new Sprite(ImageCache.loadImage("13x33_czarnybrat1_s40"), 13, 33);
    brat1Sprite.setPosition(270, worldHeight - 52);
    brat2Sprite = new Sprite(ImageCache.loadImage("13x38_czarnybrat2_s60"), 13, 38);
    brat2Sprite.setPosition(147, 98);
    // Mirrored once and given no frame sequence, so update never changes it.
    brat2Sprite.setTransform(Sprite.TRANS_MIRROR);
    brat3Sprite = new Sprite(ImageCache.loadImage("15x37_czarnybrat3_s40"), 15, 37);
    brat3Sprite.setPosition(0, 215);
    // Uses the same image as brat3Sprite, but setupAnimation lets update flip it, while
    // brat3Sprite only steps through frames.
    brat4Sprite = new Sprite(ImageCache.loadImage("15x37_czarnybrat3_s40"), 15, 37);
    brat4Sprite.setPosition(100, worldHeight - 52);
    setupAnimation(brat4Sprite);
    lowriderSprite = new Sprite(ImageCache.loadImage("114x29_lowrider_s60"), 109, 29);
    // A centered reference pixel makes the mirror transform flip the car in place.
    lowriderSprite.defineReferencePixel(lowriderSprite.getWidth() / 2, lowriderSprite.getHeight() / 2);
    lowriderSprite.setTransform(Sprite.TRANS_MIRROR);
    // Starts two widths left of the origin, x = -218 for 109-wide frames, with y = 48 - 5 + 25 =
    // 68. update moves it 2 pixels per call and stops it at 62 after 140 calls.
    lowriderSprite.setPosition(0 - lowriderSprite.getWidth() * 2, courtOffsetY - 5 + 25);
    // paintWorld paints this one sprite twice per frame, at the lowrider's two wheel positions.
    kololoSprite = new Sprite(ImageCache.loadImage("12x12_kololowrider_s60"));
    Log.print("wszystko zaladowane");
  }

  private void fillLayer(TiledLayer layer, byte[][] tiles, int x, int y) {
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length; col++) {
                layer.setCell(col, row, tiles[row][col]);
            }
        }

        // Positioned once after filling; the only later change to any layer's position is the
        // wall's shift in moveBy.
        layer.setPosition(x, y);
    }

  private void paintSpots(Graphics g, Sprite sprite, int[][] spots) {
    paintSpots(g, sprite, spots, 0, spots.length);
  }

  private void paintSpots(Graphics g, Sprite sprite, int[][] spots, int start, int count) {
    // i runs from start over spots.length entries; with start 0, as here, each spot is visited
    // once in order.
    for (int i = start; i < start + spots.length; i++) {
      sprite.setPosition(spots[i][0], spots[i][1]);
      sprite.paint(g);
    }
  }

  private void paintWorld(Graphics g) {
        // Painted back to front, so later items cover earlier ones: court and wall, markings,
        // particles, car, people and props, surround, table markers, ball, then table and
        // foreground figures.
        courtLayer.paint(g);
        wallLayer.paint(g);
        g.setColor(195, 193, 193);
        // Each rectangle is drawn again one pixel inside, which makes the lines two pixels thick.
        g.drawRect(fieldLeft, fieldTop, fieldWidth, fieldHeight);
        g.drawRect(fieldLeft + 1, fieldTop + 1, fieldWidth - 2, fieldHeight - 2);
        g.drawRect(fieldLeft, fieldTop, fieldWidth, worldHeight);
        g.drawRect(fieldLeft + 1, fieldTop + 1, fieldWidth - 2, worldHeight - 2);
        g.fillRect(fieldLeft + fieldWidth / 2 - freeThrowWidth / 2, fieldTop + freeThrowY, freeThrowWidth, 2);
        // Arc at the top center of the field, repeated with sizes one smaller to thicken it.
        GameState.drawEllipse(g, fieldLeft + fieldWidth / 2, fieldTop, arc.getX(), arc.getY(), 180, 180, false);
        GameState.drawEllipse(g, fieldLeft + fieldWidth / 2, fieldTop, arc.getX() - 1, arc.getY() - 1, 180, 180, false);
        // Extra markers appear only while GameState.stateCode is 12, 13 or 14; the gray is
        // restored afterwards for the markings that follow.
        if (GameState.stateCode >= 12 && GameState.stateCode <= 14) {
            g.setColor(0xff00ffff);
            GameState.drawEllipse(g, fieldLeft + fieldWidth / 2, fieldTop + 2, targetMarker.getX(), targetMarker.getY(), 180, 180, true);
            g.setColor(195, 193, 193);
            GameState.drawEllipse(g, fieldLeft + fieldWidth / 2, fieldTop, smallMarker.getX(), smallMarker.getY(), 180, 180, true);
        }
        GameState.drawEllipse(g, fieldLeft + fieldWidth / 2, fieldTop + fieldHeight, centerCircle.getX(), centerCircle.getY(), 0, 180, false);
        GameState.drawEllipse(g, fieldLeft + fieldWidth / 2, fieldTop + fieldHeight, centerCircle.getX() - 1, centerCircle.getY() - 1, 0, 180, false);
        // Particles advance inside their paint, so each render moves them one step.
        particles.paint(g);
        // Front wheel: on lowrider frame 0 it sits 11 pixels in from the car's right edge and 20
        // down, on other frames 12 in and 16 down. Wheels are painted before the car, so the body
        // is drawn over them.
        kololoSprite.setPosition(lowriderSprite.getFrame() == 0 ? lowriderSprite.getX() + lowriderSprite.getWidth() - 11 - kololoSprite.getWidth()
                : lowriderSprite.getX() + lowriderSprite.getWidth() - 12 - kololoSprite.getWidth(), lowriderSprite.getY() + (lowriderSprite.getFrame() == 0
                ? 20 : 16));
        kololoSprite.paint(g);
        // Rear wheel, 76 pixels in from the right edge, always 20 down.
        kololoSprite.setPosition(lowriderSprite.getX() + lowriderSprite.getWidth() - 76 - kololoSprite.getWidth(), lowriderSprite.getY() + 20);
        kololoSprite.paint(g);
        lowriderSprite.paint(g);
        // The camera translation is removed around drawObjects and restored after, so that call
        // draws in untranslated coordinates.
        if (GameState.stateCode == 0) {
            g.translate(-cameraX, -cameraY);
            GameManager.instance.drawObjects(g);
            g.translate(cameraX, cameraY);
        }
        paintSpots(g, plonacySprite, obstacleSpots);
        dwieNiunieSprite.paint(g);
        surroundLayer.paint(g);
    // A vertical seam every 72 pixels (two surround cells), from the layer's left edge to its
    // right edge inclusive. With a width of 360 this gives six seams, followed by one line along
    // the top.
    for (int i = surroundLayer.getX(); i <= surroundLayer.getX() + surroundLayer.getWidth(); i += 72) {
      drawEdge(g, i, surroundLayer.getY(), surroundLayer.getHeight(), true);
    }
    drawEdge(g, surroundLayer.getX(), surroundLayer.getY(), surroundLayer.getWidth(), false);
    int tableCenterX = tableSprite.getX() + tableSprite.getWidth() / 2;
    // Red marker at the pole's foot while the left team's selected is -1.
    if (GameManager.instance.leftTeam.selected == -1) {
      g.setColor(0xffff0000);
      GameState.drawEllipse(g, tableCenterX, tableSprite.getY() + markerY, 7, 3, 0, 360, true);
    }
    if (pickupPoint != null) {
      // Same conversion as placeAt. toScreen adds the camera, which g already carries, so it is
      // subtracted when drawing.
      Point pp = toScreen(new Point3(MathUtil.toFixed(pickupPoint.getCourtX()) >> 6, 0, MathUtil.toFixed(pickupPoint.getCourtZ()) >> 6));
      g.setColor(0xffff0000);
      if (GameState.pickupAllowed) {
        g.setColor(0xff00ff00);
      }
      GameState.drawEllipse(g, pp.getX() - cameraX, pp.getY() - cameraY, 7, 3, 0, 360, true);
    }
        g.setColor(25, 65, 78);
    // Four one-pixel columns, dark to light, form the pole; the two outer columns end one pixel
    // shorter.
    g.drawLine(tableCenterX - 2, tableSprite.getY(), tableCenterX - 2, tableSprite.getY() + markerY - 1);
        g.setColor(80, 96, 112);
    g.drawLine(tableCenterX - 1, tableSprite.getY(), tableCenterX - 1, tableSprite.getY() + markerY);
        g.setColor(112, 128, 144);
    g.drawLine(tableCenterX - 0, tableSprite.getY(), tableCenterX - 0, tableSprite.getY() + markerY);
        g.setColor(153, 170, 188);
    g.drawLine(tableCenterX + 1, tableSprite.getY(), tableCenterX + 1, tableSprite.getY() + markerY - 1);
        // As with drawObjects, the ball is drawn with the camera translation removed from g.
        g.translate(-cameraX, -cameraY);
        paintBall(g);
        g.translate(cameraX, cameraY);
        tableSprite.paint(g);
        brat2Sprite.paint(g);
        boomboxSprite.paint(g);
        // Three arcs left of the boombox, shifted further left by bobFrame, shown only while a
        // track is set and music is on.
        if (MidiPlayer.currentTrack != 0 && GameState.musicOn) {
            g.setColor(0xff000000);
            g.drawArc(boomboxSprite.getX() - 3 - bobFrame, boomboxSprite.getY() - 2, 3, 7, 90, 180);
            g.drawArc(boomboxSprite.getX() - 6 - bobFrame, boomboxSprite.getY() - 3, 4, 9, 90, 180);
            g.drawArc(boomboxSprite.getX() - 9 - bobFrame, boomboxSprite.getY() - 4, 5, 11, 90, 180);
        }
        niuniaSprite.paint(g);
    }

    private void paintBall(Graphics g) {
    // The ball is drawn only once its previous x is beyond courtSize.x.
    if (ball.prevPosition.x <= courtSize.x) {
      return;
    }
        ball.renderBall(g);
    }

  private void drawEdge(Graphics g, int x, int y, int length, boolean horizontal) {
    // With horizontal true the line runs downward for length pixels; with false it runs rightward.
    // A lighter line follows, one pixel to the right or one pixel down: x 10, y 0, length 60 and
    // true give (10,0)-(10,60), then (11,0)-(11,60).
    int x2 = horizontal ? x : x + length;
    int y2 = horizontal ? y + length : y;
    g.setColor(25, 65, 78);
    g.drawLine(x, y, x2, y2);
    x += horizontal ? 1 : 0;
    y += horizontal ? 0 : 1;
    x2 = horizontal ? x : x + length;
    y2 = horizontal ? y + length : y;
    g.setColor(153, 170, 188);
    g.drawLine(x, y, x2, y2);
  }

  /**
   * Moves the focus by a signed step on x and z (dirY is unused), then follows with the camera on
   * each axis only while the world still covers the screen: a camera above 0 or one leaving a gap
   * at the far edge is not taken.
   */
  public final void moveBy(int dirX, int dirY, int dirZ, long stepZ, long stepX) {
    long offsetX = 0;
    long offsetZ = 0;
    if (dirX != 0) {
      // A zero direction leaves that axis unmoved, whatever step size is passed.
      offsetX = dirX <= 0 ? -stepX : stepX;
    }
    if (dirZ != 0) {
      offsetZ = dirZ <= 0 ? -stepZ : stepZ;
    }

    focusPos.translate(offsetX, 0, offsetZ);

    // Candidate camera for the new focus, not stored yet. The local names shadow the fields, which
    // are reached through this.
    Point camera = updateCamera(false);
    int cameraX = camera.getX();
    int cameraY = camera.getY();
    // With a screen 240 wide, cameraX is accepted only from -144 to 0. Outside that range the old
    // camera stays while the focus still moves.
    if (cameraX > 0 || cameraX + worldWidth < GameState.screenWidth) {
    } else {
      int dx = cameraX - this.cameraX;
      this.cameraX = cameraX;
      // The wall moves back by half the camera change, so on screen it travels at half speed: a
      // change of -10 moves the wall +5, a net -5. Integer division truncates, so a change of 1
      // leaves the wall in place.
      wallLayer.move(-dx / 2, 0);
    }
    if (cameraY > 0 || cameraY + worldHeight < GameState.screenHeight) {
    } else {
      // The vertical axis has no parallax; only the camera changes.
      this.cameraY = cameraY;
    }
  }

    public final void moveTo(Point point) {
        // toFixed followed by a right shift of 6 gives the Point3 value; getPosition applies the
        // opposite shift.
        targetPos = new Point3(MathUtil.toFixed(point.getCourtX()) >> 6, 0, MathUtil.toFixed(point.getCourtZ()) >> 6);
    }

    /**
     * Puts the focus and its target on the same point, so the next step reports arrival at once,
     * and snaps the camera.
     */
    public final void placeAt(Point point) {
        focusPos = new Point3(MathUtil.toFixed(point.getCourtX()) >> 6, 0, MathUtil.toFixed(point.getCourtZ()) >> 6);
        moveTo(point);
        updateCamera(true);
    }

    public final void render(Graphics g) {
        // The world is drawn in world pixels. The camera is added before and removed after, so the
        // caller gets g back unchanged.
        g.translate(cameraX, cameraY);
        paintWorld(g);
        g.translate(-cameraX, -cameraY);
    }

    public final void paintSpectators(Graphics g) {
        // Same translation as render; these three figures are drawn only when the caller invokes
        // this method.
        g.translate(cameraX, cameraY);
        brat4Sprite.paint(g);
        brat3Sprite.paint(g);
        brat1Sprite.paint(g);
        g.translate(-cameraX, -cameraY);
    }

  private void animateFlip(Sprite sprite) {
    sprite.nextFrame();
    // getFrame is the index into the sequence {0, 1, 1, 0}. Index 2 clears the mirror and index 0
    // sets it, so the first two entries show mirrored and the last two plain.
    if (sprite.getFrame() == 2) {
      sprite.setTransform(Sprite.TRANS_NONE);
    }
    if (sprite.getFrame() == 0) {
      sprite.setTransform(Sprite.TRANS_MIRROR);
    }
  }

  private void setupAnimation(Sprite sprite) {
    int[] sequence = {0, 1, 1, 0};
    // A centered reference pixel keeps the sprite in place when animateFlip toggles the mirror.
    sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
    sprite.setFrameSequence(sequence);
    }

    public final void update() {
    // This sprite animates on every call; the others only on even frame counts, at half the rate.
    animateFlip(plonacySprite);
        if (GameState.frameCount % 2 == 0) {
            if (MidiPlayer.currentTrack != 0 && GameState.musicOn) {
          animateFlip(niuniaSprite);
            } else {
          // Without music the figure holds its first frame.
          niuniaSprite.setFrame(0);
            }
            brat3Sprite.nextFrame();
      animateFlip(brat4Sprite);
            bobFrame = bobFrame < 2 ? bobFrame + 1 : 0;
        }
        // Moves right 2 pixels per call until x passes stopX, stepping the car's frames every
        // third call and toggling the wheel rotation every call. Once stopped, the car shows frame
        // 0.
        if (lowriderSprite.getX() <= stopX) {
            lowriderSprite.move(2, 0);
            if (GameState.frameCount % 3 == 0) {
                lowriderSprite.nextFrame();
            }
            if (GameState.frameCount % 2 == 0) {
                kololoSprite.setTransform(Sprite.TRANS_ROT90);
            } else {
                kololoSprite.setTransform(Sprite.TRANS_NONE);
            }
        } else {
            lowriderSprite.setFrame(0);
        }
    }

    /**
     * Moves one step toward targetPos and returns true on arrival. speed is the larger remaining
     * distance over a fixed divisor, but never below minSpeed. Arrival is declared once both
     * remaining distances are below speed, so the focus can stop up to one step short; it is never
     * snapped onto the target.
     */
    public final boolean step() {

        // Direction signs per axis: 1 toward a larger target coordinate, -1 toward a smaller one,
        // 0 when equal.
        int dirZ = 0;
        int dirX = 0;
    long fromZ = focusPos.z;
    long fromX = focusPos.x;
    long toZ = targetPos.z;
    long toX = targetPos.x;
        if (fromZ < toZ) {
            dirZ = 1;
        } else if (fromZ > toZ) {
            dirZ = -1;
        }
        if (fromX < toX) {
            dirX = 1;
        } else if (fromX > toX) {
            dirX = -1;
        }
        long distZ = Math.abs(focusPos.z - targetPos.z);
        long distX = Math.abs(focusPos.x - targetPos.x);
        // speed grows with the larger remaining distance, so long moves take big steps that shrink
        // as the focus closes in, until minSpeed takes over.
        speed = MathUtil.div(MathUtil.max(distZ, distX), 75497472L);
        speed = MathUtil.max(minSpeed, speed);
        // Each step is capped by the distance left on its axis, so an axis closer than speed lands
        // exactly while the other keeps moving. Both axes share one speed, so the path runs
        // diagonally first and then straight.
        long stepZ = MathUtil.min(distZ, speed);
        long stepX = MathUtil.min(distX, speed);
        // Because minSpeed is positive, equal positions give steps of 0, which the second test
        // also catches.
        if (stepZ <= 0 && stepX <= 0 || stepZ < speed && stepX < speed) {
            return true;
        }
      moveBy(dirX, 0, dirZ, stepZ, stepX);
        return false;
    }

    public final Point getPosition() {
    // Reverses the shift of 6 used in moveTo; the first coordinate comes from z and the second
    // from x, the same pairing toScreen uses for screen x and y.
    return new Point(MathUtil.toInt(focusPos.z << 6), MathUtil.toInt(focusPos.x << 6));
    }

    /**
     * Camera offset that puts the focus at the screen center: the camera-free toScreen position,
     * negated and shifted by the center. With offsetX 100 and centerX 120, cx = -(17 + 100 - 120)
     * = 3. Stored only when moveCamera is true; moveBy decides from the returned value.
     */
    public final Point updateCamera(boolean moveCamera) {
        int offsetX = MathUtil.toInt(MathUtil.mul(focusPos.z, scaleX));
        int offsetY = MathUtil.toInt(MathUtil.mul(focusPos.x, scaleY));
        int cx = -(fieldLeft + offsetX - GameState.centerX);
        int cy = -(fieldTop + (fieldHeight - offsetY) - GameState.centerY);
        if (moveCamera) {
            cameraX = cx;
            cameraY = cy;
        }
        return new Point(cx, cy);
    }
}
