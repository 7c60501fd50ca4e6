/*
 * Turns user actions into binary requests for one servlet and folds the binary replies into the
 * shared SettingsStore held in data. Every request builder resets app.outBuffer, writes a type
 * byte and its fields through app.outStream, flushes, and hands the bytes with a listener to
 * app.sendRequest. Most reply handlers parse with DataInputStream, update connections, locations,
 * messages or the options list, then refresh the screen underneath and end the AdPlayer progress
 * session. A few fields carry state from a request to its reply: selectedIndex to
 * handleDeleteResult, lastMessage to onMessageSent, location to sendLocation and onLocationSent,
 * and retryCount across the retry callbacks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Implements both listener interfaces so it can pass itself to sendLocation and
 * app.abortAndNotify; its retry and cancel callbacks then decide whether the location request is
 * sent again or abandoned.
 */
public final class DataLoader implements SelectionListener, TickListener {
    /**
     * Index into the connection list chosen by sendSelectConnection; handleDeleteResult reads it
     * when the reply arrives, so a second selection sent before that reply replaces the index the
     * first reply will use.
     */
    private int selectedIndex;
    /**
     * Counts retries of the location request; onSelectIndex allows up to two resends and
     * onRefreshAt one abortAndNotify pass, and both reset it to zero when they give up.
     */
    private int retryCount;
    /**
     * The message most recently built by a send method, kept so onMessageSent can store it in
     * data.altRecords after the reply; a later send overwrites it.
     */
    private ItemRecord lastMessage;
    private MainController app;
    /**
     * Own position built by captureLocation, setUnknownLocation or sendCurrentLocation and reused
     * across calls; sendLocation writes its coordinates and onLocationSent publishes it as
     * data.header.
     */
    private SessionInfo location;
    /**
     * The store that parsed replies write into and that the message and filter requests read
     * connections and valueMap entries from.
     */
    private SettingsStore data;
    /**
     * Receives the position from app.getGpsPosition. The initial Long.MAX_VALUE entries survive if
     * that call writes nothing, and casting Long.MAX_VALUE to int gives -1, since only its low 32
     * bits, all ones, are kept.
     */
    private long[] bounds = new long[]{Long.MAX_VALUE, Long.MAX_VALUE, 0, 0};
    /**
     * Public flag set by refresh and by the connections section of handleUpdate; nothing in this
     * class clears or reads it.
     */
    public boolean refreshing;

    /**
     * Keeps the controller and settings store; the request builders and reply handlers dereference
     * both without null checks.
     */
    public DataLoader(MainController master, SettingsStore profile, LoadController updater) {
        this.app = master;
        this.data = profile;
    }

    /**
     * Linear scan of data.items for the first connection with this id, returning first and last
     * name joined by a space, or an empty array when no connection matches; used to label
     * locations received in handleUpdate.
     */
    private char[] describeConnection(int id) {
        for (MapRecord item : data.items) {
            if (item.userId != id) continue;
            return (String.valueOf(item.firstName) + " " + String.valueOf(item.lastName)).toCharArray();
        }
        return new char[0];
    }

