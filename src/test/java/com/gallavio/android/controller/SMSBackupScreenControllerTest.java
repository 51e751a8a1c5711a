/*
 * Puts two messages in a fake message store, grants READ_SMS, starts the program's parts and
 * drives SMSBackupScreenController by pushing UI events into a subject while collecting the states
 * it emits. A permissions event followed by a backup event must yield one success state and leave
 * a file ending in ".smsbk" in the files plugin's metadata table. The store is then emptied, and a
 * restore event carrying that file's key must yield a second success and put both messages back,
 * with their fields, in date order.
 */
package com.gallavio.android.controller;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony.Sms;

import com.gallavio.android.AppDriver;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.PartsDriver;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIEvent;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIState;
import com.gallavio.android.controller.SnapshotBackupScreenController.UIStateSuccess;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import io.reactivex.subjects.PublishSubject;

import static org.junit.Assert.*;

/**
 * The SMS backup screen's controller: a snapshot of the device's text messages is written to a
 * backup file among the user's documents, and restoring that file puts the same messages back.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSBackupScreenControllerTest {

    @Test public void aSnapshotOfTheMessagesIsWrittenAndReadBack() throws Exception {
        // Both the message authority and the conversation-thread authority are served by the same
        // provider class; its query method tells them apart by authority.
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        Robolectric.setupContentProvider(SmsStore.class, "mms-sms");
        // The message list is static, so it is emptied before being filled for this test.
        SmsStore.messages.clear();
        // The newer message (date 2000, type 1) goes in first and the older one (date 1000, type
        // 2) second, so getting them back oldest first proves that the restore reorders by date
        // rather than keeping insertion order.
        SmsStore.messages.add(message("+3912345", "See you at 8", 2000L, 1));
        SmsStore.messages.add(message("+3967890", "On my way", 1000L, 2));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        AppInitializer app = PartsDriver.start();

        PublishSubject<UIEvent> events = PublishSubject.create();
        List<UIState> states = new Vector<UIState>();
        // The subscription is made before any event is sent, because a PublishSubject does not
        // replay items emitted before a subscriber joins.
        new SMSBackupScreenController(RuntimeEnvironment.getApplication(), events).getUiStates().subscribe(states::add);
        events.onNext(new SnapshotBackupScreenController.UIEventPermissions(true));
        events.onNext(new SnapshotBackupScreenController.UIEventBackup());
        awaitSuccesses(states, 1);

        Table docs = app.getController().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.FILES_ID).getMetadataTable();
        Tuple backup = findByExtension(docs, ".smsbk");
        assertNotNull("the backup file is among the documents", backup);

        // With the store empty, every row present after the restore was written by the restore
        // itself.
        SmsStore.messages.clear();
        // The restore names the backup file by its metadata key, which is passed as a Long.
        events.onNext(new SnapshotBackupScreenController.UIEventRestoreFile((Long) backup.getKey()));
        awaitSuccesses(states, 2);
        assertEquals(2, SmsStore.messages.size());
        assertEquals("oldest first", "On my way", SmsStore.messages.get(0).getAsString(Sms.BODY));
        assertEquals("+3967890", SmsStore.messages.get(0).getAsString(Sms.ADDRESS));
        assertEquals(Long.valueOf(2000), SmsStore.messages.get(1).getAsLong(Sms.DATE));
        assertEquals(Integer.valueOf(1), SmsStore.messages.get(1).getAsInteger(Sms.TYPE));
    }

    /**
     * Polls up to 200 rounds of idle(50), at least ten seconds in all, until enough success states
     * arrive; the assert then requires the exact count, so an extra success fails as well, and the
     * message lists every state seen.
     */
    private static void awaitSuccesses(List<UIState> states, int count) throws InterruptedException {
        for (int i = 0; i < 200 && states.stream().filter(s -> s instanceof UIStateSuccess).count() < count; i++) {
            AppDriver.idle(50);
        }
        assertEquals("states: " + states, count, states.stream().filter(s -> s instanceof UIStateSuccess).count());
    }

    /**
     * Opens the table and scans its rows for a "name" ending in the extension, returning the first
     * match or null; the finally block closes the query result even when a match returns early.
     */
    private static Tuple findByExtension(Table table, String extension) throws Exception {
        table.open();
        QueryResult items = table.query();
        try {
            while (items.hasMoreElements()) {
                Tuple item = items.nextElement();
                if (item.getStringField(item.getColIndexOrThrow("name")).endsWith(extension)) {
                    return item;
                }
            }
            return null;
        } finally {
            items.close();
        }
    }

    /**
     * Fills the columns the fake store's query reports: the sent date equals the received date,
     * and every message shares thread 1.
     */
    private static ContentValues message(String address, String body, long date, int type) {
        ContentValues v = new ContentValues();
        v.put(Sms.ADDRESS, address);
        v.put(Sms.BODY, body);
        v.put(Sms.DATE, date);
        v.put(Sms.DATE_SENT, date);
        v.put(Sms.TYPE, type);
        v.put(Sms.READ, 1);
        v.put(Sms.SEEN, 1);
        v.put(Sms.STATUS, -1);
        v.put(Sms.PROTOCOL, 0);
        v.put(Sms.THREAD_ID, 1);
        return v;
    }

    /**
     * The device's message store (the telephony provider is not part of the test host): the
     * messages in insertion order, and one conversation thread per address.
     */
    public static class SmsStore extends ContentProvider {
        static final List<ContentValues> messages = new Vector<ContentValues>();
        private static final String[] COLUMNS = {Sms._ID, Sms.TYPE, Sms.THREAD_ID, Sms.ADDRESS, Sms.DATE,
                Sms.DATE_SENT, Sms.READ, Sms.SEEN, Sms.STATUS, Sms.SUBJECT, Sms.BODY, Sms.PROTOCOL, Sms.SERVICE_CENTER};

        @Override public boolean onCreate() {
            return true;
        }

        /**
         * A query on the thread authority returns one row whose _id is derived from the hash of
         * the "recipient" parameter, so the same address always gets the same thread id; any other
         * query returns every stored message, and projection, selection and order are all ignored.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if ("mms-sms".equals(uri.getAuthority())) {
                MatrixCursor thread = new MatrixCursor(new String[] {"_id"});
                thread.addRow(new Object[] {(long) Math.abs(uri.getQueryParameter("recipient").hashCode())});
                return thread;
            }
            MatrixCursor c = new MatrixCursor(COLUMNS);
            for (int i = 0; i < messages.size(); i++) {
                List<Object> row = new ArrayList<Object>();
                for (String column : COLUMNS) {
                    // The _id is the row's position plus one, so the first message gets 1 and the
                    // second 2; columns a message never set, such as SUBJECT, come back as null.
                    row.add(Sms._ID.equals(column) ? (Object) (long) (i + 1) : messages.get(i).get(column));
                }
                c.addRow(row);
            }
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            messages.add(values);
            // The returned URI ends with the new list size, which is the _id the query will give
            // that row: the first insert into an empty store yields ".../1".
            return Uri.withAppendedPath(uri, String.valueOf(messages.size()));
        }

        /**
         * Ignores the URI and the selection, removes every message and reports how many there
         * were.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            int n = messages.size();
            messages.clear();
            return n;
        }

        /**
         * Nothing is changed, and zero rows are reported.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override public String getType(Uri uri) {
            return null;
        }
    }
}
