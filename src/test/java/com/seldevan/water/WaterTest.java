/*
 * Exercises the water tab of ActPersonalCenter through static helpers, which other tests can
 * reuse, and private ones that read the shared pc field. The helpers open the tab and select a
 * page, then find that page's list by the pager child's position, read row serial numbers and tap
 * a row's action button. The tests walk an order through the four tabs and cover message polling,
 * pull and omission-check throttling, the bucket dialog, cancelled orders and logout. Each test
 * sets pc before calling sns, checkOmissions or pull.
 */
package com.seldevan.water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActPersonalCenter;
import com.vellerix.courier.activity.ActPhone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class WaterTest extends AppTest {
	private ActPersonalCenter pc;

	/** Logs in, opens the personal centre from ActPhone's top bar and selects its water tab. */
	public static ActPersonalCenter openWater(AppTest test) {
		ActPhone phone = test.login("courier1");
		click(phone, R.id.wtb_tv_right);
		return waterTab(next(phone));
	}

	public static ActPersonalCenter waterTab(ActPersonalCenter pc) {
		((TabLayout) pc.findViewById(R.id.apc_tab)).getTabAt(1).select();
		// Calling rows selects each tab in turn, so this waits until the pager exists and all four
		// lists hold rows. It leaves tab 3 selected.
		waitFor(() -> pc.findViewById(R.id.bat_vp) != null && rows(pc, 0) > 0 && rows(pc, 1) > 0
				&& rows(pc, 2) > 0 && rows(pc, 3) > 0);
		return pc;
	}

	/** The list of water tab i, after selecting the tab. */
	public static ListView page(ActPersonalCenter pc, int i) {
		// Returns the ListView that the pull-to-refresh wrapper holds.
		return ((PullToRefreshListView) page(pc, R.id.bat_tab, R.id.bat_vp, i)).getRefreshableView();
	}

	/** Selects tab i of a TabLayout and returns the ViewPager's page shown for it. */
	public static View page(Activity a, int tabs, int pager, int i) {
		((TabLayout) a.findViewById(tabs)).getTabAt(i).select();
		// Runs the posted tab change. The fixed 480×1600 layout gives every pager child a
		// position.
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		ViewPager vp = (ViewPager) a.findViewById(pager);
		// Child order need not match page order, so page i is the child whose left edge is at i ×
		// pager width. For example, with a 480 px pager, page 2 starts at 960.
		for (int c = 0; c < vp.getChildCount(); c++) {
			if (vp.getChildAt(c).getLeft() == i * vp.getWidth()) {
				return vp.getChildAt(c);
			}
		}
		// Only pages the pager currently holds as children can be found.
		throw new AssertionError("no page " + i);
	}

	public static int rows(ActPersonalCenter pc, int tab) {
		ListView lv = page(pc, tab);
		// Footer rows such as the "check omissions" item are not counted. A list with no adapter
		// counts as 0.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** The row of the tab showing serial number sn, or null. */
	public static View row(ActPersonalCenter pc, int tab, int sn) {
		ListView lv = page(pc, tab);
		for (int p = 0; p < rows(pc, tab); p++) {
			// A null convertView makes the adapter build a fresh row for each position.
			View v = lv.getAdapter().getView(p, null, lv);
			if (text(v, R.id.wio_tv_sn_big).equals(Integer.toString(sn))) {
				return v;
			}
		}
		return null;
	}

	/** Taps the action of the row with sn in the tab and waits for the backend's new status. */
	public static void opt(ActPersonalCenter pc, int tab, int sn, long id, int status, Backend b) {
		row(pc, tab, sn).findViewById(R.id.wio_tv_opt).performClick();
		// Blocks until the backend records the expected status, since the request answers later.
		waitFor(() -> b.get("waterOrders", id).optInt("status") == status);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The serial numbers of a tab's rows, "x" marking a row whose action is "Got it". */
	private String sns(int tab) {
		StringBuilder sb = new StringBuilder();
		ListView lv = page(pc, tab);
		for (int p = 0; p < rows(pc, tab); p++) {
			View v = lv.getAdapter().getView(p, null, lv);
			sb.append(sb.length() > 0 ? " " : "").append(text(v, R.id.wio_tv_sn_big))
					.append(text(v, R.id.wio_tv_opt).equals(pc.getString(R.string.known)) ? "x" : "");
		}
		return sb.toString();
	}

	/** Taps "check omissions", the new list's footer. */
	private void checkOmissions() {
		ListView lv = page(pc, 0);
		// The footer is the adapter's last item, so it is built and clicked like a row.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
	}

	/** Drags the new list down by 200 px and lets go. */
	private void pull() {
		// The list's parent receives the touches: down at y=10, move to y=210, up there, all at
		// x=100.
		View v = (View) page(pc, 0).getParent();
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 210 },
				{ MotionEvent.ACTION_UP, 210 } }) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
	}

	@Test
	public void orderGoesThroughTheTabs() throws Exception {
		backend.get("waterOrders", 9002).put("tel", "1234");
		backend.get("waterOrders", 9003).remove("tel");
		pc = openWater(this);
		// The position-2 row is rebound below to positions 1 and 0 to prove that no phone digits
		// carry over.
		assertEquals("303x 302 301", sns(0));
		// a recycled row shows only its own order's phone
		ListView lv = page(pc, 0);
		View v = lv.getAdapter().getView(2, null, lv);
		lv.getAdapter().getView(1, v, lv);
		// Order 9002's phone "1234" fills only the four-digit field.
		assertEquals("|1234", text(v, R.id.wio__tv_tel7) + "|" + text(v, R.id.wio_tv_tel4));
		lv.getAdapter().getView(0, v, lv);
		// Order 9003 has no phone, so both fields are cleared.
		assertEquals("|", text(v, R.id.wio__tv_tel7) + "|" + text(v, R.id.wio_tv_tel4));
		assertEquals("Dorm 5-Room 301", text(row(pc, 0, 301), R.id.wio_tv_addr));
		// 301 moves through statuses 19, 21 and 60, and each move adds it to the next tab's list.
		opt(pc, 0, 301, 9001, 19, backend);
		assertEquals("303x 302", sns(0));
		assertEquals("305 301", sns(1));
		opt(pc, 1, 301, 9001, 21, backend);
		assertEquals("308 306 301", sns(2));
		opt(pc, 2, 301, 9001, 60, backend);
		AlertDialog wx = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pc.getString(R.string.tdm_dt), shadowOf(wx).getTitle().toString());
		// The dialog shown after status 60 is dismissed with its negative button.
		wx.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("307 301", sns(3));
		row(pc, 3, 301).findViewById(R.id.wio_tv_opt).performClick();
		AlertDialog bucket = ShadowAlertDialog.getLatestAlertDialog();
		// The bucket dialog starts at the ordered count of 2.
		assertEquals("2", text(bucket.findViewById(R.id.wdb_was_real), R.id.va_tv_amount));
		bucket.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> backend.get("waterOrders", 9001).optInt("status") == 65);
		assertEquals(2, backend.get("waterOrders", 9001).optInt("bucket"));
		assertEquals(1001, backend.get("waterOrders", 9001).optLong("cwid"));
		assertEquals("307", sns(3));
		// 9004 has no message: checking omissions adds it
		checkOmissions();
		waitFor(() -> rows(pc, 0) == 3);
		assertEquals("303x 302 304", sns(0));
		// the bucket of the finished order is not sent again
		opt(pc, 0, 302, 9002, 19, backend);
		// Accepting 302 after 301 was finished must not resend a bucket count.
		assertFalse(backend.get("waterOrders", 9002).has("bucket"));
	}

	@Test
	public void pollAddsMessagesInOrderAndCancelRemovesOrder() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Any data source gets media info, and each created player is recorded so the ring can be
		// checked.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(sp));
		pc = openWater(this);
		ListView lv = page(pc, 0);
		long id = backend.addWaterOrder(11);
		backend.cancelWaterOrder(9001);
		// the polling thread asks 47 s after the load; its answer changes the list on the main thread
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(47));
		for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle()
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(2);
		}
		assertEquals(4, lv.getAdapter().getCount());
		waitFor(() -> rows(pc, 0) == 4 && players.size() == 1
				&& players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// The cancelled 301 returns at the top, marked "Got it", and the new order follows it.
		assertEquals("301x " + id % 10000 + " 303x 302", sns(0));
		NotificationManager nm = (NotificationManager) pc.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		assertEquals(R.raw.notification_ring, players.get(0).getSourceResId());
		// the next poll asks after the highest message id: nothing is added twice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(47));
		waitFor(() -> backend.calls("msg/getNew") == 2);
		assertEquals("301x " + id % 10000 + " 303x 302", sns(0));
		// "Got it" on the cancelled order's row deletes its message; a row bound before that deletes its own
		View bound = row(pc, 0, 303);
		row(pc, 0, 301).findViewById(R.id.wio_tv_opt).performClick();
		waitFor(() -> rows(pc, 0) == 3);
		assertEquals(id % 10000 + " 303x 302", sns(0));
		assertTrue(backend.get("msgs", 7).optBoolean("del"));
		assertEquals(1001, backend.get("msgs", 7).optLong("editor"));
		bound.findViewById(R.id.wio_tv_opt).performClick();
		waitFor(() -> backend.get("msgs", 4).optBoolean("del"));
		assertEquals(id % 10000 + " 302", sns(0));
	}

	@Test
	public void pullRefreshAtMostEvery10Seconds() throws Exception {
		pc = openWater(this);
		long opened = System.currentTimeMillis();
		backend.addWaterOrder(11);
		// A pull right after opening is refused with a toast, so get_all is still called only
		// once.
		pull();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pc.getString(R.string.refresh_frequently), ShadowToast.getTextOfLatestToast());
		assertEquals(1, backend.calls("msg/get_all"));
		// Sleeps until 10 s after opening, so the second pull is allowed and lists the new order
		// first.
		Thread.sleep(Math.max(0, opened + 10000 - System.currentTimeMillis()));
		pull();
		waitFor(() -> rows(pc, 0) == 4);
		assertEquals(2, backend.calls("msg/get_all"));
		assertEquals("1 303x 302 301", sns(0));
	}

	@Test
	public void omissionCheckOncePerHourUnlessItFailed() throws Exception {
		// 9004 cancelled: its cancel message is listed and no order is missing
		backend.cancelWaterOrder(9004);
		pc = openWater(this);
		assertEquals("304x 303x 302 301", sns(0));
		JSONArray orders = backend.table("waterOrders");
		// An empty entry in the orders table makes the omission check fail.
		orders.put(new JSONObject());
		checkOmissions();
		// the failed request is logged on its thread; waitFor then lets its answer reach the app
		waitFor(() -> ShadowLog.getLogsForTag("NetBbg").stream().anyMatch(l -> l.msg.startsWith("water/")));
		// A failed check shows no result dialog and its progress dialog is closed.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		orders.remove(orders.length() - 1);
		checkOmissions();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(pc.getString(R.string.order_dm_no_omission),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The third tap is within the hour of the successful check, so only a toast appears. The
		// two requests counted show that the failed check did not start the hour.
		checkOmissions();
		assertEquals(pc.getString(R.string.order_t_check_frequently), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, backend.calls("water/getOrdersNew"));
	}

	@Test
	public void bucketCountOtherThanOrderedAsksAgain() {
		pc = openWater(this);
		row(pc, 3, 307).findViewById(R.id.wio_tv_opt).performClick();
		AlertDialog bucket = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2", text(bucket.getWindow().getDecorView(), R.id.wdb_tv_should));
		bucket.findViewById(R.id.va_tv_add).performClick();
		// The add button raised the count to 3, above the 2 that were ordered.
		assertEquals("3", text(bucket.findViewById(R.id.wdb_was_real), R.id.va_tv_amount));
		bucket.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pc.getString(R.string.order_bucket_dm_unequal), shadowOf(again).getMessage().toString());
		// Declining the mismatch warning keeps the bucket dialog open and sends nothing.
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bucket.isShowing());
		assertEquals(0, backend.calls("water/setOrderStatus"));
		bucket.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the mismatch sends status 65 with 3 buckets, closes the dialog and empties
		// tab 3.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> backend.get("waterOrders", 9007).optInt("status") == 65);
		assertEquals(3, backend.get("waterOrders", 9007).optInt("bucket"));
		assertTrue(!bucket.isShowing());
		assertEquals(0, rows(pc, 3));
	}

	@Test
	public void acceptWhenTheNextTabFailedToLoad() {
		JSONArray orders = backend.table("waterOrders");
		// The empty entry is in place during the first load. The wait covers only tab 0, because
		// the other tabs may fail to load.
		orders.put(new JSONObject());
		ActPhone phone = login("courier1");
		click(phone, R.id.wtb_tv_right);
		pc = next(phone);
		((TabLayout) pc.findViewById(R.id.apc_tab)).getTabAt(1).select();
		waitFor(() -> pc.findViewById(R.id.bat_vp) != null && rows(pc, 0) > 0);
		orders.remove(orders.length() - 1);
		opt(pc, 0, 301, 9001, 19, backend);
		assertEquals("303x 302", sns(0));
	}

	@Test
	public void cancelledFinishedOrderIsKnownAndSendsNoStatus() {
		pc = openWater(this);
		// Cancelled after the lists loaded, so finishing 9007 still sends one status call.
		backend.cancelWaterOrder(9007);
		row(pc, 3, 307).findViewById(R.id.wio_tv_opt).performClick();
		AlertDialog bucket = ShadowAlertDialog.getLatestAlertDialog();
		bucket.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> backend.calls("water/setOrderStatus") == 1);
		assertEquals(pc.getString(R.string.known), text(row(pc, 3, 307), R.id.wio_tv_opt));
		row(pc, 3, 307).findViewById(R.id.wio_tv_opt).performClick();
		// After finishing, tapping "Got it" opens no new dialog and only deletes the message,
		// leaving the status call count at 1.
		assertEquals(bucket, ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> backend.calls("msg/del") == 1);
		assertEquals(1, backend.calls("water/setOrderStatus"));
	}

	/** The live threads that poll for new messages. */
	private static long pollThreads() {
		// Nested and anonymous classes carry the outer class name as a prefix, so they are counted
		// too.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(LogicWaterOrderNew.class.getName())).count();
	}

	@Test
	public void logoutEndsPollingAndTheNextLoginPollsAgain() {
		pc = openWater(this);
		// Taps the right side of the personal centre's top bar, then reopens the water tab.
		// Exactly one poll thread must be left running, and it polls once 47 s later.
		pc.findViewById(R.id.apc_wtb).findViewById(R.id.wtb_tv_right).performClick();
		next(pc);
		pc = openWater(this);
		waitFor(() -> pollThreads() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(47));
		waitFor(() -> backend.calls("msg/getNew") == 1);
	}
}
