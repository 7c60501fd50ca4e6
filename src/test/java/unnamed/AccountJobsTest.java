/*
 * Drives the single shared app through its account screens by key presses and direct commands,
 * while a second client posts to the test server through AccountSteps to create accounts. Each
 * test signs out first or in finally, because all tests share one MIDlet and one record store.
 * State is read and commands are issued inside renderLock so they fall between main-loop rounds;
 * key presses go through the harness, which waits for the main loop to handle them.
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

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import com.belrera.Config;

/** Accounts (sign-in from the gate, password mail, the form's rules, the wire and the stored account). */
public class AccountJobsTest {

	@Test
	public void signInFromTheGateOffersThePasswordMailAfterAWrongPassword() throws Exception {
		AppHarness h = AppHarness.get();
		// The account is created by the second client, so the app itself holds no account until it
		// signs in below.
		int id = AccountSteps.signUp(h, "hal@example.org", "halpass", "Hal", "Hart", 31, "+31655500101");
		AccountSteps.signOut(h);
		try {
			synchronized (h.app.renderLock) {
				h.app.handleCommand(104); // Friends, signed out
			}
			assertTrue(h.top() instanceof WelcomeScreen);
			h.press(FIRE); // Sign-in
			assertTrue(h.top() instanceof AccountFormScreen);
			AccountSteps.type(h, "hal@example.org");
			h.press(DOWN);
			// This is one letter short of the real password, so the server refuses the sign-in.
			AccountSteps.type(h, "halpas");
			h.press(DOWN, FIRE);
			AccountSteps.waitShown(h, "The user name or password is not correct!");
			h.press(LSOFT); // the password by email
			AccountSteps.waitShown(h, "You will receive an email soon.");
			assertTrue(h.serverLog().contains("mail to hal@example.org: your password is halpass"));
			h.press(RSOFT);
			assertTrue(h.top() instanceof AccountFormScreen);
			// Back to the password field, where one more 's' completes halpass before submitting.
			h.press(UP);
			h.press('s', DOWN, FIRE);
			AccountSteps.waitShown(h, "You are now signed-in.");
			h.press(RSOFT);
			assertTrue(h.app.getAccountClient().isSignedIn());
			// The user id and name come from the server's reply and match what signUp registered.
			assertEquals(id, h.app.getRecordStoreHelper().records.userId);
			assertEquals("Hal", new String(h.app.getRecordStoreHelper().records.firstName));
		} finally {
			AccountSteps.signOut(h);
		}
	}

	@Test
	public void theFormWarnsAboutEmailNamesAndPhone() throws Exception {
		AppHarness h = AppHarness.get();
		AccountSteps.signOut(h);
		// countryIndex is a position in Config.countryNames, so the test looks the country up
		// instead of fixing a number.
		int nl = Arrays.asList(Config.countryNames).indexOf("Netherlands");
		String email = "Email not valid!", names = "First and last name is required!", phone = "Invalid phone number!";
		// Each call changes one field from an otherwise valid form, so only that field's warning
		// shows.
		assertEquals(email, warning(h, 1, "", "Ann", "Lee", nl, "612345678"));
		assertEquals(email, warning(h, 1, "ann@example", "Ann", "Lee", nl, "612345678"));
		assertEquals(email, warning(h, 1, "annexample.org", "Ann", "Lee", nl, "612345678"));
		assertEquals(names, warning(h, 1, "ann@example.org", "", "Lee", nl, "612345678"));
		assertEquals(phone, warning(h, 1, "ann@example.org", "Ann", "Lee", nl, "6-12"));
		assertEquals("Country code not correct in phone number!", warning(h, 1, "ann@example.org", "Ann", "Lee", nl, "+44612345678"));
		// A 0031 prefix becomes +31 with no space, while a bare number gets +31 and a space in
		// front.
		assertTrue(warning(h, 1, "ann@example.org", "Ann", "Lee", nl, "0031 612345678").contains("Your phone: <b>+31612345678</b>"));
		assertTrue(warning(h, 1, "ann@example.org", "Ann", "Lee", nl, "612345678").contains("Your phone: <b>+31 612345678</b>"));
		// Mode 4 with an empty email; the null names and phone leave those editors as init set
		// them.
		assertEquals("The user name is not valid!", warning(h, 4, "", null, null, nl, null));
	}

	@Test
	public void signUpSendsThePhoneAsTheFormShowsIt() throws Exception {
		AppHarness h = AppHarness.get();
		AccountSteps.signOut(h);
		try {
			synchronized (h.app.renderLock) {
				AccountFormScreen form = form(h, 1, "kai@example.org", "Kai", "Kok", Arrays.asList(Config.countryNames).indexOf("Netherlands"), "0031 655500105");
				set(form, "passwordEditor", "kaipass");
				// Submits in create mode; the phone confirmation dialog then needs the FIRE below.
				form.onCommand(49);
			}
			h.press(FIRE); // the phone is right
			AccountSteps.waitShown(h, "Account created.");
			h.press(RSOFT);
			h.waitFor("signed in", () -> h.app.getAccountClient().isSignedIn());
			// The phone is stored as the form showed it for the 0031 input, with no space after
			// +31.
			assertEquals("+31655500105", new String(h.app.getRecordStoreHelper().records.phone));
		} finally {
			AccountSteps.signOut(h);
		}
	}

