/*
 * Turns the contacts provider's flags into one sync's outgoing changes and writes each sync result
 * back into those flags. begin runs three queries through the ContactManager and keeps the
 * returned keys in three lists, and the sync engine reads them through the enumeration and count
 * getters. Per-item results then reach setItemsStatus or removeItem, which hard-delete the contact
 * or clear its flags by id, and end empties the lists. setItemsStatus reads the deleted list, so
 * it has to run after begin and before end; reset and hasChanges query the provider directly and
 * ignore the lists.
 */
package com.gallavio.android.source.pim.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Tracks the contact changes through the flags the contacts provider keeps for a sync adapter:
 * a dirty raw contact without source id is new, a dirty one with a source id is updated and one
 * flagged deleted is deleted. A successful status clears the flags.
 */
public class DirtyChangesTracker implements ChangesTracker {

    private static final String TAG_LOG = DirtyChangesTracker.class.getSimpleName();

    /**
     * Every query and every flag write of this tracker goes through this manager.
     */
    private final ContactManager contactManager;
    private TrackableSyncSource syncSource;

    private Vector<String> newItems = new Vector<String>();
    private Vector<String> updatedItems = new Vector<String>();
    private Vector<String> deletedItems = new Vector<String>();

    public DirtyChangesTracker(Context context, ContactManager contactManager) {
        this.contactManager = contactManager;
    }

    public void setSyncSource(TrackableSyncSource source) {
        this.syncSource = source;
    }

    /**
     * Fast sync modes (200, 202, 204) collect the flagged contacts; the others report no change.
     */
    public void begin(int syncMode, boolean resume) throws TrackerException {
        // The lists are replaced on each begin, so a mode outside the three below leaves every
        // count at 0.
        newItems = new Vector<String>();
        updatedItems = new Vector<String>();
        deletedItems = new Vector<String>();
        if (syncMode == 200 || syncMode == 202 || syncMode == 204) {
            try {
                // Deleted rows are taken whatever their dirty or source id state; both queries
                // below require DELETED=0, so each row lands in exactly one list.
                collect(RawContacts.DELETED + "=1", deletedItems);
                collect(RawContacts.DELETED + "=0 AND " + RawContacts.DIRTY + "=1 AND "
                        + RawContacts.SOURCE_ID + " IS NULL", newItems);
                collect(RawContacts.DELETED + "=0 AND " + RawContacts.DIRTY + "=1 AND "
                        + RawContacts.SOURCE_ID + " IS NOT NULL", updatedItems);
            } catch (IOException e) {
                // Lists filled by queries before the failing one stay filled; only the exception's
                // text reaches the TrackerException.
                Log.error(TAG_LOG, "Cannot compute contact changes", e);
                throw new TrackerException(e.toString());
            }
        }
    }

    private void collect(String selection, Vector<String> keys) throws IOException {
        // Only the selection is passed; the key is read from column 0 of whatever rows come back.
        Cursor c = contactManager.queryRawContacts(selection);
        try {
            while (c.moveToNext()) {
                keys.add(c.getString(0));
            }
        } finally {
            // Closed in finally so a failing read still releases the cursor.
            c.close();
        }
    }

    public void end() throws TrackerException {
        // After this, setItemStatus no longer finds deleted keys, so statuses must be reported
        // before end.
        newItems.clear();
        updatedItems.clear();
        deletedItems.clear();
    }

    public boolean hasChangedSinceLastSync(String key, long lastSyncTime) {
        // lastSyncTime is not consulted: the answer is membership in begin's updated list, so it
        // is false for every key after end or a non-fast begin.
        return updatedItems.contains(key);
    }

    public boolean supportsResume() {
        // Without resume support, begin's resume flag changes nothing.
        return false;
    }

    public Enumeration getNewItems() throws TrackerException {
        return newItems.elements();
    }

    public int getNewItemsCount() throws TrackerException {
        return newItems.size();
    }

    public Enumeration getUpdatedItems() throws TrackerException {
        return updatedItems.elements();
    }

    public int getUpdatedItemsCount() throws TrackerException {
        return updatedItems.size();
    }

    public Enumeration getDeletedItems() throws TrackerException {
        return deletedItems.elements();
    }

    public int getDeletedItemsCount() throws TrackerException {
        return deletedItems.size();
    }

    public void setItemsStatus(Vector statuses) throws TrackerException {
        for (int i = 0; i < statuses.size(); i++) {
            // Each element must be an ItemStatus, or a ClassCastException ends the loop.
            ItemStatus status = (ItemStatus) statuses.elementAt(i);
            setItemStatus(status.getKey(), status.getStatus());
        }
    }

    /**
     * Status 0 means the server took the change: a deleted contact is then removed for good,
     * any other gets its flags cleared.
     */
    private void setItemStatus(String key, int status) throws TrackerException {
        // A non-zero status leaves the flags set, so the next fast begin collects the contact
        // again.
        if (status != 0) {
            return;
        }
        // A non-numeric key throws NumberFormatException out of setItemsStatus, and later statuses
        // are not processed.
        long id = Long.parseLong(key);
        // The deleted list alone picks the write, which is why this must run between begin and
        // end.
        if (deletedItems.contains(key)) {
            contactManager.hardDelete(id);
        } else {
            contactManager.refreshSourceIdAndDirtyFlag(id);
        }
    }

    public boolean filterItem(String key, boolean outgoing) {
        // No item is filtered out in either direction.
        return false;
    }

    /**
     * Nothing to empty: the state is kept by the contacts provider.
     */
    public void empty() throws TrackerException {
    }

    public boolean removeItem(SyncItem item) throws TrackerException {
        long id = Long.parseLong(item.getKey());
        // Here the item's own state decides, not begin's lists, so it works outside a session; it
        // returns true whenever no exception is thrown.
        if (item.getState() == SyncItem.STATE_DELETED) {
            contactManager.hardDelete(id);
        } else {
            contactManager.refreshSourceIdAndDirtyFlag(id);
        }
        return true;
    }

    /**
     * Makes every contact look in sync: deleted ones are removed, dirty ones cleared.
     */
    public void reset() throws TrackerException {
        try {
            Vector<String> keys = new Vector<String>();
            // Deleted rows are handled first, each hard-deleted by its id.
            collect(RawContacts.DELETED + "=1", keys);
            for (String key : keys) {
                contactManager.hardDelete(Long.parseLong(key));
            }
            // The vector is reused, so it is emptied before the dirty query.
            keys.clear();
            // This selection does not exclude deleted rows; it runs after those were passed to
            // hardDelete.
            collect(RawContacts.DIRTY + "=1", keys);
            for (String key : keys) {
                contactManager.refreshSourceIdAndDirtyFlag(Long.parseLong(key));
            }
        } catch (IOException e) {
            // Unlike begin, the failure is wrapped without being logged.
            throw new TrackerException(e.toString());
        }
    }

    public boolean hasChanges() {
        try {
            // One query covers both flags; only the row count matters.
            Cursor c = contactManager.queryRawContacts(RawContacts.DIRTY + "=1 OR " + RawContacts.DELETED + "=1");
            try {
                return c.getCount() > 0;
            } finally {
                c.close();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot check contact changes", e);
            // A failed query reads as no changes.
            return false;
        }
    }
}
