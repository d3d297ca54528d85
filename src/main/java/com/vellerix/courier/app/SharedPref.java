/*
 * Keeps one shared SharedPrefBase instance. initSharedPref, which is package-private, creates and
 * stores it, replacing any earlier one. getIns returns null until initSharedPref has run.
 */
package com.vellerix.courier.app;

import android.content.Context;

import com.seldevan.common.util.SharedPrefBase;

/**
 * 基于SharedPreferences的使用，供全局使用的单个实例
 */
public final class SharedPref extends SharedPrefBase {
    private static SharedPref util;

	static SharedPref initSharedPref(Context mContext) {
	    util = new SharedPref(mContext);
	    return util;
	}
	public static SharedPref getIns() {
		return util;
	}
	
	private SharedPref(Context mContext) {
		super(mContext);
	}
}
