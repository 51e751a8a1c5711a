/*
 * Serves the open-item screen for pictures: it shows no details, offers no playback and lets the
 * preview image be zoomed. Pasting an item onto a position goes to a private overload with an
 * empty body, so nothing is drawn, and pressing play only logs an error.
 */
package com.gallavio.client.controller;

import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * A specific OpenItemScreenController for displaying item of type picture.
 */
public class OpenPictureScreenController extends OpenItemScreenController {
    
    private static final String TAG_LOG = OpenPictureScreenController.class.getSimpleName();
        
    public OpenPictureScreenController() {
    }

    @Override
    protected void setDetails(Tuple item) {
    }
    
    @Override
    protected void pasteItemOnto(Playback.Position position) {
        pasteItemOnto(position, true);
    }
    
    private void pasteItemOnto(Playback.Position position, boolean pasteFullItem) {
    }
 
    @Override
    public void onPlay() {
        Log.error(TAG_LOG, "PLAY should not be available for this controller");
    }

    @Override
    protected boolean isPreviewImageZoomable() {
        return true;
    }
    
    @Override
    protected void showPlayControl(int playbackStatus) {
        // Do nothing
    }
}
