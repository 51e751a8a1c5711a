/*
 * Works out which calendar events were added, changed or deleted since the last sync by comparing
 * a fingerprint per event with the fingerprints kept in an integer-keyed store. begin fills the
 * three tables for the fast modes, and the sync engine reads them through the getters.
 * setItemsStatus and removeItem then write back the fingerprints of items that reached the other
 * side, so the next begin sees those items as unchanged. end clears the tables, while reset and
 * empty rewrite or clear the store outside a sync.
 */
package com.gallavio.android.source.pim.calendar;

import android.content.Context;

import com.gallavio.platform.storage.IntKeyValueSQLiteStore;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tracks the changes of the events of the app's calendar by comparing a fingerprint of each
 * event (a hash of its vCalendar form, reminder included) with the one stored at the last sync.
 */
public class CalendarChangesTracker implements ChangesTracker {

    private static final String TAG_LOG = CalendarChangesTracker.class.getSimpleName();

    /**
     * Maps each event id, the integer form of the event key, to its fingerprint as of the last
     * sync.
     */
    private final IntKeyValueSQLiteStore status;
    private final CalendarSourcePluginConfig config;
    private final CalendarManager calendarManager;
    private TrackableSyncSource syncSource;

    /** Key to current fingerprint (deleted: to the stored one). */
    private Hashtable<String, String> newItems = new Hashtable<String, String>();
    private Hashtable<String, String> updatedItems = new Hashtable<String, String>();
    private Hashtable<String, String> deletedItems = new Hashtable<String, String>();

    public CalendarChangesTracker(Context context, IntKeyValueSQLiteStore status, CalendarSourcePluginConfig config) {
        this.status = status;
        this.config = config;
        this.calendarManager = new CalendarManager(context);
    }

    public void setSyncSource(TrackableSyncSource source) {
        this.syncSource = source;
    }

    /**
     * Fast modes (200, 202, 204) compute the changes; the others start from an empty status that
     * setItemStatus fills again.
     */
    public void begin(int syncMode, boolean resume) throws TrackerException {
        // The calendar id is read from the config on each begin, so a calendar chosen after
        // construction is used.
        calendarManager.setCalendarId(config.getCalendarId());
        try {
            status.load();
            if (syncMode == 200 || syncMode == 202 || syncMode == 204) {
                computeChanges(newItems, updatedItems, deletedItems);
            } else {
                newItems.clear();
                updatedItems.clear();
                deletedItems.clear();
                // Slow modes drop every stored fingerprint; each item the server then accepts is
                // stored again from its current event in setItemStatus.
                status.reset();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot compute calendar changes", e);
            throw new TrackerException(e.toString());
        }
    }

    private boolean computeChanges(Hashtable<String, String> added, Hashtable<String, String> updated,
                                   Hashtable<String, String> deleted) throws Exception {
        added.clear();
        updated.clear();
        deleted.clear();
        // The store is copied into a string-keyed table, and each key still found in the calendar
        // is removed from the copy. Whatever remains afterwards is the set of deleted events with
        // their old fingerprints.
        Hashtable<String, String> stored = new Hashtable<String, String>();
        Enumeration keys = status.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            stored.put(key.toString(), status.get(key));
        }
        Enumeration<String> current = calendarManager.getAllKeys();
        while (current.hasMoreElements()) {
            String key = current.nextElement();
            String fingerprint = fingerprint(key);
            // For example, with stored {5:a, 7:b} and a calendar holding 5 (now fingerprint c) and
            // 9, event 5 is updated, 9 is added and 7 is left over as deleted.
            String old = stored.remove(key);
            if (old == null) {
                added.put(key, fingerprint);
            } else if (!old.equals(fingerprint)) {
                updated.put(key, fingerprint);
            }
        }
        deleted.putAll(stored);
        return !added.isEmpty() || !updated.isEmpty() || !deleted.isEmpty();
    }

    private String fingerprint(String key) throws Exception {
        // Loading a missing event throws, and the callers turn that into a TrackerException or a
        // false result.
        return String.valueOf(calendarManager.load(key).toVCalendar().hashCode());
    }

