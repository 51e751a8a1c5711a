/*
 * Each test starts the program's objects for a fresh account on the server from AppDriver, then
 * drives them directly. sync runs a SyncTask on the test thread, add registers a local file as if
 * it were shared to the app, and waitForTasks lets the network executor drain. OtherDevice changes
 * the server behind the app's back. Together these check uploads, downloads of remote changes, a
 * resumed item download, error codes turned into exceptions and bus messages, and an upload
 * cancelled before it runs.
 */
package com.gallavio.sapisync;

import com.gallavio.android.AppDriver;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.CancellableTask;
import com.gallavio.client.engine.FullItemDownloader;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskType;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The media sync as the program runs it (SyncTask, SapiSyncManager, the gallery's sync source and
 * its upload tasks) against the SAPI stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SapiSyncManagerTest {

    /**
     * Set by start and replaced when a test restarts the program; the helpers that need the
     * program's objects read them through it.
     */
    private Controller controller;

    /** Starts the program's objects with the account's credentials set, as after a login. */
    private Controller start(String user, String password) throws Exception {
        AppDriver.server().createUser(user, password);
        controller = AppInitializer.i(RuntimeEnvironment.getApplication()).getController();
        Configuration configuration = controller.getConfiguration();
        // Credentials are put straight into the provider, without going through the login screen.
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials(user, password, null));
        // the session of the previous test's account is closed, as a new process would not have it
        new SapiHandler(configuration, configuration.getCredentialsProvider()).logout();
        return controller;
    }

    private MediaSourcePlugin gallery() {
        // The gallery is looked up by its plug-in id and cast, because the tests need its metadata
        // table and sync source.
        return (MediaSourcePlugin) controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
    }

    /** Runs a sync of the plug-in as the program schedules it. */
    private SyncTask sync(MediaSourcePlugin plugin) {
        SyncTask task = new SyncTask(controller.getCustomization(), controller.getConfiguration());
        task.setRefreshablePlugin(plugin);
        task.setSyncType(SyncTask.MANUAL);
        // run is called directly, so the sync has finished when this returns; the uploads it
        // schedules run later on the network executor.
        task.run();
        return task;
    }

    /** Adds a local file to the gallery as sharing it to the app does. */
    private int add(MediaSourcePlugin plugin, File file) {
        LocalOperationsHandler handler = new LocalOperationsHandler(plugin.getMediaMetadata(), plugin,
                plugin.getSourceLocalTwinDetectionPolicy(), plugin.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(plugin, controller.getBandwidthSaverController(), false)
                        .setIntentionalOperation(true),
                (f, update) -> false);
        // Returns the handler's result for the file; the tests expect 1 for a new picture.
        return handler.handleAddOrUpdateOperation(file);
    }

    private static byte[] content(int size) {
        byte[] content = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i * 7 + 1 cut to a byte: i 0 gives 1, i 1 gives 8, and i 37 gives 260,
            // stored as 4. At most positions these differ from the zero bytes the download test
            // writes.
            content[i] = (byte) (i * 7 + 1);
        }
        return content;
    }

    private static File write(File file, byte[] content) throws Exception {
        // Creates any missing folders, such as the downloads folder under the cache directory.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    private static File picture(String name, int size) throws Exception {
        return write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), content(size));
    }

    private static long downloadAnchor(MediaSourcePlugin plugin) {
        // The anchor is cast to SapiSyncAnchor to read its download part.
        return ((SapiSyncAnchor) plugin.getSyncSource().getConfig().getSyncAnchor()).getDownloadAnchor();
    }

    /** Lets the network tasks the sync scheduled run. */
    private void waitForTasks() throws InterruptedException {
        // Polls for at most 100 rounds, idling 100 each time, then fails if tasks are still
        // queued.
        for (int i = 0; i < 100 && !controller.getNetworkTaskExecutor().getTasks().isEmpty(); i++) {
            AppDriver.idle(100);
        }
        assertTrue(controller.getNetworkTaskExecutor().getTasks().isEmpty());
    }

    @Test public void aPictureAddedIsUploadedBySyncAndListedByTheServer() throws Exception {
        start("dora", "secret4");
        MediaSourcePlugin gallery = gallery();
        assertEquals(1, add(gallery, picture("sea.jpg", 3000)));
        SyncTask task = sync(gallery);
        assertFalse(task.isFailed());
        // The upload runs on the network executor, so the server is asked only after the executor
        // has drained.
        waitForTasks();

        SapiSyncHandler.FullSet listed = new SapiSyncHandler(controller.getConfiguration())
                .getItems("picture", "pictures", null, null, null);
        assertEquals(1, listed.items.length());
        JSONObject item = listed.items.getJSONObject(0);
        assertEquals("sea.jpg", item.getString("name"));
        assertEquals(3000, item.getLong("size"));

        // The next sync recognises the uploaded item as the local one
        assertFalse(sync(gallery).isFailed());
        waitForTasks();
        // One row after the second sync means the server item was matched to the local row instead
        // of being added again; if the check fails, the message shows the table.
        assertEquals(com.gallavio.storage.TableUtils.getContentAsString(gallery.getMetadataTable()), 1, gallery.getMetadataTable().getSize());
        // The local row's guid is the id the server gave the upload.
        assertEquals(item.getString("id"), MediaMetadataUtils.getItemGuid(
                MediaMetadataUtils.findItemWithValue("name", "sea.jpg", gallery.getMetadataTable())));
    }

    @Test public void theServersChangesComeIntoTheLocalTable() throws Exception {
        start("emma", "secret5");
        MediaSourcePlugin gallery = gallery();
        assertFalse(sync(gallery).isFailed());
        long anchor = downloadAnchor(gallery);
        // Even an empty account leaves a positive download anchor after the first sync.
        assertTrue(anchor > 0);
        // The program starts again: it goes on from the anchor it kept
        AppDriver.server();
        controller = AppInitializer.i(RuntimeEnvironment.getApplication()).getController();
        gallery = gallery();
        // The new controller's gallery reads the anchor that the first sync stored.
        assertEquals(anchor, downloadAnchor(gallery));
        Table metadata = gallery.getMetadataTable();
        OtherDevice other = new OtherDevice(AppDriver.server().getBaseUrl(), "emma", "secret5");
        // The server's reply carries the new item's id, which is used to find its row.
        String id = new JSONObject(other.upload("picture", "beach.jpg", content(5000))).getString("id");

        assertFalse(sync(gallery).isFailed());
        Tuple row = MediaMetadataUtils.getItemFromGuid(id, metadata);
        assertNotNull("the new server item is in the table", row);
        assertEquals("beach.jpg", MediaMetadataUtils.getItemStringValue("name", row));
        assertEquals(Long.valueOf(5000), MediaMetadataUtils.getItemSize(row));
        // The item came only from the server, so its row is marked remote-only.
        assertTrue(MediaMetadataUtils.isRemoteOnlyItem(row));

        other.post("upload/picture", "save-metadata", "{\"data\":{\"id\":\"" + id + "\",\"name\":\"shore.jpg\"}}");
        assertFalse(sync(gallery).isFailed());
        row = MediaMetadataUtils.getItemFromGuid(id, metadata);
        assertEquals("shore.jpg", MediaMetadataUtils.getItemStringValue("name", row));
        // The rename updates the same row; no second row is added.
        assertEquals(1, metadata.getSize());

        other.post("media/picture", "delete", "{\"data\":{\"pictures\":[\"" + id + "\"]}}");
        assertFalse(sync(gallery).isFailed());
        assertNull("the item deleted on the server is gone", MediaMetadataUtils.getItemFromGuid(id, metadata));
    }

    @Test public void aDownloadGoesOnFromWhereItStopped() throws Exception {
        start("gina", "secret7");
        MediaSourcePlugin gallery = gallery();
        Table metadata = gallery.getMetadataTable();
        OtherDevice other = new OtherDevice(AppDriver.server().getBaseUrl(), "gina", "secret7");
        byte[] content = content(20000);
        String id = new JSONObject(other.upload("picture", "hills.jpg", content)).getString("id");
        assertFalse(sync(gallery).isFailed());
        Tuple row = MediaMetadataUtils.getItemFromGuid(id, metadata);
        File temp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Pictures");
        // A partial file named after the item and its row key, in the temp folder, is what the
        // downloader goes on from.
        File partial = new File(temp, "hills.jpg." + row.getKey() + ".part__");

        // A first attempt stopped after 8000 bytes (marked, so that a restart would show)
        byte[] first = new byte[8000];
        // The 8000 bytes are zeros, unlike the item's content, so the resulting file shows whether
        // these bytes were kept.
        write(partial, first);
        String path = new FullItemDownloader(row, metadata, temp.getPath(), target.getPath(),
                (ItemMetadataRefresher) gallery.getSyncSource()).download();
        byte[] expected = content.clone();
        // A download that goes on from byte 8000 keeps the 8000 zeros and appends content bytes
        // 8000 to 19999; a restart would give the content from byte 0.
        System.arraycopy(first, 0, expected, 0, first.length);
        assertArrayEquals(expected, Files.readAllBytes(new File(path).toPath()));
        // The metadata row now records the downloaded file's path.
        assertEquals(path, MediaMetadataUtils.getItemPath(MediaMetadataUtils.retrieveItemTuple(row.getKey(), metadata)));

        // A partial file the server cannot go on from (longer than the item): the download starts over
        write(partial, new byte[30000]);
        path = new FullItemDownloader(row, metadata, temp.getPath(), target.getPath(),
                (ItemMetadataRefresher) gallery.getSyncSource()).download();
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
    }

    @Test public void refusedCallsBecomeTheirErrors() throws Exception {
        start("fred", "secret6");
        Configuration configuration = controller.getConfiguration();

        // A paid plan cannot be chosen: the account stays on the free one
        SubscriptionHandler subscriptions = new SubscriptionHandler(configuration);
        // The plan is looked up by name; saving it is refused with a payment-required error.
        SubscriptionPlan premium = subscriptions.getCurrentSubscriptionByPlan("premium");
        try {
            subscriptions.saveSubscriptionPlan(premium);
            fail("a paid plan needs a payment");
        } catch (PaymentRequiredException e) {
            assertEquals(402, e.getCode());
        }
        assertEquals("free", subscriptions.getCurrentSubscriptionInfo().getPlan());

        // An expired session is opened again without the caller noticing
        OtherDevice.endSession(AppDriver.server().getBaseUrl(), SapiHandler.getSessionId());
        assertEquals("free", subscriptions.getCurrentSubscriptionInfo().getPlan());

        // The password was changed on another device, and the session ends: the credentials are refused
        AppDriver.server().createUser("fred", "changed");
        OtherDevice.endSession(AppDriver.server().getBaseUrl(), SapiHandler.getSessionId());
        try {
            new ProfileHelper(controller).updateDeviceToken("token-1");
            fail("refused credentials");
        } catch (NotAuthorizedCallException e) {
            assertEquals(401, e.getCode());
        }
        final Vector<Integer> told = new Vector<Integer>();
        BusMessageHandler handler = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                told.add(((InvalidCredentialsMessage) message).getError());
            }

            public boolean runOnSeparateThread() {
                // Handled on the posting thread, so told is filled before the assertion that
                // follows the sync.
                return false;
            }
        };
        BusService.registerMessageHandler(InvalidCredentialsMessage.class, handler);
        try {
            assertTrue(sync(gallery()).isFailed());
        } finally {
            // Unregistered in finally, so the handler does not outlive this test even if the sync
            // check fails.
            BusService.unregisterMessageHandler(InvalidCredentialsMessage.class, handler);
        }
        // The failed sync posts exactly one invalid-credentials message, with error 401.
        assertEquals(Arrays.asList(401), told);
    }

    @Test public void aCancelledUploadIsNotSentUntilTheNextSync() throws Exception {
        start("hugo", "secret8");
        MediaSourcePlugin gallery = gallery();
        assertEquals(1, add(gallery, picture("lake.jpg", 4000)));
        // The network thread is busy with a more urgent task while the sync queues the upload
        final CountDownLatch busy = new CountDownLatch(1);
        // Priority 100 and the latch keep the network thread busy, so the upload the sync queues
        // stays in the task list where it can be cancelled.
        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(new BasicTask() {
            public void run() {
                try {
                    // Waits at most 10 seconds, so a failing test cannot block the thread forever.
                    busy.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            public String getId() {
                return "busy";
            }
        }, 100, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
        assertFalse(sync(gallery).isFailed());
        // as the logout does
        int cancelled = 0;
        for (Task task : controller.getNetworkTaskExecutor().getTasks()) {
            if (task instanceof ItemUploadTask) {
                ((CancellableTask) task).cancel();
                cancelled++;
            }
        }
        // Exactly one upload task was queued, for lake.jpg.
        assertEquals(1, cancelled);
        // Releases the busy task; the cancelled upload must then leave the queue without reaching
        // the server.
        busy.countDown();
        waitForTasks();
        SapiSyncHandler server = new SapiSyncHandler(controller.getConfiguration());
        assertEquals(0, server.getItems("picture", "pictures", null, null, null).items.length());

        assertFalse(sync(gallery).isFailed());
        waitForTasks();
        // The next sync queues the upload again, and this time it reaches the server.
        assertEquals(1, server.getItems("picture", "pictures", null, null, null).items.length());
    }
}
