package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.DOWN;
import static unnamed.AppHarness.FIRE;
import static unnamed.AppHarness.LSOFT;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.belrera.Config;

/** Find a location, explore the area by category, result lists with paging. */
public class SearchJobsTest {

	@Test
	public void findLocationWithCountryListsTheMatchAndShowsItOnTheMap() throws Exception {
		AppHarness h = AppHarness.get();
		MapScreen map = h.toMap();
		h.press(LSOFT, DOWN, FIRE, FIRE); // Menu › Find › Find location
		assertTrue(h.top() instanceof GeoSearchScreen);
		h.press('r', 'e', 's', 't', 'a', 'u', 'r', 'a', 'n', 't', DOWN, FIRE); // the country picker
		// One DOWN more than Germany's index in Config.countries.
		for (int i = Arrays.asList(Config.countries).indexOf("Germany") + 1; i > 0; i--) {
			h.press(DOWN);
		}
		h.press(FIRE, DOWN, FIRE); // Germany, Search
		h.waitFor("results", () -> h.top() instanceof GeoSearchScreen && ((GeoSearchScreen) h.top()).mode == 2);
		PoiItem[] found = map.getTileCache().overlayItems;
		assertEquals(1, found.length); // without the country Canal House Restaurant matches too
		assertEquals("Tower Restaurant", new String(found[0].name));

		h.press(FIRE, FIRE); // Select, Show on map
		synchronized (h.app.renderLock) {
			assertTrue(h.top() instanceof MapScreen);
			// Here lat and lon hold the map x and y; the map must sit within 1000 units of the
			// match.
			assertTrue(Math.abs(map.getMapXCoord() - found[0].lat) < 1000 && Math.abs(map.getMapYCoord() - found[0].lon) < 1000);
		}
		h.press(FIRE); // centre key 108 reopens the list
		assertTrue(h.top() instanceof GeoSearchScreen && ((GeoSearchScreen) h.top()).mode == 2);
		h.press(LSOFT, DOWN, FIRE); // Options › Close
		assertTrue(h.top() instanceof MapScreen);
		assertNull(map.getTileCache().overlayItems);
		assertEquals(0, h.app.getScriptStack().peekFrame());
	}

	@Test
	public void exploreAreaSendsTheMarkedSubCategories() throws Exception {
		AppHarness h = AppHarness.get();
		MapScreen map = h.toMap();
		h.press(LSOFT); // the main menu, which the command replaces
		synchronized (h.app.renderLock) {
			map.jumpTo(mercX(4.8922), mercYC(52.3731)); // Dam square, among the seeded POIs
			h.app.handleCommand(94);
		}
		h.press(FIRE); // Search
		h.waitFor("categories", () -> h.top() instanceof NearbyScreen && ((NearbyScreen) h.top()).mode == 3);
		h.press(DOWN, FIRE); // Food and drink
		ListWidget rows = (ListWidget) AppHarness.field(h.top(), "list");
		int marked = 0;
		// Row 0 is skipped; each row is selected with DOWN before FIRE marks it.
		for (int i = 1; i < rows.getItemCount(); i++) {
			h.press(DOWN);
			// The category id is the low byte of level.
			int id = ((RadioRenderer) rows.getItem(i)).level & 255;
			if (id == 48 || id == 23) { // restaurant, cafe
				h.press(FIRE);
				marked++;
			}
		}
		assertEquals(2, marked);
		h.press(LSOFT); // Search
		h.waitFor("results", () -> h.top() instanceof NearbyScreen && ((NearbyScreen) h.top()).mode == 5);
		PoiItem[] found = map.getTileCache().overlayItems;
		String names = "";
		for (int i = 0; i < found.length; i++) {
			assertTrue(new String(found[i].name), found[i].category == 48 || found[i].category == 23);
			names += new String(found[i].name) + ";";
		}
		assertTrue(names, names.indexOf("Canal House Restaurant;") >= 0 && names.indexOf("Corner Cafe;") >= 0);
	}

	@Test
	public void resultListIsSortedByDistanceAndMorePagesOn() throws Exception {
		AppHarness h = AppHarness.get();
		MapScreen map = h.toMap();
		int x = map.getMapXCoord(), y = map.getMapYCoord();
		NearbyScreen results;
		synchronized (h.app.renderLock) {
			NearbyScreen search = new NearbyScreen(h.app, h.canvas, h.app.getLoadController());
			search.mode = 7;
			search.init();
			h.app.pushScreen(search);
			h.app.getAdPlayer().startSession();
			// Poi i lies 1000 - 9 * i units north, so poi 0 (1000) comes first in the reply and
			// poi 99 (109) comes last; the list turns that round and puts the nearest first.
			search.onDetailResponse(page(x, y, 100, 0)); // a full page: farthest first
			results = (NearbyScreen) h.app.getTopScreen();
			assertEquals(5, results.mode);
			assertEquals(100, results.moreIndex);
			ListWidget rows = (ListWidget) AppHarness.field(results, "list");
			// 100 places plus the More row.
			assertEquals(101, rows.getItemCount());
			assertEquals("poi 99", new String(((PlaceItem) rows.getItem(0)).title));
			assertEquals("poi 0", new String(((PlaceItem) rows.getItem(99)).title));
			assertEquals("More", new String(((TruncatedText) rows.getItem(100)).text));
			// a place's details and back to the list, which still pages on
			rows.setSelectedIndex(3);
			results.onCommand(2);
			h.app.getTopScreen().onCommand(110);
			results = (NearbyScreen) h.app.getTopScreen();
			assertEquals(100, results.moreIndex);

			results.page = 1; // as the "More" row does before asking for the next page
			h.app.getAdPlayer().startSession();
			// The next 3 are poi 100 to 102, at 100, 91 and 82 units, so poi 102 leads. After this
			// short page no More row remains.
			results.onDetailResponse(page(x, y, 3, 100));
			results = (NearbyScreen) h.app.getTopScreen();
			rows = (ListWidget) AppHarness.field(results, "list");
			assertEquals(103, rows.getItemCount());
			assertEquals(-1, results.moreIndex);
			assertEquals("poi 102", new String(((PlaceItem) rows.getItem(0)).title));
			h.app.popScreen();
			h.app.clearPendingAction();
		}
	}

	/** A POI reply (resp 33) of n cafes from number first on, poi i lying 1000 - 9 * i units north of (x, y). */
	private static byte[] page(int x, int y, int n, int first) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeByte keeps only the low 8 bits, so n must stay within 0 to 255.
		out.writeByte(n);
		for (int i = first; i < first + n; i++) {
			out.writeInt(x);
			out.writeInt(y - 1000 + 9 * i);
			out.writeByte(23);
			out.writeUTF("poi " + i);
			out.writeInt(5000 + i);
		}
		return bytes.toByteArray();
	}

	/**
	 * Spherical Mercator x in metres on a sphere of radius 6378137: 4.892 gives 544575.
	 */
	static int mercX(double lon) {
		return (int) Math.round(lon * 6378137.0 * Math.PI / 180.0);
	}

	/**
	 * The negated Mercator northing, so y grows southward: 52.373 gives -6867852.
	 */
	static int mercYC(double lat) {
		return -(int) Math.round(6378137.0 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}
}
