/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
	private final MapView mMapView;
	private boolean mClickEnabled = true;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenterPoint(point);
	}

	/** Moves the centre to the point; the stand-in moves at once. */
	public void animateTo(GeoPoint point) {
		mMapView.setCenterPoint(point);
	}

	/**
	 * @return the zoom level set, kept within 3 to 19
	 */
	public float setZoom(float zoom) {
		return mMapView.setZoomLevel(zoom);
	}

	/**
	 * Picks the largest zoom level at which the view shows the given spans (micro-degrees).
	 */
	public void zoomToSpan(int latSpanE6, int lngSpanE6) {
		int w = mMapView.getWidth(), h = mMapView.getHeight();
		if (w <= 0 || h <= 0) {
			w = mMapView.getResources().getDisplayMetrics().widthPixels;
			h = mMapView.getResources().getDisplayMetrics().heightPixels;
		}
		double dpp = Math.max(Math.abs(latSpanE6) / 1e6 / h, Math.abs(lngSpanE6) / 1e6 / w);
		if (dpp <= 0 || w <= 0 || h <= 0) {
			return;
		}
		double zoom = Math.floor(Math.log(360.0 / (256.0 * dpp)) / Math.log(2));
		mMapView.setZoomLevel((float) zoom);
	}

	/** Whether taps on the map reach the overlays. */
	public void enableClick(boolean enable) {
		mClickEnabled = enable;
	}

	boolean isClickEnabled() {
		return mClickEnabled;
	}
}
