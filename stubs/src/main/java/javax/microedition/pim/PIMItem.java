/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.PIMItem, which MicroEmulator
 * 2.0.4 does not supply. Only what the app calls.
 */
package javax.microedition.pim;

public interface PIMItem {
	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);
}
