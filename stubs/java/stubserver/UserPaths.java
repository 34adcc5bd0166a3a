/*
 * Stand-in for the app's backend server, which can't be had: the UserService paths of the stub
 * server (accounts, avatar, sync counters, friends, the phone as a device, location groups).
 */
package stubserver;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserPaths {
	static void register(Map<String, Call.Handler> r) {
		r.put("UserService/RegisterUser", UserPaths::registerUser);
		r.put("UserService/LoginUser", UserPaths::loginUser);
		r.put("UserService/GetLoginUser", c -> {
			JSONObject u = Store.get("User", c.i(0));
			return u == null ? null : reply(u, "Normal");
		});
		r.put("UserService/ResetPassword", UserPaths::resetPassword);
		r.put("UserService/EditUserAvatar", UserPaths::editUserAvatar);
		r.put("UserService/GetUserSync", c -> Store.get("User", c.i(0)) == null ? null : userSync(c.i(0)));
		r.put("UserService/RegisterMobile", TerminalPaths::registerMobile);
		r.put("UserService/AddAllowGroup", TerminalPaths::addAllowGroup);
		r.put("UserService/GetDeviceConcerners", TerminalPaths::deviceConcerners);
		// friends
		r.put("UserService/AddFriend", UserPaths::addFriend);
		r.put("UserService/DeleteFriend", c -> Store.removeWhere("Friend", f -> pair(f, c.i(0), c.i(1))
				|| pair(f, c.i(1), c.i(0))) > 0 ? 1 : 0);
		r.put("UserService/EditFriendRemark", c -> {
			JSONObject in = c.obj(), f = Store.get("Friend", in.optInt("Id"));
			if (f == null)
				return 0;
			Store.put(f, "Remark", in.optString("Remark"));
			return 1;
		});
		r.put("UserService/GetPoiFirends", c -> people(friendIds(c.i(0)), c.i(0), -1));
		r.put("UserService/GetDeviceFriends", c -> people(friendIds(c.i(0)), c.i(0), -1));
		r.put("UserService/GetDeviceShareFriends", c -> people(askedFriendIds(c.i(0)), c.i(0), c.i(1)));
		r.put("UserService/QueryPoiUsersPaged", c -> page(people(search(c.i(0), c.s(1)), c.i(0), -1), c.i(2), c.i(3)));
		r.put("UserService/QueryDeviceShareUsersPaged", c -> page(people(search(c.i(0), c.s(2)), c.i(0), c.i(1)), c.i(3), c.i(4)));
		r.put("UserService/QueryUserBases", c -> people(search(c.i(0), c.s(1)), c.i(0), -1));
		r.put("UserService/GetFriends", c -> friendExts(c.i(0)));
	}

	// ---- accounts ----

	/** The user as MUser JSON (password included, as the app stores it) with CheckUser and UserSync. */
	static JSONObject reply(JSONObject user, String checkUser) {
		JSONObject u = Store.copy(user);
		Store.put(u, "CheckUser", Store.enumValue("LoginEnum", checkUser));
		Store.put(u, "UserSync", userSync(user.optInt("UserId")));
		return u;
	}

	static JSONObject userSync(int uid) {
		JSONObject s = new JSONObject();
		int unread = Store.where("Message", m -> m.optInt("ReceiverId") == uid && !m.optBoolean("IsRead")).size();
		Store.put(s, "MessageSync", unread);
		Store.put(s, "UserId", uid);
		Store.put(s, "TerminalSync", Store.counter(uid, "TerminalSync"));
		Store.put(s, "PoiSync", Store.counter(uid, "PoiSync"));
		Store.put(s, "TerminalConcernVersion", Store.counter(uid, "TerminalConcernVersion"));
		return s;
	}

	private static JSONObject failed(JSONObject sent, String... loginEnumPatterns) {
		JSONObject u = sent == null ? new JSONObject() : Store.copy(sent);
		Object v = Store.enumValue("LoginEnum", loginEnumPatterns);
		Store.put(u, "CheckUser", v != null ? v : Store.enumValue("LoginEnum", "ServerError"));
		u.remove("UserSync");
		return u;
	}

	private static Object registerUser(Call c) throws Exception {
		JSONObject in = c.obj();
		String name = in.optString("UserNickName").trim();
		if (name.isEmpty() || in.optString("UserPassword").isEmpty())
			return failed(in, ".*(empty|null|invalid|format).*");
		if (Store.first("User", "UserNickName", name) != null)
			return failed(in, "(?!.*(not|no|un)).*(exist|repeat|registered|same|used|duplicate).*");
		JSONObject u = Store.copy(in);
		u.remove("CheckUser");
		u.remove("UserSync");
		Store.put(u, "UserNickName", name);
		if (u.optString("UserState").isEmpty())
			Store.put(u, "UserState", "1");
		if (u.optString("UserAvatar").isEmpty())
			Store.put(u, "UserAvatar", "Avatar/UserDefault.png");
		Store.add("User", "UserId", u);
		return reply(u, "Normal");
	}

	private static Object loginUser(Call c) {
		JSONObject u = Store.first("User", "UserNickName", c.s(0).trim());
		if (u == null)
			return failed(null, ".*(not|no|un).*(exist|user|regist).*", ".*(pass|pwd).*");
		if (!u.optString("UserPassword").equals(c.s(1)))
			return failed(null, ".*(pass|pwd).*", "(?!server).*error.*");
		return reply(u, "Normal");
	}

	private static Object resetPassword(Call c) {
		JSONObject u = Store.get("User", c.i(0));
		if (u == null)
			return -2;
		if (!u.optString("UserPassword").equals(c.s(1)))
			return -1;
		if (c.s(2).isEmpty())
			return 0;
		Store.put(u, "UserPassword", c.s(2));
		return 1;
	}

	/** A system avatar (UserAvatar), or a custom one whose Base64 JPEG comes in UserQuestion. */
	private static Object editUserAvatar(Call c) throws Exception {
		JSONObject in = c.obj(), u = Store.get("User", in.optInt("UserId"));
		if (u == null)
			return 0;
		if (in.optBoolean("IsCustomAvatar")) {
			byte[] jpeg;
			try {
				jpeg = Base64.getMimeDecoder().decode(in.optString("UserQuestion"));
			} catch (IllegalArgumentException e) {
				return -1;
			}
			if (jpeg.length == 0)
				return 0;
			String path = "Avatar/Custom/" + u.optInt("UserId") + "_" + Store.next("AvatarFile") + ".jpg";
			Store.FILES.put(path, jpeg);
			Store.put(u, "UserAvatar", path);
			Store.put(u, "IsCustomAvatar", true);
		} else {
			if (in.optString("UserAvatar").isEmpty())
				return 0;
			Store.put(u, "UserAvatar", in.optString("UserAvatar"));
			Store.put(u, "IsCustomAvatar", false);
		}
		return 1;
	}

	// ---- friends ----

	private static boolean pair(JSONObject f, int owner, int friend) {
		return f.optInt("OwnerId") == owner && f.optInt("FriendId") == friend;
	}

	static JSONObject friendRow(int owner, int friend) {
		List<JSONObject> l = Store.where("Friend", f -> pair(f, owner, friend));
		return l.isEmpty() ? null : l.get(0);
	}

	/** Users confirmed as friends of uid. */
	static int[] friendIds(int uid) {
		List<JSONObject> l = Store.where("Friend", f -> f.optInt("OwnerId") == uid && f.optBoolean("Confirmed"));
		int[] ids = new int[l.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = l.get(i).optInt("FriendId");
		return ids;
	}

	/** Users other than me whose nickname contains the keyword. */
	private static int[] search(int me, String kw) {
		List<JSONObject> l = Store.where("User", u -> u.optInt("UserId") != me
				&& u.optString("UserNickName").toLowerCase().contains(kw.trim().toLowerCase()));
		int[] ids = new int[l.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = l.get(i).optInt("UserId");
		return ids;
	}

	/**
	 * Users as seen by me: MUserBase, MPoiUser and MDeviceUser keys (friend state, POI counts, and
	 * when terminalId >= 0 the concern state of that device of mine).
	 */
	private static JSONArray people(int[] ids, int me, int terminalId) {
		JSONArray a = new JSONArray();
		for (int id : ids) {
			JSONObject u = Store.get("User", id);
			if (u == null)
				continue;
			JSONObject p = new JSONObject();
			Store.merge(p, u, "UserId", "UserNickName", "UserAvatar", "IsCustomAvatar");
			JSONObject f = friendRow(me, id);
			Store.put(p, "FriendConfirmed", f != null && f.optBoolean("Confirmed"));
			Store.put(p, "FriendRemark", f == null ? "" : f.optString("Remark"));
			Store.put(p, "ConcerningPoiCount", Store.where("PoiConcern", x -> x.optInt("ConcernerId") == me
					&& PoiPaths.creatorOf(x.optInt("PoiId")) == id).size());
			Store.put(p, "SharedPoiCount", PoiPaths.shareable(id, me).size());
			Store.put(p, "SharedDeviceCount", TerminalPaths.shareable(id, me).size());
			Store.put(p, "ConcerningDeviceCount", TerminalPaths.concerningOf(id, me).size());
			if (terminalId >= 0) {
				JSONObject k = TerminalPaths.concern(terminalId, id);
				Store.put(p, "ConcernState", k == null ? 0 : TerminalPaths.active(k) ? 1 : 2);
				Store.put(p, "ConcernTimeSpan", k == null ? "" : TerminalPaths.spanText(k));
			}
			a.put(p);
		}
		return a;
	}

	private static JSONArray page(JSONArray all, int pageIndex, int pageSize) {
		if (pageSize <= 0)
			return all;
		JSONArray a = new JSONArray();
		int from = Math.max(0, pageIndex - 1) * pageSize;
		for (int i = from; i < all.length() && i < from + pageSize; i++)
			a.put(all.opt(i));
		return a;
	}

	/** {"Result": 1 sent, 0 failed, 2 already friends, 3 waiting for the friend's answer}. */
	private static Object addFriend(Call c) throws Exception {
		JSONObject in = c.obj();
		int owner = in.optInt("OwnerId"), friend = in.optInt("FriendId");
		int result;
		if (owner == friend || Store.get("User", owner) == null || Store.get("User", friend) == null)
			result = 0;
		else {
			JSONObject f = friendRow(owner, friend);
			if (f != null && f.optBoolean("Confirmed"))
				result = 2;
			else if (f != null)
				result = 3;
			else {
				f = new JSONObject();
				Store.put(f, "OwnerId", owner);
				Store.put(f, "FriendId", friend);
				Store.put(f, "Remark", "");
				Store.put(f, "Confirmed", false);
				Store.put(f, "ValidateMsg", in.optString("ValidateMsg"));
				Store.put(f, "CreateTime", Store.now());
				int id = Store.add("Friend", "Id", f);
				MessagePaths.send("FriendAdd", owner, friend, id,
						Store.get("User", owner).optString("UserNickName") + " 请求加你为好友", in.optString("ValidateMsg"));
				result = 1;
			}
		}
		JSONObject o = new JSONObject();
		Store.put(o, "Result", result);
		return o;
	}

	/** The friend request of a FriendAdd message is agreed: both users become friends. */
	static void confirmFriend(int friendRowId) {
		JSONObject f = Store.get("Friend", friendRowId);
		if (f == null)
			return;
		Store.put(f, "Confirmed", true);
		JSONObject back = friendRow(f.optInt("FriendId"), f.optInt("OwnerId"));
		if (back == null) {
			back = new JSONObject();
			Store.put(back, "OwnerId", f.optInt("FriendId"));
			Store.put(back, "FriendId", f.optInt("OwnerId"));
			Store.put(back, "Remark", "");
			Store.put(back, "CreateTime", Store.now());
			Store.add("Friend", "Id", back);
		}
		Store.put(back, "Confirmed", true);
	}

	/**
	 * UserService/GetFriends/{uid}: the friend rows that uid owns, confirmed or still waiting for
	 * the friend's answer, as MFriendExt with the friend's MUserBase as UserDetail.
	 */
	private static JSONArray friendExts(int uid) {
		JSONArray a = new JSONArray();
		JSONObject owner = Store.get("User", uid);
		for (JSONObject f : Store.where("Friend", x -> x.optInt("OwnerId") == uid)) {
			JSONObject u = Store.get("User", f.optInt("FriendId"));
			if (u == null)
				continue;
			JSONObject e = new JSONObject();
			Store.merge(e, f, "Id", "OwnerId", "FriendId", "Remark", "ValidateMsg", "Confirmed", "CreateTime");
			Store.put(e, "OwnerName", owner == null ? "" : owner.optString("UserNickName"));
			Store.put(e, "FriendName", u.optString("UserNickName"));
			JSONObject d = new JSONObject();
			Store.merge(d, u, "UserId", "UserNickName", "UserAvatar", "IsCustomAvatar");
			Store.put(e, "UserDetail", d);
			a.put(e);
		}
		return a;
	}

	/**
	 * Users that uid has asked to be friends, confirmed or still waiting for the answer (the
	 * device's share tab labels the waiting ones).
	 */
	private static int[] askedFriendIds(int uid) {
		List<JSONObject> l = Store.where("Friend", f -> f.optInt("OwnerId") == uid);
		int[] ids = new int[l.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = l.get(i).optInt("FriendId");
		return ids;
	}
}
