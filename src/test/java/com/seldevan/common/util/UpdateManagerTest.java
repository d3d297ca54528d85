/*
 * Tests the app's update check, which runs when ActLogin, after a login, goes on to ActPhone and
 * asks the backend's version route. When the backend reports a newer version, an AlertDialog
 * appears whose positive button opens the apk download with an ACTION_VIEW intent. When the
 * version is the same, no dialog appears, and only a check started with checkNewVersion(true)
 * reports this in a toast.
 */
package com.seldevan.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.vellerix.courier.AppTest;
import com.vellerix.courier.R;
import com.vellerix.courier.activity.ActLogin;
import com.vellerix.courier.activity.ActPhone;
import com.vellerix.courier.app.AppContext;

import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check against the apk server's version.json. */
public class UpdateManagerTest extends AppTest {

	@Test
	public void newerVersionOnNextStartOffersIt() {
		login("courier1");
		backend.setVersion(2, "2.0");
		ActPhone phone = next(Robolectric.buildActivity(ActLogin.class).setup().get());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		// The version request must reach the host of the configured apk server.
		assertEquals(URI.create(AppContext.config.getApkServer()).getHost(), backend.host("version"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(phone.getString(R.string.update_dm_new, "2.0"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(phone).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://f.shopvendor-files.example/f/official/courier.apk", view.getDataString());
	}

	@Test
	public void sameVersionShowsNoDialogAndToastsOnlyWhenAsked() {
		login("courier1");
		ActPhone phone = next(Robolectric.buildActivity(ActLogin.class).setup().get());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.calls("version") == 1;
			}
		});
		new UpdateManager(phone).checkNewVersion(true);
		final String noNew = phone.getString(R.string.update_t_no_new);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return noNew.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Only one toast in all, because the automatic check at start, which has already run,
		// showed none.
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// One call comes from the check at start and one from the manual check.
		assertEquals(2, backend.calls("version"));
	}
}
