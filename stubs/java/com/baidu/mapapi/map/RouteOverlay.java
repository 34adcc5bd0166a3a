/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;

import android.app.Activity;

import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKStep;

/**
 * Shows a driving or walking route: one item per step, titled with the step's instruction.
 */
public class RouteOverlay extends ItemizedOverlay<OverlayItem> {
	/** The route given to setData. */
	public ArrayList<MKRoute> mRoute = new ArrayList<MKRoute>();

	public RouteOverlay(Activity activity, MapView mapView) {
		super(null, mapView);
	}

	/**
	 * Only the step markers are kept; the SDK overlay also draws the route's line.
	 */
	public void setData(MKRoute route) {
		mRoute.clear();
		removeAll();
		if (route == null) {
			return;
		}
		mRoute.add(route);
		for (int i = 0; i < route.getNumSteps(); i++) {
			MKStep step = route.getStep(i);
			addItem(new OverlayItem(step.getPoint(), step.getContent(), ""));
		}
	}
}
