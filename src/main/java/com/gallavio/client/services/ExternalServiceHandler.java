/*
 * Talks to the server's SAPI endpoints for external services. It lists services and their albums,
 * saves or revokes a service authorization, and switches imports on or off. It also queues
 * background tasks that export items to a service or detach a label from its shared sets. Every
 * server call goes through handleSapiQuery, which builds a fresh SapiHandler from the
 * configuration via the overridable createSapiHandler. Exports run as SendTask instances on the
 * shared TaskExecutor with the priority and type given at construction; each one sends its items,
 * refreshes the service cache and resends if anything failed, then reports through a listener,
 * notifications and, for labels, a bus message and a write to the labels table.
 */
package com.gallavio.client.services;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages the communications with the Core server to handle external services.
 */
public class ExternalServiceHandler {
    
    /**
     * Error codes reported through lastErrorCode, the listener and LabelChangeMessage. NONE (-1)
     * means no failure has been classified yet; the other values are kept distinct so
     * getDetailedMessageFromErrorCode can pick a localized detail string for each.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;
    public static final int ERROR_CODE_SERVICE_NOT_AVAILABLE = 1002;
    public static final int ERROR_CODE_NOT_AUTHORIZED = 1003;
    public static final int ERROR_CODE_UPLOAD_LIMIT_REACHED = 1004;
    public static final int ERROR_CODE_ALBUM_DOES_NOT_EXIST = 1005;

    private final static String TAG_LOG = ExternalServiceHandler.class.getSimpleName();
    
    private Controller controller;
    private Configuration configuration;
    private Localization localization;
    private TaskExecutor taskExecutor;
    /**
     * Priority and task type passed to the executor for every task this handler schedules, both
     * sends and label-share removals.
     */
    private int sendToTaskPriority;
    private final int sendToTaskType;
    
