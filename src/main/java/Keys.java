/**
 * The keys held down, one bit each: 1 UP, 2 DOWN, 4 LEFT, 8 RIGHT, 16 to 8192 the keys 0 to 9,
 * 16384 '*', 32768 '#', 262144 FIRE. Game sets and clears them from the phone's key events.
 */
public final class Keys {

  /**
   * Above '#' (32768), so it shares no bit with any other key.
   */
  public static final int FIRE = 262144;

  public static int held = 0;

  /** True when any bit of mask is held. */
  public static boolean isDown(int mask) {
    return (held & mask) != 0;
  }

  public static void reset() {
    held = 0;
  }
}
