/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;

/**
 * One plan of a driving or walking search.
 */
public class MKRoutePlan {
	private final ArrayList<MKRoute> mRoutes;

	MKRoutePlan(ArrayList<MKRoute> routes) {
		mRoutes = routes;
	}

	public MKRoute getRoute(int index) {
		return mRoutes.get(index);
	}
}
