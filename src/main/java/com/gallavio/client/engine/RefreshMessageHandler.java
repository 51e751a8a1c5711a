/*
 * Listens on the bus for RefreshMessage events and gathers them into a summary of one refresh. It
 * caches source reports per plugin, remembers a folder-sync error code and a user-cancel flag, and
 * keeps a LastActivityReport alive between START and END. On END it tells the optional
 * RefreshListener, then sends a RefreshNotification built from the cached reports and folder
 * error, and clears both. It skips that notification only when the refresh will be retried and was
 * not cancelled. Every END also starts a thread that resets SelfUpdatesHandler after three
 * seconds.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Hashtable;
import java.util.Vector;

public class RefreshMessageHandler implements BusMessageHandler {

    private static final String TAG_LOG = RefreshMessageHandler.class.getSimpleName();

    private LastActivityReport activityReport;
    private RefreshListener listener;
    private boolean cancelledByUser;

    /**
     * Reports are kept in arrival order per plugin. They survive an END that will be retried, so
     * reports from successive attempts accumulate until a final END clears them.
     */
    private Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>> cachedSourceReports;
    private boolean gotGenericChanges = false;
    private Controller controller;
    /**
     * -1 means no folder failure, and RefreshNotification produces no folder message for it.
     */
    private int folderSyncErrorCode;

    public RefreshMessageHandler(Controller controller) {
        this.controller = controller;
        cachedSourceReports = new Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>>();
        folderSyncErrorCode = -1;
        // Registration happens in the constructor, so each instance created receives every
        // RefreshMessage posted on the bus.
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, this);
    }

    public void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage " + message);
        }
        if (message instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage) message;
            switch (refreshMessage.getCode()) {
            case RefreshMessage.SOURCE_SUCCESS:
                // activityReport exists only between START and END, so successful reports arriving
                // outside that window are cached but not counted as activity.
                if (activityReport != null) {
                    GallavioSourceReport r = refreshMessage.getReport();
                    activityReport.processSyncReport(r);
                }
                //Falls through to the failure handling
            case RefreshMessage.SOURCE_FAILURE:
                // Success and failure reports both end up in the per-plugin cache that feeds the
                // final notification.
                sourceRefreshCompleted(refreshMessage.getReport());
                break;

            case RefreshMessage.START:
                refreshStarted(refreshMessage.getSyncType());
                // A fresh activity report is created on each START, after the listener has been
                // told, replacing any report left by a START that had no END.
                activityReport = new LastActivityReport(controller);
                activityReport.activityStarted();
                break;
            case RefreshMessage.END:
                refreshCompleted(refreshMessage.getSyncType(),
                                 refreshMessage.getWillBeRetried());
                if (activityReport != null) {
                    activityReport.activityCompleted();
                    // Clearing the activity report here stops later SOURCE_SUCCESS messages from
                    // being credited to a finished refresh.
                    activityReport = null;
                }
                break;
            case RefreshMessage.USER_CANCEL:
                refreshCancelled();
                break;
            case RefreshMessage.FOLDERS_FAILURE:
                folderRefreshFailed(refreshMessage.getErrorCode());
                break;
            case RefreshMessage.GENERIC_CHANGES_HAPPEN:
                gotGenericChanges = true;
                break;
            case RefreshMessage.GENERIC_CHANGES_DIDNT_HAPPEN:
                gotGenericChanges = false;
                break;
            }
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    public void setRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    private void refreshStarted(String syncType) {
        // The cancel flag is reset on each START, so a USER_CANCEL that arrives before START has
        // no effect on that refresh.
        cancelledByUser = false;
        if (listener != null) {
            listener.refreshStarted(syncType);
        }
    }

    private void refreshCompleted(String syncType, boolean willBeREtried) {

        if (listener != null) {
            // The listener receives the live Hashtable, which is cleared right afterwards in the
            // non-retry branch, so a listener that keeps the reference will see it emptied.
            listener.refreshCompleted(syncType,
                                      cachedSourceReports,
                                      cancelledByUser,
                                      willBeREtried);
        }

        // For example, if willBeRetried is true and there was no cancel, nothing is sent and the
        // cached state carries over. If the user cancelled, a notification is always sent, even
        // when a retry is pending.
        if (willBeREtried && !cancelledByUser) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "The refresh will be retried, do not show any notification");
            }
        } else {
            // Send the notification according to the result of the sync.
            sendNotificationMessage();
            cachedSourceReports.clear();
            folderSyncErrorCode = -1;
        }

        // Reset the self-updates flags after a delay
        DelayedSelfUpdatesReset resetDelay = new DelayedSelfUpdatesReset();
        // The reset thread is started on every END, whether or not a notification was sent.
        resetDelay.start();
    }

    private void refreshCancelled() {
        cancelledByUser = true;
    }

    private void sourceRefreshCompleted(GallavioSourceReport report) {
        addSourceReport(report);
    }

    private void addSourceReport(GallavioSourceReport report) {
        // A null report, or one with no plugin, is dropped, so no empty vector is ever stored in
        // the cache.
        if (report != null) {
            RefreshablePlugin rs = report.getRefreshablePlugin();
            if (rs != null) {
                Vector<GallavioSourceReport> reports;
                if (cachedSourceReports.containsKey(rs)) {
                    reports = cachedSourceReports.get(rs);
                } else {
                    reports = new Vector<GallavioSourceReport>();
                    cachedSourceReports.put(rs, reports);
                }
                reports.addElement(report);
            }
        }
    }

    private void folderRefreshFailed(int errorCode) {
        // A folder refresh has failed. The error notification is
        // sent once the refresh completes.
        this.folderSyncErrorCode = errorCode;
    }

    private void sendNotificationMessage() {
        // Send the notification according to the result of the sync.
        new RefreshNotification(cachedSourceReports, folderSyncErrorCode, controller).sendIfFailed();
    }

    /**
     * The task to delay the reset of the selfupdates flags
     */
    private class DelayedSelfUpdatesReset extends Thread {

        public void run() {
            try {
                // An interrupt only shortens the wait; the reset still runs afterwards.
                sleep(3000);
            } catch(InterruptedException e) {}

            SelfUpdatesHandler.getInstance().reset();
        }
    }

    public interface RefreshListener {
        void refreshStarted(String syncType);

        void refreshCompleted(String syncType,
                              Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>> cachedReports,
                              boolean cancelledByUser,
                              boolean willBeRetriedByServicesManager);
    }
}
