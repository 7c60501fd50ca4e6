/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.Criteria, which MicroEmulator
 * 2.0.4 does not supply. Only what the app calls. The stand-in provider (see LocationProvider)
 * meets any criteria, so the values are only kept.
 */
package javax.microedition.location;

public class Criteria {
	public static final int NO_REQUIREMENT = 0;

	private int horizontalAccuracy = NO_REQUIREMENT;
	private int verticalAccuracy = NO_REQUIREMENT;

	public Criteria() {
	}

	public void setHorizontalAccuracy(int accuracy) {
		horizontalAccuracy = accuracy;
	}

	public void setVerticalAccuracy(int accuracy) {
		verticalAccuracy = accuracy;
	}
}
