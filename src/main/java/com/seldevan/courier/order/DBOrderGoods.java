/*
 * Stores the goods lines of orders in "order_goods" and each line's components in
 * "order_goods_comp". Goods rows link to the order id through fk, and component rows link through
 * fk to the goods row's idloc. DBOrder calls batchInsert on first insert and del before dropping
 * an order. Reads rebuild OrderGoodsBean arrays with their nested components. The statistics
 * queries group goods by gid, and updateGoodsStatus moves goods between statuses and flags orders
 * that have no goods left in the old status.
 */
package com.seldevan.courier.order;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;

import java.util.ArrayList;
import java.util.List;

public final class DBOrderGoods extends DBBase {

	/**
	 * Created on the first getIns call and reused afterwards.
	 */
	private static DBOrderGoods ins;

	protected DBOrderGoods(Context context) {
		super(context);
	}

	public final static DBOrderGoods getIns(Context mContext) {
		if (ins == null)
			ins = new DBOrderGoods(mContext);
		return ins;
	}

	private void insert(Long orderId, int type, OrderGoodsBean goods) {
		ContentValues values = new ContentValues();
		values.put("fk", orderId);
		values.put("gid", goods.getGid());
		values.put("name", goods.getName());
		values.put("unit", goods.getUnit());
		values.put("num", goods.getAmount());
		values.put("status", goods.getStatus());

		// The returned row id becomes the components' fk, so components can only be written after
		// this insert.
		long orderGoodsId = dbm.insert("order_goods", null, values);

		// skip a comp list that only holds a single empty entry
		if (goods.getCompList() != null
				&& (goods.getCompList().length >= 2 || !goods.getCompList()[0]
						.isEmpty())) {
			// A single non-empty entry is written; two entries are written even if both are empty.
			batchInsertComp(orderGoodsId, goods.getCompList());
		}
	}

	private void batchInsertComp(long orderGoodsId, OrderGoodsBean.ItemComp[] compList) {
		for (int i = 0; i < compList.length; i++) {
			insertComp(orderGoodsId, compList[i]);
		}
	}

	private long insertComp(long orderGoodsId, OrderGoodsBean.ItemComp comp) {
		ContentValues values = new ContentValues();
		values.put("fk", orderGoodsId);
		values.put("comp", comp.getComp());
		values.put("num", comp.getAmount());
		values.put("type", comp.getType());
		return dbm.insert("order_goods_comp", null, values);
	}

	/**
	 * getGoodsList() must be non-null. Goods are inserted in list order.
	 */
	void batchInsert(OrderBean orderBean) {
		Long orderId = orderBean.getId();
		int type = orderBean.getType();
		for (OrderGoodsBean goods : orderBean.getGoodsList())
			insert(orderId, type, goods);
	}

	/**
	 * Returns null, not an empty array, when the order has no goods. OrderGoodsBean reads idloc,
	 * name, num and unit from the row.
	 */
	OrderGoodsBean[] getOrderGoodsList(Long orderId, int orderType) {
		String sql = "select idloc,name,num,unit from order_goods where fk = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[] { orderId.toString() });
		if (mCursor.getCount() > 0) {
			OrderGoodsBean[] beans = new OrderGoodsBean[mCursor.getCount()];
			int i = 0;
			OrderGoodsBean.ItemComp[] compList;
			while (mCursor.moveToNext()) {
				// One extra query per goods row, keyed by the goods idloc in column 0, runs while
				// the outer cursor is still open.
				compList = getCompList(mCursor.getLong(0));
				beans[i++] = new OrderGoodsBean(mCursor, compList);
			}
			mCursor.close();
			return beans;
		}
		mCursor.close();
		return null;
	}

