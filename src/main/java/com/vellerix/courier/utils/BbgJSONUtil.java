/*
 * Static helpers that read typed values from org.json objects without throwing. Each getter
 * swallows JSONException and falls back either to a caller-given default or to null, so callers
 * test the result instead of catching. The two response checks build on getInt to decide success
 * from a network Response's JSON body: isSuc looks at "ok", and checkCode compares "code".
 */
package com.vellerix.courier.utils;

import android.util.Log;

import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BbgJSONUtil {

	// 设置默认值
	public static float getFloat(JSONObject jo, String key, float value) {
		try {
			// org.json coerces a numeric string such as "2.5" here; a missing key or a non-numeric
			// value keeps the default.
			value = (float) jo.getDouble(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 未设置默认值
	public static Float getFloat(JSONObject jo, String key) {
		// The boxed overloads return null for a missing or unconvertible key, so callers must
		// check before unboxing.
		Float value = null;
		try {
			value = (float) jo.getDouble(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 设置默认值
	public static int getInt(JSONObject jo, String key, int value) {
		try {
			// A fractional number is truncated by org.json, so 3.7 yields 3.
			value = jo.getInt(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 未设置默认值
	public static Integer getInt(JSONObject jo, String key) {
		Integer value = null;
		try {
			value = jo.getInt(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 设置默认值
	public static byte getByte(JSONObject jo, String key, byte value) {
		try {
			// The cast keeps only the low 8 bits: 300 becomes 44, and 200 becomes -56.
			value = (byte) jo.getInt(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 未设置默认值
	public static Long getLong(JSONObject jo, String key) {
		Long value = null;
		try {
			value = jo.getLong(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 设置默认值
	public static long getLong(JSONObject jo, String key, long value) {
		try {
			value = jo.getLong(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 未设置默认值
	public static Double getDouble(JSONObject jo, String key) {
		Double value = null;
		try {
			value = jo.getDouble(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 设置默认值
	public static boolean getBoolean(JSONObject jo, String key, boolean value) {
		try {
			value = jo.getBoolean(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 未设置默认值
	public static String getString(JSONObject jo, String key) {
		String value = null;
		try {
			value = jo.getString(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 设置默认值
	public static String getString(JSONObject jo, String key, String value) {
		try {
			value = jo.getString(key);
		} catch (JSONException e) {
		}
		return value;
	}

	// 未设置默认值
	public static JSONArray getJSONArray(JSONObject jo, String key) {
		JSONArray value = null;
		try {
			value = jo.getJSONArray(key);
		} catch (JSONException e) {
		}
		return value;
	}

	public static JSONObject getJSONObjectAt(JSONArray jsonArray, int index) {
		JSONObject value = null;
		try {
			// Unlike the keyed getters, this one prints the stack trace on an index out of range
			// or a non-object element, then returns null.
			value = jsonArray.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
		JSONObject value = null;
		try {
			value = jsonObject.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static boolean checkCode(Response response, int code) {
		// A missing "code" reads as 0, so checkCode(response, 0) is true when the body has no code
		// at all.
		if (response.jSON() != null && code == getInt(response.jSON(), "code", 0)) {
			return true;
		}
		return false;
	}

	public static boolean isSuc(Response response) {
		if (response == null) {
			Log.i("BbgJSONUtil", "后台异常-0-正常code= ");
			return false;
		}
		if (response.jSON() == null) {
			Log.i("BbgJSONUtil", "后台异常-1-正常code= ");
			return false;
		} else {
			// Success needs "ok" equal to 1; a missing "ok" reads as 0 and counts as failure.
			if (getInt(response.jSON(), "ok", 0) == 1) {
				return true;
			} else {
				return false;
			}

		}
	}
}
