package com.seldevan.common.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the app's table classes: dbm is the database of the config's DB helper.
 */
public abstract class DBBase {
	protected SQLiteDatabase dbm;

	protected DBBase(Context context) {
		dbm = BbgApplication.getConfig(context).getDb();
	}
}
