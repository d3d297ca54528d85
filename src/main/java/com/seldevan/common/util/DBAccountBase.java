package com.seldevan.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * Stores a login in the main (department) and user rows, remembers it for the next start and
 * fills MainDO from those rows. The app adds its own columns through the hooks.
 */
public abstract class DBAccountBase extends DBBase {
	private final BbgConfigCommon _config;

	protected DBAccountBase(Context context) {
		super(context);
		_config = BbgApplication.getConfig(context);
	}

	/**
	 * The app's user columns, each followed by a comma; they follow idloc (column 0) in the user
	 * cursor handed to MainDO.init.
	 */
	public abstract String getInitUserParams();

	/**
	 * The app's main columns, each followed by a comma; they lead the main cursor handed to
	 * MainDO.init.
	 */
	public abstract String getInitDpmParams();

	protected abstract void fillDpmOfLoginSuc(ContentValues values, JSONObject mJson);

	protected abstract void fillUserOfLoginSuc(ContentValues values, JSONObject mJson);

	protected abstract void addUserFinish(long idloc, JSONObject mJson);

	protected abstract void updateUserFinish(long idloc, JSONObject mJson);

	protected abstract void addMainFinish(long idloc, JSONObject mJson);

	protected abstract void updateMainFinish(long idloc, JSONObject mJson);

	/**
	 * Runs after MainDO.init, before the login watchers are told.
	 */
	public abstract void initMainSuc(Cursor curUser, long uidloc, Cursor curDpm, long didloc);

	/**
	 * Stores the "data" of a successful login, {"dpm": {"id", ...}, "user": {"uid", "wid",
	 * "name", ...}}: a row already stored for the same host and id (uid) is updated, otherwise one
	 * is added. Then the login is remembered and MainDO filled.
	 */
	public final void loginSuc(JSONObject data) {
		JSONObject joDpm = data.optJSONObject("dpm");
		JSONObject joUser = data.optJSONObject("user");
		String hostId = Short.toString(_config.getHostId());

		ContentValues values = new ContentValues();
		long id = joDpm.optLong("id");
		values.put("host_id", _config.getHostId());
		values.put("id", id);
		fillDpmOfLoginSuc(values, joDpm);
		long didloc = getIdloc("select idloc from main where host_id = ? and id = ?",
				new String[] { hostId, Long.toString(id) });
		if (didloc == 0) {
			didloc = dbm.insert("main", null, values);
			addMainFinish(didloc, joDpm);
		} else {
			dbm.update("main", values, "idloc = ?", new String[] { Long.toString(didloc) });
			updateMainFinish(didloc, joDpm);
		}

		values = new ContentValues();
		long uid = joUser.optLong("uid");
		values.put("fk", didloc);
		values.put("host_id", _config.getHostId());
		values.put("uid", uid);
		values.put("wid", joUser.optLong("wid"));
		values.put("name", joUser.optString("name"));
		fillUserOfLoginSuc(values, joUser);
		long uidloc = getIdloc("select idloc from user where host_id = ? and uid = ?",
				new String[] { hostId, Long.toString(uid) });
		if (uidloc == 0) {
			uidloc = dbm.insert("user", null, values);
			addUserFinish(uidloc, joUser);
		} else {
			dbm.update("user", values, "idloc = ?", new String[] { Long.toString(uidloc) });
			updateUserFinish(uidloc, joUser);
		}

		_config.getSharedPref().setLoginIdloc(uidloc);
		initMain(uidloc);
	}

	/**
	 * Logs in from the local database with the login stored by an earlier run; false when there
	 * is none.
	 */
	public final boolean autoLogin() {
		long uidloc = _config.getSharedPref().getLoginIdloc();
		return uidloc != 0 && initMain(uidloc);
	}

	/**
	 * 0 when no row matches.
	 */
	private long getIdloc(String sql, String[] selectionArgs) {
		Cursor mCursor = dbm.rawQuery(sql, selectionArgs);
		long idloc = mCursor.moveToFirst() ? mCursor.getLong(0) : 0;
		mCursor.close();
		return idloc;
	}

	/**
	 * Fills MainDO from the user row uidloc and its main row, then tells the login watchers.
	 */
	private boolean initMain(long uidloc) {
		Cursor curUser = dbm.rawQuery("select idloc," + getInitUserParams()
				+ "fk,uid,wid,name from user where idloc = ?", new String[] { Long.toString(uidloc) });
		if (!curUser.moveToFirst()) {
			curUser.close();
			return false;
		}
		long didloc = curUser.getLong(curUser.getColumnIndexOrThrow("fk"));
		Cursor curDpm = dbm.rawQuery("select " + getInitDpmParams() + "id from main where idloc = ?",
				new String[] { Long.toString(didloc) });
		if (!curDpm.moveToFirst()) {
			curUser.close();
			curDpm.close();
			return false;
		}
		MainDOBase main = _config.getMainDO();
		main.initBase(curDpm.getLong(curDpm.getColumnIndexOrThrow("id")),
				curUser.getLong(curUser.getColumnIndexOrThrow("uid")),
				curUser.getLong(curUser.getColumnIndexOrThrow("wid")), uidloc,
				curUser.getString(curUser.getColumnIndexOrThrow("name")));
		main.init(curUser, curDpm);
		initMainSuc(curUser, uidloc, curDpm, didloc);
		curUser.close();
		curDpm.close();
		main.login();
		return true;
	}
}
