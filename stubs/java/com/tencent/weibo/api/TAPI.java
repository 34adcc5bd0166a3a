/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.api.TAPI (an outside SDK that no registry
 * serves; a sign-in and posting service, not rebuilt). addPic posts nothing to a server: it keeps
 * the last post in static fields a test can read (lastText, lastPicPath) and answers errcode 0, as
 * the service answers a post it accepted.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

public class TAPI {
	/** Text of the last post, or null. */
	public static volatile String lastText;
	/** Path of its picture, or null. */
	public static volatile String lastPicPath;

	public TAPI(String oauthVersion) {
	}

	public String addPic(OAuthV2 oAuth, String format, String content, String clientip, String picpath) throws Exception {
		lastText = content;
		lastPicPath = picpath;
		return "{\"errcode\":0,\"msg\":\"ok\"}";
	}

	/**
	 * Does nothing, as addPic opens no connection; the SDK's closes its HTTP client.
	 */
	public void shutdownConnection() {
	}
}
