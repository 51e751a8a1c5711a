/*
 * Maps media kinds to their Android MediaStore content URIs, and checks every enabled media source
 * for local modifications and deletions. For each such source, getModifiedAndDeletedItems builds a
 * LocalOperationsHandler from that source's own policies and constraints, hands it to the source's
 * content resolver, and combines the results into one changed flag. A delayed push sync is started
 * for every enabled source, through AutoSyncServiceHandler and the Context held from construction,
 * only when all three hold: something changed, no credentials check is pending, and sync mode is
 * automatic.
 */
package com.gallavio.android.source.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

public class AndroidMediaContentResolver implements MediaContentResolver {

    private static final String TAG_LOG = AndroidMediaContentResolver.class.getSimpleName();

    /**
     * Used only to build the AutoSyncServiceHandler when a push sync is started.
     */
    private Context context;

    public AndroidMediaContentResolver(Context context){
        this.context = context;
    }

    @Deprecated
    public static Uri[] getURIByRefreshablePlugin(RefreshablePlugin plugin) {
        Uri[] uris;
        // Unknown plugin IDs yield an empty array rather than null, so callers can loop over the
        // result without a null check.
        switch (plugin.getId()) {
            case RefreshablePluginManager.FILES_ID: {
                uris = getFilesUris();
                break;
            }
            case RefreshablePluginManager.MUSIC_ID: {
                uris = getMusicUris();
                break;
            }
            case RefreshablePluginManager.GALLERY_ID: {
                uris = getGalleryUris();
                break;
            }
            default:
                uris = new Uri[]{};
        }
        return uris;
    }

    /**
     * gets image and videos media store URIs
     */
    public static Uri[] getGalleryUris() {
        // Each media kind is listed for both the external and the internal volume, giving four
        // URIs: external images, internal images, external video, internal video.
        return new Uri[]{
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.INTERNAL_CONTENT_URI
        };
    }

    /**
     * gets image media store URIs
     */
    public static Uri[] getPicturesUris() {
        return new Uri[] {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.INTERNAL_CONTENT_URI
        };
    }

    /**
     * gets video media store URIs
     */
    public static Uri[] getVideosUris() {
        return new Uri[] {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.INTERNAL_CONTENT_URI
        };
    }

    /**
     * Get music media store URIs
     */
    public static Uri[] getMusicUris() {
        return new Uri[] {
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI
        };
    }

    /**
     * Get otherfiles media store URIs
     */
    public static Uri[] getFilesUris() {
        Uri[] uris;
        // MediaStore.Files is only available from API 11, so on API 10 and below an empty array is
        // returned.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            uris = new Uri[] {
                    MediaStore.Files.getContentUri("external"),
                    MediaStore.Files.getContentUri("internal")
            };
        } else {
            uris = new Uri[] {};
        }
        return uris;
    }

    /**
     * Finds the modified items and deleted items of every enabled media source. If changes are
     * found and auto sync is enabled, a C2S push synchronization is triggered.
     */
    @Override
    public boolean getModifiedAndDeletedItems(RefreshablePluginManager refreshablePluginManager,
            Controller controller) {
        Configuration configuration = controller.getConfiguration();
        Customization customization = controller.getCustomization();
        boolean changed = false;
        // Only enabled and working sources are visited. Non-media sources and media sources
        // without a content resolver are skipped.
        Enumeration<SourcePlugin> plugins = refreshablePluginManager.getEnabledAndWorkingSources();
        while (plugins.hasMoreElements()) {
            SourcePlugin sourcePlugin = plugins.nextElement();

            if (sourcePlugin.isMedia()) {
                ContentResolver cr = sourcePlugin.getContentResolver();
                if (cr != null) {
                    // A new handler is built per source on each call, from its metadata, twin and
                    // update detection policies, a digital-life constraint using the bandwidth
                    // saver controller, and an excluded-items constraint. Any source that reports
                    // isMedia must be a MediaSourcePlugin for these casts to succeed.
                    LocalOperationsHandler handler = new LocalOperationsHandler(
                            sourcePlugin.getMediaMetadata(), (MediaSourcePlugin) sourcePlugin,
                            ((MediaSourcePlugin) sourcePlugin).getSourceLocalTwinDetectionPolicy(),
                            ((MediaSourcePlugin) sourcePlugin)
                                    .getSourceLocalUpdateDetectionPolicy(),
                            new SourceDigitalLifeConstraint(sourcePlugin,
                                    controller.getBandwidthSaverController(), false),
                            new SourceExcludedItemsConstraint(sourcePlugin));

                    boolean hasChanges = cr.getAndUpdateModifiedItems(handler);
                    // Once any source reports changes the flag stays true, but the loop carries on
                    // so every media source is scanned and has its local deletes updated. Deletes
                    // are updated whether or not changes were found.
                    if (!changed && hasChanges) {
                        changed = true;
                    }

                    // Check for local deletes
                    cr.updateLocalDeletes();
                }
            }
        }

        // A pending credentials check suppresses the push even when changes were found, yet the
        // method still returns the real changed value.
        if (configuration.isCredentialsCheckPending()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Ignoring change because user is not logged in");
            }
        } else {
            // Both conditions are needed. For example, changes found with a nonzero sync mode only
            // log and return true, without starting a sync.
            if (changed && isAutoSyncEnabled(configuration)) {
                triggerC2SPushSynchronization(refreshablePluginManager, customization);
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Do not fire a refresh because sync mode is manual or " +
                            "source disabled");
                }
            }
        }

        return changed;
    }

    /**
     * Any nonzero sync mode turns off the automatic push.
     */
    protected boolean isAutoSyncEnabled(Configuration configuration) {
        int syncMode = configuration.getSyncMode();
        // Sync mode 0 is the automatic one
        return syncMode == 0;
    }

    /**
     * Triggers a new C2S synchronization push for all active sources.
     */
    protected void triggerC2SPushSynchronization(
            RefreshablePluginManager refreshablePluginManager, Customization customization) {
        // Every enabled and working source is collected, not only media sources or those that
        // changed, so the push covers all of them. A fresh enumeration is requested for this.
        Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>();
        Enumeration<SourcePlugin> enumPlugins = refreshablePluginManager
                .getEnabledAndWorkingSources();
        while (enumPlugins.hasMoreElements()) {
            SourcePlugin sourcePlugin = enumPlugins.nextElement();
            refreshablePlugins.add(sourcePlugin);
        }
        int c2sPushDelay = customization.getC2SPushDelay();
        // The customization's push delay is passed through unchanged, so the sync is scheduled
        // after that delay.
        new AutoSyncServiceHandler(context).startSync("push", refreshablePlugins, c2sPushDelay);
    }
}
