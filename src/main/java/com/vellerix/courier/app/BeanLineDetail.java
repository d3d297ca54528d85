/*
 * Holds one entry of a line-detail list (its id, name and position sn), built either from a JSON
 * item or from a database row.
 */
package com.vellerix.courier.app;

import com.vellerix.courier.utils.BbgJSONUtil;

import org.json.JSONObject;

public final class BeanLineDetail {
	private long id;
	private String name;
	private int sn;

	public BeanLineDetail(JSONObject mJsonItem, int sn) {
		// A missing id becomes 0.
		this.id = BbgJSONUtil.getLong(mJsonItem, "id", 0L);
		this.name = BbgJSONUtil.getString(mJsonItem, "name");
		this.sn = sn;
	}

	BeanLineDetail(long id, String name, int sn) {
		this.id = id;
		this.name = name;
		this.sn = sn;
	}

	public final long getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final int getSn() {
		return sn;
	}
}
