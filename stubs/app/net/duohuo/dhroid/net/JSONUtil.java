/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.net;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient readers for server JSON. A null object, a missing key, a JSON null or a value of another
 * kind gives 0 for numbers, "" for strings, an empty array for arrays and null for objects, so a
 * failed request (no JSON) reads as code 0.
 */
public final class JSONUtil {
	private JSONUtil() {
	}

	public static Integer getInt(JSONObject jo, String key) {
		return jo == null ? 0 : jo.optInt(key, 0);
	}

	public static Long getLong(JSONObject jo, String key) {
		return jo == null ? 0L : jo.optLong(key, 0L);
	}

	public static Float getFloat(JSONObject jo, String key) {
		return jo == null ? 0f : (float) jo.optDouble(key, 0d);
	}

	public static String getString(JSONObject jo, String key) {
		if (jo == null || jo.isNull(key)) {
			return "";
		}
		return jo.optString(key, "");
	}

	public static JSONArray getJSONArray(JSONObject jo, String key) {
		JSONArray ja = jo == null ? null : jo.optJSONArray(key);
		return ja == null ? new JSONArray() : ja;
	}

	public static JSONObject getJSONObject(JSONObject jo, String key) {
		return jo == null ? null : jo.optJSONObject(key);
	}

	public static JSONObject getJSONObjectAt(JSONArray ja, int index) {
		return ja == null ? null : ja.optJSONObject(index);
	}
}
