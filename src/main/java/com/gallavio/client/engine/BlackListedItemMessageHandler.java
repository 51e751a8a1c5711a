/*
 * Raises a permanent error notification on the message bus when an item of this handler's source
 * is reported as blacklisted. receiveMessage keeps only BlackListedItemMessage instances.
 * isMessageForThisSource compares sync sources, and sendNotificationMessage builds the localized
 * text and sends it. The handler does not ask the bus for a separate thread.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class BlackListedItemMessageHandler implements BusMessageHandler {

    private final static String TAG_LOG = BlackListedItemMessageHandler.class.getSimpleName();

    private SourcePlugin mSourcePlugin;
    private Localization mLocalization;

    /**
     * Localization is fetched from the controller once, at construction, and reused for every
     * notification this handler sends.
     */
    public BlackListedItemMessageHandler(SourcePlugin sourcePlugin, Controller controller) {
        this.mSourcePlugin = sourcePlugin;
        this.mLocalization =  controller.getLocalization();
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage " + message);
        }

        if (message instanceof BlackListedItemMessage) {
            BlackListedItemMessage blacklistedItemMessage = (BlackListedItemMessage) message;
            if (isMessageForThisSource(blacklistedItemMessage)) {
                sendNotificationMessage(blacklistedItemMessage.getItem());
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Shows an error notification that informs the user about this source blacklisted items.
     */
    private void sendNotificationMessage(Tuple item) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sendNotificationMessage");
        }

        // The item tuple must carry a "name" column for this lookup; the field value itself may be
        // null when it is undefined.
        int colIndex = item.getColIndexOrThrow("name");
        String itemName = item.getStringFieldOrNullIfUndefined(colIndex);
        // The count of 1 selects the single-item wording of the localized message, with the source
        // tag filled in; the ${NAME} placeholder is replaced next.
        String longMsg = mLocalization.getLanguageWithNumber("upload_item_blacklisted_long", mSourcePlugin.getTag(), 1);

        String replaceAll = StringUtil.replaceAll(longMsg, "${NAME}", itemName);

        ErrorNotification errorNotification =
                ErrorNotification.newInstance(mLocalization.getLanguage("notification_action_network"),
						replaceAll,
						ErrorNotification.PersistenceType.PERMANENT);
        errorNotification.send();
    }

    private boolean isMessageForThisSource(BlackListedItemMessage blacklistedItemMessage) {

        boolean ret = false;
        // If either sync source is null the message counts as not for this source, so no
        // notification is shown.
        if (mSourcePlugin.getSyncSource() != null && blacklistedItemMessage.getSyncSource() != null) {
            ret = mSourcePlugin.getSyncSource().equals(blacklistedItemMessage.getSyncSource());
        }
        return ret;
    }
}
