import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shots in flight. A shot flies from its start to its target point and hits the first actor on its
 * way that its mask allows and that can be attacked: mask bit 4 the player's side, 8 the other
 * side, 1 actors of neither. The kind is the hit kind handed to takeHit.
 */
public final class Missile {

  public static final int SPEED = 8;

  public static Vector flying = new Vector();

  public int x;

  public int y;

  public int targetX;

  public int targetY;

  public int kind;

  public int mask;

  public int damage;

  public static void launch(int x, int y, int kind, int targetX, int targetY, int mask, int damage) {
    Missile missile = new Missile();
    missile.x = x;
    missile.y = y;
    missile.kind = kind;
    missile.targetX = targetX;
    missile.targetY = targetY;
    missile.mask = mask;
    missile.damage = damage;
    flying.addElement(missile);
  }

  /** Moves every shot one step; a shot that hits or reaches its target ends in a small blast. */
  public static void updateAll() {
    // Walks backwards so that removing element i never skips the shot after it.
    for (int i = flying.size(); --i >= 0;) {
      Missile missile = (Missile)flying.elementAt(i);

      if (missile.step()) {
        flying.removeElementAt(i);
        Game.addEffect(Game.spriteIds[71], (short)13, missile.x, missile.y, 0, 0, true, 1, 0);
      }
    }
  }

  private boolean step() {
    int dx = targetX - x;
    int dy = targetY - y;
    int distance = MathUtil.sqrt(dx * dx + dy * dy);
    // The position before this step, handed to takeHit as where the shot came from.
    int fromX = x;
    int fromY = y;

    // Snapping also covers a distance of 0, so the division below never divides by zero.
    if (distance <= SPEED) {
      x = targetX;
      y = targetY;
    } else {
      // With dx 30, dy 40 and distance 50 the shot moves 4 and 6; integer division can make a step
      // a little shorter than SPEED.
      x += dx * SPEED / distance;
      y += dy * SPEED / distance;
    }

    // Index -1 stands for the player, so the player is tested before any actor.
    for (int i = -1; i < Game.actors.length; i++) {
      Actor actor = i < 0 ? Game.player : Game.actors[i];

      if (actor != null && actor.hasFlag(8) && (mask & side(actor)) != 0 && actor.canAttack()) {
        short[] box = actor.getBounds();

        if (MathUtil.contains(x, y, box[0], box[1], box[2], box[3])) {
          actor.takeHit(fromX, fromY, kind, damage);
          return true;
        }
      }
    }
    // A shot that reaches its target without hitting anything also ends.
    return distance <= SPEED;
  }

  private static int side(Actor actor) {
    // An ally that is also hostile counts as the player's side.
    return actor.isAllyTeam() ? 4 : actor.isHostile() ? 8 : 1;
  }

  public static void paintAll(Graphics g) {
    g.setColor(0xFFFF00);
    for (int i = flying.size(); --i >= 0;) {
      Missile missile = (Missile)flying.elementAt(i);
      g.fillRect(missile.x - Game.cameraX - 1, missile.y - Game.cameraY - 1, 3, 3);
    }
  }
}
