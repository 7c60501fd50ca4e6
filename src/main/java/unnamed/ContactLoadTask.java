package unnamed;

import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Reads the phone book (JSR-75 PIM) on its own thread for ContactPickerForm: one name and number
 * pair per telephone number of each contact. A wait box is shown while it runs; the listener is
 * told on the main loop (through queueRefresh), where it closes that box. A phone without PIM, or
 * a refused permission, gives an empty list and the listener is still told.
 */
public final class ContactLoadTask implements Runnable, Refreshable
{
	private MainController	host;
	private ScreenListener	listener;
	private Vector			names = new Vector();
	private Vector			numbers = new Vector();
	private ContactList		contacts;
	private boolean			stopped;

	public ContactLoadTask(MainController host, GameScreen canvas)
	{
		this.host = host;
	}

	public final void setListener(ScreenListener listener)
	{
		this.listener = listener;
	}

	public final void start()
	{
		AdPlayer box = host.getAdPlayer();
		box.setLabel("Info".toCharArray());
		box.setHint("<s2><p>Loading contacts...</p><s2>".toCharArray());
		// The wait box is up before the thread starts, so the listener always has it to close.
		box.startSession();
		new Thread(this).start();
	}

	public final void run()
	{
		try
		{
			// Opening may throw when the phone has no PIM or access is refused; the catch below
			// keeps what was read.
			contacts = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			boolean formatted = contacts.isSupportedField(Contact.FORMATTED_NAME);
			boolean parts = contacts.isSupportedField(Contact.NAME);
			Enumeration items = contacts.items();
			// stop() sets stopped, so reading ends before the next contact.
			while (!stopped && items.hasMoreElements())
			{
				Contact contact = (Contact) items.nextElement();
				String name = "";
				if (formatted && contact.countValues(Contact.FORMATTED_NAME) > 0)
				{
					name = contact.getString(Contact.FORMATTED_NAME, 0);
				}
				else if (parts && contact.countValues(Contact.NAME) > 0)
				{
					String[] nameParts = contact.getStringArray(Contact.NAME, 0);
					StringBuffer buffer = new StringBuffer();
					if (nameParts[Contact.NAME_GIVEN] != null)
					{
						buffer.append(nameParts[Contact.NAME_GIVEN]);
					}
					if (nameParts[Contact.NAME_FAMILY] != null)
					{
						if (buffer.length() > 0)
						{
							buffer.append(' ');
						}
						buffer.append(nameParts[Contact.NAME_FAMILY]);
					}
					name = buffer.toString();
				}
				// getString may return null; an unnamed contact gets an empty name.
				if (name == null)
				{
					name = "";
				}
				int count = contact.countValues(Contact.TEL);
				for (int i = 0; i < count; i++)
				{
					String number = contact.getString(Contact.TEL, i);
					if (number != null && number.length() > 0)
					{
						// One pair per number: a contact with two numbers gives two rows with the
						// same name, one without numbers gives none.
						names.addElement(name);
						numbers.addElement(number);
					}
				}
			}
		}
		catch (Throwable e)
		{
			// No PIM on this phone, or access refused: what was read so far is kept.
		}
		finally
		{
			// Closed also after a failure.
			closeList();
		}
		// Outside the try, so the listener is told even when reading failed.
		host.queueRefresh(this);
	}

	public final void notifyChanged()
	{
		if (listener != null)
		{
			listener.onComplete();
		}
	}

	public final int getCount()
	{
		return names.size();
	}

	/**
	 * The arrays must be no longer than getCount; each slot gets the pair at the same index.
	 */
	public final void getContacts(String[] names, String[] numbers)
	{
		for (int i = 0; i < names.length; i++)
		{
			names[i] = (String) this.names.elementAt(i);
			numbers[i] = (String) this.numbers.elementAt(i);
		}
	}

	public final void stop()
	{
		stopped = true;
		closeList();
	}

	/**
	 * Synchronized because stop() and the reading thread's finally may both close the list; the
	 * second call finds null and does nothing.
	 */
	private synchronized void closeList()
	{
		if (contacts != null)
		{
			try
			{
				contacts.close();
			}
			catch (Throwable e)
			{
			}
			contacts = null;
		}
	}
}
