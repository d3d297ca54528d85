/*
 * Reads and writes order rows in "order_info" through one shared instance. It has two families of
 * calls: OrderBean rows keyed by id and type together, and OrderBeanCourPhone rows keyed by id
 * alone, whose reads are filtered by the uid held in MainDO. Goods rows belong to DBOrderGoods.
 * Inserting an OrderBean writes its goods through it, and del removes them before the order row.
 * The sync methods set sync_remote and stamp the current time.
 */
package com.seldevan.courier.order;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.bean.OrderBeanCourPhone;

import java.util.ArrayList;
import java.util.List;

public final class DBOrder extends DBBase {

	private static DBOrder ins;
	private final DBOrderGoods _dbOrderGoods;

	protected DBOrder(Context context) {
		super(context);
		_dbOrderGoods = DBOrderGoods.getIns(context);
	}

	/**
	 * The first context passed builds the instance. Later calls return that same instance whatever
	 * context they pass.
	 */
	public final static DBOrder getIns(Context mContext) {
		if (ins == null)
			ins = new DBOrder(mContext);
		return ins;
	}

	/**
	 * Fills the bean from the first matching row only. When nothing matches, the bean is left as
	 * it was.
	 */
	public void getOrderDetail(OrderBean orderBean) {
		Cursor mCursor = dbm
				.rawQuery(
						"select uid,total,remark from order_info where id=? and type=?",
						getOrderArgs(orderBean));
		if (mCursor.moveToNext())
			orderBean.setDetail(mCursor);
		mCursor.close();
	}

	/**
	 * Existence is judged on id and type together, so the same id with another type gets its own
	 * row.
	 */
	public void insertOrUpdate(OrderBean orderBean) {
		if (isExist(orderBean)) {
			updateDetail(orderBean);
		} else {
			// Goods rows are written only on first insert. An update rewrites just the detail
			// columns.
			insertDetail(orderBean);
		}
	}

	private void insertDetail(OrderBean orderBean) {
		ContentValues values = getValuesOfDetail(orderBean);
		insert(orderBean, values);
	}

	/**
	 * id and type are added only here, not in getValuesOfDetail, so updateDetail never rewrites
	 * the key columns.
	 */
	private void insert(OrderBean orderBean, ContentValues values) {
		values.put("id", orderBean.getId());
		values.put("type", orderBean.getType());
		dbm.insert("order_info", null, values);
		_dbOrderGoods.batchInsert(orderBean);
	}

	private void updateDetail(OrderBean orderBean) {
		ContentValues values = getValuesOfDetail(orderBean);
		dbm.update("order_info", values, "id=? and type=?",
				getOrderArgs(orderBean));
	}

	private ContentValues getValuesOfDetail(OrderBean orderBean) {
		ContentValues values = new ContentValues();
		values.put("uid", orderBean.getUid());
		values.put("total", orderBean.getTotal());
		values.put("remark", orderBean.getRemark());
		values.put("sn", orderBean.getSn());
		values.put("addr", orderBean.getAddr());
		values.put("tel", orderBean.getTel());
		values.put("fk", orderBean.getFk());
		values.put("tag", orderBean.getTag());
		return values;
	}

	/**
	 * getId() must be non-null, since toString() is called on it.
	 */
	private boolean isExist(OrderBean orderBean) {
		return isExist("select idloc from order_info where id = ? and type = ?",
				new String[] { orderBean.getId().toString(),
						Integer.toString(orderBean.getType()) });
	}

	private boolean isExist(String sql, String[] selectionArgs) {
		Cursor mCursor = dbm.rawQuery(sql, selectionArgs);
		boolean exist = mCursor.getCount() > 0;
		mCursor.close();
		return exist;
	}

	private String[] getOrderArgs(OrderBean orderBean) {
		return new String[] { orderBean.getId().toString(),
				Integer.toString(orderBean.getType()) };
	}

	/**
	 * uid is taken from MainDO, not from the bean, so the row belongs to whichever user is current
	 * at insert time.
	 */
	public long insert(OrderBeanCourPhone orderBean) {
		ContentValues values = new ContentValues();
		values.put("id", orderBean.getId());
		values.put("sn", orderBean.getSn());
		values.put("type", orderBean.getType());
		values.put("uid", MainDO.getIns().getUid());
		values.put("name", orderBean.getName());
		values.put("tel", orderBean.getTel());
		values.put("addr", orderBean.getAddr());
		values.put("pay_method", orderBean.getPayMethod());
		values.put("total", orderBean.getTotal());
		values.put("code", orderBean.getCode());
		values.put("status", orderBean.getStatus());
		values.put("order_time", orderBean.getOrderTime());
		return dbm.insert("order_info", null, values);
	}

