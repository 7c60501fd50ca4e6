/*
 * Holds one session; SettingsStore saves level and label only when extra is positive.
 */
package unnamed;

public final class SessionInfo {
    public int id;
    public char[] name;
    public int start;
    public int end;
    public long stamp;
    public short level;
    public int extra;
    public char[] label;

    public SessionInfo() {
    }
}
