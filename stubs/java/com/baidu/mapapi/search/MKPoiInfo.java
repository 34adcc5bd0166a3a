/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A place: a POI search result, or a stop of a transit line.
 */
public class MKPoiInfo {
	public String name;
	public String address;
	public GeoPoint pt;
}
