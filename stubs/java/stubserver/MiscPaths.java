/*
 * Stand-in for the app's backend server, which can't be had: the CommonService (short URLs),
 * OfflineService and EnclosureService paths of the stub server, and the software update's version
 * file.
 */
package stubserver;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

final class MiscPaths {
	static void register(Map<String, Call.Handler> r) {
		r.put("CommonService/GenShortUrl", MiscPaths::genShortUrl);
		r.put("CommonService/GetShortUrl", c -> {
			List<JSONObject> l = Store.where("ShortUrl", u -> c.s(0).equals(String.valueOf(u.opt("UrlType")))
					&& u.optInt("RelatedId") == c.i(1) && u.optInt("CreatorId") == c.i(2));
			return l.isEmpty() ? newShortUrl(c.s(0), c.i(1), c.i(2)) : l.get(l.size() - 1);
		});
		r.put("CommonService/UpdateShortUrlShareTime", c -> {
			JSONObject u = Store.get("ShortUrl", c.i(0));
			if (u == null)
				return false;
			setSpan(u, c.i(1));
			return true;
		});
		// offline data and track records
		r.put("OfflineService/SaveOfflineData", MiscPaths::saveOfflineData);
		r.put("OfflineService/SaveTrackRecord", c -> {
			JSONObject in = c.obj();
			in.remove("Id");
			return Store.get("User", in.optInt("UserId")) != null && Store.add("TrackRecord", "Id", in) > 0;
		});
		r.put("OfflineService/GetTrackRecords", c -> withTracks(Store.where("TrackRecord",
				t -> t.optInt("UserId") == c.i(0) && (c.i(1) <= 0 || t.optInt("TerminalId") == c.i(1)))));
		r.put("OfflineService/DelTrackRecordById", c -> Store.remove("TrackRecord", c.i(0)) ? 1 : null);
		// enclosure monitors
		r.put("EnclosureService/GetEnclosureValidDevices", c -> {
			JSONArray a = new JSONArray();
			for (JSONObject app : Store.find("EnclosureApp", "EnclosureId", c.i(0))) {
				JSONObject d = Store.get("Terminal", app.optInt("TerminalId"));
				if (d != null && app.optBoolean("IsValid"))
					a.put(TerminalPaths.view(d, app.optInt("CreatorId"), 0));
			}
			return a;
		});
		r.put("EnclosureService/GetEnclosureAppsOfTerminal", c -> Store.array(Store.where("EnclosureApp",
				a -> a.optInt("TerminalId") == c.i(0) && a.optInt("CreatorId") == c.i(1))));
		r.put("EnclosureService/GetEnclosureAppsOfEnclosure", c -> Store.array(Store.where("EnclosureApp",
				a -> a.optInt("EnclosureId") == c.i(0) && a.optInt("CreatorId") == c.i(1))));
		r.put("EnclosureService/GetEnclosureAppsById", c -> Store.get("EnclosureApp", c.i(0)));
		r.put("EnclosureService/SetEnclosureAppValidity", c -> {
			JSONObject a = Store.get("EnclosureApp", c.i(0));
			if (a == null)
				return false;
			Store.put(a, "IsValid", Boolean.parseBoolean(c.s(1)));
			return true;
		});
		r.put("EnclosureService/EditEnclosureApps", c -> {
			JSONObject in = c.obj();
			if (!PoiPaths.update("EnclosureApp", "AppId", in))
				return 0;
			Store.put(Store.get("EnclosureApp", in.optInt("AppId")), "AppTimeSpanAbbr", timeSpanAbbr(in.opt("AppTimeSpan")));
			return 1;
		});
		r.put("EnclosureService/DeleteEnclosureApps", c -> Store.remove("EnclosureApp", c.i(0)));
		r.put("EnclosureService/GetOwnedEnclosurePairs", c -> {
			JSONArray a = new JSONArray();
			for (JSONObject e : Store.find("Enclosure", "UserId", c.i(0))) {
				JSONObject kv = new JSONObject();
				Store.put(kv, "Key", e.optInt("EnclosureId"));
				Store.put(kv, "Value", e.optString("EnclosureName"));
				a.put(kv);
			}
			return a;
		});
		r.put("EnclosureService/GetOwnedEnclosures", c -> {
			JSONArray a = new JSONArray();
			for (JSONObject e : Store.find("Enclosure", "UserId", c.i(0))) {
				java.util.Set<String> names = new java.util.LinkedHashSet<String>();
				for (JSONObject app : Store.find("EnclosureApp", "EnclosureId", e.optInt("EnclosureId"))) {
					JSONObject d = Store.get("Terminal", app.optInt("TerminalId"));
					if (d != null)
						names.add(d.optString("NickName"));
				}
				JSONObject v = Store.copy(e);
				Store.put(v, "DeviceNames", String.join("、", names));
				a.put(v);
			}
			return a;
		});
		r.put("EnclosureService/BindEnclosureApps", MiscPaths::bindEnclosureApps);
		// feedback
		r.put("LeavewordService/AddLeaveword", MiscPaths::addLeaveword);
		r.put("EnclosureService/AddEnclosure", MiscPaths::addEnclosure);
	}

