/*
 * Tests the arrival notice dialog on the personal center's water screen. arrive marks an order
 * through WaterTest.opt and takes the newest dialog, and send fills its three fields, confirms it
 * and reads the toast. The first test runs through each validation message in order and checks
 * that wx/sendMsg was never called while input was rejected. It then sends a valid form and checks
 * the record stored in the wx table. The second test covers the refusal dialog: its Call and SMS
 * buttons must start the matching intent, and nothing is stored.
 */
package com.vellerix.courier.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.seldevan.water.WaterTest;
import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActPersonalCenter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The WeChat arrival notice, offered when a water order is marked arrived (21 -> 60). */
public class ArriveMsgTest extends AppTest {
	/**
	 * Set by each test from WaterTest.openWater before arrive is called; the intent checks read
	 * the activities it started.
	 */
	private ActPersonalCenter pc;

	/** Marks the order with sn arrived and returns the arrival dialog. */
	private AlertDialog arrive(int sn, long id) {
		// The order's sn and id and the value 60 go to the shared helper. The newest dialog is
		// then taken as the arrival dialog, so no other dialog may open in between.
		WaterTest.opt(pc, 2, sn, id, 60, backend);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fills the dialog's fields (null: left as shown), confirms and returns the toast. */
	private String send(AlertDialog d, String type, String time, String addr) {
		// Cleared so that a toast left by an earlier attempt cannot pass as this attempt's result.
		ShadowToast.reset();
		int[] ids = { R.id.wwa_et_type, R.id.wwa_et_time, R.id.wwa_et_addr };
		String[] values = { type, time, addr };
		// A null value leaves the field alone, so text from earlier calls carries over. For
		// example, send(d, null, "2024-01-31 09:30", "") still has the type "Water" set by the
		// call before it.
		for (int i = 0; i < 3; i++) {
			if (values[i] != null) {
				((EditText) d.findViewById(ids[i])).setText(values[i]);
			}
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the handlers posted by the click, so the toast exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void arrivalNoticeIsCheckedThenSent() throws Exception {
		pc = WaterTest.openWater(this);
		AlertDialog d = arrive(306, 9006);
		// The address is prefilled from the order, and the time is prefilled in the form
		// yyyy-MM-dd HH:mm.
		assertEquals("Room 115", ((EditText) d.findViewById(R.id.wwa_et_addr)).getText().toString());
		assertTrue(((EditText) d.findViewById(R.id.wwa_et_time)).getText().toString()
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// The fields are checked in order: service, then time, then address. A service of only
		// spaces counts as empty. The next case has 21 characters, one more than the limit of 20.
		assertEquals("Service cannot be empty", send(d, " ", null, null));
		assertEquals("Service must be 20 characters or fewer", send(d, "123456789012345678901", null, null));
		assertEquals("Delivered at cannot be empty", send(d, "Water", "", null));
		assertEquals("Delivered at must look like 2024-01-31 09:30", send(d, null, "2024-1-31 9:30", null));
		assertEquals("Address cannot be empty", send(d, null, "2024-01-31 09:30", ""));
		// None of the five rejected attempts reached the backend, and the dialog stayed open for
		// the next try.
		assertEquals(0, backend.calls("wx/sendMsg"));
		assertTrue(d.isShowing());
		// Only the address changes here; the service "Water" and the time "2024-01-31 09:30" carry
		// over from the earlier calls, so the form is now valid.
		send(d, null, null, "Room 115 door");
		assertFalse(d.isShowing());
		// The send finishes after the dialog closes, so the test waits for its toast instead of
		// reading it at once.
		waitFor(() -> "WeChat message sent (1)".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject sent = backend.table("wx").getJSONObject(0);
		assertEquals(4, sent.getInt("msgType"));
		JSONObject arrive = sent.getJSONObject("courArrive");
		// The fields are joined for a single comparison. descr carries the delivered-at time, id
		// is the order id 9006, and type is 1.
		assertEquals("Water 2024-01-31 09:30 Room 115 door 9006 1", arrive.getString("service") + " "
				+ arrive.getString("descr") + " " + arrive.getString("addr") + " " + arrive.getLong("id") + " "
				+ arrive.getInt("type"));
	}

	@Test
	public void refusalOffersCallAndSms() throws Exception {
		// The permission is granted so that pressing Call can start ACTION_CALL.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// Order 9006 is stored with wx set to false before the screen opens. The loop expects the
		// refusal dialog for both of its orders.
		backend.get("waterOrders", 9006).put("wx", false);
		pc = WaterTest.openWater(this);
		String[] buttons = { "tel:13600000008", "smsto:13600000006" };
		int[] sns = { 308, 306 };
		for (int i = 0; i < 2; i++) {
			// The id is derived from the sn: 308 gives 9008 and 306 gives 9006.
			AlertDialog d = arrive(sns[i], 9000 + sns[i] - 300);
			send(d, "Water", null, null);
			// Waits until a new dialog replaces the arrival dialog; that new dialog is the
			// refusal.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
			AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Message not sent", shadowOf(fail).getTitle().toString());
			assertEquals("The buyer does not follow the WeChat account, please call or send a text message",
					shadowOf(fail).getMessage().toString());
			assertEquals("Call", fail.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			assertEquals("SMS", fail.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
			// The first pass presses Call (positive) and the second presses SMS (neutral).
			fail.getButton(i == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(pc).getNextStartedActivity();
			assertEquals(i == 0 ? Intent.ACTION_CALL : Intent.ACTION_SENDTO, started.getAction());
			// Each order gives its own number: the tel: number for order 9008 and the smsto:
			// number for order 9006.
			assertEquals(buttons[i], started.getDataString());
		}
		// The failed sends left no record in the wx table.
		assertEquals(0, backend.table("wx").length());
	}
}
