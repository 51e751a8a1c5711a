/*
 * Sets an item as the cover of a label on the server and, when the server reports no error,
 * mirrors the change in the local label table and announces it on the bus. run clears the outcome
 * fields and calls setCover, which maps local ids to server guids, posts a "label"/"set-cover"
 * request through a SapiHandler, and then either records a failure or updates locally. The
 * hadErrors and lastErrorCode fields carry the outcome from run to getNextSuggestedRescheduleTime.
 * That method asks for a retry only after a network failure, and otherwise, or once the strategy
 * gives up, sends a success or failure notification.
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

public class LabelSetCoverTask extends BasicTask {

    private static final String TAG_LOG = LabelSetCoverTask.class.getSimpleName();

    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;
    
    private final Label label;
    private final Long itemId;
    private RefreshablePlugin refreshablePlugin;
    
    private Configuration configuration;
    private Localization localization;
    
    private boolean hadErrors;
    private int lastErrorCode;
    /**
     * Used only for network failures; every other outcome ends the task without a retry.
     */
    private final RescheduleStrategyProvider rescheduleStrategyProvider;
    private Long itemCoverGuid;
    
    public LabelSetCoverTask(Long itemId, Label label, RefreshablePlugin refreshablePlugin, Controller controller) {
        // The label is looked up again by id, so the name and id used later come from the Labels
        // lookup rather than from the caller's object.
        this.label = new Labels().getLabel(label.getId());
        this.itemId = itemId;
        this.refreshablePlugin = refreshablePlugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }
    
    public void run() {
        // Both fields are reset on each run so that a rerun does not report the previous attempt's
        // outcome to getNextSuggestedRescheduleTime.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {
            setCover();
        } catch(Exception ex) {
            hadErrors = true;
            // Only an IOException gets the network code; any other exception leaves
            // ERROR_CODE_NONE, which is not retried and maps to the generic error text.
            if (ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }
    }
    
    private void setCover() throws Exception {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        
        // The local item id is translated to its server guid through the plugin's metadata table.
        // A null or non-numeric guid makes parseLong throw NumberFormatException, which run
        // records as a non-network failure.
        String itemCoverGuidString = MediaMetadataUtils.getGuidFromLuid(itemId, refreshablePlugin.getMetadataTable());
        itemCoverGuid = Long.parseLong(itemCoverGuidString);
        
        // The label guid comes from the labels table, while the cover guid is sent as the same
        // string that was parsed above.
        data.put("labelid", MediaMetadataUtils.getGuidFromLuid(label.getId(), new Labels().getTable()));
        data.put("coverid", itemCoverGuidString);
        request.put("data", data);
        
        // Only a response carrying an "error" key counts as a failure; a null response takes the
        // local-update branch.
        JSONObject resp = createSapiHandler().query("label", "set-cover", null, null, request, "POST");
        if(resp != null && resp.has("error")) {
            // Passing null makes setCoverToLabelFailed choose ERROR_CODE_GENERIC, so a server-side
            // error is never retried.
            setCoverToLabelFailed(null);    // Server error
        } else {
            // Update just the UI
            locallyUpdateLabelCover();
        }
    }
    
    private void locallyUpdateLabelCover() {
        Labels labels = new Labels();
        // This relies on itemCoverGuid, which setCover assigns before it calls this method.
        labels.setCover(itemCoverGuid, label.getId());
        // The UPDATED message for this label id lets bus listeners refresh their view of the
        // label.
        BusService.sendMessage(new LabelsBusMessage(label.getId(), BusMessage.Action.UPDATED));
    }
    
    public String getId() {
        StringBuffer res = new StringBuffer();
        // For a label id of 5 and an item id of 12, this yields "LabelSetCoverTask id 5, cover
        // 12".
        res.append(TAG_LOG).append(" id ").append(label.getId()).append(", cover ").append(itemId);
        return res.toString();
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }
    
    /**
     * Returns the delay that must pass before this task should be
     * executed again after a failure, or -1 if it must not be retried.
     */
    @Override
    public long getNextSuggestedRescheduleTime(int failedAttempts, Throwable t) {
        
        //retry is not needed in case of server error 
        //i.e. not network error
        long res;
        // For example, a network failure for which the strategy returns 30000 gives that delay and
        // no notification. When the strategy returns -1, the failure notification is sent. Any
        // other error code, and a successful run with ERROR_CODE_NONE, returns -1 and notifies,
        // and that notification is a success one when hadErrors is false.
        if(rescheduleStrategyProvider != null && lastErrorCode==ERROR_CODE_NETWORK) {
            res = rescheduleStrategyProvider.computeNextRescheduleTime(failedAttempts);
            if (res==-1) {
                sendNotificationMessage();
            }
        } else {
            res = -1;
            sendNotificationMessage();
        }
        return res;
    }
    
    private void sendNotificationMessage() {
        // Send the notification according to the result of the task.
        if(hadErrors) {
            sendFailureNotification();
        } else {
            SuccessNotification.sendNew();
        }
    }
    
    private void sendFailureNotification() {
        String detailedMessage;
        // The template is chosen by the plugin tag, and its ${LABEL_NAME} and ${ERROR_DETAIL}
        // placeholders are filled from the label and the last error code.
        detailedMessage = localization.getLanguageWithSource("changecover_label_failed_notification_details", refreshablePlugin.getTag());
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${LABEL_NAME}", label.getName());
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
        String action = localization.getLanguageWithSource("notification_action_changecover_label", refreshablePlugin.getTag());

        ErrorNotification.newInstance(action,
                                      detailedMessage,
                                      ErrorNotification.PersistenceType.PERMANENT).send();
    }
    
    
    private String getDetailedMessageFromErrorCode(int error) {
        // Only ERROR_CODE_NETWORK gets the network text; both ERROR_CODE_GENERIC and
        // ERROR_CODE_NONE get the generic one.
        return error==ERROR_CODE_NETWORK ? 
                localization.getLanguage("add_to_label_failed_notification_detail_network_error") :
                localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
    }


    private void setCoverToLabelFailed(Exception ex) {
        String msg = String.format("Failed to setcover id:%d to label id:%d ", itemId,label.getId());
        if (ex!=null) {
            Log.error(TAG_LOG, msg, ex);
        } else {
            Log.error(TAG_LOG, msg);
        }
        hadErrors = true;
        // instanceof is false for null, so the server-error path with a null exception always ends
        // with ERROR_CODE_GENERIC.
        if(ex instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }
    
    /**
     * This callback is invoked by the scheduler when the task enters the scheduling queue.
     */
    public void onTaskScheduled() {
        super.onTaskScheduled();
        
        DisplayManager dm = Controller.getInstance().getDisplayManager(); 
        
        //user message
        String stringToDisplay = localization.getLanguageWithSource("coverchange_label_toast", refreshablePlugin.getTag());
        // The localized toast names the label before it is shown by the display manager.
        stringToDisplay = StringUtil.replaceAll(stringToDisplay, "${LABEL_NAME}", label.getName());

        dm.showMessage(stringToDisplay);
    }
}
