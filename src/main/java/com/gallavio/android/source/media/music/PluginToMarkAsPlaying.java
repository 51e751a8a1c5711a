package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Marks a track thumbnail with the player state: a spinner over it while the track is being
 * prepared, and the activated state while it plays (drawables of the thumbnail may show it).
 * The changes are made on the UI thread.
 */
public class PluginToMarkAsPlaying {

    private final Activity activity;
    private final FrameLayout thumbnail;
    private ProgressBar preparingSpinner;

    public PluginToMarkAsPlaying(Activity activity, FrameLayout thumbnail) {
        this.activity = activity;
        this.thumbnail = thumbnail;
    }

    public void markAsPlaying() {
        update(false, true);
    }

    public void markAsPreparing() {
        update(true, false);
    }

    public void markAsNonPlaying() {
        update(false, false);
    }

    private void update(final boolean preparing, final boolean playing) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (preparing && preparingSpinner == null) {
                    preparingSpinner = new ProgressBar(activity);
                    preparingSpinner.setIndeterminate(true);
                    thumbnail.addView(preparingSpinner, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                }
                if (preparingSpinner != null) {
                    preparingSpinner.setVisibility(preparing ? View.VISIBLE : View.GONE);
                }
                thumbnail.setActivated(playing);
            }
        });
    }
}
