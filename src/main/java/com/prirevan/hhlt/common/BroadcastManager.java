/*
 * Sends the app's refresh and control signals as broadcast intents. Each method aims at one
 * receiver by that receiver's action constant and adds extras. Several targets share one action
 * and tell operations apart by the integer "BroadcastType": on the map action 10 refreshes
 * devices, 11 carries a device list or a mode and version, 12 a POI, 13 POI guides, 14 routes; the
 * concerner action uses 10 for the list and 11 for one device; the enclosure action uses 0 for the
 * list, 1 for an item and 2 for an edit. Other receivers are told apart only by which extras are
 * present.
 */
package com.prirevan.hhlt.common;

import android.content.Context;
import android.content.Intent;

import com.prirevan.hhlt.data.UserHelper;
import com.prirevan.hhlt.models.MDevice;
import com.prirevan.hhlt.models.MEnclosure;
import com.prirevan.hhlt.models.MPoi;
import com.prirevan.hhlt.models.MRoute;
import com.prirevan.hhlt.services.GpsService;
import com.prirevan.hhlt.services.UserStateReceiver;
import com.prirevan.hhlt.views.BaiduMapActivity;
import com.prirevan.hhlt.views.DeviceConcernerActivity;
import com.prirevan.hhlt.views.EnclosureActivity;
import com.prirevan.hhlt.views.EnclosureAppsActivity;
import com.prirevan.hhlt.views.MessageBoxActivity;
import com.prirevan.hhlt.views.PoiActivity;
import com.prirevan.hhlt.views.RouteActivity;
import com.prirevan.hhlt.views.TerminalActivity;

import java.util.ArrayList;

public class BroadcastManager {
	/**
	 * Carries the login state under "IsLogin" to the user state receiver.
	 */
	public static void sendLoginStateBroadcast(Context context, boolean isLogin) {
		Intent intent = new Intent(UserStateReceiver.BROADCAST_ACTION);
		intent.putExtra("IsLogin", isLogin);
		context.sendBroadcast(intent);
	}

	/**
	 * Type 0 sent to the GPS service's action, with no other extras.
	 */
	public static void stopGpsService(Context context) {
		Intent intent = new Intent(GpsService.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 0);
		context.sendBroadcast(intent);
	}

	/**
	 * Type 11 carries the updated device so its detail can be redrawn.
	 */
	public static void syncDeviceConcernersDetail(Context context, MDevice newDevice) {
		Intent intent = new Intent(DeviceConcernerActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 11);
		intent.putExtra("Device", newDevice);
		context.sendBroadcast(intent);
	}

	public static void syncDeviceConcernersList(Context context) {
		Intent intent = new Intent(DeviceConcernerActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 10);
		context.sendBroadcast(intent);
	}

	/**
	 * The login state is read at send time, so the receiver gets the current value.
	 */
	public static void syncDeviceList(Context context, int terminalModeType) {
		Intent intent = new Intent(TerminalActivity.BROADCAST_ACTION);
		intent.putExtra("IsLogin", UserHelper.checkLogin(context));
		intent.putExtra("TerminalModeType", terminalModeType);
		context.sendBroadcast(intent);
	}

	/**
	 * Modes 0, 1 and 2 store the version under "OwnedVersion", "ConcerningVersion" and
	 * "ConcernedVersion"; any other mode sends no version extra at all.
	 */
	public static void syncDeviceList(Context context, int terminalModeType, int terminalVersion) {
		Intent intent = new Intent(TerminalActivity.BROADCAST_ACTION);
		intent.putExtra("IsLogin", UserHelper.checkLogin(context));
		intent.putExtra("TerminalModeType", terminalModeType);
		switch (terminalModeType) {
		case 0:
			intent.putExtra("OwnedVersion", terminalVersion);
			break;
		case 1:
			intent.putExtra("ConcerningVersion", terminalVersion);
			break;
		case 2:
			intent.putExtra("ConcernedVersion", terminalVersion);
			break;
		}
		context.sendBroadcast(intent);
	}

