/*
 * Reads remote items for one URI and data tag through a SapiSyncHandler and wraps each result in
 * the retriever's info holders. Lookups by id go straight to the handler. getAllItems pages
 * through the full set by limit and offset, handing back a token with the next offset while pages
 * come back full. Remote changes come from the handler's incremental call, and the changes set's
 * timestamp becomes the next anchor.
 */
package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;

import java.util.Map;

public class SapiRemoteItemsAggressiveRetriever implements SapiRemoteItemsRetriever {

    private String remoteUri;
    private String dataTag;
    private SapiSyncHandler sapiSyncHandler;
    private static final int GET_ITEMS_LIMIT_DEFAULT = 100;
    private int getItemsLimit = GET_ITEMS_LIMIT_DEFAULT;

    public SapiRemoteItemsAggressiveRetriever(SapiSyncHandler sapiSyncHandler,
                                              String remoteUri,
                                              String dataTag) {
        this.sapiSyncHandler = sapiSyncHandler;
        this.remoteUri = remoteUri;
        this.dataTag = dataTag;

    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getDataTag() {
        return dataTag;
    }

    /**
     * Extra parameters are ignored; requests use only the URI, the tag, and the ids or paging
     * values.
     */
    @Override
    public void setAdditionalParams(Map<String, String> additionalParams) {
        //do nothing
    }

    @Override
    public RemoteItemInfo getItem(String remoteId) throws SapiException {
        return  this.getItem(remoteId, null);
    }

    @Override
    public RemoteItemInfo getItem(String remoteId,
                                  JSONArray embedded_resources_ids) throws SapiException {
        RemoteItemInfo remoteItemInfo = new RemoteItemInfo();

        remoteItemInfo.singleItem = sapiSyncHandler.getItem(remoteUri, dataTag, remoteId);
        remoteItemInfo.timeStamp = remoteItemInfo.singleItem.timeStamp;
        return remoteItemInfo;
    }

    @Override
    public RemoteItemsInfo getItems(JSONArray remoteIds) throws SapiException {
        return this.getItems(remoteIds, null);
    }

    @Override
    public RemoteItemsInfo getItems(JSONArray remoteIds,
                                    JSONArray embedded_resources_ids)
            throws SapiException {
        // No limit or offset is sent, so moreToken stays null; a null set leaves dataSet null and
        // timeStamp at -1.
        SapiSyncHandler.FullSet fullSet = sapiSyncHandler.getItems(remoteUri, dataTag, remoteIds, null, null);
        RemoteItemsInfo remoteItemsInfo = new RemoteItemsInfo();
        remoteItemsInfo.moreToken = null;
        if (fullSet != null) {
            remoteItemsInfo.dataSet = fullSet;
            remoteItemsInfo.timeStamp = fullSet.timeStamp;
        }
        return remoteItemsInfo;
    }

    /**
     * Records where the next page starts; getAllItems casts any non-null token to this type, so
     * only tokens it returned may be passed back.
     */
    private class AggressiveMoreToken implements MoreToken {
        public int offset = 0;

        private AggressiveMoreToken(int offset) {
            this.offset = offset;
        }
    }

    @Override
    public RemoteItemsInfo getAllItems(MoreToken previousToken) throws SapiException {
        int limit = this.getItemsLimit;
        int offset = 0;
        if(previousToken != null) {
            offset = ((AggressiveMoreToken)previousToken).offset;
        }
        SapiSyncHandler.FullSet fullSet = sapiSyncHandler.getItems(remoteUri, dataTag,
                                                                   null, String.valueOf(limit),
                                                                   String.valueOf(offset));
        RemoteItemsInfo remoteItemsInfo = new RemoteItemsInfo();
        if (fullSet != null) {
            remoteItemsInfo.dataSet = fullSet;
            remoteItemsInfo.timeStamp = fullSet.timeStamp;
        }

        int fetchedItemsCount = 0;
        if(fullSet != null && fullSet.items != null) {
            fetchedItemsCount = fullSet.items.length();
        }

        // Only a full page yields a token. With a limit of 100, a first call returning 100 items
        // gives offset 100 for the next call, and a later page of 40 ends paging with a null
        // token. A last page that is exactly full causes one more call, which returns no items.
        if(fetchedItemsCount == limit) {
            remoteItemsInfo.moreToken = new AggressiveMoreToken(offset + fetchedItemsCount);
        }
        return remoteItemsInfo;

    }

    @Override
    public RemoteChangesInfo getRemoteChanges(long since) throws SapiException {

        RemoteChangesInfo remoteChangesInfo = new RemoteChangesInfo();
        SapiSyncHandler.ChangesSet changesSet =  sapiSyncHandler.getIncrementalChanges(
                since,
                remoteUri,
                null);
        // A null changes set makes the whole result null rather than an empty info object, so
        // callers must check for null.
        if(changesSet != null){
            remoteChangesInfo.changesSet = changesSet;
            remoteChangesInfo.nextAnchor =  changesSet.timeStamp;
        }else{
            remoteChangesInfo = null;
        }
        return remoteChangesInfo;
    }


    /**
     * Sets the page size for getAllItems; a change between paged calls alters later page sizes but
     * not offsets already held in tokens.
     */
    public void setGetItemsLimit(int getItemsLimit) {
        this.getItemsLimit = getItemsLimit;
    }
}
