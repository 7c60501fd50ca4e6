/*
 * Holds one item's id, name, text and time, as SettingsStore saves them.
 */
package unnamed;

public final class ItemRecord {
    public int id;
    public char[] name;
    public char[] text;
    public long time;

    public ItemRecord() {
    }
}
