import org.microemu.app.Headless;

/** Runs CMIDlet in MicroEmulator's headless host, and gives tests a Game whose frames they step. */
final class Host {

  /** Starts the MIDlet in the host as a user's start does, and waits until its canvas is shown. */
  static Game start() throws Exception {
    Headless.main(new String[] {"--usesystemclassloader", "CMIDlet"});
    for (int i = 0; i < 100 && (CMIDlet.canvas == null || !CMIDlet.canvas.isShown()); i++) {
      Thread.sleep(50);
    }
    return CMIDlet.canvas;
  }

  /** A fresh mission with the host's frame loop stopped; the test steps it with frames(). */
  static Game game() throws Exception {
    if (CMIDlet.instance == null) {
      start();
    }
    CMIDlet.instance.destroyApp(true);
    Thread.sleep(3 * Game.frameMillis);
    return new Game();
  }

  static void frames(int count) {
    for (int i = 0; i < count; i++) {
      Game.tick();
    }
  }
}
