/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.QualifiedCoordinates, which
 * MicroEmulator 2.0.4 does not supply: WGS84 latitude and longitude in degrees from a line of the
 * route file (setting stubs.gps.route). The route gives no accuracy, so both accuracies are NaN
 * ("not known", as the API defines it).
 */
package javax.microedition.location;

public class QualifiedCoordinates {
	private final double latitude;
	private final double longitude;

	/**
	 * No range check, unlike JSR-179, which throws IllegalArgumentException.
	 */
	QualifiedCoordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getHorizontalAccuracy() {
		return Float.NaN;
	}

	public float getVerticalAccuracy() {
		return Float.NaN;
	}
}
