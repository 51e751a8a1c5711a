package com.gallavio.syncml.spds;

import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncListener;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * STAND-IN: the sync of the SyncML sources (contacts, calendar). The SyncML protocol is spoken by
 * no served library and no SyncML server is reachable, so this manager exchanges no message: it
 * runs the source through a sync (begin, its new, updated and deleted items or, in a full sync,
 * all of them, each acknowledged with success, the statuses handed back to the source, end),
 * moves the source's SyncML anchor and reports to the source's listener. Nothing is received from
 * a server.
 */
public class SyncManager implements SyncManagerI {

    private static final String TAG_LOG = SyncManager.class.getSimpleName();

    private volatile boolean cancelled;
    private volatile SyncSource currentSource;

    /**
     * The configurations describe the SyncML session; the stand-in opens none.
     */
    public SyncManager(SyncConfig syncConfig, DeviceConfig deviceConfig) {
    }

    public void sync(SyncSource source, int syncMode, boolean askServerCaps, SyncContext syncContext)
            throws SyncException {
        String name = source.getConfig().getName();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Sync of " + name + " in mode " + syncMode + " (no SyncML server: local run only)");
        }
        cancelled = false;
        currentSource = source;
        SyncReport report = new SyncReport(name);
        SyncAnchor anchor = source.getConfig().getSyncAnchor();
        if (anchor instanceof SyncMLAnchor) {
            ((SyncMLAnchor) anchor).setNext(System.currentTimeMillis());
        }
        try {
            source.beginSync(syncMode, false, syncContext);
            Vector<ItemStatus> statuses = new Vector<ItemStatus>();
            if (syncMode == 201 || syncMode == 203) {
                sendItems(source, SyncItem.STATE_NEW, statuses, report, true);
            } else if (syncMode == 200 || syncMode == 202) {
                sendItems(source, SyncItem.STATE_NEW, statuses, report, false);
                sendItems(source, SyncItem.STATE_UPDATED, statuses, report, false);
                sendItems(source, SyncItem.STATE_DELETED, statuses, report, false);
            }
            source.applyItemsStatus(statuses);
            source.endSync();
            if (anchor instanceof SyncMLAnchor) {
                ((SyncMLAnchor) anchor).commit();
            }
        } catch (SyncException e) {
            Log.error(TAG_LOG, "Sync of " + name + " failed", e);
            report.setStatusCode(e.getCode() == 10 ? 158 : 149);
            throw e;
        } finally {
            currentSource = null;
            SyncListener listener = source.getListener();
            if (listener != null) {
                listener.endSession(report);
            }
        }
    }

    public void cancel() {
        cancelled = true;
        SyncSource source = currentSource;
        if (source != null) {
            source.cancel();
        }
    }

    private void sendItems(SyncSource source, char state, Vector<ItemStatus> statuses, SyncReport report,
                           boolean all) throws SyncException {
        SyncItem item;
        while ((item = nextItem(source, state, all)) != null) {
            if (cancelled) {
                throw new SyncException(5, "Sync cancelled");
            }
            statuses.addElement(new ItemStatus(item.getKey(), 0));
            report.addSentItem(item.getKey(), 0);
        }
    }

    private static SyncItem nextItem(SyncSource source, char state, boolean all) throws SyncException {
        if (all) {
            return source.getNextItem();
        }
        switch (state) {
            case SyncItem.STATE_NEW:
                return source.getNextNewItem();
            case SyncItem.STATE_UPDATED:
                return source.getNextUpdatedItem();
            default:
                return source.getNextDeletedItem();
        }
    }
}
