// Stand-in for com.firebase.jobdispatcher.Job (Firebase JobDispatcher, not served): the
// description of a job to schedule.
package com.firebase.jobdispatcher;

/**
 * A job to schedule: which service runs it, under which tag, and when.
 */
public final class Job {

    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final int lifetime;
    final Trigger trigger;
    final boolean replaceCurrent;
    final RetryStrategy retryStrategy;

    private Job(Builder builder) {
        this.service = builder.service;
        this.tag = builder.tag;
        this.recurring = builder.recurring;
        this.lifetime = builder.lifetime;
        this.trigger = builder.trigger;
        this.replaceCurrent = builder.replaceCurrent;
        this.retryStrategy = builder.retryStrategy;
    }

    /**
     * Builds a {@link Job}; get one from {@link FirebaseJobDispatcher#newJobBuilder()}.
     */
    public static final class Builder {

        static final int LIFETIME_UNTIL_NEXT_BOOT = 1;
        static final int LIFETIME_FOREVER = 2;

        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private int lifetime = LIFETIME_UNTIL_NEXT_BOOT;
        private Trigger trigger = Trigger.executionWindow(0, 0); // now
        private boolean replaceCurrent;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;

        Builder() {
        }

        /** The service that runs the job. */
        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        /** The tag that identifies the job; scheduling the same tag again acts on the same job. */
        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Whether the job runs again after each run. */
        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        /** 1: the job is dropped at the next reboot; 2: it survives reboots. */
        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        /** When the job runs. */
        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /** Whether a job already scheduled under the same tag is replaced (else it is kept). */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        /** The back-off used when the job asks to be retried. */
        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        /**
         * Returns the job.
         *
         * @throws IllegalStateException if the service or the tag is missing
         */
        public Job build() {
            if (service == null || tag == null) {
                throw new IllegalStateException("A job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
