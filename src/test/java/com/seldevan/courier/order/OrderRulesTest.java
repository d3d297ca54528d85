/*
 * Checks OrderBean's fee scaling, status fallback, per-stall goods text and serialization, then
 * drives the courier's order tabs through the Orders helper against the test backend. The screen
 * tests cover failed loads, repeated pushes, status buttons that move rows between tabs, pull
 * throttling and paging. Each screen test first waits for the initial load, counted by backend
 * calls, before it asserts on rows, because the lists fill from answers that arrive later.
 */
package com.seldevan.courier.order;

import static com.seldevan.courier.order.DivisionTest.calls;
import static com.seldevan.courier.order.DivisionTest.eventually;
import static com.seldevan.courier.order.DivisionTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.seldevan.courier.order.DivisionTest.Orders;
import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActPhone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

public class OrderRulesTest extends AppTest {

	/**
	 * Builds an order with only an id and a fee, and passes 17 as the status to fall back on. The
	 * bean scales the fee per thousand of taxRadio.
	 */
	private static int fee(int fee, int taxRadio) throws Exception {
		return new OrderBean(new JSONObject().put("id", 1).put("fee", fee), taxRadio, (byte) 17).getCourFee();
	}

	private static JSONObject goods(String name, int num, long stallId) throws Exception {
		return new JSONObject().put("name", name).put("num", num).put("stallId", stallId);
	}

	/**
	 * Wraps the goods as the order's "ogs" array. A stall id of -1 lists every item and any other
	 * id lists only that stall's items.
	 */
	private static String goodsText(long stallId, JSONObject... goods) throws Exception {
		JSONObject jo = new JSONObject().put("id", 1).put("ogs", new JSONArray(java.util.Arrays.asList(goods)));
		return new OrderBean(jo, 1000, (byte) 17).getGoodsForItem(stallId).toString();
	}

	@Test
	public void feeIsScaledByTaxRadioAndRoundedHalfUp() throws Exception {
		// Each case is fee × taxRadio / 1000, rounded half up: 350 × 950 = 332.5 → 333, 300 gives
		// exactly 285, 299 gives 284.05 → 284, 1 × 499 = 0.499 → 0 and 1 × 500 = 0.5 → 1.
		assertEquals(333, fee(350, 950));
		assertEquals(285, fee(300, 950));
		assertEquals(284, fee(299, 950));
		assertEquals(0, fee(1, 499));
		assertEquals(1, fee(1, 500));
		// the status of the answer wins over the status the list asked for
		JSONObject jo = new JSONObject().put("id", 1).put("status", 60);
		assertEquals(60, new OrderBean(jo, 950, (byte) 17).getStatus());
		// A JSON null status counts as absent, so the constructor's 17 is used.
		assertEquals(17, new OrderBean(jo.put("status", JSONObject.NULL), 950, (byte) 17).getStatus());
	}

	@Test
	public void goodsTextListsTheStallsGoods() throws Exception {
		// one item is shown whatever the stall
		assertEquals("2xApple", goodsText(0, goods("Apple", 2, 5)));
		JSONObject banana = goods("Banana", 1, 0), pear = goods("Pear", 3, 0), milk = goods("Milk", 1, 7);
		assertEquals("1xBanana\n3xPear\n1xMilk", goodsText(-1, banana, pear, milk));
		assertEquals("1xBanana\n3xPear", goodsText(0, banana, pear, milk));
		assertEquals("1xMilk", goodsText(7, banana, pear, milk));
		// When no item matches the stall, the text is empty.
		assertEquals("", goodsText(9, banana, pear, milk));
		JSONArray parts = new JSONArray().put(new JSONObject().put("num", 2).put("cont", "Apple"));
		// A single part folds into one line as the part's count, "x", the item name and the part's
		// content.
		assertEquals("2xTea Apple", goodsText(0, goods("Tea", 1, 0).put("ogcs", parts)));
		parts.put(new JSONObject().put("num", 3).put("cont", "Pear"));
		// With two parts the item name stands alone and each part follows on a tab-indented line.
		// The "descr" value does not appear.
		assertEquals("Fruit box\n\t2xApple\n\t3xPear", goodsText(0, goods("Fruit box", 1, 0).put("descr", "large").put("ogcs", parts)));
	}

