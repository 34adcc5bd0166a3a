/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

/**
 * A city where a POI search would find results, with their number.
 */
public class MKCityListInfo {
	public String city;
	public int num;
}