	/**
	 * A bare intent with no extras; the action alone signals the refresh.
	 */
	public static void syncEnclosureAppsList(Context context) {
		Intent intent = new Intent(EnclosureAppsActivity.BROADCAST_ACTION);
		context.sendBroadcast(intent);
	}

	/**
	 * Type 2 with the enclosure for an edit, as opposed to type 1 for a single item.
	 */
	public static void syncEnclosureEdit(Context context, MEnclosure enclosure) {
		Intent intent = new Intent(EnclosureActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 2);
		intent.putExtra("Enclosure", enclosure);
		context.sendBroadcast(intent);
	}

	public static void syncEnclosureItem(Context context, MEnclosure enclosure) {
		Intent intent = new Intent(EnclosureActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 1);
		intent.putExtra("Enclosure", enclosure);
		context.sendBroadcast(intent);
	}

	/**
	 * Type 0 with "LoadCache" passed through to the enclosure list.
	 */
	public static void syncEnclosureList(Context context, boolean loadCache) {
		Intent intent = new Intent(EnclosureActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 0);
		intent.putExtra("LoadCache", loadCache);
		context.sendBroadcast(intent);
	}

	public static void syncMapDevice(Context context) {
		Intent intent = new Intent(BaiduMapActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 10);
		context.sendBroadcast(intent);
	}

	/**
	 * Uses type 11 like the overload below; this one is recognised by its "ValidDevices" list
	 * instead of a mode and version.
	 */
	public static void syncMapDeviceList(Context context, ArrayList<MDevice> devices) {
		Intent intent = new Intent(BaiduMapActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 11);
		intent.putExtra("ValidDevices", devices);
		context.sendBroadcast(intent);
	}

	public static void syncMapDeviceList(Context context, int terminalModeType, int terminalVersion) {
		Intent intent = new Intent(BaiduMapActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 11);
		intent.putExtra("TerminalModeType", terminalModeType);
		intent.putExtra("TerminalVersion", terminalVersion);
		context.sendBroadcast(intent);
	}

	public static void syncMapPoi(Context context, MPoi poi) {
		Intent intent = new Intent(BaiduMapActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 12);
		intent.putExtra("Poi", poi);
		context.sendBroadcast(intent);
	}

	public static void syncMapPoiGuides(Context context) {
		Intent intent = new Intent(BaiduMapActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 13);
		context.sendBroadcast(intent);
	}

	public static void syncMapRoute(Context context) {
		Intent intent = new Intent(BaiduMapActivity.BROADCAST_ACTION);
		intent.putExtra("BroadcastType", 14);
		context.sendBroadcast(intent);
	}

	/**
	 * No type code; the message box receiver is sent only "MessageReload" set to true.
	 */
	public static void syncMessageList(Context context) {
		Intent intent = new Intent(MessageBoxActivity.BROADCAST_ACTION);
		intent.putExtra("MessageReload", true);
		context.sendBroadcast(intent);
	}

	public static void syncPoiActivityList(Context context, int poiTpe, boolean loadCache) {
		Intent intent = new Intent(PoiActivity.BROADCAST_ACTION);
		intent.putExtra("PoiType", poiTpe);
		intent.putExtra("LoadCache", loadCache);
		context.sendBroadcast(intent);
	}

	/**
	 * "SyncList" false marks a single-route update carrying the route.
	 */
	public static void syncRouteItem(Context context, MRoute route) {
		Intent intent = new Intent(RouteActivity.BROADCAST_ACTION);
		intent.putExtra("SyncList", false);
		intent.putExtra("Route", route);
		context.sendBroadcast(intent);
	}

	/**
	 * "SyncList" true asks for the whole list of the given route type, with the cache flag.
	 */
	public static void syncRouteList(Context context, int routeType, boolean loadCache) {
		Intent intent = new Intent(RouteActivity.BROADCAST_ACTION);
		intent.putExtra("SyncList", true);
		intent.putExtra("LoadCache", loadCache);
		intent.putExtra("RouteType", routeType);
		context.sendBroadcast(intent);
	}
}
