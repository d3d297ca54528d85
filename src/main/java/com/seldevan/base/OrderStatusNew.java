package com.seldevan.base;

/**
 * 订单状态
 */
public interface OrderStatusNew {
	/** 未付款 */
	byte ORDER_STATUS_UNPAID = 0;
	/** 未核实 */
	byte ORDER_STATUS_UNVERIFY = 1;
	/** 供货商正在核实订单 */
	byte ORDER_STATUS_VERIFYING = 2;
	/** 已核实 */
	byte ORDER_STATUS_VERIFIED = 3;
	/** 已分派给供货商 */
	byte ORDER_STATUS_NEW = 4;
	
	/** 已查看 */
	byte ORDER_STATUS_SAW = 6;
	/** 核实不同意 */
	byte ORDER_STATUS_VERIFY_DISAGREE = 88;
	/** 已接单 */
	byte ORDER_STATUS_SHOP_ACCEPT = 9;
	
	/** 开始制作 */
	int ORDER_STATUS_MAKING = 11;
	/** 制作完成 */
	int ORDER_STATUS_MAKED = 12;
	
	/** 大boss派送 */
	byte ORDER_STATUS_SEND = 17;
	/** 开始配送 */	
	byte ORDER_STATUS_COUR_GOODS = 21;
	/** 第一个站点 */
	byte ORDER_STATUS_COUR_FIRST_STATION = 43;
	/** 中间站点 */
	byte ORDER_STATUS_COUR_MIDDLE_WORKER = 45;
	/** 最后站点*/
	byte ORDER_STATUS_COUR_LAST_STATION = 47;
	/** 最后一个配送者 */
	byte ORDER_STATUS_COUR_LAST_WORKER = 49;
	/** 智能调度生成的订单 */
	byte ORDER_STATUS_COUR_ORDER = 19;
	
	/** 开始退单 */
	byte ORDER_STATUS_RETURN = 24;//退单中
	/** 已退货 */
	byte ORDER_STATUS_RETURN_FINISHED = 27; //已退货
	
	/** 超时-只有一个人 */
	byte ORDER_STATUS_COUR_OUT_TIME = 30;
	
	/** 智能调度-开始接单 */
	byte ORDER_STATUS_ELE_ACCEPT = 33;
	/** 智能调度-开始配送 */
	byte ORDER_STATUS_ELE_DISPATCH = 35;
	/** 智能调度-开始回货 */
	byte ORDER_STATUS_DADA_GOODS_BACK = 37;
	/** 智能调度-回货成功 */
	byte ORDER_STATUS_DADA_GOODS_BACK_FINISH = 39;
	/** 智能调度-取消订单 */
	byte ORDER_STATUS_DADA_CANCEL = 41;
	
	/** 订单送达完成 */
	byte ORDER_STATUS_COUR_ARRIVE = 60;
	/** 异常订单-未接订单 */
	byte ORDER_STATUS_ERROR_ELE = 51;
	
	/** 配送完成 */
	byte ORDER_STATUS_COUR_FINISH = 65;
	/** 订单支付完成 */
	byte ORDER_STATUS_PUT_RIGHT = 54;
	
	/** 订单完成 */
	byte ORDER_STATUS_FINISH = 85;
	/** 用户已提货 */
	byte ORDER_STATUS_GOT_GOODS = 70;

	
	/** 订单取消申请中*/
	byte ORDER_STATUS_CANCEL_APPLY = 89;
	/** 订单退款中*/
	byte ORDER_STATUS_REFUNDING = 90;
	/** 订单取消成功 */
	byte ORDER_STATUS_CANCEL_SECCESS = 91;
	/** 订单物品退回库存 */
	byte ORDER_STATUS_REBACK_STOCK = 92;
}
