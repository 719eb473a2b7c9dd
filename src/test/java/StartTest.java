/*
 * Starts the MIDlet as the host does, checks that the loaded mission ticks, that pause and resume
 * keep the same canvas, and that destroyApp clears canvas and instance so a new start builds a new
 * Game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

  @Test
  public void startShowsTheLoadedMissionAndANewStartBuildsANewGame() throws Exception {
    Game game = Host.start();

    assertTrue(game.isShown());
    assertNotNull(Game.player);
    assertTrue(Game.actorCount > 10);
    int ticks = Game.ticks;
    Thread.sleep(10 * Game.frameMillis);
    assertTrue(Game.ticks > ticks);

    CMIDlet.instance.pauseApp();
    CMIDlet.instance.startApp();
    assertSame(game, CMIDlet.canvas);

    CMIDlet.instance.destroyApp(true);
    assertNull(CMIDlet.canvas);
    assertNull(CMIDlet.instance);
    assertNotSame(game, Host.start());
  }
}
