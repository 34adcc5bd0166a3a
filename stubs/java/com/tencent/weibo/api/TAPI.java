/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.api.TAPI (an outside SDK that no registry
 * serves). Only what the app references so that it compiles; posting to Tencent Weibo is not
 * available, and addPic says so by throwing, which the caller reports as a failed share.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

public class TAPI {
	private String oauthVersion;

	public TAPI(String oauthVersion) {
		this.oauthVersion = oauthVersion;
	}

	public String addPic(OAuthV2 oAuth, String format, String content, String clientip, String picpath) throws Exception {
		throw new Exception("Tencent Weibo (OAuth " + oauthVersion + ") is not available in this build");
	}

	public void shutdownConnection() {
	}
}
