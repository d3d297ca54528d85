/*
 * A notification listener that only logs each posted or removed status-bar notification under the
 * "ServiceLive" tag.
 */
package com.vellerix.courier.service;

import android.annotation.TargetApi;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@TargetApi(18)
public class ServiceLive extends NotificationListenerService {

    /**
     * The notification itself is ignored, so nothing is read or changed.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i("ServiceLive", "onNotificationPosted");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("ServiceLive", "onNotificationRemoved");
    }
}
