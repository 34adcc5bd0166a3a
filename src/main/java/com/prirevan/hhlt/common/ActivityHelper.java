/*
 * Static helpers used by activities: menu handling, activity launches with their intent extras,
 * and a device edit dialog. The dialog fills a separate form copy of the device with the id, name,
 * share level and icon the user picks, then posts it in a background task. Only when the server
 * replies with a positive integer are the edits copied onto the original device, the own-phone
 * name saved and refresh broadcasts sent.
 */
package com.prirevan.hhlt.common;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.data.ShareSecurityLevel;
import com.prirevan.hhlt.data.TerminalType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.UserSync;
import com.prirevan.hhlt.views.AccountActivity;
import com.prirevan.hhlt.views.AppSettingsActivity;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.DeviceConcernerActivity;
import com.prirevan.hhlt.views.LoginActivity;
import com.prirevan.hhlt.views.MainActivity;
import com.prirevan.hhlt.views.MainApp;
import com.prirevan.hhlt.views.OfflinePackageActivity;
import com.prirevan.hhlt.views.RegisterActivity;
import com.prirevan.hhlt.views.ShareablePoisActivity;

import java.util.HashMap;

public class ActivityHelper {
	/**
	 * Returns the position of the first item whose "itemRadioImg" is the checked drawable, or 0
	 * when none is checked; for example with items off, on, off it returns 1.
	 */
	public static int getSelectedRadioButtonIndex(BaseAdapter adapter) {
		int index = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((HashMap<String, Integer>) adapter.getItem(i)).get("itemRadioImg").equals(R.drawable.btn_radio_on)) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Returns true for the three system menu ids it handles itself; any other id is passed on to
	 * the activity's own handler and its result returned.
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sys_main:
			MainApp.getInstance().finishAllExeceptMainActivity();
			break;
		case R.id.menu_sys_settings:
			startAppSettingsActivity(activity);
			break;
		case R.id.menu_sys_quit:
			MainApp.getInstance().exitApp(activity);
			break;
		default:
			return activity.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Does nothing unless the user is logged in. The original device is left untouched while the
	 * dialog is open; all choices go into submitDevice, which starts with the original id and icon
	 * so an unchanged avatar is resubmitted as is.
	 */
	public static void showDeviceEditDialog(final Context context, final MDevice device) {
		if (UserHelper.checkLogin(context)) {
			final MDevice submitDevice = new MDevice();
			String currentDeviceAvatar = device.getTerminalIcon();
			submitDevice.setTerminalId(device.getTerminalId());
			submitDevice.setTerminalIcon(currentDeviceAvatar);

			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View dialogView = layoutInflater.inflate(R.layout.editterminal, null);
			GridView gridView = (GridView) dialogView.findViewById(R.id.gridview);
			final EditText terminalName = (EditText) dialogView.findViewById(R.id.txt_terminalName);

			// The fully public share level is offered only for portable locators and mobile
			// clients.
			boolean includeFullPublic = (device.getTerminalType() == TerminalType.PortableLocator.ordinal() || device
					.getTerminalType() == TerminalType.MobileClient.ordinal());
			final SimpleAdapter shareLevelAdapter = ViewUtils.getDeviceShareLevelAdatper(context, includeFullPublic);
			gridView.setAdapter(shareLevelAdapter);
			// A share level's id is used as its grid position here, and the chosen position is
			// turned back into a level by id on submit, so the two must match.
			ViewUtils.changeButtonCheckState(shareLevelAdapter, device.getShareLevel().getId(), true);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clearing every item before checking the clicked one keeps a single checked
					// item, which getSelectedRadioButtonIndex relies on.
					for (int i = 0; i < parent.getCount(); i++) {
						ViewUtils.changeButtonCheckState(shareLevelAdapter, i, false);
					}
					ViewUtils.changeButtonCheckState(shareLevelAdapter, position, true);
				}
			});

			terminalName.setText(device.getNickName());

			RadioGroup rdAvatar = (RadioGroup) dialogView.findViewById(R.id.rgDeviceAvatar);

			// avatar index is the digit right before ".png" in the icon name
			int checkedIndex = 0;
			if (currentDeviceAvatar != null) {
				try {
					// For "icon2.png" the ".png" starts at 5, so the character at 4 gives index 2;
					// a non-digit there, or ".png" at the very start, throws and is caught,
					// leaving index 0.
					int pos = currentDeviceAvatar.lastIndexOf(".png");
					if (pos != -1)
						checkedIndex = Integer.parseInt(currentDeviceAvatar.substring(pos - 1, pos));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			((RadioButton) rdAvatar.getChildAt(checkedIndex)).setChecked(true);
			rdAvatar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The new icon name is the tag of the checked radio button.
					submitDevice.setTerminalIcon(group.findViewById(checkedId).getTag().toString());
				}
			});

			Builder alertDialog = ViewUtils.genOkCancelAlertDialogBuilder(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An empty name only shows a toast; nothing is submitted.
					if (terminalName.getText().toString().equals("")) {
						Toast.makeText(context, "请输入你的设备名称", Toast.LENGTH_SHORT).show();
					} else {
						submitDevice.setNickName(terminalName.getText().toString().trim());
						submitDevice.setUserNickName(UserHelper.getUserInfo(context).getUserNickName());
						submitDevice.setShareLevel(ShareSecurityLevel.getById(getSelectedRadioButtonIndex(shareLevelAdapter)));

						// The task gets both objects so it can copy the edits onto the original
						// only after the server accepts them.
						new DeviceEditTask(context, device, submitDevice).execute();
					}
				}
			}, null, context);

			alertDialog.setTitle("编辑定位器").setView(dialogView).show();
		}
	}

	public static void startAccountActivity(Context context) {
		Intent intent = new Intent(context, AccountActivity.class);
		context.startActivity(intent);
	}

	public static void startAppSettingsActivity(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		intent.setClass(context, AppSettingsActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Like the edit dialog, does nothing when the user is not logged in.
	 */
	public static void startDeviceConcernersActivity(Context context, MDevice device) {
		if (UserHelper.checkLogin(context)) {
			Intent intent = new Intent(context, DeviceConcernerActivity.class);
			intent.putExtra("Terminal", device);
			context.startActivity(intent);
		}
	}

	public static void startDeviceMapActivity(Context context, MDevice device) {
		Intent intent = new Intent(context, BaiduMapActivity.class);
		intent.putExtra("Terminal", device);
		// MapType 1 opens the map for a device; the POI launcher below uses 2.
		intent.putExtra("MapType", 1);
		context.startActivity(intent);
	}

	public static void startFriendPoiActivity(Context context, int friendId, String nickname, int parentCategoryId) {
		Intent intent = new Intent(context, ShareablePoisActivity.class);
		intent.putExtra("UserId", friendId);
		intent.putExtra("UserNickName", nickname);
		intent.putExtra("ParentCategoryId", parentCategoryId);
		context.startActivity(intent);
	}

	public static void startLoginActivity(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		context.startActivity(intent);
	}

	public static void startMainActivity(Context context) {
		startMainActivity(context, null);
	}

	/**
	 * The UserSync extra is added only when one is given. When called from an activity, that
	 * activity is finished before the main one starts; NEW_TASK lets a non-activity context start
	 * it too.
	 */
	public static void startMainActivity(Context context, UserSync userSync) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (userSync != null) {
			intent.putExtra("UserSync", userSync);
		}

		if (context instanceof Activity)
			((Activity) context).finish();

		context.startActivity(intent);
	}

	public static void startOfflinePackageActivity(Context context) {
		context.startActivity(new Intent(context, OfflinePackageActivity.class));
	}

	public static void startPoiMapAcvity(Context context, MPoi poi) {
		Intent intent = new Intent(context, BaiduMapActivity.class);
		intent.putExtra("Poi", poi);
		intent.putExtra("MapType", 2);
		context.startActivity(intent);
	}

	public static void startRegisterActivity(Context context) {
		Intent intent = new Intent(context, RegisterActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Submits the edited form device off the UI thread and applies the result on it, showing a
	 * progress dialog meanwhile.
	 */
	private static class DeviceEditTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog _progressDialog;
		private Context _context;
		private MDevice _device;
		private MDevice _formDevice;

		protected DeviceEditTask(Context context, MDevice device, MDevice formDevice) {
			_device = device;
			_context = context;
			_formDevice = formDevice;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is indeterminate and can be cancelled by the user.
			this._progressDialog = ProgressDialog.show(_context, "修改定位器", "正在提交你的数据...", true, true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			RestHelper client = new RestHelper(_context);
			String jsonResult = client.getRestPostResult("TerminalService/EditTerminal", _formDevice);
			// A null or empty reply counts as 0, which is a failure, and so does one that is no
			// integer. Otherwise the reply is read as an integer.
			try {
				return (!UtilTools.isNullOrEmpty(jsonResult)) ? Integer.parseInt(jsonResult) : 0;
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}

			// Any positive reply counts as success; zero or a negative value shows the failure
			// toast.
			if (result > 0) {
				Toast.makeText(_context, "修改成功", Toast.LENGTH_SHORT).show();

				// Only name, share level and icon are copied back onto the original, so callers
				// holding that object see the change.
				_device.setNickName(_formDevice.getNickName());
				_device.setShareLevel(_formDevice.getShareLevel());
				_device.setTerminalIcon(_formDevice.getTerminalIcon());
				// When the edited device is this phone's own mobile entry, its new name is also
				// kept in the "global.preferences" store under MobileName.
				if (_device.getTerminalId() == UserHelper.getUserInfo(_context).getMobileId()) {
					_context.getSharedPreferences("global.preferences", Context.MODE_PRIVATE).edit()
							.putString("MobileName", _device.getNickName()).commit();
				}
				// Three broadcasts ask the device list for this mode, the concerner detail and the
				// map to refresh.
				BroadcastManager.syncDeviceList(_context, _device.getTerminalModeType());
				BroadcastManager.syncDeviceConcernersDetail(_context, _device);
				BroadcastManager.syncMapDevice(_context);
			} else {
				Toast.makeText(_context, "修改失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
