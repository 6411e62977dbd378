import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in the emulator, as the phone does, and plays it.
 */
public final class Phone {
   public static MotoMIDlet start() {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MotoMIDlet"});
      MotoMIDlet midlet = (MotoMIDlet) MIDletBridge.getCurrentMIDlet();
      shown(midlet, midlet.game.menu);
      return midlet;
   }

   /**
    * Waits for the emulator to show a screen: Display.setCurrent goes through its event queue
    */
   public static boolean shown(MotoMIDlet midlet, Displayable screen) {
      for (int i = 0; i < 100 && midlet.display.getCurrent() != screen; i++) {
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
         }
      }
      return midlet.display.getCurrent() == screen;
   }

   /**
    * Stops the race thread, so that the frames are run by the caller alone
    */
   public static void hold(Game game) {
      Thread loop = game.loop;
      game.loop = null;
      try {
         loop.join();
      } catch (InterruptedException e) {
      }
   }

   /**
    * Runs frames of the race with the throttle held, steering at the centre line ahead
    */
   public static void drive(Game game, int frames) {
      if (game.loop != null) {
         hold(game);
      }
      for (int i = 0; i < frames && game.racing; i++) {
         Racer p = game.player;
         int s = p.segmentDist < 40 ? game.nextSegment(p.segment) : p.segment;
         int rem = p.segmentDist < 40 ? game.segments[s + 1] - 40 + p.segmentDist : p.segmentDist - 40;
         int want = game.mapPosition(s, rem, s == 1 && s != p.segment ? p.lap + 1 : p.lap) - p.savedX - p.heading * 2;
         game.inputSteer = (byte) (want > 6 ? 1 : (want < -6 ? -1 : 0));
         game.inputThrottle = 1;
         game.update();
      }
   }
}
