/*
 * Checks place features through the harness: check-in from the refreshed nearby list,
 * nearest-first ordering against the map centre, and a camera picture uploaded and read back.
 * Tests with accounts sign up and in first and sign out in finally. pictures opens a PhotoScreen
 * on a place and waits until it is loaded, and place builds a ProjectData whose version and count
 * carry map x and y.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.AppHarness.DOWN;
import static unnamed.AppHarness.FIRE;
import static unnamed.AppHarness.RSOFT;

import org.junit.Test;

/** Share my location or check in at a place, places nearest first, place pictures. */
public class PlaceJobsTest {

	@Test
	public void checkInAtANearbyPlaceListsMeAmongItsPeople() throws Exception {
		final AppHarness h = AppHarness.get();
		int me = AccountSteps.signUp(h, "una@example.org", "unapass", "Una", "Uil", 31, "+31655500331");
		try {
			AccountSteps.signIn(h, "una@example.org", "unapass");
			MapScreen map = h.toMap();
			synchronized (h.app.renderLock) {
				map.jumpTo(SearchJobsTest.mercX(4.8930), SearchJobsTest.mercYC(52.3728)); // at the seed's Meeting Point Cafe
				h.app.handleCommand(113); // Share location / check-in
			}
			h.press(DOWN, FIRE); // Refresh list
			final SettingsStore store = h.app.getSettingsStore();
			// The list loads in the background, so the wait needs places in the store as well as
			// the screen on top.
			h.waitFor("the nearby places", () -> store.projects != null && store.projects.length > 0
					&& h.top() instanceof NearbyPlacesScreen && h.app.getScriptStack().peekJump() == 3);
			h.press(DOWN, FIRE); // the nearest place: the check-in form
			ProjectData place = ((NearbyPlacesScreen) h.top()).currentPlace;
			assertEquals("Meeting Point Cafe", new String(place.title));
			h.press(FIRE); // Check-in, visible to everyone here
			AccountSteps.waitShown(h, "You are now checked-in.");
			h.press(RSOFT);
			// After the check-in, the store header's extra matches the place's total, which
			// onlyPerson then uses to read the people there.
			assertEquals(place.total, store.header.extra);
			assertEquals("Una Uil", AccountSteps.onlyPerson(h, me, place.total));
		} finally {
			AccountSteps.signOut(h);
		}
	}

	@Test
	public void placesAreListedNearestFirst() throws Exception {
		AppHarness h = AppHarness.get();
		MapScreen map = h.toMap();
		synchronized (h.app.renderLock) {
			SettingsStore store = h.app.getSettingsStore();
			// The real list is kept and restored in finally, so other tests still see it.
			ProjectData[] kept = store.projects;
			int x = map.getMapXCoord();
			int y = map.getMapYCoord();
			// Distances from the centre are 3000, 100 and about 1414 (the square root of 1000² +
			// 1000²), so the expected order is near, mid, far.
			store.projects = new ProjectData[] { place("far", x + 3000, y), place("near", x, y - 100), place("mid", x - 1000, y + 1000) };
			try {
				h.app.handleCommand(113);
				ProjectData[] sorted = (ProjectData[]) AppHarness.field(h.top(), "m_sortedPlaces");
				assertEquals("near", new String(sorted[0].title));
				assertEquals("mid", new String(sorted[1].title));
				assertEquals("far", new String(sorted[2].title));
			} finally {
				store.projects = kept;
			}
		}
		// Outside the lock, so the harness can switch screens back to the map.
		h.toMap();
	}

	@Test
	public void pictureTakenAtAPlaceIsUploadedWithTheSnapshotBytes() throws Exception {
		final AppHarness h = AppHarness.get();
		AccountSteps.signUp(h, "vic@example.org", "vicpass", "Vic", "Vos", 31, "+31655500341");
		try {
			AccountSteps.signIn(h, "vic@example.org", "vicpass");
			ProjectData place = new ProjectData();
			place.total = 2; // the seed's Film House Lounge, without pictures
			final PhotoScreen pictures = pictures(h, place);
			h.press(FIRE); // Take picture: the camera
			// Capture is started directly, not through a key.
			pictures.startCapture(); // Capture
			h.waitFor("the snapshot", () -> h.top() instanceof PhotoScreen && ((PhotoScreen) h.top()).mode == 2);
			// The snapshot's bytes are kept to compare with what the server returns.
			byte[] shot = ((PhotoScreen) h.top()).photoData;
			h.press(FIRE); // Save
			AccountSteps.waitShown(h, "Picture saved.");
			h.press(RSOFT);
			// A fresh screen loads the place's pictures again, so equal bytes show the upload
			// reached the server.
			assertArrayEquals(shot, pictures(h, place).pictureData[0]);
		} finally {
			AccountSteps.signOut(h);
		}
	}

	/** Opens the pictures of a place as the place screen does, once they are loaded. */
	private static PhotoScreen pictures(final AppHarness h, ProjectData place) throws Exception {
		final PhotoScreen photos = new PhotoScreen(h.app, h.canvas, h.app.getLoadController());
		synchronized (h.app.renderLock) {
			// These fields are set before init and before the screen is shown.
			photos.mode = 1;
			photos.pictureSet = place;
			photos.pendingLoad = true;
			photos.init();
			h.app.replaceScreen(photos);
		}
		// Returns only once this screen is on top and the script stack reports the awaited step.
		h.waitFor("the pictures", () -> h.top() == photos && h.app.getScriptStack().peekJump() == 191);
		return photos;
	}

	private static ProjectData place(String name, int x, int y) {
		ProjectData p = new ProjectData();
		p.title = name.toCharArray();
		p.version = x;
		p.count = y;
		return p;
	}
}
