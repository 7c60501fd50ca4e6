/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.PIMList, which MicroEmulator
 * 2.0.4 does not supply. Only what the app calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	void close() throws PIMException;
}
