/*
 * Starts the game on the emulated phone and checks the backlight level and the menu. It then
 * pauses and resumes a race, expecting lapTime to hold still while paused and to grow after
 * resuming. Finally it leaves through menu entry 3.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DeviceControl;

public class StartTest {
   @Test
   public void startPauseResumeAndLeave() throws Exception {
      MotoMIDlet midlet = Phone.start();
      Game game = midlet.game;
      assertEquals(100, DeviceControl.lightLevel);
      assertTrue(Phone.shown(midlet, game.menu));

      game.menu.setSelectedIndex(0, true);
      game.commandAction(List.SELECT_COMMAND, game.menu);
      assertTrue(Phone.shown(midlet, game));
      midlet.pauseApp();
      assertTrue(game.paused);
      // Waits before sampling, so that lapTime is read only after the pause has taken hold.
      Thread.sleep(200);
      int frozen = game.lapTime;
      Thread.sleep(300);
      assertEquals(frozen, game.lapTime);
      midlet.startApp();
      assertFalse(game.paused);
      Thread.sleep(300);
      assertTrue(game.lapTime > frozen);
      game.racing = false;

      game.menu.setSelectedIndex(3, true);
      game.commandAction(List.SELECT_COMMAND, game.menu);
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
   }
}
