/*
 * Stand-in for JSR-179 (Location API) javax.microedition.location.LocationProvider, which
 * MicroEmulator 2.0.4 does not supply: a GPS that replays a route.
 *
 * Setting: system property stubs.gps.route names a text file of "lat lon" lines (WGS84 degrees,
 * separated by blanks; empty lines are skipped). Without the setting, or when the file does not
 * exist, there is no GPS and getInstance returns null; a file that cannot be read or parsed gives a
 * LocationException. Each getInstance reads the file again and replays it from its first line.
 *
 * setLocationListener starts a thread that reports one line per interval (-1: the default of 1 s)
 * through locationUpdated; after the last line it keeps reporting the last position.
 * setLocationListener(null, ...) and reset() stop it.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class LocationProvider {

	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		String route = System.getProperty("stubs.gps.route");
		if (route == null || !new File(route).exists()) {
			return null;
		}
		List<double[]> points = new ArrayList<double[]>();
		try (BufferedReader in = new BufferedReader(new FileReader(route))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length >= 2) {
					points.add(new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) });
				} else if (parts[0].length() > 0) {
					throw new LocationException("not a \"lat lon\" line in " + route + ": " + line);
				}
			}
		} catch (IOException | NumberFormatException e) {
			throw new LocationException(route + ": " + e);
		}
		if (points.isEmpty()) {
			throw new LocationException("no positions in " + route);
		}
		return new RouteProvider(points);
	}

	public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

	public abstract void reset();

	/** Replays the route's positions on its own thread. */
	private static final class RouteProvider extends LocationProvider implements Runnable {
		private final List<double[]> points;
		private LocationListener listener;
		private long intervalMillis;
		private Thread thread;

		RouteProvider(List<double[]> points) {
			this.points = points;
		}

		/**
		 * This stub accepts any interval and ignores timeout and maxAge. JSR-179 throws
		 * IllegalArgumentException for an interval below -1.
		 */
		public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
			reset();
			this.listener = listener;
			intervalMillis = interval == -1 ? 1000L : interval * 1000L;
			// An interval of 0 asks for no periodic updates.
			if (listener != null && interval != 0) {
				thread = new Thread(this, "gps-route");
				thread.setDaemon(true);
				thread.start();
			}
		}

		public synchronized void reset() {
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
		}

		public void run() {
			Thread self = Thread.currentThread();
			for (int i = 0;; i++) {
				LocationListener target;
				synchronized (this) {
					if (thread != self) {
						return;
					}
					target = listener;
				}
				double[] point = points.get(Math.min(i, points.size() - 1));
				target.locationUpdated(this, new Location(new QualifiedCoordinates(point[0], point[1]), System.currentTimeMillis()));
				try {
					Thread.sleep(intervalMillis);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
