/*
 * Shows the station-mode orders as three tabbed pages and moves orders between them as status
 * events arrive. Page 0 is built from the previous and current line ids, page 1 from the current
 * one, and page 2 gets orders from page 1 once they reach arrival or finish status. When there is
 * no next line, page 1 is built with the finish status and its action strings. All three pages
 * load as soon as the view is built, and a pushed new order's id goes straight to page 0.
 */
package com.seldevan.courier.order;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.receiver.PushMessageReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;

/** 流转订单的站点轮询
 *  display mode 显示模式:单独供货商Listview
 */
public final class FgModeStation extends FgBase implements OrderStatus, PushMessageReceiver.HandlerNewOrder {
	@InjectView(id = R.id.dfc_tabs) private TabLayout mOrderTab;
	@InjectView(id = R.id.dfc_viewpager) private ViewPager mViewPager;
	/**
	 * Held as plain Views and cast to IView, or to ViewShop for page 0, wherever a page method is
	 * needed; initView fixes their order.
	 */
	private List<View> _listView = new ArrayList<>();
	private AdapterPage _adapterPage;
	@Inject private EventBus eventBus;
	private final String EVENT_BUS_LISTENER_NAME = "b";
	private MainDO _main = MainDO.getIns();
	public static final String EVENT_BUS_NAME_ORDER = "a";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.division_fg_child, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InjectUtil.inject(this);
		initView();
		// 注册订单状态变化的订阅者
		eventBus.registerListener(EVENT_BUS_NAME_ORDER, EVENT_BUS_LISTENER_NAME, mOnEventListener);
		PushMessageReceiver.setHandlerNewOrder(this);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 销毁订单状态变化的订阅者
		eventBus.unregisterListener(EVENT_BUS_NAME_ORDER, mOnEventListener);
		PushMessageReceiver.setHandlerNewOrder(null);
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// FgDivision shows a kept mode again: it takes back the order events and the push.
		if (!hidden) {
			eventBus.registerListener(EVENT_BUS_NAME_ORDER, EVENT_BUS_LISTENER_NAME, mOnEventListener);
			PushMessageReceiver.setHandlerNewOrder(this);
		}
	}
	private void initView() {
		Resources res = getResources();
		/*********************** 初始化View，并设置对应的Tab ***********************/
		Long cldid = _main.getCldidCur();
		List<View> vies = _listView;
		// A view made again (detach, back stack) gets new pages in place of the old ones.
		vies.clear();
		vies.add(new ViewLeftWorker(this, 0, _main.getCldidPre(), cldid, ORDER_STATUS_COUR_FIRST_STATION, eventBus));
		// The next line id decides which of the two page-1 forms is built.
		if (_main.getCldidNext() != null) {
			vies.add(new ViewOrder(this, 1, cldid, false));
		} else {
			vies.add(new ViewOrder(this, 1, _main.getCldidCur(), null, ORDER_STATUS_COUR_FINISH,
					R.string.order_opt_cour_finish,
					R.string.t_operate_cour_finish,
					eventBus));
		}
		vies.add(new ViewOrder(this, 2, cldid, true));

		/*********************** 设置对应的Tab ***********************/
		String[] titles = res.getStringArray(R.array.tab_mode_worker_first);
		_adapterPage = new AdapterPage(vies, titles);
		mOrderTab.setTabsFromPagerAdapter(_adapterPage);
		mViewPager.setAdapter(_adapterPage);
		mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
		mOrderTab.setupWithViewPager(mViewPager);
		// Unlike the full mode, every page loads at once.
		getDataView(0);
		getDataView(1);
		getDataView(2);
	}
	void getDataView(int tabPosi) {
		// Positions past the last page are ignored.
		if (tabPosi < _listView.size()) {
			((IView) _listView.get(tabPosi)).initData();
		}
	}
	OnEventListener mOnEventListener = new OnEventListener() {
		@Override
		public Boolean doInUI(Event event) {
			super.doInUI(event);
			Object[] params = event.getParams();
			OrderBean orderCur = (OrderBean) params[0];
			// The target status comes from the second parameter's hash code; a boxed Integer
			// hashes to its own value, so 60 gives 60.
			byte statusEnd = (byte) params[1].hashCode();
			IView vBegin, vEnd;
			// Status 60, or 65 at the last stop, moves an order from page 1 to page 2. Any other
			// status moves it from page 0 to page 1.
			switch (statusEnd) {
			// ... -->已到达
			case ORDER_STATUS_COUR_ARRIVE:
			case ORDER_STATUS_COUR_FINISH:
				vBegin = (IView) _listView.get(1);
				vEnd = (IView) _listView.get(2);
				break;
			// 已签收-->已完成
			default:
				vBegin = (IView) _listView.get(0);
				vEnd = (IView) _listView.get(1);
				break;
			}

			long orderIdCur = orderCur.getId();
			List<OrderBean> listBegin = vBegin.getListOrder();
			Iterator<OrderBean> it = listBegin.iterator();
			OrderBean order;
			while (it.hasNext()) {
				order = it.next();
				if (order.getId().longValue() != orderIdCur) {
					continue;
				}
				// The status is set before the move, so the target page shows the order with its
				// new status.
				order.setStatus(statusEnd);
				if (vBegin != vEnd) {
					it.remove();
					// Inserted at the head so the moved order shows first.
					vEnd.getListOrder().add(0, order);
					vEnd.notifyDataSetChanged();
				}
				vBegin.notifyDataSetChanged();
				break;
			}
			return false;
		}
	};

	private void log(String msg) {
		Log.i("FgModeWorker", msg);
	}
	/****************************  监听推送 *****************************/
	private Set<Long> _setIdNew = new HashSet<>();
	@Override
	public void handlerNewOrder(Long orderId, int orderType, Long orderCourId) {
		// Each courier order id is handed on once per fragment instance; page 0 is given only the
		// id.
		if (!_setIdNew.contains(orderCourId)) {
			_setIdNew.add(orderCourId);
			// _listView.get(0) --> 之前站点（originShop）
			((ViewShop) _listView.get(0)).addOrderNew(orderCourId);
		}
	}
}
