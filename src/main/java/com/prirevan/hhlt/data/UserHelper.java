/*
 * Keeps the signed-in user's session in the "global.preferences" store and per-user data in a
 * store named after that user's id. loginUser fetches the user over REST and saves it through
 * setUserInfo. getUserInfo rebuilds it from the same keys, and getUserPreferences reads UserID to
 * choose the per-user store. Because of that link, per-user reads and writes follow whatever
 * UserID was last stored, so after clearUserInfo they go to the store for id 0. The device-version
 * helpers use that per-user store.
 */
package com.prirevan.hhlt.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ImageUtil;
import com.prirevan.hhlt.common.JsonHelper;
import com.prirevan.hhlt.common.ResourceUtils;
import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.common.net.AsyncBitmapLoader;
import com.prirevan.hhlt.common.net.NetManager;
import com.prirevan.hhlt.models.MUser;
import com.prirevan.hhlt.rest.HostServer;

import java.net.URLEncoder;

public class UserHelper {

	/**
	 * Goes on only when NetManager.showNetworkErrorToast returns true. It then counts the user as
	 * logged in when the stored UserID is above 0, and otherwise opens the login screen and
	 * returns false.
	 */
	public static boolean checkLogin(Context context) {
		if (NetManager.showNetworkErrorToast(context)) {
			if (getLoginedUserId(context) > 0) {
				return true;
			} else {
				ViewUtils.showLogin(context);
			}
		}
		return false;
	}

	/**
	 * Resets all three terminal-list version counters to 0 in the current user's store.
	 */
	public static void clearDeviceVersion(Context context) {
		SharedPreferences sp = getUserPreferences(context);
		sp.edit().putInt("MyTerminalVersionCode", 0).commit();
		sp.edit().putInt("MyConcerningTerminalVersionCode", 0).commit();
		sp.edit().putInt("MyConcernedTerminalVersionCode", 0).commit();
	}

