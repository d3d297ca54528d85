/*
 * Tests ActPhone's search, takeover and dial pad through a real login, checking the screen, the
 * backend's records and the orders DBOrder keeps on the phone. The static helpers build on one
 * another. search types a number and hands the search button to dialogAfter, which clicks and
 * waits for a new dialog. takeOverBox chains the box radio, the box list dialog, the sn input
 * dialog and a wait for more rows. held waits until the list is loaded before a test starts.
 * AdapterOrderPhoneTest reuses these helpers.
 */
package com.vellerix.courier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.courier.order.DBOrder;
import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.bean.OrderBeanCourPhone;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ActPhoneTest extends AppTest {

	/** Clicks the button and waits for a new alert dialog to show. */
	public static AlertDialog dialogAfter(View button) {
		// The dialog shown before the click is kept so that a dialog left over from an earlier
		// step cannot satisfy the wait; the check compares identity, not content.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		button.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// The dialog must also be showing, so a new dialog that is already closed does not
				// count.
				return d != null && d != before && d.isShowing();
			}
		});
		// waitFor also waits until requests in flight have answered, so this returns the latest
		// dialog at that point, normally the one the condition matched.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void waitToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The expected text is the receiver of equals, so the condition is false rather
				// than failing while no toast has been shown yet.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static AlertDialog search(ActPhone phone, String num) {
		type(phone, R.id.ap_et_num, num);
		return dialogAfter(phone.findViewById(R.id.ap_bt_search));
	}

	/** The view given to the dialog by setView (a ListView or an EditText). */
	@SuppressWarnings("unchecked")
	static <T extends View> T content(AlertDialog dialog) {
		// The cast is unchecked, so the type the caller assigns to decides the view class; a
		// mismatch fails with a ClassCastException at the call site.
		return (T) shadowOf(dialog).getView();
	}

	static View pos(AlertDialog dialog) {
		// getButton finds the button only once the dialog has been shown, which dialogAfter
		// ensures.
		return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** The row the phone order list shows at a position. */
	public static View row(ActPhone phone, int position) {
		ListView lv = (ListView) phone.findViewById(R.id.ap_lv);
		// A fresh row is built with a null convertView, so it shows what the adapter would bind
		// now rather than a stale on-screen view.
		return lv.getAdapter().getView(position, null, lv);
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int rows(ActPhone phone) {
		return ((ListView) phone.findViewById(R.id.ap_lv)).getAdapter().getCount();
	}

	/** Waits until the list shows the 3 orders courier1 holds on the backend (8009-8011). */
	public static ActPhone held(final ActPhone phone) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The count is compared exactly, so the wait also catches a list that shows more
				// orders than the backend holds.
				return rows(phone) == 3;
			}
		});
		return phone;
	}

	/** Searches the box and takes it over by entering the sn of one of its orders. */
	public static void takeOverBox(final ActPhone phone, String boxSn, String sn) {
		click(phone, R.id.ap_rb_box);
		// The count is taken after switching to box mode and before the search, so the wait below
		// needs the takeover itself to add rows.
		final int before = rows(phone);
		AlertDialog list = search(phone, boxSn);
		// The positive button of the box's list dialog opens the dialog that asks for an sn.
		AlertDialog input = dialogAfter(pos(list));
		((EditText) content(input)).setText(sn);
		pos(input).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The wait is for any increase, because a box takeover adds every order in the box
				// and the size of a box varies.
				return rows(phone) > before;
			}
		});
	}

	public static void press(ActPhone phone, String keys) throws Exception {
		KeyboardView kv = (KeyboardView) phone.findViewById(R.id.id_p_keyboardview);
		// getOnKeyboardActionListener is protected in KeyboardView, so reflection is used to reach
		// the listener the activity installed.
		Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		m.setAccessible(true);
		KeyboardView.OnKeyboardActionListener l = (KeyboardView.OnKeyboardActionListener) m.invoke(kv);
		for (String k : keys.split(",")) {
			// A one-character key sends its character code and a longer one is parsed as a number.
			// For example, "0,0,3" sends 48, 48 and 51, and "4006" sends 4006. Digits of a number
			// must therefore be separated by commas.
			int code = k.length() == 1 ? k.charAt(0) : Integer.parseInt(k);
			l.onKey(code, new int[] { code });
			// The main looper is idled after each key, so the list filter a key posts is applied
			// before the next key arrives.
			shadowOf(phone.getMainLooper()).idle();
		}
	}

	static void assertStarted(ActPhone phone, String action, String uri) {
		// getNextStartedActivity removes the intent it returns, so repeated calls check successive
		// starts in order.
		Intent it = shadowOf(phone).getNextStartedActivity();
		assertEquals(action, it.getAction());
		assertEquals(uri, it.getDataString());
	}

	@Test
	public void waybillSearchTakesOverTheChosenOrder() throws Exception {
		ActPhone phone = held(login("courier1"));
		assertEquals("Ren Jia", text(row(phone, 0), R.id.iop_tv_name));
		assertEquals("Fu Qing", text(row(phone, 2), R.id.iop_tv_name));
		// The waybill search for "0001" lists two orders, and the first one starts out checked.
		AlertDialog dialog = search(phone, "0001");
		ListView lv = content(dialog);
		assertEquals(2, lv.getAdapter().getCount());
		assertTrue(((RadioButton) lv.getAdapter().getView(0, null, lv).findViewById(R.id.iocpd_rb)).isChecked());
		// An item click moves the single radio selection to the second row, which the three lines
		// below check.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		assertFalse(((RadioButton) lv.getAdapter().getView(0, null, lv).findViewById(R.id.iocpd_rb)).isChecked());
		assertTrue(((RadioButton) lv.getAdapter().getView(1, null, lv).findViewById(R.id.iocpd_rb)).isChecked());
		// Confirming takes over only the checked order. That order's backend record gets status 21
		// and cwid 1001, and the unchosen order keeps cwid 0.
		pos(dialog).performClick();
		waitToast(phone.getString(R.string.t_operate_cour_goods));

		JSONObject taken = backend.get("phoneOrders", 8007);
		assertEquals(21, taken.getInt("status"));
		assertEquals(1001, taken.getLong("cwid"));
		assertEquals(0, backend.get("phoneOrders", 8006).getLong("cwid"));
		// 3 held orders plus 1 taken over gives 4 rows. The new order is first on screen but last
		// in the stored list (index 3).
		assertEquals(4, rows(phone));
		assertEquals("Xie Tao", text(row(phone, 0), R.id.iop_tv_name));
		assertEquals("017", text(row(phone, 0), R.id.iop_tv_sn));
		assertEquals(View.VISIBLE, row(phone, 0).findViewById(R.id.iop_bt_send).getVisibility());
		assertEquals("", ((EditText) phone.findViewById(R.id.ap_et_num)).getText().toString());
		List<OrderBeanCourPhone> stored = DBOrder.getIns(phone).get();
		assertEquals(4, stored.size());
		assertEquals(8007, stored.get(3).getId());
		assertEquals(21, stored.get(3).getStatus());
	}

	@Test
	public void boxSearchTakesOverTheWholeBoxWithOneSn() throws Exception {
		ActPhone phone = held(login("courier1"));
		click(phone, R.id.ap_rb_box);
		AlertDialog list = search(phone, "BX1001");
		assertEquals(3, ((ListView) content(list)).getAdapter().getCount());
		AlertDialog input = dialogAfter(pos(list));
		// While the sn dialog is up, the list dialog is hidden; the negative button brings it back
		// instead of ending the flow.
		assertFalse(list.isShowing());
		// cancel goes back to the box's list
		input.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(list.isShowing());
		input = dialogAfter(pos(list));
		((EditText) content(input)).setText("12");
		pos(input).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The box record's status reaching 2 is used as the signal that the takeover has
				// reached the backend, before each order record is checked.
				return backend.get("boxes", 61).getInt("status") == 2;
			}
		});
		for (long id = 8001; id <= 8003; id++) {
			assertEquals(21, backend.get("phoneOrders", id).getInt("status"));
			assertEquals(1001, backend.get("phoneOrders", id).getLong("cwid"));
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// 3 held orders plus the box's 3 gives 6 rows.
				return rows(phone) == 6;
			}
		});
		assertEquals("Kong Wei", text(row(phone, 0), R.id.iop_tv_name));
		assertEquals("Yan Bo", text(row(phone, 2), R.id.iop_tv_name));
		assertFalse(input.isShowing());
		assertFalse(list.isShowing());
		assertEquals("", ((EditText) phone.findViewById(R.id.ap_et_num)).getText().toString());
		assertEquals(6, DBOrder.getIns(phone).get().size());
	}

	@Test
	public void wrongSnIsCountedPerBoxAndThreeRefuseTheBox() throws Exception {
		ActPhone phone = held(login("courier1"));
		click(phone, R.id.ap_rb_box);
		AlertDialog list = search(phone, "BX1001");
		AlertDialog input = dialogAfter(pos(list));
		EditText et = content(input);
		// an empty sn toasts and is not counted
		pos(input).performClick();
		assertEquals(phone.getString(R.string.ap_t_input_sn_null), ShadowToast.getTextOfLatestToast());
		// Each of the first three wrong entries toasts an error and keeps the input open. The
		// fourth shows the too-much message and closes both dialogs.
		for (int i = 0; i < 3; i++) {
			et.setText("99");
			pos(input).performClick();
			assertEquals(phone.getString(R.string.ap_t_input_sn_error), ShadowToast.getTextOfLatestToast());
			assertTrue(input.isShowing());
		}
		et.setText("99");
		pos(input).performClick();
		String tooMuch = phone.getString(R.string.ap_t_input_sn_error_too_much);
		assertEquals(tooMuch, ShadowToast.getTextOfLatestToast());
		assertFalse(input.isShowing());
		assertFalse(list.isShowing());
		assertEquals("", ((EditText) phone.findViewById(R.id.ap_et_num)).getText().toString());

		// The call count is recorded so that the next check can show the refused box is turned
		// away on the phone, without any search request reaching the backend.
		int searches = backend.calls("search_order_list_cour_phone");
		ShadowToast.reset();
		type(phone, R.id.ap_et_num, "BX1001");
		click(phone, R.id.ap_bt_search);
		// Idling the looper is enough here because no request is made.
		shadowOf(phone.getMainLooper()).idle();
		assertEquals(tooMuch, ShadowToast.getTextOfLatestToast());
		assertEquals(searches, backend.calls("search_order_list_cour_phone"));
		assertEquals(0, backend.get("phoneOrders", 8001).getLong("cwid"));
		assertEquals(3, rows(phone));

		// another box is still searched: BX1002 holds an order of Zhang Wei
		AlertDialog other = search(phone, "BX1002");
		assertTrue(shadowOf(other).getMessage().toString().contains("Zhang Wei"));
	}

	@Test
	public void orderHeldByAnotherCourierOffersToCallThem() throws Exception {
		ActPhone phone = held(login("courier1"));
		AlertDialog dialog = search(phone, "30000008");
		// The message is made of two string resources with the other courier's name between them.
		assertEquals(phone.getString(R.string.ap_d_other_cour_msg1) + "Wang Fang"
				+ phone.getString(R.string.ap_d_other_cour_msg2), shadowOf(dialog).getMessage().toString());
		// The call permission is granted before the click, so the positive button can start the
		// call intent checked below.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		pos(dialog).performClick();
		shadowOf(phone.getMainLooper()).idle();
		assertStarted(phone, Intent.ACTION_CALL, "tel:13800000012");
		// The order stays with the other courier: its cwid is unchanged and no row is added.
		assertEquals(1012, backend.get("phoneOrders", 8008).getLong("cwid"));
		assertEquals(3, rows(phone));
	}

	@Test
	public void emptyNumberToastsByTypeAndHintFollowsType() {
		ActPhone phone = held(login("courier1"));
		EditText num = (EditText) phone.findViewById(R.id.ap_et_num);
		assertEquals(phone.getString(R.string.ap_et_hint_order), num.getHint().toString());
		click(phone, R.id.ap_rb_box);
		assertEquals(phone.getString(R.string.ap_et_hint_box), num.getHint().toString());
		click(phone, R.id.ap_bt_search);
		assertEquals(phone.getString(R.string.ap_t_box_num_null), ShadowToast.getTextOfLatestToast());
		click(phone, R.id.ap_rb_order);
		assertEquals(phone.getString(R.string.ap_et_hint_order), num.getHint().toString());
		click(phone, R.id.ap_bt_search);
		assertEquals(phone.getString(R.string.ap_t_order_num_null), ShadowToast.getTextOfLatestToast());
		// Neither empty search sends a request, so the backend records no search call.
		assertEquals(0, backend.calls("search_order_list_cour_phone"));
	}

	@Test
	public void dialPadFiltersByContactAndCallsOrTexts() throws Exception {
		ActPhone phone = held(login("courier1"));
		// Taking over BX1001 with sn "11" gives 6 rows, which the dial pad then filters.
		takeOverBox(phone, "BX1001", "11");
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		View pad = phone.findViewById(R.id.ap_v_phone);
		EditText tel = (EditText) phone.findViewById(R.id.id_p_et);
		// tapping the number field hides the pad; the phone image shows it again
		phone.findViewById(R.id.ap_et_num).requestFocus();
		assertEquals(View.GONE, pad.getVisibility());
		click(phone, R.id.ap_iv_phone);
		assertEquals(View.VISIBLE, pad.getVisibility());
		assertEquals(View.GONE, phone.findViewById(R.id.ap_iv_phone).getVisibility());

		// Typing "003" on the pad leaves the one row whose number matches.
		press(phone, "0,0,3");
		assertEquals("003", tel.getText().toString());
		assertEquals(1, rows(phone));
		assertEquals("Yan Bo", text(row(phone, 0), R.id.iop_tv_name));
		// Key code 4006 starts a call and 4007 starts a text, both to the single matching row's
		// phone.
		press(phone, "4006");
		assertStarted(phone, Intent.ACTION_CALL, "tel:13700000003");
		press(phone, "4007");
		assertStarted(phone, Intent.ACTION_SENDTO, "smsto:13700000003");
		// Delete removes the last character, "003" becomes "00", and the filter widens back to all
		// 6 rows.
		click(phone, R.id.ap_iv_delete);
		assertEquals("00", tel.getText().toString());
		assertEquals(6, rows(phone));

		// emptied from a filter that matches nothing: the full list comes back
		tel.setText("");
		// "8" matches no row. The call key then toasts that the number is illegal and starts
		// nothing.
		press(phone, "8");
		assertEquals(0, rows(phone));
		press(phone, "4006");
		assertEquals(phone.getString(R.string.phone_num_illegal), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(phone).getNextStartedActivity());
		// Deleting the only character empties the field and restores the full, unfiltered list.
		click(phone, R.id.ap_iv_delete);
		assertEquals("", tel.getText().toString());
		assertEquals(6, rows(phone));
		assertEquals("Kong Wei", text(row(phone, 0), R.id.iop_tv_name));

		// no order matches: the typed number is called and texted
		press(phone, "1,3,9,1,2,3,4,5,6,7,8");
		assertEquals(0, rows(phone));
		press(phone, "4006");
		assertStarted(phone, Intent.ACTION_CALL, "tel:13912345678");
		press(phone, "4007");
		assertStarted(phone, Intent.ACTION_SENDTO, "smsto:13912345678");
	}
}
