/*
 * Supplies BasicFamilyActionTask with the guids of a single item, the "unshare" action name and
 * the failure notification texts for removing that item. The task id is the class name followed
 * directly by the item id, so two tasks for the same item share an id.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * A task for asynchronous action of remove items from the
 * sharing account
 */
public class RemoveFromFamilyTask extends BasicFamilyActionTask {

    private Long itemId;

    private Table metadata;
    private final RefreshablePluginManager refreshablePluginManager;

    public RemoveFromFamilyTask(Long itemId,
                                Table metadata,
                                Configuration configuration,
                                Localization localization,
                                RefreshablePluginManager refreshablePluginManager) {
        super(configuration, localization);
        this.itemId = itemId;
        this.metadata = metadata;
        this.refreshablePluginManager = refreshablePluginManager;
    }

    @Override
    public String getId() {
        // No separator is added, so item 42 gives the class name followed by "42".
        StringBuffer id = new StringBuffer(RemoveFromFamilyTask.class.getName());
        id.append(itemId);
        return id.toString();
    }

    @Override
    protected Vector<String> getItemsGuids() {
        // The single item id is resolved through the metadata table into the vector of guids the
        // base class expects.
        return MediaMetadataUtils.getGuidsFromLuid(itemId, metadata);
    }

    @Override
    protected String getSapiAction() {
        return "unshare";
    }

    @Override
    protected String getFailureNotificationAction() {
        String actionText = "notification_action_family_wall_removing";
        String action = localization.getLanguage(actionText);
        return action;
    }

    @Override
    protected String getFailureNotificationDetailsMessage() {
        String detailedMessageText = "family_wall_removing_failed_notification_details";
        // The count is fixed at 1 because the task always covers exactly one item; ${ERROR_DETAIL}
        // is then replaced by the text for the lastErrorCode inherited from the base class.
        String detailedMessage = localization.getLanguageWithNumber(detailedMessageText, 1);
        return StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
    }
}
