/*
 * Draws text from a glyph strip image. The constructor builds the image from the PNG data in
 * /res/<name>.fnt, optionally recolouring its palette first, and reads per-glyph offsets, widths
 * and heights from the tagged /res/<name>.nfo file. Each glyph is drawn by clipping to its box and
 * drawing the whole strip shifted left by the glyph's charMove, so only that glyph shows. The draw
 * methods and stringWidth share one advance rule, so measured widths match what is drawn. A load
 * error is printed and leaves the fields not yet reached unset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public BitmapFont(String fontName, int firstChar, boolean darken) {
        // Fills the shared CRC table that recolorPalette needs; it is recomputed on every
        // construction with the same result.
        initCrcTable();
        try {
            this.firstChar = firstChar;
            // The .fnt resource starts with a two-byte little-endian length, followed by that many
            // bytes of PNG data.
            InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/res/").append(fontName).append(".fnt").toString());
            int size = readShort(is);
            fontBytes = new byte[size];
            new DataInputStream(is).readFully(fontBytes);
            // colTable is already set here because field initializers run before the constructor
            // body. Row 0 lists the source colours and row 1 the replacements, so 0xD9DAAE becomes
            // 0xE9EACE. The recolouring must come before createImage, which decodes the patched
            // bytes.
            if (darken) {
                recolorPalette(fontBytes, 0, colTable[0], colTable[1]);
            }
            fontImage = Image.createImage(fontBytes, 0, size);
            // The raw bytes are only needed to build the image, so the reference is dropped.
            fontBytes = null;
            is.close();
            is = getClass().getResourceAsStream(new StringBuffer().append("/res/").append(fontName).append(".nfo").toString());
            int tagDesc = 0;
            // skip tagged blocks until the sprite tag
            do {
                // Each block is one tag byte followed by a two-byte little-endian size.
                tagDesc = is.read();
                int tagSize = readShort(is);
                // readShort gives -1 when both size reads hit end of stream, so running out of
                // blocks ends the search with an error.
                if (tagSize == -1) {
                    throw new Exception("not found PNG_SPR_TAG");
                }
                // For tag 21 the size is not used to skip; the block's contents are read field by
                // field below.
                if (tagDesc != 21) {
                    is.skip(tagSize);
                }
            } while (tagDesc != 21);
            // After tag 21 come one unused byte, the line height, then a descriptor tag byte and
            // an ignored two-byte size.
            is.read();
            fontHeight = is.read();
            tagDesc = is.read();
            readShort(is);
            if (tagDesc == 30) {
                // Tag 30 holds a one-byte glyph count, so at most 255 glyphs, then four byte
                // tables of that length, stored one table after another.
                charCount = is.read();
                fontOffsX = new byte[charCount];
                fontOffsY = new byte[charCount];
                charWidth = new byte[charCount];
                charHeight = new byte[charCount];
                charMove = new short[charCount];
                DataInputStream tables = new DataInputStream(is);
                tables.readFully(fontOffsX);
                tables.readFully(fontOffsY);
                tables.readFully(charWidth);
                tables.readFully(charHeight);
                // charMove[i] is the sum of the earlier widths, which is the glyph's x position in
                // the strip: widths 5, 6, 4 give 0, 5, 11.
                int t = 0;
                for (int i = 0; i < charCount; i++) {
                    charMove[i] = (short) t;
                    t += charWidth[i];
                }
                is.close();
                System.gc();
            } else {
                throw new Exception("not found descriptor tag");
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("font <").append(fontName).append("> not load: ").append(ex).toString());
        }
    }

    /**
     * Glyphs are looked up by char minus firstChar, so every character must lie in firstChar to
     * firstChar+charCount-1. A space (32) still draws its glyph but advances a fixed 4 pixels.
     * Other glyphs advance width minus 1, overlapping the next by one pixel.
     */
    public final void drawString(Graphics g, String text, int x, int y) {
        int stringLength = text.length();
        for (int i = 0; i < stringLength; i++) {
            final int charOffset = text.charAt(i) - this.firstChar;
            // The clip limits drawing to the glyph's box, and the -charMove shift lands the
            // glyph's strip column inside it.
            g.setClip(x + fontOffsX[charOffset], y + fontOffsY[charOffset], charWidth[charOffset], charHeight[charOffset]);
            g.drawImage(fontImage, x + fontOffsX[charOffset] - charMove[charOffset], y + fontOffsY[charOffset], 0);
            if (text.charAt(i) == 32) {
                x += 4;
            } else {
                x += charWidth[charOffset] - 1;
            }
        }

        // Restores a full-screen clip, replacing whatever clip the caller had set.
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }

    /**
     * Uses the same loop as drawString, with every glyph moved by offsets taken from flags. Bit 8
     * shifts left by the full stringWidth, otherwise bit 1 shifts left by half of it. Bit 64
     * shifts up by half of fontHeight, otherwise bit 32 shifts up by all of it. For a 40-pixel
     * string with flags 1, each glyph moves 20 pixels left.
     */
    public final void drawStringAligned(Graphics g, String text, int x, int y, int flags) {
        int stringWidth = 0;
        int stringHeight = 0;

        if ((flags & 8) != 0) {
            stringWidth = -stringWidth(text);
        } else {
            if ((flags & 1) != 0) {
                stringWidth = -(stringWidth(text) >> 1);
            }
        }

        if ((flags & 64) != 0) {
            stringHeight = -(fontHeight >> 1);
        } else {
            if ((flags & 32) != 0) {
                stringHeight = -fontHeight;
            }
        }

        int stringLength = text.length();
        for (int i = 0; i < stringLength; i++) {
            char currentChar = text.charAt(i);
            final int charOffset = currentChar - this.firstChar;
            g.setClip(x + fontOffsX[charOffset] + stringWidth,
                    y + fontOffsY[charOffset] + stringHeight,
                    charWidth[charOffset],
                    charHeight[charOffset]);
            g.drawImage(fontImage,
                    x + fontOffsX[charOffset] - charMove[charOffset] + stringWidth,
                    y + fontOffsY[charOffset] + stringHeight,
                    0);
            if (text.charAt(i) == 32) {
                x += 4;
            } else {
                x += charWidth[charOffset] - 1;
            }
        }

        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }

    /**
     * Draws one glyph with the same clip-and-shift step, then resets the clip; there is no pen
     * position to advance.
     */
    public final void drawChar(Graphics g, char c, int x, int y) {
        final int charOffset = c - this.firstChar;
        g.setClip(x + fontOffsX[charOffset], y + fontOffsY[charOffset], charWidth[charOffset], charHeight[charOffset]);
        g.drawImage(fontImage, x + fontOffsX[charOffset] - charMove[charOffset], y + fontOffsY[charOffset], 0);
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }

    /**
     * Returns the raw glyph width, without the one-pixel overlap that stringWidth subtracts.
     */
    public final int charWidth(char c) {
        return charWidth[c - this.firstChar];
    }

    /**
     * Uses the draw methods' advance rule: 4 per space, width minus 1 otherwise. For glyph widths
     * 5 and 6, "ab" measures 4 + 5 = 9.
     */
    public final int stringWidth(String text) {
        int stringWidth = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == 32) {
                stringWidth += 4;
            } else {
                stringWidth += charWidth[text.charAt(i) - this.firstChar] - 1;
            }
        }

        return stringWidth;
    }

    /**
     * Reads a little-endian 16-bit value, so bytes 0x10, 0x02 give 0x0210 = 528. Two end-of-stream
     * reads give -1, and values from 0x8000 up come back negative.
     */
    private short readShort(InputStream is) throws Exception {
        return (short) (is.read() | (is.read() << 8));
    }

    /**
     * Builds the table for the reflected CRC-32 polynomial 0xEDB88320, the checksum PNG chunks
     * carry. Entry n is n shifted right eight times, XORing in the polynomial whenever the dropped
     * bit is 1.
     */
    public final static void initCrcTable() {
        long c;
        for (int n = 0; n < 256; n++) {
            c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) == 1L) {
                    c = 0xEDB88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    // Replaces colours in the PNG palette chunk and rewrites the chunk's CRC.
    public final static void recolorPalette(byte[] data, int offset, int[] fromColor, int[] toColor) {
        int s = 0;
        int t = 0;
        int u = 0;
        int j = 0;
        // The fixed offsets assume the PLTE chunk directly follows IHDR. The 8 signature bytes
        // plus the 25-byte IHDR put the PLTE length at 33 to 36, its type at 37 to 40 and its
        // entries from 41. Only the low three length bytes are read, and each entry is three
        // bytes.
        int numEntries = (data[offset + 34] & 255) << 16;
        numEntries += (data[(offset + 35)] & 255) << 8;
        numEntries += (data[(offset + 36)] & 255);
        numEntries /= 3;
        for (s = 0; s < numEntries; s++) {
            t = (data[(offset + 41 + s * 3)] & 255) << 16;
            t += (data[(offset + 42 + s * 3)] & 255) << 8;
            t += (data[(offset + 43 + s * 3)] & 255);
            u = 0;
            // The first matching source colour wins. The loop runs up to toColor.length, so
            // fromColor must be at least that long.
            for (j = 0; j < toColor.length; j++) {
                if (fromColor[j] == t) {
                    t = toColor[j];
                    u = 1;
                    break;
                }
            }
            // Entries with no match are left untouched.
            if (u != 0) {
                data[(offset + 41 + s * 3)] = (byte) ((t >> 16) & 255);
                data[(offset + 42 + s * 3)] = (byte) ((t >> 8) & 255);
                data[(offset + 43 + s * 3)] = (byte) (t & 255);
            }
        }
        // The chunk CRC covers the 4 type bytes plus the palette data, hence the +4; for 16
        // entries n = 52.
        int n = numEntries * 3 + 4;
        long c = 4294967295L;
        for (int i = 0; i < n; i++) {
            // Masking with 0xff removes the sign extension of the byte before it indexes the
            // table.
            c = crcTable[(int) ((c ^ data[offset + 37 + i]) & 0xffL)] ^ (c >> 8);
        }
        c ^= 4294967295L;
        // The CRC is written big-endian right after the palette data, where PNG keeps it.
        data[(offset + 37 + n)] = (byte) ((c >> 24) & 255);
        data[(offset + 38 + n)] = (byte) ((c >> 16) & 255);
        data[(offset + 39 + n)] = (byte) ((c >> 8) & 255);
        data[(offset + 40 + n)] = (byte) (c & 255);
    }
    /**
     * Strip image that holds every glyph side by side.
     */
    public Image fontImage;
    public int charCount;
    public int fontHeight;
    /**
     * Signed per-glyph draw offsets from the pen position.
     */
    public byte[] fontOffsX;
    public byte[] fontOffsY;
    public byte[] charWidth;
    public byte[] charHeight;
    public short[] charMove;
    public int firstChar;
    /**
     * Shared lookup table, all zero until initCrcTable runs.
     */
    public static long[] crcTable = new long[256];
    /**
     * Row 0 holds the colours to replace and row 1 their replacements, matched index for index.
     */
    public int[][] colTable = {
        {0xD9DAAE, 0xA9AA70},
        {0xE9EACE, 0xCFD0A0}
    };
    public byte[] fontBytes = null;
}
