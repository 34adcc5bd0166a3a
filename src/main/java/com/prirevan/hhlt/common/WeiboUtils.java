/*
 * Handles the result of a Weibo authorization activity when a POI or a route is being shared. For
 * Sina actions it only forwards the result to the SsoHandler. For Tencent actions, when the
 * request code and result code match, it stores the returned OAuth object and shows a success
 * toast. It then builds an MShortUrl from the POI or the route and passes it to
 * PoiController.showShortUrlSms, and finally records the login time. The two wrappers fill in the
 * POI or route argument, leaving the other null.
 */
package com.prirevan.hhlt.common;

import android.content.Context;
import android.content.Intent;

import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.SMSUtils.Action;
import com.prirevan.hhlt.controllers.PoiController;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.ShortUrlTimeSpan;
import com.prirevan.hhlt.data.ShortUrlType;
import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.models.MShortUrl;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.weibo.sdk.android.sso.SsoHandler;

public class WeiboUtils {
	public static void weiboLoginResult4Poi(Context context, Action weiBoAction, SsoHandler mSsoHandler, int requestCode, int resultCode, Intent data,MPoi mPoi,PoiController mPoiController) {
		weiboLoginResult(context, weiBoAction, mSsoHandler, requestCode, resultCode, data, mPoi,null,mPoiController);
	}
	
	public static void weiboLoginResult4Route(Context context, Action weiBoAction, SsoHandler mSsoHandler, int requestCode, int resultCode, Intent data,MRoute mRoute) {
		// The route wrapper passes a null POI and creates a new controller, because the route
		// branch never reads the POI.
		weiboLoginResult(context, weiBoAction, mSsoHandler, requestCode, resultCode, data, null,mRoute,new PoiController(context));
	}
	
	public static void weiboLoginResult(Context context, Action weiBoAction, SsoHandler mSsoHandler, int requestCode, int resultCode, Intent data,MPoi mPoi,MRoute mRoute,PoiController mPoiController) {
		// For Sina, the SsoHandler callback finishes the authorization, and nothing further
		// happens here.
		if (weiBoAction == Action.SINA_POI || weiBoAction ==Action.SINA_ROUTE) {
			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} else if (weiBoAction ==Action.TENCENT_POI || weiBoAction ==Action.TENCENT_ROUTE) {
			// Work continues only when requestCode equals the action's id and resultCode is 2; any
			// other combination is ignored without a message.
			if (requestCode == weiBoAction.getId() && resultCode == 2) {
				// The OAuth object replaces any earlier one in a static GlobalPreferences field
				// before its status is checked, so it is stored even when the status is not 0.
				GlobalPreferences.WEIBO_TENCENT_OAUTH = (OAuthV2) data.getExtras().getSerializable("oauth");
				if (GlobalPreferences.WEIBO_TENCENT_OAUTH.getStatus() == 0) {
					ViewUtils.toastShowShort(context, R.string.authorizationSuccess);
					
					// The POI wrapper may pass a null controller, so one is created only when
					// needed.
					if (mPoiController == null){
						mPoiController = new PoiController(context);
					}
					
					if (weiBoAction ==Action.TENCENT_POI){
						MShortUrl mShortUrl = new MShortUrl();
						// TENCENT_POI requires a non-null mPoi, just as TENCENT_ROUTE requires
						// mRoute; the wrong null dereference would throw here.
						mShortUrl.setAddress(mPoi.getPoiAddress());
						mShortUrl.setCreatorId(mPoi.getCreatorId());
						mShortUrl.setRelatedId(mPoi.getPoiId());
						mShortUrl.setShareTimeSpan(ShortUrlTimeSpan.OneMonth);
	
						// Category -1 selects PoiCategory. Otherwise, POI types 0, 1 and 2 all
						// select PoiLocation, and any other type leaves the URL type unset.
						if (mPoi.getPoiCategory() == -1){
							mShortUrl.setUrlType(ShortUrlType.PoiCategory);
						}else{
							if (mPoi.getPoiType() == 0) {
								mShortUrl.setUrlType(ShortUrlType.PoiLocation);
							} else if (mPoi.getPoiType() == 1) {
								mShortUrl.setUrlType(ShortUrlType.PoiLocation);
							} else if (mPoi.getPoiType() == 2) {
								mShortUrl.setUrlType(ShortUrlType.PoiLocation);
							}
						}
						String poiDesc=mPoi.getPoiDescription();
						// The literal text "null" is treated the same as a missing description, so
						// it never appears in the shared message.
						if(poiDesc==null||mPoi.getPoiDescription().equals("null")){
							poiDesc="";
						}
						mPoiController.showShortUrlSms(mShortUrl, mPoi.getPoiName(), poiDesc,Action.TENCENT_POI);
					}else{
						MShortUrl mShortUrl = new MShortUrl();
						mShortUrl.setAddress("");
						// A shared route has an empty address and uses the logged-in user, not the
						// route, as its creator.
						mShortUrl.setCreatorId(UserHelper.getLoginedUserId(context));
						mShortUrl.setRelatedId(mRoute.getRouteId());
						mShortUrl.setShareTimeSpan(ShortUrlTimeSpan.OneMonth);
						mShortUrl.setUrlType(ShortUrlType.Route);
		
						String poiDesc=mRoute.getDescription();
						if(UtilTools.isNullOrEmpty(poiDesc)){
							poiDesc="";
						}
						mPoiController.showShortUrlSms(mShortUrl, mRoute.getRouteName(), poiDesc,Action.TENCENT_ROUTE);
					}
					
					// The login time is recorded only after a successful status and after the
					// share step has been started.
					GlobalPreferences.TENCENT_WEIBO_LOGIN_TIME = System.currentTimeMillis();
					
				}
			}
		}
	}
}
