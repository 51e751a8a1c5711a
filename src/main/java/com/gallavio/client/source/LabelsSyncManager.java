/*
 * Keeps the local labels table, the label membership table and the stored label users in step with
 * the server's label service. sync() first clears pending collaborative refreshes and per-origin
 * refetches, then branches on the stored anchor: zero runs a paged fetch of every origin,
 * otherwise the changes endpoint supplies new, updated and deleted label ids, and only those
 * labels are fetched again. Every fetched label passes through handleAddOrUpdate, which inserts or
 * updates the row, queues membership bulk operations for the batch, rewrites the users, and pulls
 * metadata for items owned by other users. The instance fields carry the notification flag, the
 * pending highlight list and the in-progress flag between these steps. After the anchor is saved,
 * labels marked deleted locally get delete tasks scheduled.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.HighlightsNotificationHandler;
import com.gallavio.client.controller.ILabelsNotificationHandler;
import com.gallavio.client.controller.LabelsNotificationHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.engine.LabelDeleteTask;
import com.gallavio.client.entity.Member;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.dal.CoverRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import sapi.models.label.Cover;

/**
 * A single instance carries the notification flag, the pending highlight list and the in-progress
 * flag across the steps of one sync, so later steps read values written earlier in the same run.
 */
public class LabelsSyncManager {

    private static final String TAG_LOG = LabelsSyncManager.class.getSimpleName();
    /**
     * Set to true only inside fetchAndUpdateLabels and reset in its finally block, so it also
     * reads false during other phases of a sync, such as the changes query or the pending
     * operations.
     */
    private boolean labelSyncInProgress;
    /**
     * Created lazily by getLabelsNotificationHandler and then reused, so items and users queued
     * while labels are handled are the ones emitted later by notifyLabels.
     */
    private ILabelsNotificationHandler labelsNotificationHandler;

    /**
     * The stored value is the server "responsetime" of the last successful fetch; 0 means no sync
     * yet and makes the next sync a slow one.
     */
    private final String CONF_KEY_LABELS_SYNC_ANCHOR = "CONF_KEY_LABELS_SYNC_ANCHOR";

    private Table labelsTable;
    private Table labelsMembershipTable;
    /**
     * Reset to false at the start of each sync and set to true only on the incremental path; it
     * gates addNotificationsForNewItems and addNotificationsForNewUsers. handleLabelAddOrUpdate,
     * called outside sync, sees whatever value the last sync left.
     */
    private boolean shouldHandleNotifications;
    /**
     * Filled by handleLabelInsert with newly inserted highlight labels and drained after each
     * batch by processNewHighlightNotifications.
     */
    private List<Label> newHighlightNotifications;

    @Deprecated
    public LabelsSyncManager() {
        // Both tables are taken from the Controller once, so it must be initialised before this
        // manager is built; each method opens and closes them around its own work instead of
        // holding them open.
        labelsTable = Controller.getInstance().getLabels().getTable();
        labelsMembershipTable = Controller.getInstance().getLabels().getLabelsMemberShipTable();
        shouldHandleNotifications = false;
        newHighlightNotifications = new ArrayList<>();
    }

    /**
     * Protected so a subclass can supply another ILabelSapiManager; each caller gets a new
     * manager.
     */
    protected ILabelSapiManager createLabelSapiManager() {
        return LabelSapiManager.createNew();
    }

