/*
 * Renames a label on the server and, on success, in the local labels store, and then tells the
 * user how it went. run() sends the new name with the label's server guid and records in hadErrors
 * and lastErrorCode whether the call failed and whether the failure was a network error.
 * getNextSuggestedRescheduleTime() reads these fields: after a network error it asks for a retry
 * time, and once no further attempt follows it sends a single success or error notification.
 * onTaskScheduled() shows a toast as soon as the task is queued.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.io.IOException;

public class LabelRenameTask extends BasicTask {

    /**
     * Kept when run() catches an exception that is not an IOException;
     * getDetailedMessageFromErrorCode then shows the generic detail text.
     */
    public static final int ERROR_CODE_NONE = -1;

    public static final int ERROR_CODE_GENERIC = 1000;

    public static final int ERROR_CODE_NETWORK = 1001;

    private static final String TAG_LOG = LabelRenameTask.class.getSimpleName();

    private boolean hadErrors;

    private int lastErrorCode;

    private final Label label;

    private RefreshablePlugin refreshablePlugin;

    private Configuration configuration;
    private Localization localization;
    private final RescheduleStrategyProvider rescheduleStrategyProvider;

    public LabelRenameTask(Label label, RefreshablePlugin refreshablePlugin, Controller controller) {
        this.label = label;
        this.refreshablePlugin = refreshablePlugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    public void run() {
        // Both fields are reset so that a rescheduled run does not keep the outcome of the
        // previous attempt.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {
            renameLabel();
        } catch (Exception ex) {
            hadErrors = true;
            // Only I/O failures become network errors, which is the one case
            // getNextSuggestedRescheduleTime reschedules.
            if (ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }
    }

    private void renameLabel() throws Exception {
        JSONObject resp;
        // The request body has the form {"data":{"labelid":guid,"name":newName}}, sent as a POST
        // to the label save action.
        JSONObject requestData = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("labelid", MediaMetadataUtils.getGuidFromLuid(Long.valueOf(label.getId()),new Labels().getTable()));
        data.put("name", label.getName());
        requestData.put("data", data);
        resp = createSapiHandler().query("label", "save", null, null, requestData, "POST");
        // An error response is recorded as a generic failure, because renameLabelFailed gets null,
        // which is not an IOException.
        if ((resp != null) && (resp.has("error"))) {
            renameLabelFailed(null);
        } else {
            locallyRenameLabel();
        }
    }

    private void locallyRenameLabel() {
        Labels labels = new Labels();
        labels.renameLabel(label.getId(), label.getName());
        // Other listeners on the bus learn that this label id changed after the local rename.
        BusService.sendMessage(new LabelsBusMessage(label.getId(), BusMessage.Action.UPDATED));
    }

    public String getId() {
        StringBuffer res = new StringBuffer();
        res.append(TAG_LOG).append(" id ").append(label.getId()).append(", name ")
                .append(label.getName());
        return res.toString();
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    public long getNextSuggestedRescheduleTime(final int attempt,
            final Throwable throwable) {
        long res = -1;

        // For a network error the provider decides whether to retry; a notification is sent only
        // when it returns -1, so the user is told once, after the final attempt.
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(attempt);
            if (res == -1) {
                sendNotificationMessage();
            }
        } else {
            // A success, a generic error and ERROR_CODE_NONE are never rescheduled, so the
            // notification goes out at once and -1 is returned.
            sendNotificationMessage();
        }
        return res;
    }

    private void sendNotificationMessage() {
        if (hadErrors) {
            sendFailureNotification();
        } else {
            SuccessNotification.sendNew();
        }
    }

    private void sendFailureNotification() {
        // Fills the label name and the error detail into the localized text, and sends it as a
        // permanent error notification.
        String detailedMessage = StringUtil.replaceAll(localization.getLanguageWithSource(
                "rename_label_failed_notification_details", refreshablePlugin.getTag()),
                "${LABEL_NAME}", label.getName());
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}",
                getDetailedMessageFromErrorCode(lastErrorCode));
        final String action = localization.getLanguageWithSource(
                "notification_action_rename_label", refreshablePlugin.getTag());
        ErrorNotification.newInstance(action, detailedMessage,
                ErrorNotification.PersistenceType.PERMANENT).send();
    }

    private String getDetailedMessageFromErrorCode(final int error) {
        String message;
        // Any code other than ERROR_CODE_NETWORK, including ERROR_CODE_NONE, falls back to the
        // generic detail text.
        switch (error) {
            case ERROR_CODE_NETWORK:
                message = localization
                        .getLanguage("add_to_label_failed_notification_detail_network_error");
                break;
            default:
                message = localization
                        .getLanguage("add_to_label_failed_notification_detail_generic_error");
                break;
        }
        return message;
    }

    private void renameLabelFailed(Exception ex) {
        if (ex != null) {
            Log.error(TAG_LOG, "Failed to rename label id: " + label.getId(), ex);
        } else {
            Log.error(TAG_LOG, "Failed to rename label id: " + label.getId());
        }
        hadErrors = true;
        if (ex instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }
    
    @Override
    public void onTaskScheduled() {
        super.onTaskScheduled();
        DisplayManager dm = Controller.getInstance().getDisplayManager();
        String stringToDisplay;
        // Face labels use a toast string with the origin as an extra suffix; every other origin
        // uses the plugin tag only.
        if (Labels.Origin.FACE.toString().equals(label.getOrigin())) {
            stringToDisplay = localization.getLanguageWithSuffixes("rename_label_toast", refreshablePlugin.getTag(), label.getOrigin());
        } else {
            stringToDisplay = localization.getLanguageWithSuffixes("rename_label_toast", refreshablePlugin.getTag());
        }
        dm.showMessage(stringToDisplay);
    }
}
