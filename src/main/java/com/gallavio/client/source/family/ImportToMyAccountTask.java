/*
 * Asks the server to import media items, one POST "media/import" request per item, placing them in
 * the offline folder when one is available, and reports the outcome. run walks the items still
 * pending and keeps per-run state: the number of failures, whether any occurred, the code of the
 * last failure and the distinct media-type tags of the items that succeeded. Items that succeed
 * are dropped from the pending list, so another run on the same instance retries only those that
 * failed. getNextSuggestedRescheduleTime and onTaskCompleted read that state, so their results
 * reflect the most recent run.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * A task for asynchronous action of import items to the
 * sharing account
 */
public class ImportToMyAccountTask extends BasicTask {

    private static final String TAG_LOG = "ImportToMyAccountTask";

    /**
     * Sentinel for success; the error codes are positive so they never collide with it, and
     * importSingleItem returns one of these four values.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;
    public static final int ERROR_CODE_SERVER_FULL = 1002;
    
    /**
     * Runs only from onTaskCompleted, and only when the last run had no failed item.
     */
    private Runnable taskSucceededCallback;
    private boolean hadErrors;
    private int lastErrorCode;
    private int failedCount;

    /**
     * Null until the first run copies itemsIds into it; after each run it holds only the items
     * that failed, and it is never reset, so it carries the retry set from one run to the next.
     */
    private Vector<Long> pendingItemsIds;

    private Vector<Long> itemsIds;

    private Table metadata;

    private final Configuration configuration;
    private final Localization localization;
    private final Customization customization;
    private final DisplayManager displayManager;
    private final RefreshablePluginManager refreshablePluginManager;
    private final Folders folders;

    protected final RescheduleStrategyProvider rescheduleStrategyProvider;

    private List<String> sources = new ArrayList<String>();

    /**
     * Returns the full requested list, not the pending subset, so it does not shrink as items
     * succeed.
     */
    public Vector<Long> getItemsIds() {
        return itemsIds;
    }

    public ImportToMyAccountTask(Vector<Long> itemsIds,
                                 Table metadata,
                                 Configuration configuration,
                                 Localization localization,
                                 Customization customization,
                                 RefreshablePluginManager refreshablePluginManager,
                                 Folders folders,
                                 DisplayManager displayManager) {
        this.itemsIds = itemsIds;
        this.metadata = metadata;
        this.configuration = configuration;
        this.localization = localization;
        this.customization = customization;
        this.displayManager = displayManager;
        this.refreshablePluginManager = refreshablePluginManager;
        this.folders = folders;

        rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    public void setTaskSucceededCallback(final Runnable callback) {
        this.taskSucceededCallback = callback;
    }

    @Override
    public void run() {
        // Per-run results are reset first so that a retry reports only its own failures and
        // sources, not those of earlier runs.
        failedCount = 0;
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        sources.clear();

        if (pendingItemsIds == null) {
            // Copying rather than sharing the vector keeps itemsIds, and with it getId, unchanged
            // while failed items are pruned.
            pendingItemsIds = new Vector<Long>(itemsIds);
        }

        Vector<Long> imported = new Vector<Long>();
        for (Long itemId : pendingItemsIds) {
            // This is overwritten for every failed item, so after the loop it holds the code of
            // the most recent failure.
            int itemErrorCode = importSingleItem(itemId);
            if (itemErrorCode != ERROR_CODE_NONE) {
                lastErrorCode = itemErrorCode;
                hadErrors = true;
                failedCount++;
            } else {
                imported.add(itemId);
                String sourceName = getSourceName(itemId, metadata);
                // Items whose media type has no plugin give null and are skipped. Tags are
                // deduplicated: two successful items with tag A and one with tag B give two
                // entries, hence two monitor reports.
                if (sourceName != null && !sources.contains(sourceName)) {
                    sources.add(sourceName);
                }
            }
        }
        
        // Successful items are removed after the loop, not inside it, because changing the Vector
        // while the for-each iterates over it would break the iteration.
        pendingItemsIds.removeAll(imported);

        // One monitor report per distinct source tag, each carrying the tag and the import action
        // label.
        for (String source : sources) {
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put(localization.getLanguage("monitor_tag_item"), source);
            extras.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_family_import"));
            displayManager.reportToMonitor(localization.getLanguage("monitor_tag_family_hub"), extras);
        }
    }

    /**
     * Looks up the item's media type in the metadata table and maps it to its plugin's tag;
     * returns null when no plugin exists for that type.
     */
    private static String getSourceName(Long itemId, Table metadata) {
        String mediaType = FamilyItemsMetadata.getItemMediaType(itemId, metadata);
        MediaTypePlugin mediaPlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);
        return mediaPlugin != null ? mediaPlugin.getTag() : null;
    }

    @Override
    public String getId() {
        // Each item id is appended after a separator. For example, ids 12 and 3 give the class
        // name followed by "_12_3".
        StringBuffer id = new StringBuffer(ImportToMyAccountTask.class.getName());
        // Built from itemsIds rather than the pending list, so the id stays the same across
        // retries.
        for (Long iitemId : itemsIds) {
            id.append('_').append(iitemId);
        }
        return id.toString();
    }

