/*
 * Exercises favourites through the app's menus. Each test empties the in-memory list, then saves
 * places by jumping the map to a longitude and latitude and choosing Save as favourite, then works
 * the list with key presses. Results are checked on the map view or by reloading the list from
 * storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.DOWN;
import static unnamed.AppHarness.FIRE;
import static unnamed.AppHarness.LSOFT;
import static unnamed.AppHarness.RSOFT;
import static unnamed.AppHarness.UP;

import org.junit.Test;

/** Favourites saved at the cursor, listed, shown, made the destination, renamed, deleted. */
public class FavouritesJobsTest {

	@Test
	public void savedFavouritesAreListedShownOnTheMapAndOneBecomesTheDestination() throws Exception {
		AppHarness h = AppHarness.get();
		MapScreen map = empty(h);
		int[] a = saveAt(h, map, 5.10, 52.08);
		int[] b = saveAt(h, map, 5.12, 52.09);
		openList(h);
		ListWidget rows = (ListWidget) AppHarness.field(h.top(), "list");
		assertEquals(2, rows.getItemCount());
		assertEquals("Favourite 1", new String(((TruncatedText) rows.getItem(0)).text));
		assertEquals("Favourite 2", new String(((TruncatedText) rows.getItem(1)).text));
		h.press(FIRE, FIRE); // Favourite 1, Show on map
		synchronized (h.app.renderLock) {
			assertTrue(h.top() == map);
			// Allows 8 map units either way from the saved position.
			assertEquals(a[0], map.getMapXCoord(), 8);
			assertEquals(a[1], map.getMapYCoord(), 8);
		}
		openList(h);
		// DOWN moves to Favourite 2 before FIRE opens it; two more DOWNs reach Set as destination.
		h.press(DOWN, FIRE, DOWN, DOWN, FIRE); // Favourite 2, Set as destination
		LocationMapView view = map.getMapView();
		synchronized (h.app.renderLock) {
			assertTrue(h.top() == map && view.routeActive);
			assertEquals(b[0], view.savedX);
			assertEquals(b[1], view.savedY);
		}
		h.press(RSOFT); // the context menu, which the command pops
		synchronized (h.app.renderLock) {
			h.app.handleCommand(84); // Remove destination
			assertFalse(view.routeActive);
		}
	}

	@Test
	public void renameAndDeleteKeepTheOtherFavouritesInTheStore() throws Exception {
		AppHarness h = AppHarness.get();
		MapScreen map = empty(h);
		saveAt(h, map, 5.10, 52.08);
		int[] b = saveAt(h, map, 5.12, 52.09);
		int[] c = saveAt(h, map, 5.14, 52.10);
		openList(h);
		h.press(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE); // Favourite 2, Rename
		// One FIRE per character of the old name, eleven in all.
		for (int i = 0; i < "Favourite 2".length(); i++) {
			h.press(FIRE); // Clear
		}
		h.press('p', 'a', 'r', 'k', DOWN, FIRE); // Rename
		// UP returns to Favourite 1 in the list; its Delete entry sits four rows down.
		h.press(UP, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE); // Favourite 1, Delete
		assertTrue(h.top() instanceof MessageScreen);
		h.press(FIRE); // Delete
		synchronized (h.app.renderLock) {
			// Emptying the in-memory list makes loadFavourites rebuild it from the store alone.
			map.getTileCache().places = new Favourite[0];
			assertTrue(map.loadFavourites());
			Favourite[] kept = map.getTileCache().places;
			// Favourite 1 is gone, while the renamed second entry and the third keep their order
			// and positions.
			assertEquals(2, kept.length);
			assertEquals("park", new String(kept[0].name));
			assertEquals(b[0], kept[0].x);
			assertEquals(b[1], kept[0].y);
			assertEquals("Favourite 3", new String(kept[1].name));
			assertEquals(c[0], kept[1].x);
			assertEquals(c[1], kept[1].y);
		}
	}

	/**
	 * Clears only the in-memory list, so the list holds only this test's saves, numbered from
	 * Favourite 1.
	 */
	private static MapScreen empty(AppHarness h) throws Exception {
		MapScreen map = h.toMap();
		synchronized (h.app.renderLock) {
			map.getTileCache().places = new Favourite[0];
		}
		return map;
	}

	/** Context menu › Save as favourite at the given place; gives the saved map position. */
	private static int[] saveAt(AppHarness h, final MapScreen map, double lon, double lat) throws Exception {
		h.toMap();
		synchronized (h.app.renderLock) {
			// Positions are given in degrees and converted with SearchJobsTest's projection
			// helpers.
			map.jumpTo(SearchJobsTest.mercX(lon), SearchJobsTest.mercYC(lat));
		}
		// Waits for map.scrolling to turn true before opening the context menu.
		h.waitFor("what is under the cursor", () -> map.scrolling);
		h.press(RSOFT); // the context menu, which the command replaces
		synchronized (h.app.renderLock) {
			h.app.handleCommand(34);
		}
		h.press(DOWN, FIRE); // Save
		synchronized (h.app.renderLock) {
			// Read after Save, so the returned pair is where the map ended up, not the requested
			// degrees.
			return new int[] { map.getMapXCoord(), map.getMapYCoord() };
		}
	}

	private static void openList(AppHarness h) throws Exception {
		h.press(LSOFT); // the main menu, which the command replaces
		synchronized (h.app.renderLock) {
			h.app.handleCommand(29);
		}
	}
}
