/*
 * Exercises the singleton Bus, with Recorder handlers that log the simple class name of each
 * message, the thread it came on, and a latch for the first arrival. The first test registers
 * handlers for three task message kinds, including one that throws, one registered twice and one
 * removed again, and sends on the caller's thread. The second test turns an insert into a SQLite
 * table into a LabelMembershipBusMessage through LabelMembershipBusProxy and waits for it on a
 * handler that asks for its own thread. Handlers are removed in finally blocks because the Bus
 * instance outlives each test.
 */
package com.gallavio.util.bus;

import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.LabelMembershipBusProxy;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The bus: a message reaches the handlers of its kind (and of the kinds it extends), on their
 * thread of choice, and a failing handler does not keep it from the others.
 */
@RunWith(RobolectricTestRunner.class)
public class BusTest {

    /** Records the kinds of the messages it gets. */
    private static class Recorder implements BusMessageHandler {
        /**
         * A Vector, because a separate-thread handler appends from a thread other than the one the
         * test reads on.
         */
        final List<String> got = new Vector<String>();
        final boolean separate;
        /**
         * The count is one, so the first message releases it; only the threaded test waits on it.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile so the test thread sees the handler thread written by another thread.
         */
        volatile Thread thread;

        Recorder(boolean separate) {
            this.separate = separate;
        }

        public void receiveMessage(BusMessage message) {
            thread = Thread.currentThread();
            got.add(message.getClass().getSimpleName());
            latch.countDown();
        }

        public boolean runOnSeparateThread() {
            return separate;
        }
    }

    @Test public void aMessageReachesOnlyItsHandlers() throws Exception {
        Bus bus = Bus.getInstance();
        Recorder downloads = new Recorder(false);
        Recorder galleryDownloads = new Recorder(false);
        Recorder uploads = new Recorder(false);
        Recorder gone = new Recorder(false);
        BusMessageHandler failing = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                throw new IllegalStateException("handler failure");
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        };
        // The throwing handler goes in first, so its exception is raised before the others are
        // reached, and they must still get the message.
        bus.registerMessageHandler(DownloadTaskMessage.class, failing);
        bus.registerMessageHandler(DownloadTaskMessage.class, downloads);
        // The second registration of the same handler must not double delivery: downloads.got
        // holds DownloadTaskMessage only once.
        bus.registerMessageHandler(DownloadTaskMessage.class, downloads);
        bus.registerMessageHandler(DownloadToGalleryTaskMessage.class, galleryDownloads);
        bus.registerMessageHandler(UploadTaskMessage.class, uploads);
        bus.registerMessageHandler(UploadTaskMessage.class, gone);
        bus.unregisterMessageHandler(UploadTaskMessage.class, gone);
        // Unregistering in finally keeps these handlers off the shared Bus if a send throws, so
        // they cannot catch other tests' messages.
        try {
            BusService.sendMessage(new DownloadTaskMessage(1, null));
            BusService.sendMessage(new DownloadToGalleryTaskMessage(1, null));
            BusService.sendMessage(new UploadTaskMessage(1, null));
        } finally {
            bus.unregisterMessageHandler(DownloadTaskMessage.class, failing);
            bus.unregisterMessageHandler(DownloadTaskMessage.class, downloads);
            bus.unregisterMessageHandler(DownloadToGalleryTaskMessage.class, galleryDownloads);
            bus.unregisterMessageHandler(UploadTaskMessage.class, uploads);
        }
        // downloads also gets the gallery download message, which the test expects because a
        // handler of a kind gets the kinds extending it. galleryDownloads does not get the plain
        // DownloadTaskMessage.
        assertEquals(java.util.Arrays.asList("DownloadTaskMessage", "DownloadToGalleryTaskMessage"), downloads.got);
        assertEquals(java.util.Arrays.asList("DownloadToGalleryTaskMessage"), galleryDownloads.got);
        assertEquals(java.util.Arrays.asList("UploadTaskMessage"), uploads.got);
        assertTrue(gone.got.isEmpty());
        // With runOnSeparateThread false, delivery runs on the sender's thread before sendMessage
        // returns, which is why these asserts need no waiting.
        assertSame(Thread.currentThread(), downloads.thread);
    }

    @Test public void tableChangesReachTheLabelMembershipHandlersOnTheirThread() throws Exception {
        SQLiteTable membership = new SQLiteTable(RuntimeEnvironment.getApplication(), "test.db", "label_membership",
                new String[] {"id", "label_id", "item_id"}, new int[] {TableSchema.TYPE_LONG, TableSchema.TYPE_LONG, TableSchema.TYPE_LONG}, 0, true);
        membership.open();
        membership.registerObserver(new LabelMembershipBusProxy());
        // True asks the bus for a thread other than the sender's, so delivery may finish after
        // insert returns.
        Recorder handler = new Recorder(true);
        BusService.registerMessageHandler(LabelMembershipBusMessage.class, handler);
        try {
            Tuple row = membership.createNewRow();
            row.setField(1, 7L);
            row.setField(2, 42L);
            membership.insert(row);
            // The wait is bounded at five seconds so a lost message fails the test instead of
            // hanging it.
            assertTrue(handler.latch.await(5, TimeUnit.SECONDS));
        } finally {
            BusService.unregisterMessageHandler(LabelMembershipBusMessage.class, handler);
        }
        assertEquals(java.util.Arrays.asList("LabelMembershipBusMessage"), handler.got);
        // Proves the handler ran on a thread other than the test's.
        assertNotSame(Thread.currentThread(), handler.thread);
    }
}
