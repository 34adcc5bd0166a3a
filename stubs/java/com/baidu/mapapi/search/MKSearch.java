/*
 * Stand-in for the map SDK, which no package registry serves. Only the members that the app
 * calls are here, built from the app's own use of them.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.Locale;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKEvent;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Searches answered on the main thread through the MKSearchListener given to init. No map-data
 * server is asked: every answer is built from the request's own data and the stand-in's small
 * city list (KnownCities).
 * <ul>
 * <li>reverseGeocode: the city within 100 km of the point, and an address naming the city and
 * the point's coordinates.</li>
 * <li>poiSearchInCity: ten places named after the keyword on a spiral around the city centre;
 * for a city not in the list, no places but the list of known cities.</li>
 * <li>walkingSearch, drivingSearch: one plan with one route from the start point to the end
 * point, first along the parallel of the start, then along the meridian of the end, with a
 * step at the start, at the turn and at the end.</li>
 * <li>transitSearch: two plans (a bus and a metro), each a walk to a stop, a ride and a walk
 * from the last stop to the end.</li>
 * </ul>
 * A request without its input (no point, no keyword, no city for transit) is answered with
 * error 100 (MKEvent.ERROR_RESULT_NOT_FOUND); a missing route node, or one without a point,
 * with error 4 (MKEvent.ERROR_ROUTE_ADDR). The methods return 0 when the request is sent, and
 * -1 before init.
 */
public class MKSearch {
	/** The number of places a POI search finds in a known city. */
	private static final int POI_COUNT = 10;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener mListener;

	public MKSearch() {
	}

