package com.gallavio.util.bus;

/**
 * Receives the bus messages of the kinds it is registered for.
 */
public interface BusMessageHandler {

    void receiveMessage(BusMessage message);

    /**
     * @return true to receive the messages on a new thread instead of the sender's
     */
    boolean runOnSeparateThread();
}
