/*
 * Loads a key=value text resource from /res into a Hashtable and answers string and integer
 * lookups from it. Lines end at a CR byte, and the byte after each CR is skipped. Each byte
 * becomes one char as it is, without character decoding.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class StringTable {

    public StringTable(String filename) {
        entries = new Hashtable();
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
                    new StringBuffer().append("/res/").append(filename).toString()));
            boolean endOfFile = false;
            while (!endOfFile) {
                StringBuffer lineBuilder = new StringBuffer();
                int lineLength = 0;
                int delimOffs = -1;
                try {
                    byte b;
                    // readByte throws at end of stream, which ends the outer loop once the partial
                    // last line has been stored.
                    while ((b = dis.readByte()) != 13) {
                        if (b == '=') {
                            // This is overwritten at each '=', so the split falls at the last one:
                            // "a=b=c" gives key "a=b" and value "c".
                            delimOffs = lineLength;
                        }
                        lineBuilder.append((char) b);
                        lineLength++;
                    }
                    dis.readByte();
                } catch (Exception e) {
                    endOfFile = true;
                }
                if (lineBuilder.length() > 0) {
                    if (delimOffs == -1) {
                        java.lang.System.out.println(new StringBuffer("Delimiter not found in '")
                                .append(filename).append("'").toString());
                        delimOffs = 0;
                    }
                    String line = lineBuilder.toString();
                    // A repeated key replaces the earlier value.
                    entries.put(line.substring(0, delimOffs), line.substring(delimOffs + 1));
                }
            }
            try {
                dis.close();
                System.gc();
            } catch (IOException ioe) {
                java.lang.System.out.println(new StringBuffer("Can't close file: '")
                        .append(filename).append("': ").append(ioe).toString());
            }
        } catch (Exception e) {
            java.lang.System.out.println(new StringBuffer("Can't open file '")
                    .append(filename).append("': ").append(e).toString());
        }
    }

    /**
     * A missing key returns the key itself.
     */
    public final String getString(String key) {
        String result = (String) entries.get(key);
        if (result == null) {
            result = key;
        }
        return result;
    }

    /**
     * A missing key and a value that Integer.parseInt rejects both give defaultValue.
     */
    public final int getInt(String key, int defaultValue) {
        String value = (String) entries.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    private Hashtable entries = null;
}
