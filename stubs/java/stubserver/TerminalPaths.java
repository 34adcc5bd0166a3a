/*
 * Stand-in for the app's backend server, which can't be had: the TerminalService paths of the
 * stub server (devices, their positions from the packet port, concerns and shares, tracks).
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TerminalPaths {
	/** A device counts as online while its latest packet is younger than this. */
	private static final long ONLINE_MILLIS = 10 * 60 * 1000L;

	static void register(Map<String, Call.Handler> r) {
		r.put("TerminalService/GetOwnedTerminals", c -> views(owned(c.i(0)), c.i(0), 0));
		r.put("TerminalService/GetConcerningTerminals", c -> views(concerning(c.i(0)), c.i(0), 1));
		r.put("TerminalService/GetConcernedTerminals", c -> {
			List<JSONObject> l = owned(c.i(0));
			l.removeIf(d -> concernNum(d) == 0);
			return views(l, c.i(0), 2);
		});
		r.put("TerminalService/GetOwnedTerminal", c -> {
			JSONObject d = Store.get("Terminal", c.i(0));
			return d == null ? null : view(d, d.optInt("UserId"), 0);
		});
		r.put("TerminalService/GetConcernTerminal", c -> {
			JSONObject d = Store.get("Terminal", c.i(0)), k = concern(c.i(0), c.i(1));
			return d == null || k == null || !active(k) ? null : view(d, c.i(1), 1);
		});
		r.put("TerminalService/AddTerminal", TerminalPaths::addTerminal);
		r.put("TerminalService/EditTerminal", TerminalPaths::editTerminal);
		r.put("TerminalService/DeleteTerminal", TerminalPaths::deleteTerminal);
		r.put("TerminalService/DeleteConcerning", c -> unconcern(c.i(0), c.i(1)));
		r.put("TerminalService/CancelShare", c -> unconcern(c.i(0), c.i(1)));
		r.put("TerminalService/SubmitShareMessage", TerminalPaths::submitShare);
		r.put("TerminalService/SubmitConcernMessage", TerminalPaths::submitConcern);
		r.put("TerminalService/GetSharedDevices", TerminalPaths::sharedDevices);
		r.put("TerminalService/UpdateAddress", c -> {
			JSONObject d = Store.get("Terminal", c.i(0));
			JSONObject p = d == null ? null : PacketPort.latest(d.optString("TerminalCode"));
			return setAddress(p, c.s(1));
		});
		r.put("TerminalService/UpdateConcernAddress", c -> setAddress(Store.get(c.s(1), c.i(0)), c.s(2)));
		r.put("TerminalService/GetHistoryTrack", TerminalPaths::historyTrack);
		r.put("TerminalService/GetOwnedTerminalPairs", c -> pairs(owned(c.i(0))));
		r.put("TerminalService/GetConcerningTerminalPairs", c -> pairs(concerning(c.i(0))));
	}

	// ---- devices ----

	static List<JSONObject> owned(int uid) {
		return Store.find("Terminal", "UserId", uid);
	}

	private static List<JSONObject> concerning(int uid) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject k : Store.find("Concern", "ConcernerId", uid))
			if (active(k) && Store.get("Terminal", k.optInt("TerminalId")) != null)
				l.add(Store.get("Terminal", k.optInt("TerminalId")));
		return l;
	}

	private static int concernNum(JSONObject d) {
		return Store.where("Concern", k -> k.optInt("TerminalId") == d.optInt("TerminalId") && active(k)).size();
	}

	private static JSONArray views(List<JSONObject> l, int viewer, int mode) {
		JSONArray a = new JSONArray();
		for (JSONObject d : l)
			a.put(view(d, viewer, mode));
		return a;
	}

	/** The device as MDevice JSON: owner, latest position (GpsInfo), online state, concern count. */
	static JSONObject view(JSONObject d, int viewer, int mode) {
		JSONObject v = Store.copy(d);
		JSONObject owner = Store.get("User", d.optInt("UserId"));
		if (owner != null)
			Store.merge(v, owner, "UserNickName", "UserAvatar", "IsCustomAvatar");
		JSONObject p = PacketPort.latest(d.optString("TerminalCode"));
		if (p != null) {
			JSONObject g = Store.copy(p);
			g.remove("TerminalCode");
			g.remove("IsShare");
			Store.put(g, "TerminalId", d.optInt("TerminalId"));
			Store.put(v, "GpsInfo", g);
			Store.put(v, "LastState", p.optInt("State"));
		}
		Store.put(v, "Online", p != null && System.currentTimeMillis() - millis(p.optString("UpTime")) < ONLINE_MILLIS);
		Store.put(v, "TerminalConcernNum", concernNum(d));
		Store.put(v, "TerminalModeType", mode);
		JSONObject k = concern(d.optInt("TerminalId"), viewer);
		Store.put(v, "ConcernTimeSpanString", mode == 1 && k != null ? spanText(k) : "");
		return v;
	}

	private static JSONArray pairs(List<JSONObject> l) {
		JSONArray a = new JSONArray();
		for (JSONObject d : l) {
			JSONObject kv = new JSONObject();
			Store.put(kv, "Key", d.optInt("TerminalId"));
			Store.put(kv, "Value", d.optString("NickName"));
			a.put(kv);
		}
		return a;
	}

	/** -1 no such user, -2 code used by another user, 0 code already mine (device updated), 1 added. */
	private static Object addTerminal(Call c) throws Exception {
		JSONObject in = c.obj();
		int uid = in.optInt("UserId");
		String code = in.optString("TerminalCode").trim();
		if (Store.get("User", uid) == null)
			return -1;
		JSONObject d = Store.first("Terminal", "TerminalCode", code);
		if (d != null && d.optInt("UserId") != uid)
			return -2;
		if (d != null) {
			Store.merge(d, in, "NickName", "TerminalIcon", "ShareLevel");
			Store.bump(uid, "TerminalSync");
			return 0;
		}
		d = Store.copy(in);
		d.remove("GpsInfo");
		Store.put(d, "TerminalCode", code);
		Store.add("Terminal", "TerminalId", d);
		Store.bump(uid, "TerminalSync");
		return 1;
	}

	/** UserService/RegisterMobile: this phone becomes a device of the user, with a new 10-digit code. */
	static Object registerMobile(Call c) throws Exception {
		JSONObject in = c.obj();
		JSONObject user = Store.get("User", in.optInt("UserId"));
		if (user == null)
			return null;
		JSONObject d = Store.get("Terminal", user.optInt("MobileId"));
		if (d == null) {
			d = Store.copy(in);
			d.remove("GpsInfo");
			Store.put(d, "TerminalCode", String.format("%010d", 1000000000L + Store.next("MobileCode")));
			Store.put(d, "terminalType", 1); // TerminalType.Mobile
			Store.add("Terminal", "TerminalId", d);
		} else
			Store.merge(d, in, "NickName", "ShareLevel");
		Store.put(user, "MobileId", d.optInt("TerminalId"));
		Store.put(user, "MobileCode", d.optString("TerminalCode"));
		Store.put(user, "MobileName", d.optString("NickName"));
		Store.bump(user.optInt("UserId"), "TerminalSync");
		return view(d, user.optInt("UserId"), 0);
	}

	private static Object editTerminal(Call c) throws Exception {
		JSONObject in = c.obj(), d = Store.get("Terminal", in.optInt("TerminalId"));
		if (d == null)
			return 0;
		Store.merge(d, in, "NickName", "TerminalIcon", "ShareLevel");
		Store.bump(d.optInt("UserId"), "TerminalSync");
		return 1;
	}

	/** Needs the owner's name and password and the device's code and name: 1 deleted, 0 not. */
	private static Object deleteTerminal(Call c) throws Exception {
		JSONObject in = c.obj(), d = Store.get("Terminal", in.optInt("TerminalId"));
		JSONObject owner = d == null ? null : Store.get("User", d.optInt("UserId"));
		if (owner == null || !owner.optString("UserNickName").equals(in.optString("UserNickName"))
				|| !owner.optString("UserPassword").equals(in.optString("UserPassword"))
				|| !d.optString("TerminalCode").equals(in.optString("TerminalCode"))
				|| !d.optString("NickName").equals(in.optString("NickName")))
			return 0;
		Store.remove("Terminal", d.optInt("TerminalId"));
		for (JSONObject k : Store.find("Concern", "TerminalId", d.optInt("TerminalId")))
			unconcern(k.optInt("TerminalId"), k.optInt("ConcernerId"));
		Store.bump(owner.optInt("UserId"), "TerminalSync");
		return 1;
	}

	private static Object setAddress(JSONObject point, String address) {
		if (point == null)
			return 0;
		Store.put(point, "Address", address);
		return 1;
	}

	// ---- concerns (a user following a device for a time span) ----

	static JSONObject concern(int terminalId, int userId) {
		List<JSONObject> l = Store.where("Concern", k -> k.optInt("TerminalId") == terminalId && k.optInt("ConcernerId") == userId);
		return l.isEmpty() ? null : l.get(0);
	}

	static boolean active(JSONObject k) {
		long now = System.currentTimeMillis();
		return k.optBoolean("IsForever") || now >= k.optLong("_Begin") && now <= k.optLong("_End");
	}

	static String spanText(JSONObject k) {
		return k.optBoolean("IsForever") ? "长期" : k.optString("ConcernBeginTime") + " 至 " + k.optString("ConcernEndTime");
	}

	/** Active concerns of user uid on devices of ownerId. */
	static List<JSONObject> concerningOf(int uid, int ownerId) {
		return Store.where("Concern", k -> k.optInt("ConcernerId") == uid && active(k)
				&& Store.get("Terminal", k.optInt("TerminalId")) != null
				&& Store.get("Terminal", k.optInt("TerminalId")).optInt("UserId") == ownerId);
	}

	/**
	 * User uid may follow the device for the span of the message (TimeSpanType, BeginDate and
	 * EndDate as "yyyy-M-d" for SpecifiedSpan).
	 */
	static void grant(int terminalId, int uid, JSONObject span) {
		JSONObject d = Store.get("Terminal", terminalId);
		if (d == null || Store.get("User", uid) == null || d.optInt("UserId") == uid)
			return;
		JSONObject k = concern(terminalId, uid);
		if (k == null) {
			k = new JSONObject();
			Store.put(k, "TerminalId", terminalId);
			Store.put(k, "ConcernerId", uid);
			Store.add("Concern", "Id", k);
		}
		String type = String.valueOf(Store.enumName("TerminalShareTimeType", span.opt("TimeSpanType")));
		long begin = System.currentTimeMillis(), end = begin;
		long hour = 3600 * 1000L;
		switch (type) {
		case "OneHour": end += hour; break;
		case "OneDay": end += 24 * hour; break;
		case "OneWeek": end += 7 * 24 * hour; break;
		case "OneMonth": end += 30 * 24 * hour; break;
		case "FiveMinute": end += 5 * 60 * 1000L; break;
		case "SpecifiedSpan":
			begin = day(span.optString("BeginDate"));
			end = day(span.optString("EndDate")) + 24 * hour - 1000;
			break;
		default:
			type = "Forever";
		}
		Store.put(k, "IsForever", type.equals("Forever"));
		Store.put(k, "_Begin", begin);
		Store.put(k, "_End", end);
		Store.put(k, "ConcernBeginTime", Store.time(begin));
		Store.put(k, "ConcernEndTime", type.equals("Forever") ? "" : Store.time(end));
		Store.put(k, "GroupId", span.optInt("GroupId", -1));
		Store.bump(uid, "TerminalConcernVersion");
		Store.bump(d.optInt("UserId"), "TerminalSync");
	}

	static int unconcern(int terminalId, int uid) {
		JSONObject d = Store.get("Terminal", terminalId);
		int n = Store.removeWhere("Concern", k -> k.optInt("TerminalId") == terminalId && k.optInt("ConcernerId") == uid);
		if (n > 0) {
			Store.bump(uid, "TerminalConcernVersion");
			if (d != null)
				Store.bump(d.optInt("UserId"), "TerminalSync");
		}
		return n > 0 ? 1 : 0;
	}

	/**
	 * The owner of RelatedId shares it with ReceiverId, who follows it at once for the span (a
	 * re-share (Redo) sets the new span); a DeviceShare message tells the receiver, who may refuse it.
	 */
	private static Object submitShare(Call c) throws Exception {
		JSONObject in = c.obj(), d = Store.get("Terminal", in.optInt("RelatedId"));
		if (d == null || Store.get("User", in.optInt("ReceiverId")) == null)
			return 0;
		grant(d.optInt("TerminalId"), in.optInt("ReceiverId"), in);
		JSONObject owner = Store.get("User", d.optInt("UserId"));
		return MessagePaths.send("DeviceShare", d.optInt("UserId"), in.optInt("ReceiverId"), d.optInt("TerminalId"),
				owner.optString("UserNickName") + " 向你分享设备 " + d.optString("NickName"), "",
				"TimeSpanType", in.opt("TimeSpanType"), "BeginDate", in.opt("BeginDate"), "EndDate", in.opt("EndDate"));
	}

	/**
	 * ReceiverId asks to follow device RelatedId: a DeviceConcern message for its owner, or at once
	 * when the device is FullPublic and the type is DeviceDirectConcern.
	 */
	private static Object submitConcern(Call c) throws Exception {
		JSONObject in = c.obj(), d = Store.get("Terminal", in.optInt("RelatedId"));
		int asker = in.optInt("ReceiverId");
		if (d == null || Store.get("User", asker) == null || d.optInt("UserId") == asker)
			return 0;
		if ("FullPublic".equals(Store.enumName("ShareSecurityLevel", d.opt("ShareLevel")))
				&& "DeviceDirectConcern".equals(Store.enumName("MessageType", in.opt("Type")))) {
			grant(d.optInt("TerminalId"), asker, in);
			return 1;
		}
		return MessagePaths.send("DeviceConcern", asker, d.optInt("UserId"), d.optInt("TerminalId"),
				Store.get("User", asker).optString("UserNickName") + " 请求关注你的设备 " + d.optString("NickName"), "",
				"TimeSpanType", in.opt("TimeSpanType"), "BeginDate", in.opt("BeginDate"), "EndDate", in.opt("EndDate"));
	}

	/** Devices of ownerId that me may see or follows, as MShareDevice. */
	private static Object sharedDevices(Call c) {
		int ownerId = c.i(0), me = c.i(1);
		JSONObject owner = Store.get("User", ownerId);
		JSONArray a = new JSONArray();
		for (JSONObject d : shareable(ownerId, me)) {
			JSONObject k = concern(d.optInt("TerminalId"), me);
			JSONObject s = new JSONObject();
			Store.merge(s, d, "TerminalId", "NickName", "TerminalIcon", "UserId");
			Store.merge(s, owner, "UserNickName", "UserAvatar", "IsCustomAvatar");
			Object lv = d.opt("ShareLevel");
			Store.put(s, "ShareLevel", lv instanceof Number ? lv : 0);
			Store.put(s, "ConcernState", k == null ? 0 : active(k) ? 1 : 2);
			Store.put(s, "ConcernTimeSpan", k == null ? "" : spanText(k));
			a.put(s);
		}
		return a;
	}

	/** UserService/GetDeviceConcerners/{terminalId}: its followers as MDeviceConcerner. */
	static Object deviceConcerners(Call c) {
		JSONArray a = new JSONArray();
		for (JSONObject k : Store.find("Concern", "TerminalId", c.i(0))) {
			JSONObject u = Store.get("User", k.optInt("ConcernerId"));
			if (u == null)
				continue;
			JSONObject o = new JSONObject();
			Store.merge(o, u, "UserId", "UserNickName", "UserAvatar", "IsCustomAvatar");
			Store.merge(o, k, "IsForever", "ConcernBeginTime", "ConcernEndTime");
			Store.put(o, "IsExpired", !active(k));
			a.put(o);
		}
		return a;
	}

	/**
	 * UserService/AddAllowGroup: the listed users may follow the device (RelatedId) for the span;
	 * each gets a DeviceShare message. Replies the group id that goes into the packets.
	 */
	static Object addAllowGroup(Call c) throws Exception {
		JSONObject in = c.obj(), d = Store.get("Terminal", in.optInt("RelatedId"));
		if (d == null)
			return 0;
		JSONObject g = Store.copy(in);
		int groupId = Store.add("Group", "GroupId", g);
		Store.put(in, "GroupId", groupId);
		for (String id : in.optString("UserIds").split(",")) {
			if (id.trim().isEmpty())
				continue;
			int uid = Integer.parseInt(id.trim());
			grant(d.optInt("TerminalId"), uid, in);
			MessagePaths.send("DeviceShare", d.optInt("UserId"), uid, d.optInt("TerminalId"),
					in.optString("SenderName") + " 正在向你分享位置: " + d.optString("NickName"), "");
		}
		return groupId;
	}

	// ---- tracks ----

	/** HistoryTrackParameters -> TrackData of the packets received in the time range. */
	private static Object historyTrack(Call c) throws Exception {
		return track(c.obj());
	}

	static JSONObject track(JSONObject in) {
		JSONObject d = Store.get("Terminal", in.optInt("TerminalId"));
		if (d == null)
			return null;
		if (!in.optBoolean("IsTerminalOwner")) {
			JSONObject k = concern(d.optInt("TerminalId"), in.optInt("ConcernerId"));
			if (k == null || !active(k))
				return null;
		}
		long from = millis(in.optString("BeginTime")), to = millis(in.optString("EndTime"));
		if (in.optString("EndTime").length() <= 16)
			to += 59999;
		List<JSONObject> points = new ArrayList<JSONObject>();
		for (JSONObject p : PacketPort.track(d.optString("TerminalCode"))) {
			long t = millis(p.optString("LastTime"));
			if (t >= from && t <= to && p.optInt("State") != 2 && (in.optInt("StateFilter") != 1 || p.optInt("State") == 0))
				points.add(p);
		}
		int pick = in.optInt("PickRecentPoints");
		if (pick > 0 && points.size() > pick)
			points = new ArrayList<JSONObject>(points.subList(points.size() - pick, points.size()));
		if (in.optBoolean("OrderByDesc"))
			java.util.Collections.reverse(points);
		StringBuilder track = new StringBuilder();
		double metres = 0, max = 0;
		JSONObject prev = null;
		for (JSONObject p : points) {
			track.append(track.length() == 0 ? "" : ";").append(Math.round(p.optDouble("Lng") * 1E6)).append(',')
					.append(Math.round(p.optDouble("Lat") * 1E6));
			if (prev != null)
				metres += distance(prev.optDouble("Lat"), prev.optDouble("Lng"), p.optDouble("Lat"), p.optDouble("Lng"));
			max = Math.max(max, p.optDouble("Speed"));
			prev = p;
		}
		JSONObject t = new JSONObject();
		Store.put(t, "Track", track.toString());
		String begin = points.isEmpty() ? in.optString("BeginTime") : points.get(0).optString("LastTime");
		String end = points.isEmpty() ? in.optString("EndTime") : points.get(points.size() - 1).optString("LastTime");
		if (in.optBoolean("OrderByDesc")) {
			String x = begin;
			begin = end;
			end = x;
		}
		long seconds = Math.max(0, (millis(end) - millis(begin)) / 1000);
		Store.put(t, "BeginTime", begin);
		Store.put(t, "EndTime", end);
		Store.put(t, "TotalDistance", (int) Math.round(metres));
		Store.put(t, "Duration", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
		Store.put(t, "AverageSpeed", seconds == 0 ? 0 : Math.round(metres / seconds * 3.6 * 100) / 100.0);
		Store.put(t, "MaxSpeed", max);
		Store.put(t, "TerminalId", d.optInt("TerminalId"));
		Store.put(t, "TerminalName", d.optString("NickName"));
		return t;
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6378137, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	/** "yyyy-MM-dd HH:mm[:ss]" as millis, 0 when unreadable. */
	static long millis(String time) {
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" })
			try {
				return new SimpleDateFormat(f).parse(time.trim()).getTime();
			} catch (Exception e) {
				// next format
			}
		return 0;
	}

	private static long day(String date) {
		try {
			return new SimpleDateFormat("yyyy-M-d").parse(date.trim()).getTime();
		} catch (Exception e) {
			return System.currentTimeMillis();
		}
	}

	/** Devices of ownerId that me may see: all but OnlyMyself, OnlyFriend for friends, and those me follows. */
	static List<JSONObject> shareable(int ownerId, int me) {
		JSONObject f = UserPaths.friendRow(ownerId, me);
		boolean friend = f != null && f.optBoolean("Confirmed");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject d : owned(ownerId)) {
			String level = String.valueOf(Store.enumName("ShareSecurityLevel", d.opt("ShareLevel")));
			boolean hidden = level.equals("OnlyMyself") || level.equals("OnlyFriend") && !friend;
			if (!hidden || concern(d.optInt("TerminalId"), me) != null)
				l.add(d);
		}
		return l;
	}
}
