package com.seldevan.courier.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActPersonalCenter;
import com.vellerix.courier.activity.ActPhone;

import java.util.Arrays;
import java.util.concurrent.Callable;

import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DivisionTest extends AppTest {

	/** The orders tab of ActPersonalCenter as a person reaches and sees it; shared by the order tests. */
	static final class Orders {
		final ActPersonalCenter pc;
		final FgDivision division;

		/** login -> ActPhone -> top bar right text -> ActPersonalCenter, whose first tab is FgDivision. */
		Orders(AppTest test, String account) {
			this(test.login(account));
		}

		Orders(ActPhone phone) {
			click(phone, R.id.wtb_tv_right);
			pc = next(phone);
			division = (FgDivision) pc.getSupportFragmentManager().getFragments().get(0);
		}

		Fragment mode() {
			for (Fragment f : division.getChildFragmentManager().getFragments()) {
				if (!f.isHidden()) {
					return f;
				}
			}
			return null;
		}

		TextView title() {
			return (TextView) division.getView().findViewById(R.id.wtb_tv_title);
		}

		/** Taps the title and returns the dialog's items. */
		String modes() {
			title().performClick();
			return Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		}

		void pickMode(int which) {
			title().performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
			shadowOf(Looper.getMainLooper()).idle();
		}

		TabLayout tabs() {
			return (TabLayout) mode().getView().findViewById(R.id.dfc_tabs);
		}

		/** Selects tab i and returns its page, laid out. */
		View page(int i) {
			tabs().getTabAt(i).select();
			shadowOf(Looper.getMainLooper()).idle();
			layout();
			ViewPager vp = (ViewPager) mode().getView().findViewById(R.id.dfc_viewpager);
			for (int c = 0; c < vp.getChildCount(); c++) {
				if (vp.getChildAt(c).getLeft() == i * vp.getWidth()) {
					return vp.getChildAt(c);
				}
			}
			throw new AssertionError("no page " + i);
		}

		/** The order numbers shown on page i, top down, e.g. "1004,1003". */
		String sns(int i) {
			ListView lv = list(page(i));
			StringBuilder sb = new StringBuilder();
			for (int r = 0; r < lv.getChildCount(); r++) {
				View row = lv.getChildAt(r);
				sb.append(r > 0 ? "," : "").append(row.findViewById(R.id.iol_tv_sn) != null ? text(row, R.id.iol_tv_sn)
						: text(row, R.id.diowg_tv_sn_small) + text(row, R.id.diowg_tv_sn_big));
			}
			return sb.toString();
		}

		/** Waits until page i shows these order numbers. */
		void shows(int i, String sns) throws Exception {
			eventually(sns, () -> sns(i));
		}

		/** Row r of page i's order list. */
		View row(int i, int r) {
			return list(page(i)).getChildAt(r);
		}

		/** Detaches and attaches the shown mode, which makes its view again. */
		void remake() {
			Fragment f = mode();
			division.getChildFragmentManager().beginTransaction().detach(f).commitNow();
			division.getChildFragmentManager().beginTransaction().attach(f).commitNow();
		}

		/** Taps row a, then row b of page i's left list, with no answer in between. */
		void leftTwice(int i, int a, int b) {
			ListView lv = (ListView) page(i).findViewById(R.id.dv2_lv_left);
			lv.getChildAt(a).findViewById(R.id.dil_tv_name).performClick();
			layout();
			lv.getChildAt(b).findViewById(R.id.dil_tv_name).performClick();
		}

		void layout() {
			View root = pc.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 3000);
		}

		/** Taps the name of row r in the left list of page i. */
		void left(int i, int r) {
			((ListView) page(i).findViewById(R.id.dv2_lv_left)).getChildAt(r).findViewById(R.id.dil_tv_name).performClick();
		}

		String leftNames(int i) {
			ListView lv = (ListView) page(i).findViewById(R.id.dv2_lv_left);
			StringBuilder sb = new StringBuilder();
			for (int r = 0; r < lv.getChildCount(); r++) {
				sb.append(r > 0 ? "," : "").append(text(lv.getChildAt(r), R.id.dil_tv_name));
				TextView badge = (TextView) lv.getChildAt(r).findViewById(R.id.dil_tv_msg);
				if (badge != null && badge.getVisibility() == View.VISIBLE) {
					sb.append("(").append(badge.getText()).append(")");
				}
			}
			return sb.toString();
		}

		/** What the JPush service broadcasts for a new order. */
		void push(long courId) {
			Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
			i.putExtra(JPushInterface.EXTRA_EXTRA, "{\"id\":" + courId + ",\"type\":60,\"courId\":" + courId + "}");
			pc.sendBroadcast(i);
		}
	}

	static ListView list(View page) {
		View v = page instanceof PullToRefreshListView ? page : page.findViewById(R.id.dv2_lv_right);
		return ((PullToRefreshListView) v).getRefreshableView();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A drag of 60dp down (pull down) or up (pull up) on a pull-to-refresh list. */
	static void pull(View v, boolean down) {
		float d = v.getResources().getDisplayMetrics().density * 60, y0 = down ? 10 : 10 + d, y1 = down ? 10 + d : 10;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, y1, 0));
	}

	/** Without network the app's requests fail. */
	static void online(backend.Backend backend, boolean on) {
		System.setProperty("http.proxyPort", on ? Integer.toString(backend.port()) : "1");
	}

	/** Pulls down the list, waits for the answer and returns whether the spinner still shows. */
	static boolean spinsAfterPull(View v) {
		pull(v, true);
		waitFor(() -> true);
		return ((PullToRefreshListView) v).isRefreshing();
	}

	/** Waits until actual() gives the expected text; fails with the last one. */
	static void eventually(String expected, Callable<String> actual) throws Exception {
		try {
			waitFor(() -> expected.equals(actual.call()));
		} catch (AssertionError e) {
			assertEquals(expected, actual.call());
		}
	}

	static Callable<Boolean> calls(backend.Backend backend, String route, int n) {
		return () -> backend.calls(route) >= n;
	}

	@Test
	public void modeDialogShowsModeSendsJobAndSwitchesPush() throws Exception {
		Orders o = new Orders(this, "courier1");
		waitFor(calls(backend, "get_info_for_order", 1));
		Fragment all = o.mode();
		assertTrue(all instanceof FgModeAll);
		assertEquals("All orders", o.title().getText().toString());
		assertNull(backend.lastJob());
		assertEquals("[All orders, North Gate, Library, Dorm Area, Dorm 9]", o.modes());

		o.pickMode(2);
		assertTrue(o.mode() instanceof FgModeStation);
		assertEquals("Library", o.title().getText().toString());
		waitFor(calls(backend, "set_job", 1));
		assertEquals("{\"id\":501,\"job\":4,\"cldid\":102}", backend.lastJob().toString());
		assertEquals(102, backend.user("courier1").getLong("cldid"));
		assertTrue(JPushInterface.isPushStopped(o.pc));

		o.pickMode(0);
		assertSame(all, o.mode());
		waitFor(calls(backend, "set_job", 2));
		assertEquals("{\"id\":501,\"job\":2,\"cldid\":null}", backend.lastJob().toString());
		assertFalse(JPushInterface.isPushStopped(o.pc));
		// the mode shown again takes the order events and the push back
		o.row(0, 0).findViewById(R.id.item_order_operate_bt).performClick();
		waitFor(calls(backend, "ct/setOrderStatus", 1));
		o.shows(0, "1003,1002,1001");
		long id = backend.addOrder(41);
		o.push(id);
		o.shows(0, "1003,1002,1001," + id % 10000);

		o.pickMode(0);
		assertEquals(2, backend.calls("set_job"));
	}

	@Test
	public void fullModeLoadsTabsAdvancesOrdersAndTakesPush() throws Exception {
		Orders o = new Orders(this, "courier1");
		waitFor(calls(backend, "get_info_for_order", 1));
		assertEquals(4, backend.calls("order/getListCourWorker"));
		o.shows(0, "1004,1003,1002,1001");
		eventually("Noodle House", () -> text(o.row(0, 0), R.id.item_order_shop_name_tv));
		o.shows(1, "1006,1005");
		o.shows(2, "1011,1007");
		o.shows(3, "1008,1018");
		View row = o.row(0, 0);
		assertEquals("Pickup fee ¥2.85", text(row, R.id.item_order_fee_tv));
		assertEquals("Noodle House", com.vellerix.courier.app.MainDO.getIns().getPartner(43L).getName());

		row.findViewById(R.id.item_order_operate_bt).performClick();
		waitFor(calls(backend, "ct/setOrderStatus", 1));
		JSONObject order = backend.get("orders", 7004);
		assertEquals(19, order.getInt("status"));
		assertEquals(1001, order.getLong("cwid"));
		o.shows(0, "1003,1002,1001");
		o.shows(1, "1004,1006,1005");
		assertEquals("Got goods", ((TextView) o.row(1, 0).findViewById(R.id.item_order_operate_bt)).getText().toString());

		long id = backend.addOrder(42);
		o.push(id);
		waitFor(calls(backend, "order/getCourItem", 1));
		o.shows(0, "1003,1002,1001," + id % 10000);
		assertEquals("Campus Bakery", text(o.row(0, 3), R.id.item_order_shop_name_tv));
	}

	@Test
	public void workerFirstShowsPartnersGetsGoodsAndWorkers() throws Exception {
		Orders o = new Orders(this, "courier2");
		o.pickMode(1);
		waitFor(calls(backend, "order/getListCourShop", 1));
		waitFor(calls(backend, "set_job", 1));
		assertEquals("{\"id\":502,\"job\":3,\"cldid\":201}", backend.lastJob().toString());
		assertEquals(4, o.tabs().getTabCount());
		assertEquals("South Market,Milk Tea Bar", o.leftNames(0));
		o.shows(0, "2001");
		assertEquals("1xRice", text(o.row(0, 0), R.id.diowg_tv_goods));

		// pressed before "To deliver" was first opened: its load does not list the order twice
		o.row(0, 0).findViewById(R.id.diowg_bt_opt).performClick();
		waitFor(calls(backend, "ct/setStatusDivision", 1));
		JSONObject order = backend.get("orders", 7021);
		assertEquals(21, order.getInt("status"));
		assertEquals(201, order.getLong("cldid"));
		o.shows(0, "");
		o.shows(1, "2001,2003");

		// a pushed order of a partner not fetched yet comes with that partner's list
		long id45 = backend.addOrder(45);
		o.push(id45);
		waitFor(calls(backend, "get_order_item_cour", 1));
		o.left(0, 1);
		o.shows(0, id45 % 10000 + ",2002");
		// another partner's list is fetched once, then shown from the cache
		o.left(0, 0);
		o.shows(0, "");
		o.left(0, 1);
		o.shows(0, id45 % 10000 + ",2002");
		assertEquals(2, backend.calls("order/getListCourShop"));

		// a pushed order of another partner shows in its badge, then on top of its list
		long id = backend.addOrder(44);
		o.push(id);
		eventually("South Market(1),Milk Tea Bar", () -> o.leftNames(0));
		o.left(0, 0);
		o.shows(0, Long.toString(id % 10000));
		long id2 = backend.addOrder(44);
		o.push(id2);
		waitFor(calls(backend, "get_order_item_cour", 3));
		o.shows(0, id2 % 10000 + "," + id % 10000);

		// two lines: the workers of the last stop with their zones
		assertEquals("Last courier", o.tabs().getTabAt(3).getText().toString());
		eventually("Sun Li: South CampusCanteen\nSouth CampusGym, Zhou Qiang: South CampusTeaching Building", () -> {
			ListView lv = list(o.page(3));
			StringBuilder sb = new StringBuilder();
			for (int r = 0; r < lv.getChildCount(); r++) {
				sb.append(r > 0 ? ", " : "").append(text(lv.getChildAt(r), R.id.diw_tv_name)).append(": ")
						.append(text(lv.getChildAt(r), R.id.diw_tv_addrs));
			}
			return sb.toString();
		});
	}

	@Test
	public void stationAndWorkerLastMoveOrdersOfTheChosenWorker() throws Exception {
		Orders o = new Orders(this, "courier1");
		o.pickMode(2);
		waitFor(calls(backend, "order/getListCourDivision", 3));
		assertEquals("Zhang Wei,Me", o.leftNames(0));
		o.shows(0, "1013,1014");
		o.shows(1, "1015");
		o.shows(2, "1016");
		o.left(0, 1);
		o.shows(0, "1011");
		o.row(0, 0).findViewById(R.id.diowg_bt_opt).performClick();
		waitFor(calls(backend, "ct/setStatusDivision", 1));
		JSONObject order = backend.get("orders", 7011);
		assertEquals(43, order.getInt("status"));
		assertEquals(102, order.getLong("cldid"));
		o.shows(0, "");
		o.shows(1, "1011,1015");
		// the moved order stays off the worker's list when the worker is chosen again
		o.left(0, 0);
		o.shows(0, "1013,1014");
		o.left(0, 1);
		o.shows(0, "");
		// a pull up on "Delivered" loads the list again in place of the shown one
		int loads = backend.calls("order/getListCourDivision");
		pull(o.page(2), false);
		waitFor(calls(backend, "order/getListCourDivision", loads + 1));
		assertEquals("1016", o.sns(2));

		// line 3, then line 4: each shows the workers and orders of its own previous stop
		o.pickMode(3);
		assertTrue(o.mode() instanceof FgModeWorkerLast);
		waitFor(calls(backend, "set_job", 2));
		assertEquals("{\"id\":501,\"job\":5,\"cldid\":103}", backend.lastJob().toString());
		eventually("Wang Fang,Me", () -> o.leftNames(0));
		o.shows(0, "1012,1019");
		o.pickMode(4);
		assertTrue(o.mode() instanceof FgModeWorkerLast);
		waitFor(calls(backend, "set_job", 3));
		assertEquals("{\"id\":501,\"job\":6,\"cldid\":104}", backend.lastJob().toString());
		eventually("Liu Yang,Me", () -> o.leftNames(0));
		o.shows(0, "1016,1020");
		o.shows(1, "");
		o.row(0, 1).findViewById(R.id.diowg_bt_opt).performClick();
		waitFor(calls(backend, "ct/setStatusDivision", 2));
		assertEquals(49, backend.get("orders", 7020).getInt("status"));
		o.shows(0, "1016");
		o.shows(1, "1020");
		assertEquals("Handed to buyer", text(o.row(1, 0), R.id.diowg_bt_opt));
		o.row(1, 0).findViewById(R.id.diowg_bt_opt).performClick();
		waitFor(calls(backend, "ct/setStatusDivision", 3));
		assertEquals(60, backend.get("orders", 7020).getInt("status"));
		o.shows(1, "");
		o.shows(2, "1020");
	}

	@Test
	public void lastStopFinishesDeliveryIntoDelivered() throws Exception {
		Orders o = new Orders(this, "courier2");
		o.pickMode(2);
		assertTrue(o.mode() instanceof FgModeStation);
		eventually("Zhao Lei,Me", () -> o.leftNames(0));
		o.left(0, 1);
		o.shows(0, "2003");
		o.row(0, 0).findViewById(R.id.diowg_bt_opt).performClick();
		waitFor(calls(backend, "ct/setStatusDivision", 1));
		o.shows(1, "2003");
		assertEquals("Finish delivery", text(o.row(1, 0), R.id.diowg_bt_opt));
		o.row(1, 0).findViewById(R.id.diowg_bt_opt).performClick();
		waitFor(calls(backend, "ct/setStatusDivision", 2));
		assertEquals(65, backend.get("orders", 7023).getInt("status"));
		o.shows(1, "");
		o.shows(2, "2003");
	}

	@Test
	public void aModeMadeAgainShowsAndMovesOnItsNewPages() throws Exception {
		Orders o = new Orders(this, "courier1");
		waitFor(calls(backend, "get_info_for_order", 1));
		o.remake();
		o.shows(0, "1004,1003,1002,1001");
		long id = backend.addOrder(41);
		o.push(id);
		o.shows(0, "1004,1003,1002,1001," + id % 10000);

		o.pickMode(1);
		o.shows(0, id % 10000 + ",1002,1001");
		o.remake();
		o.shows(0, id % 10000 + ",1002,1001");
		o.row(0, 0).findViewById(R.id.diowg_bt_opt).performClick();
		waitFor(calls(backend, "ct/setStatusDivision", 1));
		o.shows(0, "1002,1001");
		o.pickMode(2);
		o.remake();
		o.shows(0, "1013,1014");
		o.pickMode(3);
		o.remake();
		o.shows(0, "1012,1019");
	}

	@Test
	public void leftListsShowTheChosenOnesOrdersAndFailedPullsEnd() throws Exception {
		Orders o = new Orders(this, "courier2");
		// no partner list yet: a pull on the right pane only ends
		online(backend, false);
		o.pickMode(1);
		assertFalse(spinsAfterPull(o.page(0).findViewById(R.id.dv2_lv_right)));
		online(backend, true);
		o.page(1);
		o.shows(0, "2001");
		// the answer for a partner left meanwhile is cached, not shown
		o.leftTwice(0, 1, 0);
		waitFor(calls(backend, "order/getListCourShop", 2));
		o.shows(0, "2001");
		// a pull without network ends
		online(backend, false);
		assertFalse(spinsAfterPull(o.page(0).findViewById(R.id.dv2_lv_right)));
		online(backend, true);

		// the same for a worker; a pull without network ends
		o.pickMode(2);
		eventually("Zhao Lei,Me", () -> o.leftNames(0));
		o.leftTwice(0, 1, 0);
		waitFor(() -> true);
		o.shows(0, "");
		o.left(0, 1);
		o.shows(0, "2003");
		online(backend, false);
		assertFalse(spinsAfterPull(o.page(0).findViewById(R.id.dv2_lv_right)));
		online(backend, true);
	}
}
