/**
 * The map of the mission: a grid of tiles, 0 free and anything else blocked. Sizes are in
 * pixels except cols.
 */
public final class Level {

  public static int tileSize = 16;

  public static int cols = 0;

  public static int width = 0;

  public static int height = 0;

  public static byte[] tiles = new byte[0];

  public static void setMap(int columns, int rowCount, int size, byte[] map) {
    cols = columns;
    tileSize = size;
    width = columns * size;
    height = rowCount * size;
    tiles = map;
  }

  /** Points outside the map count as blocked. */
  public static boolean isBlocked(int x, int y) {
    // Checked first so the index stays inside the map; integer division would otherwise put -1
    // into tile 0.
    if (x < 0 || y < 0 || x >= width || y >= height) {
      return true;
    }
    // With tileSize 16 and cols 10, (35, 20) is row 1, column 2, index 12.
    return tiles[(y / tileSize) * cols + x / tileSize] != 0;
  }

  /** The indices in Game.actors of the actors in play on the tile of (x, y), or null. */
  public static short[] actorsAt(int x, int y) {
    // Sized for every actor, then trimmed to the count.
    short[] found = new short[Game.actors.length];
    int count = 0;

    for (int i = 0; i < Game.actors.length; i++) {
      Actor actor = Game.actors[i];

      if (actor != null && actor.hasFlag(8) && actor.props[8] / tileSize == x / tileSize && actor.props[9] / tileSize == y / tileSize) {
        found[count++] = (short)i;
      }
    }
    if (count == 0) {
      return null;
    }
    short[] ids = new short[count];
    System.arraycopy(found, 0, ids, 0, count);
    return ids;
  }
}
