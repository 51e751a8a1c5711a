/*
 * Clears the user's local data by resetting, in turn, all source plugins, the external services,
 * the stored user picture, the labels and their sync manager, and the store.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

import java.util.Arrays;

/**
 * Manage the reset of user data 
 */
public class UserDataDeleter {

    private static final String TAG_LOG = UserDataDeleter.class.getSimpleName();
    
    private Controller controller;
    private RefreshablePluginManager sourcePluginManager;

    public UserDataDeleter(Controller controller) {
        this.controller = controller;
        this.sourcePluginManager = controller.getRefreshablePluginManager();
    }
    
    /**
     * Resets all user data including:
     * - all the sources
     * - the external services
     * - the user picture
     * - the labels
     * - the store
     */
    public void resetUserData() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetUserData");
        }
        sourcePluginManager.resetAllSources();
        controller.getExternalServices().reset();
        // Replaces the user picture with a one-byte array whose single byte is 1, and saves the
        // configuration so the change persists.
        byte[] profilePhotoData = new byte[1];
        Arrays.fill(profilePhotoData, (byte)1);
        controller.getConfiguration().setUserPicture(profilePhotoData);
        controller.getConfiguration().save();
        new Labels().reset();
        // The labels sync manager is taken from the singleton Controller rather than from the
        // controller field.
        Controller.getInstance().getLabelsSyncManager().reset();
        controller.getStore().reset();
    }
}
