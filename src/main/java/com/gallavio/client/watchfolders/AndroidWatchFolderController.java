/*
 * Android binding of the watch-folder controller. It supplies bucket extractors for pictures and
 * videos, registers one content observer per MediaStore picture and video URI, and imports single
 * files through the gallery source plugin. initializeObservers rebuilds contentObservers.
 * forceOnChange snapshots that list and hands it to a background task that re-runs each observer's
 * query, then reports back through afterForceOnChange.
 */
package com.gallavio.client.watchfolders;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.gallavio.android.source.media.AndroidMediaContentResolver;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AndroidWatchFolderController extends WatchFolderController {

    private static final String TAG_LOG = AndroidWatchFolderController.class.getSimpleName();

    private List<WatchFolderContentObserver> contentObservers;
    private Context context;

    public AndroidWatchFolderController(Context context) {
        this.context = context;
        this.contentObservers = new ArrayList<>();
    }

    @Override
    protected Vector<BucketExtractor> generateBucketExtractors() {
        Vector<BucketExtractor> bucketExtractors = new Vector<BucketExtractor>();
        // Pictures and videos use the same bucket id and name column names, so the two extractors
        // differ only in their URI sets.
        bucketExtractors.add(new AndroidBucketExtractor(context, AndroidMediaContentResolver.getPicturesUris(), "bucket_id", "bucket_display_name"));
        bucketExtractors.add(new AndroidBucketExtractor(context, AndroidMediaContentResolver.getVideosUris(), "bucket_id", "bucket_display_name"));
        return bucketExtractors;
    }

    @Override
    protected void initializeObservers() {
        // The list is emptied before refilling so repeated initialization leaves no duplicate
        // entries in it. Registration with the content resolver happens inside each helper, right
        // after the add.
        contentObservers.clear();
        initializeAndAddPictureObserver();
        initializeAndAddVideoObservers();
    }

    private void initializeAndAddPictureObserver() {
        Uri[] uris = AndroidMediaContentResolver.getPicturesUris();
        for (Uri uri : uris) {
            WatchFolderContentObserver observer = new PicturesWatchFoldersContentObserver(uri, context, this);
            contentObservers.add(observer);
            observer.registerObserver();
        }
    }

    private void initializeAndAddVideoObservers() {
        Uri[] uris = AndroidMediaContentResolver.getVideosUris();
        for (Uri uri : uris) {
            WatchFolderContentObserver observer = new VideosWatchFoldersContentObserver(uri, context, this);
            contentObservers.add(observer);
            observer.registerObserver();
        }
    }

    @Override
    public void handleImportItem(String data) {
        Controller controller = Controller.getInstance();
        MediaSourcePlugin sourcePlugin = (MediaSourcePlugin) controller.
                getRefreshablePluginManager().
                getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        // A new handler is built on each call from the gallery plugin's metadata, its twin and
        // update detection policies, and its digital-life and excluded-items constraints.
        LocalOperationsHandler localOperationsHandler = new LocalOperationsHandler(sourcePlugin.getMediaMetadata(),
                sourcePlugin,
                sourcePlugin.getSourceLocalTwinDetectionPolicy(),
                sourcePlugin.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(sourcePlugin, controller.getBandwidthSaverController(), false),
                new SourceExcludedItemsConstraint(sourcePlugin));

        try {
            localOperationsHandler.handleAddOrUpdateOperation(new File(data));
        } catch (Exception e) {
            // Any failure is logged and swallowed, so it never reaches the caller.
            Log.error(TAG_LOG, () -> "unable to add item", e);
        }
    }

    @Override
    public void forceOnChange() {
        AndroidWatchFolderController.ForceOnChangeTask forceOnChangeTask = new AndroidWatchFolderController.ForceOnChangeTask();
        // The array is a snapshot taken now, so observers added or cleared after this call are not
        // seen by the running task.
        forceOnChangeTask.execute(contentObservers.toArray(new WatchFolderContentObserver[contentObservers.size()]));
    }

    private class ForceOnChangeTask extends AsyncTask<WatchFolderContentObserver, Void, Void> {

        @Override
        protected Void doInBackground(WatchFolderContentObserver... list) {
            for(WatchFolderContentObserver observer : list) {
                // Runs each observer's query on the background thread, one after another. onChange
                // is synchronized per observer, so it waits if that observer is already handling a
                // notification.
                observer.onChange(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread once every observer in the snapshot has been checked.
            afterForceOnChange();
        }
    }
}
