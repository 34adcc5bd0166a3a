/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

/**
 * The ride on one bus or metro line within a transit plan.
 */
public class MKLine {
	public static final int LINE_TYPE_BUS = 0;
	public static final int LINE_TYPE_SUBWAY = 1;

	private final int mType;
	private final String mTitle;
	private final MKPoiInfo mGetOnStop;
	private final MKPoiInfo mGetOffStop;
	private final int mDistance;
	/**
	 * The ride's one-line summary. The app reads it by reflection under this field name.
	 */
	private final String g;

	MKLine(int type, String title, MKPoiInfo getOnStop, MKPoiInfo getOffStop, int distance,
			String tip) {
		mType = type;
		mTitle = title;
		mGetOnStop = getOnStop;
		mGetOffStop = getOffStop;
		mDistance = distance;
		g = tip;
	}

	/** {@link #LINE_TYPE_BUS} or {@link #LINE_TYPE_SUBWAY}. */
	public int getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public MKPoiInfo getGetOnStop() {
		return mGetOnStop;
	}

	public MKPoiInfo getGetOffStop() {
		return mGetOffStop;
	}

	public int getDistance() {
		return mDistance;
	}
}
