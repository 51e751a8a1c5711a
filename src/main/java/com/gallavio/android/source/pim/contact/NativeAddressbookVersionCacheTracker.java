/*
 * Detects which raw contacts of one account were added, edited or deleted since the last sync by
 * comparing each row's VERSION column with the version saved for that row id in the key/value
 * status store. begin loads the status and, depending on the sync mode, either fills the new,
 * updated and deleted tables through computeIncrementalChanges or resets the status. hasChanges
 * runs the same scan but returns at the first difference. As the sync reports each item,
 * setItemStatus writes versions back into the status and has the ContactManager hard-delete or
 * refresh the contact, so begin must run first to build the tables it reads.
 */
package com.gallavio.android.source.pim.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.storage.StringKeyValuePair;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.CacheTracker;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Tracks modifications by comparing the value of the native Contact version field
 * with the values stored in the CacheTracker status objects.
 *
 * Key: native address book item id
 * Fingerprint: the native adress book version
 *
 */
public class NativeAddressbookVersionCacheTracker extends CacheTracker {

    private final String LOG_TAG = "NativeAddressbookVersionCacheTracker";

    /**
     * Content URI queried both by the change scan and by computeFingerprint; the shorter
     * constructor sets it to RawContacts.CONTENT_URI.
     */
    private Uri uri = null;
    private ContentResolver resolver = null;
    private ContactManager cm = null;

    /**
     * The ContentResolver is taken from the context once here and reused for every query.
     */
    public NativeAddressbookVersionCacheTracker(StringKeyValueStore status, Context aContext, Uri uri, ContactManager cm) {
        super(status);
        this.uri = uri;
        this.cm = cm;
        this.resolver = aContext.getContentResolver();

    }

    public NativeAddressbookVersionCacheTracker(StringKeyValueStore status, Context aContext, ContactManager cm) {
        this(status, aContext, RawContacts.CONTENT_URI, cm);
    }

    /**
     * Modes 200, 202 and 204 compute all three change tables; modes 201, 203 and 205 either resume
     * or reset. Any other mode leaves the tables empty.
     */
    @Override
    public void begin(int aSyncMode, boolean aResume) throws TrackerException {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(LOG_TAG, "begin");
        }

        this.syncMode = aSyncMode;

        newItems     = new Hashtable();
        updatedItems = new Hashtable();
        deletedItems = new Hashtable();

