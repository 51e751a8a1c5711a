package com.gallavio.platform;

/**
 * Runs tasks at a given time.
 */
public interface TimerHandler {

    /**
     * Runs the task at the given time (System.currentTimeMillis() scale); at once if it is past.
     */
    void setTimer(long time, Runnable task);

    /**
     * Cancels the task if it has not run yet.
     */
    void cancelTimer(Runnable task);
}
