package com.gallavio.client.ui.view;

import java.util.HashMap;

/**
 * An interface which provides the ability to report an analytics event.
 */
public interface LabelsAnalyticsReporterView {

    /**
     * Reports an analytics event
     *
     * @param eventName name of the event
     * @param params parameters for the event
     */
    void reportAnalytics(String eventName, HashMap<String, String> params);

}
