/*
 * Runs a home-screen widget that controls a background location service and shows the latest
 * location fix. updateAppWidget attaches broadcast PendingIntents with custom actions to the
 * widget buttons, and onReceive branches on those actions to pause or resume updates, redraw the
 * latest fix, or open activities. Every branch reads the service-active flag kept in the default
 * SharedPreferences. That store also holds a field-by-field copy of the last fix, used when the
 * static GlobalPreferences.WIDGET_LOCATIONDATA is null. Fixes reach the widget as BROADCAST_UPDATE
 * intents carrying a serialized MyLocationData under MY_LOCATION_DATA.
 */
package com.prirevan.hhlt.views;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.baidu.location.BDLocation;
import com.prirevan.hhlt.R;
import com.prirevan.hhlt.common.ViewUtils;
import com.prirevan.hhlt.data.GlobalPreferences;
import com.prirevan.hhlt.data.ISetData.MyLocationData;
import com.prirevan.hhlt.services.LocationListenerService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Suppresses the warnings for the deprecated android.preference.PreferenceManager, which every
 * read and write of the flag and the saved fix goes through.
 */
@SuppressWarnings("deprecation")
public class ZainaliWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "ZainaliWidgetProvider";
	// 标记是否首次打开
	private static final String INIT_FLAG = "initFlag";
	// 激活标识
	public static final String SERVICE_FLAG = "static_activated";
	// 启动/停止定位服务
	private static final String BROADCAST_START_STOP = "com.prirevan.hhlt.view.ZainaliWidgetProvider_Broadcast";
	// 启动主程序
	private static final String BROADCAST_START_ACTIVITY = "com.prirevan.hhlt.view.ZainaliWidgetProvider_Broadcast_activity";
	// 启动保存地点程序
	private static final String BROADCAST_START_SAVE_POINT_ACTIVITY = "com.prirevan.hhlt.view.ZainaliWidgetProvider_Broadcast_save_point_activity";
	// 上传地点
	private static final String BROADCAST_UP_MAP = "com.prirevan.hhlt.view.ZainaliWidgetProvider_Broadcast_Up_Map";
	/**
	 * Public, unlike the other actions, so other components can send a fix; onReceive reads the
	 * payload from the MY_LOCATION_DATA extra.
	 */
	public static final String BROADCAST_UPDATE = "com.prirevan.hhlt.view.ZainaliWidgetProvider_Broadcast_update";
	/**
	 * Key for the serializable MyLocationData extra, both when reading update broadcasts and when
	 * passing the fix to BaiduMapActivity.
	 */
	public static String MY_LOCATION_DATA = "my_location_data";
	/**
	 * The framework creates a receiver instance for each broadcast, so this field does not carry a
	 * fix from one broadcast to the next; GlobalPreferences and the saved preferences do.
	 */
	private MyLocationData locationData;
	   

	/**
	 * 位置信息
	 */
	public static final String LATITUDE = "location.getLatitude";
	/**
	 * Together with LATITUDE, these keys store the last fix one field at a time; getMyLocationData
	 * treats the presence of LATITUDE as proof that a fix was saved.
	 */
	public static final String LONGITUDE = "location.getLongitude";
	public static final String TIME = "location.getTime";
	public static final String LOC_TYPE = "location.getLocType";
	public static final String ALTITUDE = "location.getAltitude";
	public static final String ADDR_STR = "location.getAddrStr";
	
	
	public MyLocationData getLocationData() {
		return locationData;
	}

	public synchronized  void setLocationData(MyLocationData locationData) {
		this.locationData = locationData;
	}

	/**
	 * 移除
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(TAG, "---onDeleted");
		super.onDeleted(context, appWidgetIds);
		// Runs when any widget instance is removed, not only the last one, so removing one of
		// several instances also stops the service and clears the flag.
		stopService(context);
	}

	/**
	 * 停用
	 */
	public void onDisabled(Context context) {
		Log.d(TAG, "---onDisabled");
		super.onDisabled(context);
		// Called after the last instance is gone; stopService is harmless when the flag is already
		// false, because it only writes false again.
		stopService(context);
	}

	/**
	 * 启用
	 */
	public void onEnabled(Context context) {
		Log.d(TAG, "---onEnabled");
		super.onEnabled(context);
		// Called when the first instance is placed, so location tracking starts switched on: the
		// flag is set to true and the service is started.
		startService(context);
	}

	/**
	 * 接收到广播
	 */
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "---onReceive:intent=" + intent.getAction());
		// The superclass turns the standard widget broadcasts into onUpdate, onEnabled and similar
		// calls; the custom actions below are handled only by the chain that follows.
		super.onReceive(context, intent);
		// Read once before branching, so each branch acts on the state from before this click.
		boolean flag = setSharedVal(context).getBoolean(SERVICE_FLAG, false);
		if (BROADCAST_START_STOP.equals(intent.getAction())) {
			RemoteViews remoteviews = new RemoteViews(context.getPackageName(), R.layout.widget);
			// Pauses or resumes updates without stopping the service, and sets the button icon to
			// the new state; both helpers write SERVICE_FLAG, so the next click reverses this one.
			if (flag) {
				remoteviews.setImageViewResource(R.id.btn_activate, R.drawable.btn_deactivated);
				stopRequestLocation(context);
			} else {
				remoteviews.setImageViewResource(R.id.btn_activate, R.drawable.btn_activated);
				startRequestLocation(context);
			}
			// 设置
			if (toggleGSP(context)) {
				// GPS state is read again on each click, so the icon follows changes the user made
				// in system settings.
				remoteviews.setImageViewResource(R.id.btn_widget_gps, R.drawable.btn_widget_gps_on);
			} else {
				remoteviews.setImageViewResource(R.id.btn_widget_gps, R.drawable.btn_widget_gps_off);
			}
			// 更新界面
			AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
			int[] appIds = appWidgetManger.getAppWidgetIds(new ComponentName(context, ZainaliWidgetProvider.class));
			// A partial update merges only these images into every instance and keeps the click
			// PendingIntents set by updateAppWidget; a full update with this bare RemoteViews
			// would remove them.
			appWidgetManger.partiallyUpdateAppWidget(appIds, remoteviews);

		} else if (BROADCAST_UPDATE.equals(intent.getAction())) {
			RemoteViews remoteviews = new RemoteViews(context.getPackageName(), R.layout.widget);
			// If the extra is missing, locationData and GlobalPreferences.WIDGET_LOCATIONDATA both
			// become null, while setMyLocationData skips null and leaves the older saved fix in
			// place.
			setLocationData((MyLocationData) intent.getSerializableExtra(MY_LOCATION_DATA));
			
			// 保存LocationData
			GlobalPreferences.WIDGET_LOCATIONDATA = locationData;
			// 持久化到sharedPreference中
		    setMyLocationData(locationData, context);
			
			// With no fix, nothing on the widget changes.
			if (locationData != null) {
				// Coordinates are strings on MyLocationData and are shown as they are; the label
				// reads [卫星] only for BDLocation.TypeGpsLocation, and every other type shows [基站].
				remoteviews.setTextViewText(R.id.txt_lat, locationData.getLatitude());
				remoteviews.setTextViewText(R.id.txt_lng, locationData.getLongitude());
				// 61: GPS定位结果
				remoteviews.setTextViewText(R.id.txt_acc,
						locationData.getLocType() == BDLocation.TypeGpsLocation ? "[卫星]" : "[基站]");
				
				// The shown time is the device clock at the moment of the redraw, not the fix's
				// getTime(), and it goes into txt_alt.
				SimpleDateFormat temp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = temp.format(new Date());
				remoteviews.setTextViewText(R.id.txt_alt, time);
				
				remoteviews.setTextViewText(R.id.txt_address, locationData.getAddress());

				// 设置
				if (toggleGSP(context)) {
					remoteviews.setImageViewResource(R.id.btn_widget_gps, R.drawable.btn_widget_gps_on);
				} else {
					remoteviews.setImageViewResource(R.id.btn_widget_gps, R.drawable.btn_widget_gps_off);
				}
				// 更新界面
				AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
				int[] appIds = appWidgetManger.getAppWidgetIds(new ComponentName(context, ZainaliWidgetProvider.class));
				appWidgetManger.partiallyUpdateAppWidget(appIds, remoteviews);

				Log.i(ZainaliWidgetProvider.class.getCanonicalName(), "--更新widget界面--");
			}

		} else if (BROADCAST_START_ACTIVITY.equals(intent.getAction())) {
			// 停止定位服务
			if (flag) {
				// Stops the service fully (the toggle only pauses it) before the main screen
				// opens; stopService also sets the flag to false, which matches the deactivated
				// icon.
				stopService(context);

				// 更新界面
				RemoteViews remoteviews = new RemoteViews(context.getPackageName(), R.layout.widget);
				remoteviews.setImageViewResource(R.id.btn_activate, R.drawable.btn_deactivated);
				// 更新界面
				AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
				int[] appIds = appWidgetManger.getAppWidgetIds(new ComponentName(context, ZainaliWidgetProvider.class));
				appWidgetManger.partiallyUpdateAppWidget(appIds, remoteviews);
				Log.i(ZainaliWidgetProvider.class.getCanonicalName(), "--停止位置服务，启动主程序界面--");
			}

			// 启动主程序
			Intent activity = new Intent(context, MainActivity.class);
			activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// NEW_TASK is needed because the activity is started from a receiver context, not from
			// an activity.
			context.startActivity(activity);

		} else if (BROADCAST_START_SAVE_POINT_ACTIVITY.equals(intent.getAction())) {
			// Looks for a fix in this order: the in-process static copy, then the saved
			// preferences. If neither has one, a toast is shown and the method returns early, so
			// the service keeps running and no activity opens.
			locationData = GlobalPreferences.WIDGET_LOCATIONDATA;
			if (locationData == null) {
				// 持久化取值
				locationData = getMyLocationData(context);
				if (locationData == null) {
					ViewUtils.toastShowShort(context, "位置未获取，请稍后再试");
					return;
				}
			}
			
			// 停止定位服务
			if (flag) {
				// The service is stopped here only after a fix was found, so a failed lookup
				// leaves tracking untouched.
				stopService(context);

				// 更新界面
				RemoteViews remoteviews = new RemoteViews(context.getPackageName(), R.layout.widget);
				remoteviews.setImageViewResource(R.id.btn_activate, R.drawable.btn_deactivated);
				// 更新界面
				AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
				int[] appIds = appWidgetManger.getAppWidgetIds(new ComponentName(context, ZainaliWidgetProvider.class));
				appWidgetManger.partiallyUpdateAppWidget(appIds, remoteviews);
				Log.i(ZainaliWidgetProvider.class.getCanonicalName(), "--停止位置服务，启动保存地址点界面--");
			}
			
			// 启动保存程序
			Intent activity = new Intent(context, BaiduMapActivity.class);
			activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Passes the resolved fix, whether it came from memory or from preferences, as a
			// serializable extra.
			activity.putExtra(MY_LOCATION_DATA, locationData);
			activity.putExtra("MapType", 6);
			context.startActivity(activity);

		} else if (BROADCAST_UP_MAP.equals(intent.getAction())) {
			
			// 启动上传地点程序
			Intent UpMapActivity = new Intent(context, UpMapActivity.class);
			UpMapActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Opens without checking or changing the service flag, unlike the other activity
			// buttons.
			context.startActivity(UpMapActivity);

		}
	}

	/**
	 * 更新widget
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "---onUpdate");
		// If an exception occurs, the loop breaks, so later ids in the array are skipped, but
		// super.onUpdate still runs.
		int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			try {
				int appWidgetId = appWidgetIds[i];
				updateAppWidget(context, appWidgetManager, appWidgetId);
				// 第一次加载后设为true
				setSharedVal(context).edit().putBoolean(INIT_FLAG, true).commit();
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public void updateAppWidget(Context context, AppWidgetManager appWidgeManger, int appWidgetId) {
		RemoteViews remoteviews = new RemoteViews(context.getPackageName(), R.layout.widget);
		// 点击激活
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_START_STOP);
		// All of these PendingIntents use request code 0 and flags 0. They still stay separate
		// because their actions differ, and Intent.filterEquals compares actions, so none replaces
		// another.
		PendingIntent bpi = PendingIntent.getBroadcast(context, 0, bintent, 0);
		remoteviews.setOnClickPendingIntent(R.id.btn_activate, bpi);
		// The activate icon is drawn from the saved flag, so a redraw after a restart shows the
		// last saved state.
		if (setSharedVal(context).getBoolean(SERVICE_FLAG, false)) {
			remoteviews.setImageViewResource(R.id.btn_activate, R.drawable.btn_activated);
		} else {
			remoteviews.setImageViewResource(R.id.btn_activate, R.drawable.btn_deactivated);
		}
		
		// 上传地点
		Intent upMap = new Intent();
		upMap.setAction(BROADCAST_UP_MAP);
		PendingIntent upMapPdi = PendingIntent.getBroadcast(context, 0, upMap, 0);
		remoteviews.setOnClickPendingIntent(R.id.btn_widget_up_map, upMapPdi);
				

		// 启动主程序
		Intent activityIntent = new Intent();
		activityIntent.setAction(BROADCAST_START_ACTIVITY);
		PendingIntent activityPending = PendingIntent.getBroadcast(context, 0, activityIntent, 0);
		remoteviews.setOnClickPendingIntent(R.id.btn_settings, activityPending);

		
		// 启动保存地址点
		Intent activitySavePointIntent = new Intent();
		activitySavePointIntent.setAction(BROADCAST_START_SAVE_POINT_ACTIVITY);
		PendingIntent activitySavePoinPending = PendingIntent.getBroadcast(context, 0, activitySavePointIntent, 0);
		remoteviews.setOnClickPendingIntent(R.id.btn_widget_save_poin, activitySavePoinPending);
		
		// GPS
		Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// This button opens the system location settings directly as an activity instead of
		// sending a broadcast.
		PendingIntent gpsPending = PendingIntent.getActivity(context, 0, callGPSSettingIntent, 0);
		remoteviews.setOnClickPendingIntent(R.id.btn_widget_gps, gpsPending);
		if (toggleGSP(context)) {
			remoteviews.setImageViewResource(R.id.btn_widget_gps, R.drawable.btn_widget_gps_on);
		} else {
			remoteviews.setImageViewResource(R.id.btn_widget_gps, R.drawable.btn_widget_gps_off);
		}
		// 更新
		appWidgeManger.updateAppWidget(appWidgetId, remoteviews);
	}

	/**
	 * 获取GPS状态
	 * 
	 * @param context
	 * @return
	 */
	private boolean toggleGSP(Context context) {
		// Only reads whether the GPS provider is enabled; it changes nothing.
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * 启动位置服务
	 * 
	 * @param context
	 */
	private void startService(Context context) {
		// 设置状态
		setSharedVal(context).edit().putBoolean(SERVICE_FLAG, true).commit();
		// 开启service
		context.startService(new Intent(context, LocationListenerService.class));
		// The flag is committed before the service is asked to start.
		Log.i(ZainaliWidgetProvider.class.getCanonicalName(), "--启动位置服务--");
	}

	/**
	 * 获取SharedPreferences
	 * 
	 * @param context
	 * @return
	 */
	public SharedPreferences setSharedVal(Context context) {
		// Only returns the default preferences and writes nothing; it is the same store that
		// setMyLocationData and getMyLocationData use.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences;
	}
	
	/**
	 * 保存定位信息
	 * @param locationData
	 * @param context
	 */
	private void setMyLocationData(MyLocationData locationData, Context context) {
		// Skipping null keeps the previously saved fix available to the save-point button.
		if (locationData == null) {
			return;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		
		sharedPreferencesEditor.putString(ADDR_STR, locationData.getAddress());
		sharedPreferencesEditor.putString(LATITUDE, locationData.getLatitude());
		sharedPreferencesEditor.putString(LONGITUDE, locationData.getLongitude());
		sharedPreferencesEditor.putString(TIME, locationData.getTime());
		sharedPreferencesEditor.putInt(LOC_TYPE, locationData.getLocType());
		// SharedPreferences has no double type, so altitude is narrowed to float; for example,
		// 123.456789012 is stored as about 123.45679.
		sharedPreferencesEditor.putFloat(ALTITUDE, (float) locationData.getAltitude());
		
		// commit writes synchronously, so the value is on disk before the receiver returns.
		sharedPreferencesEditor.commit();
	}
	
	/**
	 * 获取定位信息
	 * @param context
	 * @return
	 */
	private MyLocationData getMyLocationData(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when no fix was ever saved; the save-point branch then shows its toast.
		if (!sharedPreferences.contains(LATITUDE)) {
			return null;
		}
		MyLocationData locationData = new MyLocationData();
		locationData.setAddress(sharedPreferences.getString(ADDR_STR, ""));
		locationData.setLatitude(sharedPreferences.getString(LATITUDE, ""));
		locationData.setLongitude(sharedPreferences.getString(LONGITUDE, ""));
		locationData.setTime(sharedPreferences.getString(TIME, ""));
		// If LATITUDE exists but other keys are missing, the defaults apply: empty strings, and -1
		// for type and altitude.
		locationData.setLocType(sharedPreferences.getInt(LOC_TYPE, -1));
		locationData.setAltitude(sharedPreferences.getFloat(ALTITUDE, -1));
		return locationData;
	}
	
	/**
	 * 停止位置服务
	 * 
	 * @param context
	 */
	private void stopService(Context context) {
		// A stop request goes to the service only when the flag says it is active; the flag is set
		// to false in both cases.
		boolean flag = setSharedVal(context).getBoolean(SERVICE_FLAG, false);
		// 停止位置服务
		if (flag) {
			context.stopService(new Intent(context, LocationListenerService.class));
		}

		// 设置false
		setSharedVal(context).edit().putBoolean(SERVICE_FLAG, false).commit();
		Log.i(ZainaliWidgetProvider.class.getCanonicalName(), "--停止位置服务--");
	}

	/**
	 * 停止接收位置信息
	 * 
	 * @param context
	 */
	private void stopRequestLocation(Context context) {

		// Pausing keeps the service alive and only halts location requests on its static object,
		// if there is one; the flag still becomes false.
		if (LocationListenerService.getMyLocation() != null) {
			LocationListenerService.getMyLocation().stopMyLoaction();

		}
		setSharedVal(context).edit().putBoolean(SERVICE_FLAG, false).commit();
		
		Log.i(ZainaliWidgetProvider.class.getCanonicalName(), "--停止更新位置信息--");
	}

	/**
	 * 请求位置信息
	 * 
	 * @param context
	 */
	private void startRequestLocation(Context context) {
		// Resumes through the running service's object if there is one; otherwise it starts the
		// service, which has already set the flag, so the write below repeats it.
		if (LocationListenerService.getMyLocation() != null) {
			LocationListenerService.getMyLocation().startMyLoaction();
		} else {
			startService(context);
		}
		
		setSharedVal(context).edit().putBoolean(SERVICE_FLAG, true).commit();

		Log.i(ZainaliWidgetProvider.class.getCanonicalName(), "--请求更新位置信息--");
	}

}
