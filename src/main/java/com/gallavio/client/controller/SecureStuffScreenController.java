/*
 * Feeds a screen that shows how many gallery and music items are protected and unprotected. Counts
 * come from UnprotectedItemsNotifier for each source plugin, and updateLabel pushes them into the
 * screen's message, counter, icon background and buttons. Once registered on the bus, scan start
 * and completion messages toggle a source's progress state and refresh its counts. Metadata
 * messages refresh a source only when they concern its excluded table. loadDataFromDb refreshes
 * both sources at once.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SecureStuffScreen;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.List;

public class SecureStuffScreenController implements ScreenController, BusMessageHandler {

    private final SecureStuffScreen screen;

    private final Controller controller;
    private final Configuration configuration;
    private final Localization localization;
    private final DisplayManager displayManager;

    private final UnprotectedItemsNotifier unprotectedItemsNotifier;

    private final RefreshablePluginManager refreshablePluginManager;

    private final RefreshablePlugin galleryRefreshablePlugin;
    private final RefreshablePlugin musicRefreshablePlugin;

    public SecureStuffScreenController(SecureStuffScreen screen, Controller controller) {
        this.screen = screen;

        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.unprotectedItemsNotifier = new UnprotectedItemsNotifier(controller);
        this.refreshablePluginManager = controller.getRefreshablePluginManager();

        // Both plugins are kept only for their labels in the source row tags.
        galleryRefreshablePlugin = controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
        musicRefreshablePlugin = controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.MUSIC_ID);

    }

    /**
     * Must be paired with unregisterToBusService; showSelectiveUploadScreen unregisters on its
     * own.
     */
    public void registerToBusService() {
        BusService.registerMessageHandler(ScanMessage.class, this);
        BusService.registerMessageHandler(MetadataBusMessage.class, this);
        BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    public void unregisterToBusService() {
        BusService.unregisterMessageHandler(ScanMessage.class, this);
        BusService.unregisterMessageHandler(MetadataBusMessage.class, this);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    public String getScreenTitle() {
        return controller.getLocalization().getLanguage("thisdevice_secure_title");
    }

    public void startScan() {
        unprotectedItemsNotifier.triggerMediaScan(false);
    }

    public void receiveMessage(BusMessage message) {
        // Scan codes other than 0 and 1 are ignored.
        if (message instanceof ScanMessage) {
            ScanMessage sm = (ScanMessage) message;
            // code 0: scan started, code 1: scan completed
            if (sm.getCode() == 0) {
                scanStarted(sm.getSourcePlugin());
            } else if (sm.getCode() == 1) {
                scanCompleted(sm.getSourcePlugin());
            }
        } else if (message instanceof MetadataBusMessage) {
            MetadataBusMessage m = (MetadataBusMessage) message;
            // Check that the received message is the one we are waiting for. It may
            // be a message with the stats for another source
            if ((m.getRefreshablePlugin() instanceof SourcePlugin) &&
                    ((SourcePlugin)m.getRefreshablePlugin()).getExcludedMetadataTable() == m.getTable()) {
                updateLabel(m.getRefreshablePlugin().getId());
            }
        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            List<MetadataBusMessage> messages = ((MetadataMultipleOperationsBusMessage) message).getMetadataBusMessages();
            if (!messages.isEmpty()) {
                // Only the first message is handled
                MetadataBusMessage m = ((MetadataMultipleOperationsBusMessage) message).getMetadataBusMessages().get(0);
                // Recursing into the single-message branch applies the same excluded-table filter
                // to the forwarded message.
                receiveMessage(m);
            }
        }

    }

    private void scanStarted(SourcePlugin source) {
        screen.setSourceSyncInProgress(source.getId(), true);
    }

    private void scanCompleted(SourcePlugin source) {
        screen.setSourceSyncInProgress(source.getId(), false);
        updateLabel(source.getId());
    }

    public int getUnsecuredItems(int sourceId) {
        // Resolves the source plugin by id on every call; the counting itself is done by the
        // notifier.
        return unprotectedItemsNotifier.computeUnprotectedItemsCount(controller.getRefreshablePluginManager().getSourcePlugin(sourceId));
    }

    public int getSecuredItems(int sourceId) {
        return unprotectedItemsNotifier.computeProtectedItemsCount(controller.getRefreshablePluginManager().getSourcePlugin(sourceId));
    }

    public boolean isUnprotectedItems() {
        return configuration.isSecureStuffHasUnprotectedItem();
    }

    public String thisDeviceHeaderTitleUnsecuredText() {
        return localization.getLanguage("thisDevice_header_title_unsecured");
    }

    public String getHeaderMessageUnsecuredText() {
        return localization.getLanguage("thisDevice_header_message_unsecured");
    }

    public String getHeaderTitleSecuredText() {
        return localization.getLanguage("thisDevice_header_title_secured");
    }

    public String getHeaderMessageSecuredText() {
        return localization.getLanguage("thisDevice_header_message_secured");
    }

    public String getSourcesRowWidgetTagGallery() {
        return galleryRefreshablePlugin.getLabel();
    }

    public String getSourcesRowWidgetTagMusic() {
        return musicRefreshablePlugin.getLabel();
    }

    public void showSelectiveUploadScreen(RefreshablePlugin refreshablePlugin) {
        // After the upload screen is shown, bus updates stop until registerToBusService is called
        // again. The tag is lowercased for the analytics report.
        displayManager.showScreen(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, refreshablePlugin);
        unregisterToBusService();
        screen.reportUploadToAnalytics(refreshablePlugin.getTag().toLowerCase());
    }

    public void setCheckboxStatus(boolean checked) {

        if (checked) {
            configuration.setSecureStuffAlertCheckBoxEnabled(true);
        } else {
            configuration.setSecureStuffAlertCheckBoxEnabled(false);
        }
        // Saved immediately so the alert setting persists.
        configuration.save();
        controller.getMainScreenController();
    }

    public boolean runOnSeparateThread() {

        return true;
    }

    public String getThisDeviceSourcesTitleCounter(int unprotectedItemsCount) {
        return localization.getLanguageWithNumber("thisDevice_body_source_advice_unsecure", unprotectedItemsCount);
    }

    /**
     * The conditions are checked in order, and a later match overwrites an earlier message. With 1
     * secured and 0 unsecured, the third branch builds the text and substitutes ${N} with 1. The
     * fourth branch then also matches and rebuilds the text with getLanguageWithNumber, and that
     * result is returned. Negative counts match no branch, so null is returned.
     */
    public String getSourceMessage(int sourceId, int securedItemsCount, int unsecuredItems) {
        String message = null;

        if (securedItemsCount == 0 && unsecuredItems == 0) {
            message = localization.getLanguage("thisDevice_body_source_advice_none_found_to_secured");
        }
        if (securedItemsCount == 0 && unsecuredItems > 0) {
            message = localization.getLanguage("thisDevice_body_source_advice_none_secured");
        }
        if (securedItemsCount == 1 && unsecuredItems == 0) {
            message = localization.getLanguageWithNumber("thisDevice_body_source_full_secured",
                    refreshablePluginManager.getSourcePlugin(sourceId).getTag(), 1);
            message = StringUtil.replaceAll(message, "${N}",
                    String.valueOf(securedItemsCount));
        }
        // Covers any positive secured count with nothing unsecured.
        if (securedItemsCount > 0 && unsecuredItems == 0) {
            message = localization.getLanguageWithNumber("thisDevice_body_source_full_secured",
                    refreshablePluginManager.getSourcePlugin(sourceId).getTag(), securedItemsCount);
        }
        if (securedItemsCount > 0 && unsecuredItems > 0) {
            message = localization.getLanguageWithNumber("thisDevice_body_source_advice_secure", securedItemsCount);
        }
        return message;
    }

    public void onPause() {

    }

    public void onResume(Screen screen) {

    }

    public void onDestroy() {

    }

    public void loadDataFromDb() {
        // gallery and music plugin ids
        int[] sourceIds = { RefreshablePluginManager.GALLERY_ID, RefreshablePluginManager.MUSIC_ID };
        for (int sourceId : sourceIds) {
            updateLabel(sourceId);
        }
    }

    /**
     * Recounts both numbers on every call. For example, 5 secured and 0 unsecured gives a counter
     * of 0, an icon flag of false and button flags of (true, false).
     */
    protected void updateLabel(int sourceId) {
        int secured = getSecuredItems(sourceId);
        int unsecured = getUnsecuredItems(sourceId);
        screen.setSourceMessage(sourceId, secured, unsecured);
        screen.setSourceTitleCounter(sourceId, unsecured);
        screen.setSourceIconBackground(sourceId, unsecured > 0);
        screen.setSourceButtons(sourceId, secured>0, unsecured > 0);
    }

    public void showWatchFoldersSelectionScreen() {
        controller.getDisplayManager().showScreen(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
    }

}
