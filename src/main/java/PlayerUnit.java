/*
 * Drives the player-controlled unit each frame. update reads the keys into a single keyState,
 * rescans primary and secondary targets, refreshes the aim point and clears the firing flags, then
 * runs the handler for the state in state[3], which may turn, move, fire or change state.
 * state[14] and state[15] hold the current and requested body heading in eight steps, while
 * stateCopy[14] and stateCopy[15] hold the current and requested aim heading, which turns on its
 * own only when stats[21] is 0. stats is a per-life copy of the selected unit template, and
 * several states reuse stats[2] as a step counter. paint reads the same fields after update, so it
 * shows firing only in frames where a handler set the flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Represents the player-controlled unit.
 */
public final class PlayerUnit extends Actor {

  /**
   * frameIndices rows are picked by stats[25] and columns by body heading, giving the frame of the
   * effect spawned in actOnDirection.
   */
  public PlayerUnit() {
    this.frameIndices = new int[][] {
      {32, 33, 34, 35, 32, 33, 34, 35},
      {36, 37, 38, 39, 36, 37, 38, 39}
    };
    this.facing = 0;
    this.chargeLevel = 3;
  }

  public final void applyState(short[] savedState) {
    // state and props share one fresh 16-entry array, so savedState must hold at least 16 values
    // or the copy throws. reset then rebuilds stats and stateCopy from it.
    this.props = this.state = new short[16];
    for(int i = 0; i < this.state.length; i++) {
      this.state[i] = savedState[i];
    }
    reset();
  }

  public final void reset() {
    chargeTicks = 0;
    // Each life starts from a copy of the template for Game.selectedUnit, so later changes to
    // stats never reach unitTemplates.
    stats = new short[unitTemplates[Game.selectedUnit].length];
    for(int i = 0; i < stats.length; i++) {
      stats[i] = unitTemplates[Game.selectedUnit][i];
    }
    // Scales stats[1] by 1 + 5 * (2 - difficulty). With stats[1] = 10, difficulty 2 keeps 10,
    // difficulty 1 gives 60 and difficulty 0 gives 110. stats[0] then starts at that value, and
    // takeHit subtracts from it.
    stats[1] = (short)(stats[1] + ((2 - Game.difficulty) * (5 * stats[1])));
    stats[0] = stats[1];
    setAnimation(1);
    // Rebuilding stateCopy here makes the aim heading start out equal to the body heading.
    saveState();
    Game.resetView();
    secondaryFiring = false;
    primaryFiring = false;
    targetIndex = -1;
    targetId = -1;
    secondaryTargetId = -1;
    addEffect((short)Game.spriteIds[71], (short)77, state[8], state[9], -3, -20, false, (byte)-1, 100);
  }

  public final void saveState() {
    // A fresh array is allocated on each call. Only entries 14 and 15 of the copy are read in this
    // class.
    stateCopy = new short[state.length];
    for(int i = 0; i < stateCopy.length; i++) {
      stateCopy[i] = state[i];
    }
  }

  public final void setFrame() {
    // unitFrames is indexed by unit kind stats[21], then state[3], then body heading state[14], so
    // the row for the current state must hold an entry for each heading.
    super.setAnimation(unitFrames[stats[21]][state[3]][state[14]]);
  }

  /**
   * clearFlags runs after input and scanning but before the state handler, so primaryFiring and
   * secondaryFiring are true only when this frame's handler sets them. If isRemoved reports the
   * unit gone, update returns false and skips the handler. States without a case do nothing in
   * this frame.
   */
  public final boolean update() {
    tickCount++;
    updateCooldown(false);
    readInput();
    scanTargets();
    scanSecondaryTargets();
    updateAim();
    clearFlags();
    if(isRemoved()) {
      return false;
    }
    switch(state[3]) {
      case 0:
        actOnDirection();
        fireProjectile();
        fireSecondary();
        pushNearby();
      break;
      case 1:
        actWithAim();
        fireProjectile();
        fireSecondary();
        pushNearby();
      break;
      // Nothing in state 3 sets primaryFiring, so this call only advances fireTick toward stats[8]
      // while tickDown runs.
      case 3:
        fireProjectile();
        tickDown();
      break;
      case 4:
        recharge();
      break;
      case 5:
        checkTrigger();
      break;
      case 6:
        handleStun();
        pushNearby();
      break;
      case 7:
        chargeAttack();
        fireProjectile();
        fireSecondary();
        pushNearby();
      break;
    }
    return true;
  }