    public void end() throws TrackerException {
        newItems.clear();
        updatedItems.clear();
        deletedItems.clear();
    }

    /**
     * Only the updated table is consulted; lastSyncTime is not used.
     */
    public boolean hasChangedSinceLastSync(String key, long lastSyncTime) {
        return updatedItems.containsKey(key);
    }

    public boolean supportsResume() {
        return false;
    }

    public Enumeration getNewItems() throws TrackerException {
        return newItems.keys();
    }

    public int getNewItemsCount() throws TrackerException {
        return newItems.size();
    }

    public Enumeration getUpdatedItems() throws TrackerException {
        return updatedItems.keys();
    }

    public int getUpdatedItemsCount() throws TrackerException {
        return updatedItems.size();
    }

    public Enumeration getDeletedItems() throws TrackerException {
        return deletedItems.keys();
    }

    public int getDeletedItemsCount() throws TrackerException {
        return deletedItems.size();
    }

    public void setItemsStatus(Vector statuses) throws TrackerException {
        for (int i = 0; i < statuses.size(); i++) {
            ItemStatus itemStatus = (ItemStatus) statuses.elementAt(i);
            setItemStatus(itemStatus.getKey(), itemStatus.getStatus());
        }
    }

    /**
     * Status 0 means the server took the item: its fingerprint is stored (removed for a deleted
     * item). In slow modes the stored fingerprint is always rebuilt from the event.
     */
    private void setItemStatus(String key, int itemStatus) throws TrackerException {
        // Any nonzero status leaves the store untouched, so the item shows up as changed again on
        // the next fast sync.
        if (itemStatus != 0) {
            return;
        }
        // Keys must be numeric event ids; a non-numeric key throws NumberFormatException, which is
        // not caught here.
        int id = Integer.parseInt(key);
        if (deletedItems.containsKey(key)) {
            status.remove(id);
        } else if (newItems.containsKey(key)) {
            status.put(id, newItems.get(key));
        } else if (updatedItems.containsKey(key)) {
            status.put(id, updatedItems.get(key));
        } else {
            // An item in none of the tables, as happens after a slow-mode begin, is fingerprinted
            // from the event as it is now.
            storeCurrent(key);
        }
    }

    private void storeCurrent(String key) throws TrackerException {
        try {
            status.put(Integer.parseInt(key), fingerprint(key));
        } catch (Exception e) {
            throw new TrackerException(e.toString());
        }
    }

    public boolean filterItem(String key, boolean outgoing) {
        return false;
    }

    public void empty() throws TrackerException {
        try {
            status.reset();
        } catch (Exception e) {
            throw new TrackerException(e.toString());
        }
    }

    /**
     * An item received from the server is recorded as in sync.
     */
    public boolean removeItem(SyncItem item) throws TrackerException {
        if (item.getState() == SyncItem.STATE_DELETED) {
            // A deleted item's fingerprint is dropped. Any other item is fingerprinted from the
            // event now in the calendar, so the received data must already have been written
            // there.
            status.remove(Integer.parseInt(item.getKey()));
        } else {
            storeCurrent(item.getKey());
        }
        return true;
    }

    /**
     * Makes every event look in sync.
     */
    public void reset() throws TrackerException {
        try {
            calendarManager.setCalendarId(config.getCalendarId());
            // The store is cleared before being refilled, so ids of events no longer in the
            // calendar do not survive.
            status.reset();
            Enumeration<String> keys = calendarManager.getAllKeys();
            while (keys.hasMoreElements()) {
                storeCurrent(keys.nextElement());
            }
        } catch (TrackerException e) {
            throw e;
        } catch (Exception e) {
            throw new TrackerException(e.toString());
        }
    }

    public boolean hasChanges() {
        try {
            calendarManager.setCalendarId(config.getCalendarId());
            // Throwaway tables are used so that a check outside a sync leaves the tables filled by
            // begin untouched; any failure reads as no changes.
            return computeChanges(new Hashtable<String, String>(), new Hashtable<String, String>(),
                    new Hashtable<String, String>());
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot check calendar changes", e);
            return false;
        }
    }
}
