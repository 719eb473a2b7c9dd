/*
 * Tests PlayerUnit controls and reactions: Keys.held bit 1 drives up and Keys.FIRE shoots, blocked
 * tiles stop the tank, heavy hits knock it back by bands, targets cycle, and key 16384 spends a
 * special once the tank is charged.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PlayerUnitTest {

  @After
  public void releaseKeys() {
    Keys.reset();
  }

  @Test
  public void upDrivesTheTankAndFireHurtsAnEnemyTank() throws Exception {
    Host.game();
    Host.only(1);
    PlayerUnit player = Game.player;
    Actor enemy = Game.actors[1];
    enemy.setPosition(240, 330);
    enemy.stats[7] = enemy.stats[10] = -1;

    Keys.held = 1;
    Host.frames(10);
    // Holding up lowers y below 420 while x stays at 240.
    assertTrue(player.props[9] < 420);
    assertEquals(240, player.props[8]);

    Keys.held = Keys.FIRE;
    Host.framesUntil(60, () -> enemy.stats[0] < 60);
    assertTrue(enemy.stats[0] < 60);
  }

  @Test
  public void blockedTilesStopTheTank() throws Exception {
    Host.game();
    Host.only();
    Game.player.setPosition(232, 370);
    Keys.held = 1;
    Host.frames(30);
    // Starting at y 370 and driving up for 30 frames, the tank must stay at or below y 352, row 22
    // of 16-pixel tiles.
    assertTrue(Game.player.props[9] >= 22 * 16);
  }

  @Test
  public void heavyHitsPushTheTankBackByTheDamageBands() throws Exception {
    Host.game();
    Host.only();
    PlayerUnit player = Game.player;
    // Each pair is {damage, expected chargeLevel}: 21 to 50 give 1, 51 to 80 give 3, 81 to 110
    // give 5, and 111 gives 7. A hit of 20 afterwards pushes nothing and leaves state 0.
    int[][] bands = {{21, 1}, {50, 1}, {51, 3}, {80, 3}, {81, 5}, {110, 5}, {111, 7}};

    for (int i = 0; i < bands.length; i++) {
      // Hit points are reset to 500 before every hit, so no band kills the tank.
      player.stats[0] = 500;
      player.takeHit(240, 400, 1, bands[i][0]);
      assertEquals(bands[i][1], player.chargeLevel);
      assertEquals(3, player.props[3]);
      assertEquals(0, player.facing);
    }
    player.setState((short)0);
    player.chargeLevel = 0;
    player.takeHit(240, 400, 1, 20);
    assertEquals(0, player.chargeLevel);
    assertEquals(0, player.props[3]);
  }

  @Test
  public void targetCyclingWrapsPastTheLastTargetAndCyclesAFullList() throws Exception {
    Host.game();
    PlayerUnit player = Game.player;
    // -1 pads the unused slots. With two targets, moving on from index 1 wraps to index 0, which
    // is id 4.
    int[] two = {4, 6, -1, -1, -1, -1, -1, -1, -1, -1};
    player.targetsInRange = two;
    player.targetIndex = 1;
    player.cycleTarget(true);
    assertEquals(0, player.targetIndex);
    assertEquals(4, player.targetId);

    player.targetsInRange = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    player.targetIndex = 0;
    // In a full list of 10 ids, index 0 moves on to id 2 and index 9 wraps to id 1.
    player.cycleTarget(true);
    assertEquals(2, player.targetId);
    player.targetIndex = 9;
    player.cycleTarget(true);
    assertEquals(1, player.targetId);
  }

  @Test
  public void starSpendsASpecialOnlyWhenChargedAndWhileAnyRemain() throws Exception {
    Host.game();
    Host.only();
    // After 100 frames the charge is not enough and the press keeps the one special. After 300
    // more frames a press spends it. A third press with none left spends nothing and leaves
    // chargeTicks at 0.
    PlayerUnit.chargeTicks = 0;
    GameState.specials = 1;
    Host.frames(100);
    Keys.held = 16384;
    Host.frames(1);
    assertEquals(1, GameState.remaining());

    Keys.reset();
    Host.frames(300);
    Keys.held = 16384;
    Host.frames(1);
    assertEquals(0, GameState.remaining());

    Keys.reset();
    Host.frames(300);
    Keys.held = 16384;
    Host.frames(1);
    assertEquals(0, GameState.remaining());
    assertEquals(0, PlayerUnit.chargeTicks);
  }
}
