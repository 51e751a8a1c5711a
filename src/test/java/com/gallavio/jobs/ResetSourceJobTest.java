/*
 * Reaches the contacts source's reset screen through the side menu and the configuration screen.
 * It checks that reset acts only once a direction is chosen, and that the contacts source then
 * synchronizes again.
 */
package com.gallavio.jobs;

import android.app.Activity;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.syncml.spds.SyncMLAnchor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19: reset synchronizes one source again.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetSourceJobTest extends BackupJobsBase {

    @Test public void resetResyncsOneSource() throws Exception {
        // The contacts store is installed and both contacts permissions granted before login, so
        // the contacts source can read and write contacts.
        BackupContactsStore.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        Activity home = home("karl", "secret11");
        Activity configuration = sideMenu(home, R.id.menuid_mainscreen_configuration);
        Activity contacts = clickText(configuration, "Contacts");
        Activity reset = clickText(contacts, "Reset");
        // a plain tap does nothing until one of the choices is made
        click(reset, R.id.resetButton);
        assertFalse(reset.isFinishing());
        click(reset, R.id.radioDeviceToServer);
        // The time is taken before the confirming tap, so a sync anchor at or after it proves that
        // a sync ran after the reset.
        long chosen = System.currentTimeMillis();
        click(reset, R.id.resetButton);
        assertTrue(reset.isFinishing());
        SourcePlugin source = Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.CONTACTS_ID);
        // the source is synchronized again from the device
        assertTrue(waitFor(() -> ((SyncMLAnchor) source.getSyncSource().getConfig().getSyncAnchor()).getLast() >= chosen));
        assertEquals(128, source.getConfig().getLastSyncStatus());
    }
}
