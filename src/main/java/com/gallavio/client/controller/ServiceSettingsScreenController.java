/*
 * Drives the settings screen from which a user turns on importing from one external service. The
 * screen calls the public option methods. When the service is already authorized, activation runs
 * at once on a background thread behind a progress dialog. Otherwise it first goes through the
 * authentication controller, whose completion callback refreshes the stored service and then
 * activates. Both paths report through activationSucceeded or activationFailed, which record
 * imported sources, notify the import monitor and the screen, show a localized message and start a
 * refresh of matching media sources. The screen and service fields are shared by these paths and
 * may be replaced or cleared while work is pending.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ServiceSettingsScreen;
import com.gallavio.concurrent.TaskType;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ServiceSettingsScreenController {

    private static final String TAG_LOG = ServiceSettingsScreenController.class.getSimpleName();
    
    /**
     * Set to null by onDestroy, so code that can run after the screen is gone checks it for null
     * first.
     */
    private ServiceSettingsScreen screen;
    /**
     * Not final because the post-authentication callback swaps in the freshly stored copy, so the
     * authorization state and imported sources read later are current.
     */
    private Service service;
    private final Controller controller;

    private final DisplayManager displayManager;
    private final Localization localization;
    private final ServicesImportMonitor importMonitor;

    /**
     * The display manager, localization and import monitor are fetched once here; the import
     * monitor may be null, which the success path tolerates.
     */
    public ServiceSettingsScreenController(ServiceSettingsScreen screen, Service service, Controller controller) {
        this.screen = screen;
        this.service = service;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        this.importMonitor = controller.getServicesImportMonitor();
    }
    
    public void onDestroy() {
        screen = null;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Reconnecting uses the same authorization flow as a first activation attempt, so a successful
     * reconnect also tries to activate the import.
     */
    public void reconnectOptionSelected() {
        triggerServiceAuthorization();
    }

    public void viewConnectionMenuOptionSelected() {
        // The target screen receives only the service name, under this key, and not the Service
        // object.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SERVICE_NAME_PARAM", service.getServiceName());
        displayManager.showScreenFromParent(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, screen, params);
    }

    public void activateImportSelected() {
        // With no connection the display manager shows the localized toast and nothing else
        // happens.
        if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
            if (isServiceAuthorized()) {
                // Use a separate thread, in order to show immediately the progress dialog
                // on the screen
                new Thread(new Runnable() {
                    public void run() {
                        int pdialogId = displayManager.showProgressDialog(screen, localization.getLanguage("message_please_wait"), null);

                        Exception activationException = new ActivateAction().run();
                        
                        displayManager.dismissProgressDialog(screen, pdialogId);
                        if (activationException != null) {
                            activationFailed(activationException);
                        } else {
                            activationSucceeded();
                        }
                    }
                }).start();
            } else {
                // Unauthorized services go through authentication first;
                // ActionToPerformAfterAuthentication then runs the activation itself, so the user
                // does not have to select it again.
                triggerServiceAuthorization();
            }
        }
    }

    /**
     * Returns the failure instead of throwing it, so both callers can choose the message; a null
     * result counts as success.
     */
    private class ActivateAction {
        public ActivateAction() {
        }

        public Exception run() {
            Exception ex = null;
            try {
                // Activation is requested only while the service has no imported sources, so a
                // service that already lists some skips the call and is treated as successfully
                // activated.
                if ((service.getImportedSources() == null) || (service.getImportedSources().isEmpty())) {
                    createExternalServiceHandler().activateImport(service);
                }
            } catch (Exception e) {
                ex = e;
                Log.error(TAG_LOG, "Failed to activate import", ex);
            }
            return ex;
        }
    }

    /**
     * The null check covers callbacks that finish after onDestroy.
     */
    private void invalidateMenu() {
        if (screen != null) {
            screen.invalidateMenu();
        }
    }

    private void triggerServiceAuthorization() {
        ServiceAuthenticatorScreenController authController = controller.getServiceAuthenticatorScreenController();
        authController.authenticateService(service, new ActionToPerformAfterAuthentication(service, controller, authController));
    }

    /**
     * Extends the authenticator's refresh-and-close callback so that, once authentication has
     * refreshed the external services, this controller can continue with activation.
     */
    private class ActionToPerformAfterAuthentication extends
            ServiceAuthenticatorScreenController.RefreshExternalServicesAndClose {

        private ActionToPerformAfterAuthentication(Service service, Controller appController,
                ServiceAuthenticatorScreenController serviceAuthenticatorScreenController) {
            super(service, appController, serviceAuthenticatorScreenController);
        }

        @Override
        public void onRefreshCompleted(boolean success) {
            Exception activationException = null;
            if (success) {
                // If the refresh succeeded we can continue to activate the service.
                // Make sure to refresh the service data in the screen in order to have
                // the updated authorization state when trying to determine the action
                // to be executed
                ServiceSettingsScreenController.this.service = getExternalServices().getService(service.getServiceName());
                activationException = new ActivateAction().run();
            }
            // The parent's completion handling runs before the menu is invalidated and before any
            // result message, whether or not the refresh succeeded.
            super.onRefreshCompleted(success);
            invalidateMenu();
            // activationException can only be set when success is true, so a failed refresh shows
            // neither message here.
            if (success && activationException == null) {
                activationSucceeded();
            } else if (activationException != null) {
                activationFailed(activationException);
            }
        }
    }

    /**
     * The view-connection option is offered only for authorized services.
     */
    public boolean getShowViewConnectionMenuOption() {
        return isServiceAuthorized();
    }

    public String getScreenTitle() {
        return service.getDisplayName();
    }

    private ExternalServices getExternalServices() {
        return controller.getExternalServices();
    }

    /**
     * Creates the external service handler
     */
    protected ExternalServiceHandler createExternalServiceHandler() {
        // Protected so a subclass can override it to supply a different handler; each activation
        // builds a new one.
        return new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), 0, TaskType.TYPE_LOCAL_OPERATION);
    }

    public String getActivationButtonText() {
        // The text is looked up per service name, and its ${SERVICE_NAME} placeholder is filled
        // with the display name.
        String text = localization.getLanguageWithService("service_settings_screen_activate_button",
                                                          service.getServiceName());
        return StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
    }

    public String getTitleText() {
        String text = localization.getLanguageWithService("service_settings_screen_title", service.getServiceName());
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        // The second placeholder takes the application's own localized service_name string.
        return StringUtil.replaceAll(text, "${APP_SERVICE_NAME}", localization.getLanguage("service_name"));
    }

    /**
     * Returned as looked up, with no placeholder substitution, unlike the title and button texts.
     */
    public String getDescriptionLine1Text() {
        String text = localization.getLanguageWithService("service_settings_screen_description_line1",
                                                          service.getServiceName());
        return text;
    }

    public String getDescriptionLine2Text() {
        String text = localization.getLanguageWithService("service_settings_screen_description_line2",
                                                          service.getServiceName());
        return text;
    }

    /**
     * The monitor event and the saved imported sources come before the import monitor and screen
     * are told. The screen is hidden before the success message and the refresh start.
     */
    private void activationSucceeded() {
        sendActivationEventToMonitor();
        // Once these imported sources are saved, a later ActivateAction skips activation for this
        // service.
        addImportedSourcesToExternalServices();
        if (importMonitor != null) {
            importMonitor.importStarted(service);
        }
        if (screen != null) {
            screen.setImportActivatedResult(true);
        }
        displayManager.hideScreen(screen);
        showActivationSucceededMessage();
        triggerRefresh();
    }

    private void sendActivationEventToMonitor() {
        Localization localization = controller.getLocalization();
        HashMap<String, String> extras = new HashMap<String, String>();
        // The keys as well as the action value are localized strings, so the report carries
        // whatever those entries hold.
        extras.put(localization.getLanguage("monitor_tag_cloud"), service.getServiceName());
        extras.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_enable"));
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_xcloud"), extras);
    }

    private void activationFailed(final Exception ex) {
        // Only the one SapiException code matched in isProcessingError gets the separate message;
        // every other failure, including non-Sapi exceptions, gets the generic one.
        if (isProcessingError(ex)) {
            showActivationFailedProcessingMessage();
        } else {
            showActivationFailedMessage();
        }
    }

    private boolean isProcessingError(Exception ex) {
        // instanceof is false for null, so a null exception is not a processing error.
        if (ex instanceof SapiException) {
            String exCode = ((SapiException)ex).getCode();
            if ("EXT-SRV-1015".equals(exCode)) {
                return true;
            }
        }
        return false;
    }

    private void showActivationSucceededMessage() {
        String message = localization.getLanguageWithService("service_settings_screen_activate_succeeded_message",
                                                             service.getServiceName());
        message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
        displayManager.showMessage(screen, message);
    }

    private void showActivationFailedMessage() {
        String message = localization.getLanguageWithService("service_settings_screen_activate_failed_message",
                                                             service.getServiceName());
        displayManager.showMessage(screen, message);
    }

    private void showActivationFailedProcessingMessage() {
        // Unlike the generic failure message, this one has ${SERVICE_NAME} filled with the display
        // name.
        String message = localization.getLanguageWithService("service_settings_screen_activate_failed_deletioninprogress_message",
                                                             service.getServiceName());
        message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
        displayManager.showMessage(screen, message);
    }

    private void triggerRefresh() {
        // The same filter as addImportedSourcesToExternalServices selects the plugins, so the
        // refresh covers exactly the sources whose media types were just recorded.
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        Enumeration<SourcePlugin> sources = controller.getRefreshablePluginManager().getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin sourcePlugin = sources.nextElement();
            // Only enabled, working media sources with a metadata table and a
            // GallavioMediaSyncSource that lists this service name among its supported origins are
            // refreshed.
            if (sourcePlugin.isMedia() && sourcePlugin.getMetadataTable() != null
                    && sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {
                GallavioMediaSyncSource fmss = (GallavioMediaSyncSource) sourcePlugin.getSyncSource();
                if (fmss.getSupportedOrigins().contains(service.getServiceName())) {
                    plugins.add(sourcePlugin);
                }
            }
        }
        // Starts one manual refresh of the collected plugins; the list is empty when no source
        // supports this service.
        controller.getRefreshTrigger().start("manual", plugins, 100L);
    }

    /**
     * Walks the enabled, working media sources whose sync source lists this service name among its
     * supported origins and adds each of their SAPI media types to the service. It saves the
     * service once after the loop. For example, one matching source reporting two types adds two
     * entries. With no matching source, the service is saved unchanged.
     */
    private void addImportedSourcesToExternalServices() {
        Enumeration<SourcePlugin> sources = controller.getRefreshablePluginManager().getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin sourcePlugin = sources.nextElement();
            if (sourcePlugin.isMedia() && sourcePlugin.getMetadataTable() != null
                    && sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {
                GallavioMediaSyncSource fmss = (GallavioMediaSyncSource) sourcePlugin.getSyncSource();
                if (fmss.getSupportedOrigins().contains(service.getServiceName())) {
                    Vector<String> types = sourcePlugin.getSapiMediaTypes();
                    for (String type : types) {
                        service.addImportedSource(type);
                    }
                }
            }
        }
        getExternalServices().saveService(service);
    }

    /**
     * Reads the flag from the current service field, which may have been replaced after
     * authentication.
     */
    private boolean isServiceAuthorized() {
        return service.getIsAuthorized();
    }
}
