import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * A gem of the 6 x 27 well (9-pixel cells, rows 14..26 visible), a preview, or one half of the
 * falling pair. Frames of sprite sheet 12 (palette = color - 2): 0 plain, 1..5 counter gem,
 * 6 crash gem, 7 diamond, 8..16 power gem cell of phase 1..9, 17 plain gem shimmering.
 */
public class Tile {
    private static final Random random = new Random();

    byte column = 3, row = 14, color, type, phase, offX, offY;
    /** marked: to be cleared; clearing: its clear animation is running; shimmering: shows frame 17. */
    boolean marked, clearing, shimmering;
    private boolean active;
    private int slide, timer, x, y;

    /** A random gem (colour 2..5, plain or crash gem) at the spawn column. */
    public Tile() {
        // Colours 2..5 map to palettes 0..3 in draw.
        color = (byte) (2 + random.nextInt(4));
        // One gem in 5 is a crash gem.
        type = (byte) (random.nextInt(5) == 0 ? 6 : 0);
    }

    /** Shows the gem as a preview at (x, y) until a row is given to it. */
    public void showAsPreview(int x, int y) {
        this.x = x;
        this.y = y;
        row = -1;
    }

    /**
     * Slides a pending shift (3 px a frame; at its end the busy flag GameCanvas.shiftBusy, which
     * holds off another sideways move and the hard drop, is cleared) and runs the shimmer and
     * clear timers.
     */
    public void update() {
        // slide moves 3 px a frame, so a shift takes 3 frames: -3, -6, -9, and only then does
        // column change.
        if (offX != 0 && (slide += 3 * offX) % 9 == 0) {
            column += offX;
            offX = 0;
            slide = 0;
            GameCanvas.shiftBusy = false;
        }
        if (timer > 0 && --timer == 0) {
            shimmering = clearing = false;
        }
    }

    /** Paints nothing once the gem sheet is unloaded (the result screens keep drawing the board). */
    public void draw() {
        Sprite s = GameCanvas.spriteSheets[12];
        // A clearing gem blinks two frames on and two off: timer 8 shown, 7 and 6 hidden, 5 and 4
        // shown.
        if (s == null || clearing && (timer & 2) != 0) {
            return;
        }
        Graphics g = GameCanvas.screenGraphics;
        int px = x, py = y;
        if (row >= 0) {
            // Cells are 9 px from a 2-px left margin.
            px = 2 + 9 * column + slide;
            // Row 14 lands at y -2 and row 26 at 106; rows above 14 are off screen.
            py = 9 * row - 128 + offY;
        }
        s.setPalette(color - 2);
        // Power gem phases 1..9 map to frames 8..16.
        s.paintFrame(g, type == 8 ? 7 + phase : shimmering && type == 0 ? 17 : type, px, py, 0);
        if (active) {
            g.setColor(0xffffff);
            g.drawRect(px - 1, py - 1, 10, 10);
        }
    }

    public void flash() {
        shimmering = true;
        timer = 6;
    }

    public void shift(int dx) {
        offX = (byte) dx;
    }

    public void fall() {
        offY++;
    }

    public void softDrop() {
        offY += 3;
    }

    /** The cell below is free: a gem that reached it moves into it. */
    public void settle() {
        // offY counts pixels; 9 is one cell.
        if (offY >= 9) {
            row++;
            offY = 0;
        }
    }

    /** The cell below is taken: the gem sits back in its row, a pending shift done. */
    public void revert() {
        column += offX;
        offX = 0;
        slide = 0;
        offY = 0;
    }

    /** Outlines the gem (the pivot of the falling pair). */
    public void setActive(boolean a) {
        active = a;
    }

    public void markRemoved() {
        marked = clearing = true;
        timer = 8;
    }
}
