/*
 * Decides when a task should be retried while a remote import is in progress for the given media
 * types. A delay is returned only during such an import, taken from a fixed table indexed by the
 * number of bad attempts; otherwise -1 signals no reschedule. Every task is reported as going to
 * execute, and the time-based strategy is always the one returned.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RescheduleStrategyProvider;

import java.util.Vector;

public class ServiceImportRescheduleStrategyProvider implements RescheduleStrategyProvider {

    private static final String TAG_LOG = ServiceImportRescheduleStrategyProvider.class.getSimpleName();

    private final ServicesImportMonitor servicesImportMonitor;
    private final Vector<String> mediaTypes;

    // time interval to retry a task when an import operation is in progress
    private final Long[] RESCHEDULE_INTERVALS = {
        30 * 1000L,
        30 * 1000L,
        60 * 1000L,
        60 * 1000L,
        5 * 60 * 1000L,
        5 * 60 * 1000L,
        5 * 60 * 1000L,
        5 * 60 * 1000L,
        5 * 60 * 1000L,
        5 * 60 * 1000L
    };

    public ServiceImportRescheduleStrategyProvider(ServicesImportMonitor servicesImportManager,
            Vector<String> mediaTypes) {
        this.servicesImportMonitor = servicesImportManager;
        this.mediaTypes = mediaTypes;
    }

    @Override
    public long computeNextRescheduleTime(int badAttempts) {
        // A -1 delay means no reschedule and is passed on unchanged rather than added to the
        // clock.
        long timeDelay = computeNextRescheduleDelay(badAttempts);
        if (timeDelay != -1) {
            //time in future to reschedule the task
            return System.currentTimeMillis() + timeDelay;
        }
        return -1L;
    }

    @Override
    public long computeNextRescheduleDelay(int badAttempts) {
        boolean importInProgress = false;
        // A null monitor counts as no import in progress.
        if (servicesImportMonitor != null) {
            importInProgress = servicesImportMonitor.isRemoteImportInProgress(mediaTypes);
        }

        if (importInProgress) {
            return computeNextRescheduleDelayWithImportInProgress(badAttempts);
        } else  {
            return -1;
        }
    }

    @Override
    public boolean isTaskGoingToExecute(long itemSize,
            BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        return true;
    }

    @Override
    public Strategy getRescheduleStrategy(long itemSize,
            BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        return Strategy.TIME_RESCHEDULE_STRATEGY;
    }

    private long computeNextRescheduleDelayWithImportInProgress(int badAttempts) {
        // Attempts 0–1 wait 30 s, 2–3 wait 60 s and 4–9 wait 5 min, so badAttempts 5 gives 300000
        // ms. A negative count, or 10 and above, returns -1, the same value as when no import is
        // running.
        if (badAttempts >= 0 && badAttempts < RESCHEDULE_INTERVALS.length) {
            return RESCHEDULE_INTERVALS[badAttempts];
        }
        return -1;
    }
}
