/*
 * Stores this app's extra account data on top of the shared account store. At login it copies
 * status, tax radio, cldid, aids and type from the server JSON into the user and dpm rows, and
 * keeps the line_detail table in step with the listLineDetail array. When the main data is loaded
 * it fills the MainDO singleton's partner map and ordered line list. MainDO writes its current
 * cldid and aids back through the setters here, on the user row whose idloc is MainDO's getWidloc
 * value.
 */
package com.vellerix.courier.app;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBAccountBase;
import com.vellerix.courier.db.DBPartner;
import com.vellerix.courier.utils.BbgJSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DBAccount extends DBAccountBase {
    /**
     * Set by initDBAccount; getIns returns null until that has run.
     */
    private static DBAccount _db;

    static DBAccount initDBAccount(Application mContext) {
        _db = new DBAccount(mContext);
        return _db;
    }

    public static DBAccount getIns() {
        return _db;
    }

    private DBPartner _dbPartner;
    private MainDO _main = MainDO.getIns();

    protected DBAccount(Context context) {
        super(context);
        _dbPartner = DBPartner.getInstance(context);
    }

    void setCldid(long cldid) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("cldid", cldid);
        dbm.update("user", initialValues, "idloc=?", new String[]{Long.toString(
                _main.getWidloc())});
    }

    void setAids(long[] aids) {
        ContentValues initialValues = new ContentValues();
        // Joins the ids with commas and drops the trailing one, so {5, 9} gives "5,9". An empty
        // array stores an empty string, which MainDO.init reads back as no ids.
        if (aids.length > 0) {
            StringBuilder sb = new StringBuilder();
            int l = aids.length;
            for (int i = 0; i < l; i++) {
                sb.append(aids[i]).append(",");
            }
            initialValues.put("aids", sb.deleteCharAt(sb.length() - 1).toString());
        } else {
            initialValues.put("aids", "");
        }
        dbm.update("user", initialValues, "idloc=?", new String[]{Long.toString(
                _main.getWidloc())});
    }

    @Override
    public String getInitUserParams() {
        return "status,tax_radio,cldid,aids,";
    }

    @Override
    public String getInitDpmParams() {
        return "type,";
    }

    @Override
    protected void fillDpmOfLoginSuc(ContentValues values, JSONObject mJson) {
        values.put("type", BbgJSONUtil.getInt(mJson, "type", 0));
    }

    @Override
    protected void fillUserOfLoginSuc(ContentValues values, JSONObject mJson) {
        values.put("status", BbgJSONUtil.getInt(mJson, "status", 0));
        values.put("tax_radio", BbgJSONUtil.getInt(mJson, "taxRadio", 0));

        values.put("cldid", BbgJSONUtil.getLong(mJson, "cldid"));
        String sAids = BbgJSONUtil.getString(mJson, "aids");
        if (sAids != null) {
            // Drops the first and last characters, so a value like "[3,7]" is stored as "3,7", the
            // comma list that MainDO.init splits.
            values.put("aids", sAids.substring(1, sAids.length() - 1));
        }
    }

    @Override
    protected void addUserFinish(long idloc, JSONObject mJson) {
    }

    @Override
    protected void updateUserFinish(long idloc, JSONObject mJson) {
    }

    @Override
    protected void addMainFinish(long idloc, JSONObject mJson) {
        JSONArray arrayLineDetail = BbgJSONUtil.getJSONArray(mJson, "listLineDetail");
        if (arrayLineDetail != null) {
            JSONObject jo;
            ContentValues initialValues = new ContentValues();
            // One ContentValues is reused: fk stays set for every row, while id, name and sn are
            // overwritten on each pass.
            initialValues.put("fk", idloc);
            for (int i = 0, l = arrayLineDetail.length(); i < l; i++) {
            	jo = BbgJSONUtil.getJSONObjectAt(arrayLineDetail,i);
                initialValues.put("id", BbgJSONUtil.getLong(jo, "id"));
                initialValues.put("name", BbgJSONUtil.getString(jo, "name"));
                // The array index becomes sn, which initMainSuc sorts by to restore the server
                // order.
                initialValues.put("sn", i);
                dbm.insert("line_detail", null, initialValues);
            }
        }
    }

    @Override
    protected void updateMainFinish(long idloc, JSONObject mJson) {
        // Deleting the old rows for this idloc first keeps the re-insert from duplicating entries.
        dbm.delete("line_detail", "fk = ?", new String[]{Long.toString(idloc)});
        addMainFinish(idloc, mJson);
    }

    @Override
    public void initMainSuc(Cursor curUser, long uidloc, Cursor curDpm, long didloc) {
        // Partners are loaded before the line list. initLineDetail then turns the sn-ordered rows
        // into MainDO's list and current position.
        _main.initPartner(_dbPartner);
        Cursor mCur = dbm.rawQuery("select id,name from line_detail where fk = ? order by sn asc",
                new String[]{Long.toString(didloc)});
        _main.initLineDetail(mCur);
    }
}
