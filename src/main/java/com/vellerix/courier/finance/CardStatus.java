package com.vellerix.courier.finance;

/**
 * Values held in BeanCard.status.
 */
interface CardStatus {
	int CARD_STATUS_NEW = 0;		// 未验证
	int CARD_STATUS_NORMAL = 1;		// 正常
	int CARD_STATUS_DEF = 2;		// 默认
	int CARD_STATUS_REFUSE = 3;		// 拒绝
}
