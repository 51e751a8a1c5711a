// Stand-in for com.firebase.jobdispatcher.FirebaseJobDispatcher (Firebase JobDispatcher, not
// served): schedules jobs through its driver, which here uses Android's own JobScheduler.
package com.firebase.jobdispatcher;

/**
 * Builds and schedules jobs.
 */
public class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    /**
     * Returns a new, empty job builder.
     */
    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Schedules the job.
     *
     * @throws ScheduleFailedException if the scheduler refused it
     */
    public void mustSchedule(Job job) {
        if (!driver.schedule(job)) {
            throw new ScheduleFailedException("Unable to schedule job " + job.tag);
        }
    }

    /**
     * Thrown by {@link #mustSchedule} when the job could not be scheduled.
     */
    public static final class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
