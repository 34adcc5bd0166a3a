/*
 * Stand-in for the app's backend server, which can't be had: the PoiService and
 * PoiUploadImgService paths of the stub server (POIs and categories, follows and shares, guide
 * lines, remark markers and photos).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PoiPaths {
	static void register(Map<String, Call.Handler> r) {
		r.put("PoiService/AddPoi", c -> addPoi(c.obj()));
		r.put("PoiService/AddPoiAndLine", c -> addPoiAndLine(c.obj()));
		r.put("PoiService/EditPoi", PoiPaths::editPoi);
		r.put("PoiService/DeletePoi", c -> deletePoi(c.i(0)));
		r.put("PoiService/GetMyPoi", c -> Store.array(nested(owned(c.i(0)))));
		r.put("PoiService/GetOwnedPoi", c -> Store.array(nested(owned(c.i(0)))));
		r.put("PoiService/GetOwnedPoiCategory", c -> {
			List<JSONObject> l = owned(c.i(0));
			l.removeIf(p -> p.optInt("PoiCategory") != -1);
			return views(l);
		});
		r.put("PoiService/GetConcernPoi", c -> Store.array(concerned(c.i(0))));
		r.put("PoiService/GetPagedOwnedPoiTop", c -> paged(nested(owned(c.i(0))), c.i(1), c.i(2)));
		r.put("PoiService/GetPagedConcernPoi", c -> paged(concerned(c.i(0)), c.i(1), c.i(2)));
		r.put("PoiService/GetShareablePoiList", c -> views(shareable(c.i(0), c.i(1))));
		r.put("PoiService/AddPoiConcernOrShare", PoiPaths::concernOrShare);
		r.put("PoiService/BatchPoiConcern", c -> {
			JSONArray a = c.arr();
			for (int i = 0; i < a.length(); i++)
				concern(a.getJSONObject(i).optInt("PoiId"), a.getJSONObject(i).optInt("ConcernerId"));
			return true;
		});
		r.put("PoiService/DeletePoiConcern", c -> {
			JSONObject k = Store.get("PoiConcern", c.i(0));
			if (k != null)
				Store.bump(k.optInt("ConcernerId"), "PoiSync");
			return Store.remove("PoiConcern", c.i(0)) ? 1 : 0;
		});
		// guide lines and remark markers
		r.put("PoiService/GetPoiLineMarkerByPoiId", c -> lineMarkers(c.i(0)));
		r.put("PoiService/AddPoiLine", c -> Store.add("PoiLine", "LineId", c.obj()) > 0);
		r.put("PoiService/UpdatePoiLine", c -> update("PoiLine", "LineId", c.obj()));
		r.put("PoiService/DeletePoiLineByLineIdAndUserId", c -> Store.removeWhere("PoiLine",
				l -> l.optInt("LineId") == c.i(0) && l.optInt("UserId") == c.i(1)) > 0);
		r.put("PoiService/AddLineMarker", c -> saveMarker(c.obj()));
		r.put("PoiService/UpdateLineMarker", c -> saveMarker(c.obj()));
		r.put("PoiService/DeleteLineMarker", c -> {
			Store.removeWhere("UploadImg", i -> i.optInt("PoiId") == c.i(0) && i.optInt("Type") != 0 && i.optInt("Type") != 3);
			return Store.remove("Marker", c.i(0));
		});
		// photos
		r.put("PoiUploadImgService/UploadPoiImgResume", c -> saveImage(c.obj()) > 0);
		r.put("PoiUploadImgService/GetPoiUploadImgList", c -> Store.array(Store.where("UploadImg",
				i -> i.optInt("PoiId") == c.i(0) && i.optInt("Type") == c.i(1))));
		r.put("PoiUploadImgService/DelPoiUploadImgById", c -> Store.remove("UploadImg", c.i(0)));
		r.put("PoiUploadImgService/UpdPoiUploadImgByIdAndRemark", c -> {
			JSONObject in = c.obj(), i = Store.get("UploadImg", in.optInt("Id"));
			if (i == null)
				return false;
			Store.put(i, "Remark", in.optString("Remark"));
			return true;
		});
	}

	// ---- POIs ----

	static List<JSONObject> owned(int uid) {
		return Store.find("Poi", "CreatorId", uid);
	}

	static int creatorOf(int poiId) {
		JSONObject p = Store.get("Poi", poiId);
		return p == null ? 0 : p.optInt("CreatorId");
	}

	private static Object addPoi(JSONObject in) {
		if (Store.get("User", in.optInt("CreatorId")) == null)
			return 0;
		JSONObject p = Store.copy(in);
		p.remove("PoiList");
		Store.put(p, "CreateTime", Store.now());
		Store.put(p, "ConcernerId", 0);
		Store.put(p, "ConcernId", 0);
		int id = Store.add("Poi", "PoiId", p);
		Store.bump(in.optInt("CreatorId"), "PoiSync");
		return id;
	}

	private static Object editPoi(Call c) throws Exception {
		JSONObject in = c.obj(), p = Store.get("Poi", in.optInt("PoiId"));
		if (p == null)
			return 0;
		Store.merge(p, in, "PoiName", "PoiAddress", "PoiDescription", "PoiLat", "PoiLng", "ShareLevel", "PoiCategory",
				"PoiType", "IsPush");
		Store.bump(p.optInt("CreatorId"), "PoiSync");
		return 1;
	}

	private static Object deletePoi(int id) {
		JSONObject p = Store.get("Poi", id);
		if (p == null)
			return 0;
		Store.remove("Poi", id);
		if (p.optInt("PoiCategory") == -1)
			for (JSONObject child : Store.find("Poi", "PoiCategory", id))
				Store.put(child, "PoiCategory", 0);
		Store.removeWhere("PoiConcern", k -> k.optInt("PoiId") == id);
		Store.bump(p.optInt("CreatorId"), "PoiSync");
		return 1;
	}

	/** The POI as MPoi JSON with its creator's avatar and whether it has photos. */
	static JSONObject view(JSONObject p) {
		JSONObject v = Store.copy(p);
		JSONObject u = Store.get("User", p.optInt("CreatorId"));
		if (u != null) {
			Store.put(v, "CreatorName", u.optString("UserNickName"));
			Store.merge(v, u, "UserAvatar", "IsCustomAvatar");
		}
		Store.put(v, "HasPhotos", !Store.where("UploadImg", i -> i.optInt("PoiId") == p.optInt("PoiId")
				&& i.optInt("Type") == 0).isEmpty());
		return v;
	}

	private static JSONArray views(List<JSONObject> l) {
		JSONArray a = new JSONArray();
		for (JSONObject p : l)
			a.put(view(p));
		return a;
	}

	/** Categories (PoiCategory -1) with their POIs in PoiList, then the POIs outside any category. */
	private static List<JSONObject> nested(List<JSONObject> all) {
		List<JSONObject> top = new ArrayList<JSONObject>();
		List<Integer> cats = new ArrayList<Integer>();
		for (JSONObject p : all)
			if (p.optInt("PoiCategory") == -1)
				cats.add(p.optInt("PoiId"));
		for (JSONObject p : all) {
			if (p.optInt("PoiCategory") == -1) {
				JSONObject v = view(p);
				JSONArray children = new JSONArray();
				for (JSONObject q : all)
					if (q.optInt("PoiCategory") == p.optInt("PoiId"))
						children.put(view(q));
				Store.put(v, "PoiList", children);
				Store.put(v, "PoiCount", children.length());
				top.add(v);
			} else if (!cats.contains(p.optInt("PoiCategory")))
				top.add(view(p));
		}
		return top;
	}

	private static List<JSONObject> concerned(int uid) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONObject me = Store.get("User", uid);
		for (JSONObject k : Store.find("PoiConcern", "ConcernerId", uid)) {
			JSONObject p = Store.get("Poi", k.optInt("PoiId"));
			if (p == null)
				continue;
			JSONObject v = view(p);
			Store.put(v, "ConcernId", k.optInt("ConcernId"));
			Store.put(v, "ConcernerId", uid);
			Store.put(v, "ConcernerName", me == null ? "" : me.optString("UserNickName"));
			l.add(v);
		}
		return l;
	}

	private static JSONObject paged(List<JSONObject> all, int pageIndex, int pageSize) {
		JSONObject o = new JSONObject();
		JSONArray a = new JSONArray();
		int from = Math.max(0, pageIndex - 1) * Math.max(1, pageSize);
		for (int i = from; i < all.size() && i < from + pageSize; i++)
			a.put(all.get(i));
		Store.put(o, "PageIndex", pageIndex);
		Store.put(o, "PageSize", pageSize);
		Store.put(o, "TotalCount", all.size());
		Store.put(o, "DataList", a);
		return o;
	}

	/** POIs of owner that me may see: for all users, or for friends when me is a friend. */
	static List<JSONObject> shareable(int owner, int me) {
		JSONObject f = UserPaths.friendRow(owner, me);
		boolean friend = f != null && f.optBoolean("Confirmed");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject p : owned(owner)) {
			String level = String.valueOf(Store.enumName("ShareSecurityLevel", p.opt("ShareLevel")));
			if (level.equals("AllUser") || level.equals("FullPublic") || level.equals("OnlyFriend") && friend)
				l.add(p);
		}
		return l;
	}

	/** uid follows the POI: 1 done, 2 already, 0 no such POI or user. */
	static int concern(int poiId, int uid) {
		JSONObject p = Store.get("Poi", poiId), u = Store.get("User", uid);
		if (p == null || u == null || p.optInt("CreatorId") == uid)
			return 0;
		if (!Store.where("PoiConcern", k -> k.optInt("PoiId") == poiId && k.optInt("ConcernerId") == uid).isEmpty())
			return 2;
		JSONObject k = new JSONObject();
		Store.put(k, "PoiId", poiId);
		Store.put(k, "ConcernerId", uid);
		Store.put(k, "ConcernerName", u.optString("UserNickName"));
		Store.put(k, "CreatorId", p.optInt("CreatorId"));
		Store.put(k, "ConcernTime", Store.now());
		Store.add("PoiConcern", "ConcernId", k);
		Store.bump(uid, "PoiSync");
		return 1;
	}

	/**
	 * Action 1: ConcernerId follows PoiId; Action 0 (SendAction.PUT): the POI is shared with
	 * ConcernerId, who follows it at once (2 when already), and a PoiShare message tells them.
	 */
	private static Object concernOrShare(Call c) throws Exception {
		JSONObject in = c.obj(), p = Store.get("Poi", in.optInt("PoiId"));
		int result;
		if (in.optInt("Action") == 1)
			result = concern(in.optInt("PoiId"), in.optInt("ConcernerId"));
		else if ((result = concern(in.optInt("PoiId"), in.optInt("ConcernerId"))) == 1) {
			JSONObject creator = Store.get("User", p.optInt("CreatorId"));
			MessagePaths.send("PoiShare", p.optInt("CreatorId"), in.optInt("ConcernerId"), p.optInt("PoiId"),
					(creator == null ? "" : creator.optString("UserNickName")) + " 向你分享地址点 " + p.optString("PoiName"),
					p.optString("PoiAddress"));
		}
		JSONObject o = new JSONObject();
		Store.put(o, "Result", result);
		return o;
	}

	// ---- guide lines, markers, photos ----

	static boolean update(String table, String idKey, JSONObject in) {
		JSONObject o = Store.get(table, in.optInt(idKey));
		if (o == null)
			return false;
		for (java.util.Iterator<String> it = in.keys(); it.hasNext();) {
			String k = it.next();
			Store.put(o, k, in.opt(k));
		}
		return true;
	}

	private static JSONObject lineMarkers(int poiId) {
		JSONObject o = new JSONObject();
		Store.put(o, "PoiId", poiId);
		Store.put(o, "MarkerVcode", Store.counter(0, "MarkerVcode"));
		Store.put(o, "PoiLines", Store.array(Store.find("PoiLine", "PoiId", poiId)));
		Store.put(o, "LineMarkers", Store.array(markers(poiId, 1)));
		return o;
	}

	/** Remark markers of a POI (type 1) or a route (type 2). */
	static List<JSONObject> markers(int ownerId, int type) {
		return Store.where("Marker", m -> m.optInt("PoiId") == ownerId && m.optInt("Type", type) == type);
	}

	/** MPoiMarkerUploadImg: the marker, and its photo added (1) or deleted (3). */
	private static Object saveMarker(JSONObject in) {
		JSONObject m = in.optJSONObject("PoiMarker");
		if (m == null)
			return false;
		JSONObject stored = Store.get("Marker", m.optInt("MarkerId"));
		if (stored == null) {
			stored = Store.copy(m);
			Store.add("Marker", "MarkerId", stored);
		} else
			update("Marker", "MarkerId", m);
		int markerId = stored.optInt("MarkerId");
		JSONObject img = in.optJSONObject("PoiUploadImg");
		int action = in.optInt("AddOrUpdOrDelImg");
		int type = stored.optInt("Type");
		if (action == 3 || action == 1 || action == 2)
			Store.removeWhere("UploadImg", i -> i.optInt("PoiId") == markerId && i.optInt("Type") == type);
		if ((action == 1 || action == 2) && img != null) {
			Store.put(img, "PoiId", markerId);
			Store.put(img, "Type", type);
			saveImage(img);
		}
		Store.put(stored, "IsImg", Store.where("UploadImg", i -> i.optInt("PoiId") == markerId
				&& i.optInt("Type") == type).isEmpty() ? 0 : 1);
		Store.bump(0, "MarkerVcode");
		return true;
	}

	/** Stores the Base64 JPEG of an MPoiUploadImg as a file under /data/ and the record; returns its Id. */
	private static int saveImage(JSONObject in) {
		byte[] jpeg;
		try {
			jpeg = Base64.getMimeDecoder().decode(in.optString("ImgContext"));
		} catch (IllegalArgumentException e) {
			return 0;
		}
		if (jpeg.length == 0)
			return 0;
		JSONObject i = Store.copy(in);
		i.remove("ImgContext");
		i.remove("Id");
		int id = Store.add("UploadImg", "Id", i);
		String save = "Img" + id;
		Store.put(i, "SaveName", save);
		Store.put(i, "Suffix", ".jpg");
		Store.put(i, "Path", "PoiImg/" + save + ".jpg");
		Store.put(i, "Size", jpeg.length);
		Store.put(i, "CreateTime", Store.now());
		Store.FILES.put("PoiImg/" + save + ".jpg", jpeg);
		return id;
	}

	/**
	 * A copy of another user's POI (PoiId is the source's) for its new creator, with the source's
	 * guide lines: 1 copied, 2 the creator already has a POI of that name at that point, 0 failed.
	 */
	private static Object addPoiAndLine(JSONObject in) {
		int sourceId = in.optInt("PoiId");
		int uid = in.optInt("CreatorId");
		for (JSONObject p : owned(uid))
			if (p.optString("PoiName").equals(in.optString("PoiName")) && p.optDouble("PoiLat") == in.optDouble("PoiLat")
					&& p.optDouble("PoiLng") == in.optDouble("PoiLng"))
				return 2;
		Object id = addPoi(in);
		if (!(id instanceof Integer) || (Integer) id <= 0)
			return 0;
		for (JSONObject line : Store.find("PoiLine", "PoiId", sourceId)) {
			JSONObject copy = Store.copy(line);
			Store.put(copy, "PoiId", id);
			Store.put(copy, "UserId", uid);
			Store.add("PoiLine", "LineId", copy);
		}
		return 1;
	}
}
