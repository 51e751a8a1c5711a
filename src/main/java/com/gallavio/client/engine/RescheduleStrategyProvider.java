package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;

/**
 * Decides when a task that failed is run again.
 */
public interface RescheduleStrategyProvider {

    /**
     * How a task waits before running again.
     */
    enum Strategy {
        /** Run again after a time. */
        TIME_RESCHEDULE_STRATEGY,
        /** Run again when the network allows the transfer. */
        BANDWIDTH_RESCHEDULE_STRATEGY
    }

    /**
     * @param attempt how many times the task was already rescheduled
     * @return the time (as System.currentTimeMillis()) at which to run it again, or -1 for never
     */
    long computeNextRescheduleTime(int attempt);

    /**
     * @param attempt how many times the task was already rescheduled
     * @return the delay in milliseconds before running it again, or -1 for never
     */
    long computeNextRescheduleDelay(int attempt);

    /**
     * True if a transfer of the given size may run under the given network policy now.
     */
    boolean isTaskGoingToExecute(long itemSize, BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy);

    Strategy getRescheduleStrategy(long itemSize, BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy);
}
