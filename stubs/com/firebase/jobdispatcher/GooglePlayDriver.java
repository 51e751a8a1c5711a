// Stand-in for com.firebase.jobdispatcher.GooglePlayDriver (Firebase JobDispatcher, not served).
// Instead of Google Play services it schedules jobs with Android's own JobScheduler.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Schedules {@link Job}s with the platform JobScheduler; a job's id is derived from its tag.
 */
public class GooglePlayDriver {

    private static final String TAG_LOG = GooglePlayDriver.class.getSimpleName();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Schedules the job.
     *
     * @return true if the job is scheduled (or was kept, when it must not replace the current one)
     */
    boolean schedule(Job job) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        int jobId = job.tag.hashCode();
        if (!job.replaceCurrent && isPending(scheduler, jobId)) {
            return true;
        }
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, job.service));
        long windowStartMs = job.trigger.windowStart * 1000L;
        long windowEndMs = job.trigger.windowEnd * 1000L;
        if (job.recurring) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPeriodic(windowEndMs, windowEndMs - windowStartMs);
            } else {
                builder.setPeriodic(windowEndMs);
            }
        } else {
            builder.setMinimumLatency(windowStartMs);
            builder.setOverrideDeadline(windowEndMs);
        }
        builder.setPersisted(job.lifetime == Job.Builder.LIFETIME_FOREVER);
        builder.setBackoffCriteria(job.retryStrategy.initialBackoffSeconds * 1000L,
                job.retryStrategy.policy == RetryStrategy.RETRY_POLICY_EXPONENTIAL
                        ? JobInfo.BACKOFF_POLICY_EXPONENTIAL : JobInfo.BACKOFF_POLICY_LINEAR);
        int result = scheduler.schedule(builder.build());
        Log.d(TAG_LOG, "scheduled job " + job.tag + " (id " + jobId + "): " + result);
        return result == JobScheduler.RESULT_SUCCESS;
    }

    private static boolean isPending(JobScheduler scheduler, int jobId) {
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (info.getId() == jobId) {
                return true;
            }
        }
        return false;
    }
}
