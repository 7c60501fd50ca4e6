/*
 * Checks adding and finding OpenStreetMap points of interest, the tags each preset type sets, and
 * storing the OSM account. The signIn helper signs in through the menu and returns early when
 * already signed in. forgetOsmAccount clears the stored OSM name and password so the app has to
 * ask for them. Commands run under the render lock after LSOFT opens the main menu, and replies
 * are awaited with waitFor on the top screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.DOWN;
import static unnamed.AppHarness.FIRE;
import static unnamed.AppHarness.LSOFT;
import static unnamed.AppHarness.RSOFT;

import java.util.Arrays;

import org.junit.Test;

import com.belrera.Config;

/** Add a point of interest to OpenStreetMap, its details and tags, the OSM account. */
public class PoiJobsTest {

	@Test
	public void addedPoiAsksForTheOsmAccountThenIsFoundNearbyWithItsTags() throws Exception {
		AppHarness h = AppHarness.get();
		signIn(h);
		h.press(LSOFT); // the main menu, which the command replaces
		synchronized (h.app.renderLock) {
			// With no OSM account stored, adding the POI has to ask for one.
			forgetOsmAccount(h);
			h.app.handleCommand(160); // Tracker service
		}
		h.press(FIRE, FIRE); // Add point-of-interest, Continue
		h.press(FIRE, DOWN, FIRE); // Category: Food and drink
		h.press(DOWN, FIRE, DOWN, DOWN, FIRE); // Type: Cafe (tags amenity=cafe, name)
		// Multitap typing: 8 once gives t, 3 twice gives e, 2 once gives a, so the name is "Tea".
		h.press(DOWN, DOWN, DOWN, DOWN, '8', '3', '3', '2', DOWN); // name "Tea", then the Add button
		h.press(FIRE);
		synchronized (h.app.renderLock) {
			// The message lies over an account form, which it opens into.
			assertTrue(h.top() instanceof MessageScreen && h.app.getPreviousScreen() instanceof AccountScreen);
			assertTrue(new String((char[]) AppHarness.field(h.top(), "body")).indexOf("You need an OpenStreetMap account") >= 0);
		}

		// Dismisses the message, types user osmu, moves down, types the password, then saves.
		h.press(RSOFT, 'o', 's', 'm', 'u', DOWN, 's', 'e', 'c', 'r', 'e', 't', DOWN, FIRE); // Save
		h.press(RSOFT); // OK: back to the form, which sends the POI
		h.waitFor("the POI sent", () -> h.top() instanceof StatusScreen && h.app.getScriptStack().peekJump() == 24);
		// The log is passed as the failure message so a failed check shows what the server
		// recorded.
		assertTrue(h.serverLog(), h.serverLog().indexOf("OSM add by osmu: POI") >= 0);
		assertTrue(h.serverLog(), h.serverLog().indexOf("category 23 {amenity=cafe, name=Tea}") >= 0);
		h.press(RSOFT);

		h.press(LSOFT); // the main menu, which the command replaces
		synchronized (h.app.renderLock) {
			h.app.handleCommand(162); // Find POI
		}
		h.press(FIRE);
		h.waitFor("results", () -> h.top() instanceof NearbyScreen && ((NearbyScreen) h.top()).mode == 5);
		synchronized (h.app.renderLock) {
			ListWidget rows = (ListWidget) AppHarness.field(h.top(), "list");
			// The POI was placed at the map centre, so it is the first result nearby.
			assertEquals("Tea", new String(((PlaceItem) rows.getItem(0)).title)); // added at the map centre
		}
		h.press(FIRE, DOWN, FIRE); // Select, Details
		synchronized (h.app.renderLock) {
			PoiEditor details = (PoiEditor) h.top();
			assertEquals(1, details.mode);
			assertEquals(23, ((PoiItem) details.target).category);
		}
		h.press(FIRE); // Tags
		// Tags load in the background; the wait ends once tagKeys exists and holds the amenity
		// key.
		h.waitFor("the tag list", () -> h.top() instanceof PoiEditor && AppHarness.field(h.top(), "tagKeys") != null
				&& Arrays.asList((String[]) AppHarness.field(h.top(), "tagKeys")).contains("amenity"));
	}

