/*
 * Holds process-wide static state: an update URL prefix built once at class load from HostServer,
 * the current upload mode, microblog authorizations, an in-memory bitmap cache, image refresh
 * flags and map defaults. The fields are public and mutable, so any caller can read or replace
 * them.
 */
package com.prirevan.hhlt.data;

import android.graphics.Bitmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.prirevan.hhlt.data.ISetData.MyLocationData;
import com.prirevan.hhlt.rest.HostServer;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.HashMap;

/**
 * 全局设置与运行时共享的状态
 */
public class GlobalPreferences {
	/**
	 * 软件更新地址前缀，后面拼接当前版本号
	 */
	public static final String SOFTWARE_UPDATE_URL = HostServer.getWebServerURL() + "SoftwareUpdate/";

	/**
	 * 位置上报类型
	 */
	public static UploadType UPLOAD_TYPE = UploadType.Nothing;

	/**
	 * 新浪微博授权
	 */
	public static Oauth2AccessToken WEIBO_SINA_OAUTH;

	/**
	 * 腾讯微博授权
	 */
	public static OAuthV2 WEIBO_TENCENT_OAUTH;

	/**
	 * 腾讯微博登录时间
	 */
	public static long TENCENT_WEIBO_LOGIN_TIME;

	/**
	 * 图片缓存（地址→图片）
	 */
	public static HashMap<String, Bitmap> IMAGE_CACHE_POOL = new HashMap<String, Bitmap>();

	/**
	 * 地址点、路线图片上传及显示的刷新标识
	 */
	public static boolean KEY_POI_UPLOADIMAGEFLAG = false;
	/**
	 * Like the flag above, these start false and are never changed inside this class, so other
	 * code has to set and reset them.
	 */
	public static boolean KEY_POI_SHOWUPLOADIMAGEFLAG = false;
	public static boolean KEY_ROUTE_UPLOADIMAGEFLAG = false;
	public static boolean KEY_ROUTE_SHOWUPLOADIMAGEFLAG = false;

	/**
	 * 地图默认中心点（北京）和缩放级别
	 */
	public static final GeoPoint DEFAULT_MAP_POINT = new GeoPoint(39915000, 116404000);
	/**
	 * The default point above uses micro-degrees, so 39915000 and 116404000 mean latitude 39.915
	 * and longitude 116.404.
	 */
	public static final int DEFAULT_MAP_ZOOM = 14;

	/**
	 * 桌面插件最近一次的位置
	 */
	public static MyLocationData WIDGET_LOCATIONDATA;
}
