/*
 * Supplies the Chromecast controller dialog to the media-route framework and keeps a reference to
 * it, so a configuration change can hide and re-show the same dialog.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;

public class ChromecastRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {
    private ChromecastMediaRouteControllerDialog chromecastMediaRouteController;

    /**
     * Creates the Chromecast controller dialog that provides the view for the user,
     * with volume control enabled
     */
    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        // The dialog is kept in a field because onConfigurationChanged works on this instance.
        chromecastMediaRouteController =
                new ChromecastMediaRouteControllerDialog(context);
        chromecastMediaRouteController.setVolumeControlEnabled(true);

        return chromecastMediaRouteController;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The dialog is hidden before the superclass handles the new configuration and shown again
        // after, which redraws it for the new configuration.
        chromecastMediaRouteController.hide();
        super.onConfigurationChanged(newConfig);
        chromecastMediaRouteController.show();
    }
}