	/**
	 * Writes empty or default values over the session keys rather than removing them, and sets the
	 * global upload mode to Nothing. Afterwards getLoginedUserId returns 0.
	 */
	public static void clearUserInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"global.preferences", Context.MODE_PRIVATE);
		settings.edit().putString("UserName", "").commit();
		settings.edit().putInt("UserID", 0).commit();
		settings.edit().putString("UserPwd", "").commit();
		settings.edit().putString("MobieCode", "").commit();
		settings.edit().putString("MobileName", "").commit();
		settings.edit().putInt("UnReadMessage", 0).commit();
		settings.edit().putBoolean("IsCustomAvatar", false).commit();
		settings.edit().putString("UserAvatar", "").commit();
		GlobalPreferences.UPLOAD_TYPE = UploadType.Nothing;
	}

	/**
	 * Returns 0 both for an unknown mode number and for a version that has never been stored.
	 */
	public static int getDeviceVersion(Context context, int terminalModeType) {
		String key = getDeviceVersionKey(terminalModeType);
		if (key != null) {
			return getUserPreferences(context).getInt(key, 0);
		}
		return 0;
	}

	/**
	 * Maps modes 0, 1 and 2 to their preference keys; any other value gives null, which callers
	 * treat as "do nothing".
	 */
	public static String getDeviceVersionKey(int terminalModeType) {
		String key = null;
		switch (terminalModeType) {
		case 0:
			key = "MyTerminalVersionCode";
			break;
		case 1:
			key = "MyConcerningTerminalVersionCode";
			break;
		case 2:
			key = "MyConcernedTerminalVersionCode";
			break;
		}
		return key;
	}

	public static int getLoginedUserId(Context context) {
		return getUserInfo(context).getUserId();
	}

	/**
	 * Reports only whether the network is available and does not check the stored user.
	 */
	public static String getLoginState(Context context) {
		return !NetManager.isNetworkAvailable(context) ? "未联网" : "联网";
	}

	/**
	 * Builds a fresh MUser from the stored keys each call, using empty strings, 0 or false when a
	 * key is absent. Key names, including "MobieCode", must stay spelled exactly as in setUserInfo
	 * and clearUserInfo.
	 */
	public static MUser getUserInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"global.preferences", Context.MODE_PRIVATE);
		MUser user = new MUser();
		user.setUserNickName(settings.getString("UserName", ""));
		user.setUserPassword(settings.getString("UserPwd", ""));
		user.setUserId(settings.getInt("UserID", 0));
		user.setMobileName(settings.getString("MobileName", ""));
		user.setMobileCode(settings.getString("MobieCode", ""));
		user.setMobileId(settings.getInt("MobileId", 0));
		user.setIsCustomAvatar(settings.getBoolean("IsCustomAvatar", false));
		user.setUserAvatar(settings.getString("UserAvatar", ""));
		settings.edit().putBoolean("IsCustomAvatar", user.getIsCustomAvatar())
				.commit();
		settings.edit().putString("UserAvatar", user.getUserAvatar()).commit();
		return user;
	}

	/**
	 * The store name embeds the user id, so user 42 reads "global.preferences.user_42".
	 */
	public static SharedPreferences getUserPreferences(Context context) {
		String preferencesName = "global.preferences.user_"
				+ getLoginedUserId(context);
		SharedPreferences sp = context.getSharedPreferences(preferencesName,
				Context.MODE_PRIVATE);
		return sp;
	}

	/**
	 * Decides login by a non-empty stored UserName, not by UserID, so it can disagree with
	 * checkLogin.
	 */
	public static boolean isLogin(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"global.preferences", Context.MODE_PRIVATE);
		return !settings.getString("UserName", "").equals("")
				&& !settings.getString("UserName", "").equals("");
	}

	/**
	 * Never returns null. If the user is Normal and UserState is "1", the user is saved. If the
	 * user is Normal but UserState is anything else, the check result becomes UserStop and nothing
	 * is saved. An empty reply, an unparsable reply or any exception leaves a new MUser marked
	 * ServerError.
	 */
	public static MUser loginUser(Context context, String username,
			String userpwd) {
		MUser user = null;
		try {
			// Both values are URL-encoded with the platform default charset before going into the
			// path, so a space becomes "+".
			String serviceUrl = String.format("UserService/LoginUser/%s/%s",
					URLEncoder.encode(username), URLEncoder.encode(userpwd));
			String result = new RestHelper(context).getRestGetResult(serviceUrl);
			if (!UtilTools.isNullOrEmpty(result)) {
				user = JsonHelper.parseObject(result, MUser.class);
				// The else pairs with the inner UserState test, so only Normal results can become
				// UserStop.
				if (user != null && user.getCheckUser() == LoginEnum.Normal)
					if ("1".equals(user.getUserState()))
						setUserInfo(context, user);
					else
						user.setCheckUser(LoginEnum.UserStop);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (user == null) {
				user = new MUser();
				user.setCheckUser(LoginEnum.ServerError);
			}
		}
		return user;
	}

	/**
	 * 设置用户头像
	 */
	public static void setUserAvatar(Context context, ImageView imgAvatar,
			String userAvatar, boolean isCustomAvatar) {
		AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();
		// A custom avatar is loaded from the external cache folder or from the web server path. A
		// built-in avatar is mapped to a drawable through ResourceUtils.
		if (isCustomAvatar) {
			try {
				String cachePath = UtilTools.getAppExternalPath()
						+ "Images/UserAvatar/";
				String remotePath = HostServer.getWebServerURL() + userAvatar;
				// A bitmap returned right away is shown at once. The callback handles a later
				// result, showing the default drawable on null. Both paths round the corners with
				// a radius of 10.
				Bitmap bitmap = asyncLoader.loadBitmap(imgAvatar, cachePath,
						remotePath, new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView,
									Bitmap bitmap) {
								if (bitmap == null)
									imageView
											.setImageResource(R.drawable.userdefault);
								else
									imageView
											.setImageBitmap(ImageUtil
													.getRoundedCornerBitmap(
															bitmap, 10.0f));
							}
						});
				if (bitmap != null) {
					imgAvatar.setImageBitmap(ImageUtil.getRoundedCornerBitmap(
							bitmap, 10.0f));
				}
			} catch (Exception e) {
				// On failure the view keeps whatever image it had.
				e.printStackTrace();
			}
		} else {
			imgAvatar.setImageResource(ResourceUtils
					.getUserAvatarResId(userAvatar));
		}
	}

	/**
	 * A null user is ignored. Each key is written with its own commit, so an interruption can
	 * leave some keys updated and others not.
	 */
	public static void setUserInfo(Context context, MUser user) {
		if (user != null) {
			SharedPreferences settings = context.getSharedPreferences(
					"global.preferences", Context.MODE_PRIVATE);
			settings.edit().putInt("UserID", user.getUserId()).commit();
			settings.edit().putString("UserName", user.getUserNickName())
					.commit();
			settings.edit().putString("UserPwd", user.getUserPassword())
					.commit();
			settings.edit().putString("MobieCode", user.getMobileCode())
					.commit();
			settings.edit().putString("MobileName", user.getMobileName())
					.commit();
			settings.edit().putInt("MobileId", user.getMobileId()).commit();
			settings.edit()
					.putBoolean("IsCustomAvatar", user.getIsCustomAvatar())
					.commit();
			settings.edit().putString("UserAvatar", user.getUserAvatar())
					.commit();
		}
	}

	/**
	 * Writes to the store of whichever user is currently saved, so it must run after that user's
	 * UserID is stored. An unknown mode is ignored.
	 */
	public static void updateDeviceVersion(Context context,
			int terminalModeType, int version) {
		String key = getDeviceVersionKey(terminalModeType);
		if (key != null) {
			getUserPreferences(context).edit().putInt(key, version).commit();
		}
	}
}
