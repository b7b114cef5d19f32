/*
 * Stores dictation recordings, report templates and a patient schedule in a local SQLite database,
 * and reads them back as cursors or card objects. Callers pass the open SQLiteDatabase into every
 * method. Most dictation updates find their row by the dictation_date text rather than by _id.
 * Status codes from DictationStatus split dictation rows into the draft, outbox, failed and sent
 * lists, and send_priority orders the upload queue. Schedule rows are unique by unique_id, and
 * their admit dates are rewritten from MM/dd/yyyy to yyyy-MM-dd both on insert and when upgrading
 * a version-1 database.
 */
package com.m2.smartdm.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String													DATABSE_NAME					= "smartDM_db";
	/**
	 * Existing databases with a lower stored version are passed to onUpgrade with that version
	 * when SQLiteOpenHelper opens them; fresh installs go straight to onCreate at this version.
	 */
	private static final int													DATABASE_VERSION				= 4;

	private static final String													TABLE_DICTATIONS				= "dictations";
	private static final String													TABLE_TEMPLATES					= "templates";
	private static final String													TABLE_SCHEDULE					= "schedule";

	// Common Columns for Db
	/**
	 * Dictations table Keys
	 */
	public static final String													ID								= "_id";
	/**
	 * The schedule table also uses this name and several below (dob, mrn, visit_no, locaton,
	 * gender), so renaming one of them changes both schemas and every query on either table.
	 */
	public static final String													ACCOUT_NO						= "account_no";
	public static final String													AUDIO_FILE_NAME					= "audio_file_name";
	public static final String													ACTION_ITEM						= "action_item";
	public static final String													DICTATION_DATE					= "dictation_date";
	public static final String													DOD								= "dod";
	public static final String													SENT_DATE						= "sent_date";
	/**
	 * Holds DictationStatus values; the list queries below select rows by fixed sets of these
	 * values, so a new status shows in no list until it is added to a query.
	 */
	public static final String													STATUS							= "status";
	public static final String													DURATION						= "duration";
	/**
	 * Written as 0 or 1: the draft list wants 0, and the three getDictationIsAcive queries want 1.
	 */
	public static final String													ISACTIVE						= "is_active";
	public static final String													IS_FROM_SCHEDULE				= "is_from_schedule";
	public static final String													SCHEDULE_ID						= "schedule_id";
	public static final String													FILE_SIZE						= "file_size";
	public static final String													SEQUENCE_NO						= "sequence_no";
	public static final String													XML								= "xml";
	public static final String													MDY								= "mdy";
	public static final String													HMS								= "hms";
	public static final String													PATIENT_NAME					= "patient_name";
	public static final String													DOB								= "dob";
	public static final String													MRN								= "mrn";
	public static final String													TEMPLATE						= "template";
	public static final String													TAT								= "tat";
	public static final String													VISIT_NO						= "visit_no";
	public static final String													LOCATION						= "locaton";
	public static final String													DOS								= "dos";
	public static final String													STAT							= "stat";
	public static final String													GENDER							= "gender";
	/**
	 * A value of 0 keeps a row out of the send queries, which exclude 0; among nonzero values the
	 * smallest is served first.
	 */
	public static final String													SEND_PRIORITY					= "send_priority";

	/**
	 * Templates table Keys
	 */
	public static final String													TEMPLATE_ID						= "template_id";
	/**
	 * getTemplateId and getTurnaround look templates up by this name with an exact match, so the
	 * first matching row wins when names repeat.
	 */
	public static final String													TEMPLATE_NAME					= "template_name";
	public static final String													EXTERNAL_ID						= "external_id";
	/**
	 * Stored as text but parsed as an int by getTurnaround, which throws if the value is not a
	 * plain integer.
	 */
	public static final String													TURNAROUND						= "turnaround";
	public static final String													SUBGROUP_ID						= "subgroup_id";

	/**
	 * Schedule table Keys
	 */
	public static final String													DICTATION_ID					= "_id";
	/**
	 * Only a database created at version 1 has this column, because onCreate's schedule schema
	 * never declares it; handleUpgradeFrom1to2 is the only reader.
	 */
	public static final String													ADMIT_DATE_OLD					= "admit_date";											// old format
	/**
	 * Holds yyyy-MM-dd text, which sorts in date order under the text ORDER BY clauses below,
	 * unlike MM/dd/yyyy. The CURRENT_TIMESTAMP default applies only if an insert leaves the column
	 * out, and insertAppointments always sets it.
	 */
	public static final String													ADMIT_DATE						= "admit_date_as_date";
	public static final String													IPHSTATUS						= "iphstatus";
	public static final String													PATIENT_FIRST_NAME				= "patient_first_name";
	public static final String													PATIENT_LAST_NAME				= "patient_last_name";
	public static final String													REFERRING_PHYSICIAN				= "referring_physician";
	public static final String													SSN								= "ssn";
	/**
	 * The unique index on this column lets insertAppointments replace an earlier row with the same
	 * id instead of adding a second row.
	 */
	public static final String													UNIQUE_ID						= "unique_id";
	/**
	 * insertAppointments always writes 0 here, and no method in this class reads it back.
	 */
	public static final String													INDEX1							= "index1";
	/**
	 * Holds the same index name that CREATE_SCHEDULE_INDEX spells out as a literal, so both must
	 * change together.
	 */
	public static final String													SCHEDULE_UNIQ_INDEX				= "schedule_idx";

	/**
	 * Other Keys
	 */
	public static final String													AUDIO_URL						= "audio_url";
	public static final String													CLINIC_ID						= "clinic_id";
	public static final String													DOCTOR_ID						= "doctor_id";
	public static final String													DOCTOR_NAME						= "doctor_name";
	public static final String													DOC_FILE_NAME					= "doc_file_name";
	public static final String													DOC_ID							= "doc_id";
	public static final String													DOC_URL							= "doc_url";
	public static final String													HOSPITAL_ID						= "hospital_id";
	public static final String													INDEX_TRANS						= "index_trans";
	public static final String													PATIENT_DICT_ID					= "patient_dict_id";
	public static final String													PATIENT_ID						= "patient_id";
	public static final String													PROCESSING_LEVEL				= "proessing_level";
	public static final String													RESEND							= "resend";

	/**
	 * DateFormat
	 */
	public static final String													NEW_DATE_FORMAT					= "yyyy-MM-dd";
	/**
	 * Form that incoming admit dates are parsed with before being rewritten in NEW_DATE_FORMAT.
	 */
	public static final String													OLD_DATE_FORMAT					= "MM/dd/yyyy";

	// 1. CREATE Dictations Table
	private final String														CREATE_TABLE_DICTATIONS			= "CREATE TABLE "
																														+ TABLE_DICTATIONS
																														+ "("
																														+ ID
																														+ " INTEGER PRIMARY KEY  AUTOINCREMENT,"
																														+ ACCOUT_NO
																														+ " TEXT,"
																														+ AUDIO_FILE_NAME
																														+ " TEXT,"
																														+ ACTION_ITEM
																														+ " TEXT,"
																														+ DICTATION_DATE
																														+ " TEXT,"
																														+ DOD
																														+ " TEXT,"
																														+ SENT_DATE
																														+ " TEXT,"
																														+ STATUS
																														+ " INTEGER,"
																														+ DURATION
																														+ " INTEGER,"
																														+ ISACTIVE
																														+ " INTEGER,"
																														+ IS_FROM_SCHEDULE
																														+ " INTEGER,"
																														+ SCHEDULE_ID
																														+ " TEXT,"
																														+ FILE_SIZE
																														+ " INTEGER,"
																														+ SEQUENCE_NO
																														+ " INTEGER,"
																														+ XML
																														+ " TEXT,"
																														+ MDY
																														+ " TEXT,"
																														+ HMS
																														+ " TEXT,"
																														+ PATIENT_NAME
																														+ " TEXT,"
																														+ DOB
																														+ " TEXT,"
																														+ MRN
																														+ " TEXT,"
																														+ TEMPLATE
																														+ " INTEGER,"
																														+ TAT
																														+ " TEXT,"
																														+ VISIT_NO
																														+ " TEXT,"
																														+ LOCATION
																														+ " TEXT,"
																														+ DOS
																														+ " TEXT,"
																														+ STAT
																														+ " INTEGER,"
																														+ GENDER
																														+ " TEXT,"
																														+ SEND_PRIORITY
																														+ " INTEGER)";

	// 2. CREATE Templates Table
	private final String														CREATE_TABLE_TEMPLATES			= "CREATE TABLE "
																														+ TABLE_TEMPLATES
																														+ "("
																														+ ID
																														+ " INTEGER PRIMARY KEY  AUTOINCREMENT,"
																														+ TEMPLATE_ID
																														+ " INTEGER ,"
																														+ TEMPLATE_NAME
																														+ " TEXT,"
																														+ EXTERNAL_ID
																														+ " TEXT,"
																														+ TURNAROUND
																														+ " TEXT,"
																														+ SUBGROUP_ID
																														+ " TEXT)";

	// 3. CREATE Schedule Table
	private final String														CREATE_TABLE_SCHEDULE			= "CREATE TABLE "
																														+ TABLE_SCHEDULE + "("
																														+ ID
																														+ " INTEGER PRIMARY KEY  AUTOINCREMENT,"
																														+ ACCOUT_NO
																														+ " TEXT,"
																														+ ADMIT_DATE
																														+ " DATETIME DEFAULT CURRENT_TIMESTAMP,"
																														+ DOB
																														+ " TEXT,"
																														+ IPHSTATUS
																														+ " TEXT,"
																														+ LOCATION
																														+ " TEXT,"
																														+ MRN
																														+ " TEXT,"
																														+ PATIENT_FIRST_NAME
																														+ " TEXT,"
																														+ PATIENT_LAST_NAME
																														+ " TEXT,"
																														+ VISIT_NO
																														+ " TEXT,"
																														+ REFERRING_PHYSICIAN
																														+ " TEXT,"
																														+ GENDER
																														+ " TEXT,"
																														+ SSN
																														+ " TEXT,"
																														+ UNIQUE_ID
																														+ " TEXT,"
																														+ INDEX1 + " INTEGER)";

	/**
	 * SQLite treats NULLs as distinct in a unique index, so rows with a null unique_id never
	 * conflict and can pile up, while equal non-null ids trigger the REPLACE in
	 * insertAppointments.
	 */
	private final String														CREATE_SCHEDULE_INDEX			= "CREATE UNIQUE INDEX "
																														+ "schedule_idx"
																														+ " ON "
																														+ TABLE_SCHEDULE
																														+ "("
																														+ UNIQUE_ID
																														+ ")";
	private SQLiteDatabase														db								= null;

	public DatabaseHandler(Context context) {
		// SQLiteOpenHelper opens the file lazily, running onCreate or onUpgrade on the first
		// request for a database, not here.
		super(context, DATABSE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The index statement must follow the schedule table it is built on; the three tables
		// themselves can be created in any order.
		db.execSQL(CREATE_TABLE_DICTATIONS);
		db.execSQL(CREATE_TABLE_SCHEDULE);
		db.execSQL(CREATE_TABLE_TEMPLATES);
		db.execSQL(CREATE_SCHEDULE_INDEX);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the 1 to 2 step runs any statements, for a version-1 database upgraded to any later
		// version.
		if (oldVersion == 1)
			handleUpgradeFrom1to2(db);
	}

	/**
	 * Adds the new admit date column, then visits every schedule row and rewrites its old
	 * MM/dd/yyyy text as yyyy-MM-dd in the new column. getAppointments sorts by the column just
	 * added, which is still empty, so rows come back in last-name order only.
	 */
	private void handleUpgradeFrom1to2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + TABLE_SCHEDULE + " ADD COLUMN " + ADMIT_DATE + " DATETIME");

		Cursor cursor = getAppointments(db);
		int idSchedule;
		String admit_date_s;
		Date date;
		while (cursor.moveToNext()) {
			idSchedule = cursor.getInt(cursor.getColumnIndex(ID));
			admit_date_s = cursor.getString(cursor.getColumnIndex(ADMIT_DATE_OLD));
			// Reset per row so a row whose old date fails to parse is written as an empty string
			// rather than keeping the previous row's value.
			String admit_date = "";
			SimpleDateFormat sdf = new SimpleDateFormat(OLD_DATE_FORMAT);
			try {
				// A null old value makes parse throw a NullPointerException, which the
				// ParseException catch does not stop, so the upgrade aborts there.
				date = sdf.parse(admit_date_s);
				sdf = new SimpleDateFormat(NEW_DATE_FORMAT);
				if (date != null)
					admit_date = sdf.format(date);
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
			// Runs even after a failed parse, so every row gets some value in the new column.
			updateDateForShedule(db, admit_date, idSchedule);
		}
		cursor.close();
	}

	/**
	 * updating datetime for schedule table
	 */
	public long updateDateForShedule(SQLiteDatabase db, String datetime, int dictationId) {
		ContentValues newData = new ContentValues();
		newData.put(ADMIT_DATE, datetime);

		long rowIndex = db.update(TABLE_SCHEDULE,
				newData,
				ID + " = ?",
				new String[]
				{ String.valueOf(dictationId)
				});

		return rowIndex;
	}

	/**
	 * Adds one dictation row holding every field of the card; _id is assigned by SQLite and is not
	 * read back, so callers locate the row later by its dictation_date.
	 */
	public void insertDictations(SQLiteDatabase db, DictationCard card) {
		ContentValues values = new ContentValues();
		values.put(ACCOUT_NO, card.getAccountNo());
		values.put(AUDIO_FILE_NAME, card.getAudioFileName());
		values.put(DICTATION_DATE, card.getDictationDate());
		values.put(DOD, card.getDod());
		values.put(SENT_DATE, card.getSentDate());
		values.put(STATUS, card.getStatus());
		values.put(DURATION, card.getDuration());
		values.put(FILE_SIZE, card.getFileSize());
		// A boolean goes into a ContentValues entry and lands in SQLite as 1 or 0, matching the
		// is_active=1 and is_active=0 filters below.
		values.put(ISACTIVE, card.isActive());
		values.put(IS_FROM_SCHEDULE, card.isFromSchedule());
		values.put(SCHEDULE_ID, card.getScheduleId());
		values.put(SEQUENCE_NO, card.getSequenceNo());
		values.put(XML, card.getXmlString());
		values.put(MDY, card.getMdy());
		values.put(HMS, card.getHms());
		values.put(PATIENT_NAME, card.getPatientName());
		values.put(DOB, card.getDob());
		values.put(MRN, card.getMrn());
		values.put(TEMPLATE, card.getTemplate());
		values.put(TAT, card.getTat());
		values.put(VISIT_NO, card.getVisitNo());
		values.put(LOCATION, card.getLocation());
		values.put(DOS, card.getDos());
		values.put(STAT, card.getStat());
		values.put(GENDER, card.getGender());
		values.put(SEND_PRIORITY, card.getSendPriority());

		db.insert(TABLE_DICTATIONS, null, values);
	}

	/**
	 * Adds one template row; nothing here stops a second row with the same template_id, so callers
	 * clear the table with deleteTemplates when they want a fresh list.
	 */
	public void insertTemplates(SQLiteDatabase db, TemplateCard card) {
		ContentValues values = new ContentValues();
		values.put(TEMPLATE_ID, card.getTemplateId());
		values.put(TEMPLATE_NAME, card.getTemplateName());
		values.put(EXTERNAL_ID, card.getExternalId());
		values.put(TURNAROUND, card.getTurnaround());
		values.put(SUBGROUP_ID, card.getSubGroupId());

		db.insert(TABLE_TEMPLATES, null, values);
	}

	// admit date is stored in the new date format
	public void insertAppointments(SQLiteDatabase db, AppointmentsCard card) {
		ContentValues values = new ContentValues();
		values.put(ACCOUT_NO, card.getPatientAccountNo());
		SimpleDateFormat sdf = new SimpleDateFormat(OLD_DATE_FORMAT);
		String admit_date = "";
		Date date;
		try {
			// SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of
			// failing; for example a month of 13 becomes January of the next year.
			date = sdf.parse(card.getPatientAdmitDateTime());
			sdf = new SimpleDateFormat(NEW_DATE_FORMAT);
			if (date != null)
				admit_date = sdf.format(date);
		}
		catch (ParseException e) {
			e.printStackTrace();
			admit_date = card.getPatientAdmitDateTime();
		}
		values.put(ADMIT_DATE, admit_date);
		values.put(DOB, card.getPatientDob());
		values.put(IPHSTATUS, card.getPatientIphStatus());
		values.put(LOCATION, card.getPatientLocation());
		values.put(MRN, card.getPatientMrnNo());
		values.put(PATIENT_FIRST_NAME, card.getPatientFirstName());
		values.put(PATIENT_LAST_NAME, card.getPatientLastName());
		values.put(VISIT_NO, card.getPatientVisitNo());
		values.put(REFERRING_PHYSICIAN, card.getPatientReferringPhysician());
		values.put(GENDER, card.getPatientGender());
		values.put(SSN, card.getPatientSsn());
		values.put(UNIQUE_ID, card.getPatientUniqueId());
		values.put(INDEX1, 0);

		// With the unique index on unique_id, REPLACE deletes the earlier row and inserts this
		// one, so the schedule row gets a new _id on every download.
		db.insertWithOnConflict(TABLE_SCHEDULE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Removes rows in the sent or failed-to-resend states whose sent_date is at least clear_after
	 * days before local now, after deleting their audio and XML files. A clear_after of "7" gives
	 * the modifier "-7 days"; an empty string gives "-0 days", meaning everything up to now. A
	 * null clear_after throws on the first line.
	 */
	public void clearDictationHistory(SQLiteDatabase db, String clear_after) {

		// if clear_after is Empty string, then set it "0"
		if (clear_after.equals(""))
			clear_after = "0";

		// sent_date is compared as text with datetime()'s "YYYY-MM-DD HH:MM:SS" output, so the
		// cutoff only orders correctly for sent dates stored in that same form.
		Cursor cursor = db.rawQuery(
				"SELECT * FROM " + TABLE_DICTATIONS + " WHERE (" + STATUS + "=" + DictationStatus.SENT_TO_SERVER.getValue()
						+ " OR " + STATUS + "=" + DictationStatus.SENT_TO_FTP.getValue() + " OR " + STATUS + "="
						+ DictationStatus.SENT_VIA_EMAIL.getValue() + " OR " + STATUS + "=" + DictationStatus.FAILED_TO_RESEND.getValue()
						+ " OR " + STATUS + "=" + DictationStatus.FAILED_TO_RESEND_FTP.getValue() + ") AND " + SENT_DATE
						+ "<=datetime(CURRENT_TIMESTAMP,'localtime',?)", new String[]
				{ "-" + clear_after + " days"
				});

		if (cursor.moveToFirst()) {

			do {
				// The XML is named after the audio file, with .xml for .amr, in XML_PATH.
				File file = new File(SmartDMApplication.DICTATIONS_PATH + cursor.getString(cursor.getColumnIndex(AUDIO_FILE_NAME)));
				File xmlFile = new File(SmartDMApplication.XML_PATH + cursor.getString(cursor.getColumnIndex(AUDIO_FILE_NAME)).replace(".amr", ".xml"));

				if (file.exists())
					file.delete();
				if (xmlFile.exists())
					xmlFile.delete();
			}
			while (cursor.moveToNext());
		}

		// Uses the same statuses and cutoff as the query above so the deleted rows match the files
		// just removed. The quoted numbers still match the INTEGER status column, because SQLite
		// converts the text for comparison with that column.
		db.delete(
				TABLE_DICTATIONS,
				"(" + STATUS + "='" + DictationStatus.SENT_TO_SERVER.getValue() + "' OR "
						+ STATUS + "='" + DictationStatus.SENT_TO_FTP.getValue() + "' OR "
						+ STATUS + "='" + DictationStatus.SENT_VIA_EMAIL.getValue() + "' OR "
						+ STATUS + "='" + DictationStatus.FAILED_TO_RESEND.getValue() + "' OR " + STATUS + "='"
						+ DictationStatus.FAILED_TO_RESEND_FTP.getValue() + "')" + " AND " + SENT_DATE
						+ "<=datetime(CURRENT_TIMESTAMP,'localtime',?)", new String[]
				{ "-" + clear_after + " days"
				});

		cursor.close();
	}

	/**
	 * Returns one status's rows whose patient name starts with the given text, newest
	 * dictation_date first; for example "Jo" matches "John" and "Jones". The caller must close the
	 * cursor.
	 */
	public Cursor getRecordings(SQLiteDatabase db, int status, String patientName) {
		// Escaping before appending % means a % or _ typed by the user matches only itself, and
		// the pattern stays a prefix match.
		patientName = escapeLikePattern(patientName);
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE " + STATUS + "=" + status + " AND " + PATIENT_NAME
				+ " LIKE ? ESCAPE '\\' " + // '\' special filter
											// argument
				" ORDER BY " + DICTATION_DATE + " DESC", new String[]
				{ patientName + "%"
				});

		return cursor;
	}

	/**
	 * Drafts count only while is_active is 0; rows flagged active are left to the
	 * getDictationIsAcive queries.
	 */
	public Cursor getDraftRecordings(SQLiteDatabase db, String patientName) {
		patientName = escapeLikePattern(patientName);
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE " + STATUS + "=" + DictationStatus.DRAFT.getValue()
				+ " AND " + ISACTIVE + "=0 AND " + PATIENT_NAME + " LIKE ? ESCAPE '\\' " + // '\' special filter
																							// argument
				" ORDER BY " + DICTATION_DATE + " DESC", new String[]
				{ patientName + "%"
				});
		return cursor;
	}

	/**
	 * Lists rows still queued or being sent or resent to either destination, most recent sent_date
	 * first, filtered by patient-name prefix like getRecordings.
	 */
	public Cursor getOUtboxRecordings(SQLiteDatabase db, String patientName) {
		patientName = escapeLikePattern(patientName);
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE (" + STATUS + "="
				+ DictationStatus.SENDING_TO_FTP.getValue() + " OR " + STATUS + "=" + DictationStatus.SENDING_TO_SERVER.getValue()
				+ " OR " + STATUS + "=" + DictationStatus.RESENDING_TO_SERVER.getValue() + " OR " + STATUS + "="
				+ DictationStatus.RESENDING_TO_FTP.getValue() + ")" + " AND " + PATIENT_NAME + " LIKE ?"
				+ " ESCAPE '\\' " + // '\' special filter argument
				" ORDER BY " + SENT_DATE + " DESC", new String[]
				{ patientName + "%"
				});
		return cursor;
	}

	/**
	 * Rows in the two FAILED_TO_RESEND states also appear in getSentRecordings, so one dictation
	 * can show in both lists.
	 */
	public Cursor getFailedRecordings(SQLiteDatabase db, String patientName) {
		patientName = escapeLikePattern(patientName);
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE (" + STATUS + "="
				+ DictationStatus.FAILED_TO_SEND.getValue() + " OR " + STATUS + "=" + DictationStatus.FAILED_TO_SEND_FTP.getValue()
				+ " OR " + STATUS + "=" + DictationStatus.FAILED_TO_RESEND_FTP.getValue() + " OR " + STATUS + "="
				+ DictationStatus.FAILED_TO_RESEND.getValue() + ") AND " + PATIENT_NAME + " LIKE ?"
				+ " ESCAPE '\\'" + // '\' special filter argument
				" ORDER BY " + SENT_DATE + " DESC", new String[]
				{ patientName + "%"
				});
		return cursor;
	}

	/**
	 * Besides the three sent states, this includes resend attempts in progress and failed resends,
	 * so a dictation that was sent once stays in this list while it is resent.
	 */
	public Cursor getSentRecordings(SQLiteDatabase db, String patientName) {
		patientName = escapeLikePattern(patientName);
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE (" + STATUS + "="
				+ DictationStatus.SENT_VIA_EMAIL.getValue() + " OR " + STATUS + "=" + DictationStatus.SENT_TO_SERVER.getValue()
				+ " OR " + STATUS + "=" + DictationStatus.SENT_TO_FTP.getValue() + " OR " + STATUS + "="
				+ DictationStatus.FAILED_TO_RESEND_FTP.getValue() + " OR " + STATUS + "=" + DictationStatus.FAILED_TO_RESEND.getValue()
				+ " OR " + STATUS + "=" + DictationStatus.RESENDING_TO_SERVER.getValue() + " OR " + STATUS + "="
				+ DictationStatus.RESENDING_TO_FTP.getValue() + ") AND " + PATIENT_NAME + " LIKE ?"
				+ " ESCAPE '\\' " + // '\' special filter argument
				" ORDER BY " + SENT_DATE + " DESC", new String[]
				{ patientName + "%"
				});
		return cursor;
	}

	/**
	 * Every schedule row, latest admit date first and then by last name; the date order holds for
	 * values in yyyy-MM-dd.
	 */
	public Cursor getAppointments(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SCHEDULE + " ORDER BY " + ADMIT_DATE + " DESC," + PATIENT_LAST_NAME
				+ " ASC", null);
		return cursor;
	}

	/**
	 * dictation_date serves as the row key for this and for the update and delete methods below,
	 * so two rows with the same date would both be matched.
	 */
	public Cursor getDictation(SQLiteDatabase db, String dictationDate) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE " + DICTATION_DATE + "=?",
				new String[]
				{ dictationDate
				});
		return cursor;
	}

	public Cursor getTemplates(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TEMPLATES, null);
		return cursor;
	}

	/**
	 * Reads the cursor's current row, so the caller must move it onto a row first, and closes the
	 * cursor on success, so only one card can be read per cursor. If a read throws, the card comes
	 * back partly filled and the cursor stays open.
	 */
	public DictationCard getDictationCard(Cursor cursor) {
		DictationCard card = null;
		try {

			card = new DictationCard();
			card.setDictationID(cursor.getInt(cursor.getColumnIndex(ID)));
			card.setAccountNo(cursor.getString(cursor.getColumnIndex(ACCOUT_NO)));
			card.setAudioFileName(cursor.getString(cursor.getColumnIndex(AUDIO_FILE_NAME)));
			card.setDictationDate(cursor.getString(cursor.getColumnIndex(DICTATION_DATE)));
			card.setDod(cursor.getString(cursor.getColumnIndex(DOD)));
			card.setSentDate(cursor.getString(cursor.getColumnIndex(SENT_DATE)));
			card.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
			// The duration column is INTEGER but is read as a string; SQLite converts the stored
			// number to its text form.
			card.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
			card.setFileSize(cursor.getLong(cursor.getColumnIndex(FILE_SIZE)));
			card.setActive(cursor.getInt(cursor.getColumnIndex(ISACTIVE)));
			card.setFromSchedule(cursor.getInt(cursor.getColumnIndex(IS_FROM_SCHEDULE)));
			card.setScheduleId(cursor.getString(cursor.getColumnIndex(SCHEDULE_ID)));
			card.setSequenceNo(cursor.getInt(cursor.getColumnIndex(SEQUENCE_NO)));
			card.setXmlString(cursor.getString(cursor.getColumnIndex(XML)));
			card.setMdy(cursor.getString(cursor.getColumnIndex(MDY)));
			card.setHms(cursor.getString(cursor.getColumnIndex(HMS)));
			card.setPatientName(cursor.getString(cursor.getColumnIndex(PATIENT_NAME)));
			card.setDob(cursor.getString(cursor.getColumnIndex(DOB)));
			card.setMrn(cursor.getString(cursor.getColumnIndex(MRN)));
			card.setTemplate(cursor.getInt(cursor.getColumnIndex(TEMPLATE)));
			card.setTat(cursor.getString(cursor.getColumnIndex(TAT)));
			card.setVisitNo(cursor.getString(cursor.getColumnIndex(VISIT_NO)));
			card.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
			card.setDos(cursor.getString(cursor.getColumnIndex(DOS)));
			card.setStat(cursor.getInt(cursor.getColumnIndex(STAT)));
			card.setGender(cursor.getString(cursor.getColumnIndex(GENDER)));
			card.setSendPriority(cursor.getInt(cursor.getColumnIndex(SEND_PRIORITY)));
			cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return card;
	}

	/**
	 * Same pattern as getDictationCard: reads the current row and closes the cursor. The table's
	 * _id is not copied into the card.
	 */
	public TemplateCard getTemplateCard(Cursor cursor) {
		TemplateCard card = null;
		try {
			card = new TemplateCard();
			card.setTemplateId(cursor.getInt(cursor.getColumnIndex(TEMPLATE_ID)));
			card.setTemplateName(cursor.getString(cursor.getColumnIndex(TEMPLATE_NAME)));
			card.setExternalId(cursor.getString(cursor.getColumnIndex(EXTERNAL_ID)));
			card.setTurnaround(cursor.getString(cursor.getColumnIndex(TURNAROUND)));
			card.setSubGroupId(cursor.getString(cursor.getColumnIndex(SUBGROUP_ID)));
			cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return card;
	}

	/**
	 * Same pattern as getDictationCard; the admit date comes back in the stored yyyy-MM-dd form,
	 * not the MM/dd/yyyy form insertAppointments accepts.
	 */
	public AppointmentsCard getAppointmentCard(Cursor cursor) {
		AppointmentsCard card = null;
		try {
			card = new AppointmentsCard();
			card.setPatientAccountNo(cursor.getString(cursor.getColumnIndex(ACCOUT_NO)));
			card.setPatientAdmitDateTime(cursor.getString(cursor.getColumnIndex(ADMIT_DATE)));
			card.setPatientDob(cursor.getString(cursor.getColumnIndex(DOB)));
			card.setPatientIphStatus(cursor.getString(cursor.getColumnIndex(IPHSTATUS)));
			card.setPatientLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
			card.setPatientMrnNo(cursor.getString(cursor.getColumnIndex(MRN)));
			card.setPatientFirstName(cursor.getString(cursor.getColumnIndex(PATIENT_FIRST_NAME)));
			card.setPatientLastName(cursor.getString(cursor.getColumnIndex(PATIENT_LAST_NAME)));
			card.setPatientVisitNo(cursor.getString(cursor.getColumnIndex(VISIT_NO)));
			card.setPatientReferringPhysician(cursor.getString(cursor.getColumnIndex(REFERRING_PHYSICIAN)));
			card.setPatientGender(cursor.getString(cursor.getColumnIndex(GENDER)));
			card.setPatientSsn(cursor.getString(cursor.getColumnIndex(SSN)));
			card.setPatientUniqueId(cursor.getString(cursor.getColumnIndex(UNIQUE_ID)));
			cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return card;
	}

	/**
	 * Rewrites only the patient and report fields of the row matching the card's dictation_date;
	 * status, audio, timing and queue columns keep their values.
	 */
	public void updateProperties(SQLiteDatabase db, DictationCard card) {
		ContentValues values = new ContentValues();
		values.put(PATIENT_NAME, card.getPatientName());
		values.put(DOB, card.getDob());
		values.put(MRN, card.getMrn());
		values.put(TEMPLATE, card.getTemplate());
		values.put(TAT, card.getTat());
		values.put(ACCOUT_NO, card.getAccountNo());
		values.put(VISIT_NO, card.getVisitNo());
		values.put(LOCATION, card.getLocation());
		values.put(DOS, card.getDos());
		values.put(STAT, card.getStat());
		values.put(GENDER, card.getGender());
		db.update(TABLE_DICTATIONS, values, DICTATION_DATE + "=?", new String[]
		{ card.getDictationDate()
		});
	}

	/**
	 * Empties the templates table; because _id uses AUTOINCREMENT, later inserts do not reuse the
	 * removed ids.
	 */
	public void deleteTemplates(SQLiteDatabase db) {
		db.delete(TABLE_TEMPLATES, null, null);
	}

	/**
	 * Deletes only the database row; the audio and XML files on disk are not touched here, unlike
	 * clearDictationHistory.
	 */
	public void discardDictation(SQLiteDatabase db, String dictationDate) {
		db.delete(TABLE_DICTATIONS, DICTATION_DATE + "=?", new String[]
		{ dictationDate
		});
	}

	public void updateDictationStatus(SQLiteDatabase db, String dictationDate, int dictationStatus) {
		ContentValues values = new ContentValues();
		values.put(STATUS, dictationStatus);
		db.update(TABLE_DICTATIONS, values, DICTATION_DATE + "=?", new String[]
		{ dictationDate
		});
	}

	public void updateDictationStatusAndIsActive(SQLiteDatabase db, String dictationDate, int dictationStatus, int isActive) {
		ContentValues values = new ContentValues();
		values.put(STATUS, dictationStatus);
		values.put(ISACTIVE, isActive);
		db.update(TABLE_DICTATIONS, values, DICTATION_DATE + "=?", new String[]
		{ dictationDate
		});
	}

	/**
	 * The date must already be in the stored yyyy-MM-dd form, because the argument is matched
	 * exactly and not converted as in getAppointmentsFilteredByDate.
	 */
	public boolean isAppointmentsDownloaded(SQLiteDatabase db, String admitDate) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SCHEDULE + " WHERE " + ADMIT_DATE + "=?", new String[]
		{ admitDate
		});
		int size = cursor.getCount();
		cursor.close();
		// True when at least one schedule row has that exact admit date.
		boolean flag = size == 0 ? false : true;
		return flag;
	}

	/**
	 * Converts an MM/dd/yyyy date to the stored form and returns that day's rows. An empty input
	 * fails to parse and keeps admit_date empty, so the else branch returns the whole schedule. A
	 * null input throws at trim.
	 */
	public Cursor getAppointmentsFilteredByDate(SQLiteDatabase db, String admitDate) {
		SimpleDateFormat sdf = new SimpleDateFormat(OLD_DATE_FORMAT);
		// falls back to the raw input when it can't be parsed
		String admit_date = admitDate;
		Date date;
		try {
			// Only the parse sees the trimmed text; on failure the untrimmed original is what gets
			// matched.
			date = sdf.parse(admitDate.trim());
			sdf = new SimpleDateFormat(NEW_DATE_FORMAT);
			if (date != null)
				admit_date = sdf.format(date);
		}
		catch (ParseException e) {
		}
		Cursor cursor;
		if (!admit_date.equals(""))
			cursor = db.rawQuery("SELECT * FROM " + TABLE_SCHEDULE + " WHERE " + ADMIT_DATE + "=?"
					+ " ORDER BY " + ADMIT_DATE + " DESC," + PATIENT_LAST_NAME + " ASC", new String[]
					{ admit_date
					});
		else
			cursor = db.rawQuery("SELECT * FROM " + TABLE_SCHEDULE + " ORDER BY " + ADMIT_DATE + " DESC," + PATIENT_LAST_NAME + " ASC",
					null);

		return cursor;
	}

	/**
	 * Matches the text anywhere in the last name, so "an" finds both "Andrews" and "Logan"; % and
	 * _ in the text match only themselves.
	 */
	public Cursor getAppointmentsFilteredByName(SQLiteDatabase db, String lastName) {
		lastName = escapeLikePattern(lastName);
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SCHEDULE + " WHERE " + PATIENT_LAST_NAME + " LIKE ? ESCAPE '\\'"
				+ " ORDER BY " + ADMIT_DATE + " DESC," + PATIENT_LAST_NAME + " ASC", new String[]
				{ "%" + lastName + "%"
				});
		return cursor;
	}

	/**
	 * Returns the name of the first template with this id, or an empty string when none matches.
	 */
	public String getTemplateById(SQLiteDatabase db, int templateId) {
		Cursor cursor = db.rawQuery("SELECT " + TEMPLATE_NAME + " FROM " + TABLE_TEMPLATES + " WHERE " + TEMPLATE_ID + "=" + templateId,
				null);
		String templateName = "";
		if (cursor.moveToFirst()) {
			templateName = cursor.getString(cursor.getColumnIndex(TEMPLATE_NAME));
		}
		cursor.close();
		return templateName;
	}

	/**
	 * The subquery finds the smallest nonzero send_priority among rows being sent or resent to the
	 * server; the outer query then returns every row with that priority, whatever its status. For
	 * pending priorities 3 and 5 it returns the rows at 3. When nothing is pending the subquery
	 * yields NULL, which equals nothing, so the cursor is empty.
	 */
	public Cursor getDictationsForSendToServer(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE " + SEND_PRIORITY + "="
				+ "(SELECT MIN(send_priority) AS " + SEND_PRIORITY + " FROM " + TABLE_DICTATIONS + " WHERE " + SEND_PRIORITY + "!=0"
				+ " AND (" + STATUS + "=" + DictationStatus.SENDING_TO_SERVER.getValue() + " OR " + STATUS + "="
				+ DictationStatus.RESENDING_TO_SERVER.getValue() + ")" + " )", null);
		return cursor;
	}

	/**
	 * Same selection as getDictationsForSendToServer, but over the two FTP sending states.
	 */
	public Cursor getDictationsForSendToFtps(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE " + SEND_PRIORITY + "="
				+ "(SELECT MIN(send_priority) AS " + SEND_PRIORITY + " FROM " + TABLE_DICTATIONS + " WHERE " + SEND_PRIORITY + "!=0"
				+ " AND (" + STATUS + "=" + DictationStatus.SENDING_TO_FTP.getValue() + " OR " + STATUS + "="
				+ DictationStatus.RESENDING_TO_FTP.getValue() + "))", null);

		return cursor;
	}

	/**
	 * Sets status and queue priority together in one update, so the row never holds one changed
	 * without the other.
	 */
	public void updateSendStatusAndPriority(SQLiteDatabase db, int sendStatus, String dictationDate, int sendPriority) {
		ContentValues values = new ContentValues();
		values.put(SEND_PRIORITY, sendPriority);
		values.put(STATUS, sendStatus);
		db.update(TABLE_DICTATIONS, values, DICTATION_DATE + "=?", new String[]
		{ dictationDate
		});
	}

	/**
	 * MAX over all dictation rows, whatever their status; the aggregate always returns one row,
	 * and on an empty table its value is NULL.
	 */
	public int getMaxOfSendPriority(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT MAX(" + SEND_PRIORITY + ") AS " + SEND_PRIORITY + " FROM " + TABLE_DICTATIONS, null);
		int maxSendPriority = 0;
		if (cursor.moveToFirst()) {
			maxSendPriority = cursor.getInt(cursor.getColumnIndex(SEND_PRIORITY));
		}
		cursor.close();
		return maxSendPriority;
	}

	/**
	 * Finds the row by its unchanged dictation_date and replaces its audio file name and sequence
	 * number.
	 */
	public void updateAudioFileNameAndSequenceNo(SQLiteDatabase db, String dictationDate, String audioFileName, int sequenceNo) {
		ContentValues values = new ContentValues();
		values.put(AUDIO_FILE_NAME, audioFileName);
		values.put(SEQUENCE_NO, sequenceNo);
		db.update(TABLE_DICTATIONS, values, DICTATION_DATE + "=?", new String[]
		{ dictationDate
		});
	}

	public void updateXmlString(SQLiteDatabase db, String dictationDate, String xmlString) {
		ContentValues values = new ContentValues();
		values.put(XML, xmlString);
		db.update(TABLE_DICTATIONS, values, DICTATION_DATE + "=?", new String[]
		{ dictationDate
		});
	}

	public void updateIsActiveValue(SQLiteDatabase db, String dictationDate, int isActive) {
		ContentValues values = new ContentValues();
		values.put(ISACTIVE, isActive);
		db.update(TABLE_DICTATIONS, values, DICTATION_DATE + "=?", new String[]
		{ dictationDate
		});
	}

	public void updateSentDate(SQLiteDatabase db, String dictationDate, String sentDate) {
		ContentValues values = new ContentValues();
		values.put(SENT_DATE, sentDate);
		db.update(TABLE_DICTATIONS, values, DICTATION_DATE + "=?", new String[]
		{ dictationDate
		});
	}

	/**
	 * Returns 0 when no row has the given dictation_date.
	 */
	public int getStatusOfDictation(SQLiteDatabase db, String dictationDate) {
		Cursor cursor = db.rawQuery("SELECT " + STATUS + " FROM " + TABLE_DICTATIONS + " WHERE " + DICTATION_DATE + "=?",
				new String[]
				{ dictationDate
				});
		int status = 0;
		if (cursor.moveToFirst()) {
			status = cursor.getInt(cursor.getColumnIndex(STATUS));
		}
		cursor.close();
		return status;
	}

	/**
	 * Active rows in any status except NEW.
	 */
	public Cursor getDictationIsAcive(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE " + ISACTIVE + "=1" + " AND " + STATUS + "!="
				+ DictationStatus.NEW.getValue(), null);
		return cursor;
	}

	/**
	 * Active rows whose status is EDIT; together with getDictationIsAciveNotEdit this splits the
	 * rows of getDictationIsAcive into EDIT and all others.
	 */
	public Cursor getDictationIsAciveAndEdit(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE " + ISACTIVE + "=1" + " AND " + STATUS + "="
				+ DictationStatus.EDIT.getValue(), null);
		return cursor;
	}

	public Cursor getDictationIsAciveNotEdit(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DICTATIONS + " WHERE " + ISACTIVE + "=1" + " AND " + STATUS + "!="
				+ DictationStatus.NEW.getValue() + " AND " + STATUS + "!=" + DictationStatus.EDIT.getValue(), null);
		return cursor;
	}

	public void updateDuration(SQLiteDatabase db, String dictationDate, String duration) {
		ContentValues values = new ContentValues();
		values.put(DURATION, duration);
		db.update(TABLE_DICTATIONS, values, DICTATION_DATE + "=?", new String[]
		{ dictationDate
		});
	}

	/**
	 * Changes the dictation_date key itself, so the row must be found by the old value, and every
	 * later lookup has to use card.getDictationDate().
	 */
	public void updateDictationDate(SQLiteDatabase db, String oldDictationDate, DictationCard card) {
		ContentValues values = new ContentValues();
		values.put(DICTATION_DATE, card.getDictationDate());
		values.put(DOD, card.getDod());
		values.put(HMS, card.getHms());
		values.put(MDY, card.getMdy());
		db.update(TABLE_DICTATIONS, values, DICTATION_DATE + "=?", new String[]
		{ oldDictationDate
		});
	}

	/**
	 * Matches by unique_id, the same value the unique index uses, so at most one schedule row
	 * changes.
	 */
	public void updateAppointmentStatus(SQLiteDatabase db, String uniqueId, String status) {
		ContentValues values = new ContentValues();
		values.put(IPHSTATUS, status);
		db.update(TABLE_SCHEDULE, values, UNIQUE_ID + "=?", new String[]
		{ String.valueOf(uniqueId)
		});
	}

	/**
	 * Parses the first matching template's turnaround and divides it by 60 with integer
	 * truncation: "1440" gives "24" and "90" gives "1". With no matching template it returns "24".
	 * Non-numeric or null text throws NumberFormatException.
	 */
	public String getTurnaround(SQLiteDatabase db, String templateName) {
		int turn = 24;
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TEMPLATES + " WHERE " + TEMPLATE_NAME + "=?", new String[]
		{ String.valueOf(templateName)
		});
		if (cursor.moveToFirst()) {
			turn = Integer.parseInt(cursor.getString(cursor.getColumnIndex(TURNAROUND)));
			turn = turn / 60;
		}
		cursor.close();
		String turnaround = Integer.toString(turn);
		return turnaround;
	}

	/**
	 * Returns 0 when no template has this name.
	 */
	public int getTemplateId(SQLiteDatabase db, String templateName) {
		int id = 0;
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TEMPLATES + " WHERE " + TEMPLATE_NAME + "=?", new String[]
		{ String.valueOf(templateName)
		});
		if (cursor.moveToFirst()) {
			id = cursor.getInt(cursor.getColumnIndex(TEMPLATE_ID));
		}
		cursor.close();
		return id;
	}

	/**
	 * Puts a backslash before backslashes, underscores, percent signs and both quote marks; for
	 * example a_b becomes a\_b and O'Neil becomes O\'Neil. Backslashes are handled first so the
	 * ones added later are not doubled again.
	 */
	public String editStringHasEscape(String str) {
		if (str.contains("\\")) {
			str = str.replace("\\", "\\" + "\\");
		}
		if (str.contains("_")) {
			str = str.replace("_", "\\" + "_");
		}
		if (str.contains("%")) {
			str = str.replace("%", "\\" + "%");
		}
		if (str.contains("'")) {
			str = str.replace("'", "\\'");
		}
		if (str.contains("\"")) {
			str = str.replace("\"", "\\\"");
		}
		return str;
	}

	/**
	 * Prepares text for LIKE ... ESCAPE '\': backslash is doubled first, then % and _ are
	 * prefixed, so "50%_x" becomes "50\%\_x" and matches only those characters literally. A null
	 * input throws.
	 */
	private String escapeLikePattern(String str) {
		return str.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
