/*
 * Plays one sprite animation per instance and, through static members, manages sounds. An instance
 * steps through the frame and duration pairs of one animation in its Sprite, moves forward by the
 * elapsed milliseconds given to update, and draws the current frame to GameCanvas.screenGraphics.
 * The static side keeps each sound's bytes and content type by id, which load fills from an
 * archive, and two player channels. play closes whatever a channel holds, then builds, sets up and
 * starts a new Player. updateAll closes players that have stopped. setCapacity must run before
 * load, unload or isLoaded, because the arrays are null until then.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Instances play one animation of a sprite sheet; the static part is the sound manager
 * (sounds are entries of archive /3, content type = /0 text of the entry's type byte).
 */
public class Animation {
    /**
     * Indexed by sound id; a null entry means the sound is not loaded.
     */
    private static byte[][] sounds;
    private static String[] types;
    /**
     * Each channel holds at most one Player; stop closes it and clears the slot.
     */
    private static Player[] channels = new Player[2];
    private static int volume;

    private Sprite sprite;
    /**
     * anim -1 means none, and draw then paints nothing; loops starts at 0, so update does nothing
     * until setAnimation runs, and a negative count never reaches 0.
     */
    private int x, y, anim = -1, frame, time, loops;

    public Animation(Sprite s, int x, int y) {
        sprite = s;
        setPosition(x, y);
    }

    /** loops -1 = forever; the same animation still playing is not restarted. */
    public void setAnimation(int a, int loops) {
        // A finished animation (loops 0) restarts even when asked for the same index.
        if (a != anim || this.loops == 0) {
            anim = a;
            frame = time = 0;
            this.loops = loops;
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSprite(Sprite s) {
        sprite = s;
    }

    public void update(int ms) {
        if (loops == 0) {
            return;
        }
        // Even slots hold frame numbers and odd slots hold durations in ms.
        int[] a = sprite.anims[anim];
        // Uses up as many frames as the time covers, e.g. durations 100,100 with time 50 and ms
        // 180: 230-100 gives frame 1, 130-100 wraps to frame 0 with time 30.
        for (time += ms; time >= a[2 * frame + 1]; ) {
            time -= a[2 * frame + 1];
            if (++frame == a.length / 2) {
                if (loops > 0 && --loops == 0) {
                    // On the last loop the final frame stays shown, and loops at 0 stops further
                    // updates.
                    frame--;
                    return;
                }
                frame = 0;
            }
        }
    }

    public void draw() {
        if (anim >= 0) {
            sprite.paintFrame(GameCanvas.screenGraphics, sprite.anims[anim][2 * frame], x, y, 0);
        }
    }

    public int getAnimation() {
        return anim;
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return sprite.anims[anim].length / 2;
    }

    public boolean isAtEnd() {
        return loops == 0;
    }

    public void stop() {
        loops = 0;
    }

    // ---- sound manager ----

    public static void setCapacity(int n) {
        sounds = new byte[n][];
        types = new String[n];
    }

    public static void setVolume(int v) {
        volume = v;
    }

    public static void load(String archive, int id) {
        try {
            GameCanvas.openArchive(archive);
            byte[] d = GameCanvas.loadResource(id);
            // If any step throws, the exception is dropped; sounds[id] is set only after the type
            // has been read.
            types[id] = GameCanvas.getText(GameCanvas.entryType);
            sounds[id] = d;
        } catch (Throwable t) {
        }
    }

    public static void unload(int id) {
        sounds[id] = null;
    }

    public static boolean isLoaded(int id) {
        return sounds[id] != null;
    }

    /** loops 0 = forever; a player is made for each play and closed by stop. */
    public static void play(int ch, int id, int loops, int vol, int unused) {
        // The previous player on this channel is closed before a new one is made.
        stop(ch);
        try {
            Player p = channels[ch] = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), types[id]);
            p.realize();
            p.prefetch();
            // In MMAPI a loop count of -1 means play without end.
            p.setLoopCount(loops == 0 ? -1 : loops);
            VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
            if (v != null) {
                // The level is scaled by the master volume, e.g. vol 80 with volume 50 gives level
                // 40.
                v.setLevel(vol * volume / 100);
            }
            p.start();
        } catch (Throwable t) {
        }
    }

    public static void stop(int ch) {
        Player p = channels[ch];
        channels[ch] = null;
        if (p != null) {
            p.close();
        }
    }

    public static boolean isPlaying(int ch) {
        return channels[ch] != null && channels[ch].getState() == Player.STARTED;
    }

    public static void stopAll() {
        for (int i = 0; i < channels.length; i++) {
            stop(i);
        }
    }

    /** Releases the players that have finished. */
    public static void updateAll() {
        for (int i = 0; i < channels.length; i++) {
            // When a player reaches the end of its media it leaves STARTED, so finished sounds are
            // closed here.
            if (channels[i] != null && channels[i].getState() != Player.STARTED) {
                stop(i);
            }
        }
    }
}
