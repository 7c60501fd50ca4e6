/*
 * Drives the running app through AppHarness to check friend features end to end. Each test creates
 * accounts and links them with AccountSteps, signs in, and steers screens by key presses or by
 * direct commands under the render lock. It then waits with waitFor for background work before
 * checking the SettingsStore, the outbox file or the server log. Every signed-in test signs out in
 * a finally block, so the shared harness starts the next test signed out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.DOWN;
import static unnamed.AppHarness.FIRE;
import static unnamed.AppHarness.LSOFT;
import static unnamed.AppHarness.RSOFT;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Friends kept up to date by the background sync, friend requests answered, invitations by SMS. */
public class FriendsJobsTest {

	@Test
	public void backgroundSyncPollsTheFlagsThenStoresTheFlaggedSection() throws Exception {
		final AppHarness h = AppHarness.get();
		int me = AccountSteps.signUp(h, "jan@example.org", "janpass", "Jan", "Janssen", 31, "+31655500201");
		final int kim = AccountSteps.signUp(h, "kim@example.org", "kimpass", "Kim", "Kok", 31, "+31655500202");
		// The invitation is accepted before sign-in, so the friend is already in the list on the
		// first sync.
		AccountSteps.invite(h, kim, "+31655500202", "+31655500201");
		AccountSteps.accept(h, me, "+31655500201", kim);
		// The last argument is the map y that position() later reads back from the store.
		AccountSteps.locate(h, kim, 544000, -6867000);
		try {
			AccountSteps.signIn(h, "jan@example.org", "janpass");
			final MapScreen map = h.toMap();
			// Waiting for sessionPhase 0 as well lets the first sync round finish, so the next
			// position can only arrive through the idle poll.
			h.waitFor("Kim's first position", () -> position(h, kim) == -6867000 && ((Integer) AppHarness.field(map, "sessionPhase")) == 0);
			AccountSteps.locate(h, kim, 545000, -6866000); // Kim moves
			// The map round reads lastActivityTime on the app's thread, so the write is made under
			// the same lock.
			synchronized (h.app.renderLock) {
				map.lastActivityTime = 0; // idle long enough: the next map round polls
			}
			h.waitFor("Kim's new position", () -> position(h, kim) == -6866000);
			assertEquals(0x02, map.requestId); // the poll flagged the friends' locations only
			SettingsStore store = h.app.getSettingsStore();
			// Only one friend exists, so the stored section holds exactly that entry.
			assertEquals(1, store.items.length);
			assertEquals("Kim", new String(store.items[0].firstName));
		} finally {
			AccountSteps.signOut(h);
		}
	}

	@Test
	public void friendRequestIsAcceptedAndTheFriendsListRefreshed() throws Exception {
		final AppHarness h = AppHarness.get();
		AccountSteps.signUp(h, "lea@example.org", "leapass", "Lea", "Laan", 31, "+31655500211");
		int max = AccountSteps.signUp(h, "max@example.org", "maxpass", "Max", "Mol", 31, "+31655500212");
		// The invitation is left unanswered, so the signed-in user has a pending request when the
		// friends screen opens.
		AccountSteps.invite(h, max, "+31655500212", "+31655500211");
		try {
			AccountSteps.signIn(h, "lea@example.org", "leapass");
			synchronized (h.app.renderLock) {
				h.app.handleCommand(104); // Friends
			}
			// With a request pending, the friends command first shows a prompt rather than the
			// list.
			h.waitFor("the pending requests prompt", () -> h.top() instanceof MessageScreen);
			h.press(FIRE); // Requests
			assertTrue(h.top() instanceof FriendRequestScreen);
			assertEquals("Max", new String(h.app.getSettingsStore().options[0].firstName));
			h.press(FIRE, FIRE); // Max, Accept
			AccountSteps.waitShown(h, "Reply sent.");
			h.press(RSOFT);
			// Answering removes the request from the store's options.
			assertEquals(0, h.app.getSettingsStore().options.length);
			h.press(RSOFT); // back to the friends, which reload
			// The reload runs in the background, so the wait also needs the item count of one, not
			// just the screen.
			h.waitFor("the refreshed friends", () -> h.top() instanceof FriendsScreen && h.app.getSettingsStore().items.length == 1);
			assertEquals(max, h.app.getSettingsStore().items[0].userId);
		} finally {
			AccountSteps.signOut(h);
		}
	}

