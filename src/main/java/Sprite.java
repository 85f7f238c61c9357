/*
 * Parses a little-endian sprite description into palettes, solid-colour modules, frames built from
 * module, x and y triples, and animations given as frame and duration lists. Frame and module
 * images are built lazily for each palette from those rectangles, which needs the colours to still
 * be loaded. paintFrame draws either a whole-frame image or one image per module, as chosen by
 * setCacheMode. The same sheet also serves as a bitmap font. layoutText splits a string into line
 * ranges, and setText, wrapText and drawWrapped all use those ranges, while spacing and the last
 * measured text size are static and shared. Two static ARGB buffers supply scratch space that
 * never aliases a given source.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Sprite sheet and bitmap font; the data format is written by tools/spritefmt.py. */
public class Sprite {
    /**
     * Alias of argb[0], refreshed by getScratchArgb whenever that buffer is replaced.
     */
    public static int[] sharedArgb;
    private static int[][] argb;
    /**
     * Static, so spacing and the size measured by setText are shared by every sheet.
     */
    private static int charGap, lineGap, textW, textH;

    private int[][] colours;
    private int[] mw, mh, mc, fw, fh, fx, fy;
    private int[][] parts;
    /** Per animation: frame, duration (ms), frame, duration, ... */
    int[][] anims;
    /**
     * Indexed as [kind][palette][index]; only palettes 0..15 have a slot.
     */
    private Image[][][] cache = new Image[2][16][];
    private boolean moduleMode;
    /**
     * pos is the read cursor of load; pal is the palette that paintFrame uses.
     */
    private int pal, pos;
    private short[] charMap;

    public static void init(int buffers) {
        argb = new int[buffers][256];
        sharedArgb = argb[0];
    }

    /**
     * Byte i is shifted left by 8*i, e.g. bytes 0x34 then 0x12 give 0x1234.
     */
    private int readUnsigned(byte[] d, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v |= (d[pos++] & 255) << 8 * i;
        return v;
    }

    public void load(byte[] d, int offset) {
        pos = offset;
        // Java evaluates dimension expressions left to right, so the palette count is read before
        // the colours-per-palette count; each colour takes 4 bytes.
        colours = new int[readUnsigned(d, 1)][readUnsigned(d, 1)];
        for (int p = 0; p < colours.length; p++)
            for (int c = 0; c < colours[p].length; c++) colours[p][c] = readUnsigned(d, 4);
        int n = readUnsigned(d, 1);
        mw = new int[n]; mh = new int[n]; mc = new int[n];
        for (int i = 0; i < n; i++) { mw[i] = readUnsigned(d, 1); mh[i] = readUnsigned(d, 1); mc[i] = readUnsigned(d, 1); }
        n = readUnsigned(d, 1);
        fw = new int[n]; fh = new int[n]; fx = new int[n]; fy = new int[n]; parts = new int[n][];
        for (int i = 0; i < n; i++) {
            // The byte casts sign-extend the offsets, so 0xFE becomes -2.
            fw[i] = readUnsigned(d, 1); fh[i] = readUnsigned(d, 1); fx[i] = (byte) readUnsigned(d, 1); fy[i] = (byte) readUnsigned(d, 1);
            // Three ints per part: module index, x, y.
            parts[i] = new int[readUnsigned(d, 1) * 3];
            for (int k = 0; k < parts[i].length; k++) parts[i][k] = readUnsigned(d, 1);
        }
        anims = new int[readUnsigned(d, 1)][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new int[readUnsigned(d, 1) * 2];
            // Frame number in 1 byte, duration in 2 bytes.
            for (int k = 0; k < anims[i].length; k += 2) { anims[i][k] = readUnsigned(d, 1); anims[i][k + 1] = readUnsigned(d, 2); }
        }
    }

    public void setCacheMode(boolean modules) {
        moduleMode = modules;
    }

