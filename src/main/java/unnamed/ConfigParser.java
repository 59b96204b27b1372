/*
 * Turns a byte buffer of name=value lines ended by CRLF into a Hashtable of strings; a null buffer
 * gives an empty table.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public final class ConfigParser {

    public final static Hashtable parse(byte[] data, String filename) {
        if (data == null) {
            return new Hashtable();
        }
        Hashtable h = new Hashtable();
        int ip = 0;
        int dataSize = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String name = "";
        String value = null;
        for (int i = 0; i < data.length - 1; i++) {
            // '=' (61) ends the name; a second '=' on the same line makes the text between the two
            // the name.
            if (data[i] == 61) {
                byte[] t = baos.toByteArray();
                baos.reset();
                name = new String(t);
            } else if (data[i] == CRLF[0] && data[i + 1] == CRLF[1]) {
                dataSize = baos.size();
                i++;
                if (dataSize != 0) {
                    byte[] temp = baos.toByteArray();
                    baos.reset();
                    // The bytes are decoded with the platform's default encoding.
                    value = new String(temp);
                    h.put(name, value);
                    name = "";
                    value = null;
                }
            } else {
                baos.write(data[i]);
            }
        }
        return h;
    }
    private static final byte[] CRLF = {13, 10};
}
