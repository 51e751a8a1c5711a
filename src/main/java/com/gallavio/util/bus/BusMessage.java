package com.gallavio.util.bus;

/**
 * A message sent on the {@link Bus}. Its class is its kind: it reaches the handlers registered
 * for its class or for any superclass of it.
 */
public class BusMessage {

    /**
     * What happened to the object a message is about.
     */
    public enum Action {
        UPDATED,
        DELETED
    }
}
