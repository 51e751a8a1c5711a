package com.gallavio.client.controller;

import com.gallavio.storage.Tuple;

/**
 * Controller for the screen that opens a generic file.
 * Playback and details are not supported for this kind of item.
 */
public class OpenFileScreenController extends OpenItemWithRemoteVersionScreenController {
    
    /**
     * Playback, remote play, details and pasting do nothing for generic files, and the preview
     * cannot be zoomed.
     */
    @Override
    public void onPlay() {
        
    }

    @Override
    protected void playRemotely() {
        
    }

    @Override
    protected void setDetails(Tuple tuple) {
    }

    @Override
    protected boolean isPreviewImageZoomable() {
        return false;
    }

    @Override
    protected void pasteItemOnto(Playback.Position position) {

    }
}