    /**
     * Builds a request carrying the own phone number and every entry of data.aliases, each as a
     * UTF string after a one-byte count.
     */
    public final void sendHandshake(SelectionListener listener) {
        try {
            // Clearing the shared buffer first keeps bytes of an earlier request out of this one;
            // the body sent below is taken from app.outBuffer after writing through app.outStream.
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            // Type byte for this request, followed by four fixed bytes that most requests here
            // repeat before the client id and user id.
            outputStream.writeByte(22);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            // Reads the own record without a null check; if it is null the NullPointerException
            // lands in the catch below and no request is sent.
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.writeUTF(String.valueOf(app.getRecordStoreHelper().records.phone));
            // The count goes out as one byte: writeByte keeps its low eight bits, so 300 aliases
            // would give a count of 44.
            int n = data.aliases.length;
            outputStream.writeByte(n);
            int i = 0;
            while (i < n) {
                outputStream.writeUTF(data.aliases[i]);
                ++i;
            }
            outputStream.flush();
            // Sends the finished body together with the caller's listener.
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception e) {
            // Any failure while building, for example a missing own record or a string whose
            // modified UTF-8 form exceeds 65535 bytes in writeUTF, ends here with the shared error
            // report and no request.
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Marks the loader as refreshing and asks the screens to rebuild: the current view if it is a
     * SocialServiceTemplate and the previous screen if it is an InviteComposeScreen; both checks
     * run independently.
     */
    public final void refresh() {
        refreshing = true;
        ServiceTemplate displayable;
        if ((displayable = app.getCurrentView()) instanceof SocialServiceTemplate) {
            ((SocialServiceTemplate)displayable).refreshSubMenu();
        }
        EventAdapter displayable2;
        if ((displayable2 = app.getPreviousScreen()) instanceof InviteComposeScreen) {
            ((InviteComposeScreen)displayable2).onRequestSucceeded();
        }
    }

    /**
     * Parses a full connection list: a one-byte count, then per connection id, first name, last
     * name, country code, phone and newsletter flag. The new list replaces data.items and is
     * saved; afterwards the progress session ends and a FriendsScreen on top is told the list
     * loaded, even when parsing failed.
     */
    public final void handleConnections(byte[] array) {
        DataInputStream stream = null;
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(array);
            stream = new DataInputStream(in);
            // Masking with 0xFF reads the count as 0 to 255; without it a byte of 0xC8 would be
            // -56 and the array allocation would throw.
            final int n = stream.readByte() & 0xFF;
            final MapRecord[] items = new MapRecord[n];
            for (int i = 0; i < n; ++i) {
                final MapRecord userInfo = new MapRecord();
                final int id = stream.readInt();
                userInfo.userId = id;
                userInfo.firstName = stream.readUTF().toCharArray();
                userInfo.lastName = stream.readUTF().toCharArray();
                userInfo.countryCode = stream.readShort();
                userInfo.phone = stream.readUTF().toCharArray();
                userInfo.newsletter = stream.readBoolean();
                items[i] = userInfo;
                // Each connection owns four valueMap entries keyed by a top-bits prefix ORed with
                // its id; for id 5 this gives 0x10000005, 0x30000005, 0x70000005 and 0x50000005.
                // sendFilter and sendMessage read them and handleDeleteResult removes them.
                final int n2 = 0x10000000 | id;
                // Only missing keys are set to true, so a stored false for a connection already
                // seen survives every reload.
                if (data.valueMap.get(n2) == null) {
                    data.valueMap.put(n2, new Boolean(true));
                }
                final int n3 = 0x30000000 | id;
                if (data.valueMap.get(n3) == null) {
                    data.valueMap.put(n3, new Boolean(true));
                }
                final int n4 = 0x70000000 | id;
                if (data.valueMap.get(n4) == null) {
                    data.valueMap.put(n4, new Boolean(true));
                }
                final int n5 = 0x50000000 | id;
                if (data.valueMap.get(n5) == null) {
                    data.valueMap.put(n5, new Boolean(true));
                }
            }
            // add a notice for every connection that was not known before
            for (int length = data.items.length, j = 0; j < n; ++j) {
                // This pass reads the previous data.items, which is why the list is replaced only
                // after it; a connection whose id is absent there gets a notice.
                final MapRecord userInfo = items[j];
                if (userInfo != null) {
                    final int size = userInfo.userId;
                    boolean known = false;
                    for (int k = 0; k < length; ++k) {
                        final MapRecord existing = data.items[k];
                        if (existing != null && size == existing.userId) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        // names and values form a bounded log in parallel arrays; when full, both
                        // shift left by one to drop the oldest notice. With length 3 holding a, b,
                        // c, adding d gives b, c, d.
                        if (data.nameCount == data.names.length) {
                            System.arraycopy(data.names, 1, data.names, 0, data.names.length - 1);
                            System.arraycopy(data.values, 1, data.values, 0, data.values.length - 1);
                            --data.nameCount;
                        }
                        data.names[data.nameCount] = String.valueOf(userInfo.firstName) + " " + String.valueOf(userInfo.lastName) + " added as a connection";
                        // The notice time is the local clock at parse time, not a value from the
                        // reply.
                        data.values[data.nameCount++] = System.currentTimeMillis();
                        // Signals that unseen notices exist; this class only sets it.
                        data.active = true;
                    }
                }
            }
            // The parsed array replaces the old list outright; connections missing from the reply
            // disappear, while their valueMap entries and locations are left as they were.
            data.items = null;
            data.items = items;
            // Reached only after the whole reply parsed; if reading fails earlier, data.items
            // stays as it was, while valueMap entries already added for the parsed connections
            // remain.
            data.save();
        }
        catch (Exception ex) {
            // Reports the shared client error code; execution then continues past the finally
            // block, so the screens below are still updated.
            app.reportError(600, "Client application error.", "MSG: 600");
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex) {}
        }
        // Runs on success and failure alike, ending the progress session and letting a
        // FriendsScreen on top redraw its list.
        AdPlayer alertDisplay;
        (alertDisplay = app.getAdPlayer()).finishSession();
        final EventAdapter displayable;
        if ((displayable = app.getTopScreen()) instanceof FriendsScreen) {
            ((FriendsScreen)displayable).onFriendsLoaded();
        }
    }

    /**
     * Retry callback: clears the retry count and sends the stored location again with this object
     * as listener.
     */
    public final void onRefresh() {
        retryCount = 0;
        this.sendLocation(this);
    }

    /**
     * Failure callback for the location request. The first call, with retryCount at 0, counts one
     * retry and hands this object back to app.abortAndNotify; the next call gives up, ends the
     * progress session, calls askOfflineMode for code 501 or showLastError otherwise, and resets
     * the count.
     */
    public final void onRefreshAt(final int n) {
        app.removeTickListener(null);
        if (retryCount <= 0) {
            ++retryCount;
            app.abortAndNotify(this);
            return;
        }
        AdPlayer alertDisplay;
        (alertDisplay = app.getAdPlayer()).finishSession();
        if (n == 501) {
            app.askOfflineMode();
        }
        else {
            app.showLastError();
        }
        retryCount = 0;
    }

    public final void onSelect() {
    }

    /**
     * Failure callback that resends the location up to twice: with retryCount 0 it becomes 1 and
     * resends, at 1 it becomes 2 and resends, and the third failure, or any failure with code 501,
     * ends the progress session, calls askOfflineMode for 501 or showLastError otherwise, and
     * resets the count.
     */
    public final void onSelectIndex(final int n) {
        app.removeSelectionListener(null);
        if (retryCount >= 2 || n == 501) {
            AdPlayer alertDisplay;
            (alertDisplay = app.getAdPlayer()).finishSession();
            if (n == 501) {
                app.askOfflineMode();
            }
            else {
                app.showLastError();
            }
            retryCount = 0;
            return;
        }
        ++retryCount;
        this.sendLocation(this);
    }

    /**
     * Cancellation detaches the selection listener and ends the progress session; onClose below
     * only detaches, leaving any session running.
     */
    public final void onCancel() {
        app.removeSelectionListener(null);
        AdPlayer alertDisplay;
        (alertDisplay = app.getAdPlayer()).finishSession();
    }

    public final void onClose() {
        app.removeSelectionListener(null);
    }

    /**
     * Success callback for a meeting point request: sets exitOnBack, then shows an info dialog.
     */
    public final void notifyMeetingPointSent() {
        app.exitOnBack = true;
        final char[] charArray = "<s2><p>Meeting point sent.</p><s2>".toCharArray();
        AdPlayer alertDisplay;
        (alertDisplay = app.getAdPlayer()).showSuccess("Info".toCharArray(), charArray);
    }

