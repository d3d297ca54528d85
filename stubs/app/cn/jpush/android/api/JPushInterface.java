/*
 * Small stand-in for the outside library JPush (cn.jpush.android.api.JPushInterface), the push
 * service SDK, which no registry serves. Written from this app's callers: only the members they
 * use, with the public SDK's documented names and values. Nothing is pushed from outside: a run
 * or test sends the broadcast (ACTION_MESSAGE_RECEIVED with EXTRA_MESSAGE ...) that the service
 * would send.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The push service's switches. The started (init), stopped state and the alias are kept in the
 * application's preferences, so they outlive the process as the real service's do.
 */
public final class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";

	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static final String TAG = "JPush";
	private static final String PREFS = "cn.jpush.android.stand_in";
	private static final String KEY_INIT = "init";
	private static final String KEY_STOPPED = "stopped";
	private static final String KEY_ALIAS = "alias";

	private static boolean debugMode;

	private JPushInterface() {
	}

	/** Logs each call when on; set before init. */
	public static void setDebugMode(boolean enable) {
		debugMode = enable;
	}

	public static void init(Context context) {
		prefs(context).edit().putBoolean(KEY_INIT, true).apply();
		log("init");
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, true).apply();
		log("stopPush");
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, false).apply();
		log("resumePush");
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean(KEY_STOPPED, false);
	}

	/** Sets the alias this device is pushed to; sequence identifies the call. */
	public static void setAlias(Context context, int sequence, String alias) {
		prefs(context).edit().putString(KEY_ALIAS, alias).apply();
		log("setAlias " + sequence + " " + alias);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void log(String msg) {
		if (debugMode) {
			Log.d(TAG, msg);
		}
	}
}
