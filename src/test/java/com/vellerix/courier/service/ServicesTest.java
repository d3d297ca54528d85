/*
 * Tests the two services the manifest declares for the app. ServiceNewOrder must wait until its
 * TextToSpeech engine reports init before its first announcement, and it speaks again each time it
 * is bound. ServiceLive must be the package's only notification listener and must log each
 * callback under the tag "ServiceLive".
 */
package com.vellerix.courier.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.NotificationListenerService;
import android.speech.tts.TextToSpeech;

import com.vellerix.courier.AppTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The new-order speech and the notification listener. */
public class ServicesTest extends AppTest {

	@Test
	public void bindingServiceNewOrderSpeaksTheAnnouncement() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, ServiceNewOrder.class);
		// Fails if the manifest does not declare the service for this explicit intent.
		assertNotNull(app.getPackageManager().resolveService(intent, 0));
		ServiceController<ServiceNewOrder> service = Robolectric.buildService(ServiceNewOrder.class, intent).create();
		// The last TextToSpeech instance created is the one the service built in onCreate.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// the announcement waits for the engine's init
		assertEquals(0, shadowOf(tts).getSpokenTextList().size());
		// Reporting SUCCESS for the engine's init lets the announcement queued at create be
		// spoken, exactly once.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		int spoken = shadowOf(tts).getSpokenTextList().size();
		assertEquals(1, spoken);
		// Binding adds one more announcement on top of the one already spoken.
		service.bind();
		assertEquals(spoken + 1, shadowOf(tts).getSpokenTextList().size());
		assertEquals("you have a new order", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void serviceLiveIsDeclaredForTheHostAndItsCallbacksLog() {
		Context app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
				new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
		// Exactly one service in the package answers the notification listener interface.
		assertEquals(1, found.size());
		assertEquals(ServiceLive.class.getName(), found.get(0).serviceInfo.name);
		// Only holders of BIND_NOTIFICATION_LISTENER_SERVICE can bind it, and it must be exported
		// so the system can reach it.
		assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, found.get(0).serviceInfo.permission);
		assertTrue(found.get(0).serviceInfo.exported);

		ServiceLive live = Robolectric.buildService(ServiceLive.class).create().get();
		// Both callbacks accept null and log only their own names, in call order.
		live.onNotificationPosted(null);
		live.onNotificationRemoved(null);
		StringBuilder logs = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServiceLive")) {
			logs.append(item.msg).append(' ');
		}
		assertEquals("onNotificationPosted onNotificationRemoved ", logs.toString());
	}
}
