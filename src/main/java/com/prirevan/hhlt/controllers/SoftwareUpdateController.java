/*
 * Checks a remote endpoint for a newer build and reports the result on the main thread. update()
 * decides whether a check runs and may show a spinner. runUpdate() then fetches the server's JSON
 * on a Timer thread and posts it as a Message to mHandler, which dismisses the spinner and picks a
 * dialog or toast by msg.what. mIsAutoUpdate throttles checks through a stored timestamp, and
 * mIsBackground hides the spinner and the up-to-date toast.
 */
package com.prirevan.hhlt.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.update.DownloadTool;
import com.prirevan.hhlt.common.update.SoftwareUpdateTool;
import com.prirevan.hhlt.data.GlobalPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftwareUpdateController {
	private ProgressDialog mProgressDialog;
	private Timer mTimer;
	private Context mContext;
	/**
	 * mIsBackground stays false when the two-argument constructor is used.
	 */
	private boolean mIsAutoUpdate, mIsBackground;
	private String mDownloadUrl;

	public SoftwareUpdateController(Context context, boolean isAutoUpdate) {
		mContext = context;
		mIsAutoUpdate = isAutoUpdate;
	}

	public SoftwareUpdateController(Context context, boolean isAutoUpdate,
			boolean isBackground) {
		mContext = context;
		mIsAutoUpdate = isAutoUpdate;
		mIsBackground = isBackground;

	}

	public void update() {
		// Because of short-circuiting, checkNeedUpdate() and its timestamp write run only for
		// automatic checks. Manual checks always run and show a cancelable indeterminate spinner
		// unless in background mode.
		if (mIsAutoUpdate && checkNeedUpdate()) {
			runUpdate();
		} else if (!mIsAutoUpdate) {
			if (!mIsBackground) {
				mProgressDialog = ProgressDialog.show(mContext, null, mContext
						.getString(R.string.progress_softupdate), true, true);
			}
			runUpdate();
		}
	}

	/**
	 * Appends the installed versionCode to the update URL and reads the whole response off the
	 * main thread. A non-empty body yields what 1 with a JSONObject, an empty body yields 3, and
	 * any exception yields 0 with its message. The finally block always posts exactly one message.
	 */
	private void runUpdate() {
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Message msg = new Message();
				try {
					// 程序当前的版本号
					int curVersion = mContext
							.getPackageManager()
							.getPackageInfo("com.prirevan.hhlt", 0).versionCode;
					URL url = new URL(GlobalPreferences.SOFTWARE_UPDATE_URL
							+ curVersion);
					URLConnection conn = url.openConnection();
					InputStream is = conn.getInputStream();
					InputStreamReader isr = new InputStreamReader(is, "utf-8");
					BufferedReader br = new BufferedReader(isr);
					String dataRead = "";
					String t = "";
					while ((t = br.readLine()) != null) {
						dataRead += t;
					}
					if (!dataRead.equals("")) {
						JSONObject obj = new JSONObject(dataRead);
						msg.what = 1;
						msg.obj = obj;
					} else {
						msg.what = 3;
					}
				} catch (Exception e) {
					msg.what = 0;
					msg.obj = e.getMessage();
				} finally {
					mHandler.sendMessage(msg);
				}
			}
		};
		// One Timer is reused across calls on the same controller, and each task runs once after
		// 100 ms.
		if (mTimer == null) {
			mTimer = new Timer();
		}
		mTimer.schedule(task, 100);
	}

	/**
	 * Returns true when the stored time is more than four hours old (1000*3600*4 = 14,400,000 ms)
	 * or lies in the future, for example after a clock change. With no stored value the default 0
	 * makes the first call true. The current time is saved on every call, so the next automatic
	 * check waits another four hours.
	 */
	private boolean checkNeedUpdate() {
		boolean result = false;
		
		SharedPreferences sp = mContext.getSharedPreferences("global.preferences", Context.MODE_PRIVATE);
		//上次检查更新时间
		long lastUpdate = sp.getLong("lastUpdateTime", 0L);
		//更新间隔时间
		if ((lastUpdate + 1000*3600*4) < System.currentTimeMillis()) {
			result = true;
		}
		//如果系统时间变化，更新
		if(lastUpdate > System.currentTimeMillis()){
			result = true;
		}
		//更新检查时间
		lastUpdate = System.currentTimeMillis();
		sp.edit().putLong("lastUpdateTime", lastUpdate).commit();
		return result;
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * creates the controller, and the timer task's messages are handled there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Only manual checks create the spinner, so only they dismiss it.
				if (!mIsAutoUpdate && mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			switch (msg.what) {
			case 1:
				final JSONObject jsonObject = (JSONObject) msg.obj;
				View SoftInfoView = LayoutInflater.from(mContext).inflate(
						R.layout.update_dialog, null);
				// A JSONException stops filling at the first missing key, so later fields,
				// including mDownloadUrl, are not set from this response.
				try {
					((TextView) SoftInfoView.findViewById(R.id.versionTxt))
							.setText(jsonObject.getString("VersionName"));
					((TextView) SoftInfoView.findViewById(R.id.timenTxt))
							.setText("更新时间："
									+ jsonObject.getString("UpdateTime"));
					((TextView) SoftInfoView.findViewById(R.id.sizeTxt))
							.setText("安装包大小："
									+ jsonObject.getString("UpdateSize")
									+ " KB");
					if (!jsonObject.getString("UpdateContext").equals(""))
						(((TextView) SoftInfoView
								.findViewById(R.id.updateContext)))
								.setText("更新说明："
										+ jsonObject
												.getString("UpdateContext"));
					mDownloadUrl = jsonObject.getString("UpdateUrl");
				} catch (JSONException e) {
				}
				AlertDialog.Builder Dialog = new AlertDialog.Builder(mContext);
				Dialog.setTitle(R.string.update_alert);
				Dialog.setView(SoftInfoView);
				Dialog.setPositiveButton(R.string.btn_update,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 下载安装包
								if ((mDownloadUrl != null)
										&& (!"".equals(mDownloadUrl))) {
									UtilTools.createDirectory(UtilTools
											.getAppExternalPath());
									DownloadTool.stopDown = true;
									new SoftwareUpdateTool(
											UtilTools.getAppExternalPath(),
											mDownloadUrl, mContext).runUpdate();
								}
							}
						});
				Dialog.setNegativeButton(R.string.update_next_time_btn, null);
				Dialog.show();
				break;
			case 2:
				// Shown only for manual checks.
				if (!mIsAutoUpdate) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle(R.string.update_alert).setMessage(
							mContext.getResources().getString(
									R.string.update_no_need_update)).setIcon(
							android.R.drawable.ic_dialog_info).setPositiveButton(
									android.R.string.ok, null).show();
				}
				break;
			case 3:
				// An empty response counts as already up to date.
				if (!mIsBackground) {
					Toast.makeText(mContext, "已经是最新版本了！", Toast.LENGTH_LONG).show();
				}
				break;
			// Failures (what 0) end here and show nothing to the user.
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
