package com.gallavio.android.activities;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.refreshable.RefreshablePlugin;

/**
 * A page of the item viewer whose item can be cast to a remote device.
 */
public interface CastItemSourceHolderFragment {

    /**
     * Casts the item at the location, if there is one.
     *
     * @param isFamily true if the item belongs to the family hub
     */
    void castItem(boolean isFamily, RefreshablePlugin sourcePlugin, ItemLocation itemLocation);
}
