package com.seldevan.base;

/**
 * 所有列表对象实现此接口
 */
public interface BaseSn {
	/** 序号  */
	public int getSn();
	/** 设置序号 */
	public void setSn(int num);
}
