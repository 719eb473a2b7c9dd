/*
 * Drives CombatUnit tanks through frames stepped by Host: opposing tanks trading fire, choice of
 * target by distance, how close a tank closes in, and respawn or removal after a kill. Each test
 * starts a fresh Game with Host.game() and prunes the actor table with Host.only(), so ids 1, 2
 * and 4 are slots of the loaded mission.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CombatUnitTest {

  @Test
  public void tanksOfEachSideFireAtEachOtherUntilOneIsHurt() throws Exception {
    Host.game();
    Host.only(1, 2);
    Actor enemy = Game.actors[1];
    Actor ally = Game.actors[2];
    // stats[0] holds hit points, and 60 is the value a respawned tank gets back in a later test.
    ally.setPosition(240, 330);

    // framesUntil stops as soon as either side drops below 60, so the assert fails only if 300
    // frames pass with no damage.
    Host.framesUntil(300, () -> enemy.stats[0] < 60 || ally.stats[0] < 60);
    assertTrue(enemy.stats[0] < 60 || ally.stats[0] < 60);
  }

  @Test
  public void aTankTargetsTheNearestOpponentAndThePlayerOnlyWhenNearer() throws Exception {
    Host.game();
    Host.only(1, 2, 4);
    CombatUnit tank = (CombatUnit)Game.actors[1];
    Game.actors[2].setPosition(240, 300);
    Game.actors[4].setPosition(240, 260);
    Game.player.setPosition(240, 350);
    // Re-lists the actors after moving them, as Host.only does after pruning, before scanTargets
    // runs.
    Game.listActors();

    tank.scanTargets();
    // targets holds actor ids and targetIndex points into it; actor 4 is expected to win over
    // actor 2 and the player.
    assertEquals(4, tank.targets[tank.targetIndex]);

    Game.player.setPosition(240, 240);
    tank.scanTargets();
    // Once the player is moved to y 240 it is chosen instead, and the tank marks that with
    // targetIndex -2 rather than with an index into targets.
    assertEquals(-2, tank.targetIndex);
  }

  @Test
  public void aTankClosesInOnlyToHalfItsAttackRange() throws Exception {
    Host.game();
    Host.only(1);
    CombatUnit tank = (CombatUnit)Game.actors[1];
    tank.setPosition(240, 300);
    tank.stats[24] = 0;
    Game.player.stats[10] = -1;

    Host.frames(60);
    // props[9] is the y set by setPosition's second argument. The gap is sampled after 60 frames
    // and must be unchanged 20 frames later, so the tank has stopped.
    int distance = Game.player.props[9] - tank.props[9];
    Host.frames(20);
    assertEquals(distance, Game.player.props[9] - tank.props[9]);
    // With an attack range stats[14] of 100, for example, the tank must halt 41 to 50 pixels from
    // the player.
    assertTrue(distance <= tank.stats[14] / 2 && distance > tank.stats[14] / 2 - 10);
  }

  /**
   * Gives tank 1 the life count in stats[27] and lands a 100-damage hit, then checks the kill
   * (state 4, flag 1024, score 200) and steps 30 frames.
   */
  private static CombatUnit killed(int lives) throws Exception {
    Host.game();
    Host.only(1);
    CombatUnit tank = (CombatUnit)Game.actors[1];
    tank.stats[27] = (short)lives;
    tank.stats[24] = 0;
    tank.takeHit(240, 100, 0, 100);
    assertEquals(4, tank.props[3]);
    assertTrue(tank.hasFlag(1024));
    assertEquals(200, Game.score);
    Host.frames(30);
    return tank;
  }

  @Test
  public void aTankWithLivesLeftComesBackAtItsLoadPosition() throws Exception {
    CombatUnit tank = killed(2);
    // The test never sets this tank's position, so 240,200 is where the mission placed it.
    assertEquals(0, tank.props[3]);
    assertEquals(240, tank.props[8]);
    assertEquals(200, tank.props[9]);
    assertEquals(60, tank.stats[0]);
    assertTrue(tank.hasFlag(16) && !tank.hasFlag(1024));
  }

  @Test
  public void aTankWithNoLivesLeftLeavesPlay() throws Exception {
    CombatUnit tank = killed(1);
    // With one life, the kill uses it up and the tank leaves play within the 30 frames.
    assertTrue(tank.isRemoved());
  }

  @Test
  public void aTankWaitsWhileAShownActorOfThePlayersSideTakesItsSpot() throws Exception {
    Host.game();
    Game.actors[0] = Game.actors[4];
    Game.actors[4] = null;
    Host.only(0, 1);
    Game.actors[0].setPosition(240, 200);
    // The blocker stands exactly on the tank's respawn spot, 240,200.
    Game.actors[0].stats[2] = 0;
    CombatUnit tank = (CombatUnit)Game.actors[1];
    tank.stats[27] = 2;
    tank.takeHit(240, 100, 0, 100);
    Host.frames(30);
    // While that spot is taken the tank stays in state 5; once the blocker moves to 100,400 it is
    // back in state 0 within two frames.
    assertEquals(5, tank.props[3]);

    Game.actors[0].setPosition(100, 400);
    Host.frames(2);
    assertEquals(0, tank.props[3]);
  }
}
