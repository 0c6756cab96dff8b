package com.brimeno.widgets;

import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * A list fragment fed by a cursor loader: each loaded cursor goes to changeCursor, and null when the
 * loader is reset.
 */
public abstract class CSSListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public abstract void changeCursor(Cursor c);

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        changeCursor(null);
    }
}
