package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;

/**
 * SmallRescheduleStrategyProvider is a class that implements the single policy
 * to reschedule tasks.
 *
 * This RescheduleStrategyProvider returns time (in millis) to wait before retry network task: 22 sec, 44 sec, then no more retries.
 *
 */
public class SmallRescheduleStrategyProvider implements RescheduleStrategyProvider {
    private static final String TAG_LOG = SmallRescheduleStrategyProvider.class.getSimpleName();

    /**
     * @param sinceLastAttempt how many times this policy has been already used on this task before
     * @return time (in millis) from System.currentTimeMillis() to wait before retry NetworkTask, or -1 if no retry
     */
    @Override
    public long computeNextRescheduleTime(int sinceLastAttempt) {
        // Turns the relative delay into an absolute time; -1 passes through unchanged.
        long nextDelayMillis = computeNextRescheduleDelay(sinceLastAttempt);
        if (nextDelayMillis != -1) {
            return System.currentTimeMillis() + nextDelayMillis;
        }
        return -1;
    }

    /**
     * @param sinceLastAttempt (number of previous attempts of this task)
     * @return time (in millis) to wait before retry NetworkTask, or -1 if no retry
     */
    @Override
    public long computeNextRescheduleDelay(int sinceLastAttempt) {
        // Attempts 0 and 1 are retried; from the third attempt on the task is not rescheduled.
        if (sinceLastAttempt >= 2) {
            return -1;
        } else {
            // min(16, 2^(sinceLastAttempt))
            final long D = 1L << sinceLastAttempt;

            // Attempt 0 gives a factor of 1 and attempt 1 a factor of 2, so the cap of 16 is not
            // reached for these attempts.
            long delaySeconds = D;

            if (delaySeconds > 16l)  {
                // Upper threshold is 16
                delaySeconds = 16l;
            }

            // Scale by 22 seconds and convert to millis
            delaySeconds = delaySeconds * 22l * 1000l;
            // Example: attempt 0 gives 1 × 22 × 1000 = 22000 ms, and attempt 1 gives 2 × 22 × 1000
            // = 44000 ms.
            return delaySeconds;
        }
    }


    /**
     * @param itemSize the size of the item to upload/download
     * @param bandwidthPolicy network bandwidth policy for the upload/download
     * @return true if we can go on with the task, false otherwise (ex: due to policy contraints)
     */
    @Override
    public boolean isTaskGoingToExecute(final long itemSize, final BandwidthSaverController.NetworkTransferPolicy bandwidthPolicy) {
        // Item size and bandwidth policy are ignored, so this provider never blocks a task.
        return true;
    }

    /**
     * @param itemSize the size of the item to upload/download
     * @param bandwidthPolicy network bandwidth policy for the upload/download
     * @return the reschedule strategy to use
     */
    @Override
    public Strategy getRescheduleStrategy(long itemSize, BandwidthSaverController.NetworkTransferPolicy bandwidthPolicy) {
        return Strategy.TIME_RESCHEDULE_STRATEGY; //always use time rescheduling strategy only
    }
}