	/**
	 * Returns null when a goods row has no components.
	 */
	private OrderGoodsBean.ItemComp[] getCompList(long orderGoodsId) {
		String sql = "select comp,num,type from order_goods_comp where fk = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[] { orderGoodsId + "" });
		if (mCursor.getCount() > 0) {
			OrderGoodsBean.ItemComp[] comps = new OrderGoodsBean.ItemComp[mCursor.getCount()];
			int i = 0;
			while (mCursor.moveToNext()) {
				comps[i++] = new OrderGoodsBean.ItemComp(mCursor.getString(0), mCursor.getInt(1), mCursor.getInt(2));
			}
			mCursor.close();
			return comps;
		}
		mCursor.close();
		return null;
	}

	public List<BeanStatGoodsItem> statGoodsList(int status) {
		// Joins goods to orders on goods fk = order id and sums num per gid across all orders. For
		// example, two orders each holding 2 of gid 7 give one item with amount 4. Column 2,
		// order_info.fk, becomes sName.
		Cursor mCursor = dbm
				.rawQuery(
						"select gid,order_goods.name, order_info.fk,sum(num),unit from order_info,order_goods where order_goods.status = ? and order_goods.fk = order_info.id group by gid order by order_info.fk",
						new String[] { status + "" });
		List<BeanStatGoodsItem> goodsList = new ArrayList<BeanStatGoodsItem>();
		while (mCursor.moveToNext()) {
			goodsList.add(new BeanStatGoodsItem(mCursor.getLong(0), mCursor.getString(1),
					mCursor.getString(2), mCursor.getFloat(3), mCursor.getString(4)));
		}
		mCursor.close();
		return goodsList;
	}

	public List<BeanStatGoodsOrderItem> statGoodsOrderList(long gid) {
		// The status is fixed to ORDER_STATUS_COUR_ORDER, not passed in, and rows are ordered by
		// the goods comp column.
		Cursor mCursor = dbm
				.rawQuery(
						"select o.idloc, g.fk,sn,addr_pre,addr,tel,o.fk,num,remark,tag,g.status,o.time_begin,o.time_end,g.comp from order_info o,order_goods g where g.status = ? and gid = ? and o.id = g.fk order by g.comp",
						new String[] {
								Integer.toString(OrderStatus.ORDER_STATUS_COUR_ORDER),
								Long.toString(gid) });
		List<BeanStatGoodsOrderItem> orderList = new ArrayList<BeanStatGoodsOrderItem>();
		while (mCursor.moveToNext()) {
			// Positional mapping: column 5 (tel) becomes contact and column 6 (o.fk) becomes
			// sContact. Columns 11 and 12 are the begin and end times.
			orderList.add(new BeanStatGoodsOrderItem(mCursor.getInt(0), mCursor.getLong(1),
					mCursor.getInt(2), mCursor.getString(3), mCursor.getString(4),
					mCursor.getString(5), mCursor.getString(6), mCursor.getInt(7),
					mCursor.getString(8), mCursor.getInt(9), mCursor.getInt(10),
					mCursor.getString(11), mCursor.getString(12), mCursor.getString(13)));
		}
		mCursor.close();
		return orderList;
	}

	/**
	 * An inner, non-static class, so each instance holds its DBOrderGoods. orderList and isShow
	 * start as null and false until a caller sets them.
	 */
	public class BeanStatGoodsItem {
		private long gid;
		private String name, sName;
		private float amount;
		private String unit;
		private List<BeanStatGoodsOrderItem> orderList;
		private boolean isShow;

		public BeanStatGoodsItem(long gid, String name, String sName,
				float amount, String unit) {
			super();
			this.gid = gid;
			this.name = name;
			this.sName = sName;
			this.amount = amount;
			this.unit = unit;
		}

		public long getGid() {
			return gid;
		}

		public String getName() {
			return name;
		}

		public String getsName() {
			return sName;
		}

		public float getAmount() {
			return amount;
		}

		public void setAmount(float amount) {
			this.amount = amount;
		}

		public String getUnit() {
			return unit;
		}

		public List<BeanStatGoodsOrderItem> getOrderList() {
			return orderList;
		}

		public void setOrderList(List<BeanStatGoodsOrderItem> orderList) {
			this.orderList = orderList;
		}

		public boolean isShow() {
			return isShow;
		}

