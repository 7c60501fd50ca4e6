package unnamed;

/**
 * Plain data holder for a person: the signed-in account, a friend or an invitation.
 */
public final class MapRecord {

    /**
     * Fields are public and not checked; the char arrays may be null.
     */
    public short countryCode;
    public char[] email;
    public char[] firstName;
    public char[] lastName;
    public char[] password;
    public char[] phone;
    public char[] osmUser;
    public char[] osmPassword;
    public boolean newsletter;
    public int userId;

}// end MapRecord
