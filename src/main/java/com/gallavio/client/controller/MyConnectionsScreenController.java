/*
 * Drives the My Connections screen: it gives the screen the list of cloud services when it is
 * built, supplies localized title text and persists the screen's checkbox state. When a service is
 * pressed, it opens the service's view screen if any of its sources is imported for the gallery
 * plugin's SAPI media types. Otherwise it opens the settings screen. The lifecycle callbacks do
 * nothing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.MyConnectionsScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class MyConnectionsScreenController implements ScreenController {

    private static final String TAG_LOG = MyConnectionsScreenController.class.getSimpleName();

    private final MyConnectionsScreen screen;
    private final Controller controller;
    private final Configuration configuration;
    private final Localization localization;
    private final DisplayManager displayManager;
    /**
     * Looked up once at construction; its media types decide whether a service counts as imported.
     */
    private final RefreshablePlugin galleryPlugin;

    /**
     * Name of the last service opened in the view screen; null until showViewServiceScreen runs.
     */
    private String serviceName;

    public MyConnectionsScreenController(MyConnectionsScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.galleryPlugin = controller.getRefreshablePluginManager()
                .getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
        // The service list is pushed to the screen once, here, and the empty onResume does not
        // refresh it.
        screen.setMyConnections(ServicesUtils.getCloudServices(controller));
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume(Screen caller) {
    }

    @Override
    public void onDestroy() {
    }

    public String getScreenTitle() {
        return controller.getLocalization().getLanguage("menu_my_connections");
    }

    public String getHeaderTitleText() {
        String text = localization.getLanguage("my_connections_header_title");
        // Substitutes the localized application name for each "${APP_NAME}" placeholder in the
        // header text.
        return StringUtil.replaceAll(text, "${APP_NAME}", localization.getLanguage("app_name"));
    }

    public void showSettingServiceScreen(Service service) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The settings screen receives only the service name, with no parent view parameter.
        params.put("SERVICE_NAME_PARAM", service.getServiceName());
        displayManager.showScreenFromParent(Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID,
                screen,
                params);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void showViewServiceScreen(Service service) {
        serviceName = service.getServiceName();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SERVICE_NAME_PARAM", serviceName);
        // The parent screen is passed as the enum ordinal, not the enum value.
        params.put("PARENT_VIEW_PARAM", Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID.ordinal());
        displayManager.showScreenFromParent(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID,
                screen,
                params);
    }

    public void setCheckboxStatus(boolean isChecked) {
        if (isChecked) {
            configuration.setMyConnectionsCheckBoxStatus(true);
        } else {
            configuration.setMyConnectionsCheckBoxStatus(false);
        }
        // Saved immediately, so each toggle is written to configuration storage.
        configuration.save();
    }

    public boolean isServiceImported(Service service) {
        // A null service counts as not imported instead of failing.
        return service != null
                && service.getIsAnySourceImported(galleryPlugin.getSapiMediaTypes());
    }

    public void servicePressed(Service service) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "servicePressed: " + service.getServiceName());
        }
        boolean isImported = isServiceImported(service);
        // Imported services open the view screen and record serviceName; all others open the
        // settings screen.
        if (isImported) {
            showViewServiceScreen(service);
        } else {
            showSettingServiceScreen(service);
        }
    }
}
