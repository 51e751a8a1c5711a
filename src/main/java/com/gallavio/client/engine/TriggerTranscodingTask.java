package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Use to trigger video transcoding on the server.
 */
public class TriggerTranscodingTask extends BasicTask {

    /**
     * NONE marks a run that did not fail. The other two codes are set only by
     * triggerTranscodingFailed.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    private static final String TAG_LOG = TriggerTranscodingTask.class.getSimpleName();

    // Item id
    private final Long itemId;

    private final RescheduleStrategyProvider rescheduleStrategyProvider;

    private boolean hadErrors = false;
    private int lastErrorCode;

    private RefreshablePlugin refreshablePlugin;
    private Configuration configuration;
    private Localization localization;

    /**
     * Create a trigger transcoding task for the given item.
     * @param itemsId the LUID of the item
     * @param refreshablePlugin the plugin providing the metadata table
     * @param controller the controller providing configuration and localization
     */
    public TriggerTranscodingTask(Long itemsId, RefreshablePlugin refreshablePlugin, Controller controller) {
        this.itemId = itemsId;
        this.refreshablePlugin = refreshablePlugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    /**
     * Runs the task
     */
    @Override
    public void run() {

        // Both fields are reset on every run, so they only ever describe the latest attempt.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;

        // Ids of zero or below return before any server call, leaving lastErrorCode at NONE, so no
        // reschedule is suggested. itemId must not be null, since the comparison unboxes it.
        if (itemId <= 0) {
            return;
        }

        triggerTranscoding();
    }

    private void triggerTranscoding() {
        //
        // Item properties are read in the following table
        //
        JSONObject trigger = new JSONObject();
        JSONObject params = new JSONObject();
        Table metaTable = refreshablePlugin.getMetadataTable();
        try {
            trigger.put("data", params);
            params.put("id", MediaMetadataUtils.getGuidFromLuid(itemId, metaTable));
            JSONObject res = createSapiHandler().query("media/video", "transcode",
                    null, null, trigger, "POST");
            // A response carrying an "error" key is treated as a generic failure. Otherwise the
            // transcoding status for the item's guid is recorded as "P".
            if (res != null && res.has("error")) {
                triggerTranscodingFailed(null);
            } else {
                TranscodingRelation relation = new TranscodingRelation();
                relation.createOrUpdateTranscodingStatus(MediaMetadataUtils.getGuidFromLuid(itemId, metaTable),
                        "P");
            }
        } catch (IOException e) {
            triggerTranscodingFailed(e);
        } catch (JSONException e) {
            triggerTranscodingFailed(e);
        }
    }

    /**
     * A new handler is built on each call, using the configuration's credentials provider.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    private void triggerTranscodingFailed(Exception e) {
        if (e != null) {
            Log.error(TAG_LOG, "Failed to trigger transcoding for item: " + itemId, e);
        } else {
            Log.error(TAG_LOG, "Failed to trigger transcoding for item: " + itemId);
        }
        hadErrors = true;
        // Only an IOException counts as a network error, and that is the only code that gets a
        // retry. A JSONException or an "error" key in the response is recorded as generic and is
        // not rescheduled.
        if (e instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    /**
     * Get the id of this task
     * @return the id of this task
     */
    @Override
    public String getId() {
        StringBuffer res = new StringBuffer();
        // The id is the class name followed by the item id, for example
        // "TriggerTranscodingTask42", so two tasks for the same item share one id.
        res.append(TriggerTranscodingTask.class.getSimpleName()).append(itemId);
        return res.toString();
    }

    /**
     * Get the suggested reschedule time for this task
     * @param retryNumber 0 means the first time the task failed, 1 the second time and so on.
     * @param ex exception when running task or null.
     * @return the suggested reschedule time, or -1 if the task should not be rescheduled
     */
    @Override
    public long getNextSuggestedRescheduleTime(int retryNumber, Throwable ex) {
        if (rescheduleStrategyProvider != null) {
            // The decision uses lastErrorCode from the most recent run and ignores ex, so a
            // throwable passed in here never changes the outcome.
            if (lastErrorCode == ERROR_CODE_NETWORK) {
                return rescheduleStrategyProvider.computeNextRescheduleTime(retryNumber);
            }
        }
        return -1L;
    }
}
