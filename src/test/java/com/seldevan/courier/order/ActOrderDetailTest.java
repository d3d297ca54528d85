/*
 * Tests ActOrderDetail, opened from order rows of the orders tab through DivisionTest.Orders,
 * against the test backend. The screen fetches the order from order/getDetailCourWorker, shows it,
 * and stores it with its goods in DBOrder and DBOrderGoods. Its buttons change the order on the
 * server: the main button moves it to the next status and closes the screen, and the self-pickup
 * button, after a confirm dialog, releases it. When the server refuses, its message is shown and
 * the screen stays as it was. The last test checks that stored orders are told apart by id and
 * type together.
 */
package com.seldevan.courier.order;

import static com.seldevan.courier.order.DivisionTest.calls;
import static com.seldevan.courier.order.DivisionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.seldevan.courier.order.DivisionTest.Orders;
import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ActOrderDetailTest extends AppTest {

	/** Opens the detail of row r of the full mode's tab i. */
	private ActOrderDetail open(Orders o, int i, int r) {
		// Taps the row's detail area; next returns the activity that this tap started.
		o.row(i, r).findViewById(R.id.item_order_detail).performClick();
		return next(o.pc);
	}

	/** The order as stored locally (uid, total, remark), or null. */
	private OrderBean stored(ActOrderDetail a, long id) throws Exception {
		// Only id and type are set, so hasDetail tells whether the local store filled in the bean;
		// type 60 is the type under which these orders are found after a fetch.
		OrderBean bean = new OrderBean(new JSONObject().put("id", id).put("type", 60));
		DBOrder.getIns(a).getOrderDetail(bean);
		return bean.hasDetail() ? bean : null;
	}

	@Test
	public void detailIsFetchedShownStoredAndAdvanced() throws Exception {
		Orders o = new Orders(this, "courier1");
		// The rows are read only after the app's first info request has been answered.
		waitFor(calls(backend, "get_info_for_order", 1));
		o.shows(1, "1006,1005");
		ActOrderDetail a = open(o, 1, 1);
		waitFor(calls(backend, "order/getDetailCourWorker", 1));
		// The row for order 1005 is stored under id 7005; the detail is saved after it is fetched,
		// so the test waits for that.
		waitFor(() -> stored(a, 7005) != null);
		View v = a.getWindow().getDecorView();
		assertEquals("Order No.: 1005", text(v, R.id.aod_tv_sn));
		assertEquals("Status: Accepted", text(v, R.id.aod_tv_status));
		assertEquals("Total: ¥26", text(v, R.id.id_order_details_total));
		assertEquals("Pickup fee ¥3.33", text(v, R.id.aod_tv_freight));
		assertEquals("Fresh Fruit Shop", text(v, R.id.oad_tv_name));
		assertEquals("North Street 1", text(v, R.id.id_order_details_get_addr));
		assertEquals("Zhou Jie", text(v, R.id.id_order_details_send_name));
		assertEquals("Dorm 5 Room 208", text(v, R.id.id_order_details_send_addr));
		assertTrue(text(v, R.id.aod_tv_time_range).endsWith(" (expected delivery)"));
		ListView goods = (ListView) v.findViewById(R.id.od_lv_goods);
		assertEquals("3kgApple", ((OrderGoodsBean) goods.getAdapter().getItem(0)).getCont());
		assertEquals(View.VISIBLE, v.findViewById(R.id.od_bt_self).getVisibility());
		// The ¥26 shown on screen is stored as 2600, in hundredths of a yuan.
		assertEquals(2600, stored(a, 7005).getTotal().intValue());

		assertEquals("Got goods", text(v, R.id.od_bt_opt));
		v.findViewById(R.id.od_bt_opt).performClick();
		waitFor(() -> a.isFinishing());
		// "Got goods" sets status 21 on the server and closes the screen; the order then moves to
		// the top of tab 2.
		assertEquals(21, backend.get("orders", 7005).getInt("status"));
		o.shows(1, "1006");
		o.shows(2, "1005,1011,1007");
	}

	@Test
	public void arrivedOrderIsFinishedFromTheDetail() throws Exception {
		Orders o = new Orders(this, "courier1");
		waitFor(calls(backend, "get_info_for_order", 1));
		o.shows(3, "1008,1018");
		ActOrderDetail a = open(o, 3, 0);
		waitFor(calls(backend, "order/getDetailCourWorker", 1));
		assertEquals("Finish delivery", text(a.getWindow().getDecorView(), R.id.od_bt_opt));
		a.findViewById(R.id.od_bt_opt).performClick();
		waitFor(() -> a.isFinishing());
		// "Finish delivery" sets status 65 on the server.
		assertEquals(65, backend.get("orders", 7008).getInt("status"));
	}

	@Test
	public void selfPickupHidesButtonsAndDropsTheOrder() throws Exception {
		Orders o = new Orders(this, "courier1");
		waitFor(calls(backend, "get_info_for_order", 1));
		o.shows(1, "1006,1005");
		ActOrderDetail a = open(o, 1, 0);
		waitFor(() -> stored(a, 7006) != null);
		// Two goods lines are stored along with the order.
		assertEquals(2, DBOrderGoods.getIns(a).getOrderGoodsList(7006L, 60).length);
		// a second opening draws the details it already holds without asking again
		a.onBackPressed();
		ActOrderDetail b = open(o, 1, 0);
		assertEquals("Order No.: 1006", text(b.getWindow().getDecorView(), R.id.aod_tv_sn));
		// Still only one fetch, because the second screen drew the stored detail.
		assertEquals(1, backend.calls("order/getDetailCourWorker"));

		b.findViewById(R.id.od_bt_self).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(calls(backend, "ct/setAsTaken", 1));
		waitFor(() -> b.findViewById(R.id.od_bt_opt).getVisibility() == View.GONE);
		assertEquals("Changed to self pickup", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, b.findViewById(R.id.od_bt_self).getVisibility());
		JSONObject order = backend.get("orders", 7006);
		// Self pickup sets status 9 and clears the courier id on the server, and the order and its
		// goods are deleted locally.
		assertEquals(9, order.getInt("status"));
		assertEquals(0, order.getLong("cwid"));
		assertNull(stored(b, 7006));
		assertNull(DBOrderGoods.getIns(b).getOrderGoodsList(7006L, 60));
		o.shows(1, "1005");

		// refused by the server: its message, the buttons stay
		backend.get("orders", 7005).put("cwid", 1011);
		ActOrderDetail c = open(o, 1, 0);
		// Order 7005 has not been opened in this test, so its detail is fetched.
		waitFor(calls(backend, "order/getDetailCourWorker", 2));
		waitFor(() -> c.findViewById(R.id.od_bt_self).getVisibility() == View.VISIBLE);
		c.findViewById(R.id.od_bt_self).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(calls(backend, "ct/setAsTaken", 2));
		waitFor(() -> "Only an order you accepted can change to self pickup".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, c.findViewById(R.id.od_bt_opt).getVisibility());
		// The refused order keeps status 19.
		assertEquals(19, backend.get("orders", 7005).getInt("status"));
	}

	@Test
	public void acceptFromAWorkerFirstShopRowTakesItOffTheShop() throws Exception {
		Orders o = new Orders(this, "courier2");
		// In mode 1, the whole row, not a separate detail area, opens the detail.
		o.pickMode(1);
		o.shows(0, "2001");
		o.row(0, 0).performClick();
		ActOrderDetail a = next(o.pc);
		waitFor(calls(backend, "order/getDetailCourWorker", 1));
		assertEquals(a.getString(R.string.order_opt_cour_order), text(a.getWindow().getDecorView(), R.id.od_bt_opt));
		// accepted meanwhile by another courier: the server refuses, the detail stays
		backend.get("orders", 7021).put("status", 19).put("cwid", 1021);
		a.findViewById(R.id.od_bt_opt).performClick();
		waitFor(calls(backend, "ct/setOrderStatus", 1));
		assertEquals("Order No.: 2001, The order is delivered by Zhao Lei", ShadowToast.getTextOfLatestToast());
		// The refusal names the courier who already has the order, and the screen stays open.
		assertTrue(!a.isFinishing());

		// With the order set back to status 17 and no courier, the accept goes through, sets
		// status 19 and empties the shop tab.
		backend.get("orders", 7021).put("status", 17).put("cwid", 0);
		a.findViewById(R.id.od_bt_opt).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals(19, backend.get("orders", 7021).getInt("status"));
		o.shows(0, "");
	}

	@Test
	public void savingAnOrderKeepsTheSameIdOfAnotherType() throws Exception {
		DBOrder db = DBOrder.getIns(RuntimeEnvironment.getApplication());
		OrderBean other = new OrderBean(new JSONObject().put("id", 7005).put("type", 1).put("ogs", new JSONArray()));
		other.setDetail(new JSONObject().put("uid", 5).put("total", 100));
		db.insertOrUpdate(other);
		OrderBean order = new OrderBean(new JSONObject().put("id", 7005).put("type", 60).put("ogs", new JSONArray()));
		order.setDetail(new JSONObject().put("uid", 6).put("total", 2600));
		db.insertOrUpdate(order);
		db.insertOrUpdate(order);
		OrderBean read = new OrderBean(new JSONObject().put("id", 7005).put("type", 1));
		db.getOrderDetail(read);
		assertEquals(100, read.getTotal().intValue());
		assertEquals(2600, stored(null, 7005).getTotal().intValue());
	}
}
