package com.gallavio.platform;

import com.gallavio.client.controller.ItemLocation;

/**
 * Tells whether the platform can open an item.
 */
public interface ItemChecker {

    boolean isSupported(ItemLocation location);
}
