/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;

/**
 * The answer of a POI search: the places found in the city, or, when the city has none, the
 * other cities that have some.
 */
public class MKPoiResult {
	private final ArrayList<MKPoiInfo> mPois;
	private final ArrayList<MKCityListInfo> mCities;

	MKPoiResult(ArrayList<MKPoiInfo> pois, ArrayList<MKCityListInfo> cities) {
		mPois = pois;
		mCities = cities;
	}

	public int getCurrentNumPois() {
		return mPois.size();
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return mPois;
	}

	public int getCityListNum() {
		return mCities.size();
	}

	public MKCityListInfo getCityListInfo(int index) {
		return mCities.get(index);
	}
}
