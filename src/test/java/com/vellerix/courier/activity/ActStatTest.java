package com.vellerix.courier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.seldevan.courier.order.ActOrderDetail;
import com.seldevan.courier.order.DBOrder;
import com.seldevan.water.WaterTest;
import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The stats screen, opened from the water tab's top bar, over the orders saved on the phone. */
public class ActStatTest extends AppTest {
	private ActPersonalCenter pc;

	/** Opens the detail of the accepted order sn (full mode's tab 1): its goods are saved. */
	private void openDetail(int sn) {
		waitFor(() -> rows(pc) == 2);
		ListView lv = ((PullToRefreshListView) WaterTest.page(pc, R.id.dfc_tabs, R.id.dfc_viewpager, 1))
				.getRefreshableView();
		for (int p = 0; p < rows(pc); p++) {
			View v = lv.getAdapter().getView(p, null, lv);
			if (WaterTest.text(v, R.id.iol_tv_sn).equals(Integer.toString(sn))) {
				v.findViewById(R.id.item_order_detail).performClick();
			}
		}
		ActOrderDetail detail = next(pc);
		waitFor(() -> ((ListView) detail.findViewById(R.id.od_lv_goods)).getAdapter() != null);
	}

	private static int rows(ActPersonalCenter pc) {
		ListView lv = ((PullToRefreshListView) WaterTest.page(pc, R.id.dfc_tabs, R.id.dfc_viewpager, 1))
				.getRefreshableView();
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	private ActStat openStat() {
		pc.findViewById(R.id.bat_wtb).findViewById(R.id.wtb_tv_right).performClick();
		return next(pc);
	}

	/** The goods rows, each "name amount shop sname", sorted. */
	private static List<String> goods(ActStat stat, List<View> rows) {
		ListView lv = (ListView) stat.findViewById(R.id.stat_lv);
		List<String> list = new ArrayList<>();
		for (int p = 0; p < lv.getAdapter().getCount(); p++) {
			View v = lv.getAdapter().getView(p, null, lv);
			rows.add(v);
			list.add(WaterTest.text(v, R.id.is_tv_name) + " " + WaterTest.text(v, R.id.is_tv_amount) + " shop "
					+ WaterTest.text(v, R.id.is_tv_sname));
		}
		Collections.sort(list);
		return list;
	}

	private static View row(List<View> rows, String name) {
		for (View v : rows) {
			if (WaterTest.text(v, R.id.is_tv_name).equals(name)) {
				return v;
			}
		}
		return null;
	}

	/** Expands a goods row holding one order: "sn address amount"; a long press calls its phone. */
	private static String order(ActStat stat, View row, String tel) {
		row.findViewById(R.id.is_v).performClick();
		ListView orders = (ListView) row.findViewById(R.id.is_lv);
		assertEquals(View.VISIBLE, orders.getVisibility());
		assertEquals(1, orders.getAdapter().getCount());
		View v = orders.getAdapter().getView(0, null, orders);
		v.performLongClick();
		assertEquals(tel, shadowOf(stat).getNextStartedActivity().getDataString());
		return WaterTest.text(v, R.id.isgo_tv_sn) + " " + WaterTest.text(v, R.id.isgo_tv_addr) + " "
				+ WaterTest.text(v, R.id.isgo_tv_amount);
	}

	@Test
	public void statsListGoodsOfSavedOrdersAndMarkGotGoods() throws Exception {
		// a phone order held at status 19 is saved on the phone but not in the server's courier list
		backend.get("phoneOrders", 8001).put("cwid", 1001);
		ActPhone phone = login("courier1");
		click(phone, R.id.wtb_tv_right);
		pc = next(phone);
		openDetail(1005);
		openDetail(1006);
		WaterTest.waterTab(pc);
		ActStat stat = openStat();
		List<View> rows = new ArrayList<>();
		assertEquals("[Apple 3 shop 41, Bread 2 shop 42, Milk 1 shop 42]", goods(stat, rows).toString());
		waitFor(() -> DBOrder.getIns(stat).count(70) == 1);
		assertEquals(1, backend.calls("get_order_list_cour"));
		assertEquals(0, DBOrder.getIns(stat).count(19));
		assertEquals("1006 Dorm 9 Room 415 2", order(stat, row(rows, "Bread"), "tel:13900000006"));
		View apple = row(rows, "Apple");
		assertEquals("1005 Dorm 5 Room 208 3", order(stat, apple, "tel:13900000005"));
		// a new view of the expanded row (scrolled back): closed, then opened again
		List<View> shown = new ArrayList<>();
		goods(stat, shown);
		View again = row(shown, "Apple");
		again.findViewById(R.id.is_v).performClick();
		assertEquals("1005 Dorm 5 Room 208 3", order(stat, again, "tel:13900000005"));
		String suc = stat.getString(R.string.stat_t_batch_goods_suc);
		apple.findViewById(R.id.is_bt).performClick();
		assertEquals("0", WaterTest.text(apple, R.id.is_tv_amount));
		ActPhoneTest.waitToast(suc);
		assertEquals(21, backend.get("orders", 7005).optInt("status"));
		assertEquals(19, backend.get("orders", 7006).optInt("status"));
		// Milk ends order 7006 and the server refuses it: no success, its goods go back to 19
		backend.get("orders", 7006).put("status", 43);
		ShadowToast.reset();
		row(rows, "Bread").findViewById(R.id.is_bt).performClick();
		ActPhoneTest.waitToast(suc);
		ShadowToast.reset();
		row(rows, "Milk").findViewById(R.id.is_bt).performClick();
		ActPhoneTest.waitToast("Order 1006 cannot be changed");
		assertFalse(ShadowToast.showedToast(suc));
		backend.get("orders", 7006).put("status", 19);
		stat.finish();
		assertEquals("[Bread 2 shop 42, Milk 1 shop 42]", goods(openStat(), new ArrayList<View>()).toString());

		// the status 21 screen checks the server's 21 list: 7005 matches, the 19 order 7006 stays
		backend.get("orders", 7007).put("status", 60);
		backend.get("orders", 7011).put("status", 60);
		ActStat stat21 = Robolectric.buildActivity(ActStat.class, new Intent(pc, ActStat.class)
				.putExtra(ActStat.INTENT_NAME_STATUS, 21).putExtra(ActStat.INTENT_NAME_ACCEPT, -1)).setup().get();
		waitFor(() -> backend.calls("get_order_list_cour") == 3);
		assertEquals("[Apple 3 shop 41]", goods(stat21, new ArrayList<View>()).toString());
		assertEquals(1, DBOrder.getIns(stat).count(19));
	}
}
