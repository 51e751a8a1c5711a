/*
 * Specializes ItemDownloadTask for items saved straight into the gallery. The constructor binds
 * the task to the plugin's sync source and reads the expected size from the metadata table. The
 * rescheduling methods choose between time-based and bandwidth-based retries from the item size
 * and the network policy captured at construction. The rename step picks a free file name and
 * moves the temp file while holding SelfUpdatesHandler's rename semaphore, and storage limits are
 * not used to stop these downloads.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.FileAdapter;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Download task that stores the item in the gallery. Before the temp file is
 * renamed into the gallery, the target name is made unique so that existing
 * files are not overwritten.
 */
public class ItemDownloadToGalleryTask extends ItemDownloadTask {
   
    private static final String TAG_LOG = ItemDownloadToGalleryTask.class.getSimpleName();

    protected final RefreshablePlugin refreshablePlugin;
    private final RescheduleStrategyProvider rescheduleStrategyProvider;
    /**
     * Read once at construction; isTaskGoingToExecute judges the item against this snapshot, so
     * later policy changes do not affect this task.
     */
    protected BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy;




    public ItemDownloadToGalleryTask(String url,
                                     String fullName,
                                     Long id,
                                     String targetDirectory,
                                     String tempDirectory,
                                     Table metadata,
                                     RefreshablePlugin refreshablePlugin,
                                     RescheduleStrategyProvider rescheduleStrategyProvider) {
        super(url, fullName, id, targetDirectory, tempDirectory, metadata);
        this.refreshablePlugin = refreshablePlugin;
        this.rescheduleStrategyProvider = rescheduleStrategyProvider;
        this.networkTransferPolicy = BandwidthSaverController.NetworkTransferPolicy.getCurrentNetworkPolicy();
        setSyncSource(refreshablePlugin.getSyncSource());
        // Fills targetSize, which ItemTask uses to turn a completed percentage into bytes for
        // progress listeners; it keeps its default of -1 when the metadata has no row for this id.
        retrieveTargetSizeFromItemTuple(metadata);
    }

    private void retrieveTargetSizeFromItemTuple(Table metadata) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), metadata);
        if (item!=null) {
            targetSize = MediaMetadataUtils.getItemSize(item);
        }
    }

    /**
     * The choice follows isTaskGoingToExecute, so a missing metadata row or a size the provider
     * rejects under the captured policy yields BANDWIDTH.
     */
    @Override
    public RescheduleStrategyProvider.Strategy getNextRescheduleStrategy() {
        RescheduleStrategyProvider.Strategy strategy;
        if (isTaskGoingToExecute()) {
            Log.debug(TAG_LOG, "appropriate reschedule strategy is TIME");
            strategy = RescheduleStrategyProvider.Strategy.TIME_RESCHEDULE_STRATEGY;
        } else {
            Log.debug(TAG_LOG, "appropriate reschedule strategy is BANDWIDTH");
            strategy = RescheduleStrategyProvider.Strategy.BANDWIDTH_RESCHEDULE_STRATEGY;
        }
        return strategy;
    }

    @Override
    public long getNextSuggestedRescheduleTime(int rescheduleCount, Throwable t) {
        // -1 is returned when there is no provider or when the last error was anything other than
        // a network or generic failure, so no time-based retry is suggested.
        long res = -1;
        if(rescheduleStrategyProvider != null &&
           (lastErrorCode == ERROR_CODE_NETWORK ||
           lastErrorCode == ERROR_CODE_GENERIC)) {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(rescheduleCount);
            if(Log.isLoggable(Log.INFO)) {
                // Example: if res is 125000 ms after now, millis is 125000, giving 2 minutes and
                // 125 - 120 = 5 seconds, logged as "2 min, 5 sec".
                long millis = res - System.currentTimeMillis();
                String time = String.format("%d min, %d sec",
                                           TimeUnit.MILLISECONDS.toMinutes(millis),
                                           TimeUnit.MILLISECONDS.toSeconds(millis) -
                                           TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                );
                Log.info(TAG_LOG, "The download task was interrupted for some reason, suggesting to reschedule it at " + res + " (it will run in approx " + time + ")");
            }
        }
        return res;
    }

    /**
     * Makes the target full name unique and renames the temp file to it,
     * holding the rename semaphore of the SelfUpdatesHandler meanwhile.
     */
    @Override
    protected boolean renameTempFile(String tempFileName, String fullName) throws IOException {
        boolean renameResponse = false;
        boolean acquired = false;
        try {
            // The semaphore is held across both the uniqueness check and the rename, so two tasks
            // going through here cannot both pick the same free name. The acquired flag keeps an
            // interrupted acquire from releasing a permit it never took; any exception, including
            // that interruption, is logged and reported as false.
            SelfUpdatesHandler.getInstance().getRenameSemaphore().acquire();
            acquired = true;
            ensureUniqueFullName();
            // Passes this.fullName, as updated by ensureUniqueFullName, instead of the fullName
            // parameter.
            renameResponse = super.renameTempFile(tempFileName, this.fullName);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Exception in renaming temp file", ex);
        } finally {
            if (acquired) {
                SelfUpdatesHandler.getInstance().getRenameSemaphore().release();
            }
        }
        return renameResponse;
    }

    /**
     * Suffixes are always built from the original name, so they never pile up: for /g/photo.jpg
     * with photo.jpg and photo-0.jpg present, it tries photo-0.jpg, then photo-1.jpg, and keeps
     * the first that does not exist. A name without a dot gets the suffix at the end, as clip-0.
     * An IOException while checking ends the search and keeps the name last tried.
     */
    private void ensureUniqueFullName() {
        // Check that the file does not exist
        try {
            FileAdapter fa = new FileAdapter(fullName);
            String origFullName = fullName;
            int i = 0;
            while (fa.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "A file with the same name already exists in the gallery, rename it");
                }
                // We just append a counter number to the original name
                int lastIdx = StringUtil.lastIndexOf(origFullName, '.');
                if (lastIdx != -1) {
                    fullName = origFullName.substring(0, lastIdx) + "-" + i + origFullName.substring(lastIdx);
                } else {
                    fullName = origFullName + "-" + i;
                }
                ++i;
                fa = new FileAdapter(fullName);
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item full name " + fullName);
            }

        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot check target file existence, proceed anyway", ioe);
        }
    }

    @Override
    protected boolean stopsDownloadAtStorageLimit() {
        // Returning false opts this task out of stopping at the storage limit.
        return false;
    }

    @Override
    public boolean isTaskGoingToExecute() {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), metadata);
        boolean taskGoingToExecute;
        if (item!=null) {
            Long itemSize = MediaMetadataUtils.getItemSize(item);
            // The size is read fresh from the metadata on each call, unlike targetSize; a missing
            // row reports the task as not runnable.
            taskGoingToExecute = rescheduleStrategyProvider.isTaskGoingToExecute(itemSize, networkTransferPolicy);
        } else {
            taskGoingToExecute = false;
        }
        return taskGoingToExecute;
    }



    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public RescheduleStrategyProvider getRescheduleStrategyProvider() {
        return rescheduleStrategyProvider;
    }
}
