package com.gallavio.android.controller;

import android.content.Context;
import android.graphics.Color;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/**
 * This class manages the roaming notification bar, which communicates to the
 * user about the status of the roaming connection by means of messages by
 * colors and images:
 * <p>
 * - in the normal working mode, when data roaming is off, nothing is shown
 * - when data roaming is on and the roaming saver traffic light is off, we
 *   communicate to the user that the mobile connection is allowed in
 *   roaming and he should avoid costly connections.
 * - when data roaming is on and the roaming saver traffic light is on, we
 *   communicate to the user that the mobile connection is blocked in
 *   roaming, and he should enable it in the settings in order to allow
 *   communication.
 * - if data roaming is off, and there is mobile connectivity ready to work
 *   we do not show anything.
 * - if data roaming is off, and there is still no data connectivity
 *   available we show a message telling that there is no data connection.
 */
public class ConnectivityBarController extends NotificationBarController {

    private static final String TAG_LOG = ConnectivityBarController.class.getSimpleName();

    //simple default values to indicate what status the bar needs to show
    private static final String DONT_SHOW = null;

    //keep track of the condition for which we last showed the bar, to avoid reshowing
    //the roaming bar every time the connection changes slightly.
    private ConnectivityCondition lastConnectivityCondition = ConnectivityCondition.UNDEFINED;

    /**
     * Possible roaming and traffic light conditions, as evaluated by the
     * @see #refresh() method.
     */
    private enum ConnectivityCondition {
        ROAMING_ALLOWED,
        ROAMING_BLOCKED,
        NO_CONNECTION,
        CONNECTION_OK,
        UNDEFINED
    }

    public ConnectivityBarController(Context context) {
        super(context);

        Log.trace(TAG_LOG, "initialized roaming bar controller, registering on bus");
        // Connectivity changes always trigger a refresh. Configuration changes trigger one only
        // for the roaming server status type.
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);

