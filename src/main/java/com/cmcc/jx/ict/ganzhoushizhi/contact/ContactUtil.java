/*
 * Downloads a company's department and employee directory over Volley, writes it into the contact
 * content provider in batches, and then marks departments and employees hidden by rank. Full loads
 * and version-checked updates both run department and employee work in parallel. Each part reports
 * a share of progress to a shared counter: departments add 2 and employees add 1. When the counter
 * reaches 3, a visibility pass runs and fires the caller's completion callback. Avatar upload and
 * fetch are separate requests that store the decoded image on matching employee rows.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.AvatarBean;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.Department;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.DepartmentBean;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.Employee;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.EmployeeBean;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.EmployeeUpdate;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.EmployeeUpdateBean;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.VersionBean;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ContactProvider;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Version;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Visibility;
import com.cmcc.jx.ict.ganzhoushizhi.util.ConverChCharToEnUtil;
import com.cmcc.jx.ict.ganzhoushizhi.util.JavaBase64;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

public class ContactUtil {
	/**
	 * Created lazily by getInstance and shared by every caller, so all runs share the progress
	 * counter below.
	 */
	private static ContactUtil mInstance;
	/**
	 * Static context used by the background tasks for content resolver access; only the context
	 * passed on the first getInstance call is ever stored.
	 */
	private static Context mContext;
	/**
	 * Result codes of the version check. 1 is returned when only employees are being refreshed, so
	 * the department share (2) is reported at once. 2 is returned when only departments are being
	 * refreshed, so the employee share (1) is reported at once.
	 */
	private static final int EMPLYEE_COMPLETE = 1;
	private static final int DEPARTMENT_COMPLETE = 2;

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static ContactUtil getInstance(Context context) {
		if (mInstance == null) {
			mContext = context;
			mInstance = new ContactUtil();
		}
		return mInstance;
	}

	/**
	 * Public callback, invoked on the main thread after the visibility pass has applied its batch.
	 */
	public interface onContactCompleteListener {
		/**
		 * completion callback
		 */
		public void onComplete();
	}
	
	/**
	 * Internal progress channel: the department part reports 2, the employee part reports 1, and a
	 * check that skips everything reports 3 in one call.
	 */
	private interface onComplete {
		/**
		 * progress of load
		 * @param progress the progression of completion
		 */
		public void onProgress(int progress);
	}

	/**
	 * Running sum of reported shares; it reaches 3 only after both parts have finished, in either
	 * order.
	 */
	private int progress = 0;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void downloadContacts(final String company_id,
			ErrorListener errorListener,
			final onContactCompleteListener listener) {
		// Reset before the requests start, so shares from an earlier run do not count toward this
		// one.
		progress = 0;

		downloadContacts(company_id, errorListener, new onComplete() {
			@Override
			public void onProgress(int action) {
				progress += action;
				// Example: employees finish first and add 1 (sum 1), then departments add 2 (sum
				// 3), so the visibility pass starts exactly once.
				if (progress == 3) {
					
					VisibleManageAsyncTask asyncTask = new VisibleManageAsyncTask(
							company_id, listener);
					// The thread pool lets the visibility pass run without waiting behind the
					// serial queue used by the parsing tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						asyncTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						asyncTask.execute("");
					}
				}
			}
		});
	}

	/**
	 * download contacts
	 * 
	 * @param company_id
	 * @param errorListener
	 * @param listener
	 */
	private void downloadContacts(String company_id,
			ErrorListener errorListener, onComplete listener) {

		// Both requests go out at once and their responses may arrive in any order; the progress
		// sum does not depend on which finishes first.
		downloadDepartmentsByCompanyID(company_id, errorListener, listener);
		downloadEmployeesByCompanyID(company_id, errorListener, listener);
	}

	/**
	 * download department data by company id
	 * 
	 * @param company_id
	 * @param errorListener
	 * @param listener
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void downloadDepartmentsByCompanyID(final String company_id,
			final ErrorListener errorListener, final onComplete listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getDepartmentByCompany");
		params.put("company_id", company_id);
		params.put("isCompress", "0");
		// URLHandler builds the GET URL for the "User" service from the params; the raw body is
		// handed to a background task for parsing and storage.
		Request<?> mRequest = new StringRequest(URLHandler.getRequest(
				"User", params), new Listener<String>() {
			@Override
			public void onResponse(String response) {
				// A null body starts no task, so this part reports no progress.
				if (response != null) {
					AnalyzeDepartmentAsyncTask mAsyncTask = new AnalyzeDepartmentAsyncTask(
							company_id, response, errorListener, listener);

					// The serial executor makes department and employee batches run one after
					// another rather than together.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mAsyncTask.executeOnExecutor(
								AsyncTask.SERIAL_EXECUTOR, "");
					} else {
						mAsyncTask.execute("");
					}

				}
			}
		}, errorListener);
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * download employee data by company id
	 * 
	 * @param company_id
	 * @param errorListener
	 * @param listener
	 */
	private void downloadEmployeesByCompanyID(String company_id,
			ErrorListener errorListener, onComplete listener) {
		// Start id "0" marks the first page, and that is what makes the employee task delete the
		// company's existing employee rows.
		downloadEmployeesByCompanyIDAndStartID(company_id, "0", errorListener,
				listener, null);
	}

	/**
	 * download employee data by company id and start id
	 * 
	 * @param company_id
	 * @param start_id
	 * @param errorListener
	 * @param listener
	 * @param opts
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void downloadEmployeesByCompanyIDAndStartID(
			final String company_id, final String start_id,
			final ErrorListener errorListener, final onComplete listener,
			final ArrayList<ContentProviderOperation> opts) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getEmplPageByCompanyId");
		params.put("company_id", company_id);
		// Must match the 3000 in AnalyzeEmployeeAsyncTask: a page shorter than this is taken as
		// the last page.
		params.put("page_size", String.valueOf(3000));
		params.put("start_id", start_id);
		params.put("isCompress", "0");
		Request<?> mRequest = new StringRequest(URLHandler.getRequest(
				"User", params), new Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					AnalyzeEmployeeAsyncTask mAsyncTask = new AnalyzeEmployeeAsyncTask(
							start_id.equals("0"), company_id,
							response, errorListener, listener, opts);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mAsyncTask.executeOnExecutor(
								AsyncTask.SERIAL_EXECUTOR, false);
					} else {
						mAsyncTask.execute(false);
					}
				}
			}
		}, errorListener);
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * update contacts data
	 * 
	 * @param company_id
	 * @param mEmployeeVersion
	 * @param mDepartmentVersion
	 * @param errorListener
	 * @param listener
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void updateContacts(final String company_id,
			final String mEmployeeVersion, final String mDepartmentVersion,
			final ErrorListener errorListener,
			final onContactCompleteListener listener) {
		// Same reset as the full download, because the completion callback below also fires on a
		// sum of 3.
		progress = 0;

		// checkUpdate
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "checkVersion");
		params.put("company_id", company_id);
		// Missing local versions are sent as "0"; the unchanged values are kept to decide between
		// a full download and an incremental update.
		params.put("clientEmployeeVersion",
				TextUtils.isEmpty(mEmployeeVersion) ? "0" : mEmployeeVersion);
		params.put("clientDepartmentVersion",
				TextUtils.isEmpty(mDepartmentVersion) ? "0"
						: mDepartmentVersion);
		Request<?> mRequest = new StringRequest(URLHandler.getRequest(
				"User", params), new Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {

					// The version task either starts the needed downloads itself or reports the
					// skipped shares, so the sum still reaches 3.
					AnalyzeContactVersionAsyncTask mAsyncTask = new AnalyzeContactVersionAsyncTask(
							company_id, response, mDepartmentVersion,
							mEmployeeVersion, errorListener, new onComplete() {
								@Override
								public void onProgress(int action) {
									progress += action;
									if (progress == 3) {
										VisibleManageAsyncTask asyncTask = new VisibleManageAsyncTask(
												company_id, listener);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											asyncTask.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													"");
										} else {
											asyncTask.execute("");
										}
									}
								}
							});
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mAsyncTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						mAsyncTask.execute("");
					}

				}
			};
		}, errorListener);
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * Parses the checkVersion reply and decides, for each of departments and employees, whether to
	 * download, update incrementally, or skip. Skipped parts have their shares reported from
	 * onPostExecute.
	 */
	private class AnalyzeContactVersionAsyncTask extends
			AsyncTask<String, Integer, Integer> {
		private String response;
		private String company_id;
		private String mDepartmentVersion;
		private String mEmployeeVersion;
		private ErrorListener errorListener;
		private onComplete listener;

		public AnalyzeContactVersionAsyncTask(String company_id,
				String response, String departmentVersion,
				String employeeVersion, ErrorListener errorListener,
				onComplete listener) {
			super();
			this.response = response;
			this.company_id = company_id;
			this.mDepartmentVersion = departmentVersion;
			this.mEmployeeVersion = employeeVersion;
			this.errorListener = errorListener;
			this.listener = listener;
		}

		@Override
		protected Integer doInBackground(String... params) {
			Gson gson = new Gson();
			// An empty body counts as nothing to update, so the full share of 3 is reported and
			// only the visibility pass runs.
			if (TextUtils.isEmpty(response)) {
				return 0;
			}
			VersionBean mVersion = gson.fromJson(response,
					new TypeToken<VersionBean>() {
					}.getType());

			// an error body holds neither flag: null goes to the error listener
			if (mVersion != null && (mVersion.getIsDepartmentUpdate() == null
					|| mVersion.getIsEmployeeUpdate() == null)) {
				return null;
			}
			// A reply that does not parse is treated the same as both flags being "false".
			if (mVersion == null
					|| (mVersion.getIsDepartmentUpdate().equals("false") && mVersion
							.getIsEmployeeUpdate().equals("false"))) {
				return 0;
			}

			// -1: both parts are downloading and report their own progress
			int reusltCode = -1;

			// update department
			if (mVersion.getIsDepartmentUpdate().equals("true")) {
				// no department version
				if (TextUtils.isEmpty(mDepartmentVersion)) {
					// With no local department version, departments are downloaded in full; the
					// requests start from this background thread, and their tasks report progress
					// themselves.
					downloadDepartmentsByCompanyID(company_id, errorListener,
							listener);
				} else {
					updateDepartmentByCompanyID(company_id,
							mDepartmentVersion, errorListener, listener);
				}
			} else {
				// Departments are not refreshed, so code 1 later reports their share of 2.
				reusltCode = 1;
			}

			// update employee
			if (mVersion.getIsEmployeeUpdate().equals("true")) {
				// no employee version
				if (TextUtils.isEmpty(mEmployeeVersion)) {
					downloadEmployeesByCompanyID(company_id, errorListener,
							listener);
				} else {
					// Employees with a local version get the incremental update, which falls back
					// to a full download if the update list is incomplete.
					updateEmployeeByCompanyID(company_id, mEmployeeVersion,
							errorListener, listener);
				}
			} else {
				// Employees are not refreshed, so code 2 later reports their share of 1.
				reusltCode = 2;
			}

			return reusltCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A null result means the reply lacked the update flags, so the raw body is passed to
			// the error listener and no progress is reported.
			if (result == null) {
				if (errorListener != null) {
					errorListener.onErrorResponse(new VolleyError(response));
				}
				return;
			}
			// Code -1 reports nothing here, because both started parts report their own shares.
			switch (result) {
			case EMPLYEE_COMPLETE:
				this.listener.onProgress(2);
				break;
			case DEPARTMENT_COMPLETE:
				this.listener.onProgress(1);
				break;
			case 0:
				this.listener.onProgress(3);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * update department data by company_id and department version
	 * 
	 * @param company_id
	 * @param departmentVersion
	 * @param errorListener
	 * @param listener
	 */
	private void updateDepartmentByCompanyID(String company_id,
			String departmentVersion, ErrorListener errorListener,
			onComplete listener) {
		// The version argument is not sent; departments are always replaced in full.
		downloadDepartmentsByCompanyID(company_id, errorListener, listener);
	}

	/**
	 * update employee data by company_id and employee_version
	 * 
	 * @param company_id
	 * @param employeeVersion
	 * @param errorListener
	 * @param listener
	 */
	private void updateEmployeeByCompanyID(final String company_id,
			String employeeVersion, final ErrorListener errorListener,
			final onComplete listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "updateEmployeeVersion");
		params.put("company_id", company_id);
		// The server returns the changes since this client version, along with the version to
		// store afterwards.
		params.put("clientVersion", employeeVersion);
		params.put("isCompress", "0");
		Request<?> mRequest = new StringRequest(URLHandler.getRequest(
				"User", params), new Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					AnalyzeUpdateContactAsyncTask mAsyncTask = new AnalyzeUpdateContactAsyncTask(
							company_id, response, errorListener, listener);
					// Started with plain execute rather than an explicit executor, unlike the
					// other tasks.
					mAsyncTask.execute("");
				}
			}
		}, errorListener);
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * to uncompress content from server
	 * 
	 * @param str
	 * @return
	 */
	public String uncompress(String str) {
		// Null or empty input is returned unchanged.
		if (null == str || str.length() <= 0) {
			return str;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// ISO-8859-1 maps each char back to a single byte, so the compressed bytes can be
			// recovered from the string.
			ByteArrayInputStream in = new ByteArrayInputStream(
					str.getBytes("ISO-8859-1"));
			GZIPInputStream gunzip = new GZIPInputStream(in);
			byte[] buffer = new byte[256];
			int n;
			while ((n = gunzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			// The decompressed bytes are decoded as GBK text.
			return out.toString("GBK");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, so any failure yields an empty string.
		return "";
	}

	/**
	 * Replaces all department rows of a company, and its stored department version, in a single
	 * batch.
	 */
	private class AnalyzeDepartmentAsyncTask extends
			AsyncTask<String, Integer, String> {
		private String company_id;
		private String response;
		private ErrorListener errorListener;
		private onComplete listener;

		public AnalyzeDepartmentAsyncTask(String company_id, String response,
				ErrorListener errorListener, onComplete listener) {
			super();
			this.company_id = company_id;
			this.response = response;
			this.errorListener = errorListener;
			this.listener = listener;
		}

		/**
		 * Returns null when stored, or the response when it holds no department list (an error
		 * body), which then goes to the error listener.
		 */
		@Override
		protected String doInBackground(String... params) {
			Gson gson = new Gson();
			DepartmentBean mDepartment = gson.fromJson(response,
					new TypeToken<DepartmentBean>() {
					}.getType());
			// A body with no department list is returned as the result, so onPostExecute passes it
			// to the error listener.
			if (mDepartment == null || mDepartment.getDepartmentList() == null) {
				return response;
			}
			ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
			ContentValues mValues = new ContentValues();
			// The delete comes first in the same batch, so the old rows are removed before the new
			// ones are inserted.
			opts.add(ContentProviderOperation
					.newDelete(Contact.CONTENT_DEPARTMENT_URI)
					.withSelection("company_id=?", new String[] { company_id })
					.build());
			for (Department department : mDepartment.getDepartmentList()) {
				mValues.clear();
				mValues.put("company_id", department.getCompany_id());
				mValues.put("department_id", department.getId());
				// Type 1 marks department rows and type 2 marks employee rows, and every row
				// starts out visible.
				mValues.put("type", 1);
				mValues.put("department_name", department.getName());
				mValues.put("order_id", department.getOrder_id());
				mValues.put("parent_id", department.getP_department_id());
				mValues.put("is_visibility", "1");
				opts.add(ContentProviderOperation
						.newInsert(Contact.CONTENT_DEPARTMENT_URI)
						.withValues(mValues).build());
			}
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(Version.CONTENT_URI,
						null, "company_id=?",
						new String[] { company_id }, null);
				// If a version row exists for the company it is updated; otherwise one is inserted
				// with the company id.
				if (cursor.moveToNext()) {
					opts.add(ContentProviderOperation
							.newUpdate(Version.CONTENT_URI)
							.withValue("department_version",
									mDepartment.getDepartmentVersion())
							.withSelection("company_id=?",
									new String[] { company_id }).build());
				} else {
					opts.add(ContentProviderOperation
							.newInsert(Version.CONTENT_URI)
							.withValue("department_version",
									mDepartment.getDepartmentVersion())
							.withValue("company_id", company_id).build());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			try {
				// A failing batch is only printed, and the task still returns null, so progress 2
				// is reported anyway.
				mContext.getContentResolver().applyBatch(
						ContactProvider.AUTHORITY, opts);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				if (errorListener != null) {
					errorListener.onErrorResponse(new VolleyError(result));
				}
				return;
			}
			this.listener.onProgress(2);
		}
	}

	/**
	 * Parses one page of employees and adds its insert operations to the shared list. It applies
	 * the whole list only on the last page, or else triggers the request for the next page.
	 */
	private class AnalyzeEmployeeAsyncTask extends
			AsyncTask<Boolean, Integer, Boolean> {
		private String company_id;
		private String response;
		private onComplete listener;
		private ArrayList<ContentProviderOperation> opts;
		private boolean isStart;
		private String start_id;
		private ErrorListener errorListener;

		public AnalyzeEmployeeAsyncTask(boolean isStart, String company_id,
				String response, ErrorListener errorListener,
				onComplete listener, ArrayList<ContentProviderOperation> opts) {
			super();
			this.isStart = isStart;
			this.response = response;
			this.company_id = company_id;
			this.errorListener = errorListener;
			this.listener = listener;
			// The first page starts with a new list; later pages receive the list built so far.
			this.opts = opts == null ? new ArrayList<ContentProviderOperation>()
					: opts;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// load complete flag
			boolean isLoadComplete = false;
			Gson gson = new Gson();
			EmployeeBean mEmployee = gson.fromJson(response,
					new TypeToken<EmployeeBean>() {
					}.getType());
			// an error body holds no employee list: null goes to the error listener
			if (mEmployee == null || mEmployee.getEmployeeList() == null) {
				// A null result sends the raw body to the error listener, and none of the
				// accumulated operations are applied.
				return null;
			}
			ContentValues mValues = new ContentValues();
			if (isStart) {
				opts.add(ContentProviderOperation
						.newDelete(Contact.CONTENT_EMPLOYEE_URI)
						.withSelection("company_id=?",
								new String[] { company_id }).build());
			}
			if (!mEmployee.getEmployeeList().isEmpty()) {
				// The id of the last employee on this page becomes the start id of the next
				// request; on an empty page start_id is left unset, and an empty page always ends
				// the download.
				start_id = mEmployee.getEmployeeList()
						.get(mEmployee.getEmployeeList().size() - 1).getId();
			}
			for (Employee employee : mEmployee.getEmployeeList()) {
				mValues.clear();
				mValues.put("company_id", employee.getCompany_id());
				mValues.put("parent_id", employee.getDepartment_id());
				mValues.put("department_name",
						employee.getDepartment_name());
				mValues.put("department_id", employee.getDepartment_id());
				mValues.put("type", 2);
				mValues.put("contact_id", employee.getId());
				mValues.put("order_id", employee.getOrder_id());
				mValues.put("contact_name", employee.getName());
				mValues.put("mobile", employee.getMobile_no());
				// An empty short number is stored as a fixed value instead of an empty string.
				mValues.put(
						"short",
						employee.getShort_no().equals("") ? "9999999999999999"
								: employee.getShort_no());
				mValues.put("home", employee.getTele_no());
				mValues.put("email", employee.getEmail());
				mValues.put("post", employee.getE_position());
				// If the server gives no simple pinyin, it is derived from the name, and the
				// number column below is computed from whichever value ended up stored.
				mValues.put(
						"lastname_py",
						TextUtils.isEmpty(employee.getSimple_pinyin()) ? ConverChCharToEnUtil
								.converterToAllFirstSpellsUppercase(employee
										.getName()) : employee
								.getSimple_pinyin());
				mValues.put("lastname_num", ConverChCharToEnUtil
						.converEnToNumber((String) mValues
								.get("lastname_py")));
				mValues.put(
						"name_py",
						TextUtils.isEmpty(employee.getPinyin()) ? ConverChCharToEnUtil
								.converterToPingYingHeadUppercase(employee
										.getName()) : employee.getPinyin());
				mValues.put(
						"name_num",
						ConverChCharToEnUtil.converEnToNumber((String) mValues
								.get("name_py")));
				mValues.put("mobile_isdisplay",
						employee.getMobile_no_display());
				// Only the full download sets imvaild; the incremental update leaves it untouched.
				mValues.put("imvaild", "0");
				mValues.put("is_visibility", "1");
				mValues.put("rank", employee.getE_type());
				mValues.put("is_regist", employee.getActive());
				opts.add(ContentProviderOperation
						.newInsert(Contact.CONTENT_EMPLOYEE_URI)
						.withValues(mValues).build());
			}
			// when employee list size less than page size,complete down load
			if (mEmployee.getEmployeeList().size() < 3000) {
				// download complete
				isLoadComplete = true;
				// finally update employee version
				Cursor cursor = null;
				try {
					// The version is written only with the last page, so an interrupted download
					// never advances the stored version.
					cursor = mContext.getContentResolver().query(Version.CONTENT_URI,
							null, "company_id=?", new String[] { company_id },
							null);
					if (cursor.moveToNext()) {
						opts.add(ContentProviderOperation
								.newUpdate(Version.CONTENT_URI)
								.withValue("employee_version",
										mEmployee.getEmployeeVersion())
								.withSelection("company_id=?",
										new String[] { company_id }).build());
					} else {
						ContentValues cv = new ContentValues();
						cv.put("company_id", company_id);
						cv.put("employee_version",
								mEmployee.getEmployeeVersion());
						opts.add(ContentProviderOperation
								.newInsert(Version.CONTENT_URI).withValues(cv)
								.build());
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// apply operations
				try {
					// Example: 7000 employees arrive as pages of 3000, 3000 and 1000. Only the
					// third page applies one batch holding the delete, 7000 inserts and the
					// version operation.
					mContext.getContentResolver().applyBatch(
							ContactProvider.AUTHORITY, opts);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// False means this page was full and another page must be fetched.
			return isLoadComplete;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null) {
				if (errorListener != null) {
					errorListener.onErrorResponse(new VolleyError(response));
				}
				return;
			}
			// download employee by current company and start id
			if (!result) {
				// Passes the accumulated list and the new start id, so the next page continues the
				// same batch.
				downloadEmployeesByCompanyIDAndStartID(this. company_id, start_id,
						errorListener, listener, opts);
			} else {
				// Employee share of progress, reported only after the final batch.
				this.listener.onProgress(1);
			}

		}

	}

	/**
	 * Applies an incremental employee change list when it is complete; otherwise it falls back to
	 * a full employee download.
	 */
	private class AnalyzeUpdateContactAsyncTask extends
			AsyncTask<String, Integer, Boolean> {
		private String company_id;
		private String response;
		private onComplete listener;
		private ErrorListener errorListener;

		public AnalyzeUpdateContactAsyncTask(String company_id,
				String response, ErrorListener errorListener,
				onComplete listener) {
			super();
			this.company_id = company_id;
			this.response = response;
			this.errorListener = errorListener;
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Gson gson = new Gson();
			EmployeeUpdateBean mEmployeeUpdate = gson.fromJson(response,
					new TypeToken<EmployeeUpdateBean>() {
					}.getType());

			// if update list size vs update size equal ,next to update
			// otherwise all update
			if (mEmployeeUpdate != null
					&& mEmployeeUpdate.getUpdateList() != null
					&& mEmployeeUpdate.getUpdateList().size() == mEmployeeUpdate
							.getUpdateSize()) {

				ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
				ContentValues mValues = new ContentValues();
				try {
					for (EmployeeUpdate employeeUpdate : mEmployeeUpdate
							.getUpdateList()) {
						mValues.clear();
						Employee employee = employeeUpdate.getEmployee();
						mValues.put("company_id", employee.getCompany_id());
						mValues.put("parent_id", employee.getDepartment_id());
						mValues.put("department_name",
								employee.getDepartment_name());
						mValues.put("department_id",
								employee.getDepartment_id());
						mValues.put("type", 2);
						mValues.put("contact_id", employee.getId());
						mValues.put("order_id", employee.getOrder_id());
						mValues.put("contact_name", employee.getName());
						mValues.put("mobile", employee.getMobile_no());
						mValues.put(
								"short",
								employee.getShort_no().equals("") ? "9999999999999999"
										: employee.getShort_no());
						mValues.put("home", employee.getTele_no());
						mValues.put("email", employee.getEmail());
						mValues.put("post", employee.getE_position());
						mValues.put(
								"lastname_py",
								TextUtils.isEmpty(employee.getSimple_pinyin()) ? ConverChCharToEnUtil
										.converterToAllFirstSpellsUppercase(employee
												.getName()) : employee
										.getSimple_pinyin());
						mValues.put(
								"lastname_num",
								ConverChCharToEnUtil
										.converEnToNumber((String) mValues
												.get("lastname_py")));
						mValues.put(
								"name_py",
								TextUtils.isEmpty(employee.getPinyin()) ? ConverChCharToEnUtil
										.converterToPingYingHeadUppercase(employee
												.getName()) : employee
										.getPinyin());
						mValues.put(
								"name_num",
								ConverChCharToEnUtil.converEnToNumber((String) mValues
										.get("name_py")));
						mValues.put("mobile_isdisplay",
								employee.getMobile_no_display());
						mValues.put("is_visibility", "1");
						mValues.put("rank", employee.getE_type());
						mValues.put("is_regist", employee.getActive());
						// The first character of the action type selects the operation: A inserts,
						// M updates by contact_id, D deletes by contact_id; any other value adds
						// nothing.
						switch (employeeUpdate.getActionType().charAt(0)) {
						case 'A':
							opts.add(ContentProviderOperation
									.newInsert(Contact.CONTENT_EMPLOYEE_URI)
									.withValues(mValues).build());
							break;
						case 'M':
							opts.add(ContentProviderOperation
									.newUpdate(Contact.CONTENT_EMPLOYEE_URI)
									.withValues(mValues)
									.withSelection("contact_id=?",
											new String[] { employee.getId() })
									.build());
							break;
						case 'D':
							opts.add(ContentProviderOperation
									.newDelete(Contact.CONTENT_EMPLOYEE_URI)
									.withSelection("contact_id=?",
											new String[] { employee.getId() })
									.build());
							break;
						default:
							break;
						}
					}
					// This version change is an update only, so it writes nothing if the company
					// has no version row.
					opts.add(ContentProviderOperation
							.newUpdate(Version.CONTENT_URI)
							.withSelection("company_id=?",
									new String[] { company_id })
							.withValue("employee_version",
									mEmployeeUpdate.getReturnVersion()).build());
					try {
						mContext.getContentResolver().applyBatch(
								ContactProvider.AUTHORITY, opts);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
				}
				// Returns true even when building or applying the batch failed, because both
				// exceptions are caught above.
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				this.listener.onProgress(1);
			} else {
				// An unusable or incomplete update list leads to a full download starting at page
				// "0", which reports the employee share itself.
				downloadEmployeesByCompanyID(company_id, errorListener,
						listener);
			}

		}
	}

	/**
	 * Adds up visibility ranks per department from the Visibility table. It then resets hidden
	 * rows to visible and hides departments or employees according to each sum.
	 */
	private class VisibleManageAsyncTask extends
			AsyncTask<String, Integer, String> {
		private String company_id;
		private onContactCompleteListener listener;
		/**
		 * Maps a department id to the sum of the rank values of its Visibility rows.
		 */
		private HashMap<String, Integer> visibleMap = new HashMap<String, Integer>();

		public VisibleManageAsyncTask(String company_id,
				onContactCompleteListener listener) {
			super();
			this.company_id = company_id;
			this.listener = listener;
		}

		@Override
		protected String doInBackground(String... params) {
			// sum the visibility ranks per department
			Cursor c = null;
			try {
				c = mContext.getContentResolver().query(
						Visibility.CONTENT_URI, null,
						"company_id=?",
						new String[] { company_id }, null);
				// Example: rows for department d with ranks 1 and 2 give visibleMap {d=3}.
				while (c.moveToNext()) {
					String dep_id = c.getString(c
							.getColumnIndex("department_id"));
					if (visibleMap.containsKey(dep_id)) {
						visibleMap.put(dep_id, visibleMap.get(dep_id)
								+ c.getInt(c.getColumnIndex("rank")));
					} else {
						visibleMap
								.put(dep_id,
										c.getInt(c.getColumnIndex("rank")));
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			// do visible or not visible
			ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
			// all visible first
			opts.add(ContentProviderOperation
					.newUpdate(Contact.CONTENT_URI)
					.withValue("is_visibility", "1")
					.withSelection("is_visibility=?",
							new String[] { "0" }).build());
			// A sum of 3 hides the department row. Any other sum hides that department's employees
			// whose rank is "1" when the sum is 2, and "0" otherwise.
			Iterator<Entry<String, Integer>> iter = visibleMap.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Entry<String, Integer> entry = iter.next();
				// Switching on the Integer value unboxes it; every stored sum comes from c.getInt,
				// so none is null.
				switch (entry.getValue()) {
				case 3:
					opts.add(ContentProviderOperation
							.newUpdate(Contact.CONTENT_DEPARTMENT_URI)
							.withValue("is_visibility", "0")
							.withSelection(
									"department_id=? and company_id=?",
									new String[] { entry.getKey(), company_id })
							.build());
					break;
				default:
					opts.add(ContentProviderOperation
							.newUpdate(Contact.CONTENT_EMPLOYEE_URI)
							.withValue("is_visibility", "0")
							.withSelection(
									"rank=? and department_id=? and company_id=?",
									new String[] {
											entry.getValue() == 2 ? "1" : "0",
											entry.getKey(), company_id })
							.build());
					break;
				}

			}

			// Exceptions are printed and the completion callback still fires.
			try {
				mContext.getContentResolver().applyBatch(
						ContactProvider.AUTHORITY, opts);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (listener != null) {
				listener.onComplete();
			}
		}

	}

	/**
	 * Posts a mobile number and an image string as form fields to a fixed endpoint, not one built
	 * through URLHandler; the caller's listeners receive the reply.
	 */
	public void uploadAvatar(final String mobile,final String avatar,
			ErrorListener errorListener, Listener<String> listener) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("method", "uploadHead");
		params.put("mobile_no", mobile);
		params.put("headImg", avatar);
		Request<?> mRequest = new StringRequest(Method.POST,
				"http://203.0.113.10:9090/gzsns/User", listener, errorListener){
			// Volley reads getParams to build the POST body; the map is final so that this
			// anonymous subclass can return it.
			@Override
			protected Map<String, String> getParams() {
				return params;
			};
		};
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * get avatar from server
	 * 
	 * @param mobile
	 */
	public void getAvatar(final String mobile) {
		// Empty mobiles and the literal text "null" are skipped without sending a request.
		if (TextUtils.isEmpty(mobile) || mobile.equals("null")) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getHeadImg");
		params.put("mobile_no", mobile);
		Request<?> mRequest = new StringRequest(URLHandler.getRequest(
				"User", params), new Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
							Gson gson = new Gson();
							AvatarBean avatar = gson.fromJson(response,
									new TypeToken<AvatarBean>() {}.getType());
							// The image is stored only when result_code is "0" and headImg is not
							// empty.
							if (avatar != null
									&& avatar.result_code.equals("0")
									&& !TextUtils.isEmpty(avatar.headImg)) {
								try {
									// The Base64 payload is decoded to raw bytes, and an empty
									// decode stores nothing.
									byte[] data = JavaBase64.decode(avatar.headImg);
									if (data != null && data.length != 0) {
										ContentValues values = new ContentValues();
										values.put("avatar", data);
										// Every employee row with this mobile number receives the
										// image, across all companies.
										mContext.getContentResolver().update(
													Contact.CONTENT_EMPLOYEE_URI,
													values,
													"mobile=?",
													new String[] { mobile });
										// A local "avatar update" broadcast is sent only when the
										// avatar belongs to the signed-in user, as given by
										// ContactConfig.User.
										if (mobile.equals(ContactConfig.User.getMobile())) {
											LocalBroadcastManager
													.getInstance(mContext)
													.sendBroadcast(new Intent("avatar update"));
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
				}
			}
		}, new ErrorListener() {
			// Request errors are ignored, so a failed fetch leaves existing avatars unchanged.
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
		ContactApplication.getRequestQueue().add(mRequest);
	}
}
