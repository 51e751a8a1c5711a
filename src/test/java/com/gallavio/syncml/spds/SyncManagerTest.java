/*
 * Runs a map-backed notes source through SyncML syncs against the SapiServer stub and records what
 * reaches the server. The CacheTracker keeps one fingerprint per key (the note's current text) in
 * an SQLite table, and from these it decides which keys are new, updated or deleted. The manager
 * fetches content for new and updated keys through getItemContent and pulls deletions through
 * getNextDeletedItem, and both append to sent. The map, the anchor and the tracker table outlive a
 * source instance, so a second NotesSource carries on where the first stopped.
 */
package com.gallavio.syncml.spds;

import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.stubs.sapiserver.SapiServer;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.client.CacheTracker;
import com.gallavio.sync.client.TrackableSyncSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * A PIM-like source run through syncs by the SyncML manager with the stand-in server: a full first
 * sync sends every item, the next ones send only what changed since (as its changes tracker keeps
 * it), and nothing is sent twice, also after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    /** Items kept in a map; the tracker's fingerprint is the item's text. */
    private static class NotesSource extends TrackableSyncSource {
        /**
         * Each entry is the item's state followed by its key, as the asserts read them: "Na" is a
         * new item a, "Ub" an updated b, "Da" a deleted a.
         */
        final List<String> sent = new ArrayList<String>();
        final List<SyncReport> reports = new ArrayList<SyncReport>();

        /**
         * The anchor and the "pim.db"/"notes_tracker" store are shared by every instance, so a
         * recreated source sees the fingerprints and last anchor saved by the one before.
         */
        NotesSource(final Map<String, String> notes, SyncMLAnchor anchor) {
            super(config(anchor), new CacheTracker(new StringKeyValueSQLiteStore(RuntimeEnvironment.getApplication(),
                    "pim.db", "notes_tracker")) {
                // Reading the live map means editing a note changes its fingerprint: b going from
                // "eggs" to "bread" makes the tracker report b as updated.
                protected String computeFingerprint(SyncItem item) {
                    return notes.get(item.getKey());
                }
            });
            this.notes = notes;
            setListener(report -> reports.add(report));
        }

        private final Map<String, String> notes;

        private static SourceConfig config(SyncMLAnchor anchor) {
            SourceConfig config = new SourceConfig("notes", "text/plain", "note");
            config.setSyncAnchor(anchor);
            return config;
        }

        public Enumeration getAllItemsKeys() {
            return Collections.enumeration(new ArrayList<String>(notes.keySet()));
        }

        protected SyncItem getItemContent(SyncItem item) {
            // The tracker only hands out new and updated keys here, so this is where their sends
            // are counted. Deleted keys have no content and are counted in getNextDeletedItem.
            sent.add(item.getState() + item.getKey());
            item.setContent(notes.get(item.getKey()).getBytes());
            return item;
        }

        public SyncItem getNextDeletedItem() throws SyncException {
            SyncItem item = super.getNextDeletedItem();
            if (item != null) {
                sent.add(item.getState() + item.getKey());
            }
            return item;
        }

        /**
         * Items the server sends back are not stored, so the map only changes when the test edits
         * it.
         */
        protected int addItem(SyncItem item) {
            return 0;
        }

        protected int updateItem(SyncItem item) {
            return 0;
        }
    }

    @Test public void onlyTheChangesSinceTheLastSyncAreSent() throws Exception {
        Map<String, String> notes = new LinkedHashMap<String, String>();
        notes.put("a", "milk");
        notes.put("b", "eggs");
        SyncMLAnchor anchor = new SyncMLAnchor();
        NotesSource source = new NotesSource(notes, anchor);
        SapiServer server = new SapiServer(0);
        server.start();
        server.createUser("ann", "secret1");
        SyncConfig config = new SyncConfig();
        config.syncUrl = server.getBaseUrl() + "/sync";
        config.userName = "ann";
        config.password = "secret1";
        SyncManager manager = new SyncManager(config, null);

        // In SyncML, 201 asks for a slow sync, so every key goes out as new whatever the tracker
        // held; the later calls use 200, a two-way sync, and send only changes.
        manager.sync(source, 201, false, null);
        assertEquals(Arrays.asList("Na", "Nb"), source.sent);
        assertTrue("the anchor moves on a sync that ended well", anchor.getLast() > 0);
        assertEquals(128, source.reports.get(0).getStatusCode());

        notes.remove("a");
        notes.put("b", "bread");
        notes.put("c", "jam");
        source.sent.clear();
        manager.sync(source, 200, false, null);
        // Traced: c is not in the tracker so it is new, b's text changed so it is updated, and a
        // is gone from the map so it is deleted. The expected order is new, then updated, then
        // deleted.
        assertEquals(Arrays.asList("Nc", "Ub", "Da"), source.sent);

        source.sent.clear();
        manager.sync(source, 200, false, null);
        // With no edits since the last sync, every fingerprint matches and nothing is sent.
        assertEquals(Collections.emptyList(), source.sent);

        // After a restart the tracker still knows what the server has
        NotesSource restarted = new NotesSource(notes, anchor);
        manager.sync(restarted, 200, false, null);
        assertEquals(Collections.emptyList(), restarted.sent);
        assertEquals(1, restarted.reports.size());
        // The server holds only what the syncs left: a was deleted and b was replaced by "bread".
        assertEquals(Arrays.asList("bread", "jam"), server.syncML().items("ann", "note"));

        // A wrong password is refused: not authorized
        config.password = "wrong";
        // d is added so that a refused sync that still sent items would show up on the server,
        // which stays at "bread" and "jam".
        notes.put("d", "tea");
        try {
            manager.sync(restarted, 200, false, null);
            fail("the sync went on with a wrong password");
        } catch (SyncException e) {
            assertEquals(401, e.getCode());
        }
        assertEquals(129, restarted.reports.get(1).getStatusCode());
        assertEquals(Arrays.asList("bread", "jam"), server.syncML().items("ann", "note"));
        server.stop();
    }
}
