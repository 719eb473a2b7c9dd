import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every actor in a mission.
 *
 * props: [0] class id, [1] actor id (its index in Game.actors; a trigger's script id), [2] the
 * flags it starts with, [3] behaviour state, [4] draw layer, [6] sprite, [7] animation (a
 * trigger's mode), [8] x, [9] y, [10..13] sense area around the position, [14] facing, [15] wanted
 * facing, [16..] per-class settings. stats: [0] hit points, [1] their maximum, [2] step length,
 * [4] 0 = leaves play when the death animation ends.
 *
 * Flags: 2 crushed by tanks, 8 in play, 16 shown and hit, 32/64 the player's side, 128/256 the side
 * that fights it (64 and 256 start a hit guard), 1024 out of the fight.
 *
 * Directions 0-7 run counter-clockwise from south: 0 S, 1 SE, 2 E, 3 NE, 4 N, 5 NW, 6 W, 7 SW.
 */
public abstract class Actor {

  /**
   * Indexed by props[6]. It stays empty until Game.load reads the sprite lines, so no actor may
   * look up a sprite before then.
   */
  public static SpriteFrame[] sprites = new SpriteFrame[0];

  // CombatUnit's name for sprites; Game.load sets both to the same array.
  public static SpriteFrame[] frames = sprites;

  private static final short[] NO_BOX = new short[4];

  public short[] props;

  // PlayerUnit's and CombatUnit's name for props: always the same array.
  public short[] state;

  public short[] stats;

  // Monster's and Objective's name for stats: always the same array.
  public short[] vars;

  public int flags;

  /** Animation cursor {frame, tick}; both 0 when a cycle has completed. */
  public short[] drawArgs = new short[2];

  // PlayerUnit's and CombatUnit's names for the animation cursor.
  public short[] frameData = drawArgs;
  public short[] frameBase = drawArgs;

  /** The actor's rectangle {x1, y1, x2, y2}, refreshed by getBounds. */
  public short[] bounds = new short[4];

  // PlayerUnit's name for bounds.
  public short[] offsets = bounds;

  /** A body rectangle around the position set by setHitBox; null uses the sprite's. */
  public short[] hitBox;

  public short[] workRect;

  public short[] spawnPoint;

  /** Where the actor died, for its remains; null while it has none. */
  public short[] remains;

  public int invincibleTimer;

  public short homeX;

  public short homeY;

  public short prevState;

  public int stateTicks;

  public int tickCount;

  public int triggerState;

  public Vector effects = new Vector();

  /** Sets the data array, adds the actor to Game and calls init. */
  public void initFromData(short[] data) {
    // The array is kept, not copied. props and state alias it, and later writes go back to the
    // caller's array, which is why cloneActor copies first.
    props = state = data;
    homeX = data[8];
    homeY = data[9];
    // addActor may move the actor to another slot and rewrite props[1], so init sees the final id.
    // init runs even when no slot was free.
    Game.addActor(this);
    init();
  }

  public void init() {
  }

  public abstract boolean update();

  /** Picks the animation from the state props[3] and the facing props[14]. */
  public void setFrame() {
  }

  public void setState(short newState) {
    // prevState must be read before props[3] is overwritten. setFrame comes last so the animation
    // follows the new state.
    prevState = props[3];
    props[3] = newState;
    stateTicks = 0;
    setFrame();
  }

  // Monster's and Trigger's name for setState.
  public final void onCommand(short newState) {
    setState(newState);
  }

  public final void setAnimation(int animation) {
    props[7] = (short)animation;
    // Resetting the cursor makes isAnimDone true until the next animate call.
    drawArgs[0] = 0;
    drawArgs[1] = 0;
  }

  public final void setDirection(short direction) {
    props[14] = direction;
    setFrame();
  }

  /** Moves the animation cursor on by one tick; Game calls it before update. */
  public final void animate() {
    // A negative sprite or animation means there is nothing to animate or draw.
    if (props[6] >= 0 && props[7] >= 0) {
      sprites[props[6]].advanceFrame(props[7], drawArgs);
    }
  }

  public final boolean isAnimDone() {
    return drawArgs[0] == 0 && drawArgs[1] == 0;
  }

  public void paint(Graphics g, int x, int y) {
    if (props[6] >= 0 && props[7] >= 0) {
      sprites[props[6]].draw(g, props[7], drawArgs[0], x, y, false);
    }
  }

  public boolean takeHit(int x, int y, int kind, int damage) {
    return false;
  }

  /** True when the actor may be hit now. */
  public boolean canAttack() {
    return hasFlag(16) && invincibleTimer <= 0 && isAlive();
  }

  /** The state-6 step: held until the animation completes. */
  public void handleStun() {
    if (isAnimDone()) {
      setState((short)0);
    }
  }

  /** Walks along the facing and turns round when blocked. */
  public final void patrol() {
    if (!move(props[14])) {
      // Adding 4 gives the opposite facing: 2 E becomes 6 W, and 7 SW becomes 3 NE.
      setDirection((short)((props[14] + 4) % 8));
    }
  }

  // ===== FLAGS =====

  public final void setFlag(int flag) {
    flags |= flag;
  }

  public final void clearFlag(int flag) {
    flags &= ~flag;
  }

  public final boolean hasFlag(int flag) {
    return (flags & flag) != 0;
  }

  public static boolean hasFlag(Actor actor, int flag) {
    return actor.hasFlag(flag);
  }

  /** Out of play: flag 8 clear. */
  public final boolean isRemoved() {
    return !hasFlag(8);
  }

  public final boolean isAlive() {
    // Zero and negative hit points both count as dead.
    return stats[0] > 0;
  }

  /** Shown and alive. */
  public final boolean isActive() {
    return hasFlag(16) && isAlive();
  }

  public final boolean isDestroyed() {
    return hasFlag(1024);
  }

  /** Of the side that fights the player. */
  public final boolean isHostile() {
    return hasFlag(128) || hasFlag(256);
  }

  /** Of the player's side. */
  public final boolean isAllyTeam() {
    return hasFlag(32) || hasFlag(64);
  }

  /** The nearest active actor of the opposing side, the player included; null for neither side. */
  public final Actor findEnemy() {
    // An actor with both side flags counts as hostile.
    boolean againstPlayer = isHostile();
    int count = againstPlayer ? Game.allyTeamCount : isAllyTeam() ? Game.hostileCount : 0;
    int[] list = againstPlayer ? Game.allyTeamIndices : Game.hostileIndices;
    Actor nearest = null;
    int nearestDistance = Integer.MAX_VALUE;

    // Index -1 stands for the player, who is a candidate only for hostile actors. For an actor of
    // neither side, count is 0 and nothing is found.
    for (int i = -1; i < count; i++) {
      Actor actor = i < 0 ? (againstPlayer ? Game.player : null) : Game.actors[list[i]];

      if (actor != null && actor.isActive()) {
        // Manhattan distance: dx 3 and dy -4 give 7. A tie keeps the earlier candidate, so the
        // player wins ties.
        int distance = Math.abs(actor.props[8] - props[8]) + Math.abs(actor.props[9] - props[9]);

        if (distance < nearestDistance) {
          nearest = actor;
          nearestDistance = distance;
        }
      }
    }
    return nearest;
  }

  // ===== MOVEMENT =====

  /** One step of stats[2] along direction 0-7; false, without moving, when blocked. */
  public final boolean move(int direction) {
    int angle = directionToAngle(direction, 8);
    // A step of 4 along direction 1 (45 degrees) gives floor(2.83 + 0.5) = 3 for each part, so the
    // move is (3, 3).
    int x = props[8] + MathUtil.offsetX(stats[2], angle);
    int y = props[9] + MathUtil.offsetY(stats[2], angle);

    // Only the destination point is tested, not the body rectangle or the path to it.
    if (Level.isBlocked(x, y)) {
      return false;
    }
    setPosition(x, y);
    return true;
  }

  // PlayerUnit's name for move.
  public final boolean moveInDirection(int direction) {
    return move(direction);
  }

  public final void setPosition(int x, int y) {
    props[8] = (short)x;
    props[9] = (short)y;
    getBounds();
  }

  public final void changeHp(int amount) {
    // Only the top is clamped, so damage may take hit points below zero.
    stats[0] = (short)Math.min(stats[0] + amount, stats[1]);
  }

  public final short getKnockbackSpeed() {
    // Callers need a stats array of at least 24 entries.
    return stats[23];
  }

  public final short[] getBounds() {
    short[] box = hitBox != null ? hitBox : props[6] >= 0 ? sprites[props[6]].box : NO_BOX;

    // Position (100, 50) with box {-8, -16, 8, 0} gives {92, 34, 108, 50}. The same array comes
    // back each call, so a held reference changes on the next call.
    bounds[0] = (short)(props[8] + box[0]);
    bounds[1] = (short)(props[9] + box[1]);
    bounds[2] = (short)(props[8] + box[2]);
    bounds[3] = (short)(props[9] + box[3]);
    return bounds;
  }

  // Monster's name for getBounds.
  public final short[] getHitBox() {
    return getBounds();
  }

  /** Takes box, corners relative to the position, as the body rectangle. */
  public final void setHitBox(short[] box) {
    hitBox = new short[4];
    // The copy keeps later changes to the caller's array from moving the body. box needs at least
    // 4 entries.
    System.arraycopy(box, 0, hitBox, 0, 4);
  }

  public final short[] getSenseArea() {
    return new short[] {(short)(props[8] + props[10]), (short)(props[9] + props[11]), (short)(props[8] + props[12]), (short)(props[9] + props[13])};
  }

  /** Refreshes the frame and the bounds after a change of state or data. */
  public final void refresh() {
    setFrame();
    getBounds();
  }

  /** The setup shared by the classes whose init builds stats. */
  public final void initCommon() {
    refresh();
  }

  /** Sets the draw layer props[4]; Game paints lower layers first. */
  public final void setMode(int layer) {
    props[4] = (short)layer;
  }

  // ===== DIRECTIONS =====

  /** The one of n directions nearest to the vector (dx, dy); 0 for a zero vector. */
  public static short directionOf(int dx, int dy, int n) {
    // Direction d is the unit vector (sin, cos) of d * 360 / n degrees: dx 5, dy 0 with n 8 gives
    // 2 (E). Only a strictly larger dot replaces the best, so ties and the zero vector keep the
    // lower direction.
    int best = 0;
    double bestDot = -Double.MAX_VALUE;

    for (int d = 0; d < n; d++) {
      double angle = Math.toRadians(d * 360.0 / n);
      double dot = dx * Math.sin(angle) + dy * Math.cos(angle);

      if (dot > bestDot) {
        bestDot = dot;
        best = d;
      }
    }
    return (short)best;
  }

  public static short directionToAngle(int direction, int n) {
    // Integer division: direction 3 of 8 gives 135. n must not be 0.
    return (short)(direction * 360 / n);
  }

  public static int angleToDirection(int angle) {
    // Rounds an angle of 0-359 to the nearest of 8 directions. 100 gives (800 + 180) / 360 = 2
    // (E), and 350 gives 8, which wraps to 0.
    return (angle * 8 + 180) / 360 % 8;
  }

  public static int normalizeDir(short direction) {
    return (direction % 8 + 8) % 8;
  }

  public final short directionTo(Actor actor) {
    return directionOf(actor.props[8] - props[8], actor.props[9] - props[9], 8);
  }

  /** The angle at which a blow from (x, y) travels into this actor. */
  public final int angleTo(int x, int y) {
    // The vector runs from (x, y) to this actor. 360 directions give whole degrees, at the cost of
    // 360 loop passes per call.
    return directionOf(props[8] - x, props[9] - y, 360);
  }

  /** The absolute point of a sprite's attach point for a direction, from the anchor (x, y). */
  public static short[] attachPoint(int sprite, int point, int direction, int x, int y) {
    // A point is {directions it resolves, distance from the anchor}: {8, 10} with direction 2
    // gives (x + 10, y).
    short[] spec = sprites[sprite].points[point];
    int angle = directionToAngle(direction, spec[0]);

    return new short[] {(short)(x + MathUtil.offsetX(spec[1], angle)), (short)(y + MathUtil.offsetY(spec[1], angle))};
  }

  // ===== EFFECTS AND PAINTING =====

  /** Attaches an effect to this actor; it is drawn for the given phase of the actor. */
  public final void addEffect(short sprite, short animation, int x, int y, int offsetX, int offsetY, boolean world, int life, int phase) {
    effects.addElement(new AnimEffect(sprite, animation, x, y, offsetX, offsetY, world, life, phase));
  }

  /** Draws this actor's effects of a phase and drops those that have finished. */
  public final void paintOverlay(Graphics g, int x, int y, int phase) {
    for (int i = effects.size(); --i >= 0;) {
      if (((AnimEffect)effects.elementAt(i)).draw(g, x, y, phase)) {
        effects.removeElementAt(i);
      }
    }
  }

  /** Draws the effects of the phase the actor is in now. */
  public final void paintAttachments(Graphics g, int x, int y) {
    paintOverlay(g, x, y, props[3]);
  }

  public final void paintHealthBar(Graphics g, int x, int y) {
    // getBounds()[1] - props[9] is the body's top relative to the position, so the bar sits 5
    // pixels above the body wherever the actor is drawn.
    int top = y + getBounds()[1] - props[9] - 5;

    g.setColor(0xFF0000);
    g.fillRect(x - 8, top, 16, 2);
    g.setColor(0x00FF00);
    // 30 of 60 hit points fill 8 of 16 pixels. The max calls keep negative hit points and a zero
    // maximum from breaking the width.
    g.fillRect(x - 8, top, Math.max(0, stats[0]) * 16 / Math.max(1, stats[1]), 2);
  }

  /** Records the place of death, where paintMarker draws the remains. */
  public final void onDeath() {
    remains = new short[] {props[8], props[9]};
  }

  public final void paintMarker(Graphics g) {
    if (remains != null) {
      // remains holds world coordinates; the camera offset turns them into screen ones.
      sprites[Game.spriteIds[71]].drawFrame(g, 61, 0, remains[0] - Game.cameraX, remains[1] - Game.cameraY, false);
    }
  }
}
