package com.gallavio.client.source.local;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SyncSource;

import java.io.File;
import java.util.Vector;

/**
 * The digital life rules of a source. A file the source can hold (see
 * SourceExcludedItemsConstraint) is allowed when:
 * - it updates an item already in the digital life, or
 * - the operation is intentional (the user chose the file), or
 * - items are imported into the digital life automatically (configuration) and, when the check
 *   on the parent is strict, the file lies directly in one of the source's monitored directories.
 */
public class SourceDigitalLifeConstraint implements DigitalLifeConstraint {

    private final SourceExcludedItemsConstraint supportedFiles;
    private final SourcePlugin sourcePlugin;
    private final boolean strictCheckOnParent;
    private boolean intentionalOperation = false;

    public SourceDigitalLifeConstraint(SourcePlugin sourcePlugin,
            BandwidthSaverController bandwidthSaverController) {
        this(sourcePlugin, bandwidthSaverController, false);
    }

    /**
     * @param sourcePlugin the source
     * @param bandwidthSaverController the bandwidth saver, which governs the upload of the
     *        allowed items rather than whether they are allowed
     * @param strictCheckOnParent true when a new file must lie in a monitored directory
     */
    public SourceDigitalLifeConstraint(SourcePlugin sourcePlugin,
            BandwidthSaverController bandwidthSaverController, boolean strictCheckOnParent) {
        this.sourcePlugin = sourcePlugin;
        this.supportedFiles = new SourceExcludedItemsConstraint(sourcePlugin);
        this.strictCheckOnParent = strictCheckOnParent;
    }

    /**
     * Marks the operations checked as intentional (chosen by the user) or not. Returns this
     * constraint.
     */
    public SourceDigitalLifeConstraint setIntentionalOperation(boolean intentionalOperation) {
        this.intentionalOperation = intentionalOperation;
        return this;
    }

    @Override
    public boolean allowsItem(File file, boolean isUpdate) {
        if (!supportedFiles.isFileSupported(file)) {
            return false;
        }
        if (isUpdate || intentionalOperation) {
            return true;
        }
        if (!isAutomaticImportEnabled()) {
            return false;
        }
        return !strictCheckOnParent || isInMonitoredDirectory(file);
    }

    protected boolean isAutomaticImportEnabled() {
        Controller controller = Controller.getInstance();
        return controller != null && controller.getConfiguration().isAutomaticImportItemsIntoDigitalLife();
    }

    private boolean isInMonitoredDirectory(File file) {
        SyncSource syncSource = sourcePlugin.getSyncSource();
        if (!(syncSource instanceof GallavioMediaSyncSource)) {
            return false;
        }
        Vector directories = ((GallavioMediaSyncSource) syncSource).getMonitoredDirectories();
        String parent = file.getParent();
        if (directories == null || parent == null) {
            return false;
        }
        for (Object directory : directories) {
            if (directory != null && parent.equalsIgnoreCase(directory.toString())) {
                return true;
            }
        }
        return false;
    }
}
