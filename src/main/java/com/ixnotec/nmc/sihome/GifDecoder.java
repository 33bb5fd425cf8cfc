/*
 * Decodes a GIF file into full-size frames for SiAnimator: the logical screen, the global and
 * local colour tables, the graphic control extension (delay, disposal, transparent index), LZW
 * image data and interlacing. Each frame is the whole screen as it looks after that image, so
 * frames can be shown one after the other without further compositing.
 */
package com.ixnotec.nmc.sihome;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Holds the state of one read: readStream sets in, the screen size, the global table and screen,
 * and each image descriptor adds one bitmap to frames and one value to delays, so getFrame(n) and
 * getDelay(n) refer to the same image.
 */
public class GifDecoder
{
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * LZW codes are at most 12 bits wide, so the code table never needs more than 4096 entries and
     * codeSize stops growing at 12.
     */
    private static final int MAX_CODES = 4096;
    // First row and row step of the four interlace passes.
    private static final int[] PASS_START = {0, 4, 2, 1};
    /**
     * For an 8-row interlaced image the rows come out as 0, then 4, then 2 and 6, then 1, 3, 5 and
     * 7.
     */
    private static final int[] PASS_STEP = {8, 8, 4, 2};

    private InputStream in;
    private int width;
    private int height;
    private int[] globalTable;
    /**
     * Index into the global table, used only when disposal 2 clears an image area and there is no
     * transparent index.
     */
    private int background;
    /**
     * ARGB pixels of the whole logical screen, row by row, width * height long; it carries over
     * from one image to the next, which is what makes every frame a full composite.
     */
    private int[] screen;
    private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> delays = new ArrayList<Integer>();

    // Graphic control extension of the next image.
    private int delay;
    /**
     * Disposal method from bits 2 to 4 of the control block: 2 clears the image's area after the
     * frame, 3 puts back the screen as it was before the image.
     */
    private int dispose;
    /**
     * -1 means no transparent index; pixel indexes are 0 to 255, so -1 never matches one.
     */
    private int transparent = -1;

