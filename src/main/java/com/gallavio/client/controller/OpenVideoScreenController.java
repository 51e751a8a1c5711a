/*
 * Handles the open-item screen for videos: setting details only asks the server to transcode
 * remote items, and no detail rows are shown. The inherited play and remote-play paths are
 * emptied. The play control always shows PLAY whatever the status, and hiding it goes through the
 * variant that shows a message.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.engine.TriggerTranscodingTask;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * A specific OpenItemScreenController for displaying item
 * of type video.
 */
public class OpenVideoScreenController extends OpenItemWithRemoteVersionScreenController {
    
    private static final String TAG_LOG = OpenVideoScreenController.class.getSimpleName();

    @Override
    protected void setDetails(Tuple item) {
        // request Transcoding
        requestTranscoding();
    }
    
    @Override
    protected void pasteItemOnto(Playback.Position position) {
    }
 
    @Override
    public void onPlay() {
    }

    /**
     * With this empty, a remote item that doPlay routes here starts no playback, though doPlay
     * still returns true.
     */
    @Override
    protected void playRemotely() {
    }

    @Override
    protected void showPlayControl(int playbackStatus) {
        if(screen != null) { // controller needs screen
            screen.showPlayControl(this, OpenItemScreen.PLAY);
        }
    }

    @Override
    protected void hidePlayControl() {
        hidePlayControlWithMessage();
    }

    @Override
    protected boolean isPreviewImageZoomable() {
        return false;
    }

    // Request Transcoding to server
    protected void requestTranscoding() {
        Log.debug(TAG_LOG, "request transcoding");
        Tuple currentTuple = currentItemTuple;
        // Items that are not remote get no transcoding request.
        if (MediaMetadataUtils.isRemoteItem(currentTuple)) {
            // Check local transcoding relation if exists while retrieve the tuple, otherwise, we do nothing
            String status = null;
            // If reading the guid or the relation throws, the status stays null and no task is
            // scheduled.
            try {
                TranscodingRelation tr = new TranscodingRelation();
                status = tr.getTranscodingStatusForGuid(currentTuple.getStringField(currentTuple.getColIndexOrThrow("guid")));
            } catch (Exception e) {
                // do nothing, status is empty
            }

            if (status != null && !status.isEmpty()) {
                Log.debug(TAG_LOG, "Transcoding status for item id("+currentTuple.getKey()+") is: " + status);
                // Launch transcoding when the status requires it
                if (status.toUpperCase().equals("R")) {
                    TriggerTranscodingTask t = new TriggerTranscodingTask(getId(), refreshablePlugin, controller);
                    NetworkTaskExecutor nte =
                            controller.getNetworkTaskExecutor();
                    // unique task
                    if (nte.findTask(t) == null) {
                        nte.scheduleTaskWithPriority(t, 20, TaskType.TYPE_LOCAL_OPERATION);
                    }
                }
            }            
        }

    }
}
