package com.gallavio.client.controller.push;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.Log;

import java.util.Arrays;

public class PushHandlerFactory {

    private static final String TAG_LOG = PushHandlerFactory.class.getSimpleName();

    /**
     * Returns an handler that will take care of the given push type.
     *
     * @param pushType
     * @return push handler; for unknown push types a handler that only logs the push type
     */
    public static Runnable getHandler(Push pushType) {
        Runnable runnable;

        // A null pushType throws NullPointerException here, before any case is chosen.
        switch (pushType) {
            case family:
            case familystatus: {
                // The family plugin is looked up once, when the handler is built, not each time
                // the handler runs.
                RefreshablePlugin family = Controller.getInstance().getRefreshablePluginManager().getFamilyPlugin();
                runnable = () ->
                        Controller.getInstance().getRefreshTrigger().start(
                                "push", Arrays.asList(family), 1L);
            }
            break;
            case profile:
                runnable = new ProfilePushHandler();
                break;
            case profilephoto:
                runnable = new ProfilePhotoPushHandler();
                break;
            case label:
                runnable = LabelPushHandler.getNewInstance();
                break;
            default: {
                // Reached only for constants without a case above; such a push is logged at debug
                // level and otherwise ignored.
                runnable = () ->
                        Log.debug(TAG_LOG, () -> "unable to handle push type " + pushType);
            }
            break;
        }
        return runnable;
    }
}