    /**
     * Returns ERROR_CODE_NONE on success and an error code otherwise; it does not throw, because
     * every exception is caught and mapped to a code.
     */
    private int importSingleItem(Long itemId) {
        int result;
        try {

            Folder offlineFolder = getOfflineFolder();
            Vector<String> params = new Vector<String>();
            params.add("id=" + MediaMetadataUtils.getGuidFromLuid(itemId, metadata));
            // The folder parameter is added only when an offline folder exists and has a non-empty
            // guid; otherwise the request carries the item id alone.
            if (offlineFolder != null && StringUtil.isNotNullNorEmpty(offlineFolder.getGuid())) {
                params.add("folderid=" + offlineFolder.getGuid());
            }

            // Call SAPI in order to import item
            SapiHandler sapiHandler = createSapiHandler();
            JSONObject resp = sapiHandler.query("media", "import", params, null, null, "POST");

            // A null response, or one without an "error" key, counts as success. Only the error
            // code "MED-1007" maps to ERROR_CODE_SERVER_FULL; any other error body, including one
            // with no code, becomes ERROR_CODE_GENERIC.
            if (resp != null && resp.has("error")) {
                String errorCode = resp.getJSONObject("error").optString("code");
                if (errorCode != null && errorCode.equals("MED-1007")) {
                    result = ERROR_CODE_SERVER_FULL;
                } else {
                    result = ERROR_CODE_GENERIC;
                }
            } else {
                result = ERROR_CODE_NONE;
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to perform import action", ex);
            // IOException and its subclasses map to the network code, the only code that allows a
            // reschedule; every other exception is treated as generic.
            result = ex instanceof IOException ? ERROR_CODE_NETWORK : ERROR_CODE_GENERIC;
        }
        return result;
    }

    private Folder getOfflineFolder() {
        // Import operation is required to place imported file to some presentable folder.
        // Usually it's offline folder.
        return folders != null ? folders.retrieveOfflineFolder() : null;
    }

    @Override
    public long getNextSuggestedRescheduleTime(int failuresNo, Throwable ex) {
        // Reschedules only when the most recent failure was a network one. For example, if item 1
        // fails with a network error and item 2 then fails with server-full, lastErrorCode is
        // server-full and -1 is returned even though a network failure occurred.
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            return rescheduleStrategyProvider.computeNextRescheduleTime(failuresNo);
        } else {
            return -1;
        }
    }

    @Override
    public void onTaskCompleted() {
        // The notification is sent on every completion, whether items failed or not; the callback
        // runs only when no item failed, which includes an empty item list.
        super.onTaskCompleted();
        sendNotificationMessage();
        if (!hadErrors && taskSucceededCallback != null) {
            taskSucceededCallback.run();
        }
    }

    /**
     * Protected so a subclass can supply a different handler; each imported item gets a fresh
     * handler from this call.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    protected int getLastErrorCode() {
        return lastErrorCode;
    }

    private void sendNotificationMessage() {
        if (hadErrors) {
            sendFailureNotification();
        } else {
            SuccessNotification.sendNew();
        }
    }

    private void sendFailureNotification() {
        ErrorNotification.newInstance(getFailureNotificationAction(),
                                      getFailureNotificationDetailsMessage(),
                                      ErrorNotification.PersistenceType.PERMANENT).send();
    }

    private String getFailureNotificationAction() {
        String actionText = "notification_action_family_wall_importing";
        String action = localization.getLanguage(actionText);
        return action;
    }

    private String getFailureNotificationDetailsMessage() {
        String detailedMessageText = "family_wall_importing_failed_notification_details";
        // The failure count fills the numeric part of the localized text, then ${ERROR_DETAIL} is
        // replaced with the text for the last error code. For example, two failures where the last
        // was a network error give a message with 2 and the network-error text.
        String detailedMessage = localization.getLanguageWithNumber(detailedMessageText, failedCount);
        return StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
    }

    protected String getDetailedMessageFromErrorCode(int error) {

        String language;

        if (error == ERROR_CODE_NETWORK) {
            language = localization.getLanguage("status_network_error");
        } else if (error == ERROR_CODE_SERVER_FULL) {
            // Server-full has three texts: the subscription text when subscriptions are enabled
            // and the button is available; otherwise the trash-aware text if the server supports
            // the trash feature, falling back to the plain quota text when the server version
            // cannot be determined.
            if (configuration.getSubscriptionsEnabled() &&
                    customization.isSubscriptionButtonAvailable()) {
                language = localization.getLanguage("status_quota_exceeded_subscriptions_enabled");
            } else {
                try {
                    language = ServerCaps.from(configuration).isSupported(ServerCaps.Feature.TRASH) ?
                            localization.getLanguage("status_quota_exceeded_trash_feature") :
                            localization.getLanguage("status_quota_exceeded");
                } catch (UnknownSapiVersionException ex) {
                    language = localization.getLanguage("status_quota_exceeded");
                }
            }
        } else {
            // Any other value, including ERROR_CODE_NONE and ERROR_CODE_GENERIC, gets the generic
            // text.
            language = localization.getLanguage("status_generic_error");
        }

        return language;
    }
}
