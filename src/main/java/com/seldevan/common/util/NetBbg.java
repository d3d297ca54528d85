package com.seldevan.common.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.seldevan.common.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP to the config's getIp() + "/" + path. Requests run on a background thread and answer on
 * the main thread. The server's JSON carries "code" (1 = success), "msg" and "data"; a request
 * that fails (no connection, an error status, a body that is not JSON) answers a JSONObject
 * without "code", which callers read as no network.
 * BbgApplication.onCreate must call init(config) before the first request.
 */
public final class NetBbg {

	private static final String TAG = "NetBbg";
	private static BbgConfigCommon config;

	/** GET：路径及参数、回调 */
	public interface GetBbg {
		/** Path and query, e.g. "order/getCourItem?id=3". */
		StringBuilder urlPathAndData();

		void response(JSONObject jo);
	}

	/** POST：路径、表单参数、回调 */
	public interface PostBbg {
		String urlPath();

		/** Sent as an application/x-www-form-urlencoded body. */
		Map<String, Object> request();

		void response(JSONObject jo);
	}

	public static void init(BbgConfigCommon configCommon) {
		config = configCommon;
	}

	public static boolean isSuc(JSONObject jo) {
		return jo != null && jo.optInt("code") == 1;
	}

	/** For getBbgUi(CharSequence, Handler): the message's obj is the answer. */
	public static boolean isSuc(Message msg) {
		return isSuc((JSONObject) msg.obj);
	}

	public static void getBbgUi(final GetBbg getBbg) {
		final String path = getBbg.urlPathAndData().toString();
		new Thread() {
			@Override
			public void run() {
				final JSONObject jo = toJSON(request(path, null));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						getBbg.response(jo);
					}
				});
			}
		}.start();
	}

	/** The answer reaches handler as a Message whose obj is the JSONObject. */
	public static void getBbgUi(CharSequence urlPathAndData, final Handler handler) {
		final String path = urlPathAndData.toString();
		new Thread() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				msg.obj = toJSON(request(path, null));
				handler.sendMessage(msg);
			}
		}.start();
	}

	public static void postBbgUi(final PostBbg postBbg) {
		final String path = postBbg.urlPath();
		final String body = formBody(postBbg.request());
		new Thread() {
			@Override
			public void run() {
				final JSONObject jo = toJSON(request(path, body));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						postBbg.response(jo);
					}
				});
			}
		}.start();
	}

	/**
	 * Blocking GET on the calling thread (not the main thread); returns the body text, or "" when
	 * the request fails.
	 */
	public static String getBbgText(CharSequence urlPathAndData) {
		String text = request(urlPathAndData.toString(), null);
		return text == null ? "" : text;
	}

	/**
	 * A Map value (e.g. wx/sendMsg's courArrive) is sent as JSON object text; null values are left
	 * out.
	 */
	private static String formBody(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null)
			return "";
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				if (value == null)
					continue;
				String text;
				if (value instanceof Map)
					text = new JSONObject((Map<?, ?>) value).toString();
				else
					text = value.toString();
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(text, "UTF-8"));
			}
		} catch (IOException e) {
			Log.e(TAG, "formBody", e);
		}
		return sb.toString();
	}

	/**
	 * GET when body is null, POST otherwise. Returns the body text, or null on any failure.
	 */
	private static String request(String path, String body) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(config.getIp() + "/" + path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i(TAG, path + " -> " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1)
				bytes.write(buf, 0, len);
			in.close();
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			Log.i(TAG, path + " -> " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** A failed request or a body that is not a JSON object gives {"msg": <net error>}. */
	private static JSONObject toJSON(String text) {
		if (text != null) {
			try {
				return new JSONObject(text);
			} catch (JSONException e) {
				Log.i(TAG, "not JSON: " + text);
			}
		}
		JSONObject jo = new JSONObject();
		try {
			jo.put("msg", MyUtils.getString(R.string.cm_t_net_error));
		} catch (JSONException e) {
		}
		return jo;
	}
}
