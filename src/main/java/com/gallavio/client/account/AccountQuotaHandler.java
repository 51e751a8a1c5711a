/*
 * Queries the SAPI media service for storage quota and trash counts, and caches the quota in
 * Configuration. getAccountQuota picks a parser based on the shape of the response data.
 * saveAccountQuota writes the cached copy and getAccountQuotaWithoutConnection reads it back. Any
 * SAPI error response becomes a SapiException.Unknown before any data is read.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class AccountQuotaHandler {
    private static final String TAG_LOG = AccountQuotaHandler.class.getSimpleName();

    /**
     * Count returned for a type when the response is null or carries no data object.
     */
    private static final int RESPONSE_ERROR = -1;

    private SapiHandler sapiHandler;


    private Configuration configuration;

    public AccountQuotaHandler(Configuration configuration) {
        this.sapiHandler = createSapiHandler(configuration);
        this.configuration = configuration;
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    public AccountQuota getAccountQuota() throws NotSupportedCallException, IOException, Exception{
        AccountQuota quota = null;

        Vector<String> param = new Vector<String>();
        param.add("softdeleted=true");
        JSONObject response = handleSapiQuery("media",
                "get-storage-space", param, null, null, "GET");
        // The check method always throws, so an error response never reaches the parsing below.
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
        if (response != null) {
            JSONObject data = response.getJSONObject("data");
            if (data != null) {
                // Responses without a nolimit key are read in the quota/free layout. Responses
                // with it are read in the used/nolimit layout.
                quota = !data.has("nolimit") ? this.oldParser(data) : this.quotaParser(data);
            } else {
                Log.error(TAG_LOG, "Cannot find account quota in server response");
            }
        }
        // Null when the response itself is null or has no data object.
        return quota;
    }

    private AccountQuota oldParser(JSONObject data) throws JSONException {
        long quota = data.getLong("quota");
        long free = data.getLong("free");
        long softdeleted = data.getLong("softdeleted");
        return new AccountQuota(quota, free, softdeleted);
    }

    private AccountQuota quotaParser(JSONObject data) throws JSONException {
        boolean isUnlimited = data.getBoolean("nolimit");
        long used = data.getLong("used");
        long softdeleted = data.getLong("softdeleted");
        // Stays -1 when unlimited, and the four-argument constructor then sets free to -1 as well.
        long quota = -1;
        if (!isUnlimited) {
            quota = data.getLong("quota");
        }
        return new AccountQuota(quota, used, softdeleted, isUnlimited);
    }

    /**
     * Uses the four-argument constructor, so free is recomputed from the cached quota and used
     * values rather than taken from the cached free value.
     */
    public AccountQuota getAccountQuotaWithoutConnection() {
        return new AccountQuota(configuration.getOldSpaceQuota(),configuration.getOldSpaceUsed(), 
                configuration.getOldSpaceSoftDeleted(), configuration.isOldSpaceIsUnlimited());
    }

    public void saveAccountQuota(AccountQuota accountQuota) {

        configuration.setOldSpaceQuota(accountQuota.getQuota());
        // The deprecated free value is still cached alongside the others.
        configuration.setOldSpaceFree(accountQuota.getFree());
        configuration.setOldSpaceSoftDeleted(accountQuota.getSoftdeleted());
        configuration.setOldSpaceUsed(accountQuota.getUsed());
        configuration.setOldSpaceIsUnlimited(accountQuota.isUnlimited());
        // Persists all five cached values in one save.
        configuration.save();
    }

    public void deleteAllSoftDeletedItems() throws Exception {
        JSONObject response;
        response = handleSapiQuery("media", "emptytrash", null, null, null, "GET");
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }        
        // Reached only when no SAPI error was reported.
        Log.error(TAG_LOG, "Empty trash response is: " + response.toString());
    }

    /**
     * Sums the trash counts of four media types, making one SAPI call per type. A type whose
     * response lacks data contributes -1; for example, counts 3, 2, 0 and -1 sum to 4.
     */
    public int getAllTrashedItemsCount() throws Exception {
        int videosSoftDeleted = getTrashedItemsCount("picture");
        videosSoftDeleted += getTrashedItemsCount("video");
        videosSoftDeleted += getTrashedItemsCount("file");
        videosSoftDeleted += getTrashedItemsCount("audio");
        return videosSoftDeleted;
    }

    private int getTrashedItemsCount(String type) throws Exception {
        int numberOfSoftDeletedVideos = RESPONSE_ERROR;

        Vector<String> param = new Vector<String>();
        param.add("onlysoftdelete=true");

        // The path is media/ followed by the type, for example media/video.
        JSONObject response = handleSapiQuery("media/" + type, "count", param, null, null, "GET");        

        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
        if (response != null) {
            JSONObject data = response.getJSONObject("data");
            if (data != null) {
                    numberOfSoftDeletedVideos = data.getInt("count");
            } else {
                Log.error(TAG_LOG, "Cannot find deleted videos in server response");
            }
        }
        return numberOfSoftDeletedVideos;
    }

    private JSONObject handleSapiQuery (String name, String action, Vector params,
            Hashtable headers, JSONObject request, String requestMethod) throws Exception {
        JSONObject resp = sapiHandler.query(name, action, params, headers, request,
                requestMethod);
        return resp;
    }

    /**
     * Ignores the response content; after logging it always throws SapiException.Unknown.
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject sapiResponse) throws SapiException {
        Log.error(TAG_LOG, "Error in sapi call");
        throw new SapiException.Unknown();
    }

}
