/*
 * Keeps an in-memory list of Service records mirrored from a local storage table of external
 * service details. The constructor creates the table from the parallel SERVICE_COL_NAMES and
 * SERVICE_COL_TYPES arrays and loads it straight away. load and reload rebuild the list from every
 * table row through createServiceFromTuple, which maps string, flag and separator-joined list
 * columns onto a Service. Every access to the list goes through servicesCacheLock, and load and
 * reset each open the table and close it in a finally block.
 */
package com.gallavio.client.services;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * Encapsulates all storage of external service details
 */
@Deprecated
public class ExternalServiceCache {

    private Table servicesTable;

    /**
     * Null until the first load gets past opening the table. load swaps in a new Vector, while
     * reset clears the current one in place.
     */
    private Vector<Service> servicesCache;
    private final Object servicesCacheLock = new Object();

    private static final String TAG_LOG = ExternalServiceCache.class.getSimpleName();

    public static final String SERVICE_NAME = "name";
    public static final String SERVICE_ID = "_id";

    private static final long REFRESH_DELAY_DEFAULT = 10000;

    public ExternalServiceCache() {
        // Loads before returning, so the cache is filled, or left empty or null on failure, by the
        // time the constructor completes.
        servicesTable = PlatformFactory.createTable("external_services3", SERVICE_COL_NAMES, SERVICE_COL_TYPES, 0, true);

        load();
    }

    /**
     * Column order here must match SERVICE_COL_TYPES entry for entry, so a new column needs an
     * entry in both arrays. The qualified references let these arrays use constants declared
     * further down the class.
     */
    private static final String[] SERVICE_COL_NAMES =
    {
        SERVICE_ID,
        SERVICE_NAME,
        ExternalServiceCache.SERVICE_DISPLAY_NAME,
        ExternalServiceCache.SERVICE_ACCOUNT_NAME,
        ExternalServiceCache.SERVICE_ICON_PATH,
        ExternalServiceCache.SERVICE_AUTH_URL,
        ExternalServiceCache.SERVICE_AUTH_TYPE,
        ExternalServiceCache.SERVICE_LAST_USED_ALBUM_ID,
        ExternalServiceCache.SERVICE_LAST_USED_ALBUM_NAME,
        ExternalServiceCache.SERVICE_LAST_USED_ALBUM_PRIVACY,
        ExternalServiceCache.SERVICE_HAS_ALBUMS,
        ExternalServiceCache.SERVICE_HAS_PRIVACY,
        ExternalServiceCache.SERVICE_SUPPORTS_RECIPIENTS,
        ExternalServiceCache.SERVICE_AUTHORIZED,
        ExternalServiceCache.SERVICE_ITEM_ATTRIBUTES,
        ExternalServiceCache.SERVICE_ITEM_PRIVACY_TYPES,
        ExternalServiceCache.SERVICE_LAST_USED_ITEM_PRIVACY_TYPE,
        ExternalServiceCache.SERVICE_SOURCES,
        ExternalServiceCache.SERVICE_API_KEY
    };

    /**
     * Positions set to 1 line up with _id and the four flag columns; those flags are the ones read
     * through readLongField, while the other columns are read as strings.
     */
    private static final int[] SERVICE_COL_TYPES =
    {
        1,
        0,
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
        0,
        0,
        0,
        0,
        0,
    };

