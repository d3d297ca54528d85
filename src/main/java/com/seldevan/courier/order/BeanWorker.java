/*
 * Builds a worker record from a JSON object. When a zone list is given, it also turns the worker's
 * "aids" array into newline-separated zone names found by a depth-first search of that zone tree.
 */
package com.seldevan.courier.order;

import com.seldevan.courier.addr.BeanZone;
import com.vellerix.courier.utils.BbgJSONUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeanWorker {

	private Long id;
	private Long uid;
	private String name;
	private String tel;
	private long time;
	private int numHere;
	private List<OrderBean> listOrder;

	private CharSequence addrs;

	/**
	 * Missing "time" or "numHere" default to 0. addrs stays null when listZone is null, "aids" is
	 * absent, or no aid matches a zone.
	 */
	BeanWorker(JSONObject jo, List<BeanZone> listZone) {
		id = BbgJSONUtil.getLong(jo, "id");
		uid = BbgJSONUtil.getLong(jo, "uid");
		name = BbgJSONUtil.getString(jo, "name");
		tel = BbgJSONUtil.getString(jo, "tel");

		time = BbgJSONUtil.getLong(jo, "time", 0L);
		numHere = BbgJSONUtil.getInt(jo, "numHere", 0);
		if (listZone != null) {
			JSONArray arrayAids = BbgJSONUtil.getJSONArray(jo, "aids");
			if (arrayAids != null) {
				int length = arrayAids.length();
				StringBuilder sbAids = new StringBuilder();

				for (int i = 0; i < length; i++) {
					try {
						// An entry that cannot be read as a long throws JSONException, which is
						// printed and skipped, so the other entries still count.
						long aid = arrayAids.getLong(i);
						// An aid that matches no zone adds no line.
						String addr = getAddr(listZone, aid);
						if (addr != null) {
							sbAids.append(addr).append("\n");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// drop the trailing line break
				if (sbAids.length() > 0) {
					// For "A\nB\n" (length 4) this keeps the first 3 chars, "A\nB".
					addrs = sbAids.subSequence(0, sbAids.length() - 1);
				}
			}
		}
	}

	/**
	 * Checks each zone before its children and returns the first match in list order. Returns null
	 * when no zone at any depth has this id.
	 */
	private String getAddr(List<BeanZone> listZone, long aid) {
		for (BeanZone zone : listZone) {
			if (zone.getId() == aid) {
				return zone.getNameContainsFatherName();
			}

			if (zone.getListZone().size() > 0) {
				String name = getAddr(zone.getListZone(), aid);
				if (name != null)
					return name;
			}

		}
		return null;
	}

	/**
	 * Leaves id, tel and addrs null, and time and numHere at 0.
	 */
	BeanWorker(Long uid, String name) {
		super();
		this.uid = uid;
		this.name = name;
	}

	public List<OrderBean> getListOrder() {
		return listOrder;
	}

	public void setListOrder(List<OrderBean> listOrder) {
		this.listOrder = listOrder;
	}

	public Long getId() {
		return id;
	}

	public Long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getTel() {
		return tel;
	}

	public long getTime() {
		return time;
	}

	public int getNumHere() {
		return numHere;
	}

	public CharSequence getAddrs() {
		return addrs;
	}

}