        // Evaluates once at creation so the bar matches the current state before any bus message
        // arrives.
        refresh();
    }

    @Override
    public void receiveMessage(BusMessage message) {

        boolean refreshRequired;

        if(message instanceof ConnectivityChangeMessage) {
            refreshRequired = processConnectivityChangeMessage((ConnectivityChangeMessage) message);
        } else if (message instanceof Configuration.ConfigurationChangeMessage) {
            refreshRequired = processConfigurationChangeMessage((Configuration.ConfigurationChangeMessage) message);
        } else {
            // Unknown message types are logged and ignored without a refresh.
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Message received belongs to the wrong class: " + message.getClass().getSimpleName());
            }
            refreshRequired = false;
        }

        if (refreshRequired) {
            refresh();
        }
    }

    private boolean processConnectivityChangeMessage(ConnectivityChangeMessage message) {
        boolean refreshRequired;
        Log.debug(TAG_LOG, "Message received, it is a ConnectivityChangeMessage, we can use it to update status");
        // Every connectivity change triggers a refresh. Repeated conditions are filtered later in
        // refresh().
        refreshRequired = true;

        return refreshRequired;
    }

    private boolean processConfigurationChangeMessage(Configuration.ConfigurationChangeMessage message) {
        boolean refreshRequired;

        if (message.getType() == Configuration.CHANGE_ROAMING_SAVER) {
            Log.debug(TAG_LOG, "Message received, it is a ConfigurationChangeMessage due to a change in roaming server status, we can use it to update status");
            refreshRequired = true;
        } else {
            Log.debug(TAG_LOG, "Message received, it is a ConfigurationChangeMessage but unrelated to roaming server status, ignoring it");
            refreshRequired = false;
        }

        return refreshRequired;
    }

    @Override
    public void refresh() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refresh");
        }

        ConnectivityCondition newCondition;
        // Text stays DONT_SHOW (null) unless a branch picks a message. In that case the white
        // colours, NO_IMAGE and null listener are never used.
        String text = DONT_SHOW;
        int bgcolor = Color.WHITE;
        int fgcolor = Color.WHITE;
        Box image = CroutonContent.NO_IMAGE;
        CroutonContent.OnClickListener onClick = null;

        boolean hide = false;
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        
        // Roaming is checked first. The disconnected check applies only when not roaming.
        if (networkStatus.isDataConnectionOverNetworkRoaming()) {
            
            if (networkStatus.isDataRoamingEnable()) {
                // With data roaming enabled, the traffic light decides the message. Both roaming
                // messages open the roaming settings when tapped.
                if (isRoamingSaverTrafficLightRed()) {
                    newCondition = ConnectivityCondition.ROAMING_BLOCKED;
                    text = localization.getLanguage("roaming_bar_roaming_connections_blocked");
                    bgcolor = getContext().getResources().getColor(R.color.notificationbar_background_block_connections);
                    fgcolor = getContext().getResources().getColor(R.color.notificationbar_foreground_block_connections);
                    image = new Box(R.drawable.notification_warning);
                    onClick = openRoamingSettings;
                } else {
                    newCondition = ConnectivityCondition.ROAMING_ALLOWED;
                    text = localization.getLanguage("roaming_bar_roaming_connections_allowed");
                    bgcolor = getContext().getResources().getColor(R.color.notificationbar_background_allow_connections);
                    fgcolor = getContext().getResources().getColor(R.color.notificationbar_foreground_allow_connections);
                    image = new Box(R.drawable.notification_warning_inverse);
                    onClick = openRoamingSettings;
                }
            } else {
                //optimal condition: we are on data roaming but roaming is off, and we have an
                //active connection: no need to pollute the notification bar.
                newCondition = ConnectivityCondition.CONNECTION_OK;
                text = DONT_SHOW;
                hide = true;
            }
        } else {
            // The no-connection bar has no image and no click action.
            if (networkStatus.isDisconnected()) {
                //no connection, we show the no connection notification bar
                newCondition = ConnectivityCondition.NO_CONNECTION;
                text = localization.getLanguage("roaming_bar_no_connection");
                bgcolor = getContext().getResources().getColor(R.color.notificationbar_background_no_connection);
                fgcolor = getContext().getResources().getColor(R.color.notificationbar_foreground_no_connection);
                image = CroutonContent.NO_IMAGE;
                onClick = null;
            } else {
                //optimal condition: we are on non-roaming data connection but roaming is off, and we have an
                //active connection: no need to pollute the notification bar.
                newCondition = ConnectivityCondition.CONNECTION_OK;
                text = DONT_SHOW;
                hide = true;
            }
        }

        // lastConnectivityCondition starts as UNDEFINED, so the first refresh always counts as a
        // change. Any change hides the old bar before a new one is shown.
        if (newCondition != lastConnectivityCondition) {
            lastConnectivityCondition = newCondition;
            hide = true;
        }

        // When the condition is unchanged and a message applies, show() is called again without a
        // hide first.
        if (hide) {
            hide();
        } 
        // DONT_SHOW is null, so this reference check means a message text was chosen.
        if (text != DONT_SHOW) {
            //TODO if text is changing and a different color is required we might need to hide(), change color and show the new text
            show(text, bgcolor, fgcolor, image, onClick);
        }
    }

    protected Context getContext() {
        return context;
    }

    /**
     * The crouton is permanent and tagged CONNECTIVITY_WARNING, so it stays until hide() removes
     * that category.
     */
    protected void show(String text, int bgcolor, int fgcolor, Box image, CroutonContent.OnClickListener onClick) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "show " + text);
        }

        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        CroutonContent croutonContent = new CroutonContent(text, CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
        croutonContent.setBackgroundColor(bgcolor);
        croutonContent.setForegroundColor(fgcolor);
        croutonContent.setImage(image);
        croutonContent.setOnClickListener(onClick);
        croutonContent.setPermanent(true);
        displayManager.showCrouton(croutonContent);


    }

    private void hide() {
        Log.trace(TAG_LOG, "hide");
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        // Removes only connectivity warnings and leaves croutons of other categories.
        displayManager.hideAllCroutons(CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
    }

    /**
     * Tells whether the RoamingSaver traffic light is red. When red it means
     * the connection is blocked, otherwise it is allowed but maybe
     * costly. This method assumes to be called when roaming is on, and therefore checks the RoamingSaver traffic
     * light exclusively.
     *
     * @return true if the RoamingSaverTrafficLight is red, false otherwise.
     */
    private boolean isRoamingSaverTrafficLightRed(){
        // status 2: connections blocked
        return (Controller.getInstance().getConfiguration().getRoamingSaverStatus() == 2);

    }

    /**
     * Listener which handles the click event on roaming settings shortcut. This is default CroutonContent.OnClickListener
     * which allow to skip to roaming settings from roaming warning bar.
     */
    private final CroutonContent.OnClickListener openRoamingSettings = screen -> {
        ((AndroidDisplayManager) (Controller.getInstance().getDisplayManager())).showSpecificSettingLayout(R.id.settingsadvanced_layroaming);
        return true;
    };

}
