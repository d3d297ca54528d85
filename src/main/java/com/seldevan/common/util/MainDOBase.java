package com.seldevan.common.util;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in account: department id, user ids, the local user row and the user's name. Filled
 * by DBAccountBase after a login; the watchers hear of each login and logout.
 */
public abstract class MainDOBase {
	private long id;
	private long uid;
	private long wid;
	private long widloc;
	private String name;

	private final List<LoginWatcher> listLoginWatcher = new ArrayList<LoginWatcher>();
	private final List<LoginOutWatcher> listLoginOutWatcher = new ArrayList<LoginOutWatcher>();

	/**
	 * Department (main row) id.
	 */
	public final long getId() {
		return id;
	}

	public final long getUid() {
		return uid;
	}

	public final long getWid() {
		return wid;
	}

	/**
	 * Local id (idloc) of the user row.
	 */
	public final long getWidloc() {
		return widloc;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Reads the app's own columns: curUser and curDpm stand on the rows, their leading columns
	 * come from DBAccountBase.getInitUserParams and getInitDpmParams.
	 */
	public abstract void init(Cursor curUser, Cursor curDpm);

	/**
	 * Drops the app's own state at logout.
	 */
	protected abstract void clear();

	public final void addLoginWatcher(LoginWatcher watcher) {
		listLoginWatcher.add(watcher);
	}

	public final void addLoginOutWatcher(LoginOutWatcher watcher) {
		listLoginOutWatcher.add(watcher);
	}

	final void initBase(long id, long uid, long wid, long widloc, String name) {
		this.id = id;
		this.uid = uid;
		this.wid = wid;
		this.widloc = widloc;
		this.name = name;
	}

	final void login() {
		for (LoginWatcher watcher : listLoginWatcher) {
			watcher.login();
		}
	}

	final void loginOut() {
		initBase(0, 0, 0, 0, null);
		clear();
		for (LoginOutWatcher watcher : listLoginOutWatcher) {
			watcher.loginOut();
		}
	}

	public interface LoginWatcher {
		void login();
	}

	public interface LoginOutWatcher {
		void loginOut();
	}
}
