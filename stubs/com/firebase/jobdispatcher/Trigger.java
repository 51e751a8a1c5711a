// Stand-in for com.firebase.jobdispatcher.Trigger (Firebase JobDispatcher, not served): when a job
// may run.
package com.firebase.jobdispatcher;

/**
 * The time window, in seconds, in which a job runs.
 */
public final class Trigger {

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /**
     * The job runs between windowStart and windowEnd seconds from now (for a recurring job: once in
     * every windowEnd seconds, the last windowEnd - windowStart of which are the flexible part).
     */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Bad execution window: " + windowStart + "-" + windowEnd);
        }
        return new Trigger(windowStart, windowEnd);
    }
}
