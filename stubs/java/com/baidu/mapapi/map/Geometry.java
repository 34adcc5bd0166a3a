/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * The shape of a Graphic: one of a point, circle, polyline, polygon or envelope (rectangle).
 */
public class Geometry {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_POINT = 1;
	public static final int TYPE_POLYLINE = 2;
	public static final int TYPE_POLYGON = 3;
	public static final int TYPE_CIRCLE = 4;
	public static final int TYPE_ENVELOPE = 5;

	private int mType = TYPE_NONE;
	private GeoPoint[] mPoints = new GeoPoint[0];

	public void setPoint(GeoPoint point, int size) {
		set(TYPE_POINT, new GeoPoint[] { point });
	}

	/**
	 * This stub ignores the radius and keeps only the centre, while a circle drawn by the SDK
	 * takes its size from the radius.
	 */
	public void setCircle(GeoPoint centre, int radius) {
		set(TYPE_CIRCLE, new GeoPoint[] { centre });
	}

	public void setPolyLine(GeoPoint[] points) {
		set(TYPE_POLYLINE, points);
	}

	public void setPolygon(GeoPoint[] points) {
		set(TYPE_POLYGON, points);
	}

	/** A rectangle given by two opposite corners. */
	public void setEnvelope(GeoPoint leftTop, GeoPoint rightBottom) {
		set(TYPE_ENVELOPE, new GeoPoint[] { leftTop, rightBottom });
	}

	private void set(int type, GeoPoint[] points) {
		mType = type;
		mPoints = points == null ? new GeoPoint[0] : points.clone();
	}

	public int getType() {
		return mType;
	}

	public GeoPoint[] getPoints() {
		return mPoints.clone();
	}
}
