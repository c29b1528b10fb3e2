/*
 * MIDlet entry point that builds the one PinballGame, forwards start and pause to refresh and
 * pause, and on destroy clears the display, notifies the platform and drops the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static CMIDlet instance = null;
    public static PinballGame game = null;

    public CMIDlet() {
        instance = this;
        game = new PinballGame();
    }

    public final void startApp() {
        game.refresh();
    }

    public final void pauseApp() {
        game.pause();
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        game = null;
    }
}
