/*
 * Runs a media scan for one source plugin on a low-priority background thread, and refuses to
 * start another while the current one is running. The thread sends a start message on the bus,
 * optionally checks metadata integrity, then scans the file system or the media provider, falling
 * back to the file system when asked. In a finally block it marks the first scan done, sets its
 * done flag and sends a completion message. Each scan path builds its own LocalOperationsHandler,
 * whose constraint caps new-item imports on the first scan and signals when that quota runs out.
 */
package com.gallavio.android.source.media;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataIntegrityChecker;
import com.gallavio.client.source.scanner.MediaFileSystemScanner;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.File;

/**
 * MediaScanner is responsible for scanning the various items sources.
 * When the scanner is created it is invoked by calling the {@link #scan(MediaScannerOptions)}.
 */
public class MediaScanner implements MediaSourcePluginScanner {

    private static final String TAG_LOG = MediaScanner.class.getSimpleName();

    private final MediaSourcePlugin sourcePlugin;

    private final Controller controller;

    /**
     * Holds the most recent scan thread. It is replaced on each accepted scan call and is only
     * read to tell whether a scan is still running.
     */
    private ScannerThread scannerThread;

    /**
     * Create a scanner for the given source.
     */
    public MediaScanner(MediaSourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    @Override
    public boolean scan(MediaScannerOptions options) {
        Log.debug(TAG_LOG, () -> "Starting scan for source: " + sourcePlugin.getTag() + " options: " +  options);

        // A new scan starts only when there is no previous thread or the previous one has set its
        // done flag. A thread still inside scanCompleted before the flag flips counts as running.
        if (scannerThread != null && !scannerThread.isDone()) {
            Log.debug(TAG_LOG, () -> "Scan is already in progress for source: " + sourcePlugin.getTag());
            return false;
        }

        // Returns true once the thread is started, not when the scan finishes.
        scannerThread = new ScannerThread(options);
        scannerThread.start();

        return true;
    }

    /**
     * Every call builds a new constraint with a fresh first-scan quota read from options. So a
     * media-provider scan followed by a file-system fallback starts the fallback with the full
     * quota again.
     */
    private LocalOperationsHandler createLocalOperationsHandler(MediaScannerOptions options) {
        return new LocalOperationsHandler(sourcePlugin.getMediaMetadata(), sourcePlugin,
                sourcePlugin.getSourceLocalTwinDetectionPolicy(),
                sourcePlugin.getSourceLocalUpdateDetectionPolicy(),
                new ScannerDigitalLifeConstraint(options),
                new SourceExcludedItemsConstraint(sourcePlugin));
    }

    private void importCompleted() {
        Log.trace(TAG_LOG, () -> "importCompleted");

        // 2: import completed
        ScanMessage msg = new ScanMessage(2, sourcePlugin);
        BusService.sendMessage(msg);
    }

    /**
     * Returns whether the first scan has not been completed yet.
     */
    private boolean getIsFirstScan() {
        MediaSourcePluginConfig config =
                (MediaSourcePluginConfig)sourcePlugin.getConfig();
        // Stays true until firstScanCompleted commits the flag at the end of a scan thread.
        return !config.isFirstScanDone();
    }

    /**
     * Mark first scan as completed.
     */
    private void firstScanCompleted() {
        MediaSourcePluginConfig config =
                (MediaSourcePluginConfig)sourcePlugin.getConfig();

        config.setFirstScanDone(true);
        config.commit();
    }

    /**
     * This is a special constraint added just to handle the filter regarding
     * the import of items only on first scan.
     */
    private class ScannerDigitalLifeConstraint extends SourceDigitalLifeConstraint {

        private final boolean excludeAllNewItems;
        /**
         * Remaining number of new items that may still be imported during the first scan. It is
         * decremented only for items the parent constraint accepts.
         */
        private int numberOfImportsOnFirstScan;

        public ScannerDigitalLifeConstraint(MediaScannerOptions options) {
            super(sourcePlugin, controller.getBandwidthSaverController());
            this.excludeAllNewItems = options.excludeAllNewItems;
            this.numberOfImportsOnFirstScan = options.numberOfImportsOnFirstScan.getNumberOfItemToImport();
            // On the first scan the following operations are considered "intentional"
            if (getIsFirstScan()) {
                setIntentionalOperation(true);
            }
        }

        @Override
        public boolean allowsItem(File file, boolean isUpdate) {
            // Updates skip the new-item rules and go straight to the parent constraint, even on
            // the first scan or when excludeAllNewItems is set.
            if (isUpdate) {
                return super.allowsItem(file, isUpdate);
            } else {
                if (excludeAllNewItems) {
                    return false;
                } else if (getIsFirstScan()) {
                    return allowsItemOnFirstScan(file);
                } else {
                    return super.allowsItem(file, isUpdate);
                }
            }
        }

        private boolean allowsItemOnFirstScan(File file) {
            // The quota is tested before the parent is consulted, so once it hits zero every new
            // item is rejected outright. With a quota of 3, three accepted items take it 3→2→1→0,
            // and the third sends import-completed. A quota of zero or less rejects all new items
            // and never sends that message.
            if (numberOfImportsOnFirstScan > 0 && super.allowsItem(file, false)) {
                numberOfImportsOnFirstScan--;
                if (numberOfImportsOnFirstScan == 0) {
                    importCompleted();
                }
                return true;
            } else {
                return false;
            }
        }
    }

    class ScannerThread extends Thread {

        private final MediaScannerOptions options;
        private boolean done;
        private final Object lock = new Object();

        public ScannerThread(MediaScannerOptions options) {
            this.done = false;
            this.options = options;
            // Minimum priority keeps the scan from competing with foreground threads.
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            // The finally block still sets done and sends the completion message when an integrity
            // check or scan throws, so later scan calls are not blocked.
            try {
                scanStarted();
                checkItemsIntegrity();
                scan();
            } finally {
                scanCompleted();
            }
        }

        private void checkItemsIntegrity() {
            // The checker is created only when at least one check is requested. The metadata check
            // runs before the excluded-metadata check.
            if (options.checkMetadataIntegrity || options.checkExcludedMetadataIntegrity) {
                MediaMetadataIntegrityChecker integrityChecker =
                        new MediaMetadataIntegrityChecker(sourcePlugin.getMediaMetadata());

                if (options.checkMetadataIntegrity) {
                    integrityChecker.checkMetadataIntegrity();
                }

                if (options.checkExcludedMetadataIntegrity) {
                    integrityChecker.checkExcludedMetadataIntegrity();
                }
            }
        }

        private void scan() {
            // The file-system flag takes precedence. If neither flag is set, nothing is scanned,
            // but the start and completion messages are still sent.
            if (options.scanFromFileSystem) {
                scanFromFileSystem();
            } else if (options.scanFromMediaProvider) {
                boolean scanPerformed = scanFromMediaProvider();
                // The fallback runs only when the provider scan reports false and
                // fallbackToFileSystem is set.
                if (!scanPerformed && options.fallbackToFileSystem) {
                    scanFromFileSystem();
                }
            }
        }

        private boolean scanFromMediaProvider() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanFromMediaProvider");
            }

            MediaProviderScanner mediaProviderScanner = new MediaProviderScanner(sourcePlugin,
                    createLocalOperationsHandler(options),
                    controller);

            return mediaProviderScanner.scan();
        }

