/*
 * Makes album updates run on the Android UI thread. Calls marked as coming from the UI go straight
 * to the parent; all others are posted to the screen's activity with runOnUiThread.
 */
package com.gallavio.android.controller;

import android.app.Activity;

import com.gallavio.client.controller.SendItemScreenController;
import com.gallavio.concurrent.TaskExecutor;

public class AndroidSendItemScreenController extends SendItemScreenController {
    public AndroidSendItemScreenController(TaskExecutor taskExecutor, int sendTaskPriority, int taskType) {
        super(taskExecutor, sendTaskPriority, taskType);
    }

    @Override
    protected void updateAlbums(final boolean fromUI) {
        if (fromUI) {
            super.updateAlbums(fromUI);
        } else {
            // The screen's UI screen must be an Activity, because runOnUiThread is an Activity
            // method.
            Activity activity = (Activity)screen.getUiScreen();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The qualified super call runs the parent's version, not this override, so
                    // the posted task does not land in the posting branch again.
                    AndroidSendItemScreenController.super.updateAlbums(fromUI);
                }
            });
        }
    }

}
