/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Location, which MicroEmulator
 * 2.0.4 does not supply: one fix made by the stand-in LocationProvider from a line of the route
 * file (setting stubs.gps.route), stamped with the time it was reported.
 */
package javax.microedition.location;

public class Location {
	private final QualifiedCoordinates coordinates;
	private final long timestamp;

	Location(QualifiedCoordinates coordinates, long timestamp) {
		this.coordinates = coordinates;
		this.timestamp = timestamp;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	// Every fix replayed from the route is a valid one.
	public boolean isValid() {
		return true;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
