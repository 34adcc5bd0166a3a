/*
 * Keeps one location listener alive for the service's lifetime: onCreate creates it and starts the
 * location client, and onDestroy stops it and clears the static reference. Each fix received is
 * copied into a MyLocationData and sent as a broadcast, so the widget needs no binding, which is
 * why onBind returns null.
 */
package com.prirevan.hhlt.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.prirevan.hhlt.common.MapHelper;
import com.prirevan.hhlt.common.TimeUtils;
import com.prirevan.hhlt.data.ISetData.MyLocationData;
import com.prirevan.hhlt.views.ZainaliWidgetProvider;

/**
 * 桌面插件的位置服务：由插件启用时启动、停用时停止。跟踪手机的定位结果，每次定位都以
 * ZainaliWidgetProvider.BROADCAST_UPDATE 广播（参数 MY_LOCATION_DATA）通知插件。
 */
public class LocationListenerService extends Service {

	/**
	 * Static, so getMyLocation can reach the running instance from other components; it holds the
	 * service as its Context until onDestroy clears it.
	 */
	private static MyLocation mMyLocation;

	/**
	 * 运行中的服务的定位对象；服务未运行时为 null。
	 */
	public static MyLocation getMyLocation() {
		return mMyLocation;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mMyLocation = new MyLocation(this);
		mMyLocation.startMyLoaction();
	}

	@Override
	public void onDestroy() {
		if (mMyLocation != null) {
			mMyLocation.stopMyLoaction();
			mMyLocation = null;
		}
		super.onDestroy();
	}

	/**
	 * 定位：开始或停止接收定位结果，并把每个结果广播给插件。
	 */
	public static class MyLocation implements BDLocationListener {
		private Context mContext;
		private LocationClient mLocationClient;

		public MyLocation(Context context) {
			mContext = context;
		}

		/**
		 * 开始定位（已在定位时不重复开始）
		 */
		public void startMyLoaction() {
			// The null check makes repeated starts harmless; stopMyLoaction resets the field, so a
			// later start creates a new client.
			if (mLocationClient == null) {
				mLocationClient = MapHelper.startLocationClient(mContext, this, true);
			}
		}

		/**
		 * 停止定位
		 */
		public void stopMyLoaction() {
			if (mLocationClient != null) {
				mLocationClient.stop();
				mLocationClient = null;
			}
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null means the phone has no fix yet; the widget keeps its last data.
			if (location == null) {
				return;
			}
			MyLocationData locationData = new MyLocationData();
			// Coordinates are stored as text, and the address field receives only the city name;
			// the time comes from TimeUtils.getStringDataNow when this callback runs.
			locationData.setLatitude(String.valueOf(location.getLatitude()));
			locationData.setLongitude(String.valueOf(location.getLongitude()));
			locationData.setLocType(location.getLocType());
			locationData.setAltitude(location.getAltitude());
			locationData.setAddress(location.getCity());
			locationData.setTime(TimeUtils.getStringDataNow());

			Intent intent = new Intent(ZainaliWidgetProvider.BROADCAST_UPDATE);
			intent.putExtra(ZainaliWidgetProvider.MY_LOCATION_DATA, locationData);
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onReceivePoi(BDLocation location) {
		}
	}
}
