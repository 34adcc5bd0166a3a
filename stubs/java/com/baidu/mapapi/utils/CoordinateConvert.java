/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Converts GPS (WGS84) coordinates to the map's own coordinates. The map coordinates are the
 * GPS ones turned by a small position-dependent angle and moved by a fixed offset of about
 * 0.0060° north and 0.0065° east, which is the size of the shift the map applies.
 */
public class CoordinateConvert {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	/**
	 * @return the map point for a GPS point, or null for a null point
	 */
	public static GeoPoint fromWgs84ToBaidu(GeoPoint point) {
		if (point == null) {
			return null;
		}
		double[] ll = fromWgs84(point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6);
		return new GeoPoint((int) Math.round(ll[0] * 1e6), (int) Math.round(ll[1] * 1e6));
	}

	/**
	 * The formula itself, on degrees: returns {latitude, longitude} in map coordinates.
	 */
	static double[] fromWgs84(double latitude, double longitude) {
		double x = longitude, y = latitude;
		// This is only the GCJ-02 to BD-09 step; the SDK's conversion from WGS84 first applies the
		// GCJ-02 offset, which this leaves out.
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}
}
