/*
 * Converts between JSON text and model objects by reflection. Reading goes from parseList or
 * parseObject into fromJsonValue, which picks a conversion by the target class. Lists recurse
 * through toList, taking the element type from the declared generic type. Objects go through
 * toObject, which needs a no-argument constructor and fills fields from the class up through its
 * superclasses. Writing goes from toJSON into toJsonValue, which recurses into collections, arrays
 * and fields the same way.
 */
package com.prirevan.hhlt.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.prirevan.hhlt.data.IEnumBase;

/**
 * Maps models to and from JSON by reflection over their declared fields. The JSON keys are the
 * field names as the models declare them (PoiId, ShareLevel …); static and transient fields are
 * skipped. Enums that implement IEnumBase are written as their id, other enums as their name.
 * A key that is missing leaves the field at its default; an explicit null sets it to null.
 */
public class JsonHelper {

	/**
	 * 把 JSON 数组解析成对象列表
	 */
	public static <T> ArrayList<T> parseList(String json, Class<T> clazz) throws JSONException {
		if (json == null) {
			throw new JSONException("json is null");
		}
		return toList(new JSONArray(json), clazz, clazz);
	}

	/**
	 * 把 JSON 对象解析成对象
	 */
	public static <T> T parseObject(String json, Class<T> clazz) throws JSONException {
		if (json == null) {
			throw new JSONException("json is null");
		}
		// nextValue accepts any JSON value, not only objects: "42" with Integer.class gives 42,
		// and "null" gives null.
		@SuppressWarnings("unchecked")
		T value = (T) fromJsonValue(new JSONTokener(json).nextValue(), clazz, clazz);
		return value;
	}

