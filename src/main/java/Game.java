import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The mission canvas: loads the sprites and the level, runs the frame loop on its own thread every
 * frameMillis while it is CMIDlet's canvas, and paints the map, actors, shots, effects and HUD.
 */
public final class Game extends Canvas implements Runnable {

  /**
   * The frame length. startShake also converts milliseconds to frames with it.
   */
  public static int frameMillis = 100;

  public static int selectedUnit = 0;

  public static int difficulty = 1;

  public static boolean soundOn = true;

  public static boolean vibrationEnabled = true;

  public static Actor[] actors = new Actor[0];

  public static PlayerUnit player;

  public static Actor[] heroes = new Actor[1];

  /** Indices in actors of every actor in play, the player's side, the other side and neither. */
  public static int[] activeIds = new int[0];
  public static int actorCount;
  public static int[] allyTeamIndices = new int[0];
  public static int allyTeamCount;
  public static int[] hostileIndices = new int[0];
  public static int hostileCount;
  public static int[] minionIndices = new int[0];
  public static int minionCount;

  /** Sprite indices by use; entry 71 is the effects sprite. */
  public static byte[] spriteIds = new byte[72];

  public static int ticks;

  public static int score;

  public static int stars;

  public static int mana;

  public static int cameraX;

  public static int cameraY;

  public static short[] screenRect = new short[4];

  public static String[] activeScript;

  public static Trigger activeTrigger;

  public static int scriptStep;

  public static Vector effects = new Vector();

  private static Hashtable scripts = new Hashtable();

  private static Vector spriteList = new Vector();

  private static Vector unitList = new Vector();

  private static int music;

  private static short crosshair = 66;

  private static int shakeAmount;

  private static int shakeFrames;

  private Thread thread;

