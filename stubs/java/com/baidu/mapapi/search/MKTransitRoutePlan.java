/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * One transit plan: walking pieces (routes) and rides (lines), each piece starting where the
 * one before ended. Route k comes before line k.
 */
public class MKTransitRoutePlan {
	private final GeoPoint mStart;
	private final GeoPoint mEnd;
	private final ArrayList<MKRoute> mRoutes;
	private final ArrayList<MKLine> mLines;

	MKTransitRoutePlan(GeoPoint start, GeoPoint end, ArrayList<MKRoute> routes,
			ArrayList<MKLine> lines) {
		mStart = start;
		mEnd = end;
		mRoutes = routes;
		mLines = lines;
	}

	public GeoPoint getStart() {
		return mStart;
	}

	public GeoPoint getEnd() {
		return mEnd;
	}

	/** Total length in metres, walks and rides. */
	public int getDistance() {
		int d = 0;
		for (MKRoute r : mRoutes) {
			d += r.getDistance();
		}
		for (MKLine l : mLines) {
			d += l.getDistance();
		}
		return d;
	}

	public int getNumRoute() {
		return mRoutes.size();
	}

	public MKRoute getRoute(int index) {
		return mRoutes.get(index);
	}

	public int getNumLines() {
		return mLines.size();
	}

	public MKLine getLine(int index) {
		return mLines.get(index);
	}
}
