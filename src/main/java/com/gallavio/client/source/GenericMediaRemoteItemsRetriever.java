package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Fetches remote media through the SapiSyncHandler, restricted to the configured origins, timeline
 * types and change types. getAllItems pages through the timeline ids, and getRemoteChanges gives
 * origins with pending items a full, timestamp-free fetch.
 */
public class GenericMediaRemoteItemsRetriever implements SapiRemoteItemsRetriever {

    private static final String TAG_LOG = GenericMediaRemoteItemsRetriever.class.getSimpleName();

    private static final int GET_ITEMS_LIMIT_DEFAULT = 100;

    private SapiSyncHandler sapiSyncHandler;
    private Vector<String> timelineTypes;
    private Vector<String> getChangesTypes;
    private Map<String, String> additionalParams;
    private JSONArray fields;
    private String timelineSource;
    private String timelineSortOrder;
    private List<String> origins;
    private List<String> pendingOrigins;
    private boolean includeExternalServiceChanges;

    private int getItemsLimit = GET_ITEMS_LIMIT_DEFAULT;

    public GenericMediaRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler,
                                            String timelineSource,
                                            String timelineType,
                                            String getChangesType,
                                            JSONArray fields,
                                            Vector<String> origins,
                                            List<String> pendingOrigins) {
        this.sapiSyncHandler = sapiSyncHandler;
        this.timelineSource = timelineSource;
        // A null type leaves the vector empty rather than holding a null entry.
        this.timelineTypes = new Vector<String>();
        if (timelineType != null) {
            this.timelineTypes.add(timelineType);
        }
        this.getChangesTypes = new Vector<String>();
        if (getChangesType != null) {
            this.getChangesTypes.add(getChangesType);
        }
        this.fields = fields;
        this.origins = origins;
        this.pendingOrigins = pendingOrigins;
        this.includeExternalServiceChanges = false;
    }
    
    public GenericMediaRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler,
                                            String timelineSource,
                                            String timelineSortOrder,
                                            Vector<String> timelineTypes,
                                            Vector<String> getChangesTypes,
                                            JSONArray fields,
                                            Vector<String> origins,
                                            List<String> pendingOrigins) {
        this.sapiSyncHandler = sapiSyncHandler;
        this.timelineSource = timelineSource;
        this.timelineSortOrder = timelineSortOrder;
        this.timelineTypes = timelineTypes;
        this.getChangesTypes = getChangesTypes;
        this.fields = fields;
        this.origins = origins;
        this.pendingOrigins = pendingOrigins;
        this.includeExternalServiceChanges = false;
    }

    public String getTimelineSource() {
        return timelineSource;
    }

    public Vector<String> getTimelineTypes() {
        return timelineTypes;
    }

    public Vector<String> getGetChangesTypes() {
        return getChangesTypes;
    }

    public List<String> getPendingOrigins() {
        return pendingOrigins;
    }

    public void setIncludeExternalServiceChanges(boolean includeExternalServiceChanges) {
        this.includeExternalServiceChanges = includeExternalServiceChanges;
    }

    @Override
    public void setAdditionalParams(Map<String, String> params) {
        this.additionalParams = params;
    }

    @Override
    public GenericMediaRemoteItemsRetriever.RemoteItemInfo getItem(String id) throws SapiException {
        return getItem(id, fields);
    }

    @Override
    public GenericMediaRemoteItemsRetriever.RemoteItemInfo getItem(String id, JSONArray fields) throws SapiException {
        RemoteItemInfo itemsInfo = new RemoteItemInfo();

        // Make sure this is a number. If not do not perform the call, it
        // would make no sense
        try {
            // The parsed value is discarded; this only checks that the id is numeric. A bad id
            // raises SapiException.Unknown, with the parse error attached as suppressed, and no
            // request is sent.
            Long.parseLong(id);
        } catch (NumberFormatException e) {
            Log.debug(TAG_LOG, () -> e.getMessage());
            SapiException exceptionToThrow = new SapiException.Unknown();
            exceptionToThrow.addSuppressed(e);
            throw exceptionToThrow;
        }

        itemsInfo.singleItem = sapiSyncHandler.getItem(id, fields, StringUtil.toCommaSeparatedList(origins));
        itemsInfo.timeStamp = itemsInfo.singleItem.timeStamp;
        return itemsInfo;
    }

    @Override
    public GenericMediaRemoteItemsRetriever.RemoteItemsInfo getItems(JSONArray ids) throws SapiException {
        return getItems(ids, fields);
    }

    @Override
    public GenericMediaRemoteItemsRetriever.RemoteItemsInfo getItems(JSONArray ids, JSONArray fields) throws SapiException {
        SapiSyncHandler.FullSet dataSet = getRemoteItems(ids, fields);

        // Create the next more info
        RemoteItemsInfo result = new RemoteItemsInfo();
        // This is a single request, so no token is ever returned. Null or empty ids leave dataSet
        // and timeStamp unset.
        result.moreToken = null; // no more items can be found
        if (dataSet != null) {
            result.dataSet = dataSet;
            result.timeStamp = dataSet.timeStamp;
        }
        return result;
    }

    @Override
    public RemoteItemsInfo getAllItems(MoreToken moreToken) throws SapiException {
        // Only tokens created by this class are accepted; any other MoreToken fails the cast.
        SafeMoreToken myMoreToken = (SafeMoreToken)moreToken;

        // When asked for the second time return the stored result
        SapiSyncHandler.ItemsIdsSet itemsIdsSet;
        // A token whose id list is already empty is treated like no token, and the full id list is
        // fetched again.
        if (myMoreToken != null && !myMoreToken.currentItemsIdsSet.ids.isEmpty()) {
            itemsIdsSet = myMoreToken.currentItemsIdsSet;
        } else {
            // Otherwise get all the items ids
            itemsIdsSet = getRemoteItemsIds();
        }

        // Split the items in buckets no bigger then "getItemsLimit"
        JSONArray ids = new JSONArray();
        // Ids are removed from the shared set, so the token returned below resumes where this page
        // stopped. For example, 250 ids with a limit of 100 give pages of 100, 100 and 50, and the
        // last page carries no token.
        for(int idx = 0; idx < getItemsLimit && !itemsIdsSet.ids.isEmpty(); ++idx) {
            String id = itemsIdsSet.ids.remove(0);
            ids.put(id);
        }
        SapiSyncHandler.FullSet dataSet = getRemoteItems(ids, fields);

        // Create the next more info
        RemoteItemsInfo result = new RemoteItemsInfo();
        result.dataSet = dataSet;
        // The timestamp comes from the id listing, not the item fetch, so every page of one
        // listing reports the same value.
        result.timeStamp = itemsIdsSet.timeStamp;
        if (!itemsIdsSet.ids.isEmpty()) {
            result.moreToken = new SafeMoreToken(itemsIdsSet);
        }
        return result;
    }

    @Override
    public RemoteChangesInfo getRemoteChanges(long timeStamp) throws SapiException {
        RemoteChangesInfo remoteChangesInfo = new RemoteChangesInfo();
		
        // A first sync (timestamp 0 or less) or an absence of pending origins needs only one
        // request covering every origin.
        if (timeStamp <= 0 || pendingOrigins == null || pendingOrigins.size() <= 0) {
			// If the timestamp does not exist or there are no pending origins,
			// we pass all the origins at once.
            SapiSyncHandler.ChangesSet changesSet = sapiSyncHandler.getIncrementalChanges(timeStamp, getChangesTypes,
                    StringUtil.toCommaSeparatedList(origins), includeExternalServiceChanges);
            putChangesSet(remoteChangesInfo, changesSet);
        } else {
			// To avoid that we loose the pending items of one origin if the access
			// to another origin fail during the sync, we do the retrieve of the
			// pending origins only when the timestamp is not zero. In this case
			// pending origins other than OMH are got without timestamp, all other
			// data (OMH included) still has the timestamp
			Vector<String> remainingOrigins = new Vector<String>();
			for (String origin : origins) {
				// pendingOrigins contains the origins for which we have pending items
				if (pendingOrigins.contains(origin) && !"omh".equals(origin)) {
                    // A timestamp of 0 asks for this origin's changes without an anchor, so its
                    // pending items are fetched again.
                    SapiSyncHandler.ChangesSet changesSet = sapiSyncHandler.getIncrementalChanges(0, getChangesTypes,
                            origin, includeExternalServiceChanges);
                    putChangesSet(remoteChangesInfo, changesSet);
				} else {
					remainingOrigins.add(origin);
				}
			}
			// Get the info with the whole anchor for the origins that don't have
			// pending items.
			if (!remainingOrigins.isEmpty()) {
                SapiSyncHandler.ChangesSet changesSet = sapiSyncHandler.getIncrementalChanges(timeStamp, getChangesTypes,
                        StringUtil.toCommaSeparatedList(remainingOrigins), includeExternalServiceChanges);
                putChangesSet(remoteChangesInfo, changesSet);
			}
        }
        return remoteChangesInfo;
    }

    /**
     * The first non-null set fixes nextAnchor. Later sets are only merged in and never move the
     * anchor. Null sets are ignored.
     */
    private void putChangesSet(RemoteChangesInfo remoteChangesInfo, SapiSyncHandler.ChangesSet changesSet) {
        if (changesSet != null) {
            if (remoteChangesInfo.changesSet == null) {
                remoteChangesInfo.changesSet = changesSet;
                // Set the returned time stamp as the new anchor
                remoteChangesInfo.nextAnchor = changesSet.timeStamp;
            } else {
                // The previous set is not empty, join the results
                join(changesSet, remoteChangesInfo.changesSet);
            }
        }
    }

    /**
     * Merges the first parameter into the second one.
     */
    private void join(SapiSyncHandler.ChangesSet source, SapiSyncHandler.ChangesSet target) {
        target.added = join(target.added, source.added);
        target.updated = join(target.updated, source.updated);
        target.deleted = join(target.deleted, source.deleted);
    }

    /**
     * Returns a new array holding allItems followed by newItems. Null counts as empty and
     * duplicates are kept. On a JSONException the error is logged and the items copied so far are
     * returned.
     */
    private JSONArray join(JSONArray allItems, JSONArray newItems) {
        JSONArray result = new JSONArray();
        try {
            if (allItems != null) {
                for(int idx = 0; idx < allItems.length(); ++idx) {
                    result.put(allItems.get(idx));
                }
            }
            if (newItems != null) {
                for(int idx = 0; idx < newItems.length(); ++idx) {
                    result.put(newItems.get(idx));
                }
            }
        } catch (JSONException e) {
            Log.error(TAG_LOG, () -> "Failed to join JSONArray items", e);
        }
        return result;
    }

    private SapiSyncHandler.ItemsIdsSet getRemoteItemsIds() throws SapiException {
        return sapiSyncHandler.getTimelineItemsIds(timelineSource, "yearly",
                timelineSortOrder, timelineTypes, origins);
    }

    private SapiSyncHandler.FullSet getRemoteItems(JSONArray ids, JSONArray fields)
            throws SapiException {
        SapiSyncHandler.FullSet dataSet = null;
        // Null or empty ids skip the request and return null.
        if (ids != null && ids.length() != 0) {
            dataSet = sapiSyncHandler.getItems(
                    ids, fields, StringUtil.toCommaSeparatedList(origins), additionalParams);
        }
        return dataSet;
    }

    /**
     * Change the limit size of the items returned by the getAllItems() calls.
     */
    public void setGetItemsLimit(int limit) {
        // The limit should be positive. With zero or less, getAllItems takes no ids and returns a
        // token holding the same set.
        getItemsLimit = limit;
    }

    /**
     * Class used to carry all the needed information to get the next part
     * of items.
     */
    private class SafeMoreToken implements MoreToken {
        /**
         * This is the same ItemsIdsSet object that getAllItems drains, not a copy.
         */
        public SapiSyncHandler.ItemsIdsSet currentItemsIdsSet = null;

        private SafeMoreToken(SapiSyncHandler.ItemsIdsSet currentItemsIdsSet) {
            this.currentItemsIdsSet = currentItemsIdsSet;
        }
    }
}
