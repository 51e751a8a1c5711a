/*
 * Checks MediaTracker.hasChanges and its new-item count against rows written straight into a fresh
 * media metadata table. Each test builds its own store before it runs and adds rows with chosen
 * dirty, synchronized and upload-status values. Together the tests show which combinations the
 * tracker counts as local changes.
 */
package com.gallavio.client.source;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * The local changes a media source reports to a push sync (the refresh trigger's quick check and
 * the connectivity receiver): items changed on the device whose content is not on the server yet.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTrackerTest {

    private Table metadata;
    private MediaTracker tracker;

    @Before
    public void source() throws Exception {
        // The app is set up before the metadata store is built.
        AppInitializer.i(RuntimeEnvironment.getApplication());
        // The nanoTime suffix gives each test its own store name, so rows from one test never
        // appear in another.
        MediaMetadata mediaMetadata = new MediaMetadata("tracker" + System.nanoTime());
        metadata = mediaMetadata.getMetadataTable();
        // The tracker reads both the metadata table and the excluded-items table of the same
        // store.
        tracker = new MediaTracker(metadata, mediaMetadata.getExcludedMetadataTable());
    }

    /**
     * Writes one row with the given dirty value in both dirty columns and marks it not deleted.
     * The table is opened and closed around the insert, so the tracker reads it closed.
     */
    private void add(String name, long dirty, long uploadStatus, long synced) throws Exception {
        metadata.open();
        Tuple item = metadata.createNewRow();
        item.setField(item.getColIndexOrThrow("name"), name);
        item.setField(item.getColIndexOrThrow("item_path"), "file:///sdcard/DCIM/Camera/" + name);
        item.setField(item.getColIndexOrThrow("dirty"), dirty);
        item.setField(item.getColIndexOrThrow("dirty_content"), dirty);
        item.setField(item.getColIndexOrThrow("deleted"), 0L);
        item.setField(item.getColIndexOrThrow("synchronized"), synced);
        item.setField(item.getColIndexOrThrow("upload_content_status"), uploadStatus);
        metadata.insert(item);
        metadata.close();
    }

    @Test public void itemsBackedUpAreNoLocalChange() throws Exception {
        // An empty table reports no change.
        assertFalse(tracker.hasChanges());
        // Clean, fully uploaded and synchronized: such a row is not a local change.
        add("UPLOADED.jpg", 0, MediaMetadata.ITEM_COMPLETELY_UPLOADED, 1);
        assertFalse(tracker.hasChanges());
    }

    @Test public void itemNotUploadedYetIsALocalChange() throws Exception {
        add("NEW.jpg", 1, MediaMetadata.ITEM_NOT_UPLOADED, 0);
        assertTrue(tracker.hasChanges());
        // Counting happens between begin and end; one not-yet-uploaded row gives a count of 1.
        tracker.begin(202, false);
        assertEquals(1, tracker.getNewItemsCount());
        tracker.end();
    }

    @Test public void uploadLeftPendingIsALocalChange() throws Exception {
        // A pending upload still counts: only content completely on the server ends the change.
        add("PENDING.jpg", 1, MediaMetadata.ITEM_UPLOAD_PENDING, 0);
        assertTrue(tracker.hasChanges());
    }
}
