/*
 * Loads and holds the order list for one courier tab, using one lazily created singleton per
 * status, and shows it in a pull-to-refresh list through an AdapterOrder. The first bindView
 * fetches the list from the server; later binds reuse the kept list and only build a new adapter.
 * A refresh replaces the list's contents in place, so the adapter keeps the same list object. The
 * request URL carries the user id and is rebuilt on each login.
 */
package com.seldevan.water;

import android.content.Context;

import com.seldevan.base.OrderStatusNew;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.app.NetUrlBbg;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

final class LogicWaterOrder implements OrderStatusNew
{
	private String _url;
	private byte _tabStatus;
	private List<WaterOrderDO> _orders;
	private AdapterOrder _adaOrder;
	private MainDO _shop;

	void bindView(Context mContext, final PullToRefreshListView prlv)
	{
		if (_orders == null)
			rqGetOrders(prlv);
		else
			showOrders(prlv);
	}

	private void showOrders(final PullToRefreshListView prlv)
	{
		_adaOrder = new AdapterOrder(prlv.getContext(), _orders, _tabStatus);
		prlv.getRefreshableView().setAdapter(_adaOrder);

		prlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
		{
			@Override
			public void onRefresh(int pullDirection)
			{
				rqGetOrders(prlv);
			}
		});
	}

	private void rqGetOrders(final PullToRefreshListView prlv)
	{
		NetBbg.getBbgUi(new NetBbg.GetBbg()
		{
			@Override
			public void response(JSONObject jo)
			{
				if (NetBbg.isSuc(jo))
				{
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					final int len = ja.length();
					List<WaterOrderDO> orders = new ArrayList<WaterOrderDO>(len);
					if (len > 0)
					{
						final int status = _tabStatus;
						for (int i = 0; i < len; ++i)
						{
							// Each parsed order is tagged with this tab's status and inserted in
							// sorted position rather than appended.
							MyUtils.addToListSnDesc(orders, new WaterOrderDO(BbgJSONUtil.getJSONObjectAt(ja, i), status));
						}
					}
					// The first success keeps the new list and builds the adapter. Later successes
					// clear and refill that same list, because the adapter holds it by reference.
					if (_orders == null)
					{
						_orders = orders;
						showOrders(prlv);
					}
					else
					{
						_orders.clear();
						_orders.addAll(orders);
						_adaOrder.notifyDataSetChanged();
					}
				}
				// Runs whether or not the response succeeded, so the pull indicator stops.
				prlv.onRefreshComplete();
			}

			@Override
			public StringBuilder urlPathAndData()
			{
				return new StringBuilder(_url);
			}
		});
	}

	/**
	 * Before a completed first load _orders and _adaOrder are null and nothing is done; that load
	 * brings the server's list.
	 */
	void delOrder(long id)
	{
		final List<WaterOrderDO> orders = _orders;
		if (orders == null)
			return;
		final int len = orders.size();
		// Only the first order with the id is removed; breaking right after remove keeps the loop
		// from using the cached len on the shorter list.
		for (int i = 0; i < len; ++i)
		{
			if (orders.get(i).getId() == id)
			{
				orders.remove(i);
				break;
			}
		}
		// _adaOrder is non-null here, because showOrders runs right after _orders is first
		// assigned.
		_adaOrder.notifyDataSetChanged();
	}

	/**
	 * 添加order，并按服务器order序号降序排列
	 * 
	 * @param order 订单
	 */
	void addOrder(WaterOrderDO order)
	{
		if (_orders == null)
			return;
		MyUtils.addToListSnDesc(_orders, order);
		_adaOrder.notifyDataSetChanged();
	}

	private LogicWaterOrder(final byte status)
	{
		_shop = MainDO.getIns();
		_url = getUrl(status);
		_tabStatus = status;
		// The watcher rebuilds the URL on login so later loads use the new user id; it does not
		// reload the kept list.
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher()
		{
			@Override
			public void login()
			{
				_url = getUrl(status);
			}
		});
	}

	private String getUrl(byte status)
	{
		return new StringBuilder(NetUrlBbg.WATER_ORDER_GET).append("?uid=").append(_shop.getUid())
				.append("&status=").append(status).toString();
	}

	/**
	 * Each tab's instance is stored in a static field, so its list outlives the fragment's views.
	 */
	static LogicWaterOrder getInsOrder()
	{
		if (insAccept == null)
			insAccept = new LogicWaterOrder(ORDER_STATUS_COUR_ORDER);
		return insAccept;
	}

	static LogicWaterOrder getInsCouring()
	{
		if (insHandout == null)
			insHandout = new LogicWaterOrder(ORDER_STATUS_COUR_GOODS);
		return insHandout;
	}

	static LogicWaterOrder getInsFinish()
	{
		if (insFinish == null)
			insFinish = new LogicWaterOrder(ORDER_STATUS_COUR_ARRIVE);
		return insFinish;
	}

	private static LogicWaterOrder insAccept, insHandout, insFinish;
}
