/*
 * Forwards each call to the one Bus that Bus.getInstance creates on first use, so every caller
 * registers on and sends through the same shared handler table.
 */
package com.gallavio.util.bus;

/**
 * Shortcuts to the {@link Bus} instance.
 */
public class BusService {

    public static void registerMessageHandler(Class<?> messageClass, BusMessageHandler handler) {
        Bus.getInstance().registerMessageHandler(messageClass, handler);
    }

    public static void unregisterMessageHandler(Class<?> messageClass, BusMessageHandler handler) {
        Bus.getInstance().unregisterMessageHandler(messageClass, handler);
    }

    public static void sendMessage(BusMessage message) {
        Bus.getInstance().sendMessage(message);
    }
}
