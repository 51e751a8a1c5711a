package com.gallavio.client.source.scanner;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract scanner for media files
 *
 */
public abstract class AbstractMediaScanner {

    private static final String TAG_LOG = AbstractMediaScanner.class.getSimpleName();

    protected SourcePlugin            sourcePlugin;
    protected LocalOperationsHandler  localOperationsHandler;
    protected GallavioMediaSyncSource mediaSyncSource;
    protected Controller              controller;

    //
    // The currently excluded directories.
    // key is the directory, value is a Vector of excluded extensions
    //
    private final Hashtable<String, Vector<String>> excludedDirectories = new Hashtable<String, Vector<String>>();

    public AbstractMediaScanner(SourcePlugin sourcePlugin,
                                LocalOperationsHandler localOperationsHandler,
                                Controller controller)
    {
        this.sourcePlugin           = sourcePlugin;
        this.localOperationsHandler = localOperationsHandler;
        // The plugin's sync source must be a GallavioMediaSyncSource. Otherwise construction fails
        // with ClassCastException.
        this.mediaSyncSource        = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
        this.controller             = controller;
    }

    /**
     * Scan source's media
     */
    public final boolean scan() {
    	if(Log.isLoggable(Log.TRACE)) {Log.trace(TAG_LOG, () -> "scan"); }
        // The exclusion map is built at the start of each scan and emptied in the finally block. A
        // handleLocalFile call outside scan() therefore sees no exclusions and applies only the
        // extension check.
        fillExcludedDirectories();
        try {
            return scanFilesInternal();
        } finally {
            clearExcludedDirectories();
        }
    }

    /**
     * Handle the passed local file (if able) adding or updating it to sync
     * queues
     *
     * @param file the local file to handle
     *
     * note: this method could return immediately if it has not a media file as
     * input. In this case it does nothing since it is not this scanner's con-
     * cern.
     */
    public void handleLocalFile(File file) {
        if(Log.isLoggable(Log.TRACE)) {Log.trace(TAG_LOG, () -> "Handling local file: " + file.getPath()); }
        // Files that are discarded are only traced; they never reach the local operations handler.
        if(isFileToBeDiscarded(file)) {
            if(Log.isLoggable(Log.TRACE)) {Log.trace(TAG_LOG, () -> "File discarded: " + file.getPath()); }
        } else {
            localOperationsHandler.handleAddOrUpdateOperation(file);
        }
    }

    protected abstract boolean scanFilesInternal();

