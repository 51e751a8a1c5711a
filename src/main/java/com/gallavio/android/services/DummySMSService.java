package com.gallavio.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * Dummy SMS service that does nothing.
 */
public class DummySMSService extends Service {

    /**
     * Return null on binding a service to the caller.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind request, so clients get no interface from this
        // service.
        return null;
    }
}
