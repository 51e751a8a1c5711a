package com.gallavio.sync;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent on the bus when the server refuses the user's credentials, with the HTTP status (401
 * invalid credentials, 403 user disabled).
 */
public class InvalidCredentialsMessage extends BusMessage {

    private final int error;

    public InvalidCredentialsMessage(int error) {
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
