/*
 * Stand-in for the CNZZ analytics SDK's com.cnzz.mobile.android.sdk.MobileProbe (an outside SDK
 * that no registry serves). Analytics are not rebuilt: page starts and stops are not recorded
 * or sent anywhere.
 */
package com.cnzz.mobile.android.sdk;

import android.content.Context;

public class MobileProbe {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
