/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

/**
 * Something drawn on a MapView; the map keeps them in getOverlays(), the last one on top.
 */
public class Overlay {
	public Overlay() {
	}

	/**
	 * Called by the MapView for a tap at pixel (x, y), top overlay first, until one returns true.
	 */
	boolean dispatchTap(int x, int y, MapView mapView) {
		return false;
	}
}
