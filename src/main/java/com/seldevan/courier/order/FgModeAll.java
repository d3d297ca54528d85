/*
 * Shows the full-mode orders as four tabbed pages, one per step of the courier's flow, and keeps
 * them in step with order events, push messages and partner lookups. Each page takes orders of one
 * status to the next, and an order event moves the matching order to the head of the following
 * page. Orders whose partner is not cached are grouped by partner key until rqGetPartnerForOrder
 * fetches them all in one request. Pushed new orders are fetched by id and put on page 0.
 */
package com.seldevan.courier.order;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldevan.common.util.NetBbg;
import com.vellerix.courier.R;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.NetUrlBbg;
import com.vellerix.courier.bean.BeanPartner;
import com.vellerix.courier.db.DBPartner;
import com.vellerix.courier.receiver.PushMessageReceiver;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.vellerix.courier.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** 流转订单的Fragment
 *  display mode 显示模式:cour单独对待，其他订单一下对待。
 */
public final class FgModeAll extends FgBase implements OrderStatus, PushMessageReceiver.HandlerNewOrder {
	@InjectView(id = R.id.dfc_tabs) private TabLayout mOrderTab;
	@InjectView(id = R.id.dfc_viewpager) private ViewPager mViewPager;
	/**
	 * Pages in tab order; both event listeners reach them by fixed index, so the order built in
	 * initView must stay.
	 */
	private List<RefreshView> _listView = new ArrayList<>();
	private AdapterPage _adapterPage;
	@Inject private EventBus eventBus;
	/**
	 * Set in onCreateView, before the network calls that need it.
	 */
	private Context mContext;
	private final String EVENT_BUS_LISTENER_NAME = "b";
	private MainDO mCour = MainDO.getIns();
	/**
	 * Orders still waiting for a partner, keyed by partner key; setPartner fills it, and each
	 * entry is removed when the server returns that partner.
	 */
	private Map<Long, List<OrderBean>> _mapNoParnter = new HashMap<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getContext();
		return inflater.inflate(R.layout.division_fg_child, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InjectUtil.inject(this);
		initView();
		// 注册订单状态变化的订阅者
		eventBus.registerListener(EVENT_BUS_NAME_ORDER, EVENT_BUS_LISTENER_NAME, mOnEventListener);
		eventBus.registerListener(EVENT_BUS_NAME_COUR_SELF, EVENT_BUS_LISTENER_COUR_SELF, mOnEventListenerCourSelf);
		PushMessageReceiver.setHandlerNewOrder(this);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 销毁订单状态变化的订阅者
		eventBus.unregisterListener(EVENT_BUS_NAME_ORDER, mOnEventListener);
		eventBus.unregisterListener(EVENT_BUS_NAME_COUR_SELF, mOnEventListenerCourSelf);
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
		List<RefreshView> vies = _listView;
		// A view made again (detach, back stack) gets new pages in place of the old ones.
		vies.clear();

		// The pages form a chain: each page's target status is the next page's source status, from
		// SEND on page 0 to FINISH on page 3, and the order listener's status-to-page mapping
		// follows this chain.
		vies.add(new RefreshView(this, 1, mCour.getId(),
		0, // 第0项（tab条目）
		ORDER_STATUS_SEND, ORDER_STATUS_COUR_ORDER,
		R.string.order_opt_cour_order,
		R.string.t_operate_cour_order,
		eventBus));
		vies.add(new RefreshView(this, 4, mCour.getUid(),
		1, // 第1项（tab条目）
		ORDER_STATUS_COUR_ORDER, ORDER_STATUS_COUR_GOODS,
		R.string.order_opt_get_goods,
		R.string.t_operate_cour_goods,
		eventBus));
		vies.add(new RefreshView(this, 4, mCour.getUid(),
		2, // 第2项（tab条目）
		ORDER_STATUS_COUR_GOODS, ORDER_STATUS_COUR_ARRIVE,
		R.string.order_opt_arrive,
		R.string.t_operate_cour_arrive,
		eventBus));
		vies.add(new RefreshView(this, 2, mCour.getUid(),
		3, // 第3项（tab条目）
		ORDER_STATUS_COUR_ARRIVE, ORDER_STATUS_COUR_FINISH,
		R.string.order_opt_finish,
		R.string.t_operate_finish,
		eventBus));

		// Titles come from a resource array, one for each page in this order.
		_adapterPage = new AdapterPage(vies, res.getStringArray(R.array.tab_order));

		mOrderTab.setTabsFromPagerAdapter(_adapterPage);
		mViewPager.setAdapter(_adapterPage);
		mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
		mOrderTab.setupWithViewPager(mViewPager);
		// Only page 0 loads its data here.
		getDataView(0);
	}
	/**
	 * 获取对应Tab的数据
	 * @param tabPosi 对应Tab的位置,是Adapter页卡的位置
	 */
	void getDataView(int tabPosi) {
		// do in currentTab
		if (tabPosi < _listView.size()) {
			// A position inside the page list loads that page alone; any position from 4 up
			// instead fetches partners for every order queued by setPartner.
			_listView.get(tabPosi).initData();
		} else {
			// do in all tabs
			// 访问服务器，获取订单的合作方（一个订单肯定只属于一个合作方）
			rqGetPartnerForOrder();
		}
	}
	/**
	 * Attaches the cached partner at once, or else queues the order under its partner key: two
	 * orders with key 7 share one list, so the later request asks for 7 only once.
	 */
	void setPartner(OrderBean order) {
		BeanPartner partner = mCour.getPartner(order.getFk());
		if (partner != null) {
			order.setPartner(partner);
		} else {
			List<OrderBean> list = _mapNoParnter.get(order.getFk());
			if (list == null) {
				list = new ArrayList<>();
				_mapNoParnter.put(order.getFk(), list);
			}
			list.add(order);
		}
	}
	void rqGetPartnerForOrder() {
		// Nothing is asked when no order is waiting, which also keeps the comma trim below off an
		// empty builder.
		if (_mapNoParnter.isEmpty()) {
			return;
		}
		Iterator<Long> it = _mapNoParnter.keySet().iterator();
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			sb.append(it.next()).append(",");
		}
		// Drops the trailing comma: keys 7 and 12 give "7,12", in the map's iteration order.
		sb.deleteCharAt(sb.length() - 1);

