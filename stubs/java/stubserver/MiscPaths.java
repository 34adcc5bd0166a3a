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

final class MiscPaths {
	private MiscPaths() {
	}

	static void register(Map<String, Call.Handler> r) {
		r.put("CommonService/GenShortUrl", MiscPaths::genShortUrl);
		r.put("CommonService/GetShortUrl", c -> {
			List<JSONObject> l = Store.where("ShortUrl", u -> c.s(0).equals(String.valueOf(u.opt("UrlType")))
					&& u.optInt("RelatedId") == c.i(1) && u.optInt("CreatorId") == c.i(2));
			return l.isEmpty() ? null : l.get(l.size() - 1);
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
		r.put("OfflineService/GetTrackRecords", c -> Store.array(Store.where("TrackRecord",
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
		r.put("EnclosureService/EditEnclosureApps", c -> PoiPaths.update("EnclosureApp", "AppId", c.obj()) ? 1 : 0);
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
		r.put("EnclosureService/BindEnclosureApps", MiscPaths::bindEnclosureApps);
		// feedback
		r.put("LeavewordService/AddLeaveword", MiscPaths::addLeaveword);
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
}
