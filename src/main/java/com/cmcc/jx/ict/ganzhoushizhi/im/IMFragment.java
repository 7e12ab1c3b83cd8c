/*
 * Shows the user's chat conversations as a searchable list, with a header row that opens notices
 * and a banner pager filled from a network reply. onCreateView builds the views through findViews,
 * which creates IMAdapter with no cursor. It then starts an asynchronous chat query, whose result
 * is handed to the adapter's changeCursor. Typing in the search box runs the adapter's filter,
 * which builds its cursor in doFilter. A change to the shown cursor's data triggers a requery one
 * second after the last change. getBannerNews fills the banners field first, then the dots and the
 * pager adapter are built from it, so both stay in step with that list.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactUtil;
import com.cmcc.jx.ict.ganzhoushizhi.contact.CursorFilter;
import com.cmcc.jx.ict.ganzhoushizhi.im.bean.Banner;
import com.cmcc.jx.ict.ganzhoushizhi.im.notice.NewsActivity;
import com.cmcc.jx.ict.ganzhoushizhi.im.notice.WebActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Chat;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.ChildViewPager;
import com.cmcc.jx.ict.ganzhoushizhi.widget.CircleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class IMFragment extends Fragment {

    private ListView mListView;
    private View mDividerView;
    private IMAdapter mAdapter;
    /**
     * One dot per banner, indexed like the pager pages. It stays null until a non-empty banner
     * reply arrives. onPageSelected can only fire after initBanner sets an adapter, and initDots
     * has filled this array before that.
     */
    private ImageView imagetips[];
    private ChildViewPager mViewPager;
    private LinearLayout mDotsLayout;
    private FrameLayout mBannerLayout;
    private ImageView mUnreadNoticeImageView;
    /**
     * Replaced on each parsed banner reply. BannerAdapter and the tap listener read it by pager
     * position, so its order and size must match the pages.
     */
    private List<Banner> banners = null;
    /**
     * Only records the unread flag; the header's unread icon reads that flag in onResume, not
     * here.
     */
    private BroadcastReceiver mNoticeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ContactConfig.Guide.setNoticeUnread(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_im, container, false);
        findViews(v);
        // The list has a header, so the parent's adapter is the header-wrapping one; it maps the
        // position to IMAdapter.getItem, which moves the shared cursor and returns it. chatType 0
        // opens a direct chat titled by the contact name, 1 a group chat titled by groupName; any
        // other value does nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
                switch (cursor.getInt(cursor
                        .getColumnIndex("chatType"))) {
                    case 0:
                        startActivity(new Intent(getActivity(), IMChatActivity.class)
                                .putExtra("address", cursor.getString(cursor.getColumnIndex("address")))
                                .putExtra("name", cursor.getString(cursor.getColumnIndex("name")))
                                .putExtra("type", 0));
                        break;
                    case 1:
                        startActivity(new Intent(getActivity(), IMChatActivity.class)
                                .putExtra("address", cursor.getString(cursor.getColumnIndex("address")))
                                .putExtra("name", cursor.getString(cursor.getColumnIndex("groupName")))
                                .putExtra("type", 1));
                        break;
                }
            }
        });

        // The finished cursor goes to changeCursor, which takes ownership of it and closes any
        // previous one. findViews has already created mAdapter, so the callback always has an
        // adapter to feed.
        ProviderHandler mProviderHandler = new ProviderHandler(new AsyncQueryHandler(getActivity()
                .getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                mAdapter.changeCursor(cursor);
            }
        });
        mProviderHandler.asyncQueryChatMessages();

        // Paired with the unregister in onDestroy; senders must use this exact action string for
        // the flag to be set.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mNoticeBroadcastReceiver, new IntentFilter("rec new notice"));
        getBannerNews();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, because the receiver only stores the flag and does not touch
        // the view.
        mUnreadNoticeImageView.setVisibility(ContactConfig.Guide.isHasNewNotice() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        if (mNoticeBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNoticeBroadcastReceiver);
        // Drops a pending requery, then unregisters the chat list's observer and closes its
        // cursor.
        if (mAdapter != null) {
            mAdapter.mHandler.removeCallbacksAndMessages(null);
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    private void findViews(View v) {
        mListView = (ListView) v.findViewById(R.id.lv_chat);
        mDividerView = v.findViewById(R.id.v_diver);
        mBannerLayout = (FrameLayout) v.findViewById(R.id.layout_banner);
        mDotsLayout = (LinearLayout) v.findViewById(R.id.layout_dots);
        mViewPager = (ChildViewPager) v.findViewById(R.id.vp);
        // Keeps the focused dot on the selected page.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                setImageBackground(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // A tap opens the current banner's content field as the URL, with an empty id.
        mViewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
            @Override
            public void onSingleTouch() {
                startActivity(new Intent(getActivity(), WebActivity.class)
                        .putExtra("url", banners.get(mViewPager.getCurrentItem()).content)
                        .putExtra("id", ""));
            }
        });
        // The header is added before setAdapter, which ListView requires on older platform
        // versions.
        View header = getActivity().getLayoutInflater().inflate(R.layout.view_im_header, null);
        mUnreadNoticeImageView = (ImageView) header.findViewById(R.id.iv_unread);
        mListView.addHeaderView(header);
        header.findViewById(R.id.layout_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactConfig.Guide.setNoticeUnread(false);
                startActivity(new Intent(getActivity(), NewsActivity.class));
            }
        });
        // Starts without a cursor, so getCount returns 0 until the chat query completes.
        mAdapter = new IMAdapter(null);
        mListView.setAdapter(mAdapter);
        ((EditText) v.findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs the filter with the whole text; blank text makes doFilter
                // return every conversation.
                mAdapter.getFilter().filter(s.toString());
            }
        });

    }

    private void getBannerNews() {
        HashMap<String, String> params = new HashMap<>();
        params.put("method", "getBannerNews");
        // The reply is built for the current user's mobile number.
        params.put("mobile_no", ContactConfig.User.getMobile());
        Request<?> mRequest = new StringRequest(URLHandler.getRequest("User", params), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The banner area is only made visible when the response parses to a non-empty
                // list. Errors, empty replies, replies that are not a list and replies arriving
                // after the fragment has left its activity leave the layout untouched.
                if (!TextUtils.isEmpty(response) && getActivity() != null) {
                    try {
                        // A reply of literal null parses to null, which the size check below
                        // rejects.
                        banners = new Gson().fromJson(response, new TypeToken<List<Banner>>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {
                        return;
                    }
                    if (banners != null && banners.size() > 0) {
                        mBannerLayout.setVisibility(View.VISIBLE);
                        mDividerView.setVisibility(View.VISIBLE);
                        initDots();
                        initBanner();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // 10-second timeout with one retry; the backoff multiplier of 1.0 gives the retry the same
        // 10 seconds.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        ContactApplication.getRequestQueue().add(mRequest);
    }

    /**
     * Builds one dot per banner and focuses the first one, matching the pager's initial page 0.
     */
    private void initDots() {
        if (banners.size() == 0)
            return;
        imagetips = null;
        ImageView tmpimage;
        // Clearing first stops repeated replies from stacking extra dots.
        mDotsLayout.removeAllViews();
        imagetips = new ImageView[banners.size()];
        for (int i = 0; i < banners.size(); i++) {
            tmpimage = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.
                    LayoutParams(3, 3);
            // addView below is given its own wrap_content params, which replace these 3 x 3
            // params, so the dot's size comes from its drawable.
            tmpimage.setLayoutParams(params);
            imagetips[i] = tmpimage;
            if (i == 0) {
                imagetips[i]
                        .setBackgroundResource(R.drawable.banner_dian_focus);
            } else {
                imagetips[i]
                        .setBackgroundResource(R.drawable.banner_dian);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            // Margins are raw pixels, not dp.
            layoutParams.leftMargin = 3;
            layoutParams.rightMargin = 3;
            mDotsLayout.addView(tmpimage, layoutParams);
        }
    }

    private void initBanner() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Keeps a 3:1 banner, for example a width of 1080 px gives 1080 * 200 / 600 = 360 px. The
        // multiplication comes before the integer division.
        int height = width * 200 / 600;
        mBannerLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // A fresh adapter on each reply makes the pager rebuild every page from the current
        // banners.
        mViewPager.setAdapter(new BannerAdapter());
    }

    private class BannerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;

        public BannerAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = mInflater.inflate(R.layout.item_banner, container, false);
            ImageView imageView = (ImageView) v.findViewById(R.id.iv_ad);
            // The banner's title field is used as the image URL, and content as the link (see the
            // tap listener). Picasso loads the image asynchronously.
            Picasso.with(getActivity()).load(banners.get(position).title).into(imageView);
            ((ViewPager) container).addView(v);
            return v;
        }

        // pages leaving the offscreen range are removed from the pager
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Focuses exactly the dot at selectItems; an index outside the array leaves every dot
     * unfocused.
     */
    private void setImageBackground(int selectItems) {
        for (int i = 0; i < imagetips.length; i++) {
            if (i == selectItems) {
                imagetips[i]
                        .setBackgroundResource(R.drawable.banner_dian_focus);
            } else {
                imagetips[i]
                        .setBackgroundResource(R.drawable.banner_dian);
            }
        }
    }

    /**
     * Cursor-backed list adapter built by hand on BaseAdapter. It owns mCursor: it registers its
     * observer on the cursor, then unregisters it and closes the cursor when it is replaced.
     */
    private class IMAdapter extends BaseAdapter implements Filterable, CursorFilter.CursorFilterClient {
        private static final int ACTION_QUERY = 0;
        private static final int ACTION_REFRESH = 1;
        private LayoutInflater mInflater;
        private Cursor mCursor;
        private ChatContentObserver mChangeObserver;
        protected CursorFilter mCursorFilter;
        /**
         * Change flow: the observer posts ACTION_QUERY, requery runs on this handler's thread,
         * where the list reads the same cursor, then ACTION_REFRESH comes back to this handler to
         * call notifyDataSetChanged. The handler is bound to the thread that builds the adapter.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_QUERY:
                        mCursor.requery();
                        mHandler.sendEmptyMessage(ACTION_REFRESH);
                        break;
                    case ACTION_REFRESH:
                        notifyDataSetChanged();
                        break;
                }
            }
        };

        /**
         * The observer is registered only for a non-null cursor; later cursors get it in
         * changeCursor.
         */
        public IMAdapter(Cursor c) {
            mCursor = c;
            mInflater = getActivity().getLayoutInflater();
            mChangeObserver = new ChatContentObserver(mHandler);
            if (c != null) {
                c.registerContentObserver(mChangeObserver);
            }
        }

        @Override
        public int getCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        /**
         * Returns the one shared cursor moved to the row, so callers must read it before anything
         * else moves it.
         */
        @Override
        public Object getItem(int position) {
            mCursor.moveToPosition(position);
            return mCursor;
        }

        @Override
        public long getItemId(int position) {
            // The id is the list position, not the row's _id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            mCursor.moveToPosition(position);
            ViewHolder mHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_im, parent, false);
                mHolder = new ViewHolder();
                mHolder.mIcon = (CircleImageView) convertView.findViewById(R.id.iv_icon);
                mHolder.mAddress = (TextView) convertView.findViewById(R.id.tv_name);
                mHolder.mDate = (TextView) convertView.findViewById(R.id.tv_time);
                mHolder.mContent = (TextView) convertView.findViewById(R.id.tv_content);
                mHolder.mUnread = (TextView) convertView.findViewById(R.id.tv_unread);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // chatType 0 is a direct chat with a contact avatar, 1 a group with a fixed icon.
            switch (mCursor.getInt(mCursor
                    .getColumnIndex("chatType"))) {
                case 0:
                    mHolder.mAddress.setText(mCursor.getString(mCursor
                            .getColumnIndex("name")));
                    // The blob is decoded on every bind on the UI thread. If it is empty, the
                    // default icon is shown and ContactUtil is asked for that address's avatar.
                    byte[] data = mCursor.getBlob(mCursor.getColumnIndex("avatar"));
                    if (data != null && data.length != 0) {
                        mHolder.mIcon.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                    } else {
                        mHolder.mIcon.setImageResource(R.drawable.icon_contact);
                        ContactUtil.getInstance(getActivity()).getAvatar(mCursor.getString(mCursor
                                .getColumnIndex("address")));
                    }
                    break;
                case 1:
                    mHolder.mIcon.setImageResource(R.drawable.iv_group);
                    mHolder.mAddress.setText(mCursor.getString(mCursor
                            .getColumnIndex("groupName")));
                    break;
            }
            // The type is taken modulo 4: 0 is text, 1 voice, 2 image. For example, a stored 5
            // gives 1 and shows the voice label.
            switch (mCursor.getInt(mCursor
                    .getColumnIndex("sendOrRecv")) % 4) {
                case 0:
                    // Order matters: the body is HTML-escaped first, then escaped emoji codes
                    // become img tags, then fromHtml resolves each tag through
                    // imageGetter_resource. Escaping after inserting the tags would turn them into
                    // plain text.
                    mHolder.mContent.setText(Html.fromHtml(msgConvert(replaceSpaceToCode(mCursor.getString(mCursor
                            .getColumnIndex("messageBody")))), imageGetter_resource, null));
                    break;
                case 1:
                    mHolder.mContent.setText("[语音]");
                    break;
                case 2:
                    mHolder.mContent.setText("[图片]");
                    break;
            }
            // Shows only hour and minute in the default time zone, whatever the day.
            mHolder.mDate.setText(new SimpleDateFormat("HH:mm").format(mCursor.getLong(mCursor
                    .getColumnIndex("date"))));
            int unread = mCursor.getInt(mCursor
                    .getColumnIndex("unread"));
            // For example, 150 unread shows "99+". A count of 0 hides the badge but keeps its
            // space, since INVISIBLE still takes part in layout.
            mHolder.mUnread.setText(unread > 99 ? "99+" : String.valueOf(unread));
            mHolder.mUnread.setVisibility(unread == 0 ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }

        /**
         * Replaces every emoji code, matched in its HTML-escaped form, with an img tag whose src
         * is the drawable resource id as a decimal string.
         */
        private String msgConvert(String content) {
            for (int i = 0; i < ContactApplication.getEmojis().size(); i++) {
                content = content.replace(TextUtils.htmlEncode(ContactApplication.getEmojis().get(i).getCode()),
                        "<img src=\"" + ContactApplication.getEmojis().get(i).getDrawableId() + "\" />");
            }
            return content;
        }

        private Html.ImageGetter imageGetter_resource = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // Parses back the resource id that msgConvert wrote into src. The bounds are a
                // square 20 px smaller than chat_expression_wh.
                int rId = Integer.parseInt(source);
                Drawable drawable = getResources().getDrawable(rId);
                drawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.chat_expression_wh) - 20,
                        (int) getResources().getDimension(R.dimen.chat_expression_wh) - 20);
                return drawable;
            }
        };

        /**
         * A null body becomes an empty string, so fromHtml always receives text.
         */
        private String replaceSpaceToCode(String str) {
            if (str == null)
                return "";
            // For example, "a b" then a newline then "c" becomes "a&nbsp;b<br/>c", so spaces and
            // line breaks survive fromHtml.
            return TextUtils.htmlEncode(str).replace(" ", "&nbsp;").replace("\n", "<br/>");
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return null;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // The constraint is the search box text passed through the filter.
            return doFilter(constraint.toString());
        }

        /**
         * Returns one row per address, newest _id first. unread counts that address's rows with
         * status '2'. name and avatar come from a contact of type 2 with that mobile number, and
         * groupName from chatGroup. The GROUP BY clause rides inside the selection text after the
         * always-true 0==0 term.
         */
        private Cursor doFilter(String filter) {
            String[] projection = {"_id", "address", "chatType", "date", "messageBody",
                    "status", "sendOrRecv", "sum(case status when '2' then 1 else 0 end) as unread",
                    "(select contact.[contact_name] from contact where contact.[mobile]=address and contact.[type]=2) as name",
                    "(select contact.[avatar] from contact where contact.[mobile]=address and contact.[type]=2) as avatar",
                    "(select chatGroup.[groupname] from chatGroup where chatGroup.[groupid]=address) as groupName"};
            // For example, "ab" becomes "%ab%", matched against the address, the body and the name
            // alias. Whitespace-only text counts as empty and skips matching.
            String pattern = "%" + filter + "%";
            return filter.trim().equals("") ? getActivity().getContentResolver().query(Chat.CONTENT_URI, projection, "0==0 group by address", null, "_id desc")
                    : getActivity().getContentResolver().query(Chat.CONTENT_URI, projection, "(address LIKE ? or "
                    + "messageBody like ? or name like ?) and 0==0 group by address", new String[]{pattern, pattern, pattern}, "_id desc");
        }

        @Override
        public Cursor getCursor() {
            return mCursor;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // Passing the current cursor does nothing. null invalidates the list, which is how
            // onDestroy releases the cursor.
            if (cursor != mCursor) {
                if (mCursor != null) {
                    mCursor.unregisterContentObserver(mChangeObserver);
                    mCursor.close();
                }
                mCursor = cursor;
                if (cursor != null) {
                    cursor.registerContentObserver(mChangeObserver);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        @Override
        public Filter getFilter() {
            // Created once on first use, so every search reuses one filter bound to this adapter.
            if (mCursorFilter == null) {
                mCursorFilter = new CursorFilter(this);
            }
            return mCursorFilter;
        }

        private class ViewHolder {
            TextView mAddress;
            TextView mDate;
            TextView mContent;
            TextView mUnread;
            CircleImageView mIcon;
        }


        /**
         * Debounces content changes: each change cancels the pending runnable and posts it again
         * 1000 ms later. A burst of changes therefore causes one requery, one second after the
         * last change.
         */
        private class ChatContentObserver extends ContentObserver {
            private Handler mHandler;

            public ChatContentObserver(Handler handler) {
                // The base observer gets a new Handler on the creating thread for its own
                // callbacks; requery messages still go to the adapter's handler.
                super(new Handler());
                mHandler = handler;
            }

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            private Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(ACTION_QUERY);
                }
            };

            @Override
            public void onChange(boolean selfChange) {
                // Ignores changes once the cursor has been closed or replaced with null, so a
                // released cursor is never requeried.
                if (mCursor != null && !mCursor.isClosed()) {
                    if (mCursor != null && !mCursor.isClosed()) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.postDelayed(mRunnable, 1000 * 1);
                    }
                }
                super.onChange(selfChange);
            }
        }
    }
}