    /** kind 0 = frame, 1 = module; built on first use while the colours are loaded. */
    private Image image(int kind, int p, int i) {
        Image[] c = cache[kind][p];
        // Sized by the frame count for kind 0 or the module count for kind 1.
        if (c == null) c = cache[kind][p] = new Image[kind == 0 ? fw.length : mw.length];
        if (c[i] == null) {
            // A module is handled as a one-part frame at (0, 0), so the same fill loop serves both
            // kinds.
            int[] q = kind == 0 ? parts[i] : new int[] {i, 0, 0};
            int w = kind == 0 ? fw[i] : mw[i], h = kind == 0 ? fh[i] : mh[i];
            int[] px = new int[w * h];
            for (int k = 0; k < q.length; k += 3) {
                // Each part fills a rectangle the size of its module with one palette colour, and
                // later parts overwrite earlier ones. Pixels left at 0 are fully transparent,
                // since alpha is processed. An entry not yet cached after releaseData or release
                // cannot be built.
                int m = q[k], col = colours[p][mc[m]];
                for (int y = q[k + 2]; y < q[k + 2] + mh[m]; y++)
                    for (int x = q[k + 1]; x < q[k + 1] + mw[m]; x++) px[y * w + x] = col;
            }
            c[i] = Image.createRGBImage(px, w, h, true);
        }
        return c[i];
    }

    public void buildFrameCache(int p, int first, int last, int unused) {
        // A negative last means up to the final frame.
        for (int f = first; f <= (last < 0 ? fw.length - 1 : last); f++) image(0, p, f);
    }

    public void buildFrame(int p, int frame) {
        image(0, p, frame);
    }

    public void buildModule(int p, int module) {
        image(1, p, module);
    }

    public void releaseData() {
        colours = null;
    }

    public void release() {
        colours = null;
        cache = null;
    }

    public void freeCache(int p, int index) {
        // A negative index drops both kinds for this palette; otherwise only that one frame image
        // is dropped.
        if (index < 0) cache[0][p] = cache[1][p] = null;
        else cache[0][p][index] = null;
    }

    public boolean isFrameCached(int p) {
        return cache[0][p] != null;
    }

    public boolean isModuleCached(int p) {
        return cache[1][p] != null;
    }

    public int getFrameWidth(int frame) {
        return fw[frame];
    }

    public int getFrameHeight(int frame) {
        return fh[frame];
    }

    public void setPalette(int p) {
        pal = p;
    }

