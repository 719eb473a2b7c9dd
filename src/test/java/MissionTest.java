/*
 * Checks mission flow on a Game stepped by Host: the Objective phase becomes 1 on victory and -1
 * when the player is lost, Game.compare applies its operator codes, trigger scripts pause ticking
 * and advance on key presses, and effects expire after their cycles. Keys.held is static, so keys
 * are released after every test to keep them from reaching the next one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class MissionTest {

  @After
  public void releaseKeys() {
    Keys.reset();
  }

  @Test
  public void theMissionCompletesWhenTheOtherSideIsDestroyedAndPlayStops() throws Exception {
    Host.game();
    Host.only(1, 30);
    Host.frames(1);
    // Phase 0 means the mission is still running, with actors 1 and 30 kept.
    assertEquals(0, Objective.phase);

    Game.actors[1].takeHit(0, 0, 0, 1000);
    Host.frames(1);
    assertEquals(1, Objective.phase);
    // Once the phase is 1, Game.ticks stops advancing, which is how the test sees that play has
    // stopped.
    int ticks = Game.ticks;
    Host.frames(5);
    assertEquals(ticks, Game.ticks);
  }

  @Test
  public void theMissionFailsWhenThePlayerIsDestroyed() throws Exception {
    Host.game();
    Host.only(5, 30);
    Game.player.takeHit(0, 0, 0, 1000);
    Host.frames(5);
    // Five frames after the player dies the phase is still 0; failure must show within ten more
    // frames.
    assertEquals(0, Objective.phase);
    Host.frames(10);
    assertEquals(-1, Objective.phase);
  }

  @Test
  public void compareAppliesEachOperator() {
    assertTrue(Game.compare(3, 0, 3));
    assertFalse(Game.compare(3, 0, 4));
    assertTrue(Game.compare(3, 1, 4));
    assertFalse(Game.compare(4, 1, 4));
    assertTrue(Game.compare(3, 2, 4));
    assertFalse(Game.compare(4, 2, 4));
    assertTrue(Game.compare(4, 3, 4));
    assertFalse(Game.compare(5, 3, 4));
    assertTrue(Game.compare(5, 4, 4));
    assertFalse(Game.compare(4, 4, 4));
    assertTrue(Game.compare(4, 5, 4));
    assertFalse(Game.compare(3, 5, 4));
    assertFalse(Game.compare(4, 6, 4));
  }

  @Test
  public void drivingIntoATriggerShowsItsScriptLineByLineAndPlayResumesAfterIt() throws Exception {
    Game game = Host.game();
    Host.only(31);
    // Holding up drives the player into trigger 31, and the started script clears the held keys.
    Keys.held = 1;
    Host.framesUntil(30, () -> Game.activeScript != null);
    assertSame(Game.findScript(31), Game.activeScript);
    assertEquals(0, Keys.held);
    Host.frames(1);
    // Each script line then takes one press and release of key 5 plus one frame.
    assertEquals(0, Game.scriptStep);

    int ticks = Game.ticks;
    for (int lines = Game.activeScript.length; lines > 0; lines--) {
      game.keyPressed(Canvas.KEY_NUM5);
      game.keyReleased(Canvas.KEY_NUM5);
      Host.frames(1);
    }
    assertNull(Game.activeScript);
    // Ticks did not advance while the script ran, and they count again right after it ends.
    assertEquals(ticks, Game.ticks);
    Host.frames(5);
    assertEquals(ticks + 5, Game.ticks);
    assertNull(Game.activeScript);
  }

  @Test
  public void aTriggerThatFiresDuringAnotherScriptInterruptsIt() throws Exception {
    Host.game();
    Host.only(31);
    Trigger first = (Trigger)Game.actors[31];
    Trigger second = (Trigger)Game.cloneActor(first);
    // Setting triggered and calling update directly starts each trigger without driving into it.
    second.props[1] = 31;
    first.triggered = true;
    first.update();
    assertSame(first, Game.activeTrigger);

    second.triggered = true;
    second.update();
    // The second trigger takes over: the first's triggerState becomes -1 and scriptStep resets to
    // -1.
    assertEquals(-1, first.triggerState);
    assertSame(second, Game.activeTrigger);
    assertEquals(-1, Game.scriptStep);
  }

  @Test
  public void effectsPlayTheirCyclesInTheirOwnersPhaseAndThenGo() throws Exception {
    Game game = Host.game();
    Host.only();
    Graphics g = Image.createImage(176, 208).getGraphics();
    Game.addEffect((short)9, (short)13, 240, 400, 0, 0, true, 2, 0);
    int effects = Game.effects.size();
    for (int i = 0; i < 3; i++) {
      // The effect survives three paints and is gone after the fourth, so effects age as they are
      // painted.
      game.paint(g);
    }
    assertEquals(effects, Game.effects.size());
    game.paint(g);
    assertEquals(effects - 1, Game.effects.size());

    PlayerUnit player = Game.player;
    // The player already holds one effect, hence the count of 2. Overlay paints with phase 100
    // leave it there, and two paints with phase 7 remove one effect.
    player.addEffect((short)9, (short)13, 0, 0, 0, 0, false, 1, 7);
    for (int i = 0; i < 4; i++) {
      player.paintOverlay(g, 0, 0, 100);
    }
    assertEquals(2, player.effects.size());
    player.paintOverlay(g, 0, 0, 7);
    player.paintOverlay(g, 0, 0, 7);
    assertEquals(1, player.effects.size());
  }
}
