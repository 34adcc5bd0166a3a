/*
 * Computes great-circle distances with the haversine formula on a sphere of EARTH_RADIUS, and sums
 * them along a polyline of GeoPoints.
 */
package com.prirevan.hhlt.common;

import java.util.List;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Distances on the earth's surface, in metres. Longitude comes before latitude.
 */
public class LatLonUtil {
	/** 地球半径（米） */
	private static final double EARTH_RADIUS = 6378137.0;

	/**
	 * 两点间的球面距离（米），参数为经度、纬度（度）
	 */
	public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// The haversine form stays accurate for short distances, where the spherical law of
		// cosines loses precision.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	/**
	 * 折线总长度（米）
	 */
	public static double getTotalLenght(List<GeoPoint> points) {
		double total = 0;
		if (points == null) {
			return total;
		}
		// Only neighbouring pairs are summed, so fewer than two points give 0. E6 integers become
		// degrees, for example 39915000 → 39.915.
		for (int i = 0; i < points.size() - 1; i++) {
			GeoPoint p1 = points.get(i);
			GeoPoint p2 = points.get(i + 1);
			total += getDistance(p1.getLongitudeE6() / 1E6, p1.getLatitudeE6() / 1E6,
					p2.getLongitudeE6() / 1E6, p2.getLatitudeE6() / 1E6);
		}
		return total;
	}
}
