/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message's data map is converted to a
 * Bundle and passed to NotificationPoster, and each new token is handed to NotificationService to
 * schedule registration.
 */
package com.seldeno.messenger.services;

import com.seldeno.messenger.util.AppInfo;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.NotificationPoster;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles incoming messages from 'onMessageReceived' and tokens from 'onNewToken' FCM callbacks.
 */

public class FCMListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        LogHelper.logDebug("FCMListenerService", "onMessageReceived: from = %s, bundle = %s", remoteMessage.getFrom(), remoteMessage.getData());

        Map<String, String> map = remoteMessage.getData();
        android.os.Bundle data = AppInfo.fromDataMap(map);
        NotificationPoster.onMessageReceived(this, data);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LogHelper.logDebug("FCMListenerService", "onNewToken: %s", token);

        // Registration is scheduled and not run here, so this callback returns without waiting on
        // it.
        NotificationService.scheduleRegistration(this, token);
    }
}
