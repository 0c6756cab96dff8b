/*
 * Stand-in for the phone's media store (authority "media", the gallery's images), which Robolectric does not have.
 * The tests and the start register it with Robolectric.setupContentProvider. It keeps one row per image in an
 * in-memory SQLite database (_id, _data, _display_name, mime_type, dates, is_pending) and serves what the app and
 * MediaStore.Images.Media.insertImage use: insert (an image without _data gets a file under Pictures/, as the media
 * store gives it), writing that file through openFile, query, update and delete of images/media/#, and the scan of
 * a file (call "scan_file"). The gallery's own pictures are rows inserted with _data pointing at their file.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    private static boolean isImage(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("[0-9]+");
    }

    /** The row of an images/media/# URI (the app names no other selection on one), else the caller's selection. */
    private static String where(Uri uri, String selection) {
        return isImage(uri) ? "_id = ?" : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return isImage(uri) ? new String[] { uri.getLastPathSegment() } : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("images", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert("images", null, values);
        if (!values.containsKey(MediaStore.MediaColumns.DATA)) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + "_" + id + ".jpg");
            ContentValues data = new ContentValues();
            data.put(MediaStore.MediaColumns.DATA, file.getPath());
            mDb.update("images", data, "_id = ?", new String[] { Long.toString(id) });
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        try {
            if (!isImage(uri) || !c.moveToFirst()) {
                throw new FileNotFoundException("no image " + uri);
            }
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("images", values, where(uri, selection), args(uri, selectionArgs));
    }

    /** insertImage's undo when writing the picture failed. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("images", where(uri, selection), args(uri, selectionArgs));
    }

    /** "scan_file" (MediaStore.scanFile, which Android runs on a camera's file:// EXTRA_OUTPUT): the file's image URI. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        Cursor c = mDb.query("images", new String[] { "_id" }, "_data = ?",
                new String[] { path }, null, null, null);
        Uri image;
        if (c.moveToFirst()) {
            image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            image = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        c.close();
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, image);
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
