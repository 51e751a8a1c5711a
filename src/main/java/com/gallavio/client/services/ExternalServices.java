/*
 * Keeps a local table of external service records and brings it up to date from a server. Reads
 * open the shared servicesTable, query it, turn each tuple into a Service through
 * ExternalServiceUtils and close the table in a finally block; on IOException they log and return
 * an empty vector or null. Refreshes fetch services from a fresh ExternalServiceHandler, pass each
 * one through updateService to merge the last used album with the cached copy, and then call
 * saveToTable. saveToTable updates the row matched by name or inserts a new one. After a
 * successful write, the one registered SaveExternalServiceListener gets the new and previous
 * service, either on a new thread or on the caller's thread.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

public class ExternalServices {

    private static final String TAG_LOG = ExternalServices.class.getSimpleName();

    /**
     * Column names of the services table; SERVICE_COL_NAMES gives their table order, which does
     * not follow the order of these declarations.
     */
    public static final String SERVICE_ID = "_id";
    public static final String SERVICE_NAME = "name";
    public static final String SERVICE_DISPLAY_NAME = "display_name";
    public static final String SERVICE_ACCOUNT_NAME = "account_name";
    public static final String SERVICE_CONNECTION_ERROR = "connection_error";
    public static final String SERVICE_AUTHORIZED = "authorized";
    public static final String SERVICE_AUTH_URL = "authUrl";
    public static final String SERVICE_AUTH_TYPE = "authType";
    public static final String SERVICE_API_KEY = "api_key";
    public static final String SERVICE_LAST_USED_ALBUM_ID = "last_used_album_id";
    public static final String SERVICE_LAST_USED_ALBUM_NAME = "last_used_album_name";
    public static final String SERVICE_LAST_USED_ALBUM_PRIVACY = "last_used_album_privacy";
    public static final String SERVICE_HAS_ALBUMS = "has_albums";
    public static final String SERVICE_HAS_PRIVACY = "has_privacy";
    public static final String SERVICE_SUPPORTS_RECIPIENTS = "supports_recipients";
    public static final String SERVICE_SUPPORTS_EXPORT_MULTIPLE = "supports_export_multiple";
    public static final String SERVICE_ITEM_ATTRIBUTES = "item_attributes";
    public static final String SERVICE_ITEM_PRIVACY_TYPES = "item_privacy_types";
    public static final String SERVICE_LAST_USED_ITEM_PRIVACY_TYPE = "last_used_item_privacy_type";
    public static final String SERVICE_SOURCES = "item_sources";
    public static final String SERVICE_IMPORTED_SOURCES = "import_sources";
    public static final String SERVICE_ALBUM_ATTRIBUTES = "album_attributes";
    public static final String SERVICE_ALBUM_PRIVACY = "album_privacy";
    public static final String SERVICE_IMPORT_STATUS = "import_status";
    public static final String SERVICE_LAST_IMPORT_DATE = "last_import_date";

    /**
     * Service name field values
     */
    public static final String SERVICE_NAME_FACEBOOK = "facebook";
    public static final String SERVICE_NAME_TWITTER = "twitter";
    public static final String SERVICE_NAME_INSTAGRAM = "instagram";
    public static final String SERVICE_NAME_FLICKR = "flickr";
    public static final String SERVICE_NAME_GMAIL = "gmail";
    public static final String SERVICE_NAME_MAIL = "mail";
    public static final String SERVICE_NAME_PICASA = "picasa";
    public static final String SERVICE_NAME_YOUTUBE = "youtube";
    public static final String SERVICE_NAME_DROPBOX = "dropbox";
    public static final String SERVICE_NAME_MMS = "mms";

    /**
     * Service import status field values
     */
    public static final String SERVICE_IMPORT_STATUS_UPDATING = "updating";
    public static final String SERVICE_IMPORT_STATUS_IMPORTING = "importing";
    public static final String SERVICE_IMPORT_STATUS_DELETING = "deleting";

    /**
     * Position matters: entry i here is paired with entry i of SERVICE_COL_TYPES, so a new column
     * needs an entry at the same index in both arrays. For example, has_albums at index 9 pairs
     * with the 1 at index 9 (numeric), and last_import_date at index 24 pairs with the final 1.
     */
    private static final String[] SERVICE_COL_NAMES = {
            SERVICE_ID,
            SERVICE_NAME,
            SERVICE_DISPLAY_NAME,
            SERVICE_ACCOUNT_NAME,
            SERVICE_AUTH_URL,
            SERVICE_AUTH_TYPE,
            SERVICE_LAST_USED_ALBUM_ID,
            SERVICE_LAST_USED_ALBUM_NAME,
            SERVICE_LAST_USED_ALBUM_PRIVACY,
            SERVICE_HAS_ALBUMS,
            SERVICE_HAS_PRIVACY,
            SERVICE_SUPPORTS_RECIPIENTS,
            SERVICE_SUPPORTS_EXPORT_MULTIPLE,
            SERVICE_AUTHORIZED,
            SERVICE_ITEM_ATTRIBUTES,
            SERVICE_ITEM_PRIVACY_TYPES,
            SERVICE_LAST_USED_ITEM_PRIVACY_TYPE,
            SERVICE_SOURCES,
            SERVICE_API_KEY,
            SERVICE_CONNECTION_ERROR,
            SERVICE_IMPORTED_SOURCES,
            SERVICE_IMPORT_STATUS,
            SERVICE_ALBUM_PRIVACY,
            SERVICE_ALBUM_ATTRIBUTES,
            SERVICE_LAST_IMPORT_DATE
    };

    // Column types: 1 for numeric columns, 0 for text columns
    private static final int[] SERVICE_COL_TYPES = {
            1,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            1,
            1,
            1,
            1,
            1,
            0,
            0,
            0,
            0,
            0,
            1,
            0,
            0,
            0,
            0,
            1
    };

    /**
     * The one table object used by every read and write in this class; it is built once in the
     * constructor and opened and closed around each access.
     */
    protected Table servicesTable;

    /**
     * May be null, in which case saves notify no one; it is called only after a write to the table
     * succeeded.
     */
    private SaveExternalServiceListener saveServiceListener;

    private Controller controller;

    public ExternalServices(Controller controller) {
        this.controller = controller;

        // The table object is created here but not opened; each method opens it on demand.
        servicesTable = PlatformFactory.createTable("external_services4",
                SERVICE_COL_NAMES, SERVICE_COL_TYPES,
                0, true);
    }

    /**
     * Called anew for each remote operation (the refresh runnables, getRemoteService, and
     * updateService when the album changed), so no handler is shared between threads; subclasses
     * can override it to supply another handler.
     */
    protected ExternalServiceHandler createExternalServiceHandler() {
        ExternalServiceHandler esh = new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(),
                -1, -1);
        return esh;
    }

    /**
     * Reviews all the available services ordered by Display Name
     * @return a vector containing all the available services ordered by Display Name
     */
    public Vector<Service> getAllServices() {

        Vector<Service> result = new Vector<Service>();
        QueryResult qr = null;
        try {
            servicesTable.open();
            // No filter, so every row is returned, sorted on the display-name column.
            qr = servicesTable.query(null, servicesTable.getColIndexOrThrow(SERVICE_DISPLAY_NAME), true);
            if (qr != null) {
                while (qr.hasMoreElements()) {
                    Tuple item = qr.nextElement();
                    Service s = ExternalServiceUtils.createServiceFromTuple(item);
                    result.add(s);
                }
            }
        } catch (IOException ex) {
            // The vector still holds any services added before the exception, and it is empty if
            // the open or the query failed.
            Log.error(TAG_LOG, "Failed to load services", ex);
        } finally {
            // Close failures are swallowed so that they never replace the result already gathered.
            try {
                servicesTable.close();
            } catch (Exception ex1) {
            }
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Reviews all the available services
     * @return a QueryResult containing all the available services
     */
    public QueryResult getAllServicesQueryResult() {

        QueryResult qr = null;
        try {
            servicesTable.open();
            // The result is returned unclosed, so the caller must close it; it is null when the
            // open or the query threw.
            qr = servicesTable.query();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to load services", ex);
        } finally {
            try {
                servicesTable.close();
            } catch (Exception ex1) {
            }
        }
        return qr;
    }

    /**
     * Gets the service record from the table by its name
     * @param serviceName
     * @return the Service or null if not found
     */
    public Service getService(String serviceName) {
        Service service = null;

        // A null tuple means no row has that name or the read failed, and this method returns null
        // in both cases.
        Tuple serviceTuple = getServiceTuple(serviceName);
        if (serviceTuple != null) {
            service = ExternalServiceUtils.createServiceFromTuple(serviceTuple);
        }
        return service;
    }

    /**
     * Resets the local cache of all services.
     */
    public void reset () {
        // Errors are only logged; the caller gets no sign that the clear failed.
        try {
            servicesTable.open();
            // Clear the cache
            servicesTable.reset();

        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to load services cache", ex);
        } finally {
            try {
                servicesTable.close();
            } catch (Exception ex1) {
            }
        }
    }

    private Tuple getServiceTuple(String serviceName) {

        Tuple result = null;
        QueryResult qr = null;
        try {
            servicesTable.open();

            // Get the service
            QueryFilter qf = servicesTable.createQueryFilter();
            // Matches rows whose name column equals serviceName; if several rows share the name,
            // only the first one returned is used below, and that is also the row updateService
            // and saveService overwrite.
            qf.setValueFilter(servicesTable.getColIndexOrThrow(SERVICE_NAME),
                             true, // equals
                             0, // default index
                             serviceName);
            qr = servicesTable.query(qf);

            if (qr != null && qr.hasMoreElements()) {
                result = qr.nextElement();
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to load service", ex);
        } finally {
            try {
                servicesTable.close();
            } catch (Exception ex1) {
            }
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ex2) {
                }
            }
        }
        // Null when nothing matched, the query returned null or an IOException occurred.
        return result;
    }

    /**
     * Refreshes all external service records
     */
    public void refreshAllServices(final RefreshListener refreshListener) {

        // Returns at once; the fetch, the saves and both listener calls all run on this new
        // thread.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (refreshListener != null) {
                        refreshListener.onRefreshStarted();
                    }
                    ExternalServiceHandler esh = createExternalServiceHandler();
                    Vector<Service> servicesFromServer = esh.getAllServices();

                    // Services are merged and saved one at a time; an IOException from any of them
                    // ends the loop, services saved before it stay saved and the listener gets
                    // false.
                    for (Service service : servicesFromServer) {
                        Log.trace(TAG_LOG, "service refresh for: " + service.getDisplayName());

                        updateService(service);
                    }

                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(true);
                    }
                } catch (IOException ex) {
                    Log.error(TAG_LOG, "Failed to refresh external service from server", ex);
                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(false);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Refreshes a specific external service record
     * @param serviceName:the service name
     */
    public void refreshService(final String serviceName, final RefreshListener refreshListener) {
        // Same runnable as refreshServiceSync, but started on a new thread so the caller does not
        // wait.
        Thread t = new Thread(getRefreshServiceRunnable(serviceName, refreshListener));
        t.start();
    }

    /**
     * Refreshes a specific external service record
     * @param serviceName:the service name
     */
    public void refreshServiceSync(final String serviceName) {
        Thread t = new Thread(getRefreshServiceRunnable(serviceName, null));
        // Calling run instead of start executes the runnable on the calling thread, so this method
        // returns only after the fetch and the save have finished; with no listener, a failure is
        // only logged.
        t.run();
    }

    private Runnable getRefreshServiceRunnable (final String serviceName, final RefreshListener refreshListener) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (refreshListener != null) {
                        refreshListener.onRefreshStarted();
                    }
                    ExternalServiceHandler esh = createExternalServiceHandler();
                    Service serviceFromServer = esh.getService(serviceName);

                    // Save failures come back as IOException from updateService, so they reach the
                    // catch below and the listener gets false.
                    updateService(serviceFromServer);

                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(true);
                    }
                } catch (IOException ex) {
                    Log.error(TAG_LOG, "Failed to refresh external service from server", ex);
                    if (refreshListener != null) {
                        refreshListener.onRefreshCompleted(false);
                    }
                }
            }
        };
    }

    /**
     * Requests the up-to-date representation of a specific external service record from the server
     * @param serviceName:the service name
     */
    public Service getRemoteService(String serviceName) {
        // Reads from the server only; the local table is not touched, and an IOException yields
        // null.
        Service service = null;

        try {
            ExternalServiceHandler esh = createExternalServiceHandler();
            service = esh.getService(serviceName);
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to refresh external service from server", ex);
        }

        return service;
    }

    /**
     * Updates the local representation of a specific external service record
     * @param serviceFromServer the service as received from the server
     * @throws IOException 
     */
    public void updateService(Service serviceFromServer) throws IOException {

        // Get the currently cached properties
        Tuple serviceTuple = getServiceTuple(serviceFromServer.getServiceName());
        // Stays null for a service not cached yet, which leaves albumFromTable null and forces the
        // album lookup below.
        Service serviceFromTable = null;

        if (serviceTuple != null) {
            serviceFromTable = ExternalServiceUtils.createServiceFromTuple(serviceTuple);
        }

        // The last used album is only present if the service has albums
        if (serviceFromServer.getIsAuthorized() && serviceFromServer.getHasAlbums()) {
            Album albumFromServer = serviceFromServer.getLastUsedAlbum();
            Album albumFromTable = null;
            if (serviceFromTable != null) {
                albumFromTable = serviceFromTable.getLastUsedAlbum();
            }
            //
            // If the last used album of the service has changed we are going to
            // go to the server and see if the album is present in the album
            // list, otherwise we return the last used album cached.
            //
            if ((albumFromTable != null) && (albumFromServer != null) &&
                        albumFromServer.getId().equals(albumFromTable.getId())) {

                // Same album id as the cache, for example "a1" on both sides: the cached album
                // object replaces the server's and no album list is fetched.
                serviceFromServer.setLastUsedAlbum(albumFromTable);

            } else if (albumFromServer != null) {

                // The id changed or nothing was cached: fetch the album list and use the entry
                // whose id matches. If the list is null or has no match, the server's album stays
                // as it is, and if several entries match, the last one wins because the loop does
                // not stop.
                ExternalServiceHandler esh = createExternalServiceHandler();
                Vector<Album> albums = esh.getServiceAlbums(serviceFromServer);

                if (albums != null) {
                    for (Album album : albums) {
                        if (album.getId().equals(albumFromServer.getId())) {
                            serviceFromServer.setLastUsedAlbum(album);
                        }
                    }
                }
            }
        }
        // Update the table
        try {
            // Passing true sends the listener notification to a separate thread so this refresh
            // does not wait on observers.
            saveToTable(serviceFromServer, serviceTuple, true);
        } catch (IllegalStateException ex) {
            // Turns the unchecked failure from saveToTable into the IOException this method
            // declares, so refresh callers report it as a failed refresh.
            throw new IOException("Failed to update service data: " + ex.getMessage());
        }
    }

    /**
     * Saves/updates the service record in the the table
     * @param service the property to be saved
     */
    public void saveService (Service service) {
        // Defaults to notifying observers on a separate thread.
        saveService(service, true);
    }

    /**
     * Saves/updates the service record in the the table
     * @param service the property to be saved
     * @param notifyObserversOnSeparateThread set to true in case notifications must
     * be sent on separate thread else set to false
     */
    public void saveService(Service service, boolean notifyObserversOnSeparateThread) {
        // Get the currently cached properties
        Tuple serviceTuple = getServiceTuple(service.getServiceName());
        // The lookup runs before saveToTable opens the table, and the tuple it finds decides
        // between update and insert. A save failure is swallowed here, so callers of saveService
        // cannot tell that the write was lost.
        try {
            saveToTable(service, serviceTuple, notifyObserversOnSeparateThread);
        } catch (IllegalStateException ex) {
            // A failed write has already been logged in saveToTable
        }
    }

    /**
     * Updates the service record in the table
     */
    private void saveToTable(final Service service, Tuple serviceTuple, boolean notifyObserversOnSeparateThread) {
        // Records the exception so that the finally block can skip notification and the method can
        // rethrow only after the table is closed.
        Exception failure = null;
        try {

            servicesTable.open();
            //
            // Get the currently cached properties, if they are already in
            // the table, update them, otherwise add a new row
            //
            if (serviceTuple != null) {
                // Reusing the cached row's key makes update overwrite that same row instead of
                // adding a second row with the same name.
                Tuple replace = servicesTable.createNewRow(serviceTuple.getKey());
                ExternalServiceUtils.populateTupleFromService(replace, service);
                servicesTable.update(replace);
            } else {
                Tuple newItem = servicesTable.createNewRow();
                ExternalServiceUtils.populateTupleFromService(newItem, service);
                servicesTable.insert(newItem);
            }

        } catch (Exception ex) {
            // Any failure, including runtime exceptions, is logged and reported to the caller;
            // the listener below is not notified when the write did not happen.
            Log.error(TAG_LOG, "Failed to update service data", ex);
            // Any exception, including runtime ones, is captured here rather than allowed to leave
            // before the table is closed.
            failure = ex;
        } finally {
            try {
                servicesTable.close();
                // oldService is rebuilt from the tuple read before the write, so the listener sees
                // the previous values, or null when the row was newly inserted.
                if (failure == null && saveServiceListener != null) {
                    final Service oldService = (serviceTuple != null) ?
                                ExternalServiceUtils.createServiceFromTuple(serviceTuple) : null;
                    Runnable observersNotification = new Runnable() {
                        @Override
                        public void run() {
                            saveServiceListener.serviceSaved(service, oldService);
                        }
                    };

                    // With a new thread, saveToTable returns without waiting for the listener;
                    // otherwise the listener finishes before saveToTable returns.
                    if(notifyObserversOnSeparateThread) {
                        new Thread(observersNotification).start();
                    } else {
                        // When run here, an exception thrown by the listener is caught by the
                        // surrounding catch and discarded.
                        observersNotification.run();
                    }
                }
            } catch (Exception ex) {}
        }
        if (failure != null) {
            // Only the text of the original exception is carried over; callers unwrap this as
            // IllegalStateException.
            throw new IllegalStateException(failure.toString());
        }
    }

    /**
     * Exposes the shared table directly; code using it has to open and close it the way the
     * methods above do.
     */
    public Table getTable() {
        return servicesTable;
    }

    /**
     * Replaces any previous listener, since only one is kept; null turns notifications off.
     */
    public void setSaveServiceListener(SaveExternalServiceListener saveServiceListener) {
        this.saveServiceListener = saveServiceListener;
    }

    public SaveExternalServiceListener getSaveServiceListener() {
        return this.saveServiceListener;
    }

    /**
     * onRefreshStarted is called before the server is contacted, and onRefreshCompleted gets true
     * after the saves or false after an IOException. Both calls run on the thread that performs
     * the refresh.
     */
    public interface RefreshListener {
        public void onRefreshStarted();

        public void onRefreshCompleted(boolean status);
    }
}
