/*
 * Reacts to a profile push by scheduling a network operation that reloads the user profile through
 * a ProfileHelper, then posts a ProfileUpdatedMessage on the bus.
 */
package com.gallavio.client.controller.push;

import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.bus.Bus;

public class ProfilePushHandler implements PushHandler {

    @Override
    public void run() {
        Controller.getInstance().getNetworkTaskExecutor().scheduleSimpleNetworkOperation(() -> {
            try {
                getProfileHelper().getUserProfile();
            } catch (SapiException e) {
                e.printStackTrace();
            }
            // Placed after the try, so listeners are told even when loading the profile threw a
            // SapiException.
            Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
        });
    }

    /**
     * Protected so a subclass can supply its own helper; a new helper is built on each call.
     */
    protected ProfileHelper getProfileHelper() {
        return new ProfileHelper(Controller.getInstance());
    }
}
