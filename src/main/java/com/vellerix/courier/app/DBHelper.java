/*
 * Creates and upgrades the app's SQLite schema at version 4 through a single shared helper.
 * onCreate builds the order, goods, goods component, partner, line detail, main and user tables.
 * It then runs the version 3 to 4 upgrade step, so a fresh install ends with the same columns as
 * an upgraded one. onUpgrade walks the steps from the old version forward by switch fall-through.
 * Every statement goes through execSQL, which runs it, logs and swallows a SQLException, and
 * empties the shared StringBuilder for the next statement.
 */
package com.vellerix.courier.app;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    private static DBHelper mDbHelper = null;
    private static final int DB_VERSION = 4;

    private DBHelper(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
    }

    /**
     * Lazily creates the single instance; the context and dbName of the first call are kept, and
     * later arguments are ignored.
     */
    static DBHelper getInstance(Context context, String dbName) {
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(context, dbName);
        }
        return mDbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All tables reuse this one builder. That works only because execSQL empties it after each
        // statement; otherwise the next create would be appended to the previous one.
        StringBuilder stringSql = new StringBuilder("create table order_info (");
        stringSql.append("idloc integer primary key autoincrement,")
                .append("id integer,")
                .append("sn integer,")
                .append("type integer,")
                .append("fk integer,")
                .append("uid integer,")
                .append("name text,")
                .append("tel text,")
                .append("addr text,")
                .append("lng real,")
                .append("lat real,")
                .append("pay_method integer,")
                .append("time_expe integer,")
                .append("cour_fee integer,")
                .append("remark text,")
                .append("status integer,")
                .append("total integer,")
                .append("order_time integer,")
                .append("tag integer,")
                .append("bid integer,")
                .append("sync_remote numeric);");
        execSQL(db, stringSql);

        stringSql.append("create table order_goods (")
                .append("idloc integer primary key autoincrement,")
                .append("id integer,")
                .append("fk integer,")
                .append("gid integer,")
                .append("name text,")
                .append("num integer,")
                .append("unit text,")
                .append("price integer,")
                .append("status integer);");
        execSQL(db, stringSql);
        stringSql.append("create table order_goods_comp (")
                .append("idloc integer primary key autoincrement,")
                .append("fk integer,")
                .append("comp text,")
                .append("num integer,")
                .append("type integer,")
                .append("price integer);");
        execSQL(db, stringSql);

        stringSql.append("create table partner (")
                .append("idloc integer primary key autoincrement,")
                .append("cid integer,")
                .append("pid integer,")
                .append("name text,")
                .append("tel text,")
                .append("addr text,")
                .append("lng real,")
                .append("lat real);");
        execSQL(db, stringSql);

        stringSql.append("create table line_detail (")
                .append("idloc integer primary key autoincrement,")
                .append("id integer,")
                .append("fk integer,")
                .append("name text,")
                .append("sn integer);");
        execSQL(db, stringSql);

        stringSql.append("create table main (")
                .append("idloc integer primary key autoincrement,")
                .append("id integer,")
                .append("host_id integer,")
                .append("name text,")
                .append("type integer);");
        execSQL(db, stringSql);

        // The user table already has udid, tel and name, which is why onCreate starts the upgrade
        // at version 3 and skips the 1 to 2 and 2 to 3 steps.
        stringSql.append("create table user (")
                .append("idloc integer primary key autoincrement,")
                .append("fk integer,")
                .append("host_id integer,")
                .append("wid integer,")
                .append("uid integer,")
                .append("udid integer,")
                .append("name text,")
                .append("tel text,")
                .append("account text,")
                .append("passwd text,")
                .append("job integer,")
                .append("perm integer,")
                .append("tax_radio integer,")
                .append("cldid integer,")
                .append("aids text,")
                .append("status integer,")
                .append("sn integer);");
        execSQL(db, stringSql);
        // Columns added after version 3 come from the upgrade steps.
        onUpgrade(db, 3, DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuilder stringSql = new StringBuilder();
        // No case ends with break, so control falls through every later step: oldVersion 1 runs
        // all three steps, 2 runs the last two, and 3 runs only the last. newVersion is not read,
        // and any other oldVersion does nothing.
        switch (oldVersion) {
            case 1:
                // 1-2
                stringSql.append("alter table user add udid integer;");
                execSQL(db, stringSql);
                // Gives rows that existed before the new column a udid of 0 instead of null.
                stringSql.append("update user set udid = 0");
                execSQL(db, stringSql);
            case 2:
                // 2-3
                stringSql.append("alter table user add tel text;");
                execSQL(db, stringSql);
                stringSql.append("alter table user add name text;");
                execSQL(db, stringSql);
            case 3:
                // 3-4
                stringSql.append("alter table order_info add time integer;");
                execSQL(db, stringSql);
                stringSql.append("alter table order_info add code integer;");
                execSQL(db, stringSql);
                stringSql.append("alter table order_info add addr_pre text;");
                execSQL(db, stringSql);
                stringSql.append("alter table order_info add time_begin text;");
                execSQL(db, stringSql);
                stringSql.append("alter table order_info add time_end text;");
                execSQL(db, stringSql);
                stringSql.append("alter table order_goods add comp text;");
                execSQL(db, stringSql);
            default:
                break;
        }
    }

    /**
     * A failing statement is logged with its SQL and its stack trace is printed, then work
     * continues, so one bad statement does not stop the rest of a create or upgrade sequence.
     */
    private void execSQL(SQLiteDatabase db, StringBuilder stringSql) {
        try {
            db.execSQL(stringSql.toString());
        } catch (SQLException e) {
            Log.d("DBHelper", stringSql.toString());
            e.printStackTrace();
        }
        // Runs whether or not the statement failed, so the caller can append the next statement to
        // the same builder.
        stringSql.delete(0, stringSql.length());
    }
}
