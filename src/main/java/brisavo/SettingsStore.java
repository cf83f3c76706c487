/*
 * Reads one byte-sized setting from the "Settings" record store, opening the store on each call,
 * seeding default records when it is empty, and closing it before returning.
 */
package brisavo;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {
  private static RecordStore store = null;
  private static int recordTarget = 5;
  private static byte defaultRecord[] = {0, 1, 2, 3, 4};

   public static int loadSetting(int recordId) throws RecordStoreException {
    if (store == null) {
      store = RecordStore.openRecordStore("Settings", true);
    }
    if (store.getNumRecords() == 0) {
      // create all records
      for (int addOffset = 1; addOffset < recordTarget; addOffset++) {
          // Each seed is the single byte defaultRecord[1], so the loop adds recordTarget - 1 = 4
          // records, ids 1 to 4.
          store.addRecord(defaultRecord, 1, 1);
      }
    }
    //get setting
    int setting = store.getRecord(recordId)[0];
    if (store != null) {
      store.closeRecordStore();
      store = null;
    }
    return setting;
  }
}
