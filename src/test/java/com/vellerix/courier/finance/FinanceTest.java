/*
 * End-to-end Robolectric tests of withdrawing money and confirming receipt, run through ActFinance
 * and through the MainTab02Finance fragment hosted in the personal center, against the backend
 * that AppTest provides. Each test logs in, moves through the screens and fills in the password
 * dialog with the static helpers below, then checks both the UI and the backend's tables and call
 * counts. The receipt tests swap AppContext.config for a UtilsXjtu instance and put the saved
 * config back in a finally block, because the field is static and would otherwise stay swapped for
 * the code that runs after the test.
 */
package com.vellerix.courier.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActPersonalCenter;
import com.vellerix.courier.app.AppContext;
import com.vellerix.courier.app.BbgConfig;
import com.vellerix.courier.app.UtilsXjtu;
import com.vellerix.courier.fragment.MainTab02Finance;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FinanceTest extends AppTest {

	/** Logs in and opens the finance screen from the personal center's finance tab. */
	static ActFinance finance(AppTest test, String account) {
		Activity phone = test.login(account);
		click(phone, R.id.wtb_tv_right);
		ActPersonalCenter pc = next(phone);
		TabLayout tab = (TabLayout) pc.findViewById(R.id.apc_tab);
		// Selecting tab 2 starts ActFinance and leaves tab 0 selected, which the next assert
		// checks.
		tab.getTabAt(2).select();
		assertEquals(0, tab.getSelectedTabPosition());
		final ActFinance af = next(pc);
		// The account loads asynchronously. A non-empty total shows that the first backend reply
		// has been applied.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(af, R.id.af_tv_total).length() > 0;
			}
		});
		return af;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search that returns the first EditText under v, or null if there is none. The
	 * password dialog's field has no id to look it up by.
	 */
	static EditText edit(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = edit(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	/** Types the password into the latest password dialog and confirms it. */
	static void passwd(String passwd) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		edit(d.getWindow().getDecorView()).setText(passwd);
		press(d);
	}

	static void press(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click, such as backend callbacks and toasts, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void withdraw() throws Exception {
		final ActFinance af = finance(this, "courier1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(af, R.id.af_tv_card).length() > 0;
			}
		});
		// Amounts are shown as yuan from cents, so 19550 shows as ¥195.5 and the amount that can
		// be drawn, 15000, shows as ¥150.
		assertEquals("¥195.5", text(af, R.id.af_tv_total));
		assertEquals("¥150", text(af, R.id.af_tv_can));
		assertEquals("6222020000001234\nICBC", text(af, R.id.af_tv_card));

		// The amount is checked only after the password is entered. An empty amount and 150.01
		// (above the 150 that can be drawn) each stop with a toast, and neither reaches
		// draw_apply.
		click(af, R.id.af_bt_confirm);
		passwd("123456");
		assertEquals(af.getString(R.string.af_t_draw_null), ShadowToast.getTextOfLatestToast());
		type(af, R.id.af_tv_draw, "150.01");
		click(af, R.id.af_bt_confirm);
		passwd("123456");
		assertEquals(af.getString(R.string.af_t_draw_too_much), ShadowToast.getTextOfLatestToast());
		assertEquals(0, backend.calls("draw_apply"));

		type(af, R.id.af_tv_draw, "150");
		click(af, R.id.af_bt_confirm);
		// The wrong password is sent to the backend and rejected there, so it counts as one
		// draw_apply call and no apply line appears.
		passwd("654321");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Wrong password".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(View.GONE, af.findViewById(R.id.af_tv_apply).getVisibility());
		click(af, R.id.af_bt_confirm);
		passwd("123456");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return af.findViewById(R.id.af_tv_apply).getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(text(af, R.id.af_tv_apply).startsWith("Withdrawal applied for at "));
		// substring(42) skips the fixed prefix and the apply time, which varies. The fee is 1% of
		// the amount: ¥150 gives ¥1.5.
		assertEquals(" to 6222020000001234\nICBC: amount ¥150, fee ¥1.5. Waiting for payment.", text(af, R.id.af_tv_apply).substring(42));
		assertEquals(0, backend.get("parses", 801).getInt("can"));
		// 150 yuan is taken from both balances: can goes from 15000 to 0 and num goes from 19550
		// to 4550 cents.
		assertEquals(4550, backend.get("parses", 801).getInt("num"));
		assertEquals("Withdrawal application submitted", ShadowToast.getTextOfLatestToast());

		click(af, R.id.af_bt_confirm);
		// While a withdrawal is pending, confirm shows the duplicate dialog without asking for a
		// password, so the count stays at 2 (the wrong-password call and the successful one).
		assertEquals(af.getString(R.string.af_t_draw_duplicate), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(2, backend.calls("draw_apply"));

		// Reopened: the pending withdrawal comes from get_parse and still blocks a new one.
		final ActFinance again = Robolectric.buildActivity(ActFinance.class, new Intent()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.findViewById(R.id.af_tv_apply).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(text(af, R.id.af_tv_apply).substring(42), text(again, R.id.af_tv_apply).substring(42));
		assertEquals(View.VISIBLE, again.findViewById(R.id.af_tv_bi_detail).getVisibility());
		// Even a 1 yuan request is blocked once a withdrawal is pending.
		type(again, R.id.af_tv_draw, "1");
		click(again, R.id.af_bt_confirm);
		assertEquals(af.getString(R.string.af_t_draw_duplicate), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(2, backend.calls("draw_apply"));
	}

	@Test
	public void noDefaultCardLeadsToCardsAndTheChosenCardComesBack() throws Exception {
		// Changing card 701's status makes get_card_def report no default card, which brings up
		// the no-card dialog.
		backend.get("cards", 701).put("status", 1);
		final ActFinance af = finance(this, "courier1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.calls("get_card_def") == 1 && ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog noCard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(af.getString(R.string.af_dm_no_card), message(noCard));
		press(noCard);
		// Confirming the dialog starts ActFinanceCard for a result and passes parseId 801.
		ShadowActivity.IntentForResult forCard = shadowOf(af).getNextStartedActivityForResult();
		assertEquals(ActFinanceCard.class.getName(), forCard.intent.getComponent().getClassName());
		assertEquals(801, forCard.intent.getLongExtra("parseId", 0));

		final ActFinanceCard cards = Robolectric.buildActivity(ActFinanceCard.class, forCard.intent).setup().get();
		final ListView lv = (ListView) cards.findViewById(R.id.finance_card_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getCount() == 2;
			}
		});
		// Position 1 is the second card, 702, which the last draw row is checked against below.
		lv.performItemClick(null, 1, 1);
		click(cards, R.id.wtb_tv_right);
		// The card activity was built separately, so its result is delivered to af by hand.
		shadowOf(af).receiveResult(forCard.intent, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
		assertEquals("lilei@alipay.example\nAlipay", text(af, R.id.af_tv_card));

		type(af, R.id.af_tv_draw, "10");
		click(af, R.id.af_bt_confirm);
		passwd("123456");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return af.findViewById(R.id.af_tv_apply).getVisibility() == View.VISIBLE;
			}
		});
		// The same 1% fee gives ¥0.1 on a ¥10 withdrawal.
		assertEquals(" to lilei@alipay.example\nAlipay: amount ¥10, fee ¥0.1. Waiting for payment.", text(af, R.id.af_tv_apply).substring(42));
		JSONArray draws = backend.table("draws");
		assertEquals(702, draws.getJSONObject(draws.length() - 1).getLong("cardId"));
	}

	@Test
	public void confirmReceiptOutsideNormalConfig() throws Exception {
		login("courier2");
		BbgConfig normal = AppContext.config;
		setConfig(new UtilsXjtu());
		try {
			final ActFinance af = Robolectric.buildActivity(ActFinance.class, new Intent()).setup().get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return af.findViewById(R.id.af_v_bill_info).getVisibility() == View.VISIBLE;
				}
			});
			// With this config the withdraw button is hidden and courier2's bill for draw 902 is
			// shown instead. The bill total is plain "50" with no ¥.
			assertEquals(View.GONE, af.findViewById(R.id.af_bt_confirm).getVisibility());
			assertEquals("50", text(af, R.id.af_tv_bi_total));
			click(af, R.id.af_tv_bi_confirm);
			passwd("123456");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return af.findViewById(R.id.af_tv_bi_confirm).getVisibility() == View.GONE;
				}
			});
			// Confirming receipt with the password sets draw 902's status to 1 and hides the
			// confirm link.
			assertEquals(1, backend.get("draws", 902).getInt("status"));
			assertEquals("Receipt confirmed", ShadowToast.getTextOfLatestToast());
		} finally {
			setConfig(normal);
		}
	}

	private ActPersonalCenter center(String account) {
		Activity phone = login(account);
		click(phone, R.id.wtb_tv_right);
		return next(phone);
	}

	/** Adds the finance fragment as the personal center adds its tab fragments; waits for the can-draw amount. */
	private static void host(final ActPersonalCenter pc) {
		// commitNow attaches the fragment at once, so its views can be found in pc right away.
		pc.getSupportFragmentManager().beginTransaction().add(R.id.apc_fl, new MainTab02Finance()).commitNow();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(pc, R.id.af_tv_can).length() > 0;
			}
		});
	}

	@Test
	public void financeTabTakesTheAccountAndWithdraws() throws Exception {
		final ActPersonalCenter pc = center("courier1");
		host(pc);
		// In the fragment the amount that can be drawn shows as plain "150", with no ¥ as
		// ActFinance shows.
		assertEquals("150|6222020000001234\nICBC", text(pc, R.id.af_tv_can) + "|" + text(pc, R.id.af_tv_card));
		click(pc, R.id.af_tv_card);
		assertEquals(801, shadowOf(pc).getNextStartedActivityForResult().intent.getLongExtra("parseId", 0));
		type(pc, R.id.af_tv_draw, "150");
		click(pc, R.id.af_bt_confirm);
		passwd("123456");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pc.findViewById(R.id.af_tv_apply).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, backend.get("parses", 801).getInt("can"));
	}

	@Test
	public void financeTabConfirmsReceiptOutsideNormalConfig() throws Exception {
		final ActPersonalCenter pc = center("courier2");
		BbgConfig normal = AppContext.config;
		setConfig(new UtilsXjtu());
		try {
			host(pc);
			click(pc, R.id.af_tv_bi_detail);
			// The bill detail link opens ActFinanceBill for courier2's parse, 802.
			assertEquals(802, shadowOf(pc).getNextStartedActivity().getLongExtra(ActFinanceBill.INTENT_EXTRA_PID, 0));
			click(pc, R.id.af_tv_bi_confirm);
			passwd("123456");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return pc.findViewById(R.id.af_tv_bi_confirm).getVisibility() == View.GONE;
				}
			});
			assertEquals(1, backend.get("draws", 902).getInt("status"));
		} finally {
			setConfig(normal);
		}
	}

	/** AppContext.config is a compile-time choice (static final); the other builds' is set here. */
	private static void setConfig(BbgConfig config) throws Exception {
		// The Unsafe singleton is read from its private field because Field.set refuses to write a
		// static final field.
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
		Field c = AppContext.class.getDeclaredField("config");
		// Writes the new value straight into the static field's storage, using the base and offset
		// Unsafe reports for it.
		u.putObject(u.staticFieldBase(c), u.staticFieldOffset(c), config);
	}
}
