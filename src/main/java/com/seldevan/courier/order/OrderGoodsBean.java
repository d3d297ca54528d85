/*
 * Holds one goods line of an order. It is built either from a JSON "ogs" entry or from a cursor
 * row plus a ready-made component list. A line is simple when compList is null, showing amount,
 * unit and name. Otherwise it is composite, with ItemComp entries parsed from "ogcs". getCont and
 * getContForItem render both shapes as text, and getName decides whether descr is appended.
 */
package com.seldevan.courier.order;

import android.database.Cursor;

import com.vellerix.courier.utils.BbgJSONUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单商品Bean。
 * 
 */
public class OrderGoodsBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/* 数量 */
	private Integer amount;

	/* 商品状态 */
	private int status = OrderStatus.ORDER_STATUS_COUR_ORDER;

	/* 商品id */
	private long gid;

	/* 商品名称 */
	private String name;

	/* 商品单位 */
	private String unit;

	/**
	 * -1 when parsed from JSON without "stallId"; left at 0 by the cursor constructor.
	 */
	private long stallId;

	private ItemComp[] compList;

	private String descr;

	/**
	 * Reads columns 1 to 3 and skips column 0. gid, stallId and descr keep their field defaults.
	 */
	public OrderGoodsBean(Cursor mCursor, ItemComp[] compList) {

		name = mCursor.getString(1);
		amount = mCursor.getInt(2);
		unit = mCursor.getString(3);

		this.compList = compList;
	}

	public OrderGoodsBean(JSONObject jsonGoods) {
		gid = BbgJSONUtil.getLong(jsonGoods, "gid", 0);
		name = BbgJSONUtil.getString(jsonGoods, "name");
		amount = BbgJSONUtil.getInt(jsonGoods, "num");
		unit = BbgJSONUtil.getString(jsonGoods, "unit");
		stallId = BbgJSONUtil.getLong(jsonGoods, "stallId", -1);
		descr = BbgJSONUtil.getString(jsonGoods, "descr");
		// 根据ogcs来获取复合商品信息
		JSONArray jaComp = BbgJSONUtil.getJSONArray(jsonGoods, "ogcs");
		if (jaComp != null) {
			int len = jaComp.length();
			compList = new ItemComp[len];
			for (int i = 0; i < len; i++) {
				JSONObject jsonComp = BbgJSONUtil.getJSONObjectAt(jaComp, i);
				compList[i] = new ItemComp(jsonComp);
			}
		}
	}

	/**
	 * 获取商品的具体数量，例如：2斤栗子等格式
	 * 
	 * @return 商品具体信息
	 */
	public String getCont() {
		// amount must be non-null for a simple line, because appendAmount takes an int. For
		// composite lines, every component starts on a new tab-indented line, reuses this line's
		// unit, and leaves out the goods name.
		StringBuilder rs = new StringBuilder();
		if (compList == null) { // 如果只是简单商品
			appendAmount(rs, amount, name);
		} else { // 如果是复合商品
			for (int i = 0; i < compList.length; i++) {
				rs.append("\n");
				ItemComp comp = compList[i];
				rs.append("\t");// 显示明细
				appendAmount(rs, comp.amount, comp.comp);
			}
		}
		return rs.toString();
	}

	/**
	 * 获取商品的具体信息，列表Item显示用。
	 * 
	 * @param showDetail
	 *            对于没有具体明细的商品，是否显示商品描述。
	 * 
	 * @return 商品明细
	 */
	public StringBuilder getContForItem(boolean showDetail) {
		// Unit is not used here. Example: a simple line with amount 3 and name "Tea" gives
		// "3xTea". A single component adds " " plus its text after the name. Several components
		// put each on a new "\n\t<amount>x<comp>" line.
		StringBuilder sb = new StringBuilder(getName(showDetail));
		if (compList == null) { // 如果只是简单商品
			sb.insert(0, "x").insert(0, amount);
		} else if (compList.length == 1) {
			sb.insert(0, "x").insert(0, compList[0].amount).append(" ")
					.append(compList[0].comp);
		} else { // 如果是复合商品
			for (int i = 0; i < compList.length; i++) {
				sb.append("\n\t");// 显示明细
				sb.append(compList[i].amount).append("x")
						.append(compList[i].comp);
			}
		}
		return sb;
	}

	/**
	 * 获取商品名称。
	 * 
	 * @param showDetail
	 *            对于没有具体明细的商品，是否显示商品描述。
	 */
	private CharSequence getName(boolean showDetail) {
		// descr is appended only when it exists and showDetail is true.
		if (descr == null) {
			return name;
		} else {
			if (showDetail) {
				return new StringBuilder(name).append(" ").append(descr);
			} else {
				return name;
			}
		}
	}

	/**
	 * Output is amount, unit when present, then name, with no separators, e.g. "2", "斤", "栗子"
	 * become "2斤栗子".
	 */
	private void appendAmount(StringBuilder rs, int amount, String name) {
		rs.append(amount);
		if (unit != null) {
			rs.append(unit);
		}
		rs.append(name);
	}

	public String getName() {
		return name;
	}

	public Integer getAmount() {
		return amount;
	}

	public String getUnit() {
		return unit;
	}

	public int getStatus() {
		return status;
	}

	public long getStallId() {
		return stallId;
	}

	public ItemComp[] getCompList() {
		return compList;
	}

	public long getGid() {
		return gid;
	}

	public static class ItemComp implements Serializable {
		private static final long serialVersionUID = 1L;

		private int amount;

		/**
		 * Defaults to 2; the JSON constructor leaves it at that value.
		 */
		private int type = 2;

		private String comp;

		public ItemComp(String comp, int amount, int type) {
			super();
			this.amount = amount;
			this.type = type;
			this.comp = comp;

		}

		public ItemComp(JSONObject jsonComp) {
			this.amount = BbgJSONUtil.getInt(jsonComp, "num");
			this.comp = BbgJSONUtil.getString(jsonComp, "cont");
		}

		public int getAmount() {
			return amount;
		}

		public int getType() {
			return type;
		}

		public String getComp() {
			return comp;
		}

		public boolean isEmpty() {
			// comp must be non-null, as it is dereferenced directly.
			return comp.equals("");
		}
	}

}