	@Test
	public void everyPresetTypeSetsItsOwnOsmTag() throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		synchronized (h.app.renderLock) {
			PoiEditor editor = new PoiEditor(h.app, h.canvas);
			editor.init();
			h.app.pushScreen(editor);
			// Walks every category and each of its presets, selecting them as the form would.
			for (int c = 0; c < Config.poiPresets.length; c++) {
				editor.onItemSelected(1); // Category
				// An OptionsScreen is pushed before each choice so a choice list is on top, as
				// when the user picks from one.
				h.app.pushScreen(new OptionsScreen(h.app, h.canvas));
				editor.choiceSelected(c);
				editor.onItemSelected(3); // Type
				// Choice p stands for preset p - 1 of the category's array.
				for (int p = 1; p <= Config.poiPresets[c].length; p++) {
					h.app.pushScreen(new OptionsScreen(h.app, h.canvas));
					editor.choiceSelected(p);
					PoiRecord tags = (PoiRecord) AppHarness.field(editor, "tagData");
					String type = Config.presetNames[Config.poiPresets[c][p - 1]];
					// The low byte of the record's category must equal that preset's id; the
					// type's name labels a failure.
					assertEquals(type, Config.poiPresets[c][p - 1], tags.category & 255);
					assertTrue(type, tags.names[0].length() > 0);
				}
			}
			// Pops the editor pushed above.
			h.app.popScreen();
		}
	}

	@Test
	public void osmAccountIsSavedInTheUserSettings() throws Exception {
		AppHarness h = AppHarness.get();
		signIn(h);
		synchronized (h.app.renderLock) {
			forgetOsmAccount(h);
			AccountScreen account = new AccountScreen(h.app, h.canvas);
			account.init();
			h.app.pushScreen(account);
		}
		h.press('m', 'a', 'p', 'p', 'e', 'r', DOWN, 'p', 'a', 's', 's', DOWN, FIRE);
		synchronized (h.app.renderLock) {
			// Dropping the in-memory records makes loadSettings rebuild them from storage, so the
			// checks prove the account was saved.
			h.app.getRecordStoreHelper().records = null;
			assertTrue(h.app.getAccountClient().loadSettings());
			assertEquals("mapper", new String(h.app.getRecordStoreHelper().records.osmUser));
			assertEquals("pass", new String(h.app.getRecordStoreHelper().records.osmPassword));
			h.app.popTwoScreens();
		}
	}

	private static void forgetOsmAccount(AppHarness h) {
		h.app.getRecordStoreHelper().records.osmUser = null;
		h.app.getRecordStoreHelper().records.osmPassword = null;
	}

	/** Signs in as the seeded anna@example.org through the Sign-in form (digits by multitap: four taps each). */
	private static void signIn(AppHarness h) throws Exception {
		h.toMap();
		// Signing in once is enough; later calls return straight after reaching the map.
		if (h.app.getAccountClient().isSignedIn()) {
			return;
		}
		h.press(LSOFT); // the main menu, which the command replaces
		synchronized (h.app.renderLock) {
			h.app.handleCommand(90);
		}
		h.press('a', 'n', 'n', 'a', '@', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '.', 'o', 'r', 'g', DOWN);
		h.press('a', 'n', 'n', 'a', '1', '1', '1', '1', '2', '2', '2', '2', '3', '3', '3', '3', DOWN, FIRE);
		// The form's request runs in the background; the status screen with the awaited step marks
		// it done.
		h.waitFor("signed in", () -> h.top() instanceof StatusScreen && h.app.getScriptStack().peekJump() == 24);
		h.press(RSOFT);
	}
}
