/*
 * Runs a single ItemUploadTask directly against the test server, first while the server is stopped
 * and then after it restarts. Between the two runs the same task object is reused, so its failure
 * state and reschedule answer are read from one instance. A picture is added to the gallery with a
 * known taken time. The item's id is looked up in the gallery metadata table, and that table also
 * supplies the upload status after the second run. The final check reads the server's picture list
 * to see that the taken time arrived as the creation date.
 */
package com.gallavio.client.engine;

import android.os.Environment;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.jobs.BackupJobsBase;
import com.gallavio.jobs.BackupPeer;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.stubs.sapiserver.SapiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * The upload of an item: a network error leaves it to be tried again, and the upload sends the
 * item's dates so that the server keeps when the picture was taken.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemUploadTaskTest extends BackupJobsBase {

    /**
     * Uses the same task for both runs, so the second run shows that a failed task can simply be
     * run again.
     */
    @Test public void uploadAfterANetworkErrorIsRetriedAndKeepsTheItemsDates() throws Exception {
        SapiServer server = server();
        home("lena", "secret12");
        // Rounded down to a whole second and then moved back three days, e.g. 1,700,000,123,456 ms
        // becomes 1,699,740,923,000. Being three days old, it cannot be mistaken for the upload
        // time, and the last assertion expects exactly this number.
        long taken = System.currentTimeMillis() / 1000 * 1000 - 3L * 24 * 60 * 60 * 1000;
        media.addPicture(new File(camera, "IMG_0004.jpg"), jpeg(), taken);
        SourcePlugin gallery = Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        Table metadata = gallery.getMetadataTable();
        // Null if the picture did not reach the table, which would make the task below fail on a
        // missing item rather than on the network.
        Long id = itemId(metadata, "IMG_0004.jpg");

        // With the server stopped, the first run can only end in a network error.
        server.stop();
        ItemUploadTask task = new ItemUploadTask(id, metadata, gallery.getExcludedMetadataTable(),
                Controller.getInstance(), new DefaultRescheduleStrategyProvider(),
                BandwidthSaverController.NetworkTransferPolicy.TRANSFER_POLICY_3G);
        task.run();
        assertTrue(task.isFailed());
        // After the failure the task asks to be rescheduled: any positive time means retry.
        assertTrue(task.getNextSuggestedRescheduleTime(0, null) > 0);

        server.start();
        task.run();
        assertFalse(task.isFailed());
        // After a successful upload the task returns -1 for the next attempt, meaning it needs no
        // reschedule.
        assertEquals(-1, task.getNextSuggestedRescheduleTime(1, null));
        assertEquals(MediaMetadata.ITEM_COMPLETELY_UPLOADED, status(metadata, id));
        // The server's JSON must list name, media type, size and creation date in this order, with
        // the creation date equal to the taken time rather than the upload time.
        assertTrue(BackupPeer.get("lena", "secret12", "media/picture", "get", "")
                .contains("\"name\":\"IMG_0004.jpg\",\"mediatype\":\"picture\",\"size\":" + jpeg().length
                        + ",\"creationdate\":" + taken));
    }

    /**
     * Scans every row until the name matches and returns that row's key, or null when no row
     * matches. The finally block closes the table on both returns and on a failed query.
     */
    private static Long itemId(Table metadata, String name) throws Exception {
        metadata.open();
        try {
            QueryResult rows = metadata.query(new QueryFilter());
            while (rows.hasMoreElements()) {
                Tuple row = rows.nextElement();
                if (name.equals(row.getStringField(row.getColIndexOrThrow("name")))) {
                    return (Long) row.getKey();
                }
            }
            return null;
        } finally {
            metadata.close();
        }
    }

    /**
     * Reads the upload_content_status column of the item row; the table is not opened here,
     * leaving that to retrieveItemTuple.
     */
    private static long status(Table metadata, Long id) throws Exception {
        Tuple item = com.gallavio.client.source.metadata.MediaMetadataUtils.retrieveItemTuple(id, metadata);
        return item.getLongField(item.getColIndexOrThrow("upload_content_status"));
    }
}
