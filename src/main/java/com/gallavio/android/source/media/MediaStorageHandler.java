/*
 * Reacts to a storage volume being mounted and keeps directory monitoring in step with it. When
 * the mounted path matches one of the plugin's storages to monitor, it hands the sync source the
 * current directories to monitor, restarts directory monitoring through the
 * AutoSyncServiceHandler, and launches a file system scan that also checks metadata integrity.
 * Starting and stopping monitoring both skip a null or empty directory list. Folder creation and
 * deletion callbacks from AndroidFolderObserver cause no action here.
 */
package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.file.AndroidFolderObserver;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Handle media storage (SD card) events and react according to the current state
 */
public class MediaStorageHandler implements AndroidFolderObserver.FolderCreationListener {

    private static final String TAG_LOG = MediaStorageHandler.class.getSimpleName();

    protected MediaSourcePlugin sourcePlugin;
    protected AutoSyncServiceHandler autoSyncServiceHandler;

    public MediaStorageHandler(Context appContext, MediaSourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        autoSyncServiceHandler = new AutoSyncServiceHandler(appContext);
    }

    public MediaSourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    /**
     * The private data directory is initialized for any mounted path, before the match check. The
     * path must not be null, since equals is called on it; the loop does not stop at the first
     * match, so a storage listed twice triggers the reset, restart and scan twice.
     */
    public void mediaMounted(String path) {

        sourcePlugin.initPrivateDataDirectory();

        Vector<String> mediaStorages = sourcePlugin.getStoragesToMonitor();
        for (String media : mediaStorages) {
            if (path.equals(media)) {
                // Launch a file scan
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The current media storage is now mounted: " + media);
                }
                // The sync source gets the current directory list before monitoring restarts and
                // before the scan runs over those directories.
                resetSourceConfiguration();
                restartFileStorageMonitor();

                MediaSourcePluginScanner scanner =
                        sourcePlugin.getMediaScanner();
                MediaScannerOptions options = new MediaScannerOptions();
                options.scanFromFileSystem = true;
                options.checkMetadataIntegrity = true;
                scanner.scan(options);
            }
        }
    }

    /**
     * Starts monitoring each directory to monitor through the service handler.
     */
    public void startFileStorageMonitor() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startFileStorageMonitor");
        }

        // Get the full list of directories accessible
        Vector<String> viewableDirectories = sourcePlugin.getDirectoriesToMonitor();
        startFileStorageMonitorInternal(viewableDirectories);
    }

    @Override
    public void onFolderCreated(String directory) {
    }

    @Override
    public void onFolderDeleted(String directory) {
    }

    /**
     * The list is fetched once and passed to both the stop and the start, so both calls act on
     * exactly the same set of directories.
     */
    protected void restartFileStorageMonitor() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "restartFileStorageMonitor");
        }

        // Get the full list of directories accessible
        Vector<String> viewableDirectories = sourcePlugin.getDirectoriesToMonitor();

        // Stop monitoring all the directories
        stopFileStorageMonitorInternal(viewableDirectories);

        // Start monitoring them again
        startFileStorageMonitorInternal(viewableDirectories);
    }

    private void startFileStorageMonitorInternal(Vector<String> viewableDirectories) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startFileStorageMonitorInternal: " + viewableDirectories);
        }
        if (viewableDirectories == null || viewableDirectories.isEmpty()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring start monitor for empty directory collection");
            }
        } else {
            // The Vector is copied into an exactly sized array because the service handler takes a
            // String array; starting also passes the plugin id, while stopping does not.
            String[] viewableArray = new String[viewableDirectories.size()];
            viewableDirectories.toArray(viewableArray);
            autoSyncServiceHandler.startMonitoringDirectories(viewableArray, sourcePlugin.getId());
        }
    }

    private void stopFileStorageMonitorInternal(Vector<String> viewableDirectories) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "stopFileStorageMonitorInternal: " + viewableDirectories);
        }
        if (viewableDirectories == null || viewableDirectories.isEmpty()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring start monitor for empty directory collection");
            }
        } else {
            String[] viewableArray = new String[viewableDirectories.size()];
            viewableDirectories.toArray(viewableArray);
            autoSyncServiceHandler.stopMonitoringDirectories(viewableArray);
        }
    }

    private void resetSourceConfiguration() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetSourceConfiguration");
        }
        // The cast requires the plugin's sync source to be a GallavioMediaSyncSource, otherwise a
        // ClassCastException is thrown.
        GallavioMediaSyncSource mediaSyncSource = (GallavioMediaSyncSource) sourcePlugin.getSyncSource();
        Vector<String> roots = sourcePlugin.getDirectoriesToMonitor();
        if (roots != null && roots.size() != 0) {
            mediaSyncSource.setMonitoredDirectories(roots);
        } else {
            // With no roots the sync source keeps whatever directories it was monitoring before;
            // only an error is logged.
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Monitored directories collection is empty");
            }
        }
    }
}
