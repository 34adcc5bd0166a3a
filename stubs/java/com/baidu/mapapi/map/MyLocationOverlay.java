/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

/**
 * Shows the phone's position, and optionally a compass, on a MapView.
 */
public class MyLocationOverlay extends Overlay {
	private LocationData mData;

	/**
	 * Nothing is drawn on the map, unlike in the SDK.
	 */
	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		mData = data;
	}

	/** The data last given to setData, or null. */
	public LocationData getMyLocation() {
		return mData;
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}
}
