package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The map's tiles for the view and zoom; the GPS position on the map. */
public class MapJobsTest {

	@Test
	public void viewTilesAreRequestedParsedAndCachedAndZoomOutKeepsTheCentre() throws Exception {
		AppHarness h = AppHarness.get();
		MapScreen map = h.toMap();
		int x;
		int y;
		synchronized (h.app.renderLock) {
			int edge = 512 << level(map); // a tile's edge in map units: Berlin, on a corner of four tiles
			// x / edge * edge snaps down to a multiple of edge; for the negative y it snaps toward
			// zero, which is still a tile corner.
			map.jumpTo(SearchJobsTest.mercX(13.405) / edge * edge, SearchJobsTest.mercYC(52.52) / edge * edge);
			x = map.getMapXCoord();
			y = map.getMapYCoord();
		}
		int level = viewTilesLoaded(h, map);
		// Zooms out with '3' until the level changes, with at most 30 presses.
		for (int i = 0; i < 30 && level(map) == level; i++) {
			h.press('3');
		}
		int coarser = viewTilesLoaded(h, map);
		assertTrue(coarser > level);
		synchronized (h.app.renderLock) {
			// The tolerance 2 << coarser widens with the level, e.g. 64 units at level 5.
			assertEquals(x, map.getMapXCoord(), 2 << coarser);
			assertEquals(y, map.getMapYCoord(), 2 << coarser);
		}
	}

	@Test
	public void gpsFixBecomesTheMapPositionThatKeyZeroCentresOn() throws Exception {
		AppHarness h = AppHarness.get();
		final MapScreen map = h.toMap();
		FileWriter route = new FileWriter(h.file("gps-route.txt"));
		route.write("52.373 4.892\n");
		route.close();
		synchronized (h.app.renderLock) {
			map.stopGps(false); // the route is read when the GPS starts
			map.jumpTo(SearchJobsTest.mercX(2.35), SearchJobsTest.mercYC(48.85)); // far away, in Paris
		}
		h.press('0'); // starts the GPS
		// spherical Mercator metres east and north of 4.892 E, 52.373 N
		h.waitFor("the fix", () -> Math.abs(map.targetPos[0] - 544575) <= 1 && Math.abs(map.targetPos[1] - 6867852) <= 1);
		h.press('0'); // centres on it
		synchronized (h.app.renderLock) {
			int shift = map.getMapView().zoomLevels[map.getMapView().zoomIndex][1];
			assertEquals(544575, map.getMapXCoord(), 2 << shift);
			// Map y is the negated northing and grows southward.
			assertEquals(-6867852, map.getMapYCoord(), 2 << shift);
			map.stopGps(false);
		}
	}

	@Test
	public void resumingBeforeTheSessionLimitKeepsTheAppRunning() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "unnamed.ResumeChild").redirectErrorStream(true).redirectOutput(File.createTempFile("resume-child", ".log")).start();
		try {
			// The wait is bounded; the child's exit code tells whether the app still ran.
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals("the app still runs", 0, p.exitValue());
		} finally {
			// Kills the child if it hung; this has no effect once it has exited.
			p.destroyForcibly();
		}
	}

	/** Waits until each tile of the view's grid is cached and parsed as the stand-in's tile of its own key; gives the level. */
	private static int viewTilesLoaded(AppHarness h, final MapScreen map) throws Exception {
		final LocationMapView v = map.getMapView();
		h.waitFor("the view's tiles", () -> {
			int m = v.scaleDenom;
			int level = level(map);
			// floorDiv puts a negative origin in the tile that holds it: -1 over 512 gives -1,
			// where / gives 0.
			for (int row = Math.floorDiv(v.originY, m); row <= Math.floorDiv(v.originY + v.maxY, m); row++) {
				for (int col = Math.floorDiv(v.originX, m); col <= Math.floorDiv(v.originX + v.maxX, m); col++) {
					// The key puts the level from bit 56, col in bits 28 to 55 and row in bits 0
					// to 27. The masks keep a negative col or row out of the other fields.
					Object tile = map.getTileCache().getByKey((long) col << 28 & 0xfffffff0000000L | row & 0xfffffffL | (long) level << 56);
					// A cached tile counts only once loadState reaches 3 and its label is its own
					// key, so a tile of another level or cell fails.
					if (!(tile instanceof TileData) || ((TileData) tile).loadState < 3 || !labelled((TileData) tile, level + "/" + col + "/" + row)) {
						return false;
					}
				}
			}
			return true;
		});
		synchronized (h.app.renderLock) {
			return level(map);
		}
	}

	private static int level(MapScreen map) {
		return map.getMapView().zoomLevels[map.getMapView().zoomIndex][1];
	}

	/** The stand-in labels each tile with the key it was asked for. */
	private static boolean labelled(TileData tile, String key) {
		for (int i = 0; i < tile.chunks.length; i++) {
			if (new String(tile.chunks[i], java.nio.charset.StandardCharsets.ISO_8859_1).endsWith(key)) {
				return true;
			}
		}
		return false;
	}
}
