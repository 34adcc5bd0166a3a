/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.net.RequestListener (an outside
 * SDK that no registry serves). Receives the JSON answer of an API call, or its failure.
 */
package com.weibo.sdk.android.net;

import java.io.IOException;

import com.weibo.sdk.android.WeiboException;

public interface RequestListener {
	public void onComplete(String response);

	public void onIOException(IOException e);

	public void onError(WeiboException e);
}
