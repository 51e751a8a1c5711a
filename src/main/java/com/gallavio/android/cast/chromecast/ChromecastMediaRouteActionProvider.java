/*
 * Gives the media route menu item a ChromecastMediaRouteButton, built from the provider's context,
 * in place of the default button.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;

/**
 * Implements a custom media route action provider.
 */
public class ChromecastMediaRouteActionProvider extends MediaRouteActionProvider {

    public ChromecastMediaRouteActionProvider(Context context) {
        super(context);

    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        return new ChromecastMediaRouteButton(getContext());
    }
}
