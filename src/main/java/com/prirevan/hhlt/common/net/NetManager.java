/*
 * Checks connectivity through the system ConnectivityManager, shows a short toast when there is
 * none, and opens the system wireless settings screen. All methods are static and keep no state.
 */
package com.prirevan.hhlt.common.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

public class NetManager {

	/**
	 * 网络是否可用
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device with no connectivity service counts as offline rather than failing.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that exists but is not yet connected, both give false.
		return info != null && info.isConnected();
	}

	/**
	 * 网络可用返回 true；不可用时提示并返回 false
	 */
	public static boolean showNetworkErrorToast(Context context) {
		if (isNetworkAvailable(context)) {
			return true;
		}
		Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * 打开无线和网络设置
	 */
	public static void openWirelessSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}
