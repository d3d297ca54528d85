package com.seldevan.courier.order;

/** 
 * this is a interface about order status
 */
public interface OrderStatus {

	/** 未支付 */
	byte ORDER_STATUS_UNPAID = 0;

	/** 已提交支付 */
	byte ORDER_STATUS_UNVERIFY = 1;

	/** 支付确认中 */
	byte ORDER_STATUS_VERIFYING = 2;

	/** 已支付 */
	byte ORDER_STATUS_VERIFIED = 3;

    /** 已下单(货到付款的订单状态) */
    byte ORDER_STATUS_NEW = 4;

	/** 订单已查看 */
	byte ORDER_STATUS_SAW = 6;

	/** 已接单，备货中 */
	byte ORDER_STATUS_SHOP_ACCEPT = 9;

	/** 制作中 */
	int ORDER_STATUS_MAKING = 11;
	
	/** 已经制作完成 */
	int ORDER_STATUS_MAKED = 12;
	
	/** 商家已派单状态 */
	byte ORDER_STATUS_SEND = 17;
	
	/** 订单已经跟配送员对接 */
	byte ORDER_STATUS_COUR_FIRST_STATION = 43;
	
	/** 订单已运送到中间站，（中间站） */
	byte ORDER_STATUS_COUR_MIDDLE_WORKER = 45;
	
	/** 订单已运送到末端站点 */
	byte ORDER_STATUS_COUR_LAST_STATION = 47;
	
	/** 订单配送到最后一个工站 */
	byte ORDER_STATUS_COUR_LAST_WORKER = 49;
	
	/** 订单已接单（已抢单，不见面快递）*/
	byte ORDER_STATUS_COUR_ORDER = 19;

	/** 运送中，已取货 */
	byte ORDER_STATUS_COUR_GOODS = 21;

	/** 已签收，交易完成 */
	byte ORDER_STATUS_COUR_FINISH = 65;

    /** 已取消,交易终止 */
    byte ORDER_STATUS_CANCEL_SECCESS = 91;

    /** 超时 */
    byte ORDER_STATUS_COUR_OUT_TIME = 30;

	/** 订单被取货 */
	byte ORDER_STATUS_COUR_ARRIVE = 60;

    /** 平台确认订单存在 */
    byte ORDER_STATUS_FINISH = 85;

	/** 订单支付 - 达达退货入仓中转仓库 */
	byte ORDER_STATUS_DADA_GOODS_BACK = 37;

	/** 订单支付 - 达达退货已完成 */
	byte ORDER_STATUS_DADA_GOODS_BACK_FINISH = 39;

	/** 缺品接单 */
	byte ORDER_STATUS_ELE_ACCEPT = 33;

	/** 缺品派单 */
	byte ORDER_STATUS_ELE_DISPATCH = 35;

	/** 取到商品 ，快递员自已采买商品的值70*/
	byte ORDER_STATUS_GOT_GOODS = 70;
	
}
