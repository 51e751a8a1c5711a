/*
 * Runs one SAPI source's sync. The steps are login through a SapiSyncHandler, beginSync, a
 * download of server items with anchor updates, and endSync, and the finally block reports to the
 * source's listener whenever it has one. The download works in one of two ways: a full listing
 * paged with a more-token, or an incremental list of changed ids fetched in pages and then
 * deletes. A static set of interrupted source names is shared by all instances and decides whether
 * the next sync resumes. The volatile fields let cancel(), called from another thread, reach the
 * running handler and source.
 */
package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.sync.ResumableSource;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncListener;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.TwinDetectionSource;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The sync of a SAPI source (media, family, folders). It logs in, begins the source's sync,
 * brings in what changed on the server since the download anchor (or, in a full sync or the
 * first one, every item, recognising the ones the source already holds), moves the anchor, ends
 * the sync and reports to the source's listener. The local changes are sent by the tasks the
 * source schedules when its sync ends (uploads, deletes, metadata saves), not here.
 */
public class SapiSyncManager implements SyncManagerI {

    private static final String TAG_LOG = SapiSyncManager.class.getSimpleName();

    /**
     * Number of ids per getItems request in an incremental download; for example, 250 changed ids
     * give requests of 100, 100 and 50.
     */
    private static final int ITEMS_PAGE_SIZE = 100;

    /** Sources whose last sync did not end well, so that the next one resumes. */
    private static final Set<String> interruptedSources = Collections.synchronizedSet(new HashSet<String>());

    private final Configuration configuration;

    /**
     * These three fields are volatile because cancel() reads them from another thread; cancelled
     * is reset at the start of each sync.
     */
    private volatile boolean cancelled;
    private volatile SyncSource currentSource;
    private volatile SapiSyncHandler sapiSyncHandler;

