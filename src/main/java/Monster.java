/*
 * Monster is an actor whose init copies its configured props into a 26-entry vars array and packs
 * on/off features into bit flags in vars[7]. Each update then dispatches on the behaviour code in
 * props[3] to one routine. Those routines shoot, move, fire volleys, spawn minions, play effect
 * waves, give pickups or finish an animation. The routines share the private timers array for
 * cooldowns, the spawned vector for wave progress and the inherited stateTicks counter. takeHit
 * applies damage and, on death, scores the kill and issues command 4, which setState reports to
 * Game.onActorDied.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {
  // Animation indexed by behaviour (row) and direction (column)
  private static final byte [][] frameTable = {
    {0, 0, 0, 0, 0, 0, 0, 0},
    {0, 0, 0, 0, 0, 0, 0, 0},
    {0, 0, 0, 0, 0, 0, 0, 0},
    {0, 0, 0, 0, 0, 0, 0, 0},
    {1, 1, 1, 1, 1, 1, 1, 1},
    {1, 1, 1, 1, 1, 1, 1, 1},
    {0, 0, 0, 0, 0, 0, 0, 0},
  };

  /**
   * Only slots 0 to 2 are used. Slot 0 is the shot cooldown, reloaded from vars[14] in
   * fireAtPlayer. Slot 1 is the minion cooldown, reloaded from vars[18]. Slot 2 is a countdown set
   * to 30 in moveToward and run down in fireWeapons.
   */
  private int [] timers = new int[10];

  /**
   * Read once when the class is initialised, so a later change to Game.spriteIds[71] does not
   * reach this field.
   */
  public static byte effectSprite = Game.spriteIds[71];
  /**
   * Only entry 0 is used, for the random spark in takeHit.
   */
  public static final byte [] hitEffects = {13, 11, 12};
  /**
   * Row is chosen by vars[3], the same index used for waveTable, and both columns go to
   * Game.addScore. For example, vars[3] = 3 calls addScore(3, 300).
   */
  public static final short [][] killRewards = {
    {1, 200},
    {2, 200},
    {2, 200},
    {3, 300},
    {5, 500},
    {8, 800},
  };

  // Triples of effect id, start tick and effect parameter
  public static final byte [][] waveTable = {
    {57, 0, 1},
    {58, 0, 1, 13, 0, 30},
    {8, 0, 1, 8, 2, 1, 58, 0, 1, 58, 5, 1, 11, 2, 60, 60, 0, 1},
    {8, 0, 1, 8, 2, 1, 8, 4, 1, 8, 6, 1, 58, 0, 1, 58, 5, 1, 58, 10, 1, 11, 2, 80, 11, 2, 100, 60, 0, 1},
    {8, 0, 1, 8, 2, 1, 8, 4, 1, 8, 6, 1, 8, 10, 1, 8, 3, 1, 8, 12, 1, 59, 5, 1, 11, 2, 100, 11, 2, 80, 13, 2, 120, 60, 0, 1},
    {8, 0, 1, 8, 2, 1, 8, 5, 1, 59, 0, 1, 59, 3, 1, 59, 6, 1, 11, 2, 50, 11, 1, 80, 13, 1, 100, 12, 2, 50, 13, 5, 120, 60, 0, 1},
  };

  /**
   * Holds the waveTable offset, as a string, of each triple already fired in the current wave. It
   * is emptied once every triple of the wave has fired.
   */
  public Vector spawned = new Vector();

  public final void init() {
    // stats and vars alias one array, so a write through either name is seen through the other.
    // vars[0] and vars[1] both start from props[16], and vars[0] is the value takeHit tests
    // against zero after changeHp.
    this.stats = this.vars = new short[26];

    this.vars[0] = this.vars[1] = this.props[16];
    this.vars[2] = this.props[17];
    this.vars[3] = this.props[18];
    this.vars[4] = this.props[19];
    this.vars[6] = this.props[21];

    // Bits of vars[7]: 0x01 lets fireWeapons shoot and 0x02 lets canAttack pass. 0x04 enables
    // minion spawning and 0x08 makes spawnWave call minions on its first tick. 0x10 enables the
    // contact pickup. 0x20 enables the flag-16 countdown and zeroes vars[2] on death. 0x40 removes
    // the pickup after use.
    if (this.props[28] != -1) {
      this.vars[7] |= 0x01;
    }

    if (this.props[22] == 0) {
      this.vars[7] |= 0x02;
    }

    if (this.props[32] != -1 || this.props[33] != -1) {
      this.vars[7] |= 0x04;
    }

    if (this.props[23] == 0) {
      this.vars[7] |= 0x08;
    }

    if (this.props[37] != 0) {
      this.vars[7] |= 0x10;
    }

    if (this.props[17] != 0) {
      this.vars[7] |= 0x20;
    }

    if (this.props[38] == 1) {
      this.vars[7] |= 0x40;
    }

    // vars[8] to vars[23] mirror props[24] to props[39] one to one, so vars[n] equals props[n +
    // 16] in this range. For example, vars[12] is the missile type from props[28].
    this.vars[8] = this.props[24];
    this.vars[9] = this.props[25];
    this.vars[10] = this.props[26];
    this.vars[11] = this.props[27];
    this.vars[12] = this.props[28];
    this.vars[13] = this.props[29];
    this.vars[14] = this.props[30];
    this.vars[15] = this.props[31];
    this.vars[16] = this.props[32];
    this.vars[17] = this.props[33];
    this.vars[18] = this.props[34];
    this.vars[19] = this.props[35];
    this.vars[20] = this.props[36];
    this.vars[21] = this.props[37];
    this.vars[22] = this.props[38];
    this.vars[23] = this.props[39];

    this.vars[24] = this.props[20];
    this.vars[25] = this.props[40];

    this.onCommand((short)0);
    this.refresh();
    this.setMode(2);
  }

  public final void setFrame() {
    // Row is the behaviour props[3] and column the direction props[14]. Behaviours 4 and 5 show
    // animation 1, the others animation 0. Values outside 0..6 or 0..7 throw an index exception.
    super.setAnimation((short)Monster.frameTable[this.props[3]][this.props[14]]);
  }

  public final void setState(short command) {
    // The base state change runs first, and only command 4 adds the death report and the switch to
    // mode 1.
    super.setState(command);

    switch (command) {
      case 4: // Death

        Game.onActorDied(this);
        this.setMode(1);
        break;
    }
  }

  public final void applyOffset() {
    // Subtracts the position from every corner, turning an absolute box into one relative to the
    // monster. For example, position (100, 50) with box (90, 40, 110, 60) becomes (-10, -10, 10,
    // 10). takeHit calls this right after the death command.
    short [] hitBox = this.getHitBox();

    hitBox[0] -= this.props[8];
    hitBox[1] -= this.props[9];
    hitBox[2] -= this.props[8];
    hitBox[3] -= this.props[9];

    this.setHitBox(hitBox);
  }

  /**
   * invincibleTimer counts down even while the monster is inactive.
   */
  public final boolean update() {
    if (this.invincibleTimer > 0) {
      this.invincibleTimer--;
    }

    // Returns false for a removed monster once the timer step is done, and true otherwise,
    // including for behaviour codes with no case such as 6.
    if (this.isRemoved()) {
      return false;
    }

    switch (this.props[3]) {
      case 0: // Stationary

        this.fireWeapons();
        break;

      case 1: // Move toward

        this.moveToward();
        break;

      case 2: // Fire at player

        this.fireAtPlayer();
        break;

      case 3:

        this.patrol();
        break;

      case 4: // Spawn waves

        this.spawnWave();
        break;

      case 5:

        this.wander();
        break;
    }

    return true;
  }

  public final void fireWeapons() {
    // The four feature blocks are independent and several can run in the same tick.
    short count;
    int distance;

    if ((this.vars[7] & 0x01) == 1) { // Shoot at player
      // The cooldown keeps falling below zero while no target is in the sector. A shot is ordered
      // on any tick with a non-negative missile type, an expired timer and a target in range.
      this.timers[0]--;

      if (this.vars[12] != -1 && this.timers[0] <= 0 && this.isTargetInRange()) {
        this.onCommand((short)2);
      }
    }

    if ((this.vars[7] & 0x04) == 4) { // Spawn minions
      this.timers[1]--;

      if (this.vars[20] > 0 && this.timers[1] <= 0 && this.isPlayerInRange()) {
        // vars[20] is the remaining minion budget, and each batch takes the smaller of vars[19]
        // and that budget. With a budget of 5 and batches of 3, the monster spawns 3, then 2, then
        // nothing more. The full count is charged even when blocked tiles drop some minions.
        count = this.vars[19];

        if (this.vars[20] < count) {
          count = this.vars[20];
        }

        this.workRect = this.getBounds();

        this.spawnMinions(this.workRect, count, 0);

        this.vars[20] -= count;
        this.timers[1] = this.vars[18];
      }
    }

    if ((this.vars[7] & 0x10) == 16) { // Pickup on contact
      // Manhattan distance between the two positions, compared with two tiles. For example,
      // offsets 10 and 12 give 22, which counts as contact when tileSize is above 11. Without bit
      // 0x40 the bonus repeats on every tick of contact.
      distance = Math.abs(this.props[8] - Game.player.props[8]);
      distance += Math.abs(this.props[9] - Game.player.props[9]);

      if (distance < Level.tileSize << 1) {
        // vars[21] picks the kind and vars[23] the amount. Any other kind gives nothing, but the
        // 0x40 removal below still runs.
        switch (this.vars[21]) {
          case 1: // Health

            Game.player.changeHp(this.vars[23]);
            break;

          case 2: // MP

            Game.changeMana(this.vars[23]);
            break;
        }

        if ((this.vars[7] & 0x40) == 64) {
          this.setFlag(1024);
          this.onCommand((short)5);
        }
      }
    }

    if ((this.vars[7] & 0x20) == 32) {
      // Flag 16 is set once the hit box stops touching the screen. After that, timers[2] counts
      // down and command 1 is sent on every tick the timer is at or below zero.
      if (this.hasFlag(16)) {
        this.timers[2]--;

        if (this.timers[2] <= 0) {
          this.onCommand((short)1);
        }

      } else {
        boolean fleeFinished = MathUtil.intersects(this.getHitBox(), Game.screenRect);

        if (!fleeFinished) {
          this.setFlag(16);
        }
      }
    }
  }

  private void spawnMinions(short [] area, int count, int mode) throws NumberFormatException {
    // Candidate template ids from vars[16] and vars[17] are kept as strings and parsed back, and
    // each minion picks one at random. If both are -1, nothing spawns.
    Vector minionIds = new Vector();
    int remaining;
    int minionId;
    int side;
    short x;
    short y;
    Actor unit;

    if (this.vars[16] != -1) {
      minionIds.addElement("" + this.vars[16]);
    }

    if (this.vars[17] != -1) {
      minionIds.addElement("" + this.vars[17]);
    }

    if (minionIds.size() <= 0) {
      return;
    }

    remaining = count;

    // Runs exactly count times, and a count of 0 or less spawns nothing.
    while (--remaining >= 0) {
      minionId = Integer.parseInt((String)minionIds.elementAt(MathUtil.random(minionIds.size())));
      x = 0;
      y = 0;
      x = (short)(area[0] + MathUtil.random(area[2] - area[0]));
      y = (short)(area[1] + MathUtil.random(area[3] - area[1]));

      if (mode == 1) {
        // Mode 1 snaps the random point onto one side of the area. Side 0 is the max-y edge, 1 the
        // max-x edge, 2 the min-y edge and 3 the min-x edge.
        side = MathUtil.random(4);

        switch (side) {
          case 0:

            y = area[3];
            break;

          case 1:

            x = area[2];
            break;

          case 2:

            y = area[1];
            break;

          case 3:

            x = area[0];
            break;
        }
      }

      // A blocked point skips this minion with no retry, so fewer than count may appear.
      if (Level.isBlocked(x, y)) {
        continue;
      }

      unit = Game.cloneActor(Game.actors[minionId]);

      if (unit == null) {
        continue;
      }

      // The clone is reset to flags 16 and 8 with all side flags cleared. It then takes flag 32 if
      // the spawner is on the ally team or flag 128 if it is hostile, so it joins its spawner's
      // side.
      unit.setPosition(x, y);
      unit.setFlag(16);
      unit.setFlag(8);
      unit.clearFlag(32);
      unit.clearFlag(64);
      unit.clearFlag(128);
      unit.clearFlag(256);

      if (this.isAllyTeam()) {
        unit.setFlag(32);

      } else if (this.isHostile()) {
        unit.setFlag(128);
      }

      // Fighters get command 1 when spawned by fireWeapons (mode 0) and command 13 when spawned by
      // spawnWave (mode 1). Other actors get command 0.
      if (unit instanceof FighterActor) {
        if (mode == 0) {
          unit.onCommand((short)1);

        } else if (mode == 1) {
          unit.onCommand((short)13);
        }

      } else {
        unit.onCommand((short)0);
      }

      Game.addActor(unit);
    }
  }

  public final void moveToward() {
    boolean hitAny;

    // Steps along direction props[14] and damages anything it now overlaps.
    this.move(this.props[14]);
    hitAny = this.alertNearby();

    // The position must stay inside the level shrunk by vars[2] + 1 on each side. For example,
    // vars[2] = 8 on a 320-wide level gives a band from 9 to 311. Leaving it sends the monster
    // back to its home point.
    if (MathUtil.contains(this.props[8], this.props[9], this.vars[2] + 1, this.vars[2] + 1, Level.width - this.vars[2] - 1, Level.height - this.vars[2] - 1)) {
      if (hitAny) {
       this.timers[2] = 30;
       this.onCommand((short)0);
      }

    } else {
      this.clearFlag(16);
      this.setPosition(this.homeX, this.homeY);
      this.onCommand((short)0);
    }
  }

  public final void fireAtPlayer() {
    Actor player;
    short [] bounds;
    int shots;
    short targetX;
    short targetY;
    int remaining;
    int originX;
    int originY;

    // The volley fires only on the first tick of this state.
    this.stateTicks++;

    if (this.stateTicks == 1) {
      bounds = this.getBounds();
      // The count is drawn with MathUtil.random over vars[15] + 1 values.
      shots = MathUtil.random(this.vars[15] + 1);

      player = this.findEnemy();

      if (player != null) {
        targetX = player.props[8];
        targetY = player.props[9];

        remaining = shots;

        while (--remaining >= 0) {
          // Each shot starts on the part of the bounds facing the target. For example, bounds (0,
          // 0, 20, 30) and target (50, 10) give x = 20 and a random y between 0 and 30. A target
          // below-right uses the corner (20, 30). A target within the horizontal span that is not
          // below fires from the top edge.
          if (targetX > bounds[2]) { // Right
            if (targetY > bounds[3]) { // Down
              originX = bounds[2];
              originY = bounds[3];

            } else if (targetY < bounds[1]) { // Up
              originX = bounds[2];
              originY = bounds[1];

            } else {
              originX = bounds[2];
              originY = bounds[1] + MathUtil.random(bounds[3]-bounds[1]);
            }

          } else if (targetX < bounds[0]) { // Left
            if (targetY > bounds[3]) { // Down
              originX = bounds[0];
              originY = bounds[3];

            } else if (targetY < bounds[1]) { // Up
              originX = bounds[0];
              originY = bounds[1];

            } else {
              originX = bounds[0];
              originY = bounds[1] + MathUtil.random(bounds[3]-bounds[1]);
            }

          } else if (targetY > bounds[3]) {
            originX = bounds[0] + MathUtil.random(bounds[2]-bounds[0]);
            originY = bounds[3];

          } else {
            originX = bounds[0] + MathUtil.random(bounds[2]-bounds[0]);
            originY = bounds[1];
          }

          // Missile owner code is 21 for hostile, 25 for ally team and 29 otherwise, with damage
          // vars[13].
          Missile.launch(originX, originY, this.vars[12], targetX, targetY, this.isHostile() ? 21 : this.isAllyTeam() ? 25 : 29, this.vars[13]);
        }
      }

      // The cooldown reload and the return to command 0 happen even when no enemy was found.
      this.timers[0] = this.vars[14];
      this.onCommand((short)0);
    }
  }

  public final void wander() {
    // With vars[4] (props[19]) equal to 0, flags 16 and 8 are cleared once the animation has
    // ended.
    if (this.vars[4] == 0) {
      if (this.isAnimDone()) {
        this.clearFlag(16);
        this.clearFlag(8);
      }
    }
  }

  public final void spawnWave() {
    short [] hitBox;
    int i;
    int x;
    int y;
    short count;
    byte [] wave;

    this.stateTicks++;

    // On the first tick with bit 0x08, at most 4 minions appear on the hit box edges. The vars[20]
    // budget is not reduced here.
    if (this.stateTicks == 1 && (this.vars[7] & 0x08) == 8) { // Alert nearby units and call minions
      this.alertNearby();

      count = this.vars[20];

      if (count > 4) {
        count = 4;
      }

      this.spawnMinions(this.getHitBox(), count, 1);
    }

    if (this.vars[3] != -1) { // Wave effects
      wave = waveTable[this.vars[3]];

      // Each triple fires once, as soon as stateTicks reaches its start tick, and its offset i is
      // recorded in spawned. For example, row 1 fires both triples on tick 1 and ends the wave in
      // that same tick.
      for (i = 0; i < wave.length; i += 3) {
        if (this.stateTicks >= wave[i+1] && !this.spawned.contains("" + i)) {
          hitBox = this.getHitBox();
          x = hitBox[0] + MathUtil.random(hitBox[2]-hitBox[0]);
          y = hitBox[1] + MathUtil.random(hitBox[3]-hitBox[1]);

          this.addEffect((short)effectSprite, (short)wave[i+0], x, y, 0, 0, true, wave[i+2], 100);
          this.spawned.addElement("" + i);
        }
      }

      // Once every triple has fired, the record is cleared and command 5 ends the state. A vars[3]
      // of -1 ends it at once.
      if (this.spawned.size() >= wave.length/3) {
        this.spawned.removeAllElements();
        this.onCommand((short)5);
      }

    } else {
      this.onCommand((short)5);
    }
  }

  public final boolean canAttack() {
    // Needs both the base test and bit 0x02, which init sets when props[22] is 0.
    if (super.canAttack() && (this.vars[7] & 0x02) == 2) {
      return true;
    }

    return false;
  }

  public final boolean takeHit(int sourceX, int sourceY, int kind, int damage) {
    short [] bounds;
    int x;
    int y;

    if (!this.canAttack()) {
      // A non-attackable monster takes no damage and reports false. Otherwise the result is true
      // whether the monster lives or dies.
      return false;
    }

    // Flags 64 and 256 are the states paint marks with the confuse and fear icons, and either one
    // grants 30 ticks of invincibleTimer.
    if (this.hasFlag(64) || this.hasFlag(256)) {
      this.invincibleTimer = 30;
    }

    this.changeHp(-damage);

    if (this.vars[0] > 0) {
      // A 500-in-1000 chance shows a spark at a random point of the bounds.
      if (MathUtil.chance(500, 1000)) {
        bounds = this.getBounds();
        x = bounds[0] + MathUtil.random(bounds[2]-bounds[0]);
        y = bounds[1] + MathUtil.random(bounds[3]-bounds[1]);
        this.addEffect((short)effectSprite, (short)hitEffects[0], x, y, 0, 0, (this.vars[7] & 0x20) != 32, (byte)30, 100);
      }

    } else { // Death
      if ((this.vars[7] & 0x20) == 32) {
        this.vars[2] = 0;
      }

      if (this.vars[3] >= 0) {
        Game.addScore(killRewards[this.vars[3]][0], killRewards[this.vars[3]][1]);
      }

      // Kinds 3, 4 and 5 in vars[24] skip onDeath, matching the kinds that paint draws without a
      // marker.
      if (this.vars[24] != 3 && this.vars[24] != 4 && this.vars[24] != 5) {
        this.onDeath();
      }

      this.onCommand((short)4);
      // The offset is applied after command 4, so the hit box is relative from the death state on.
      this.applyOffset();
    }

    return true;
  }

  public final void paint(Graphics graphics, int x, int y) {
    super.paint(graphics, x, y);
    paintOverlay(graphics, x, y, 100);

    // Status icons are limited to kinds 0 to 2, and the health bar appears only while the monster
    // can be attacked.
    if (this.canAttack()) {
      if (this.vars[24] == 0 || this.vars[24] == 1 || this.vars[24] == 2) {
        if (this.isHostile() || this.hasFlag(256)) { // Fear
          Game.drawIcon(graphics, 89, x, y);

        } else if (this.isAllyTeam() || this.hasFlag(64)) { // Confuse
          Game.drawIcon(graphics, 88, x, y);
        }
      }

      this.paintHealthBar(graphics, x, y);
    }

    this.paintAttachments(graphics, x, y);

    if (this.vars[24] != 3 && this.vars[24] != 4 && this.vars[24] != 5) {
      this.paintMarker(graphics);
    }
  }

  /**
   * Damages units whose hit box meets this monster's bounds; true when any of them was hit.
   */
  private boolean alertNearby() {
    boolean isAlerted = false;
    short [] bounds;
    int i;

    bounds = this.getBounds();

    // Targets depend on side. A hostile monster checks the heroes and the ally team list, and an
    // ally checks the hostile list. Any other monster checks every active actor except itself and
    // those with flag 1, plus every non-null hero. The non-short-circuit |= means every candidate
    // is visited, so all overlapping units are damaged.
    if (this.isHostile()) {
      for (i = 0; i < Game.heroes.length; i++) {
        isAlerted |= this.alertUnit(Game.heroes[i], bounds);
      }

      i = Game.allyTeamCount;

      while (--i >= 0) {
        isAlerted |= this.alertUnit(Game.actors[Game.allyTeamIndices[i]], bounds);
      }

    } else if (this.isAllyTeam()) {
      i = Game.hostileCount;

      while (--i >= 0) {
        isAlerted |= this.alertUnit(Game.actors[Game.hostileIndices[i]], bounds);
      }

    } else {
      i = Game.actorCount;

      while (--i >= 0) {
        Actor unit = Game.actors[Game.activeIds[i]];
        
        if (unit == null || unit == this || Actor.hasFlag(unit, 1)) {
          continue;
        }

        isAlerted |= this.alertUnit(unit, bounds);
      }

      i = Game.heroes.length;

      while (--i >= 0) {
        if (Game.heroes[i] == null) {
          continue;
        }

        isAlerted |= this.alertUnit(Game.heroes[i], bounds);
      }
    }

    return isAlerted;
  }

  private boolean alertUnit(Actor unit, short [] bounds) {
    // Damage is vars[13] of kind 1, sent from the monster's position.
    if (unit == null || !unit.canAttack()) {
      return false;
    }

    if (!MathUtil.intersects(bounds, unit.getHitBox())) {
      return false;
    }

    unit.takeHit(this.props[8], this.props[9], 1, this.vars[13]);

    return true;
  }

  public final boolean isPlayerInRange() {
    short [] area;
    Actor player;

    // Only Game.player is tested, against the sense area, and a missing player gives false.
    area = this.getSenseArea();
    player = Game.player;

    if (player != null) {
      return MathUtil.contains(player.props[8], player.props[9], area[0], area[1], area[2], area[3]);
    }

    return false;
  }

  public final boolean isTargetInRange() {
    Actor player = this.findEnemy();
    short [] bounds = this.getBounds();

    if (player != null) {
      // The test starts from the centre of the bounds, since + binds before >>, so bounds 10..30
      // give 20. The facing angle comes from direction props[14] on an 8-way scale, with vars[10]
      // and vars[11] passed as the area settings.
      if (MathUtil.inArea(Actor.directionToAngle(this.props[14], 8), bounds[0]+bounds[2]>>1, bounds[1]+bounds[3]>>1, this.vars[10], this.vars[11], player.props[8], player.props[9])) {
        return true;
      }
    }

    return false;
  }

}
