import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable
{
	private boolean needsRedraw;
	private boolean flashPending;
	private static boolean hasLogo;
	static boolean dirty2;
	static int lastWidth;
	static int lastHeight;
	private static String[] introLines;
	private static byte[] data;
	private int frameDelayMs;
	private long endTime;
	private static long elapsedMs;
	private static MIDlet midlet;
	private Image cachedImage;
	private byte magicByte = 2;
	private final byte[] lookupTable = new byte[256];
	private int rc4I;
	private int rc4J;
	private int sha1H0;
	private int sha1H1;
	private int sha1H2;
	private int sha1H3;
	private int sha1H4;
	private long sha1ByteCount;
	private int sha1BufLen;
	private byte[] sha1Buffer;
	private int[] sha1Words;
	private static int startedCount;
	private static int expectedKey2 = -2096045722;
	private static long expectedKey3 = -779149751;
	private static int expectedKey6 = -2096045722;

	 private static int[] blitTransformed(Graphics g, int[] src, int[] trans, int srcX, int srcY, int w,
	            int h, int flags, boolean additive, boolean multiply, boolean hasAlpha) {
	        int offsetX = 0;
	        int offsetY = 0;
	        int fullW = w;
	        int fullH = h;
	        int clipLeft = g.getClipX();
	        int clipTop = g.getClipY();
	        int clipW = g.getClipWidth();
	        int clipH = g.getClipHeight();
	        // Rotated 90/270: swap width and height so rect math uses the rotated footprint.
	        if ((flags & 4) != 0) {
	            fullW = fullH;
	            fullH = w;
	        }
	        int drawW = fullW;
	        int drawH = fullH;
	        // Crop against the clip rectangle.
	        if (srcY + drawH > clipTop + clipH) drawH = (clipTop + clipH) - srcY;
	        if (srcX + drawW > clipLeft + clipW) drawW = (clipLeft + clipW) - srcX;
	        if (srcX < clipLeft) {
	            offsetX = clipLeft - srcX;
	            drawW = fullW - offsetX;
	            srcX = 0;
	        }
	        if (srcY < clipTop) {
	            offsetY = clipTop - srcY;
	            drawH = fullH - offsetY;
	            srcY = 0;
	        }
	        if (fullW <= 0 || drawW <= 0 || fullH <= 0 || drawH <= 0) {
	            return src;
	        }
	        if (hasLogo) {
	            drawRgbBlock(null, trans, 0, drawW, srcX, srcY, drawW, drawH);
	        }
	        // The crop loop runs bottom-up so that rows moved to larger offsets in the same array
	        // never overwrite rows not yet moved.
	        if (drawW != fullW || drawH != fullH) {
	            // Spread the cropped rows back out to the full row stride
	            for (int yy = drawH - 1; yy >= 0; yy--) {
	                System.arraycopy(trans, yy * drawW, trans, offsetX + (yy + offsetY) * fullW, drawW);
	            }
	        }
	        if ((flags & 4) != 0) { // rotated orientation
	            int pre = 0;
	            int stop = fullH;
	            int preInc = 1;
	            if ((flags & 1) != 0) {
	                pre = fullH - 1;
	                stop = -1;
	                preInc = -1;
	            }
	            int postEnd = fullW - 1;
	            int postDir = -fullH;
	            int postStart = (fullW - 1) * fullH;
	            if ((flags & 2) != 0) {
	                postDir = fullH;
	                postStart = 0;
	            }
	            int rowStep = preInc;
	            int rowStart = pre;
	            if (additive) {
	                blendAdditive(src, rowStart, postStart, rowStep, trans, pre, preInc, stop, postEnd, postDir);
	            }
	            if (multiply) {
	                blendMultiply(src, rowStart, postStart, rowStep, trans, pre, preInc, stop, postEnd, postDir);
	            }
	        } else {
	            int pre = 0;
	            int stop = fullH;
	            int preInc = 1;
	            if ((flags & 2) != 0) {
	                pre = fullH - 1;
	                stop = -1;
	                preInc = -1;
	            }
	            int postEnd = fullW - 1;
	            int postDir = 1;
	            int postStart = 0;
	            if ((flags & 1) != 0) {
	                postDir = -1;
	                postStart = fullW - 1;
	            }
	            // When not rotated, source rows advance by the original width w, because the
	            // source keeps its unrotated stride.
	            int rowStep = preInc * w;
	            int rowStart = pre * w;
	            if (additive) {
	                blendAdditive(src, rowStart, postStart, rowStep, trans, pre, preInc, stop, postEnd, postDir);
	            }
	            if (multiply) {
	                blendMultiply(src, rowStart, postStart, rowStep, trans, pre, preInc, stop, postEnd, postDir);
	            }
	        }
	        // The final footprint is recorded after rotation, so for rotated draws the width and
	        // height are swapped.
	        lastWidth = fullW;
	        lastHeight = fullH;
	        dirty2 = false;
	        return trans;
	    }

	    public static void fillGradientRect(int x, int y, int w, int h, int colorFrom, int colorTo, int direction) {
	        int r0 = (colorFrom >> 16) & 0xFF;
	        int g0 = (colorFrom >> 8) & 0xFF;
	        int b0 = colorFrom & 0xFF;
	        int r1 = (colorTo >> 16) & 0xFF;
	        int g1 = (colorTo >> 8) & 0xFF;
	        int b1 = colorTo & 0xFF;
	        int dr = r1 - r0, dg = g1 - g0, db = b1 - b0;
	        int xEnd = x + w - 1;
	        int yEnd = y + h - 1;
	        int r = r0 << 16, g = g0 << 16, b = b0 << 16;
	        if (direction == 4) {
	            int len = xEnd - x;
	            // The per-pixel step is in 16.16 fixed point. For example, dr = 255 over len = 100
	            // gives 167116, which is about 2.55 per column.
	            int sr = (dr << 16) / len, sg = (dg << 16) / len, sb = (db << 16) / len;
	            for (int xx = xEnd; xx >= x; xx--) {
	                setRgbColor(r >> 16, g >> 16, b >> 16);
	                drawLineOnCanvas(xx, y, xx, yEnd);
	                r += sr; g += sg; b += sb;
	            }
	        } else if (direction == 8) {
	            int len = xEnd - x;
	            int sr = (dr << 16) / len, sg = (dg << 16) / len, sb = (db << 16) / len;
	            for (int xx = x; xx <= xEnd; xx++) {
	                setRgbColor(r >> 16, g >> 16, b >> 16);
	                drawLineOnCanvas(xx, y, xx, yEnd);
	                r += sr; g += sg; b += sb;
	            }
	        } else if (direction == 16) {
	            int len = yEnd - y;
	            int sr = (dr << 16) / len, sg = (dg << 16) / len, sb = (db << 16) / len;
	            for (int yy = yEnd; yy >= y; yy--) {
	                setRgbColor(r >> 16, g >> 16, b >> 16);
	                drawLineOnCanvas(x, yy, xEnd, yy);
	                r += sr; g += sg; b += sb;
	            }
	        } else if (direction == 32) {
	            int len = yEnd - y;
	            int sr = (dr << 16) / len, sg = (dg << 16) / len, sb = (db << 16) / len;
	            for (int yy = y; yy <= yEnd; yy++) {
	                setRgbColor(r >> 16, g >> 16, b >> 16);
	                drawLineOnCanvas(x, yy, xEnd, yy);
	                r += sr; g += sg; b += sb;
	            }
	        }
	    }

	private static void drawGradientLine(Graphics g, int x0, int y0, int x1, int y1, int rgb, int c0,
	            int c1) {
	        // c0 and c1 are the intensities at the two ends, interpolated in 16.16 fixed point
	        int p0;
	        int p1;
	        int step;
	        int [] row;
	        
	        if (Math.abs(x1 - x0) > Math.abs(y1 - y0)) {
	        	// Dominant axis is horizontal (X)
				if (x1 < x0) { // Make (x0, y0) the left end
	                int t;
	                t = x0; x0 = x1; x1 = t;
				    t = y0; y0 = y1; y1 = t;
				    t = c0; c0 = c1; c1 = t;
	            }

	            // The line runs one fixed-point step in, and the loop stops before x1, so the far
	            // endpoint is not drawn.
	            step = (x1 - x0) == 0 ? 0 : ((y1 - y0) << 16)/(x1 - x0);
	            y0 = (y0 << 16) + step;
				
				p1 = (x1 - x0) == 0 ? 0 : ((c1 - c0) << 16)/(x1 - x0);
				// 1 x 2 pixel column, alpha split between the two rows by the fractional position
	            row = Sprite.createPixels((int[]) null);
	            p0 = c0 << 16;
	            for (int x = x0; x < x1; x++) {
					int y = y0>>16;
					int frac = y0&65535;
					// The alpha shares come from the top 8 bits of the fraction times the
					// intensity. Only the top byte is kept, and the colour is ORed into it.
					row[0]= ((65535 - frac)>>8)*p0&0xFF000000 | rgb;
	               	row[1]= (frac>>8)*p0&0xFF000000 | rgb;
					drawRgbSprite(g, row, 0, 1, x, y, 1, 2, true);
					y0 += step;
	                p0 += p1;
	            }
	            
	        } else {
	        	// Dominant axis is vertical (Y)
	            if (y1 < y0){ // Make (x0, y0) the top end
	                int t;
	                t = x0; x0 = x1; x1 = t;
				    t = y0; y0 = y1; y1 = t;
				    t = c0; c0 = c1; c1 = t;
	            }

	            step = (y1 - y0) == 0 ? 0 : ((x1 - x0) << 16) / (y1 - y0);
	            x0 = (x0 << 16) + step;
	            
	            p1 = (y1 - y0) == 0 ? 0 : ((c1 - c0) << 16) / (y1 - y0);
	            p0 = c0 << 16;

	            // 2 x 1 pixel row, alpha split between the two columns by the fractional position
	            row = Sprite.scratchPixels;
	            for (int y = y0; y < y1; y++) {
	                int x = x0 >> 16;
	                int frac = x0 & 0xffff;
	                
	                row[0] = ((0xffff - frac) >> 8) * p0 & 0xFF000000 | rgb;
	                row[1] = (frac >> 8) * p0 & 0xFF000000 | rgb;
	                drawRgbSprite(g, row, 0, 2, x, y, 2, 1, true);
	                x0 += step;
	                p0 += p1;
	            }
	        }
	    }

	private void initRc4Key(byte[] key) {
        for (int i = 0; i < 256; i++) {
            lookupTable[i] = (byte) i;
        }

        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Table bytes are signed but the sum is masked to 0..255. The key is cycled, so a
            // 20-byte digest is reused about 13 times over the 256 steps.
            j = (j + lookupTable[i] + key[i % key.length]) & 0xff;
            byte t = lookupTable[i];
            lookupTable[i] = lookupTable[j];
            lookupTable[j] = t;
        }

        rc4I = 0;
        rc4J = 0;
    }
    
    // Compute hash of a string
	private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int i = bytes.length;
            while (i > 0) {
                i--;
                // Bytes are taken from last to first and sign-extended before the XOR, so the
                // result depends on the byte order and on the platform's default encoding.
                hash = hash * 147 ^ bytes[i];
            }
        } catch (Exception e) {
        }
        return hash;
    }

	public static long getTimeMillis() {
        // Until markStarted has run at least once this returns 0, and openResource returns null.
        return startedCount >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static InputStream openResource(final Class c, final String resourceName) {
        if (startedCount >= 1) {
            if (c != null) {
                return c.getResourceAsStream(resourceName);
            }
            // Class.getResourceAsStream treats a name without a leading slash as package-relative,
            // so one is added to resolve from the root.
            final String path = (!(resourceName.startsWith("/")) ? "/".concat(resourceName) : resourceName);
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

	 private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int xor = 0;
        for (int i = 0; i < chars.length; i++) {
            // Subtraction binds tighter than ^, so each char is decremented first and then XORed
            // with its index.
            chars[i] = (char) (chars[i] - 1 ^ xor++);
        }
        return new String(chars);
    }

	/**
	 * i and j carry over between calls, so two calls of n and m bytes produce the same output as
	 * one call of n + m bytes.
	 */
	private void rc4Crypt(byte[] in, int offset, byte[] out, int dstOffset, int len) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++) {
            i = (i + 1) & 0xff;
            j = (j + lookupTable[i]) & 0xff;
            byte t = lookupTable[i];
            lookupTable[i] = lookupTable[j];
            lookupTable[j] = t;
            // The sum is masked because lookupTable holds signed bytes and idx must be an index
            // from 0 to 255.
            int idx = (lookupTable[i] + lookupTable[j]) & 0xff;
            out[dstOffset + k] = (byte) (in[offset + k] ^ lookupTable[idx]);
        }
        rc4I = i;
        rc4J = j;
    }

	private final void resetSha1State() {
        sha1H0 = 0x67452301;
        sha1H1 = 0xEFCDAB89;
        sha1H2 = 0x98BADCFE;
        sha1H3 = 0x10325476;
        sha1H4 = 0;
        sha1ByteCount = 0L;
        sha1BufLen = 0;
        // This value replaces the 0 written a few lines above. H4 ends as 0xC3D2E1F0.
        sha1H4 = 0xC3D2E1F0;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

	private final void sha1Finish(byte[] out, int offset) {
        byte[] buf = sha1Buffer;
        if (buf != null) {
            int bufLen = sha1BufLen;
            // The length field is built from the bytes already counted plus the pending bytes
            // converted to bits.
            long bitCount = sha1ByteCount + (bufLen << 3);
            buf[bufLen++] = (byte) 0x80;
            // There are fewer than 8 bytes left for the length field, so this block is padded and
            // hashed and the length goes into a fresh block.
            if (bufLen > 56) {
                while (bufLen < 64) {
                    buf[bufLen++] = 0;
                }
                sha1Transform(buf, 0);
                bufLen = 0;
            }
            while (bufLen < 56) {
                buf[bufLen++] = 0;
            }
            writeIntBigEndian(buf, 56, (int) (bitCount >> 32));
            writeIntBigEndian(buf, 60, (int) bitCount);
            sha1Transform(buf, 0);
            // Dropping the buffers means a second call only rewrites the stored digest words. Any
            // update after this point needs resetSha1State first.
            sha1Buffer = null;
            sha1Words = null;
        }
        writeIntBigEndian(out, offset, sha1H0);
        writeIntBigEndian(out, offset + 4, sha1H1);
        writeIntBigEndian(out, offset + 8, sha1H2);
        writeIntBigEndian(out, offset + 12, sha1H3);
        writeIntBigEndian(out, offset + 16, sha1H4);
    }

	private static void writeIntBigEndian(byte[] b, int pos, int value) {
        b[pos] = (byte) (value >>> 24);
        b[pos + 1] = (byte) (value >>> 16);
        b[pos + 2] = (byte) (value >>> 8);
        b[pos + 3] = (byte) value;
    }

	private void sha1Transform(byte[] block, int offset) {
        int i = 0;
        int value;

        int[] words = sha1Words;
        int h0 = sha1H0;
        int h1 = sha1H1;
        int h2 = sha1H2;
        int h3 = sha1H3;
        int h4 = sha1H4;

        while (i < 16) {
            // The first byte is not masked because its sign bits are shifted out by the << 24.
            value = (block[offset++] << 24)
                    | ((block[offset++] & 0xff) << 16)
                    | ((block[offset++] & 0xff) << 8)
                    | (block[offset++] & 0xff);
            words[i++] = value;
        }

        while (i < 80) {
            value = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            // rotate left 1
            words[i++] = value << 1 | value >>> 31;
        }

        for (i = 0; i < 20; i++) {
            value = ((h0 << 5 | h0 >>> 27) + (h1 & h2 | ~h1 & h3))
                    + h4 + words[i] + 0x5A827999;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = value;
        }

        for (; i < 40; i++) {
            value = ((h0 << 5 | h0 >>> 27) + (h1 ^ h2 ^ h3))
                    + h4 + words[i] + 0x6ED9EBA1;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = value;
        }

        for (; i < 60; i++) {
            value = ((h0 << 5 | h0 >>> 27) + (h1 & h2 | h1 & h3 | h2 & h3))
                    + h4 + words[i] - 0x70E44324;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = value;
        }

        for (; i < 80; i++) {
            value = ((h0 << 5 | h0 >>> 27) + (h1 ^ h2 ^ h3))
                    + h4 + words[i] - 0x359D3E2A;
            h4 = h3;
            h3 = h2;
            h2 = h1 << 30 | h1 >>> 2;
            h1 = h0;
            h0 = value;
        }

        sha1H0 += h0;
        sha1H1 += h1;
        sha1H2 += h2;
        sha1H3 += h3;
        sha1H4 += h4;
        sha1ByteCount += 512L;
    }
	// Get the displayable
	public static Displayable getCurrentDisplayable() {
        // This is null until a start has been counted, even when a screen is current.
        return Display.getDisplay(midlet).getCurrent() == null ? null :
               startedCount < 1 ? null : 
               Display.getDisplay(midlet).getCurrent();
    }

	// Counts a start; resource and time access is enabled once this has run
    private void markStarted() {
        startedCount++;
    }
    
	private final byte[] sha1Digest() {
        byte[] out = new byte[20];
        sha1Finish(out, 0);
        return out;
    }

	private final void sha1Update(byte[] chunk, int offset, int count) {
        // This first tops up a partly filled buffer. Full 64-byte blocks are then hashed straight
        // from chunk, and only the tail is buffered.
        if (sha1BufLen > 0) {
            int remaining = 64 - sha1BufLen;
            if (count >= remaining) {
                System.arraycopy(chunk, offset, sha1Buffer, sha1BufLen, remaining);
                sha1Transform(sha1Buffer, 0);
                sha1BufLen = 0;
                offset += remaining;
                count -= remaining;
            }
        }

        while (count >= 64) {
            sha1Transform(chunk, offset);
            offset += 64;
            count -= 64;
        }

        // At this point count is below 64 - sha1BufLen, so the tail always fits in the buffer.
        System.arraycopy(chunk, offset, sha1Buffer, sha1BufLen, count);
        sha1BufLen += count;
    }

// Read a int, begins in pos
	private static int readIntBigEndian(byte[] b, int pos) {
        return ((b[pos++] & 0xff) << 24)
               | ((b[pos++] & 0xff) << 16)
               | ((b[pos++] & 0xff) << 8)
               | (b[pos] & 0xff);
    }

// Verify and decrypt the payload: SHA-1 derived RC4 key, trailing SHA-1 checksum
	private byte[] decryptPayload(byte[] key, byte[] payload) {
        byte[] result;
        int length = payload.length;
        // The payload needs at least 36 bytes: an 8-byte header, an 8-byte size-and-marker prefix
        // and a 20-byte SHA-1 trailer. For example, 100 bytes gives 92 decrypted bytes and 64
        // bytes of content.
        if (length >= 36 && payload[0] == magicByte) {
            // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the caller's key, so a
            // different header gives a different keystream.
            resetSha1State();
            sha1Update(payload, 1, 7);
            sha1Update(key, 0, key.length);
            byte[] sha1Result = sha1Digest();
            initRc4Key(sha1Result);
            byte[] decrypted = new byte[length - 8];
            rc4Crypt(payload, 8, decrypted, 0, length - 8);
            // The hash state is reset because the checksum is a second, independent SHA-1, this
            // time over the whole 8-byte header and the decrypted bytes before the trailer.
            resetSha1State();
            sha1Update(payload, 0, 8);
            sha1Update(decrypted, 0, length - 28);
            sha1Result = sha1Digest();
            for (int i = 0; i < 20; i++) {
                // The last 20 decrypted bytes must equal that digest. A single mismatch rejects
                // the payload before any length field is trusted.
                if (sha1Result[i] != decrypted[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int size = readIntBigEndian(decrypted, 0);
            int check0 = readIntBigEndian(decrypted, 4);
            result = new byte[size];
            // The second word must be -1. The content copied is length - 36 bytes, so the result
            // is zero-padded when size is larger than that.
            if (check0 == -1) {
                System.arraycopy(decrypted, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }
    
    private byte[] loadEncryptedData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("f4g2354b").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("27dh8>1b").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }
	private void loadResources() {
	    try {
	        data = loadEncryptedData();
	        int pos = 0;
	        int value = 0;
	        
	        // Each intro line is the decimal text of one big-endian int. Bytes 0 to 4n-1 of the
	        // decrypted data hold these values.
	        for (int i1 = 0; i1 < introLines.length; i1++) {
	            value = (data[pos++]&0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
	           
	            introLines[i1] = "" + value;
	        }
	
	        // The image data starts after an 80-byte header
	        cachedImage = Image.createImage(data, 80, data.length - 80);
	        data = null;
	        
	        if (cachedImage == null) {
	            midlet.notifyDestroyed();
	        }
	    } catch (Exception e) {
	        data = null;
	        midlet.notifyDestroyed();
	    }
	}

	/**
	 * Draws text in white with a one-pixel black outline
	 */
		private static final void DrawEffect(Graphics g, String text, int x, int y) {
	    		g.setColor(0x000000); // Black all around
	            g.drawString(text, x, y-1, Graphics.TOP | Graphics.LEFT);
	            g.drawString(text, x-1, y, Graphics.TOP | Graphics.LEFT);
	            
	            g.drawString(text, x+1, y, Graphics.TOP | Graphics.LEFT);
	            g.drawString(text, x, y+1, Graphics.TOP | Graphics.LEFT);

	            	g.setColor(0xffffff); // white
	                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	    }

	/**
	 *  Hands over to the MIDlet's game startup
	 */
		public void startGame() throws Exception {
	        ((GloftSUPU)midlet).loadGame();
	        ((GloftSUPU)midlet).runGame();
	    }
	
		private void placeholder() {}

		public GameCanvas(MIDlet m, int state, int endingTime) {
	    
	        frameDelayMs = 64; endTime = 32 * 64;
	        midlet = m;
	        
	        elapsedMs = 0L;
	        
	        // Resources are decrypted before the canvas becomes current, and a failure ends the
	        // MIDlet during construction.
	        loadResources();
	        
	        // Set real view
	        setFullScreenMode(true);
	        ((Display)Display.getDisplay(midlet)).setCurrent(this);
	    }
	
		public void startThread() {
	        Thread th = new Thread(this);
	        th.start();
	    }

	// Integrity checks: compare stored values with hashes of the decoded entries
	public static boolean isKey2Invalid() {
        // The stored value is compared with the hash of the decoded entry minus elapsedMs.
        // elapsedMs is set to 0 in the constructor, so the hash alone must match.
        return expectedKey2 != hashString(introLines[2]) - elapsedMs;
    }

	public static boolean isKey6Invalid() {
        return expectedKey6 != hashString(introLines[6]) - elapsedMs;
    }

	public static boolean isKey3Invalid() {
        return expectedKey3 != hashString(introLines[3]) - elapsedMs;
    }

	// Throws any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast lets a checked exception be thrown from a method that declares none.
        throw (T) t;
    }}
