package com.vellerix.courier.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.vellerix.courier.AppTest;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The local database's schema, fresh and upgraded. */
public class DBHelperTest extends AppTest {

	/** Columns the queries of DBOrder, DBOrderGoods, DBPartner and DBAccount(Base) read or write. */
	private static final String[][] USED = {
			{ "order_info", "idloc id sn type fk uid name tel addr bid pay_method total order_time code status remark"
					+ " time sync_remote addr_pre tag time_begin time_end" },
			{ "order_goods", "idloc fk gid name num unit status comp" },
			{ "order_goods_comp", "fk comp num type" },
			{ "partner", "cid pid name tel addr lng lat" },
			{ "main", "idloc id host_id type" },
			{ "user", "idloc fk host_id uid wid name status tax_radio cldid aids" },
			{ "line_detail", "id fk name sn" } };

	/** The schema of version 1: today's tables without the columns that onUpgrade adds. */
	private static final String[] VERSION_1 = {
			"create table order_info (idloc integer primary key autoincrement, id integer, sn integer, type integer,"
					+ " fk integer, uid integer, name text, tel text, addr text, lng real, lat real, pay_method integer,"
					+ " time_expe integer, cour_fee integer, remark text, status integer, total integer,"
					+ " order_time integer, tag integer, bid integer, sync_remote numeric)",
			"create table order_goods (idloc integer primary key autoincrement, id integer, fk integer, gid integer,"
					+ " name text, num integer, unit text, price integer, status integer)",
			"create table order_goods_comp (idloc integer primary key autoincrement, fk integer, comp text,"
					+ " num integer, type integer, price integer)",
			"create table partner (idloc integer primary key autoincrement, cid integer, pid integer, name text,"
					+ " tel text, addr text, lng real, lat real)",
			"create table line_detail (idloc integer primary key autoincrement, id integer, fk integer, name text,"
					+ " sn integer)",
			"create table main (idloc integer primary key autoincrement, id integer, host_id integer, name text,"
					+ " type integer)",
			"create table user (idloc integer primary key autoincrement, fk integer, host_id integer, wid integer,"
					+ " uid integer, account text, passwd text, job integer, perm integer, tax_radio integer,"
					+ " cldid integer, aids text, status integer, sn integer)",
			"insert into user (fk, host_id, wid, uid, aids) values (1, 0, 501, 1001, '3001')" };

	/**
	 * Both tests take the helper here. The upgrade test keeps the instance it got, so reopening it
	 * reaches the replaced file.
	 */
	private static DBHelper helper() {
		return DBHelper.getInstance(null, null);
	}

	/** table -> its columns as "name type pk" */
	private static Map<String, Set<String>> schema(SQLiteDatabase db) {
		// TreeMap and TreeSet make equals ignore order, so only names, declared types and pk flags
		// decide the comparison.
		Map<String, Set<String>> schema = new TreeMap<String, Set<String>>();
		// sqlite_sequence (the autoincrement bookkeeping table) and android_metadata (added by
		// Android) are left out, so only the app's tables are compared.
		Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table'"
				+ " and name not in ('sqlite_sequence', 'android_metadata')", null);
		while (tables.moveToNext()) {
			Set<String> columns = new TreeSet<String>();
			Cursor c = db.rawQuery("pragma table_info(" + tables.getString(0) + ")", null);
			while (c.moveToNext()) {
				columns.add(c.getString(1) + " " + c.getString(2) + " " + c.getInt(5));
			}
			c.close();
			schema.put(tables.getString(0), columns);
		}
		tables.close();
		return schema;
	}

	@Test
	public void freshDatabaseHasEveryColumnTheQueriesUse() {
		SQLiteDatabase db = helper().getReadableDatabase();
		for (String[] table : USED) {
			Set<String> names = new TreeSet<String>();
			Cursor c = db.rawQuery("pragma table_info(" + table[0] + ")", null);
			while (c.moveToNext()) {
				names.add(c.getString(1));
			}
			c.close();
			for (String column : table[1].split(" ")) {
				// The message names table.column, so a failure shows which column is missing.
				assertTrue(table[0] + "." + column, names.contains(column));
			}
		}
	}

	@Test
	public void version1DatabaseUpgradesToTheFreshSchema() {
		DBHelper helper = helper();
		Map<String, Set<String>> fresh = schema(helper.getReadableDatabase());
		// Closed first so that the file can be deleted and the helper opens it again later.
		helper.close();
		File file = RuntimeEnvironment.getApplication().getDatabasePath(helper.getDatabaseName());
		// Must succeed; otherwise the helper would reopen the fresh file and the test would prove
		// nothing.
		assertTrue(SQLiteDatabase.deleteDatabase(file));
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String sql : VERSION_1) {
			old.execSQL(sql);
		}
		// Sets SQLite's user_version. SQLiteOpenHelper compares it with its own version and runs
		// onUpgrade on the next open.
		old.setVersion(1);
		old.close();

		// This open runs onUpgrade from version 1 on the hand-built file.
		SQLiteDatabase db = helper.getWritableDatabase();
		assertEquals(fresh, schema(db));
		// The stored row stays, and gets udid 0.
		assertEquals("1001|0|3001", DatabaseUtils.stringForQuery(db, "select uid||'|'||udid||'|'||aids from user", null));
	}
}
