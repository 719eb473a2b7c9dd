/*
 * Tests the gun in slot 5, placed at 240,330: it fires at the player, turns and rests in a set
 * rhythm, plays its wave when destroyed, and is knocked back by a heavy shot.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteActorTest {

  private static SpriteActor gun() throws Exception {
    Host.game();
    Host.only(5);
    Game.player.stats[10] = -1;
    SpriteActor gun = (SpriteActor)Game.actors[5];
    gun.setPosition(240, 330);
    return gun;
  }

  @Test
  public void aGunFiresAtThePlayerAndHurtsIt() throws Exception {
    gun();
    assertTrue(Host.playerHurtWithin(200));
  }

  @Test
  public void aGunTurnsOneStepPerTurnTimeAndRestsAfterFiring() throws Exception {
    SpriteActor gun = gun();
    gun.props[14] = 4;
    // props[14] is the direction to turn from and stats[15] the turn time of 3. The gun holds for
    // 3 frames, steps on frame 4, and needs 12 more frames, 3 per step, to reach 0.
    gun.stats[15] = 3;
    gun.stats[16] = 1000;

    Host.frames(3);
    assertEquals(4, gun.props[14]);
    Host.frames(1);
    assertEquals(3, gun.props[14]);
    Host.frames(12);
    assertEquals(0, gun.props[14]);

    Host.framesUntil(10, () -> gun.props[3] == 2);
    assertEquals(2, gun.props[3]);
    Host.framesUntil(10, () -> gun.props[3] != 2);
    // After firing, the gun rests stats[14] frames in state 0 before it fires again.
    Host.frames(gun.stats[14] - 1);
    assertEquals(0, gun.props[3]);
    Host.frames(2);
    assertEquals(2, gun.props[3]);
  }

  @Test
  public void aDestroyedGunFiresEachEffectOfItsWaveOnce() throws Exception {
    SpriteActor gun = gun();
    gun.takeHit(240, 300, 0, 100);
    assertEquals(4, gun.props[3]);
    Host.frames(1);

    assertEquals(Monster.waveTable[gun.stats[3]].length / 3, gun.effects.size());
    assertEquals(5, gun.props[3]);
    Host.frames(5);
    // The wave adds one effect per three table entries, and no more are added over five frames.
    assertEquals(Monster.waveTable[gun.stats[3]].length / 3, gun.effects.size());
  }

  @Test
  public void aHeavyShotPushesTheGunStraightAwayFromWhereItCameFrom() throws Exception {
    SpriteActor gun = gun();
    // Mask 13 is 8|4|1, so the shot may hit any side. It flies up from y 346 with kind 1 and 90
    // damage, and the gun ends up higher with x unchanged.
    Missile.launch(240, 346, 1, 240, 330, 13, 90);
    Host.frames(2);
    assertEquals(240, gun.props[8]);
    assertTrue(gun.props[9] < 330);
  }
}