  public Game() {
    // 128 slots bound a mission's actors, and addActor drops any beyond them. The index lists
    // share the size, so they cannot overflow.
    actors = new Actor[128];
    activeIds = new int[128];
    allyTeamIndices = new int[128];
    hostileIndices = new int[128];
    minionIndices = new int[128];
    effects = new Vector();
    scripts = new Hashtable();
    spriteList = new Vector();
    unitList = new Vector();
    // Statics are reset because a new Game replaces the last mission's state. load fills them, so
    // the reset must come first.
    Missile.flying = new Vector();
    Objective.phase = 0;
    activeScript = null;
    activeTrigger = null;
    ticks = score = stars = mana = shakeFrames = 0;
    Keys.reset();
    // Sprites load first because a level actor's init may look sprites up through getBounds. A
    // failed load is only printed, and play goes on with what was read.
    try {
      load("/sprites.txt");
      load("/level1.txt");
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The lists must exist before the first frame. This needs a player line in the level.
    listActors();
    // A new SoundPlayer forgets the sound of an earlier mission, whose player the host may have
    // closed, so the music starts on a player of its own.
    new SoundPlayer();
    SoundPlayer.playSoundLooped(music, -1);
  }

  // ===== LOADING =====

  /**
   * Reads a text resource of lines of space-separated words; the first word of a line says what it
   * holds and # starts a comment line.
   */
  private static void load(String name) throws Exception {
    // getResourceAsStream gives null for a missing resource, which ends the load with an
    // exception.
    InputStream in = Game.class.getResourceAsStream(name);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int row = 0;

    for (int b; (b = in.read()) != -1;) {
      bytes.write(b);
    }
    in.close();
    String text = new String(bytes.toByteArray(), "UTF-8");

    // Lines split on '\n'; trim also drops a trailing '\r'.
    for (int start = 0, end; start < text.length(); start = end + 1) {
      end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      String line = text.substring(start, end).trim();
      String[] word = split(line);

      if (word.length == 0 || word[0].startsWith("#")) {
        continue;
      }
      if (word[0].equals("sprite")) {
        // Words 1-6 are fixed and pairs follow: 11 words give (11 - 7) / 2 = 2 points. An unpaired
        // last word is ignored.
        short[][] points = new short[(word.length - 7) / 2][];
        for (int i = 0; i < points.length; i++) {
          points[i] = new short[] {(short)number(word[7 + 2 * i]), (short)number(word[8 + 2 * i])};
        }
        spriteList.addElement(new SpriteFrame(number(word[1]), number(word[2]), new short[] {(short)number(word[3]), (short)number(word[4])}, number(word[5]), number(word[6]), points));
        // Rebuilt after each sprite so sprites and frames stay one array and indices follow file
        // order.
        Actor.sprites = Actor.frames = new SpriteFrame[spriteList.size()];
        spriteList.copyInto(Actor.sprites);
      } else if (word[0].equals("spriteid")) {
        // The index must be below 72.
        spriteIds[number(word[1])] = (byte)number(word[2]);
      } else if (word[0].equals("map")) {
        // Tiles start free; the row lines that follow fill them.
        Level.setMap(number(word[1]), number(word[2]), number(word[3]), new byte[number(word[1]) * number(word[2])]);
      } else if (word[0].equals("row")) {
        for (int i = 0; i < Level.cols; i++) {
          // Rows count from the first row line in each file. A row word must be at least cols
          // long; '#' is blocked and any other character free.
          Level.tiles[row * Level.cols + i] = (byte)(word[1].charAt(i) == '#' ? 1 : 0);
        }
        row++;
      } else if (word[0].equals("music")) {
        music = number(word[1]);
      } else if (word[0].equals("specials")) {
        GameState.specials = number(word[1]);
      } else if (word[0].equals("unit")) {
        unitList.addElement(numbers(word, 1));
        PlayerUnit.unitTemplates = new short[unitList.size()][];
        unitList.copyInto(PlayerUnit.unitTemplates);
      } else if (word[0].equals("player")) {
        short[] data = numbers(word, 1);
        player = new PlayerUnit();
        heroes[0] = player;
        // Flags are set before applyState, which may read them.
        player.flags = data[2];
        player.applyState(data);
      } else if (word[0].equals("actor")) {
        short[] data = numbers(word, 2);
        // word[1] names a class with a public no-argument constructor, and its data starts at word
        // 2. Flags are set before initFromData for the same reason as above.
        Actor actor = (Actor)Class.forName(word[1]).newInstance();
        actor.flags = data[2];
        actor.initFromData(data);
      } else if (word[0].equals("script")) {
        Integer id = new Integer(number(word[1]));
        String[] old = findScript(id.intValue());
        String[] lines = new String[old == null ? 1 : old.length + 1];
        if (old != null) {
          System.arraycopy(old, 0, lines, 0, old.length);
        }
        // Takes the text after the id: "script 3 Hello there" gives "Hello there". Lines with the
        // same id append in file order.
        lines[lines.length - 1] = line.substring(line.indexOf(word[1], 6) + word[1].length()).trim();
        scripts.put(id, lines);
      }
    }
  }

  private static String[] split(String line) {
    Vector words = new Vector();

    // Only single spaces separate words. Runs of spaces give no empty words, and tabs stay inside
    // words.
    for (int start = 0, end; start < line.length(); start = end + 1) {
      end = line.indexOf(' ', start);
      if (end < 0) {
        end = line.length();
      }
      if (end > start) {
        words.addElement(line.substring(start, end));
      }
    }
    String[] result = new String[words.size()];
    words.copyInto(result);
    return result;
  }

  private static int number(String word) {
    // "0x1F" gives 31. Callers casting to short wrap values above 32767.
    return word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
  }

  private static short[] numbers(String[] word, int from) {
    short[] data = new short[word.length - from];
    for (int i = 0; i < data.length; i++) {
      data[i] = (short)number(word[from + i]);
    }
    return data;
  }

  /** The lines of a trigger's script, or null. */
  public static String[] findScript(int id) {
    return (String[])scripts.get(new Integer(id));
  }

  // ===== ACTORS =====

  /**
   * Puts an actor into actors at the slot of its id, or the first free slot when that is taken,
   * and makes the slot its id; an actor already there stays where it is. With no free slot the
   * actor is not added.
   */
  public static void addActor(Actor actor) {
    int slot = actor.props[1];

    // Adding an actor twice leaves it where it is.
    if (slot >= 0 && slot < actors.length && actors[slot] == actor) {
      return;
    }
    if (slot < 0 || slot >= actors.length || actors[slot] != null) {
      slot = -1;
      for (int i = 0; i < actors.length && slot < 0; i++) {
        if (actors[i] == null) {
          slot = i;
        }
      }
    }
    if (slot >= 0) {
      actors[slot] = actor;
      actor.props[1] = (short)slot;
    }
  }

  public static Actor actorById(int id) {
    return id >= 0 && id < actors.length ? actors[id] : null;
  }

  /** A new actor of the template's class from a copy of its data, or null with no free slot. */
  public static Actor cloneActor(Actor template) {
    try {
      Actor copy = (Actor)template.getClass().newInstance();
      short[] data = new short[template.props.length];

      System.arraycopy(template.props, 0, data, 0, data.length);
      // -1 forces the first free slot, so the clone never takes the template's. Still -1
      // afterwards means no slot was free, though init has run.
      data[1] = -1;
      copy.flags = template.flags;
      copy.initFromData(data);
      return copy.props[1] < 0 ? null : copy;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * The death callback: the actor is out of the fight (1024). The player's own death sets it once
   * its destroyed animation has played.
   */
  public static void onActorDied(Actor actor) {
    if (actor != player) {
      actor.setFlag(1024);
    }
  }

  public static void addScore(int rank, int points) {
    stars += rank;
    score += points;
  }

  public static void changeMana(int amount) {
    mana += amount;
  }

  /** Rebuilds the lists of actors in play by side and refreshes their bounds. */
  public static void listActors() {
    // Rebuilt every frame. Actors with flag 8 clear drop out, the player's side wins when both
    // side flags are set, and only actors with flag 16 are listed as minions.
    actorCount = allyTeamCount = hostileCount = minionCount = 0;
    player.getBounds();

    for (int i = 0; i < actors.length; i++) {
      Actor actor = actors[i];

      if (actor == null || actor.isRemoved()) {
        continue;
      }
      actor.getBounds();
      activeIds[actorCount++] = i;
      if (actor.isAllyTeam()) {
        allyTeamIndices[allyTeamCount++] = i;
      } else if (actor.isHostile()) {
        hostileIndices[hostileCount++] = i;
      } else if (actor.hasFlag(16)) {
        minionIndices[minionCount++] = i;
      }
    }
  }

  /** Compares amount with operand by operator: 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=. */
  public static boolean compare(int amount, int operator, int operand) {
    switch (operator) {
      case 0:
        return amount == operand;
      case 1:
        return amount != operand;
      case 2:
        return amount < operand;
      case 3:
        return amount <= operand;
      case 4:
        return amount > operand;
      case 5:
        return amount >= operand;
    }
    return false;
  }

  // ===== FRAME LOOP =====

  public void run() {
    // The thread ends once another canvas replaces this one.
    while (CMIDlet.canvas == this) {
      long start = System.currentTimeMillis();

      // paint holds the same lock, so a frame is never painted half-updated.
      synchronized (this) {
        tick();
      }
      repaint();
      try {
        // Sleeps the rest of the frame: a 30 ms tick at 100 sleeps 70. It sleeps at least 1 ms so
        // other threads run when a frame overruns.
        Thread.sleep(Math.max(1, frameMillis - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * One frame: nothing moves once the mission has ended, and a running script holds play until
   * its last line has been stepped past.
   */
  public static void tick() {
    // 1 is complete and -1 failed, as paint shows.
    if (Objective.phase != 0) {
      return;
    }
    if (activeScript != null) {
      // keyPressed steps a script only from 0 upward.
      if (scriptStep < 0) {
        scriptStep = 0;
      }
      if (scriptStep >= activeScript.length) {
        // Setting props[7] to 1 and clearing flag 8 keeps the trigger from running its script
        // again.
        activeTrigger.props[7] = 1;
        activeTrigger.clearFlag(8);
        activeScript = null;
        activeTrigger = null;
      }
      return;
    }
    ticks++;
    // The lists come first so update sees current sides. animate precedes update so isAnimDone
    // reflects this frame.
    listActors();
    player.animate();
    player.update();
    for (int i = 0; i < actors.length; i++) {
      if (actors[i] != null) {
        actors[i].animate();
        actors[i].update();
      }
    }
    Missile.updateAll();
    followPlayer();
  }

  private static void followPlayer() {
    int width = CMIDlet.canvas != null ? CMIDlet.canvas.getWidth() : 176;
    int height = CMIDlet.canvas != null ? CMIDlet.canvas.getHeight() : 208;

    // Centred on the player and clamped to the map: width 176 and player x 50 give -38, hence 0.
    // On a map narrower than the screen the max wins and the camera stays at 0.
    cameraX = Math.max(0, Math.min(player.props[8] - width / 2, Level.width - width));
    cameraY = Math.max(0, Math.min(player.props[9] - height / 2, Level.height - height));
    if (shakeFrames > 0) {
      shakeFrames--;
      // random(2a + 1) - a spans -a to a, so amount 3 shakes by -3 to 3.
      cameraX += MathUtil.random(2 * shakeAmount + 1) - shakeAmount;
      cameraY += MathUtil.random(2 * shakeAmount + 1) - shakeAmount;
    }
    screenRect[0] = (short)cameraX;
    screenRect[1] = (short)cameraY;
    screenRect[2] = (short)(cameraX + width);
    screenRect[3] = (short)(cameraY + height);
  }

  public static void resetView() {
    shakeFrames = 0;
    followPlayer();
  }

  public static void startShake(int amount, int millis) {
    shakeAmount = amount;
    // 500 ms at 100 ms a frame is 5 frames. Under one frame gives no shake.
    shakeFrames = millis / frameMillis;
  }

  public static void setCrosshair(short animation) {
    crosshair = animation;
  }

  /** Adds an effect in world space; Game draws its effects for phase 0. */
  public static void addEffect(short sprite, short animation, int x, int y, int offsetX, int offsetY, boolean world, int life, int phase) {
    effects.addElement(new AnimEffect(sprite, animation, x, y, offsetX, offsetY, world, life, phase));
  }

  public static void drawIcon(Graphics g, int icon, int x, int y) {
    Actor.sprites[spriteIds[71]].drawFrame(g, icon, 0, x, y - 14, false);
  }

  // ===== PAINTING AND KEYS =====

  protected synchronized void paint(Graphics g) {
    int width = getWidth();
    int height = getHeight();

    g.setColor(0x405830);
    g.fillRect(0, 0, width, height);
    g.setColor(0x808080);
    for (int i = 0; i < Level.tiles.length; i++) {
      if (Level.tiles[i] != 0) {
        g.fillRect(i % Level.cols * Level.tileSize - cameraX, i / Level.cols * Level.tileSize - cameraY, Level.tileSize, Level.tileSize);
      }
    }
    // Shown actors and the player, lower draw layers (props[4]) first.
    for (int layer = Integer.MIN_VALUE, next; layer != Integer.MAX_VALUE; layer = next) {
      next = Integer.MAX_VALUE;
      for (int i = -1; i < actors.length; i++) {
        Actor actor = i < 0 ? player : actors[i];

        if (actor != null && actor.hasFlag(16) && actor.props[4] > layer) {
          next = Math.min(next, actor.props[4]);
        }
      }
      for (int i = -1; next != Integer.MAX_VALUE && i < actors.length; i++) {
        Actor actor = i < 0 ? player : actors[i];

        if (actor != null && actor.hasFlag(16) && actor.props[4] == next) {
          actor.paint(g, actor.props[8] - cameraX, actor.props[9] - cameraY);
        }
      }
    }
    Missile.paintAll(g);
    // Backwards so finished effects can be removed during the loop.
    for (int i = effects.size(); --i >= 0;) {
      if (((AnimEffect)effects.elementAt(i)).draw(g, 0, 0, 0)) {
        effects.removeElementAt(i);
      }
    }
    Actor.sprites[spriteIds[71]].drawFrame(g, crosshair, 0, player.aimX - cameraX, player.aimY - cameraY, false);

    g.setColor(0xFFFFFF);
    g.drawString("HP " + player.stats[0] + "  SP " + GameState.remaining() + "  MP " + mana + "  " + score + " *" + stars, 2, 2, Graphics.TOP | Graphics.LEFT);
    // A script line takes precedence over the mission result.
    String message = activeScript != null && scriptStep >= 0 && scriptStep < activeScript.length ? activeScript[scriptStep]
        : Objective.phase == 1 ? "MISSION COMPLETE" : Objective.phase == -1 ? "MISSION FAILED" : null;
    if (message != null) {
      g.setColor(0x000000);
      g.fillRect(0, height - 24, width, 24);
      g.setColor(0xFFFFFF);
      g.drawString(message, width / 2, height - 20, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /** The Keys bit of a phone key: the number keys, * and # by code, the rest by game action. */
  private int keyBit(int keyCode) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      // Key 0 gives 16 and key 9 gives 8192, as Keys lists.
      return 16 << (keyCode - KEY_NUM0);
    }
    if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
      return keyCode == KEY_STAR ? 16384 : 32768;
    }
    // getGameAction throws IllegalArgumentException for an invalid key code; that key then sets no
    // bit.
    try {
      switch (getGameAction(keyCode)) {
        case UP:
          return 1;
        case DOWN:
          return 2;
        case LEFT:
          return 4;
        case RIGHT:
          return 8;
        case FIRE:
          return Keys.FIRE;
      }
    } catch (IllegalArgumentException e) {
    }
    return 0;
  }

  /** FIRE or 5 steps a running script on to its next line. */
  protected void keyPressed(int keyCode) {
    int bit = keyBit(keyCode);

    Keys.held |= bit;
    // 262656 is FIRE (262144) plus key 5 (512). Each press steps once; holding does not repeat.
    if (activeScript != null && scriptStep >= 0 && (bit & 262656) != 0) {
      scriptStep++;
    }
  }

  protected void keyReleased(int keyCode) {
    Keys.held &= ~keyBit(keyCode);
  }

  /** The frame loop starts the first time the canvas is shown; paused music plays again. */
  protected void showNotify() {
    // The thread is made once; later shows only resume the music.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
    SoundPlayer.playSoundLooped(SoundPlayer.pausedSound, SoundPlayer.pausedLoops);
  }

  protected void hideNotify() {
    SoundPlayer.pauseSound();
  }
}
