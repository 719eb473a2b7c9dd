import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Runs CMIDlet in MicroEmulator's headless host, and gives tests a Game whose frames they step. */
final class Host {

  /** Starts the MIDlet in the host as a user's start does, and waits until its canvas is shown. */
  static Game start() throws Exception {
    // This option runs the MIDlet on the test's own classes, so tests share its static fields.
    Headless.main(new String[] {"--usesystemclassloader", "CMIDlet"});
    // Gives up after 100 waits of 50 ms, about 5 s, and may then return a null or hidden canvas.
    for (int i = 0; i < 100 && (CMIDlet.canvas == null || !CMIDlet.canvas.isShown()); i++) {
      Thread.sleep(50);
    }
    return CMIDlet.canvas;
  }

  /**
   * A fresh mission of the running MIDlet, whose frame loop is stopped: the loop runs only while
   * its Game is CMIDlet's canvas, and the test steps the new one with frames().
   */
  static Game game() throws Exception {
    if (CMIDlet.instance == null) {
      start();
    }
    // Clearing the canvas stops the running loop; three frame periods let its last frame finish
    // before the new Game exists.
    CMIDlet.canvas = null;
    Thread.sleep(3 * Game.frameMillis);
    CMIDlet.canvas = new Game();
    return CMIDlet.canvas;
  }

  static void frames(int count) {
    for (int i = 0; i < count; i++) {
      Game.tick();
    }
  }

  /** Steps frames until done holds, at most most frames. */
  static void framesUntil(int most, BooleanSupplier done) {
    for (int i = 0; i < most && !done.getAsBoolean(); i++) {
      Game.tick();
    }
  }

  /** True once the player has lost hit points within at most the given frames. */
  static boolean playerHurtWithin(int most) {
    int hitPoints = Game.player.stats[0];
    framesUntil(most, () -> Game.player.stats[0] < hitPoints);
    return Game.player.stats[0] < hitPoints;
  }

  /** Leaves only the actors of these ids in the mission. */
  static void only(int... ids) {
    // Slots not listed end up null; each id must be below the actors' length.
    Actor[] kept = new Actor[Game.actors.length];
    for (int id : ids) {
      kept[id] = Game.actors[id];
    }
    Game.actors = kept;
    Game.listActors();
  }
}
