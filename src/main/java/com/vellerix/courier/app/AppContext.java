package com.vellerix.courier.app;

public final class AppContext {

	/**
	 * 最大网络请求次数
	 */
	public static final int NET_REQUEST_MAX_COUNT = 3;

	/**
	 * 最大网络请求间隔时间
	 */
	public static final int NET_REQUEST_DELAY = 10;

	/**
	 * 最大扫描箱子条码sn 识别失败次数
	 */
	public static final int BOX_SN_ERROR_NUM_MAX = 3;

	/**
	 * 本地网络异常的 fake resp code
	 */
	public static final int CODE_NO_NET = -800;

	/**
	 * Single shared config; BbgShopApplication hands this same instance to the base application.
	 */
	public static final BbgConfig config = new UtilsBbg();
}
