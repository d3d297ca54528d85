package com.seldevan.common.util;

import android.app.Application;
import android.content.Context;

/**
 * Base application: hands itself to MyUtils and the config to NetBbg, and sets the config up
 * (SharedPref, DB helper, DBAccount) before anything else runs.
 */
public abstract class BbgApplication extends Application {

	protected abstract BbgConfigCommon getBbgConfig();

	@Override
	public void onCreate() {
		super.onCreate();
		BbgConfigCommon config = getBbgConfig();
		MyUtils.init(this);
		NetBbg.init(config);
		config.init(this);
	}

	/**
	 * The config of the running application, reached from any of its contexts.
	 */
	static BbgConfigCommon getConfig(Context context) {
		return ((BbgApplication) context.getApplicationContext()).getBbgConfig();
	}
}
