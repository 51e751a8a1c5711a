/*
 * Contract for reading remote items: lookups by one id or a list of ids, full listings fetched
 * page by page, and changes since an anchor. Results come in small holder classes, where -1
 * timestamps and null fields mean nothing was filled in. getAllItems takes back the MoreToken from
 * the previous page, or null for the first page.
 */
package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;

import java.util.Map;

public interface SapiRemoteItemsRetriever {

    public static interface MoreToken {}
    public static class RemoteItemsInfo {
        public SapiSyncHandler.FullSet  dataSet = null;
        public long timeStamp = -1;
        public MoreToken moreToken = null;
    }
    public static class RemoteChangesInfo {
        public SapiSyncHandler.ChangesSet changesSet = null;
        public long nextAnchor = -1;
    }
    public static class RemoteItemInfo {
        public SapiSyncHandler.SingleItem singleItem = null;
        public long timeStamp = -1;
    }

    void setAdditionalParams(Map<String,String> additionalParams);
    RemoteItemInfo getItem(String remoteId) throws SapiException;
    RemoteItemInfo getItem(String remoteId, JSONArray embedded_resources_ids) throws SapiException;

    RemoteItemsInfo getItems(JSONArray remoteIds) throws SapiException;
    RemoteItemsInfo getItems(JSONArray remoteIds, JSONArray embedded_resources_ids) throws SapiException;

    RemoteItemsInfo getAllItems(MoreToken previousToken) throws SapiException;

    RemoteChangesInfo getRemoteChanges(long since) throws SapiException;

}
