/*
 * Checks that stored dictations are removed along with their files, and that the schema upgrade
 * fills a converted date column. Each test seeds rows and files through Seed and drives the app
 * through AppHost or the splash screen. It then checks the files under DICTATIONS_PATH and
 * XML_PATH, the list adapter, or the upgraded table. The upgrade test closes the app's open
 * database before replacing the file, so the handler built afterwards opens the hand-made version
 * 1 file and upgrades it.
 */
package com.m2.smartdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.m2.smartdm.recordings.RecordingsFragment;
import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

	@Test
	public void deletingADraftRemovesItsAudioAndXml() throws Exception {
		Seed.dictation("2026-12-01 10:00:00", DictationStatus.DRAFT.getValue(), "Doe", "dict1.amr", "");
		// Set before launch so that the Recordings tab shows the draft list, where the seeded
		// DRAFT row appears.
		RecordingsFragment.mSelectedMenu = RecordingsFragment.MenuMode.DRAFT;
		SmartDMActivity main = AppHost.launch();
		// Index 1 is the Recordings tab; the idle lets the list fill before its first child is
		// read.
		main.mTabHost.setCurrentTab(1);
		AppHost.idle(100);
		ListView list = (ListView) main.findViewById(R.id.list_recordings);
		// Checks the only row, asks for Delete, then confirms the alert; an adapter count of 0
		// afterwards shows the row was there and is gone.
		list.getChildAt(0).findViewById(R.id.rec_list_checkBox_recording_check).performClick();
		shadowOf(main).clickMenuItem(R.id.menu_delete);
		Seed.answer(AlertDialog.BUTTON_POSITIVE);

		assertFalse(new File(SmartDMApplication.DICTATIONS_PATH + "dict1.amr").exists());
		assertFalse(new File(SmartDMApplication.XML_PATH + "dict1.xml").exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void historyCleaningRemovesOldSentDictationsWithTheirXml() throws Exception {
		// Only the first row's sent date lies more than five days back, so only it and its files
		// should go; the second row's sent date lies far ahead and must survive.
		Seed.dictation("2026-01-01 10:00:00", DictationStatus.SENT_TO_SERVER.getValue(), "Old", "old.amr", "2000-01-01 10:00:00");
		Seed.dictation("2026-01-02 10:00:00", DictationStatus.SENT_TO_FTP.getValue(), "New", "new.amr", "2999-01-01 10:00:00");
		// The splash screen launched next does the cleaning with this five-day history setting.
		Seed.app().getSharedPreferences("PREFERENCE_SETTINGS", Context.MODE_PRIVATE).edit()
				.putString(SmartDMApplication.ENTERED_HISTORYDAYS, "5").commit();
		AppHost.launchSplash();

		assertFalse(new File(SmartDMApplication.DICTATIONS_PATH + "old.amr").exists());
		assertFalse(new File(SmartDMApplication.XML_PATH + "old.xml").exists());
		assertTrue(new File(SmartDMApplication.XML_PATH + "new.xml").exists());
		// One remaining sent row shows that the newer dictation was kept.
		Cursor rows = Seed.app().getDBHandler().getSentRecordings(Seed.app().getSqliteDb(), "");
		assertEquals(1, rows.getCount());
		rows.close();
	}

	@Test
	public void versionOneScheduleGetsAdmitDateAsDate() {
		SmartDMApplication app = Seed.app();
		// Both the raw database and the handler are closed so that the file can be deleted and
		// rebuilt by hand.
		app.getSqliteDb().close();
		app.getDBHandler().close();
		File path = app.getDatabasePath("smartDM_db");
		SQLiteDatabase.deleteDatabase(path);
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		// The version 1 schedule table stores admit_date as text and has no admit_date_as_date
		// column.
		old.execSQL("CREATE TABLE schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_no TEXT, admit_date TEXT,"
				+ " dob TEXT, iphstatus TEXT, locaton TEXT, mrn TEXT, patient_first_name TEXT, patient_last_name TEXT,"
				+ " visit_no TEXT, referring_physician TEXT, gender TEXT, ssn TEXT, unique_id TEXT, index1 INTEGER)");
		ContentValues row = new ContentValues();
		row.put("admit_date", "03/15/2021");
		row.put("patient_last_name", "Doe");
		old.insert("schedule", null, row);
		// With version 1 stamped on the file, the DatabaseHandler built next upgrades it when it
		// opens it, which adds and fills the new column.
		old.setVersion(1);
		old.close();

		SQLiteDatabase upgraded = new DatabaseHandler(app).getWritableDatabase();
		Cursor cursor = upgraded.rawQuery("SELECT admit_date_as_date FROM schedule", null);
		assertTrue(cursor.moveToFirst());
		// The upgrade rewrites the MM/dd/yyyy text as yyyy-MM-dd.
		assertEquals("2021-03-15", cursor.getString(0));
		cursor.close();
		upgraded.close();
	}
}
