/*
 * Supplies this courier app's fixed settings to the shared base configuration and wires in its own
 * login screen, database helper, preferences, account store and main data object. Subclasses still
 * supply the mode flag and the push alias. Each wiring method hands back the singleton or
 * initializer of the matching class in this package.
 */
package com.vellerix.courier.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.android.api.JPushInterface;

import com.seldevan.common.course.BeanCourse;
import com.seldevan.common.util.BbgConfigCommon;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActLogin;

public abstract class BbgConfig extends BbgConfigCommon {

	public abstract boolean isNormal();

	public abstract String getJpushAlias();

	@Override
	public final int getAppName() {
		return R.string.app_name;
	}

	@Override
	public final byte getTerm() {
		return 67;
	}

	@Override
	public final String getAppNameEn() {
		return "BbgCourier";
	}

	@Override
	public final String getAppNameEnOld() {
		return "bbgcourier";
	}

	@Override
	public final String getFileProvider() {
		return "com.vellerix.courier.FileProvider";
	}

	@Override
	public final BeanCourse[] getCourse() {
		return new BeanCourse[0];
	}

	@Override
	public final String getVideoUrl(int tag) {
		return "https://www.vellerix.com";
	}

    protected final long getId() {
        // Reads the id from the MainDO singleton, so it reflects whichever session that object
        // currently holds.
        return getMainDO().getId();
    }

	@Override
	public final void loginOut(Activity mContext) {
		super.loginOut(mContext);
		// Runs after the base logout and uses the application context, so push delivery stops for
		// the whole app.
		JPushInterface.stopPush(mContext.getApplicationContext());
	}

    @Override
    public final Class<?> getActLogin() {
        return ActLogin.class;
    }

	@Override
	protected final SQLiteOpenHelper getDbHelper(Context context, String dbName) {
		// DBHelper keeps one instance, so only the dbName of the first call takes effect.
		return DBHelper.getInstance(context, dbName);
	}

	@Override
	protected final SharedPref initSharedPref(Application application) {
		return SharedPref.initSharedPref(application);
	}

	@Override
	public final MainDO getMainDO() {
		return MainDO.getIns();
	}

	@Override
	protected final DBAccount initDBAccount(Application application) {
		return DBAccount.initDBAccount(application);
	}

	@Override
	protected final byte getIcpNum() {
		return 5;
	}
}
