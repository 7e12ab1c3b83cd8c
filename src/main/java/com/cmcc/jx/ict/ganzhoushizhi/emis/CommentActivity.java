/*
 * Read-only screen fed entirely by its intent: the "list" extra of parcelable comments, plus
 * "name" and "date" for the header. The inner adapter reads the same mComments list the header
 * counts, so the count and the rows always match; nothing reloads the list after onCreate.
 */
package com.cmcc.jx.ict.ganzhoushizhi.emis;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.emis.bean.MaterialBean;

import java.util.ArrayList;

/**
 * Comments of an EMIS document: the document's subject and date, then one row per comment.
 */
public class CommentActivity extends BaseActivity implements View.OnClickListener {
	private ArrayList<MaterialBean.Comment> mComments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		mComments = getIntent().getParcelableArrayListExtra("list");
		// A missing extra becomes an empty list, so the count shows 0 and the adapter never
		// dereferences null.
		if (mComments == null) {
			mComments = new ArrayList<MaterialBean.Comment>();
		}
		((TextView) findViewById(R.id.tv_subject)).setText(getIntent().getStringExtra("name"));
		((TextView) findViewById(R.id.tv_date)).setText(getIntent().getStringExtra("date"));
		((TextView) findViewById(R.id.tv_count)).setText(mComments.size() + "条评论");
		findViewById(R.id.btn_back).setOnClickListener(this);
		((ListView) findViewById(R.id.lv_comment)).setAdapter(new CommentAdapter());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mComments.size();
		}

		@Override
		public Object getItem(int position) {
			return mComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then reused; every field is set again on each call so a
			// recycled row never shows an older comment.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_comment, parent, false);
			}
			MaterialBean.Comment comment = mComments.get(position);
			((TextView) convertView.findViewById(R.id.tv_author)).setText(comment.author);
			((TextView) convertView.findViewById(R.id.tv_date)).setText(comment.pubDate);
			((TextView) convertView.findViewById(R.id.tv_body)).setText(comment.body);
			return convertView;
		}
	}
}
