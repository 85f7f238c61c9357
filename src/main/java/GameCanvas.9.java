import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameConstants, Levels, Runnable {
    private static byte stateCode;
    private static boolean[] flags;
    private static int[] values;
    private static Actor[][] actorGrid;
    private static Actor[] actors;
    private static Actor currentActor;
    private static GameSprite primarySprite;
    private static GameSprite secondarySprite;
    private boolean started;
    private boolean paused;
    private static Random random;
    private static boolean needsRepaint;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Controller controller;
    private static int[] palette;
    private static int[] shadowPalette;
    private static int[] rowBuffer;
    private static int[] columnBuffer;
    private static int[] pixelBuffer;
    public static Graphics graphics;
    private static boolean fullScreen;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean visible;
    private static Graphics screenGraphics;
    private static boolean initialized;
    private static String archiveName;
    private static InputStream archiveStream;
    private static int sourceType;
    private static byte[] archiveBytes;
    private static int archiveBytesOffset;
    private static int streamPosition;
    private static short totalEntries;
    private static int[] entryOffsets;
    private static short chunkCount;
    private static short[] entryStarts;
    private static int currentChunk;
    static int entryType;
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[][] textTable;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long range;
    private static long code;
    private static byte[] outputBuffer;
    private static int inputPosition;
    private static short[] probabilities;
    private static int bytesRead;
    private static byte[] scratchBuffer;
    private int canvasWidth;
    private int canvasHeight;

    // Reads one archive entry, unpacking it with the LZMA decoder when it is stored compressed.
    private static byte[] loadCompressedResource(int index) {
        // On return the stream sits just past the type byte, and entrySize excludes that byte.
        int entrySize = seekToEntry(index);
        byte[] data = null;
        if (compressed) {
            try {
                InputStream stream = archiveStream;
                // One spare byte past the packed data. It is set to 0xff below, so a range-coder
                // read one step past the end gets a defined byte.
                byte[] packed = new byte[entrySize + 1];
                readFully(stream, packed, 0, entrySize);
                // Header: properties byte, then the unpacked size as little-endian bytes 5..8
                int unpackedSize = 0;
                for (int i = 0; i < 4; i++) {
                    unpackedSize += (packed[i + 5] & 0xff) << (i << 3);
                }
                // The properties byte packs lc, lp and pb as (pb * 5 + lp) * 9 + lc. For example,
                // 93 gives pb=2, lp=0, lc=3.
                int properties = packed[0] & 0xff;
                int pb = properties / 45;
                int remainder = properties % 45;
                int lp = remainder / 9;
                int lc = remainder % 9;
                // 1846 probability slots come before the literal coders. Each literal context adds
                // 768 slots. With lc=3 and lp=0 that is 1846 + 6144 = 7990 shorts.
                int probabilityCount = 1846 + (768 << lc + lp);
                outputBuffer = new byte[unpackedSize];
                probabilities = new short[probabilityCount];
                int total = 1846 + (768 << lc + lp);
                short[] probs = probabilities;
                int state = 0;
                int afterMatch = 0;
                int previousByte = 0;
                // rep0..rep3 hold the four most recent match distances. They are used as back
                // offsets into outputBuffer.
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int position = 0;
                int posStateMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probabilityCount << 1 >= total << 1) {
                    for (int i = 0; i < total; i++) {
                        // 1024 is half of the 11-bit probability scale (2048), so every bit starts
                        // equally likely.
                        probs[i] = 1024;
                    }
                    inputBuffer = packed;
                    inputLength = packed.length;
                    // The 13-byte header is 1 properties byte, 4 dictionary-size bytes and 8 size
                    // bytes. Range-coded data starts after it.
                    inputPosition = 13;
                    code = 0L;
                    range = 4294967295L;
                    packed[inputLength - 1] = -1;
                    // The range coder is primed with 5 bytes, and the first of them is always zero
                    // in a valid stream.
                    for (int i = 0; i < 5; i++) {
                        code = code << 8 | inputBuffer[inputPosition++] & 0xff;
                    }
                    while (position < unpackedSize) {
                        int posState = position & posStateMask;
                        // The is-match flags start at 0 and are indexed by state * 16 + posState,
                        // so pb can be at most 4.
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // literal
                            int literalBase = 1846 + 768 * (((position & literalPosMask) << lc) + ((previousByte & 0xff) >> 8 - lc));
                            // State update after a literal. States 0-6 mean the last packet was a
                            // literal, and 7-11 mean it was a match or rep.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match, the byte at distance rep0 steers the literal
                            // decoding. Once a decoded bit differs from that byte's bit, decoding
                            // falls back to the plain literal tree.
                            if (afterMatch != 0) {
                                // Needs position >= rep0. A distance beyond the data written so
                                // far would make this index negative.
                                byte matchByte = outputBuffer[position - rep0];
                                int base = literalBase;
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(base + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol)) {}
                                        break;
                                    }
                                } while (symbol < 256);
                                previousByte = symbol & 0xff;
                                afterMatch = 0;
                            } else {
                                int base = literalBase;
                                int symbol = 1;
                                while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {}
                                previousByte = symbol & 0xff;
                            }
                            outputBuffer[position++] = (byte) previousByte;
                            continue;
                        }
                        afterMatch = 1;
                        int length;
                        // Slots 192, 204, 216, 228 and 240 hold the isRep, isRepG0, isRepG1,
                        // isRepG2 and isRep0Long flags. Each is indexed by state, and the last
                        // also by posState.
                        if (decodeBit(state + 192) == 1) {
                            // repeated match
                            if (decodeBit(state + 204) == 0) {
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    // Short rep: one byte copied from distance rep0, with no
                                    // length decoded.
                                    state = state < 7 ? 9 : 11;
                                    previousByte = outputBuffer[position - rep0] & 0xff;
                                    outputBuffer[position++] = (byte) previousByte;
                                    continue;
                                }
                            } else {
                                // Moves the chosen older distance to the front and shifts the more
                                // recent ones down one slot.
                                int distance;
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            // 1332 is the base of the rep-match length coder, and 818 below is the
                            // base of the match length coder.
                            length = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // new match
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            length = decodeLength(818, posState);
                            int posSlot;
                            // The distance slot is picked by length, capped at 3, giving 4 trees
                            // of 64 slots starting at 432.
                            if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                                // For slots 4 and up, the distance is (2 | low bit) << directBits
                                // plus the extra bits. For example, slot 6 has directBits 2 and
                                // base 8, which covers distances 8..11.
                                int directBits = (posSlot >> 1) - 1;
                                int distanceBase = (2 | posSlot & 1) << directBits;
                                if (posSlot < 14) {
                                    // Slots below 14 code all their extra bits with reverse bit
                                    // trees that live at 688 - posSlot - 1 plus the base.
                                    rep0 = distanceBase + decodeReverseBits(distanceBase + 688 - posSlot - 1, directBits);
                                } else {
                                    // Large slots send their high bits as fixed-probability direct
                                    // bits. Only the low 4 bits use the adaptive align coder at
                                    // 802.
                                    int bitCount = directBits - 4;
                                    long localRange = range;
                                    long localCode = code;
                                    int directValue = 0;
                                    for (int i = bitCount; i > 0; i--) {
                                        localRange >>= 1;
                                        directValue <<= 1;
                                        if (localCode >= localRange) {
                                            localCode -= localRange;
                                            directValue |= 1;
                                        }
                                        if (localRange < 16777216L) {
                                            localRange <<= 8;
                                            localCode = localCode << 8 | inputBuffer[inputPosition++] & 0xff;
                                        }
                                    }
                                    range = localRange;
                                    code = localCode;
                                    rep0 = distanceBase + (directValue << 4) + decodeReverseBits(802, 4);
                                }
                            } else {
                                // Slots 0-3 are their own distance.
                                rep0 = posSlot;
                            }
                            // The stored distance is zero-based, and the increment makes rep0 the
                            // actual back offset.
                            rep0++;
                        }
                        // Decoded lengths run 0..271, so matches copy 2..273 bytes.
                        length += 2;
                        do {
                            previousByte = outputBuffer[position - rep0] & 0xff;
                            outputBuffer[position++] = (byte) previousByte;
                        } while (--length > 0 && position < unpackedSize);
                    }
                }
                // The decoder tables are released before returning so their memory can be
                // reclaimed.
                probabilities = null;
                inputBuffer = null;
                System.gc();
                // streamPosition must follow the bytes taken from the archive stream, because
                // seekToEntry uses it to skip or reopen.
                streamPosition += entrySize;
                data = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {}
        } else {
            readFully(data = new byte[entrySize], 0, data.length);
        }
        return data;
    }

    // Reads the entry offset table of the current chunk.
    private static void readOffsetTable() {
        int count;
        // The last chunk runs to totalEntries, and every other chunk ends where the next one
        // starts.
        if (currentChunk == chunkCount - 1) {
            count = totalEntries - entryStarts[currentChunk];
        } else {
            count = entryStarts[currentChunk + 1] - entryStarts[currentChunk];
        }
        // count + 1 little-endian offsets, so each entry's size is the difference between adjacent
        // offsets.
        entryOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            entryOffsets[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }

    static final void openArchive(String name) {
        sourceType = 1;
        // The archive is reopened only when the name changes. Passing the same name keeps the
        // current stream and tables.
        if (archiveName == null || name == null || name.compareTo(archiveName) != 0) {
            closeArchive();
            archiveName = name;
            archiveBytes = null;
            archiveBytesOffset = 0;
            archiveStream = openStream(archiveName);
            // The archive header is the entry count, the chunk count, then the first global entry
            // index of each chunk, all as little-endian 16-bit values.
            totalEntries = (short) readShort();
            entryStarts = new short[chunkCount = (short) readShort()];
            for (int i = 0; i < chunkCount; i++) {
                entryStarts[i] = (short) readShort();
            }
            currentChunk = 0;
            readOffsetTable();
        }
    }

    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (sourceType == 3) {
            stream = new ByteArrayInputStream(archiveBytes, archiveBytesOffset, archiveBytes.length - archiveBytesOffset);
        } else if (sourceType == 1) {
            stream = getResourceStream("".getClass(), name);
        }
        return stream;
    }

    private static void closeArchive() {
        closeStream();
        if (sourceType == 3) {
            archiveBytes = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (archiveStream != null) {
            try {
                archiveStream.close();
            } catch (Exception e) {}
            archiveStream = null;
        }
        streamPosition = 0;
    }

    // Positions the archive stream at the given entry and returns its data size.
    private static int seekToEntry(int index) {
        int chunk;
        // Finds the last chunk whose first entry is at or below index. Chunks other than 0 are
        // stored as name.N.
        for (chunk = chunkCount - 1; chunk >= 0 && entryStarts[chunk] > index; chunk--) {}
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeArchive();
            // Chunk 0 carries the archive header, so it is reopened through openArchive. Clearing
            // archiveName forces that reopen.
            if (currentChunk == 0) {
                String name = archiveName;
                archiveName = null;
                openArchive(name);
            } else {
                archiveStream = openStream(new StringBuffer().append(archiveName).append(".").append(currentChunk).toString());
                readOffsetTable();
            }
        } else if (archiveStream == null) {
            if (currentChunk == 0) {
                String name = archiveName;
                archiveName = null;
                openArchive(name);
            } else {
                archiveStream = openStream(new StringBuffer().append(archiveName).append(".").append(currentChunk).toString());
            }
        }
        int localIndex = index - entryStarts[currentChunk];
        int offset = entryOffsets[localIndex];
        int size = entryOffsets[localIndex + 1] - entryOffsets[localIndex];
        int skip = offset;
        // Streams only move forward. Seeking backward reopens the chunk, and the skip then starts
        // from offset 0.
        if (streamPosition != skip) {
            if (streamPosition > skip) {
                closeStream();
                if (currentChunk == 0) {
                    archiveStream = openStream(archiveName);
                } else {
                    archiveStream = openStream(new StringBuffer().append(archiveName).append(".").append(currentChunk).toString());
                }
            } else {
                skip -= streamPosition;
            }
            skipBytes(skip);
        }
        compressed = false;
        // The first byte of a non-empty entry is its type byte, and values of 127 and up mark it
        // as compressed.
        if (size > 0) {
            setEntryType(readByte() & 0xff);
            size--;
        }
        return size;
    }

    private static void setEntryType(int value) {
        entryType = value;
        // For example, 130 gives type 3 with compressed set.
        if (value >= 127) {
            entryType -= 127;
            compressed = true;
        }
    }

    static final byte[] loadResource(int index) {
        return loadCompressedResource(index);
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (sourceType == 3) {
            streamPosition += count;
            try {
                // skip may move fewer bytes than asked, so it loops until count reaches zero.
                for (; count > 0; count = (int) (count - archiveStream.skip(count))) {}
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        // Other sources are skipped by reading into a 256-byte buffer, so no stream skip support
        // is needed.
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readByte() {
        int value = 0;
        try {
            value = archiveStream.read();
        } catch (Exception e) {}
        // The position is counted even when the read fails, so it follows the requested byte
        // count.
        streamPosition++;
        return value;
    }

    private static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = archiveStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        // Advances by the requested length rather than the bytes actually read.
        streamPosition += length;
        return length;
    }

    private static Object loadObject(int index) {
        int entry = 1;
        seekToEntry(1);
        bytesRead = 0;
        Object result;
        if (compressed) {
            byte[] data = loadCompressedResource(entry);
            result = readObject(new ByteArrayInputStream(data));
        } else {
            result = readObject(archiveStream);
            streamPosition += bytesRead;
        }
        return result;
    }

    private static void loadTextTable(String name) {
        if (textTable == null) {
            // The archive stream is saved and restored so the archive position survives loading
            // the text table.
            InputStream savedStream = archiveStream;
            archiveStream = openStream(name);
            int count;
            // The text file holds a count byte, then for each string a length byte and that many
            // UTF-8 bytes. Both values are at most 255.
            textTable = new byte[count = readByte()][];
            for (int i = 0; i < count; i++) {
                int length = readByte();
                textTable[i] = new byte[length];
                readFully(textTable[i], 0, length);
            }
            try {
                archiveStream.close();
            } catch (Exception e) {}
            archiveStream = savedStream;
        }
    }

    static String getText(int index) {
        // An index past the table or undecodable bytes both give an empty string.
        if (index >= textTable.length) {
            return "";
        }
        try {
            return new String(textTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    private static int decodeBit(int index) {
        // The 11-bit probability scales the range. A 0 bit keeps the lower part, and a 1 bit keeps
        // the rest.
        long bound = (range >> 11) * probabilities[index];
        if (code < bound) {
            range = bound;
            // Adaptation moves the probability 1/32 of the way toward the bit just seen.
            probabilities[index] += 2048 - probabilities[index] >> 5;
            // Renormalizes once range drops below 2^24, keeping it in 32 bits with at least 24
            // significant.
            if (range < 16777216L) {
                code = code << 8 | inputBuffer[inputPosition++] & 0xff;
                range <<= 8;
            }
            return 0;
        }
        range -= bound;
        code -= bound;
        probabilities[index] -= probabilities[index] >> 5;
        if (range < 16777216L) {
            code = code << 8 | inputBuffer[inputPosition++] & 0xff;
            range <<= 8;
        }
        return 1;
    }

    private static int decodeBitTree(int base, int bitCount) {
        int symbol = 1;
        for (int i = bitCount; i > 0; i--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        // Tree symbols start at 1, so the leading marker bit is removed. For example, 3 bits
        // ending at symbol 13 return 5.
        return symbol - (1 << bitCount);
    }

    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            // The low (0..7) and mid (8..15) trees each have 8 slots per posState, and the high
            // tree (16..271) is shared.
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    private static int decodeReverseBits(int base, int bitCount) {
        int symbol = 1;
        int result = 0;
        // Bits come least significant first, while the tree index still grows from the root.
        for (int i = 0; i < bitCount; i++) {
            int bit = decodeBit(base + symbol);
            symbol = (symbol << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    static final long getTime() {
        return currentTimeMillis();
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    static final void collectGarbage() {
        System.gc();
    }

    private static void setColor(int color) {
        graphics.setColor(color);
    }

    private static void setColor(int red, int green, int blue) {
        graphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
    }

    private static void setClip(int x, int y, int width, int height) {
        setClip(graphics, x, y, width, height);
    }

    static final int getClipX(Graphics g) {
        return g.getClipX();
    }

    static final int getClipY(Graphics g) {
        return g.getClipY();
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    private static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static final boolean hasGraphics(Graphics g) {
        if (g != null) {
            return true;
        }
        return false;
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    private static void fillRect(int x, int y, int width, int height) {
        fillRect(graphics, x, y, width, height);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    private static void drawImage(Image image, int x, int y, int anchor) {
        try {
            graphics.drawImage(image, 0, 0, 20);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    static final void drawRgbSprite(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean a) {
        drawRgbSpriteTransformed(g, rgb, offset, scan, x, y, w, h, a, true, 0);
    }

    static final void drawRgbSpriteTransformed(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean a,
            boolean allocate, int transform) {
        drawRgbSpriteFull(g, rgb, offset, scan, x, y, w, h, a, allocate, transform, -1);
    }

    static final void drawRgbSpriteFull(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean a,
            boolean allocate, int transform, int v) {
        // Bit 4 of the transform swaps width and height, and the row length then becomes the new
        // width.
        if (transform != 0) {
            if ((transform & 4) != 0) {
                int tmp = w;
                w = h;
                h = tmp;
                scan = w;
            }
            rgb = GameSprite.transformRgb(rgb, w, h, transform);
        }
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        // The translation is removed and added back into the coordinates, so drawRGB gets the same
        // on-screen position.
        g.translate(-translateX, -translateY);
        g.drawRGB(rgb, offset, scan, x + translateX, y + translateY, w, h, a);
        g.translate(translateX, translateY);
    }

    public static final void getRGB(Image img, int[] rgbData, int offset, int scanline, int x, int y, int width, int height) {
        img.getRGB(rgbData, offset, scanline, x, y, width, height);
    }

    // Reads a serialized array: a header byte (element width, length size flag, type), a length, then the elements.
    private static Object readObject(InputStream stream) {
        Object result = null;
        try {
            int header;
            // Header bits 4 and up give the element width (0 byte, 1 short, other int), bit 3
            // selects a 16-bit length, and bits 0-2 give the type.
            int elementWidth = (header = readByte(stream)) >> 4;
            int type = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readShort(stream);
            } else {
                length = readByte(stream);
            }
            switch (type) {
                case 0:
                    {
                        byte[] bytes = new byte[length];
                        for (int i = 0; i < length; i++) {
                            bytes[i] = (byte) readByte(stream);
                        }
                        result = bytes;
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[length];
                        if (elementWidth == 0) {
                            for (int i = 0; i < length; i++) {
                                // One-byte values are sign-extended into the wider array.
                                shorts[i] = (byte) readByte(stream);
                            }
                        } else {
                            for (int i = 0; i < length; i++) {
                                shorts[i] = (short) readShort(stream);
                            }
                        }
                        result = shorts;
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[length];
                        if (elementWidth == 0) {
                            for (int i = 0; i < length; i++) {
                                ints[i] = (byte) readByte(stream);
                            }
                        } else if (elementWidth == 1) {
                            for (int i = 0; i < length; i++) {
                                ints[i] = (short) readShort(stream);
                            }
                        } else {
                            for (int i = 0; i < length; i++) {
                                ints[i] = readInt(stream);
                            }
                        }
                        result = ints;
                        break;
                    }
                default:
                    {
                        // Types 4-7 are nested arrays whose elements are read recursively. A width
                        // of 2 gives arrays of 1-D arrays, and any other width gives 2-D arrays.
                        Object[] array;
                        switch (type & 3) {
                            case 0:
                                {
                                    if (elementWidth == 2) {
                                        array = new byte[length][];
                                        break;
                                    }
                                    array = new byte[length][][];
                                    break;
                                }
                            case 1:
                                {
                                    if (elementWidth == 2) {
                                        array = new short[length][];
                                        break;
                                    }
                                    array = new short[length][][];
                                    break;
                                }
                            default:
                                {
                                    if (elementWidth == 2) {
                                        array = new int[length][];
                                        break;
                                    }
                                    array = new int[length][][];
                                    break;
                                }
                        }
                        for (int i = 0; i < length; i++) {
                            array[i] = readObject(stream);
                        }
                        result = array;
                        break;
                    }
            }
        } catch (Exception e) {}
        return result;
    }

    private static int readByte(InputStream stream) {
        try {
            int read;
            if ((read = stream.read()) >= 0) {
                // Only successful reads are counted, so uncompressed object loads can move
                // streamPosition on by the bytes consumed.
                bytesRead++;
            }
            return read;
        } catch (Throwable thrown) {
            // Passes checked I/O exceptions up unchecked. readObject catches them and returns what
            // it has, or null.
            throw sneakyThrow(thrown);
        }
    }

    private static int readShort(InputStream stream) {
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8;
    }

    private static int readInt(InputStream stream) {
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8
                | ((readByte(stream) & 0xff) << 16 | (readByte(stream) & 0xff) << 24);
    }

    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        bytesRead += length;
        return length;
    }
}
