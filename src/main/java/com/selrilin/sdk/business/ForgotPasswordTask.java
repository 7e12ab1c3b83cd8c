/*
 * Turns the JSON answer of the forgot-password HTTP GET into a single listener callback. A body
 * whose msg is "success" calls onSuccess, and any other msg has its errcode mapped to a fixed
 * failure text. An empty body is reported as a network failure, and any parsing error as a data
 * error.
 */
package com.selrilin.sdk.business;

import android.text.TextUtils;

import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.HttpGetTask;
import com.selrilin.sdk.utils.MyLogger;

import org.json.JSONObject;

/**
 * @包名 com.selrilin.sdk.business
 * @类描述  找回密码
 */
public class ForgotPasswordTask extends HttpGetTask {

    private static final String ERROR_MSG_PHONE_EMPTY="该账户未绑定手机号，无法使用找回密码功能";
    private static final String ERROR_MSG_USERNAME_EMPTY ="找回密码失败，用户名不能为空";
    private static final String ERROR_MSG_USER_NOTEXIST = "用户名未注册";
    private static final String ERROR_MSG_APPKEY_NOT_REGISTERED ="找回密码失败，APPKEY未注册";
    private static final String ERROR_MSG_DEFAULT="找回密码失败";

    /**
     * May be null, in which case no callback is made.
     */
    private CMChatListener.OnCMListener mListener = null;
    public ForgotPasswordTask(CMChatListener.OnCMListener listener) {
        this.mListener = listener;
    }

    private static final MyLogger sLogger = MyLogger.getLogger("ForgotPasswordTask");

    @Override
    protected void onPostExecute(String result) {
        sLogger.d("返回数据:" + result);
        // A missing msg or errcode makes getString throw JSONException, which the catch turns into
        // the parse-error callback.
        try {
            if(!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                String msg = json.getString("msg");
                if("success".equals(msg)) {
                    sLogger.d("查询成功");
                    if(mListener != null) {
                        mListener.onSuccess();
                    }
                }else{
                    // For example, {"msg":"fail","errcode":"20008"} yields the user-not-registered
                    // text, while an unlisted code yields the default text.
                    String errorMsg = null;
                    String code = json.getString("errcode");
                    if("20001".equals(code)){
                        errorMsg = ERROR_MSG_USERNAME_EMPTY;
                    } else if("20008".equals(code)){
                        errorMsg = ERROR_MSG_USER_NOTEXIST;
                    } else if("20012".equals(code)){
                        errorMsg = ERROR_MSG_PHONE_EMPTY;
                    }else if("10004".equals(code)){
                        errorMsg = ERROR_MSG_APPKEY_NOT_REGISTERED;
                    }else{
                        errorMsg = ERROR_MSG_DEFAULT;
                    }

                    if(mListener != null) {
                        // The mapped text is logged only when a listener is present.
                        sLogger.d(errorMsg);
                        mListener.onFailed(errorMsg);

                    }
                }
            } else {
                // A null or empty body is read as no usable response from the server.
                if(mListener != null) {
                    mListener.onFailed("找回密码失败, 请检查网络设置，或者稍后重试");
                }

            }
        } catch(Exception e) {
            e.printStackTrace();
            if(mListener != null) {
                mListener.onFailed("解析数据出错");
            }
        }

    }

}
