/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.api.AccountAPI (an outside SDK
 * that no registry serves). getUid answers {"uid":N} for the token's owner; the stand-in has no
 * accounts, so N is derived from the token (the same value Weibo.authorize put in "uid").
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class AccountAPI extends WeiboAPI {

	public AccountAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void getUid(RequestListener listener) {
		if (checkToken(listener)) {
			// Answered before getUid returns; the SDK answers later, from a background thread.
			listener.onComplete("{\"uid\":" + uidOf(mAccessToken) + "}");
		}
	}
}
