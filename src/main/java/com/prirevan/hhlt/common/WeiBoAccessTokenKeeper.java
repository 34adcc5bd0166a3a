/*
 * Stores the Weibo OAuth2 token, its expiry time, the user name and the user id in the
 * shared-preferences file global.preferences. Each read method returns a default when its key is
 * absent. The token and the user details are written by separate methods, so one can be stored
 * without the other. clear removes all four keys together.
 */
package com.prirevan.hhlt.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

public class WeiBoAccessTokenKeeper {
    /**
     * Other entries may live in the same file, which is why clear removes these four keys one by
     * one instead of wiping the whole file.
     */
    private static final String PREFERENCES_NAME = "global.preferences";
    
    public static final String WEIBO_TOKEN = "token";
    public static final String WEIBO_EXPIRES_TIME = "expiresTime";
    public static final String WEIBO_USER_NAME = "username";
	public static final String WEIBO_USER_ID = "userid";
    
    /**
     * 保存Token对象到 SharedPreferences。
     * 
     * @param context 应用程序上下文环境
     * @param token Token对象
     */
    public static void keepAccessToken(Context context, Oauth2AccessToken token) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(WEIBO_TOKEN, token.getToken());
        editor.putLong(WEIBO_EXPIRES_TIME, token.getExpiresTime());
        // commit writes synchronously before returning, so a read right after this call sees the
        // new token and expiry.
        editor.commit();
    }
    
    /**
     * 清空保存的Token对象。
     * 
     * @param context 应用程序上下文环境
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(WEIBO_TOKEN);
        editor.remove(WEIBO_EXPIRES_TIME);
        editor.remove(WEIBO_USER_NAME);
		editor.remove(WEIBO_USER_ID);
        editor.commit();
    }
	
	/**
	 * 保存用户名
	 * 
	 * @param context
	 * @param uid
	 * @param userName
	 */
	public static void keepWeiBoUserName(Context context,long uid, String userName){
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(WEIBO_USER_NAME, userName);
		// The uid is stored as a long under the userid key; getUserID reads it back, or returns 0
		// if it was never saved.
		editor.putLong(WEIBO_USER_ID, uid);
		editor.commit();
	}
    
    /**
     * 从SharedPreferences读取保存的Token对象。
     * 
     * @param context 应用程序上下文环境
     * 
     * @return 返回保存的Token对象
     */
    public static Oauth2AccessToken readAccessToken(Context context){
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        // With nothing saved, the token comes back with an empty string and an expiry of 0, not as
        // null.
        token.setToken(pref.getString(WEIBO_TOKEN, ""));
        token.setExpiresTime(pref.getLong(WEIBO_EXPIRES_TIME, 0));
        return token;
    }
	
	/**
	 * 获取用户名称
	 * 
	 * @param context
	 * @return
	 */
	public static String getUserName(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		return pref.getString(WEIBO_USER_NAME, "");
	}
	
	public static long getUserID(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		return pref.getLong(WEIBO_USER_ID, 0);
	}
}
