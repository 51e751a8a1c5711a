/*
 * Drives the screen that shows an external service connection and lets the user disconnect it.
 * Disconnection is refused while the import monitor reports an import in progress. Otherwise it
 * needs a connection and a yes/no confirmation, after which a background thread cancels pending
 * cloud downloads, revokes authorization, reports to the monitor and schedules label syncs. On
 * success the service is refreshed, and the refresh callback clears its imported sources, marks it
 * unauthorized and saves it, then hides the screen and optionally opens the settings screen. On
 * failure a localized message is shown.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.CancelCloudTasksMessage;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ServiceInfoScreen;
import com.gallavio.concurrent.TaskType;
import com.gallavio.sapisync.SapiException;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServiceViewConnectionScreenController {

    private static final String TAG_LOG = ServiceViewConnectionScreenController.class.getSimpleName();

    /**
     * Set to null by onDestroy, after which getScreen returns null.
     */
    private ServiceInfoScreen screen;
    private final Service service;
    private final Controller controller;

    private final DisplayManager displayManager;
    private final Localization localization;
    /**
     * Boxed from the constructor's primitive argument, so it is never null when unboxed in the
     * refresh callback.
     */
    private final Boolean showSettingsAfterDisconnection;
    private final ServicesImportMonitor importMonitor;

    public ServiceViewConnectionScreenController(ServiceInfoScreen screen, Service service,
            boolean showSettingsAfterDisconnection, Controller controller) {
        this.screen = screen;
        this.service = service;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        this.showSettingsAfterDisconnection = showSettingsAfterDisconnection;
        this.importMonitor = controller.getServicesImportMonitor();
    }
    
    public void onDestroy() {
        screen = null;
    }

    public Screen getScreen() {
        return screen;
    }

    public String getScreenTitle() {
        String title = localization.getLanguage("service_viewconnection_screen_title");
        return StringUtil.replaceAll(title, "${SERVICE_NAME}", service.getDisplayName());
    }

    public void disconnectMenuOptionSelected() {
        // The import check comes first and needs no connection, so an in-progress import always
        // blocks disconnection with its own message.
        if (isImportInProgress()) {
            String message = localization.getLanguage("service_viewconnection_screen_disconnect_failed_importinprogress_message");
            message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
            displayManager.showMessage(screen, message);
        } else {
            if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                String message = localization.getLanguage("service_viewconnection_screen_disconnect_confirmation_message");
                message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
                // Only the yes answer has an action; declining runs nothing.
                displayManager.askYesNoQuestion(screen, message, new Runnable() {
                    public void run() {
                        disconnect();
                    }
                }, null, 0);
            }
        }
    }

    private boolean isImportInProgress() {
        // Without an import monitor no import counts as in progress, so disconnection is allowed.
        return importMonitor != null ? importMonitor.isImportInProgress(service) : false;
    }

    /**
     * The connection is checked again here because this method is public and runs after the
     * confirmation, which can come well after the first check.
     */
    public void disconnect() {
        if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
            new DisconnectThread().start();
        }
    }

    /**
     * Runs off the caller's thread so the progress dialog can show while the work happens; the
     * dialog id is kept to dismiss it on either outcome.
     */
    private class DisconnectThread extends Thread {
        @Override
        public void run() {
            int pdialogId = displayManager.showProgressDialog(screen, localization.getLanguage("message_please_wait"), null);
            Exception exception = null;
            try {
                // The steps run in this order, and the first exception skips the rest. A failed
                // revocation therefore sends no monitor event and schedules no label sync, while
                // cloud downloads have already been cancelled.
                removeCloudItemsFromDownloadMonitor();
                createExternalServiceHandler().revokeServiceAuthorization(service);
                sendDeactivationEventToMonitor();
                scheduleLabelRefresh();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to revoke service authorization", ex);
                exception = ex;
            }
            if (exception == null) {
                // On success, update the service state
                controller.getExternalServices().refreshService(service.getServiceName(), new ExternalServices.RefreshListener() {
                    public void onRefreshStarted() {
                    }
                    public void onRefreshCompleted(boolean success) {
                        // Clear the imported sources and mark the service as no longer authorized
                        service.setImportedSources(new Vector<String>());
                        service.setIsAuthorized(false);
                        controller.getExternalServices().saveService(service);
                        screen.setAccountDisconnectionResult(true);
                        displayManager.dismissProgressDialog(screen, pdialogId);
                        displayManager.hideScreen(screen);
                        // When the caller asked for it, the settings screen is reopened for this
                        // service, passing only its name.
                        if (showSettingsAfterDisconnection) {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("SERVICE_NAME_PARAM", service.getServiceName());
                            displayManager.showScreen(Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID, params);
                        }
                    }
                });
            } else {
                String message;
                // The one SapiException code matched by isProcessingError reuses the
                // import-in-progress message; any other failure gets the generic message, which
                // has no placeholder.
                if (isProcessingError(exception)) {
                    message = localization.getLanguage("service_viewconnection_screen_disconnect_failed_importinprogress_message");
                    message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
                } else {
                    message = localization.getLanguage("service_viewconnection_screen_disconnect_failed_message");
                }
                displayManager.dismissProgressDialog(screen, pdialogId);
                displayManager.showMessage(screen, message);
            }
        }

        /**
         * Groups the downloading item ids per refreshable plugin id, keeping those whose metadata
         * tuple fails the MediaMetadataUtils item check, then sends them in one bus message. The
         * message is sent even when the map is empty. For example, a plugin 3 downloading items 10
         * and 11, where only 11 passes the check, yields {3: {10}}.
         */
        private void removeCloudItemsFromDownloadMonitor() {
            DownloadMonitor monitor = controller.getDownloadMonitor();
            Map<Integer, ArrayList<Long>> monitorList = monitor.getDownloadingList();
            Map<Integer, Set<Long>> itemsToCancel = new HashMap<Integer, Set<Long>>();
            for (Integer refreshablePluginId: monitorList.keySet()) {
                RefreshablePlugin refreshablePlugin = controller.getRefreshablePluginManager().getRefreshablePlugin(refreshablePluginId);
                Table metaData = refreshablePlugin.getMetadataTable();
                List<Long> itemIds = monitorList.get(refreshablePluginId);
                for (Long id : itemIds) {
                    Tuple tuple = MediaMetadataUtils.retrieveItemTuple(id, metaData);
                    if (!MediaMetadataUtils.isOneMediaHubItem(tuple)) {
                        // A plugin's set is created on its first cancelled item, so plugins with
                        // nothing to cancel get no entry.
                        Set<Long> cancelledItems = itemsToCancel.get(refreshablePluginId);
                        if (cancelledItems == null) {
                            Set<Long> newItems = new HashSet<Long>();
                            newItems.add(id);
                            itemsToCancel.put(refreshablePluginId, newItems);
                        } else {
                            cancelledItems.add(id);
                        }
                    }
                }
            }
            Bus.getInstance().sendMessage(new CancelCloudTasksMessage(itemsToCancel));
        }
    }

    public String getIntroText() {
        return localization.getLanguage("service_viewconnection_screen_intro");
    }

    public String getAccountName() {
        return service.getAccountName();
    }

    public String getDescriptionText() {
        // Looked up per service name, with ${SERVICE_NAME} filled by the display name.
        String text = localization.getLanguageWithService("service_viewconnection_screen_description",
                                                          service.getServiceName());
        return StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
    }

    /**
     * Creates the external service handler
     */
    protected ExternalServiceHandler createExternalServiceHandler() {
        // Protected so a subclass can supply a different handler; a new handler is built for each
        // disconnect.
        return new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), 0, TaskType.TYPE_LOCAL_OPERATION);
    }

    // Syncs the labels several times, with increasing delays
    private void scheduleLabelRefresh() {
        // Four syncs run 2, 5, 8 and 15 seconds after scheduling, on one dedicated thread.
        // shutdown stops new submissions, but by default the already scheduled delayed tasks still
        // run, and the thread ends after the last one.
        ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor();
        ex.schedule(() -> Controller.getInstance().getLabelsSyncManager().sync(), 2, TimeUnit.SECONDS);
        ex.schedule(() -> Controller.getInstance().getLabelsSyncManager().sync(), 5, TimeUnit.SECONDS);
        ex.schedule(() -> Controller.getInstance().getLabelsSyncManager().sync(), 8, TimeUnit.SECONDS);
        ex.schedule(() -> Controller.getInstance().getLabelsSyncManager().sync(), 15, TimeUnit.SECONDS);
        ex.shutdown();
    }

    /**
     * Failures are logged and swallowed so that a monitor error does not turn a completed
     * revocation into a failed disconnect, and the label syncs are still scheduled.
     */
    private void sendDeactivationEventToMonitor() {
        try {
            Localization localization = controller.getLocalization();
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put(localization.getLanguage("monitor_tag_cloud"), service.getServiceName());
            extras.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_disable"));
            displayManager.reportToMonitor(localization.getLanguage("monitor_tag_xcloud"), extras);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to send deactivation event to monitor", ex);
        }
    }

    private boolean isProcessingError(Exception ex) {
        // A null or non-Sapi exception is never a processing error.
        if (ex instanceof SapiException) {
            String exCode = ((SapiException)ex).getCode();
            if ("EXT-SRV-1015".equals(exCode)) {
                return true;
            }
        }
        return false;
    }
}
