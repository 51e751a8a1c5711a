/*
 * Watches one directory for deletes, creations, moves and completed writes, and turns them into
 * metadata updates and syncs for the media sources that own the files. Several sources can share
 * the observer, and findSource matches each event's file to one of them by extension. onEvent
 * drops events that the inner SpecialEventsHandler recognises as part of a save through a
 * temporary file, as well as changes that SelfUpdatesHandler reports as self updates. It pairs a
 * MOVED_FROM with the next MOVED_TO or CLOSE_WRITE through lastRenamedFrom and hands the result to
 * a new LocalOperationsHandler. When an item changed and its source is enabled, it may report an
 * upload and start a delayed push sync, then stores the modification time in the configuration.
 */
package com.gallavio.android.source.media.file;

import android.content.Context;
import android.os.Build;
import android.os.FileObserver;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.SelfUpdatesHandler;
import com.gallavio.client.monitor.UploadEventReporter;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used to monitor the changes made in a directory and to react executing
 * the needed actions.
 *
 * A rename is not notified as such, but as a couple of moved from / moved to
 * events. Much of this source code is dedicated to handle that scenario.
 */
public class AndroidFileObserver extends FileObserver {

    private static final String TAG_LOG = AndroidFileObserver.class.getSimpleName();

    /**
     * Empty list of extensions means all extensions. 
     */
    private static final String[] ALL_EXTENSIONS = new String[0];

    /**
     * Each registered source is mapped to its supported extensions, or to the ALL_EXTENSIONS array
     * itself when it has none; findSource recognises that array by identity, not by content.
     */
    private Hashtable<MediaSourcePlugin, String[]> sourcesExtensions;

    private final String baseDirectory;
    private final Context appContext;
    private final Controller controller;
    private final Configuration configuration;
    private final Customization customization;

    /**
     * This field is non null when the last handled event was a
     * MOVED_FROM. This is useful to rebuild the rename operation
     * (as a couple of move from/move to), in case of a rename.
     */
    private File lastRenamedFrom = null;

    /**
     * Handles special events generated while files are saved.
     */
    private final SpecialEventsHandler specialEventsHandler = new SpecialEventsHandler();

    public AndroidFileObserver(MediaSourcePlugin source, String baseDirectory,
                               Context appContext, Controller controller) {
        // CREATE is part of the mask, but every CREATE event is absorbed by
        // SpecialEventsHandler.handleCreate, which only records the name.
        super(baseDirectory, FileObserver.DELETE | FileObserver.CREATE |
                             FileObserver.MOVED_TO | FileObserver.MOVED_FROM |
                             FileObserver.CLOSE_WRITE);
        this.sourcesExtensions = new Hashtable<MediaSourcePlugin, String[]>();
        this.baseDirectory = baseDirectory;
        this.appContext = appContext;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();

        // The first source goes through add, so a null source leaves the map empty and findSource
        // then returns null for every event.
        this.add(source);
    }

