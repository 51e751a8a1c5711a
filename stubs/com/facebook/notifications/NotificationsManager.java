// Stand-in for com.facebook.notifications.NotificationsManager (Facebook in-app notifications
// library, not served). The library renders "cards" (rich push content sent by Facebook); this
// stand-in has no card renderer, so it can present no card, and a push is left to the app's own
// notification handling.
package com.facebook.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Presents Facebook push notification cards.
 */
public final class NotificationsManager {

    private static final int NOTIFICATION_ID = 0x0fb0;

    private NotificationsManager() {
    }

    /**
     * Returns whether the push payload can be presented as a card: never, here (no card renderer).
     */
    public static boolean canPresentCard(Bundle payload) {
        return false;
    }

    /**
     * Shows a notification for the push payload (its "title" and "body") that opens the target
     * intent when tapped.
     */
    public static void presentNotification(Context context, Bundle payload, Intent targetIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(payload.getString("title"))
                .setContentText(payload.getString("body"))
                .setSmallIcon(context.getApplicationInfo().icon != 0
                        ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, targetIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
