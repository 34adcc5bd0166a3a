/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.KnownCities;

/**
 * Offline map packages, kept in memory for the app's process. The cities on offer are the
 * stand-in's small list (KnownCities). start(cityId) moves the city's download by
 * {@link #STEP_RATIO} every {@link #STEP_MILLIS} ms up to 100, reporting each step through the
 * listener with TYPE_DOWNLOAD_UPDATE and the city id; pause stops it and remove deletes it.
 */
public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;

	static final int STEP_RATIO = 10;
	static final int STEP_MILLIS = 200;

	/** The packages on the phone by city id, in the order they were first started. */
	private static final Map<Integer, MKOLUpdateElement> PACKAGES =
			new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The download steps this instance has scheduled, by city id. */
	private final Map<Integer, Runnable> mSteps = new LinkedHashMap<Integer, Runnable>();
	private MKOfflineMapListener mListener;

	public MKOfflineMap() {
	}

	public boolean init(MapController controller, MKOfflineMapListener listener) {
		mListener = listener;
		return true;
	}

	/**
	 * Looks for packages copied onto the phone; the stand-in has none to import.
	 * 
	 * @return the number imported
	 */
	public int scan() {
		return 0;
	}

	/**
	 * Starts or resumes the download of a city.
	 * 
	 * @return false for an unknown city or a package already complete
	 */
	public boolean start(final int cityId) {
		KnownCities.City city = KnownCities.byId(cityId);
		if (city == null) {
			return false;
		}
		MKOLUpdateElement e = PACKAGES.get(cityId);
		if (e == null) {
			e = new MKOLUpdateElement();
			e.cityID = city.id;
			e.cityName = city.name;
			e.serversize = city.packageSize;
			PACKAGES.put(cityId, e);
		} else if (e.ratio >= 100 && !e.update) {
			return false;
		}
		if (e.ratio >= 100) {
			e.ratio = 0;
			e.update = false;
		}
		e.status = MKOLUpdateElement.DOWNLOADING;
		cancelSteps(cityId);
		Runnable step = new Runnable() {
			@Override
			public void run() {
				MKOLUpdateElement current = PACKAGES.get(cityId);
				if (current == null || current.status != MKOLUpdateElement.DOWNLOADING) {
					mSteps.remove(cityId);
					return;
				}
				current.ratio = Math.min(100, current.ratio + STEP_RATIO);
				if (current.ratio == 100) {
					current.status = MKOLUpdateElement.FINISHED;
					mSteps.remove(cityId);
				} else {
					mHandler.postDelayed(this, STEP_MILLIS);
				}
				if (mListener != null) {
					mListener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
				}
			}
		};
		mSteps.put(cityId, step);
		mHandler.postDelayed(step, STEP_MILLIS);
		return true;
	}

	/**
	 * @return false when the city is not downloading
	 */
	public boolean pause(int cityId) {
		MKOLUpdateElement e = PACKAGES.get(cityId);
		cancelSteps(cityId);
		if (e == null || e.status != MKOLUpdateElement.DOWNLOADING) {
			return false;
		}
		e.status = MKOLUpdateElement.SUSPENDED;
		return true;
	}

	/**
	 * Deletes the city's package, complete or not.
	 * 
	 * @return false when there is none
	 */
	public boolean remove(int cityId) {
		cancelSteps(cityId);
		return PACKAGES.remove(cityId) != null;
	}

	/**
	 * @return a copy of the city's package state, or null when it has none
	 */
	public MKOLUpdateElement getUpdateInfo(int cityId) {
		MKOLUpdateElement e = PACKAGES.get(cityId);
		return e == null ? null : e.copy();
	}

	/** Copies of all package states; empty when there are none. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
		for (MKOLUpdateElement e : PACKAGES.values()) {
			list.add(e.copy());
		}
		return list;
	}

	/** Every city on offer, as a flat list. */
	public ArrayList<MKOLSearchRecord> getHotCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (KnownCities.City c : KnownCities.all()) {
			list.add(record(c));
		}
		return list;
	}

	/**
	 * The cities governed directly, then each province holding its cities.
	 */
	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		Map<String, MKOLSearchRecord> provinces = new LinkedHashMap<String, MKOLSearchRecord>();
		for (KnownCities.City c : KnownCities.all()) {
			if (c.province == null) {
				list.add(record(c));
				continue;
			}
			MKOLSearchRecord p = provinces.get(c.province);
			if (p == null) {
				p = new MKOLSearchRecord();
				// Provinces are numbered after the cities' ids, from 1000 up.
				p.cityID = 1000 + provinces.size();
				p.cityName = c.province;
				p.cityType = 1;
				provinces.put(c.province, p);
			}
			MKOLSearchRecord child = record(c);
			p.childCities.add(child);
			p.size += child.size;
		}
		list.addAll(provinces.values());
		return list;
	}

	/** Stops this instance's downloads; they stay on the list as suspended. */
	public void destroy() {
		for (Integer cityId : new ArrayList<Integer>(mSteps.keySet())) {
			pause(cityId);
		}
		mListener = null;
	}

	private void cancelSteps(int cityId) {
		Runnable step = mSteps.remove(cityId);
		if (step != null) {
			mHandler.removeCallbacks(step);
		}
	}

	private static MKOLSearchRecord record(KnownCities.City c) {
		MKOLSearchRecord r = new MKOLSearchRecord();
		r.cityID = c.id;
		r.cityName = c.name;
		r.size = c.packageSize;
		r.cityType = 2;
		return r;
	}
}
