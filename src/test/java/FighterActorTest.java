import static org.junit.Assert.*;

import org.junit.Test;

public class FighterActorTest {

  private static FighterActor infantryman() throws Exception {
    Host.game();
    Host.only(3);
    Game.player.stats[10] = -1;
    FighterActor fighter = (FighterActor)Game.actors[3];
    fighter.setPosition(240, 380);
    fighter.setState((short)0);
    return fighter;
  }

  @Test
  public void anInfantrymanFiresAtThePlayerAndHurtsIt() throws Exception {
    infantryman();
    assertTrue(Host.playerHurtWithin(400));
  }

  @Test
  public void anAttackStartsOnlyWhenConfiguredAndItsDelayHasRunOut() throws Exception {
    FighterActor fighter = infantryman();
    fighter.stats[19] = -1;
    fighter.stats[22] = 1000;
    fighter.stats[21] = 40;
    fighter.update();

    fighter.setState((short)10);
    fighter.setState((short)2);
    assertEquals(2, fighter.props[3]);
    fighter.update();

    fighter.setState((short)10);
    fighter.setState((short)2);
    assertEquals(10, fighter.props[3]);

    fighter.stats[15] = -1;
    fighter.stats[21] = -1;
    fighter.update();
    fighter.setState((short)2);
    assertEquals(10, fighter.props[3]);
  }

  @Test
  public void hitsAreIgnoredOnPatrolHalvedWhileStrafingAndAppliedWhenTheReactionEnds() throws Exception {
    FighterActor fighter = infantryman();
    fighter.setState((short)8);
    assertFalse(fighter.takeHit(240, 360, 0, 20));
    assertEquals(30, fighter.stats[0]);

    fighter.setState((short)10);
    assertTrue(fighter.takeHit(240, 360, 0, 20));
    assertEquals(3, fighter.props[3]);
    assertEquals(30, fighter.stats[0]);
    fighter.update();
    assertEquals(20, fighter.stats[0]);
    assertEquals(10, fighter.props[3]);
  }

  @Test
  public void aBlowSlidesTheInfantrymanAwayAndAKillTakesItOutOfPlay() throws Exception {
    FighterActor fighter = infantryman();
    fighter.takeHit(240, 360, 1, 40);
    Host.frames(1);
    assertTrue(fighter.props[9] > 380);

    Host.frames(20);
    assertTrue(fighter.hasFlag(1024));
    assertEquals(5, fighter.props[3]);
    Host.frames(10);
    assertTrue(fighter.isRemoved());
  }
}
