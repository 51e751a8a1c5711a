// Stand-in for com.firebase.jobdispatcher.JobService (Firebase JobDispatcher, not served). Jobs run
// through Android's own JobScheduler, so this is an android.app.job.JobService that hands each run
// to the dispatcher-style callbacks. The manifest declares the subclass with
// android:permission="android.permission.BIND_JOB_SERVICE".
package com.firebase.jobdispatcher;

/**
 * Base class of a service that runs a scheduled job.
 */
public abstract class JobService extends android.app.job.JobService {

    /**
     * Starts the job, on the main thread.
     *
     * @return true if work goes on after returning; {@link #jobFinished} must then be called
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * Called when the job must stop before it called {@link #jobFinished}.
     *
     * @return true if the job should be retried
     */
    public abstract boolean onStopJob(JobParameters job);

    /**
     * Tells the scheduler the job is done.
     *
     * @param needsReschedule true to run it again after the retry back-off
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.getPlatformParameters(), needsReschedule);
    }

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }
}
