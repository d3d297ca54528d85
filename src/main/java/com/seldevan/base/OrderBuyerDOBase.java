/*
 * Abstract order record that fills its base fields from a JSON object and exposes them through
 * final getters, while subclasses supply the order type. It implements BaseSn, so the sequence
 * number read from JSON can be replaced later through setSn. Status is not read by set and changes
 * only through setStatus.
 */
package com.seldevan.base;

import com.vellerix.courier.utils.BbgJSONUtil;

import org.json.JSONObject;

/** 配送者订单基本信息 */
public abstract class OrderBuyerDOBase implements OrderStatusNew, BaseSn{
	//id, uid, tid, term, fid, addr, tel, scene,  status, sn
	private long id;
	/**
	 * Protected, unlike the other fields, so subclasses may assign it directly.
	 */
	protected long uid;
	private long tid;
	private byte term;
	private long fid;
	private String addr;
	private String tel;
	private short scene;

	/**
	 * Not filled by set, so it stays 0, which is ORDER_STATUS_UNPAID, until setStatus is called.
	 */
	private int status;
	
	private int sn;
	
	/** 从JSON读取订单基本信息 */
	protected void set(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		uid = BbgJSONUtil.getLong(jo, "uid", 0L);
		tid = BbgJSONUtil.getLong(jo, "tid", 0L);
		// Read as int and narrowed, so values outside the byte range wrap; for example, 300
		// becomes 44.
		term = (byte) BbgJSONUtil.getInt(jo, "term", 0);
		fid = BbgJSONUtil.getLong(jo, "fid", 0L);
		// Narrowed to short in the same way, so values outside the range −32768..32767 wrap.
		scene = (short) BbgJSONUtil.getInt(jo, "scene", 0);
		
		// Parsed together with the other fields, but it can be overwritten afterwards through
		// setSn.
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		
		addr = BbgJSONUtil.getString(jo, "addr");
		tel = BbgJSONUtil.getString(jo, "tel");
	}

	public final long getId() {
		return id;
	}
	
	@Override
	public final int getSn() {
		return sn;
	}
	
	public final long getUid() {
		return uid;
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final short getScene() {
		return scene;
	}

	public final byte getTerm() {
		return term;
	}

	public final long getTid() {
		return tid;
	}

	public final long getFid() {
		return fid;
	}

	public final String getAddr() {
		return addr;
	}

	public final String getTel() {
		return tel;
	}

	/** 获取订单类型 */
	public abstract int getType();
	
	@Override
	public void setSn(int num) {
		sn = num;
	}
}
