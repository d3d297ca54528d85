package com.vellerix.courier.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息：a custom message whose extra JSON is {"id": orderId, "type": orderType, "courId":
 * orderCourId} announces a new order, and is handed to the HandlerNewOrder set at that moment (the
 * order fragment on screen). Broadcasts arrive on the main thread.
 */
public final class PushMessageReceiver extends BroadcastReceiver {

	private static final String TAG = "PushMessageReceiver";
	private static HandlerNewOrder handlerNewOrder;

	public interface HandlerNewOrder {
		/**
		 * @param orderId 订单id
		 * @param orderType 订单类型
		 * @param orderCourId 配送单id (order/getCourItem)
		 */
		void handlerNewOrder(Long orderId, int orderType, Long orderCourId);
	}

	/** null stops the delivery. */
	public static void setHandlerNewOrder(HandlerNewOrder handler) {
		handlerNewOrder = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()))
			return;
		String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
		Log.i(TAG, "message: " + intent.getStringExtra(JPushInterface.EXTRA_MESSAGE) + ", extra: " + extra);
		if (extra == null || handlerNewOrder == null)
			return;
		try {
			JSONObject jo = new JSONObject(extra);
			if (!jo.has("id"))
				return;
			handlerNewOrder.handlerNewOrder(jo.getLong("id"), jo.optInt("type"),
					jo.has("courId") ? Long.valueOf(jo.getLong("courId")) : null);
		} catch (JSONException e) {
			Log.i(TAG, "extra is not an order: " + extra);
		}
	}
}
