/*
 * Integer card review states: 0 new, 1 normal, 2 frozen, 3 refused.
 */
package com.vellerix.courier.constants;

public interface CardStatus {
	/** 卡状态：新卡，待审核，或未激活 **/
	public int CARD_STATUS_NEW = 0;
	/** 卡状态：正常 **/
	public int CARD_STATUS_NORMAL = 1;
	/** 卡状态：冻结 **/
	public int CARD_STATUS_DEF = 2;
	/** 卡状态：拒绝 **/
	public int CARD_STATUS_REFUSE = 3;
}
