/*
 * Starts the program's parts and collects RefreshMessage traffic on the bus while sending manual
 * sync requests through AutoSyncServiceHandler and running AutoSyncService on the intent that
 * handler starts. A request for the gallery starts no refresh while the credentials check is
 * pending; once the check is cleared, the same request refreshes the gallery with sync type
 * "manual", and no message up to the end of the refresh concerns music. A second test runs the
 * service on the contacts plugin's monitoring request and expects a contacts change on the device
 * to come back as a PimChangedMessage from the contacts source plugin.
 */
package com.gallavio.android.services;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.PartsDriver;
import com.gallavio.client.controller.PimChangedMessage;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Vector;

import static org.junit.Assert.*;

/**
 * AutoSyncService runs the requests AutoSyncServiceHandler sends it: a sync request starts the
 * refresh of the plugins it names, and only of those, once the user is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncServiceTest {

    @Test public void aSyncRequestRefreshesThePluginsItNames() throws Exception {
        AppInitializer app = PartsDriver.start();
        RefreshablePluginManager plugins = app.getController().getRefreshablePluginManager();
        RefreshablePlugin gallery = plugins.getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
        RefreshablePlugin music = plugins.getRefreshablePlugin(RefreshablePluginManager.MUSIC_ID);
        // The collector is registered before any request is sent, and it handles messages on the
        // sending thread, so nothing sent while the service runs is missed.
        PartsDriver.Messages<RefreshMessage> refresh = new PartsDriver.Messages<RefreshMessage>(RefreshMessage.class);

        Vector<RefreshablePlugin> asked = new Vector<RefreshablePlugin>();
        asked.add(gallery);
        run(asked);
        // await returns null once the one-second wait passes with no START message.
        assertNull("nothing runs before the login",
                refresh.await(m -> m.getCode() == RefreshMessage.START, 1000));

        // Clearing the pending credentials check is what lets the same request run the second
        // time.
        app.getConfiguration().setCredentialsCheckPending(false);
        run(asked);
        RefreshMessage started = refresh.await(m -> m.getCode() == RefreshMessage.SOURCE_START
                && m.getRefreshablePlugin() == gallery, 10000);
        assertNotNull("the gallery is refreshed", started);
        assertEquals("manual", started.getSyncType());
        // Waiting for END lets every message of the refresh arrive before music is checked; the
        // result is not asserted, so if END never comes the check still runs after ten seconds
        // over whatever arrived.
        refresh.await(m -> m.getCode() == RefreshMessage.END, 10000);
        for (RefreshMessage m : refresh.all()) {
            assertNotSame("music was not asked", music, m.getRefreshablePlugin());
        }
        refresh.stop();
    }

    @Test public void aWatchedContentChangeIsReportedForItsPlugin() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        AppInitializer app = PartsDriver.start();
        Intent watch = null;
        // Drains the services started so far and keeps the last one whose OPERATION asks to
        // monitor a URI.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("com.gallavio.android.START_MONITORING_URI".equals(i.getStringExtra("OPERATION"))) {
                watch = i;
            }
        }
        assertNotNull("the contacts plugin asks to watch the contacts", watch);
        // The service is created and then handed the monitoring request, with flags 0 and start id
        // 1.
        Robolectric.buildService(AutoSyncService.class, watch).create().startCommand(0, 1);

        PartsDriver.Messages<PimChangedMessage> changed = new PartsDriver.Messages<PimChangedMessage>(PimChangedMessage.class);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // The predicate accepts any message, so the first change report of any kind is returned.
        PimChangedMessage m = changed.await(x -> true, 2000);
        assertNotNull("the change is reported", m);
        assertSame(app.getController().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.CONTACTS_ID), m.getSource());
        changed.stop();
    }

    /** Sends a manual sync request for the plugins as the program does, and runs the service on it. */
    private static void run(Vector<RefreshablePlugin> plugins) {
        new AutoSyncServiceHandler(RuntimeEnvironment.getApplication()).startSync("manual", plugins);
        Intent request = null;
        // Drains every service started so far and keeps the last, which is the request startSync
        // just sent.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            request = i;
        }
        assertEquals(AutoSyncService.class.getName(), request.getComponent().getClassName());
        Robolectric.buildService(AutoSyncService.class, request).create().startCommand(0, 1);
    }
}
