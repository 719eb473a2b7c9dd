/*
 * Plays sounds bundled under /bin/ through the Mobile Media API, keeping one shared Player and the
 * index and loop count of the current sound. Indices 0 to 3 count as looping sounds, and another
 * sound is not allowed to interrupt them. A listener clears the current sound when a looping sound
 * stops, and pauseSound records a looping sound so it can be resumed later.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer {
   private static final String soundFiles[] = {
      "GermanyAggression.mid", "brave.mid", "aggression.mid",
      "alert.amr", "fen.mid", "menu.mid", "1.wav",
      "explode1.amr", "explode3.amr"
   };

   private static final int soundCount = soundFiles.length;

   public SoundPlayer() {
      currentSound = -1;
   }

   private static Player player;
   public static int currentSound;
   public static int loopCount;
   public static int pausedSound;
   public static int pausedLoops;
   private static final String[][] mimeTypes = {
      {"mid", "audio/midi"}, {"amr", "audio/amr"}, {"wav", "audio/x-wav"}, {"aac", "audio/3gp"}
   };

   /**
    * Scans the suffixes from last to first and returns the type of the first match, or null when
    * none matches.
    */
   private static String getMimeType(String soundFile) {
      for (int i=mimeTypes.length; --i>=0;) {
         if (soundFile.endsWith(mimeTypes[i][0])) {
            return mimeTypes[i][1];
         }
      }
      return null;
   }

   private static Player createPlayer(int sound) throws Exception {
      InputStream stream = "".getClass().getResourceAsStream("/bin/"+soundFiles[sound]);
      Player aPlayer = Manager.createPlayer(stream, getMimeType(soundFiles[sound]));
      // Realize and prefetch are done here, so the returned player only needs start().
      aPlayer.realize();
      aPlayer.prefetch();
      return aPlayer;
   }

   private static boolean isLoopSound(int sound) {
      // True exactly for indices 0 to 3.
      return !(sound !=0 && !(sound ==1) && !(sound ==2) && !(sound ==3));
   }

   public static final void playSound(int sound) {
      playSoundLooped(sound, 1);
   }

   public static final void playSoundLooped(final int sound, final int loops) {
      // Index 0 is rejected here even though it counts as looping, and so is any request while
      // sound is off or out of range.
      if (sound == 0) return;
      if (!Game.soundOn) return;
      if (0 > sound || sound > soundCount-1) return;

      // A one-shot sound is dropped while a looping sound is current. For example, requesting 7
      // while 2 is loaded does nothing.
      if (player != null && !isLoopSound(sound) && isLoopSound(currentSound)) return;

      try {
         // Repeating the current index reuses the existing player and just starts it again.
         if (sound != currentSound) {
            if (player != null && player.getState() == Player.STARTED) {
               player.stop();
            }
            player = createPlayer(sound);

            currentSound = sound;
            loopCount = loops;

  		    player.addPlayerListener(new PlayerListener( ) {
  		        public void playerUpdate(Player pl, String event, Object eventData) {
  		            if (event.equals(PlayerListener.STOPPED)) {
  		                // Tests currentSound at the time of the event, not the sound this listener
  		                // was made for. Clearing it makes the next request for that sound build a
  		                // fresh player.
  		                if (canResume(currentSound)) {
  		                    currentSound = -1;
  		                    loopCount = -1;
  		                }
  		            }
  		       }
  		    });
           player.setLoopCount(loops);
         }
         player.start();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final void pauseSound( ) {
      try {
         if (player != null && player.getState() == Player.STARTED) {
            // Copied before stop(), because the STOPPED listener may reset currentSound and
            // loopCount to -1.
            int oldSound = currentSound;
            int oldLoop = loopCount;

            player.stop();

            if (isLoopSound(oldSound)) { // ignore other effect sounds
                pausedSound = oldSound;
                pausedLoops = oldLoop;
            } else {
                pausedSound = -1;
                pausedLoops = -1;
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final boolean canResume(int sound) {
      if(isLoopSound(sound)) {
          return true;
      }
      else {
          return false;
      }
   }

}
