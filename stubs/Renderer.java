// Plain stand-in for the maker's "more games" promotion portal, which is outside code and not part
// of this program: its menu item shows the icon, and its screen is one line of text until back.
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    private static int width, height;
    private static String text = "";

    static void init(Display d, GameCanvas c, int w, int h) {
        width = w;
        height = h;
    }

    static int getChoice() {
        return 0;
    }

    static boolean hasChoice() {
        return false;
    }

    static void refresh() {
    }

    static boolean isReady() {
        return true;
    }

    static void showText(String s, int mode) {
        text = s;
    }

    /** Never ends the MIDlet; the caller goes back to the menu on the back key. */
    static boolean handleCommand(int cmd) {
        return false;
    }

    static void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    static void setPaused(boolean paused) {
    }

    static boolean drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
        return true;
    }
}
