/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.LocationException, which
 * MicroEmulator 2.0.4 does not supply. Thrown by the stand-in LocationProvider when the route file
 * named by the setting stubs.gps.route cannot be read.
 */
package javax.microedition.location;

public class LocationException extends Exception {
	public LocationException() {
	}

	public LocationException(String message) {
		super(message);
	}
}
