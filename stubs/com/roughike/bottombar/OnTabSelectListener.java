// Stand-in for com.roughike.bottombar.OnTabSelectListener (BottomBar library, not served).
package com.roughike.bottombar;

/**
 * Told when a tab of a {@link BottomBar} gets selected.
 */
public interface OnTabSelectListener {

    /**
     * @param tabId the id of the selected tab
     */
    void onTabSelected(int tabId);
}
