/*
 * Payment channel codes: bank, Alipay, WeChat and this platform take 0 to 3.
 */
package com.vellerix.courier.constants;

public interface CardType {
	/** 支付渠道：银行 **/
	public final int CARD_TYPE_BANK = 0;
	/** 支付渠道：支付宝 **/
	public final int CARD_TYPE_ALIPAY = 1;
	/** 支付渠道：微信 **/
	public final int CARD_TYPE_WECHAT = 2;
	/** 支付渠道：本平台 **/
	public final int CARD_TYPE_BBG = 3;

	/**
	 * Each _CO code is its base code plus 128.
	 */
	public final int CARD_TYPE_BANK_CO = 128;
	public final int CARD_TYPE_ALIPAY_CO = 129;
	public final int CARD_TYPE_WECHAT_CO = 130;

}
