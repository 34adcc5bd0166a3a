/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;

import android.app.Activity;

import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKTransitRoutePlan;

/**
 * Shows a transit plan. Its items, in travel order: the start (untitled), the steps of each
 * walk and, for each ride, its boarding and alighting stops (titled), then the end (untitled).
 */
public class TransitOverlay extends ItemizedOverlay<OverlayItem> {
	/** The plan given to setData. */
	public ArrayList<MKTransitRoutePlan> mPlan = new ArrayList<MKTransitRoutePlan>();

	public TransitOverlay(Activity activity, MapView mapView) {
		super(null, mapView);
	}

	/**
	 * Only markers are kept; the SDK overlay also draws the plan's walking and riding lines.
	 */
	public void setData(MKTransitRoutePlan plan) {
		mPlan.clear();
		removeAll();
		if (plan == null) {
			return;
		}
		mPlan.add(plan);
		addItem(new OverlayItem(plan.getStart(), "", "起点"));
		// Walk k comes before ride k.
		int pieces = Math.max(plan.getNumRoute(), plan.getNumLines());
		for (int k = 0; k < pieces; k++) {
			if (k < plan.getNumRoute()) {
				MKRoute walk = plan.getRoute(k);
				// The walk's last step ("arrive") is where the next piece starts, so it is left out.
				for (int s = 0; s < walk.getNumSteps() - 1; s++) {
					addItem(new OverlayItem(walk.getStep(s).getPoint(),
							walk.getStep(s).getContent(), ""));
				}
			}
			if (k < plan.getNumLines()) {
				MKLine line = plan.getLine(k);
				addItem(new OverlayItem(line.getGetOnStop().pt, "在" + line.getGetOnStop().name
						+ "上车，乘坐" + line.getTitle(), ""));
				addItem(new OverlayItem(line.getGetOffStop().pt, "在" + line.getGetOffStop().name
						+ "下车", ""));
			}
		}
		addItem(new OverlayItem(plan.getEnd(), "", "终点"));
	}
}
