/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.api.WeiboAPI (an outside SDK that
 * no registry serves), the base of the API classes. The stand-in APIs call no server and answer
 * the listener at once, on the caller's thread.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public abstract class WeiboAPI {
	protected Oauth2AccessToken mAccessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/** Reports error 21332 (invalid token) and returns false when there is no valid session. */
	protected boolean checkToken(RequestListener listener) {
		if (mAccessToken == null || !mAccessToken.isSessionValid()) {
			listener.onError(new WeiboException("{\"error_code\":21332,\"error\":\"invalid_access_token\"}"));
			return false;
		}
		return true;
	}

	/** The stand-in's user id of a token's owner, derived from the token. */
	protected long uidOf(Oauth2AccessToken token) {
		return Math.abs((long) token.getToken().hashCode());
	}
}
