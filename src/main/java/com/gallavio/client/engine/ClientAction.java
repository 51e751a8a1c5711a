/*
 * Kinds of client action a URI path can map to; UNSUPPORTED covers unmatched paths.
 */
package com.gallavio.client.engine;

public enum ClientAction {
    FAMILY_INVITE,
    GOTO_SCREEN,
    JOIN_LABEL,
    UNSUPPORTED
}
