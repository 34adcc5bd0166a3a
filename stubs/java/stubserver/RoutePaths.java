/*
 * Stand-in for the app's backend server, which can't be had: the RouteService paths of the stub
 * server (routes, their remark markers, follows and shares).
 */
package stubserver;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutePaths {
	static void register(Map<String, Call.Handler> r) {
		r.put("RouteService/AddRoute", c -> addRoute(c.obj()) > 0);
		r.put("RouteService/AddRouteAndResultList", c -> {
			JSONObject in = c.obj();
			addRoute(in);
			return owned(in.optInt("CreatorId"), in.optInt("CreatorId"));
		});
		r.put("RouteService/UpdRouteAndResultList", c -> {
			JSONObject in = c.obj(), old = Store.get("Route", in.optInt("RouteId"));
			if (old != null) {
				in.remove("RouteMarkers");
				PoiPaths.update("Route", "RouteId", in);
			}
			return old == null ? new JSONArray() : owned(old.optInt("CreatorId"), old.optInt("CreatorId"));
		});
		r.put("RouteService/DeleteRoute", c -> deleteRoute(c.i(0), c.i(1)));
		r.put("RouteService/DeleteRouteAndResultList", c -> {
			deleteRoute(c.i(0), c.i(1));
			return owned(c.i(1), c.i(1));
		});
		r.put("RouteService/GetOwnedRoutes", c -> owned(c.i(0), c.i(0)));
		r.put("RouteService/GetRouteById", c -> {
			JSONObject route = Store.get("Route", c.i(0));
			return route == null ? null : view(route, -1);
		});
		r.put("RouteService/GetShareableRoutes", RoutePaths::shareable);
		r.put("RouteService/GetConcernRoutes", RoutePaths::concerns);
		r.put("RouteService/DeleteRouteConcern", c -> Store.remove("RouteConcern", c.i(0)) ? 1 : 0);
		r.put("RouteService/AddRouteShare", RoutePaths::share);
		r.put("RouteService/AddRouteConcern", RoutePaths::follow);
		r.put("RouteService/CopyRoute", RoutePaths::copy);
	}

	private static int addRoute(JSONObject in) {
		if (Store.get("User", in.optInt("CreatorId")) == null)
			return 0;
		JSONObject route = Store.copy(in);
		route.remove("RouteMarkers");
		route.remove("mFromQrCode");
		if (route.optString("CreateTime").isEmpty())
			Store.put(route, "CreateTime", Store.now());
		return Store.add("Route", "RouteId", route);
	}

	private static int deleteRoute(int routeId, int creatorId) {
		JSONObject route = Store.get("Route", routeId);
		if (route == null || route.optInt("CreatorId") != creatorId)
			return 0;
		Store.remove("Route", routeId);
		Store.removeWhere("RouteConcern", k -> k.optInt("RouteId") == routeId);
		Store.removeWhere("Marker", m -> m.optInt("PoiId") == routeId && m.optInt("Type") == 2);
		return 1;
	}

	/** The route as MRoute JSON with its creator, remark markers (RouteMarkers) and photo flag. */
	static JSONObject view(JSONObject route, int viewer) {
		JSONObject v = Store.copy(route);
		JSONObject u = Store.get("User", route.optInt("CreatorId"));
		if (u != null) {
			Store.put(v, "CreatorName", u.optString("UserNickName"));
			Store.merge(v, u, "UserAvatar", "IsCustomAvatar");
		}
		int id = route.optInt("RouteId");
		Store.put(v, "RouteMarkers", Store.array(PoiPaths.markers(id, 2)));
		Store.put(v, "Img", !Store.where("UploadImg", i -> i.optInt("PoiId") == id && i.optInt("Type") == 3).isEmpty());
		Store.put(v, "IsOwned", route.optInt("CreatorId") == viewer);
		return v;
	}

	/** Routes of the owner, newest first, as the viewer sees them. */
	private static JSONArray owned(int owner, int viewer) {
		List<JSONObject> l = Store.find("Route", "CreatorId", owner);
		Collections.reverse(l);
		JSONArray a = new JSONArray();
		for (JSONObject route : l)
			a.put(view(route, viewer));
		return a;
	}

	private static Object shareable(Call c) {
		JSONObject f = UserPaths.friendRow(c.i(0), c.i(1));
		boolean friend = f != null && f.optBoolean("Confirmed");
		JSONArray a = new JSONArray();
		for (JSONObject route : Store.find("Route", "CreatorId", c.i(0))) {
			String level = String.valueOf(Store.enumName("ShareSecurityLevel", route.opt("ShareLevel")));
			if (level.equals("AllUser") || level.equals("FullPublic") || level.equals("OnlyFriend") && friend)
				a.put(view(route, c.i(1)));
		}
		return a;
	}

	/** uid follows the route (shared with uid, or followed by uid): 1 done, -1 already, 0 failed. */
	static int concern(int routeId, int uid) {
		JSONObject route = Store.get("Route", routeId), u = Store.get("User", uid);
		if (route == null || u == null)
			return 0;
		if (!Store.where("RouteConcern", k -> k.optInt("RouteId") == routeId && k.optInt("ConcernerId") == uid).isEmpty())
			return -1;
		JSONObject k = new JSONObject();
		Store.put(k, "RouteId", routeId);
		Store.put(k, "ConcernerId", uid);
		Store.put(k, "ConcernerName", u.optString("UserNickName"));
		Store.put(k, "CreatorId", route.optInt("CreatorId"));
		Store.put(k, "ConcernTime", Store.now());
		return Store.add("RouteConcern", "ConcernId", k) > 0 ? 1 : 0;
	}

	private static Object concerns(Call c) {
		JSONArray a = new JSONArray();
		for (JSONObject k : Store.find("RouteConcern", "ConcernerId", c.i(0))) {
			JSONObject route = Store.get("Route", k.optInt("RouteId"));
			if (route == null)
				continue;
			JSONObject v = Store.copy(k);
			JSONObject creator = Store.get("User", route.optInt("CreatorId"));
			Store.put(v, "CreatorName", creator == null ? "" : creator.optString("UserNickName"));
			Store.put(v, "Route", view(route, c.i(0)));
			a.put(v);
		}
		return a;
	}

	/**
	 * AddRouteShare/{routeId}/{userId}/{name}: userId follows the route at once, and a RouteShare
	 * message tells them; -1 when already followed.
	 */
	private static Object share(Call c) {
		JSONObject route = Store.get("Route", c.i(0));
		if (route == null || Store.get("User", c.i(1)) == null)
			return 0;
		if (!Store.where("RouteConcern", k -> k.optInt("RouteId") == c.i(0) && k.optInt("ConcernerId") == c.i(1)).isEmpty())
			return -1;
		concern(c.i(0), c.i(1));
		JSONObject creator = Store.get("User", route.optInt("CreatorId"));
		return MessagePaths.send("RouteShare", route.optInt("CreatorId"), c.i(1), c.i(0),
				(creator == null ? "" : creator.optString("UserNickName")) + " 向你分享路线 " + route.optString("RouteName"), c.s(2));
	}

	/** AddRouteConcern/{routeId}/{userId}: uid follows a route of another user that it may see. */
	private static Object follow(Call c) {
		JSONObject route = Store.get("Route", c.i(0));
		if (route == null || route.optInt("CreatorId") == c.i(1) || !visible(route, c.i(1)))
			return 0;
		return concern(c.i(0), c.i(1));
	}

	/** CopyRoute/{routeId}/{userId}: a copy of the route owned by uid; -1 when uid already has one. */
	private static Object copy(Call c) {
		JSONObject route = Store.get("Route", c.i(0));
		if (route == null || Store.get("User", c.i(1)) == null || route.optInt("CreatorId") == c.i(1)
				|| !visible(route, c.i(1)))
			return 0;
		if (!Store.where("Route", r -> r.optInt("CreatorId") == c.i(1) && r.optInt("CopiedFrom") == c.i(0)).isEmpty())
			return -1;
		JSONObject mine = Store.copy(route);
		mine.remove("RouteId");
		Store.put(mine, "CreatorId", c.i(1));
		Store.put(mine, "CopiedFrom", c.i(0));
		Store.put(mine, "CreateTime", Store.now());
		return Store.add("Route", "RouteId", mine) > 0 ? 1 : 0;
	}

	/** Whether the route's share level lets uid see it, as GetShareableRoutes lists them. */
	private static boolean visible(JSONObject route, int uid) {
		JSONObject f = UserPaths.friendRow(route.optInt("CreatorId"), uid);
		boolean friend = f != null && f.optBoolean("Confirmed");
		String level = String.valueOf(Store.enumName("ShareSecurityLevel", route.opt("ShareLevel")));
		return level.equals("AllUser") || level.equals("FullPublic") || level.equals("OnlyFriend") && friend;
	}
}