        private void scanFromFileSystem() {
            Log.trace(TAG_LOG, () -> "scanFromFileSystem");
            MediaFileSystemScanner fileScanner =
                    new MediaFileSystemScanner(sourcePlugin,
                            sourcePlugin.getDirectoriesToScan(),
                            createLocalOperationsHandler(options),
                            controller);
            fileScanner.scan();
        }

        public boolean isDone() {
            // Synchronizing on lock makes the flag written by the scanner thread visible to the
            // thread calling scan.
            synchronized (lock) {
                return done;
            }
        }

        private void scanStarted() {
            Log.trace(TAG_LOG, () -> "scanStarted");

            synchronized (lock) {
                // Resets the flag under the same lock that isDone reads.
                done = false;
            }

            // 0: scanning started
            ScanMessage msg = new ScanMessage(0, sourcePlugin);
            BusService.sendMessage(msg);
        }

        private void scanCompleted() {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "scanCompleted");
            }

            // The first scan is marked done even if it threw or imported nothing. The flag is
            // committed before done is set, so a scan accepted afterwards no longer sees a first
            // scan.
            if (getIsFirstScan()) {
                firstScanCompleted();
            }

            synchronized (lock) {
                done = true;
            }

            // 1: scanning completed
            ScanMessage msg = new ScanMessage(1, sourcePlugin);
            BusService.sendMessage(msg);
        }
    }
}