    public void add(MediaSourcePlugin source) {
        if (source == null) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Null source plugin, cannot add file observer for directory "
                        + baseDirectory);
            }
        } else {
            // Every added source's sync source must be a GallavioMediaSyncSource for this cast to
            // succeed; adding the same source again replaces its extension list.
            GallavioMediaSyncSource syncSource = (GallavioMediaSyncSource)source.getSyncSource();
            String[] extensions = syncSource.getSupportedExtensions();
            if (extensions != null && extensions.length > 0) {
                sourcesExtensions.put(source, extensions);
            } else {
                sourcesExtensions.put(source, ALL_EXTENSIONS);
            }
        }
    }

    public void remove(MediaSourcePlugin source) {
        sourcesExtensions.remove(source);
    }

    /**
     * Notifies clients about events in a directory (see SDK reference)
     */
    public void onEvent(int event, String fileName) {
        // FileObserver can deliver events without a file name, and these are ignored.
        if (StringUtil.isNullOrEmpty(fileName)) {
            return;
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Detected change type=" + event + " fileName=" + fileName);
        }

        // fileName is relative to the watched directory, for example "a.jpg" under "/sdcard/DCIM"
        // becomes "/sdcard/DCIM/a.jpg".
        File file = new File(getFileFullName(fileName));
        MediaSourcePlugin source = findSource(file);

        if (source == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot find source for file: " + file.getName());
            }
            return;
        }

        // The handler is consulted before MOVED_FROM is recorded below, so a rename it absorbs as
        // part of a temp-file save never reaches lastRenamedFrom.
        if (specialEventsHandler.handleEvent(event, file.getName())) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring handled event: " + file.getName());
            }
            return;
        }

        // Checked against the file's current modification time; for a file that no longer exists,
        // File.lastModified returns 0.
        if (SelfUpdatesHandler.getInstance().isSelfUpdate(file.getPath(), file.lastModified())) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring self change on file: " + file.getName());
            }
            return;
        }
        
        // Only the source side of the rename is remembered; the next MOVED_TO or CLOSE_WRITE
        // consumes it, and a second MOVED_FROM without a follow-up simply overwrites it.
        if ((event & FileObserver.MOVED_FROM) == FileObserver.MOVED_FROM) {
            lastRenamedFrom = file;
            return;
        }

        boolean result = false;
        int res = -1;

        // The file's parent is normally baseDirectory, so this tests, ignoring case, whether the
        // watched directory is one of the source's scan directories; the negated value is passed
        // to SourceDigitalLifeConstraint.
        boolean isFilesInsideScanDir = false;
        String fileDir = file.getParent();
        for (String dir : source.getDirectoriesToScan()){
            if (fileDir.equalsIgnoreCase(dir)){
                isFilesInsideScanDir = true;    
            }
        }
        // A new handler is built for each event from the source's metadata and its twin and update
        // detection policies.
        LocalOperationsHandler localOperationsHandler = new LocalOperationsHandler(source.getMediaMetadata(), source,
                source.getSourceLocalTwinDetectionPolicy(),
                source.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(source, controller.getBandwidthSaverController(),!isFilesInsideScanDir),
                new SourceExcludedItemsConstraint(source));

        // Deletion
        if ((event & FileObserver.DELETE) == FileObserver.DELETE) {
            // Deletes leave result false, so they never report or trigger a sync, but they still
            // update the last modification date below.
            localOperationsHandler.handleDeleteOperation(file);
        } else if ((event & FileObserver.MOVED_TO) == FileObserver.MOVED_TO && lastRenamedFrom != null) {
            // A rename counts as a change only when the handler returns 2; lastRenamedFrom is
            // cleared whatever the outcome.
            res = localOperationsHandler.handleRenameOperation(lastRenamedFrom, file);
            result = res == 2;
            lastRenamedFrom = null;
        }
        // Modification
        else if ((event & FileObserver.CLOSE_WRITE) == FileObserver.CLOSE_WRITE && lastRenamedFrom != null) {
            // A CLOSE_WRITE that follows a MOVED_FROM is handled as an edit of the moved file,
            // with the same success code as a rename.
            res = localOperationsHandler.handleEditOperation(lastRenamedFrom, file);
            result = res == 2;
            lastRenamedFrom = null;
        } 
        // Addition
        else {
            // Skip file creation for not FileSourcePlugin on Android 4.0 and later
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && !(source instanceof FileSourcePlugin)) {
                // This early return also skips saving the last item modification date.
                return;
            }
            // Also reached by a MOVED_TO or CLOSE_WRITE that has no pending MOVED_FROM. Both 1 and
            // 2 count as a change, but only 1 leads to an upload event report below.
            res = localOperationsHandler.handleAddOrUpdateOperation(file);
            result = res == 1 || res == 2;
        }

        // A disabled source or a pending credentials check stops the reporting and syncing here,
        // although the handler has already processed the item.
        if (result && source.getConfig().getEnabled()) {
            // At this point the item has changed and it needs to be synchronized.
            if(configuration.isCredentialsCheckPending()) {
                // Do nothing.
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Ignoring change because user is not logged in");
                }
            } else {
                if (res == 1) {
                    UploadEventReporter.report(controller, source.getTag(), null, false);
                }
                if (isAutoSyncEnabled()) {
                    triggerC2SPushSynchronization(source);
                } else {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Do not fire a refresh because sync mode is manual or source disabled");
                    }
                }
            }
        }

        // Runs for every event that gets past the early returns, whether or not anything changed,
        // and saves the configuration each time.
        configuration.setLastItemModificationDate(System.currentTimeMillis());
        configuration.save();
    }

    protected boolean isAutoSyncEnabled() {
        // True only when the configured sync mode equals 0; the method is protected, so a subclass
        // can override the rule.
        return configuration.getSyncMode() == 0;
    }

    protected void triggerC2SPushSynchronization(MediaSourcePlugin source) {
        // Plugins to synchronize
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        // With the all-sources customization, the push covers every enabled and working source
        // from the RefreshablePluginManager, each cast to RefreshablePlugin; otherwise it covers
        // only the changed source.
        if (customization.getTriggerC2SPushForAllSources()) {
            Enumeration<SourcePlugin> sources = controller.getRefreshablePluginManager().getEnabledAndWorkingSources();
            while (sources.hasMoreElements()) {
                SourcePlugin srcPlugin = sources.nextElement();
                plugins.add((RefreshablePlugin)srcPlugin);
            }
        }
        else {
            plugins.add(source);
        }

        // Delay the push synchronization
        int delay = customization.getC2SPushDelay();
        // The push sync is started under the name "push" after the delay configured in the
        // customization.
        new AutoSyncServiceHandler(appContext).startSync("push", plugins, delay);
    }

    /**
     * Returns the first source, in Hashtable enumeration order, that has an extension which the
     * file name ends with, ignoring case. If none matches, it returns a source registered with
     * ALL_EXTENSIONS, or the last one enumerated if there are several. Example: with images
     * {".jpg"} and files registered without extensions, "a.JPG" goes to images and "a.txt" to
     * files; with no fallback source, "a.txt" gives null.
     */
    private MediaSourcePlugin findSource(File file) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Searching a source to handle " + file.getName());
        }
        MediaSourcePlugin foundSource = null;
        MediaSourcePlugin fallbackSource = null;
        Enumeration<MediaSourcePlugin> sources = sourcesExtensions.keys();
        // The scan stops as soon as a match is found, so later sources are not examined for
        // fallback either.
        while (sources.hasMoreElements() && foundSource == null) {
            MediaSourcePlugin source = sources.nextElement();
            String[] extensions = sourcesExtensions.get(source);
            if (extensions == ALL_EXTENSIONS) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Found fallback source " + source.getTag());
                }
                // This value is always used only if no match is found
                fallbackSource = source;
            }
            // ALL_EXTENSIONS is empty, so this loop never runs for a fallback source.
            for (int j = 0; j < extensions.length; ++j) {
                String ext = extensions[j];
                if (StringUtil.endsWithIgnoreCase(file.getName(), ext)) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Found source " + source.getTag());
                    }
                    foundSource = source;
                    break;
                }
            }
        }
        return (foundSource != null)? foundSource : fallbackSource;
    }

    private String getFileFullName(String fileName) {
        StringBuffer sb = new StringBuffer();
        sb.append(baseDirectory);
        sb.append("/");
        sb.append(fileName);
        return sb.toString();
    }

    public void logDebugInformation() {
        // Logs at INFO without checking isLoggable, listing the base directory and the tag of each
        // registered source.
        Log.info(TAG_LOG, "*********** Android File Observer ***********");
        Log.info(TAG_LOG, "Base directory: "  + baseDirectory);
        Enumeration<MediaSourcePlugin> sources = sourcesExtensions.keys();
        while (sources.hasMoreElements()) {
            MediaSourcePlugin source = sources.nextElement();
            Log.info(TAG_LOG, "Source: " + source.getTag());
        }
    }

    /**
     * Handles special events generated while a file is saved through a temp
     * file (renames, creation, close and deletion of the temp file).
     * 
     * This class reconstructs these events so that they can be ignored.
     */
    private class SpecialEventsHandler {

        /**
         * These are regular-expression fragments, not literal text: isTempFileName removes one
         * occurrence of a marker from a name and compares the rest with the original name.
         */
        private final String[] TEMP_MARKERS = {
            ".tmp",
            ".bak",
            "_[0-9]+"
        };

        /**
         * Tracks one save through a temporary file at a time; saveFinished resets all four fields
         * together.
         */
        private boolean saveInProgress = false;
        private String originalFileName = null;
        private String tempFileName = null;
        private String lastCreated = null;

        /**
         * Returns true when the outer onEvent must drop the event. Event kinds are tested in this
         * order, so a mask with a MOVED bit is treated only as a rename.
         */
        public boolean handleEvent(int event, String fileName) {
            boolean handled = false;
            if ((event & FileObserver.MOVED_FROM) == FileObserver.MOVED_FROM
                    || (event & FileObserver.MOVED_TO) == FileObserver.MOVED_TO) {
                handled = handleRename(event, fileName);
            } else if ((event & FileObserver.CLOSE_WRITE) == FileObserver.CLOSE_WRITE) {
                handled = handleCloseWrite(fileName);
            } else if ((event & FileObserver.DELETE) == FileObserver.DELETE) {
                handled = handleDelete(fileName);
            } else if ((event & FileObserver.CREATE) == FileObserver.CREATE) {
                handled = handleCreate(fileName);
            }
            return handled;
        }

        private boolean handleRename(int event, String fileName) {
            boolean handled = false;
            if ((event & FileObserver.MOVED_FROM) == FileObserver.MOVED_FROM) {
                // A MOVED_FROM of the current temp file ends the save, and the event is hidden
                // from onEvent.
                if (saveInProgress == true && tempFileName.equals(fileName)) {
                    // The temp file leaving its name is reported to the outer observer as a
                    // DELETE. This call runs before saveFinished, so the nested handleDelete still
                    // sees the save state and the temp file name.
                    AndroidFileObserver.this.onEvent(FileObserver.DELETE, this.tempFileName);
                    saveFinished();
                    handled = true;
                } else {
                    // Any other MOVED_FROM is remembered as a possible original file but not
                    // handled, so onEvent still stores it in lastRenamedFrom.
                    originalFileName = fileName;
                }
            } else if ((event & FileObserver.MOVED_TO) == FileObserver.MOVED_TO) {
                if (originalFileName != null) {
                    // Example: after MOVED_FROM "photo.jpg", a MOVED_TO "photo.jpg.tmp" starts a
                    // save and is hidden, while a MOVED_TO "other.jpg" resets the state and the
                    // rename is processed normally.
                    if (isTempFileName(fileName, originalFileName)) {
                        saveInProgress = true;
                        this.tempFileName = fileName;
                        handled = true;
                    } else {
                        saveFinished();
                        handled = false;
                    }
                }
            }
            return handled;
        }

        private boolean handleCloseWrite(String fileName) {
            boolean handled = saveInProgress &&
                    tempFileName != null &&
                    tempFileName.equals(fileName);
            // A CLOSE_WRITE on the temp file continues the save process and
            // there is nothing to do. Processing will continue when the temp
            // file will be deleted.
            return handled;
        }

        private boolean handleDelete(String fileName) {
            boolean handled = false;

            // Example: after CREATE ".photo.jpg", a DELETE of "photo.jpg" marks ".photo.jpg" as
            // the temp file of a save in progress and hides the delete.
            if (lastCreated != null && isTempFileName(lastCreated, fileName)) {
                tempFileName = lastCreated;
                saveInProgress = true;
                handled = true;
            } else if (saveInProgress == true
                    && tempFileName.equals(fileName)) {
                // The temp file has been deleted: the save is complete and the
                // event is not handled, so that the change gets processed.
                saveFinished();
                handled = false;
            } else if (saveInProgress == true
                    // The original file is deleted while the save is in progress
                    && fileName.equals(originalFileName)) {
                // While a save is in progress, deleting the original file is hidden; the change is
                // picked up when the temp file goes away.
                handled = true;
            }
            return handled;
        }

        private boolean handleCreate(String fileName) {
            // Every CREATE is hidden; the name is kept so that a later delete of the original can
            // be matched against it.
            this.lastCreated = fileName;
            // We don't know the file at this point
            return true;
        }

        private void saveFinished() {
            originalFileName = null;
            tempFileName = null;
            lastCreated = null;
            saveInProgress = false;
        }

        /**
         * Returns true if fileName is a temp file created to be then renamed
         * as originalFileName.
         */
        private boolean isTempFileName(String fileName, String originalFileName) {
            // A file name starting with a dot is considered a temp file of an
            // original file that doesn't start with a dot.
            if (fileName.startsWith(".") && !originalFileName.startsWith(".")) {
                return true;
            }

            // Example: "photo_12.jpg" matches "_[0-9]+" with groups "photo" and ".jpg", giving
            // "photo.jpg"; "photo.jpg.bak" gives "photo.jpg" with an empty second group. The
            // greedy first group makes the match use the last occurrence of the marker.
            for (String tempMarker: TEMP_MARKERS) {
                Pattern r = Pattern.compile("(.*)" + tempMarker + "(.*)");
                Matcher m = r.matcher(fileName);

                if (m.matches()) {
                    String tempFileName = m.group(1) + m.group(2);
                    if (tempFileName.equals(originalFileName)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
