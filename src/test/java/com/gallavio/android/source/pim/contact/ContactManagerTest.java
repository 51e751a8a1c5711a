/*
 * A ContactsProvider is installed under the contacts authority before each test, and
 * GallavioNativeContactManager runs against it. The tests check which account is taken as the
 * device's address book, that a contact added from a vCard loads back as the identical vCard, and
 * that DirtyChangesTracker reports new, updated and deleted contacts. Statuses returned by the
 * server decide which flags the tracker clears and which changes it reports again at the next
 * begin.
 */
package com.gallavio.android.source.pim.contact;

import android.content.Context;
import android.provider.ContactsContract;

import com.gallavio.jobs.ContactsProvider;
import com.gallavio.sync.ItemStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import static org.junit.Assert.*;

/**
 * The contacts the sync reads from and writes to the device's address book: their vCard form,
 * the account they are kept under, and the changes the sync adapter's flags tell.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    private ContactsProvider provider;
    private Context context;

    @Before
    public void addressBook() {
        context = RuntimeEnvironment.getApplication();
        provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Every test obtains its manager here, so the native account is always loaded before any other
     * call on it.
     */
    private GallavioNativeContactManager nativeManager() {
        GallavioNativeContactManager manager = new GallavioNativeContactManager(context);
        manager.loadNativeContactsAccount();
        return manager;
    }

    @Test
    public void theNativeAddressBookIsTheAccountHoldingMostContacts() {
        // Accounts get one contact under "com.example" and two under "com.work", while the app's
        // own package gets three; with the app's account left out, "com.work" holds the most and
        // is chosen, and the three under the package name make hasContactsOnAppAccount true.
        provider.addContact("ann@example.com", "com.example", "Ann", "1");
        provider.addContact("bob@work.com", "com.work", "Bob", "2");
        provider.addContact("bob@work.com", "com.work", "Bea", "3");
        // the app's own account and the contacts of no account are not the address book
        provider.addContact("me", context.getPackageName(), "Me", "4");
        provider.addContact("me", context.getPackageName(), "Me2", "5");
        provider.addContact("me", context.getPackageName(), "Me3", "6");
        GallavioNativeContactManager manager = nativeManager();
        assertEquals("com.work", manager.getAccountType());
        assertEquals("bob@work.com", manager.getAccountName());
        assertTrue(manager.hasContactsOnAppAccount());
    }

    @Test
    public void aContactReceivedAsVCardIsStoredAndSentBackTheSame() throws Exception {
        provider.addContact("ann@example.com", "com.example", "Ann", "1");
        GallavioNativeContactManager manager = nativeManager();
        String vcard = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Rossi;Mario;;;\r\nFN:Mario Rossi\r\n"
                + "TEL;CELL:+39 333 1234567\r\nTEL;WORK:+39 02 7654321\r\nEMAIL;INTERNET;HOME:mario@example.com\r\n"
                + "ADR;HOME:;;Via Roma 1;Milano;MI;20100;Italia\r\nORG:Acme\\, Inc.\r\nTITLE:Engineer\r\n"
                + "NOTE:Met in Rome\\; call back\\nafter 6\r\nEND:VCARD\r\n";
        // add returns the new raw contact's id as a string; that key is then parsed as a long for
        // the provider's state lookups.
        String key = manager.add(Contact.fromVCard(vcard));
        // The round trip must reproduce the text exactly, including the escaped comma in ORG and
        // the escaped semicolon and newline in NOTE.
        assertEquals(vcard, manager.load(key).toVCard());
        // stored by the sync adapter: nothing to send back at the next sync
        assertEquals(Arrays.asList(key, "0"), Arrays.asList(provider.state(Long.parseLong(key))[0], provider.state(Long.parseLong(key))[2]));
        // Two contacts: Ann from the setup, plus the one just added.
        assertEquals(2, manager.getAllCount());
    }

    @Test
    public void theFlagsTellNewUpdatedAndDeletedContactsUntilTheServerTakesThem() throws Exception {
        // Both contacts go through refreshSourceIdAndDirtyFlag before the user's changes; the
        // third, added afterwards, does not, and it is the one reported as new.
        long synced = provider.addContact("ann@example.com", "com.example", "Old", "1");
        GallavioNativeContactManager manager = nativeManager();
        manager.refreshSourceIdAndDirtyFlag(synced);
        long gone = provider.addContact("ann@example.com", "com.example", "Gone", "2");
        manager.refreshSourceIdAndDirtyFlag(gone);
        // the user edits one, deletes another and adds a third in the contacts app
        android.content.ContentValues phone = new android.content.ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, synced);
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550003");
        // Inserting a phone data row under the synced contact is the edit that should make it
        // appear as updated.
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        // The deletion targets the raw contact by its id appended to the raw contacts URI.
        context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(gone)).build(), null, null);
        long added = provider.addContact("ann@example.com", "com.example", "New", "3");

        DirtyChangesTracker tracker = new DirtyChangesTracker(context, manager);
        tracker.begin(200, false);
        assertEquals(Collections.list(tracker.getNewItems()), Arrays.asList(String.valueOf(added)));
        assertEquals(Collections.list(tracker.getUpdatedItems()), Arrays.asList(String.valueOf(synced)));
        assertEquals(Collections.list(tracker.getDeletedItems()), Arrays.asList(String.valueOf(gone)));

        // the server took the new and the deleted one, not the update
        Vector<ItemStatus> statuses = new Vector<>();
        // Statuses 0 for the added and the deleted contact and 500 for the updated one: after end,
        // the deleted contact's state is gone and the added one's flag reads "0", while the
        // updated one keeps "1", so the next begin reports it as updated again and finds nothing
        // new or deleted.
        statuses.add(new ItemStatus(String.valueOf(added), 0));
        statuses.add(new ItemStatus(String.valueOf(gone), 0));
        statuses.add(new ItemStatus(String.valueOf(synced), 500));
        tracker.setItemsStatus(statuses);
        tracker.end();
        assertNull(provider.state(gone));
        assertEquals("0", provider.state(added)[2]);
        assertEquals("1", provider.state(synced)[2]);
        tracker.begin(200, false);
        assertEquals(Collections.list(tracker.getUpdatedItems()), Arrays.asList(String.valueOf(synced)));
        assertEquals(0, tracker.getNewItemsCount() + tracker.getDeletedItemsCount());
    }
}
