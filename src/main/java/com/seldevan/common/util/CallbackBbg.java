package com.seldevan.common.util;

/**
 * 回调：操作成功时调用 suc，参数由调用方约定（如密码框给出 {"passwd": ...}）。
 */
public interface CallbackBbg {

	void suc(Object obj);
}
