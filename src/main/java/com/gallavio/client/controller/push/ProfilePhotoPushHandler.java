/*
 * Reacts to a profile-photo push by scheduling a network operation that fetches the account
 * profile picture. When the fetch succeeds, it posts a ProfileUpdatedMessage on the bus so screens
 * showing the profile can refresh.
 */
package com.gallavio.client.controller.push;

import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

public class ProfilePhotoPushHandler implements PushHandler {

    private static final String TAG_LOG = ProfilePhotoPushHandler.class.getSimpleName();

    public void run() {
        // The fetch runs on the controller's network task executor, not on the thread that called
        // run.
        Controller.getInstance().getNetworkTaskExecutor().scheduleSimpleNetworkOperation(() -> {

            AccountInformationHandler pictureHandler =
                    new AccountInformationHandler(Controller.getInstance().getConfiguration());
            try {
                pictureHandler.getAccountProfilePicture();
                Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
            } catch (Exception e) {
                // A failed fetch is only logged; the update message sits after the fetch inside
                // the try, so it is not sent in that case.
                Log.error(TAG_LOG, () -> "Failed to retrieve account picture profile" +  e.getLocalizedMessage());
            }
        });
    }
}
