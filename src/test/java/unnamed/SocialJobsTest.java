/*
 * Drives the app through AppHarness: AccountSteps makes and links accounts, then each test presses
 * keys or calls handleCommand and waits for SettingsStore to change. Commands and field edits run
 * while holding renderLock, so the main loop cannot act between them. Sign-out, the saved record
 * and GPS state are put back in finally blocks, so later tests start from the same state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.DOWN;
import static unnamed.AppHarness.FIRE;
import static unnamed.AppHarness.RSOFT;

import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Test;

/** Messages to friends and back, sent messages kept, privacy of my location. */
public class SocialJobsTest {

	@Test
	public void messageReachesTheFriendAndTheReplyIsReceived() throws Exception {
		final AppHarness h = AppHarness.get();
		// Tom invites Eva's number and Eva accepts, so once she signs in her friend list should
		// hold exactly that one entry.
		final int me = AccountSteps.signUp(h, "eva@example.org", "evapass", "Eva", "Eik", 31, "+31655500301");
		int tom = AccountSteps.signUp(h, "tom@example.org", "tompass", "Tom", "Tak", 31, "+31655500302");
		AccountSteps.invite(h, tom, "+31655500302", "+31655500301");
		AccountSteps.accept(h, me, "+31655500301", tom);
		try {
			AccountSteps.signIn(h, "eva@example.org", "evapass");
			h.waitFor("the friend", () -> h.app.getSettingsStore().items.length == 1);
			// While renderLock is held, the main loop cannot act between opening the compose
			// screen and filling its field, so the later key presses find the text already set.
			synchronized (h.app.renderLock) {
				h.app.handleCommand(64); // Post message, to all friends
				((TextBox2) AppHarness.field(h.top(), "messageField")).setText("lunch?".toCharArray());
			}
			h.press(DOWN, DOWN, FIRE); // Send
			AccountSteps.waitShown(h, "Message sent.");
			h.press(RSOFT);
			// Tom's only message must be the typed text, which shows it reached the friend and was
			// not just reported as sent.
			assertEquals("lunch?", AccountSteps.onlyMessage(h, tom));

			AccountSteps.message(h, tom, me, "yes, at noon");
			synchronized (h.app.renderLock) {
				h.app.handleCommand(120); // Received messages
			}
			h.press(FIRE); // Refresh list
			final SettingsStore store = h.app.getSettingsStore();
			// recordCount is checked first so the read at recordCount - 1 never uses index -1;
			// that last record is the newest one received.
			h.waitFor("the reply", () -> store.recordCount > 0 && "yes, at noon".equals(new String(store.records[store.recordCount - 1].text)));
			assertEquals("Tom Tak", new String(store.records[store.recordCount - 1].name));
		} finally {
			AccountSteps.signOut(h);
		}
	}

	@Test
	public void sentMessagesLoadBackFromTheStore() throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		synchronized (h.app.renderLock) {
			// The record is copied first, then written back and reloaded in finally, so the extra
			// message stays neither in the record nor in memory.
			byte[] kept = RecordStoreHelper.readRecord("sn-settings");
			SettingsStore store = h.app.getSettingsStore();
			try {
				ItemRecord sent = new ItemRecord();
				sent.id = 12;
				sent.name = "Eva Eik".toCharArray();
				sent.text = "see you".toCharArray();
				sent.time = 1234L;
				int count = store.altRecordCount;
				store.altRecords[store.altRecordCount++] = sent;
				store.save();
				// With the count cleared before load, the assertion below passes only if load
				// reads the count back from the record: count + 1.
				store.altRecordCount = 0;
				assertTrue(store.load());
				assertEquals(count + 1, store.altRecordCount);
				ItemRecord back = store.altRecords[count];
				assertEquals(12, back.id);
				assertEquals("Eva Eik", new String(back.name));
				assertEquals("see you", new String(back.text));
				assertEquals(1234L, back.time);
			} finally {
				RecordStoreHelper.writeRecord(kept, 0, kept.length, "sn-settings");
				store.load();
			}
		}
	}

	@Test
	public void automaticModeSendsTheGpsPositionAndHiddenSendsNone() throws Exception {
		final AppHarness h = AppHarness.get();
		AccountSteps.signUp(h, "ivy@example.org", "ivypass", "Ivy", "Ijs", 31, "+31655500311");
		FileWriter route = new FileWriter(h.file("gps-route.txt"));
		// A one-line route makes every fix the same point, because the replay keeps reporting its
		// last line.
		route.write("52.373 4.892\n");
		route.close();
		final MapScreen map = h.toMap();
		final SettingsStore store = h.app.getSettingsStore();
		try {
			AccountSteps.signIn(h, "ivy@example.org", "ivypass");
			synchronized (h.app.renderLock) {
				map.stopGps(false); // the route is read when the GPS starts
				h.app.handleCommand(103); // Privacy settings
			}
			h.press(FIRE, DOWN, FIRE); // Change, Detect location: starts the GPS
			h.toMap();
			h.waitFor("the fix", () -> h.app.hasGpsFix());
			final Field last = MapScreen.class.getDeclaredField("lastCheckTime");
			last.setAccessible(true);
			h.waitFor("the GPS position sent", () -> {
				// Within 1 allows for rounding; until the sent position arrives, each poll zeroes
				// lastCheckTime so the map tries the update again.
				if (store.header != null && Math.abs(store.header.start - 544575) <= 1) {
					return true;
				}
				try {
					last.setLong(map, 0); // a minute has passed (a round busy with tiles skips the update)
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				return false;
			});

			synchronized (h.app.renderLock) {
				h.app.handleCommand(103);
			}
			h.press(FIRE, DOWN, DOWN, FIRE); // Change, Hide location
			AccountSteps.waitShown(h, "My location sent.");
			assertEquals(3, store.mode);
			assertEquals(0x7FFFFFFF, store.header.start);
			assertEquals(0x7FFFFFFF, store.header.end);
		} finally {
			synchronized (h.app.renderLock) {
				map.stopGps(false);
				store.mode = 1;
			}
			AccountSteps.signOut(h);
		}
	}

	@Test
	public void friendWhoHidesIsNoLongerLocated() throws Exception {
		final AppHarness h = AppHarness.get();
		int me = AccountSteps.signUp(h, "bob@example.org", "bobpass", "Bob", "Bos", 31, "+31655500321");
		final int zoe = AccountSteps.signUp(h, "zoe@example.org", "zoepass", "Zoe", "Zon", 31, "+31655500322");
		AccountSteps.invite(h, zoe, "+31655500322", "+31655500321");
		AccountSteps.accept(h, me, "+31655500321", zoe);
		AccountSteps.locate(h, zoe, 544000, -6867000);
		final SettingsStore store = h.app.getSettingsStore();
		try {
			AccountSteps.signIn(h, "bob@example.org", "bobpass");
			h.waitFor("Zoe's position", () -> store.sessionCount == 1 && store.sessions[0].id == zoe);
			// Both coordinates set to 0x7FFFFFFF mark Zoe as hidden; after the refresh her session
			// entry is expected to be gone, leaving sessionCount at 0.
			AccountSteps.locate(h, zoe, 0x7FFFFFFF, 0x7FFFFFFF); // Zoe hides
			synchronized (h.app.renderLock) {
				h.app.handleCommand(104); // Friends
			}
			h.press(FIRE); // Refresh list
			h.waitFor("Zoe without a position", () -> store.sessionCount == 0 && h.top() instanceof FriendsScreen);
		} finally {
			AccountSteps.signOut(h);
		}
	}
}
