/*
 * Holds a marker's id, geographic position and the view added to the map for it, as filled in by
 * MapHelper.addMapRemarkMarker and read back by reSetXY when it re-lays out that view.
 */
package com.prirevan.hhlt.common;

import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 标注marker实体类
 */
public class MarkerLabel {
	private int viewId;// 详细Id

	private GeoPoint geoPoint;

	public View Views;// 气泡图标

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	public View getViews() {
		return Views;
	}

	public void setViews(View views) {
		Views = views;
	}

	public int getViewId() {
		return viewId;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}

}