	/**
	 * 把对象（或对象列表）转成 JSON 字符串
	 */
	public static String toJSON(Object obj) {
		try {
			Object value = toJsonValue(obj);
			if (value instanceof String) {
				// A top-level string is quoted and escaped so that the result is itself valid
				// JSON. Every other value prints as JSON through String.valueOf, and
				// JSONObject.NULL prints as null.
				return JSONObject.quote((String) value);
			}
			return String.valueOf(value);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Object toJsonValue(Object obj) throws JSONException {
		if (obj == null) {
			return JSONObject.NULL;
		}
		if (obj instanceof JSONObject || obj instanceof JSONArray || obj instanceof String
				|| obj instanceof Boolean || obj instanceof Integer || obj instanceof Long
				|| obj instanceof Short || obj instanceof Byte) {
			return obj;
		}
		if (obj instanceof Double || obj instanceof Float) {
			double d = ((Number) obj).doubleValue();
			// org.json refuses NaN and infinities.
			return Double.isNaN(d) || Double.isInfinite(d) ? JSONObject.NULL : obj;
		}
		if (obj instanceof Character) {
			// A char has no JSON type, so it goes out as a one-character string, which
			// fromJsonValue reads back by taking the first character.
			return obj.toString();
		}
		if (obj instanceof Enum) {
			if (obj instanceof IEnumBase) {
				return ((IEnumBase) obj).getId();
			}
			return ((Enum<?>) obj).name();
		}
		if (obj instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) obj) {
				array.put(toJsonValue(item));
			}
			return array;
		}
		if (obj instanceof Object[]) {
			JSONArray array = new JSONArray();
			for (Object item : (Object[]) obj) {
				array.put(toJsonValue(item));
			}
			return array;
		}
		JSONObject json = new JSONObject();
		// Fields are visited from the object's class upward. The has check means a subclass field
		// hides a superclass field of the same name.
		for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (isSkipped(field) || json.has(field.getName())) {
					continue;
				}
				field.setAccessible(true);
				try {
					json.put(field.getName(), toJsonValue(field.get(obj)));
				} catch (IllegalAccessException e) {
					throw new JSONException(e.toString());
				}
			}
		}
		return json;
	}

	private static boolean isSkipped(Field field) {
		int mod = field.getModifiers();
		// Synthetic fields include the reference an inner class holds to its outer object, so that
		// object is not written.
		return Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic();
	}

	private static <T> ArrayList<T> toList(JSONArray array, Class<T> clazz, Type type)
			throws JSONException {
		ArrayList<T> list = new ArrayList<T>();
		for (int i = 0; i < array.length(); i++) {
			@SuppressWarnings("unchecked")
			T item = (T) fromJsonValue(array.get(i), clazz, type);
			list.add(item);
		}
		return list;
	}

	private static Object toObject(JSONObject json, Class<?> clazz) throws JSONException {
		Object obj;
		try {
			// getDeclaredConstructor() finds only a no-argument constructor, and setAccessible
			// lets a private one be used. A class without one, such as a non-static inner class,
			// fails with JSONException.
			Constructor<?> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			obj = ctor.newInstance();
		} catch (Exception e) {
			throw new JSONException("cannot create " + clazz.getName() + ": " + e);
		}
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// JSON keys that match no field are ignored. A superclass field with the same name
				// as a subclass field is filled from the same key.
				if (isSkipped(field) || !json.has(field.getName())) {
					continue;
				}
				Object value = fromJsonValue(json.get(field.getName()), field.getType(),
						field.getGenericType());
				// A null cannot go into a primitive; the field keeps its default.
				if (value == null && field.getType().isPrimitive()) {
					continue;
				}
				field.setAccessible(true);
				try {
					field.set(obj, value);
				} catch (IllegalAccessException e) {
					throw new JSONException(e.toString());
				}
			}
		}
		return obj;
	}

	private static Object fromJsonValue(Object value, Class<?> type, Type genericType)
			throws JSONException {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// Any value becomes text: 5 gives "5", and a nested object gives its JSON text.
		if (type == String.class) {
			return value.toString();
		}
		if (type == int.class || type == Integer.class) {
			// intValue truncates, so 3.7 or "3.7" gives 3.
			return toNumber(value).intValue();
		}
		if (type == long.class || type == Long.class) {
			// Strings are parsed as long directly first, because going through a double would
			// round values above 2^53.
			if (value instanceof String) {
				try {
					return Long.parseLong(((String) value).trim());
				} catch (NumberFormatException e) {
					// falls through to the decimal parse
				}
			}
			return toNumber(value).longValue();
		}
		if (type == double.class || type == Double.class) {
			return toNumber(value).doubleValue();
		}
		if (type == float.class || type == Float.class) {
			return toNumber(value).floatValue();
		}
		if (type == short.class || type == Short.class) {
			return toNumber(value).shortValue();
		}
		if (type == byte.class || type == Byte.class) {
			return toNumber(value).byteValue();
		}
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean) {
				return value;
			}
			if (value instanceof Number) {
				// Numbers are accepted (0 is false), and "true" or "false" in any case; any other
				// text throws.
				return ((Number) value).intValue() != 0;
			}
			String s = value.toString();
			if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
				return Boolean.valueOf(s);
			}
			throw new JSONException("not a boolean: " + s);
		}
		if (type == char.class || type == Character.class) {
			String s = value.toString();
			// An empty string gives null, which toObject then skips for a primitive char field, so
			// that field keeps its default.
			return s.length() > 0 ? s.charAt(0) : null;
		}
		if (type.isEnum()) {
			return toEnum(value, type);
		}
		if (List.class.isAssignableFrom(type) || type == Collection.class) {
			if (!(value instanceof JSONArray)) {
				throw new JSONException("not an array for " + type.getName());
			}
			Type itemType = Object.class;
			if (genericType instanceof ParameterizedType) {
				// The element type comes from the declared type argument, for example MPoi for a
				// List<MPoi> field. A raw List keeps Object, and its items stay as raw org.json
				// values.
				itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			}
			Class<?> itemClass = rawClass(itemType);
			return toList((JSONArray) value, itemClass, itemType);
		}
		if (type == Object.class) {
			return value;
		}
		if (!(value instanceof JSONObject)) {
			throw new JSONException("not an object for " + type.getName() + ": " + value);
		}
		return toObject((JSONObject) value, type);
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		return Object.class;
	}

	private static Number toNumber(Object value) throws JSONException {
		if (value instanceof Number) {
			return (Number) value;
		}
		try {
			// Text is trimmed and read as a double: " 12 " gives 12.0, and anything that is not a
			// number throws.
			return Double.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new JSONException("not a number: " + value);
		}
	}

	private static Object toEnum(Object value, Class<?> type) throws JSONException {
		Object[] constants = type.getEnumConstants();
		if (value instanceof String) {
			// Names are matched first, case-sensitively after trimming. A string that is not a
			// name is then tried as a number.
			String s = ((String) value).trim();
			for (Object item : constants) {
				if (((Enum<?>) item).name().equals(s)) {
					return item;
				}
			}
		}
		int id = toNumber(value).intValue();
		for (Object item : constants) {
			// Numbers match the IEnumBase id, or the ordinal for other enums, as toJsonValue
			// writes them. Example: "2" for a plain enum selects its third constant. No match
			// gives null.
			int itemId = item instanceof IEnumBase ? ((IEnumBase) item).getId()
					: ((Enum<?>) item).ordinal();
			if (itemId == id) {
				return item;
			}
		}
		return null;
	}
}
