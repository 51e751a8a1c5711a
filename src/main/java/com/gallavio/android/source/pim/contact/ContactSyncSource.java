/*
 * Connects the generic trackable sync engine to a ContactManager, with contacts carried as vCard
 * text encoded in UTF-8. Item keys are raw contact ids from the manager; outgoing contacts are
 * loaded and serialized, and incoming ones are parsed and added, updated or deleted, each
 * successful write being passed to the tracker or the base class. Per-item failures are raised as
 * NonBlockingSyncException with code 10, and a failure to list keys as SyncException with code
 * 400. The static migration helper moves state kept in an SQLite key/value store into the
 * provider's source-id and dirty flags, using the same ContactManager.
 */
package com.gallavio.android.source.pim.contact;

import android.content.Context;
import android.database.Cursor;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PimChangedMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.storage.StringKeyValueSQLiteStore;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

/**
 * Synchronizes the contacts of a ContactManager; items travel as vCard 2.1.
 */
public class ContactSyncSource extends TrackableSyncSource {

    private static final String TAG_LOG = ContactSyncSource.class.getSimpleName();

    /**
     * Store behind every item operation; its raw contact ids are the item keys.
     */
    private final ContactManager contactManager;
    /**
     * Used only to build the PimChangedMessage sent in endSync.
     */
    private final SourcePlugin plugin;

    public ContactSyncSource(SourceConfig config, ChangesTracker tracker, Controller controller,
                             SourcePlugin plugin, ContactManager contactManager) {
        // The base class keeps the config and the tracker; the controller argument is not stored.
        super(config, tracker);
        this.plugin = plugin;
        this.contactManager = contactManager;
    }

    @Override
    public Enumeration getAllItemsKeys() throws SyncException {
        try {
            return contactManager.getAllKeys();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read the contact keys", e);
            // The cause is only logged; the thrown exception carries code 400.
            throw new SyncException(400, "Cannot read the contact keys");
        }
    }

    @Override
    protected SyncItem getItemContent(SyncItem item) throws SyncException {
        try {
            Contact contact = contactManager.load(item.getKey());
            // Encoded as UTF-8, the inverse of parse.
            item.setContent(contact.toVCard().getBytes(StandardCharsets.UTF_8));
            return item;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read contact " + item.getKey(), e);
            throw new NonBlockingSyncException(10, "Cannot read contact");
        }
    }

    @Override
    protected int addItem(SyncItem item) throws SyncException {
        try {
            String key = contactManager.add(parse(item));
            // The item takes the new raw contact id before updateTracker, so the tracker records
            // the local key.
            item.setKey(key);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot add contact", e);
            throw new NonBlockingSyncException(10, "Cannot add contact");
        }
        // Reached only when the add succeeded.
        return updateTracker(item);
    }

    @Override
    protected int updateItem(SyncItem item) throws SyncException {
        try {
            contactManager.update(item.getKey(), parse(item));
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update contact " + item.getKey(), e);
            throw new NonBlockingSyncException(10, "Cannot update contact");
        }
        return updateTracker(item);
    }

    @Override
    public int deleteItem(String key) throws SyncException {
        try {
            contactManager.delete(key);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete contact " + key, e);
            throw new NonBlockingSyncException(10, "Cannot delete contact");
        }
        // The base class is called only after the provider delete succeeded.
        return super.deleteItem(key);
    }

    @Override
    protected void deleteAllItems() {
        try {
            contactManager.deleteAll();
        } catch (Exception e) {
            // Unlike the event source, a failure is only logged and the method returns normally.
            Log.error(TAG_LOG, "Cannot delete all contacts", e);
        }
    }

    /**
     * Tells the views that the contacts may have changed.
     */
    @Override
    public void endSync() throws SyncException {
        // The message is sent only if the base endSync returns without throwing.
        super.endSync();
        BusService.sendMessage(new PimChangedMessage(plugin));
    }

    private static Contact parse(SyncItem item) {
        // Lines fromVCard does not recognize are skipped, so text with no known properties yields
        // an empty Contact instead of an error.
        return Contact.fromVCard(new String(item.getContent(), StandardCharsets.UTF_8));
    }

    /**
     * Moves the state of the old version cache tracker (raw contact id and version, in the store
     * named after the source) to the contacts provider flags used by DirtyChangesTracker: a
     * contact whose version did not change since the last sync is marked in sync, the others are
     * left to the next sync. The old store is emptied.
     */
    public static void migrateToDirtyChangesTracker(SourceConfig config, ContactManager contactManager,
                                                    Context context) throws Exception {
        // Opens the store in the app's SQLite database, in the table named after the source.
        StringKeyValueSQLiteStore store = new StringKeyValueSQLiteStore(context,
                AppInitializer.i(context).getCustomization().getGallavioSQLiteDbName(), config.getName());
        // The store must be loaded before the lookups below.
        store.load();
        // A null selection also includes raw contacts flagged as deleted.
        Cursor c = contactManager.queryRawContacts(null);
        try {
            while (c.moveToNext()) {
                String key = c.getString(0);
                // Column 2 is VERSION in the projection of queryRawContacts.
                String version = c.getString(2);
                // Compares the versions as strings: if the store holds "5" for key "12" and the
                // provider also reports "5", the contact is marked in sync, while "6" leaves it
                // for the next sync; ids missing from the store never match.
                if (version != null && version.equals(store.get(key))) {
                    contactManager.refreshSourceIdAndDirtyFlag(Long.parseLong(key));
                }
            }
        } finally {
            c.close();
        }
        // The store is emptied and saved only after every row has been handled, so an exception in
        // the loop leaves it intact.
        store.reset();
        store.save();
    }
}
