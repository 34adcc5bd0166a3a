package com.prirevan.hhlt.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Sends a GET request and reads the body as an integer. An empty body, or one that is no integer,
 * counts as 0. With an action name set, above 0 toasts success, 0 toasts failure, and negative
 * values are left to onExecuted.
 */
public class RestGetAnswerTask extends AsyncTask<Void, Void, Integer> {
	private Context mContext;
	private String mServiceUrl;
	private ProgressDialog mProgressDialog;
	private String mActionName;

	public RestGetAnswerTask(Context context, String serviceUrl) {
		mContext = context;
		mServiceUrl = serviceUrl;
	}

	public RestGetAnswerTask(Context context, String serviceUrl,
			String actionName) {
		mContext = context;
		mServiceUrl = serviceUrl;
		mActionName = actionName;
	}

	@Override
	protected void onPreExecute() {
		// The progress dialog and the result toasts appear only when an action name was given. The
		// dialog can be cancelled by the user.
		if (mActionName != null) {
			mProgressDialog = ProgressDialog.show(mContext, null, "正在发送["
					+ mActionName + "]请求，请稍候...", true, true);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int result = 0;

		String jsonResult = new RestHelper(mContext)
				.getRestGetResult(mServiceUrl);
		if (!UtilTools.isNullOrEmpty(jsonResult)) {
			try {
				result = Integer.parseInt(jsonResult);
			} catch (NumberFormatException e) {
				result = 0;
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		if (mActionName != null) {
			if (result > 0) {
				ViewUtils.toastShowShort(mContext, mActionName + "成功");
			} else if (result == 0) {
				ViewUtils.toastShowShort(mContext, mActionName + "失败");
			}
		}

		onExecuted(result);
	}

	/**
	 * Subclass hook that runs on the UI thread after the dialog is dismissed and any toast is
	 * shown.
	 */
	protected void onExecuted(int result) {}
}
