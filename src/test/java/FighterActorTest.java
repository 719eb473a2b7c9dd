/*
 * Exercises the infantryman in slot 3 through direct setState, update and takeHit calls and
 * through stepped frames: firing at the player, damage and delay rules for each attack, filtering
 * of hits by state, and a knockback that ends in removal. The infantryman() helper isolates actor
 * 3 at 240,380 in state 0 and sets the player's stats[10] to -1, as the other actor tests do.
 */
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
  public void eachAttackNeedsItsOwnKindSetAndItsOwnDelayRunOut() throws Exception {
    FighterActor fighter = infantryman();
    // The two attacks fire damage 8 and 12, as the asserts show. stats[19] = -1 leaves the second
    // with no kind, and the 1000 values are delays long enough that neither can repeat here.
    fighter.stats[16] = 8;
    fighter.stats[17] = 40;
    fighter.stats[18] = 1000;
    fighter.stats[19] = -1;
    fighter.stats[20] = 12;
    fighter.stats[22] = 1000;
    fighter.update();
    assertEquals(8, attack(fighter));

    fighter.setState((short)10);
    // Asking again right after the first shot leaves the fighter in state 10, because the first
    // delay has not run out and the second has no kind.
    fighter.setState((short)2);
    assertEquals(10, fighter.props[3]);

    // Clearing stats[15] and setting stats[19] to 0 makes the second attack the usable one, so the
    // next shot carries 12.
    fighter.stats[15] = -1;
    fighter.stats[19] = 0;
    assertEquals(12, attack(fighter));
  }

  /** Asks for an attack and returns the damage of the shot it fires. */
  private static int attack(FighterActor fighter) {
    // Requests state 10 and then state 2, and checks the request was granted before update fires
    // the shot.
    fighter.setState((short)10);
    fighter.setState((short)2);
    assertEquals(2, fighter.props[3]);
    fighter.update();
    // launch appends each shot with addElement, so the last element is the shot just fired.
    return ((Missile)Missile.flying.lastElement()).damage;
  }

  @Test
  public void hitsAreIgnoredOnPatrolHalvedWhileStrafingAndAppliedWhenTheReactionEnds() throws Exception {
    FighterActor fighter = infantryman();
    // In state 8 a 20-damage hit is refused: takeHit returns false and hit points stay at 30.
    fighter.setState((short)8);
    assertFalse(fighter.takeHit(240, 360, 0, 20));
    assertEquals(30, fighter.stats[0]);

    fighter.setState((short)10);
    // In state 10 the hit is accepted and the fighter goes to state 3, but hit points drop only on
    // the next update, and by half: 30 - 20/2 = 20.
    assertTrue(fighter.takeHit(240, 360, 0, 20));
    assertEquals(3, fighter.props[3]);
    assertEquals(30, fighter.stats[0]);
    fighter.update();
    assertEquals(20, fighter.stats[0]);
    assertEquals(10, fighter.props[3]);

    fighter.takeHit(240, 360, 0, 20);
    fighter.takeHit(240, 360, 0, 6);
    fighter.update();
    // Two hits before one update take 20 down to 4, a drop of 16, which matches 20/2 + 6.
    assertEquals(4, fighter.stats[0]);
  }

  @Test
  public void aBlowSlidesTheInfantrymanAwayAndAKillTakesItOutOfPlay() throws Exception {
    FighterActor fighter = infantryman();
    fighter.takeHit(240, 360, 1, 40);
    Host.frames(1);
    // The blow comes from y 360, above the fighter, so it slides to a larger y.
    assertTrue(fighter.props[9] > 380);

    Host.frames(20);
    assertTrue(fighter.hasFlag(1024));
    assertEquals(5, fighter.props[3]);
    Host.frames(10);
    assertTrue(fighter.isRemoved());
  }

  @Test
  public void aKillingBlowTakenOutOfRangeEndsInDeath() throws Exception {
    FighterActor fighter = infantryman();
    // Repeats a 40-damage hit from state 0, at most 100 times, until the fighter reaches state 5
    // or 13. The asserts require the death state 5 with flag 1024.
    fighter.stats[12] = 0;
    for (int i = 0; i < 100 && fighter.props[3] != 5 && fighter.props[3] != 13; i++) {
      fighter.setState((short)0);
      fighter.takeHit(240, 360, 0, 40);
    }
    assertEquals(5, fighter.props[3]);
    assertTrue(fighter.hasFlag(1024));
  }
}
