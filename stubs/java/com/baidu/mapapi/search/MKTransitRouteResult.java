/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;

/**
 * The answer of a transit search: its plans.
 */
public class MKTransitRouteResult {
	private final ArrayList<MKTransitRoutePlan> mPlans;

	MKTransitRouteResult(ArrayList<MKTransitRoutePlan> plans) {
		mPlans = plans;
	}

	public int getNumPlan() {
		return mPlans.size();
	}

	public MKTransitRoutePlan getPlan(int index) {
		return mPlans.get(index);
	}
}
