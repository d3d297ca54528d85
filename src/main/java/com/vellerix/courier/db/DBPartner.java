/*
 * Stores courier stations in the local partner table under the current courier's id and reads them
 * back as a map keyed by pid. insert writes the row and then passes the station to
 * MainDO.addPartner.
 */
package com.vellerix.courier.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.bean.BeanPartner;

import java.util.HashMap;
import java.util.Map;

public final class DBPartner extends DBBase {
	private static DBPartner _dbPartner;

	// 快递员
	private MainDO mCour = MainDO.getIns();

	protected DBPartner(Context context) {
		super(context);
	}

	/**
	 * Lazy singleton: the first caller's Context is kept and later ones are ignored.
	 */
	public static DBPartner getInstance(Context mContext) {
		if (_dbPartner == null)
			_dbPartner = new DBPartner(mContext);
		return _dbPartner;
	}

	/**
	 * 插入新快递站
	 *
	 * @param partner
	 */
	public void insert(BeanPartner partner) {
		ContentValues values = new ContentValues();
		// cid comes from the courier held in MainDO, not from the partner.
		values.put("cid", mCour.getId());
		values.put("pid", partner.getPid());
		values.put("name", partner.getName());
		values.put("addr", partner.getPaddr());
		values.put("tel", partner.getPtel());
		values.put("lng", partner.getPlng());
		values.put("lat", partner.getPlat());

		dbm.insert("partner", null, values);
		mCour.addPartner(partner);
	}

	/**
	 * 查询快递站
	 *
	 * @param cid
	 */
	public Map<Long, BeanPartner> getMapPartner(Long cid) {
		Cursor mCursor = dbm
				.rawQuery(
						"select pid, name, tel, addr, lng, lat from partner where cid = ?",
						new String[] { cid.toString() });

		Map<Long, BeanPartner> map = new HashMap<Long, BeanPartner>(
				mCursor.getCount());
		// 遍历游标
		while (mCursor.moveToNext()) {
			// Column 0 (pid) is the map key while BeanPartner reads columns 1 to 5; if a pid
			// repeats, only its last row is kept.
			map.put(mCursor.getLong(0), new BeanPartner(mCursor));
		}
		mCursor.close();
		return map;
	}
}
