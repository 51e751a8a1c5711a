/*
 * The decision rests entirely on ItemLocation.isPlayable; subclasses narrow it by checking super
 * first.
 */
package com.gallavio.platform;

import com.gallavio.client.controller.ItemLocation;

/**
 * Supports every playable item.
 */
public class BasicItemChecker implements ItemChecker {

    public boolean isSupported(ItemLocation location) {
        return location.isPlayable();
    }
}
