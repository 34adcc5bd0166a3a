/*
 * Submits a feedback message through a one-shot AsyncTask. A progress dialog opens first and the
 * POST runs in the background. Back on the UI thread, the dialog closes, the server's id is
 * written into the submitted object and a Toast reports the result. The constructor's Context
 * serves the dialog, the REST call and the Toasts.
 */
package com.prirevan.hhlt.rest;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.models.MLeaveword;

/**
 * 留言（意见反馈）管理
 */
public class LeavewordManager {
	private Context mContext;

	public LeavewordManager(Context context) {
		super();
		this.mContext = context;
	}

	/**
	 * 提交留言。在后台 POST LeavewordService/AddLeaveword，服务器返回新留言编号（纯文本整数），
	 * 大于 0 为成功；结果以 Toast 提示。
	 */
	public void AddLeaveword(MLeaveword leaveword) {
		new AddLeavewordTask(leaveword).execute();
	}

	private class AddLeavewordTask extends AsyncTask<Void, Void, Integer> {
		private MLeaveword mLeaveword;
		private ProgressDialog mProgressDialog;

		private AddLeavewordTask(MLeaveword leaveword) {
			this.mLeaveword = leaveword;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(mContext, "", "正在提交留言…",
					true, true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Stays 0 on an empty reply, a non-numeric reply or any exception, so onPostExecute
			// reports failure; a reply of 57 with surrounding spaces is trimmed and gives 57.
			int returnVal = 0;
			try {
				String jsonResult = new RestHelper(mContext).getRestPostResult(
						"LeavewordService/AddLeaveword", mLeaveword);
				if (!UtilTools.isNullOrEmpty(jsonResult)) {
					returnVal = Integer.parseInt(jsonResult.trim());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnVal;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			if (result > 0) {
				mLeaveword.setLeavewordId(result.intValue());
				Toast.makeText(mContext, "留言提交成功，谢谢您的反馈",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "留言提交失败，请稍后重试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
