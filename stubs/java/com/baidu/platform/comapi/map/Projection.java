/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Maps between points on the map and pixels of the MapView that gave it.
 */
public interface Projection {
	/**
	 * @param out filled and returned; a new Point when null
	 */
	Point toPixels(GeoPoint point, Point out);

	GeoPoint fromPixels(int x, int y);
}