    /** Draws a frame with its origin at (x, y); flags bit 0 mirrors it around x. */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        if (!moduleMode) {
            blit(g, image(0, pal, frame), x + fx[frame], y + fy[frame], flags & 1, x);
            return;
        }
        int[] q = parts[frame];
        for (int k = 0; k < q.length; k += 3)
            blit(g, image(1, pal, q[k]), x + fx[frame] + q[k + 1], y + fy[frame] + q[k + 2], flags & 1, x);
    }

    private static void blit(Graphics g, Image img, int x, int y, int mirror, int ox) {
        int w = img.getWidth();
        // Transform 2 is a horizontal mirror, and x is reflected around ox: ox 50, x 54, w 10 give
        // 36, so 54..64 becomes 36..46. Anchor 20 is TOP|LEFT.
        g.drawRegion(img, 0, 0, w, img.getHeight(), mirror * 2, mirror == 0 ? x : 2 * ox - x - w, y, 20);
    }

    // ---- bitmap font: glyph i is frame i, charMap[i] is its char ----

    public void setCharMap(short[] charMap) {
        this.charMap = charMap;
    }

    /** Extra pixels between chars; extra space between lines in percent of the glyph height. */
    public static void setTextSpacing(int chars, int linesPercent) {
        charGap = chars;
        lineGap = linesPercent;
    }

    private int glyph(char c) {
        int i = charMap.length;
        while (--i > 0 && charMap[i] != c);
        return i;
    }

    private int width(String s, int a, int b) {
        int w = 0;
        while (a < b) w += fw[glyph(s.charAt(a++))] + charGap;
        return w;
    }

    public int getHeight() {
        // Glyph 0 height plus lineGap percent of it, e.g. 10 px with lineGap 20 gives 12.
        return fh[0] + fh[0] * lineGap / 100;
    }

    public void setText(String s) {
        // With a width of 32767 no line overflows, so only '\n' splits lines.
        short[] r = layoutText(s, 32767, 0);
        textW = 0;
        for (int i = 0; i < r[0]; i++) textW = Math.max(textW, width(s, r[2 * i + 1], r[2 * i + 2]));
        textH = r[0] * getHeight();
    }

    public static int getTextWidth() {
        return textW;
    }

    public static int textHeight() {
        return textH;
    }

    /** Returns {lineCount, start0, end0, start1, end1, ...}; breaks at '\n' and at spaces. */
    public short[] layoutText(String s, int maxWidth, int maxHeight) {
        int len = s.length(), n = 0, a = 0;
        // Room for the count plus a start and end pair for each possible line.
        short[] r = new short[len * 2 + 3];
        do {
            int b = a, sp = -1, w = 0;
            for (char c; b < len && (c = s.charAt(b)) != '\n'; b++) {
                if (c == ' ') sp = b;
                // The test b > a keeps at least one char on a line. The break falls at the last
                // space after the line start, otherwise just before the char that overflowed.
                if ((w += fw[glyph(c)] + charGap) > maxWidth && b > a) {
                    if (sp > a) b = sp;
                    break;
                }
            }
            // Stops before a line that would not fit, e.g. line height 12 and maxHeight 30 allow 2
            // lines.
            if (maxHeight > 0 && (n + 1) * getHeight() > maxHeight) break;
            r[2 * n + 1] = (short) a;
            r[2 * ++n] = (short) b;
            // Skips the space or '\n' at the break; a trailing '\n' adds no empty line, while an
            // empty string still yields one empty line.
            a = b < len && (s.charAt(b) == ' ' || s.charAt(b) == '\n') ? b + 1 : b;
        } while (a < len);
        r[0] = (short) n;
        return r;
    }

    public String wrapText(String s, int maxWidth) {
        short[] r = layoutText(s, maxWidth, 0);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < r[0]; i++) sb.append(i > 0 ? "\n" : "").append(s.substring(r[2 * i + 1], r[2 * i + 2]));
        return sb.toString();
    }

    /** Draws lines first .. first+count-1 (count -1 = all) of a layoutText result as one block. */
    public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        int h = getHeight();
        // Clamps count to the lines left after first.
        if (count < 0 || count > lines[0] - first) count = lines[0] - first;
        // The vertical anchor is applied once to the whole block; the mask 13 (HCENTER|LEFT|RIGHT)
        // then drops the vertical bits so each line is placed by its top.
        if ((anchor & Graphics.VCENTER) != 0) y -= count * h >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= count * h;
        for (int i = first; i < first + count; i++, y += h)
            drawLine(g, s, lines[2 * i + 1], lines[2 * i + 2], x, y, anchor & 13);
    }

    /** Draws text that may hold '\n' line breaks. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawWrapped(g, s, layoutText(s, 32767, 0), x, y, 0, -1, anchor);
    }

    /** Draws one line of text. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawLine(g, s, 0, s.length(), x, y, anchor);
    }

    private void drawLine(Graphics g, String s, int a, int b, int x, int y, int anchor) {
        // The width includes one charGap after every char, the last one too.
        if ((anchor & Graphics.HCENTER) != 0) x -= width(s, a, b) >> 1;
        else if ((anchor & Graphics.RIGHT) != 0) x -= width(s, a, b);
        if ((anchor & Graphics.VCENTER) != 0) y -= getHeight() >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= getHeight();
        for (; a < b; a++) {
            int c = glyph(s.charAt(a));
            paintFrame(g, c, x, y, 0);
            x += fw[c] + charGap;
        }
    }

    // ---- shared ARGB buffers: argb[0] (sharedArgb) and argb[1] ----

    public static int[] getArgbBuffer(int[] a) {
        return a == null ? sharedArgb : a;
    }

    /** A buffer of at least w*h ints that is not src. */
    public static int[] getScratchArgb(int[] src, int w, int h) {
        // Picks whichever buffer is not src and grows it if it is smaller than w*h.
        int i = src == argb[0] ? 1 : 0;
        if (argb[i].length < w * h) argb[i] = new int[w * h];
        // argb[0] may have just been replaced, so the alias is set again.
        sharedArgb = argb[0];
        return argb[i];
    }

    /** Bits: 1 flip x, 2 flip y, 4 rotate (src is h wide, w high); w, h are the result's size. */
    public static int[] transformArgb(int[] src, int w, int h, int t) {
        int[] d = getScratchArgb(src, w, h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int sx = (t & 1) != 0 ? w - 1 - x : x, sy = (t & 2) != 0 ? h - 1 - y : y;
                // With bit 4 the source is read column-first, e.g. t = 4 alone gives d[y*w+x] =
                // src[x*h+y], a transpose.
                d[y * w + x] = src[(t & 4) != 0 ? sx * h + sy : sy * w + sx];
            }
        return d;
    }
}
