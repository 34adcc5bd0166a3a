/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.WeiboAuthListener (an outside
 * SDK that no registry serves). Same callbacks the app's listeners implement.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

/**
 * Receives the outcome of an authorization: onComplete gets the answer's values
 * ("access_token", "expires_in", "uid").
 */
public interface WeiboAuthListener {
	public void onComplete(Bundle values);

	public void onWeiboException(WeiboException e);

	public void onError(WeiboDialogError e);

	public void onCancel();
}
