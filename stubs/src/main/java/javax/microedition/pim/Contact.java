/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.Contact, which MicroEmulator
 * 2.0.4 does not supply. Only what the app calls; the field ids are the API's.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int TEL = 115;

	// Indexes into the NAME string array.
	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;
}