	/**
	 * @return false when the manager or the listener is missing
	 */
	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return manager != null && listener != null;
	}

	public int reverseGeocode(final GeoPoint point) {
		if (mListener == null) {
			return -1;
		}
		final MKSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (point == null) {
					listener.onGetAddrResult(null, MKEvent.ERROR_RESULT_NOT_FOUND);
					return;
				}
				KnownCities.City city = KnownCities.nearest(point);
				MKAddrInfo info = new MKAddrInfo();
				info.addressComponents = new MKGeocoderAddressComponent();
				info.addressComponents.city = city == null ? "" : city.name;
				info.strAddr = addressOf(city, point);
				listener.onGetAddrResult(info, 0);
			}
		});
		return 0;
	}

	public int poiSearchInCity(final String city, final String key) {
		if (mListener == null) {
			return -1;
		}
		final MKSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isBlank(city) || isBlank(key)) {
					listener.onGetPoiResult(null, 0, MKEvent.ERROR_RESULT_NOT_FOUND);
					return;
				}
				ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
				ArrayList<MKCityListInfo> cities = new ArrayList<MKCityListInfo>();
				KnownCities.City c = KnownCities.byName(city);
				if (c != null) {
					for (int n = 0; n < POI_COUNT; n++) {
						// A spiral: the n-th place lies 300 × (n + 1) m from the centre,
						// 36° × n clockwise from north.
						double angle = Math.toRadians(36 * n);
						GeoPoint pt = offset(c.centre, 300.0 * (n + 1) * Math.cos(angle),
								300.0 * (n + 1) * Math.sin(angle));
						MKPoiInfo poi = new MKPoiInfo();
						poi.name = key.trim() + (n + 1);
						poi.pt = pt;
						poi.address = addressOf(c, pt);
						pois.add(poi);
					}
				} else {
					for (KnownCities.City other : KnownCities.all()) {
						MKCityListInfo info = new MKCityListInfo();
						info.city = other.name;
						info.num = POI_COUNT;
						cities.add(info);
					}
				}
				listener.onGetPoiResult(new MKPoiResult(pois, cities), 0, 0);
			}
		});
		return 0;
	}

	/**
	 * Both city names are ignored, so a node given only by name, with no point, fails with error
	 * 4; the SDK can find such a node by its name within the city.
	 */
	public int walkingSearch(String startCity, final MKPlanNode start, String endCity,
			final MKPlanNode end) {
		if (mListener == null) {
			return -1;
		}
		final MKSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (start == null || start.pt == null || end == null || end.pt == null) {
					listener.onGetWalkingRouteResult(null, MKEvent.ERROR_ROUTE_ADDR);
					return;
				}
				listener.onGetWalkingRouteResult(new MKWalkingRouteResult(
						singlePlan(MKRoute.ROUTE_TYPE_WALKING, start, end)), 0);
			}
		});
		return 0;
	}

	/**
	 * As in walkingSearch, the city names are unused and only points are routed.
	 */
	public int drivingSearch(String startCity, final MKPlanNode start, String endCity,
			final MKPlanNode end) {
		if (mListener == null) {
			return -1;
		}
		final MKSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (start == null || start.pt == null || end == null || end.pt == null) {
					listener.onGetDrivingRouteResult(null, MKEvent.ERROR_ROUTE_ADDR);
					return;
				}
				listener.onGetDrivingRouteResult(new MKDrivingRouteResult(
						singlePlan(MKRoute.ROUTE_TYPE_DRIVING, start, end)), 0);
			}
		});
		return 0;
	}

	public int transitSearch(final String city, final MKPlanNode start, final MKPlanNode end) {
		if (mListener == null) {
			return -1;
		}
		final MKSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (start == null || start.pt == null || end == null || end.pt == null) {
					listener.onGetTransitRouteResult(null, MKEvent.ERROR_ROUTE_ADDR);
					return;
				}
				if (isBlank(city)) {
					listener.onGetTransitRouteResult(null, MKEvent.ERROR_RESULT_NOT_FOUND);
					return;
				}
				ArrayList<MKTransitRoutePlan> plans = new ArrayList<MKTransitRoutePlan>();
				plans.add(transitPlan(MKLine.LINE_TYPE_BUS, 0.10, start, end));
				plans.add(transitPlan(MKLine.LINE_TYPE_SUBWAY, 0.15, start, end));
				listener.onGetTransitRouteResult(new MKTransitRouteResult(plans), 0);
			}
		});
		return 0;
	}

	private static ArrayList<MKRoutePlan> singlePlan(int type, MKPlanNode start, MKPlanNode end) {
		ArrayList<MKRoute> routes = new ArrayList<MKRoute>();
		routes.add(route(type, start.pt, nameOf(start, "起点"), end.pt, nameOf(end, "终点")));
		ArrayList<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();
		plans.add(new MKRoutePlan(routes));
		return plans;
	}

	/**
	 * A walk from the start to a stop at the fraction `at` of the way, a ride to the stop at
	 * 1 - at, and a walk on to the end.
	 */
	private static MKTransitRoutePlan transitPlan(int lineType, double at, MKPlanNode start,
			MKPlanNode end) {
		GeoPoint on = between(start.pt, end.pt, at);
		GeoPoint off = between(start.pt, end.pt, 1 - at);
		String startName = nameOf(start, "起点");
		String endName = nameOf(end, "终点");

		// The line number comes from the two points, so the same request gives the same line.
		int number = (int) (Math.abs((long) start.pt.getLatitudeE6() / 1000
				+ (long) end.pt.getLongitudeE6() / 1000) % 99) + 1;
		String title = lineType == MKLine.LINE_TYPE_BUS
				? number + "路" : "地铁" + (number % 9 + 1) + "号线";

		MKPoiInfo onStop = new MKPoiInfo();
		onStop.name = startName + "站";
		onStop.pt = on;
		MKPoiInfo offStop = new MKPoiInfo();
		offStop.name = endName + "站";
		offStop.pt = off;

		// The ride is a straight line, and its stop count is one per 800 m, at least one: a 10000
		// m ride gives 12 stops. The SDK takes both from its line data.
		int rideDistance = (int) Math.round(KnownCities.distance(on, off));
		int stops = Math.max(1, rideDistance / 800);
		String tip = String.format(Locale.CHINA, "乘坐%s，经过%d站，到达%s", title, stops, offStop.name);

		ArrayList<MKRoute> routes = new ArrayList<MKRoute>();
		routes.add(route(MKRoute.ROUTE_TYPE_WALKING, start.pt, startName, on, onStop.name));
		routes.add(route(MKRoute.ROUTE_TYPE_WALKING, off, offStop.name, end.pt, endName));
		ArrayList<MKLine> lines = new ArrayList<MKLine>();
		lines.add(new MKLine(lineType, title, onStop, offStop, rideDistance, tip));
		return new MKTransitRoutePlan(start.pt, end.pt, routes, lines);
	}

	/**
	 * A route from a to b: along the parallel of a to the meridian of b, then along that
	 * meridian to b. Steps: the start, the turn (when both legs have length) and the end.
	 */
	private static MKRoute route(int type, GeoPoint a, String aName, GeoPoint b, String bName) {
		// The route is this L shape, so its distances and turns follow no roads, unlike the SDK's
		// routes. For a trip 0.01° east and 0.01° north of Beijing's centre, leg1 is about 853 m
		// and leg2 about 1112 m, and the turn is a left one.
		GeoPoint corner = new GeoPoint(a.getLatitudeE6(), b.getLongitudeE6());
		int leg1 = (int) Math.round(KnownCities.distance(a, corner));
		int leg2 = (int) Math.round(KnownCities.distance(corner, b));
		String verb = type == MKRoute.ROUTE_TYPE_DRIVING ? "行驶" : "步行";
		boolean east = b.getLongitudeE6() >= a.getLongitudeE6();
		boolean north = b.getLatitudeE6() >= a.getLatitudeE6();

		ArrayList<MKStep> steps = new ArrayList<MKStep>();
		if (leg1 > 0) {
			steps.add(new MKStep(a, String.format(Locale.CHINA, "从%s出发，向%s%s%d米", aName,
					east ? "东" : "西", verb, leg1)));
			if (leg2 > 0) {
				// Heading east, a turn to the north is a left turn; heading west, a right one.
				boolean left = east == north;
				steps.add(new MKStep(corner, String.format(Locale.CHINA, "%s转，向%s%s%d米",
						left ? "左" : "右", north ? "北" : "南", verb, leg2)));
			}
		} else {
			steps.add(new MKStep(a, String.format(Locale.CHINA, "从%s出发，向%s%s%d米", aName,
					north ? "北" : "南", verb, leg2)));
		}
		steps.add(new MKStep(b, "到达" + bName));
		int distance = leg1 + leg2;
		String tip = String.format(Locale.CHINA, "%s约%d米到达%s", verb, distance, bName);
		return new MKRoute(type, a, b, distance, steps, tip);
	}

	private static String addressOf(KnownCities.City city, GeoPoint point) {
		double lat = point.getLatitudeE6() / 1e6, lng = point.getLongitudeE6() / 1e6;
		return String.format(Locale.CHINA, "%s%s%.5f度%s%.5f度附近",
				city == null ? "" : city.name, lat >= 0 ? "北纬" : "南纬", Math.abs(lat),
				lng >= 0 ? "东经" : "西经", Math.abs(lng));
	}

	/** The point moved north and east by the given metres. */
	private static GeoPoint offset(GeoPoint p, double northMetres, double eastMetres) {
		double lat = p.getLatitudeE6() / 1e6 + northMetres / 111195.0;
		double lng = p.getLongitudeE6() / 1e6
				+ eastMetres / (111195.0 * Math.cos(Math.toRadians(lat)));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
	}

	private static GeoPoint between(GeoPoint a, GeoPoint b, double f) {
		return new GeoPoint(
				(int) Math.round(a.getLatitudeE6() + (b.getLatitudeE6() - a.getLatitudeE6()) * f),
				(int) Math.round(a.getLongitudeE6() + (b.getLongitudeE6() - a.getLongitudeE6()) * f));
	}

	private static String nameOf(MKPlanNode node, String fallback) {
		return isBlank(node.name) ? fallback : node.name;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
