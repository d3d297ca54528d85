/*
 * Holds one payout card or account: id, number, type, holder name, ID number, company and status.
 * The three constructors chain. The longest adds name and ID number, the middle one adds status,
 * and the shortest sets only id, number, type and company, so any field a shorter constructor
 * skips stays null or 0. getCardItem turns the number and the type into a two-line display label.
 */
package com.vellerix.courier.finance;

import android.content.res.Resources;

import com.vellerix.courier.R;

class BeanCard {
	
	private long id;
	private String no;
	private int type;
	
	private String name;
	private String idNo;
	private String company;
	
	private int status;
	
	BeanCard(long id, String no, int type, String name, String idNo, String company, int status) {
		this(id, no, type, company, status);
		this.name = name;
		this.idNo = idNo;
	}
	
	BeanCard(long id, String no, int type, String company, int status) {
		this(id, no, type, company);
		this.status = status;
	}
	
	BeanCard(long id, String no, int type, String company) {
		this.id = id;
		this.no = no;
		this.type = type;
		this.company = company;
	}
	
	long getId() {
		return id;
	}
	
	void setId(long id) {
		this.id = id;
	}
	
	String getNo() {
		return no;
	}
	
	void setNo(String no) {
		this.no = no;
	}
	
	int getType() {
		return type;
	}
	
	void setType(int type) {
		this.type = type;
	}
	
	String getName() {
		return name;
	}
	
	void setName(String name) {
		this.name = name;
	}
	
	String getIdNo() {
		return idNo;
	}
	
	void setIdNo(String idNo) {
		this.idNo = idNo;
	}
	
	String getCompany() {
		return company;
	}
	
	void setCompany(String company) {
		this.company = company;
	}
	
	int getStatus() {
		return status;
	}
	
	void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Gives the number, a newline, then the company for a bank card or the localized Alipay label
	 * for an Alipay account; any other type ends after the newline. Example: type CARD_TYPE_BANK
	 * with company "X" gives no + "\nX". no must not be null, because the StringBuilder
	 * constructor rejects null.
	 */
	String getCardItem(Resources mResources) {
		StringBuilder sb = new StringBuilder(no);
		sb.append("\n");
		switch (type) {
		case CardType.CARD_TYPE_BANK:
			sb.append(company);
			break;
			
		case CardType.CARD_TYPE_ALIPAY:
			sb.append(mResources.getString(R.string.pay_method_ali));
			break;
			
		default:
			break;
		}
		
		return sb.toString();
	}

}