    /**
     * Sends text to every connection whose 0x50000000 valueMap entry is true: a one-byte recipient
     * count, the recipients' ids, then the text. A copy of the message with the own name and the
     * current time is kept in lastMessage for onMessageSent.
     */
    public final void sendMessage(final String s, final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(8);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            // The count has to precede the ids, so the list is walked twice with the same test;
            // for connections 4, 5 and 6 with only 4 and 6 true, the body holds 2, 4, 6.
            int n = 0;
            final MapRecord[] items = data.items;
            int length = items.length;
            for (int i = 0; i < length; ++i) {
                final int n2 = 0x50000000 | items[i].userId;
                Boolean b;
                // A missing entry counts as not selected, the same as false.
                if ((b = (Boolean) data.valueMap.get(n2)) != null && (boolean)b) {
                    ++n;
                }
            }
            outputStream.writeByte(n);
            for (int n3 = 0; n3 < length; ++n3) {
                final int n4 = 0x50000000 | items[n3].userId;
                final Boolean b2;
                if ((b2 = (Boolean) data.valueMap.get(n4)) != null && (boolean)b2) {
                    outputStream.writeInt(items[n3].userId);
                }
            }
            outputStream.writeUTF(s);
            outputStream.flush();
            // Built only after the body is complete and before sending, so an exception above
            // leaves the previous lastMessage in place.
            lastMessage = new ItemRecord();
            lastMessage.id = app.getRecordStoreHelper().records.userId;
            lastMessage.text = s.toCharArray();
            // The sender name falls back to an empty array when the own record is absent.
            if (app.getRecordStoreHelper().records != null) {
                lastMessage.name = (String.valueOf(app.getRecordStoreHelper().records.firstName) + " " + String.valueOf(app.getRecordStoreHelper().records.lastName)).toCharArray();
            }
            else {
                lastMessage.name = "".toCharArray();
            }
            lastMessage.time = System.currentTimeMillis();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Same body as sendMessage but with a fixed recipient count of 1 followed by the single id n;
     * lastMessage is filled the same way.
     */
    public final void sendDirectMessage(final int n, final String s, final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(8);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.writeByte(1);
            outputStream.writeInt(n);
            outputStream.writeUTF(s);
            outputStream.flush();
            lastMessage = new ItemRecord();
            lastMessage.id = app.getRecordStoreHelper().records.userId;
            lastMessage.text = s.toCharArray();
            if (app.getRecordStoreHelper().records != null) {
                lastMessage.name = (String.valueOf(app.getRecordStoreHelper().records.firstName) + " " + String.valueOf(app.getRecordStoreHelper().records.lastName)).toCharArray();
            }
            else {
                lastMessage.name = "".toCharArray();
            }
            lastMessage.time = System.currentTimeMillis();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Recipients come from the flags in array, matched by position to data.items; array must be at
     * least as long as the list, otherwise the index error ends in the shared error report.
     */
    public final void sendMessageToSelected(final String s, final boolean[] array, final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(8);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            int n = 0;
            final MapRecord[] items = data.items;
            int length = items.length;
            for (int i = 0; i < length; ++i) {
                if (array[i]) {
                    ++n;
                }
            }
            outputStream.writeByte(n);
            for (int n2 = 0; n2 < length; ++n2) {
                if (array[n2]) {
                    outputStream.writeInt(items[n2].userId);
                }
            }
            outputStream.writeUTF(s);
            outputStream.flush();
            lastMessage = new ItemRecord();
            lastMessage.id = app.getRecordStoreHelper().records.userId;
            lastMessage.text = s.toCharArray();
            if (app.getRecordStoreHelper().records != null) {
                lastMessage.name = (String.valueOf(app.getRecordStoreHelper().records.firstName) + " " + String.valueOf(app.getRecordStoreHelper().records.lastName)).toCharArray();
            }
            else {
                lastMessage.name = "".toCharArray();
            }
            lastMessage.time = System.currentTimeMillis();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Reply callback for the send methods: appends lastMessage to data.altRecords while there is
     * room. Unlike the incoming message log this list does not evict, so once it is full further
     * sent messages are not kept.
     */
    public final void onMessageSent() {
        if (data.altRecordCount < data.altRecords.length) {
            data.altRecords[data.altRecordCount++] = lastMessage;
        }
        app.exitOnBack = true;
        final char[] charArray = "<s2><p>Message sent.</p><s2>".toCharArray();
        AdPlayer alertDisplay;
        (alertDisplay = app.getAdPlayer()).showSuccess("Info".toCharArray(), charArray);
    }

    /**
     * Echoes data.timeout, the long that the last message section of a reply stored, back to the
     * server.
     */
    public final void sendLastUpdate(final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(32);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.writeLong(data.timeout);
            outputStream.flush();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Appends a message batch to the bounded log in data.records: a one-byte count, then per
     * message sender id, text, a long subtracted from the local clock and sender name, followed by
     * a long kept in data.timeout.
     */
    public final void handleMessages(final byte[] array) {
        DataInputStream stream = null;
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(array);
            stream = new DataInputStream(in);
            final int n = stream.readByte() & 0xFF;
            final ItemRecord[] records = data.records;
            int recordCount = data.recordCount;
            for (int i = 0; i < n; ++i) {
                final ItemRecord message = new ItemRecord();
                message.id = stream.readInt();
                message.text = stream.readUTF().toCharArray();
                // The long read is an offset back from now, so 60000 stores a time one minute
                // before parsing.
                message.time = System.currentTimeMillis() - stream.readLong();
                message.name = stream.readUTF().toCharArray();
                // When the log is full the oldest message at index 0 is dropped by shifting left;
                // this works in place on data.records, so the array must already exist with its
                // final length.
                if (recordCount >= records.length) {
                    System.arraycopy(records, 1, records, 0, records.length - 1);
                    --recordCount;
                }
                records[recordCount++] = message;
            }
            // The local copy of the count is published once, after all messages are stored.
            data.recordCount = recordCount;
            data.timeout = stream.readLong();
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex) {}
        }
        // Runs even after a parse error: a MessageListScreen underneath is refreshed and the
        // progress session ends.
        final EventAdapter displayable;
        if ((displayable = app.getPreviousScreen()) instanceof MessageListScreen) {
            ((MessageListScreen)displayable).refresh();
        }
        AdPlayer alertDisplay;
        (alertDisplay = app.getAdPlayer()).finishSession();
    }

    /**
     * Combined reply: the message section as in handleMessages, then a one-byte count of user
     * records in the connection layout, stored in data.options, and a trailing long kept in
     * data.checksum.
     */
    public final void handleFullUpdate(final byte[] array) {
        DataInputStream stream = null;
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(array);
            stream = new DataInputStream(in);
            final int n = stream.readByte() & 0xFF;
            final ItemRecord[] records = data.records;
            int recordCount = data.recordCount;
            for (int i = 0; i < n; ++i) {
                final ItemRecord message = new ItemRecord();
                message.id = stream.readInt();
                message.text = stream.readUTF().toCharArray();
                message.time = System.currentTimeMillis() - stream.readLong();
                message.name = stream.readUTF().toCharArray();
                if (recordCount >= records.length) {
                    System.arraycopy(records, 1, records, 0, records.length - 1);
                    --recordCount;
                }
                records[recordCount++] = message;
            }
            data.recordCount = recordCount;
            data.timeout = stream.readLong();
            final int n2 = stream.readByte() & 0xFF;
            final MapRecord[] received = new MapRecord[n2];
            for (int j = 0; j < n2; ++j) {
                final MapRecord userInfo = new MapRecord();
                userInfo.userId = stream.readInt();
                userInfo.firstName = stream.readUTF().toCharArray();
                userInfo.lastName = stream.readUTF().toCharArray();
                userInfo.countryCode = stream.readShort();
                userInfo.phone = stream.readUTF().toCharArray();
                userInfo.newsletter = stream.readBoolean();
                received[j] = userInfo;
            }
            // Replaced wholesale; unlike the 0x20 section of handleUpdate, no comparison with the
            // old list is made, so data.flag is not set here.
            data.options = null;
            data.options = received;
            app.getSettingsStore().checksum = System.currentTimeMillis();
            // This trailing long is what sendTimestamp and bit 0x20 of sendUpdate send back.
            data.checksum = stream.readLong();
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex) {}
        }
        AdPlayer alertDisplay;
        (alertDisplay = app.getAdPlayer()).finishSession();
    }

