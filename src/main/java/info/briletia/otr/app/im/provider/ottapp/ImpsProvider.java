/*
 * Serves the IM tables from one SQLite file: the URI's first path segment names the table, further
 * segments become a key condition placed ahead of the caller's selection, and each insert, update
 * or delete notifies observers of the table's URI. The helper creates every table from SCHEMA on
 * first open, either at the first query or write, or at once through initDBHelper_new.
 */
package info.briletia.otr.app.im.provider.ottapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * The IM database (SQLite) behind the Imps contract: the first path segment names the table; selections and
 * arguments pass through. A second segment selects a row by _id, a second and third select by column and value.
 */
public class ImpsProvider extends ContentProvider {

    private static final String DATABASE_NAME = "imps.db";
    /**
     * Each table created here must also be listed in TABLES, since table() rejects any other name;
     * the helper's version stays 1 and onUpgrade runs no statements, so an existing database keeps
     * the tables it was created with.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE providers (_id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE accounts (_id INTEGER PRIMARY KEY, provider INTEGER, username TEXT, pw TEXT,"
                    + " keep_signed_in INTEGER DEFAULT 0)",
            "CREATE TABLE providerSettings (_id INTEGER PRIMARY KEY, provider INTEGER, name TEXT, value TEXT,"
                    + " UNIQUE (provider, name) ON CONFLICT REPLACE)",
            "CREATE TABLE avatars (_id INTEGER PRIMARY KEY, contact TEXT, haspp INTEGER DEFAULT 0,"
                    + " isdownloadedpp INTEGER DEFAULT 0, isdownloadedtt INTEGER DEFAULT 0, data BLOB, data_pp TEXT)",
            "CREATE TABLE blockedList (_id INTEGER PRIMARY KEY, username TEXT UNIQUE ON CONFLICT REPLACE,"
                    + " nickname TEXT NOT NULL)",
            "CREATE TABLE groupSubject (_id INTEGER PRIMARY KEY, groupId TEXT, groupsubject TEXT)",
            "CREATE TABLE groupMembers (_id INTEGER PRIMARY KEY, groupId TEXT, username TEXT, groupsubject TEXT)",
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, username TEXT, nickname TEXT, type INTEGER DEFAULT 0,"
                    + " last_message_date INTEGER, last_unread_message TEXT)",
            "CREATE TABLE messages (_id INTEGER PRIMARY KEY, thread_id INTEGER, nickname TEXT, body TEXT,"
                    + " type INTEGER, date INTEGER)" };
    /**
     * Table names cannot be bound as SQL arguments, so the first path segment is checked against
     * this list before it reaches a query.
     */
    private static final List<String> TABLES = Arrays.asList("providers", "accounts", "providerSettings", "avatars",
            "blockedList", "groupSubject", "groupMembers", "contacts", "messages");

    private SQLiteOpenHelper mDbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SCHEMA) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Creates or opens the database at once, outside the provider's life cycle. The key and the in-memory flag
     * belong to an encrypted store; this database is plain SQLite on disk and ignores them.
     */
    public void initDBHelper_new(String key, Context context, boolean inMemory) {
        mDbHelper = new DatabaseHelper(context);
        // Opening the writable database creates the file and runs DatabaseHelper.onCreate on first
        // use, so the tables exist before any call.
        mDbHelper.getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** The table of uri; throws for a path that names none. */
    private static String table(Uri uri) {
        // A URI with no path segments makes get(0) throw IndexOutOfBoundsException instead.
        String table = uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /** The column that uri's path selects by (_id or a named one), or null for a whole table. */
    private static String keyColumn(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Two segments, e.g. contacts/5, select by _id; three, e.g. messages/thread_id/7, select
        // by the middle segment, which must be word characters because it is concatenated into the
        // SQL as a column name.
        if (path.size() == 2) {
            return Imps._ID;
        }
        if (path.size() == 3 && path.get(1).matches("\\w+")) {
            return path.get(1);
        }
        if (path.size() != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return null;
    }

    private static String where(Uri uri, String selection) {
        String key = keyColumn(uri);
        if (key == null) {
            return selection;
        }
        // The selection is parenthesised so an OR in it cannot escape the key condition: "a=1 OR
        // b=2" on contacts/5 gives "_id=? AND (a=1 OR b=2)".
        return key + "=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (keyColumn(uri) == null) {
            return selectionArgs;
        }
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        // The last segment fills the key's placeholder, which where() puts first, so caller
        // arguments shift one place: contacts/5 with ["x"] becomes ["5", "x"].
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        // Notifies the table URI, so a change made through a row or column URI also reaches
        // observers of the whole table.
        getContext().getContentResolver().notifyChange(Imps.uri(table(uri)), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mDbHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, e.g. a NOT NULL column left out; then null
        // is returned and nothing is notified.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // Only the first segment matters for an insert; the result is table/<new _id>, e.g.
        // blockedList/12.
        return ContentUris.withAppendedId(Imps.uri(table(uri)), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // Observers are notified even when no row changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
                whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
