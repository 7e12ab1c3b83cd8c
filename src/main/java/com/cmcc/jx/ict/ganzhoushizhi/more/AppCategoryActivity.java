/*
 * Shows a grid of app categories loaded from the server and opens the download list for the one
 * the user taps. onCreate inflates the layout and wires the back button and the grid to this
 * activity. It then fires a single request, whose callback parses the reply into mCategories and
 * notifies GridViewAdapter. The adapter reads that same list for its count, items and cells.
 * onItemClick looks up the tapped position in mCategories and passes that row's id and kind_name
 * on to AppDownloadCenterActivity.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.util.HttpThreadRequest;
import com.cmcc.jx.ict.ganzhoushizhi.util.IsLoadAsyncTaskOverListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCategoryActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * One category from the kindList reply. Each field is filled from the JSON key of the same
     * name, and only id and kind_name are read elsewhere in this class.
     */
    class CategoryItem {
        public int id;
        public int app_count;
        public int category_id;
        public String category_name;
        public String desc_content;
        public String icon;
        public String kind_name;
    }

    /**
     * The request callback appends to this list, while the adapter and onItemClick index into it
     * by grid position. It is never cleared, and the request runs once per onCreate.
     */
    private List<CategoryItem> mCategories = new ArrayList<CategoryItem>();
    private GridView mGridView;
    private GridViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_category);
        initViews();
        doGetCategory();
    }

    private void initViews() {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(this);

        // The adapter is attached before the request starts, so the grid stays empty until the
        // callback calls notifyDataSetChanged.
        mAdapter = new GridViewAdapter();
        mGridView.setAdapter(mAdapter);
    }

    private void doGetCategory() {
        // The query always asks for categoryId 1.
        String content = "categoryId=1";
        HttpThreadRequest httpThreadRequest = new HttpThreadRequest(this, content, "appkind/list.action");
        httpThreadRequest.showDialog();
        httpThreadRequest.runOneWithStringParams();
        // A non-empty reply is read as a JSON array whose first object carries resultCode and
        // kindList.
        httpThreadRequest.setLoadDataComplete(new IsLoadAsyncTaskOverListener() {

            @Override
            public void loadComplete(String strRet, String resultCode) {
                try {
                    // An empty reply, a resultCode other than "00", or any parse error (missing
                    // key, wrong type, empty array) all end in the same failure toast. If an
                    // exception happens partway through the loop, the rows already added stay in
                    // mCategories but the adapter is not notified of them.
                    if (!"".equals(strRet)) {
                        JSONArray ja = new JSONArray(strRet);
                        JSONObject jo = ja.getJSONObject(0);
                        String retCode = jo.getString("resultCode");
                        if ("00".equals(retCode)) {
                            JSONArray categoryList = jo.getJSONArray("kindList");
                            for (int i = 0; i < categoryList.length(); i++) {
                                JSONObject j = categoryList.getJSONObject(i);
                                CategoryItem ci = new CategoryItem();
                                ci.id = j.getInt("id");
                                ci.app_count = j.getInt("app_count");
                                ci.category_id = j.getInt("category_id");
                                ci.category_name = j.getString("category_name");
                                ci.desc_content = j.getString("desc_content");
                                ci.icon = j.getString("icon");
                                ci.kind_name = j.getString("kind_name");
                                mCategories.add(ci);
                            }
                            // This runs only after every row has been appended, so the grid
                            // redraws once per load.
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(AppCategoryActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AppCategoryActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(AppCategoryActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            default:
                break;
        }
    }

    class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used here: onItemClick works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // The Holder cast is applied only to recycled views that are LinearLayouts. Any other
            // convertView is replaced by a freshly inflated and tagged item.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                convertView = View.inflate(AppCategoryActivity.this, R.layout.item_category, null);
                holder = new Holder();
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            CategoryItem ci = mCategories.get(position);
            // The icon is picked by exact match of kind_name against seven fixed names. Any other
            // name, including one that differs only by spacing, gets qt_selector.
            if (ci.kind_name.equals("政府")) {
                holder.img.setBackgroundResource(R.drawable.zf_selector);
            } else if (ci.kind_name.equals("销售管家")) {
                holder.img.setBackgroundResource(R.drawable.xsgj_selector);
            } else if (ci.kind_name.equals("教育")) {
                holder.img.setBackgroundResource(R.drawable.jy_selector);
            } else if (ci.kind_name.equals("公众用户")) {
                holder.img.setBackgroundResource(R.drawable.gzyh_selector);
            } else if (ci.kind_name.equals("金融")) {
                holder.img.setBackgroundResource(R.drawable.jr_selector);
            } else if (ci.kind_name.equals("民生")) {
                holder.img.setBackgroundResource(R.drawable.ms_selector);
            } else if (ci.kind_name.equals("中小企业")) {
                holder.img.setBackgroundResource(R.drawable.zxqy_selector);
            } else {
                holder.img.setBackgroundResource(R.drawable.qt_selector);
            }

            holder.name.setText(ci.kind_name);

            return convertView;
        }

    }

    class Holder {
        public ImageView img;
        public TextView name;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle b = new Bundle();
        // kind_id carries the row's id field, not category_id.
        b.putInt("kind_id", mCategories.get(position).id);
        b.putString("title", mCategories.get(position).kind_name);
        startActivity(new Intent(this, AppDownloadCenterActivity.class).putExtras(b));
    }

}
