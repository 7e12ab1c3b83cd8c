/*
 * Runs one HttpCommunication POST on a new background thread, optionally behind a loading dialog,
 * and hands the result back through a Handler to an IsLoadAsyncTaskOverListener. A caller builds
 * the object with a context, service name and parameters, may call showDialog and
 * setLoadDataComplete, and then calls one run method. Each worker puts a result code and the reply
 * text in a Bundle, with "-1" marking failure, and the Handler dismisses the dialog and calls the
 * listener.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cmcc.jx.ict.ganzhoushizhi.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 包含参数以及对话框进行显示的HTTP请求操作方法
 * 
 */
public class HttpThreadRequest
{
	private static final String TAG = "HttpsThreadRequest";
	private String serviceName;
	/**
	 * Starts as an empty map, so runOne and runRedo still send a JSON body when the String
	 * constructor was used.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private String stringParams = null;
	/**
	 * Set only by showDialog, which also creates dialog; the Handler dismisses only when this is
	 * true.
	 */
	private boolean isShowDialog = false;
	private Context context;
	private Dialog dialog;

	private IsLoadAsyncTaskOverListener loadOverLisneter;

	public HttpThreadRequest()
	{
	}

	public HttpThreadRequest(Context context, Map<String, Object> params,
			String serviceName)
	{
		this.context = context;
		this.params = params;
		this.serviceName = serviceName;
	}

	public HttpThreadRequest(Context context, String params, String serviceName)
	{
		this.context = context;
		this.stringParams = params;
		this.serviceName = serviceName;
	}

	public void showDialog()
	{
		// Needs a non-null context, which the no-arg constructor does not provide.
		Log.d(TAG, "showDialog");
		isShowDialog = true;
		dialog = LoadingDialog.createLoadingDialog(context);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * build it on the UI thread if the listener touches views.
	 */
	private @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(TAG, "thread return");
			if (isShowDialog)
			{
				dialog.dismiss();
			}
			Bundle bundle = msg.getData();
			if (loadOverLisneter != null)
			{
				// On failure only resultCode is in the Bundle, so content arrives as null together
				// with "-1".
				loadOverLisneter.loadComplete(
						msg.getData().getString("ret_content"),
						bundle.getString("resultCode"));
			}
		}
	};

	public void runOne()
	{

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				Bundle bl = new Bundle();
				msg.what = 1;
				try
				{
					String ret = null;
					Log.d(TAG, "run thread");
					HttpCommunication httpCommunication = new HttpCommunication();

					// Uses the single-attempt JSON POST, so the 10000 ms timeout is not applied on
					// that path.
					ret = httpCommunication.communication(serviceName, params,
							10000);

					if (ret != null)
					{
						// The reply must be a JSON object with a "result" field; otherwise the
						// parse throws and the code becomes "-1".
						JSONObject ret_content = new JSONObject(ret);
						bl.putString("resultCode",
								ret_content.getString("result"));
						bl.putString("ret_content", ret_content.toString());
					}
					else
					{
						bl.putString("resultCode", "-1");
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					bl.putString("resultCode", "-1");
				}
				msg.setData(bl);
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	public void runOneWithStringParams()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				Bundle bl = new Bundle();
				msg.what = 1;
				try
				{
					String ret = null;
					Log.d(TAG, "run thread");
					HttpCommunication httpCommunication = new HttpCommunication();
					ret = httpCommunication.communication(serviceName,
							stringParams, 10000);
					if (ret != null)
					{
						// Any non-null reply counts as success with code "0", since the text is
						// not parsed.
						bl.putString("resultCode", "0");
						bl.putString("ret_content", ret);
					}
					else
					{
						bl.putString("resultCode", "-1");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					bl.putString("resultCode", "-1");
				}
				msg.setData(bl);
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	public void runRedo()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				Bundle bl = new Bundle();
				msg.what = 1;
				try
				{
					String ret = null;
					Log.d(TAG, "run thread");
					HttpCommunication httpCommunication = new HttpCommunication();
					// An empty service name posts to the base namespace itself, and this path
					// retries up to the 10000 ms limit.
					ret = httpCommunication.reDoCommunication("", params, 10000);
					if (ret != null)
					{
						JSONObject content = new JSONObject(ret);
						// The code and content come from the nested "content" object, not from the
						// top level.
						JSONObject ret_content = content
								.getJSONObject("content");
						bl.putString("resultCode",
								ret_content.getString("resultCode"));
						bl.putString("ret_content", ret_content.toString());
					}
					else
					{
						bl.putString("resultCode", "-1");
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					bl.putString("resultCode", "-1");
				}
				msg.setData(bl);
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Set this before starting a run method; a listener that is missing when the message arrives
	 * is skipped.
	 */
	public void setLoadDataComplete(IsLoadAsyncTaskOverListener dataComplete)
	{
		this.loadOverLisneter = dataComplete;
	}
}
