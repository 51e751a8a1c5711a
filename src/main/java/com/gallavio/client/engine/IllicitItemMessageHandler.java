package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class IllicitItemMessageHandler implements BusMessageHandler {
    private static final String TAG_LOG = IllicitItemMessageHandler.class.getSimpleName();
    
    private Localization localization;
    
    public IllicitItemMessageHandler(Controller controller) {
        this.localization = controller.getLocalization();
    }
    
    /**
     * Receives a message from the bus and handle it.
     * 
     * @param message
     *            a BusMessage to be handled
     */
    @Override
    public void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage " + message);
        }
        
        // Messages of any other type are ignored.
        if (message instanceof IllicitItemMessage) {
            IllicitItemMessage illicitItemMessage = (IllicitItemMessage)message;
            String itemName = illicitItemMessage.getItemName();
            sendNotificationMessage(itemName);
        }
    }
    
    /**
     * Check if this handler messages should be run on a separate thread.
     * 
     * @return true if the messages to be handled by this handler can run on a separate thread.
     */
    @Override
    public boolean runOnSeparateThread() {
        // Messages for this handler are not requested on a separate thread.
        return false;
    }
    
    private void sendNotificationMessage(String itemName) {
        String detailedMessage;
        // A null or empty item name falls back to the generic text without the placeholder.
        if (itemName != null && !itemName.isEmpty()) {
            // Replaces every "${ITEM_NAME}" occurrence, e.g. with "a.jpg".
            detailedMessage = StringUtil.replaceAll(localization.getLanguage("illicit_item_notification_detailed_message"), 
                    "${ITEM_NAME}", itemName);
        } else {
            detailedMessage = localization.getLanguage("illicit_item_notification_generic_message");
        }
        
        // The notification is marked as permanent.
        ErrorNotification.newInstance(localization.getLanguage("notification_action_illicit_item"), detailedMessage,
                ErrorNotification.PersistenceType.PERMANENT).send();
    }
    
}
