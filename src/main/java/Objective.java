/**
 * Each tick, while still active, this actor evaluates a success test and then a failure test and
 * publishes the result in the static phase. Phase 1 means success, -1 failure and 0 undecided. The
 * tests use a tick-count condition and the counts of present actors without flag 1024 in the ally,
 * minion and hostile lists, each passed to Game.compare. Success needs the player to lack flag
 * 1024 and every enabled condition to hold. Failure needs the player to have flag 1024 or any
 * enabled condition to hold. A -1 disables a condition. After a decision the objective
 * deactivates, and later updates return false.
 */
public final class Objective extends Actor {

  private boolean active = true;
  public static byte phase = 0;

  public final void init() {
    this.stats = this.vars = new short[30];
    this.vars[7] = this.props[14];
    this.vars[8] = this.props[34];
    this.vars[9] = this.props[15];
    this.vars[10] = this.props[16];
    this.vars[11] = this.props[17];

    this.vars[12] = 0;

    this.vars[13] = this.props[18];
    // Treats props[19] as minutes and converts it to ticks. For example, 2 minutes at 50 ms per
    // frame gives 2400. Results above 32767 wrap when cast to short.
    this.vars[14] = (short)(this.props[19]*60000/Game.frameMillis);
    this.vars[15] = this.props[20];
    this.vars[16] = this.props[21];
    this.vars[17] = this.props[22];
    this.vars[18] = this.props[23];
    this.vars[19] = this.props[24];
    this.vars[20] = this.props[25];

    this.vars[21] = 0;

    this.vars[22] = this.props[26];
    // The failure time limit is converted the same way as vars[14].
    this.vars[23] = (short)(this.props[27]*60000/Game.frameMillis);
    this.vars[24] = this.props[28];
    this.vars[25] = this.props[29];
    this.vars[26] = this.props[30];
    this.vars[27] = this.props[31];
    this.vars[28] = this.props[32];
    this.vars[29] = this.props[33];

    this.clearFlag(16);
  }

  public final void setFrame() {
  }

  public final boolean update() {
    int count;
    Actor unit;

    boolean done;

    if (!this.active) {
      return false;
    }

    // phase is reset on every active tick, so it only reflects the latest evaluation.
    phase = 0;

    // Objective successful
    if (phase != -1) {
      count = 0;

      done = true & !Game.player.hasFlag(1024);

      // With all four success conditions disabled, success can never be reached.
      if (this.vars[13] == -1 && this.vars[15] == -1 &&
          this.vars[17] == -1 && this.vars[19] == -1) {
        done = false;
      }

      // Each later check runs only while done is still true, so the first failing condition ends
      // the test.
      if (done && this.vars[13] != -1) {
        done &= Game.compare(Game.ticks, this.vars[13], this.vars[14]);
      }

      // The player's side
      if (done && this.vars[15] != -1) {
        count = 0;

        // Counts actors that are present and not flagged 1024.
        for (int i = 0; i < Game.allyTeamCount; i++) {
          if ((unit = Game.actors[Game.allyTeamIndices[i]]) != null) {
            if (!unit.hasFlag(1024)) {
              count++;
            }
          }
        }

        done &= Game.compare(count, this.vars[15], this.vars[16]);
      }

      // Minions
      if (done && this.vars[17] != -1) {
        count = 0;

        for (int i = 0; i < Game.minionCount; i++) {
          if ((unit = Game.actors[Game.minionIndices[i]]) != null) {
            if (!unit.hasFlag(1024)) {
              count++;
            }
          }
        }

        done &= Game.compare(count, this.vars[17], this.vars[18]);
      }

      // The hostile side
      if (done && this.vars[19] != -1) {
        count = 0;

        for (int i = 0; i < Game.hostileCount; i++) {
          try {
            if ((unit = Game.actors[Game.hostileIndices[i]]) != null) {
              if (!unit.hasFlag(1024)) {
                count++;
              }
            }
          } catch (Exception e) {
            System.out.println(""+i);
          }
        }

        done &= Game.compare(count, this.vars[19], this.vars[20]);
      }

      // Because the failure block is skipped when phase is 1, success wins if both tests would
      // pass in the same tick.
      if (done) {
        phase = 1;
        this.active = false;
      }
    }

    // Objective failed
    if (phase != 1) {
      done = false | Game.player.hasFlag(1024);

      // Each later check runs only while nothing has failed yet, so the first condition that holds
      // decides failure.
      if (!done && this.vars[22] != -1) {
        done |= Game.compare(Game.ticks, this.vars[22], this.vars[23]);
      }

      // The player's side
      if (!done && this.vars[24] != -1) {
        count = 0;

        for (int i = 0; i < Game.allyTeamCount; i++) {
          if ((unit = Game.actors[Game.allyTeamIndices[i]]) != null) {
            if (!unit.hasFlag(1024)) {
              count++;
            }
          }
        }

        done |= Game.compare(count, this.vars[24], this.vars[25]);
      }

      // Minions
      if (!done && this.vars[26] != -1) {
        count = 0;

        for (int i = 0; i < Game.minionCount; i++) {
          if ((unit = Game.actors[Game.minionIndices[i]]) != null) {
            if (!unit.hasFlag(1024)) {
              count++;
            }
          }
        }

        done |= Game.compare(count, this.vars[26], this.vars[27]);
      }

      // The hostile side
      if (!done && this.vars[28] != -1) {
        count = 0;

        for (int i = 0; i < Game.hostileCount; i++) {
          if ((unit = Game.actors[Game.hostileIndices[i]]) != null) {
            if (!unit.hasFlag(1024)) {
              count++;
            }
          }
        }

        done |= Game.compare(count, this.vars[28], this.vars[29]);
      }

      if (done) {
        phase = -1;
        this.active = false;
      }
    }

    return true;
  }

}
