/*
 * Byte codes for order types, grouped in ranges: 1 to 3 for payment and card orders, 5 for manual
 * orders, 11 to 20 for the water station, 21 to 28 for shop flash purchase and 40 for wholesale.
 * The test shop uses 60 to 83, and public-benefit and help orders use 124 to 127. Online and
 * offline variants of one kind sit on adjacent codes, such as 11 and 12 or 70 and 71.
 */
package com.vellerix.courier.constants;

/**
 * Interface fields are implicitly public static final, so entries written without final are
 * constants as well and cannot be reassigned. Every value must fit in a signed byte, whose maximum
 * is 127, the value of TYPE_HELP_BUY, so the top block has no room above it. In the shop block,
 * the lessor variants take the even codes 22, 24, 26 and 28, each next to its plain counterpart.
 */
public interface OrderType {
	/** 代付order_type:系统自动确认 **/
	public byte TYPE_PAY_CODE = 1;
	/** 代付order_type:人工确认 **/
	public byte TYPE_PAY_SCAN = 2;
	/**名片**/
	public final byte TYPE_CARD_SHOP = 3;
	/** 公益货送 **/
	public final byte TYPE_BGYPSL = 124;
	/** 公益维修 **/
	public final byte TYPE_REPAIR = 125;
	/** 帮告物流 **/
	public final byte TYPE_HELP_COUR = 126;
	/** 帮告代购 **/
	public final byte TYPE_HELP_BUY = 127;
	/** 测试门店（在线：上门取件订单来源为快递站） **/
	public final byte TYPE_CT_COUR_ON = 60;
	/** 测试门店（线下：上门取件订单来源为被授权方） **/
	public final byte TYPE_CT_COUR_OFF = 61;
	/** 测试门店（在线：上门取件订单来源为被授权方） **/
	public final byte TYPE_CT_COUR_ON_LESSOR = 62;
	/** 测试门店（线下：上门取件订单来源为被授权方） **/
	public final byte TYPE_CT_COUR_OFF_LESSOR = 63;
	/** 测试门店物流（在线：店内自取订单） **/
	public final byte TYPE_CT_INSHOP_ON = 64;
	/** 测试门店物流（线下：扫码店内自取订单） **/
	public final byte TYPE_CT_INSHOP_SCAN = 65;
	/** 测试门店物流（线下：手动输入手机号自取订单） **/
	public final byte TYPE_CT_INSHOP_OFF = 66;
	/** 测试门店物流（在线：闪电自取，告诉顾客取货码） **/
	public final byte TYPE_CT_TAKEN_ON = 67;
	/** 测试门店物流（线下：闪电自取，扫码取货给人） **/
	public final byte TYPE_CT_TAKEN_SCAN = 68;
	/** 测试门店物流（线下：输入手机号闪电自取，顾客报取货码） **/
	public final byte TYPE_CT_TAKEN_OFF = 69;
	/** 测试门店上门拼单（在线：接单后客户通知打包好） **/
	public final byte TYPE_CT_TEAM_ON = 70;
	/** 测试门店上门拼单（线下） **/
	public final byte TYPE_CT_TEAM_OFF = 71;
	/** 测试门店上门拼单（授权拼单在线：接单后客户通知打包好） **/
	public final byte TYPE_CT_TEAM_ON_LESSOR = 72;
	/** 测试门店上门拼单（授权拼单线下） **/
	public final byte TYPE_CT_TEAM_OFF_LESSOR = 73;
	/** 测试门店闪电到店（单人，在线：到店后客户上课） **/
	public final byte TYPE_CT_DESK_SINGLE = 76;
	/** 测试门店闪电到店（拼团，在线） **/
	public final byte TYPE_CT_DESK_GROUP = 77;
	/** 测试门店预约上课（在线） **/
	public final byte TYPE_CT_ADVANCE_ON = 82;
	/** 测试门店预约上课（线下） **/
	public final byte TYPE_CT_ADVANCE_OFF = 83;
	/** 门店闪电购（在线） **/
	public byte TYPE_SHOP_ON = 21;
	/** 门店闪电购（线下扫码自取） **/
	public byte TYPE_SHOP_OFF_SCAN = 23;
	/** 门店闪电购（线下手机号自取） **/
	public byte TYPE_SHOP_OFF_SELF_HELP = 27;
	/** 门店闪电购（线下手机号报取货码） **/
	public byte TYPE_SHOP_OFF_CODE = 25;
	/** 门店闪电购（授权，在线） **/
	public byte TYPE_SHOP_LESSOR_ON = 22;
	/** 门店闪电购（授权，线下扫码自取） **/
	public byte TYPE_SHOP_LESSOR_OFF_SCAN = 24;
	/** 门店闪电购（授权，线下手机号自取） **/
	public byte TYPE_SHOP_LESSOR_SELF_HELP = 28;
	/** 门店闪电购（授权，线下手机号报取货码） **/
	public byte TYPE_SHOP_LESSOR_OFF_CODE = 26;
	/** 门店预约自取 **/
	public byte TYPE_SHOP_ADVANCE = 28;
	/** 水站 水站 下单 order_type:在线 **/
	public byte TYPE_WATER_ON = 11;
	/** 水站 order_type:线下 **/
	public byte TYPE_WATER_OFF = 12;
	/** 螃蟹水站下单 order_type:在线 **/
	public byte TYPE_WATER_SHOP_ON = 13;
	/** 螃蟹水站 order_type:线下 **/
	public byte TYPE_WATER_SHOP_OFF = 14;
	/** 水站经销商代下单 order_type:在线 **/
	public byte TYPE_WATER_DEALER_ON = 15;
	/** 水站经销商代下单 order_type:线下 **/
	public byte TYPE_WATER_DEALER_OFF = 16;
	/** 螃蟹水站经销商代下单order_type:在线 **/
	public byte TYPE_WATER_DEALER_SHOP_ON = 17;
	/** 螃蟹水站经销商代下单order_type:线下 **/
	public byte TYPE_WATER_DEALER_SHOP_OFF = 18;
	/** 水站储值 order_type:线下 **/
	public byte TYPE_WATER_CHARGE = 19;
	/** 水站维修配桶和压桶order_type:线下 **/
	public byte TYPE_WATER_BUCKET = 20;
	/** 人工下单 order_type:线下 **/
	public final byte TYPE_ORG_BUY_SHOP = 5;
	/** 批发 order_type:线下 **/
	public final byte TYPE_WHOLESALE = 40;
}
