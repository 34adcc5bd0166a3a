/*
 * Stand-in for the Tencent Weibo SDK's OAuth2 authorization screen (a sign-in service, not
 * rebuilt): it shows no web page and signs the user in at once, answering result code 2 with the
 * OAuthV2 that it was handed in the "oauth" extra, marked authorised (status 0).
 */
package com.tencent.weibo.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv2.OAuthV2;

public class OAuthV2AuthorizeWebView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OAuthV2 oAuth = (OAuthV2) getIntent().getSerializableExtra("oauth");
		oAuth.setStatus(0);
		setResult(2, new Intent().putExtra("oauth", oAuth));
		finish();
	}
}
