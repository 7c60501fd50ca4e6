/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.PIMException, which
 * MicroEmulator 2.0.4 does not supply. Thrown by the stand-in phone book (see PIM).
 */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
