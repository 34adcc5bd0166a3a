/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;

/**
 * The answer of a route search: its plans.
 */
public class MKDrivingRouteResult {
	private final ArrayList<MKRoutePlan> mPlans;

	MKDrivingRouteResult(ArrayList<MKRoutePlan> plans) {
		mPlans = plans;
	}

	public int getNumPlan() {
		return mPlans.size();
	}

	public MKRoutePlan getPlan(int index) {
		return mPlans.get(index);
	}
}
