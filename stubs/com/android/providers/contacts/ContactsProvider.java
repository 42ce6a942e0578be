// Stand-in for the system contacts provider: RawContacts, Data and Contacts of ContactsContract on SQLite, just what the app uses.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
	private static final int RAW_CONTACTS = 1, DATA = 2, CONTACTS = 3;
	private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
	}
	// table written, view read (the view adds contact_id and display_name as the real provider does)
	private static final String[] TABLES = { null, "raw_contacts", "data", null };
	private static final String[] VIEWS = { null, "raw_contacts", "view_data", "view_contacts" };

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
						+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT)");
				String name = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + NAME + "' LIMIT 1)";
				db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, " + name + " AS display_name"
						+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
				db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, " + name + " AS display_name FROM raw_contacts r");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(VIEWS[match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int match = match(uri);
		if (TABLES[match] == null) {
			throw new UnsupportedOperationException("Read-only URI " + uri);
		}
		long id = db.insertOrThrow(TABLES[match], null, values);
		if (match == RAW_CONTACTS) {
			// one raw contact per contact: the contact takes the raw contact's id
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		return mHelper.getWritableDatabase().update(TABLES[match], values, inView(match, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		return mHelper.getWritableDatabase().delete(TABLES[match], inView(match, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, while the platform provider answers with the MIME type of
		// the rows.
		return null;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unsupported URI " + uri);
		}
		return match;
	}

	/** Selections may name the view's columns (contact_id), so writes pick their rows through the view. */
	private static String inView(int match, String selection) {
		// Updates and deletes through the contacts URI throw here, while the platform provider
		// accepts them on aggregated contacts.
		if (TABLES[match] == null) {
			throw new UnsupportedOperationException("Read-only URI");
		}
		return "_id IN (SELECT _id FROM " + VIEWS[match] + (selection == null ? "" : " WHERE " + selection) + ")";
	}
}
