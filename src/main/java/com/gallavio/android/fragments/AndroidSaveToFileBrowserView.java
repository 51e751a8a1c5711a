/*
 * Browser variant that overrides the factory so the base onCreate builds a save-to controller,
 * then gives that controller the integer source plugin id read from the fragment arguments. If the
 * argument key is absent, only an error is logged and the controller receives no id.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.AndroidSaveToFileBrowserViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

public class AndroidSaveToFileBrowserView extends AndroidFileBrowserView {

    private static final String TAG_LOG = AndroidSaveToFileBrowserView.class.getSimpleName();

    @Override
    public void onCreate(Bundle inState) {
        // super.onCreate must run first because it creates the controller that the cast below
        // relies on.
        super.onCreate(inState);

        Bundle extras = getArguments();
        if (!extras.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.error(TAG_LOG, "Source plugin id param not found");
        } else {
            ((AndroidSaveToFileBrowserViewController) getFileBrowserViewController())
                    .setSourcePluginId(extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM"));
        }
    }

    @Override
    protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
        // Returning this type is what makes the cast in onCreate valid.
        return new AndroidSaveToFileBrowserViewController(this, controller);
    }
}
