package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.DOWN;
import static unnamed.AppHarness.FIRE;
import static unnamed.AppHarness.LSOFT;
import static unnamed.AppHarness.RSOFT;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.belrera.Config;

/** Record a route in the Tracker service, see its trail, save it as a GPX file. */
public class TrackerJobsTest {

	@Test
	public void recordedRouteIsSavedAsGpxWithEveryPointOnceAndInOrder() throws Exception {
		AppHarness h = AppHarness.get();
		final MapScreen map = h.toMap();
		route(h, map, 0, 12); // more than two chunks of five
		tracker(h, 1); // New recording
		tracker(h, 2); // Start recording
		final Object recorder = AppHarness.field(h.app.getTrackController(), "recorder");
		// 12 points make two chunks of five plus two points not yet in a chunk.
		h.waitFor("the route recorded", () -> (Integer) AppHarness.field(recorder, "chunkIndex") == 2
				&& (Integer) AppHarness.field(recorder, "pointCount") == 2);
		final LocationMapView view = map.getMapView();
		// The last point's longitude is 4.8 + 11 / 500 = 4.822, with one unit of tolerance for
		// rounding.
		h.waitFor("the trail up to the last point", () -> view.trailCount > 0 && Math.abs(view.trailX[view.trailCount - 1] - SearchJobsTest.mercX(4.822)) <= 1);
		assertSaved(h, map, recorder, 0, 12);
	}

	@Test
	public void newRecordingDropsThePointsNotYetInAChunk() throws Exception {
		AppHarness h = AppHarness.get();
		final MapScreen map = h.toMap();
		route(h, map, 0, 3);
		tracker(h, 1); // New recording
		tracker(h, 2); // Start recording
		final Object recorder = AppHarness.field(h.app.getTrackController(), "recorder");
		h.waitFor("three points", () -> (Integer) AppHarness.field(recorder, "pointCount") == 3);
		// These three are not closed into a chunk, so they must not reach the GPX file.
		tracker(h, 1); // New recording, with three points not yet in a chunk
		route(h, map, 20, 7);
		tracker(h, 2); // Start recording
		// Seven new points: one chunk of five and two left over.
		h.waitFor("a chunk of five and two points", () -> (Integer) AppHarness.field(recorder, "chunkIndex") == 1
				&& (Integer) AppHarness.field(recorder, "pointCount") == 2);
		assertSaved(h, map, recorder, 20, 7);
	}

	/** Writes points first to first + count - 1 of a route as the GPS file and stops the GPS, which reads it when it starts. */
	private static void route(AppHarness h, MapScreen map, int first, int count) throws Exception {
		FileWriter route = new FileWriter(h.file("gps-route.txt"));
		for (int i = first; i < first + count; i++) {
			// Point i lies at 52.3 + i / 1000, 4.8 + i / 500; for i = 11 that is 52.311, 4.822.
			route.write((52.3 + i / 1000.0) + " " + (4.8 + i / 500.0) + "\n");
		}
		route.close();
		synchronized (h.app.renderLock) {
			map.stopGps(false);
		}
	}

	/** Stops and saves the recording, and checks that the GPX file holds exactly the route's points first to first + count - 1. */
	private static void assertSaved(final AppHarness h, MapScreen map, final Object recorder, int first, int count) throws Exception {
		tracker(h, 3); // Stop recording
		tracker(h, 4); // Save recording
		h.waitFor("Save As", () -> h.top() instanceof SaveAsScreen && Config.storageRoot != null);
		String name = (String) AppHarness.field(h.top(), "fileName");
		h.press(FIRE); // Save
		h.waitFor("File saved.", () -> (Integer) AppHarness.field(recorder, "state") == 3);
		h.press(RSOFT);
		File gpx = new File(h.home, ".microemulator/filesystem/" + Config.storageRoot.substring(8) + name);
		Matcher points = Pattern.compile("<trkpt lat=\"([^\"]*)\" lon=\"([^\"]*)\">").matcher(new String(Files.readAllBytes(gpx.toPath()), "UTF-8"));
		for (int i = first; i < first + count; i++) {
			assertTrue(points.find());
			// GPX keeps six truncated decimals, so each value is off by less than 1e-6; 2e-6
			// leaves room for the double sums.
			assertEquals(52.3 + i / 1000.0, Double.parseDouble(points.group(1)), 2e-6);
			assertEquals(4.8 + i / 500.0, Double.parseDouble(points.group(2)), 2e-6);
		}
		// Any point left over would be one written twice or one of the dropped points.
		assertTrue(!points.find());
		synchronized (h.app.renderLock) {
			// Stops the replay so it does not run on into later tests.
			map.stopGps(false);
		}
	}

	@Test
	public void gpxPointHasItsTruncatedLatLonAndItsTimeInUtc() throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		tracker(h, 1); // New recording makes the recorder
		Method point = GpxTrackRecorder.class.getDeclaredMethod("appendPoint", double.class, double.class, long.class, StringBuffer.class);
		point.setAccessible(true);
		StringBuffer text = new StringBuffer();
		TimeZone zone = TimeZone.getDefault();
		// The default zone is JVM-wide, so it is changed for this call only. A zone away from UTC
		// shows that the time is written as UTC with Z.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
		try {
			// Longitude goes first: 151.2152967 is written as lon 151.215296, cut rather than
			// rounded, and -33.8567844 as lat -33.856784.
			point.invoke(AppHarness.field(h.app.getTrackController(), "recorder"), 151.2152967, -33.8567844, 1709622489000L, text);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("<trkpt lat=\"-33.856784\" lon=\"151.215296\">\r\n<time>2024-03-05T07:08:09Z</time>\r\n</trkpt>\r\n", text.toString());
	}

	/** Menu › Tracker service, then the entry of its Track section (1 New, 2 Start, 3 Stop, 4 Save recording). */
	private static void tracker(AppHarness h, int entry) throws Exception {
		h.press(LSOFT); // the main menu, which the command replaces
		synchronized (h.app.renderLock) {
			h.app.handleCommand(160);
		}
		for (int i = 0; i < entry; i++) {
			h.press(DOWN);
		}
		h.press(FIRE);
	}
}
