package com.gallavio.client.source.family;

/**
 * A view showing the items of the family hub.
 */
public interface FamilyView {

    /**
     * Reports to the monitor (analytics) that the view was shown.
     */
    void reportSessionToMonitor();
}
