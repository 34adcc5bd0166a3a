/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.WeiboDialogError (an outside SDK
 * that no registry serves). Only getMessage() is used by the app.
 */
package com.weibo.sdk.android;

/**
 * getMessage() is always null here; the SDK's error is built with a message.
 */
public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