	// ---- short URLs ----

	/** MShortUrl in, {"Result":"<code>"} out; the link is /s/<code>. */
	private static Object genShortUrl(Call c) throws Exception {
		JSONObject u = c.obj();
		int id = Store.add("ShortUrl", "ShortUrlId", u);
		String code = Integer.toString(id, 36) + Integer.toString((int) (Math.random() * 36 * 36 * 36), 36);
		Store.put(u, "ShortUrl1", code);
		Store.put(u, "ShareTime", Store.now());
		Object span = u.opt("ShareTimeSpan");
		setSpan(u, span instanceof Number ? ((Number) span).intValue() : 0);
		JSONObject o = new JSONObject();
		Store.put(o, "Result", code);
		return o;
	}

	/** The share runs from now for the given hours (ShortUrlTimeSpan id); 0 is for ever ("2050"). */
	private static void setSpan(JSONObject u, int hours) {
		long now = System.currentTimeMillis();
		Store.put(u, "ShareTimeSpan", hours);
		Store.put(u, "ShareStartTime", Store.time(now));
		Store.put(u, "ShareEndTime", hours == 0 ? "2050-12-31 23:59:59" : Store.time(now + hours * 3600 * 1000L));
	}

	/**
	 * /s/<code>: the short URL's record while its share time runs, with RelatedDetailJson holding
	 * the shared device's latest position, the POI or the route; null when unknown or expired.
	 */
	static JSONObject resolveShortUrl(String code) {
		synchronized (Store.class) {
			JSONObject u = Store.first("ShortUrl", "ShortUrl1", code);
			if (u == null || System.currentTimeMillis() > TerminalPaths.millis(u.optString("ShareEndTime")))
				return null;
			JSONObject v = Store.copy(u);
			String type = String.valueOf(Store.enumName("ShortUrlType", u.opt("UrlType")));
			JSONObject detail = null;
			if (type.startsWith("Device")) {
				JSONObject d = Store.get("Terminal", u.optInt("RelatedId"));
				detail = d == null ? null : TerminalPaths.view(d, u.optInt("CreatorId"), 0);
			} else if (type.startsWith("Poi")) {
				JSONObject p = Store.get("Poi", u.optInt("RelatedId"));
				detail = p == null ? null : PoiPaths.view(p);
			} else if (type.equals("Route")) {
				JSONObject route = Store.get("Route", u.optInt("RelatedId"));
				detail = route == null ? null : RoutePaths.view(route, -1);
			}
			Store.put(v, "RelatedDetailJson", detail == null ? "" : detail.toString());
			return v;
		}
	}

	// ---- software update ----

	/**
	 * /web/SoftwareUpdate/<versionCode>: the stored file SoftwareUpdate/version.json (VersionCode,
	 * VersionName, UpdateTime, UpdateSize, UpdateContext, UpdateUrl) when its VersionCode is newer,
	 * else an empty body (no update).
	 */
	static Object versionFile(int currentCode) throws Exception {
		byte[] file;
		synchronized (Store.class) {
			file = Store.FILES.get("SoftwareUpdate/version.json");
		}
		if (file == null)
			return "";
		JSONObject v = new JSONObject(new String(file, "UTF-8"));
		return v.optInt("VersionCode") > currentCode ? v : "";
	}

