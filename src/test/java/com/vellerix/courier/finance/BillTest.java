/*
 * Tests the finance bill screen reached from the finance screen. It covers detail mode, the range
 * buttons and their cache of loaded lists, the long-press detail dialog, and the check on a custom
 * date range. rows draws each adapter row through getView and joins its label and amount. pick
 * clicks a range button and waits for a given row count, so that count must match what the range
 * returns or waitFor keeps waiting. The get_bill_list call count shows which lists came from the
 * backend and which came from the cache.
 */
package com.vellerix.courier.finance;

import static com.vellerix.courier.finance.FinanceTest.finance;
import static com.vellerix.courier.finance.FinanceTest.press;
import static com.vellerix.courier.finance.FinanceTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BillTest extends AppTest {

	/** Each row as "label amount", joined by "|". */
	static String rows(ListView lv, ListAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, lv);
			// A label can be empty, which gives entries such as " +15.00".
			sb.append(i == 0 ? "" : "|").append(text(row, R.id.ibill_tv_opt)).append(' ')
					.append(text(row, R.id.ibill_tv_num));
		}
		return sb.toString();
	}

	/** Checks a range button and waits until the list has n rows. */
	private String pick(final ActFinanceBill bill, int id, final int n) {
		// No idle here: pick relies on waitFor to let the load finish.
		bill.findViewById(id).performClick();
		final ListView lv = (ListView) bill.findViewById(R.id.afb_lv);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == n;
			}
		});
		return rows(lv, lv.getAdapter());
	}

	private static void date(ActFinanceBill bill, int field, Calendar day) {
		bill.findViewById(field).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the values pass
		// through unchanged. press then confirms the dialog.
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		press(d);
	}

	@Test
	public void detailModeShowsThePendingPeriod() {
		ActFinance af = finance(this, "courier2");
		// The detail link opens the bill in detail mode. It hides the range group and loads one
		// list.
		click(af, R.id.af_tv_bi_detail);
		final ActFinanceBill bill = next(af);
		final ListView lv = (ListView) bill.findViewById(R.id.afb_lv);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() > 0;
			}
		});
		assertEquals("Withdrawal fee -0.50|Withdrawal -49.50|Delivery income +90.00", rows(lv, lv.getAdapter()));
		assertEquals(View.GONE, bill.findViewById(R.id.afi_rg).getVisibility());
		assertEquals(1, backend.calls("get_bill_list"));
	}

	@Test
	public void rangesLoadOnceThenComeFromCacheAndLongPressShowsDetails() {
		ActFinance af = finance(this, "courier1");
		click(af, R.id.wtb_tv_right);
		ActFinanceBill bill = next(af);
		// Today's first row has an empty label and a total of +15.00.
		String today = " +15.00|Delivery income +8.00";
		assertEquals(today, pick(bill, R.id.afi_rb_today, 2));
		assertEquals("Tax refund +0.50|Delivery income +12.00", pick(bill, R.id.afi_rb_yest, 2));
		// The current period holds today's two rows, yesterday's two rows and three more, 7 rows
		// in all.
		assertEquals(today + "|Tax refund +0.50|Delivery income +12.00| +35.00|Withdrawal fee -2.00|Withdrawal -198.00",
				pick(bill, R.id.afi_rb_period_cur, 7));
		assertEquals("Withdrawal fee -2.00|Withdrawal -198.00| +25.00", pick(bill, R.id.afi_rb_period_pre, 3));
		// Four ranges made four requests. Going back to today and to the current period adds none,
		// so both lists come from the cache.
		assertEquals(4, backend.calls("get_bill_list"));
		assertEquals(today, pick(bill, R.id.afi_rb_today, 2));
		pick(bill, R.id.afi_rb_period_cur, 7);
		assertEquals(4, backend.calls("get_bill_list"));

		ListView lv = (ListView) bill.findViewById(R.id.afb_lv);
		pick(bill, R.id.afi_rb_today, 2);
		// A long press on row 0 opens its parts. +16.00 income and -1.00 tax add up to the row's
		// +15.00.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(bill.getString(R.string.afb_dt_detail), shadowOf(detail).getTitle().toString());
		assertEquals("Delivery income +16.00|Delivery tax -1.00", rows(detail.getListView(), detail.getListView().getAdapter()));
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Deliveries", text(row, R.id.ibill_tv_descr));
		// The list's row view is passed back as convertView, and the detail adapter clears its
		// description: "Deliveries" becomes an empty string.
		assertEquals("", text(detail.getListView().getAdapter().getView(0, row, lv), R.id.ibill_tv_descr));
		// Row 1 has no parts, so a toast is shown instead of a dialog.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		assertEquals(bill.getString(R.string.afb_t_no_detail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void customRangeRefusesBeginAfterEndThenQueries() {
		ActFinance af = finance(this, "courier1");
		click(af, R.id.wtb_tv_right);
		final ActFinanceBill bill = next(af);
		// Today is loaded first, which accounts for the one request counted below.
		pick(bill, R.id.afi_rb_today, 2);
		// Custom shows no rows until a query runs, and it shows the date panel.
		pick(bill, R.id.afi_rb_custom, 0);
		assertEquals(View.VISIBLE, bill.findViewById(R.id.afi_wdq).getVisibility());

		Calendar day = Calendar.getInstance();
		date(bill, R.id.wq_et_time_begin, day);
		day.add(Calendar.DAY_OF_MONTH, -1);
		// The begin date is today and the end date is yesterday, so begin is after end. The query
		// is refused and the count stays at 1.
		date(bill, R.id.wq_et_time_end, day);
		click(bill, R.id.wq_bt_query);
		assertEquals(bill.getString(R.string.t_time_range_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, backend.calls("get_bill_list"));

		// The begin date moves to two days ago while the end stays yesterday. The range is now
		// valid and returns yesterday's two rows.
		day.add(Calendar.DAY_OF_MONTH, -1);
		date(bill, R.id.wq_et_time_begin, day);
		click(bill, R.id.wq_bt_query);
		final ListView lv = (ListView) bill.findViewById(R.id.afb_lv);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 2;
			}
		});
		assertEquals("Tax refund +0.50|Delivery income +12.00", rows(lv, lv.getAdapter()));
		assertEquals(2, backend.calls("get_bill_list"));
		pick(bill, R.id.afi_rb_today, 2);
		// Going back to custom shows the stored result without a new request.
		assertEquals("Tax refund +0.50|Delivery income +12.00", pick(bill, R.id.afi_rb_custom, 2));
		assertEquals(2, backend.calls("get_bill_list"));
	}
}
