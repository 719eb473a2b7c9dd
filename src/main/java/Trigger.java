/**
 * A trigger actor that starts a script when the player enters its sense area or when triggered is
 * set. On activation it becomes Game.activeTrigger, loads the script named by props[1] and resets
 * scriptStep to -1. It also sends command 0 to the first hero when that hero has flag 8, and
 * resets the keys. If props[7] is 1 and the trigger is removed, update returns false.
 */
public final class Trigger extends Actor {

  public boolean triggered = false;

  public final void init() {
  }

  public final void setFrame() {
  }

  public final boolean update() {
    Actor player;
    boolean isActivated;
    short [] area;
    int heroCount;
    
    if (this.props[7] == 1 && this.isRemoved()) {
      return false;
    }

    if (this.props[7] == 0 && Game.activeTrigger != this) {
      player = Game.player;

      area = this.getSenseArea();

      isActivated = this.triggered || MathUtil.contains(player.props[8], player.props[9], area[0], area[1], area[2], area[3]);

      if (isActivated) {
        // Any other active trigger gets triggerState -1, and this trigger marks itself with flag
        // 1024 as it takes over.
        if (Game.activeTrigger != null && Game.activeTrigger != this) {
          Game.activeTrigger.triggerState = -1;
          setFlag(1024);
        }

        Game.activeScript = Game.findScript(this.props[1]);
        Game.activeTrigger = this;
        Game.scriptStep = -1;

        // Fixed at 1, so only heroes[0] is checked.
        heroCount = 1;

        for (int i = 0; i < heroCount; i++) {
          if (Game.heroes[i].hasFlag(8)) {
            Game.heroes[i].onCommand((short)0);
          }
        }

        Keys.reset();
      }
    }

    return true;
  }

}
