/*
 * Saves and restores a block of user settings as one binary record, through RecordStoreHelper,
 * under a fixed name. save writes every field with DataOutputStream in a fixed order, and load
 * reads them back with DataInputStream in exactly the same order. Any field added or moved must
 * therefore change in both methods together. Each list is written as a one-byte count followed by
 * entries. An entry is either its id and fields or a lone -1 marking an empty slot. Four extra
 * booleans per item live in valueMap under keys built from the item id, not in the item itself.
 */
package unnamed;

import com.belrera.util.ObjectCache;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SettingsStore {
    private MainController host;
    /**
     * Main item list. Its array length, not a separate count, sets how many entries save writes.
     */
    public MapRecord[] items;
    public long stamp;
    public MapRecord[] options;
    public long checksum;
    public boolean flag;
    public SessionInfo[] sessions;
    /**
     * Number of leading sessions slots that save writes. It must not exceed the array length or
     * 255.
     */
    public int sessionCount;
    public long counter;
    public ItemRecord[] records;
    /**
     * Number of leading records slots that are saved. load always makes records 100 slots long,
     * whatever this count is.
     */
    public int recordCount;
    public long timeout;
    public boolean enabled;
    public ItemRecord[] altRecords;
    public int altRecordCount;
    public String[] names;
    /**
     * Parallel to names: values[i] belongs to names[i], and only the first nameCount pairs are
     * saved.
     */
    public long[] values;
    public int nameCount;
    public boolean active;
    public SessionInfo header;
    public int mode;
    public String[] labels;
    public String[] notes;
    public boolean[] checks;
    public String[] tags;
    public String[] aliases;
    /**
     * Never assigned in this class, so load and save rely on it being set before they reach a
     * non-null item.
     */
    public ObjectCache valueMap;
    public ProjectData[] projects;
    public byte version;

    /**
     * The empty arrays let save write zero counts before any load. names and values have room for
     * 50 pairs, and mode starts at 1.
     */
    public SettingsStore(MainController host) {
        items = new MapRecord[0];
        options = new MapRecord[0];
        sessions = new SessionInfo[0];
        names = new String[50];
        values = new long[50];
        mode = 1;
        labels = new String[0];
        notes = new String[0];
        checks = new boolean[0];
        tags = new String[0];
        aliases = new String[0];
        this.host = host;
    }

    /**
     * Returns true only when the record exists and every field reads without an exception. A
     * missing record returns false and leaves all fields as they were. A failure partway also
     * returns false but keeps whatever was already assigned, including lists just replaced.
     */
    public final boolean load() {
        boolean loaded = false;
        try {
            host.getSettingsStore();
            byte[] bytes;
            if ((bytes = RecordStoreHelper.readRecord("sn-settings")) != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
                DataInputStream input = new DataInputStream(byteIn);

                header = new SessionInfo();
                // A negative id means no header was saved and its other fields are absent, so
                // reading moves on and header becomes null.
                header.id = input.readInt();
                if (header.id >= 0) {
                    header.name = input.readUTF().toCharArray();
                    header.start = input.readInt();
                    header.end = input.readInt();
                    header.stamp = input.readLong();
                    header.extra = input.readInt();
                    // Level and label are present only when extra is positive, which matches the
                    // condition in save.
                    if (header.extra > 0) {
                        header.level = input.readShort();
                        header.label = input.readUTF().toCharArray();
                    }
                } else {
                    header = null;
                }

                mode = input.readByte();

                // Masking with 0xff reads the count as 0 to 255. Without it, a stored byte of 200
                // would come back as -56, and the array allocation would throw.
                int count = input.readByte() & 0xff;
                items = null;
                items = new MapRecord[count];
                for (int index = 0; index < count; ++index) {
                    MapRecord record = new MapRecord();
                    record.userId = input.readInt();
                    // An id of -1 takes four bytes and nothing else, so the slot stays null and
                    // the next entry starts right after it.
                    if (record.userId >= 0) {
                        record.firstName = input.readUTF().toCharArray();
                        record.lastName = input.readUTF().toCharArray();
                        record.countryCode = input.readShort();
                        record.phone = input.readUTF().toCharArray();
                        record.newsletter = input.readBoolean();
                        items[index] = record;
                        // Per-item flags are cached under the item id tagged with a high-bit prefix.
                        int key1 = 268435456 | record.userId;
                        // The four booleans follow newsletter in this order and go into valueMap
                        // under keys built from the same id. save reads them back with the same
                        // four constants and in the same order.
                        valueMap.put(key1, new Boolean(input.readBoolean()));
                        int key2 = 805306368 | record.userId;
                        valueMap.put(key2, new Boolean(input.readBoolean()));
                        int key3 = 1879048192 | record.userId;
                        valueMap.put(key3, new Boolean(input.readBoolean()));
                        int key4 = 1342177280 | record.userId;
                        valueMap.put(key4, new Boolean(input.readBoolean()));
                    } else {
                        items[index] = null;
                    }
                }

                // Unlike items, the session count is kept in sessionCount, and the array is sized
                // exactly to it.
                sessionCount = input.readByte() & 0xff;
                sessions = null;
                sessions = new SessionInfo[sessionCount];
                for (int index = 0; index < sessionCount; ++index) {
                    SessionInfo session = new SessionInfo();
                    session.id = input.readInt();
                    if (session.id >= 0) {
                        session.name = input.readUTF().toCharArray();
                        session.start = input.readInt();
                        session.end = input.readInt();
                        session.stamp = input.readLong();
                        session.extra = input.readInt();
                        if (session.extra > 0) {
                            session.level = input.readShort();
                            session.label = input.readUTF().toCharArray();
                        }
                        sessions[index] = session;
                    } else {
                        sessions[index] = null;
                    }
                }

                counter = input.readLong();

                // Options use the same record layout as items, but without the four extra
                // booleans.
                int optionCount = input.readByte() & 0xff;
                options = null;
                options = new MapRecord[optionCount];
                for (int index = 0; index < optionCount; ++index) {
                    MapRecord record = new MapRecord();
                    record.userId = input.readInt();
                    if (record.userId >= 0) {
                        record.firstName = input.readUTF().toCharArray();
                        record.lastName = input.readUTF().toCharArray();
                        record.countryCode = input.readShort();
                        record.phone = input.readUTF().toCharArray();
                        record.newsletter = input.readBoolean();
                        options[index] = record;
                    } else {
                        options[index] = null;
                    }
                }

                checksum = input.readLong();
                flag = input.readBoolean();

                recordCount = input.readByte() & 0xff;
                records = null;
                // Allocated at 100 slots regardless of recordCount. Only the first recordCount
                // slots are filled, and the rest stay null.
                records = new ItemRecord[100];
                for (int index = 0; index < recordCount; ++index) {
                    ItemRecord item = new ItemRecord();
                    item.id = input.readInt();
                    if (item.id >= 0) {
                        item.name = input.readUTF().toCharArray();
                        item.text = input.readUTF().toCharArray();
                        item.time = input.readLong();
                        records[index] = item;
                    } else {
                        records[index] = null;
                    }
                }

                timeout = input.readLong();
                enabled = input.readBoolean();

                altRecordCount = input.readByte() & 0xff;
                altRecords = null;
                // Uses the same fixed 100 slots as records, filled only up to altRecordCount.
                altRecords = new ItemRecord[100];
                for (int index = 0; index < altRecordCount; ++index) {
                    ItemRecord item = new ItemRecord();
                    item.id = input.readInt();
                    if (item.id >= 0) {
                        item.name = input.readUTF().toCharArray();
                        item.text = input.readUTF().toCharArray();
                        item.time = input.readLong();
                        altRecords[index] = item;
                    } else {
                        altRecords[index] = null;
                    }
                }

                // Pairs go into the 50-slot arrays made by the constructor. Slots past nameCount
                // keep their previous contents.
                nameCount = input.readByte() & 0xff;
                for (int index = 0; index < nameCount; ++index) {
                    names[index] = input.readUTF();
                    values[index] = input.readLong();
                }

                active = input.readBoolean();
                version = input.readByte();

                // Set only after the last field, version, has been read.
                loaded = true;
            }
        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Builds the whole record in memory and writes it in one call, so a failure before that call
     * leaves the stored record untouched. Exceptions are swallowed, so the caller gets no sign
     * that saving failed.
     */
    public final void save() {
        ByteArrayOutputStream byteOut = null;
        DataOutputStream output = null;
        try {
            byteOut = new ByteArrayOutputStream();
            output = new DataOutputStream(byteOut);
            host.getSettingsStore();
            // A null header is written as the single int -1, which load turns back into null.
            if (header != null) {
                output.writeInt(header.id);
                if (header.name != null) {
                    // Null character arrays are written as empty strings, so load returns them as
                    // empty arrays rather than null.
                    output.writeUTF(String.valueOf(header.name));
                } else {
                    output.writeUTF("");
                }
                output.writeInt(header.start);
                output.writeInt(header.end);
                output.writeLong(header.stamp);
                output.writeInt(header.extra);
                if (header.extra > 0) {
                    output.writeShort(header.level);
                    if (header.label != null) {
                        output.writeUTF(String.valueOf(header.label));
                    } else {
                        output.writeUTF("");
                    }
                }
            } else {
                output.writeInt(-1);
            }
            // writeByte keeps only the low eight bits, so mode and each count must stay in 0 to
            // 255. A list of 256 would be stored with count 0, and the entries after it would be
            // misread. mode is also read back signed, so 200 returns as -56.
            output.writeByte(mode);
            int length = items.length;
            output.writeByte(length);
            for (int index = 0; index < length; ++index) {
                MapRecord record;
                if ((record = items[index]) != null) {
                    output.writeInt(record.userId);
                    if (record.firstName != null) {
                        output.writeUTF(String.valueOf(record.firstName));
                    } else {
                        output.writeUTF("");
                    }
                    if (record.lastName != null) {
                        output.writeUTF(String.valueOf(record.lastName));
                    } else {
                        output.writeUTF("");
                    }
                    output.writeShort(record.countryCode);
                    if (record.phone != null) {
                        output.writeUTF(String.valueOf(record.phone));
                    } else {
                        output.writeUTF("");
                    }
                    output.writeBoolean(record.newsletter);
                    // A missing map entry is saved as false, so the next load stores an explicit
                    // false under that key.
                    int key1 = 268435456 | record.userId;
                    Boolean flagA;
                    if ((flagA = (Boolean) valueMap.get(key1)) != null) {
                        output.writeBoolean(flagA);
                    } else {
                        output.writeBoolean(false);
                    }
                    int key2 = 805306368 | record.userId;
                    Boolean flagB;
                    if ((flagB = (Boolean) valueMap.get(key2)) != null) {
                        output.writeBoolean(flagB);
                    } else {
                        output.writeBoolean(false);
                    }
                    int key3 = 1879048192 | record.userId;
                    Boolean flagC;
                    if ((flagC = (Boolean) valueMap.get(key3)) != null) {
                        output.writeBoolean(flagC);
                    } else {
                        output.writeBoolean(false);
                    }
                    int key4 = 1342177280 | record.userId;
                    Boolean flagD;
                    if ((flagD = (Boolean) valueMap.get(key4)) != null) {
                        output.writeBoolean(flagD);
                    } else {
                        output.writeBoolean(false);
                    }
                } else {
                    output.writeInt(-1);
                }
            }
            // Writes only the first sessionCount slots, each either in full or as -1.
            output.writeByte(sessionCount);
            for (int index = 0; index < sessionCount; ++index) {
                SessionInfo session;
                if ((session = sessions[index]) != null) {
                    output.writeInt(session.id);
                    if (session.name != null) {
                        output.writeUTF(String.valueOf(session.name));
                    } else {
                        output.writeUTF("");
                    }
                    output.writeInt(session.start);
                    output.writeInt(session.end);
                    output.writeLong(session.stamp);
                    output.writeInt(session.extra);
                    if (session.extra > 0) {
                        output.writeShort(session.level);
                        if (session.label != null) {
                            output.writeUTF(String.valueOf(session.label));
                        } else {
                            output.writeUTF("");
                        }
                    }
                } else {
                    output.writeInt(-1);
                }
            }
            output.writeLong(counter);
            // Options are sized by their array length like items, and carry no map flags.
            int optionLength = options.length;
            output.writeByte(optionLength);
            for (int index = 0; index < optionLength; ++index) {
                MapRecord record;
                if ((record = options[index]) != null) {
                    output.writeInt(record.userId);
                    if (record.firstName != null) {
                        output.writeUTF(String.valueOf(record.firstName));
                    } else {
                        output.writeUTF("");
                    }
                    if (record.lastName != null) {
                        output.writeUTF(String.valueOf(record.lastName));
                    } else {
                        output.writeUTF("");
                    }
                    output.writeShort(record.countryCode);
                    if (record.phone != null) {
                        output.writeUTF(String.valueOf(record.phone));
                    } else {
                        output.writeUTF("");
                    }
                    output.writeBoolean(record.newsletter);
                } else {
                    output.writeInt(-1);
                }
            }
            output.writeLong(checksum);
            output.writeBoolean(flag);
            // Writes only the first recordCount slots of the 100-slot array.
            output.writeByte(recordCount);
            for (int index = 0; index < recordCount; ++index) {
                ItemRecord item;
                if ((item = records[index]) != null) {
                    output.writeInt(item.id);
                    if (item.name != null) {
                        output.writeUTF(String.valueOf(item.name));
                    } else {
                        output.writeUTF("");
                    }
                    if (item.text != null) {
                        output.writeUTF(String.valueOf(item.text));
                    } else {
                        output.writeUTF("");
                    }
                    output.writeLong(item.time);
                } else {
                    output.writeInt(-1);
                }
            }
            output.writeLong(timeout);
            output.writeBoolean(enabled);
            output.writeByte(altRecordCount);
            for (int index = 0; index < altRecordCount; ++index) {
                ItemRecord item;
                if ((item = altRecords[index]) != null) {
                    output.writeInt(item.id);
                    if (item.name != null) {
                        output.writeUTF(String.valueOf(item.name));
                    } else {
                        output.writeUTF("");
                    }
                    if (item.text != null) {
                        output.writeUTF(String.valueOf(item.text));
                    } else {
                        output.writeUTF("");
                    }
                    output.writeLong(item.time);
                } else {
                    output.writeInt(-1);
                }
            }
            // Only nameCount pairs are written. A null name among them makes writeUTF throw, which
            // abandons the whole save.
            output.writeByte(nameCount);
            for (int index = 0; index < nameCount; ++index) {
                output.writeUTF(names[index]);
                output.writeLong(values[index]);
            }
            output.writeBoolean(active);
            output.writeByte(version);
            output.flush();
            byte[] bytes;
            // The whole buffer goes out in one call, under the same record name that load reads.
            RecordStoreHelper.writeRecord(bytes = byteOut.toByteArray(), 0, bytes.length, "sn-settings");
        } catch (Exception e1) {
            try {
                if (output != null) {
                    output.close();
                }
                if (byteOut != null) {
                    byteOut.close();
                }
            } catch (Exception ignored) {
            }
            return;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (byteOut != null) {
                    byteOut.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
