import java.util.Random;

/**
 * Integer helpers for the actors. Angles are degrees, 0 pointing south (down the screen) and
 * growing counter-clockwise: 90 east, 180 north, 270 west, the same order as directions 0-7.
 */
public final class MathUtil {

  private static final Random random = new Random();

  /** A number from 0 to n - 1; 0 when n is not positive. */
  public static int random(int n) {
    if (n <= 0) {
      return 0;
    }
    // >>> 1 clears the sign bit so the remainder is never negative: n 6 gives 0 to 5.
    return (random.nextInt() >>> 1) % n;
  }

  /** True with a probability of chance out of total. */
  public static boolean chance(int chance, int total) {
    // chance 1 of 4 is true a quarter of the time.
    return random(total) < chance;
  }

  public static int sqrt(int n) {
    return (int)Math.sqrt(n);
  }

  /** The x part of a step of distance along angle. */
  public static int offsetX(int distance, int angle) {
    // Adding 0.5 before floor rounds to nearest: distance 4 at 45 degrees gives floor(2.83 + 0.5)
    // = 3.
    return (int)Math.floor(distance * Math.sin(Math.toRadians(angle)) + 0.5);
  }

  /** The y part of a step of distance along angle; y grows down the screen. */
  public static int offsetY(int distance, int angle) {
    return (int)Math.floor(distance * Math.cos(Math.toRadians(angle)) + 0.5);
  }

  /** True when (x, y) lies inside the rectangle from (x1, y1) to (x2, y2). */
  public static boolean contains(int x, int y, int x1, int y1, int x2, int y2) {
    return x >= x1 && x <= x2 && y >= y1 && y <= y2;
  }

  /** True when two rectangles {x1, y1, x2, y2} overlap. */
  public static boolean intersects(short[] a, short[] b) {
    // Edges are included, so rectangles that only touch overlap.
    return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
  }

  /**
   * True when (px, py) lies within range of (cx, cy) and within half of spread degrees either
   * side of angle; a spread of 360 or more is a full circle.
   */
  public static boolean inArea(int angle, int cx, int cy, int spread, int range, int px, int py) {
    int dx = px - cx;
    int dy = py - cy;
    // dx * dx overflows int beyond about 46340 pixels.
    int distance = sqrt(dx * dx + dy * dy);

    if (distance > range) {
      return false;
    }
    // A zero distance would divide by zero below, and the centre counts as inside anyway.
    if (spread >= 360 || distance == 0) {
      return true;
    }
    // along is the cosine of the angle between the aim and the point, so spread 90 admits 45
    // degrees either side.
    double along = (dx * Math.sin(Math.toRadians(angle)) + dy * Math.cos(Math.toRadians(angle))) / distance;
    // spread / 2 is integer division, so an odd spread loses half a degree.
    return along >= Math.cos(Math.toRadians(spread / 2));
  }

  /** CombatUnit's name for inArea. */
  public static boolean inRange(int angle, int cx, int cy, int spread, int range, int px, int py) {
    return inArea(angle, cx, cy, spread, range, px, py);
  }
}
