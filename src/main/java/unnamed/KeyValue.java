/*
 * Pairs a string key with an int value in two public mutable fields.
 */
package unnamed;

public final class KeyValue {
    public String key;
    public int value;
    public KeyValue(String key, int value) {
        this.key   = key;
        this.value = value;
    }

}
