/*
 * Plays a sprite animation for a set number of full cycles and tells the caller when to remove it.
 * The constructor or restart sets the sprite, frame and life and rewinds the two-element cursor.
 * Each draw call then advances that cursor, paints one frame and counts a cycle whenever the
 * cursor is back at zero. Drawing happens only while the caller's actor state equals the phase
 * fixed at construction.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Class to define an animation effect that plays for a set number of
 * animation cycles, drawn either at world coordinates or relative to an actor.
 */
public final class AnimEffect {

  public AnimEffect(short spriteIndex,
                    short frame,
                    int drawX,
                    int drawY,
                    int offsetX,
                    int offsetY,
                    boolean worldCoordinates,
                    int lifeSpan,
                    int actorState) {
    this.spriteIndex = spriteIndex;
    this.frame = frame;
    resetOffset();
    this.drawX = drawX;
    this.drawY = drawY;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.worldCoords = worldCoordinates;
    this.lifeTicks = lifeSpan;
    this.phase = actorState;
  }

  /**
   * Returns true only on the call where lifeTicks drops to exactly zero, so a lifeSpan of 0 or
   * less goes negative and never yields true. Calls made while actorState differs from phase leave
   * both the cursor and lifeTicks untouched.
   */
  public final boolean draw(Graphics g, int actorX, int actorY, int actorState) {
    boolean deleteOnComplete = false;

    if(this.phase == actorState) {
      // The cursor advances before painting, so the cycle check below sees the position just
      // drawn.
      applyOffset();

      try {
        SpriteFrame st = Actor.sprites[spriteIndex];
        if(worldCoords) {
          // World-coordinate effects are shifted by the camera: drawX 150 with Game.cameraX 100
          // paints at screen x 50. Other effects follow the actor's position plus the fixed
          // offset.
          st.drawFrame(g, frame, frameOffset[0], drawX - Game.cameraX, drawY - Game.cameraY, false);
        } else {
          st.drawFrame(g, frame, frameOffset[0], actorX + offsetX, actorY + offsetY, false);
        }
      } catch (Exception e) {
        // A failed draw is only printed, and the cycle still counts toward lifeTicks.
        e.printStackTrace();
      }

      // lifeTicks counts completed animation cycles
      if(isFinished()) {
        lifeTicks--;
        if(lifeTicks == 0) {
          deleteOnComplete = true;
        }
      }
    }
    return deleteOnComplete;
  }

  public short[] frameOffset = new short[2]; // animation cursor; both zero when a cycle has completed

  public short spriteIndex = 0;

  public short frame = 0;

  public int drawX = -100;

  public int drawY = -100;

  public boolean worldCoords;

  public int lifeTicks;

  public int phase = 0;

  public int offsetX = 0;

  public int offsetY = 0;

  public final void resetOffset() {
    clearOffset();
  }

  public final void clearOffset() {
    frameOffset[1] = 0;
    frameOffset[0] = 0;
  }

  public final boolean isFinished() {
    if(frameOffset[0] == 0 &&
            frameOffset[1] == 0) {
      return true;
    }
    return false;
  }

  public final void applyOffset() {
    SpriteFrame st = Actor.sprites[spriteIndex];
    st.advanceFrame(frame, frameOffset);
  }

  /**
   * Reuses this instance for a new effect, while phase, offsetX and offsetY keep their earlier
   * values.
   */
  public final void restart(short spriteIndex, short frame, int drawX, int drawY, boolean worldCoordinates, int lifeSpan) {
    this.spriteIndex = spriteIndex;
    this.frame = frame;
    resetOffset();
    this.drawX = drawX;
    this.drawY = drawY;
    this.worldCoords = worldCoordinates;
    this.lifeTicks = lifeSpan;
  }
}
