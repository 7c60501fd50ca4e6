/*
 * Holds one entry's id, character data, timestamp and flag byte.
 */
package unnamed;

public final class EntryInfo {
    public int id;
    public char[] data;
    public long timestamp;
    public byte flags;

    public EntryInfo() {
    }
}
