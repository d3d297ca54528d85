/*
 * Holds the relative server paths used by requests, such as urlPath in rqSendMsgWx returning
 * WX_SEND_MSG. The groups cover courier login, order lists and details, order status changes,
 * messages, account checks, merchant worker management, message sending and water orders. Paths
 * under /bbg/ start with a slash and the others do not.
 */
package com.vellerix.courier.app;

public final class NetUrlBbg {
	/** 骑手登录 **/
	public static final String LOGIN_MAIN = "cour/courierLogin";
	/** 骑手条数,分页*/
	public static final String ORDER_GET_LIST = "order/getListCourWorker";
	/**
	 * Takes the same form as ORDER_GET_LIST, under the order/ prefix.
	 */
	public static final String ORDER_GET_LIST_SHOP = "order/getListCourShop";
	/** 骑手集合条数,商家负责*/
	public static final String ORDER_GET_LIST_DIVISION = "order/getListCourDivision";
	public static final String ORDER_GET_DETAIL = "order/getDetailCourWorker";
	public static final String ORDER_GET_ITEM = "order/getCourItem";

	/** 骑手接单，进行中 **/
	public static final String CT_SET_AS_TAKEN = "ct/setAsTaken";
	/** 绑定骑手集合，商家负责**/
	public static final String CT_ORDER_SET_STATUS_DIVISION = "ct/setStatusDivision";
	/**
	 * Order status changes go through the ct/ prefix, along with CT_SET_AS_TAKEN and
	 * CT_ORDER_SET_STATUS_DIVISION.
	 */
	public static final String CT_ORDER_SET_STATUS = "ct/setOrderStatus";

	
	/**
	 * These message paths mix styles: get_all and del use snake case, while getNew uses camel
	 * case.
	 */
	public static final String MSG_GET_ALL = "msg/get_all";
	public static final String MSG_GET_NEW = "msg/getNew";
	public static final String MSG_DEL = "msg/del";
    
    /** 检测账号存在 **/
    public static final String CHECK_ACCOUNT = "/bbg/mer/check_username";
    /** 重设密码**/
    public static final String RESET_PASSWD = "/bbg/mer/reset_passwd";

    /***商家接口****/
    /** 获取绑定的链接**/
    public static final String GET_LINK = "/bbg/business/get_link";
    /**新增骑手**/
    public static final String WORKER_ADD = "/bbg/mer/add_worker";
    /** 绑定骑手 **/
    public static final String WORKER_BIND = "/bbg/mer/bind_worker";
    /** 获取商家对应的骑手**/
    public static final String WORKER_GET = "/bbg/mer/getWorker";
    /** 获取骑手列表**/
    public static final String WORKER_GET_LIST = "/bbg/mer/get_worker_list";
    /**设置骑手状态**/
    public static final String WORKER_SET_STATUS = "/bbg/mer/set_worker_status";

    /***微信****/
    public static final String WX_SEND_MSG = "wx/sendMsg";
	
	/***饮用水接口***/
	public static final String WATER_ORDER_GET = "water/getOrdersShop";
	public static final String WATER_ORDER_SET_STATUS = "water/setOrderStatus";
	/** 获取新工单 **/
	public static final String WATER_ORDER_NEW = "water/getOrdersNew";
}