	@Test
	public void invitationToAPhoneBookContactGoesOutBySms() throws Exception {
		final AppHarness h = AppHarness.get();
		int ola = AccountSteps.signUp(h, "ola@example.org", "olapass", "Ola", "Olsen", 31, "+31655500221");
		File contacts = new File(h.file("contacts.txt"));
		// The contact's number is written with a 0031 prefix, spaces and a dash; the expected SMS
		// address shows it sent as +31655500229.
		Files.write(contacts.toPath(), "Nina Berg;0031 6-555 00 229\n".getBytes("UTF-8"));
		File outbox = new File(h.file("outbox.txt"));
		try {
			AccountSteps.signIn(h, "ola@example.org", "olapass");
			synchronized (h.app.renderLock) {
				h.app.handleCommand(104); // Friends
			}
			h.waitFor("the friends", () -> h.top() instanceof FriendsScreen && h.app.getScriptStack().peekValue() == 63);
			h.press(LSOFT, DOWN, FIRE); // Options › Invite friends
			assertTrue(h.top() instanceof InviteComposeScreen);
			h.press(FIRE, FIRE); // To, Look-up contacts
			h.waitFor("the phone book", () -> h.top() instanceof ContactPickerForm && h.app.getScriptStack().peekValue() != 0);
			h.press(FIRE, LSOFT, LSOFT); // mark Nina, Done, Done
			assertTrue(h.top() instanceof InviteComposeScreen);
			// The size before sending lets the last check prove a new line was appended rather
			// than an old one read.
			long before = outbox.length();
			h.press(DOWN, DOWN, FIRE); // Send
			AccountSteps.waitShown(h, "Invites sent.");
			h.press(RSOFT);
			List<String> sms = Files.readAllLines(outbox.toPath(), java.nio.charset.Charset.forName("UTF-8"));
			// An outbox line is the sms address, a tab, then the body; the link joins the
			// inviter's id and both numbers with x, each + encoded as %2B.
			assertEquals("sms://+31655500229\tI would like to add you as a connection in META friend locator. To accept, go to: "
					+ "http://friendlocator.example/MetaServer/Invitex1x" + ola + "x%2B31655500221x%2B31655500229.html", sms.get(sms.size() - 1));
			assertTrue(before < outbox.length());
			assertTrue(h.serverLog().contains("invitation from " + ola + " (Ola Olsen) to +31655500229"));
		} finally {
			AccountSteps.signOut(h);
		}
	}

	@Test
	public void anEmptyNumberAsksForTheCountryCode() throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		SettingsStore store = h.app.getSettingsStore();
		// The picker overwrites these store arrays, so they are kept here and put back in finally.
		String[] labels = store.labels, notes = store.notes;
		boolean[] checks = store.checks;
		RecipientPicker picker = new RecipientPicker(h.app, h.canvas);
		try {
			synchronized (h.app.renderLock) {
				picker.init();
				h.app.pushScreen(picker);
			}
			h.press(DOWN, FIRE); // Enter phone number
			// OK is sent straight to the picker with its okCommand read by reflection, leaving the
			// number box empty.
			picker.commandAction((Command) AppHarness.field(picker, "okCommand"), null); // OK on the empty box
			synchronized (h.app.renderLock) {
				picker.onCommand(123); // Done
				assertTrue(new String((char[]) AppHarness.field(h.top(), "body")).contains("All phone numbers must include country code."));
			}
		} finally {
			store.labels = labels;
			store.notes = notes;
			store.checks = checks;
			// Returns to the map so the next test starts from it.
			h.toMap();
		}
	}

	/** The stored map y of a friend's position, or 0 while the app knows none. */
	private static int position(AppHarness h, int friend) {
		SettingsStore store = h.app.getSettingsStore();
		// Only the first sessionCount entries are scanned, not the whole array.
		for (int i = 0; i < store.sessionCount; i++) {
			if (store.sessions[i].id == friend) {
				return store.sessions[i].end;
			}
		}
		return 0;
	}
}
