/*
 * Starts, stops and checks the GPS background service through Android's service APIs. Both start
 * methods send an Intent for GpsService with extras under the keys Times, IsShare,
 * UploadTimespanIndex and AllowGroupId. startGpsService takes every value from its caller, while
 * startLoveMonitorService fixes all of them except the upload interval index.
 */
package com.prirevan.hhlt.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.prirevan.hhlt.services.GpsService;

import java.util.List;

public class ServiceManager {
	
	/**
	 * 服务正在运行
	 * 
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean isServiceRunning(Context context,String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Only the first 30 running services are examined, so a service outside that list is
		// reported as not running; the match is an exact, case-sensitive comparison with the full
		// class name.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
		for (ActivityManager.RunningServiceInfo rsi:serviceList){
			if (rsi.service.getClassName().equals(className)){
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * 启动后台服务
	 * 
	 * @param context
	 * @param times
	 * @param uploadTimespanIndex
	 * @param groupId
	 * @param isShare
	 */
	public static void startGpsService(Context context,int times,int uploadTimespanIndex, int groupId,boolean isShare){
		Intent intent = new Intent(context, GpsService.class);
		intent.putExtra("Times", times);
		intent.putExtra("IsShare", isShare);
		intent.putExtra("UploadTimespanIndex", uploadTimespanIndex);
		intent.putExtra("AllowGroupId", groupId);
		// If the service is already running, startService hands this new intent to the running
		// instance; it does not create a second one.
		context.startService(intent);
	}
	
	/**
	 * 开启平安监护服务
	 * @param context
	 * @param uploadTimespanIndex
	 */
	public static void startLoveMonitorService(Context context, int uploadTimespanIndex){
		Intent intent = new Intent(context, GpsService.class);
		// The values are fixed here: Times -1, sharing on and group 0. This differs from
		// startGpsService, where the caller supplies them.
		intent.putExtra("Times", -1);
		intent.putExtra("IsShare", true);
		intent.putExtra("AllowGroupId", 0);
		intent.putExtra("UploadTimespanIndex", uploadTimespanIndex);
		context.startService(intent);
	}
	
	/**
	 * 停止服务
	 */
	public static void stopGpsService(Context context){
		// A single stopService call stops the service no matter how many times it was started.
		context.stopService(new Intent(context,GpsService.class));
	}
}
