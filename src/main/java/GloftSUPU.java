import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the intro canvas, which hands over to the game canvas through loadGame() and runGame(). */
public class GloftSUPU extends MIDlet {
    public static Display display;
    private GameCanvas intro;
    private GameCanvas game;

    protected void startApp() {
        display = Display.getDisplay(this);
        // startApp runs again after a pause, so the intro canvas is only made once.
        if (intro == null) {
            intro = new GameCanvas(this, 0, 0);
            intro.startThread();
        }
    }

    public void loadGame() {
        // loadGame may run before startApp has set display.
        if (display == null) {
            display = Display.getDisplay(this);
        }
        game = new GameCanvas(this, display);
    }

    public void runGame() {
        game.startGameLoop();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
