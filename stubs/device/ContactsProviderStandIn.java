/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
 * does not have. The tests and the start register it with Robolectric.setupContentProvider and fill
 * it by inserting rows into Phone.CONTENT_URI (display_name, data1, starred, data2/data3 for type and
 * label, data15 for a photo). It keeps them in an in-memory SQLite database, one row per phone
 * number (contact_id defaults to the row's own id), and serves what the app queries:
 * Phone.CONTENT_URI and Data.CONTENT_URI with their columns, PhoneLookup.CONTENT_FILTER_URI
 * (loose number match) and a contact's photo (contacts/#/photo).
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

public class ContactsProviderStandIn extends ContentProvider {
    private static final int PHONES = 1, DATA = 2, LOOKUP = 3, PHOTO = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " display_name TEXT, data1 TEXT, starred INTEGER DEFAULT 0, phonetic_name TEXT,"
                + " mimetype TEXT DEFAULT 'vnd.android.cursor.item/phone_v2', data2 INTEGER DEFAULT 2,"
                + " data3 TEXT, data15 BLOB)");
        mDb.execSQL("CREATE VIEW lookup AS SELECT contact_id AS _id, display_name, data1 AS number,"
                + " data2 AS type, data3 AS label FROM data");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        switch (MATCHER.match(uri)) {
            case PHONES:
            case DATA:
                c = mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LOOKUP:
                c = lookup(uri.getLastPathSegment(), projection);
                break;
            case PHOTO:
                c = mDb.query("data", new String[] {"data15"}, "contact_id = ? AND data15 IS NOT NULL",
                        new String[] {uri.getPathSegments().get(1)}, null, null, null, "1");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /** Rows whose number matches loosely, as the phone's lookup does (e.g. 0300... and +92300...). */
    private Cursor lookup(String number, String[] projection) {
        Cursor all = mDb.query("lookup", withNumber(projection), null, null, null, null, null);
        MatrixCursor result = new MatrixCursor(projection);
        int ni = all.getColumnIndex("number");
        while (all.moveToNext()) {
            if (PhoneNumberUtils.compare(all.getString(ni), number)) {
                MatrixCursor.RowBuilder row = result.newRow();
                for (String col : result.getColumnNames()) {
                    row.add(all.getString(all.getColumnIndex(col)));
                }
            }
        }
        all.close();
        return result;
    }

    private static String[] withNumber(String[] projection) {
        String[] cols = java.util.Arrays.copyOf(projection, projection.length + 1);
        cols[projection.length] = "number";
        return cols;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert("data", null, values);
        if (!values.containsKey("contact_id")) {
            ContentValues cv = new ContentValues();
            cv.put("contact_id", id);
            mDb.update("data", cv, "_id = ?", new String[] {Long.toString(id)});
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The app never changes the phone's contacts. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
