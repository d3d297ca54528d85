package com.seldevan.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldevan.common.activity.AppManager;
import com.seldevan.common.course.BeanCourse;

/**
 * Settings of one build of the app (server, names, push alias) and the factories of its
 * SharedPref, DB helper, MainDO and DBAccount. The config is made before the application exists,
 * so BbgApplication hands the application over in init.
 */
public abstract class BbgConfigCommon {
	private SQLiteOpenHelper dbHelper;
	private SharedPrefBase sharedPref;

	public abstract int getAppName();

	public abstract byte getTerm();

	public abstract String getAppNameEn();

	public abstract String getAppNameEnOld();

	public abstract String getFileProvider();

	public abstract BeanCourse[] getCourse();

	public abstract String getVideoUrl(int tag);

	public abstract long ruleEffectiveDate();

	public abstract boolean isProd();

	public abstract short getHostId();

	public abstract int getServerName();

	public abstract String getIp();

	public abstract String getDomainName();

	public abstract String getUrlOss();

	/**
	 * Base address of the apk server; UpdateManager appends getApkPre() and "/version.json".
	 */
	public abstract String getApkServer();

	public abstract String getApkPre();

	public abstract Class<?> getActLogin();

	public abstract MainDOBase getMainDO();

	protected abstract byte getIcpNum();

	protected abstract SQLiteOpenHelper getDbHelper(Context context, String dbName);

	protected abstract SharedPrefBase initSharedPref(Application application);

	protected abstract DBAccountBase initDBAccount(Application application);

	/**
	 * The DB helper must exist before DBAccount, whose tables read it.
	 */
	final void init(Application application) {
		sharedPref = initSharedPref(application);
		dbHelper = getDbHelper(application, getAppNameEn() + ".db");
		initDBAccount(application);
	}

	final SQLiteDatabase getDb() {
		return dbHelper.getWritableDatabase();
	}

	final SharedPrefBase getSharedPref() {
		return sharedPref;
	}

	/**
	 * Forgets the stored login, empties MainDO (the logout watchers are told), closes every
	 * activity and opens the login.
	 */
	public void loginOut(Activity mContext) {
		sharedPref.removeLogin();
		getMainDO().loginOut();
		AppManager.getAppManager().finishAllActivity();
		mContext.startActivity(new Intent(mContext, getActLogin()));
	}
}
