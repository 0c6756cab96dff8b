/*
 * Flattens a cursor into list rows of three kinds: rows outside any group, a header for each
 * group, and child rows for the members of an expanded group. For each new cursor, changeCursor
 * clears all state and has the subclass declare its groups through addGroup from inside addGroups.
 * buildRows then walks the cursor positions once to fill mRows. getView reads a row's kind and
 * cursor position from mRows, moves the one shared cursor there and passes it to the matching new
 * and bind methods.
 */
package com.brimeno.ui.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a cursor whose rows are grouped: a group shows as a header row (and, when
 * expanded, one child row per member); rows outside any group show as standalone rows. Subclasses
 * report the groups from addGroups through addGroup.
 */
public abstract class GroupingListAdapter extends BaseAdapter {
    /**
     * These values double as view type ids, so for view recycling they must stay between 0 and
     * getViewTypeCount() - 1.
     */
    private static final int STANDALONE = 0, GROUP = 1, CHILD = 2;

    private final Context mContext;
    private Cursor mCursor;
    /** Groups as {cursor position, size, expanded}, in cursor order. */
    private final List<int[]> mGroups = new ArrayList<>();
    /** List rows as {type, cursor position, group size, expanded}. */
    private final List<int[]> mRows = new ArrayList<>();

    /**
     * The Handler ties change delivery to the thread that creates the adapter; each change is
     * passed to onContentChanged.
     */
    private final ContentObserver mChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    public GroupingListAdapter(Context context) {
        mContext = context;
    }

    protected abstract void onContentChanged();

    protected abstract void addGroups(Cursor cursor);

    protected abstract View newStandAloneView(Context context, ViewGroup parent);

    protected abstract void bindStandAloneView(int position, View view, Context context, Cursor cursor);

    protected abstract View newChildView(Context context, ViewGroup parent);

    protected abstract void bindChildView(int position, View view, Context context, Cursor cursor);

    protected abstract View newGroupView(Context context, ViewGroup parent);

    protected abstract void bindGroupView(int position, View view, Context context, Cursor cursor,
            int groupSize, boolean expanded);

    /**
     * Takes a new cursor and rebuilds the rows. The old cursor is not closed: it may belong to a loader.
     */
    public void changeCursor(Cursor cursor) {
        // Passing the current cursor again does nothing, so there is no rebuild and no change
        // notification.
        if (cursor == mCursor) {
            return;
        }
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mChangeObserver);
        }
        mCursor = cursor;
        mGroups.clear();
        mRows.clear();
        if (cursor != null) {
            cursor.registerContentObserver(mChangeObserver);
            // All groups must be added before buildRows runs, because the rows are derived from
            // mGroups.
            addGroups(cursor);
            buildRows(cursor.getCount());
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    protected void addGroup(int cursorPosition, int size, boolean expanded) {
        mGroups.add(new int[] {cursorPosition, size, expanded ? 1 : 0});
    }

    /**
     * Groups must come in ascending cursor order and must not overlap. If a group's position is
     * skipped, that group never matches, and every later group then shows as standalone rows.
     * Example: count 5 with one expanded group at position 1 of size 3 gives standalone 0, header
     * 1, children 1, 2 and 3, then standalone 4.
     */
    private void buildRows(int count) {
        int g = 0;
        for (int pos = 0; pos < count; pos++) {
            int[] group = g < mGroups.size() ? mGroups.get(g) : null;
            if (group == null || group[0] != pos) {
                mRows.add(new int[] {STANDALONE, pos, 1, 0});
                continue;
            }
            mRows.add(new int[] {GROUP, pos, group[1], group[2]});
            // Children start at the group's own position, so the header and its first child bind
            // the same cursor row.
            for (int i = 0; group[2] == 1 && i < group[1]; i++) {
                mRows.add(new int[] {CHILD, pos + i, 1, 0});
            }
            // Skips the group's remaining members; with the loop's own increment, pos then lands
            // on the first row after the group.
            pos += group[1] - 1;
            g++;
        }
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    /** The cursor, moved to the row's (or the group's first) position. */
    @Override
    public Object getItem(int position) {
        if (mCursor == null || position >= mRows.size()) {
            return null;
        }
        // This moves the shared cursor, so the returned cursor points at this row only until the
        // next getItem call.
        mCursor.moveToPosition(mRows.get(position)[1]);
        return mCursor;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getGroupSize(int position) {
        return mRows.get(position)[2];
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position)[0];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] row = mRows.get(position);
        Cursor cursor = (Cursor) getItem(position);
        View view = convertView;
        switch (row[0]) {
            case GROUP:
                if (view == null) view = newGroupView(mContext, parent);
                bindGroupView(position, view, mContext, cursor, row[2], row[3] == 1);
                break;
            case CHILD:
                if (view == null) view = newChildView(mContext, parent);
                bindChildView(position, view, mContext, cursor);
                break;
            default:
                if (view == null) view = newStandAloneView(mContext, parent);
                bindStandAloneView(position, view, mContext, cursor);
        }
        return view;
    }
}
