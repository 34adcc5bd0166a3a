/*
 * Home screen that sends taps on a grid of menu buttons to feature screens, with several of them
 * gated behind a login check, and that polls the server every 20 seconds for a per-user sync
 * record. Each sync result drives the badge counts, a sound and a notification for unread
 * messages, and broadcasts that tell other screens to refresh their device lists. onCreate runs
 * init first because it sets mActivity, mSharedPreferences and the badge views that every later
 * step reads. onDestroy undoes init by cancelling the timer and unregistering the receiver.
 * mUserSync is written by the background task and by onNewIntent, and read by the click handlers.
 * The public static flags are shared across instances and keep the alert sounds from repeating.
 */
package com.prirevan.hhlt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cnzz.mobile.android.sdk.MobileProbe;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.BroadcastManager;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.NotificationUtils;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.VoiceUtils;
import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.controllers.SoftwareUpdateController;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MLeaveword;
import com.prirevan.hhlt.models.UserSync;
import com.prirevan.hhlt.rest.LeavewordManager;
import com.prirevan.hhlt.services.UserStateReceiver;
import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for every plain menu button itself; the More button and the avatar use their own
 * listeners.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	private ImageButton mBtnDevices, mBtnMyFriends, mBtnMap, mBtnEnclosure,
			mBtnPois, mBtnExit, mBtnMore, mBtnHelp, mBtnRoutes, mBtnQRCode,
			mBtnOffline, mBtnLocationShare, mBtnUserCenter, mBtnMessages;
	private ImageView mImgUserAvatar;
	private TextView mTxtNewDevices, mTxtNewPois, mTxtNewMessages;
	private Activity mActivity;
	private SharedPreferences mSharedPreferences;
	/**
	 * Latest sync record from the server. It is null until the first successful poll and is
	 * cleared again when a poll returns an empty body. It is assigned on the task's background
	 * thread.
	 */
	private UserSync mUserSync;
	private UserSyncGetTask mUserSyncGetTask;
	private UserStateReceiver mUserStateReceiver;
	protected CountDownTimer mCountDownTimer;
	/**
	 * Set to true whenever the new-message notification is posted; it is not read in this class.
	 */
	public static boolean FLAG_NOTIFIER_MESSAGE_HANDLED;
	/**
	 * Cleared after the first device-badge sound, so later badge refreshes stay silent until
	 * something resets it.
	 */
	public static boolean FLAG_SOUND_NOTIFY_DEVICE = true;
	/**
	 * Starts true so that the first successful poll with any unread messages alerts even if the
	 * stored count is already equal.
	 */
	public static boolean FLAG_SOUND_NOTIFY_MESSAGE = true;
	private RestHelper mRestHelper = new RestHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before showUpdateHelper and startUserSync, which read mSharedPreferences and
		// the badge views it assigns.
		init();
		showUpdateHelper();
		startUserSync();
		if (getWindowManager().getDefaultDisplay().getWidth() == 800) {
			RelativeLayout.LayoutParams mparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			mparams.setMargins(215, 4, 0, 0);
		}
		new SoftwareUpdateController(this, false, true).update();
		showHelperPopup();
	}

	@Override
	protected void onDestroy() {
		// Without the cancel, the self-restarting timer would keep polling and touch views of a
		// destroyed activity.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		// Pairs with the registerReceiver call in init; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(mUserStateReceiver);
		NotificationUtils.removeNotification(mActivity);
		MainApp.getInstance().removeActivity(mActivity);
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A caller may pass a fresh sync record. Without one, only the badge and welcome title are
		// refreshed from stored state.
		mUserSync = (UserSync) intent.getSerializableExtra("UserSync");
		if (mUserSync == null) {
			updateDeviceNewIcon();
			ViewUtils.setWelcomeTitle(this, mImgUserAvatar);
		} else {
			updateDevicesByUserSync(mUserSync);
		}
		super.onNewIntent(intent);
	}

	protected void onPause() {
		MobileProbe.onPause(this);
		super.onPause();
	}

	protected void onResume() {
		// Refreshed on every return to this screen because other screens may change the login or
		// the device-acknowledged flag.
		ViewUtils.setWelcomeTitle(this, mImgUserAvatar);
		updateDeviceNewIcon();
		MobileProbe.onResume(this);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Stays null when a login gate fails or when the button acts directly (user center, exit),
		// so nothing is launched below.
		Intent intent = null;
		if (v.equals(mBtnDevices)) {
			if (isLogineduser()) {
				intent = new Intent(MainActivity.this, TerminalActivity.class);
				// Version numbers fall back to 0 before the first successful sync; the concerned
				// version is always passed as 1.
				intent.putExtra("OwnedVersion", mUserSync != null ? mUserSync
						.getTerminalSync() : 0);
				intent.putExtra(
						"ConcerningVersion",
						mUserSync != null ? mUserSync
								.getTerminalConcernVersion() : 0);
				intent.putExtra("ConcernedVersion", 1);
			}
		} else if (v.equals(mBtnLocationShare)) {
			if (UserHelper.checkLogin(this)) {
				intent = new Intent(MainActivity.this, UpMapActivity.class);
			}
		} else if (v.equals(mBtnPois)) {
			intent = new Intent(MainActivity.this, PoiActivity.class);
			// -1 tells the POI screen that no server version is known yet.
			if (mUserSync != null) {
				intent.putExtra("PoiVersionCode", mUserSync.getPoiSync());
			} else {
				intent.putExtra("PoiVersionCode", -1);
			}
		} else if (v.equals(mBtnRoutes)) {
			if (isLogineduser()) {
				intent = new Intent(MainActivity.this, RouteActivity.class);
			}
		} else if (v.equals(mBtnMyFriends)) {
			if (UserHelper.checkLogin(this)) {
				intent = new Intent(MainActivity.this, FriendActivity.class);
			}
		} else if (v.equals(mBtnMap)) {
			intent = new Intent(MainActivity.this, BaiduMapActivity.class);
		} else if (v.equals(mBtnMessages)) {
			if (UserHelper.checkLogin(this)) {
				intent = new Intent(MainActivity.this, MessageBoxActivity.class);
			}
		} else if (v.equals(mBtnUserCenter)) {
			ActivityHelper.startAccountActivity(this);
		} else if (v.equals(mBtnOffline)) {
			intent = new Intent(MainActivity.this, OfflineActivity.class);
		} else if (v.equals(mBtnQRCode)) {
			// Returns the null intent unchanged when the network check fails.
			intent = goQRCodeActivity(intent);
		} else if (v.equals(mBtnEnclosure)) {
			if (UserHelper.checkLogin(this)) {
				intent = new Intent(MainActivity.this, EnclosureActivity.class);
			}
		} else if (v.equals(mBtnHelp)) {
			intent = new Intent(MainActivity.this, HelpActivity.class);
		} else if (v.equals(mBtnExit)) {
			MainApp.getInstance().exitApp(mActivity);
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	private void init() {
		mActivity = this;
		// Must come before setContentView; requesting a window feature after content is set makes
		// Android throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		MainApp.getInstance().addActivity(mActivity);

		// Mode 0 is MODE_PRIVATE; the same file backs the unread count, the version check and the
		// help-popup flag.
		mSharedPreferences = getSharedPreferences("global.preferences", 0);
		mImgUserAvatar = (ImageView) findViewById(R.id.useravatar);
		mImgUserAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.startAccountActivity(mActivity);
			}
		});
		ViewUtils.setWelcomeTitle(this, mImgUserAvatar);
		// The receiver is given the avatar view so that user-state broadcasts can update it.
		mUserStateReceiver = new UserStateReceiver(mImgUserAvatar);
		super.registerReceiver(mUserStateReceiver,
				new IntentFilter(UserStateReceiver.BROADCAST_ACTION));

		mBtnDevices = (ImageButton) findViewById(R.id.menu1);
		mBtnDevices.setOnClickListener(this);

		mBtnLocationShare = (ImageButton) findViewById(R.id.menu2);
		mBtnLocationShare.setOnClickListener(this);

		mBtnPois = (ImageButton) findViewById(R.id.menu3);
		mBtnPois.setOnClickListener(this);

		mBtnRoutes = (ImageButton) findViewById(R.id.menu4);
		mBtnRoutes.setOnClickListener(this);

		mBtnMyFriends = (ImageButton) findViewById(R.id.menu5);
		mBtnMyFriends.setOnClickListener(this);

		mBtnMap = (ImageButton) findViewById(R.id.menu6);
		mBtnMap.setOnClickListener(this);

		mBtnMessages = (ImageButton) findViewById(R.id.menu7);
		mBtnMessages.setOnClickListener(this);

		mBtnUserCenter = (ImageButton) findViewById(R.id.menu8);
		mBtnUserCenter.setOnClickListener(this);

		mBtnOffline = (ImageButton) findViewById(R.id.menu9);
		mBtnOffline.setOnClickListener(this);

		mBtnQRCode = (ImageButton) findViewById(R.id.menu10);
		mBtnQRCode.setOnClickListener(this);

		mBtnEnclosure = (ImageButton) findViewById(R.id.menu11);
		mBtnEnclosure.setOnClickListener(this);

		mBtnHelp = (ImageButton) findViewById(R.id.menu_helper);
		mBtnHelp.setOnClickListener(this);

		mBtnExit = (ImageButton) findViewById(R.id.menu_exit);
		mBtnExit.setOnClickListener(this);

		mBtnMore = (ImageButton) findViewById(R.id.menu_more);
		// More opens a menu dialog instead of a screen, so it uses a separate listener.
		mBtnMore.setOnClickListener(new MoreClickListener());

		mTxtNewDevices = (TextView) findViewById(R.id.menu1_msg);
		mTxtNewPois = (TextView) findViewById(R.id.menu3_msg);
		mTxtNewMessages = (TextView) findViewById(R.id.menu7_msg);
		findViewById(R.id.txt_welcome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.startAccountActivity(mActivity);
			}
		});
	}

	/**
	 * Unlike UserHelper.checkLogin, this gate opens the login screen itself through
	 * ViewUtils.showLogin when no user id above 0 is stored.
	 */
	private boolean isLogineduser() {
		if (UserHelper.getLoginedUserId(mActivity) > 0) {
			return true;
		} else {
			ViewUtils.showLogin(mActivity);
			return false;
		}
	}

	/**
	 * The first call finds mUserSyncGetTask null. After that, a new task starts only when
	 * ViewUtils.isAsyncTaskCompleted accepts the previous one, so timer ticks do not pile up
	 * overlapping requests.
	 */
	private void loadUserSync() {
		if (ViewUtils.isAsyncTaskCompleted(mUserSyncGetTask)) {
			mUserSyncGetTask = new UserSyncGetTask();
			mUserSyncGetTask.execute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits the whole app through MainApp, and the key event is still passed on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainApp.getInstance().exitApp(mActivity);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Proceeds only when NetManager.showNetworkErrorToast returns true. The scanner is chosen by
	 * raw display height: 1280 px opens the zxing CaptureActivity, while 800 px opens
	 * QRCodeActivity.
	 */
	public Intent goQRCodeActivity(Intent intent) {
		if (NetManager.showNetworkErrorToast(this)) {
			if (this.getWindow().getWindowManager().getDefaultDisplay()
					.getHeight() > 1000) {
				intent = new Intent(MainActivity.this, CaptureActivity.class);
			} else {
				intent = new Intent(MainActivity.this, QRCodeActivity.class);
			}
		}
		return intent;
	}

	/**
	 * Feedback form. An empty message shows a failure toast and reopens a freshly inflated dialog,
	 * so any contact text already typed is lost.
	 */
	private void showFeedbackDialog() {
		final View view = LayoutInflater.from(mActivity).inflate(
				R.layout.leaveword, null);

		new AlertDialog.Builder(mActivity).setTitle(R.string.menu_leaveword)
				.setView(view)
				.setPositiveButton("提交", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText txtMessage = (EditText) view
								.findViewById(R.id.txt_message);

						if (UtilTools
								.isNullOrEmpty(txtMessage.getText().toString())) {
							ViewUtils.toastShowShort(mActivity, "操作失败");
							showFeedbackDialog();
						} else {
							// The record carries the contact text, the message and the logged-in
							// user's nickname before it goes to LeavewordManager.
							MLeaveword leaveword = new MLeaveword();
							leaveword
									.setContactWay(((EditText) view
											.findViewById(R.id.txt_contact))
											.getText().toString());
							leaveword.setContent(txtMessage.getText()
									.toString());
							leaveword.setLeavewordUser(UserHelper
									.getUserInfo(mActivity).getUserNickName());
							new LeavewordManager(mActivity)
									.AddLeaveword(leaveword);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public void showHelperPopup() {
		final SharedPreferences settings = getSharedPreferences("global.preferences", 0);
		if (!settings.getBoolean("IKnowMain", false)) {
			final Dialog helpDialog = new Dialog(this, R.style.Theme_Translucent);
			View view = LayoutInflater.from(this).inflate(
					R.layout.main_helper, null);
			view.findViewById(R.id.main_helper).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					helpDialog.dismiss();
				}
			});
			view.findViewById(R.id.i_know).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// commit writes synchronously, so the flag is saved before the dialog closes.
					settings.edit().putBoolean("IKnowMain", true).commit();
					helpDialog.dismiss();
				}
			});
			if (view != null) {
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				helpDialog.addContentView(view, params);
				helpDialog.show();
			}
		}
	}

	/**
	 * Result codes: 1 means parsed, -1 means an empty body or a parse error, and -2 means no
	 * logged-in user. The initial 0 is never returned.
	 */
	private class UserSyncGetTask extends
			AsyncTask<Void, Integer, Integer> {

		/**
		 * Stores the last seen unread count so the next poll can tell whether it grew.
		 */
		private void setUnReadMessageNum(int number) {
			mSharedPreferences.edit()
					.putInt("UnReadMessage", number).commit();
		}

		private int getUnReadMsgBySharedPreferences() {
			return mSharedPreferences.getInt("UnReadMessage", 0);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer resultCode = 0;
			if (UserHelper.getLoginedUserId(mActivity) > 0) {
				// The sync record is fetched for the logged-in user id appended to the path.
				String jsonResult = mRestHelper
						.getRestGetResult("UserService/GetUserSync/"
								+ UserHelper.getLoginedUserId(mActivity));

				if (!UtilTools.isNullOrEmpty(jsonResult)) {
					try {
						mUserSync = JsonHelper.parseObject(jsonResult,
								UserSync.class);
						resultCode = 1;
					} catch (JSONException e) {
						// On a parse error mUserSync keeps its previous value, because the
						// assignment above never completed.
						resultCode = -1;
					}
				} else {
					mUserSync = null;
					resultCode = -1;
				}
			} else {
				resultCode = -2;
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			// Logged out: all three badges are hidden.
			case -2:
				mTxtNewDevices.setVisibility(View.GONE);
				mTxtNewPois.setVisibility(View.GONE);
				mTxtNewMessages.setVisibility(View.GONE);
				break;
			case 1:
				if (mUserSync != null) {
					if (mUserSync.getMessageSync() >= 0) {
						int unreadMsg = mUserSync.getMessageSync();
						// Alerts when the server count exceeds the stored one, or on the first
						// alert while the flag is still true. Stored 2 and server 3 alerts; stored
						// 3 and server 3 with the flag cleared does not. A drop from 3 to 1 is
						// stored, so a later rise to 2 alerts again.
						if ((getUnReadMsgBySharedPreferences() < unreadMsg)
								|| (FLAG_SOUND_NOTIFY_MESSAGE && unreadMsg > 0)) {
							VoiceUtils.PlaySound(mActivity);
							showNewMessageNotification();
							BroadcastManager.syncMessageList(mActivity);
							FLAG_SOUND_NOTIFY_MESSAGE = false;
						}

						// The count and badge are updated even when no alert fired.
						setUnReadMessageNum(unreadMsg);
						updateMessageNewIcon(unreadMsg);
					}

					updateDevicesByUserSync(mUserSync);
				}
				break;
			default:
				break;
			}

			// 更新在线状态
			Intent intent = new Intent(UserStateReceiver.BROADCAST_ACTION);
			// Runs for every result code, including -2 and -1.
			intent.putExtra("CheckOnline", true);
			mActivity.sendBroadcast(intent);
		}
	}

	private void showNewMessageNotification() {
		Intent intent = new Intent(mActivity, MessageBoxActivity.class);
		FLAG_NOTIFIER_MESSAGE_HANDLED = true;
		// The notification opens MessageBoxActivity when tapped.
		NotificationUtils.showNotification(this,
				R.drawable.message_icon_show, 128389, "收到新消息", "收到新消息，点击查看。",
				intent);
	}

	/**
	 * Shows the update guide once per upgrade. A stored 0 with an installed version of 5 shows it
	 * and stores 5; the next launch with 5 skips it. A fresh install also starts at 0.
	 */
	private void showUpdateHelper() {
		int version = mSharedPreferences.getInt("CurrentVersion", 0);
		if (version < UtilTools.getVersion(this)) {
			mSharedPreferences.edit()
					.putInt("CurrentVersion", UtilTools.getVersion(this))
					.commit();
			mSharedPreferences.edit().putBoolean("IsFirstCome", false).commit();
			Intent intent = new Intent(this, UpdateHelpActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Polls once immediately. The interval equals the total duration, so onTick does nothing and
	 * onFinish polls and restarts the timer, looping every 20 seconds until onDestroy cancels it.
	 */
	private synchronized void startUserSync() {
		loadUserSync();
		mCountDownTimer = new CountDownTimer(20 * 1000, 20 * 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				loadUserSync();
				start();
			}
		};
		mCountDownTimer.start();
	}

	/**
	 * The new-device badge shows while the acknowledged flag is false and a user is logged in, and
	 * plays the sound only while FLAG_SOUND_NOTIFY_DEVICE is still set.
	 */
	private void updateDeviceNewIcon() {
		boolean iKownTerminalVersionCode = mSharedPreferences.getBoolean(
				"IKownTerminalVersionCode", false);
		if (!iKownTerminalVersionCode
				&& UserHelper.getLoginedUserId(mActivity) > 0) {
			if (FLAG_SOUND_NOTIFY_DEVICE) {
				VoiceUtils.PlaySound(this);
				FLAG_SOUND_NOTIFY_DEVICE = false;
			}
			mTxtNewDevices.setVisibility(View.VISIBLE);
		} else {
			mTxtNewDevices.setVisibility(View.GONE);
		}
	}

	private void updateMessageNewIcon(int unreadMsg) {
		// The badge also requires a login, so a stale positive count is hidden after logout.
		if (unreadMsg > 0 && UserHelper.getLoginedUserId(mActivity) > 0) {
			mTxtNewMessages.setVisibility(View.VISIBLE);
		} else {
			mTxtNewMessages.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares the server's owned and concerned device versions with the locally stored ones,
	 * fetched by type 0 and type 1. Any difference clears the acknowledged flag, which shows the
	 * badge, and asks the map to resync its devices.
	 */
	private void updateDevicesByUserSync(UserSync userSync) {
		if (userSync != null) {
			int ownedVersion = userSync.getTerminalSync();
			int concernVersion = userSync.getTerminalConcernVersion();
			int localOwnedVersion = UserHelper.getDeviceVersion(mActivity, 0);
			int localConcernVersion = UserHelper.getDeviceVersion(mActivity, 1);

			if (ownedVersion != localOwnedVersion
					|| concernVersion != localConcernVersion) {
				mSharedPreferences
						.edit()
						.putBoolean("IKownTerminalVersionCode",
								false).commit();
				updateDeviceNewIcon();

				BroadcastManager.syncMapDevice(mActivity);
			}

			boolean existsTerminalActivity = MainApp.getInstance()
					.containsActivity(TerminalActivity.class);
			// Defaults to true when the user never changed the setting.
			boolean autoRefreshList = PreferenceManager
					.getDefaultSharedPreferences(mActivity).getBoolean(
							"settings_device_autoRefreshDeviceList", true);
			// With auto-refresh on and TerminalActivity open, only the device-list broadcast is
			// sent. If auto-refresh is off or that screen is not open, the map list is told to
			// sync as well.
			if (ownedVersion != localOwnedVersion) {
				if (autoRefreshList) {
					BroadcastManager
							.syncDeviceList(mActivity, 0, ownedVersion);
				}

				if (!autoRefreshList || !existsTerminalActivity) {
					BroadcastManager.syncMapDeviceList(mActivity, 0,
							ownedVersion);
				}
			}

			// Same routing as above for concerned devices, with type 1.
			if (concernVersion != localConcernVersion) {
				if (autoRefreshList) {
					BroadcastManager.syncDeviceList(mActivity, 1,
							concernVersion);
				}

				if (!autoRefreshList || !existsTerminalActivity) {
					BroadcastManager.syncMapDeviceList(mActivity, 1,
							concernVersion);
				}
			}
		}
	}

	private class MoreClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The order of entries must match the positions in the switch below, because the click
			// handler receives only the index.
			final ArrayList<ViewUtils.ImageWithText> menuList = new ArrayList<ViewUtils.ImageWithText>();

			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_settings,
					getString(R.string.menu_settings)));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_download,
					getString(R.string.menu_downofflinemap)));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_feedback,
					getString(R.string.menu_leaveword)));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_share_tellfriends,
					getString(R.string.menu_tellfriend)));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_aboutus,
					getString(R.string.menu_about)));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_update,
					getString(R.string.menu_aboutzainali)));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_private,
					getString(R.string.menu_private)));
			menuList.add(new ViewUtils.ImageWithText(R.drawable.menu_icon_client,
					getString(R.string.menu_mobile_client)));

			BaseAdapter mBaseAdapter = new ViewUtils.WithImageMenuAdapter(menuList,
					mActivity);
			new AlertDialog.Builder(mActivity).setAdapter(mBaseAdapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int position) {
							// position is the index into menuList, from 0 for settings to 7 for
							// the mobile client.
							switch (position) {
							case 0:// 设置
								ActivityHelper.startAppSettingsActivity(mActivity);
								break;
							case 1:// 离线地图下载
								ActivityHelper.startOfflinePackageActivity(mActivity);
								break;
							case 2:// 意见反馈
								showFeedbackDialog();
								break;
							case 3:// 分享
								ViewUtils
										.sendSms(mActivity,
												getString(R.string.sms_context));
								break;
							case 4:// 关于我们
								ViewUtils.showAboutDialog(mActivity);
								break;
							case 5:// 有新版本吗？
								// Fetches the latest version name and then offers a manual update
								// check.
								new NewVersionGetTask().execute();
								break;
							case 6:// 隐私政策
								ViewUtils.showPrivateDialog(mActivity);
								break;
							case 7:// 访问wap站点
								String url = "http://m.app.example/";
								Uri uri = Uri.parse(url);
								startActivity(new Intent(
										Intent.ACTION_VIEW, uri));
							default:
								break;
							}
						}
					}).setNegativeButton("取消", null)
					.setTitle(getString(R.string.menu_more)).show();
		}
	}

	/**
	 * Shows a progress dialog, builds a text from the prefix and the installed versionName, and
	 * then tries to replace it with the server's VersionName. On any failure the dialog shows the
	 * local text instead.
	 */
	private class NewVersionGetTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog _progressDialog;
		private String _versionPrefix = "在哪里(Android) v";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_progressDialog = ProgressDialog.show(mActivity, null, "获取信息中...",
					true, true);
			// If the package lookup fails, the text stays as the bare prefix.
			String curVersion = "";

			try {
				curVersion = mActivity.getPackageManager().getPackageInfo(
						"com.prirevan.hhlt", 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			_versionPrefix += curVersion;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL connectURL;
				connectURL = new URL(GlobalPreferences.SOFTWARE_UPDATE_URL
						+ "1");
				InputStream iStream = connectURL.openConnection()
						.getInputStream();
				InputStreamReader isReader = new InputStreamReader(iStream,
						"utf-8");
				BufferedReader reader = new BufferedReader(isReader);
				String lines = "";
				String line;
				// Lines are joined without separators, which is enough for a JSON body.
				while ((line = reader.readLine()) != null)
					lines += line;
				// An empty response keeps the local version text.
				if (!lines.equals("")) {
					JSONObject json = new JSONObject(lines);
					_versionPrefix = json.getString("VersionName");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The progress dialog was created cancelable, so the user may already have closed it.
			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}

			View view = LayoutInflater.from(mActivity).inflate(
					R.layout.update_dialog, null);
			view.findViewById(R.id.titleTxt).setVisibility(View.GONE);
			TextView textView = (TextView) view.findViewById(R.id.versionTxt);
			textView.setTextSize(16);
			textView.setText(_versionPrefix);
			new AlertDialog.Builder(mActivity)
					.setPositiveButton("检查更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The manual check uses the two-argument controller, unlike the
							// three-argument one started from onCreate.
							new SoftwareUpdateController(mActivity, false).update();
						}
					})
					.setNegativeButton(android.R.string.cancel,
							null).setTitle(R.string.menu_aboutzainali)
					.setView(view).show();
		}
	}
}
