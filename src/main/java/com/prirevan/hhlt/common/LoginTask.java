/*
 * Logs a user in off the UI thread. On success it broadcasts the login, hands locally stored POIs
 * over to the new account and opens the main screen. onPreExecute reads POIs through
 * getTopPois(1), and doInBackground authenticates. onPostExecute closes both dialogs, then either
 * starts a follow-up task that posts the POIs to PoiService/BatchPoiConcern or toasts the failure
 * reason.
 */
package com.prirevan.hhlt.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.prirevan.hhlt.data.DBHelper;
import com.prirevan.hhlt.data.LoginEnum;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MUser;

import java.util.ArrayList;
import java.util.List;

public class LoginTask extends AsyncTask<Void, Void, Boolean> {

	private String mUserName;
	private MUser mLoginUser;
	private String mPassword;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private List<MPoi> mGuestConcernPois;
	private Dialog mNeedCloseDialog;

	public LoginTask(Context context, String username, String password,
			Dialog needCloseDialog) {
		mContext = context;
		mUserName = username;
		mPassword = password;
		mNeedCloseDialog = needCloseDialog;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = ProgressDialog.show(mContext, null,
				"正在验证你的用户信息，请稍候...", true, true);
		// The list is read on the UI thread before doInBackground runs, so onPostExecute works on
		// the list as it stood before the login.
		mGuestConcernPois = DBHelper.getInstance(mContext).getTopPois(1);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		mLoginUser = UserHelper.loginUser(mContext, mUserName, mPassword);
		// Only LoginEnum.Normal counts as success. For any other state, onPostExecute shows that
		// state's title in a toast.
		return mLoginUser.getCheckUser() == LoginEnum.Normal ? true : false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		mProgressDialog.dismiss();
		// The caller's dialog is closed whether the login succeeds or fails.
		if (mNeedCloseDialog != null)
			mNeedCloseDialog.dismiss();

		if (result) {
			BroadcastManager.sendLoginStateBroadcast(mContext, true);
			if (mGuestConcernPois != null && mGuestConcernPois.isEmpty() == false) {
				final MUser myUser = UserHelper.getUserInfo(mContext);
				final List<MPoi> otherList = new ArrayList<MPoi>();
				for (MPoi poi : mGuestConcernPois) {
					// POIs that the user created are skipped. The others are stamped with the
					// user's id and nickname as concerner before they are posted.
					if (poi.getCreatorId() != myUser.getUserId()) {
						poi.setConcernerId(myUser.getUserId());
						poi.setConcernerName(myUser.getUserNickName());
						otherList.add(poi);
					}
				}
				if (!otherList.isEmpty()) {
					// The follow-up request runs as a separate background task. The main activity
					// starts without waiting for it, and its boolean result is not read
					// afterwards.
					AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							boolean result = false;
							String jsonResult = new RestHelper(mContext)
									.getRestPostResult(
											"PoiService/BatchPoiConcern",
											otherList);
							if (!UtilTools.isNullOrEmpty(jsonResult)) {
								// Boolean.parseBoolean treats any text other than "true", ignoring
								// case, as false. The local rows are updated only when the server
								// returns true.
								result = Boolean.parseBoolean(jsonResult);
								if (result) {
									DBHelper.getInstance(mContext)
											.updatePoisUserId(
													otherList,
													0,
													myUser.getUserId());
								}
							}
							return result;
						}
					};
					task.execute();
				}
			}
			// Reached after every successful login, even when there were no POIs to hand over.
			ActivityHelper.startMainActivity(mContext,
					mLoginUser.getUserSync());
		} else {
			Toast.makeText(mContext, mLoginUser.getCheckUser().getTitle(),
					Toast.LENGTH_SHORT).show();
		}

	}
}
