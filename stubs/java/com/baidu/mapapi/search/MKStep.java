/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * One instruction of a route, at the point where it applies.
 */
public class MKStep {
	private final GeoPoint mPoint;
	private final String mContent;

	MKStep(GeoPoint point, String content) {
		mPoint = point;
		mContent = content;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getContent() {
		return mContent;
	}
}
