/*
 * Shows the user's mailbox: a login form until IMAP credentials are accepted, then a
 * pull-to-refresh list of mail rows read from the local Mail content provider. onCreateView wires
 * the views, runs a ProviderHandler query whose cursor feeds MailAdapter, and logs in at once if a
 * password is saved. Login runs MailLoginAsyncTask. Refresh and load-more run MailAsyncTask, which
 * copies INBOX messages into the provider; each insert reaches the list through the adapter's
 * content observer, which requeries the cursor. Fields shared across these paths: uid (message id
 * anchoring load-more), mailAccount, and selectMap with isSelectMode for multi-select delete.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.CursorFilter;
import com.cmcc.jx.ict.ganzhoushizhi.desktop.OnActionListener;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean.MailEntity;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean.ReceiverMessage;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Attach;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Mail;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * Registered as mXListView's pull listener in findViews, so its onRefresh and onLoadMore are
 * driven by the list's pull gestures.
 */
public class MailBoxFragment extends Fragment implements XListView.IXListViewListener {
    /**
     * 邮箱操作回调
     */
    private interface CompleteListener {
        /**
         * Called from MailLoginAsyncTask.onPostExecute on the main thread with SUCCESS, FAILED
         * (the server rejected the credentials) or AUTH_FAILED (any other MessagingException).
         */
        public void complete(ContactContants.MAILBOX_LOGIN_STATUS status);
    }

    public interface onLoginListener {
        public void Login();
    }

    /**
     * These values serve both as the mailbox id passed to asyncQueryMailBox and as stored
     * sendOrRecv column values; rows with TYPE_DRAFT open in the compose screen instead of the
     * detail screen.
     */
    private static final int TYPE_STAR = 0;
    private static final int TYPE_RECV = 1;
    private static final int TYPE_SEND = 2;
    private static final int TYPE_DRAFT = 3;
    /**
     * Stored as strings in the "star" column; synced mail is always inserted with MAIL_UNSTAR, and
     * the item click tests equality with MAIL_STAR.
     */
    public static final String MAIL_STAR = "0";
    public static final String MAIL_UNSTAR = "1";

    private ImageView mNewMailImageView;

    private LinearLayout mLoginLayout;
    private LinearLayout mListLayout;
    private XListView mXListView;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;

    private LinearLayout mSwitchLayout;
    private TextView mMailBoxTypeTextView;

    private MailAdapter mAdapter;

    /**
     * Built lazily by getSwitchPopupWindow on the first tap of mSwitchLayout and reused
     * afterwards.
     */
    private PopupWindow mSwitchPopupWindow = null; // 弹出框

    /**
     * Set through setData and consumed once after a successful login to open the compose screen
     * with its "eamil" and "name" values; it is nulled afterwards so a later login does not reopen
     * compose.
     */
    private Bundle data;

    private ProviderHandler mProviderHandler;

    /**
     * Set at each login; written into the account column of every synced row and passed to
     * asyncQueryMailBox when the mailbox is switched.
     */
    private String mailAccount = "";
    /**
     * Holds a messageid rather than an IMAP uid: the last row of each provider query, or the last
     * message inserted by a sync. onLoadMore starts from it, and it becomes null once load-more
     * reaches the oldest message.
     */
    private String uid = "";

    /**
     * Both task references are kept so that each one can cancel the other, and so onDestroy and
     * the stop-load broadcast can cancel whichever is still running.
     */
    private MailAsyncTask refreshAsyncTask = null;
    private MailAsyncTask loadMoreAsyncTask;

    private OnActionListener mActionListener;

    private RelativeLayout mTopLayout;
    private RelativeLayout mBackLayout;
    private TextView mSelectTextView;

    /**
     * On the local "mail account change" broadcast, returns to an empty login form and hides the
     * mailbox switcher.
     */
    private BroadcastReceiver mMailAcountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mListLayout.setVisibility(View.GONE);
            mLoginLayout.setVisibility(View.VISIBLE);
            mSwitchLayout.setVisibility(View.GONE);

