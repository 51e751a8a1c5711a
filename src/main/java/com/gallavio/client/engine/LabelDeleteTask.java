/*
 * Deletes a label on the server and then removes the label and its item links from the local
 * labels table. runStatement() reports the action to the monitor, sends the delete request using
 * the label's server guid, and on an error response hands the failure to taskLabelFailed. When the
 * task ends with a generic error, onTaskCompleted() still removes the label locally, and no
 * failure notification is shown for a deletion.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class LabelDeleteTask extends GenericLabelTask {

    private static final String TAG_LOG = LabelDeleteTask.class.getSimpleName();

    protected Table metadata = new Labels().getTable();

    public LabelDeleteTask(Label label, Controller controller) {
        super(label, controller);
    }

    @Override
    public void runStatement() throws Exception {
        Log.debug(TAG_LOG, "Performing server request to delete label: " + label.getId());
        reportLabelRemove();
        JSONObject resp;
        Vector<String> params = new Vector<String>();
        // The server expects its own guid, so the local label id is mapped to a guid through the
        // labels table.
        params.add("labelid=" + MediaMetadataUtils.getGuidFromLuid(Long.valueOf(label.getId()),new Labels().getTable()));
        resp = createSapiHandler().query("label", "delete", params, null, null, "POST");

        // Any response without an error key, including null, counts as success and removes the
        // label locally.
        if ((resp != null) && (resp.has("error"))) {
            taskLabelFailed(null);
        } else {
            locallyRemoveLabel();
        }
    }

    private void locallyRemoveLabel() {
        // Item links are removed first, even if the table delete below then fails.
        super.removeItemsFromLocalLabel();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Locally remove items from label id: " + label.getId());
        }
        try {
            metadata.open();
            metadata.delete(Long.valueOf(label.getId()));
            metadata.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove label", ex);
        }
        finally{
             // Closes the table again so it is closed even when open or delete throws; an
             // exception from this close is ignored.
             try {
                metadata.close();
                } catch (IOException ex) {
                    }
        }
    }

    @Override
    protected String getTagLog() {
        return TAG_LOG;
    }

    @Override
    protected void sendFailureNotification() {
        // When user deletes the label, no warning message will be displayed
        // if an error occurs
    }

    @Override
    protected String getFailedTaskMsg() {
        return "Failed to delete label id: " + label.getId();
    }

    public String getId() {
        StringBuffer res = new StringBuffer("LabelDeleteTask for id ");
        res.append(label.getId());
        return res.toString();
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }
    
    /**
     * Only the generic error code removes the label locally anyway; other error codes leave it in
     * place.
     */
    public void onTaskCompleted() {
        // On a generic error the label is removed locally anyway
        if (hadErrors) {
            if (lastErrorCode == ERROR_CODE_GENERIC) {
                locallyRemoveLabel();
            }
        }
        super.onTaskCompleted();
    }
    
    private void reportLabelRemove() {
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put(MonitorReporterUtils.Extra.ACTION.toString(), localization.getLanguage("monitor_tag_source_label_remove"));
        Controller.getInstance().getDisplayManager().reportToMonitor(localization.getLanguageWithSource("monitor_tag_source_label", label.getLabelType()), extras);
    }

}
