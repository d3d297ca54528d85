/*
 * Holds one courier station, built from either of two server JSON shapes or from a local table
 * row. It also keeps a list of outgoing orders that is set from outside, and a count of orders
 * added since resetNumNew. addOrder and addOrderNew insert at the front of that list and raise
 * numNew.
 */
package com.vellerix.courier.bean;

import android.database.Cursor;

import com.seldevan.courier.order.OrderBean;
import com.vellerix.courier.utils.BbgJSONUtil;

import java.util.List;

import org.json.JSONObject;

public final class BeanPartner {
	private long id;
	private String name;
	private String ptel;
	private String paddr;
	private Long pid;
	private Double plng;
	private Double plat;
	private int status;// 快递站状态
	private int stag;// 快递站标签
	private int mode;// 发件模式

	// 新订单数量
	private int numNew;
	private List<OrderBean> listOrderSend;

	/**
	 * This JSON shape has no coordinates, so plng and plat stay null.
	 */
	public BeanPartner(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id");
		pid = BbgJSONUtil.getLong(jo, "pid");
		name = BbgJSONUtil.getString(jo, "pname");
		ptel = BbgJSONUtil.getString(jo, "tel");
		paddr = BbgJSONUtil.getString(jo, "addr");
		status = BbgJSONUtil.getInt(jo, "status");
		stag = BbgJSONUtil.getInt(jo, "stag");
		mode = BbgJSONUtil.getInt(jo, "mode");
	}

	/**
	 * Here the caller supplies the pid, the name comes from the "name" key and stag comes from
	 * "tag"; id and status stay 0.
	 */
	public BeanPartner(JSONObject jo, Long pid) {
		this.pid = pid;
		name = BbgJSONUtil.getString(jo, "name");
		paddr = BbgJSONUtil.getString(jo, "addr");
		ptel = BbgJSONUtil.getString(jo, "tel");
		plng = BbgJSONUtil.getDouble(jo, "lng");
		plat = BbgJSONUtil.getDouble(jo, "lat");
		stag = BbgJSONUtil.getInt(jo, "tag");
		mode = BbgJSONUtil.getInt(jo, "mode");
	}

	/**
	 * Reads columns 1 to 5 in the order of DBPartner.getMapPartner's query; column 0 is left to
	 * that caller, so pid stays null here.
	 */
	public BeanPartner(Cursor mCursor) {
		name = mCursor.getString(1);
		ptel = mCursor.getString(2);
		paddr = mCursor.getString(3);
		plng = mCursor.getDouble(4);
		plat = mCursor.getDouble(5);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPtel() {
		return ptel;
	}

	public String getPaddr() {
		return paddr;
	}

	public Long getPid() {
		return pid;
	}

	public Double getPlng() {
		return plng;
	}

	public Double getPlat() {
		return plat;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public final int getStag() {
		return stag;
	}

	public final int getMode() {
		return mode;
	}

	public List<OrderBean> getListOrderSend() {
		return listOrderSend;
	}

	/**
	 * Does nothing until a list is set. An order whose id is already in the list is skipped;
	 * otherwise it goes to index 0 and counts as new.
	 */
	public void addOrder(OrderBean order) {
		if (listOrderSend != null) {
			long orderId = order.getId();
			for (int i = 0; i < listOrderSend.size(); i++) {
				if (listOrderSend.get(i).getId().longValue() == orderId) {
					return;
				}
			}
			numNew++;
			listOrderSend.add(0, order);
		}
	}

	/**
	 * 设置快递站发件订单列表
	 *
	 * @param listOrderSend
	 */
	public void setListOrderSend(List<OrderBean> listOrderSend) {
		this.listOrderSend = listOrderSend;
	}

	/**
	 * 增加新快递站发件订单
	 *
	 * @param orderNew
	 */
	public void addOrderNew(OrderBean orderNew) {
		// Needs setListOrderSend to have been called first, and unlike addOrder it makes no
		// duplicate check.
		listOrderSend.add(0, orderNew);
		numNew++;
	}

	public int getNumNew() {
		return numNew;
	}

	public void resetNumNew() {
		numNew = 0;
	}
}