    /**
     * The server, credentials and session come from the configuration; the sync and device
     * configurations describe a SyncML session and are not needed by SAPI.
     */
    public SapiSyncManager(SyncConfig syncConfig, DeviceConfig deviceConfig, Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Syncs a SAPI source. Modes 200, 201, 204 and 205 bring in the server's changes (201 and
     * 205 all the items); 202 and 203 only run the source's own pending operations.
     * askServerCaps is not needed here: the SAPI server's capabilities are read by the
     * ServerCapsHandler.
     *
     * @throws SyncException 401 refused credentials, 402 payment required, 403 user disabled, 406
     *         no connection, 5 cancelled, 6 not supported, 500 server error
     */
    public void sync(SyncSource source, int syncMode, boolean askServerCaps, SyncContext syncContext)
            throws SyncException {
        String name = source.getConfig().getName();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Starting sync of " + name + " in mode " + syncMode);
        }
        SyncReport report = new SyncReport(name);
        cancelled = false;
        currentSource = source;
        // Resume only when an earlier sync of this name never reached the final removal from the
        // set, and the source is a ResumableSource that reports itself ready.
        boolean resume = interruptedSources.contains(name)
                && source instanceof ResumableSource
                && ((ResumableSource) source).readyToResume();
        // The name is marked before anything can fail, so any exception or cancel leaves it
        // marked; only a completed endSync clears it.
        interruptedSources.add(name);
        // Tells the finally block whether beginSync ran without a matching endSync.
        boolean begun = false;
        try {
            sapiSyncHandler = createSapiSyncHandler();
            login();
            checkCancelled();

            // Taken before beginSync and the download, so the upload anchor records the moment
            // this sync started.
            long syncStart = System.currentTimeMillis();
            source.beginSync(syncMode, resume, syncContext);
            begun = true;

            // Modes 202 and 203 skip the download entirely.
            if (syncMode == 200 || syncMode == 201 || syncMode == 204 || syncMode == 205) {
                download(source, syncMode, report);
            }
            // Modes 204 and 205 leave the upload anchor unchanged.
            if (syncMode != 204 && syncMode != 205) {
                ((SapiSyncAnchor) source.getConfig().getSyncAnchor()).setUploadAnchor(syncStart);
            }

            // Cleared before the normal endSync, so the finally block does not call it a second
            // time even if it throws.
            begun = false;
            source.endSync();
            interruptedSources.remove(name);
        } catch (SyncException e) {
            Log.error(TAG_LOG, "Sync of " + name + " failed", e);
            // For example, code 401 gives report status 129 and also broadcasts an
            // InvalidCredentialsMessage on the bus.
            report.setStatusCode(getStatusCode(e.getCode()));
            if (e.getCode() == 401) {
                BusService.sendMessage(new InvalidCredentialsMessage(401));
            }
            throw e;
        } catch (RuntimeException e) {
            Log.error(TAG_LOG, "Sync of " + name + " failed", e);
            // Unexpected runtime errors are reported as status 149 and rethrown as a SyncException
            // of code 400.
            report.setStatusCode(149);
            throw new SyncException(400, e.toString());
        } finally {
            // After a cancel, the source is not ended here.
            if (begun && !cancelled) {
                try {
                    source.endSync();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot end sync of " + name, e);
                }
            }
            currentSource = null;
            SyncListener listener = source.getListener();
            if (listener != null) {
                listener.endSession(report);
            }
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, report.toString());
            }
        }
    }

    /**
     * Stops the sync in progress: it ends with a SyncException of code 5.
     */
    public void cancel() {
        cancelled = true;
        // Local copies are needed because the sync thread may null the fields between the check
        // and the call.
        SapiSyncHandler handler = sapiSyncHandler;
        if (handler != null) {
            handler.cancel();
        }
        SyncSource source = currentSource;
        if (source != null) {
            source.cancel();
        }
    }

    /**
     * Overridable factory; sync calls it once per run, before login.
     */
    protected SapiSyncHandler createSapiSyncHandler() {
        return new SapiSyncHandler(configuration);
    }

    private void login() throws SyncException {
        try {
            sapiSyncHandler.login();
        } catch (SapiException e) {
            throw toSyncException(e, "Login failed");
        }
    }

    private void download(SyncSource source, int syncMode, SyncReport report) throws SyncException {
        SapiSyncSource sapiSource = (SapiSyncSource) source;
        SapiRemoteItemsRetriever retriever = sapiSource.createSapiRemoteItemsRetriever(sapiSyncHandler);
        SapiSyncAnchor anchor = (SapiSyncAnchor) source.getConfig().getSyncAnchor();
        // Full download when the mode asks for it (201, 205) or no download anchor exists yet, as
        // on a first sync where the anchor is 0.
        boolean full = syncMode == 201 || syncMode == 205 || anchor.getDownloadAnchor() <= 0;
        long nextAnchor = -1;
        try {
            if (full) {
                SapiRemoteItemsRetriever.MoreToken token = null;
                do {
                    SapiRemoteItemsRetriever.RemoteItemsInfo info = retriever.getAllItems(token);
                    // The next anchor comes from the first page's timestamp; later pages do not
                    // change it.
                    if (nextAnchor <= 0) {
                        nextAnchor = info.timeStamp;
                    }
                    if (info.dataSet != null) {
                        applyItems(source, sapiSource, info.dataSet.items, info.dataSet.serverUrl, true, report);
                    }
                    token = info.moreToken;
                    checkCancelled();
                } while (token != null);
            } else {
                SapiRemoteItemsRetriever.RemoteChangesInfo changes =
                        retriever.getRemoteChanges(anchor.getDownloadAnchor());
                // With nothing reported, it returns early and the download anchor stays where it
                // was.
                if (changes == null || changes.changesSet == null) {
                    return;
                }
                nextAnchor = changes.nextAnchor;
                SapiSyncHandler.ChangesSet set = changes.changesSet;
                // Added and updated ids are merged into one list, then fetched and applied page by
                // page.
                JSONArray ids = new JSONArray();
                append(set.added, ids);
                append(set.updated, ids);
                for (int start = 0; start < ids.length(); start += ITEMS_PAGE_SIZE) {
                    JSONArray page = new JSONArray();
                    for (int i = start; i < ids.length() && i < start + ITEMS_PAGE_SIZE; ++i) {
                        page.put(ids.get(i));
                    }
                    SapiRemoteItemsRetriever.RemoteItemsInfo info = retriever.getItems(page);
                    if (info.dataSet != null) {
                        applyItems(source, sapiSource, info.dataSet.items, info.dataSet.serverUrl, false, report);
                    }
                    checkCancelled();
                }
                // Deletes are applied only after every page of added and updated items.
                applyDeletes(source, sapiSource, set.deleted, report);
            }
        } catch (SapiException e) {
            throw toSyncException(e, "Cannot get the server's changes");
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Invalid server reply", e);
            throw new SyncException(500, "Invalid server reply");
        }
        // Reached only when no exception was thrown, so a cancel or error mid-download keeps the
        // old anchor; a non-positive value never replaces it.
        if (nextAnchor > 0) {
            anchor.setDownloadAnchor(nextAnchor);
        }
    }

    /**
     * Hands received items to the source: an item the source knows (by guid, or as a twin in a
     * full sync) is an update of it, any other is new.
     */
    private void applyItems(SyncSource source, SapiSyncSource sapiSource, JSONArray items, String serverUrl,
                            boolean full, SyncReport report) throws JSONException {
        if (items == null || items.length() == 0) {
            return;
        }
        Vector<SyncItem> syncItems = new Vector<SyncItem>();
        for (int i = 0; i < items.length(); ++i) {
            JSONObject json = items.getJSONObject(i);
            String guid = json.getString("id");
            // A guid the source already maps to a local id becomes an update keyed by that luid;
            // otherwise the item is new and keyed by the guid.
            String luid = sapiSource.getItemLuid(guid);
            SapiSyncItem item;
            if (luid != null) {
                item = sapiSource.createSyncItem(luid, source.getType(), SyncItem.STATE_UPDATED, null, json, serverUrl);
            } else {
                item = sapiSource.createSyncItem(guid, source.getType(), SyncItem.STATE_NEW, null, json, serverUrl);
                // Twin lookup only in a full sync, where an unknown guid may match a local item; a
                // found twin turns the new item into an update.
                if (full && source instanceof TwinDetectionSource
                        && ((TwinDetectionSource) source).findTwin(item) != null) {
                    item.setState(SyncItem.STATE_UPDATED);
                }
            }
            // The guid is set on every item, whether it is new or an update.
            item.setGuid(guid);
            syncItems.addElement(item);
        }
        // The whole batch goes to the source in one call, then each item's key, state and status
        // go to the report.
        source.applyChanges(syncItems);
        addToReport(syncItems, report);
    }

    private void applyDeletes(SyncSource source, SapiSyncSource sapiSource, JSONArray guids, SyncReport report)
            throws JSONException {
        Vector<SyncItem> syncItems = new Vector<SyncItem>();
        // A null array gives no deletes.
        for (int i = 0; guids != null && i < guids.length(); ++i) {
            String guid = guids.getString(i);
            String luid = sapiSource.getItemLuid(guid);
            // Guids the source does not know are skipped, since there is nothing local to delete.
            if (luid != null) {
                SyncItem item = new SyncItem(luid, source.getType(), SyncItem.STATE_DELETED, null);
                item.setGuid(guid);
                syncItems.addElement(item);
            }
        }
        // applyChanges is not called with an empty batch.
        if (!syncItems.isEmpty()) {
            source.applyChanges(syncItems);
            addToReport(syncItems, report);
        }
    }

    private static void addToReport(Vector<SyncItem> syncItems, SyncReport report) {
        for (SyncItem item : syncItems) {
            report.addReceivedItem(item.getKey(), item.getState(), item.getSyncStatus());
        }
    }

    private static void append(JSONArray from, JSONArray to) throws JSONException {
        // A null source array appends nothing.
        for (int i = 0; from != null && i < from.length(); ++i) {
            to.put(from.get(i));
        }
    }

    private void checkCancelled() throws SyncException {
        if (cancelled) {
            throw new SyncException(5, "Sync cancelled");
        }
    }

    /**
     * Order matters. A cancel wins over any server error and gives code 5, HTTP-401 maps to 401,
     * and HTTP-404 or HTTP-501 maps to 6. Next, processCommonSapiExceptions may throw a
     * SyncException, which is returned rather than thrown. Anything left becomes 500 with the
     * given message.
     */
    private SyncException toSyncException(SapiException e, String message) {
        if (cancelled) {
            return new SyncException(5, "Sync cancelled");
        }
        String code = e.getCode();
        if ("HTTP-401".equals(code)) {
            return new SyncException(401, e.getMessage());
        }
        if ("HTTP-404".equals(code) || "HTTP-501".equals(code)) {
            return new SyncException(6, e.getMessage());
        }
        try {
            new SapiSyncUtils().processCommonSapiExceptions(e, message, true);
        } catch (SyncException se) {
            return se;
        }
        return new SyncException(500, message);
    }

    /**
     * The report status of a SyncException code.
     */
    public static int getStatusCode(int code) {
        // Unlisted codes, including 5 for a cancel, give 149; codes 9 and 10 share 158.
        switch (code) {
            case 401:
                return 129;
            case 402:
                return 157;
            case 403:
                return 130;
            case 406:
                return 131;
            case 6:
                return 155;
            case 9:
            case 10:
                return 158;
            default:
                return 149;
        }
    }
}
