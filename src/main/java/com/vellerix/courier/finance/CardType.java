/*
 * Numeric codes for card or account kinds; BeanCard.getCardItem checks BANK and ALIPAY.
 */
package com.vellerix.courier.finance;

interface CardType {
	int CARD_TYPE_BANK = 0;
	int CARD_TYPE_ALIPAY = 1;
	int CARD_TYPE_WECHAT = 2;
	int CARD_TYPE_BBG = 3;
	
	int CARD_TYPE_BANK_CO = 128;
	int CARD_TYPE_ALIPAY_CO = 129;
	int CARD_TYPE_WECHAT_CO = 130;
}
