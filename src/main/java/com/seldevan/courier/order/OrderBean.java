/*
 * Holds one delivery order, filled in stages from server JSON and local data. A constructor reads
 * the list-level fields. setDetail adds user, total, remark and status from a second JSON object
 * or from a cursor row. setPartner copies in the shop's name, address and phone. Every JSON path
 * goes through setOgs to rebuild the goods array from "ogs". Helper methods turn status and type
 * into string resource ids for display. Equality uses id plus type, but the key handed to
 * RsOrderLong is the order time.
 */
package com.seldevan.courier.order;

import android.database.Cursor;

import com.vellerix.courier.utils.BbgJSONUtil;
import com.seldevan.common.util.RsOrderLong;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.bean.BeanPartner;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个订单的信息。
 *
 */
public class OrderBean implements Serializable, RsOrderLong.IdRs {

	private static final long serialVersionUID = 1L;

	/**
	 * Pay methods are distinct single bits, so several can be OR-ed into one mask.
	 */
	public static final int PAYMETHOD_OFFLINE = 0x01;

	public static final int PAYMETHOD_ZHIFUBAO = 0x02;

	public static final int PAYMETHOD_WECHAT = 0x04;

	public static final int PAYMETHOD_YINLIAN = 0x08;

	public static final int PAYMETHOD_BBG = 0x10;

	// 订单是否为推送的快递的标志
	public static final int ORDER_TAG_TYPE_COUR = 0x01;

	// 订单是否为推送的工人的标志
	public static final int ORDER_TAG_TYPE_WORK = 0x02;

	// 订单是否为推送的买家的标志
	public static final int ORDER_TAG_TYPE_BUYER = 0x04;

	/**
	 * A high bit that sits apart from the three push-target bits above, so it can be combined with
	 * them in the tag mask.
	 */
	public static final int ORDER_TAG_AUTO_DELIVERY = 0x80;

	/* 订单中的商品列表 */
	private OrderGoodsBean[] goodsList;

	/* 配送费用 */
	private int courFee;

	/* 备注 */
	private String remark;

	/* 完成时间 */
	private String timeExpe;

	/* 商家id */
	private Long fk;

	/* 下单时间 */
	private long orderTime;

	/* 订单标识 */
	private Long id;

	/* 用户id */
	private Long uid;

	/* 订单编号 */
	private int sn;

	/* 金额 */
	private Integer total;

	/* 地址名称 */
	private String name;

	/* 电话 */
	private String tel;

	/* 地址 */
	private String addr;

	/* 最后更新时间 */
	private long timeLast;

	/* 订单状态 */
	private int status;

	/* 商家地址 */
	private String sAddr;

	/* 商家名称 */
	private String sName;

	/* 商家电话 */
	private String sTel;

	/**
	 * Read and written only through its getter and setter, never by the parsing code here.
	 */
	private boolean syncRemote;

	/* 订单的类型，推给快递，快递店的标志 */
	private int tag;

	/**
	 * Read from the JSON "type" key. It takes part in equals, and getShopTypeResid maps it to a
	 * label.
	 */
	private int type;

