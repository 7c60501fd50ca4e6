package unnamed;

import static unnamed.AppHarness.DOWN;
import static unnamed.AppHarness.FIRE;
import static unnamed.AppHarness.RSOFT;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Steps shared by the account and friends tests: the app's own sign-in and sign-out forms, and a
 * second phone talking to the stand-in server (requests framed as the app frames them).
 */
final class AccountSteps {

	private AccountSteps() {
	}

	/** What the result box says. */
	static String shown(AppHarness h) {
		char[] hint = (char[]) AppHarness.field(h.app.getAdPlayer(), "hint");
		return hint == null ? "" : new String(hint);
	}

	/** Waits until the result box says text. */
	static void waitShown(final AppHarness h, final String text) throws Exception {
		try {
			// The text alone is not enough: the script stack must also have left jump 14 before
			// the box counts as shown.
			h.waitFor(text, () -> shown(h).contains(text) && h.app.getScriptStack().peekJump() != 14);
		} catch (AssertionError e) {
			// Adds what the box says and the top screen to the timeout, to show where the flow
			// stopped.
			throw new AssertionError(e.getMessage() + "; shown: " + shown(h) + " on " + h.top());
		}
	}

	/** Types text into the focused field, key by key. */
	static void type(AppHarness h, String text) throws Exception {
		for (int i = 0; i < text.length(); i++) {
			h.press(text.charAt(i));
		}
	}

	/** Signs out (if signed in) through the Sign-out form and forgets the account, as on a fresh phone. */
	static void signOut(AppHarness h) throws Exception {
		// Starting from the map makes command 91 and the keys act on a known screen.
		h.toMap();
		if (h.app.getAccountClient().isSignedIn()) {
			synchronized (h.app.renderLock) {
				h.app.handleCommand(91);
			}
			h.press(FIRE);
			waitShown(h, "signed-out");
			h.press(RSOFT);
		}
		// Runs even when signed out, so an account stored by an earlier test is dropped and saved
		// as empty.
		synchronized (h.app.renderLock) {
			h.app.getRecordStoreHelper().records = null;
			h.app.getAccountClient().saveSettings();
		}
		h.toMap();
	}

	/** Signs in through the Sign-in form (letters only: each key types its character). */
	static void signIn(AppHarness h, String email, String password) throws Exception {
		signOut(h);
		synchronized (h.app.renderLock) {
			h.app.handleCommand(90);
		}
		type(h, email);
		h.press(DOWN);
		type(h, password);
		h.press(DOWN, FIRE);
		waitShown(h, "You are now signed-in.");
		h.press(RSOFT);
		h.toMap();
	}

	/** Another phone: signs up (ops 10 and 36) and returns the new user id. */
	static int signUp(AppHarness h, String email, String password, String first, String last, int cc, String phone) throws Exception {
		// A user of -1 leaves the user id out of the header, as a phone without an account sends
		// it.
		DataOutputStream out = request(10, -1);
		out.writeUTF("token");
		out.writeByte(2);
		out.writeByte(1);
		String[] fields = { email, password, first, last };
		for (int i = 0; i < fields.length; i++) {
			// Email, password and names are sent shifted by one character, as the app sends them;
			// the phone is shifted too.
			out.writeUTF(shift(fields[i]));
		}
		out.writeShort(cc);
		out.writeUTF(shift(phone));
		out.writeBoolean(false);
		// The reply payload starts with the new user id, which op 36 needs right after.
		int id = new DataInputStream(new java.io.ByteArrayInputStream(post(h, out))).readInt();
		out = request(36, -1);
		out.writeByte(2);
		out.writeByte(1);
		out.writeInt(id);
		post(h, out);
		return id;
	}

	/** Another phone: user invites a phone number (op 22). */
	static void invite(AppHarness h, int user, String ownPhone, String phone) throws Exception {
		DataOutputStream out = request(22, user);
		out.writeUTF(ownPhone);
		out.writeByte(1);
		out.writeUTF(phone);
		post(h, out);
	}

	/** Another phone: user accepts the invitation of inviter (op 25). */
	static void accept(AppHarness h, int user, String ownPhone, int inviter) throws Exception {
		DataOutputStream out = request(25, user);
		out.writeUTF(ownPhone);
		out.writeByte(1);
		out.writeInt(inviter);
		out.writeBoolean(true);
		post(h, out);
	}

	/** Another phone: user sends its location (op 6), in the app's map units. */
	static void locate(AppHarness h, int user, int x, int y) throws Exception {
		DataOutputStream out = request(6, user);
		out.writeInt(x);
		out.writeInt(y);
		post(h, out);
	}

	/** Another phone: user sends text to one user (op 8). */
	static void message(AppHarness h, int user, int to, String text) throws Exception {
		DataOutputStream out = request(8, user);
		out.writeByte(1);
		out.writeInt(to);
		out.writeUTF(text);
		post(h, out);
	}

	/** Another phone: the text of the one message user has received (op 32 from the start). */
	static String onlyMessage(AppHarness h, int user) throws Exception {
		DataOutputStream out = request(32, user);
		out.writeLong(0);
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(post(h, out)));
		// Skips the leading int to reach the text.
		in.readInt();
		return in.readUTF();
	}

	/** Another phone: the name of the one person user sees checked in at place (op 44). */
	static String onlyPerson(AppHarness h, int user, int place) throws Exception {
		DataOutputStream out = request(44, user);
		out.writeInt(place);
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(post(h, out)));
		in.readInt();
		return in.readUTF();
	}

	/**
	 * One shared body: request() replaces it and post() sends it, so each request must be posted
	 * before the next request() call, and calls must not run in parallel.
	 */
	private static ByteArrayOutputStream body;

	private static DataOutputStream request(int op, int user) throws Exception {
		body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// Header: op, then 2, 2, 2, 26, then client id 1; AccountJobsTest skips the same bytes in
		// the app's own request.
		out.write(new byte[] { (byte) op, 2, 2, 2, 26 });
		out.writeInt(1);
		if (user >= 0) {
			out.writeInt(user);
		}
		return out;
	}

	/** Posts the request and returns the payload of the reply's first record after its status byte. */
	private static byte[] post(AppHarness h, DataOutputStream out) throws Exception {
		out.flush();
		// The host is never looked up: the proxy sends every request to the server on h.port
		// whatever the URL names.
		HttpURLConnection c = (HttpURLConnection) new URL("http://app.example/MetaServer/MetaServlet")
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", h.port)));
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		OutputStream os = c.getOutputStream();
		os.write(body.toByteArray());
		os.close();
		InputStream is = c.getInputStream();
		DataInputStream in = new DataInputStream(is);
		// Reply layout: status, record count, type, a 2-byte length, then the record; only the
		// first record is read.
		in.readUnsignedByte(); // status
		in.readUnsignedByte(); // records
		in.readUnsignedByte(); // type
		byte[] record = new byte[in.readUnsignedShort()];
		in.readFully(record);
		is.close();
		// A record whose first byte is not 1 is a refusal; an empty record passes and gives an
		// empty payload.
		if (record.length > 0 && record[0] != 1) {
			throw new IllegalStateException("refused: " + record[0]);
		}
		// max and min keep an empty record from giving a negative length or an offset past its
		// end.
		byte[] rest = new byte[Math.max(0, record.length - 1)];
		System.arraycopy(record, Math.min(1, record.length), rest, 0, rest.length);
		return rest;
	}

	private static String shift(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Raises each character by one, so "ida" becomes "jeb".
			c[i]++;
		}
		return new String(c);
	}
}
