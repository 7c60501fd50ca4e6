/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.LocationListener, which
 * MicroEmulator 2.0.4 does not supply. The stand-in LocationProvider calls locationUpdated on its
 * own thread.
 */
package javax.microedition.location;

public interface LocationListener {
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
