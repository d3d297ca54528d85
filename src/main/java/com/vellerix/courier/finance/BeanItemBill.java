/*
 * Parses one bill entry from a JSON object and exposes it as an IItemBill for AdapterBill. Amounts
 * arrive as integer hundredths ("num", "total") and are divided by 100 before MyUtils.parseDot2
 * formats them; the sign of num decides whether the entry counts as income. An entry with no
 * optType gets -1 and is read as a group: its "listDetail" array becomes inner Detail items that
 * share the parent's time. Entries that do have an optType leave listDetail null. Each known
 * optType maps to a string resource, and unknown codes map to R.string.empty.
 */
package com.vellerix.courier.finance;

import com.vellerix.courier.R;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.utils.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class BeanItemBill implements IItemBill {
	
	/**
	 * oid and type are boxed and read without defaults, unlike the fields below, which all get
	 * explicit fallbacks.
	 */
	private Long oid;
	private Integer type;
	
	private String descr;
	private long optTime;
	private int numChanged;
	private int balance;
	
	private int optType;
	private List<Detail> listDetail;
	
	BeanItemBill(JSONObject jo) {
		this.oid = BbgJSONUtil.getLong(jo, "oid");
		this.type = BbgJSONUtil.getInt(jo, "type");
		this.descr = BbgJSONUtil.getString(jo, "descr");
		
		this.optTime = BbgJSONUtil.getLong(jo, "optTime", 0L);
		// -1 marks an entry with no operation of its own; it is what triggers the detail parsing
		// below, and getOptResId maps it to the empty label.
		this.optType = BbgJSONUtil.getInt(jo, "optType", -1);
		this.numChanged = BbgJSONUtil.getInt(jo, "num", 0);
		this.balance = BbgJSONUtil.getInt(jo, "total", 0);
		
		if (optType == -1) {
			/* 是否有子列表 */
			JSONArray arrayDetail = BbgJSONUtil.getJSONArray(jo, "listDetail");
			// The list is sized to the array length; when optType is present this block is skipped
			// and getListDetail returns null.
			listDetail = new ArrayList<Detail>(arrayDetail.length());
			for (int i = 0; i < arrayDetail.length(); i++) {
				listDetail.add(new Detail(BbgJSONUtil.getJSONObjectAt(arrayDetail, i)));
			}
		}
	}
	
	Long getOid() {
		return oid;
	}
	
	Integer getType() {
		return type;
	}
	
	@Override
	public StringBuilder getBalance() {
		// Example: a total of 12345 becomes 123.45f before formatting.
		return MyUtils.parseDot2(balance/100f);
	}

	@Override
	public StringBuilder getNumChanged() {
		return MyUtils.parseDot2(numChanged/100f);
	}

	@Override
	public boolean isIncome() {
		// Zero and negative changes both count as not income.
		return numChanged > 0;
	}

	@Override
	public String getOptTime() {
		return MyUtils.formatDate(optTime);
	}

	@Override
	public String getDescr() {
		return descr;
	}

	@Override
	public int getOptResId() {
		int optId;
		// Only these four codes get a label here; PARSE_MTYPE_COUR and PARSE_MTYPE_COUR_TAX are
		// labelled by Detail instead.
		switch (optType) {
		case IItemBill.PARSE_MTYPE_COUR_WORKER:
			optId = R.string.af_opt_cour;
			break;
			
		case IItemBill.PARSE_MTYPE_DRAW:
			optId = R.string.af_opt_draw;
			break;
			
		case IItemBill.PARSE_MTYPE_DRAW_FEE:
			optId = R.string.af_opt_draw_fee;
			break;
			
		case IItemBill.PARSE_MTYPE_REFUND_TAX:
			optId = R.string.af_opt_refund_tax;
			break;
			
		default:
			optId = R.string.empty;
			break;
		}
		return optId;
	}

	List<Detail> getListDetail() {
		return listDetail;
	}
	
	/**
	 * getListDetail() 返回的子项
	 */
	class Detail implements IItemBill {
		
		/**
		 * A Detail has no description and no time of its own, and its optType defaults to 0 rather
		 * than -1, which maps to the empty label.
		 */
		private Long pmid;
		private int numChanged;
		private int balance;
		private int optType;
		
		Detail(JSONObject jo) {
			this.pmid = BbgJSONUtil.getLong(jo, "pmid");
			this.balance = BbgJSONUtil.getInt(jo, "total", 0);
			this.numChanged = BbgJSONUtil.getInt(jo, "num", 0);
			this.optType = BbgJSONUtil.getInt(jo, "optType", 0);
		}
		
		Long getPmid() {
			return pmid;
		}

		@Override
		public StringBuilder getNumChanged() {
			return MyUtils.parseDot2(numChanged/100f);
		}

		@Override
		public boolean isIncome() {
			return numChanged > 0;
		}

		@Override
		public StringBuilder getBalance() {
			return MyUtils.parseDot2(balance/100f);
		}

		@Override
		public String getDescr() {
			// Always null, so AdapterBill clears the description text for detail rows.
			return null;
		}

		@Override
		public String getOptTime() {
			// Borrows the enclosing entry's time, since the detail JSON is not read for one.
			return BeanItemBill.this.getOptTime();
		}

		@Override
		public int getOptResId() {
			int optId;
			switch (optType) {
			case IItemBill.PARSE_MTYPE_COUR_TAX:
				optId = R.string.af_opt_cour_tax;
				break;
				
			case IItemBill.PARSE_MTYPE_COUR:
				optId = R.string.af_opt_cour;
				break;

			default:
				optId = R.string.empty;
				break;
			}
			return optId;
		}
		
	}

}
