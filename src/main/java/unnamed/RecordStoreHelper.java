package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Each subject keeps at most one store; the name ends in 8 and a leftover store ending in 7 is
 * removed.
 */
public final class RecordStoreHelper {

    public MapRecord records;

    /**
     * very simple version of a record store class, writing one
     * entry to a record store. older record stores of the same
     * subject are deleted first. the name of the record store
     * is based on the function param
     *
     * @param  byteArray  represents the byte array of data to write
     * @param  offset  not used
     * @param  byteArraySize  the size of the byte array in bytes
     * @param  subject  specifies what it is that we are writing
     */
    public static void writeRecord (byte[] byteArray, int offset,
                                    int byteArraySize, String subject)
    {
        // existing name
        try
        {
            // A listing failure skips the delete but does not stop the write below.
            String[] recordStores = RecordStore.listRecordStores();

            if (recordStores != null)
            {
                String existingRecordStoreName =
                        "belrera" + subject + String.valueOf(7);
                for (int i = 0; i < recordStores.length; i++)
                {
                    if (existingRecordStoreName.equals(recordStores[i]))
                    {
                        RecordStore.deleteRecordStore(existingRecordStoreName);
                    }
                }
            }
        }
        catch (RecordStoreException e) {}

        try
        {
            String[] recordStores = RecordStore.listRecordStores();

            if (recordStores != null)
            {
                String existingRecordStoreName =
                        "belrera" + subject + String.valueOf(8);
                for (int i = 0; i < recordStores.length; i++)
                {
                    if (existingRecordStoreName.equals(recordStores[i]))
                    {
                        // Deleting first means each write leaves a single record, which readRecord
                        // finds as record 1.
                        RecordStore.deleteRecordStore(existingRecordStoreName);
                    }
                }
            }
        }
        catch (RecordStoreException e) {}

        // new name
        RecordStore recordStore = null;

        try {
            String RecordStoreName =
                    "belrera" + subject + String.valueOf(8);

            recordStore = RecordStore.openRecordStore(RecordStoreName, true);
            // If there is not enough space, nothing is written and the caller is not told, while
            // the old data has already been deleted.
            if (recordStore.getSizeAvailable() >= byteArraySize) {
                // Always writes from index 0; the offset argument is not used.
                recordStore.addRecord(byteArray, 0, byteArraySize);
            }
        } catch (RecordStoreException e) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }// end writeRecord


    /**
     * very simple version of a record store class, reading one entry
     * from a record store of a specified name and then returns
     * that record for further usage
     *
     * @param   subject   a <code>String</code> naming the record store
     * @return  byte[]
     */
    public static byte[] readRecord (String subject)
    {
        RecordStore recordStore = null;
        byte[] record = null;

        try
        {
            // The store is checked by name first so that the open below does not create an empty
            // one.
            String[] recordStores = RecordStore.listRecordStores();
            boolean recordStoreFound = false;
            String recordStoreName =
                    "belrera" + subject + String.valueOf(8);

            if (recordStores != null)
            {
                for (int i = 0; i < recordStores.length; i++)
                {
                    if (recordStoreName.equals(recordStores[i]))
                    {
                        recordStoreFound = true;
                        break;
                    }
                }
            }

            if (recordStoreFound == true)
            {
                recordStore = RecordStore.openRecordStore(
                        recordStoreName, false);
                // Only the first record is read; a store created by writeRecord holds no more than
                // one.
                record = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException e) {}
        catch (Exception e) {}
        finally
        {
            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {}
            }
        }

        // Null when the store is missing, empty, or any error happened.
        return record;
    }// end readRecord
}// end RecordStoreHelper