	/**
	 * Plain list constructor: the fee is taken as is, and status stays 0 until setDetail or
	 * setStatus sets it.
	 */
	OrderBean(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id");
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		addr = BbgJSONUtil.getString(jo, "addr");
		name = BbgJSONUtil.getString(jo, "name");
		tel = BbgJSONUtil.getString(jo, "tel");
		orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0);
		timeExpe = MyUtils.getTimeExpe(
				BbgJSONUtil.getLong(jo, "timeExpe", 0), orderTime);
		fk = BbgJSONUtil.getLong(jo, "fk");
		courFee = BbgJSONUtil.getInt(jo, "fee", 0);
		type = BbgJSONUtil.getInt(jo, "type", 0);
		setOgs(jo);
	}

	/**
	 * The fee is scaled by taxRadio/1000, rounding half up. Example: fee 250 with taxRadio 1006
	 * gives 251500, which is 251 with remainder 500 > 499, so the fee becomes 252. The status
	 * argument is passed as the fallback for the JSON "status" key.
	 */
	OrderBean(JSONObject jo, int taxRadio, byte status) {
		id = BbgJSONUtil.getLong(jo, "id");
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		addr = BbgJSONUtil.getString(jo, "addr");
		name = BbgJSONUtil.getString(jo, "name");
		tel = BbgJSONUtil.getString(jo, "tel");
		orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0);
		timeExpe = MyUtils.getTimeExpe(
				BbgJSONUtil.getLong(jo, "timeExpe", 0), orderTime);
		fk = BbgJSONUtil.getLong(jo, "fk");
		int feeTmp = BbgJSONUtil.getInt(jo, "fee", 0) * taxRadio;
		courFee = feeTmp / 1000;
		if (feeTmp % 1000 > 499) {
			courFee++;
		}
		type = BbgJSONUtil.getInt(jo, "type", 0);
		this.status = BbgJSONUtil.getByte(jo, "status", status);
		setOgs(jo);
	}


	/**
	 * Overwrites addr and orderTime as well, but does not recompute timeExpe from them. Goods are
	 * replaced only if this JSON carries "ogs".
	 */
	public void setDetail(JSONObject jo) {
		uid = BbgJSONUtil.getLong(jo, "uid");
		total = BbgJSONUtil.getInt(jo, "total");
		remark = BbgJSONUtil.getString(jo, "remark");
		timeLast = BbgJSONUtil.getLong(jo, "timeLast", 0);
		tag = BbgJSONUtil.getInt(jo, "tag", 0);
		status = BbgJSONUtil.getInt(jo, "status", 0);
		addr = BbgJSONUtil.getString(jo, "addr");
		orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0);
		setOgs(jo);
	}

	/**
	 * 获取ogs，并填充商品列表
	 *
	 * @param jo
	 */
	private void setOgs(JSONObject jo) {
		// When "ogs" is absent, the previous goodsList is kept, which may still be null.
		JSONArray arrayGoods = BbgJSONUtil.getJSONArray(jo, "ogs");
		if (arrayGoods != null) {
			int length = arrayGoods.length();
			goodsList = new OrderGoodsBean[length];
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = BbgJSONUtil.getJSONObjectAt(arrayGoods,
						i);
				goodsList[i] = new OrderGoodsBean(jsonObject);
			}
		}

	}

	/**
	 * The cursor must already be on a row whose first three columns are uid, total and remark, in
	 * that order.
	 */
	public void setDetail(Cursor mCursor) {
		uid = mCursor.getLong(0);
		total = mCursor.getInt(1);
		remark = mCursor.getString(2);
	}

	public void setPartner(BeanPartner partner) {
		sName = partner.getName();
		sAddr = partner.getPaddr();
		sTel = partner.getPtel();
	}

	/**
	 * uid is assigned only by the setDetail methods, so a non-null uid shows that detail has been
	 * loaded.
	 */
	boolean hasDetail() {
		return uid != null;
	}

	/**
	 * 当前设置为：更新时间为设置状态的时间
	 *
	 * @param status
	 */
	public void setStatus(int status) {
		this.status = status;
		// Any status change also stamps the last-update time with the current wall-clock
		// milliseconds.
		this.timeLast = System.currentTimeMillis();
	}

	public Long getId() {
		return id;
	}

	public Long getUid() {
		return uid;
	}

	public int getSn() {
		return sn;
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

	public String getTimeExpe() {
		return timeExpe;
	}

	public Integer getTotal() {
		return total;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Returns the label of the next courier action for the current status. Every status up to the
	 * shop having dispatched shares the "take order" action. Returns -1 when the status has no
	 * action.
	 */
	int getOptResid() {
		switch (status) {
		case OrderStatus.ORDER_STATUS_NEW:
		case OrderStatus.ORDER_STATUS_SAW:
		case OrderStatus.ORDER_STATUS_SHOP_ACCEPT:
		case OrderStatus.ORDER_STATUS_SEND:
			return R.string.order_opt_cour_order;
		case OrderStatus.ORDER_STATUS_COUR_ORDER:
			return R.string.order_opt_get_goods;
		case OrderStatus.ORDER_STATUS_COUR_GOODS:
			return R.string.order_opt_arrive;
		case OrderStatus.ORDER_STATUS_COUR_ARRIVE:
			return R.string.order_opt_cour_finish;
		default:
			return -1;
		}
	}

	/**
	 * Only the four listed type codes have a label; any other type yields the shared empty string
	 * resource.
	 */
	int getShopTypeResid() {
		switch (type) {
			case 60:
			case 62:
				return R.string.shop_type_cour;
			case 126:
				return R.string.shop_type_work;
			case 127:
				return R.string.shop_type_buy;
			default:
				return com.seldevan.common.R.string.empty;
		}
	}

	public long getOrderTime() {
		return orderTime;
	}

	public long getTimeLast() {
		return timeLast;
	}

	public String getRemark() {
		return remark;
	}

	public String getsAddr() {
		return sAddr;
	}

	public Long getFk() {
		return fk;
	}

	/**
	 * Boxed from the primitive fee, so it is never null.
	 */
	public Integer getCourFee() {
		return courFee;
	}

	public String getsName() {
		return sName;
	}

	public String getsTel() {
		return sTel;
	}

	public int getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public boolean isSyncRemote() {
		return syncRemote;
	}

	public void setSyncRemote(boolean syncRemote) {
		this.syncRemote = syncRemote;
	}

	public OrderGoodsBean[] getGoodsList() {
		return goodsList;
	}

	public void setGoodsList(OrderGoodsBean[] goodsList) {
		this.goodsList = goodsList;
	}

	/**
	 * Static so list tabs can label a status without an order instance; unlisted statuses map to
	 * the empty string.
	 */
	public static int getStatusName(int status) {
		switch (status) {
			case OrderStatus.ORDER_STATUS_SEND:
				return R.string.tab_order_0;
			case OrderStatus.ORDER_STATUS_COUR_FIRST_STATION:
				return R.string.tab_order_4;
			case OrderStatus.ORDER_STATUS_COUR_LAST_STATION:
				return R.string.station_last;
			case OrderStatus.ORDER_STATUS_COUR_MIDDLE_WORKER:
				return R.string.worker_middle;
			case OrderStatus.ORDER_STATUS_COUR_ORDER:
				return R.string.tab_order_1;
			case OrderStatus.ORDER_STATUS_COUR_LAST_WORKER:
				return R.string.worker_last;
			case OrderStatus.ORDER_STATUS_COUR_GOODS:
				return R.string.tab_order_2;
			case OrderStatus.ORDER_STATUS_COUR_ARRIVE:
				return R.string.tab_order_3;
			case OrderStatus.ORDER_STATUS_COUR_FINISH:
				return R.string.tab_order_cour_finish;
			case OrderStatus.ORDER_STATUS_GOT_GOODS:
				return R.string.tab_order_5;
			default:
				return com.seldevan.common.R.string.empty;
		}
	}

	/**
	 * 获取订单的商品内容，用于订单列表显示。
	 * 
	 * @param stallId
	 *            进行过滤的商品滩主id，-1为不进行过滤。
	 */
	public StringBuilder getGoodsForItem(long stallId) {
		// goodsList must be non-null here. A single goods line is returned as is, without the
		// stall filter.
		StringBuilder rs;
		if (goodsList.length == 1) {
			rs = goodsList[0].getContForItem(false);
		} else {
			rs = new StringBuilder();
			// A negative stallId lists every goods line; otherwise only lines whose stallId
			// matches are listed. For example, with two lines where only the second has stall 5,
			// stallId 5 yields just the second line's text.
			if (stallId < 0) {
				for (int i = 0; i < goodsList.length; i++) {
					rs.append(goodsList[i].getContForItem(false)).append("\n");
				}
			} else {
				for (int i = 0; i < goodsList.length; i++) {
					if (goodsList[i].getStallId() == stallId) {
						rs.append(goodsList[i].getContForItem(false)).append(
								"\n");
					}
				}
			}
			// Drops the trailing newline. If nothing matched, the builder stays empty and is
			// returned empty.
			if (rs.length() > 0) {
				rs.deleteCharAt(rs.length() - 1);
			}
		}
		return rs;
	}

	@Override
	public int hashCode() {
		// Uses id alone, which stays consistent with equals, since equal orders share an id. id
		// must be non-null.
		return this.id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof OrderBean) {
			OrderBean other = (OrderBean) o;
			// Orders with the same id but a different type are distinct.
			return other.id.equals(id) && other.type == type;
		}
		return false;
	}

	@Override
	public long id() {
		// The ordering key required by RsOrderLong.IdRs is the order time, not the order id.
		return orderTime;
	}
}
