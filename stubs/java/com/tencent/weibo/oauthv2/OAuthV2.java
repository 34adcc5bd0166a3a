/*
 * Stand-in for the Tencent Weibo SDK's com.tencent.weibo.oauthv2.OAuthV2 (an outside SDK that no
 * registry serves). Only what the app references so that it compiles: the app never starts
 * Tencent sign-in (PoiController.shareTencentWeiBo does not), so no OAuthV2 reaches it.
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

	public String getClientIP() {
		return clientIP;
	}
}
