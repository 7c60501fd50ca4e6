/*
 * Groups a version, counts, a title, a bounding box and arrays of item and entry records for one
 * project.
 */
package unnamed;

public final class ProjectData {
    public int version;
    public int count;
    public short mode;
    public char[] title;
    public int total;
    public byte kind;
    public int size;
    public ItemRecord[] items;
    public ItemRecord[] extraItems;
    public EntryInfo[] entries;
    public int left;
    public int top;
    public int right;
    public int bottom;

    public ProjectData() {
    }
}