  /**
   * State 0 handler. Direction keys 0-7 set the requested heading, key 8 keeps turning toward the
   * last request, 9 fires when canFire allows it, and 10 steps to the next candidate target.
   */
  public final void actOnDirection() {
    switch(keyState) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        state[15] = keyState;
        // stepTowardDirection returns true only when no turn is needed. A new direction therefore
        // first rotates the body in place, and only then spawns the effect and enters state 7 with
        // stats[2] = stats[22].
        if(stepTowardDirection()) {
          Game.addEffect((short)Game.spriteIds[71], (short)(byte)frameIndices[stats[25]][state[14]], state[8], state[9], 0, 0, true, (byte)1, 0);
          setState((short)7);
          setAmmo(stats[22]);
        }
        stepFacing();
      return;
      case 8:
        stepTowardDirection();
        stepFacing();
      return;
      case 9:
        if(canFire()) {
          startCharge();
        }
        stepTowardDirection();
      return;
      case 10:
        cycleTarget(true);
      return;
    }
  }

  /**
   * State 1 handler. A held direction that is already reached resets stats[2] to stats[24]. A
   * different direction refreshes the animation and sets stats[2] to 2, and the unit still moves
   * that way while turning.
   */
  public final void actWithAim() {
    switch(keyState) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        state[15] = keyState;
        if(stepTowardDirection()) {
          setAmmo(stats[24]);
          moveInDirection(keyState);
        } else {
          setFrame();
          setAmmo((short)2);
          moveInDirection(keyState);
        }
        stepFacing();
      return;
      case 8:
        stepTowardDirection();
        stepFacing();
        // With no direction key, the unit moves along its body heading each frame while stats[2]
        // counts down. It returns to state 0 once the counter is 0 or below; starting from 3, it
        // moves for four more frames, the last of them switching state.
        if(stats[2] <= 0) {
          setState((short)0);
        } else {
          stats[2]--;
        }
        moveInDirection(state[14]);
      return;
      case 9:
        if(canFire()) {
          startCharge();
        }
        stepTowardDirection();
      return;
      case 10:
        cycleTarget(true);
      return;
    }
  }

  public final void handleStun() {
    // Adds body and aim turning to the base stun handling on each frame that state 6 runs.
    super.handleStun();
    stepTowardDirection();
    stepFacing();
  }

  /**
   * Moves one step along facing per frame and leaves state 3 only once stats[2] goes negative, so
   * a counter of 3 gives four moves here.
   */
  public final void tickDown() {
    moveInDirection(facing);
    stats[2]--;
    if(stats[2] < 0) {
      setState((short)0);
    }
  }

  public final boolean takeHit(int attackerX, int attackerY, int hitType, int damage) {
    // Only hitType 1 with damage above 20 sets knock-back steps: 21-50 gives 1, 51-80 gives 3,
    // 81-110 gives 5 and above 110 gives 7, so damage 60 stores 3 in stats[2].
    if(hitType == 1 && damage > 20) {
      if(damage >= 20 && damage <= 50) {
        chargeLevel = 1;
      } else if(damage > 50 && damage <= 80) {
        chargeLevel = 3;
      } else if(damage > 80 && damage <= 110) {
        chargeLevel = 5;
      } else {
        chargeLevel = 7;
      }
      setAmmo(chargeLevel);
      // facing becomes the 8-way direction of the vector from the attacker to the unit, and the
      // knock-back moves follow it.
      facing = Actor.directionOf(state[8] - attackerX, state[9] - attackerY, 8);
    }
    if(hitType == 1) {
      // Any hitType 1 hit shakes the view, whatever its damage, and vibrates the device only when
      // that option is enabled.
      Game.startShake(4, 300);
      if(Game.vibrationEnabled) {
        Display.getDisplay(CMIDlet.instance).vibrate(1000);
      }
    }
    stats[0] -= damage;
    // At zero health or below, the unit spawns an effect chosen by stats[25], notifies Game,
    // enters state 4 and, if knocked back, takes its first step; recharge spends the rest of
    // stats[2]. Every path returns true.
    if(stats[0] <= 0) {
      addEffect((short)Game.spriteIds[71], (stats[25] == 0 ? (short)57 : (short)58), state[8], state[9], 0, 0, true, (byte)1, 100);
      onDeath();
      Game.onActorDied(this);
      setState((short)4);
      if(hitType == 1 && damage > 20) {
        moveInDirection(facing);
      }
      return true;
    }
    // A surviving knock-back takes one step now and leaves the remaining steps to tickDown in
    // state 3.
    if(hitType == 1 && damage > 20) {
      moveInDirection(facing);
      setState((short)3);
    }
    return true;
  }

  public final void checkTrigger() {
    // State 5 handler. Flags 8 and 16 are cleared only once stats[4] is 0 and the animation has
    // ended.
    if(stats[4] == 0) {
      if(isAnimDone()) {
        clearFlag(8);
        clearFlag(16);
      }
    }
  }

  /**
   * State 4 handler. The unit spends the remaining stats[2] at one step per frame along facing,
   * and once the animation ends it sets flag 1024 and passes to state 5.
   */
  public final void recharge() {
    if(stats[2] > 0) {
      stats[2]--;
      moveInDirection(facing);
    }
    if(isAnimDone()) {
      setFlag(1024);
      setState((short)5);
    }
  }

  /**
   * State 7 handler. While the held direction matches the body heading, the unit moves and
   * stats[2] rises by one on every even tick until it reaches stats[24], then the unit switches to
   * state 1; going from 2 to 6 takes about eight frames. A direction that needs turning drops
   * straight back to state 0.
   */
  public final void chargeAttack() {
    switch(keyState) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        state[15] = keyState;
        if(stepTowardDirection()) {
          moveInDirection(keyState);
          if(stats[2] < stats[24]) {
            if(tickCount % 2 == 0) {
              stats[2]++;
            }
          } else {
            setState((short)1);
          }
        } else {
          setState((short)0);
        }
        stepFacing();
      return;
      case 8:
        stepTowardDirection();
        stepFacing();
        if(stats[2] <= 0) {
          setState((short)0);
        } else {
          stats[2]--;
        }
        moveInDirection(state[14]);
      return;
      case 9:
        if(canFire()) {
          startCharge();
        }
        stepTowardDirection();
      return;
      case 10:
        cycleTarget(true);
      return;
    }
  }

  public final void readInput() {
    // keyState starts at 8, meaning no direction. Two-key combinations and their single codes are
    // tested first, so a diagonal wins over either of its parts. The checks for 9 and 10 come last
    // and override any direction, with 10 winning over 9.
    keyState = 8;
    if((Keys.isDown(260) && Keys.isDown(65)) || Keys.isDown(32)) {
      keyState = 5;
    } else if((Keys.isDown(1032) && Keys.isDown(65)) || Keys.isDown(128)) {
      keyState = 3;
    } else if((Keys.isDown(260) && Keys.isDown(4098)) || Keys.isDown(2048)) {
      keyState = 7;
    } else if((Keys.isDown(1032) && Keys.isDown(4098)) || Keys.isDown(8192)) {
      keyState = 1;
    } else if(Keys.isDown(65)) {
      keyState = 4;
    } else if(Keys.isDown(4098)) {
      keyState = 0;
    } else if(Keys.isDown(260)) {
      keyState = 6;
    } else if(Keys.isDown(1032)) {
      keyState = 2;
    }
    if(Keys.isDown(262656)) {
      keyState = 9;
    }
    if(Keys.isDown(16)) {
      keyState = 10;
    }
    if(Keys.isDown(16384)) {
      updateCooldown(true);
    }
  }

  /**
   * chargeTicks climbs by one per update, up to 300. When called with true at 300 or more, it
   * spends one use from GameState and restarts at 0. With no uses left it is held at 0, so it
   * cannot build up ahead of time. It is static, so every instance shares it.
   */
  public final void updateCooldown(boolean released) {
    if(GameState.remaining() == 0) {
      chargeTicks = 0;
      return;
    }
    if(released) {
      if(chargeTicks >= 300) {
        GameState.use();
        chargeTicks = 0;
      }
    } else if(chargeTicks < 300) {
      chargeTicks++;
    }
  }

  public final void paint(Graphics g, int x, int y) {
    // Draw offset applied while the primary weapon fires, chosen by the aim direction.
    int offX = 0, offY = 0;
    // Kind 0 draws a lower layer on the body heading and then an upper layer on the 16-step aim
    // heading, while other kinds draw one layer on the body heading. The offsets apply only while
    // primaryFiring is set; for example, kind 0 aiming at step 4 shifts x by -2.
    if(stats[21] == 0) {
      switch(stateCopy[14]) {
        case 0: offY = -2; break;
        case 1: case 2: case 3: offX = -1; offY = -1; break;
        case 4: offX = -2; break;
        case 5: case 6: case 7: offX = -1; offY = 1; break;
        case 8: offY = 2; break;
        case 9: case 10: case 11: offX = 1; offY = 1; break;
        case 12: offX = 2; break;
        case 13: case 14: case 15: offX = 1; offY = -1; break;
      }
    } else {
      // For kinds other than 0 the aim heading equals the body heading, from 0 to 7, so these
      // cases cover every value.
      switch(stateCopy[14]) {
        case 0: offY = -2; break;
        case 1: case 2: case 3: offX = -1; offY = 1; break;
        case 4: offY = 2; break;
        case 5: case 6: case 7: offX = 1; offY = -1; break;
      }
    }
    if(stats[21] == 0) {
      switch(state[3]) {
        case 0:
          // idle
          short rt1 = state[6];
          SpriteFrame st1 = Actor.sprites[rt1];
          // In the lower layer, secondary firing swaps in frame set 4. In the upper layer, primary
          // firing swaps frame set 0 for set 2.
          if(secondaryFiring) {
            st1.drawFrame(g, 4, state[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          } else {
            st1.drawFrame(g, 1, state[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          }
          // draw torso
          SpriteFrame st2 = Actor.sprites[rt1];
          if(primaryFiring) {
            st2.drawFrame(g, 2, stateCopy[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          } else {
            st2.drawFrame(g, 0, stateCopy[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          }
        break;
        case 1: case 6:
          short rt3 = state[6];
          SpriteFrame st3 = Actor.sprites[rt3];
          if(secondaryFiring) {
            st3.drawFrame(g, 4, state[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          } else {
            // While moving or stunned, the lower layer plays the running animation from state[7]
            // and frameData[0] instead of a fixed set.
            st3.drawFrame(g, state[7], frameData[0], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          }
          // draw torso
          SpriteFrame st4 = Actor.sprites[rt3];
          if(primaryFiring) {
            st4.drawFrame(g, 2, stateCopy[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          } else {
            st4.drawFrame(g, 0, stateCopy[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          }
        break;
        case 4:
          // destroyed
          short rt5 = state[6];
          SpriteFrame st5 = Actor.sprites[rt5];
          // Destroyed units are drawn from the running animation alone, with no firing offset.
          st5.drawFrame(g, state[7], frameData[0], x, y, false);
        break;
        case 3:
          // tick down
          short rt6 = state[6];
          SpriteFrame st6 = Actor.sprites[rt6];
          st6.drawFrame(g, 1, state[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          // draw torso
          SpriteFrame st7 = Actor.sprites[rt6];
          st7.drawFrame(g, 0, stateCopy[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
        break;
        case 5:
          // check trigger
          short rt8 = state[6];
          SpriteFrame st8 = Actor.sprites[rt8];
          st8.drawFrame(g, state[7], frameData[0], x, y, false);
        break;
        case 7:
          // charging
          short rt9 = state[6];
          SpriteFrame st9 = Actor.sprites[rt9];
          st9.drawFrame(g, state[7], frameData[0], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          // draw torso
          SpriteFrame st10 = Actor.sprites[rt9];
          if(primaryFiring) {
            st10.drawFrame(g, 2, stateCopy[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          } else {
            st10.drawFrame(g, 0, stateCopy[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          }
        break;
      }
    } else {
      switch(state[3]) {
        case 0:
          // idle
          short rt1 = state[6];
          SpriteFrame st1 = Actor.sprites[rt1];
          // For kinds other than 0, primary firing takes priority over secondary, and only primary
          // applies the offset.
          if(primaryFiring) {
            st1.drawFrame(g, 1, state[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          } else if(secondaryFiring) {
            st1.drawFrame(g, 3, state[14], x, y, false);
          } else {
            st1.drawFrame(g, 0, state[14], x, y, false);
          }
        break;
        case 1:
          // moving
          short rt3 = state[6];
          SpriteFrame st3 = Actor.sprites[rt3];
          if(primaryFiring) {
            st3.drawFrame(g, 1, state[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          } else if(secondaryFiring) {
            st3.drawFrame(g, 3, state[14], x, y, false);
          } else {
            st3.drawFrame(g, state[7], frameData[0], x, y, false);
          }
        break;
        case 4:
          // destroyed
          short rt5 = state[6];
          SpriteFrame st5 = Actor.sprites[rt5];
          st5.drawFrame(g, state[7], frameData[0], x, y, false);
        break;
        case 3:
          // tick down
          short rt6 = state[6];
          SpriteFrame st6 = Actor.sprites[rt6];
          st6.drawFrame(g, 0, state[14], x, y, false);
        break;
        case 5:
          // check trigger
          short rt8 = state[6];
          SpriteFrame st8 = Actor.sprites[rt8];
          st8.drawFrame(g, state[7], frameData[0], x, y, false);
        break;
        case 6:
          short rt10 = state[6];
          SpriteFrame st10 = Actor.sprites[rt10];
          if(primaryFiring) {
            st10.drawFrame(g, 1, state[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          } else if(secondaryFiring) {
            st10.drawFrame(g, 3, state[14], x, y, false);
          } else {
            st10.drawFrame(g, state[7], frameData[0], x, y, false);
          }
        break;
        case 7:
          // charging
          short rt11 = state[6];
          SpriteFrame st11 = Actor.sprites[rt11];
          // draw legs
          st11.drawFrame(g, state[7], frameData[0], x, y, false);
          // draw torso
          if(primaryFiring) {
            // In state 7 the same sprite is drawn a second time, over the running animation drawn
            // just above.
            st11.drawFrame(g, 1, state[14], primaryFiring ? (x + offX) : x, primaryFiring ? (y + offY) : y, false);
          } else if(secondaryFiring) {
            st11.drawFrame(g, 3, state[14], x, y, false);
          } else {
            st11.drawFrame(g, state[7], frameData[0], x, y, false);
          }
        break;
      }
    }
    paintOverlay(g, x, y, 100);
    paintMarker(g);
  }

  // ===== WEAPONS =====

  public boolean primaryFiring = false;

  /**
   * Counts frames since the last primary shot, capped at stats[8]. canFire compares it against
   * that limit.
   */
  public int fireTick = 0;

  /**
   * The knock-back length takeHit last stored in stats[2]; it starts at 3.
   */
  public short chargeLevel = 3;

  public final void setAmmo(short n) {
    stats[2] = n;
  }

  /**
   * A negative stats[7] disables the primary weapon entirely. Otherwise firing waits until
   * fireTick reaches stats[8].
   */
  public final boolean canFire() {
    if(stats[7] >= 0) {
      if(fireTick >= stats[8]) {
        return true;
      }
    }
    return false;
  }

  public final void startCharge() {
    primaryFiring = true;
    fireTick = 0;
  }

  /**
   * Runs in states 0, 1, 3 and 7. When primaryFiring was set this frame, it restarts the reload,
   * spawns a muzzle effect at the weapon attach point for the unit kind and launches missile type
   * stats[7] toward aimX and aimY. Otherwise it only advances fireTick.
   */
  public final void fireProjectile() {
    if(stats[7] >= 0) {
      if(primaryFiring) {
        fireTick = 0;
        if(stats[21] == 0) {
          spawnPoint = Actor.attachPoint(state[6], (short)2, stateCopy[14], state[8], state[9]);
          addEffect(state[6], (short)3, spawnPoint[0], spawnPoint[1], 0, 0, true, (byte)1, 100);
        } else if(stats[21] == 1) {
          spawnPoint = Actor.attachPoint(state[6], (short)1, stateCopy[14], state[8], state[9]);
          addEffect(state[6], (short)2, spawnPoint[0], spawnPoint[1], 0, 0, true, (byte)1, 100);
        }
        if(targetIndex == -1) {
          Missile.launch(spawnPoint[0], spawnPoint[1], stats[7], aimX, aimY, 25, stats[9]);
        } else {
          // With a target locked but the aim still turning, the shot goes along the current aim
          // angle at distance stats[15] instead of straight at the target.
          if(stateCopy[14] == stateCopy[15]) {
            Missile.launch(spawnPoint[0], spawnPoint[1], stats[7], aimX, aimY, 25, stats[9]);
          } else {
            int adjustY, adjustX;
            short angle = currentAimAngle();
            adjustX = state[8] + MathUtil.offsetX(stats[15], angle);
            adjustY = state[9] + MathUtil.offsetY(stats[15], angle);
            Missile.launch(spawnPoint[0], spawnPoint[1], stats[7], adjustX, adjustY, 25, stats[9]);
          }
        }
      } else if(fireTick < stats[8]) {
        fireTick++;
      }
    }
  }

  // ===== MOVEMENT =====

  private short keyState;

  /**
   * Frames since the last aim step, compared with stats[19] in stepFacing.
   */
  public int turnTick = 0;

  /**
   * Frames since the last body step, compared with stats[20] in stepTowardDirection.
   */
  public int moveTick = 0;

  /**
   * Holds up to ten candidate actor ids, with -1 marking free slots. Entries fill from index 0
   * with no gaps, which cycleTarget relies on when it stops at the first -1.
   */
  public int[] targetsInRange = new int[10];

  public int[] secondaryTargets = new int[10];

  /**
   * Position of targetId within targetsInRange, or -1 when nothing is locked.
   */
  public int targetIndex = -1;

  public short[] stateCopy;

  public int aimX = 0;

  public int aimY = 0;

  public boolean secondaryFiring = false;

  public int secondaryTick = 0;

  public int targetId = -1;

  public int secondaryTargetId = -1;

  public static int chargeTicks = 0;

  public final boolean canSecondary() {
    // Needs a secondary weapon (stats[10] not negative), a found target and secondaryTick at or
    // above stats[11].
    if(stats[10] >= 0) {
      if(secondaryTargetId != -1) {
        if(secondaryTick >= stats[11]) {
          return true;
        }
      }
    }
    return false;
  }

  public final void startSecondary() {
    secondaryFiring = true;
    secondaryTick = 0;
  }

  /**
   * Secondary fire needs no key. Whenever a target is found and the cooldown has elapsed, it
   * launches missile type stats[10] from the body-heading attach point toward the target's current
   * position, then restarts the count.
   */
  public final void fireSecondary() {
    if(stats[10] >= 0) {
      if(canSecondary()) {
        startSecondary();
      }
      if(secondaryFiring) {
        secondaryTick = 0;
        if(stats[21] == 0) {
          spawnPoint = Actor.attachPoint(state[6], (short)4, state[14], state[8], state[9]);
        } else if(stats[21] == 1) {
          spawnPoint = Actor.attachPoint(state[6], (short)3, state[14], state[8], state[9]);
        }
        // canSecondary requires secondaryTargetId to be set, so this index points at the target
        // chosen in this frame's scan.
        Missile.launch(spawnPoint[0], spawnPoint[1], stats[10], Game.actors[secondaryTargetId].state[8], Game.actors[secondaryTargetId].state[9], 25, stats[12]);
      } else if(secondaryTick < stats[11]) {
        secondaryTick++;
      }
    }
  }

  /**
   * Turns state[14] one step toward state[15] the shorter way round the eight headings, roughly
   * once per stats[20] frames, and a difference of exactly 4 turns upward. From 1 to 7 the
   * difference 6 exceeds 4, so it steps to 0 and then wraps to 7.
   */
  public final boolean stepTowardDirection() {
    if(state[14] != state[15]) {
      if((state[15] > state[14] && state[15] - state[14] <= 4) || (state[15] < state[14] && state[14] - state[15] > 4)) {
        if(moveTick >= stats[20]) {
          state[14]++;
          moveTick = 0;
        }
        if(state[14] > 7) {
          state[14] = 0;
        }
      } else {
        if(moveTick >= stats[20]) {
          state[14]--;
          moveTick = 0;
        }
        if(state[14] < 0) {
          state[14] = 7;
        }
      }
      moveTick++;
    } else {
      moveTick = 0;
      return true;
    }
    return false;
  }

  public final boolean stepFacing() {
    // For kind 0 with no target, the requested aim is twice the requested body heading, mapping 8
    // steps onto 16; with a lock it is the 16-step direction to aimX and aimY. The aim then turns
    // the shorter way, one step per stats[19] frames, with a difference of 8 turning upward. Other
    // kinds snap the aim to the body heading at once.
    if(stats[21] == 0) {
      if(targetId == -1) {
        stateCopy[15] = (short)(2 * state[15]);
      } else {
        stateCopy[15] = relativeDir(aimX, aimY, 16);
      }
      if(stateCopy[14] != stateCopy[15]) {
        if((stateCopy[15] > stateCopy[14] && stateCopy[15] - stateCopy[14] <= (8)) || (stateCopy[15] < stateCopy[14] && stateCopy[14] - stateCopy[15] > (8))) {
          if(turnTick >= stats[19]) {
            stateCopy[14]++;
            turnTick = 0;
          }
          if(stateCopy[14] > 15) {
            stateCopy[14] = 0;
          }
        } else {
          if(turnTick >= stats[19]) {
            stateCopy[14]--;
            turnTick = 0;
          }
          if(stateCopy[14] < 0) {
            stateCopy[14] = 15;
          }
        }
        turnTick++;
      } else {
        turnTick = 0;
        return true;
      }
    } else {
      stateCopy[15] = state[14];
      stateCopy[14] = stateCopy[15]; // force direction move
      return true;
    }
    return false;
  }

  /**
   * Places the aim point stats[15] units along the aim angle when nothing is locked, or on the
   * locked actor otherwise. stepFacing and fireProjectile use it later in the same frame.
   */
  public final void updateAim() {
    if(targetId == -1) {
      short rt1;
      rt1 = currentAimAngle();
      aimX = state[8] + MathUtil.offsetX(stats[15], rt1);
      aimY = state[9] + MathUtil.offsetY(stats[15], rt1);
      // no target locked
      Game.setCrosshair((short)66);
    } else {
      aimX = Game.actors[targetId].state[8];
      aimY = Game.actors[targetId].state[9];
      // target locked
      Game.setCrosshair((short)67);
    }
  }

  /**
   * Rebuilds the candidates every frame from hostile, active actors inside the area given by the
   * aim angle, stats[13] and stats[15], and only the first ten matches fit. The lock is then kept
   * if still present, or moved to the first candidate.
   */
  public final void scanTargets() {
    for(int j = 0; j < targetsInRange.length; j++) {
      targetsInRange[j] = -1;
    }
    targetIndex = -1;
    short angle = currentAimAngle();
    for(int i = 0; i < Game.actorCount; i++) {
      if(Game.actors[Game.activeIds[i]] != null && Game.actors[Game.activeIds[i]].isHostile() && Game.actors[Game.activeIds[i]].isActive()) {
        if(MathUtil.inArea(angle,
                                   state[8],
                                   state[9],
                                   stats[13],
                                   stats[15],
                                   Game.actors[Game.activeIds[i]].state[8],
                                   Game.actors[Game.activeIds[i]].state[9])) {
          addTarget(Game.activeIds[i]);
        }
      }
    }
    cycleTarget(false);
  }

  public final void addTarget(int i) {
    for(int j = 0; j < targetsInRange.length; j++) {
      if(targetsInRange[j] == -1) {
        targetsInRange[j] = i;
        return;
      }
    }
  }

  /**
   * Automatic selection resets targetIndex to the lock's current slot. Manual cycling runs after
   * this frame's scan, so holding the key advances one candidate per frame. With three candidates
   * and targetIndex 2, the next index is 0. With no candidates, manual cycling changes nothing.
   */
  public final void cycleTarget(boolean cycle) {
    boolean newTarget;
    int total;
    if(!cycle) {
      // init targeting
      if(targetsInRange[0] == -1) {
        // no targets
        targetId = -1;
        targetIndex = -1;
      } else {
        newTarget = false;
        for(int i = 0; i < targetsInRange.length; i++) {
          if(targetsInRange[i] == -1) {
            break;
          } else {
            if(targetsInRange[i] == targetId) {
              newTarget = true;
              targetIndex = i;
              break;
            }
          }
        }
        if(!newTarget) {
          // change target
          targetId = targetsInRange[0];
          targetIndex = 0;
        }
      }
    } else {
      // changing targets
      total = targetsInRange.length;
      for(int i = 0; i < targetsInRange.length; i++) {
        if(targetsInRange[i] == -1) {
          total = i;
          break;
        }
      }
      // Manual cycling steps to the next index and wraps to 0 past the last candidate; a full
      // list counts all its entries.
      if(total > 0) {
        targetIndex++;
        if(targetIndex >= total) {
          targetIndex = 0;
        }
        targetId = targetsInRange[targetIndex];
      }
    }
  }

  /**
   * Reads the aim heading as one of 16 steps for kind 0 and one of 8 otherwise, then converts it
   * to an angle.
   */
  public final short currentAimAngle() {
    short angle;
    int directions;
    if(stats[21] == 0) {
      directions = 16;
      angle = Actor.directionToAngle(stateCopy[14], directions);
    } else {
      directions = 8;
      angle = Actor.directionToAngle(stateCopy[14], directions);
    }
    return angle;
  }

  public final void scanSecondaryTargets() {
    for(int j = 0; j < secondaryTargets.length; j++) {
      secondaryTargets[j] = -1;
    }
    short angle = secondaryAngle();
    for(int i = 0; i < Game.actorCount; i++) {
      // Secondary targets must carry flag 128 or 256, have type 8, be active and lie in the
      // body-heading cone given by stats[16] and stats[18]. The first match is chosen.
      if(Game.actors[Game.activeIds[i]] != null && (Game.actors[Game.activeIds[i]].hasFlag(128) || Game.actors[Game.activeIds[i]].hasFlag(256)) && Actor.hasFlag(Game.actors[Game.activeIds[i]], 8) && Game.actors[Game.activeIds[i]].isActive()) {
        if(MathUtil.inArea(angle,
                                   state[8],
                                   state[9],
                                   stats[16],
                                   stats[18],
                                   Game.actors[Game.activeIds[i]].state[8],
                                   Game.actors[Game.activeIds[i]].state[9])) {
          addSecondaryTarget(Game.activeIds[i]);
        }
      }
    }
    selectSecondaryTarget();
  }

  public final void addSecondaryTarget(int i) {
    for(int j = 0; j < secondaryTargets.length; j++) {
      if(secondaryTargets[j] == -1) {
        secondaryTargets[j] = i;
        return;
      }
    }
  }

  /**
   * Always takes the first match in scan order; the secondary target is never cycled.
   */
  public final void selectSecondaryTarget() {
    if(secondaryTargets[0] == -1) {
      secondaryTargetId = -1;
    } else {
      secondaryTargetId = secondaryTargets[0];
    }
  }

  /**
   * Uses the body heading, not the aim heading, so secondary targeting follows where the body
   * points.
   */
  public final short secondaryAngle() {
    return Actor.directionToAngle(state[14], 8);
  }

  /**
   * Each other actor that Level reports at the unit's position and that is alive, active and
   * carries flag 2 takes a type-2 hit of 1000 damage from a point near the unit.
   */
  public final void pushNearby() {
    short[] neighbours;
    Actor neighbour;
    if((neighbours = Level.actorsAt(state[8], state[9])) != null) {
      for(int i = 0; i < neighbours.length; i++) {
        if((neighbour = Game.actorById(neighbours[i])) != this) {
          if(neighbour != null) {
            // the checks are identical, so only the first branch can run
            if(!neighbour.isDestroyed() && neighbour.isActive() && Actor.hasFlag(neighbour, 2)) neighbour.takeHit(state[8] + offsets[0], state[9] + offsets[1], 2, 1000);
            else if(!neighbour.isDestroyed() && neighbour.isActive() && Actor.hasFlag(neighbour, 2)) neighbour.takeHit(state[8] + offsets[2], state[9] + offsets[3], 2, 1000);
            else if(!neighbour.isDestroyed() && neighbour.isActive() && Actor.hasFlag(neighbour, 2)) neighbour.takeHit(state[8] + offsets[0], state[9] + offsets[3], 2, 1000);
            else if(!neighbour.isDestroyed() && neighbour.isActive() && Actor.hasFlag(neighbour, 2)) neighbour.takeHit(state[8] + offsets[2], state[9] + offsets[1], 2, 1000);
            else if(!neighbour.isDestroyed() && neighbour.isActive() && Actor.hasFlag(neighbour, 2)) neighbour.takeHit(state[8], state[9], 2, 1000);
          }
        }
      }
    }
  }

  /**
   * Gives the direction from the unit's position to the point tx, ty, in dirCount steps.
   */
  public final short relativeDir(int tx, int ty, int dirCount) {
    return Actor.directionOf(tx - state[8],
                                 ty - state[9],
                                 dirCount);
  }

  public final void clearFlags() {
    secondaryFiring = false;
    primaryFiring = false;
  }

  // ===== MISC =====

  public static short[][] unitTemplates;

  /**
   * Holds effect frame numbers indexed by stats[25] and body heading.
   */
  public int[][] frameIndices;


  /**
   * Holds the 8-way direction used by knock-back moves. It is set by takeHit and read by tickDown
   * and recharge.
   */
  public int facing;

  /**
   * The first index is the unit kind, the second is state[3] and the third is the body heading.
   * Each non-zero entry in the kind-1 table is one lower than the matching entry for kind 0.
   */
  public static final short[][][] unitFrames;

  static {
    unitFrames = new short[][][] {
      new short[][] {
        {0, 0, 0, 0, 0, 0, 0, 0},
        {13, 14, 15, 16, 17, 18, 19, 20},
        new short[] {},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {21, 22, 23, 24, 21, 22, 23, 24},
        {21, 22, 23, 24, 21, 22, 23, 24},
        {13, 14, 15, 16, 17, 18, 19, 20},
        {5, 6, 7, 8, 9, 10, 11, 12},
        new short[] {}
      },
      new short[][] {
        {0, 0, 0, 0, 0, 0, 0, 0},
        {12, 13, 14, 15, 16, 17, 18, 19},
        new short[] {},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {20, 21, 22, 23, 20, 21, 22, 23},
        {20, 21, 22, 23, 20, 21, 22, 23},
        {12, 13, 14, 15, 16, 17, 18, 19},
        {4, 5, 6, 7, 8, 9, 10, 11},
        new short[] {}
      }
    };
  }
}
