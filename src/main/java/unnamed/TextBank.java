/*
 * Loads indexed strings from a binary resource and returns them plain, with '%' placeholders
 * filled, or word-wrapped to a pixel width measured with a BitmapFont. The table is static, so
 * every TextBank shares it and the latest constructor run replaces it. The resource holds a short
 * count, a short maximum index, then count pairs of a short index and a UTF string.
 */
package unnamed;

import java.io.DataInputStream;

public final class TextBank {

    public TextBank(String path) {
        DataInputStream dis = null;
        // Any read error is ignored and the entries read so far are kept; the stream is closed in
        // the finally block.
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(path));
            count = dis.readShort();
            maxIndex = dis.readShort();
            // The array is sized by the largest index, so indices missing from the resource stay
            // null.
            strings = new String[maxIndex + 1];
            for (int i = 0; i < count; i++) {
                short key = dis.readShort();
                strings[key] = new String(dis.readUTF());
            }
        } catch (Exception e) {
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                System.gc();
            } catch (Exception ex) {
            }
        }
    }

    public final String getString(int index) {
        // Out-of-range indices give an empty string, while in-range indices missing from the
        // resource give null.
        if (index < 0 || index > maxIndex) {
            return "";
        }
        return strings[index];
    }

    /**
     * Each index goes through getString, so out-of-range ones come back as empty strings.
     */
    public final String[] getStrings(int startIndex, int count) {
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = getString(startIndex + i);
        }
        return result;
    }

    /**
     * Greedy word wrap: characters build up a word, and at a space or newline the word, with its
     * trailing space, joins the line if their widths fit within maxWidth. Otherwise the line is
     * emitted and the word starts the next one. A newline always ends the line, and the last word
     * is placed by the same test. With 4-pixel advances, "ab cd ef" at width 20 gives "ab " (12
     * pixels), then "cd ef", since 8 + 12 = 20 does not exceed 20.
     */
    public final String[] getWrapped(int index, BitmapFont font, int maxWidth) {
        // Holds at most 100 lines, so the text must not wrap to more than that.
        String[] lines = new String[100];
        String str = getString(index);
        int lineCount = 0;
        String word = "";
        String line = "";
        for (int j = 0; j < str.length(); j++) {
            char c = str.charAt(j);
            if (c != 10) {
                word = new StringBuffer().append(word).append(c).toString();
            }
            if (c == 32 || c == 10) {
                // If the first word is wider than maxWidth, an empty line is emitted before it.
                if (font.stringWidth(word) + font.stringWidth(line) > maxWidth) {
                    lines[lineCount] = line;
                    lineCount++;
                    line = word;
                    word = "";
                } else {
                    line = new StringBuffer().append(line).append(word).toString();
                    word = "";
                }
            }
            if (c == 10) {
                lines[lineCount] = line;
                lineCount++;
                line = "";
            }
        }
        if (font.stringWidth(word) + font.stringWidth(line) > maxWidth) {
            lines[lineCount] = line;
            lineCount++;
            line = word;
        } else {
            line = new StringBuffer().append(line).append(word).toString();
        }
        lines[lineCount] = line;
        lineCount++;
        // The result is a copy trimmed to the number of lines produced.
        String[] result = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            result[i] = lines[i];
            lines[i] = null;
        }
        System.gc();
        return result;
    }

    /**
     * Wraps the same way as getWrapped, applied to the text after getFormatted has inserted args.
     */
    public final String[] getWrappedArgs(int index, Object[] args, BitmapFont font, int maxWidth) {
        String[] lines = new String[100];
        String str = getFormatted(index, args);
        int lineCount = 0;
        String word = "";
        String line = "";
        for (int j = 0; j < str.length(); j++) {
            char c = str.charAt(j);
            if (c != 10) {
                word = new StringBuffer().append(word).append(c).toString();
            }
            if (c == 32 || c == 10) {
                if (font.stringWidth(word) + font.stringWidth(line) > maxWidth) {
                    lines[lineCount] = line;
                    lineCount++;
                    line = word;
                    word = "";
                } else {
                    line = new StringBuffer().append(line).append(word).toString();
                    word = "";
                }
            }
            if (c == 10) {
                lines[lineCount] = line;
                lineCount++;
                line = "";
            }
        }
        if (font.stringWidth(word) + font.stringWidth(line) > maxWidth) {
            lines[lineCount] = line;
            lineCount++;
            line = word;
        } else {
            line = new StringBuffer().append(line).append(word).toString();
        }
        lines[lineCount] = line;
        lineCount++;
        String[] result = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            result[i] = lines[i];
            lines[i] = null;
        }
        System.gc();
        return result;
    }

    public final String getFormatted(int index, Object[] args) {
        return format(getString(index), args);
    }

    // Each '%' is replaced by the next argument; "%%" yields a literal '%'.
    public final String format(String format, Object[] args) {
        // Text between placeholders is copied by substring from startIndex. After a placeholder,
        // startIndex points at the character that follows the '%', so "x%y" with args {"7"} gives
        // "x7y". A '%' at the very end still uses up an argument, and args must hold one entry for
        // each placeholder.
        String result = "";
        int formatLength = format.length();
        int startIndex = 0;
        int argIndex = 0;
        for (int i = 0; i < formatLength; i++) {
            if (format.charAt(i) == '%') {
                i++;
                result = new StringBuffer().append(result).append(format.substring(startIndex, i - 1)).toString();
                startIndex = i;
                if (i >= formatLength || format.charAt(i) != '%') {
                    result = new StringBuffer().append(result).append(args[argIndex++].toString()).toString();
                }
            }
        }
        result = new StringBuffer().append(result).append(format.substring(startIndex)).toString();
        return result;
    }
    public static String[] strings;
    public static int count;
    /**
     * Largest valid index; getString treats anything above it as out of range.
     */
    public static int maxIndex;
}
