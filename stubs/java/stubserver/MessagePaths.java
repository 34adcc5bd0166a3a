/*
 * Stand-in for the app's backend server, which can't be had: the MessageService paths of the
 * stub server. Requests and shares that users send each other become MMessage rows for their
 * receiver; agreeing to a request carries it out, while a share is given when it is sent and
 * refusing it withdraws it.
 */
package stubserver;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessagePaths {
	static void register(Map<String, Call.Handler> r) {
		r.put("MessageService/GetMessagesByReceiverId", c -> list(c.i(0), c.i(1) == 1));
		r.put("MessageService/UpdateHandled", MessagePaths::updateHandled);
		r.put("MessageService/DeleteAllMessages", c -> Store.removeWhere("Message",
				m -> m.optInt("ReceiverId") == c.i(0) && m.optBoolean("IsRead") == (c.i(1) == 1)));
		r.put("MessageService/UpdateAllRead", c -> {
			List<JSONObject> l = Store.where("Message", m -> m.optInt("ReceiverId") == c.i(0) && !m.optBoolean("IsRead"));
			for (JSONObject m : l)
				Store.put(m, "IsRead", true);
			return l.size();
		});
	}

	/**
	 * Stores a message of the given MessageType (constant name) for the receiver; extra holds more
	 * keys (TimeSpanType, BeginDate, EndDate ...). Returns the MessageId.
	 */
	static int send(String type, int senderId, int receiverId, int relatedId, String title, String content,
			Object... extra) {
		JSONObject m = new JSONObject();
		JSONObject sender = Store.get("User", senderId), receiver = Store.get("User", receiverId);
		Store.put(m, "Type", Store.enumValue("MessageType", type));
		Store.put(m, "_Type", type);
		Store.put(m, "IsRead", false);
		Store.put(m, "Title", title);
		Store.put(m, "Content", content == null ? "" : content);
		Store.put(m, "SendTime", Store.now());
		Store.put(m, "SenderId", senderId);
		Store.put(m, "SenderName", sender == null ? "" : sender.optString("UserNickName"));
		Store.put(m, "ReceiverId", receiverId);
		Store.put(m, "ReceiverName", receiver == null ? "" : receiver.optString("UserNickName"));
		Store.put(m, "RelatedId", relatedId);
		for (int i = 0; i + 1 < extra.length; i += 2)
			Store.put(m, (String) extra[i], extra[i + 1]);
		return Store.add("Message", "MessageId", m);
	}

	/** A message as the app reads it (internal keys, which start with "_", left out). */
	static JSONObject view(JSONObject m) {
		JSONObject v = Store.copy(m);
		for (java.util.Iterator<String> it = m.keys(); it.hasNext();) {
			String k = it.next();
			if (k.startsWith("_"))
				v.remove(k);
		}
		return v;
	}

	private static JSONArray list(int uid, boolean read) {
		List<JSONObject> l = Store.where("Message", m -> m.optInt("ReceiverId") == uid && m.optBoolean("IsRead") == read);
		Collections.reverse(l);
		JSONArray a = new JSONArray();
		for (JSONObject m : l)
			a.put(view(m));
		return a;
	}

	/** MessageService/UpdateHandled/{messageId}/{MessageHandleAction id}: 1 done, 0 no such message. */
	private static Object updateHandled(Call c) {
		JSONObject m = Store.get("Message", c.i(0));
		if (m == null)
			return 0;
		String action = String.valueOf(Store.enumName("MessageHandleAction", c.i(1)));
		if (action.equals("Delete")) {
			Store.remove("Message", c.i(0));
			return 1;
		}
		Store.put(m, "IsRead", true);
		String type = m.optString("_Type");
		int related = m.optInt("RelatedId");
		if (action.equals("AgreeAddFriend") || action.equals("Agree") && type.equals("FriendAdd"))
			UserPaths.confirmFriend(related);
		else if (action.equals("Agree") && type.equals("DeviceConcern"))
			TerminalPaths.grant(related, m.optInt("SenderId"), m);
		else if (action.equals("Refuse") && type.equals("DeviceShare"))
			TerminalPaths.unconcern(related, m.optInt("ReceiverId"));
		else if (action.equals("Refuse") && type.equals("PoiShare") && Store.removeWhere("PoiConcern",
				k -> k.optInt("PoiId") == related && k.optInt("ConcernerId") == m.optInt("ReceiverId")) > 0)
			Store.bump(m.optInt("ReceiverId"), "PoiSync");
		else if (action.equals("Refuse") && type.equals("RouteShare"))
			Store.removeWhere("RouteConcern",
					k -> k.optInt("RouteId") == related && k.optInt("ConcernerId") == m.optInt("ReceiverId"));
		else if (action.equals("Refuse") && type.equals("FriendAdd"))
			Store.remove("Friend", related);
		return 1;
	}
}
