/*
 * Chooses which media set manager to hand out by comparing the server's SAPI version with 19.5.0.
 * getNewInstance wires the factory from the Controller singleton's configuration and localization,
 * and builds a fresh SapiHandler from the configuration's credentials provider.
 * getMediaSetSapiManager then builds a new manager on each call. The v19 manager also receives the
 * localization, configuration and plugin it needs for default descriptions.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.Version;

public class MediaSetSapiManagerFactory {

    // Minimum server version to be able to use the new media set interface
    private static final String MIN_NEW_SERVER_VERSION = "19.5.0";

    private final ServerCaps serverCaps;
    private final SapiHandler sapiHandler;
    private final Localization localization;
    private final Configuration configuration;
    private final RefreshablePlugin refreshablePlugin;

    private static final String TAG_LOG = MediaSetSapiManagerFactory.class.getSimpleName();

    public static MediaSetSapiManagerFactory getNewInstance(RefreshablePlugin refreshablePlugin) {
        Controller controller = Controller.getInstance();
        Configuration config = Controller.getInstance().getConfiguration();

        // Each factory made here gets its own SapiHandler, shared by every manager it later
        // creates.
        SapiHandler sapiHandler = new SapiHandler(config, config.getCredentialsProvider());
        return new MediaSetSapiManagerFactory(ServerCaps.from(config), sapiHandler, controller.getLocalization(),
                config, refreshablePlugin);
    }

    public MediaSetSapiManagerFactory(ServerCaps serverCaps, SapiHandler sapiHandler, Localization localization,
                                      Configuration configuration, RefreshablePlugin refreshablePlugin) {
        this.serverCaps = serverCaps;
        this.sapiHandler = sapiHandler;
        this.localization = localization;
        this.configuration = configuration;
        this.refreshablePlugin = refreshablePlugin;
    }

    public IMediaSetSapiManager getMediaSetSapiManager() {
        IMediaSetSapiManager mediaSetSapiManagerS;
        try {
            Version currentSapiVersion = serverCaps.getSapiVersion();
            Version minNewServerVersion = new Version(MIN_NEW_SERVER_VERSION);
            // Versions equal to or above 19.5.0 get the newer manager. For example, 19.5.0
            // compares to 0, while 19.4.9 compares to a negative value and goes to the v19 branch,
            // so the else covers every lower version.
            if (currentSapiVersion.compareTo(minNewServerVersion) >= 0) {
                Log.debug(TAG_LOG, () -> "Going to use MediaSetSapiManager object. This means that server version is >= 19.5");
                mediaSetSapiManagerS = new MediaSetSapiManager(sapiHandler);
            } else {
                Log.debug(TAG_LOG, () -> "Going to use MediaSetSapiManager_v19 object. This means that server version is <= 19.0");
                mediaSetSapiManagerS = new MediaSetSapiManager_v19(sapiHandler, localization, configuration, refreshablePlugin);
            }
        } catch (Exception ex) {
            // Any failure reading or comparing the version, such as a null version object, falls
            // back to the v19 manager instead of failing.
            Log.error(TAG_LOG, () -> "Error checking the sapi version: return the IMediaSetSapiManager implementation for server 19.0.0", ex);
            mediaSetSapiManagerS = new MediaSetSapiManager_v19(sapiHandler, localization, configuration, refreshablePlugin);
        }

        return mediaSetSapiManagerS;
    }
}
