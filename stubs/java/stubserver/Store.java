/*
 * Stand-in for the app's backend server, which can't be had: the in-memory store of the stub
 * server. Every table is a map of id -> JSON object (keys are the models' PascalCase field names),
 * plus the stored files and the per-user sync counters.
 */
package stubserver;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
	private static final Map<String, TreeMap<Integer, JSONObject>> TABLES = new HashMap<String, TreeMap<Integer, JSONObject>>();
	private static final Map<String, Integer> SEQ = new HashMap<String, Integer>();
	/** Stored files by relative path ("Avatar/Custom/1_1.jpg"), served under /web/ and /data/. */
	static final Map<String, byte[]> FILES = new HashMap<String, byte[]>();

	static synchronized void reset() {
		TABLES.clear();
		SEQ.clear();
		FILES.clear();
	}

	private static TreeMap<Integer, JSONObject> table(String name) {
		TreeMap<Integer, JSONObject> t = TABLES.get(name);
		if (t == null) {
			t = new TreeMap<Integer, JSONObject>();
			TABLES.put(name, t);
		}
		return t;
	}

	static synchronized int next(String seq) {
		Integer n = SEQ.get(seq);
		n = n == null ? 1 : n + 1;
		SEQ.put(seq, n);
		return n;
	}

	/** Stores obj under a new id, written into obj[idKey]; returns the id. */
	static synchronized int add(String table, String idKey, JSONObject obj) {
		int id = next(table);
		put(obj, idKey, id);
		table(table).put(id, obj);
		return id;
	}

	static synchronized JSONObject get(String table, int id) {
		return table(table).get(id);
	}

	static synchronized boolean remove(String table, int id) {
		return table(table).remove(id) != null;
	}

	static synchronized List<JSONObject> where(String table, Predicate<JSONObject> p) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject o : table(table).values())
			if (p == null || p.test(o))
				list.add(o);
		return list;
	}

	/** Rows whose key equals value (compared as text). */
	static List<JSONObject> find(String table, final String key, final Object value) {
		final String v = String.valueOf(value);
		return where(table, o -> v.equals(String.valueOf(o.opt(key))));
	}

	static JSONObject first(String table, String key, Object value) {
		List<JSONObject> l = find(table, key, value);
		return l.isEmpty() ? null : l.get(0);
	}

	static synchronized int removeWhere(String table, Predicate<JSONObject> p) {
		int n = 0;
		for (JSONObject o : where(table, p)) {
			table(table).values().remove(o);
			n++;
		}
		return n;
	}

	// ---- per-user sync counters (UserSync) ----

	/** Bumps a UserSync counter ("TerminalSync", "PoiSync", "TerminalConcernVersion") of a user. */
	static synchronized void bump(int userId, String counter) {
		if (userId >= 0)
			next(counter + "/" + userId);
	}

	static synchronized int counter(int userId, String counter) {
		Integer n = SEQ.get(counter + "/" + userId);
		return n == null ? 0 : n;
	}

	// ---- JSON helpers ----

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONObject copy(JSONObject o) {
		try {
			return o == null ? null : new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONArray array(List<JSONObject> list) {
		JSONArray a = new JSONArray();
		for (JSONObject o : list)
			a.put(o);
		return a;
	}

	/** Copies the listed keys from src into dst when src has them. */
	static void merge(JSONObject dst, JSONObject src, String... keys) {
		for (String k : keys)
			if (src.has(k) && !src.isNull(k))
				put(dst, k, src.opt(k));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	// ---- enums: read by id or by name, written as common.JsonHelper writes them ----

	private static Class<?> enumClass(String simpleName) {
		try {
			return Class.forName("com.prirevan.hhlt.data." + simpleName, true,
					Store.class.getClassLoader());
		} catch (Throwable e) {
			return null;
		}
	}

	/** As common.JsonHelper writes enums: the id of an IEnumBase, else the name. */
	private static Object jsonOf(Object constant) {
		try {
			Method m = constant.getClass().getMethod("getId");
			return (Integer) m.invoke(constant);
		} catch (Exception e) {
			return ((Enum<?>) constant).name();
		}
	}

	/** The constant name that a JSON enum value (id or name) stands for, or null. */
	static String enumName(String enumName, Object jsonValue) {
		if (jsonValue == null || jsonValue == JSONObject.NULL)
			return null;
		String text = String.valueOf(jsonValue);
		Class<?> c = enumClass(enumName);
		if (c == null || c.getEnumConstants() == null)
			return text;
		for (Object k : c.getEnumConstants()) {
			String name = ((Enum<?>) k).name();
			if (name.equals(text) || String.valueOf(jsonOf(k)).equals(text)
					|| String.valueOf(((Enum<?>) k).ordinal()).equals(text) && jsonOf(k) instanceof String)
				return name;
		}
		return text;
	}

	/**
	 * The JSON value of the first constant of the enum whose name matches one of the patterns
	 * (case-insensitive regex), or null when none matches.
	 */
	static Object enumValue(String enumName, String... patterns) {
		Class<?> c = enumClass(enumName);
		if (c == null || c.getEnumConstants() == null)
			return patterns[0].matches("\\w+") ? patterns[0] : null;
		for (String p : patterns) {
			Pattern re = Pattern.compile(p, Pattern.CASE_INSENSITIVE);
			for (Object k : c.getEnumConstants())
				if (re.matcher(((Enum<?>) k).name()).matches())
					return jsonOf(k);
		}
		return null;
	}
}
