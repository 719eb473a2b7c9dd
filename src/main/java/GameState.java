/**
 * The specials left in the mission; Game sets the count from the level file.
 */
public final class GameState {

  public static int specials = 0;

  public static int remaining() {
    return specials;
  }

  public static void use() {
    // At zero nothing happens, so the count never goes negative.
    if (specials > 0) {
      specials--;
    }
  }
}
