package com.gallavio.client.controller;

import com.gallavio.util.Log;

public class MetadataTableBasicUpdater implements MetadataChangeListener {

    private static final String TAG_LOG = MetadataTableBasicUpdater.class.getSimpleName();

    protected ChangesDaemonThread changesDaemonThread;

    /**
     * The constructor blocks, polling every 10 ms, until the thread has set started. That flag is
     * set while the thread holds the lock, which it releases only in wait(). So a metadataChanged
     * call right after construction is never lost.
     */
    public MetadataTableBasicUpdater(final Runnable changeNotification) {
        changesDaemonThread = new ChangesDaemonThread(changeNotification);
        changesDaemonThread.start();
        // Wait until the thread signals it has started
        while (!changesDaemonThread.isStarted()) {
            try {
                // Give a way for changesDaemonThread to initialize itself
                Thread.yield();
                Thread.sleep(10);
            }catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * To be called at the destroy time
     */
    public void onDestroy() {
        // Release the changesDaemonThread
        if (changesDaemonThread != null) {
            changesDaemonThread.cancel();
            // The interrupt wakes the thread from wait or sleep so the loop sees cancelled and
            // exits.
            changesDaemonThread.interrupt();
            changesDaemonThread = null;
        }
    }

    public long getNotificationDelay() {
        return changesDaemonThread.getNotificationDelay();
    }

    public void setNotificationDelay(long value) {
        changesDaemonThread.setNotificationDelay(value);
    }

    @Override
    public void metadataChanged() {
        if (changesDaemonThread != null) {
            changesDaemonThread.notifyLocalChange();
        }
    }

    /**
     * 
     * This thread waits on a lock and, once notified, it waits for a specified 
     * amount of time and then runs the notification.
     * After that, it starts to wait again on the lock and the loop restarts.
     * 
     */
    private static class ChangesDaemonThread extends Thread {
        
        private static final long NOTIFICATION_DELAY_DEFAULT = 1 * 1000;
        
        private long notificationDelay = NOTIFICATION_DELAY_DEFAULT;

        private volatile boolean cancelled = false;
        private volatile boolean started = false;

        private final Object lock = new Object();

        private Runnable notification;

        public ChangesDaemonThread(Runnable notification) {
            setDaemon(true);
            this.notification = notification;
        }

        public long getNotificationDelay() {
            return notificationDelay;
        }

        public void setNotificationDelay(long notificationDelay) {
            this.notificationDelay = notificationDelay;
        }

        /**
         * 
         * Try to consume potential multiple notifications that are sent by the system
         * in a short period of time. E.g., when deleting a folder, a notification
         * is received for each children.  
         * Here's the basic algorithm: 
         *   - wait on a lock
         *   - once notified, sleep for the notification delay so that further
         *     notifications are merged
         *   - trigger the notification routine
         *   - repeat the waiting sequence from the beginning
         */
        public void run() {

            boolean pendingChanges = false;
            while (!cancelled) {
                try {
                    synchronized (lock) {
                        // signal we've started once
                        if (!started) {
                            started = true;
                        }
                        
                        // The notification runs on the next pass, after the sleep. Changes
                        // signalled during the sleep find no waiter, but they are covered by that
                        // run. For example, five changes within 1000 ms give one call.
                        if (pendingChanges) {
                            notification.run();
                        }
                        // Wait for a notification
                        lock.wait();
                        // If an interrupt lands during the sleep, pendingChanges stays true and
                        // the notification runs on the next pass without sleeping.
                        pendingChanges = true;
                    }
                    // wait some times for multiple notifications
                    Thread.sleep(notificationDelay);
                } catch (InterruptedException e) {
                    // We've been interrupted: no big deal.
                    // Just fall through the loop
                } catch (Throwable t) {
                    // Just log the unexpected exception and continue
                    Log.error(TAG_LOG, "Exception, while handling pending changes", t);
                }
            }
        }

        /**
         * Signal the thread a change has been detected
         */
        public void notifyLocalChange() {
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Cancel the thread
         */
        public void cancel() {
            cancelled = true;
        }
        
        public boolean isStarted() {
            return started;
        }
    }
}