	// ---- offline data ----

	/** OfflineGPS: stored, and its points join the device's track. */
	private static Object saveOfflineData(Call c) throws Exception {
		JSONObject in = c.obj();
		if (Store.get("User", in.optInt("UserId")) == null)
			return false;
		JSONObject o = Store.copy(in);
		o.remove("Id");
		Store.add("Offline", "Id", o);
		JSONArray points = in.optJSONArray("GpsData");
		for (int i = 0; points != null && i < points.length(); i++) {
			JSONObject g = points.getJSONObject(i);
			JSONObject d = Store.get("Terminal", g.optInt("TerminalId", in.optInt("TerminalId")));
			if (d == null)
				continue;
			JSONObject p = new JSONObject();
			Store.put(p, "TerminalCode", d.optString("TerminalCode"));
			Store.put(p, "Lat", g.optDouble("Latitude"));
			Store.put(p, "Lng", g.optDouble("Longitude"));
			Store.put(p, "Speed", g.optDouble("Speed"));
			Store.put(p, "Direction", g.optInt("Direct"));
			Store.put(p, "State", g.optInt("InfoType") == 0 ? 0 : 1);
			Store.put(p, "GroupId", -1);
			Store.put(p, "LastTime", g.optString("GpsTime"));
			Store.put(p, "UpTime", Store.now());
			PacketPort.record(p);
		}
		return true;
	}

	// ---- enclosure monitors ----

	/**
	 * MEnclosureApps: one monitor for each pair of enclosure and device; the initiator is a device
	 * (InitiatorIsTerminal) or an enclosure, and ApplicantIds lists the other side.
	 */
	private static Object bindEnclosureApps(Call c) throws Exception {
		JSONObject in = c.obj();
		if (Store.get("User", in.optInt("CreatorId")) == null)
			return false;
		boolean terminal = in.optBoolean("InitiatorIsTerminal");
		for (String id : in.optString("ApplicantIds").split(",")) {
			if (id.trim().isEmpty())
				continue;
			JSONObject a = Store.copy(in);
			int other = Integer.parseInt(id.trim());
			Store.put(a, "TerminalId", terminal ? in.optInt("InitiatorId") : other);
			Store.put(a, "EnclosureId", terminal ? other : in.optInt("InitiatorId"));
			JSONObject d = Store.get("Terminal", a.optInt("TerminalId")), e = Store.get("Enclosure", a.optInt("EnclosureId"));
			Store.put(a, "TerminalName", d == null ? "" : d.optString("NickName"));
			Store.put(a, "EnclosureName", e == null ? "" : e.optString("EnclosureName"));
			Store.put(a, "AppName", a.optString("TerminalName") + " - " + a.optString("EnclosureName"));
			Store.put(a, "IsValid", true);
			Store.put(a, "CreateTime", Store.now());
			Store.put(a, "AppTimeSpanAbbr", timeSpanAbbr(in.opt("AppTimeSpan")));
			// the row's icon: the enclosure's shape for a device's monitors, else the device's icon
			Store.put(a, "AppAvatar", terminal ? String.valueOf(e == null ? 0 : e.optInt("ShapeType"))
					: d == null ? "" : d.optString("TerminalIcon"));
			Store.put(a, "AppAvatarType", 0);
			Store.add("EnclosureApp", "AppId", a);
		}
		return true;
	}

	// ---- feedback ----

	/** MLeaveword in (Content, ContactWay, LeavewordUser): stored with its time; the new id out, 0 when empty. */
	private static Object addLeaveword(Call c) throws Exception {
		JSONObject in = c.obj();
		if (in.optString("Content").trim().isEmpty())
			return 0;
		JSONObject w = Store.copy(in);
		Store.put(w, "LeavewordTime", Store.now());
		return Store.add("Leaveword", "LeavewordId", w);
	}

