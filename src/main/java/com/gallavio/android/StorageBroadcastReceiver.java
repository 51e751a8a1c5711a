package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

/**
 * BroadcastReceiver of events telling that space on device is low or ok again
 */
public class StorageBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG_LOG = StorageBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        /*
         * Thanks to this call we can access to the AppInitializer instance
         * and so we can access the "controller"
         */
        AppInitializer.getInstance(context);

        // Only the two storage actions are handled. Any other action does nothing beyond the
        // initializer call above, which runs first so the space saver can reach the controller.
        if (action.equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
            Log.debug(TAG_LOG, "Low device storage intent has been received.");
            PlatformFactory.getSpaceSaver().handleLowSpaceSignal();
        } else if (action.equals(Intent.ACTION_DEVICE_STORAGE_OK)) {
            Log.debug(TAG_LOG, "Ok device storage (not low) intent has been received");
            PlatformFactory.getSpaceSaver().handleOkSpaceSignal();
        }
    }

}
