/*
 * Builds the four pull-to-refresh pages of the water order screen and binds one to the new-order
 * logic and the other three to the singletons for accepted, in-delivery and arrived orders.
 * NetUtil.init runs first, before any adapter can send a status request through it. The new-order
 * logic is registered with PushMessageReceiver while the view exists and unregistered in
 * onDestroyView.
 */
package com.seldevan.water;

import android.content.Context;
import android.view.View;

import com.seldevan.base.FgOrderBase;
import com.vellerix.courier.R;
import com.vellerix.courier.receiver.PushMessageReceiver;

import net.duohuo.dhroid.view.PullToRefreshListView;

public final class FgOrderWater extends FgOrderBase
{
	/* 新订单处理 */
	private LogicWaterOrderNew _logicNew;

	@Override
	protected View[] getViewPages()
	{
		Context context = getContext();
		NetUtil.init(context);

		PullToRefreshListView lvNew = new PullToRefreshListView(context, 1);
		PullToRefreshListView lvAccept = new PullToRefreshListView(context, 1);
		PullToRefreshListView lvHandout = new PullToRefreshListView(context, 1);
		PullToRefreshListView lvFinish = new PullToRefreshListView(context, 1);

		_logicNew = LogicWaterOrderNew.getIns();
		_logicNew.bindView(context, lvNew);
		LogicWaterOrder.getInsOrder().bindView(context, lvAccept);
		LogicWaterOrder.getInsCouring().bindView(context, lvHandout);
		LogicWaterOrder.getInsFinish().bindView(context, lvFinish);

		PushMessageReceiver.setHandlerNewOrder(_logicNew);

		return new View[] { lvNew, lvAccept, lvHandout, lvFinish };
	}

	@Override
	protected String[] getTabs()
	{
		return getResources().getStringArray(R.array.order_tabs_water);
	}

	@Override
	protected int defItemPosi()
	{
		// Opens on the first page, lvNew.
		return 0;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		PushMessageReceiver.setHandlerNewOrder(null);
	}
}