    /**
     * The controller must be non-null, because its configuration and localization are read right
     * away and the same instances are reused by every later call and task.
     */
    public ExternalServiceHandler(Controller controller, TaskExecutor taskExecutor, int sendToTaskPriority, int sendToTaskType) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.taskExecutor = taskExecutor;
        this.sendToTaskPriority = sendToTaskPriority;
        this.sendToTaskType = sendToTaskType;
    }
        
    /**
     * Send the given items to one service.
     *
     * @param ids the item Ids to send to the server
     * @param guids the item guids to send to the server
     * @param service the service: if an album is to be used, must support
     *        album creation
     * @param album the album, or null to have media placed in the root
     * @param retryOnNetworkErrors if true and a network error occurs, the transfer is
     *        automatically retried
     * @param listener the listener for events during the upload process
     */
    public void sendToService(Vector<Long> ids, Vector<String> guids, Service service,
            Album album, Vector itemattributes, String privacy, Vector recipients, boolean retryOnNetworkErrors,
            RefreshablePlugin refreshablePlugin, SendToServiceListener listener, Label label) {
        
        // Delegates with a null description; for mail that null is then passed on to the landing
        // page and message body builders.
        sendToService(ids, guids, service, album, itemattributes, privacy, recipients, retryOnNetworkErrors, refreshablePlugin, listener, label, null);
    }

    public void sendToService(Vector<Long> ids, Vector<String> guids, Service service,
            Album album, Vector itemattributes, String privacy, Vector recipients, boolean retryOnNetworkErrors,
            RefreshablePlugin refreshablePlugin, SendToServiceListener listener, Label label, String description) {

        // A null provider makes SendTask.getNextSuggestedRescheduleTime return -1. Without
        // retryOnNetworkErrors, a failed send is therefore never rescheduled and its failure is
        // notified at once.
        RescheduleStrategyProvider rescheduleStrategyProvider = null;
        if (retryOnNetworkErrors) {
            rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
        }

        SendTask task = new SendTask(ids, guids, service, album, itemattributes, privacy, recipients,
                rescheduleStrategyProvider, refreshablePlugin, listener, label, description);
        // The task is only queued here, so the method returns before anything is sent; results
        // reach the caller later through the listener and notifications.
        taskExecutor.scheduleTaskWithPriority(task, sendToTaskPriority, sendToTaskType);
    }

    public void removeLabelFromShare(Label label, SourcePlugin sourcePlugin) {
        
        // Queued with the same priority and type as sends; the task shows a toast when it is
        // scheduled and a notification once it completes.
        RemoveLabelShareTask task = new RemoveLabelShareTask(label, sourcePlugin);
        taskExecutor.scheduleTaskWithPriority(task, sendToTaskPriority, sendToTaskType);
    }
    
    /**
     * Returns all the available albums for the given service. If the service
     * does not have albums null is returned.
     *
     * @param service the service to be used
     * @return a vector containing albums, null if this is not supported
     * @throws IOException if an error occurs connecting to the server
     */
    public Vector<Album> getServiceAlbums(Service service) throws IOException {
        // Starts as an empty vector and is replaced by null when the response carries no album
        // data, which callers read as albums not supported. An empty vector instead means the
        // service supports albums but has none.
        Vector<Album> result = new Vector<Album>();
        try {
            // Extract the information
            Vector params = new Vector();
            // The service name travels as a key=value query-string entry, the same form the other
            // GET calls use for their parameters.
            params.addElement("servicename=" + service.getServiceName());

            JSONObject resp = handleSapiQuery("externalservice/album", "get-albums", params, null, null, "GET");
            // A textual check on the whole serialized response: if the word data appears nowhere
            // in it, the service is treated as having no albums.
            if (resp.toString().contains("data")) {
                JSONObject data = resp.getJSONObject("data");
                if (data != null) {
                    JSONArray albums = data.getJSONArray("albums");
                    for (int i=0;i<albums.length();i++) {
                        JSONObject albumData = albums.getJSONObject(i);
                        String albumId = null;
                        String albumName = null;
                        String albumPrivacy = null;
                        // Each field is optional. A missing id, name or privacy stays null, and
                        // the Album is still built and added to the result.
                        if (albumData.has("albumid")) {
                            albumId = albumData.getString("albumid");
                        }
                        if (albumData.has("name")) {
                            albumName = albumData.getString("name");
                        }
                        if (albumData.has("privacy")) {
                            albumPrivacy = albumData.getString("privacy");
                        }
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Found album: " + albumName + " with provacy: " + albumPrivacy);
                        }
                        Album album = new Album(albumId, albumName, albumPrivacy);
                        result.add(album);
                    }
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Service doesn't suppport albums: " + service.getServiceName());
                    }
                    result = null;
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Service doesn't suppport albums: " + service.getServiceName());
                }
                result = null;
            }
        } catch(Throwable t) {
            String message = "Failed to get albums for service: " + service.getServiceName();
            Log.error(TAG_LOG, message, t);
            throw new IOException(message);
        }
        
        return result;
    }
    
    /**
     * Return all the external services as configured for this account
     * 
     * @return a Vector of Service's
     * @throws IOException 
     */
    public Vector<Service> getAllServices() throws IOException {
        Vector<Service> result = new Vector<Service>();
        try {
            Vector params = new Vector();                   
            
            // Tablets ask for the desktop variant of the service list; every other device asks for
            // the mobile one.
            String deviceType = "mobile";
            if (configuration.getDeviceInfo().isTablet()) {
                deviceType = "desktop";
            }

            params.addElement("devicetype=" + deviceType);

            // No servicename parameter is sent, and the response is read as data.services, an
            // array whose entries are each turned into a Service by ExternalServiceUtils.
            JSONObject resp = handleSapiQuery("externalservice", "get", params, null, null, "GET");
            JSONObject data = resp.getJSONObject("data");
            // A null data object leaves the result as an empty vector rather than raising an
            // error.
            if (data != null) {
                JSONArray services = data.getJSONArray("services");
                for (int i=0;i<services.length();i++) {
                    Service service = ExternalServiceUtils.createServiceFromJSON(services.getJSONObject(i));
                    result.add(service);
                }
            }
        } catch(Throwable t) {
            String message = "Failed to retrieve services";
            Log.error(TAG_LOG, message, t);
            throw new IOException(message);
        }        
        return result;        
    }

    /**
     * Return the external service as configured for this account
     * identified by the service name.
     *
     * @param serviceName
     * @return a Service instance
     * @throws IOException
     */
    public Service getService(String serviceName) throws IOException {
        // Checked before the try block, so the IllegalArgumentException reaches the caller
        // directly instead of being wrapped as an IOException.
        if (StringUtil.isNullOrEmpty(serviceName)) {
            throw new IllegalArgumentException("Service name mus tno be null nor empty");
        }
        Service result = null;
        try {
            Vector params = new Vector();

            String deviceType = "mobile";
            if (configuration.getDeviceInfo().isTablet()) {
                deviceType = "desktop";
            }

            params.addElement("servicename=" + serviceName);
            params.addElement("devicetype=" + deviceType);

            // Same call as getAllServices but filtered by servicename; here data itself is the
            // single service object rather than an array.
            JSONObject resp = handleSapiQuery("externalservice", "get", params, null, null, "GET");
            JSONObject data =  resp.getJSONObject("data");
            if (data != null) {
                result = ExternalServiceUtils.createServiceFromJSON(data);
            } else {
                String message = "Failed to retrieve service";
                Log.error(TAG_LOG, message);
                // This IOException is thrown inside the try, so the catch below logs it again and
                // rethrows a new IOException with the same message.
                throw new IOException(message);
            }

        } catch(Throwable t) {
            String message = "Failed to retrieve service";
            Log.error(TAG_LOG, message, t);
            throw new IOException(message);
        }
        return result;
    }

    /**
     * Perform a SAPI call, returning the response.
     *
     * @param sapi the SAPI to call
     * @param method the method of the SAPI
     * @param params the query string parameters
     * @param headers additional headers
     * @param jsonObject the json object being the request's body
     * @param httpMethod the HTTP method to be used
     *
     * @return the JSONObject containing the response
     */
    protected JSONObject handleSapiQuery(String sapi, String method, Vector params,
            Hashtable headers, JSONObject jsonObject, String httpMethod)
            throws NotSupportedCallException, JSONException, IOException {
        // A new SapiHandler is built for each call, so no handler instance is shared between
        // queries, including queries from tasks on the executor.
        SapiHandler sapiHandler = createSapiHandler();
        return sapiHandler.query(sapi, method, params, headers, jsonObject, httpMethod);
    }

    /**
     * Creates the SapiHandler. This specific method is invoked by
     * handleSapiQuery.
     */
    protected SapiHandler createSapiHandler() {
        // Protected so a subclass can supply a different handler; the credentials provider is read
        // from the configuration each time a handler is built.
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }
  
    /**
     * Sends the externalservice update SAPI call
     *
     * @param item item containing all info needed to update the item
     * @throws SapiException
     */
    public void updateServiceToken(JSONObject item)
            throws SapiException
    {
        // The given item is wrapped as the data member of the request body and posted to the save
        // method of externalservice/authorization.
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating service token");
        }
        try {
            // SAPI request
            JSONObject request = new JSONObject();
            request.put("data", item);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Update request: " + request.toString());
            }
            JSONObject resp = handleSapiQuery("externalservice/authorization", "save", null, null, request, "POST");
            // A response that parses but reports an error becomes a SapiException built from the
            // server's code, message and cause.
            if (SapiResultError.hasError(resp)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(resp);
                throw new SapiException(sapiResultError.getCode(), sapiResultError.getMessage(),
                        sapiResultError.getCause());
            }
        } catch (NotSupportedCallException e) {
            // Transport and parse failures are mapped to typed SapiException subclasses:
            // unsupported call, payment required, no connection for IOException, and unknown for
            // malformed JSON.
            Log.error(TAG_LOG, "Server doesn't support the SAPI call",e);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            // Payment-required is rethrown without being logged, unlike the other failure cases in
            // this method.
            throw new SapiException.PaymentRequired();
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed update item name", ioe);
            throw new SapiException.NoConnection();
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "Failed update item name", ex);
            throw new SapiException.Unknown();
        }        
    }

    /**
     * Sends the externalservice revoke SAPI call
     *
     * @param service Service to revoke authorization for
     * @throws SapiException
     */
    public void revokeServiceAuthorization(Service service) throws SapiException {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Revoking service authorization");
        }
        try {
            //SAPI request
            StringBuffer sapiName = new StringBuffer();
            // The service name becomes part of the SAPI path; for example, a service named x gives
            // externalservice/x, called with method revoke and no body.
            sapiName.append("externalservice/").append(service.getServiceName());
            JSONObject resp = handleSapiQuery(sapiName.toString(), "revoke", null, null, null, "POST");
            if (SapiResultError.hasError(resp)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(resp);
                throw new SapiException(sapiResultError.getCode(), sapiResultError.getMessage(),
                        sapiResultError.getCause());
            }
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException ex) {
            Log.error(TAG_LOG, "Failed to revoke service authorization", ex);
            throw new SapiException.PaymentRequired();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to revoke service authorization", ex);
            throw new SapiException.NoConnection();
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "Failed to revoke service authorization", ex);
            throw new SapiException.Unknown();
        }
    }

    /**
     * Sends the externalservice activate import SAPI call
     *
     * @param service service to activate import for
     * @throws SapiException
     */
    public void activateImport(Service service) throws SapiException {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Activating import for service " + service.getServiceName());
        }
        try {
            //SAPI request
            StringBuffer sapiName = new StringBuffer();
            // Path is externalservice/<name>/import. Activation and deactivation use this same
            // path and differ only in the method name.
            sapiName.append("externalservice/").append(service.getServiceName()).append("/import");
            JSONObject resp = handleSapiQuery(sapiName.toString(), "activate", null, null, null, "POST");
            if (SapiResultError.hasError(resp)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(resp);
                throw new SapiException(sapiResultError.getCode(), sapiResultError.getMessage(),
                        sapiResultError.getCause());
            }
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException ex) {
            Log.error(TAG_LOG, "Failed to activate import for service " + service.getServiceName(), ex);
            throw new SapiException.PaymentRequired();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to activate import for service " + service.getServiceName(), ex);
            throw new SapiException.NoConnection();
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "Failed to activate import for service " + service.getServiceName(), ex);
            throw new SapiException.Unknown();
        }
    }

    /**
     * Sends the externalservice deactivate import SAPI call
     *
     * @param service service to deactivate import for
     * @throws SapiException
     */
    public void deactivateImport(Service service) throws SapiException {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Deactivating import for service " + service.getServiceName());
        }
        try {
            //SAPI request
            StringBuffer sapiName = new StringBuffer();
            sapiName.append("externalservice/").append(service.getServiceName()).append("/import");
            // Same path as activateImport with the deactivate method; server errors and exceptions
            // are mapped the same way.
            JSONObject resp = handleSapiQuery(sapiName.toString(), "deactivate", null, null, null, "POST");
            if (SapiResultError.hasError(resp)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(resp);
                throw new SapiException(sapiResultError.getCode(), sapiResultError.getMessage(),
                        sapiResultError.getCause());
            }
        } catch (NotSupportedCallException ex) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", ex);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException ex) {
            Log.error(TAG_LOG, "Failed to deactivate import for service " + service.getServiceName(), ex);
            throw new SapiException.PaymentRequired();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to deactivate import for service " + service.getServiceName(), ex);
            throw new SapiException.NoConnection();
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "Failed to deactivate import for service " + service.getServiceName(), ex);
            throw new SapiException.Unknown();
        }
    }

    /**
     * SendTask class handle the items sending. Uses the RescheduleStrategyProvider to decide
     * the amount of time to wait before attempting again.
     */
    private class SendTask extends BasicTask {
        
        /**
         * Ids of items confirmed sent in the current run; reset at the start of run and passed to
         * the listener on completion.
         */
        private Vector<Long> sentItemsIds;
        /**
         * Set by any failed sendItems(items) call and read by run, the refresh callback and
         * notifyCompletion to choose between success and failure reporting.
         */
        private boolean hadErrors;
        /**
         * Classified code of the most recent failure. It is left unchanged when a failure carries
         * an unmapped server code, and run then turns NONE into GENERIC.
         */
        private int lastErrorCode;
        /**
         * Parallel to guids: ids[i] and guids[i] describe the same item, and the per-item path
         * removes from both at the same index.
         */
        private Vector<Long> ids;
        private Vector<String> guids;
        private Service service;
        private Album album;
        private Vector itemattributes;
        private String privacy;
        private Vector recipients;
        private RefreshablePlugin refreshablePlugin;
        private SendToServiceListener listener;
        /**
         * Null when retries are disabled; getNextSuggestedRescheduleTime then never asks for a
         * reschedule.
         */
        private final RescheduleStrategyProvider rescheduleStrategyProvider;
        /**
         * A non-null label switches the task into label-sharing mode: items are sent in one
         * request, the set id is reused or stored on the label, and failure is also posted on the
         * bus.
         */
        private Label label;
        private String description;

        /**
         * itemsIds is stored as guids; these strings, not the numeric ids, are what the server
         * receives.
         */
        public SendTask(Vector<Long> ids, Vector<String> itemsIds, Service service, Album album,
                Vector itemattributes, String privacy, Vector recipients, RescheduleStrategyProvider rescheduleStrategyProvider,
                RefreshablePlugin refreshablePlugin, SendToServiceListener listener, Label label, String description) {
            this.ids = ids;
            this.guids = itemsIds;
            this.service = service;
            this.album = album;
            this.itemattributes = itemattributes;
            this.privacy = privacy;
            this.recipients = recipients;
            this.refreshablePlugin = refreshablePlugin;
            this.listener = listener;
            this.rescheduleStrategyProvider = rescheduleStrategyProvider;
            this.label = label;
            this.description = description;
        }

        @Override
        public void run() {
            // Error state and sent ids are cleared at the start of each run, so nothing from an
            // earlier attempt of the same task object carries into this one.
            hadErrors = false;
            lastErrorCode = ERROR_CODE_NONE;
            
            sentItemsIds = new Vector<Long>();
            Log.debug(TAG_LOG, "Reset list of sent items");
           
            boolean isRefreshing = false;
            // If the user is not logged in, just give up
            if (configuration.isCredentialsCheckPending()) {
                // With a credentials check pending, nothing is sent, and neither the listener nor
                // any notification is called.
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "User is not logged in, giving up");
                }
            } else {
                // Each sendItems pass calls notifyStart first, so a run that refreshes and resends
                // reports a start twice.
                sendItems();
                
                if (hadErrors) {
                    // Marks that completion will be reported from the refresh callback instead of
                    // from the end of run.
                    isRefreshing = true;

                    // It might be that the service is not available in the local cache. In this
                    // case try a refresh and if the service is found send to that service again
                    ExternalServices.RefreshListener refreshListener =
                        new ExternalServices.RefreshListener() {
                            public void onRefreshStarted () {
                                // Ignore here
                            }
                            // Runs a second full pass once the service cache refresh ends,
                            // whatever its success flag. In the multiple-export path the whole
                            // guids list is resent; in the per-item path only items still left in
                            // guids are resent.
                            public void onRefreshCompleted(boolean success) {
                                hadErrors = false;
                                lastErrorCode = ERROR_CODE_NONE;
                                sendItems();
                                if (hadErrors) {
                                    // Forcing GENERIC when no code was classified guarantees
                                    // getNextSuggestedRescheduleTime sees an error and issues the
                                    // failure notification.
                                    if (lastErrorCode == ERROR_CODE_NONE) {
                                        lastErrorCode = ERROR_CODE_GENERIC;
                                    }
                                } else {
                                    Log.debug(TAG_LOG, "Notifying good completion " +
                                            "after refresh of service cache");
                                    notifyCompletion();
                                }
                            }
                    };

                    ExternalServices services = controller.getExternalServices();
                    // Whether the callback runs before or after run returns depends on
                    // ExternalServices; the isRefreshing flag keeps run from reporting completion
                    // a second time.
                    services.refreshAllServices(refreshListener);
                }
                
                if (!isRefreshing) {
                    if (hadErrors) {
                        // Same GENERIC fallback as in the refresh callback, so the failure is
                        // later reported by getNextSuggestedRescheduleTime.
                        if (lastErrorCode == ERROR_CODE_NONE) {
                            lastErrorCode = ERROR_CODE_GENERIC;
                        }
                    } else {
                        Log.debug(TAG_LOG, "Notifying good completion");
                        notifyCompletion();
                    }
                }
            }
        }

        /**
         * Label sharing is decided only by whether a label was given to the task.
         */
        private boolean isLabelSharing () {
            return label != null;
        }

        /**
         * Sends all the items without taking care of errors. Errors are reported in the class
         * variables.
         */
        private void sendItems() {
            
            // Send a notification that the process is started
            notifyStart();

            // Check if we have to send the items one by one or just pass the
            // vector to the service.
            if (service.getSupportExportMultiple() || isLabelSharing()) {
                // Services that accept many items, and every label share, get the full guids list
                // in one request; all ids are then added to sentItemsIds in a single step.
                sendItems(guids);
                
                // All done transfer them all. On error do not remove the items
                // so that they will be shown in the error screen and the user
                // can try again
                sentItemsIds.addAll(ids);
                
            } else {
                // Send each single item, managing retries
                for (int i = guids.size(); i > 0; --i) {
                    // Walks guids backwards so removing index i-1 does not shift positions still
                    // to be visited; with three items it sends index 2, then 1, then 0.
                    String itemId = guids.get(i-1);
                    Vector<String> list = new Vector<String>();
                    list.addElement(itemId);
                    
                    sendItems(list);
                    
                    // Remove the item from both lists (one has been transferred
                    // the other needs to be transferred)
                    if (!hadErrors) {
                        // Both parallel vectors lose the same index, keeping ids and guids
                        // aligned; the removed id is the one recorded as sent.
                        guids.remove(i-1);
                        long id = ids.remove(i-1);
                        sentItemsIds.add(id);
                    }
                }
            }            
        }
        
        /**
         * Sends the given items. The hadErrors variable is used to report errors,
         * the caller can decide how to react to errors.
         * 
         * @param items the items ids to upload
         */
        private void sendItems(Vector<String> items) {
            
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Sending " + items + " items to service: " + service.getServiceName());
            }
            
            try {
                // Extract the information
                boolean isMail = false;
                MessageBody body = null;
                MediaSetLandingPageResponse landingPageResponse = null;
                // For the mail service a MessageBody builds a landing page for the items, and its
                // set id can later fill the set_id attribute.
                if (service.getServiceName().equals("mail")) {
                    /**
                     * Creation of landing page is not done if it has been already shared one time
                     * in order to update the sharing with new items belonging to the {@param label}.
                     */
                    if (label == null || !label.haveBeenShared()) {
                        // Skipped for a label that was already shared, because its stored set id
                        // is reused; body and landingPageResponse then stay null.
                        body = new MessageBody(refreshablePlugin, controller);
                        landingPageResponse = body.getLandingPageResponse(items, label, description);
                    }
                    isMail = true;
                }

                JSONObject request = new JSONObject();

                JSONObject dataObj = new JSONObject();
                dataObj.put("servicename", service.getServiceName());
                // Album, items and privacy are sent for every non-mail service. For mail they are
                // sent only when the service lacks a set_id attribute; otherwise the items are
                // identified through the set id.
                if (!isMail ||
                        !service.getSupportedItemAttributes().contains("set_id")) {
                    if (album != null) {
                        dataObj.put("albumid", album.getId());
                    }

                    JSONArray itemsArr = new JSONArray();
                    for(String itemId : items) {
                        try {
                            // Item guids are sent as integers. A guid that does not parse is
                            // logged and dropped, so the request can carry fewer items than were
                            // given.
                            int id =  Integer.parseInt(itemId);
                            itemsArr.put(id);
                        } catch(Exception e) {
                            Log.error(TAG_LOG, "Invalid item id during sharing " + itemId, e);
                        }
                    }
                    dataObj.put("items", itemsArr);

                    if (service.getHasPrivacy()) {
                        dataObj.put("itemprivacy", privacy);
                    }
                }

                // itemattributes is matched by position with service.getSupportedItemAttributes():
                // value i is sent under the name at index i, so both lists must share order, and
                // the supported list must be at least as long.
                JSONArray itemAttributes = new JSONArray();
                JSONObject attObj = new JSONObject();
                for (int i = 0 ; i< itemattributes.size(); ++i) {
                    String itemAttribute = (String)itemattributes.get(i);
                    // Empty values are skipped, so that attribute is left out of the request
                    // entirely.
                    if (!"".equals(itemAttribute)) {
                        String serviceSupportedItemAttribute = service.getSupportedItemAttributes()
                                .get(i);
                        // Set-id mode covers mail with a set_id attribute and any already-shared
                        // label. In this mode the set_id slot receives the set id, and every other
                        // slot receives the user's raw value.
                        if ((isMail &&
                                service.getSupportedItemAttributes().contains("set_id"))
                                || (label != null && label.haveBeenShared())) {
                            if (serviceSupportedItemAttribute.equals("set_id")) {
                                String setId;
                                // An already-shared label reuses its stored set id. Otherwise the
                                // id comes from the new landing page and is put on the label in
                                // memory, then persisted by updateLabelSetId after a successful
                                // export.
                                if (label != null && label.haveBeenShared()) {
                                    setId = String.valueOf(label.getSetId());
                                } else {
                                    setId = landingPageResponse.getSetId();
                                    if (label != null) {
                                        label.setSetId(Long.valueOf(setId));
                                    }
                                }
                                attObj.put(serviceSupportedItemAttribute, setId);
                            } else {
                                attObj.put(serviceSupportedItemAttribute, itemAttribute);
                            }
                        } else if (isMail && serviceSupportedItemAttribute.equals("description")) {
                            // For mail outside set-id mode, the description slot carries message
                            // text built by MessageBody for these items instead of the user's
                            // value.
                            String bodyText = null;
                            if (body != null) {
                                bodyText =  body.makeMessageForItems(items, label, description);
                            }
                            attObj.put(serviceSupportedItemAttribute, bodyText);
                        } else {
                            if (serviceSupportedItemAttribute.equals("tags")) {
                                // Tags are split on every space or comma; for example, "a,b c"
                                // gives the three tags a, b and c, each sent as an array entry.
                                String[] tags = itemAttribute.split("[ ,]");                                
                                JSONArray tagsArr = new JSONArray();
                                if (tags != null) {
                                    for (int j=0; j < tags.length; ++j) {
                                        String tag = tags[j];
                                        tagsArr.put(tag);
                                    }
                                }
                                // A value made only of commas and spaces splits into nothing, so
                                // no tags key is sent for it.
                                if (tagsArr.length() > 0) {
                                    attObj.put("tags", tagsArr);
                                }
                            } else {
                                attObj.put(serviceSupportedItemAttribute, itemAttribute);
                            }
                        }
                    }
                }
                // The array always holds this one object, possibly empty, so itemattributes is
                // present in every export request.
                itemAttributes.put(attObj);
                if (itemAttributes.length() > 0) {
                    dataObj.put("itemattributes", itemAttributes);
                }

                // Recipients are copied as strings; a null or empty recipients vector leaves the
                // key out.
                JSONArray recipientsArr = new JSONArray();
                if (recipients != null) {
                    for (int i = 0 ; i< recipients.size(); ++i) {
                        String recipient = (String)recipients.get(i);
                        recipientsArr.put(recipient);
                    }
                }
                if (recipientsArr.length() > 0) {
                    dataObj.put("recipients", recipientsArr);
                }
                
                request.put("data", dataObj);

                // Send the request
                JSONObject resp = handleSapiQuery("media", "export", null, null, request, "POST");
                // Success is judged only by the presence of a success key in the export response.
                if (resp.has("success")) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Items " + items + " successfully sent to service: " + service.getServiceName());
                    }
                    
                    //Set the set_id assigned to the Label
                    if (label != null) {
                        // Persists the set id this request placed on the label, or rewrites the
                        // one it already had.
                        updateLabelSetId(label);
                    }

                } else {

                    Log.error(TAG_LOG, "Failed to send items to service: " + service.getServiceName());
                    
                    // A failure response with no error object, or with an unmapped code, leaves
                    // lastErrorCode as it was.
                    hadErrors = true;
                    if (resp.has("error")) {
                        JSONObject error = resp.getJSONObject("error");
                        String code = error.getString("code");
                        // Check the error code to give the correct notification info
                        if (code != null) {
                            // Only these four server codes are mapped to constants; any other code
                            // keeps the previous value.
                            if (code.equals("EXT-SRV-1009")) {
                                lastErrorCode = ERROR_CODE_UPLOAD_LIMIT_REACHED;
                            } else if (code.equals("EXT-SRV-1004")) {
                                lastErrorCode = ERROR_CODE_NOT_AUTHORIZED;
                            } else if (code.equals("EXT-SRV-1003")) {
                                lastErrorCode = ERROR_CODE_SERVICE_NOT_AVAILABLE;
                            } else if (code.equals("EXT-SRV-1010")) {
                                lastErrorCode = ERROR_CODE_ALBUM_DOES_NOT_EXIST;
                            }
                        }
                    }
                }
            } catch(Exception e) {
                // Any exception marks the batch failed. Only IOException is classified, as
                // NETWORK, which is one of the two codes that can lead to a reschedule.
                Log.error(TAG_LOG, "Failed to send items " + items + " to social service: " + service.getServiceName(), e);
                hadErrors = true;
                if ((e instanceof IOException)) {
                    lastErrorCode = ERROR_CODE_NETWORK;
                }
            }
        }

        /*
         * Notify the listener about the process start
         */
        private void notifyStart() {
            if (listener != null) {
                // Passes the ids vector itself. In per-item mode it shrinks as items are sent, so
                // a second pass reports only the remaining ids.
                listener.sendToServiceStarted(refreshablePlugin, ids);
            }
        }
        
        /*
         * Notify the listener about the process completion
         */
        private void notifyCompletion() {
            if (listener != null) {
                // paused and cancelled are always false for this task.
                listener.sendToServiceCompleted(refreshablePlugin, sentItemsIds,
                        hadErrors, lastErrorCode, false, false, service);
            }

            String detailedMessage = null;

            // The failure text is chosen by service and mode: mail uses share-via text,
            // label-specific when sharing a label, and every other service uses the generic
            // send-failed text.
            if (hadErrors) {
                if (service.getServiceName().equals("mail")) {
                    if (isLabelSharing()) {
                        detailedMessage = localization.getLanguageWithSource("share_via_label_failed_notification_detailed_message", refreshablePlugin.getTag());
                    } else {
                        detailedMessage = localization.getLanguage("share_via_failed_notification_detailed_message");
                    }
                } else {
                    detailedMessage = localization.getLanguage("send_item_failed_notification_detailed_message");
                }
            } else {
                // On success only a success notification is sent. detailedMessage stays null, so
                // the block below, including the LabelChangeMessage, is skipped.
                SuccessNotification.sendNew();
            }
            
            // Runs only on failure with a non-empty localized template. ${SERVICE_NAME} becomes
            // the service's display name and ${ERROR_DETAIL} the text chosen by
            // getDetailedMessageFromErrorCode.
            if (StringUtil.isNotNullNorEmpty(detailedMessage)){
                // Replace the ${SERVICE_NAME} tag
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${SERVICE_NAME}", 
                        service.getDisplayName());
                
                // Replace the ${ERROR_DETAIL} tag                
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}",
                        getDetailedMessageFromErrorCode(lastErrorCode));
            
                String notificationAction = null;
                if (isLabelSharing()) {
                    //Send Share Result BusService Message changing the status of the task
                    notificationAction = localization.getLanguageWithSource(
                            "notification_action_external_service_label", refreshablePlugin.getTag());

                    notificationAction = StringUtil.replaceAll(notificationAction,
                            "${SERVICE_NAME}", service.getDisplayName());

                    // For label shares, the failure and its code are also posted on the bus.
                    BusService.sendMessage(new LabelChangeMessage(!hadErrors, lastErrorCode));
                } else {
                    notificationAction = localization.getLanguage("notification_action_external_service");
                    notificationAction = StringUtil.replaceAll(notificationAction,
                            "${SERVICE_NAME}", service.getDisplayName());
                }

                // Then show the error notification
                ErrorNotification.newInstance(notificationAction, detailedMessage,
                        ErrorNotification.PersistenceType.PERMANENT).send();
            }
        }

        /**
         * Returns the task id
         */
        public String getId() {
            // Built from the service name, every remaining guid and the album id; a service x with
            // guids 5 and 7 and no album gives "ExternalServiceHandler.SendTask x 5,7,". Per-item
            // sending removes guids, so the id changes as items go out.
            StringBuffer res = new StringBuffer();
            res.append("ExternalServiceHandler.SendTask ");
            res.append(service.getServiceName()).append(' ');
            
            for (int i=0;i<guids.size();++i) {
                res.append(guids.elementAt(i)).append(',');
            }
            if (album != null) {
                res.append(' ').append(album.getId());
            }
            return res.toString();
        }

        /**
         * Retries upload after a delay computed by the
         * RescheduleStrategyProvider. If the computed time is -1,
         * completion notification is displayed and rescheduling is stopped.
         */
        @Override
        public long getNextSuggestedRescheduleTime(int numOfAttempts, final Throwable t) {
            // Only NETWORK and SERVICE_NOT_AVAILABLE are retried, and only when a provider exists.
            // A provider result of -1 means give up, and completion with its error notification is
            // then reported once, at the end.
            final long res;
            // Only reschedule network or "service not available"
            // errors, other errors are simply notified directly;
            if (rescheduleStrategyProvider != null && (lastErrorCode == ERROR_CODE_NETWORK
                    || lastErrorCode == ERROR_CODE_SERVICE_NOT_AVAILABLE)) {
                // The delay depends only on the attempt count; the Throwable argument is not
                // consulted.
                res = rescheduleStrategyProvider.computeNextRescheduleTime(numOfAttempts);
                if (res == -1L) {
                    // An error must be shown only at the end
                    notifyCompletion();
                }
            } else {
                // No retry here. A run that ended with NONE was already reported from run or the
                // refresh callback; any other code triggers the failure notification now.
                res = -1L;
                if (lastErrorCode != ERROR_CODE_NONE) {
                    notifyCompletion();
                }
            }
            return res;
        }
    
        /**
         * Maps each error code to a localized detail string; NONE, GENERIC and any unlisted value
         * fall back to the generic text.
         */
        private String getDetailedMessageFromErrorCode(int error) {
            if (error == ERROR_CODE_NETWORK) {
                return localization.getLanguage("send_item_failed_notification_detail_network_error");
            } else if (error == ERROR_CODE_SERVICE_NOT_AVAILABLE) {
                return localization.getLanguage("send_item_failed_notification_detail_service_not_available");
            } else if (error == ERROR_CODE_NOT_AUTHORIZED) {
                return localization.getLanguage("send_item_failed_notification_detail_not_authorized");
            } else if (error == ERROR_CODE_UPLOAD_LIMIT_REACHED) {
                return localization.getLanguage("send_item_failed_notification_detail_limit_reached");
            } else if (error == ERROR_CODE_ALBUM_DOES_NOT_EXIST) {
                return localization.getLanguage("send_item_failed_notification_detail_album_doesnt_exist");
            }
            return localization.getLanguage("send_item_failed_notification_detail_generic_error");
        }
    }   // End SendTask class

    /**
     * Asks the server to detach a label from its shared sets. On success it clears the label's set
     * id and collaborative flag, both in memory and in the labels table.
     */
    class RemoveLabelShareTask extends BasicTask {

        private Label label;
        /**
         * Written by run and read by onTaskCompleted to choose the notification and the bus
         * message content.
         */
        private boolean hadErrors;
        private int lastErrorCode;
        private SourcePlugin sourcePlugin;

        public RemoveLabelShareTask(Label label, SourcePlugin sourcePlugin) {
            this.label = label;
            this.sourcePlugin = sourcePlugin;
        }

        @Override
        public void run() {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Removing label " + label.getName() + " from shares");
            }

            try {
                JSONObject request = new JSONObject();

                JSONObject dataObj = new JSONObject();
                // The label's guid string is sent as a number; a non-numeric guid throws
                // NumberFormatException, which the catch below treats as a non-network failure.
                dataObj.put("labelid", Long.valueOf(label.getGuid()));
                request.put("data", dataObj);

                // Send the request
                JSONObject resp = handleSapiQuery("label", "remove-from-sets", null, null, request, "POST");
                // A null response, or one without an error key, counts as success; SendTask
                // instead requires a success key.
                if (resp == null || !resp.has("error")) {
                    if (label != null) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, () -> "Label " + label.getName() + " share successfully removed");
                        }
                        //Remove the set_id assigned to the Label
                        label.setSetId(-1L);
                        // The set id is reset to -1 just above and the collaborative flag is
                        // cleared; both values are then written to the labels table.
                        label.setIsCollaborative(false);
                        updateLabelSetId(label);
                        updateLabelCollaborativeFlag(label);
                    }
                } else {
                    Log.error(TAG_LOG, "Failed to remove label: " + label.getName());
                    if (resp.has("error")) {
                        hadErrors = true;
                        JSONObject error = resp.getJSONObject("error");
                        String code = error.getString("code");
                        // Check the error code to give the correct notification info
                        if (code != null) {
                            // Only three codes are mapped here; unlike SendTask, EXT-SRV-1010 is
                            // not.
                            if (code.equals("EXT-SRV-1009")) {
                                lastErrorCode = ExternalServiceHandler.ERROR_CODE_UPLOAD_LIMIT_REACHED;
                            } else if (code.equals("EXT-SRV-1004")) {
                                lastErrorCode = ExternalServiceHandler.ERROR_CODE_NOT_AUTHORIZED;
                            } else if (code.equals("EXT-SRV-1003")) {
                                lastErrorCode = ExternalServiceHandler.ERROR_CODE_SERVICE_NOT_AVAILABLE;
                            }
                        }
                    }
                }
            } catch(Exception e) {
                Log.error(TAG_LOG, () -> "Failed to remove share from label " + label.getName(), e);
                hadErrors = true;
                if ((e instanceof IOException)) {
                    lastErrorCode = ExternalServiceHandler.ERROR_CODE_NETWORK;
                }
            }
        }

        @Override
        public void onTaskCompleted() {
            // Reports the outcome after run: label-specific error texts on failure and a success
            // notification otherwise. Either way a LabelChangeMessage is posted, whereas SendTask
            // posts one only on failure.
            if (hadErrors) {
                String detailedMessage = localization.getLanguageWithSource(
                        "share_remove_label_failed_notification_detailed_message", sourcePlugin.getTag());
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}",
                        getDetailedMessageFromErrorCode(lastErrorCode));
                String notificationAction = localization.getLanguageWithSource(
                        "notification_action_external_service_remove_label", sourcePlugin.getTag());
                ErrorNotification.newInstance(notificationAction, detailedMessage,
                        ErrorNotification.PersistenceType.PERMANENT).send();
            } else {
                SuccessNotification.sendNew();
            }
            BusService.sendMessage(new LabelChangeMessage(!hadErrors, lastErrorCode));
            super.onTaskCompleted();
        }

        @Override
        public String getId() {
            // Combines label name and guid; a label named Trip with guid 42 gives
            // "ExternalServiceHandler.RemoveLabelShare Trip 42".
            StringBuffer res = new StringBuffer();
            res.append("ExternalServiceHandler.RemoveLabelShare ");
            res.append(label.getName()).append(' ');
            res.append(label.getGuid());
            return res.toString();
        }

        @Override
        public void onTaskScheduled() {
            super.onTaskScheduled();
            // Shows a toast as soon as the task is queued, before the server is contacted.
            DisplayManager dm = Controller.getInstance().getDisplayManager();
            String stringToDisplay = localization.getLanguageWithSource(
                    "remove_share_label_toast", sourcePlugin.getTag());
            dm.showMessage(stringToDisplay);
        }

        /**
         * Only NETWORK and NOT_AUTHORIZED get specific text. UPLOAD_LIMIT and
         * SERVICE_NOT_AVAILABLE, though mapped in run, fall back to the remove-share generic
         * message.
         */
        private String getDetailedMessageFromErrorCode(int error) {
            if (error == ERROR_CODE_NETWORK) {
                return localization.getLanguage("send_item_failed_notification_detail_network_error");
            } else if (error == ERROR_CODE_NOT_AUTHORIZED) {
                return localization.getLanguage("send_item_failed_notification_detail_not_authorized");
            } else {
                return localization.getLanguage("share_remove_failed_notification_detail_generic_error");
            }
        }
    }

    /**
     * Writes the label's in-memory set id into the set_id column of the row keyed by
     * label.getId(). Failures are only logged, so the stored value can differ from the label
     * object afterwards.
     */
    private void updateLabelSetId(Label label) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating label: \"" + label.getName() +
                    "\" with setId: \"" + label.getSetId() + "\"");
        }
        Table labels = controller.getLabels().getTable();
        try {
            // The table is opened for each update and closed in finally; close failures are
            // ignored.
            labels.open();
            Tuple updated = labels.createNewRow(label.getId());
            updated.setField(updated.getColIndexOrThrow("set_id"),
                    label.getSetId());
            labels.update(updated);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to setId on label " +
                    label.getName(), ex);
        } finally {
            try {
                labels.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Same pattern as updateLabelSetId, for the collaborative column; true is stored as 1 and
     * false as 0.
     */
    private void updateLabelCollaborativeFlag(Label label) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, () -> "Updating label: \"" + label.getName() +
                    "\" with collaborative flag: \"" + label.isCollaborative() + "\"");
        }
        Table labels = controller.getLabels().getTable();
        try {
            labels.open();
            Tuple updated = labels.createNewRow(label.getId());
            updated.setField(updated.getColIndexOrThrow("collaborative"),
                    label.isCollaborative() ? 1L : 0L);
            labels.update(updated);
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Failed to set collaborative flag on label " + label.getName(), ex);
        } finally {
            try {
                labels.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Bus message carrying the outcome of a label share or share removal: a success flag and the
     * posting task's lastErrorCode.
     */
    public static class LabelChangeMessage extends BusMessage {
        private int code;
        private boolean success;

        public LabelChangeMessage (boolean success, int code) {
            this.code = code;
            this.success = success;
        }

        public int getCode() {
            return code;
        }

        /*
         * True if all ok, false if there was an error
         */
        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * The listener interface for receiving sendToService events.
     */
    public static interface SendToServiceListener {

        /**
         * This method is invoked to notify to the listener that the upload
         * is really starting.
         *
         * @param refreshablePlugin the plugin containing the medias
         * @param ids the item ids that are going to be uploaded
         */
        public void sendToServiceStarted(RefreshablePlugin refreshablePlugin, Vector<Long> ids);
        
        /**
         * This method is invoked to notify to the listener that the upload
         * is completed and to pass report information on errors occurred for
         * each uploaded media.
         * 
         * @param refreshablePlugin the plugin containing the medias
         * @param sentItemsIds the item ids that were correctly sent
         * @param hadErrors if true upload hadErrors due to communication errors
         * @param lastErrorCode the code of the last error fount
         * @param paused true if the error was caused by the operation beeing paused 
         * @param cancelled true if the error was caused by the operation being canceled
         * @param service the used service
         */
        public void sendToServiceCompleted(RefreshablePlugin refreshablePlugin, Vector<Long> sentItemsIds,
                boolean hadErrors, int lastErrorCode, boolean paused, boolean cancelled, Service service);
    }
}
