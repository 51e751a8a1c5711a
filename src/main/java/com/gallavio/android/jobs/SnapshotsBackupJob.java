/*
 * Runs the auto-backup of three kinds of snapshots as a scheduled job: app list, call log and SMS.
 * onStartJob initialises the app and turns the three controllers into a stream. It keeps only the
 * controllers that have auto-backup enabled and merges their backups into one Completable. The job
 * is marked finished when that Completable completes. onStopJob disposes the subscription and asks
 * for a retry.
 */
package com.gallavio.android.jobs;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.snapshotbackup.ApplistSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.CallLogSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SmsSnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class SnapshotsBackupJob extends JobService {

    /**
     * This holds the running backup subscription so that onStopJob can cancel it.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public boolean onStartJob(final JobParameters job) {

        // This must run before the controllers are created and used.
        AppInitializer.getInstance(SnapshotsBackupJob.this);

        Completable fullBackup = getObservables()
            .filter(controller -> controller.isAutoBackupEnabled())
            // onErrorComplete so a failing backup does not stop the others
            .flatMapCompletable(controller -> controller.performBackup().onErrorComplete());

        compositeDisposable.add(
                fullBackup.subscribe(() -> jobFinished(job, false)));

        // Because this returns true, the job stays active until jobFinished is called.
        return true; // Answers the question: "Is there still work going on?"
    }

    public Observable<SnapshotBackupController> getObservables() {
        ArrayList<SnapshotBackupController> backupControllers = new ArrayList<>();
        backupControllers.add(new ApplistSnapshotBackupController(SnapshotsBackupJob.this));
        backupControllers.add(new CallLogSnapshotBackupController(SnapshotsBackupJob.this));
        backupControllers.add(new SmsSnapshotBackupController(SnapshotsBackupJob.this));
        // flatMapCompletable subscribes to each backup without waiting for the one before it to
        // finish, so the backups may run at the same time.
        return Observable.fromIterable(backupControllers);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        compositeDisposable.clear();
        return true; // Answers the question: "Should this job be retried?"
    }
}
