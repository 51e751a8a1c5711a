package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

/**
 * Storage handler of the gallery: besides the monitored directories it watches the camera (DCIM)
 * directories, so a folder the camera creates there is monitored as soon as it appears.
 */
public class CameraMediaStorageHandler extends MediaStorageHandler {

    private static final String TAG_LOG = CameraMediaStorageHandler.class.getSimpleName();

    private final MediaUtils mediaUtils;

    public CameraMediaStorageHandler(Context appContext, MediaSourcePlugin sourcePlugin, MediaUtils mediaUtils) {
        super(appContext, sourcePlugin);
        this.mediaUtils = mediaUtils;
    }

    @Override
    public void startFileStorageMonitor() {
        super.startFileStorageMonitor();
        for (String dcim : mediaUtils.getDCIMDirectoriesPath()) {
            autoSyncServiceHandler.startMonitoringSubfolders(dcim, sourcePlugin.getId());
        }
    }

    @Override
    public void onFolderCreated(String directory) {
        Log.debug(TAG_LOG, "Camera folder created: " + directory);
        sourcePlugin.startFileStorageMonitorForDirectory(directory);
    }

    @Override
    public void onFolderDeleted(String directory) {
        Log.debug(TAG_LOG, "Camera folder deleted: " + directory);
        restartFileStorageMonitor();
    }
}
