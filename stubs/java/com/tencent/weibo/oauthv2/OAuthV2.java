/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.oauthv2.OAuthV2 (an outside SDK that no
 * registry serves): the sign-in state that the authorization screen (OAuthV2AuthorizeWebView)
 * hands back to the app.
 */
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

public class OAuthV2 implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 0 once authorised; anything else means not (yet) authorised. */
	private int status = 1;
	private String clientIP = "";

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getClientIP() {
		return clientIP;
	}
}
