import javax.microedition.lcdui.Graphics;

/**
 * A sprite with blank placeholder art: every frame of every animation is a plain rectangle, filled
 * with palette entry 0 and outlined with entry 1 (12-bit 0xRGB colours, -1 for none). Each
 * animation has the same number of frames and ticks per frame. Attach points lie at a distance
 * from the anchor along a direction of the point's own direction count.
 */
public final class SpriteFrame {

  /** The body rectangle {x1, y1, x2, y2} around the anchor. */
  public short[] box;

  public short[] palette;

  public int frames;

  public int ticks;

  /** Per attach point: its direction count and its distance. */
  public short[][] points;

  public SpriteFrame(int width, int height, short[] palette, int frames, int ticks, short[][] points) {
    // Halves truncate toward zero: width 5 gives -2 to 2, a box 4 wide.
    this.box = new short[] {(short)(-width / 2), (short)(-height / 2), (short)(width / 2), (short)(height / 2)};
    this.palette = palette;
    this.frames = frames;
    this.ticks = ticks;
    this.points = points;
  }

  public final void draw(Graphics g, int animation, int frame, int x, int y, boolean flip) {
    draw(g, animation, frame, x, y, flip, null);
  }

  public final void drawFrame(Graphics g, int animation, int frame, int x, int y, boolean flip) {
    draw(g, animation, frame, x, y, flip, null);
  }

  public final void draw(Graphics g, int animation, int frame, int x, int y, boolean flip, short[] colours) {
    if (colours == null) {
      colours = palette;
    }
    int width = box[2] - box[0];
    int height = box[3] - box[1];

    // A colour of -1 skips the fill or the outline.
    if (colours[0] != -1) {
      g.setColor(rgb(colours[0]));
      g.fillRect(x + box[0], y + box[1], width, height);
    }
    if (colours[1] != -1) {
      g.setColor(rgb(colours[1]));
      // MIDP drawRect covers width + 1 by height + 1 pixels, so the outline reaches one past the
      // fill on the right and bottom.
      g.drawRect(x + box[0], y + box[1], width, height);
    }
  }

  /** Moves the cursor {frame, tick} on by one tick; both are 0 again when a cycle completes. */
  public final void advanceFrame(int animation, short[] cursor) {
    // With ticks at 0 or less the frame moves on every call; with frames at 0 or less it stays 0.
    if (++cursor[1] >= ticks) {
      cursor[1] = 0;
      if (++cursor[0] >= frames) {
        cursor[0] = 0;
      }
    }
  }

  public final short[] createPalette() {
    // A copy, so a caller can recolour it without changing this sprite's palette.
    short[] copy = new short[palette.length];
    System.arraycopy(palette, 0, copy, 0, palette.length);
    return copy;
  }

  private static int rgb(int colour) {
    // Each 4-bit channel times 17 spans 0 to 255: 0xF80 becomes 0xFF8800.
    return ((colour >> 8 & 15) * 17) << 16 | ((colour >> 4 & 15) * 17) << 8 | (colour & 15) * 17;
  }
}
