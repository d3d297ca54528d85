/*
 * Drives the buttons on ActPhone's order rows and checks each status change on the backend, on
 * screen and in DBOrder. Send moves an order to 65, and received moves it to 70. An order of type
 * 0 needs its pickup code in a dialog first, while type 1 finishes without one. A refusal from the
 * server shows the server's message and leaves the row as it was. The second test filters rows
 * with the dial pad and checks that each order accepts only its own code.
 */
package com.vellerix.courier.adapter;

import static com.vellerix.courier.activity.ActPhoneTest.dialogAfter;
import static com.vellerix.courier.activity.ActPhoneTest.held;
import static com.vellerix.courier.activity.ActPhoneTest.press;
import static com.vellerix.courier.activity.ActPhoneTest.row;
import static com.vellerix.courier.activity.ActPhoneTest.takeOverBox;
import static com.vellerix.courier.activity.ActPhoneTest.text;
import static com.vellerix.courier.activity.ActPhoneTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.seldevan.courier.order.DBOrder;
import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActPhone;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AdapterOrderPhoneTest extends AppTest {

	private int backendStatus(long id) throws Exception {
		// The status is read from the backend's record rather than from the screen, so the check
		// shows what the server accepted.
		return backend.get("phoneOrders", id).getInt("status");
	}

	private void enterCode(ActPhone phone, String code) {
		// The received button on row 0 opens the code dialog, and the code goes into the EditText
		// the dialog was given.
		AlertDialog dialog = dialogAfter(row(phone, 0).findViewById(R.id.iop_bt_received));
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the main looper is idled. A wrong code is rejected on the phone, while callers wait
		// for a correct code's answer with waitToast or waitFor.
		shadowOf(phone.getMainLooper()).idle();
	}

	@Test
	public void rowButtonsAdvanceStatusAndRowTapCalls() throws Exception {
		final ActPhone phone = held(login("courier1"));
		takeOverBox(phone, "BX1001", "13");
		// row 0: 8001, type 0 (pickup code 1101); row 1: 8002, type 1; the 3 held orders follow
		row(phone, 0).findViewById(R.id.iop_bt_send).performClick();
		waitToast(phone.getString(R.string.t_operate_cour_arrive));
		assertEquals(65, backendStatus(8001));
		View r = row(phone, 0);
		assertEquals(phone.getString(R.string.tab_order_3), text(r, R.id.iop_tv_status));
		assertEquals(View.GONE, r.findViewById(R.id.iop_bt_send).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.iop_bt_received).getVisibility());

		// An empty code, a wrong one, and "1101" followed by zeros are all refused, so the code is
		// compared whole and not as a prefix.
		enterCode(phone, "");
		assertEquals(phone.getString(R.string.ap_t_code_null), ShadowToast.getTextOfLatestToast());
		enterCode(phone, "1111");
		assertEquals(phone.getString(R.string.ap_t_code_error), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		enterCode(phone, "110100000000");
		assertEquals(phone.getString(R.string.ap_t_code_error), ShadowToast.getTextOfLatestToast());
		assertEquals(65, backendStatus(8001));
		enterCode(phone, "1101");
		waitToast(phone.getString(R.string.t_operate_finish));
		assertEquals(70, backendStatus(8001));
		r = row(phone, 0);
		assertEquals(phone.getString(R.string.tab_order_4), text(r, R.id.iop_tv_status));
		assertEquals(View.GONE, r.findViewById(R.id.iop_bt_received).getVisibility());
		// Index 5 is the last stored order, so the stored order differs from the list, where this
		// order is row 0.
		assertEquals(70, DBOrder.getIns(phone).get().get(5).getStatus());

		// type 1 is finished without a code
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ShadowToast.reset();
		row(phone, 1).findViewById(R.id.iop_bt_received).performClick();
		waitToast(phone.getString(R.string.t_operate_finish));
		assertEquals(70, backendStatus(8002));
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

		// the server refuses a changed order: its message shows and the row stays
		backend.get("phoneOrders", 8003).put("status", 19);
		row(phone, 2).findViewById(R.id.iop_bt_send).performClick();
		waitToast("The order status has changed, please refresh");
		assertEquals(19, backendStatus(8003));
		assertEquals(View.VISIBLE, row(phone, 2).findViewById(R.id.iop_bt_send).getVisibility());

		// Nothing has been started yet, so the intent read below can only come from the tap on the
		// row itself.
		assertNull(shadowOf(phone).getNextStartedActivity());
		row(phone, 2).findViewById(R.id.iop_v_main).performClick();
		Intent call = shadowOf(phone).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13700000003", call.getDataString());
	}

	@Test
	public void rowFoundThroughTheDialPadChecksItsOwnPickupCode() throws Exception {
		final ActPhone phone = held(login("courier1"));
		takeOverBox(phone, "BX1001", "13");
		// Each entry holds an order id, dial keys that filter the list down to that order, and
		// that order's pickup code. After filtering, the order sits at row 0, where enterCode
		// acts.
		for (String[] order : new String[][] { { "8001", "1,3,7,0,0,0,0,0,0,0,1", "1101" },
				{ "8003", "1,3,7,0,0,0,0,0,0,0,3", "1103" } }) {
			long id = Long.parseLong(order[0]);
			((EditText) phone.findViewById(R.id.id_p_et)).setText("");
			press(phone, order[1]);
			row(phone, 0).findViewById(R.id.iop_bt_send).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return backendStatus(id) == 65;
				}
			});
			enterCode(phone, "0");
			assertEquals(phone.getString(R.string.ap_t_code_error), ShadowToast.getTextOfLatestToast());
			// The other order's code is refused too, so each row checks its own pickup code.
			enterCode(phone, order[2].equals("1101") ? "1103" : "1101");
			assertEquals(phone.getString(R.string.ap_t_code_error), ShadowToast.getTextOfLatestToast());
			assertEquals(65, backendStatus(id));
			enterCode(phone, order[2]);
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return backendStatus(id) == 70;
				}
			});
		}
	}
}
