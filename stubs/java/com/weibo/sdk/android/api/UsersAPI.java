/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.sdk.android.api.UsersAPI (an outside SDK
 * that no registry serves). show(uid) answers the user's JSON; the stand-in has no user records,
 * so the name is made from the uid ("weibo" + uid).
 */
package com.weibo.sdk.android.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI extends WeiboAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** Unknown uids (0 or below) get error 20003, "user does not exist". */
	public void show(long uid, RequestListener listener) {
		if (!checkToken(listener)) {
			return;
		}
		if (uid <= 0) {
			listener.onError(new WeiboException("{\"error_code\":20003,\"error\":\"User does not exists!\"}"));
			return;
		}
		try {
			// Only id, idstr, name and screen_name are set; the service's user object has many
			// more fields, such as profile_image_url and location.
			JSONObject user = new JSONObject();
			user.put("id", uid);
			user.put("idstr", String.valueOf(uid));
			user.put("name", "weibo" + uid);
			user.put("screen_name", "weibo" + uid);
			listener.onComplete(user.toString());
		} catch (JSONException e) {
			listener.onError(new WeiboException(e.getMessage()));
		}
	}
}