		Map<String, Object> params = new HashMap<>();
		params.put("sids", sb);
		String url = MyProperUtil.getUrl(mContext, "get_info_for_order");
		new DhNet(url, params).doGet(new NetTask(mContext) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (!BbgJSONUtil.isSuc(response)) {
					return;
				}
				JSONArray ja = BbgJSONUtil.getJSONArray(response.jSON(), "data");
				DBPartner dbPartner = DBPartner.getInstance(mContext);
				for (int i = 0, len = ja.length(); i < len; i++) {
					JSONObject jo = BbgJSONUtil.getJSONObjectAt(ja, i);
					Long sid = BbgJSONUtil.getLong(jo, "id");
					// Taking the list out of the map means each partner is asked for once; keys
					// the server leaves out stay queued for the next call.
					List<OrderBean> listOrder = _mapNoParnter.remove(sid);
					BeanPartner p = new BeanPartner(jo, sid);
					dbPartner.insert(p);
					for (OrderBean order : listOrder) {
						order.setPartner(p);
					}
				}
				// Every page is refreshed, since the orders that were waiting may sit on any of
				// them.
				for (int i = 0; i < _listView.size(); i++) {
					_listView.get(i).notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * Moves an order one page forward when its status changes. The order's current status picks
	 * the pair of pages, and any other status is ignored.
	 */
	OnEventListener mOnEventListener = new OnEventListener() {
		@Override
		public Boolean doInUI(Event event) {
			super.doInUI(event);
			Object[] params = event.getParams();
			OrderBean orderCur = (OrderBean) params[0];
			long orderIdCur = orderCur.getId();
			RefreshView vBegin, vEnd;
			switch (orderCur.getStatus()) {
			// 补单状态 --> 已受理 status:17 --> 19
			case ORDER_STATUS_COUR_ORDER:
				vBegin = _listView.get(0);
				vEnd = _listView.get(1);
				break;
			// 已受理 --> 待送达 status:19 --> 21
			case ORDER_STATUS_COUR_GOODS:
				vBegin = _listView.get(1);
				vEnd = _listView.get(2);
				break;
			// 待送达 --> 已到达 status:21 --> 60
			case ORDER_STATUS_COUR_ARRIVE:
				vBegin = _listView.get(2);
				vEnd = _listView.get(3);
				break;
			default:
				return false;
			}
			List<OrderBean> listBegin = vBegin.getListOrder();
			Iterator<OrderBean> it = listBegin.iterator();
			OrderBean order;
			while (it.hasNext()) {
				order = it.next();
				// Matched by id against the source page's entries; if the id is not there, no page
				// changes.
				if (order.getId().longValue() == orderIdCur) {
					if (vBegin != vEnd) {
						it.remove();
						// Inserted at the head so the order just moved shows first.
						vEnd.getListOrder().add(0, order);
						vEnd.notifyDataSetChanged();
					}
					vBegin.notifyDataSetChanged();
					break;
				}
			}
			return false;
		}
	};
	private final String EVENT_BUS_LISTENER_COUR_SELF = "d";
	/**
	 * Drops the changed order from page 1 by id; page 1 is refreshed whether or not the order was
	 * found.
	 */
	OnEventListener mOnEventListenerCourSelf = new OnEventListener() {
		@Override
		public Boolean doInUI(Event event) {
			super.doInUI(event);
			Object[] params = event.getParams();
			OrderBean orderBeanChanged = (OrderBean) params[0];
			RefreshView vOrderCour = _listView.get(1);
			Iterator<OrderBean> it = vOrderCour.getListOrder().iterator();
			while (it.hasNext()) {
				OrderBean next = it.next();
				if (next.getId().equals(orderBeanChanged.getId())) {
					it.remove();
					break;
				}
			}
			vOrderCour.notifyDataSetChanged();
			return false;
		}
	};

	private void log(String msg) {
		Log.i("FgModeAll", msg);
	}
	/****************************  监听推送 *****************************/
	private Set<Long> _setIdNew = new HashSet<>();
	@Override
	public void handlerNewOrder(Long orderId, int orderType, Long orderCourId) {
		// Each courier order id is fetched once per fragment instance, and the id is recorded
		// before the request, so a failed fetch is not repeated for it.
		if (!_setIdNew.contains(orderCourId)) {
			_setIdNew.add(orderCourId);
			rqGetOrderItem(orderCourId);
		}
	}
	private void rqGetOrderItem(final Long orderCourId) {
		StringBuilder url = new StringBuilder(NetUrlBbg.ORDER_GET_ITEM);
		url.append("?id=")
		.append(orderCourId)
		;
		NetBbg.getBbgUi(url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					JSONObject orderItem = BbgJSONUtil.getJSONObject((JSONObject) msg.obj, "data");
					// The item is built as a SEND order with the courier's tax ratio and goes to
					// page 0, whose source status is SEND.
					OrderBean order = new OrderBean(orderItem, mCour.getTaxRadio(), ORDER_STATUS_SEND);
					RefreshView vCour = _listView.get(0);
					vCour.addOrderNew(order);
				}
			}
		});
	}
}
