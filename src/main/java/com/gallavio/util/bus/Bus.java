package com.gallavio.util.bus;

import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Delivers each message sent to the handlers registered for the message's class or one of its
 * superclasses. A handler runs on the sender's thread, or on a thread of its own if it asks to.
 */
public class Bus {

    private static final String TAG_LOG = Bus.class.getSimpleName();

    private static Bus instance;

    private final Hashtable<Class<?>, Vector<BusMessageHandler>> handlers = new Hashtable<Class<?>, Vector<BusMessageHandler>>();
    private boolean verbose = false;

    public static synchronized Bus getInstance() {
        if (instance == null) {
            instance = new Bus();
        }
        return instance;
    }

    /**
     * Registers the handler for the messages of the given class (and of its subclasses). A
     * handler is registered once per class.
     */
    public void registerMessageHandler(Class<?> messageClass, BusMessageHandler handler) {
        synchronized (handlers) {
            Vector<BusMessageHandler> list = handlers.get(messageClass);
            if (list == null) {
                list = new Vector<BusMessageHandler>();
                handlers.put(messageClass, list);
            }
            if (!list.contains(handler)) {
                list.addElement(handler);
            }
        }
    }

    public void unregisterMessageHandler(Class<?> messageClass, BusMessageHandler handler) {
        synchronized (handlers) {
            Vector<BusMessageHandler> list = handlers.get(messageClass);
            if (list != null) {
                list.removeElement(handler);
                if (list.isEmpty()) {
                    handlers.remove(messageClass);
                }
            }
        }
    }

    /**
     * Delivers the message to its handlers. A handler that throws does not stop the others.
     */
    public void sendMessage(final BusMessage message) {
        Vector<BusMessageHandler> targets = new Vector<BusMessageHandler>();
        synchronized (handlers) {
            for (Class<?> c = message.getClass(); c != null; c = c.getSuperclass()) {
                Vector<BusMessageHandler> list = handlers.get(c);
                if (list != null) {
                    for (BusMessageHandler h : list) {
                        if (!targets.contains(h)) {
                            targets.addElement(h);
                        }
                    }
                }
            }
        }
        if (verbose && Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Sending " + message.getClass().getName() + " to " + targets.size() + " handlers");
        }
        for (final BusMessageHandler handler : targets) {
            if (handler.runOnSeparateThread()) {
                new Thread(new Runnable() {
                    public void run() {
                        deliver(handler, message);
                    }
                }, "BusMessage").start();
            } else {
                deliver(handler, message);
            }
        }
    }

    private void deliver(BusMessageHandler handler, BusMessage message) {
        try {
            handler.receiveMessage(message);
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Handler " + handler + " failed on " + message.getClass().getName(), t);
        }
    }

    /**
     * Switches the logging of every message sent on or off.
     *
     * @return true if the logging is now on
     */
    public boolean toggleVerboseMode() {
        verbose = !verbose;
        Log.info(TAG_LOG, "Bus verbose mode " + (verbose ? "on" : "off"));
        return verbose;
    }

    /**
     * Logs the handlers registered for each message class.
     */
    public void logBusStatus() {
        synchronized (handlers) {
            Enumeration<Class<?>> classes = handlers.keys();
            while (classes.hasMoreElements()) {
                Class<?> c = classes.nextElement();
                Log.info(TAG_LOG, c.getName() + ": " + handlers.get(c));
            }
        }
    }
}