    /**
     * The order matters: pending collaborative refreshes and origin refetches run before the
     * anchor branch, and pending local deletes run last. Going offline returns early, leaving the
     * anchor and the pending work untouched.
     */
    public void sync() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, () -> "Starting labels sync");
        }

        if (!PlatformFactory.createNetworkStatus().isConnected()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, () -> "No connection, cancelling sync");
            }
            return;
        }

        // Cleared here so the slow sync path never queues item or user notifications.
        shouldHandleNotifications = false;

        if (Controller.getInstance().getConfiguration().isRefreshCollaborativeLabelPending()) {
            handlePendingRefreshCollaborativeLabels();
        }
        // Runs on every sync, whether or not a collaborative refresh was pending.
        performPendingOriginsRefetch();

        long syncAnchor = getSyncAnchor();
        try {
            // With anchor 0 the slow sync's responsetime becomes the new anchor. If it throws,
            // syncAnchor is still 0 and the finally block saves 0, so the next sync is slow again.
            if (syncAnchor == 0) {
                syncAnchor = performSlowSync();
            } else {
                //Don't show notifications duting the slow sync
                shouldHandleNotifications = true;
                long newSyncAnchor = performIncrementalSync(syncAnchor);
                // A result of 0 means the changes response had no responsetime; the old anchor is
                // kept so the next incremental sync starts from the same point instead of falling
                // back to a slow sync.
                if (newSyncAnchor != 0) {
                    syncAnchor = newSyncAnchor;
                }
                //emit notifications for new labels/highlights
                try {
                    // A failure while emitting notifications is caught here so it cannot skip the
                    // anchor save in the finally block.
                    if (FeaturesHelper.isFeatureSupported(ServerCaps.Feature.COLLABORATIVE_LABEL)) {
                        getLabelsNotificationHandler().notifyLabels();
                    }
                } catch (Exception ex) {
                    Log.error(TAG_LOG, () -> "Error showing the label notifications", ex);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Something went wrong during labels sync", ex);
        } finally {
            // Copied into a final local because the logging lambda can only capture an effectively
            // final variable.
            final long finalSyncAnchor = syncAnchor;
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, () -> "Labels sync completed, updating sync anchor: " + finalSyncAnchor);
            }
            // Saved in finally, so an exception in the incremental sync saves the unchanged old
            // anchor and the same changes are requested again next time.
            saveSyncAnchor(syncAnchor);
        }

        // Reached even after a sync error, because every exception above is caught.
        performPendingOperations();
    }

    /**
     * Each pending origin is fully fetched again with paging. It is removed from the pending set
     * only after its fetch succeeds, so a failed origin stays pending, isSyncNeeded keeps
     * returning true, and the next sync retries it.
     */
    protected void performPendingOriginsRefetch() {
        for(Labels.Origin o: getPendingLabelsOriginRefetch()){
            try {
                Log.debug(TAG_LOG, "refreshing all labels with origin " + o);
                retrieveAllLabelsOfGivenOrigin(o);
                Controller.getInstance().getConfiguration().removePendingLabelsOriginRefetch(o);
            } catch (Exception e) {
                Log.error(TAG_LOG, "unable to rerfesh labels with origin " + o);
            }
        }
    }

    private HashSet<Labels.Origin> getPendingLabelsOriginRefetch() {
        return Controller.getInstance().getConfiguration().getPendingLabelsOriginRefetch();
    }

    /**
     * Collects the guids of the local collaborative labels and fetches them again for the DEFAULT
     * and SHARED origins. The pending flag is cleared and saved only after that fetch succeeds; on
     * an exception it stays set and the next sync retries. The cursor is closed in finally in both
     * cases.
     */
    private void handlePendingRefreshCollaborativeLabels(){
        QueryResult labels = null;
        try {
            labels = CollaborativeLabelsManager.getNewInstance().getCollaborativeLabels(null, false);

            //Get all labelsIds
            List<String> labelsId = new ArrayList<>();
            while(labels.hasMoreElements()){
                Tuple tuple = labels.nextElement();
                labelsId.add(tuple.getStringField(tuple.getColIndexOrThrow("guid")));
            }

            List<String> origins = new ArrayList<>();
            origins.add(Labels.Origin.DEFAULT.toString());
            origins.add(Labels.Origin.SHARED.toString());
            // An empty id list makes fetchAndUpdateSpecificLabels do nothing, yet the pending flag
            // below is still cleared.
            fetchAndUpdateSpecificLabels(labelsId, origins);

            Controller.getInstance().getConfiguration().setRefreshCollaborativeLabelPendig(false);
            Controller.getInstance().getConfiguration().save();

        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error refreshing from scratch the CollaborativeLabel", ex);
        } finally {
            if(labels!=null){
                labels.close();
            }
        }
    }

    /**
     * The query reads only "_id", then each full row is loaded by key through MediaMetadataUtils.
     * The inner try lets one failing label be logged without stopping the others; the cursor and
     * table are closed in finally.
     */
    protected void performPendingOperations(){
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Perform pending operations on labels");
            }
            QueryResult qr = null;
            Tuple labelWithJustId;
            Tuple label;
            try {
                labelsTable.open();
                QueryFilter qf = new QueryFilter();
                String[] projection = {"_id"};
                qf.setProjection(projection);
                qr = labelsTable.query(qf);
                while (qr.hasMoreElements()) {
                    labelWithJustId = qr.nextElement();
                    label = MediaMetadataUtils.retrieveItemTuple(labelWithJustId.getKey(), labelsTable);
                    try {
                        performPendingOperationsForLabel(label);
                    }catch(Exception e) {
                        Log.error(TAG_LOG, "Error while performing pending operation for label: " + label.getKey(), e);
                    }
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Error while performing pending operations", e);
            } finally {
                if (qr != null) {
                    qr.close();
                }
                try {
                    labelsTable.close();
                } catch (Exception e) {}
            }
    }

    /**
     * Only rows flagged deleted get a LabelDeleteTask on the network executor; any other label is
     * left alone. The priority arguments are passed as they stand.
     */
    private void performPendingOperationsForLabel(Tuple item) throws Exception{
        Long id = item.getLongField(labelsTable.getColIndexOrThrow("_id"));

        if (isLabelDeleted(item)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Pending delete found for label with id: " + id);
            }
            Controller controller = Controller.getInstance();
            Label label = Controller.getInstance().getLabels().getLabel(id);
            LabelDeleteTask task = new LabelDeleteTask(label, controller);
            controller.getNetworkTaskExecutor().scheduleTaskWithPriority(task, 90, 5);
        }
    }

    private boolean isLabelDeleted(Tuple labelTuple) {
        // Any nonzero value in the "deleted" column counts as a pending delete.
        return labelTuple.getLongField(labelTuple.getColIndexOrThrow("deleted"))!=0;
    }


    /**
     * Saving 0 makes the next sync a slow, full fetch.
     */
    public void reset() {
        saveSyncAnchor(0);
    }

    public long getSyncAnchor() {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        // Returns 0 when no anchor was ever saved, which selects the slow sync path.
        return configuration.loadLongKey(CONF_KEY_LABELS_SYNC_ANCHOR, 0);
    }

    public void saveSyncAnchor(long value) {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        // The configuration is saved right away, so the anchor survives a restart even if the sync
        // stops later.
        configuration.saveLongKey(CONF_KEY_LABELS_SYNC_ANCHOR, value);
        configuration.save();
    }

    private long performSlowSync() throws Exception {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Performing slow labels sync");
        }

        JSONObject request = new JSONObject();
        // Builds {"data":{"origin":[every Labels.Origin value]}}, so one paged run fetches labels
        // of all origins.
        request.put("data", new JSONObject().put("origin", new JSONArray(new Vector(Arrays.asList(Labels.Origin.values())))));

        return fetchAndUpdateLabels(request, true);
    }

    /**
     * Pages through label/get until the response no longer reports "more". The guid-to-id map is
     * built once before the loop, so it shows the rows present when this call starts. The offset
     * grows by the number of labels received: pages of 50 and 20 send offsets 0, 50 and then stop
     * when "more" is false. The returned time is the responsetime of the first page that has data,
     * or 0 when none does.
     */
    private long fetchAndUpdateLabels(final JSONObject request, final boolean paginate) throws Exception {
        try {
            labelSyncInProgress = true;
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, () -> "Retrieving labels information with request: " + request.toString());
            }

            Map<String, Long> labelsMap = computeLabelsMap();
            int offset = 0;
            JSONObject response;
            long responseTime = 0;
            do {
                Vector<String> params = new Vector<>();
                // "shared_items=true" is sent with every request, paged or not.
                params.add(String.format("%s=true", "shared_items"));
                // Without paging no offset is sent and the loop runs once, because the while
                // condition needs paginate.
                if (paginate) {
                    params.add("offset=" + offset);
                }
                response = createSapiHandler().query("label", "get", params, null, request, "POST");

                if (response != null && response.has("data")) {

                    // Only the first page's time is kept, so the anchor marks the moment the fetch
                    // began rather than its last page.
                    if (responseTime == 0) {
                        responseTime = response.optLong("responsetime", 0);
                    }

                    JSONObject data = response.getJSONObject("data");

                    if (data.has("labels")) {

                        JSONArray labels = data.getJSONArray("labels");
                        handleLabelsAddOrUpdate(labels, labelsMap);
                        offset += labels.length();
                    }
                } else {
                    // Hands the response to the shared SAPI error check; if that returns without
                    // throwing, hasMorePages sees no "data" and the loop ends.
                    SapiSyncHandler.checkForCommonSapiErrorCodesAndThrowSapiException(response, "get labels failed", true);
                }
            } while (paginate && hasMorePages(response));
            return responseTime;
        } finally {
            labelSyncInProgress = false;
        }
    }

    /**
     * Handles each label of one page and collects the membership operations of all of them in one
     * vector, applied in a single bulk call after the loop. Because of this, membership reads made
     * while handling any label in the batch see the state from before the batch. Labels whose
     * handling returned null are left out of the returned ids.
     */
    private List<Long> handleLabelsAddOrUpdate(JSONArray labels, Map<String, Long> labelsMap) throws Exception {
        List<Long> ids = new ArrayList<>();
        Vector<Table.BulkOperation> membershipOperations = new Vector<>();
        for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.optJSONObject(i);
            Long labelId = handleAddOrUpdate(label, labelsMap, membershipOperations);
            if (labelId != null) {
                ids.add(labelId);
            }
        }
        try {
            labelsMembershipTable.open();
            labelsMembershipTable.bulkOperations(membershipOperations);
        } finally {
            labelsMembershipTable.close();
        }
        // Runs after the membership writes, so highlight notifications are sent once the batch is
        // stored.
        processNewHighlightNotifications();
        return ids;
    }

    /**
     * fromIterable with no scheduler runs on the calling thread. Only labels with at least one
     * item are notified; the list is cleared on completion, so labels with zero items are also
     * dropped. Example: [A with 3 items, B with 0] notifies A only and leaves the list empty.
     */
    private void processNewHighlightNotifications() {
        Observable.fromIterable(newHighlightNotifications)
                .filter(label -> label.getItemsCount() > 0)
                .doOnComplete(() -> newHighlightNotifications.clear())
                .subscribe(label -> {
                    onNewHighlight(label);
                });
    }

    /**
     * Records the label in NewHighlightsRepository first, then shows the notification through a
     * handler created for this label; final, so subclasses cannot change it.
     */
    final void onNewHighlight(Label l) {
        NewHighlightsRepository.getInstance().addAsNewHighlight(l);
        HighlightsNotificationHandler notificationHandler =
                new HighlightsNotificationHandler(Controller.getInstance());
        notificationHandler.notifyNewHighlight(l);
    }

    /**
     * Wraps one label JSON in an array and reuses the batch path with a freshly built guid map.
     * Returns null when no id came back, for example when the insert failed.
     */
    public Label handleLabelAddOrUpdate(JSONObject label) throws Exception {
        JSONArray labels = new JSONArray();
        labels.put(label);
        List<Long> ids = handleLabelsAddOrUpdate(labels, computeLabelsMap());
        return ids.size() > 0 ? Controller.getInstance().getLabels().getLabel(ids.get(0)) : null;
    }

    /**
     * Asks profile/changes for label changes since the anchor. Guids under "N" and "U" are merged
     * and fetched again in one request without paging, while guids under "D" are deleted locally
     * at once, before that request. Example: N=["a"], U=["b"], D=["c"] deletes c, then one
     * label/get asks for ["a","b"]. The returned time comes from the changes response, not from
     * the fetch.
     */
    private long performIncrementalSync(long syncAnchor) throws Exception {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, () -> "Performing incremental labels sync with anchor: " + syncAnchor);
        }

        SapiHandler sapiHandler = createSapiHandler();
        long responseTime = 0;
        Vector<String> params = new Vector<String>();
        params.add("from=" + syncAnchor);
        params.add("type=label");
        JSONObject response = sapiHandler.query("profile/changes", "get", params, null, null, "GET");
        if (response != null && Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "Incremental changes response: " + response.toString());
        }
        // A guid listed under both "N" and "U" appears twice here and is sent twice in the
        // request.
        Vector<String> labelsToAddOrUpdate = new Vector<>();
        if (response != null && response.has("data")) {

            if (responseTime == 0) {
                responseTime = response.optLong("responsetime", 0);
            }

            JSONObject data = response.getJSONObject("data");
            if (data.has("label")) {
                JSONObject items = data.getJSONObject("label");
                if (items != null) {
                    if (items.has("N")) { // new labels
                        JSONArray newLabels = items.getJSONArray("N");
                        for (int i = 0; i < newLabels.length(); i++) {
                            labelsToAddOrUpdate.add(newLabels.getString(i));
                        }
                    }
                    if (items.has("U")) { // updated labels
                        JSONArray updatedLabels = items.getJSONArray("U");
                        for (int i = 0; i < updatedLabels.length(); i++) {
                            labelsToAddOrUpdate.add(updatedLabels.getString(i));
                        }
                    }
                    if (items.has("D")) { //deleted labels
                        JSONArray deletedLabels = items.getJSONArray("D");
                        for (int i = 0; i < deletedLabels.length(); i++) {
                            handleLabelDelete(deletedLabels.getString(i));
                        }
                    }
                }
            }
        } else {
            SapiSyncHandler.checkForCommonSapiErrorCodesAndThrowSapiException(response, "get labels changes failed", true);
        }
        if (!labelsToAddOrUpdate.isEmpty()) {
            JSONObject request = new JSONObject();
            JSONArray labelsIds = new JSONArray();
            for (String labelsId : labelsToAddOrUpdate) {
                labelsIds.put(labelsId);
            }
            // Changed labels are requested for every origin, because the changes response does not
            // say which origin a label has.
            JSONArray allOrigins = new JSONArray(new Vector(Arrays.asList(Labels.Origin.values())));
            request.put("data", new JSONObject().put("labelids", labelsIds).put("origin", allOrigins));
            fetchAndUpdateLabels(request, false);
        }
        return responseTime;
    }


    /**
     * Same request shape as the incremental fetch, but only for the origins given and only when
     * there is at least one id; it is used for the collaborative refresh.
     */
    private void fetchAndUpdateSpecificLabels(List<String> labelsId, List<String> origins) throws Exception{
        if (!labelsId.isEmpty()) {
            JSONObject request = new JSONObject();
            JSONArray jsonLabelsIds = new JSONArray();
            for (String labelId : labelsId) {
                jsonLabelsIds.put(labelId);
            }
            JSONArray allOrigins = new JSONArray(new Vector(origins));

            request.put("data", new JSONObject().put("labelids", jsonLabelsIds).put("origin", allOrigins));
            fetchAndUpdateLabels(request, false);
        }
    }



    /**
     * Add or update label in data table
     *
     * @param label JSON format label
     * @throws Exception
     */
    private Long handleAddOrUpdate(JSONObject label, Map<String, Long> labelsMap, Vector<Table.BulkOperation> membershipOperations) throws Exception {
        // The label's remote guid decides the path: a guid already in labelsMap updates the
        // existing local row, any other guid inserts a new row. Both paths fill the two lists with
        // guids of other users' items that need metadata.
        String guid = label.optString("labelid");
        if (guid == null) {
            //can't add label withour guid
            return null;
        }
        Long localId;

        List<String> metadataItemToUpdate = new ArrayList<>();
        List<String> metadataItemToInsert = new ArrayList<>();

        if (labelsMap.containsKey(guid)) {
            localId = handleLabelUpdate(label, labelsMap.get(guid), membershipOperations, metadataItemToUpdate, metadataItemToInsert);
        } else {
            localId = handleLabelInsert(label, membershipOperations, metadataItemToUpdate, metadataItemToInsert);
        }

        // "cover" holds a JSON string that is parsed into a Cover and stored against the local id.
        String coverJson = label.optString("cover");
        if (StringUtil.isNotNullNorEmpty(coverJson)) {
            Cover theCover = JsonParserImpl.getNewInstance().fromJson(coverJson, Cover.class);
            CoverRepository.getInstance().updateCover(localId, theCover);
        }

        // Only DEFAULT-origin labels fill these lists, so only they lead to a metadata request.
        // The set removes guids listed more than once before the remote call.
        if (!metadataItemToUpdate.isEmpty() || !metadataItemToInsert.isEmpty()) {
            ILabelSapiManager labelSapiManager = createLabelSapiManager();
            //all of the items (which need to be insert or update) whose metadata need to be queried
            Set<String> allItems = new HashSet<>(metadataItemToUpdate);
            allItems.addAll(metadataItemToInsert);
            List<Tuple> itemsFromRemote = labelSapiManager.getFullMetadataItemsByLabel(new ArrayList<>(allItems),
                    label.getString("labelid"), getSourcePluginForLabel(label));

            Vector<Table.BulkOperation> operations = new Vector<>();
            Table metadataTable = getMetadataTableFromMediaTypes(label);
            // Each returned item is inserted when its guid was queued for insert; otherwise it is
            // an update, and the local row's id is copied into the remote tuple so the update hits
            // the existing row. An item deleted locally while the request was running is skipped.
            // The same column index is read from both tuples, so they must share the metadata
            // table's layout.
            for (Tuple tuple : itemsFromRemote) {
                Table.BulkOperation op;
                String remoteGuid = tuple.getStringField(tuple.getColIndexOrThrow("guid"));
                //to be inserted
                if (metadataItemToInsert.contains(remoteGuid)) {
                    op = Objects.requireNonNull(metadataTable).new BulkOperation(0, tuple);
                    operations.add(op);
                } else { //to be updated
                    int idIndex = tuple.getColIndexOrThrow("id");
                    Tuple tupleToUpdate = MediaMetadataUtils.getItemFromGuid(remoteGuid, metadataTable);
                    if (tupleToUpdate != null) { //since maybe the item is deleted locally while waiting get metadata response
                        tuple.setField(idIndex, tupleToUpdate.getLongField(idIndex));
                        op = Objects.requireNonNull(metadataTable).new BulkOperation(1, tuple);
                        operations.add(op);
                    }
                }
            }
            // All metadata inserts and updates for this label are applied in one bulk call.
            metadataTable.bulkOperations(operations);
        }

        return localId;
    }

    /**
     * createNewRow(localId) builds a tuple keyed with the existing id, which is filled from the
     * JSON and written with update. Notifications are computed before the memberships and users
     * are replaced, because both compare the server lists with what is stored now; done after,
     * every item and user would look new. Errors are logged and localId is still returned.
     */
    private Long handleLabelUpdate(final JSONObject label, final Long localId, final Vector<Table.BulkOperation> membershipOperations,
                                   final List<String> metadataItemToUpdate, final List<String> metadataItemToInsert) {
        try {
            Log.debug(TAG_LOG, () -> "updating label " + localId + " with object " + label.toString());
            labelsTable.open();
            Tuple tuple = labelsTable.createNewRow(localId);
            labelsTable.update(LabelUtils.fillLabelTuple(tuple, label));
            // The origin is read back from the filled tuple, so it is the value that came from the
            // server JSON.
            String labelOrigin = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("origin"));
             //items newly added from an API which are from my account
            if (Labels.Origin.DEFAULT.toString().equals(labelOrigin)) {
                handleItemOfOtherUsers(label, localId, metadataItemToUpdate, metadataItemToInsert);
            }
            //Handle the notifications
            addNotificationsForNewItems(label, localId, metadataItemToInsert, labelOrigin);
            // Membership delete operations are queued before the inserts in the shared vector, so
            // when the batch is applied the old rows go first and the new rows remain.
            deleteMembershipForLabelId(localId, membershipOperations);
            addLabelMemberhip(label, localId, membershipOperations);

            addNotificationsForNewUsers(label, localId);
            deleteUsersForLabel(localId);
            addLabelUsers(label, localId);
        } catch(Exception ex) {
            Log.error(TAG_LOG, () -> "Failed add new label", ex);
        } finally {
            try {
                labelsTable.close();
            } catch (IOException e) {}
        }
        return localId;
    }

    /**
     * For DEFAULT labels, every other user's item about to be inserted is queued as new. For
     * SHARED labels, server "items" missing from the local membership are looked up by name, and
     * those whose "userid" differs from the current user are queued. Example: stored [1,2], server
     * [1,2,3] asks for item 3 and notifies only if another user added it. Guids must parse as
     * longs; any failure is logged here and never stops the label update.
     */
    private void addNotificationsForNewItems(final JSONObject label, final Long localId,
                                             final List<String> metadataItemToInsert, final String labelOrigin) {
        try{
            if(shouldHandleNotifications) {
                Label labelObject = Controller.getInstance().getLabels().getLabel(localId.longValue());
                if (Labels.Origin.DEFAULT.toString().equals(labelOrigin)) {
                    for(String itemGuid : metadataItemToInsert) {
                        getLabelsNotificationHandler().addNewItemForLabel(labelObject, itemGuid);
                    }
                } else if (Labels.Origin.SHARED.toString().equals(labelOrigin)) {
                    List<String> oldMetadataGuids = Controller.getInstance().getLabels().getLabelsMemberShip()
                            .getItemsGuidsAssociatedToLabelId(localId);
                    JSONArray allItems = label.optJSONArray("items");
                    List<String> metadataGuids = convertJsonArrayToList(allItems);
                    List<Long> newItemsId = new ArrayList<>();
                    for (String remoteGuid : metadataGuids) {
                        if (!oldMetadataGuids.contains(remoteGuid)) {
                            newItemsId.add(Long.valueOf(remoteGuid));
                        }
                    }
                    ILabelSapiManager labelSapiManager = createLabelSapiManager();
                    JSONArray fields = new JSONArray();
                    fields.put("name");
                    JSONArray metadataFromRemote = labelSapiManager.getItemsMetadata(newItemsId, fields,
                            label.getString("labelid"));

                    if (metadataFromRemote != null) {
                        String currentUserid = getCurrentUserId();
                        for (int i = 0; i < metadataFromRemote.length(); i++) {
                            JSONObject metadata = metadataFromRemote.optJSONObject(i);
                            if (metadata != null && !metadata.optString("userid", "").equals(currentUserid)) {
                                getLabelsNotificationHandler().addNewItemForLabel(labelObject, metadata.optString("id"));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex){
            Log.error(TAG_LOG, () -> "Error handling the notifications for new items during the label sync", ex);
        }
    }

    /**
     * Queues a notification for each server "users" entry whose userid is not among the stored
     * members. It must run before deleteUsersForLabel, which removes those stored members.
     */
    private void addNotificationsForNewUsers(final JSONObject label, final Long localId){
        try{
            if(shouldHandleNotifications) {
                Label labelObject = Controller.getInstance().getLabels().getLabel(localId.longValue());
                List<Member> labelMembers = LabelUsersRepository.getInstance().getAllByLabelId(localId);
                JSONArray membersArrayFromRemote = label.optJSONArray("users");
                if(membersArrayFromRemote!=null && membersArrayFromRemote.length()!=0) {
                    for (int i = 0; i < membersArrayFromRemote.length(); i++) {
                        JSONObject memberJsonObject = membersArrayFromRemote.getJSONObject(i);
                        String userIdFromRemote = memberJsonObject.getString("userid");

                        if(!isMemberExist(userIdFromRemote, labelMembers)){
                            getLabelsNotificationHandler().addNewUserForLabel(labelObject, userIdFromRemote);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error handling the notifications for new users during the label sync", ex);
        }
    }

    /**
     * Plain linear scan comparing user ids with equals; an empty member list always returns false.
     */
    private boolean isMemberExist(String member, List<Member> labelMembers){
        for(Member memberObj: labelMembers) {
            if (member.equals(memberObj.getUserId())){
                return true;
            }
        }
        return false;
    }

    /**
     * Used when inserting a DEFAULT label: every "shareditems" guid is sorted into update or
     * insert by whether the item already exists locally.
     */
    private void handleNewItemOfOtherUsers(final JSONObject label, final List<String> metadataItemToUpdate,
                                           final List<String> metadataItemToInsert) throws Exception {
        JSONArray shareditems = label.optJSONArray("shareditems");
        if (shareditems != null) {
            //contains list of itemid N that belong to other users in response(not me indeed)
            for (int i = 0; i < shareditems.length(); i++) {
                String itemGuid = shareditems.optString(i);
                if (itemGuid != null) {
                    handleInsertOrUpdateOthersItem(label, itemGuid, metadataItemToUpdate, metadataItemToInsert);
                }
            }
        }
    }

    /**
     * Reads the label's item guids from membership, so it must run before its membership rows are
     * deleted. When no source plugin matches the label, nothing is removed.
     */
    private void handleDeleteItemsOfOtherUsers(Label label){
        //check and delete item
        List<String> oldMetadataGuids = Controller.getInstance().getLabels().getLabelsMemberShip()
                .getItemsGuidsAssociatedToLabelId(label.getId());

        SourcePlugin sourcePlugin = Controller.getInstance().getLabels()
                .getSourcePluginForLabel(Controller.getInstance().getRefreshablePluginManager(), label);
        if (sourcePlugin != null) {
            Table metadataTable = sourcePlugin.getMetadataTable();
            for (String itemGuid : oldMetadataGuids) {
                handleItemDelete(metadataTable, itemGuid);
            }
        }
    }

    /**
     * Removes only items the current user does not own and that belong to exactly one label, the
     * one being handled, whose membership is still stored at this point. Example: an item in
     * labels 4 and 9 gives a list of size 2 when label 4 is handled, so it is kept.
     */
    private void handleItemDelete(Table metadataTable, String itemGuid) {
        Tuple oldItem = MediaMetadataUtils.getItemFromGuid(itemGuid, metadataTable);
        if (oldItem != null && !MediaMetadataUtils.isCurrentUserTheOwner(oldItem)) {
            List<Long> allLabelsWithThatItem = Controller.getInstance().getLabels().getLabelsMemberShip()
                    .getAllLabelsIdsFromItemGuid(Long.valueOf(itemGuid));
            //if item just belongs the label we're considering
            if (allLabelsWithThatItem.size() == 1) {
                //delete item from table
                MediaMetadataUtils.removeItem(oldItem.getKey(), metadataTable);
            }
        }
    }

    /**
     * Stored items found in neither "items" nor "shareditems" are passed to handleItemDelete, and
     * every shared item is queued for insert or update. Example: stored [1,2,3], items [1], shared
     * [3,4] checks 2 for deletion, queues 3 for update if present locally, and queues 4 for
     * insert.
     */
    private void handleItemOfOtherUsers(final JSONObject label, final Long localId, final List<String> metadataItemToUpdate,
                                        final List<String> metadataItemToInsert) throws Exception {
        JSONArray normalItems = label.optJSONArray("items");
        JSONArray sharedItems = label.optJSONArray("shareditems");
        List<String> oldMetadataGuids = Controller.getInstance().getLabels().getLabelsMemberShip()
                .getItemsGuidsAssociatedToLabelId(localId);
        List<String> normalMetadataGuids = convertJsonArrayToList(normalItems);
        List<String> sharedMetadataGuids = convertJsonArrayToList(sharedItems);
        Table metadataTable = getMetadataTableFromMediaTypes(label);

        for (String oldItemGuid : oldMetadataGuids) {
            //item no longer owns by others or me
            if (!sharedMetadataGuids.contains(oldItemGuid) && !normalMetadataGuids.contains(oldItemGuid)) {
               handleItemDelete(metadataTable, oldItemGuid);
            }
        }
        for (String newItemGuid : sharedMetadataGuids) {
            handleInsertOrUpdateOthersItem(label, newItemGuid, metadataItemToUpdate, metadataItemToInsert);
        }
    }

    /**
     * Each guid lands in exactly one of the two lists, based on whether the metadata table already
     * has it; repeats are removed later in handleAddOrUpdate.
     */
    private void handleInsertOrUpdateOthersItem(JSONObject label, String itemGuidToHandle, List<String> metadataItemToUpdate, List<String> metadataItemToInsert)
            throws Exception {

        Table metadataTable = getMetadataTableFromMediaTypes(label);
        boolean itemAlreadyExists;
        Tuple newItem = MediaMetadataUtils.getItemFromGuid(itemGuidToHandle, metadataTable);
        itemAlreadyExists = newItem != null;

        if (itemAlreadyExists) {
            metadataItemToUpdate.add(itemGuidToHandle);
        }
        if (!itemAlreadyExists ) {
            metadataItemToInsert.add(itemGuidToHandle);
        }
    }

    /**
     * The table comes from the plugin chosen by the label's "types"; a missing "types" array makes
     * getJSONArray throw.
     */
    private Table getMetadataTableFromMediaTypes(JSONObject label) throws Exception {
        return getSourcePluginForLabel(label).getMetadataTable();
    }

    /**
     * Collects the media type strings, turns them into one label type through Labels, and asks the
     * labels controller for the matching plugin.
     */
    private SourcePlugin getSourcePluginForLabel(JSONObject label) throws JSONException {
        JSONArray types = label.getJSONArray("types");
        Vector<String> mediaTypes = new Vector<>();
        for (int i = 0; i < types.length(); i++) {
            mediaTypes.add(types.optString(i));
        }
        String labelType = Labels.getLabelTypeFromMediaTypes(mediaTypes);
        return Controller.getInstance().getLabels().getSourcePluginForLabel(Controller.getInstance().getRefreshablePluginManager(), labelType);
    }

    /**
     * A null array gives an empty list, so callers can use contains on the result without null
     * checks.
     */
    private List<String> convertJsonArrayToList(JSONArray items) throws JSONException {
        List<String> itemsList;
        if (items == null) {
            itemsList = new ArrayList<>();
        } else {
            itemsList = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                itemsList.add(items.getString(i));
            }
        }
        return itemsList;
    }

    /**
     * createNewRow without a key gives a new row whose key is read back after insert. Memberships
     * are queued and users stored right away; for DEFAULT labels the shared items are sorted for
     * metadata. Only this path queues highlight notifications, so updating an existing highlight
     * never raises one. Any exception is logged and null is returned, which leaves the label out
     * of the batch ids.
     */
    private Long handleLabelInsert(JSONObject label, Vector<Table.BulkOperation> membershipOperations,
                                   List<String> metadataItemToUpdate, List<String> metadataItemToInsert) {
        Long labelId = null;
        try {

            labelsTable.open();
            Tuple labelTuple = labelsTable.createNewRow();

            labelTuple = LabelUtils.fillLabelTuple(labelTuple, label);
            labelsTable.insert(labelTuple);
            labelId = (Long) labelTuple.getKey();

            addLabelMemberhip(label, labelId, membershipOperations);

            addLabelUsers(label, labelId);

                String labelOrigin = labelTuple.getStringFieldOrNullIfUndefined(labelTuple.getColIndexOrThrow("origin"));
                //items newly added from an API which are from my account
                if (Labels.Origin.DEFAULT.toString().equals(labelOrigin)) {
                    handleNewItemOfOtherUsers(label, metadataItemToUpdate, metadataItemToInsert);
                }
            Label newLabel = Labels.getLabel(labelTuple);
            if(newLabel.isHighlight()){
                addHighlightNotification(newLabel);
            }
        } catch(Exception ex) {
            Log.error(TAG_LOG, "Failed add new label", ex);
            labelId = null;
        } finally {
            try {
                labelsTable.close();
            } catch (IOException e) {}
        }
        return labelId;
    }

    private void addHighlightNotification(Label label){
        newHighlightNotifications.add(label);
    }

    /**
     * Labels with an unknown guid are ignored. The Label object is loaded before its row is
     * deleted because handleDeleteItemsOfOtherUsers still needs it. Unlike the update path,
     * memberships are deleted at once rather than queued.
     */
    private void handleLabelDelete(String labelGuid) {

        try {
            labelsTable.open();
            Long labelId = getLabelIdFromGuid(labelGuid);
            if(labelId!=null) {
                Label label = Controller.getInstance().getLabels().getLabel(labelId);
                labelsTable.delete(labelId);

                if(label.getOrigin().equals(Labels.Origin.DEFAULT.toString())){
                    handleDeleteItemsOfOtherUsers(label);
                }
                deleteMembershipForLabelId(labelId);
                deleteUsersForLabel(labelId);
            }
        } catch(Exception ex) {
            Log.error(TAG_LOG, "Failed add new label", ex);
        } finally {
            try {
                labelsTable.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Queues one membership insert for each entry of "items" and of "shareditems"; a missing array
     * adds nothing.
     */
    private void addLabelMemberhip(final JSONObject label, final Long labelId, final Vector<Table.BulkOperation> membershipOperations) {
        JSONArray normalItems = label.optJSONArray("items");

        innerAddLabelMembership(normalItems, labelId, membershipOperations);

        JSONArray sharedItems = label.optJSONArray("shareditems");

        innerAddLabelMembership(sharedItems, labelId, membershipOperations);
    }

    private void innerAddLabelMembership(JSONArray itemsToAdd, final Long labelId, final Vector<Table.BulkOperation> membershipOperations) {
        if (itemsToAdd != null) {
            for (int i = 0; i < itemsToAdd.length(); i++) {
                // Entries are expected to be numbers: a non-number entry makes the cast throw, and
                // a null entry is skipped.
                Number itemId = (Number) itemsToAdd.opt(i);
                if (itemId != null) {
                    Tuple memberhipTuple = labelsMembershipTable.createNewRow();
                    memberhipTuple = fillLabelMemberhipTuple(memberhipTuple, labelId, itemId.longValue());
                    Table.BulkOperation op = labelsMembershipTable.new BulkOperation(0, memberhipTuple);
                    membershipOperations.add(op);
                }
            }
        }
    }

    /**
     * Deletes the rows immediately; used by label deletion, outside any batch.
     */
    private void deleteMembershipForLabelId(Long labelId) {
        try {
            labelsMembershipTable.open();
            QueryFilter qf = new QueryFilter();
            qf.setValueFilter(labelsMembershipTable.getColIndexOrThrow("label_id"), false, 0, labelId);
            labelsMembershipTable.deleteMatching(qf);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Delete from labels membership failed", e);
        } finally {
            try {
                labelsMembershipTable.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Adds the delete operations to the caller's vector instead of running them, so they are
     * applied with the rest of the batch.
     */
    private void deleteMembershipForLabelId(Long labelId, final Vector<Table.BulkOperation> operations) {
        try {
            labelsMembershipTable.open();
            QueryFilter qf = new QueryFilter();
            qf.setValueFilter(labelsMembershipTable.getColIndexOrThrow("label_id"), false, 0, labelId);
            operations.addAll(labelsMembershipTable.getDeleteOperations(qf));
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Delete from labels membership failed", e);
        } finally {
            try {
                labelsMembershipTable.close();
            } catch (IOException e) {}
        }
    }

    private void deleteUsersForLabel(final Long labelId){
        try {
            // Failures are only logged, so a label update goes on even if its old users could not
            // be removed.
            LabelUsersRepository.getInstance().deleteAllByLabelId(labelId);
        }catch (Exception ex){
            Log.error(TAG_LOG, () -> "Delete from labels users failed", ex);
        }
    }

    private void addLabelUsers(final JSONObject label, final Long labelId) throws JSONException {
        // Read outside the try, so a label without "labelid" throws JSONException to the caller;
        // the guid is only used in the error log.
        String guid = label.getString("labelid");
        try {
            JSONArray usersFromServer = label.optJSONArray("users");
            // Names default to empty strings and owner to false; all members are stored in one
            // insert, and an empty or missing array stores nothing.
            if(usersFromServer!=null && usersFromServer.length()!=0) {
                List<Member> users = new ArrayList<>();
                for (int i = 0; i < usersFromServer.length(); i++) {
                    JSONObject user = usersFromServer.getJSONObject(i);
                    String userId = user.optString("userid");
                    if (userId == null) {
                        Log.info(TAG_LOG, () -> "UserId in server response is null: cannot create the user");
                    } else {
                        Member newMember = new Member(userId, labelId);
                        newMember.setFirstName(user.optString("firstname", ""));
                        newMember.setLastName(user.optString("lastname", ""));
                        boolean isOwner = user.optBoolean("owner", false);
                        newMember.setIsLabelOwner(isOwner);
                        users.add(newMember);
                    }
                }
                LabelUsersRepository.getInstance().insert(users);
            }

        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error parsing or storing users of label with guid " + guid, ex);
        }
    }

    private Tuple fillLabelMemberhipTuple(Tuple tuple, Long labelId, Long itemGuid){
        // The item id is kept as its decimal string in "item_guid", matching the guid strings read
        // back through the membership helpers.
        tuple.setField(tuple.getColIndexOrThrow("item_guid"), String.valueOf(itemGuid));
        tuple.setField(tuple.getColIndexOrThrow("label_id"), labelId);
        return tuple;
    }

    /**
     * Generate map where key is guid label and value is label local id
     *
     * @return generated map
     * @throws IOException
     */
    private Map<String, Long> computeLabelsMap() throws IOException {
        // Rows with a null or empty guid are left out, so no server label can match them. If two
        // rows share a guid, the row read last wins.
        HashMap<String, Long> result = new HashMap<String, Long>();
        QueryResult qr = null;
        try {
            labelsTable.open();
            QueryFilter qf = labelsTable.createQueryFilter();

            String[] projection = {"guid", "_id"};
            qf.setProjection(projection);
            qr = labelsTable.query(qf);
            while (qr.hasMoreElements()) {
                Tuple tuple = qr.nextElement();
                String labelGuid = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("guid"));
                if (StringUtil.isNotNullNorEmpty(labelGuid)) {
                    Long labelId = tuple.getLongField(tuple.getColIndexOrThrow("_id"));
                    result.put(labelGuid, labelId);
                }
            }
        } finally {
            try {
                qr.close();
            } catch (Exception e) {}
            try {
                labelsTable.close();
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Returns the "_id" of the first row whose guid matches, or null when none does.
     */
    private Long getLabelIdFromGuid(String guid) throws IOException {
        QueryResult qr = null;
        try {
            labelsTable.open();
            QueryFilter qf = labelsTable.createQueryFilter();
            qf.setValueFilter(labelsTable.getColIndexOrThrow("guid"), false, 0, guid);
            String[] projection = {"guid", "_id"};
            qf.setProjection(projection);
            qr = labelsTable.query(qf);
            if (qr.hasMoreElements()) {
                Tuple tuple = qr.nextElement();
                return tuple.getLongField(tuple.getColIndexOrThrow("_id"));
            }
        } finally {
            try {
                qr.close();
            } catch (Exception e) {}
            try {
                labelsTable.close();
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * A null response, a missing "data" object or a missing "more" flag all count as no more
     * pages, which ends the paging loop.
     */
    private boolean hasMorePages(JSONObject response) {
        boolean hasMore = false;
        if (response != null) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                hasMore = data.optBoolean("more", false);
            }
        }
        return hasMore;
    }

    /**
     * Builds a new handler on every call from the current configuration and its credentials
     * provider.
     */
    protected SapiHandler createSapiHandler() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * True only while a label fetch is running, not for the whole sync.
     */
    public boolean isLabelSyncInProgress() {
        return labelSyncInProgress;
    }

    /**
     * True when at least one row matches the "dirty" filter. Any query error is swallowed and
     * reported as no changes.
     */
    public boolean hasLocalChanges() {
        QueryResult qr = null;
        boolean hasChanges = false;
        try {
            labelsTable.open();
            QueryFilter qf = labelsTable.createQueryFilter();

            qf.setValueFilter(labelsTable.getColIndexOrThrow("dirty"), true, 0, 1);

            String[] projection = {"_id"};
            qf.setProjection(projection);
            qr = labelsTable.query(qf);
            hasChanges = qr.hasMoreElements();
        } catch (Exception e) {

        } finally {
            try {
                qr.close();
            } catch (Exception e) {}
            try {
                labelsTable.close();
            } catch (Exception e) {}
        }
        return hasChanges;
    }

    protected ILabelsNotificationHandler createLabelsNotificationHandler() {
        return LabelsNotificationHandler.getNewInstance();
    }

    /**
     * Created on first use and kept for the life of this manager.
     */
    private ILabelsNotificationHandler getLabelsNotificationHandler() {
        if (labelsNotificationHandler == null) {
            labelsNotificationHandler = createLabelsNotificationHandler();
        }
        return labelsNotificationHandler;
    }

    /**
     * The id compared with each item's "userid" to skip notifying the user about their own items.
     */
    private String getCurrentUserId() {
        return Controller.getInstance().getConfiguration().getProfileModel().getUserid();
    }

    /**
     * Fetches one origin with paging; used by the pending origin refetch and throws on failure, so
     * that origin stays pending.
     */
    public void retrieveAllLabelsOfGivenOrigin(Labels.Origin origin) throws Exception {
        JSONObject request = new JSONObject();
        request.put("data", new JSONObject().put("origin", new JSONArray(new Vector(Arrays.asList(origin)))));
        fetchAndUpdateLabels(request, true);
    }

    /**
     * Checks if a sync is needed for labels
     * @return true if no previous sync was performed, if there's any local change or if there is a refresh collaborative label
     * already pending or if there's an origin to refetch
     */
    public boolean isSyncNeeded() {
        // The checks stop at the first true one, so the dirty-row query is skipped when no anchor
        // has been saved.
        return getSyncAnchor() == 0 || hasLocalChanges() || !getPendingLabelsOriginRefetch().isEmpty() || Controller.getInstance().getConfiguration().isRefreshCollaborativeLabelPending();
    }
}
