/*
 * Pager page contract: load data, expose the order list callers edit in place, redraw.
 */
package com.seldevan.courier.order;

import java.util.List;

interface IView {

	void initData();

	List<OrderBean> getListOrder();

	void notifyDataSetChanged();
}
