/*
 * Tests the withdrawal accounts screen and its card editor against the test backend. cards opens
 * courier1's finance screen, builds the cards activity from the intent that screen started, and
 * waits for the list. editor builds the editor from the intent the cards screen started for a
 * result, and keeps that request in started. back then uses started to hand the editor's result
 * code and data back through receiveResult. The tests cover choosing a default card, adding a card
 * with field-by-field checks and a password step, modifying a pending card and its copy dialogs,
 * and leaving the editor after a failed save.
 */
package com.vellerix.courier.finance;

import static com.vellerix.courier.finance.FinanceTest.finance;
import static com.vellerix.courier.finance.FinanceTest.message;
import static com.vellerix.courier.finance.FinanceTest.passwd;
import static com.vellerix.courier.finance.FinanceTest.press;
import static com.vellerix.courier.finance.FinanceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CardTest extends AppTest {

	private ActFinance af;
	/** The editor's start request, to hand its result back. */
	private ShadowActivity.IntentForResult started;

	/** courier1's cards screen, opened from the finance screen's account control. */
	private ActFinanceCard cards() {
		af = finance(this, "courier1");
		click(af, R.id.af_tv_card);
		// Built from the intent the finance screen started, so the cards activity gets the same
		// extras.
		ActFinanceCard cards = Robolectric.buildActivity(ActFinanceCard.class,
				shadowOf(af).getNextStartedActivity()).setup().get();
		assertEquals("Withdrawal accounts", text(cards, R.id.wtb_tv_title));
		final ListView lv = (ListView) cards.findViewById(R.id.finance_card_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getCount() > 0;
			}
		});
		return cards;
	}

	/**
	 * Each item's string form is the account number, a line break, then the bank name.
	 */
	private static String items(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			sb.append(i == 0 ? "" : "|").append(lv.getItemAtPosition(i));
		}
		return sb.toString();
	}

	/** Starts the card editor that the cards screen asked for and returns it. */
	private ActFinanceCardAdd editor(ActFinanceCard cards) {
		started = shadowOf(cards).getNextStartedActivityForResult();
		ActFinanceCardAdd add = Robolectric.buildActivity(ActFinanceCardAdd.class, started.intent).setup().get();
		// Runs work posted during setup before the test uses the editor.
		shadowOf(Looper.getMainLooper()).idle();
		return add;
	}

	/** Presses the editor's back key and hands its result to the cards screen. */
	private void back(ActFinanceCardAdd add, ActFinanceCard cards) {
		add.onBackPressed();
		// receiveResult sends the code and data to the cards activity's onActivityResult, the same
		// way a real return would.
		shadowOf(cards).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	/**
	 * Each failing apply stops at the first unmet check, so the toast names the next field to
	 * fill.
	 */
	private static void apply(ActFinanceCardAdd add, String toast) {
		click(add, R.id.finance_card_add_apply);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listsCardsAndSetsTheChosenDefault() throws Exception {
		ActFinanceCard cards = cards();
		ListView lv = (ListView) cards.findViewById(R.id.finance_card_list);
		assertEquals("6222020000001234\nICBC|lilei@alipay.example\nAlipay", items(lv));
		// The first card, 701, starts out checked.
		assertEquals(0, lv.getCheckedItemPosition());
		assertEquals("6228480000005678\nABC", items((ListView) cards.findViewById(R.id.finance_card_applied_list)));
		assertEquals(View.VISIBLE, cards.findViewById(R.id.finance_card_v1).getVisibility());

		// Choosing the second card, 702, and confirming returns RESULT_OK with cardId 702.
		// set_card_def is sent asynchronously.
		lv.performItemClick(null, 1, 1);
		click(cards, R.id.wtb_tv_right);
		assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());
		assertEquals(702, shadowOf(cards).getResultIntent().getLongExtra("cardId", 0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.calls("set_card_def") == 1;
			}
		});
		// The chosen card gets status 2 and the former default gets 1.
		assertEquals(2, backend.get("cards", 702).getInt("status"));
		assertEquals(1, backend.get("cards", 701).getInt("status"));
	}

	@Test
	public void confirmWithoutATapReturnsTheDefaultCard() {
		ActFinanceCard cards = cards();
		click(cards, R.id.wtb_tv_right);
		// Without a tap the checked default, 701, is returned.
		assertEquals(701, shadowOf(cards).getResultIntent().getLongExtra("cardId", 0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.calls("set_card_def") == 1;
			}
		});
	}

	@Test
	public void addCardChecksEachFieldAndAsksForThePassword() throws Exception {
		ActFinanceCard cards = cards();
		click(cards, R.id.finance_card_add);
		ActFinanceCardAdd add = editor(cards);
		assertEquals(View.GONE, add.findViewById(R.id.afca_v_company).getVisibility());
		((Spinner) add.findViewById(R.id.finance_card_add_type)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, add.findViewById(R.id.afca_v_company).getVisibility());

		// The checks run in order: account, matching second entry, company, name, ID number.
		apply(add, add.getString(R.string.afca_t_account_null));
		type(add, R.id.finance_card_add_account, "6217000000004321");
		type(add, R.id.finance_card_add_account_again, "6217000000004322");
		apply(add, add.getString(R.string.afca_t_account_unsame));
		type(add, R.id.finance_card_add_account_again, "6217000000004321");
		apply(add, add.getString(R.string.afca_t_company_null));
		type(add, R.id.finance_card_add_company, "CCB");
		apply(add, add.getString(R.string.afca_t_name_null));
		type(add, R.id.finance_card_add_name, "Li Lei");
		apply(add, add.getString(R.string.afca_t_idno_null));
		type(add, R.id.finance_card_add_idno, "610100199001011234");
		click(add, R.id.finance_card_add_apply);
		// The wrong password is refused by the server, and the refusal comes back as a toast.
		passwd("654321");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Wrong password".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		click(add, R.id.finance_card_add_apply);
		// After the correct password a confirm dialog appears. Pressing it hides the apply button
		// and shows the info view.
		passwd("123456");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& add.getString(R.string.afca_dm_pay_confirm).equals(message(ShadowAlertDialog.getLatestAlertDialog()));
			}
		});
		press(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, add.findViewById(R.id.finance_card_add_apply).getVisibility());
		assertEquals(View.VISIBLE, add.findViewById(R.id.finance_card_add_info).getVisibility());
		JSONArray all = backend.table("cards");
		// The new card is taken as the last entry of the backend's cards table.
		JSONObject added = all.getJSONObject(all.length() - 1);
		assertEquals("6217000000004321 0 CCB Li Lei 610100199001011234 0", added.getString("no") + " " + added.getInt("type")
				+ " " + added.getString("company") + " " + added.getString("name") + " " + added.getString("idno") + " "
				+ added.getInt("status"));

		back(add, cards);
		// The new card is added after the pending card already listed.
		assertEquals("6228480000005678\nABC|6217000000004321\nCCB",
				items((ListView) cards.findViewById(R.id.finance_card_applied_list)));
	}

	@Test
	public void pendingCardIsModifiedAndCopyDialogsFillTheClipboard() throws Exception {
		ActFinanceCard cards = cards();
		ListView applied = (ListView) cards.findViewById(R.id.finance_card_applied_list);
		// Tapping the pending card opens the editor in modify mode. The fields fill once the card
		// has been fetched, so the test waits for the name.
		applied.performItemClick(null, 0, 0);
		final ActFinanceCardAdd add = editor(cards);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(add, R.id.finance_card_add_name).length() > 0;
			}
		});
		assertEquals(add.getString(R.string.afca_title_modify), text(add, R.id.wtb_tv_title));
		assertEquals("6228480000005678 ABC 610100199001011234", text(add, R.id.finance_card_add_account) + " "
				+ text(add, R.id.finance_card_add_company) + " " + text(add, R.id.finance_card_add_idno));

		ClipboardManager cbm = (ClipboardManager) add.getSystemService(Context.CLIPBOARD_SERVICE);
		// Each of these two controls opens a dialog, and confirming it copies that dialog's value
		// to the clipboard.
		click(add, R.id.finance_card_add_description2);
		press(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("0000000000000000000", cbm.getText().toString());
		click(add, R.id.finance_card_add_remark);
		press(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Li Lei", cbm.getText().toString());

		// Only the account changes; the company keeps "ABC".
		type(add, R.id.finance_card_add_account, "6228480000009999");
		type(add, R.id.finance_card_add_account_again, "6228480000009999");
		click(add, R.id.finance_card_add_apply);
		passwd("123456");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return add.findViewById(R.id.finance_card_add_apply).getVisibility() == View.GONE;
			}
		});
		assertEquals("6228480000009999", backend.get("cards", 703).getString("no"));
		assertEquals("ABC", backend.get("cards", 703).getString("company"));
		back(add, cards);
		assertEquals("6228480000009999\nABC", items(applied));
		// The editor fetched the card once and saved it once.
		assertTrue(backend.calls("get_card") == 1 && backend.calls("modify_card") == 1);
		applied.performItemClick(null, 0, 0);
		// When the card is opened again, the cards screen passes the updated number in extra "c".
		assertEquals("6228480000009999", shadowOf(cards).getNextStartedActivityForResult().intent.getStringExtra("c"));
	}

	@Test
	public void editorLeftWithoutASaveReturnsNoCard() {
		ActFinanceCard cards = cards();
		ListView applied = (ListView) cards.findViewById(R.id.finance_card_applied_list);
		applied.performItemClick(null, 0, 0);
		final ActFinanceCardAdd add = editor(cards);
		type(add, R.id.finance_card_add_account, "6228480000009999");
		type(add, R.id.finance_card_add_account_again, "6228480000009999");
		type(add, R.id.finance_card_add_name, "Li Lei");
		type(add, R.id.finance_card_add_idno, "610100199001011234");
		click(add, R.id.finance_card_add_apply);
		// The wrong password makes the save fail, and leaving the editor afterwards returns no
		// card, so the list stays unchanged.
		passwd("654321");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Wrong password".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		back(add, cards);
		assertEquals("6228480000005678\nABC", items(applied));
	}
}