        // A load failure is rethrown as a TrackerException, and its cause is logged only at debug
        // level.
        try {
            status.load();
        } catch (Exception e) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(LOG_TAG, "Cannot load tracker status: " + e.toString());
            }
            throw new TrackerException("Cannot load tracker status");
        }

        // Incremental sync modes
        if (syncMode == 200 ||
                syncMode == 202 ||
                syncMode == 204) {
            computeIncrementalChanges(false);
        }
        // Full sync modes
        else if (syncMode == 201 ||
                 syncMode == 203 ||
                 syncMode == 205) {
            // Resuming a full sync (except mode 205) keeps only rows whose version differs from
            // the stored one. The new and deleted entries from the same scan are dropped.
            if (aResume && syncMode != 205) {
                computeIncrementalChanges(false);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(LOG_TAG, "This is a resume will use only updated items");
                }
                newItems.clear();
                deletedItems.clear();

            } else {
                try {
                    // A fresh full sync resets the stored status. setItemStatus then rebuilds it
                    // one item at a time.
                    status.reset();
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(LOG_TAG, "This is a full slow.. done reset");

                    }

                } catch (IOException ex) {
                    Log.error(LOG_TAG, "Cannot reset status", ex);
                    throw new TrackerException("Cannot reset status");
                }
            }
        }
    }

    /**
     * Check if an item has changed since the last sync.
     *
     * @param key the item key
     * @param parameter the last update timestamp
     */
    @Override
    public boolean hasChangedSinceLastSync(String key, long parameter) {
        // The timestamp argument is ignored; the answer depends only on the updatedItems table
        // filled in begin.
        return (updatedItems != null && updatedItems.get(key) != null);
    }

    @Override
    public boolean supportsResume() {
        // Returning true lets begin receive aResume and take the resume branch for full sync
        // modes.
        return true;
    }

    /**
     * Checks for operations that happened on the items since the last sync. <br/>
     * If stopAtFirstChange is true the computation stops as soon as the first
     * operation is discovered. <br/>
     * Otherwise this method computes and saves into internal variables the changes to be made
     * to sync the source: new, updated, deleted. <br/>
     * @param stopAtFirstChange - tells the tracker if need to stop at first change found or
     *                   add the item to new/updated/deleted items depending on
     *                   the operation that occured
     * @return boolean - true if at least one operation is discovered on the items,
     *                   false otherwise
     */
    private boolean computeIncrementalChanges(boolean stopAtFirstChange){
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(LOG_TAG, "computeIncrementalChanges account :"+cm.getAccountName()+" type:"+cm.getAccountType());
        }

        boolean changed = false;
        String[] cols = {BaseColumns._ID, RawContacts.VERSION};

        // The account and deleted filters are added only when both the account name and type are
        // set. Otherwise the selection is empty, the arguments are null, and every row of the URI
        // is compared.
        StringBuffer selection = new StringBuffer();
        String[] selectionArgs = null;
        if(cm.getAccountName()!=null && cm.getAccountType()!=null){
            selection.append(RawContacts.ACCOUNT_NAME).append("=?");
            selection.append(" AND ");
            selection.append(RawContacts.ACCOUNT_TYPE).append("=?");
            selection.append(" AND ");
            selection.append(RawContacts.DELETED).append("<>1");
            selectionArgs = new String[] {cm.getAccountName(), cm.getAccountType()};
        }

        Cursor c = resolver.query(uri, cols, selection.toString(), selectionArgs, BaseColumns._ID + " ASC");
        try {
            int keyColumnIndex    = c.getColumnIndexOrThrow(BaseColumns._ID);
            int valueColumnIndex  = c.getColumnIndexOrThrow(RawContacts.VERSION);
            Enumeration statusKVPs = status.keyValuePairs();
            // On an empty cursor isAfterLast is already true, so the loop is skipped and every
            // stored key is reported as deleted.
            c.moveToFirst();
            // The status is copied into a map so each key matched by a row can be removed. The
            // keys left over at the end are the deletions.
            HashMap<String, String> localKeysMap = new HashMap<String, String>();
            while (statusKVPs.hasMoreElements()) {
                StringKeyValuePair statusKVP =
                        (StringKeyValuePair)statusKVPs.nextElement();
                localKeysMap.put(statusKVP.getKey(), statusKVP.getValue());
            }
            while (!c.isAfterLast()) {
                String snapshotKey   = c.getString(keyColumnIndex);
                String snapshotVersion = c.getString(valueColumnIndex);
                if (localKeysMap.containsKey(snapshotKey)) {
                    String statusVersion = localKeysMap.get(snapshotKey);
                    // A row whose version is null is never counted as updated. For example, stored
                    // "3" and row "4" put the key into updatedItems with "4".
                    if (snapshotVersion != null && !snapshotVersion.equals(statusVersion)) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(LOG_TAG, "Found an updated item with key: " + snapshotKey);
                            Log.debug(LOG_TAG, "statusVersion="+statusVersion+",snapshotVersion="+snapshotVersion);
                        }

                        if (stopAtFirstChange) {
                            return true;
                        } else {
                            // The new version is kept here so setItemStatus can write it into the
                            // status once the server accepts the item.
                            updatedItems.put(snapshotKey, snapshotVersion);
                            changed = true;
                        }
                    }
                    // Delete all the found keys. The remaining keys will be used
                    // to detect deleted items.
                    localKeysMap.remove(snapshotKey);
                } else {
                    // We've found a new item not in the status we have to add
                    if (stopAtFirstChange) {
                        return true;
                    } else {
                        newItems.put(snapshotKey, snapshotVersion);
                        changed = true;
                        localKeysMap.remove(snapshotKey);
                    }
                }
                c.moveToNext();
            }
            if (Log.isLoggable(Log.DEBUG) && newItems!= null && !newItems.keySet().isEmpty()) {
                StringBuffer b = new StringBuffer("Found new items with following keys: ");
                for (Object s : newItems.keySet()) {
                    b.append(s.toString()).append(" ");
                }
                Log.debug(LOG_TAG, b.toString());
            }
            // The remaining items in the map have been deleted
            Set<String> localKeysDeleted = localKeysMap.keySet();
            for (String st : localKeysDeleted) {
                if (stopAtFirstChange) {
                    return true;
                } else {
                    deletedItems.put(st, localKeysMap.get(st));
                    changed = true;
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(LOG_TAG, "Found a deleted item with key: " + st);
                    }
                }
            }
            return changed;

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads the current VERSION of the row whose _ID equals the item key. If no row matches, "1"
     * is returned.
     */
    @Override
    protected String computeFingerprint(SyncItem item) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(LOG_TAG, "computeFingerprint");
        }
        String fp = "1";
        String[] cols = new String[] {RawContacts.VERSION};
        Cursor versionCursor = resolver.query( uri, cols, (BaseColumns._ID + " = ?"), new String[] {item.getKey()}, null);
        if(versionCursor.getCount() > 0){
            versionCursor.moveToFirst();
            fp = versionCursor.getString(0);
        }
        versionCursor.close();
        return fp;
    }

    /**
     * Each status is passed to setItemStatus in vector order, so a failure stops processing the
     * remaining items.
     */
    @Override
    public void setItemsStatus(Vector itemsStatus) throws TrackerException {
        for(int i=0;i<itemsStatus.size();i++){
            ItemStatus itemStatus = (ItemStatus)itemsStatus.elementAt(i);
            String key = itemStatus.getKey();
            int st = itemStatus.getStatus();
            setItemStatus(key, st);
        }
    }

    /**
     * The key must parse as a long, or a NumberFormatException escapes. A success status other
     * than 3 makes the ContactManager hard-delete a key from deletedItems, or otherwise refresh
     * its source id and dirty flag.
     */
    @Override
    public void setItemStatus(String key, int itemStatus) throws TrackerException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(LOG_TAG, "setItemStatus " + key + "," + itemStatus);
        }
        long id = Long.parseLong(key);
        if (isSuccess(itemStatus) && itemStatus != 3 && cm!=null) {
            if(deletedItems.containsKey(key)){
                cm.hardDelete(id);
            }else{
                cm.refreshSourceIdAndDirtyFlag(id);
            }
        }
        // In modes 201 and 203, the live version is stored for the key whatever the item's status,
        // including during a resume. In other modes, the status changes only on success, and the
        // table holding the key decides whether it is added, updated or removed.
        if (syncMode == 201
                || syncMode == 203) {
            SyncItem item = new SyncItem(key);
            if (status.get(key) != null) {
                status.update(key, computeFingerprint(item));
            } else {
                status.add(key, computeFingerprint(item));
            }
        } else {
            if (isSuccess(itemStatus) && itemStatus != 3) {
                if (newItems.get(key) != null) {
                    String itemFP = (String) newItems.get(key);
                    status.add(key, itemFP);
                } else if (updatedItems.get(key) != null) {
                    String itemFP = (String) updatedItems.get(key);
                    status.update(key, itemFP);
                }else if (deletedItems.get(key) != null){
                    status.remove(key);
                }
            }
        }
    }

    @Override
    public boolean hasChanges() {
        return computeIncrementalChanges(true);
    }

}
