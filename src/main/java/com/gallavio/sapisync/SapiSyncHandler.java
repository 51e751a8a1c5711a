package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The SAPI calls of the media sync: login and logout, the items of a source (all of them by
 * timeline, chosen ones, one) and the changes since an anchor. (Uploads, downloads and deletes
 * are done by the item tasks, through SapiHandler and HttpDownloader.) Failures become SapiExceptions ("HTTP-<status>", "NO_CONNECTION" or the server's
 * error code).
 */
public class SapiSyncHandler {

    private static final String TAG_LOG = SapiSyncHandler.class.getSimpleName();

    /** Items returned by a get call. */
    public static class FullSet {
        public JSONArray items;
        public String serverUrl;
        public long timeStamp = -1;
    }

    /** Ids of the items added, updated and deleted since an anchor. */
    public static class ChangesSet {
        public JSONArray added;
        public JSONArray updated;
        public JSONArray deleted;
        /** Names of the external services whose state changed. */
        public JSONArray externalServices;
        public long timeStamp = -1;
    }

    /** One item returned by a get call; item is null when the server has none. */
    public static class SingleItem {
        public JSONObject item;
        public String serverUrl;
        public long timeStamp = -1;
    }

    /** The ids of the items of a timeline, in its order. */
    public static class ItemsIdsSet {
        public Vector<String> ids = new Vector<String>();
        public long timeStamp = -1;
    }

    private final Configuration configuration;
    private final CredentialsProvider credentialsProvider;
    private final SapiHandler sapiHandler;

    /**
     * Talks to the server of the configuration with its credentials.
     */
    public SapiSyncHandler(Configuration configuration) {
        this.configuration = configuration;
        this.credentialsProvider = configuration.getCredentialsProvider();
        this.sapiHandler = new SapiHandler(configuration, credentialsProvider);
    }

    /**
     * Talks to the given server with the given credentials (e.g. to check them before storing).
     */
    public SapiSyncHandler(String baseUrl, CredentialsProvider credentialsProvider, Configuration configuration) {
        this.configuration = configuration;
        this.credentialsProvider = credentialsProvider;
        this.sapiHandler = new SapiHandler(() -> baseUrl, credentialsProvider);
    }

