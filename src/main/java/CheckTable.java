/**
 * The table that XConnection compares its codes with. Nothing in the program fills it.
 */
public final class CheckTable {

  /**
   * Fourteen entries, all starting at 0.
   */
  public static int[] values = new int[14];
}
