/*
 * Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.PIM, which MicroEmulator
 * 2.0.4 does not supply: a read-only phone book of contacts only.
 *
 * Setting: system property stubs.pim.contacts names a UTF-8 text file of "name;number" lines
 * (more numbers may follow, each after another ';'); each line is one contact with a
 * FORMATTED_NAME and one TEL value per number. Without the setting, or when the file does not
 * exist, the phone book is empty; a file that cannot be read gives a PIMException. The file is
 * read when the list is opened.
 */
package javax.microedition.pim;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static final PIM instance = new PIM();

	protected PIM() {
	}

	public static PIM getInstance() {
		return instance;
	}

	/**
	 * The mode is ignored; JSR-75 throws IllegalArgumentException for a mode other than READ_ONLY,
	 * WRITE_ONLY or READ_WRITE.
	 */
	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType != CONTACT_LIST) {
			throw new PIMException("only the contact list is supported");
		}
		Vector<Contact> contacts = new Vector<Contact>();
		String file = System.getProperty("stubs.pim.contacts");
		if (file != null && new File(file).exists()) {
			try {
				for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8)) {
					if (line.trim().length() > 0) {
						String[] parts = line.split(";");
						FileContact contact = new FileContact();
						contact.add(Contact.FORMATTED_NAME, parts[0].trim());
						for (int i = 1; i < parts.length; i++) {
							contact.add(Contact.TEL, parts[i].trim());
						}
						contacts.addElement(contact);
					}
				}
			} catch (IOException e) {
				throw new PIMException(file + ": " + e);
			}
		}
		return new FileContactList(contacts);
	}

	private static final class FileContactList implements ContactList {
		private Vector<Contact> contacts;

		FileContactList(Vector<Contact> contacts) {
			this.contacts = contacts;
		}

		public Enumeration items() throws PIMException {
			if (contacts == null) {
				throw new PIMException("list closed");
			}
			return contacts.elements();
		}

		public boolean isSupportedField(int field) {
			return field == Contact.FORMATTED_NAME || field == Contact.TEL;
		}

		public void close() throws PIMException {
			if (contacts == null) {
				throw new PIMException("list closed");
			}
			contacts = null;
		}
	}

	/** A contact's values by field; a value index past the field's count throws IndexOutOfBoundsException. */
	private static final class FileContact implements Contact {
		private final Hashtable<Integer, Vector<Object>> fields = new Hashtable<Integer, Vector<Object>>();

		void add(int field, Object value) {
			Vector<Object> values = fields.get(field);
			if (values == null) {
				values = new Vector<Object>();
				fields.put(field, values);
			}
			values.addElement(value);
		}

		public int countValues(int field) {
			Vector<Object> values = fields.get(field);
			return values == null ? 0 : values.size();
		}

		public String getString(int field, int index) {
			return (String) values(field).elementAt(index);
		}

		public String[] getStringArray(int field, int index) {
			return (String[]) values(field).elementAt(index);
		}

		private Vector<Object> values(int field) {
			Vector<Object> values = fields.get(field);
			if (values == null) {
				throw new IndexOutOfBoundsException("no value for field " + field);
			}
			return values;
		}
	}
}
