/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.Weibo (an outside SDK that no
 * registry serves). Sign-in is an outside service and is not rebuilt: authorize() opens no web
 * dialog and calls no server; it answers the listener the way the service's redirect does, with
 * onComplete and a Bundle holding "access_token", "expires_in" and "uid" made from the request
 * (app key and time of sign-in).
 */
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Weibo {
	/** Lifetime, in seconds, of the tokens this stand-in hands out (one day). */
	public static final String EXPIRES_IN = "86400";

	private static Weibo mWeiboInstance;

	private String mAppKey;
	private String mRedirectUrl;

	private Weibo(String appKey, String redirectUrl) {
		mAppKey = appKey;
		mRedirectUrl = redirectUrl;
	}

	/** One instance per process; a later call changes its app key and redirect address. */
	public synchronized static Weibo getInstance(String appKey, String redirectUrl) {
		if (mWeiboInstance == null) {
			mWeiboInstance = new Weibo(appKey, redirectUrl);
		} else {
			mWeiboInstance.mAppKey = appKey;
			mWeiboInstance.mRedirectUrl = redirectUrl;
		}
		return mWeiboInstance;
	}

	/**
	 * Authorizes this app. Like the real dialog, the answer arrives later on the main thread: a
	 * missing app key or redirect address is reported through onWeiboException, otherwise
	 * onComplete gets a fresh token.
	 */
	public void authorize(Context context, final WeiboAuthListener listener) {
		final String appKey = mAppKey;
		final String redirectUrl = mRedirectUrl;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (appKey == null || appKey.length() == 0 || redirectUrl == null || redirectUrl.length() == 0) {
					listener.onWeiboException(new WeiboException(
							"{\"error_code\":21323,\"error\":\"invalid_request\"}"));
					return;
				}
				long now = System.currentTimeMillis();
				String token = appKey + "." + Long.toHexString(now);
				Bundle values = new Bundle();
				values.putString("access_token", token);
				values.putString("expires_in", EXPIRES_IN);
				// The service gives the account's real id; this is the token's hash widened to
				// long before Math.abs, so a hash of Integer.MIN_VALUE gives 2147483648, not a
				// negative, and it matches WeiboAPI.uidOf on a token holding this text.
				values.putString("uid", String.valueOf(Math.abs((long) token.hashCode())));
				listener.onComplete(values);
			}
		});
	}
}