	@Test
	public void accountStringsTravelShiftedByOneCharacter() throws Exception {
		AppHarness h = AppHarness.get();
		AccountSteps.signUp(h, "ida@example.org", "idapass", "Ida", "Ives", 31, "+31655500102");
		AccountSteps.signOut(h);
		try {
			byte[] sent;
			synchronized (h.app.renderLock) {
				h.app.getAccountClient().signIn((byte) 2, (byte) 1, "ida@example.org", "idapass", new Ignore());
				// The buffer is read inside the same locked block as the signIn call.
				sent = h.app.outBuffer.toByteArray();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent));
			// 13 is the first byte of the request, the slot where AccountSteps.request writes its
			// op code.
			assertEquals(13, in.readByte());
			in.skipBytes(4 + 4 + 2); // 2,2,2,26, client id, type and version
			// Each character is one higher than typed: 'i' becomes 'j', '@' becomes 'A' and '.'
			// becomes '/'.
			assertEquals("jebAfybnqmf/psh", in.readUTF());
			assertEquals("jebqbtt", in.readUTF());
			// the server's reply comes shifted too, and is read back as it was typed
			h.waitFor("signed in", () -> h.app.getAccountClient().isSignedIn());
			MapRecord account = h.app.getRecordStoreHelper().records;
			assertEquals("ida@example.org", new String(account.email));
			assertEquals("idapass", new String(account.password));
			assertEquals("Ives", new String(account.lastName));
			assertEquals("+31655500102", new String(account.phone));
		} finally {
			AccountSteps.signOut(h);
		}
	}

	@Test
	public void theSignedInAccountIsKeptInUserSettings() throws Exception {
		AppHarness h = AppHarness.get();
		h.toMap();
		AccountClient client = h.app.getAccountClient();
		RecordStoreHelper helper = h.app.getRecordStoreHelper();
		// signedIn is set directly through reflection, so saving and loading run without talking
		// to the server.
		Field signedIn = AccountClient.class.getDeclaredField("signedIn");
		signedIn.setAccessible(true);
		synchronized (h.app.renderLock) {
			// The stored record, the in-memory account and the flag are kept so that finally can
			// put them back for the other tests.
			byte[] kept = RecordStoreHelper.readRecord("user-settings");
			MapRecord keptRecord = helper.records;
			boolean keptSignedIn = client.isSignedIn();
			try {
				MapRecord r = new MapRecord();
				r.userId = 77;
				r.email = "jo@example.org".toCharArray();
				r.password = "jopass".toCharArray();
				r.firstName = "Jo".toCharArray();
				r.lastName = "Smit".toCharArray();
				r.countryCode = 31;
				r.phone = "+31655500103".toCharArray();
				r.osmUser = "osmjo".toCharArray();
				r.osmPassword = "osmpass".toCharArray();
				helper.records = r;
				signedIn.setBoolean(client, true);
				client.saveSettings();
				// Clearing memory and the flag leaves loadSettings only the stored record to work
				// from.
				helper.records = null;
				signedIn.setBoolean(client, false);

				assertTrue(client.loadSettings());
				assertTrue(client.isSignedIn());
				MapRecord t = helper.records;
				assertEquals(77, t.userId);
				assertEquals("jo@example.org", new String(t.email));
				assertEquals("jopass", new String(t.password));
				assertEquals("Jo", new String(t.firstName));
				assertEquals("Smit", new String(t.lastName));
				assertEquals(31, t.countryCode);
				assertEquals("+31655500103", new String(t.phone));
				// newsletter is never set on r, and it reads back false.
				assertFalse(t.newsletter);
				assertEquals("osmjo", new String(t.osmUser));
				assertEquals("osmpass", new String(t.osmPassword));
			} finally {
				// The earlier record is written back only if one was read.
				if (kept != null) {
					RecordStoreHelper.writeRecord(kept, 0, kept.length, "user-settings");
				}
				helper.records = keptRecord;
				signedIn.setBoolean(client, keptSignedIn);
			}
		}
	}

	/** Fills a fresh account form (mode 1 create, 4 sign-in), submits it and returns the dialog's text. */
	private static String warning(AppHarness h, int mode, String email, String first, String last, int country, String phone) throws Exception {
		synchronized (h.app.renderLock) {
			// Command 49 submits mode 1, and 90 submits any other mode.
			form(h, mode, email, first, last, country, phone).onCommand(mode == 1 ? 49 : 90);
			MessageScreen dialog = h.app.getMessageScreen();
			// Without a dialog on top, the text is a marker that makes any equality check fail.
			String text = h.top() == dialog ? new String((char[]) AppHarness.field(dialog, "body")) : "(no dialog)";
			// Two pops: the dialog, then the form.
			h.app.popScreen();
			h.app.popScreen();
			// Removes the paragraph tags around the dialog's message so callers compare plain
			// text.
			return text.replace("<s2><p>", "").replace("</p><s2>", "");
		}
	}

	/** A fresh account form (mode 1 create, 4 sign-in) on top, filled in. */
	private static AccountFormScreen form(AppHarness h, int mode, String email, String first, String last, int country, String phone) throws Exception {
		AccountFormScreen form = new AccountFormScreen(h.app, h.canvas);
		form.setMode(mode);
		form.init();
		h.app.pushScreen(form);
		set(form, "emailEditor", email);
		set(form, "firstNameEditor", first);
		set(form, "lastNameEditor", last);
		set(form, "phoneField", phone);
		Field c = AccountFormScreen.class.getDeclaredField("countryIndex");
		c.setAccessible(true);
		c.setInt(form, country);
		return form;
	}

	private static void set(AccountFormScreen form, String editor, String text) {
		// A null leaves the editor with whatever init put there.
		if (text != null) {
			((MultitapEditor) AppHarness.field(form, editor)).setText(text.toCharArray());
		}
	}

	/** A request listener that does nothing: the reply is dispatched to AccountClient all the same. */
	private static final class Ignore implements SelectionListener {
		public void onSelectIndex(int code) {
		}

		public void onSelect() {
		}

		public void onCancel() {
		}

		public void onClose() {
		}
	}
}
