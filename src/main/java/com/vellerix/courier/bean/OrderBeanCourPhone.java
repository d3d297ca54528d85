/*
 * Holds one order shown to a courier, filled from a JSON object or from a twelve-column database
 * row in field order. After construction only status and the checked flag can change, and
 * getSnText formats the serial number according to the order type.
 */
package com.vellerix.courier.bean;

import android.database.Cursor;

import com.seldevan.courier.order.OrderStatus;
import com.vellerix.courier.utils.BbgJSONUtil;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONObject;

public final class OrderBeanCourPhone implements OrderStatus {
	/**
	 * getSnText compares only with TYPE_USER, so every other type gets the leading zero.
	 */
	public static final int TYPE_USER = 0;
	public static final int TYPE_ORDER_SHOP_ONLINE = 1;

	private long id;
	private int sn;
	private int type;
	private String name;
	private String tel;

	private String addr;
	private Long bid;
	private int payMethod;
	private Float total;
	private long orderTime;

	private int code;
	private int status;
	/**
	 * Set only through setChecked; neither constructor loads it, so it starts false.
	 */
	private boolean isChecked;

	public OrderBeanCourPhone(JSONObject jo) {
		id = JSONUtil.getLong(jo, "id");
		sn = JSONUtil.getInt(jo, "sn");
		type = JSONUtil.getInt(jo, "type");
		orderTime = BbgJSONUtil.getLong(jo, "orderTime");
		payMethod = JSONUtil.getInt(jo, "payMethod");
		total = JSONUtil.getFloat(jo, "total");

		name = JSONUtil.getString(jo, "name");
		// The phone number is read from the "contact" key.
		tel = JSONUtil.getString(jo, "contact");
		addr = JSONUtil.getString(jo, "addr");
		bid = JSONUtil.getLong(jo, "bid");

		code = JSONUtil.getInt(jo, "code");
		status = JSONUtil.getInt(jo, "status");
	}

	/**
	 * Columns: 0 id, 1 sn, 2 type, 3 name, 4 tel, 5 addr, 6 bid, 7 payMethod, 8 total, 9
	 * orderTime, 10 code, 11 status.
	 */
	public OrderBeanCourPhone(Cursor mCursor) {
		id = mCursor.getLong(0);
		sn = mCursor.getInt(1);
		type = mCursor.getInt(2);
		name = mCursor.getString(3);
		tel = mCursor.getString(4);

		addr = mCursor.getString(5);
		bid = mCursor.getLong(6);
		payMethod = mCursor.getInt(7);
		total = mCursor.getFloat(8);
		orderTime = mCursor.getLong(9);

		code = mCursor.getInt(10);
		status = mCursor.getInt(11);
	}

	public long getId() {
		return id;
	}

	public int getSn() {
		return sn;
	}

	public String getSnText() {
		// Example: sn 15 gives "15" for TYPE_USER and "015" for any other type.
		return type == TYPE_USER ? ("" + sn) : ("0" + sn);
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getTel() {
		return tel;
	}

	public String getAddr() {
		return addr;
	}

	public Long getBid() {
		return bid;
	}

	public int getPayMethod() {
		return payMethod;
	}

	public Float getTotal() {
		return total;
	}

	public long getOrderTime() {
		return orderTime;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getCode() {
		return code;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
