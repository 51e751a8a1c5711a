// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID), which no
// served firebase-iid has any more (and the served AARs need AndroidX). A plain android.app.Service:
// an intent with the action com.google.firebase.INSTANCE_ID_EVENT (which FirebaseInstanceId sends
// when it issues a token) calls onTokenRefresh on a worker thread.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base class of the service told when the instance token changes.
 */
public class FirebaseInstanceIdService extends Service {

    /** The intent action a token refresh is delivered with. */
    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    /**
     * Called on a worker thread when the token has changed; read it with
     * {@link FirebaseInstanceId#getToken()}.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onTokenRefresh();
                } finally {
                    stopSelf(startId);
                }
            }
        }, "FirebaseInstanceIdService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
