/*
 * Shows the app's preference screen built from R.layout.app_settings, and defines the preference
 * keys that other screens use to read those settings. The static helper shows a notice that recent
 * track data is downloading automatically. Its checkbox writes an acknowledgement flag to the
 * default SharedPreferences, and once that flag is true the notice is not shown again. The
 * dialog's confirming button opens this settings screen.
 */
package com.prirevan.hhlt.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ActivityHelper;
import com.prirevan.hhlt.common.ViewUtils;

public class AppSettingsActivity extends PreferenceActivity implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
	//轨迹:当前设备轨迹显示
	public static final String KEY_DEVICE_AUTOSHOWRECENTPATH = "settings_device_autoShowRecentPath";
	//设备:显示所有的设备
	public static final String KEY_DEVICE_SHOWALLDEVICES = "settings_device_showAllDevices";
	//设备:显示所有的兴趣点
	public static final String KEY_DEVICE_SHOWALLPOIS = "settings_device_showAllPois";
	//自动刷新
	public static final String KEY_DEVICE_AUTOREFRESHDEVICELIST = "settings_device_autoRefreshDeviceList";
	
	//兴趣点:自动显示导引
	public static final String KEY_POI_AUTOSHOWGUIDES = "settings_poi_autoShowGuides";
	
	/**
	 * Private because only showAutoPathIKnownDialog reads and writes it; it records whether the
	 * notice has been acknowledged.
	 */
	private static final String KEY_IKNOWN_AUTOSHOWRECENTPATH = "settings_iknown_autoShowRecentPath";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.addPreferencesFromResource(R.layout.app_settings);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
	
	/**
	 * 提示正在自动下载当前设备最近十分钟的轨迹；用户确认“知道了”后不再提示
	 */
	public static void showAutoPathIKnownDialog(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key counts as not yet acknowledged, so the notice appears on the first call.
		boolean alreadyChecked = preferences.getBoolean(KEY_IKNOWN_AUTOSHOWRECENTPATH, false);
		if (!alreadyChecked) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.youknow, null);
			TextView txt_msg = (TextView) view.findViewById(R.id.txt_message);
			txt_msg.setText("正在下载最近十分钟的轨迹，若要禁止自动下载，请在系统设置中更改。");
			CheckBox cbIKnow = (CheckBox) view.findViewById(R.id.chk_iknow);
			cbIKnow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each toggle is written at once with commit, so the flag holds whatever the
					// checkbox shows when the dialog closes.
					preferences.edit().putBoolean(KEY_IKNOWN_AUTOSHOWRECENTPATH, isChecked).commit();
				}
			});
			// Simulates a click, which toggles the box and fires the listener above, so the flag
			// is saved before the user touches anything. Unticking it stores false, and the notice
			// then shows again on a later call.
			cbIKnow.performClick();
			ViewUtils.genAlertDialogBuilder(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The first listener opens the settings screen, where the automatic download
					// can be turned off.
					ActivityHelper.startAppSettingsActivity(context);
				}
			}, null, context, R.string.preferences_name, R.string.iknown).setTitle(R.string.prompt).setView(view).show();
		}
	}
}
