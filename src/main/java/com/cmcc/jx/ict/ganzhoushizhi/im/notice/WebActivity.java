/*
 * Shows a page in a WebView from the url, id and title extras, restoring them from saved state
 * when the activity is recreated. A url that Util.isURL rejects is treated as a path under a fixed
 * server base. When an id is given, the read status is reported to the server and the read-list
 * link stays visible. Page scripts get two bridges: "contact", for feedback and for sharing to
 * WeChat chat, WeChat Moments, QQ or SMS, and "user", which returns the mobile number. The WeChat
 * and QQ clients are created lazily on the first share. WeChat results come back through
 * onNewIntent and onResp, and QQ results through onActivityResult and qqShareListener.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.notice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.more.FeedbackActivity;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends Activity implements View.OnClickListener,IWXAPIEventHandler {

    /**
     * url, id and title default to empty strings and are filled from the intent extras or from the
     * saved bundle.
     */
    private String url = "";

    private String id="";

    private String title="";

    private WebView wb;
    private ProgressBar pb;
    private IWXAPI api;
    private Tencent mTencent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // A fresh start reads the intent extras. A recreation reads the bundle written in
        // onSaveInstanceState under the same keys.
        if (null == savedInstanceState) {
            if (getIntent().hasExtra("url")) {
                url = getIntent().getStringExtra("url");
            }
            if (getIntent().hasExtra("id")) {
                id = getIntent().getStringExtra("id");
            }
            if (getIntent().hasExtra("title")) {
                title = getIntent().getStringExtra("title");
            }
        } else {
            url = savedInstanceState.getString("url");
            id = savedInstanceState.getString("id");
            title = savedInstanceState.getString("title");
        }
        findViews();
        initWebViewSettings();
        if (!TextUtils.isEmpty(title)) {

            ((TextView) findViewById(R.id.tv_title)).setText(title);
        }
        // Anything Util.isURL rejects is appended to the fixed server base as a relative path.
        wb.loadUrl(!Util.isURL(url) ? "http://203.0.113.10:9090/gzsns/" + url : url);
        // Without an id, nothing is reported and the read-list link is hidden, since
        // NewsReadListActivity needs that id.
        if (!TextUtils.isEmpty(id)) {
            notifyReadStatusToServer(id);
        } else {
            findViewById(R.id.tv_read_list).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("url", url);
        outState.putString("id", id);
        outState.putString("title", title);
        super.onSaveInstanceState(outState);
    }

    private void findViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_read_list).setOnClickListener(this);

        wb = (WebView) findViewById(R.id.wv);
        pb = (ProgressBar) findViewById(R.id.pb);
    }

    private void initWebViewSettings() {
        // Loading empty data with a null base URL leaves about:blank as the first history entry,
        // and onKeyDown checks for that entry.
        wb.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        // 获取WebSettings
        WebSettings webSettings = wb.getSettings();
        // 设置支持 JavaScript脚本
        webSettings.setJavaScriptEnabled(true);
        // 允许 JavaScript 自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置可以访问文件
        webSettings.setAllowFileAccess(true);
        // 设置自动加载图片
        webSettings.setLoadsImagesAutomatically(true);

        // Every load goes to the network and skips the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The bridges are added only on API 17 and later, where only @JavascriptInterface methods
        // are reachable from scripts. On older devices, pages find contact and user undefined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wb.addJavascriptInterface(new Contact(), "contact");// Contact类对象映射到js的contact对象
            wb.addJavascriptInterface(new UserInfo(), "user");
        }
        // 设置声明MyWebChromeClient类对象加入MyWebChromeClient功能
        wb.setWebChromeClient(new MyWebChromeClient());

        // 设置WebViewClient，在当前WebView内处理同一站点的跳转；其他站点的页面交给系统浏览器，
        // 不在带有 contact/user 接口的WebView里打开
        wb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Schemes without a host, such as tel: or mailto:, give a null host and so take
                // the external-app branch.
                String host = Uri.parse(url).getHost();
                if (host != null && view.getUrl() != null && host.equalsIgnoreCase(Uri.parse(view.getUrl()).getHost())) {
                    view.loadUrl(url); // 使用当前WebView处理跳转
                } else {
                    try {
                        // Any link to a different host is handed to the system. If no app can open
                        // it, the exception is caught and the current page stays.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // 没有能打开该链接的应用，留在当前页面
                    }
                }
                // Always true, because both branches handle the navigation themselves and the
                // WebView must not load the URL again.
                return true; // true:webview处理url;false:系统处理url
            }
        });
    }

    // 继承WebChromeClient进行监控并实现方法
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            pb.setProgress(newProgress);
            if (newProgress == 100) {
                pb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back walks the WebView history first. If going back lands on the initial about:blank
        // entry, the default back handling runs and closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && wb.canGoBack()) {
            wb.goBack();
            if (!(wb.getUrl().equals("about:blank") || wb.getUrl() == null)) {
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                finish();
                break;
            }
            case R.id.tv_read_list: {
                startActivity(new Intent(this,
                        NewsReadListActivity.class).putExtra("id", id));
                break;
            }
        }
    }

    /**
     * Read report sent without waiting for the outcome: both listeners ignore the result. It uses
     * the same 20-second timeout and 3 retries as the other requests.
     */
    private void notifyReadStatusToServer(String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "toRead");
        params.put("mobile_no", ContactConfig.User.getMobile());
        params.put("id", id);
        StringRequest mRequest = new StringRequest(URLHandler.getRequest(
                "User", params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3,
                1.0f));
        ContactApplication.getRequestQueue().add(mRequest);
    }

    /**
     * Exposed to page scripts as "contact". Its methods are called from the WebView's bridge
     * thread.
     */
    public class Contact {

        @JavascriptInterface
        public void gotoFeedback() {
            startActivity(new Intent(WebActivity.this, FeedbackActivity.class));
        }

        @JavascriptInterface
        public void share(String type, String url, String title, String content) {
            // The WeChat API is created and registered on the first share. The current intent is
            // passed to handleIntent in case it carries a WeChat callback.
            if(api==null) {
                api = WXAPIFactory.createWXAPI(WebActivity.this,
                        "YOUR_WX_APP_ID", true);
                api.registerApp("YOUR_WX_APP_ID");
                api.handleIntent(getIntent(), WebActivity.this);
            }
            if(mTencent==null){
                mTencent=Tencent.createInstance("YOUR_QQ_APP_ID", WebActivity.this);
            }
            // "WX" shares to a chat and "PYQ" to Moments, "QQ" goes to shareToQQ and "SMS" opens
            // the messaging app. Any other type is ignored.
            if (type.equals("WX")) {
                ShareToWX(false, url, title, content);
            } else if (type.equals("PYQ")) {
                ShareToWX(true, url, title, content);
            } else if (type.equals("QQ")) {
                shareToQQ(url, title, content);
            } else if(type.equals("SMS")){
                // Opens the messaging app with content prefilled as the message body. No recipient
                // is set.
                startActivity(new Intent(Intent.ACTION_VIEW).putExtra("sms_body",content).setType("vnd.android-dir/mms-sms"));
            }
        }
    }

    /**
     * Exposed to page scripts as "user", so a page can read the logged-in mobile number.
     */
    public class UserInfo {

        @JavascriptInterface
        public String getMobileNumber() {
            return ContactConfig.User.getMobile();
        }
    }

    private void ShareToWX(boolean toTimeline, String url, String title, String content) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        // The app launcher icon is used as the share thumbnail and converted to bytes for the
        // message.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        msg.thumbData = Util.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // toTimeline chooses between posting to Moments and sending to a chat.
        req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Builds the transaction tag from the type plus the current time in milliseconds, for
        // example "webpage" followed by the time. A null type gives the time alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Reports QQ share results: errors show the SDK's message, success shows a fixed toast, and
     * cancellation is silent.
     */
    private IUiListener qqShareListener=new IUiListener() {
        @Override
        public void onError(UiError error) {
            Toast.makeText(getApplicationContext(),error.errorMessage,Toast.LENGTH_LONG).show();
        }
        @Override
        public void onComplete(Object response) {
            Toast.makeText(getApplicationContext(),"分享成功!",Toast.LENGTH_LONG).show();
        }
        @Override
        public void onCancel() {

        }
    };
    /**
     * The share title is a fixed string and the page title goes in as the summary. Only the url
     * and title arguments are sent.
     */
    public void shareToQQ(String url,String title,String content){
        Bundle params = new Bundle();
        params.putString("title", "集团通讯录");
        params.putString("targetUrl", url);
        params.putString("summary",title);
        params.putString("appName",getResources().getString(R.string.app_name));
        params.putInt("req_type", 1);
        // mTencent is created only inside share(), so calling this public method before any share
        // does nothing.
        if (null != mTencent) {
            mTencent.shareToQQ(this, params, qqShareListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to the QQ SDK so it can route its own callback to
        // qqShareListener. For the QQ request code, an OK result is also passed to
        // handleResultData.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        if (requestCode == 10103) {
            if (resultCode == RESULT_OK) {
                Tencent.handleResultData(data, qqShareListener);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the newest intent. WeChat replies arrive this
        // way and are handled only once the API exists.
        setIntent(intent);
        if(api!=null)
             api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Maps the WeChat error code to a message resource, and any code not listed shows the
        // unknown-error text.
        int result=0;
        switch (baseResp.errCode) {

            case BaseResp.ErrCode.ERR_OK:
                result=R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result=R.string.errcode_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result=R.string.errcode_deny;
                break;
            default:
                result=R.string.errcode_unknown;
                break;
        }
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The QQ client is released only if a share created it.
        if(mTencent!=null){
            mTencent.releaseResource();
        }
    }
}
