// Stand-in for com.roughike.bottombar.OnTabReselectListener (BottomBar library, not served).
package com.roughike.bottombar;

/**
 * Told when the already selected tab of a {@link BottomBar} is tapped again.
 */
public interface OnTabReselectListener {

    /**
     * @param tabId the id of the tab
     */
    void onTabReSelected(int tabId);
}
