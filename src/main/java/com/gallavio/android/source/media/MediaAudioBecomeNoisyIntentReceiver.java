/*
 * Tracks headset plugging from broadcasts that carry a "state" extra, and pauses the music
 * source's player when an AUDIO_BECOMING_NOISY broadcast arrives. The headset flag belongs to this
 * receiver instance and is read through isHeadsetConnected.
 */
package com.gallavio.android.source.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

/**
 * Listener of the intent of headset changes
 */
public class MediaAudioBecomeNoisyIntentReceiver extends BroadcastReceiver {
    private static final String TAG_LOG = MediaAudioBecomeNoisyIntentReceiver.class.getSimpleName();

    /**
     * Starts false, so a first intent with state 0 changes nothing. Only a real transition updates
     * the flag.
     */
    private boolean headsetConnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Received action intent: " + action);
        }

        if(intent.hasExtra("state")) {
            // State 0 clears the flag and state 1 sets it, each only when the flag differs.
            // Repeated states and other values are ignored.
            if(headsetConnected && intent.getIntExtra("state", 0) == 0) {
                headsetConnected = false;
                if(Log.isLoggable(Log.TRACE)) {
                    Log.debug(TAG_LOG, "Received action intent headset connected");
                }
            } else if(!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                headsetConnected = true;
                if(Log.isLoggable(Log.TRACE)) {
                    Log.debug(TAG_LOG, "Received action intent headset disconnected");
                }
            }
        }

        // This check runs regardless of the state handling above.
        if(action.equals("android.media.AUDIO_BECOMING_NOISY")) {
            AppInitializer appInitializer = AppInitializer.i(context);
            RefreshablePluginManager mgr = appInitializer.getRefreshablePluginManager();
            SourcePlugin source = mgr.getSourcePlugin(RefreshablePluginManager.MUSIC_ID);
            // Headset audio becoming noisy, e.g. the headset has been
            // disconnected, so just pause the audio
            source.getItemPlayer().pause();
        }
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }
}
