/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.sso.SsoHandler (an outside SDK
 * that no registry serves). There is no Weibo client app to sign in through, so authorize()
 * falls back to Weibo.authorize(), as the real handler does when single sign-on is unavailable.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
	private Activity mAuthActivity;
	private Weibo mWeibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		mAuthActivity = activity;
		mWeibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		mWeibo.authorize(mAuthActivity, listener);
	}

	/**
	 * The app forwards its activity results here. This stand-in starts no sign-on activity, so no
	 * result belongs to it and every one is ignored.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
