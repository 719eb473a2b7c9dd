/*
 * Checks SoundPlayer around a mission: music looped as sound 1, pause and resume through
 * hideNotify and showNotify, sound turned off, and which requests replace the current sound.
 * playerState reads the private static player field by reflection to get its MMAPI Player state.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPlayerTest {

  private static int playerState() throws Exception {
    Field player = SoundPlayer.class.getDeclaredField("player");
    player.setAccessible(true);
    return ((Player)player.get(null)).getState();
  }

  @Test
  public void theMissionLoopsItsMusicAndAPauseKeepsItToPlayAgain() throws Exception {
    Game game = Host.game();
    assertEquals(1, SoundPlayer.currentSound);
    assertEquals(-1, SoundPlayer.loopCount);
    assertEquals(Player.STARTED, playerState());

    // hideNotify keeps sound 1 and its loop count of -1 for resuming, and the player leaves
    // STARTED.
    game.hideNotify();
    assertEquals(1, SoundPlayer.pausedSound);
    assertEquals(-1, SoundPlayer.pausedLoops);
    assertTrue(playerState() != Player.STARTED);

    game.showNotify();
    assertEquals(1, SoundPlayer.currentSound);
    assertEquals(Player.STARTED, playerState());
  }

  @Test
  public void withSoundOffTheMissionPlaysNothing() throws Exception {
    Game.soundOn = false;
    try {
      Host.game();
      assertEquals(-1, SoundPlayer.currentSound);
    } finally {
      Game.soundOn = true;
    }
  }

  @Test
  public void unknownSoundsAreIgnoredEffectsNeverCutMusicAndTheSameSoundRestarts() throws Exception {
    Host.game();
    // Sounds 0, 9 and -1 are ignored and sound 6 does not replace the music, so sound 1 is still
    // current.
    SoundPlayer.playSound(0);
    SoundPlayer.playSound(9);
    SoundPlayer.playSound(-1);
    SoundPlayer.playSound(6);
    assertEquals(1, SoundPlayer.currentSound);

    // Asking again for the current sound 1 keeps loopCount at -1 and keeps it playing, while sound
    // 2 with 2 loops replaces it.
    SoundPlayer.playSoundLooped(1, 3);
    assertEquals(-1, SoundPlayer.loopCount);
    assertEquals(Player.STARTED, playerState());

    SoundPlayer.playSoundLooped(2, 2);
    assertEquals(2, SoundPlayer.currentSound);
    assertEquals(2, SoundPlayer.loopCount);
  }

  @Test
  public void aPausedEffectIsNotKeptForResuming() throws Exception {
    Host.game();
    new SoundPlayer();
    SoundPlayer.playSoundLooped(4, -1);
    assertEquals(4, SoundPlayer.currentSound);

    // Pausing while sound 4 plays keeps nothing to resume: pausedSound stays -1.
    SoundPlayer.pauseSound();
    assertEquals(-1, SoundPlayer.pausedSound);
  }
}
