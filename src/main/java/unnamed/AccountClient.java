/*
 * Talks to an account server and keeps the signed-in user's record on the device. Each request
 * method writes a one-byte request kind, a fixed four-byte header and the client id into the
 * controller's shared output buffer, then hands the bytes and a listener to the controller; the
 * on- methods parse replies whose first byte is a status, update the controller's record and
 * settings, and show a message box. Text fields go over the wire with every character raised by
 * one and come back lowered by one, while the local "user-settings" record stores them unshifted.
 * Registration runs createAccount, then onRegistrationStarted to capture the user id, then
 * confirmRegistration and onAccountCreated, with the pending fields carrying the form data between
 * calls. A series-based natural logarithm sits alongside as a static helper.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Account management client. Handles registration, sign-in, password reset,
 * and account data persistence.
 */
public class AccountClient {

	/**
	 * Controller supplying the shared output buffer and stream, request sending, error reporting,
	 * the message box, the record store helper and the settings store.
	 */
	private MainController owner;
	/**
	 * True after a successful sign-in or account creation, false after clearSettings; saveSettings
	 * persists it and loadSettings restores it.
	 */
	private boolean signedIn;

	// Pending registration data
	private int userId;

	// Data of the pending account create/update request
	private String userName;
	/**
	 * These fields are written by createAccount and updateAccount before the request goes out and
	 * read back by onAccountCreated or onAccountUpdated, so a reply is applied with the values of
	 * the most recent request.
	 */
	private String password;
	private String firstName;
	private String lastName;
	private short countryCode;
	private String phone;
	private boolean newsletter;

	/**
	 * The loader argument is not kept; only the controller is stored.
	 */
	public AccountClient(MainController controller, LoadController loader) {
		this.owner = controller;
	}

