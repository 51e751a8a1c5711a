package com.gallavio.client.ui;

/**
 * Starts the phone-number (Account Kit) login.
 */
public interface AKTrigger {

    void showAccountKitActivity();
}
