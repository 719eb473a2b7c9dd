/*
 * MIDlet entry point that builds the Game canvas on the first start and shows it on every start.
 * The static instance and canvas fields give the rest of the program access to both. destroyApp
 * notifies the platform and then clears both fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

   public static Game canvas = null;

   public static CMIDlet instance = null;
   
   public CMIDlet() {
      instance = this;
   }
   
   public final void startApp() {
      System.out.println(">>>>>>>>>>>>{nokia_n73 code}<<<<<<<<<<<<");

      // The canvas survives pause and resume, so a Game is only built on the first start or after
      // destroyApp has cleared it.
      if (canvas == null) {
         canvas = new Game();
      }
      Display.getDisplay(instance).setCurrent(canvas);
   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      ((MIDlet)instance).notifyDestroyed();
      instance = null;
      canvas = null;
   }

}