    /**
     * Logs in (with the basic credentials, or the OAuth2 tokens of the configuration) and opens
     * the session the following calls use.
     *
     * @throws SapiException "HTTP-401" for refused credentials, "HTTP-402" for a payment
     *         required, "HTTP-403" for a disabled user, "NO_CONNECTION" when the server cannot be
     *         reached
     */
    public void login() throws SapiException {
        try {
            JSONObject reply;
            if (credentialsProvider != null && credentialsProvider.isOAuth2Credentials()) {
                reply = sapiHandler.login("login/oauth", createOAuth2LoginParams());
            } else {
                reply = sapiHandler.login();
            }
            checkForCommonSapiErrorCodesAndThrowSapiException(reply.has("error") ? reply : null, null, false);
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Logged in");
            }
        } catch (HttpErrorException e) {
            throw new SapiException("HTTP-" + e.getCode(), e.getMessage());
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot login", e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Invalid login reply", e);
            throw new SapiException.Unknown();
        }
    }

    /**
     * Closes the session.
     */
    public void logout() throws SapiException {
        try {
            sapiHandler.logout();
        } catch (HttpErrorException e) {
            throw new SapiException("HTTP-" + e.getCode(), e.getMessage());
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * The session id of the last login, or null.
     */
    public String getLastUsedJSessionId() {
        return SapiHandler.getSessionId();
    }

    /**
     * Stops the call in progress.
     */
    public void cancel() {
        sapiHandler.cancel();
    }

    /**
     * Throws the error a reply carries as a SapiException; with no error in it, throws a generic
     * one only if genericError is set (e.g. for a reply that lacks what was asked).
     */
    public static void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject response, String errorMessage,
                                                                        boolean genericError) throws SapiException {
        if (SapiResultError.hasError(response)) {
            throw SapiResultError.extractFromSapiResponse(response).toSapiException();
        }
        if (genericError) {
            throw new SapiException("PAPI-0000", errorMessage != null ? errorMessage : "Generic server error");
        }
    }

    // ------------------------------------------------------------------------ items and changes

    /**
     * Gets the given media items (media?action=get), any type.
     *
     * @param fields the metadata wanted, or null for all
     * @param origins comma separated origins, or null
     * @param additionalParams further parameters, or null
     */
    public FullSet getItems(JSONArray ids, JSONArray fields, String origins, Map<String, String> additionalParams)
            throws SapiException {
        Vector<String> params = new Vector<String>();
        addParam(params, "origin", origins);
        if (additionalParams != null) {
            for (Map.Entry<String, String> param : additionalParams.entrySet()) {
                addParam(params, param.getKey(), param.getValue());
            }
        }
        JSONObject request = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("ids", ids != null ? ids : new JSONArray());
            if (fields != null) {
                data.put("fields", fields);
            }
            request.put("data", data);
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        }
        JSONObject reply = query("media", "get", params, request, "POST");
        return toFullSet(reply, "media");
    }

    /**
     * Gets the items of one kind (media/&lt;remoteUri&gt;?action=get): the given ids, or a page of
     * all of them. The reply lists them under dataTag (e.g. "pictures").
     */
    public FullSet getItems(String remoteUri, String dataTag, JSONArray ids, String limit, String offset)
            throws SapiException {
        Vector<String> params = new Vector<String>();
        addParam(params, "limit", limit);
        addParam(params, "offset", offset);
        JSONObject request = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            if (ids != null) {
                data.put("ids", ids);
            }
            request.put("data", data);
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        }
        JSONObject reply = query("media/" + remoteUri, "get", params, request, "POST");
        return toFullSet(reply, dataTag);
    }

    /**
     * Gets one media item, any type.
     */
    public SingleItem getItem(String id, JSONArray fields, String origins) throws SapiException {
        return toSingleItem(getItems(new JSONArray().put(id), fields, origins, null));
    }

    /**
     * Gets one item of one kind.
     */
    public SingleItem getItem(String remoteUri, String dataTag, String id) throws SapiException {
        return toSingleItem(getItems(remoteUri, dataTag, new JSONArray().put(id), null, null));
    }

    /**
     * The ids of the items of the types and origins, in the order of the timeline of the source
     * ("media" or "family").
     *
     * @param groupBy the period the timeline is grouped by, e.g. "yearly"
     * @param sortOrder the order asked, or null for the server's
     */
    public ItemsIdsSet getTimelineItemsIds(String source, String groupBy, String sortOrder, Vector<String> types,
                                           List<String> origins) throws SapiException {
        Vector<String> params = new Vector<String>();
        addParam(params, "groupby", groupBy);
        addParam(params, "order", sortOrder);
        addParam(params, "type", join(types));
        addParam(params, "origin", join(origins));
        JSONObject reply = query(source + "/timeline", "get", params, null, "GET");
        ItemsIdsSet set = new ItemsIdsSet();
        set.timeStamp = reply.optLong("responsetime", -1);
        try {
            JSONObject data = reply.optJSONObject("data");
            JSONArray periods = data != null ? data.optJSONArray("timeline") : null;
            if (periods != null) {
                for (int i = 0; i < periods.length(); ++i) {
                    JSONArray ids = periods.getJSONObject(i).optJSONArray("ids");
                    for (int j = 0; ids != null && j < ids.length(); ++j) {
                        set.ids.addElement(ids.getString(j));
                    }
                }
            }
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Invalid timeline reply", e);
            throw new SapiException.Unknown();
        }
        return set;
    }

    /**
     * The changes of the given types since the anchor (profile/changes?action=get).
     *
     * @param from the anchor, 0 for all the items
     * @param origins comma separated origins, or null
     * @param includeExternalServices true to get also the external services that changed
     */
    public ChangesSet getIncrementalChanges(long from, Vector<String> types, String origins,
                                            boolean includeExternalServices) throws SapiException {
        Vector<String> params = new Vector<String>();
        addParam(params, "from", String.valueOf(from));
        addParam(params, "type", join(types));
        addParam(params, "origin", origins);
        if (includeExternalServices) {
            addParam(params, "externalservices", "true");
        }
        JSONObject reply = query("profile/changes", "get", params, null, "GET");
        return toChangesSet(reply);
    }

    /**
     * The changes of one kind (e.g. "folder") since the anchor.
     */
    public ChangesSet getIncrementalChanges(long from, String remoteUri, String origins) throws SapiException {
        Vector<String> types = new Vector<String>();
        types.addElement(remoteUri);
        return getIncrementalChanges(from, types, origins, false);
    }

    /**
     * True when the server holds media items of the given origins.
     */
    public boolean getRemoteMediaItemsExistence(Vector<String> origins) throws SapiException {
        Vector<String> params = new Vector<String>();
        addParam(params, "origin", join(origins));
        JSONObject reply = query("media", "count", params, null, "GET");
        JSONObject data = reply.optJSONObject("data");
        return data != null && data.optLong("count", 0) > 0;
    }

    // --------------------------------------------------------------------------------- internals

    private JSONObject query(String name, String action, Vector<String> params, JSONObject request,
                             String method) throws SapiException {
        try {
            JSONObject reply = sapiHandler.query(name, action, params, null, request, method);
            checkForCommonSapiErrorCodesAndThrowSapiException(reply.has("error") ? reply : null, null, false);
            return reply;
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call " + name, e);
            throw new SapiException.CallNotSupported();
        } catch (HttpErrorException e) {
            throw new SapiException("HTTP-" + e.getCode(), e.getMessage());
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot reach the server for " + name, e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Invalid reply to " + name, e);
            throw new SapiException.Unknown();
        }
    }

    private Vector<String> createOAuth2LoginParams() throws JSONException {
        JSONObject key = new JSONObject();
        key.put("accesstoken", configuration.getOAuth2AccessToken());
        key.put("refreshtoken", configuration.getOAuth2RefreshToken());
        key.put("valid", "true");
        key.put("platform", "android");
        JSONObject data = new JSONObject();
        data.put("data", key);
        Vector<String> params = new Vector<String>();
        params.addElement("platform=android");
        params.addElement("keytype=accesstoken");
        params.addElement("key=" + new String(Base64.encode(data.toString().getBytes())));
        return params;
    }

    private static FullSet toFullSet(JSONObject reply, String dataTag) {
        FullSet set = new FullSet();
        set.timeStamp = reply.optLong("responsetime", -1);
        JSONObject data = reply.optJSONObject("data");
        if (data != null) {
            set.items = data.optJSONArray(dataTag);
            set.serverUrl = data.optString("mediaserverurl", null);
        }
        if (set.items == null) {
            set.items = new JSONArray();
        }
        return set;
    }

    private static SingleItem toSingleItem(FullSet set) {
        SingleItem single = new SingleItem();
        single.timeStamp = set.timeStamp;
        single.serverUrl = set.serverUrl;
        single.item = set.items.length() > 0 ? set.items.optJSONObject(0) : null;
        return single;
    }

    private static ChangesSet toChangesSet(JSONObject reply) throws SapiException {
        ChangesSet changes = new ChangesSet();
        changes.timeStamp = reply.optLong("responsetime", -1);
        changes.added = new JSONArray();
        changes.updated = new JSONArray();
        changes.deleted = new JSONArray();
        JSONObject data = reply.optJSONObject("data");
        if (data == null) {
            return changes;
        }
        try {
            for (Enumeration keys = data.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                if ("externalservices".equals(key)) {
                    changes.externalServices = data.getJSONArray(key);
                    continue;
                }
                JSONObject typeChanges = data.optJSONObject(key);
                if (typeChanges != null) {
                    appendIds(typeChanges.optJSONArray("N"), changes.added);
                    appendIds(typeChanges.optJSONArray("U"), changes.updated);
                    appendIds(typeChanges.optJSONArray("D"), changes.deleted);
                }
            }
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Invalid changes reply", e);
            throw new SapiException.Unknown();
        }
        return changes;
    }

    private static void appendIds(JSONArray from, JSONArray to) throws JSONException {
        for (int i = 0; from != null && i < from.length(); ++i) {
            to.put(String.valueOf(from.get(i)));
        }
    }

    private static void addParam(Vector<String> params, String name, String value) {
        if (StringUtil.isNotNullNorEmpty(value)) {
            params.addElement(name + "=" + value);
        }
    }

    private static String join(List<String> values) {
        return values != null && !values.isEmpty() ? StringUtil.toCommaSeparatedList(values) : null;
    }
}