    /** Reads a whole GIF; returns STATUS_OK or an error status, and closes the stream. */
    public int read(InputStream is) {
        // A null stream is reported as STATUS_OPEN_ERROR before any state is touched.
        if (is == null)
            return STATUS_OPEN_ERROR;
        in = new BufferedInputStream(is);
        int status;
        try {
            // A truncated file makes readByte or readFully throw, and that becomes
            // STATUS_FORMAT_ERROR here.
            status = readStream();
        } catch (IOException e) {
            status = STATUS_FORMAT_ERROR;
        } finally {
            // The caller's stream is closed whether parsing returned or threw an IOException.
            try {
                is.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getFrame(int n) {
        return (n >= 0 && n < frames.size()) ? frames.get(n) : null;
    }

    /** Delay of frame n in milliseconds, -1 when there is no such frame. */
    public int getDelay(int n) {
        return (n >= 0 && n < delays.size()) ? delays.get(n) : -1;
    }

    private int readStream() throws IOException {
        byte[] sig = new byte[6];
        readFully(sig);
        // Only the first three bytes are checked, so the version after "GIF" is not looked at.
        if (!new String(sig, "US-ASCII").startsWith("GIF"))
            return STATUS_FORMAT_ERROR;
        width = readShort();
        height = readShort();
        // Bit 7 flags a global table and the low three bits give its size as 2 << N entries, so N
        // = 7 gives 256 colours.
        int packed = readByte();
        background = readByte();
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0)
            globalTable = readColorTable(2 << (packed & 7));
        // The screen starts as all zeros, which is fully transparent black.
        screen = new int[width * height];
        while (true) {
            // 0x2C starts an image, 0x21 an extension and 0x3B ends the file; any other byte is a
            // format error.
            int code = readByte();
            if (code == 0x2C) {
                readImage();
            } else if (code == 0x21) {
                int label = readByte();
                // Only the graphic control extension (0xF9) is used; other extensions are read
                // past as length-prefixed sub-blocks.
                if (label == 0xF9)
                    readGraphicControl();
                else
                    skipBlocks();
            } else if (code == 0x3B) {
                break;
            } else {
                return STATUS_FORMAT_ERROR;
            }
        }
        // A file that parses but holds no image still counts as a format error.
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    private void readGraphicControl() throws IOException {
        readByte(); // block size, always 4
        int packed = readByte();
        dispose = (packed >> 2) & 7;
        // The delay is stored in hundredths of a second, so a stored 20 becomes 200 ms.
        delay = readShort() * 10;
        int index = readByte();
        // Bit 0 says whether the index byte is a transparent colour; otherwise it is ignored.
        transparent = (packed & 1) != 0 ? index : -1;
        readByte(); // block terminator
    }

    private void readImage() throws IOException {
        int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
        int packed = readByte();
        boolean interlaced = (packed & 0x40) != 0;
        // A local table replaces the global one for this image only.
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
        if (table == null)
            throw new IOException("no colour table");
        byte[] pixels = decodeLzw(iw * ih);
        // Disposal 3 needs the screen as it was before this image is drawn, so it is copied first.
        int[] saved = dispose == 3 ? screen.clone() : null;

        // row counts pixel-data rows in stored order and y is the row it fills; for an interlaced
        // image 3 rows high this gives y = 0, then 2 (pass 1 starts at 4 and is skipped), then 1.
        int pass = 0, line = 0;
        for (int row = 0; row < ih; row++) {
            int y = row;
            if (interlaced) {
                // A short image can leave a whole pass empty, so skip every pass that has no row.
                while (line >= ih)
                    line = PASS_START[++pass];
                y = line;
                line += PASS_STEP[pass];
            }
            int sy = iy + y;
            // Rows below the logical screen are dropped, and the loop below drops columns past its
            // right edge.
            if (sy >= height)
                continue;
            for (int x = 0; x < iw && ix + x < width; x++) {
                int index = pixels[row * iw + x] & 0xFF;
                // Transparent pixels and indexes beyond a short colour table leave the screen
                // pixel unchanged.
                if (index != transparent && index < table.length)
                    screen[sy * width + ix + x] = table[index];
            }
        }
        // setPixels copies screen into a new bitmap, so later changes to screen do not alter
        // frames already stored.
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.setPixels(screen, 0, width, 0, 0, width, height);
        frames.add(frame);
        delays.add(delay);

        // Disposal prepares the screen for the next image.
        if (dispose == 2) {
            // The cleared area takes the global background colour only when there is no
            // transparent index; otherwise it becomes transparent black (0).
            int bg = (transparent < 0 && globalTable != null && background < globalTable.length) ? globalTable[background] : 0;
            for (int y = iy; y < iy + ih && y < height; y++)
                for (int x = ix; x < ix + iw && x < width; x++)
                    screen[y * width + x] = bg;
        } else if (saved != null) {
            screen = saved;
        }
        // A graphic control block applies to the next image only, so its values are reset here.
        delay = 0;
        dispose = 0;
        transparent = -1;
    }

    /** Decodes the LZW data of one image into npix colour indexes. */
    private byte[] decodeLzw(int npix) throws IOException {
        byte[] out = new byte[npix];
        int minSize = readByte();
        // For a minimum code size of 2: clear is 4, end is 5, the first free code is 6 and codes
        // start 3 bits wide.
        int clear = 1 << minSize, end = clear + 1;
        // A code at or above clear stands for the string of its prefix code followed by its suffix
        // byte; codes below clear are the single bytes set up just below.
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        // Strings are collected backwards by walking the prefix chain; the extra slot holds the
        // first byte pushed in the code-not-yet-defined case.
        byte[] stack = new byte[MAX_CODES + 1];
        for (int c = 0; c < clear; c++)
            suffix[c] = (byte) c;
        int codeSize = minSize + 1, available = clear + 2, old = -1, first = 0;
        int bits = 0, datum = 0, pos = 0;
        byte[] block = new byte[256];
        int blockLen = 0, blockPos = 0;
        boolean done = false;
        while (pos < npix && !done) {
            // Bits are taken least significant first from length-prefixed data sub-blocks; a zero
            // length marks the end of the image data.
            while (bits < codeSize) {
                if (blockPos == blockLen) {
                    blockLen = readByte();
                    if (blockLen == 0) {
                        done = true;
                        break;
                    }
                    readFully(block, blockLen);
                    blockPos = 0;
                }
                datum |= (block[blockPos++] & 0xFF) << bits;
                bits += 8;
            }
            if (done)
                break;
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            // A clear code resets the code width and the table and makes the next code a plain
            // first code.
            if (code == clear) {
                codeSize = minSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == end)
                break;
            // The first code after a clear is written out directly and only becomes the previous
            // code.
            if (old == -1) {
                out[pos++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int current = code, top = 0;
            // A code not yet in the table is the previous string plus its own first byte, so that
            // byte is pushed and the previous code is decoded instead.
            if (code >= available) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            // Each step adds the previous string plus the current first byte; at 2^codeSize
            // entries the width grows up to 12 bits, and once 4096 entries are used the table
            // stops growing until a clear code.
            if (available < MAX_CODES) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                if (available == (1 << codeSize) && codeSize < 12)
                    codeSize++;
            }
            old = current;
            // Output stops at npix, so extra data past the image size is dropped.
            while (top > 0 && pos < npix)
                out[pos++] = stack[--top];
        }
        if (!done)
            skipBlocks();
        return out;
    }

    private int[] readColorTable(int n) throws IOException {
        byte[] rgb = new byte[3 * n];
        readFully(rgb);
        int[] table = new int[n];
        for (int i = 0; i < n; i++)
            table[i] = 0xFF000000 | ((rgb[3 * i] & 0xFF) << 16) | ((rgb[3 * i + 1] & 0xFF) << 8) | (rgb[3 * i + 2] & 0xFF);
        return table;
    }

    private void skipBlocks() throws IOException {
        int n;
        byte[] block = new byte[256];
        while ((n = readByte()) > 0)
            readFully(block, n);
    }

    private int readByte() throws IOException {
        // Reading past the end throws, so callers never see -1 as a byte value.
        int b = in.read();
        if (b < 0)
            throw new IOException("unexpected end of GIF");
        return b;
    }

    private int readShort() throws IOException {
        // GIF stores 16-bit values little-endian.
        return readByte() | (readByte() << 8);
    }

    private void readFully(byte[] b) throws IOException {
        readFully(b, b.length);
    }

    private void readFully(byte[] b, int n) throws IOException {
        int off = 0;
        while (off < n) {
            // A single read may return fewer bytes than asked for, so it loops until n bytes are
            // in or the stream ends.
            int r = in.read(b, off, n - off);
            if (r < 0)
                throw new IOException("unexpected end of GIF");
            off += r;
        }
    }
}