	/**
	 * Only status and time change. The bean's order time goes into "time" here, while insert puts
	 * it into "order_time".
	 */
	public void update(OrderBeanCourPhone orderBean) {
		ContentValues values = new ContentValues();
		values.put("status", orderBean.getStatus());
		values.put("time", orderBean.getOrderTime());
		dbm.update("order_info", values,
				"id=?", new String[] { ""
						+ orderBean.getId() });
	}

	/**
	 * Unlike the OrderBean variant, existence is checked on id alone, ignoring type.
	 */
	public void insertOrUpdate(OrderBeanCourPhone orderBean) {
		if (isExist(orderBean.getId())) {
			update(orderBean);
		} else {
			insert(orderBean);
		}
	}

	/**
	 * Only rows of the current uid are returned, with the highest id first.
	 */
	public List<OrderBeanCourPhone> get() {
		List<OrderBeanCourPhone> list = new ArrayList<OrderBeanCourPhone>();
		Cursor mCursor = dbm.rawQuery(
				"select id, sn, type, name, tel, addr, bid, pay_method, total, order_time, code, status from order_info where uid = ? order by id desc",
				new String[] { Long.toString(MainDO.getIns().getUid()) });
		while (mCursor.moveToNext()) {
			list.add(new OrderBeanCourPhone(mCursor));
		}
		mCursor.close();
		return list;
	}

	/**
	 * Substring match: a tel of 555 becomes the pattern %555%, so any stored tel containing 555
	 * matches. Any % or _ inside tel also acts as a wildcard.
	 */
	public List<OrderBeanCourPhone> searchOrderByContact(String tel) {
		List<OrderBeanCourPhone> list = new ArrayList<OrderBeanCourPhone>();
		Cursor mCursor = dbm
				.rawQuery(
						"select id, sn, type,name, tel, addr, bid, pay_method, total, order_time, code, status from order_info where uid = ? and tel like ? order by id desc",
						new String[] { Long.toString(MainDO.getIns().getUid()),
								"%" + tel + "%" });
		while (mCursor.moveToNext()) {
			list.add(new OrderBeanCourPhone(mCursor));
		}
		mCursor.close();
		return list;
	}

	/**
	 *
	 * @param orderId
	 * @param status
	 *            订单物品状态
	 */
	@Deprecated
	public void update(long orderId, int status) {
		// The same status goes to every goods row of the order and then to the order row.
		// Exceptions are printed and swallowed, so if the second update fails, the first one stays
		// applied.
		ContentValues values = new ContentValues();
		values.put("status", status);
		try {
			dbm.update("order_goods", values, "fk=?", new String[] { ""
					+ orderId });
			dbm.update("order_info", values,
					"id=?",
					new String[] { "" + orderId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isExist(long orderId) {
		String sql = "select idloc from order_info where id = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[] { "" + orderId });
		boolean exist = mCursor.getCount() > 0;
		mCursor.close();
		return exist;
	}

	/**
	 * count 订单
	 */
	public int count(int status) {
		// Counts rows of every uid, since there is no uid filter. Returns 0 if the cursor yields
		// no row.
		String sql = "select count(*) from order_info where status = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[] { "" + status });
		int count = mCursor.moveToNext() ? mCursor.getInt(0) : 0;
		mCursor.close();
		return count;
	}

	public long[] getOrderIdList(int status) {
		String sql = "select id from order_info where status = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[] { "" + status });
		// Sized from getCount() before reading, so the array length equals the row count.
		long[] ids = new long[mCursor.getCount()];
		int i = 0;
		while (mCursor.moveToNext())
			ids[i++] = mCursor.getLong(0);
		mCursor.close();
		return ids;
	}

	/**
	 * Goods rows are removed first, keyed by the order's id, and only then the order rows.
	 */
	public void del(OrderBean orderBean) {
		// Only ids that really exist in order_info with this type have their goods deleted. Goods
		// of an id with no matching order row are left alone.
		String[] whereArgs = getOrderArgs(orderBean);
		Cursor mCursor = dbm.rawQuery(
				"select id from order_info where id = ? and type = ?",
				whereArgs);
		while (mCursor.moveToNext())
			_dbOrderGoods.del(mCursor.getString(0));
		mCursor.close();
		dbm.delete("order_info", "id = ? and type = ?", whereArgs);
	}

	public void sycnToRemote(long orderId) {
		ContentValues values = new ContentValues();
		values.put("sync_remote", true);
		values.put("time", System.currentTimeMillis());
		dbm.update("order_info", values, "id=?", new String [] {orderId + ""});
	}

	/**
	 * One ContentValues is reused, so every row gets the same timestamp. An empty array updates
	 * nothing.
	 */
	public void batchSycnToRemote(long[] ids) {
		ContentValues values = new ContentValues();
		values.put("sync_remote", true);
		values.put("time", System.currentTimeMillis());
		for (long id : ids) {
			dbm.update("order_info", values,
					"id=?", new String[] { id + "" });
		}
	}
}