		public void setShow(boolean isShow) {
			this.isShow = isShow;
		}

	}

	public class BeanStatGoodsOrderItem {

		private int orderIdLoc;
		private long orderId;
		private int sn;
		private String addrPre, addr, contact, sContact, remark, courTime, comp;
		private int amount, tag, status;

		public BeanStatGoodsOrderItem(int orderIdLoc, long orderId, int sn,
				String addrPre, String addr, String contact, String sContact,
				int amount, String remark, int tag, int status,
				String timeBegin, String timeEnd, String comp) {
			this.orderIdLoc = orderIdLoc;
			this.orderId = orderId;
			this.sn = sn;
			this.addrPre = addrPre;
			this.addr = addr;
			this.contact = contact;
			this.sContact = sContact;
			this.amount = amount;
			this.remark = remark;
			this.tag = tag;
			this.status = status;
			// courTime stays null without a begin time. "9:00" and "10:00" give "9:00~10:00". A
			// null end is still appended, as the text null.
			if (timeBegin != null) {
				this.courTime = new StringBuilder(timeBegin).append("~")
						.append(timeEnd).toString();
			}
			this.comp = comp;
		}

		public int getOrderIdLoc() {
			return orderIdLoc;
		}

		public long getOrderId() {
			return orderId;
		}

		public int getSn() {
			return sn;
		}

		public String getAddrPre() {
			return addrPre;
		}

		public String getAddr() {
			return addr;
		}

		public String getContact() {
			return contact;
		}

		public String getsContact() {
			return sContact;
		}

		public int getTag() {
			return tag;
		}

		public int getAmount() {
			return amount;
		}

		public String getRemark() {
			return remark;
		}

		public int getStatus() {
			return status;
		}

		public String getCourTime() {
			return courTime;
		}

		public String getComp() {
			return comp;
		}

	}

	/**
	 * Collects the order ids that have goods of this gid in statusPre, moves the gid's goods to
	 * statusEnd, then marks and returns each order with no goods left in statusPre.
	 */
	public List<Long> updateGoodsStatus(long gid, int statusPre, int statusEnd) {
		Cursor mCursor = dbm
				.rawQuery(
						"select fk from order_goods where gid = ? and status = ?",
						new String[] { gid + "", statusPre + "" });
		long[] ids = new long[mCursor.getCount()];
		int i = 0;
		while (mCursor.moveToNext())
			ids[i++] = mCursor.getLong(0);
		mCursor.close();

		List<Long> result = new ArrayList<Long>();
		if (ids.length > 0) {
			ContentValues values = new ContentValues();
			values.put("status", statusEnd);
			// Every goods row of this gid gets statusEnd, whatever its current status.
			dbm.update("order_goods", values, "gid=?", new String[] { gid + "" });

			for (long orderId : ids) {
				mCursor = dbm.rawQuery(
						"select idloc from order_goods where fk = ? "
								+ "and status = ?",
						new String[] { orderId + "", statusPre + "" });
				int left = mCursor.getCount();
				mCursor.close();
				// no goods of this order left in the previous status
				if (left < 1) {
					// values still holds status=statusEnd, so the order row gets that status too,
					// with sync_remote set to false. Example: if order 5 has gid 7 and gid 8 in
					// statusPre, moving gid 7 leaves gid 8, so order 5 is not returned; moving gid
					// 8 later returns it.
					values.put("sync_remote", false);
					dbm.update("order_info", values,
							"id=?",
							new String[] { orderId + "" });
					result.add(orderId);
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Components are keyed by goods idloc, not by order id, so they must be deleted while the
	 * goods rows still exist to find them.
	 */
	void del(String orderId) {
		Cursor mCursor = dbm
				.rawQuery(
						"select idloc from order_goods where fk = ?",
						new String[] { orderId });
		while (mCursor.moveToNext()) {
			dbm.delete("order_goods_comp", "fk = ?",
					new String[] { mCursor.getString(0) });
		}
		mCursor.close();
		dbm.delete("order_goods", "fk = ?",
				new String[] { orderId });
	}
}
