/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A driving or walking route, or a walking piece of a transit plan: its ends, length in metres
 * and steps.
 */
public class MKRoute {
	public static final int ROUTE_TYPE_DRIVING = 1;
	public static final int ROUTE_TYPE_WALKING = 2;

	private final int mRouteType;
	private final GeoPoint mStart;
	private final GeoPoint mEnd;
	private final int mDistance;
	private final ArrayList<MKStep> mSteps;
	/**
	 * The route's one-line summary. The app reads it by reflection under this field name.
	 */
	private final String i;

	MKRoute(int routeType, GeoPoint start, GeoPoint end, int distance, ArrayList<MKStep> steps,
			String tip) {
		mRouteType = routeType;
		mStart = start;
		mEnd = end;
		mDistance = distance;
		mSteps = steps;
		i = tip;
	}

	/** {@link #ROUTE_TYPE_DRIVING} or {@link #ROUTE_TYPE_WALKING}. */
	public int getRouteType() {
		return mRouteType;
	}

	public GeoPoint getStart() {
		return mStart;
	}

	public GeoPoint getEnd() {
		return mEnd;
	}

	public int getDistance() {
		return mDistance;
	}

	public int getNumSteps() {
		return mSteps.size();
	}

	public MKStep getStep(int index) {
		return mSteps.get(index);
	}
}
