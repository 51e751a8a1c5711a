/*
 * Decides whether to show the "my connections" notification. isEnabled holds only when the
 * configuration checkbox is on and at least one cloud service has imported none of the origins
 * that the gallery source plugin supports. trigger then runs the callback, which by default logs
 * and asks the notification controller to show the notification.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.util.Vector;

public class UnconnectedServiceNotifier extends NotificationTrigger {

    private static final String TAG_LOG = UnconnectedServiceNotifier.class.getSimpleName();

    public UnconnectedServiceNotifier(Controller controller) {
        // The default callback only logs and delegates to the notification controller, so tests or
        // callers can pass their own callback through the second constructor instead.
        this(controller, new NotificationTriggerCallback(() -> {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Showing unconnected service notification");
            }
            NotificationController notificationController = controller.getNotificationController();
            notificationController.showNotificationMyConnections();

        }, true));
    }

    public UnconnectedServiceNotifier(Controller controller, NotificationTriggerCallback callback) {
        super(controller, callback);
    }

    @Override
    public void trigger() {
        triggerCallback();
    }

    @Override
    public boolean isEnabled() {
        // The checkbox is tested first, so with it off the `&&` short-circuits and no cloud
        // service is inspected.
        return controller.getConfiguration().isMyConnectionsCheckBoxEnabled() &&
                isAtLeastOneServiceNotConnected();
    }


    /**
     * Stops at the first service whose gallery sources are not imported; an empty service list
     * gives false, so the notifier stays disabled.
     */
    private boolean isAtLeastOneServiceNotConnected() {
        boolean result = false;
        Vector<Service> cloudServices = ServicesUtils.getCloudServices(controller);
        for(Service service: cloudServices) {
            if(!isServiceGallerySourcesImported(service)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isServiceGallerySourcesImported(Service service) {
        // Starts as false, so a null service counts as not imported and makes
        // isAtLeastOneServiceNotConnected return true.
        boolean result = false;

        SourcePlugin galleryPlugin = controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        if (service != null) {
            result = service.getIsAnySourceImported(galleryPlugin.getSupportedOrigins());
        }
        return result;

    }
}
