/*
 * Contract for a bill row drawn by AdapterBill, plus the optType codes that BeanItemBill maps to
 * operation labels.
 */
package com.vellerix.courier.finance;

interface IItemBill {
	
	int PARSE_MTYPE_DRAW = 1;		// 提现
	int PARSE_MTYPE_COUR = 4;		// 收入
	int PARSE_MTYPE_COUR_WORKER = 18;	// 录入人工作收入
	int PARSE_MTYPE_COUR_TAX = 11;	// 服务费
	int PARSE_MTYPE_DRAW_FEE = 7; 	// 提现手续费
	int PARSE_MTYPE_REFUND_TAX = 12; // 返还服务费
	
	StringBuilder getNumChanged();
	boolean isIncome();
	StringBuilder getBalance();
	
	String getDescr();
	String getOptTime();
	int getOptResId();
}
