/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.WeiboException (an outside SDK
 * that no registry serves). The message is the service's JSON error body, e.g.
 * {"error_code":20008,"error":"content is null"}, which the app parses.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