	@Test
	public void orderWithPartsSerializes() throws Exception {
		JSONArray parts = new JSONArray().put(new JSONObject().put("num", 2).put("cont", "Apple"));
		JSONObject jo = new JSONObject().put("id", 1).put("ogs", new JSONArray().put(goods("Tea", 1, 0).put("ogcs", parts)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A round trip through Java serialization must keep the parts, so the folded text comes
		// back unchanged.
		new ObjectOutputStream(bytes).writeObject(new OrderBean(jo, 1000, (byte) 17));
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("2xTea Apple", ((OrderBean) back).getGoodsForItem(0).toString());
	}

	@Test
	public void failedLoadsEndTheSpinnerAndAPullLoadsAgain() throws Exception {
		ActPhone phone = login("courier1");
		DivisionTest.online(backend, false);
		Orders o = new Orders(phone);
		// A condition that is true at once only lets pending work run before the first pull.
		waitFor(() -> true);
		// Offline, a pull must not leave the spinner running. Back online, it must load the four
		// orders.
		assertFalse(DivisionTest.spinsAfterPull(o.page(0)));
		DivisionTest.online(backend, true);
		assertFalse(DivisionTest.spinsAfterPull(o.page(0)));
		o.shows(0, "1004,1003,1002,1001");
		// a pull while the first load of a view made again has not answered only ends
		o.remake();
		o.layout();
		// After the pager is rebuilt, its first child is pulled before its own first load has
		// answered.
		assertFalse(DivisionTest.spinsAfterPull(((ViewPager) o.mode().getView().findViewById(R.id.dfc_viewpager)).getChildAt(0)));
		o.shows(0, "1004,1003,1002,1001");
	}

	@Test
	public void pushedOrderIsFetchedOnceAndListedOnce() throws Exception {
		Orders o = new Orders(this, "courier1");
		waitFor(calls(backend, "get_info_for_order", 1));
		o.shows(0, "1004,1003,1002,1001");
		long id = backend.addOrder(41);
		// The same push id arrives twice but must cause only one item request.
		o.push(id);
		o.push(id);
		waitFor(calls(backend, "order/getCourItem", 1));
		// A pushed order is shown by its id modulo 10000.
		o.shows(0, "1004,1003,1002,1001," + id % 10000);
		assertEquals(1, backend.calls("order/getCourItem"));
		// an order already listed is fetched for its new push id but not listed twice
		o.push(7001);
		waitFor(calls(backend, "order/getCourItem", 2));
		assertEquals(2, backend.calls("order/getCourItem"));
		o.shows(0, "1004,1003,1002,1001," + id % 10000);
	}

	@Test
	public void statusButtonsMoveOrdersAlongTheTabs() throws Exception {
		Orders o = new Orders(this, "courier1");
		waitFor(calls(backend, "get_info_for_order", 1));
		o.shows(0, "1004,1003,1002,1001");
		// held by another courier: the server's message after the order number, the order stays
		backend.get("orders", 7001).put("cwid", 1011);
		o.row(0, 3).findViewById(R.id.item_order_operate_bt).performClick();
		waitFor(calls(backend, "ct/setOrderStatus", 1));
		eventually("Order No.: 1001, The order is delivered by Zhang Wei", ShadowToast::getTextOfLatestToast);
		o.shows(0, "1004,1003,1002,1001");
		// already accepted (927) counts as done
		backend.get("orders", 7002).put("status", 19).put("cwid", 1001);
		o.row(0, 2).findViewById(R.id.item_order_operate_bt).performClick();
		o.shows(1, "1002,1006,1005");
		o.shows(0, "1004,1003,1001");
		o.row(1, 0).findViewById(R.id.item_order_operate_bt).performClick();
		o.shows(2, "1002,1011,1007");
		o.row(2, 0).findViewById(R.id.item_order_operate_bt).performClick();
		o.shows(3, "1002,1008,1018");
		// finishing (65) is not a tab move: the order stays on the last tab
		o.row(3, 0).findViewById(R.id.item_order_operate_bt).performClick();
		// Five status calls have been made: the refused one and four taps on 1002.
		waitFor(calls(backend, "ct/setOrderStatus", 5));
		assertEquals(65, backend.get("orders", 7002).getInt("status"));
		o.shows(3, "1002,1008,1018");
	}

	@Test
	public void pullToRefreshIsThrottled() throws Exception {
		Orders o = new Orders(this, "courier1");
		waitFor(calls(backend, "get_info_for_order", 1));
		o.shows(0, "1004,1003,1002,1001");
		long id = backend.addOrder(41);
		// within 5 s of the load a pull down only closes the spinner
		PullToRefreshListView tab0 = (PullToRefreshListView) o.page(0);
		pull(tab0, true);
		assertFalse(tab0.isRefreshing());
		// pull up on the last tab: all is loaded
		pull(o.page(3), false);
		assertEquals("All orders are loaded", ShadowToast.getTextOfLatestToast());
		// The count of list requests is still that of the first load, so neither the throttled
		// pull nor the pull up on the last tab asked again.
		assertEquals(4, backend.calls("order/getListCourWorker"));
		// Sleeping just past the 5 s window lets the next pull down reach the backend and list the
		// new order first.
		Thread.sleep(5100);
		pull(o.page(0), true);
		o.shows(0, id % 10000 + ",1004,1003,1002,1001");
		assertFalse(tab0.isRefreshing());

		// a partner's orders: the first pull asks, another within 30 s does not
		o.pickMode(1);
		waitFor(calls(backend, "order/getListCourShop", 1));
		o.shows(0, id % 10000 + ",1002,1001");
		View right = o.page(0).findViewById(R.id.dv2_lv_right);
		pull(right, true);
		waitFor(() -> !((PullToRefreshListView) right).isRefreshing());
		assertEquals(2, backend.calls("order/getListCourShop"));
		pull(right, true);
		// Running the main looper shows that the second pull within 30 s makes no request and
		// still ends the spinner.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, backend.calls("order/getListCourShop"));
		assertFalse(((PullToRefreshListView) right).isRefreshing());
	}

	/** The order numbers listed on tab i, each once. */
	private static Set<String> listed(Orders o, int i) {
		ListView lv = DivisionTest.list(o.page(i));
		ListAdapter adapter = lv.getAdapter();
		Set<String> sns = new HashSet<>();
		for (int r = 0; r < adapter.getCount(); r++) {
			sns.add(DivisionTest.text(adapter.getView(r, null, lv), R.id.iol_tv_sn));
		}
		// Equal sizes prove that no serial number appears twice.
		assertEquals(adapter.getCount(), sns.size());
		return sns;
	}

	@Test
	public void loadMoreAsksFromTheOffset() throws Exception {
		// 11 arrived orders: the first page holds 10, a pull up on the last tab brings the 11th
		for (int i = 0; i < 9; i++) {
			// These nine orders, plus the backend's existing orders on the last tab, make eleven.
			backend.get("orders", backend.addOrder(41)).put("status", 60).put("cwid", 1001);
		}
		Orders o = new Orders(this, "courier1");
		waitFor(calls(backend, "get_info_for_order", 1));
		assertEquals(10, listed(o, 3).size());
		ListView lv = DivisionTest.list(o.page(3));
		// Selecting row 9, the last of the first page, puts the list at its end so that a pull up
		// asks for more.
		lv.setSelection(9);
		pull(o.page(3), false);
		// The fifth list request is the load-more call.
		waitFor(calls(backend, "order/getListCourWorker", 5));
		assertEquals(11, listed(o, 3).size());
		pull(o.page(3), false);
		assertEquals("All orders are loaded", ShadowToast.getTextOfLatestToast());
		assertEquals(11, listed(o, 3).size());
	}
}
