/*
 * Base for tasks that act on one label. A subclass supplies runStatement, and run() calls it,
 * turning any exception into the hadErrors flag and an error code. getNextSuggestedRescheduleTime
 * then reads that code to choose between another attempt, which only a network error can get, and
 * a final success or failure notification. The label collection and its membership table come from
 * the controller at construction, and the reschedule strategy is the default provider.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;

public abstract class GenericLabelTask extends BasicTask {

    private static final String TAG_LOG = GenericLabelTask.class.getSimpleName();

    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    protected final Label label;
    protected final Labels labels;
    protected final Table labelsMembership;

    protected Configuration configuration;
    protected Localization localization;
    protected RescheduleStrategyProvider rescheduleStrategyProvider;

    protected boolean hadErrors;
    protected int lastErrorCode;

    public Label getLabel() {
        return label;
    }

    public GenericLabelTask(Label label, Controller controller) {
        this.label = label;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
        this.labels = controller.getLabels();
        this.labelsMembership = labels.getLabelsMemberShipTable();
    }

    protected abstract void runStatement() throws Exception;

    @Override
    public void run() {
        // Both are reset on each run so a repeated attempt does not report the previous attempt's
        // outcome.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {
            // An IOException sets the network code. Any other exception sets the generic code.
            // Every failure is logged.
            runStatement();
        } catch (Exception ex) {
            Log.error(getTagLog(), getFailedTaskMsg(), ex);
            hadErrors = true;
            if (ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            } else {
                lastErrorCode = ERROR_CODE_GENERIC;
            }
        }
    }

    @Override
    public String getId() {
        return null;
    }

    /**
     * Lets a subclass record a failure it caught itself, with the same logging and code mapping as
     * run(); a null exception is not an IOException, so it yields the generic code.
     */
    protected void taskLabelFailed(Exception ex) {
        if (ex != null) {
            Log.error(getTagLog(), getFailedTaskMsg(), ex);
        } else {
            Log.error(getTagLog(), getFailedTaskMsg());
        }
        hadErrors = true;
        if (ex instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    @Override
    public long getNextSuggestedRescheduleTime(int rescheduleCounter, Throwable throwable) {
        // -1 means no further attempt. Only a network error consults the reschedule strategy, and
        // if that strategy also answers -1 the user is notified. Any other outcome, including
        // success, notifies at once and is never rescheduled.
        long res = -1;
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(rescheduleCounter);
            if (res == -1) {
                sendNotificationMessage();
            }
        } else {
            sendNotificationMessage();
        }
        return res;
    }

    protected String getFailedTaskMsg() {
        return "";
    }

    protected String getTagLog() {
        return TAG_LOG;
    }

    /**
     * Deletes every membership row whose label_id equals this label's id; failures are logged
     * rather than thrown, and the table is closed either way.
     */
    protected void removeItemsFromLocalLabel() {
        try {
            labelsMembership.open();
            QueryFilter qf = new QueryFilter();
            qf.setValueFilter(labelsMembership.getColIndexOrThrow("label_id"),
                    false, 0, label.getId());
            labelsMembership.deleteMatching(qf);
        } catch (Exception ex) {
            Log.error(getTagLog(), "Failed to remove labels membership", ex);
        } finally {
            try {
                labelsMembership.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Chooses the notification from the hadErrors flag set by the last run, so it is only
     * meaningful after run().
     */
    private void sendNotificationMessage() {
        if (hadErrors) {
            sendFailureNotification();
        } else {
            SuccessNotification.sendNew();
        }
    }

    protected String getDetailedMessageFromErrorCode(int errorCode) {
        // Only the network code gets its own localized detail text; every other code, including
        // ERROR_CODE_NONE, maps to the generic text.
        return errorCode == ERROR_CODE_NETWORK ? localization.getLanguage("add_to_label_failed_notification_detail_network_error") : localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
    }

    protected abstract void sendFailureNotification();

}
