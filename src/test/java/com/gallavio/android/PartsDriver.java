package com.gallavio.android;

import com.gallavio.platform.storage.DatabaseHelper;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Starts the program's parts as its own start does (AppInitializer on the application), without
 * a screen, for the part-level tests; and collects the bus messages a part sends.
 */
public class PartsDriver {

    /**
     * Starts the program again (a new AppInitializer, as after a process restart) and returns it.
     * The stored data of the earlier start stays.
     */
    public static AppInitializer start() throws Exception {
        // A process restart reopens the databases; the helpers of an earlier test point at its files
        Field helpers = DatabaseHelper.class.getDeclaredField("instances");
        helpers.setAccessible(true);
        Hashtable<?, ?> open = (Hashtable<?, ?>) helpers.get(null);
        for (Object helper : open.values()) {
            ((DatabaseHelper) helper).close();
        }
        open.clear();
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppInitializer app = AppInitializer.i(RuntimeEnvironment.getApplication());
        AppDriver.idle(200);
        return app;
    }

    /** Collects the bus messages of one type from now on. */
    public static class Messages<T extends BusMessage> implements BusMessageHandler {
        private final Class<T> type;
        private final Vector<T> received = new Vector<T>();

        public Messages(Class<T> type) {
            this.type = type;
            BusService.registerMessageHandler(type, this);
        }

        public void receiveMessage(BusMessage message) {
            if (type.isInstance(message)) {
                received.add(type.cast(message));
            }
        }

        public boolean runOnSeparateThread() {
            return false;
        }

        /** Waits up to the given time for a message that matches, and returns it (or null). */
        public T await(java.util.function.Predicate<T> matches, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            do {
                for (T m : new Vector<T>(received)) {
                    if (matches.test(m)) {
                        return m;
                    }
                }
                AppDriver.idle(50);
            } while (System.currentTimeMillis() < end);
            return null;
        }

        public Vector<T> all() {
            return new Vector<T>(received);
        }

        public void stop() {
            BusService.unregisterMessageHandler(type, this);
        }
    }
}