	public final void checkUserName(String userName, SelectionListener listener) {
		try {
			// Each request resets the controller's shared buffer first so the bytes sent are only
			// this request's.
			owner.outBuffer.reset();
			DataOutputStream out = owner.outStream;

			// The first byte selects the request kind and differs per method; the four bytes after
			// it are the same in every request here.
			out.writeByte(9);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(26);

			// checkUserName and createAccount send the client token after the id; the other
			// requests send only the id.
			out.writeInt(Clock.getClientId());
			out.writeUTF(Clock.getClientToken());
			// Each character is shifted by one before sending
			char[] encrypted = userName.toCharArray();
			for (int i = 0; i < encrypted.length; i++) {
				encrypted[i]++;
			}
			// writeUTF accepts at most 65535 encoded bytes; a longer string throws and ends in the
			// catch below.
			out.writeUTF(String.valueOf(encrypted));

			out.flush();
			owner.sendRequest(listener, owner.outBuffer.toByteArray(),
					"http://service.example/MetaServer/MetaServlet");
		} catch (Exception e) {
			// Any exception while building or sending, such as a null user name or an oversized
			// string, is reported as error 600.
			owner.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	/**
	 * Only the first reply byte is read, masked to 0..255; 1 means available and anything else,
	 * e.g. 0 or 255, shows the not-available text. An empty array throws
	 * ArrayIndexOutOfBoundsException to the caller, since nothing here catches it.
	 */
	public final void onUserNameChecked(byte[] data) {
		int result = 0xFF & data[0];
		char[] message;
		if (result == 1) {
			message = "<s2><p>User name is available.</p><s2>".toCharArray();
		} else {
			message = "<s2><p>User name not available.</p><s2>".toCharArray();
		}
		AdPlayer box = owner.getAdPlayer();
		box.showSuccess("Result".toCharArray(), message);
	}

	/**
	 * Sends client id, type and version, then email and password, both shifted by one; onSignIn
	 * parses the reply.
	 */
	public final void signIn(byte clientType, byte clientVersion,
							 String email, String password, SelectionListener listener) {
		try {
			owner.outBuffer.reset();
			DataOutputStream out = owner.outStream;

			out.writeByte(13);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(26);

			out.writeInt(Clock.getClientId());
			out.writeByte(clientType);
			out.writeByte(clientVersion);

			char[] encrypted = email.toCharArray();
			for (int i = 0; i < encrypted.length; i++) {
				encrypted[i]++;
			}

			char[] encPass = password.toCharArray();
			for (int i = 0; i < encPass.length; i++) {
				encPass[i]++;
			}

			out.writeUTF(String.valueOf(encrypted));
			out.writeUTF(String.valueOf(encPass));

			out.flush();
			owner.sendRequest(listener, owner.outBuffer.toByteArray(),
					"http://service.example/MetaServer/MetaServlet");
		} catch (Exception e) {
			owner.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	public final void onSignIn(byte[] data) {
		DataInputStream in = null;
		try {
			ByteArrayInputStream reader = new ByteArrayInputStream(data);
			in = new DataInputStream(reader);
			// Status 1 is followed by the user id, five shifted strings and a country code in the
			// order read below; any other status shows a retry box. A truncated reply throws and
			// the catch swallows it with no message, leaving any record fields already assigned.
			byte status = in.readByte();

			if (status == 1) {
				// An existing record is reused, so fields the reply does not carry, such as
				// newsletter and the osm credentials, keep their previous values.
				MapRecord record = owner.getRecordStoreHelper().records;
				if (record == null) {
					record = new MapRecord();
					owner.getRecordStoreHelper().records = record;
				}

				record.userId = in.readInt();

				// Each string is shifted back down by one, e.g. "bcd" becomes "abc".
				char[] email = in.readUTF().toCharArray();
				for (int i = 0; i < email.length; i++) {
					email[i]--;
				}
				record.email = email;

				char[] password = in.readUTF().toCharArray();
				for (int i = 0; i < password.length; i++) {
					password[i]--;
				}
				record.password = password;

				char[] firstName = in.readUTF().toCharArray();
				for (int i = 0; i < firstName.length; i++) {
					firstName[i]--;
				}
				record.firstName = firstName;

				char[] lastName = in.readUTF().toCharArray();
				for (int i = 0; i < lastName.length; i++) {
					lastName[i]--;
				}
				record.lastName = lastName;

				record.countryCode = in.readShort();

				char[] phone = in.readUTF().toCharArray();
				for (int i = 0; i < phone.length; i++) {
					phone[i]--;
				}
				record.phone = phone;

				// Set before saveSettings so the persisted flag reads signed in.
				signedIn = true;
				owner.refreshCurrentView();
				owner.saveSettings();
				owner.exitOnBack = true;

				char[] msg = "<s2><p>You are now signed-in.</p><s2>".toCharArray();
				AdPlayer box = owner.getAdPlayer();
				box.showSuccess("Info".toCharArray(), msg);
			} else {
				char[] msg = "<s2><p>The user name or password is not correct!</p><s2>".toCharArray();
				AdPlayer box = owner.getAdPlayer();
				box.showRetry("Info".toCharArray(), msg, 116, 24);
			}

		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resends the stored email and password from the current record, shifted by one; a missing
	 * record or a null email or password throws NullPointerException, caught and reported as error
	 * 600.
	 */
	public final void requestAccountInfo(byte clientType, byte clientVersion,
										 SelectionListener listener) {
		try {
			owner.outBuffer.reset();
			DataOutputStream out = owner.outStream;

			out.writeByte(14);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(26);

			out.writeInt(Clock.getClientId());
			out.writeByte(clientType);
			out.writeByte(clientVersion);

			MapRecord record = owner.getRecordStoreHelper().records;

			char[] email = String.valueOf(record.email).toCharArray();
			for (int i = 0; i < email.length; i++) {
				email[i]++;
			}

			char[] password = String.valueOf(record.password).toCharArray();
			for (int i = 0; i < password.length; i++) {
				password[i]++;
			}

			out.writeUTF(String.valueOf(email));
			out.writeUTF(String.valueOf(password));

			out.flush();
			owner.sendRequest(listener, owner.outBuffer.toByteArray(),
					"http://service.example/MetaServer/MetaServlet");
		} catch (Exception e) {
			owner.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	/**
	 * Status 1 or 2 signs out and wipes the settings store; any other status keeps the session and
	 * shows a warning. Errors while reading the reply are swallowed silently.
	 */
	public final void onSignOut(byte[] data) {
		DataInputStream in = null;
		try {
			ByteArrayInputStream reader = new ByteArrayInputStream(data);
			in = new DataInputStream(reader);
			byte status = in.readByte();

			if (status == 1 || status == 2) {
				owner.getAccountClient();
				clearSettings();

				if (status == 2) {
					// With no record, the next saveSettings writes only a zero id and the
					// signed-in flag.
					owner.getRecordStoreHelper().records = null;
				}

				owner.clearPendingAction();
				owner.refreshCurrentView();
				owner.saveSettings();
				owner.exitOnBack = true;

				char[] msg = "<s2><p>You are now signed-out.</p><s2>".toCharArray();
				AdPlayer box = owner.getAdPlayer();
				box.showSuccess("Info".toCharArray(), msg);
			} else {
				owner.exitOnBack = true;
				char[] msg = "<s2><p>Signing-out failed.</p><s2>".toCharArray();
				AdPlayer box = owner.getAdPlayer();
				box.showSuccess("Warning".toCharArray(), msg);
			}

		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Unlike the other requests, the email here is written as given, without the one-character
	 * shift.
	 */
	public final void requestPasswordReset(String email, SelectionListener listener) {
		try {
			owner.outBuffer.reset();
			DataOutputStream out = owner.outStream;

			out.writeByte(15);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(26);

			out.writeInt(Clock.getClientId());
			out.writeUTF(email);

			out.flush();
			owner.sendRequest(listener, owner.outBuffer.toByteArray(),
					"http://service.example/MetaServer/MetaServlet");
		} catch (Exception e) {
			owner.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	/**
	 * The status byte is read and ignored, so the same message appears whatever the server
	 * answered; only an empty reply, which makes readByte throw EOFException, reports error 600
	 * instead.
	 */
	public final void onPasswordResetRequested(byte[] data) {
		DataInputStream in = null;
		try {
			ByteArrayInputStream reader = new ByteArrayInputStream(data);
			in = new DataInputStream(reader);
			in.readByte();

			owner.exitOnBack = true;
			char[] msg = "<s2><p>You will receive an email soon.</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Info".toCharArray(), msg);
		} catch (Exception e) {
			owner.reportError(600, "Client application error.", "MSG: 600");
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * First step of registration: besides sending the form, it copies every field into the pending
	 * fields so onAccountCreated can build the local record from them once the server confirms.
	 */
	public final void createAccount(byte clientType, byte clientVersion,
									String userName, String password, String firstName,
									String lastName, short countryCode, String phone,
									boolean newsletter, SelectionListener listener) {
		try {
			owner.outBuffer.reset();
			DataOutputStream out = owner.outStream;

			out.writeByte(10);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(26);

			out.writeInt(Clock.getClientId());
			out.writeUTF(Clock.getClientToken());
			out.writeByte(clientType);
			out.writeByte(clientVersion);

			// The pending fields are overwritten even if encoding a string below then throws.
			this.userName = userName;
			this.password = password;
			this.firstName = firstName;
			this.lastName = lastName;
			this.countryCode = countryCode;
			this.phone = phone;
			this.newsletter = newsletter;

			char[] enUser = userName.toCharArray();
			for (int i = 0; i < enUser.length; i++) {
				enUser[i]++;
			}

			char[] enPassword = password.toCharArray();
			for (int i = 0; i < enPassword.length; i++) {
				enPassword[i]++;
			}

			char[] enFirstName = firstName.toCharArray();
			for (int i = 0; i < enFirstName.length; i++) {
				enFirstName[i]++;
			}

			char[] enLastName = lastName.toCharArray();
			for (int i = 0; i < enLastName.length; i++) {
				enLastName[i]++;
			}

			char[] enPhone = phone.toCharArray();
			for (int i = 0; i < enPhone.length; i++) {
				enPhone[i]++;
			}

			// Wire order after the header: user name, password, first name, last name, country
			// code as a short, phone, newsletter as one byte; only the strings are shifted.
			out.writeUTF(String.valueOf(enUser));
			out.writeUTF(String.valueOf(enPassword));
			out.writeUTF(String.valueOf(enFirstName));
			out.writeUTF(String.valueOf(enLastName));
			out.writeShort(countryCode);
			out.writeUTF(String.valueOf(enPhone));
			out.writeBoolean(newsletter);

			out.flush();
			owner.sendRequest(listener, owner.outBuffer.toByteArray(),
					"http://service.example/MetaServer/MetaServlet");
		} catch (Exception e) {
			owner.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	/**
	 * Status 2 means the name is taken and other values a server error. A status-1 reply shorter
	 * than five bytes throws out of this method.
	 */
	public final void onRegistrationStarted(byte[] data) {
		byte status = data[0];
		if (status == 1) {
			// Bytes 1 to 4 form a big-endian int, e.g. 00 00 01 02 gives 258; masking with 0xFF
			// stops a byte like 0x80 from sign-extending over the higher bits.
			userId = ((0xFF & data[1]) << 24)
					| ((0xFF & data[2]) << 16)
					| ((0xFF & data[3]) << 8)
					| (0xFF & data[4]);

			// The follow-up is requested only when the previous screen is the account form;
			// otherwise the id is just stored.
			EventAdapter screen = owner.getPreviousScreen();
			if (screen instanceof AccountFormScreen) {
				((AccountFormScreen) screen).requestFollowUp();
			}
		} else if (status == 2) {
			char[] msg = "<s2><p>Email / user name not available. Account not created!</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Warning".toCharArray(), msg);
		} else {
			char[] msg = "<s2><p>Server error!</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Error".toCharArray(), msg);
		}
	}

	/**
	 * Sends the user id captured by onRegistrationStarted; called before that reply arrives, it
	 * sends 0.
	 */
	public final void confirmRegistration(byte clientType, byte clientVersion,
										  SelectionListener listener) {
		try {
			owner.outBuffer.reset();
			DataOutputStream out = owner.outStream;

			out.writeByte(36);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(26);

			out.writeInt(Clock.getClientId());
			out.writeByte(clientType);
			out.writeByte(clientVersion);
			out.writeInt(userId);

			out.flush();
			owner.sendRequest(listener, owner.outBuffer.toByteArray(),
					"http://service.example/MetaServer/MetaServlet");
		} catch (Exception e) {
			owner.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	/**
	 * On status 1 a fresh record replaces any existing one, so osm credentials from an earlier
	 * record are dropped and later saved as empty strings. Status 2 and others only show a
	 * message.
	 */
	public final void onAccountCreated(byte[] data) {
		byte status = data[0];
		if (status == 1) {
			MapRecord record = new MapRecord();
			owner.getRecordStoreHelper().records = record;
			record.userId = userId;
			// The pending user name is kept as the record's email, stored unshifted like the other
			// pending fields.
			record.email = userName.toCharArray();
			record.password = password.toCharArray();
			record.firstName = firstName.toCharArray();
			record.lastName = lastName.toCharArray();
			record.phone = phone.toCharArray();
			record.countryCode = countryCode;
			record.newsletter = newsletter;

			signedIn = true;
			owner.refreshCurrentView();
			owner.saveSettings();
			owner.exitOnBack = true;

			char[] msg = "<s2><p>Account created.</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Info".toCharArray(), msg);
		} else if (status == 2) {
			char[] msg = "<s2><p>Email / user name not available. Account not created!</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Info".toCharArray(), msg);
		} else {
			char[] msg = "<s2><p>Server error!</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Error".toCharArray(), msg);
		}
	}

	/**
	 * Same layout as createAccount except that no client token follows the client id;
	 * onAccountUpdated applies the pending fields on success.
	 */
	public final void updateAccount(byte clientType, byte clientVersion,
									String userName, String password, String firstName,
									String lastName, short countryCode, String phone,
									boolean newsletter, SelectionListener listener) {
		try {
			owner.outBuffer.reset();
			DataOutputStream out = owner.outStream;

			out.writeByte(11);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(26);

			out.writeInt(Clock.getClientId());
			out.writeByte(clientType);
			out.writeByte(clientVersion);

			this.userName = userName;
			this.password = password;
			this.firstName = firstName;
			this.lastName = lastName;
			this.countryCode = countryCode;
			this.phone = phone;
			this.newsletter = newsletter;

			char[] enUser = userName.toCharArray();
			for (int i = 0; i < enUser.length; i++) {
				enUser[i]++;
			}

			char[] enPassword = password.toCharArray();
			for (int i = 0; i < enPassword.length; i++) {
				enPassword[i]++;
			}

			char[] enFirstName = firstName.toCharArray();
			for (int i = 0; i < enFirstName.length; i++) {
				enFirstName[i]++;
			}

			char[] enLastName = lastName.toCharArray();
			for (int i = 0; i < enLastName.length; i++) {
				enLastName[i]++;
			}

			char[] enPhone = phone.toCharArray();
			for (int i = 0; i < enPhone.length; i++) {
				enPhone[i]++;
			}

			out.writeUTF(String.valueOf(enUser));
			out.writeUTF(String.valueOf(enPassword));
			out.writeUTF(String.valueOf(enFirstName));
			out.writeUTF(String.valueOf(enLastName));
			out.writeShort(countryCode);
			out.writeUTF(String.valueOf(enPhone));
			out.writeBoolean(newsletter);

			out.flush();
			owner.sendRequest(listener, owner.outBuffer.toByteArray(),
					"http://service.example/MetaServer/MetaServlet");
		} catch (Exception e) {
			owner.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	public final void onAccountUpdated(byte[] data) {
		byte status = data[0];
		if (status == 1) {
			// Assumes a record already exists; when it is null the first assignment throws
			// NullPointerException out of this method. The user id is left unchanged.
			MapRecord record = owner.getRecordStoreHelper().records;
			record.email = userName.toCharArray();
			record.password = password.toCharArray();
			record.firstName = firstName.toCharArray();
			record.lastName = lastName.toCharArray();
			record.countryCode = countryCode;
			record.phone = phone.toCharArray();
			record.newsletter = newsletter;

			owner.refreshCurrentView();
			owner.saveSettings();
			owner.exitOnBack = true;

			char[] msg = "<s2><p>Account updated.</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Info".toCharArray(), msg);
		} else if (status == 2) {
			char[] msg = "<s2><p>Email or password not correct. Account not updated!</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Warning".toCharArray(), msg);
		} else {
			char[] msg = "<s2><p>Server error!</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Error".toCharArray(), msg);
		}
	}

	/**
	 * The local record is cleared only when onAccountDeleted sees status 1.
	 */
	public final void deleteAccount(byte clientType, byte clientVersion,
									String email, String password, SelectionListener listener) {
		try {
			owner.outBuffer.reset();
			DataOutputStream out = owner.outStream;

			out.writeByte(12);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(2);
			out.writeByte(26);

			out.writeInt(Clock.getClientId());
			out.writeByte(clientType);
			out.writeByte(clientVersion);

			char[] enEmail = email.toCharArray();
			for (int i = 0; i < enEmail.length; i++) {
				enEmail[i]++;
			}

			char[] enPass = password.toCharArray();
			for (int i = 0; i < enPass.length; i++) {
				enPass[i]++;
			}

			out.writeUTF(String.valueOf(enEmail));
			out.writeUTF(String.valueOf(enPass));

			out.flush();
			owner.sendRequest(listener, owner.outBuffer.toByteArray(),
					"http://service.example/MetaServer/MetaServlet");
		} catch (Exception e) {
			owner.reportError(600, "Client application error.", "MSG: 600");
		}
	}

	/**
	 * On status 1 the text fields become null while userId, countryCode, newsletter and the osm
	 * fields stay, so saveSettings still writes the user id with empty strings. Status 2 warns;
	 * other statuses show nothing.
	 */
	public final void onAccountDeleted(byte[] data) {
		byte status = data[0];
		if (status == 1) {
			MapRecord record = owner.getRecordStoreHelper().records;
			record.email = null;
			record.password = null;
			record.firstName = null;
			record.lastName = null;
			record.phone = null;

			clearSettings();
			owner.refreshCurrentView();
			owner.saveSettings();
			owner.exitOnBack = true;

			char[] msg = "<s2><p>Account deleted.</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Info".toCharArray(), msg);
		} else if (status == 2) {
			char[] msg = "<s2><p>User name or password not correct. Account not deleted!</p><s2>".toCharArray();
			AdPlayer box = owner.getAdPlayer();
			box.showSuccess("Warning".toCharArray(), msg);
		}
	}

	/**
	 * Marks the user signed out and resets the settings store to empty arrays and zero counters;
	 * the user record itself is left alone.
	 */
	private void clearSettings() {
		this.signedIn = false;

		SettingsStore cache = owner.getSettingsStore();
		cache.items = null;
		cache.items = new MapRecord[0];
		cache.stamp = 0;
		cache.options = null;
		cache.options = new MapRecord[0];
		cache.checksum = 0;
		cache.sessionCount = 0;
		cache.counter = 0;
		cache.timeout = 0;
		cache.recordCount = 0;
		cache.altRecordCount = 0;
		cache.header = null;
	}

	public final boolean isSignedIn() {
		return this.signedIn;
	}

	/**
	 * Returns true only when the "user-settings" record exists and parses through the signed-in
	 * flag; a missing record or a read error gives false, possibly after the record was already
	 * applied.
	 */
	public final boolean loadSettings() {
		boolean result = false;
		try {
			RecordStoreHelper store = owner.getRecordStoreHelper();
			byte[] buffer = RecordStoreHelper.readRecord("user-settings");
			if (buffer != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				DataInputStream in = new DataInputStream(bais);

				// A positive id means a full user record follows; 0, as saveSettings writes when
				// there is no record, skips to the flag and keeps the current record.
				int id = in.readInt();
				if (id > 0) {
					MapRecord record = new MapRecord();
					record.userId = id;
					// Stored strings are read as saved, without the wire shift; empty strings
					// saved for null fields come back as empty arrays, not null.
					record.email = in.readUTF().toCharArray();
					record.password = in.readUTF().toCharArray();
					record.firstName = in.readUTF().toCharArray();
					record.lastName = in.readUTF().toCharArray();
					record.countryCode = in.readShort();
					record.phone = in.readUTF().toCharArray();
					record.newsletter = in.readBoolean();
					record.osmUser = in.readUTF().toCharArray();
					record.osmPassword = in.readUTF().toCharArray();
					store.records = record;
				}

				// A stored false also wipes the settings store, so a signed-out launch starts
				// empty.
				this.signedIn = in.readBoolean();
				if (!this.signedIn) {
					clearSettings();
				}

				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Writes the layout loadSettings reads: an int user id, then when it is positive seven text
	 * fields, country code and newsletter flag, and finally the signed-in flag. With no record the
	 * output is five bytes: four zero bytes plus the flag.
	 */
	public final void saveSettings() {
		ByteArrayOutputStream byteOut = null;
		DataOutputStream dataOut = null;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);

			RecordStoreHelper store = owner.getRecordStoreHelper();
			MapRecord record = store.records;

			if (record != null && record.userId > 0) {
				dataOut.writeInt(record.userId);
				// Null arrays are written as empty strings because writeUTF needs a string, so a
				// deleted account round-trips as empty fields.
				if (record.email == null) {
					dataOut.writeUTF("");
				} else {
					dataOut.writeUTF(String.valueOf(record.email));
				}
				if (record.password == null) {
					dataOut.writeUTF("");
				} else {
					dataOut.writeUTF(String.valueOf(record.password));
				}
				if (record.firstName == null) {
					dataOut.writeUTF("");
				} else {
					dataOut.writeUTF(String.valueOf(record.firstName));
				}
				if (record.lastName == null) {
					dataOut.writeUTF("");
				} else {
					dataOut.writeUTF(String.valueOf(record.lastName));
				}
				dataOut.writeShort(record.countryCode);
				if (record.phone == null) {
					dataOut.writeUTF("");
				} else {
					dataOut.writeUTF(String.valueOf(record.phone));
				}
				dataOut.writeBoolean(record.newsletter);
				if (record.osmUser == null) {
					dataOut.writeUTF("");
				} else {
					dataOut.writeUTF(String.valueOf(record.osmUser));
				}
				if (record.osmPassword == null) {
					dataOut.writeUTF("");
				} else {
					dataOut.writeUTF(String.valueOf(record.osmPassword));
				}
			} else {
				dataOut.writeInt(0);
			}

			dataOut.writeBoolean(this.signedIn);

			dataOut.flush();
			byte[] buffer = byteOut.toByteArray();
			// Any exception before this point, e.g. a field over 65535 encoded bytes, is swallowed
			// and no record is written.
			RecordStoreHelper.writeRecord(buffer, 0, buffer.length, "user-settings");
		} catch (Exception e) {
		} finally {
			try {
				if (dataOut != null) {
					dataOut.close();
				}
				if (byteOut != null) {
					byteOut.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public AccountClient() {
	}

	// =========================================================================
	// Math helper
	// =========================================================================

	private static double lnSeries(double x) {
		// Expects x in (0, 1]; naturalLog folds larger inputs into that range. Zero, negatives and
		// NaN fail the test and give NaN.
		if (!(x > 0)) return Double.NaN;
		double result = 0;
		int exp = 0;
		// Doubling until x exceeds 1 and then halving once leaves x in (0.5, 1] with the input
		// equal to x / 2^exp; e.g. 0.3 goes to 0.6, 1.2, then back to 0.6 with exp 1.
		while (x > 0 && x <= 1) { x *= 2; exp++; }
		x /= 2; exp--;
		// Uses ln x = 2(y + y^3/3 + y^5/5 + ...) with y = (x - 1)/(x + 1); for x in (0.5, 1], y
		// lies in (-1/3, 0], so 25 odd terms up to n = 49 converge quickly. For 0.6, y = -0.25 and
		// the sum gives about -0.5108.
		double y = (x - 1) / (x + 1);
		// y2 is y squared, the factor that steps term from one odd power to the next.
		double ypow = y, y2 = y * ypow;
		double term = y;
		for (long n = 1; n < 50; n += 2) {
			result += term / n;
			term *= y2;
		}
		result *= 2;
		// Subtracts ln 2 once per remaining doubling: for 0.3, -0.5108 - 0.6931 gives about
		// -1.2040.
		for (int i = 0; i < exp; i++) {
			result += -0.6931471805599453;
		}
		return result;
	}

	/**
	 * Returns NaN for zero, negatives and NaN, exactly 0 for 1, and above 1 uses ln x = -ln(1/x);
	 * e.g. 4 becomes -lnSeries(0.25), where 0.25 scales to 1 with exp 2, giving -1.386 and so
	 * 1.386. Positive infinity gives 1/x = 0, which lnSeries answers with NaN.
	 */
	public static double naturalLog(double x) {
		if (!(x > 0)) return Double.NaN;
		if (x == 1) return 0;
		if (x > 1) return -lnSeries(1 / x);
		return lnSeries(x);
	}
}
