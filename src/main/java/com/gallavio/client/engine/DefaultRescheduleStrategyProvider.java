package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;

/**
 * The usual policy: the delay doubles at each attempt, from 30 seconds up to 8 minutes, and a
 * task is given up after 10 attempts (about an hour).
 */
public class DefaultRescheduleStrategyProvider implements RescheduleStrategyProvider {

    private static final long BASE_DELAY_MILLIS = 30 * 1000L;
    private static final long MAX_FACTOR = 16;
    private static final int MAX_ATTEMPTS = 10;

    @Override
    public long computeNextRescheduleTime(int attempt) {
        long delay = computeNextRescheduleDelay(attempt);
        return delay != -1 ? System.currentTimeMillis() + delay : -1;
    }

    /**
     * Attempt 0 gives 30 s, 1 gives 60 s, 2 gives 2 min, 3 gives 4 min, 4 to 9 give 8 min, then -1.
     */
    @Override
    public long computeNextRescheduleDelay(int attempt) {
        if (attempt < 0 || attempt >= MAX_ATTEMPTS) {
            return -1;
        }
        long factor = attempt < 5 ? Math.min(1L << attempt, MAX_FACTOR) : MAX_FACTOR;
        return factor * BASE_DELAY_MILLIS;
    }

    @Override
    public boolean isTaskGoingToExecute(long itemSize, BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        return true;
    }

    @Override
    public Strategy getRescheduleStrategy(long itemSize, BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        return isTaskGoingToExecute(itemSize, networkTransferPolicy) ? Strategy.TIME_RESCHEDULE_STRATEGY
                : Strategy.BANDWIDTH_RESCHEDULE_STRATEGY;
    }
}
