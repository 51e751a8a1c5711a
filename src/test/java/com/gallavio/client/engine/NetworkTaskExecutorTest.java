/*
 * Schedules uploads on the Controller's NetworkTaskExecutor while no server answers, and watches
 * the UploadTaskMessage broadcasts for each task's completion. The test then checks whether the
 * executor still holds the task. A file with content is registered in the documents source, the
 * way sharing does, so its upload fails on the network and stays queued with a retry time. A
 * second item whose file is deleted before scheduling fails as not found and is dropped. The
 * messages listener is stopped at the end, after both uploads have reported.
 */
package com.gallavio.client.engine;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.PartsDriver;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

/**
 * The program's network task executor running uploads while its server cannot be reached (no
 * server listens on the port of the app's settings here): a network error keeps the task for a
 * later run, other errors end it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTaskExecutorTest {

    /**
     * Both uploads go through the same executor and the same message listener, one after the
     * other.
     */
    @Test public void anUploadCutByTheNetworkWaitsToRunAgainAndAMissingFileDoesNot() throws Exception {
        AppInitializer app = PartsDriver.start();
        Controller controller = app.getController();
        NetworkTaskExecutor executor = controller.getNetworkTaskExecutor();
        MediaSourcePlugin docs = (MediaSourcePlugin) controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.FILES_ID);
        // Starts collecting upload messages before any task is scheduled, so a completion message
        // cannot be missed.
        PartsDriver.Messages<UploadTaskMessage> messages = new PartsDriver.Messages<UploadTaskMessage>(UploadTaskMessage.class);

        ItemUploadTask upload = upload(controller, docs, localItem(controller, docs, "notes.txt"));
        long scheduledAt = System.currentTimeMillis();
        executor.scheduleTaskWithPriority(upload, 40, TaskType.TYPE_UPLOAD);
        // Waits up to 10 seconds for the completion message of this very task object; the
        // assertion after it treats a null result as the upload never finishing.
        UploadTaskMessage done = messages.await(m -> m.isCompletedMessage() && m.getItemTask() == upload, 10000);
        assertNotNull("the upload ran", done);
        assertEquals(ItemTask.ERROR_CODE_NETWORK, done.getErrorCode());
        // assertSame proves the executor kept the same object for a later run rather than a copy.
        assertSame("kept to run again", upload, awaitIdle(executor, upload));
        long next = upload.getNextSuggestedRescheduleTime(0, null);
        // The retry is 30 seconds after the failure. For example, scheduling at t = 1,000,000 and
        // failing at t = 1,000,500 gives 1,030,500, which lies within [1,030,000, now + 30,000].
        assertTrue(next >= scheduledAt + 30000 && next <= System.currentTimeMillis() + 30000);
        // Asking for attempt ten returns -1, the same answer a finished task gives, so the task is
        // not retried again.
        assertEquals("given up after ten attempts", -1, upload.getNextSuggestedRescheduleTime(10, null));

        long goneId = localItem(controller, docs, "gone.txt");
        // The item stays in the metadata table while its file is gone, so the upload finds nothing
        // to send.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.txt").delete();
        ItemUploadTask gone = upload(controller, docs, goneId);
        executor.scheduleTaskWithPriority(gone, 40, TaskType.TYPE_UPLOAD);
        done = messages.await(m -> m.isCompletedMessage() && m.getItemTask() == gone, 10000);
        assertEquals(ItemTask.ERROR_CODE_NOT_FOUND, done.getErrorCode());
        // A not-found error is final: once idle, the executor no longer holds the task.
        assertNull("not run again", awaitIdle(executor, gone));
        messages.stop();
    }

    /** Waits for the task to stop running and returns it if the executor still keeps it. */
    private static Task awaitIdle(NetworkTaskExecutor executor, Task task) throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, so it waits about two seconds before giving up on
        // isRunning.
        for (int i = 0; i < 100 && executor.isRunning(task); i++) {
            Thread.sleep(20);
        }
        // The extra pause lets the executor finish deciding whether to keep the task after it
        // stops running.
        Thread.sleep(100);
        // Null when the executor has dropped the task.
        return executor.findTask(task);
    }

    private static ItemUploadTask upload(Controller controller, MediaSourcePlugin docs, long itemId) {
        // Unlike the direct upload test, this one uses the bandwidth-based reschedule strategy,
        // which produced the 30-second retry checked above.
        ItemUploadTask task = new ItemUploadTask(itemId, docs.getMetadataTable(), docs.getExcludedMetadataTable(),
                controller, new BandwidthRescheduleStrategyProvider(),
                BandwidthSaverController.NetworkTransferPolicy.TRANSFER_POLICY_3G);
        // The sync source must be set before scheduling; the task is built without it.
        task.setSyncSource(docs.getSyncSource());
        return task;
    }

    /** A file of the app added to the documents the user chose to back up, as the share screen does. */
    private static long localItem(Controller controller, MediaSourcePlugin docs, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // The content is not empty, so the file passes the source's constraints and is registered.
        out.write(("content of " + name).getBytes("UTF-8"));
        out.close();
        // The digital-life constraint is marked intentional, as for a share, so the file is added
        // to the source's metadata table.
        LocalOperationsHandler handler = new LocalOperationsHandler(docs.getMediaMetadata(), docs,
                docs.getSourceLocalTwinDetectionPolicy(), docs.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(docs, controller.getBandwidthSaverController(), false)
                        .setIntentionalOperation(true),
                new SourceExcludedItemsConstraint(docs));
        handler.handleAddOrUpdateOperation(file);
        // Throws a NullPointerException if the handler did not add the file, since the lookup then
        // finds no row.
        return (Long) MediaMetadataUtils.findItemForLocalFile(file, docs.getMetadataTable()).getKey();
    }
}
