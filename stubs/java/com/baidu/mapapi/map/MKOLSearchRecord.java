/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;

/**
 * A city, or a province with its cities, that has an offline map package.
 */
public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	/** Package size in bytes (for a province, of all its cities). */
	public int size;
	/** 1 for a province, 2 for a city. */
	public int cityType;
	/** The cities of a province; empty for a city. */
	public ArrayList<MKOLSearchRecord> childCities = new ArrayList<MKOLSearchRecord>();
}
