/*
 * Builds a JSON request asking the server to create an album on an external service, sends it
 * through a SapiHandler and reports the outcome to an optional listener. The constructor stores
 * the inputs and builds the handler from the configuration. run validates the inputs, assembles
 * and posts the request, and records success or failure in hadErrors. Every path through run that
 * returns normally calls the listener once, passing the flag and the response; the response is
 * null when validation fails before anything is sent.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.services.Service;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Create an album on external service task
 */
public class CreateExternalServiceAlbumTask extends BasicTask {
    private final String TAG_LOG = CreateExternalServiceAlbumTask.class.getSimpleName();

    /**
     * Set by run on every normal exit path, and false both before run and after a successful
     * request, so it is meaningful only once run has finished.
     */
    private boolean hadErrors = false;
    private String albumPrivacy;
    private HashMap<String, String> albumAttributes;
    private CreateExternalServiceAlbumController.AlbumCreationListener listener;
    private Service service;

    private SapiHandler sapiHandler;

    public CreateExternalServiceAlbumTask(String albumPrivacy, HashMap<String, String> albumInfo,
                                          CreateExternalServiceAlbumController.AlbumCreationListener listener, Service service,
                                          Configuration configuration) {
        this.albumPrivacy = albumPrivacy;
        this.albumAttributes = albumInfo;
        this.listener = listener;
        this.service = service;
        setSapiHandler(new SapiHandler(configuration, configuration.getCredentialsProvider()));
    }

    public boolean hadErrors() {
        return hadErrors;
    }

    @Override
    public void run() {
        // Stays null on the validation exits and when an exception is thrown before the query
        // returns, so the listener then receives null.
        JSONObject resp = null;
        try {
            // Create the query object
            JSONObject request = new JSONObject();

            // Create data object
            JSONObject dataObj = new JSONObject();

            // Add client service name
            if (service.getServiceName().equals("")) {
                // An empty service name ends the task here with an error and a null response,
                // before any request is sent.
                hadErrors = true;
                if (listener != null) {
                    listener.finishedCreation(hadErrors, resp);
                }
                return;
            }
            dataObj.put("servicename", service.getServiceName());

            // Add albums attributes
            if (albumAttributes == null || albumAttributes.isEmpty() ||
                service.getAlbumAttributes().size() <= 0) {
                // Also fails when the service itself reports no album attributes, even if the
                // caller supplied some.
                hadErrors = true;
                if (listener != null) {
                    listener.finishedCreation(hadErrors, resp);
                }
                return;
            }
            // Each map entry becomes its own one-key object, so {title=Trip, place=Rome} is sent
            // as [{"title":"Trip"},{"place":"Rome"}], in HashMap iteration order rather than
            // insertion order.
            JSONArray attributeObj = new JSONArray();
            for (Map.Entry<String, String> entry : albumAttributes.entrySet()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(entry.getKey(), entry.getValue());
                attributeObj.put(jsonObject);
            }
            dataObj.put("attributes", attributeObj);

            // Add album privacy
            if (albumPrivacy != null && !albumPrivacy.equals("")) {
                dataObj.put("albumprivacy", albumPrivacy);
            }

            // Add data to the query object
            request.put("data", dataObj);

            // Posts {"data":{"servicename":..., "attributes":[...], "albumprivacy":...}} with no
            // parameters or headers; albumprivacy is present only when privacy was non-empty.
            resp = handleSapiQuery("externalservice/album", "create-album",
                                   null, null, request, "POST");
            // A response counts as success only if it exists and carries no top-level error key.
            if (resp != null && !resp.has("error")) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Success creating an album on " + service.getDisplayName());
                }
                hadErrors = false;
            } else {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Failed to create album on " + service.getDisplayName());
                }
                hadErrors = true;
            }
        } catch (JSONException e) {
            // Each checked failure sets the error flag and falls through to the single listener
            // call below instead of rethrowing.
            hadErrors = true;
            Log.error(TAG_LOG, "Error on JSON parsing", e);
        } catch (NotSupportedCallException e) {
            hadErrors = true;
            Log.error(TAG_LOG, "Error on call ", e);
        } catch (IOException e) {
            hadErrors = true;
            Log.error(TAG_LOG, "Generic error", e);
        }

        if (listener != null) {
            listener.finishedCreation(hadErrors, resp);
        }
    }

    /**
     * The only place the network call happens, so a subclass can override it to answer without the
     * handler.
     */
    protected JSONObject handleSapiQuery(String name, String action,
                                         Vector params, Hashtable headers, JSONObject request,
                                         String requestMethod)
            throws NotSupportedCallException, JSONException, IOException {
        return sapiHandler.query(name, action, params, headers, request, requestMethod);
    }

    @Override
    public String getId() {
        // Yields the class name, the service name and a trailing space, so a service named photos
        // gives "CreateExternalServiceAlbumTask photos ".
        StringBuffer res = new StringBuffer();
        res.append("CreateExternalServiceAlbumTask")
                .append(" ").append(service.getServiceName())
                .append(" ");
        return res.toString();
    }

    protected void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }
}
