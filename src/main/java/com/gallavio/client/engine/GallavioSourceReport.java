package com.gallavio.client.engine;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.sync.MultipleSyncReport;
import com.gallavio.sync.SyncReport;

/**
 * Report about the sync operation of a plugin
 */
public class GallavioSourceReport {

    private MultipleSyncReport multipleMetadataReport;
    private boolean success;
    private RefreshablePlugin refreshablePlugin;

    public GallavioSourceReport(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public void addMetadataReport(SyncReport metadataReport) {
        // The first report is wrapped in a MultipleSyncReport. Later reports are appended to it.
        if (multipleMetadataReport == null) {
            multipleMetadataReport = new MultipleSyncReport(metadataReport);
        } else {
            multipleMetadataReport.addSyncReport(metadataReport);
        }
    }

    /**
     * Returns null until addMetadataReport() has been called at least once.
     */
    public SyncReport getMetadataReport() {
        return multipleMetadataReport;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

    /**
     * Provides the metadata report if available, otherwise a short log in the form:
     * <br/><br/>
     * =============================================================
     * <br/>
     * | Synchronization report for
     * <br/>
     * | Local URI: contact <br/>
     * | Success: true <br/>
     * | Metadata sync was skipped because not necessary
     * <br/>
     * @return a String containing the statistic of the operation
     */
    @Override
    public String toString() {
        // Extract the information from the elements
        StringBuffer res = new StringBuffer();
        // Once any metadata report exists, it fully replaces the short summary below.
        if (multipleMetadataReport != null) {
            res.append(multipleMetadataReport.toString());
        } else {
            res.append("\n==================================================================\n");
            // With no plugin the header lines are omitted, and only the success flag and the skip
            // line are printed.
            if (refreshablePlugin != null) {
                res.append("| Synchronization report for\n");
                res.append("| Local URI: ").append(refreshablePlugin.getSyncSource().getConfig().getName()).append("\n");
            }
            res.append("| Success: ").append(success).append("\n");
            res.append("| Metadata sync was skipped because not necessary\n");
        }
        return res.toString();
    }

}
