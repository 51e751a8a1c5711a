package com.gallavio.client.controller.push;

/**
 * The available push notification. Additional services will have to add entries
 * here as necessary. The names will be used to understand which is the target
 * service to sync.
 */
public enum Push {
    /**
     * family and familystatus are handled the same way: both refresh the family plugin.
     */
    family,
    familystatus,
    /**
     * A new photo is available for the user profile
     */
    profilephoto,

    /**
     * Indicates that something on the user profile changed
     */
    profile,

    /**
     * Indicates that labels changed
     */
    label,
}
