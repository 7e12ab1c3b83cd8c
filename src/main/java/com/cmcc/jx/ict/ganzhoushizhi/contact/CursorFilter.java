/*
 * Bridges android.widget.Filter to a cursor source. performFiltering, which Filter runs on a
 * worker thread, asks the client for a new cursor, and publishResults, run on the UI thread, hands
 * it back through changeCursor. The client owns the cursors; this class only passes them along.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filter for adapters backed by a Cursor: the client runs the query off the UI thread and gets the
 * new cursor back on the UI thread. Same contract as the framework's package-private CursorFilter.
 */
public class CursorFilter extends Filter {

    /**
     * Implemented by the adapter; getCursor and changeCursor must refer to the cursor the adapter
     * currently shows.
     */
    public interface CursorFilterClient {
        CharSequence convertToString(Cursor cursor);

        Cursor runQueryOnBackgroundThread(CharSequence constraint);

        Cursor getCursor();

        void changeCursor(Cursor cursor);
    }

    private CursorFilterClient mClient;

    public CursorFilter(CursorFilterClient client) {
        mClient = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return mClient.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = mClient.runQueryOnBackgroundThread(constraint);
        FilterResults results = new FilterResults();
        // A null cursor from the query is reported as zero results with no values.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = mClient.getCursor();
        // Nothing changes when the query returned null or the very cursor already shown, so the
        // current cursor is never swapped for itself.
        if (results.values != null && results.values != oldCursor) {
            mClient.changeCursor((Cursor) results.values);
        }
    }
}
