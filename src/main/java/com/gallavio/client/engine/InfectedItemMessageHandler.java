/*
 * Turns an infected-item bus message into a permanent error notification. When the message's sync
 * source belongs to a registered source plugin and the item name is non-empty, the detail text is
 * localized for that source and names the item; otherwise a generic text without the name is used.
 * The handler asks not to run on a separate thread.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Enumeration;

public class InfectedItemMessageHandler implements BusMessageHandler {
    private static final String TAG_LOG = InfectedItemMessageHandler.class.getSimpleName();
    
    private Localization localization;
    private RefreshablePluginManager refreshablePluginManager;
    
    public InfectedItemMessageHandler(Controller controller) {
        this.localization = controller.getLocalization();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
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
        
        // Any other message type is ignored apart from the debug line above.
        if (message instanceof InfectedItemMessage) {
            InfectedItemMessage infectedItemMessage = (InfectedItemMessage)message;
            String itemName = infectedItemMessage.getItemName();
            SyncSource syncSource = infectedItemMessage.getSyncSource();
            sendNotificationMessage(itemName, syncSource);
        }
    }
    
    /**
     * Check if this handler messages should be run on a separate thread.
     * 
     * @return true if the messages to be handled by this handler can run on a separate thread.
     */
    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
    
    private void sendNotificationMessage(String itemName, SyncSource syncSource) {
        // The action label stays the same whichever detail text is chosen below.
        String action = localization.getLanguage("notification_action_infected_item");
        String detailedMessage;
        
        SourcePlugin sourcePlugin = findSourcePluginFromSyncSource(syncSource);
        // Both a matching plugin and a non-empty name are needed: the per-source text is looked up
        // by the plugin's tag and then has ${ITEM_NAME} replaced by the name.
        if (sourcePlugin != null && itemName != null && !itemName.isEmpty()) {
            detailedMessage = localization.getLanguageWithSource("infected_item_notification_detailed_message", sourcePlugin.getTag());
            detailedMessage = StringUtil.replaceAll(detailedMessage, "${ITEM_NAME}", itemName);
        } else {
            // just send a message without the item's name
            detailedMessage = localization.getLanguage("infected_item_notification_generic_message");
        }
        
        ErrorNotification.newInstance(action, detailedMessage, ErrorNotification.PersistenceType.PERMANENT).send();
    }
    
    /**
     * Compares each registered plugin's sync source by identity (==), not equals, so only the very
     * instance carried in the message matches; null plugins are skipped, and a null source or no
     * match gives null.
     */
    private SourcePlugin findSourcePluginFromSyncSource(SyncSource syncSource) {
        if (syncSource != null) {
            Enumeration<SourcePlugin> sourcePlugins = refreshablePluginManager.getRegisteredSources();
            while (sourcePlugins.hasMoreElements()) {
                SourcePlugin sourcePlugin = sourcePlugins.nextElement();
                if ((sourcePlugin != null) && (sourcePlugin.getSyncSource() == syncSource)) {
                    return sourcePlugin;
                }
            }
        }
        return null;
    }
    
}
