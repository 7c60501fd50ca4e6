package unnamed;

/**
 * plain data holder for a single map record.
 */
public final class MapRecord {

    /**
     * Fields are public and not checked; the char arrays may be null.
     */
    public short zoom;
    public char[] title;
    public char[] description;
    public char[] address;
    public char[] city;
    public char[] phone;
    public char[] website;
    public char[] notes;
    public boolean visible;
    public int size;

}// end MapRecord
