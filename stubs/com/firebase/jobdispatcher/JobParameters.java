// Stand-in for com.firebase.jobdispatcher.JobParameters (Firebase JobDispatcher, not served): the
// parameters of one run of a scheduled job, wrapping those of Android's own JobScheduler, which
// runs the jobs here.
package com.firebase.jobdispatcher;

/**
 * Identifies one run of a job; passed back to {@link JobService#jobFinished}.
 */
public class JobParameters {

    private final android.app.job.JobParameters platformParameters;

    JobParameters(android.app.job.JobParameters platformParameters) {
        this.platformParameters = platformParameters;
    }

    android.app.job.JobParameters getPlatformParameters() {
        return platformParameters;
    }
}
