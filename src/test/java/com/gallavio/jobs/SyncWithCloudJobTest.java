/*
 * Checks that returning to the home screen brings in items another device uploaded to the same
 * account. Each test signs a user in, puts an item on the server with BackupPeer.upload, then
 * pauses and resumes the home activity, as leaving and reopening the app would. It then waits for
 * a result: the empty-list text going away, or a gallery metadata row carrying the uploaded id and
 * its mime value.
 */
package com.gallavio.jobs;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

/**
 * Job 15: coming back to the app brings the items other devices put in the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncWithCloudJobTest extends BackupJobsBase {

    @Test public void backToHomeBringsTheServersItems() throws Exception {
        Activity home = home("dora", "secret4");
        // Waiting for the empty text first means the home list was built before the upload, so any
        // later change has to come from the resume.
        assertTrue(waitFor(() -> texts(home).contains("No items yet")));
        BackupPeer.upload("dora", "secret4", "picture", "BEACH.jpg", jpeg());
        // the user leaves the app and comes back to it
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertTrue(waitFor(() -> !texts(home).contains("No items yet")));
    }

    @Test public void aServerItemBroughtInKeepsItsContentType() throws Exception {
        Activity home = home("ezio", "secret5");
        // The upload's JSON reply carries the server's id for the item, which is then looked up as
        // a guid in the gallery metadata table.
        String id = new JsonParser().parse(BackupPeer.upload("ezio", "secret5", "picture", "DUNE.jpg", jpeg()))
                .getAsJsonObject().get("id").getAsString();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        Table gallery = Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID).getMetadataTable();
        // The row appears only after the refresh that follows the resume, so it is polled for
        // before the next line reads it.
        assertTrue(waitFor(() -> MediaMetadataUtils.getItemFromGuid(id, gallery) != null));
        Tuple item = MediaMetadataUtils.getItemFromGuid(id, gallery);
        assertEquals("image/jpeg", item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("mime")));
    }
}
