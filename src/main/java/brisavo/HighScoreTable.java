/*
 * Holds five name/score pairs, starting as placeholder names "1." to "5." with zero scores, and
 * writes them to the "HighScores" record store as one record. MenuScreen fills the arrays from
 * that record and passes the table to the game screen.
 */
package brisavo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreTable {
	String[] names;
	int[] scores;
	private int count = 5;

	public HighScoreTable() {
		names = new String[count];
		scores = new int[count];

		names[0] = "1.";
		scores[0] = 0;
		names[1] = "2.";
		scores[1] = 0;
		names[2] = "3.";
		scores[2] = 0;
		names[3] = "4.";
		scores[3] = 0;
		names[4] = "5.";
		scores[4] = 0;

	}

	/**
	 * Serialises each pair as writeUTF name then writeInt score, the order MenuScreen reads back;
	 * an IOException returns before the store is touched.
	 */
	public final void save() {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		try {
			for (int i = 0; i < count; i++) {
				dataOutputStream.writeUTF(names[i]);
				dataOutputStream.writeInt(scores[i]);
			}
		} catch (IOException ex) {
			return;
		}
		byte[] bytes = byteArrayOutputStream.toByteArray();
		// Deleting first lets the recreated store hold only this record, with ID 1; a failed
		// delete, for example when no store exists yet, is ignored.
		try {
			RecordStore.deleteRecordStore("HighScores");
		} catch (RecordStoreException ex1) {
		}
		// Store errors are swallowed, so the caller gets no signal that the save failed.
		try {
			RecordStore recordStore;
			recordStore = RecordStore.openRecordStore("HighScores", true);
			try {
				recordStore.addRecord(bytes, 0, bytes.length);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
		}
	}
}