	/** The title of an EnclosureAppTimeSpan (JSON id or name), as the monitor rows show it. */
	private static String timeSpanAbbr(Object value) {
		String name = Store.enumName("EnclosureAppTimeSpan", value);
		try {
			Class<?> c = Class.forName("com.prirevan.hhlt.data.EnclosureAppTimeSpan", true, MiscPaths.class.getClassLoader());
			for (Object k : c.getEnumConstants())
				if (((Enum<?>) k).name().equals(name))
					return (String) c.getMethod("getTitle").invoke(k);
		} catch (Exception e) {
			// the app's enum is not on the class path
		}
		return name == null ? "" : name;
	}

	// ---- enclosures ----

	/** MEnclosure in (drawn on the map), stored for its UserId; the reply is the new EnclosureId, 0 for no such user. */
	private static Object addEnclosure(Call c) throws Exception {
		JSONObject in = c.obj();
		JSONObject user = Store.get("User", in.optInt("UserId"));
		if (user == null || in.optString("Coordinates").isEmpty())
			return 0;
		Store.merge(in, user, "UserAvatar", "IsCustomAvatar");
		Store.put(in, "CreateTime", Store.now());
		Store.put(in, "UpdateTime", Store.now());
		return Store.add("Enclosure", "EnclosureId", in);
	}

	/**
	 * A new point of a device (prev is its point before, or null): each valid monitor of the
	 * device whose cross mode (0 leave, 1 enter) matches a crossing of the enclosure's border
	 * becomes an EnclosureOut/EnclosureIn message for the monitor's receivers (else its creator),
	 * and is then done (not valid, message sent). Points without a fix never cross; base-station
	 * points don't where the monitor excludes them.
	 */
	static void crossEnclosures(JSONObject prev, JSONObject point) {
		if (point.optInt("State") == 2)
			return;
		String code = point.optString("TerminalCode");
		JSONObject d = null;
		for (JSONObject t : Store.where("Terminal", null))
			if (t.optString("TerminalCode").replaceFirst("^0+(?=.)", "").equals(code))
				d = t;
		if (d == null)
			return;
		// a locator (TerminalType.PortableLocator, MDevice.isWGS84Coordinate) sends GPS points, which the map converts
		boolean wgs84 = d.optInt("terminalType") == 0;
		double[] now = onMap(point, wgs84), before = prev == null ? null : onMap(prev, wgs84);
		for (JSONObject app : Store.find("EnclosureApp", "TerminalId", d.optInt("TerminalId"))) {
			JSONObject e = Store.get("Enclosure", app.optInt("EnclosureId"));
			if (e == null || !app.optBoolean("IsValid") || app.optBoolean("ExcludeBaseStation") && point.optInt("State") == 1)
				continue;
			boolean was = prev != null && prev.optInt("State") != 2 && inside(e, before[0], before[1]);
			boolean is = inside(e, now[0], now[1]);
			boolean enter = app.optInt("CrossMode") == 1;
			if (was == is || is != enter)
				continue;
			String text = d.optString("NickName") + " 于 " + point.optString("LastTime") + (enter ? " 进入" : " 离开")
					+ "围栏[" + e.optString("EnclosureName") + "]";
			String receivers = app.optString("ReceiverIds").trim();
			for (String id : (receivers.isEmpty() ? app.optString("CreatorId") : receivers).split(","))
				if (!id.trim().isEmpty())
					MessagePaths.send(enter ? "EnclosureIn" : "EnclosureOut", app.optInt("CreatorId"),
							Integer.parseInt(id.trim()), app.optInt("AppId"), enter ? "进入围栏" : "离开围栏", text);
			Store.put(app, "IsValid", false);
			Store.put(app, "IsSentMsg", true);
			Store.put(app, "MsgSentTime", Store.now());
		}
	}

