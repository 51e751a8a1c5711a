/*
 * Receives Firebase Cloud Messaging data messages and copies their key/value payload into a
 * Bundle. Each message first goes to the Facebook-style handler, which shows a Facebook card or a
 * plain title/body notification. Only when that handler declines does the bundle go to
 * GCMController, keyed by its "type" and "userId" entries. AppInitializer is obtained before any
 * handling so the controller exists.
 */
package com.gallavio.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.facebook.notifications.NotificationsManager;
import com.gallavio.android.activities.AndroidHomeScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.GCMController;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles push message receives
 */
public class GCMMessageListenerService extends FirebaseMessagingService {

    public static final int FACEBOOK_PUSH_NOTIFICATION_ID = 123;

    private static final String RECIPIENT = "userId";

    private static final String TAG_LOG = GCMMessageListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        AppInitializer.getInstance(getApplicationContext()); // Initializing Controller
        Log.debug(TAG_LOG, "FCM Push notification received.");
        // The Facebook notification APIs and the intent extras take a Bundle, so the string data
        // map is copied entry by entry.
        Bundle extras = getBundleFromData(message);
        if (!handleFacebookPush(extras)) {
            handleOMHPush(extras);
        }
    }

    private Bundle getBundleFromData(RemoteMessage message) {
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        return extras;
    }

    /**
     * Returns false only when the data is not a presentable card and lacks either "title" or
     * "body". For example, {type: "sync"} has no title, so it gives false and falls through to
     * handleOMHPush.
     */
    private boolean handleFacebookPush(Bundle data) {
        boolean handled = true;
        if (NotificationsManager.canPresentCard(data)) {
            Intent targetIntent = new Intent(getApplicationContext(), AndroidMainScreen.class);
            NotificationsManager.presentNotification(this, data, targetIntent);
        } else {
            Context context = getApplicationContext();
            // The full push bundle rides along under the "push" extra, so AndroidHomeScreen can
            // read the original payload.
            Intent defaultIntent = new Intent(context, AndroidHomeScreen.class)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("push", data);

            String title = data.getString("title");
            String body = data.getString("body");
            if (title != null && body != null) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setContentTitle(title)
                                .setContentText(body)
                                .setSmallIcon(R.drawable.ic_logo_notify)
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(
                                        context,
                                        0,
                                        defaultIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT));
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id makes each new notification replace the previous one instead of
                // stacking.
                mNotificationManager.notify(FACEBOOK_PUSH_NOTIFICATION_ID, mBuilder.build());
            } else {
                handled = false;
            }
        }

        return handled;
    }

    private void handleOMHPush(Bundle data) {
        String type = data.getString("type");
        // Messages with a missing or empty "type" are dropped; recipient is null when "userId" is
        // absent.
        if (type != null && !StringUtil.isNullOrEmpty(type)) {
            String recipient = data.getString(RECIPIENT);
            GCMController.handlePush(type, recipient);
        }
    }
}
