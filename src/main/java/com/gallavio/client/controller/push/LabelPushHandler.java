/*
 * Reacts to a label push by starting a refresh through a RefreshTrigger, tagged "push", with an
 * empty plugin list and the value 1L.
 */
package com.gallavio.client.controller.push;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RefreshTrigger;

import java.util.Collections;

public class LabelPushHandler  implements PushHandler {

    private RefreshTrigger refreshTrigger;

    /**
     * Uses the refresh trigger held by the Controller singleton; the constructor lets another
     * trigger be passed in instead.
     */
    public static LabelPushHandler getNewInstance() {
        return new LabelPushHandler(Controller.getInstance().getRefreshTrigger());
    }

    public LabelPushHandler(RefreshTrigger refreshTrigger) {
        this.refreshTrigger = refreshTrigger;
    }

    public void run() {
        refreshTrigger.start("push", Collections.emptyList(), 1L);
    }
}
