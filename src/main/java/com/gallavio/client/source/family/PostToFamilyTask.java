package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * A task for asynchronous action of posting items to the family wall
 */
public class PostToFamilyTask extends BasicFamilyActionTask {

    private Vector<Long> itemsIds;

    private Table metadata;

    private final String sourceName;

    public PostToFamilyTask(Vector<Long> itemsIds,
                            Table metadata,
                            Configuration configuration,
                            Localization localization,
                            String sourceName) {
        super(configuration, localization);
        this.itemsIds = itemsIds;
        this.metadata = metadata;
        this.sourceName = sourceName;
    }

    @Override
    public String getId() {
        // The source name goes before the ids, so the same items posted from different sources get
        // different ids. For example, source "pictures" with ids 4 and 5 gives the class name
        // followed by "pictures_4_5".
        StringBuffer id = new StringBuffer(PostToFamilyTask.class.getName());
        id.append(sourceName);
        for (Long iitemId : itemsIds) {
            id.append('_').append(iitemId);
        }
        return id.toString();
    }

    @Override
    protected Vector<String> getItemsGuids() {
        return MediaMetadataUtils.getGuidsFromLuids(itemsIds, metadata);
    }

    @Override
    protected String getSapiAction() {
        // This is the SAPI action name for posting items to the family wall. RemoveFromFamilyTask
        // uses "unshare".
        return "share";
    }

    @Override
    protected String getFailureNotificationAction() {
        String actionText = "notification_action_family_wall_posting";
        String action = localization.getLanguage(actionText);
        return action;
    }

    @Override
    protected String getFailureNotificationDetailsMessage() {
        String detailedMessageText = "family_wall_posting_failed_notification_details";
        // The count is the size of the whole request, not the number of items that failed, and the
        // source name is included in the message.
        String detailedMessage = localization.getLanguageWithNumber(detailedMessageText, sourceName, itemsIds.size());
        return StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
    }
}