    /**
     * The shortest request: type byte 3 and the own user id, without the fixed bytes and client id
     * the other requests carry.
     */
    public final void requestStatus(final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(3);
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.flush();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Stores the first unsigned byte of the reply in the map screen's requestId. Errors, including
     * an empty array, are dropped without a report and no session is ended.
     */
    public final void handleCounter(final byte[] array) {
        DataInputStream stream = null;
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(array);
            stream = new DataInputStream(in);
            final int n = stream.readByte() & 0xFF;
            final MapScreen mapScreen = app.getMapScreen();
            mapScreen.requestId = n;
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Requests a partial update; n is a bit mask written as one byte, and each set bit among 0x1,
     * 0x2, 0x10 and 0x20 appends one long in that order. For n = 0x12 the body ends with
     * data.counter then data.timeout. handleUpdate reads the reply sections under the same bits.
     */
    public final void sendUpdate(final int n, final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(26);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.writeByte(n);
            if ((n & 0x1) != 0x0) {
                // Bit 0x1 sends zero rather than a stored value.
                outputStream.writeLong(0L);
            }
            if ((n & 0x2) != 0x0) {
                outputStream.writeLong(data.counter);
            }
            if ((n & 0x10) != 0x0) {
                outputStream.writeLong(data.timeout);
            }
            if ((n & 0x20) != 0x0) {
                outputStream.writeLong(data.checksum);
            }
            outputStream.flush();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Applies a sectioned update. The first byte is a bit mask and sections follow in fixed order:
     * 0x1 connections, 0x2 locations, 0x10 messages, 0x20 options list, 0x40 own profile and
     * location. Each section writes into data as soon as it is read, so a failure part way leaves
     * earlier sections applied, skips the save and screen refresh, and is dropped silently by the
     * empty catch.
     */
    public final void handleUpdate(final byte[] array) {
        DataInputStream stream = null;
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(array);
            stream = new DataInputStream(in);
            // each bit of the first byte tells which section follows
            final int flags = stream.readByte() & 0xFF;
            // Same parsing, valueMap defaults and notices as handleConnections, but the save is
            // deferred to the end of the method.
            if ((flags & 0x1) != 0x0) {
                final int n = stream.readByte() & 0xFF;
                final MapRecord[] items = new MapRecord[n];
                for (int i = 0; i < n; ++i) {
                    final MapRecord userInfo = new MapRecord();
                    final int id = stream.readInt();
                    userInfo.userId = id;
                    userInfo.firstName = stream.readUTF().toCharArray();
                    userInfo.lastName = stream.readUTF().toCharArray();
                    userInfo.countryCode = stream.readShort();
                    userInfo.phone = stream.readUTF().toCharArray();
                    userInfo.newsletter = stream.readBoolean();
                    items[i] = userInfo;
                    final int n2 = 0x10000000 | id;
                    if (data.valueMap.get(n2) == null) {
                        data.valueMap.put(n2, new Boolean(true));
                    }
                    final int n3 = 0x30000000 | id;
                    if (data.valueMap.get(n3) == null) {
                        data.valueMap.put(n3, new Boolean(true));
                    }
                    final int n4 = 0x70000000 | id;
                    if (data.valueMap.get(n4) == null) {
                        data.valueMap.put(n4, new Boolean(true));
                    }
                    final int n5 = 0x50000000 | id;
                    if (data.valueMap.get(n5) == null) {
                        data.valueMap.put(n5, new Boolean(true));
                    }
                }
                // add a notice for every connection that was not known before
                for (int length = data.items.length, j = 0; j < n; ++j) {
                    final MapRecord userInfo = items[j];
                    if (userInfo != null) {
                        final int size = userInfo.userId;
                        boolean known = false;
                        for (int k = 0; k < length; ++k) {
                            final MapRecord existing = data.items[k];
                            if (existing != null && size == existing.userId) {
                                known = true;
                                break;
                            }
                        }
                        if (!known) {
                            if (data.nameCount == data.names.length) {
                                System.arraycopy(data.names, 1, data.names, 0, data.names.length - 1);
                                System.arraycopy(data.values, 1, data.values, 0, data.values.length - 1);
                                --data.nameCount;
                            }
                            data.names[data.nameCount] = String.valueOf(userInfo.firstName) + " " + String.valueOf(userInfo.lastName) + " added as a connection";
                            data.values[data.nameCount++] = System.currentTimeMillis();
                            data.active = true;
                        }
                    }
                }
                data.items = null;
                data.items = items;
                // Only a non-empty list marks the loader refreshing and refreshes the social
                // submenu.
                if (data.items.length > 0) {
                    app.getDataLoader().refreshing = true;
                    ServiceTemplate displayable;
                    if ((displayable = app.getCurrentView()) instanceof SocialServiceTemplate) {
                        ((SocialServiceTemplate)displayable).refreshSubMenu();
                    }
                }
            }
            // Merges location entries. Old entries survive only for ids still in data.items, which
            // the 0x1 section above may just have replaced, so that section must be parsed first.
            if ((flags & 0x2) != 0x0) {
                final int n = stream.readByte() & 0xFF;
                final int locationCount = data.sessionCount;
                // Room for every kept old entry plus every new one, since a new entry either
                // replaces a slot or is appended.
                final SessionInfo[] locations = new SessionInfo[n + locationCount];
                final MapRecord[] items = data.items;
                final int length = items.length;
                int kept = 0;
                // keep only the locations of current connections
                for (int i = 0; i < locationCount; ++i) {
                    // Kept entries are packed to the front in their old order.
                    final SessionInfo entry = data.sessions[i];
                    final int id = entry.id;
                    for (int j = 0; j < length; ++j) {
                        if (items[j].userId == id) {
                            locations[kept++] = entry;
                            break;
                        }
                    }
                }
                // Each new entry either overwrites the slot of an entry with the same id or is
                // appended after the kept ones; both paths name it through describeConnection, so
                // an id without a connection gets an empty name.
                for (int i = 0; i < n; ++i) {
                    final SessionInfo entry = new SessionInfo();
                    final int id = stream.readInt();
                    entry.id = id;
                    entry.start = stream.readInt();
                    entry.end = stream.readInt();
                    entry.stamp = System.currentTimeMillis() - stream.readLong();
                    entry.extra = stream.readInt();
                    // A positive extra means a label and level follow; otherwise both are absent
                    // from the stream, so this test keeps the reader aligned.
                    if (entry.extra > 0) {
                        entry.label = stream.readUTF().toCharArray();
                        entry.level = stream.readShort();
                    }
                    int j = 0;
                    // Searches only the first locationCount slots, skipping empty ones. Example:
                    // old ids 7, 8, 9 with connections 7 and 9 keep 7 and 9 in slots 0 and 1; a
                    // new entry for 9 replaces slot 1 and one for 4 is appended at slot 2.
                    while (j < locationCount && (locations[j] == null || locations[j].id != id)) {
                        ++j;
                    }
                    if (j >= locationCount) {
                        entry.name = describeConnection(id);
                        locations[kept++] = entry;
                    }
                    else {
                        entry.name = describeConnection(id);
                        locations[j] = entry;
                    }
                }
                // a hidden location (0x7FFFFFFF, as setUnknownLocation sends it) is not kept
                int shown = 0;
                // Packs the kept entries to the front, nulling each slot first so no entry is left
                // twice; in the example, if entry 4 has start 0x7FFFFFFF, shown ends at 2.
                for (int i = 0; i < kept; ++i) {
                    final SessionInfo entry = locations[i];
                    locations[i] = null;
                    if (entry.start != 0x7FFFFFFF) {
                        locations[shown++] = entry;
                    }
                }
                // The array may be longer than shown; data.sessionCount marks how many slots are
                // valid.
                data.sessions = null;
                data.sessions = locations;
                data.sessionCount = shown;
                // This long is what bit 0x2 of sendUpdate sends back.
                data.counter = stream.readLong();
            }
            // Same message log handling as handleMessages; any new message also sets the store's
            // enabled flag, which later decides whether the user is notified.
            if ((flags & 0x10) != 0x0) {
                final int n = stream.readByte() & 0xFF;
                final ItemRecord[] records = data.records;
                int recordCount = data.recordCount;
                for (int i = 0; i < n; ++i) {
                    final ItemRecord message = new ItemRecord();
                    message.id = stream.readInt();
                    message.text = stream.readUTF().toCharArray();
                    message.time = System.currentTimeMillis() - stream.readLong();
                    message.name = stream.readUTF().toCharArray();
                    if (recordCount >= records.length) {
                        System.arraycopy(records, 1, records, 0, records.length - 1);
                        --recordCount;
                    }
                    records[recordCount++] = message;
                }
                data.recordCount = recordCount;
                data.timeout = stream.readLong();
                if (n > 0) {
                    app.getSettingsStore().enabled = true;
                }
            }
            // Replaces the options list and sets data.flag when a received id was not in the
            // previous list; the comparison must run before the old array is dropped.
            if ((flags & 0x20) != 0x0) {
                final int n = stream.readByte() & 0xFF;
                final MapRecord[] received = new MapRecord[n];
                for (int i = 0; i < n; ++i) {
                    final MapRecord userInfo = new MapRecord();
                    userInfo.userId = stream.readInt();
                    userInfo.firstName = stream.readUTF().toCharArray();
                    userInfo.lastName = stream.readUTF().toCharArray();
                    userInfo.countryCode = stream.readShort();
                    userInfo.phone = stream.readUTF().toCharArray();
                    userInfo.newsletter = stream.readBoolean();
                    received[i] = userInfo;
                }
                final int length = data.options.length;
                for (int i = 0; i < n; ++i) {
                    final MapRecord userInfo = received[i];
                    if (userInfo != null) {
                        final int size = userInfo.userId;
                        boolean known = false;
                        for (int k = 0; k < length; ++k) {
                            final MapRecord existing = data.options[k];
                            if (existing != null && size == existing.userId) {
                                known = true;
                                break;
                            }
                        }
                        if (!known) {
                            data.flag = true;
                        }
                    }
                }
                data.options = null;
                data.options = received;
                app.getSettingsStore().checksum = System.currentTimeMillis();
                // This long is what sendTimestamp and bit 0x20 of sendUpdate send back.
                data.checksum = stream.readLong();
            }
            // Refreshes the own profile fields; the user id is not part of this section and is
            // kept. A record is created first when none exists, leaving its id at the default.
            if ((flags & 0x40) != 0x0) {
                if (app.getRecordStoreHelper().records == null) {
                    app.getRecordStoreHelper().records = new MapRecord();
                }
                final MapRecord host = app.getRecordStoreHelper().records;
                host.firstName = stream.readUTF().toCharArray();
                host.lastName = stream.readUTF().toCharArray();
                host.countryCode = stream.readShort();
                host.phone = stream.readUTF().toCharArray();
                host.newsletter = stream.readBoolean();
                final char[] name = (String.valueOf(host.firstName) + " " + String.valueOf(host.lastName)).toCharArray();
                // A non-zero count byte means one own location entry follows, laid out like the
                // entries of the 0x2 section but with the name taken from the profile just read.
                if ((stream.readByte() & 0xFF) > 0) {
                    data.header = null;
                    final SessionInfo header = new SessionInfo();
                    header.name = name;
                    header.id = stream.readInt();
                    header.start = stream.readInt();
                    header.end = stream.readInt();
                    header.stamp = System.currentTimeMillis() - stream.readLong();
                    header.extra = stream.readInt();
                    if (header.extra > 0) {
                        header.label = stream.readUTF().toCharArray();
                        header.level = stream.readShort();
                    }
                    data.header = header;
                }
            }
            // A reply with no bits set changes nothing and is not saved.
            if (flags != 0) {
                data.save();
            }
            // With a FriendsScreen underneath, it reloads and the progress session ends; otherwise
            // the map is redrawn, and a pending flag or enabled state notifies the user once,
            // guarded by the map screen's requestHandled.
            final EventAdapter displayable;
            if ((displayable = app.getPreviousScreen()) instanceof FriendsScreen) {
                ((FriendsScreen)displayable).onFriendsLoaded();
                AdPlayer alertDisplay;
                (alertDisplay = app.getAdPlayer()).finishSession();
            }
            else {
                if ((app.getSettingsStore().flag || app.getSettingsStore().enabled) && !app.getMapScreen().requestHandled) {
                    app.getMapScreen().requestHandled = true;
                    app.notifyUser();
                }
                app.getMapScreen().requestRedraw();
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Requests an action on the connection at selectedIndex in the settings store's list, sending
     * that connection's id; the index is stored for handleDeleteResult.
     */
    public final void sendSelectConnection(final int selectedIndex, final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(5);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.writeInt(app.getSettingsStore().items[selectedIndex].userId);
            outputStream.flush();
            // Stored before sendRequest so it is in place whenever the reply arrives; an invalid
            // index throws above and leaves the previous value.
            this.selectedIndex = selectedIndex;
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Result of the connection request: 1 removes the selected connection locally, 2 shows a
     * warning, and any other value does nothing. An empty array throws
     * ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public final void handleDeleteResult(final byte[] array) {
        final byte b;
        if ((b = array[0]) == 1) {
            final MapRecord[] items = data.items;
            final MapRecord userInfo = items[selectedIndex];
            final int size = userInfo.userId;
            data.items[selectedIndex] = null;
            // Drops the four per-connection valueMap keys created when the connection was parsed.
            data.valueMap.remove(0x10000000 | userInfo.userId);
            data.valueMap.remove(0x30000000 | userInfo.userId);
            data.valueMap.remove(0x70000000 | userInfo.userId);
            data.valueMap.remove(0x50000000 | userInfo.userId);
            final int length = items.length;
            // The list shrinks by exactly one, with the remaining connections packed in order; for
            // A, B, C with selectedIndex 1 the result is A, C.
            final MapRecord[] remaining = new MapRecord[length - 1];
            int index = 0;
            for (int j = 0; j < length; ++j) {
                if (items[j] != null) {
                    remaining[index++] = items[j];
                }
            }
            data.items = null;
            data.items = remaining;
            // Locations of the removed connection are compacted out in place; slots past the new
            // count keep stale references, and handleUpdate reads only up to data.sessionCount.
            final SessionInfo[] locations = data.sessions;
            final int locationCount = data.sessionCount;
            int kept = 0;
            for (int i = 0; i < locationCount; ++i) {
                if (locations[i].id != size) {
                    locations[kept++] = locations[i];
                }
            }
            data.sessionCount = kept;
            // Persists through the controller rather than data.save().
            app.saveSettings();
            final char[] charArray = "<s2><p>Connection deleted.</p><s2>".toCharArray();
            AdPlayer alertDisplay;
            (alertDisplay = app.getAdPlayer()).showError("Info".toCharArray(), charArray, 181);
            return;
        }
        if (b == 2) {
            final char[] charArray2 = "<s2><p>Something when wrong - connection not deleted!</p><s2>".toCharArray();
            AdPlayer alertDisplay2;
            (alertDisplay2 = app.getAdPlayer()).showSuccess("Warning".toCharArray(), charArray2);
        }
    }

    /**
     * Header-only request: type byte, fixed bytes, client id and user id, with no payload.
     */
    public final void sendStatusRequest(final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(57);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.flush();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Reply to a location query: when the first byte is 1, the own location entry follows and
     * becomes data.header, named and identified from the own record. Any other first byte leaves
     * everything unchanged and does not end the progress session; a parse error after that point
     * leaves data.header cleared.
     */
    public final void handleLocationReply(final byte[] array) {
        DataInputStream stream = null;
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(array);
            stream = new DataInputStream(in);
            final int n = stream.readByte() & 0xFF;
            if (n == 1) {
                data.header = null;
                final MapRecord host = app.getRecordStoreHelper().records;
                final SessionInfo header = new SessionInfo();
                header.name = (String.valueOf(host.firstName) + " " + String.valueOf(host.lastName)).toCharArray();
                header.id = host.userId;
                header.start = stream.readInt();
                header.end = stream.readInt();
                header.stamp = System.currentTimeMillis() - stream.readLong();
                header.extra = stream.readInt();
                if (header.extra > 0) {
                    header.label = stream.readUTF().toCharArray();
                    header.level = stream.readShort();
                }
                data.header = header;
                final EventAdapter displayable;
                if ((displayable = app.getPreviousScreen()) instanceof FriendsScreen) {
                    ((FriendsScreen)displayable).onSharedLocationLoaded();
                }
                AdPlayer alertDisplay;
                (alertDisplay = app.getAdPlayer()).finishSession();
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Echoes data.checksum, the trailing long of the last options list reply, back to the server.
     */
    public final void sendTimestamp(final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(24);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.writeLong(data.checksum);
            outputStream.flush();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Replaces data.options with the received user records and keeps the trailing long in
     * data.checksum, then refreshes a FriendRequestScreen underneath and ends the progress session
     * even if parsing failed.
     */
    public final void handleListUpdate(final byte[] array) {
        DataInputStream stream = null;
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(array);
            stream = new DataInputStream(in);
            final int n = stream.readByte() & 0xFF;
            final MapRecord[] received = new MapRecord[n];
            for (int i = 0; i < n; ++i) {
                final MapRecord userInfo = new MapRecord();
                userInfo.userId = stream.readInt();
                userInfo.firstName = stream.readUTF().toCharArray();
                userInfo.lastName = stream.readUTF().toCharArray();
                userInfo.countryCode = stream.readShort();
                userInfo.phone = stream.readUTF().toCharArray();
                userInfo.newsletter = stream.readBoolean();
                received[i] = userInfo;
            }
            data.options = null;
            data.options = received;
            data.checksum = System.currentTimeMillis();
            data.checksum = stream.readLong();
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex) {}
        }
        final EventAdapter displayable;
        if ((displayable = app.getPreviousScreen()) instanceof FriendRequestScreen) {
            ((FriendRequestScreen)displayable).onDataUpdated();
        }
        AdPlayer alertDisplay;
        (alertDisplay = app.getAdPlayer()).finishSession();
    }

    /**
     * Sends the own phone number and a list of id and boolean pairs; array2 is read at the same
     * positions as array, so it must be at least as long.
     */
    public final void sendChannelFlags(final int[] array, final boolean[] array2, final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(25);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.writeUTF(String.valueOf(app.getRecordStoreHelper().records.phone));
            outputStream.writeByte(array.length);
            for (int i = 0; i < array.length; ++i) {
                outputStream.writeInt(array[i]);
                outputStream.writeBoolean(array2[i]);
            }
            outputStream.flush();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Only a first byte of 1 acts: a FriendRequestScreen underneath is told the request succeeded
     * and a reply-sent info is shown.
     */
    public final void handleReply(final byte[] array) {
        if (array[0] == 1) {
            final EventAdapter displayable;
            if ((displayable = app.getPreviousScreen()) instanceof FriendRequestScreen) {
                ((FriendRequestScreen)displayable).onRequestSucceeded();
            }
            final char[] charArray = "<s2><p>Reply sent.</p><s2>".toCharArray();
            AdPlayer alertDisplay;
            (alertDisplay = app.getAdPlayer()).showError("Info".toCharArray(), charArray, 181);
        }
    }

    /**
     * Sends the filter kind n and, for n of 1, 2 or 3, the ids of connections whose valueMap entry
     * under prefix 0x10000000, 0x30000000 or 0x70000000 is true, preceded by their count.
     */
    public final void sendFilter(final int n, final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(34);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.writeByte(n);
            final SettingsStore tileCache;
            final MapRecord[] items = (tileCache = app.getSettingsStore()).items;
            final int length = items.length;
            int n2 = 0;
            // Example: with connections 4 and 5, n = 1 and only 0x10000004 true, the payload after
            // n is the count 1 and the id 4.
            if (n == 1) {
                for (int i = 0; i < length; ++i) {
                    final int n3 = 0x10000000 | tileCache.items[i].userId;
                    final Boolean b;
                    if ((b = (Boolean) tileCache.valueMap.get(n3)) != null && (boolean)b) {
                        ++n2;
                    }
                }
                outputStream.writeByte(n2);
                for (int n4 = 0; n4 < length; ++n4) {
                    final int n5 = 0x10000000 | tileCache.items[n4].userId;
                    final Boolean b2;
                    if ((b2 = (Boolean) tileCache.valueMap.get(n5)) != null && (boolean)b2) {
                        outputStream.writeInt(tileCache.items[n4].userId);
                    }
                }
            }
            else if (n == 2) {
                int j = 0;
                while (j < length) {
                    final int n6 = 0x30000000 | tileCache.items[j].userId;
                    final Boolean b3;
                    if ((b3 = (Boolean) tileCache.valueMap.get(n6)) != null && (boolean)b3) {
                        ++n2;
                    }
                    ++j;
                }
                outputStream.writeByte(n2);
                for (int k = 0; k < length; ++k) {
                    final int n7 = 0x30000000 | tileCache.items[k].userId;
                    final Boolean b4;
                    if ((b4 = (Boolean) tileCache.valueMap.get(n7)) != null && (boolean)b4) {
                        outputStream.writeInt(tileCache.items[k].userId);
                    }
                }
            }
            else if (n == 3) {
                int l = 0;
                while (l < length) {
                    final int n8 = 0x70000000 | tileCache.items[l].userId;
                    final Boolean b5;
                    if ((b5 = (Boolean) tileCache.valueMap.get(n8)) != null && (boolean)b5) {
                        ++n2;
                    }
                    ++l;
                }
                outputStream.writeByte(n2);
                for (int n9 = 0; n9 < length; ++n9) {
                    final int n10 = 0x70000000 | tileCache.items[n9].userId;
                    final Boolean b6;
                    if ((b6 = (Boolean) tileCache.valueMap.get(n10)) != null && (boolean)b6) {
                        outputStream.writeInt(tileCache.items[n9].userId);
                    }
                }
            }
            // For any other n the body ends right after n, with no count byte.
            outputStream.flush();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Reply callback for the filter request: saves settings before confirming.
     */
    public final void onSettingsSent() {
        app.saveSettings();
        app.exitOnBack = true;
        final char[] charArray = "<s2><p>Settings sent.</p><s2>".toCharArray();
        AdPlayer alertDisplay;
        (alertDisplay = app.getAdPlayer()).showSuccess("Info".toCharArray(), charArray);
    }

    /**
     * Fills location from the map screen's current coordinates and the own identity, clears the
     * label fields, then shows the sending notice and starts the request through
     * showSendingLocation.
     */
    public final void captureLocation() {
        final MapScreen mapScreen = app.getMapScreen();
        if (location == null) {
            location = new SessionInfo();
        }
        final MapRecord host;
        // Without an own record the id keeps whatever the reused location already had, zero for a
        // new one.
        if ((host = app.getRecordStoreHelper().records) != null) {
            location.id = host.userId;
            location.name = (String.valueOf(host.firstName) + " " + String.valueOf(host.lastName)).toCharArray();
        }
        else {
            location.name = "".toCharArray();
        }
        location.start = mapScreen.getMapXCoord();
        location.end = mapScreen.getMapYCoord();
        location.stamp = System.currentTimeMillis();
        location.extra = 0;
        location.label = null;
        location.level = 0;
        this.showSendingLocation();
    }

    /**
     * Like captureLocation but with both coordinates set to 0x7FFFFFFF, the value handleUpdate
     * filters out of the location list.
     */
    public final void setUnknownLocation(final int n, final int n2) {
        if (location == null) {
            location = new SessionInfo();
        }
        final MapRecord host;
        if ((host = app.getRecordStoreHelper().records) != null) {
            location.id = host.userId;
            location.name = (String.valueOf(host.firstName) + " " + String.valueOf(host.lastName)).toCharArray();
        }
        else {
            location.name = "".toCharArray();
        }
        location.start = 0x7FFFFFFF;
        location.end = 0x7FFFFFFF;
        location.stamp = System.currentTimeMillis();
        location.extra = 0;
        location.label = null;
        location.level = 0;
        this.showSendingLocation();
    }

    /**
     * Sets the progress dialog text, starts its session and passes this object to
     * app.abortAndNotify; the retry and cancel callbacks end the session with finishSession.
     */
    private void showSendingLocation() {
        AdPlayer alertDisplay;
        (alertDisplay = app.getAdPlayer()).setLabel("Info".toCharArray());
        alertDisplay.setHint("<s2><p>Sending my location...</p><s2>".toCharArray());
        alertDisplay.startSession();
        app.abortAndNotify(this);
    }

    /**
     * Sends the GPS position directly, without the progress dialog. The first value becomes start
     * and the negated second value end, so 1200 becomes -1200. The location id is not set here,
     * and the map screen's requestType and retries are set before sending.
     */
    public final void sendCurrentLocation(final SelectionListener listener) {
        app.getGpsPosition(bounds);
        // Both values zero means nothing is sent and no callback follows.
        if (bounds[0] == 0L && bounds[1] == 0L) {
            return;
        }
        if (location == null) {
            location = new SessionInfo();
        }
        final MapRecord host;
        if ((host = app.getRecordStoreHelper().records) != null) {
            location.name = (String.valueOf(host.firstName) + " " + String.valueOf(host.lastName)).toCharArray();
        }
        else {
            location.name = "".toCharArray();
        }
        location.start = (int)bounds[0];
        location.end = (int)(-bounds[1]);
        location.stamp = System.currentTimeMillis();
        location.extra = 0;
        location.label = null;
        location.level = 0;
        app.getMapScreen().requestType = 3;
        app.getMapScreen().retries = 0;
        this.sendLocation(listener);
    }

    /**
     * The body is the header plus location.start and location.end; location must already be
     * filled, otherwise the NullPointerException ends in the shared error report. Name, stamp,
     * label and level stay local.
     */
    private void sendLocation(final SelectionListener listener) {
        try {
            app.outBuffer.reset();
            final DataOutputStream outputStream = app.outStream;
            outputStream.writeByte(6);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(2);
            outputStream.writeByte(26);
            outputStream.writeInt(Clock.getClientId());
            outputStream.writeInt(app.getRecordStoreHelper().records.userId);
            outputStream.writeInt(location.start);
            outputStream.writeInt(location.end);
            outputStream.flush();
            app.sendRequest(listener, app.outBuffer.toByteArray(), "http://app.example/MetaServer/MetaServlet");
        }
        catch (Exception ex) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Success callback for the location request: data.header is set to the location object itself,
     * not a copy, so a later capture changes it too. On a NearbyPlacesScreen or LocationScreen it
     * clears the own entries, sets exitOnBack and confirms; otherwise it only redraws the map.
     */
    public final void onLocationSent() {
        final SettingsStore tileCache;
        (tileCache = app.getSettingsStore()).header = location;
        final EventAdapter displayable;
        if ((displayable = app.getPreviousScreen()) instanceof NearbyPlacesScreen) {
            // Mode 3 is turned into 1 only on this path.
            if (tileCache.mode == 3) {
                tileCache.mode = 1;
            }
            this.clearLocationEntries();
            app.exitOnBack = true;
            final char[] charArray = "<s2><p>My location sent.</p><s2>".toCharArray();
            AdPlayer alertDisplay;
            (alertDisplay = app.getAdPlayer()).showSuccess("Info".toCharArray(), charArray);
            return;
        }
        if (displayable instanceof LocationScreen) {
            this.clearLocationEntries();
            app.exitOnBack = true;
            final char[] charArray2 = "<s2><p>My location sent.</p><s2>".toCharArray();
            AdPlayer alertDisplay2;
            (alertDisplay2 = app.getAdPlayer()).showSuccess("Info".toCharArray(), charArray2);
            return;
        }
        app.getMapScreen().requestRedraw();
    }

    /**
     * Removes the own user from location groups: for each group whose total differs from
     * location.extra, if any entry carries the own id, the whole entries array is cleared and
     * right decreases by one. With extra 0, as every location builder here sets it, groups with
     * total 0 are left alone.
     */
    private void clearLocationEntries() {
        final ProjectData[] projects = app.getSettingsStore().projects;
        final int size = app.getRecordStoreHelper().records.userId;
        if (projects != null) {
            final int extra = location.extra;
            for (int i = 0; i < projects.length; ++i) {
                // A group whose entries are already null is skipped, so right drops at most once
                // per group per call.
                if (projects[i].entries != null && projects[i].total != extra) {
                    final ProjectData group = projects[i];
                    int j = 0;
                    while (j < group.entries.length) {
                        if (group.entries[j].id == size) {
                            group.entries = null;
                            --group.right;
                            break;
                        }
                        ++j;
                    }
                }
            }
        }
    }
}
