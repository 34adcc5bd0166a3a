/*
 * Stand-in for the map SDK (its location part), which no package registry serves. Only the
 * members that the app calls are here, built from the app's own use of them.
 */
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.KnownCities;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Reports the phone's position, taken from Android's LocationManager (GPS provider when the
 * option opens GPS, and the network provider), to its listeners on the main thread. A fix is
 * reported as soon as a provider delivers one, once right after start(), on requestLocation(),
 * and every scan span; when the phone has no fix the listeners get null.
 */
public class LocationClient {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private LocationManager mLocationManager;
	private boolean mStarted;
	/** The newest fix a provider has delivered since start(). */
	private Location mLastFix;

	private final LocationListener mProviderListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (mStarted && location != null) {
				mLastFix = location;
				report(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable mScan = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			report(currentFix());
			if (mOption.mScanSpan >= 1000) {
				mHandler.postDelayed(this, mOption.mScanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			mOption = option;
		}
	}

	/**
	 * Starts listening to the providers and reports the current fix right away.
	 */
	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		long minTime = Math.max(mOption.mScanSpan, 0);
		if (mOption.mOpenGps) {
			requestUpdates(LocationManager.GPS_PROVIDER, minTime);
		}
		requestUpdates(LocationManager.NETWORK_PROVIDER, minTime);
		mHandler.post(mScan);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScan);
		if (mLocationManager != null) {
			try {
				mLocationManager.removeUpdates(mProviderListener);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		mLastFix = null;
	}

	/**
	 * Asks for one report of the current fix.
	 * 
	 * @return 0 when the request was queued, 1 when the client is not started
	 */
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mStarted) {
					report(currentFix());
				}
			}
		});
		return 0;
	}

	private void requestUpdates(String provider, long minTime) {
		try {
			mLocationManager.requestLocationUpdates(provider, minTime, 0, mProviderListener,
					Looper.getMainLooper());
		} catch (RuntimeException e) {
			// No permission or no such provider: that provider gives no fixes.
			e.printStackTrace();
		}
	}

	/**
	 * The newest of the fix delivered since start() and the providers' last known fixes, or null.
	 */
	private Location currentFix() {
		Location best = mLastFix;
		if (mOption.mOpenGps) {
			best = newer(best, lastKnown(LocationManager.GPS_PROVIDER));
		}
		return newer(best, lastKnown(LocationManager.NETWORK_PROVIDER));
	}

	private Location lastKnown(String provider) {
		if (mLocationManager == null) {
			return null;
		}
		try {
			return mLocationManager.getLastKnownLocation(provider);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Location newer(Location a, Location b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return b.getTime() > a.getTime() ? b : a;
	}

	private void report(Location fix) {
		BDLocation location = fix == null ? null : toBDLocation(fix);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(location);
		}
	}

	private BDLocation toBDLocation(Location fix) {
		BDLocation location = new BDLocation();
		location.setLocType(LocationManager.GPS_PROVIDER.equals(fix.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
		GeoPoint point = new GeoPoint((int) Math.round(fix.getLatitude() * 1e6),
				(int) Math.round(fix.getLongitude() * 1e6));
		if ("bd09ll".equalsIgnoreCase(mOption.mCoorType)) {
			point = CoordinateConvert.fromWgs84ToBaidu(point);
			location.setLatitude(point.getLatitudeE6() / 1e6);
			location.setLongitude(point.getLongitudeE6() / 1e6);
		} else {
			// This stub keeps the WGS84 values for "gcj02" and any other type besides "bd09ll",
			// whereas the SDK converts the fix to GCJ-02 coordinates when asked for "gcj02".
			location.setLatitude(fix.getLatitude());
			location.setLongitude(fix.getLongitude());
		}
		location.setAltitude(fix.getAltitude());
		location.setRadius(fix.getAccuracy());
		location.setDerect(fix.getBearing());
		location.setSpeed(fix.getSpeed() * 3.6f);
		if ("all".equals(mOption.mAddrType)) {
			KnownCities.City city = KnownCities.nearest(point);
			location.setCity(city == null ? null : city.name);
		}
		return location;
	}
}
