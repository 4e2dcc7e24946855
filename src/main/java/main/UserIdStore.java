/*
 * Saves a single string, the last login ID, as the one record of the "UserId" record store. saveId
 * adds that record when the store is empty and overwrites it afterwards. getSavedId returns ""
 * when there is no record or a read fails, and hasSavedId treats "" as no saved ID.
 */
package main;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The ID of the last login, kept in the phone's record store for the next start.
 */
public class UserIdStore {

    private static final String STORE_NAME = "UserId";
    /**
     * Record IDs start at 1, so the first addRecord on the new store creates the record that
     * getRecord and setRecord address here.
     */
    private static final int ID_RECORD = 1; // the store's first and only record

    private RecordStore records;

    public UserIdStore() {
        try {
            records = RecordStore.openRecordStore(STORE_NAME, true);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public boolean hasSavedId() {
        // Saving "" also makes this false, the same as never saving.
        return getSavedId().length() > 0;
    }

    public String getSavedId() {
        try {
            if (records.getNumRecords() > 0) {
                byte[] data = records.getRecord(ID_RECORD);
                if (data != null) {
                    return new String(data, "UTF-8");
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public void saveId(String id) {
        try {
            byte[] data = id.getBytes("UTF-8");
            // setRecord needs an existing record, so the first save must add one.
            if (records.getNumRecords() == 0) {
                records.addRecord(data, 0, data.length);
            } else {
                records.setRecord(ID_RECORD, data, 0, data.length);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }
}
