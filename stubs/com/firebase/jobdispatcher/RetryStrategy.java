// Stand-in for com.firebase.jobdispatcher.RetryStrategy (Firebase JobDispatcher, not served): the
// back-off of a job that asks to be retried.
package com.firebase.jobdispatcher;

/**
 * How long to wait before retrying a job.
 */
public final class RetryStrategy {

    static final int RETRY_POLICY_EXPONENTIAL = 1;

    /** Exponential back-off starting at 30 seconds, at most one hour. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL =
            new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);

    final int policy;
    final int initialBackoffSeconds;
    final int maximumBackoffSeconds;

    private RetryStrategy(int policy, int initialBackoffSeconds, int maximumBackoffSeconds) {
        this.policy = policy;
        this.initialBackoffSeconds = initialBackoffSeconds;
        this.maximumBackoffSeconds = maximumBackoffSeconds;
    }
}
