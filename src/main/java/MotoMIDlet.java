import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MotoMIDlet extends MIDlet {
    public Game game;
    public Display display;

    public MotoMIDlet() {
        // Backlight 0 is set to full level 100 before the display is fetched or the game built.
        DeviceControl.setLights(0, 100);
        display = Display.getDisplay(this);
        game = new Game(this);
    }

    /**
     * This is the StartApp method for the
     * game, it starts the game
     */
    public final void startApp() {
        game.start();
    }

    /**
     * This is the DestroyApp method for the
     * game, it Destroys the game
     */
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * This is the PauseApp method for the
     * game, it invokes notifyPaused method after pausing the game
     */
    public final void pauseApp() {
        // The flag is set before notifyPaused so the game sees the pause before the platform acts
        // on it.
        game.paused = true;
        notifyPaused();
    }
}
