/*
 * Wraps two friend-related UserService REST calls made through RestHelper. Each call turns the
 * service's text reply into an integer status code.
 */
package com.prirevan.hhlt.controllers;

import android.content.Context;

import com.prirevan.hhlt.common.RestHelper;
import com.prirevan.hhlt.common.UtilTools;
import com.prirevan.hhlt.models.MFriendExt;

import org.json.JSONObject;

public class FriendController {
	private Context mContext;

	public FriendController(Context context) {
		mContext = context;
	}

	/**
	 * Sends a GET with both ids in the path and parses the reply body as an int. A null or empty
	 * reply leaves 0, and any Exception, including a non-numeric reply, yields -3. It uses the
	 * context argument rather than the one stored by the constructor.
	 */
	public int DeleteFriend(int id, int friendId, Context context) {
		int returnVal = 0;
		try {
			String jsonResult = new RestHelper(context)
					.getRestGetResult("UserService/DeleteFriend/" + id + "/"
							+ friendId);
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				returnVal = Integer.parseInt(jsonResult);
			}
		} catch (Exception e) {
			returnVal = -3;
		} catch (Throwable e) {

		}
		return returnVal;
	}

	/**
	 * Posts the friend's Id and Remark as a JSON body and parses the reply the same way as
	 * DeleteFriend, except that failures yield -1 rather than -3.
	 */
	public int EditFriendRemark(MFriendExt mfriendext) {
		int returnVal = 0;
		try {
			JSONObject obj = new JSONObject();
			obj.put("Id", mfriendext.getId());
			obj.put("Remark", mfriendext.getRemark());
			String jsonResult = new RestHelper(mContext).getRestPostResult(
					"UserService/EditFriendRemark", obj.toString().getBytes());
			if (!UtilTools.isNullOrEmpty(jsonResult)) {
				returnVal = Integer.parseInt(jsonResult);
			}
		} catch (Exception e) {
			returnVal = -1;
		}
		return returnVal;
	}
}
