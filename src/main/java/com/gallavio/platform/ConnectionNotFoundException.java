/*
 * Checked IOException subtype that is created only without a message or cause.
 */
package com.gallavio.platform;

import java.io.IOException;

public class ConnectionNotFoundException extends IOException {
    /**
     * Creates a ConnectionNotFoundException instance.
     */
    public ConnectionNotFoundException() {
        super();
    }
}
