/*
 * Sends account requests (verification code, registration, first password, password change, two
 * login variants and a separate EMIS login) through the application's shared Volley queue, passing
 * phone numbers and passwords through Des3.encryptMode and then Base64.encode. Responses to
 * register, changePassword and both login variants go to analyzeCompanyAsyncTask. That task parses
 * a CompanyBean off the main thread and rewrites the company, visibility and sometimes contact and
 * version tables in one provider batch, updating ContactConfig as it goes. Its onPostExecute then
 * turns the integer outcome into onAuthListener callbacks on the main thread. getInstance must
 * have run before any response arrives, because the task reads the static mContext it stores.
 */
package com.cmcc.jx.ict.ganzhoushizhi.auth;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.auth.bean.EMISResult;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.CompanyBean;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.ContactVisible;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.EmployeeWithVisible;
import com.cmcc.jx.ict.ganzhoushizhi.im.IMCoreService;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Company;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ContactProvider;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Version;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Visibility;
import com.cmcc.jx.ict.ganzhoushizhi.util.Base64;
import com.cmcc.jx.ict.ganzhoushizhi.util.Des3;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthUtil {
	
	/**
	 * Set only by the getInstance call that creates the instance; later calls keep this context.
	 * analyzeCompanyAsyncTask uses it for the content resolver and to start IMCoreService.
	 */
	private static Context mContext;
	private static AuthUtil mInstance;

	/**
	 * Lazy singleton: a context passed after the first call is ignored.
	 */
	public static AuthUtil getInstance(Context context) {
		if (mInstance == null) {
			mContext=context;
			mInstance = new AuthUtil();
		}
		return mInstance;
	}
	/**
	 * 获取短信验证验证码
	 * 
	 * @param phonenum
	 * @param listener
	 * @param errorListener
	 */
	public void getMessageAuthenticationCode(String phonenum,Response.Listener<String> listener,Response.ErrorListener errorListener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getCheckCode_new");
		// The number's bytes, in the platform default charset, are encrypted and then
		// Base64-encoded; the server response goes straight to the caller's listeners.
		params.put("mobile_no", Base64.encode(Des3.encryptMode((phonenum).getBytes())));
		// No retry policy is set here, so the request uses Volley's default timeout and retries.
		Request<?> mRequest=new StringRequest(URLHandler.getRequest("User", params), listener, errorListener);
		ContactApplication.getRequestQueue().add(mRequest);
	}
	/**
	 * 首次登陆设置密码
	 * 
	 * @param mobile_no
	 * @param password
	 * @param code
	 * @param imei
	 * @param imsi
	 * @param listener
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addPassword(String mobile_no, String password,String code, String imei, String imsi, final onAuthListener listener) {
		// Setting the first password sends exactly the same regist_phone_new request as register.
		register(mobile_no, password,code, imei, imsi, listener);
	}
	/**
	 * 注册接口
	 * 
	 * @param mobile_no
	 * @param password
	 * @param code
	 * @param imei
	 * @param imsi
	 * @param listener
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void register(String mobile_no, String password,String code, String imei, String imsi, final onAuthListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "regist_phone_new");
		params.put("mobile_no",Base64.encode( Des3.encryptMode((mobile_no).getBytes())));
		params.put("password", Base64.encode( Des3.encryptMode((password).getBytes())));
		// The code, imei and imsi values are sent as given; only the mobile number and password
		// are encrypted.
		params.put("code", code);
		params.put("imei", imei);
		params.put("imsi", imsi);
		Request<?> mRequest=new StringRequest(URLHandler.getRequest("User", params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// isLogin is false, so a successful response also deletes the Version and
						// Contact tables and clears ContactConfig before the new data is written.
						analyzeCompanyAsyncTask mAsyncTask = new analyzeCompanyAsyncTask(false, response, listener);
						// On Honeycomb and later the task goes to the thread pool; older releases
						// fall back to execute().
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							mAsyncTask.execute();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError(error.getMessage());
					}
				});
		// 20 s initial timeout and up to 3 retries; with a backoff multiplier of 1 Volley doubles
		// the timeout each retry, giving 20, 40, 80 and 160 s.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1f));
		ContactApplication.getRequestQueue().add(mRequest);
	}
	/**
	 * 修改密码
	 * 
	 * @param mobile_no
	 * @param password
	 * @param newpassword
	 * @param imei
	 * @param imsi
	 * @param listener
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void changePassword(String mobile_no, String password,String newpassword, String imei, String imsi, final onAuthListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "changePassword");
		params.put("mobile_no",Base64.encode( Des3.encryptMode((mobile_no).getBytes())));
		params.put("oldpassword",Base64.encode( Des3.encryptMode((password).getBytes())));
		params.put("password", Base64.encode( Des3.encryptMode((newpassword).getBytes())));
		params.put("imei", imei);
		params.put("imsi", imsi);
		Request<?> mRequest=new StringRequest(URLHandler.getRequest("User", params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject object=new JSONObject(response);
							// A response without a resultCode key produces no listener callback.
							if(object.has("resultCode")){
								// Only "00" goes on to the shared parsing task; any other code is
								// reported through onError with the server's resultMsg.
								if(object.getString("resultCode").equals("00")){
									// isLogin is false here too, so a successful password change
									// wipes stored contacts and version data like registration
									// does.
									analyzeCompanyAsyncTask mAsyncTask = new analyzeCompanyAsyncTask(false, response, listener);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} else {
										mAsyncTask.execute();
									}
								}else{
									listener.onError(object.getString("resultMsg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Any JSON parse failure, including a missing resultMsg, is reported
							// with this fixed message.
							listener.onError("您无权进行本操作");
						} 
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError(error.getMessage());
					}
				});
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1f));
		ContactApplication.getRequestQueue().add(mRequest);
	}
	/**
	 * 登陆接口（新接口）
	 * 
	 * 
	 * @param mobile_no
	 * @param password
	 * @param model
	 * @param version
	 * @param os_version
	 * @param isUsernameChanged
	 * @param listener
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void login(String mobile_no, String password, String model, String version, String os_version,
					  final boolean isUsernameChanged, final onAuthListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "login_password_new");
		params.put("mobile_no", Base64.encode( Des3.encryptMode((mobile_no).getBytes())));
		params.put("password", Base64.encode( Des3.encryptMode((password).getBytes())));
		params.put("model", model);
		params.put("version", version);
		params.put("os_version", os_version);
		Request<?> mRequest = new StringRequest(URLHandler.getRequest("User", params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Passing isUsernameChanged as true makes a login wipe contacts, versions
						// and ContactConfig, as registration does.
						analyzeCompanyAsyncTask mAsyncTask = new analyzeCompanyAsyncTask(true, response, isUsernameChanged, listener);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							mAsyncTask.execute();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError(error.getMessage());
					}
				});
		// 10 s timeout with one retry, which Volley runs with a doubled 20 s timeout.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
		ContactApplication.getRequestQueue().add(mRequest);
	}
	/**
	 * 登陆接口（旧接口）
	 * 
	 * @param mobile_no
	 * @param imei
	 * @param imsi
	 * @param model
	 * @param version
	 * @param os_version
	 * @param listener
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void login(String mobile_no, String imei, String imsi, String model, String version, String os_version,
			final onAuthListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "login");
		// This older login sends the mobile number unencrypted and identifies the device by IMEI
		// and IMSI instead of a password.
		params.put("mobile_no", mobile_no);
		params.put("imei", imei);
		// A null imsi is replaced by the imei value, so the parameter always carries something.
		params.put("imsi", (imsi != null) ? imsi : imei);
		params.put("model", model);
		params.put("version", version);
		params.put("os_version", os_version);
		Request<?> mRequest = new StringRequest(URLHandler.getRequest("User", params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						analyzeCompanyAsyncTask mAsyncTask = new analyzeCompanyAsyncTask(true, response, listener);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							mAsyncTask.execute();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onError(error.getMessage());
					}
				});
		mRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	public void loginEMIS(String username,String password, final OnEMISAuthListener listener){
		Map<String, String> params = new HashMap<String, String>();
		params.put("username",username);
		params.put("password",password);
		// Uses a separate base address and action rather than the "User" service, and sends the
		// username and password as given.
		Request<?> mRequest = new StringRequest(URLHandler.getRequest("http://203.0.113.10:9090/gzsns/","login.action",params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// An empty response calls neither onLogin nor onFailed.
						if(!TextUtils.isEmpty(response)){
							Gson gson=new Gson();
							EMISResult result=null;
							try {
								result=gson.fromJson(response, new TypeToken<EMISResult>() {}.getType());
							} catch (JsonSyntaxException e) {
							}
							// Success requires result_code "0". onLogin runs before the login flag
							// and token are saved, so a listener that reads ContactConfig inside
							// onLogin still sees the old values.
							if(result!=null&&"0".equals(result.result_code)){
								listener.onLogin();
								ContactConfig.Auth.setEMISlogin(true);
								ContactConfig.User.setEmisToken(result.result_data);
							}else{
								listener.onFailed();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onFailed();
					}
				});
		mRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * Success calls onLogin and then onRegist. onError covers transport errors, rejected password
	 * changes and storage failures; onLoginFailded covers server result codes and unparsable data.
	 */
	public interface onAuthListener {
		public void onLogin();

		public void onError(String resultMsg);

		public void onLoginFailded(String resultMsg);

		public void onRegist();
	}

	public interface OnEMISAuthListener {
		public void onLogin();

		public void onFailed();
	}


	/**
	 * Non-static inner class; the outer static mContext supplies its ContentResolver and the
	 * Context for starting the service.
	 */
	private class analyzeCompanyAsyncTask extends AsyncTask<String, Integer, Integer> {
		private String response;
		private onAuthListener listener;
		private boolean isLogin;
		private boolean isUsernameChanged;
		/**
		 * Written in doInBackground and read in onPostExecute for the onLoginFailded branch; it
		 * stays empty when the failure carries no message.
		 */
		private String resultMsg = "";

		/**
		 * "0" is used both as the server's success result code and as the unlocked value of an
		 * employee entry.
		 */
		private static final String MASK_STAFF = "0";
		private static final int AUTH_OK = 0;

		/**
		 * Set only when the provider batch throws; onPostExecute reports it with a fixed
		 * storage-error message.
		 */
		private static final int AUTH_ERROR = -101;

		/**
		 * Set when the body is not a CompanyBean; it falls through to onLoginFailded with its own
		 * message.
		 */
		private static final int AUTH_DATA_ERROR = -102;

		public analyzeCompanyAsyncTask(boolean isLogin, String response, onAuthListener listener) {
			this.response = response;
			this.listener = listener;
			this.isLogin = isLogin;
			this.isUsernameChanged = false;
		}

		public analyzeCompanyAsyncTask(boolean isLogin, String response, boolean isUsernameChanged, onAuthListener listener) {
			this.response = response;
			this.listener = listener;
			this.isLogin = isLogin;
			this.isUsernameChanged = isUsernameChanged;
		}

		@Override
		protected Integer doInBackground(String... params) {
			int result = AUTH_OK;
			CompanyBean companyData;
			// A null response returns AUTH_OK without touching storage or preferences.
			if (response != null) {
				Gson gson = new Gson();
				try {
					companyData = gson.fromJson(response, new TypeToken<CompanyBean>() {
					}.getType());
				} catch (JsonSyntaxException e) {
					companyData = null;
				}
				// Gson returns null for an empty body as well as throwing on malformed JSON, so
				// both end here.
				if (companyData == null) {
					result = AUTH_DATA_ERROR;
					resultMsg = "返回数据格式有误！";
					return result;
				}
				// Any other code is parsed as an integer in the else branch and passed to
				// onPostExecute.
				if (companyData.getResult_code().equals(MASK_STAFF)) {
					ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
					ContentValues mValues = new ContentValues();

					//每次登陆都清空公司与可见范围数据
					opts.add(ContentProviderOperation.newDelete(Company.CONTENT_URI).build());
					// These deletes are queued first; applyBatch runs operations in order, so the
					// inserts below refill the cleared tables.
					opts.add(ContentProviderOperation.newDelete(Visibility.CONTENT_URI).build());
					// These preference resets take effect at once, outside the batch, so they
					// stick even if applyBatch later fails.
					ContactConfig.User.setLeader(false);
					ContactConfig.User.setContainCMCC(false);
					ContactConfig.SalesManager.clearManagerList();

					// Registration and password change (isLogin false) or a changed username also
					// drop all contacts and version rows and every ContactConfig value.
					if(!isLogin||isUsernameChanged){
						opts.add(ContentProviderOperation.newDelete(Version.CONTENT_URI).build());
						opts.add(ContentProviderOperation.newDelete(Contact.CONTENT_URI).build());
						ContactConfig.clear();
					}

					// Each entry is one company membership of the user; one response can list
					// several.
					for (EmployeeWithVisible company : companyData.getEmployeeList()) {
						if (company.getLocked().equals(MASK_STAFF)) {
							// mValues is reused for every row, so it is cleared before each insert
							// to keep keys from the previous row out.
							mValues.clear();
							mValues.put("company_id", company.getCompany_id());
							mValues.put("company_name", company.getCompany_name());
							mValues.put("type", 0);
							mValues.put("lock", company.getLocked());

							// Stored as "name:phone", for example "Li:13800000000", and only when
							// both parts are non-empty.
							if (!TextUtils.isEmpty(company.getCustmanager()) && !TextUtils.isEmpty(company.getPhone_num())) {
								ContactConfig.SalesManager.addManager(company.getCustmanager() + ":" + company.getPhone_num());
							}

							// One fixed company id turns on the contain flag in
							// ContactConfig.User, which was reset to false above.
							if (company.getCompany_id().equals("1958")) {
								ContactConfig.User.setContainCMCC(true);
							}

							opts.add(ContentProviderOperation.newInsert(Company.CONTENT_URI).withValues(mValues).build());
							// Only rules matching the user's own department_id and e_type are
							// kept. rank is 1 when to_e_type is "0" and 2 otherwise, so "1" gives
							// 2.
							for (ContactVisible contactVisible : company.getVisibleList()) {
								if (contactVisible.getDepartment_id().equals(company.getDepartment_id())
										&& contactVisible.getE_type().equals(company.getE_type())) {
									mValues.clear();
									mValues.put("company_id", company.getCompany_id());
									mValues.put("department_id", contactVisible.getTo_department_id());
									mValues.put("rank", (contactVisible.getTo_e_type().equals("0") ? 1 : 2));
									opts.add(ContentProviderOperation.newInsert(Visibility.CONTENT_URI).withValues(mValues)
											.build());
								}
							}

						} else {//需要移除的条目
							// A locked membership queues a delete of that company's contacts and
							// writes no company or visibility rows.
							opts.add(ContentProviderOperation
									.newDelete(Contact.CONTENT_URI)
									.withSelection("company_id=?",
											new String[]{company.getCompany_id()}).build());
						}

						// Every entry with both a name and a mobile overwrites the stored
						// identity, so the last such entry wins.
						if ((!TextUtils.isEmpty(company.getName())) && (!TextUtils.isEmpty(company.getMobile_no()))) {
							ContactConfig.User.setName(company.getName());
							ContactConfig.User.setPassword(company.getPassword());
							ContactConfig.User.setMobile(company.getMobile_no());
						}
						// The email is copied only while the stored one is empty, so the first
						// non-empty email found stays.
						if (TextUtils.isEmpty(ContactConfig.User.getEmail())) {
							ContactConfig.User.setEmail(company.getEmail());
						}
						// The first entry with a non-empty company id becomes the default
						// caller-display company unless one is already set.
						if ((!TextUtils.isEmpty(company.getCompany_id()))
								&& (TextUtils.isEmpty(ContactConfig.CallerDisplay.getDefaultCompanyID()))) {
							ContactConfig.CallerDisplay.setDefaultCompanyID(company.getCompany_id());
						}

						// Set on every entry, so the last entry decides: an empty password
						// disables logon. A null password would throw here.
						ContactConfig.Auth.setLogonEnable(!company.getPassword().equals(""));
						ContactConfig.Auth.setLogon(true);

						// The user becomes a leader if any entry, locked or not, has e_type "1".
						if (company.getE_type().equals("1")) { // e_type 为 "1" 时设为领导
							if (!ContactConfig.User.isLeader()) {
								ContactConfig.User.setLeader(true);
							}
						}
					}

					try {
						// All queued deletes and inserts go to the provider in one call; either
						// exception turns the result into AUTH_ERROR, while preference changes
						// made above remain.
						mContext.getContentResolver().applyBatch(ContactProvider.AUTHORITY, opts);
					} catch (RemoteException e) {
						e.printStackTrace();
						result = AUTH_ERROR;
					} catch (OperationApplicationException e) {
						e.printStackTrace();
						result = AUTH_ERROR;
					}

				} else {
					// For example result_code "3" returns 3, which onPostExecute sends to
					// onLoginFailded with the server's result_msg.
					result = Integer.valueOf(companyData.getResult_code());
					resultMsg = companyData.getResult_msg();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// With no listener the outcome is dropped, and IMCoreService is not started.
			if (listener != null) {
				switch (result) {
					case AUTH_OK:
						listener.onLogin();
						listener.onRegist();
						// Success also starts IMCoreService and marks the guide as already shown.
						mContext.startService(new Intent(mContext, IMCoreService.class));
						ContactConfig.Guide.setNeedShow(false);
						break;
					case AUTH_ERROR:
						listener.onError("数据库存储异常！");
						break;

					default:
						listener.onLoginFailded(resultMsg);
						break;
				}
			}
		}

	}
}
