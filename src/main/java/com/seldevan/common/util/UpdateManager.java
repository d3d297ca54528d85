/*
 * Fetches a small JSON version record over HTTP on a worker thread and hands it to the UI thread.
 * There the installed versionCode is compared with it, and an update dialog or a no-update toast
 * is shown. Any network or parse error stops after a debug log, and accepting the dialog opens the
 * record's url with ACTION_VIEW.
 */
package com.seldevan.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.seldevan.common.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the apk server for the newest version and offers it when it is newer than the installed
 * one.
 */
public final class UpdateManager {
	private final Activity mContext;

	public UpdateManager(Activity mContext) {
		this.mContext = mContext;
	}

	/**
	 * Reads getApkServer() + getApkPre() + "/version.json", {"versionCode": int, "versionName":
	 * "...", "url": "..."}, on a background thread. isShowNoUpdate: a toast also when there is no
	 * newer version. A failed request shows nothing.
	 */
	public void checkNewVersion(final boolean isShowNoUpdate) {
		BbgConfigCommon config = BbgApplication.getConfig(mContext);
		final String url = config.getApkServer() + config.getApkPre() + "/version.json";
		new Thread() {
			@Override
			public void run() {
				final JSONObject jo;
				try {
					// getInputStream throws IOException on a failed connection or a status of 400
					// or more, so both kinds of failure end here before any UI work.
					jo = new JSONObject(get(url));
				} catch (IOException e) {
					Log.d("UpdateManager", url, e);
					return;
				} catch (JSONException e) {
					Log.d("UpdateManager", url, e);
					return;
				}
				// The dialog and the toast need the UI thread, so checkVersion is posted there.
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkVersion(jo, isShowNoUpdate);
					}
				});
			}
		}.start();
	}

	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private void checkVersion(JSONObject jo, boolean isShowNoUpdate) {
		int versionCode;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Without the package's own info no comparison is possible, so nothing is shown.
			return;
		}
		// A missing versionCode reads as 0, which is never newer, so such a record at most gives
		// the no-update toast; e.g. installed 12 with server 13 shows the dialog, server 12 does
		// not.
		if (jo.optInt("versionCode") > versionCode) {
			showDialogUpdate(jo.optString("versionName"), jo.optString("url"));
		} else if (isShowNoUpdate) {
			Toast.makeText(mContext, R.string.update_t_no_new, Toast.LENGTH_SHORT).show();
		}
	}

	private void showDialogUpdate(String versionName, final String url) {
		new AlertDialog.Builder(mContext).setTitle(R.string.update_dt_new)
				.setMessage(mContext.getString(R.string.update_dm_new, versionName))
				.setNegativeButton(R.string.update_later, null)
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).create().show();
	}
}
