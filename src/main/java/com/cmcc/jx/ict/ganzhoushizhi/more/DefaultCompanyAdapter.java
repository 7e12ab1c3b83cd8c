/*
 * Binds each cursor row to an inflated item view showing its company_name. The cursor must also
 * carry the "_id" column that CursorAdapter needs.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;

/**
 * Lists the rows of a company cursor by company_name. getItem returns the cursor moved to the
 * row.
 */
public class DefaultCompanyAdapter extends CursorAdapter {

	public DefaultCompanyAdapter(Context context, Cursor c) {
		// Flags 0 means no content observer and no auto-requery, so the owner has to swap or
		// refresh the cursor itself.
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.item_default_company, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.tv_company_name)).setText(cursor.getString(cursor
				.getColumnIndex("company_name")));
	}
}