    /**
     * Load the external services cache
     */
    private void load() {
        synchronized (servicesCacheLock) {
            QueryResult cursor = null;
            try {
                servicesTable.open();

                // The new list is assigned before querying. A failure partway through reading
                // leaves a partial list, and a failure in open leaves the previous list in place.
                servicesCache = new Vector<Service>();

                cursor = servicesTable.query();
                // A null cursor is treated as an empty table, leaving an empty list.
                if (cursor != null) {
                    while (cursor.hasMoreElements()) {
                        Tuple t = cursor.nextElement();
                        Service service = createServiceFromTuple(t);
                        servicesCache.add(service);
                    }
                }

            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to load services cache", ex);
            } finally {
                // Close failures are swallowed so that neither closing the table nor closing the
                // cursor can throw out of load. The table is closed before the cursor.
                try {
                    servicesTable.close();
                } catch (Exception e) {
                }
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public void reset() {
        synchronized (servicesCacheLock) {
            // Clears the same Vector that earlier getCachedServices callers hold, so they see it
            // empty; unlike load, it does not replace the reference.
            if (servicesCache != null) {
                servicesCache.clear();
            }

            try {
                servicesTable.open();
                servicesTable.reset();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to load services cache", ex);
            } finally {
                try {
                    servicesTable.close();
                } catch (Exception e) {
                }
            }
        }
    }


    public Table getTable() {
        return servicesTable;
    }

    /**
     * Get a Vector of cached services
     *
     * @return a Vector of cached services
     */
    public Vector<Service> getCachedServices() {
        // Returns the shared list itself, not a copy. The lock guards only the read of the
        // reference, so later iteration by the caller runs outside it.
        Vector<Service> services = null;
        synchronized (servicesCacheLock) {
            services = servicesCache;
        }

        return services;
    }

    /**
     * Reloads the cache from the db
     */
    public void reload() {
        // Goes through load, so a reload takes the lock and builds a fresh list.
        load();
    }

    /**
     * Get the details for this service name from the cache, or null if not known.
     *
     * @param serviceName the service name
     * @return the Service
     */
    public Service getCachedService(String serviceName) {
        // The nested getCachedServices calls re-enter the same monitor, which Java allows. Names
        // match by equals, the first match wins, and a null name never matches.
        synchronized (servicesCacheLock) {
            if (getCachedServices() != null) {
                for (Service service : getCachedServices()) {
                    if (service.getServiceName().equals(serviceName)) {
                        return service;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Create a Service object from a tuple in the services table cursor
     * @param tuple the tuple to read from
     * @return the created Service
     */
    private Service createServiceFromTuple(Tuple tuple) {
        Service service = new Service();

        // read strings
        service.setServiceName(readStringField(tuple, SERVICE_NAME));

        service.setDisplayName(readStringField(tuple, SERVICE_DISPLAY_NAME));

        service.setAccountName(readStringField(tuple, SERVICE_ACCOUNT_NAME));

        service.setAuthUrl(readStringField(tuple, SERVICE_AUTH_URL));

        service.setAuthType(readStringField(tuple, SERVICE_AUTH_TYPE));

        service.setApikey(readStringField(tuple, SERVICE_API_KEY));

        service.setLastUsedAlbum(new Album(
                readStringField(tuple, SERVICE_LAST_USED_ALBUM_ID),
                readStringField(tuple, SERVICE_LAST_USED_ALBUM_NAME),
                readStringField(tuple, SERVICE_LAST_USED_ALBUM_PRIVACY)
        ));

        service.setLastUsedItemPrivacyType(readStringField(tuple, SERVICE_LAST_USED_ITEM_PRIVACY_TYPE));

        // A flag is true only for a stored value of exactly 1. An undefined cell takes the default
        // 0 and so reads as false.
        long longVal = readLongField(tuple, SERVICE_HAS_ALBUMS,0);
        service.setHasAlbums(longVal == 1);

        longVal = readLongField(tuple, SERVICE_HAS_PRIVACY,0);
        service.setHasPrivacy(longVal == 1);

        longVal = readLongField(tuple, SERVICE_SUPPORTS_RECIPIENTS,0);
        service.setSupportsRecipients(longVal == 1);

        longVal = readLongField(tuple, SERVICE_AUTHORIZED,0);
        service.setIsAuthorized(longVal == 1);

        // An undefined list column gives null from splitValues rather than an empty Vector.
        Vector itemAttributeIds = splitValues(readStringField(tuple, SERVICE_ITEM_ATTRIBUTES));
        service.setSupportedItemAttributes(itemAttributeIds);

        Vector sourcesIds = splitValues(readStringField(tuple, SERVICE_SOURCES));
        service.setSupportedSources(sourcesIds);

        Vector privacyTypeIds = splitValues(readStringField(tuple, SERVICE_ITEM_PRIVACY_TYPES));
        service.setItemPrivacyTypes(privacyTypeIds);

        return service;
    }

    private String readStringField(Tuple tuple, String fieldName) {
        String value = null;

        // An undefined cell yields null without calling getStringField.
        int index = servicesTable.getColIndexOrThrow(fieldName);
        if(!tuple.isUndefined(index)) {
            value = tuple.getStringField(index);
        }

        return value;
    }

    private long readLongField(Tuple tuple, String fieldName, long defaultValue) {
        long value = defaultValue;

        int index = servicesTable.getColIndexOrThrow(fieldName);
        if(!tuple.isUndefined(index)) {
            value = tuple.getLongField(index).longValue();
        }

        return value;
    }

    /**
     * Splits on the SEP character: for example, "a" + SEP + "b" gives a Vector holding "a" and
     * "b". Null input gives null rather than an empty Vector.
     */
    public static Vector splitValues(String s) {
        if(s == null) {
            return null;
        }

        String[] temp = StringUtil.split(s, String.valueOf(SEP));
        Vector result = new Vector();
        for (int i = 0; i < temp.length; ++i) {
            result.addElement(temp[i]);
        }
        return result;
    }

    /**
     * Separator inside the list columns; any value containing this character is split into extra
     * elements.
     */
    private static final char SEP = '\u001F';

    /**
     * The value set when there's no error.
     */
    public static final int ERROR_CODE_NONE = -1;

    //Constants for storing/retrieving Service attributes
    public static final String SERVICE_AUTH_TYPE = "authType";
    public static final String SERVICE_ACCOUNT_NAME = "account_name";
    public static final String SERVICE_AUTH_URL = "authUrl";
    public static final String SERVICE_API_KEY = "api_key";
    public static final String SERVICE_DISPLAY_NAME = "display_name";
    public static final String SERVICE_ICON_PATH = "icon";
    public static final String SERVICE_SUPPORTS_RECIPIENTS = "supports_recipients";
    public static final String SERVICE_ITEM_ATTRIBUTES = "item_attributes";
    public static final String SERVICE_ITEM_PRIVACY_TYPES = "item_privacy_types";
    public static final String SERVICE_LAST_USED_ITEM_PRIVACY_TYPE = "last_used_item_privacy_type";
    public static final String SERVICE_SOURCES = "item_sources";
    public static final String SERVICE_AUTHORIZED = "authorized";
    public static final String SERVICE_HAS_ALBUMS = "has_albums";
    public static final String SERVICE_HAS_PRIVACY = "has_privacy";
    public static final String SERVICE_LAST_USED_ALBUM_ID = "last_used_album_id";
    public static final String SERVICE_LAST_USED_ALBUM_NAME = "last_used_album_name";
    public static final String SERVICE_LAST_USED_ALBUM_PRIVACY = "last_used_album_privacy";

    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

}
