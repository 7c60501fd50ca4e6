/*
 * Holds one point of interest's key, index, count, category and name, value and visibility arrays,
 * which start empty.
 */
package unnamed;

public final class PoiRecord {

    
    public long key;
    
    public int index;

    public int count;

    public String[] names;

    public String[] values;

    public byte category;

    public boolean[] visible;

    
    public PoiRecord() {
        visible = new boolean[0];
        names = new String[0];
        values = new String[0];
    }
}