	/** {lat, lng} of a point where the map draws it: a GPS (WGS-84) point converted as MapHelper.convertWgs84ToBaidu does. */
	private static double[] onMap(JSONObject point, boolean wgs84) {
		double lat = point.optDouble("Lat"), lng = point.optDouble("Lng");
		if (!wgs84)
			return new double[] { lat, lng };
		GeoPoint p = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)));
		return new double[] { p.getLatitudeE6() / 1e6, p.getLongitudeE6() / 1e6 };
	}

	/**
	 * Whether the point lies in the enclosure. Coordinates are "lngE6,latE6;..." (common.CodeUtils):
	 * a circle (ShapeType 2) is its centre and a point whose latitudeE6 holds the radius in mm,
	 * a rectangle (1) four corners with 0 and 2 opposite, anything else a polygon.
	 */
	static boolean inside(JSONObject enclosure, double lat, double lng) {
		List<double[]> pts = new java.util.ArrayList<double[]>();
		for (String item : enclosure.optString("Coordinates").split(";")) {
			String[] p = item.split(",");
			if (p.length == 2)
				pts.add(new double[] { Long.parseLong(p[1].trim()) / 1E6, Long.parseLong(p[0].trim()) / 1E6 });
		}
		int shape = enclosure.optInt("ShapeType");
		if (shape == 2 && pts.size() >= 2)
			return TerminalPaths.distance(pts.get(0)[0], pts.get(0)[1], lat, lng) <= pts.get(1)[0] * 1E3;
		if (shape == 1 && pts.size() == 4)
			return (lat - pts.get(0)[0]) * (lat - pts.get(2)[0]) <= 0 && (lng - pts.get(0)[1]) * (lng - pts.get(2)[1]) <= 0;
		boolean in = false;
		for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
			double[] a = pts.get(i), b = pts.get(j);
			if ((a[0] > lat) != (b[0] > lat) && lng < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1])
				in = !in;
		}
		return in;
	}

	// ---- short URLs on demand ----

	/**
	 * GetShortUrl of a POI, route or device that has none yet: a new short URL for ever, when the
	 * object exists and belongs to the creator; else null.
	 */
	private static JSONObject newShortUrl(String urlType, int relatedId, int creatorId) {
		String type = String.valueOf(Store.enumName("ShortUrlType", urlType));
		JSONObject o = type.startsWith("Poi") ? Store.get("Poi", relatedId)
				: type.equals("Route") ? Store.get("Route", relatedId)
				: type.startsWith("Device") ? Store.get("Terminal", relatedId) : null;
		if (o == null || creatorId != (type.startsWith("Poi") ? PoiPaths.creatorOf(relatedId)
				: o.optInt(type.equals("Route") ? "CreatorId" : "UserId")))
			return null;
		JSONObject u = new JSONObject();
		Store.put(u, "UrlType", Integer.parseInt(urlType));
		Store.put(u, "RelatedId", relatedId);
		Store.put(u, "CreatorId", creatorId);
		Store.put(u, "ShareTimeSpan", 0);
		try {
			genShortUrl(new Call(new String[0], u.toString()));
		} catch (Exception e) {
			return null;
		}
		List<JSONObject> l = Store.find("ShortUrl", "RelatedId", relatedId);
		return l.get(l.size() - 1);
	}

	/**
	 * The records as stored; one saved from the map names only its device and time span (State 1:
	 * GPS fixes only), so it gets the device's track of that span, as GetHistoryTrack gives it.
	 */
	private static JSONArray withTracks(List<JSONObject> records) {
		JSONArray a = new JSONArray();
		for (JSONObject t : records) {
			JSONObject r = Store.copy(t);
			if (!r.has("TrackData") || r.isNull("TrackData")) {
				JSONObject in = new JSONObject();
				Store.put(in, "TerminalId", r.optInt("TerminalId"));
				Store.put(in, "IsTerminalOwner", true);
				Store.put(in, "BeginTime", r.optString("StartTime"));
				Store.put(in, "EndTime", r.optString("EndTime"));
				Store.put(in, "StateFilter", r.optInt("State") == 1 ? 1 : 2);
				Store.put(r, "TrackData", TerminalPaths.track(in));
			}
			a.put(r);
		}
		return a;
	}
}
