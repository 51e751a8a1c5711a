package com.gallavio.sync;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Joins the reports of several syncs of one source. Its status is the first failure among them,
 * or success; its received items are all of theirs.
 */
public class MultipleSyncReport extends SyncReport {

    private final Vector<SyncReport> reports = new Vector<SyncReport>();

    public MultipleSyncReport(SyncReport first) {
        super(first.getSourceName());
        reports.addElement(first);
    }

    public void addSyncReport(SyncReport report) {
        reports.addElement(report);
    }

    @Override
    public int getStatusCode() {
        for (SyncReport report : reports) {
            if (report.getStatusCode() != 128) {
                return report.getStatusCode();
            }
        }
        return 128;
    }

    @Override
    public Enumeration<String> getReceivedItemsIds() {
        Vector<String> ids = new Vector<String>();
        for (SyncReport report : reports) {
            for (Enumeration<String> e = report.getReceivedItemsIds(); e.hasMoreElements(); ) {
                ids.addElement(e.nextElement());
            }
        }
        return ids.elements();
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        for (SyncReport report : reports) {
            res.append(report.toString());
        }
        return res.toString();
    }
}
