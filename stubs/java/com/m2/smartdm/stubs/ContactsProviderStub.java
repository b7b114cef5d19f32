package com.m2.smartdm.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the contacts app's provider (authority com.android.contacts), another program on
 * a device: it knows a few contacts, some with e-mail addresses, and answers the e-mail rows of
 * a contact (CommonDataKinds.Email.CONTENT_URI with contact_id = ?).
 */
public class ContactsProviderStub extends ContentProvider {

	/** contact id, e-mail address ("" for a contact without one); a contact may have several */
	public static final String[][] CONTACTS = { { "7", "house@example.org" }, { "8", "" }, { "9", "ward@example.org" },
			{ "9", "lab@example.org" } };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor emails = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.CommonDataKinds.Email.DATA });
		if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI))
			for (String[] contact : CONTACTS)
				if (!contact[1].isEmpty() && (selectionArgs == null || contact[0].equals(selectionArgs[0])))
					emails.addRow(contact);
		return emails;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
