package com.seldevan.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the app; keeps the local row (user idloc) of the account logged in, so the next
 * start can log in from the local database.
 */
public abstract class SharedPrefBase {
	private static final String NAME = "bbg";
	private static final String KEY_LOGIN_IDLOC = "loginIdloc";

	private final SharedPreferences sp;

	protected SharedPrefBase(Context mContext) {
		sp = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 0 when no login is stored (idloc starts at 1).
	 */
	final long getLoginIdloc() {
		return sp.getLong(KEY_LOGIN_IDLOC, 0);
	}

	final void setLoginIdloc(long idloc) {
		sp.edit().putLong(KEY_LOGIN_IDLOC, idloc).commit();
	}

	final void removeLogin() {
		sp.edit().remove(KEY_LOGIN_IDLOC).commit();
	}
}