            mUsernameEditText.setText("");
            mPasswordEditText.setText("");
        }
    };
    /**
     * On the local "mail stop load" broadcast, cancels unfinished sync tasks; their onCancelled
     * then stops the list's refresh or load-more indicator.
     */
    private BroadcastReceiver mMailStopLoadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (refreshAsyncTask != null
                    && refreshAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                refreshAsyncTask.cancel(true);
            }
            if (loadMoreAsyncTask != null
                    && loadMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadMoreAsyncTask.cancel(true);
            }
        }
    };

    /**
     * Used as a set of selected messageids (each key maps to itself); getView reads it for
     * checkbox images and delete turns it into the SQL arguments.
     */
    private HashMap<String, String> selectMap = new HashMap<String, String>();
    /**
     * True between a long press and reset(); while it is set getView shows a checkbox on every
     * row.
     */
    private boolean isSelectMode = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mailbox, container, false);
        findViews(v);
        // AsyncQueryHandler delivers onQueryComplete on the thread that created it, here the main
        // thread, so the adapter can swap cursors directly.
        mProviderHandler = new ProviderHandler(new AsyncQueryHandler(
                getActivity().getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // The last row's messageid becomes the load-more anchor; an empty result leaves
                // uid as it was.
                if (cursor.getCount() > 0) {
                    cursor.moveToPosition(cursor.getCount() - 1);
                    uid = cursor.getString(cursor.getColumnIndex("messageid"));
                    cursor.moveToFirst();
                }

                // changeCursor unregisters and closes the previous cursor, so only the adapter
                // owns cursors from here on.
                mAdapter.changeCursor(cursor);
            }
        });

        // A saved password means the account was accepted before: the list is shown and the app
        // logs in without the form. Otherwise the saved address is prefilled and the switcher
        // stays hidden until login succeeds.
        if (!ContactConfig.User.getEmailPassword().equals("")) {
            mListLayout.setVisibility(View.VISIBLE);
            mLoginLayout.setVisibility(View.GONE);
            login(ContactConfig.User.getEmail(), ContactConfig.User.getEmailPassword());
        } else {
            mUsernameEditText.setText(ContactConfig.User.getEmail());
            mSwitchLayout.setVisibility(View.GONE);
        }

        // Both receivers are registered here and unregistered in onDestroy; these calls must stay
        // paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMailAcountReceiver, new IntentFilter("mail account change"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMailStopLoadReceiver, new IntentFilter("mail stop load"));
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnActionListener; select mode and reset() call it to
        // switch the host's chrome, and a wrong host fails here with a ClassCastException.
        super.onAttach(activity);
        try {
            mActionListener = (OnActionListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + "must implement OnActionListener");
        }
    }

    private void findViews(View v) {
        mUsernameEditText = (EditText) v.findViewById(R.id.et_mailbox_username);
        mPasswordEditText = (EditText) v.findViewById(R.id.et_mailbox_password);

        mSwitchLayout = (LinearLayout) v.findViewById(R.id.mail_base_show_lay);
        mSwitchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the mailbox-type popup anchored below the tapped header.
                getSwitchPopupWindow().showAsDropDown(v);
            }
        });
        mMailBoxTypeTextView = (TextView) v.findViewById(R.id.mail_base_show_title);
        v.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                login();
            }
        });

        mTopLayout = (RelativeLayout) v.findViewById(R.id.layout_top);
        mBackLayout = (RelativeLayout) v.findViewById(R.id.layout_back);
        mSelectTextView = (TextView) v.findViewById(R.id.tv_selectNum);
        v.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow in the selection header leaves select mode and clears the
                // selection.
                reset();
            }
        });

        mLoginLayout = (LinearLayout) v.findViewById(R.id.layout_login);
        mListLayout = (LinearLayout) v.findViewById(R.id.layout_mail);

        mXListView = (XListView) v.findViewById(R.id.lv_mail);
        mXListView.setXListViewListener(this);
        // Load-more stays off until a sync result turns it on in MailAsyncTask.onPostExecute.
        mXListView.setPullLoadEnable(false);
        mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the adapter's single shared cursor moved to this position, so
                // every column has to be read before anything else repositions it.
                Cursor c = (Cursor) parent.getAdapter().getItem(position);
                if (c != null) {
                    MailEntity mailEntity = new MailEntity();
                    mailEntity.setId(c.getString(c.getColumnIndex("messageid")));
                    mailEntity.setUid(c.getString(c.getColumnIndex("uid")));
                    mailEntity.setFrom(c.getString(c.getColumnIndex("sender")));
                    mailEntity.setTo(c.getString(c.getColumnIndex("receiver")));
                    mailEntity.setCc(c.getString(c.getColumnIndex("cc")));
                    mailEntity.setContent(c.getString(c.getColumnIndex("content")));
                    mailEntity.setSubject(c.getString(c.getColumnIndex("subject")));
                    mailEntity.setDate(c.getLong(c.getColumnIndex("senddate")));
                    mailEntity.setHasAttach(c.getInt(c.getColumnIndex("attachment")) == 1);
                    mailEntity.setStar(c.getString(c.getColumnIndexOrThrow("star"))
                            .equals(MAIL_STAR));
                    // Drafts reopen in MailSendActivity flagged with reply "draft" for further
                    // editing; every other row type opens the read-only detail screen.
                    switch (c.getInt(c.getColumnIndex("sendOrRecv"))) {
                        case TYPE_DRAFT:
                            startActivity(new Intent(getActivity(), MailSendActivity.class)
                                    .putExtra("mail", mailEntity).putExtra("reply", "draft"));
                            break;

                        default:
                            startActivity(new Intent(getActivity(), MailDetailActivity.class)
                                    .putExtra("mail", mailEntity));
                            break;
                    }
                }
            }
        });

        mXListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Select mode is entered only when the host listener is present; the pressed mail
                // is added as the first selection and the host is told to switch its UI through
                // onAction.
                if (mActionListener != null) {
                    mActionListener.onAction();
                    mTopLayout.setVisibility(View.GONE);
                    mBackLayout.setVisibility(View.VISIBLE);

                    Cursor c = (Cursor) parent.getAdapter().getItem(position);
                    selectMap.put(c.getString(c.getColumnIndex("messageid")), c.getString(c.getColumnIndex("messageid")));
                    mSelectTextView.setText("已选择1封邮件");
                    isSelectMode = true;

                    // Redraws all rows so each one shows its checkbox.
                    mAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        // Starts with no cursor, so getCount is 0 until the first provider query completes.
        mAdapter = new MailAdapter(null);
        mXListView.setAdapter(mAdapter);

        mNewMailImageView = (ImageView) v.findViewById(R.id.iv_new_mail);
        mNewMailImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MailSendActivity.class));
            }
        });

        ((EditText) v.findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the search box runs the adapter's filter, which queries through
                // doFilter and replaces the list's cursor.
                mAdapter.getFilter().filter(s.toString());
            }
        });
    }

    public void setData(Bundle data) {
        this.data = data;
    }

    /**
     * Delegates to the adapter, which selects every row of its current cursor or clears the
     * selection.
     */
    public void setAllMailSelectStatus(boolean selected) {
        mAdapter.setAllSelected(selected);
    }

    /**
     * Builds one "?" placeholder per selected id, so three selections give "?, ?, ?", and deletes
     * the matching rows from Mail and from Attach with the same arguments; an empty selection only
     * shows a toast.
     */
    public void delete() {
        String ids = "";
        String[] args = selectMap.keySet().toArray(new String[selectMap.size()]);
        for (int i = 0; i < args.length; i++) {
            ids += ids.equals("") ? "?" : ", ?";
        }
        if (ids.equals("") && getActivity() != null) {
            Toast.makeText(getActivity(), "请选择需要删除的邮件！", Toast.LENGTH_LONG).show();
        } else {
            getActivity().getContentResolver().delete(Mail.CONTENT_URI,
                    "messageid in (" + ids + ")", args);

            getActivity().getContentResolver().delete(Attach.CONTENT_URI,
                    "message_id in (" + ids + ")", args);

            // Leaves select mode once the rows are deleted; the list then refreshes through the
            // adapter's content observer.
            reset();
        }
    }

    /**
     * Undoes select mode: tells the host through onCancel, restores the normal header, empties
     * selectMap and redraws the rows without checkboxes.
     */
    private void reset() {
        if (mActionListener != null) {
            mActionListener.onCancel();
            mTopLayout.setVisibility(View.VISIBLE);
            mBackLayout.setVisibility(View.GONE);
            selectMap.clear();
            isSelectMode = false;

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false when the back press was used to leave select mode, and true when the caller
     * should handle it normally.
     */
    public boolean backByBackEvent() {
        if (isSelectMode) {
            reset();
            return false;
        }
        return true;
    }

    /**
     * A focusable popup with a background and outside-touch enabled, so tapping outside it closes
     * it; each of its four entries gets a listener bound to one mailbox type.
     */
    private PopupWindow getSwitchPopupWindow() {
        if (mSwitchPopupWindow == null) {
            View contentView = getActivity().getLayoutInflater().inflate(
                    R.layout.popup_switch_maibox, null, true);
            mSwitchPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mSwitchPopupWindow.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.public_bg_light_nm));
            mSwitchPopupWindow.setOutsideTouchable(true);

            contentView.findViewById(R.id.type_star).setOnClickListener(
                    new OnMailBoxSwitchClickListener(TYPE_STAR));
            contentView.findViewById(R.id.type_recv).setOnClickListener(
                    new OnMailBoxSwitchClickListener(TYPE_RECV));
            contentView.findViewById(R.id.type_send).setOnClickListener(
                    new OnMailBoxSwitchClickListener(TYPE_SEND));
            contentView.findViewById(R.id.type_draft).setOnClickListener(
                    new OnMailBoxSwitchClickListener(TYPE_DRAFT));
        }

        return mSwitchPopupWindow;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void login(String username, String password) {
        mailAccount = username;
        mProviderHandler.asyncQueryMailBox(username, TYPE_RECV);

        MailLoginAsyncTask loginAsyncTask = new MailLoginAsyncTask("imap."
                + username.substring(username.indexOf("@") + 1), username, password, "imap");
        loginAsyncTask.setCompleteListener(new CompleteListener() {

            @Override
            public void complete(ContactContants.MAILBOX_LOGIN_STATUS status) {
                switch (status) {
                    case SUCCESS:
                        // A visible login form means the user typed these credentials, so they are
                        // saved from the fields; an automatic login leaves the saved values
                        // unchanged.
                        if (mLoginLayout.getVisibility() == View.VISIBLE) {
                            ContactConfig.User.setEmailPassword(mPasswordEditText.getText()
                                    .toString());
                            ContactConfig.User.setEmail(mUsernameEditText.getText().toString());
                        }
                        if (mSwitchLayout.getVisibility() == View.GONE) {
                            mSwitchLayout.setVisibility(View.VISIBLE);
                        }
                        mLoginLayout.setVisibility(View.GONE);
                        mListLayout.setVisibility(View.VISIBLE);
                        if (mNewMailImageView.getVisibility() == View.GONE) {
                            mNewMailImageView.setVisibility(View.VISIBLE);
                        }

                        // Starts a refresh on the list so the inbox is synced right after login.
                        mXListView.startRefresh();

                        if (data != null) {
                            startActivity(new Intent(getActivity(), MailSendActivity.class)
                                    .putExtra("eamil", data.getString("eamil")).putExtra("name",
                                            data.getString("name")));
                            data = null;
                        }
                        break;
                    // FAILED means the server rejected the account or password; AUTH_FAILED covers
                    // any other connection error. Both return to the form with the saved address
                    // restored.
                    case FAILED:
                        Toast.makeText(getActivity(), "账号或者密码错误！请重新输入", Toast.LENGTH_LONG).show();
                        mUsernameEditText.setText(ContactConfig.User.getEmail());
                        mListLayout.setVisibility(View.GONE);
                        mLoginLayout.setVisibility(View.VISIBLE);
                        break;
                    case AUTH_FAILED:
                        Toast.makeText(getActivity(), "登录失败！", Toast.LENGTH_LONG).show();
                        mUsernameEditText.setText(ContactConfig.User.getEmail());
                        mListLayout.setVisibility(View.GONE);
                        mLoginLayout.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
        });
        // From Honeycomb on, execute() runs tasks one at a time on a serial executor; the thread
        // pool lets login run beside a sync task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loginAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            loginAsyncTask.execute();
    }

    private void login() {
        String username = mUsernameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        // Input made only of spaces counts as empty and never reaches the network.
        if (username.trim().equals("") || password.trim().equals("")) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "请输入您的邮箱账号与密码！", Toast.LENGTH_LONG).show();
            }
            return;
        }

        login(username, password);
    }

    /**
     * Refresh and load-more write to the same provider and to uid, so a running load-more is
     * cancelled first. The refresh starts from the saved id of the newest message seen so far.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onRefresh() {
        // 停止加载更多
        if (loadMoreAsyncTask != null
                && loadMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadMoreAsyncTask.cancel(true);
        }
        refreshAsyncTask = new MailAsyncTask(ContactConfig.Mail.getRecentlyUID(), true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            refreshAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            refreshAsyncTask.execute();
    }

    /**
     * Cancels a running refresh, then loads older mail starting from uid; a null uid makes
     * doInBackground return "-1" at once, which turns load-more off.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onLoadMore() {
        if (refreshAsyncTask != null
                && refreshAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            refreshAsyncTask.cancel(true);
        }
        loadMoreAsyncTask = new MailAsyncTask(uid, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loadMoreAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            loadMoreAsyncTask.execute();
    }

    @Override
    public void onDestroy() {
        // Unfinished tasks are cancelled before the receivers are unregistered, so no callback
        // runs after the fragment is gone.
        if (refreshAsyncTask != null
                && refreshAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            refreshAsyncTask.cancel(true);
        }
        if (loadMoreAsyncTask != null
                && loadMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadMoreAsyncTask.cancel(true);
        }

        if (mMailAcountReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMailAcountReceiver);
        }
        if (mMailStopLoadReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMailStopLoadReceiver);
        }

        super.onDestroy();
    }

    /**
     * Checks credentials by opening a store once and closing it again. The Session it builds is
     * saved in ContactApplication whatever the outcome, and MailAsyncTask reuses it.
     */
    private class MailLoginAsyncTask extends AsyncTask<String, Integer, ContactContants.MAILBOX_LOGIN_STATUS> {
        private CompleteListener listener;
        private String host;
        private String protocol;
        private String username;
        private String password;

        public MailLoginAsyncTask(String host, String username, String password, String protocol) {
            this.host = host;
            this.username = username;
            this.password = password;
            this.protocol = protocol;
        }

        @Override
        protected ContactContants.MAILBOX_LOGIN_STATUS doInBackground(String... params) {
            // Stays AUTH_FAILED unless the connect succeeds or throws an
            // AuthenticationFailedException.
            ContactContants.MAILBOX_LOGIN_STATUS status = ContactContants.MAILBOX_LOGIN_STATUS.AUTH_FAILED;
            mailAuthenticator authenticator = new mailAuthenticator(username, password);
            Properties p = new Properties();
            p.setProperty("mail.store.protocol", protocol.toLowerCase());
            p.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
            // Host and STARTTLS properties are set only for "pop3" and "imap"; any other protocol
            // gets neither.
            if (protocol.toLowerCase().equals("pop3")) {
                p.setProperty("mail.pop3.host", host);
                p.setProperty("mail.pop3.starttls.enable", "true");
            } else if (protocol.toLowerCase().equals("imap")) {
                p.setProperty("mail.imap.host", host);
                p.setProperty("mail.imap.starttls.enable", "true");
            }
            // Session.getInstance builds a new session each call, so the stored session always
            // carries the latest credentials.
            Session session = Session.getInstance(p, authenticator);
            ContactApplication.setSession(session);

            Store store = null;
            try {
                store = session.getStore(protocol.toLowerCase());
                // AuthenticationFailedException is a subclass of MessagingException, so its catch
                // clause must stay first or every failure would be reported as AUTH_FAILED.
                store.connect(host, username, password);
                status = ContactContants.MAILBOX_LOGIN_STATUS.SUCCESS;
            } catch (AuthenticationFailedException e) {
                e.printStackTrace();
                status = ContactContants.MAILBOX_LOGIN_STATUS.FAILED;
            } catch (MessagingException e) {
                e.printStackTrace();
                status = ContactContants.MAILBOX_LOGIN_STATUS.AUTH_FAILED;
            } finally {
                MailSender.closeStore(store);
            }
            return status;
        }

        @Override
        protected void onPostExecute(ContactContants.MAILBOX_LOGIN_STATUS result) {
            if (listener != null) {
                listener.complete(result);
            }
        }

        public void setCompleteListener(CompleteListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Copies INBOX messages into the Mail provider. It returns "-1" when there is nothing more to
     * load, "0" otherwise (an exception also ends in "0"), and null when cancelled mid-walk, in
     * which case onCancelled runs instead of onPostExecute.
     */
    private class MailAsyncTask extends AsyncTask<String, Integer, String> {
        private String startuid;
        private int pageSize;
        private boolean isRefresh;

        public MailAsyncTask(String startuid, boolean isRefresh) {
            this.startuid = startuid;
            // The page size is read once per task, so a changed limit applies from the next pull.
            this.pageSize = ContactConfig.Mail.getUpdateSizeLimit();
            this.isRefresh = isRefresh;
        }

        @Override
        protected String doInBackground(String... params) {
            Session session = ContactApplication.getSession();

            // When the app has no stored session yet, one is rebuilt from the saved address and
            // password with the same IMAP properties the login task uses.
            if (session == null) {
                mailAuthenticator authenticator = new mailAuthenticator(
                        ContactConfig.User.getEmail(), ContactConfig.User.getEmailPassword());
                String host = "imap."
                        + ContactConfig.User.getEmail()
                        .substring(ContactConfig.User.getEmail().indexOf("@") + 1);
                Properties p = new Properties();
                p.setProperty("mail.store.protocol", "imap");
                p.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
                p.setProperty("mail.imap.host", host);
                p.setProperty("mail.imap.starttls.enable", "true");
                session = Session.getInstance(p, authenticator);
                ContactApplication.setSession(session);
            }

            Store store = null;
            try {
                store = session.getStore("imap");
                if (!store.isConnected())
                    store.connect("imap."
                            + ContactConfig.User.getEmail().substring(
                            ContactConfig.User.getEmail().indexOf("@") + 1), ContactConfig.User
                            .getEmail(), ContactConfig.User.getEmailPassword());
                Folder folder = store.getFolder("INBOX");
                // READ_WRITE is required because folder.close(true) below expunges messages marked
                // deleted.
                folder.open(Folder.READ_WRITE);
                int count = folder.getMessageCount();
                // An empty inbox or a null anchor ends the task with "-1", which disables
                // load-more in onPostExecute.
                if (count == 0 || startuid == null) {
                    return "-1";
                }
                javax.mail.Message[] messages = folder.getMessages();
                ContentValues mValues = new ContentValues();

                // Refresh walks newest-first and stops at the saved newest id. Deleted messages,
                // messages without a Message-ID and ids already in the provider are skipped, so
                // repeated refreshes add no duplicate rows.
                if (isRefresh) {
                    // Walks from the newest message (index count - 1) downwards. With no recorded
                    // start id, at most pageSize messages are read: count 100 and pageSize 20 read
                    // indices 99 down to 80, a smaller inbox all of them. With a recorded id, the
                    // bound is 0 and the walk ends at the break below.
                    for (int i = count - 1; i >= (startuid.equals("") ? Math.max(count - pageSize, 0) : 0); i--) {
                        ReceiverMessage receiverMessage = new ReceiverMessage(
                                (MimeMessage) messages[i]);
                        // Checked before and after each message, so a cancel takes effect within
                        // one message's work.
                        if (isCancelled()) {
                            return null;
                        }
                        if (startuid.equals(receiverMessage.getMessageId())) {
                            break;
                        }
                        if (!receiverMessage.getMimeMessage().isSet(Flags.Flag.DELETED)
                                && receiverMessage.getMessageId() != null
                                && !isMailAlreadyStoraged(receiverMessage.getMessageId())) {

                            mValues.clear();
                            mValues.put("sender", receiverMessage.getFrom());
                            // setAttachFlag must run before isAttachflag is read below.
                            receiverMessage.setAttachFlag(receiverMessage.getMimeMessage());
                            mValues.put(
                                    "uid",
                                    receiverMessage
                                            .getUid(folder,
                                                    receiverMessage.getMimeMessage(),
                                                    true));
                            mValues.put("account", mailAccount);
                            mValues.put("attachment", receiverMessage.isAttachflag());
                            mValues.put("messageid", receiverMessage.getMessageId());
                            mValues.put("senddate", receiverMessage.getSentDate());
                            mValues.put("subject", receiverMessage.getSubject());
                            // Status 2 marks an unread mail, which getView shows with the unread
                            // icon; every other message is stored as 3.
                            mValues.put("status",
                                    receiverMessage.isNew() ? 2 : 3);
                            mValues.put("sendOrRecv", TYPE_RECV);
                            mValues.put("receiver",
                                    receiverMessage.getMailAddress("TO"));
                            mValues.put("cc", receiverMessage.getMailAddress("CC"));
                            // getMailTextContent fills the body that getBodyText returns next, so
                            // this call must come first.
                            receiverMessage.getMailTextContent((MimeMessage) messages[i], false,
                                    true);
                            mValues.put("content",
                                    receiverMessage.getBodyText());
                            mValues.put("star", MAIL_UNSTAR);
                            // Each insert notifies the provider, which makes the adapter's
                            // observer requery the list while the sync goes on.
                            if (getActivity() != null)
                                getActivity().getContentResolver().insert(Mail.CONTENT_URI,
                                        mValues);
                            // The saved newest id moves only when the newest message itself is
                            // inserted; if that one was already stored, the saved id stays where
                            // it was.
                            if (i == (count - 1)) {
                                ContactConfig.Mail.setRecentlyUID(receiverMessage.getMessageId());
                            }
                            // On a first sync (empty anchor) uid follows every insert, so it ends
                            // on the oldest message inserted, where load-more continues.
                            if (startuid.equals("")) {
                                uid = receiverMessage.getMessageId();
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    }
                } else {
                    // First finds the anchor's index; if the anchor is not in the folder the loop
                    // runs out and i ends at -1.
                    int i;
                    for (i = count - 1; i >= 0; i--) {
                        ReceiverMessage receiverMessage = new ReceiverMessage(
                                (MimeMessage) messages[i]);
                        if (isCancelled()) {
                            return null;
                        }
                        if (startuid.equals(receiverMessage.getMessageId())) {
                            break;
                        }
                    }

                    // load one page of messages older than the last loaded one
                    int end = ((i - 1 - pageSize) <= 0) ? -1 : i - 1 - pageSize;
                    // With the anchor at i = 50 and pageSize 20, end is 29 and indices 49 to 30
                    // are read. If 50 - 1 - 20 were 0 or less, end would be -1 and the walk would
                    // go down to index 0. With no anchor (i = -1) the loop never runs.
                    for (i = i - 1; i > end; i--) {
                        ReceiverMessage receiverMessage = new ReceiverMessage(
                                (MimeMessage) messages[i]);
                        if (!receiverMessage.getMimeMessage().isSet(Flags.Flag.DELETED)
                                && receiverMessage.getMessageId() != null
                                && !isMailAlreadyStoraged(receiverMessage.getMessageId())) {

                            mValues.clear();
                            mValues.put("sender", receiverMessage.getFrom());
                            receiverMessage.setAttachFlag(receiverMessage.getMimeMessage());
                            mValues.put("uid", receiverMessage.getUid(folder, receiverMessage.getMimeMessage(), true));
                            mValues.put("status", receiverMessage.isNew() ? 2 : 3);
                            mValues.put("account", mailAccount);
                            mValues.put("attachment", receiverMessage.isAttachflag());
                            mValues.put("messageid", receiverMessage.getMessageId());
                            mValues.put("senddate", receiverMessage.getSentDate());
                            mValues.put("subject", receiverMessage.getSubject());
                            mValues.put("sendOrRecv", TYPE_RECV);
                            mValues.put("receiver",
                                    receiverMessage.getMailAddress("TO"));
                            mValues.put("cc", receiverMessage.getMailAddress("CC"));
                            receiverMessage.getMailTextContent((MimeMessage) messages[i], false,
                                    true);
                            mValues.put("content", receiverMessage.getBodyText());
                            mValues.put("star", MAIL_UNSTAR);
                            if (getActivity() != null)
                                getActivity().getContentResolver().insert(Mail.CONTENT_URI,
                                        mValues);
                            // uid follows each insert, so the next load-more starts below the
                            // oldest message stored in this pass.
                            uid = receiverMessage.getMessageId();
                            if (isCancelled()) {
                                return null;
                            }
                        }
                    }
                    // The loop ends with i == end, so i is negative only when end was -1, meaning
                    // the oldest message was reached (or no anchor was found). uid is then cleared
                    // and "-1" turns load-more off.
                    if (i < 0) {
                        uid = null;
                        return "-1";
                    }
                }
                if (folder.isOpen()) {
                    // close(true) expunges messages marked deleted before closing.
                    folder.close(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // closing the store also closes the folder on the early returns and errors
                MailSender.closeStore(store);
            }

            return "0";
        }

        @Override
        protected void onCancelled() {
            // A cancelled task gets no onPostExecute, so its indicator is stopped here.
            if (!isRefresh) {
                mXListView.stopLoadMore();
            } else {
                mXListView.stopRefresh();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isRefresh) {
                mXListView.stopLoadMore();
            } else {
                mXListView.stopRefresh();
            }

            // result is not null here: a task that returns null has been cancelled and gets
            // onCancelled instead. The refresh time is stamped only for refreshes, and load-more
            // is enabled only while older mail may remain.
            if (result != null) {
                if (isRefresh) {
                    mXListView.setRefreshTime(new SimpleDateFormat("MM-dd HH:mm")
                            .format(new Date()));
                }
                if (result.equals("-1") && mXListView != null) {
                    mXListView.setPullLoadEnable(false);
                } else {
                    mXListView.setPullLoadEnable(true);
                }

            }
        }
    }

    /**
     * Looks up any stored row with this messageid, in any account or mailbox; an existing row
     * makes the sync skip the message. The cursor is closed on every path by the finally block.
     */
    private boolean isMailAlreadyStoraged(String messageid) {
        Cursor c = null;
        try {
            c = getActivity().getContentResolver().query(Mail.CONTENT_URI, null,
                    "messageid=?", new String[] {
                            messageid
                    }, null);
            if (c == null) {
                return false;
            } else if (c.moveToNext()) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Binds the mail cursor to list rows, serves as the search client for CursorFilter, and
     * watches the cursor for provider changes so inserts and deletes show without a new query.
     */
    private class MailAdapter extends BaseAdapter implements Filterable, CursorFilter.CursorFilterClient {
        private LayoutInflater mInflater;
        private Cursor mCursor;
        private static final int ACTION_QUERY = 0;
        private static final int ACTION_REFRESH = 1;
        /**
         * Created on the main thread, so ACTION_REFRESH notifies the list there. ACTION_QUERY runs
         * the requery there first, where the list reads the same cursor.
         */
        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_QUERY:
                        // requery runs on the main thread, where getView reads the same cursor,
                        // and the list is notified only after that, through a second message.
                        mCursor.requery();
                        mHandler.sendEmptyMessage(ACTION_REFRESH);
                        break;
                    case ACTION_REFRESH:
                        notifyDataSetChanged();
                        break;

                    default:
                        break;
                }
            }
        };

        protected MailContentObserver mChangeObserver;
        protected CursorFilter mCursorFilter;

        /**
         * An observer is created even for a null cursor, so any cursor given later through
         * changeCursor can register it.
         */
        public MailAdapter(Cursor c) {
            mCursor = c;
            mInflater = LayoutInflater.from(getActivity());
            mChangeObserver = new MailContentObserver(mHandler);
            if (c != null) {
                c.registerContentObserver(mChangeObserver);
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            if (cursor == mCursor) {
                return;
            }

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

        @Override
        public int getCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            // The shared cursor is moved and returned itself, not a row copy, so callers must read
            // it before the next move.
            mCursor.moveToPosition(position);
            return mCursor;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since the cursor offers no stable row id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View item = convertView;
            ViewHolder mHolder;

            // Must come before any column read, because the cursor is shared with getItem and
            // setAllSelected.
            mCursor.moveToPosition(position);

            if (item == null) {
                item = mInflater.inflate(R.layout.item_mail_recv, parent, false);
                mHolder = new ViewHolder();
                mHolder.mAttachment = (ImageView) item.findViewById(R.id.iv_attachment);
                mHolder.mUnread = (ImageView) item.findViewById(R.id.iv_unread);
                mHolder.mSender = (TextView) item.findViewById(R.id.tv_sender);
                mHolder.mDate = (TextView) item.findViewById(R.id.tv_date);
                mHolder.mSubject = (TextView) item.findViewById(R.id.tv_subject);
                mHolder.mStatus = (ImageView) item.findViewById(R.id.iv_state);
                item.setTag(mHolder);
            } else {
                // A recycled row keeps its ViewHolder in the tag, so the lookups are not repeated.
                mHolder = (ViewHolder) convertView.getTag();
            }

            // show only the display name part of the sender address
            String sender = mCursor.getString(mCursor.getColumnIndex("sender"));
            int index_left = sender.indexOf("<");
            int index_at = sender.indexOf("@");
            if (index_at >= 0 && index_left >= 0) {
                if (index_left == 0) {

                    sender = sender.substring(1, index_at);
                } else if (index_at > index_left && index_left != -1) {
                    sender = sender.substring(0, index_left);
                } else {
                    sender = sender.substring(0, index_at);
                }
            }
            mHolder.mSender.setText(sender);
            mHolder.mDate.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(mCursor
                    .getLong(mCursor.getColumnIndex("senddate")))));
            mHolder.mSubject.setText(mCursor.getString(mCursor
                    .getColumnIndex("subject")));
            // Status 2 is the unread value written by MailAsyncTask.
            mHolder.mUnread.setVisibility(mCursor.getInt(mCursor
                    .getColumnIndex("status")) == 2 ? View.VISIBLE
                    : View.GONE);
            mHolder.mAttachment.setVisibility(mCursor.getInt(mCursor
                    .getColumnIndex("attachment")) == 1 ? View.VISIBLE : View.GONE);

            // The checkbox image reflects selectMap membership, so it survives row recycling and
            // requeries.
            if (isSelectMode) {
                mHolder.mStatus.setVisibility(View.VISIBLE);
                if (selectMap.containsKey(mCursor.getString(mCursor.getColumnIndex("messageid")))) {
                    mHolder.mStatus.setImageResource(R.drawable.bg_cks_pressed);
                } else {
                    mHolder.mStatus.setImageResource(R.drawable.bg_cks_normal);
                }
            } else {
                mHolder.mStatus.setVisibility(View.GONE);
            }

            // A new listener is bound on every bind because a recycled row may now show a
            // different mail.
            mHolder.mStatus.setOnClickListener(new onCheckClickListener(mCursor.getString(mCursor.getColumnIndex("messageid"))));

            return item;
        }

        private class ViewHolder {
            TextView mSender;
            TextView mDate;
            TextView mSubject;
            ImageView mUnread;
            ImageView mAttachment;
            ImageView mStatus;
        }

        /**
         * Positions the cursor before the first row so moveToNext visits every row, including only
         * rows that match the current search; deselecting clears the whole map. The header count
         * is then refreshed.
         */
        public void setAllSelected(boolean isSelected) {
            if (isSelected) {
                mCursor.moveToPosition(-1);
                while (mCursor.moveToNext()) {
                    String id = mCursor.getString(mCursor.getColumnIndex("messageid"));
                    if (!selectMap.containsKey(id)) {
                        selectMap.put(id, id);
                    }
                }
            } else {
                selectMap.clear();
            }
            mSelectTextView.setText("已选择" + selectMap.size() + "封邮件");
            notifyDataSetChanged();
        }

        private class onCheckClickListener implements View.OnClickListener {
            private String id;

            public onCheckClickListener(String id) {
                this.id = id;
            }

            /**
             * Toggles the mail's membership in selectMap, then updates the header count and
             * redraws.
             */
            @Override
            public void onClick(View v) {
                if (selectMap.containsKey(id)) {
                    selectMap.remove(id);
                } else {
                    selectMap.put(id, id);
                }

                mSelectTextView.setText("已选择" + selectMap.size() + "封邮件");
                notifyDataSetChanged();
            }

        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return null;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return doFilter(constraint.toString());
        }

        /**
         * A non-empty filter matches sender, receiver, cc, subject or content by LIKE: "report"
         * becomes "%report%", and "%" or "_" typed by the user act as wildcards. Both branches
         * return only received rows (sendOrRecv equal to TYPE_RECV), newest first, whatever
         * mailbox is shown.
         */
        private Cursor doFilter(String filter) {
            if (!TextUtils.isEmpty(filter)) {
                String like = "%" + filter + "%";
                return getActivity()
                        .getContentResolver()
                        .query(Mail.CONTENT_URI,
                                null,
                                "sendOrRecv="
                                        + String.valueOf(TYPE_RECV)
                                        + " and (sender like ? or receiver like ?"
                                        + " or cc like ? or subject like ?"
                                        + " or content like ?)",
                                new String[] {
                                        like, like, like, like, like
                                },
                                "senddate desc");
            }
            return getActivity()
                    .getContentResolver()
                    .query(Mail.CONTENT_URI, null,
                            "sendOrRecv=?",
                            new String[] {
                                    String.valueOf(TYPE_RECV)
                            }, "senddate desc");
        }

        @Override
        public Cursor getCursor() {
            return mCursor;
        }

        @Override
        public Filter getFilter() {
            if (mCursorFilter == null) {
                mCursorFilter = new CursorFilter(this);
            }
            return mCursorFilter;
        }

        /**
         * Provider change callbacks arrive through the adapter's handler; onChange posts a
         * runnable that sends ACTION_QUERY, and the requery runs on the main thread.
         */
        private class MailContentObserver extends ContentObserver {

            private Handler mHandler;
            private Runnable mRunnable = new Runnable() {

                @Override
                public void run() {
                    mHandler.sendEmptyMessage(ACTION_QUERY);
                }
            };

            public MailContentObserver(Handler handler) {
                super(handler);
                mHandler = handler;
            }

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                // A closed cursor is not requeried; changeCursor closes the old cursor and moves
                // the observer to the new one.
                if (mCursor != null && !mCursor.isClosed()) {
                    mHandler.post(mRunnable);
                }
                super.onChange(selfChange);
            }
        }
    }

    /**
     * Each instance is bound to one mailbox type: a tap relabels the header, queries that mailbox
     * for the current account and closes the popup.
     */
    private class OnMailBoxSwitchClickListener implements View.OnClickListener {
        int type;

        public OnMailBoxSwitchClickListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            String name = "";
            switch (type) {
                case TYPE_STAR:
                    name = "星号箱";
                    break;
                case TYPE_RECV:
                    name = "收件箱";
                    break;
                case TYPE_SEND:
                    name = "发件箱";
                    break;
                case TYPE_DRAFT:
                    name = "草稿箱";
                    break;

                default:
                    break;
            }
            mMailBoxTypeTextView.setText(name);
            mProviderHandler.asyncQueryMailBox(mailAccount, type);

            // Pull to refresh and load-more are enabled only for the inbox, since the sync code
            // writes only received mail.
            mXListView.setPullLoadEnable(type == TYPE_RECV);
            mXListView.setPullRefreshEnable(type == TYPE_RECV);
            getSwitchPopupWindow().dismiss();
        }
    }
}