    /**
     * Say if the passed file have to be discarded or not
     *
     * @param file the file to be checked if discarded or not
     *
     * @return false if the file needs to be kept, true otherwise
     */
    protected boolean isFileToBeDiscarded(File file) {

        // Skip unsupported files
        if(!isFileSupported(file)) {
            return true;
        }

        // Skip files in excluded directories for this source
        Enumeration<String> keys = excludedDirectories.keys();
        // Matching uses the file's immediate parent, ignoring case. A file in a subdirectory of an
        // excluded directory does not match that entry.
        while(keys.hasMoreElements()) {
            String aDirectory = keys.nextElement();

            // The current file is in an excluded directory
            if(file.getParent().equalsIgnoreCase(aDirectory)) {

                Vector<String> extensions = excludedDirectories.get(aDirectory);

                // No extensions list - the whole directory is excluded
                if(extensions == null) {
                    return true;
                }

                // Check if the current file is excluded by its extension
                for(String ext: extensions) {
                    // This is a case-insensitive suffix test. For example, "JPG" excludes
                    // "photo.jpg". An empty extension list excludes nothing, so files in that
                    // directory are kept.
                    if(!file.getName().toLowerCase().endsWith(ext.toLowerCase())) {
                        continue;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Is the given file supported ?
     *
     * @return true if the file is supported, false otherwise
     */
    protected boolean isFileSupported(File file) {
        return mediaSyncSource.isSupportedExtension(file.getName());
    }

    //Fill the list of files and type to exclude needed to handle
    //the inclusion and exclusion of files in several sources
    private void fillExcludedDirectories() {
    	if(Log.isLoggable(Log.TRACE)) {Log.trace(TAG_LOG, () -> "fillExcludedDirectories"); }
        // Clearing first ensures entries from an earlier run, or from sources no longer working,
        // do not carry over.
        clearExcludedDirectories();

        //
        // Now add the paths to be excluded
        //

        //Retrieve the list of directories to verify conflicts
        Vector selfMonitoredDirectories = ((GallavioMediaSyncSource)sourcePlugin.getSyncSource()).getMonitoredDirectories();

        // Retrieve the list of supported extensions
        String[] supportedExtensions = ((GallavioMediaSyncSource)sourcePlugin.getSyncSource()).getSupportedExtensions();

        //
        // fill the list of excluded directories and extensions due to other
        // sources
        //
        Enumeration<SourcePlugin> sourcesEnum = controller.getRefreshablePluginManager().getWorkingSources();
        while(sourcesEnum.hasMoreElements()) {
            SourcePlugin aSourcePlugin = sourcesEnum.nextElement();
            //We are only interested to other media sources
            if(!aSourcePlugin.isMedia()) {
                continue;
            }
            //If the passed source is the same as "other" don't waste time
            if(aSourcePlugin.getId() == sourcePlugin.getId()) {
                continue;
            }
            // Each other media source may add entries or overwrite existing ones. A later source
            // can replace a directory entry that an earlier source wrote.
            fillExcludedDirectoriesForOtherSource(aSourcePlugin,selfMonitoredDirectories, supportedExtensions);
        }
    }

    private void clearExcludedDirectories() {
        excludedDirectories.clear();
    }

    /**
     * @param sourcePlugin the other source whose monitored directories are evaluated
     * @param selfMonitoredDirectories the directories monitored by this scanner's source
     * @param supportedExtensions the extensions supported by this scanner's source
     */
    public void fillExcludedDirectoriesForOtherSource(SourcePlugin sourcePlugin,
                                                      Vector selfMonitoredDirectories,
                                                      String[] supportedExtensions)
    {
        boolean monitorConflict = false;
        GallavioMediaSyncSource fss = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
        if(fss != null && fss.getMonitoredDirectories() != null) {
            for(int i=0;i<fss.getMonitoredDirectories().size();i++) {
                String aMonitoredDirectory = (String)fss.getMonitoredDirectories().get(i);
                if (aMonitoredDirectory != null) {
                    monitorConflict = false;
                    //Check if the source to be added is: 1) in conflict with the
                    //directories of the current source
                    for(int j=0;j<selfMonitoredDirectories.size();j++) {
                        // Paths are compared exactly, including case, unlike the case-insensitive
                        // match in isFileToBeDiscarded.
                        if(aMonitoredDirectory.equals(selfMonitoredDirectories.get(j))) {
                            monitorConflict = true;
                            break;
                        }
                    }
                    if(!monitorConflict) { // The source is non conflicting and have to be skipped.
                        // Storing an empty list replaces any extension list already stored for
                        // this directory, including one merged from another source.
                        excludedDirectories.put(aMonitoredDirectory, new Vector<String>()); //new or override
                        continue;
                    }

                    //Extensions of the other source are only excluded when the
                    //current source has no supported extensions
                    if(supportedExtensions != null && supportedExtensions.length != 0) {
                        continue;
                    }

                    Vector<String> excludedExtensions ;
                    //Is the directory already present?
                    if(excludedDirectories.containsKey(aMonitoredDirectory)) {
                        excludedExtensions = excludedDirectories.get(aMonitoredDirectory);
                    } else {
                        excludedExtensions = new Vector<String>();
                    }
                    //We have to keep track of all the extension to be excluded:
                    //Merge and update.
                    String[] aSupportedExtensions = fss.getSupportedExtensions();
                    if(aSupportedExtensions != null && aSupportedExtensions.length > 0) {
                        for(String extension : aSupportedExtensions) {
                            excludedExtensions.add(extension);
                        }
                    } //If no extensions, it's ok that we add a void structure

                    //Add to the list of excluded for the current source
                    excludedDirectories.put(aMonitoredDirectory, excludedExtensions);
                } //End aMonitoredDirectory != null
            }//end internal for (source.getMonitoredDirectories())
        }//end if source != null
    }

    /**
     * Returns the live map, not a copy. Its contents change on every scan and it is empty outside
     * scan().
     */
    public Hashtable<String,Vector<String>> getExcludedDirectories() {
        return excludedDirectories;
    }
}
