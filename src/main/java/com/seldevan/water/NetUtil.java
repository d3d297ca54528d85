/*
 * Sends order status changes to the server and, on success, moves the order from the list of its
 * current tab to the list of its next stage: new, then ordered, then in delivery, then finished.
 * init must run before getIns, which returns null until then, and each init call replaces the
 * context used for toasts. A failure that carries a code shows the server message and calls
 * onFail; code 911 also copies the server's status into the order. A response without a code goes
 * to onNoNet with the URL and the exact parameters sent.
 */
package com.seldevan.water;

import android.content.Context;
import android.widget.Toast;

import com.seldevan.base.OrderStatusNew;
import com.vellerix.courier.utils.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.courier.app.MainDO;
import com.vellerix.courier.app.NetUrlBbg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class NetUtil implements OrderStatusNew {

	private static NetUtil ins;
	/**
	 * Base parameters shared by every request; "editor" holds the current uid.
	 */
	private Map<String, Object> _mapSetStatus = new HashMap<String, Object>();
	@SuppressWarnings("unused")
	private List<Map<String, Object>> _listNoNet = new ArrayList<Map<String, Object>>();
	private MainDO _shop = MainDO.getIns();
	private Context _context;

	private NetUtil() {
		// "editor" is set at construction and refreshed on every login. Each request sends its own
		// copy of this map with its keys added.
		_mapSetStatus.put("editor", _shop.getUid());
		_shop.addLoginWatcher(new MainDOBase.LoginWatcher() {

			@Override
			public void login() {
				_mapSetStatus.put("editor", _shop.getUid());
			}
		});
	}

	static NetUtil init(Context context) {
		if (ins == null) {
			ins = new NetUtil();
		}
		ins._context = context;
		return ins;
	}

	static NetUtil getIns() {
		return ins;
	}

	interface OnSetStatusCallback {

		public void onSuc();

		public void onFail(WaterOrderDO order, int code, CharSequence errMsg);

		public void onNoNet(String url, Map<String, Object> params);
	}
	// 修改订单状态
	void rqSetStatus(final WaterOrderDO order, final int statusEnd, final byte tabStatus,
			final int bucketBack, final OnSetStatusCallback callback) {
		// Each call copies the base map, so keys added for one order do not reach the next
		// request.
		final Map<String, Object> map = new HashMap<String, Object>(_mapSetStatus);
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// Cases are chosen by the tab the order was shown in. For example, from the
					// new tab with statusEnd ORDER_STATUS_COUR_ORDER, the order leaves the new
					// list and joins the ordered list; any other statusEnd only removes it.
					switch (tabStatus) {
					case ORDER_STATUS_SAW:
						LogicWaterOrderNew.getIns().delOrder(order.getId());
						if (statusEnd == ORDER_STATUS_COUR_ORDER) {
							LogicWaterOrder.getInsOrder().addOrder(order);
						}
						break;
					case ORDER_STATUS_COUR_ORDER:
						LogicWaterOrder.getInsOrder().delOrder(order.getId());
						if (statusEnd == ORDER_STATUS_COUR_GOODS) {
							LogicWaterOrder.getInsCouring().addOrder(order);
						}
						break;
					case ORDER_STATUS_COUR_GOODS:
						LogicWaterOrder.getInsCouring().delOrder(order.getId());
						if (statusEnd == ORDER_STATUS_COUR_ARRIVE) {
							LogicWaterOrder.getInsFinish().addOrder(order);
						}
						break;
					case ORDER_STATUS_COUR_ARRIVE:
						LogicWaterOrder.getInsFinish().delOrder(order.getId());
						break;
					default:
						handleStatOrder();
						break;
					}

					// Runs after the list moves; the moved list entry is this same object, so it
					// gets the server's status too, or 0 if "data" has none.
					order.setStatus(BbgJSONUtil.getInt(BbgJSONUtil.getJSONObject(jo, "data"),
									"status", 0));
					callback.onSuc();
				} else {
					if (jo.has("code")) {
						int code = BbgJSONUtil.getInt(jo, "code", 0);
						switch (code) {
						case 911:
							order.setStatus(BbgJSONUtil.getInt(jo, "data", 0));
							break;
						}
						Toast.makeText(_context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
						callback.onFail(order, BbgJSONUtil.getInt(jo, "code", 0), BbgJSONUtil.getString(jo, "msg"));
					} else {
						callback.onNoNet(NetUrlBbg.WATER_ORDER_SET_STATUS, map);
					}
				}
			}

			private void handleStatOrder() {
			}

			@Override
			public String urlPath() {
				return NetUrlBbg.WATER_ORDER_SET_STATUS;
			}

			@Override
			public Map<String, Object> request() {
				map.put("id", order.getId());
				// statusPre is read when request() builds the body, so it is the status before
				// this change.
				map.put("statusPre", order.getStatus());
				map.put("status", statusEnd);
				map.put("type", order.getType());
				// The bucket count is sent only when positive; zero or negative leaves the key
				// out.
				if (bucketBack > 0) {
					map.put("bucket", bucketBack);
				}
				return map;
			}
		});
	}

}
