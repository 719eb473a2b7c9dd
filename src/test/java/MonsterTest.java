/*
 * Covers monster actors: shooter 6 hurts the player and pickup 8 heals it, spawner 7 puts out
 * minions in batches and on death, and flyer 10 rams. clones() counts FighterActor entries that
 * have flag 8 set, the same flag Missile requires before a shot can hit an actor.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MonsterTest {

  @Test
  public void aShooterHurtsThePlayerAndAPickupHealsIt() throws Exception {
    Host.game();
    Host.only(6, 8);
    Game.player.stats[10] = -1;
    Game.actors[6].setPosition(240, 360);
    int hitPoints = Game.player.stats[0];

    assertTrue(Host.playerHurtWithin(400));
    int hurt = Game.player.stats[0];

    // Removing the shooter stops further damage, so the heal can be measured exactly.
    Game.actors[6] = null;
    Game.actors[8].setPosition(250, 440);
    Host.frames(1);
    // The heal is 30, capped at the starting hit points: a player at 40 of 60, for example, ends
    // at 60, not 70.
    assertEquals(Math.min(hitPoints, hurt + 30), Game.player.stats[0]);
    assertTrue(Game.actors[8].hasFlag(1024));
  }

  private static int clones() {
    int count = 0;
    for (int i = 0; i < Game.actors.length; i++) {
      if (Game.actors[i] instanceof FighterActor && Game.actors[i].hasFlag(8)) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void aSpawnerPutsBatchesOfItsMinionsOutUntilItsStockIsSpent() throws Exception {
    Host.game();
    Host.only(7, 20);
    Game.player.stats[10] = -1;
    Game.actors[7].setPosition(240, 380);

    Host.frames(1);
    // The first frame puts out a batch of 2 and leaves vars[20] at 2. Fifty frames bring a second
    // batch, and no third comes in 100 more frames.
    assertEquals(2, clones());
    assertEquals(2, Game.actors[7].vars[20]);
    Host.frames(50);
    assertEquals(4, clones());
    Host.frames(100);
    assertEquals(4, clones());
  }

  @Test
  public void aFlyerStopsWhenItRamsAUnit() throws Exception {
    Host.game();
    Host.only(2, 10);
    Monster flyer = (Monster)Game.actors[10];
    flyer.setPosition(160, 440);
    flyer.setFlag(16);
    int hitPoints = Game.player.stats[0];

    Host.frames(1);
    assertEquals(1, flyer.props[3]);
    Host.framesUntil(30, () -> flyer.props[3] == 0);
    assertEquals(0, flyer.props[3]);
    // The ram costs the player 20 hit points, and the flyer, starting at x 160, stops short of x
    // 250.
    assertEquals(hitPoints - 20, Game.player.stats[0]);
    assertTrue(flyer.props[8] < 250);
  }

  @Test
  public void aDestroyedSpawnerGivesItsRewardCallsMinionsToItsEdgesAndPlaysItsWave() throws Exception {
    Host.game();
    Host.only(7, 8, 20);
    Game.player.stats[10] = -1;
    Monster spawner = (Monster)Game.actors[7];
    spawner.setPosition(240, 300);
    // The pickup refuses hits, so takeHit returns false.
    assertFalse(Game.actors[8].takeHit(0, 0, 0, 100));

    assertTrue(spawner.takeHit(0, 0, 0, 100));
    // The reward is 200 score and 2 stars. The next frame brings 4 minions, and six frames later
    // there is one effect per three wave-table entries.
    assertEquals(200, Game.score);
    assertEquals(2, Game.stars);
    assertEquals(4, spawner.props[3]);
    assertNotNull(spawner.remains);
    Host.frames(1);
    assertEquals(4, clones());
    Host.frames(6);
    assertEquals(Monster.waveTable[2].length / 3, spawner.effects.size());
    assertEquals(5, spawner.props[3]);
  }
}
