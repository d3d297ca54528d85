/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.net;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request to url with params, run on a background thread. GET sends the params as a
 * URL-encoded query string, POST as an application/x-www-form-urlencoded body (UTF-8). The
 * answer goes to the task on the main thread (see {@link NetTask}). The InDialog variants show a
 * ProgressDialog on the task's context while the request runs; call them on the main thread.
 */
public class DhNet {
	private static final int TIMEOUT_CONNECT = 15000;
	private static final int TIMEOUT_READ = 30000;

	private final String url;
	private final Map<String, Object> params;

	public DhNet(String url, Map<String, Object> params) {
		this.url = url;
		this.params = params;
	}

	public void doGet(NetTask task) {
		execute(false, task, null);
	}

	public void doPost(NetTask task) {
		execute(true, task, null);
	}

	public void doGetInDialog(NetTask task) {
		execute(false, task, showDialog(task, null));
	}

	public void doPostInDialog(String msg, NetTask task) {
		execute(true, task, showDialog(task, msg));
	}

	private static ProgressDialog showDialog(NetTask task, String msg) {
		ProgressDialog dialog = new ProgressDialog(task.taskContext());
		if (msg != null) {
			dialog.setMessage(msg);
		}
		dialog.show();
		return dialog;
	}

	private void execute(final boolean post, final NetTask task, final ProgressDialog dialog) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					body = request(post);
				} catch (Exception e) {
					body = null;
				}
				final Response response = new Response(body);
				final int what;
				if (body == null) {
					what = NetTask.CODE_FAILED;
				} else {
					JSONObject jo = response.jSON();
					what = jo == null ? 0 : jo.optInt("code", 0);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						task.transfer(response, what);
					}
				});
			}
		}, "DhNet");
		thread.setDaemon(true);
		thread.start();
	}

	/** The body of a 2xx answer, or null for any other status. */
	private String request(boolean post) throws Exception {
		String query = encodeParams();
		String target = url;
		if (!post && query.length() > 0) {
			target = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_CONNECT);
			conn.setReadTimeout(TIMEOUT_READ);
			if (post) {
				byte[] data = query.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1) {
					buf.write(b, 0, n);
				}
				return buf.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private String encodeParams() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
