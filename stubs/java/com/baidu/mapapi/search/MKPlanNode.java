/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * The start or end of a route search. The stand-in needs pt; name only labels the route.
 */
public class MKPlanNode {
	public String name;
	public GeoPoint pt;
}
