package com.gallavio.client.engine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

/**
 * Keeps track of the files the app itself is writing or renaming, so that the file observers do
 * not take these changes for the user's.
 */
public class SelfUpdatesHandler {

    private static final Long IN_PROGRESS = 0L;

    private static final SelfUpdatesHandler instance = new SelfUpdatesHandler();

    /** Path to the time its update ended, or IN_PROGRESS. */
    private final Hashtable<String, Long> updates = new Hashtable<String, Long>();
    private final Semaphore renameSemaphore = new Semaphore(1);

    private SelfUpdatesHandler() {
    }

    public static SelfUpdatesHandler getInstance() {
        return instance;
    }

    public void selfUpdateStarted(String path) {
        updates.put(path, IN_PROGRESS);
    }

    public void selfUpdateEnded(String path) {
        updates.put(path, System.currentTimeMillis());
    }

    /**
     * True if the file is being written by the app, or was last modified by the app (its
     * modification time is not later than the end of the app's update).
     */
    public boolean isSelfUpdate(String path, long lastModified) {
        Long end = updates.get(path);
        if (end == null) {
            return false;
        }
        return end.equals(IN_PROGRESS) || lastModified <= end;
    }

    /**
     * Forgets the updates that ended; those in progress are kept.
     */
    public synchronized void reset() {
        synchronized (updates) {
            for (Enumeration<String> paths = updates.keys(); paths.hasMoreElements(); ) {
                String path = paths.nextElement();
                if (!IN_PROGRESS.equals(updates.get(path))) {
                    updates.remove(path);
                }
            }
        }
    }

    /**
     * Held while a file is given a free name and renamed, so that two tasks cannot pick the same
     * name.
     */
    public Semaphore getRenameSemaphore() {
        return renameSemaphore;
    }
}
