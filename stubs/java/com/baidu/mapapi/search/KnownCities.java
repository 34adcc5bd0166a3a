/*
 * Stand-in for the map SDK, which no package registry serves. This class is not part of the
 * SDK's surface: it holds the stand-in's small in-memory city list, which the search, the
 * offline maps and the location client share in place of the map-data server.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public final class KnownCities {
	/** A point belongs to the nearest known city when it lies within this many metres of it. */
	public static final double CITY_RADIUS_METRES = 100000;

	public static final class City {
		public final int id;
		public final String name;
		/** The province, or null for a city governed directly. */
		public final String province;
		/** The city centre in map coordinates. */
		public final GeoPoint centre;
		/** Size in bytes of the city's offline map package. */
		public final int packageSize;

		City(int id, String name, String province, double lat, double lng, int packageSize) {
			this.id = id;
			this.name = name;
			this.province = province;
			this.centre = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
			this.packageSize = packageSize;
		}
	}

	private static final List<City> CITIES;
	static {
		List<City> list = new ArrayList<City>();
		list.add(new City(131, "北京市", null, 39.915, 116.404, 18200000));
		list.add(new City(289, "上海市", null, 31.230, 121.473, 16400000));
		list.add(new City(257, "广州市", "广东省", 23.129, 113.264, 12100000));
		list.add(new City(340, "深圳市", "广东省", 22.543, 114.058, 10800000));
		list.add(new City(179, "杭州市", "浙江省", 30.274, 120.155, 9600000));
		CITIES = Collections.unmodifiableList(list);
	}

	public static List<City> all() {
		return CITIES;
	}

	public static City byId(int id) {
		for (City c : CITIES) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Finds a city by name; "广州" and "广州市" both match.
	 */
	public static City byName(String name) {
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		String n = name.trim();
		for (City c : CITIES) {
			if (c.name.equals(n) || c.name.equals(n + "市")) {
				return c;
			}
		}
		return null;
	}

	/**
	 * @return the nearest city within {@link #CITY_RADIUS_METRES} of the point, or null
	 */
	public static City nearest(GeoPoint point) {
		if (point == null) {
			return null;
		}
		City best = null;
		// Starting at the radius means a point farther than 100 km from all five centres gets
		// null, so the stub's searches know only these cities, while the SDK's server covers the
		// whole country.
		double bestDistance = CITY_RADIUS_METRES;
		for (City c : CITIES) {
			double d = distance(point, c.centre);
			if (d <= bestDistance) {
				bestDistance = d;
				best = c;
			}
		}
		return best;
	}

	/**
	 * Great-circle distance in metres between two points.
	 */
	public static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1e6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1e6);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1e6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2)
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
