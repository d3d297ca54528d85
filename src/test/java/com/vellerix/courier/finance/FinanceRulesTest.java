/*
 * Robolectric tests that pin the finance rules shared by the finance screens: MyUtils' conversions
 * between cents and displayed yuan, how BeanItemBill reads a bill and its detail rows from JSON,
 * how WdQuery caches results per time range and checks that range before running a query, and how
 * BeanCard builds its display text. Each test builds its own objects, and only the WdQuery and
 * card tests need the Robolectric application.
 */
package com.vellerix.courier.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.vellerix.courier.R;
import com.vellerix.courier.app.MyUtils;
import com.vellerix.courier.widget.WdQuery;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FinanceRulesTest {

	@Test
	public void moneyIsShownAndReadInCents() {
		// parseDot2 keeps two decimals and pads them, so 15f shows as "15.00". The 12.345f case
		// pins that the result is 12.34, not 12.35.
		assertEquals("15.00", MyUtils.parseDot2(15f).toString());
		assertEquals("-0.50", MyUtils.parseDot2(-0.5f).toString());
		assertEquals("12.34", MyUtils.parseDot2(12.345f).toString());
		// getRealValue turns cents into yuan text without trailing zeros: 19550 becomes "195.5",
		// 15000 becomes "150" and -50 becomes "-0.5".
		assertEquals("195.5", MyUtils.getRealValue(19550));
		assertEquals("150", MyUtils.getRealValue(15000));
		assertEquals("-0.5", MyUtils.getRealValue(-50));
		// A null amount gives an empty string, not "0".
		assertEquals("", MyUtils.getRealValue((Integer) null));
		// getIntValue goes the other way, from yuan text to cents ("150.01" gives 15001), and
		// blank text gives null.
		assertEquals(Integer.valueOf(15001), MyUtils.getIntValue("150.01"));
		assertNull(MyUtils.getIntValue(""));
	}

	@Test
	public void onlyABillWithoutOptTypeCarriesItsDetails() throws Exception {
		// This bill has no optType, so its own label is R.string.empty and its two listDetail rows
		// are parsed into Detail objects.
		BeanItemBill bill = new BeanItemBill(new JSONObject("{\"optTime\": 1700000000000, \"num\": 2500, \"total\": 32500,"
				+ " \"listDetail\": [{\"optType\": 4, \"num\": 2600, \"total\": 32600},"
				+ " {\"optType\": 11, \"num\": -100, \"total\": 32500}]}"));
		assertEquals(R.string.empty, bill.getOptResId());
		List<BeanItemBill.Detail> details = bill.getListDetail();
		assertEquals(2, details.size());
		assertEquals(R.string.af_opt_cour, details.get(0).getOptResId());
		assertTrue(details.get(0).isIncome());
		// Detail values are formatted with two fixed decimals: num 2600 gives "26.00" and total
		// 32600 gives balance "326.00".
		assertEquals("26.00 326.00", details.get(0).getNumChanged() + " " + details.get(0).getBalance());
		assertEquals(R.string.af_opt_cour_tax, details.get(1).getOptResId());
		assertFalse(details.get(1).isIncome());
		// The detail rows have no optTime of their own, so they take the parent bill's time.
		assertEquals(bill.getOptTime(), details.get(1).getOptTime());

		// With optType 1 the list is dropped and getListDetail returns null, even though
		// listDetail is present.
		BeanItemBill draw = new BeanItemBill(new JSONObject("{\"optType\": 1, \"num\": 0, \"listDetail\": []}"));
		assertNull(draw.getListDetail());
		assertEquals(R.string.af_opt_draw, draw.getOptResId());
		assertFalse(draw.isIncome());
	}

	@Test
	public void queryCachesPerExactRangeAndNeedsBeginBeforeEnd() {
		WdQuery wdq = new WdQuery(RuntimeEnvironment.getApplication(), null);
		// The cache key is the exact (begin, end) pair, so moving either bound by 1 ms misses.
		wdq.saveQueryRs(1000, 2000, "a");
		assertEquals("a", wdq.getQueryRs(1000, 2000));
		assertNull(wdq.getQueryRs(1000, 2001));
		assertNull(wdq.getQueryRs(1001, 2000));

		final int[] queries = new int[1];
		wdq.setOnQueryListener(new WdQuery.OnQueryListener() {
			public void query() {
				queries[0]++;
			}
		});
		// Begin is set one day back so that begin + 1 is still in the past.
		long begin = System.currentTimeMillis() - 86400000L;
		wdq.setTimeBegin(begin);
		// Begin equal to end is rejected because begin must be strictly earlier. A toast appears
		// and the listener is not called.
		wdq.setTimeEnd(begin);
		wdq.findViewById(R.id.wq_bt_query).performClick();
		assertEquals(0, queries[0]);
		assertFalse(wdq.isQueried());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.t_time_range_error),
				ShadowToast.getTextOfLatestToast());

		wdq.setTimeEnd(begin + 1);
		// saveQueryRsCur stores under the range set at that moment, here (begin, begin + 1).
		wdq.saveQueryRsCur("b");
		wdq.findViewById(R.id.wq_bt_query).performClick();
		assertEquals(1, queries[0]);
		assertTrue(wdq.isQueried());
		assertEquals("b", wdq.getQueryRs(begin, begin + 1));

		// No end chosen: the query runs up to now.
		WdQuery open = new WdQuery(RuntimeEnvironment.getApplication(), null);
		// The counter array is shared with the first widget, so the expected total becomes 2.
		open.setOnQueryListener(new WdQuery.OnQueryListener() {
			public void query() {
				queries[0]++;
			}
		});
		open.setTimeBegin(begin);
		// With no end set, clicking query takes the current time as the end.
		open.findViewById(R.id.wq_bt_query).performClick();
		assertEquals(2, queries[0]);
		assertTrue(open.getTimeEnd() > begin);
	}

	@Test
	public void cardTextFollowsItsType() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// A bank card shows its number, a newline and the given bank name.
		assertEquals("6222020000001234\nICBC", new BeanCard(1, "6222020000001234", CardType.CARD_TYPE_BANK, "ICBC").getCardItem(res));
		// An Alipay card ignores the null name and takes "Alipay" from resources. A WeChat card
		// ignores the given name and leaves the second line empty.
		assertEquals("a@alipay.example\nAlipay", new BeanCard(2, "a@alipay.example", CardType.CARD_TYPE_ALIPAY, null).getCardItem(res));
		assertEquals("wx01\n", new BeanCard(3, "wx01", CardType.CARD_TYPE_WECHAT, "Tencent").getCardItem(res));
	}
}
