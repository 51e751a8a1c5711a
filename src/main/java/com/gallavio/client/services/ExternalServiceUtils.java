/*
 * Converts an external service between three forms: one entry of the server's JSON, one row of the
 * services table, and a Service object. createServiceFromJSON and createServiceFromTuple each
 * build a new Service, and populateTupleFromService writes one back into a row, so a service is
 * read from JSON, stored as a row, and later rebuilt from that row. Flags are stored as Long 1 or
 * 0, and each string list is stored as a single text column joined by SEP. The album helpers share
 * NAME_ATTRIBUTES and OPTIONAL_ATTRIBUTES through getImportantFieldsFromService. All members are
 * static and keep no state between calls.
 */
package com.gallavio.client.services;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Vector;

/**
 * Converts external services between their server (JSON) form, their row in the services table
 * (see ExternalServices for the columns) and the Service object, and answers questions about
 * album creation.
 */
public class ExternalServiceUtils {

    /**
     * Lists are stored in one text column, joined by the ASCII unit separator (as in
     * ExternalServiceCache).
     */
    private static final String SEP = String.valueOf('\u001F');

    /**
     * The album attributes the create album dialog asks for, with whether each is required.
     * "name" and "title" carry the album name.
     */
    private static final String[] NAME_ATTRIBUTES = { "name", "title" };
    /**
     * Attributes the dialog shows but does not require; an album attribute found in neither array
     * is left out of the dialog fields altogether.
     */
    private static final String[] OPTIONAL_ATTRIBUTES = { "description", "summary", "location" };

    /**
     * Builds a Service from one entry of the "services" array of the externalservice get call.
     * Missing fields keep the Service defaults.
     */
    public static Service createServiceFromJSON(JSONObject json) {
        // Each setter is passed the opt default when a key is absent (null for strings, false for
        // flags, 0 for the date), so that default replaces whatever the new Service held.
        Service service = new Service();
        service.setServiceName(json.optString("servicename", null));
        service.setDisplayName(json.optString("displayname", null));
        service.setAccountName(json.optString("accountname", null));
        service.setAuthUrl(json.optString("authurl", null));
        service.setAuthType(json.optString("authtype", null));
        service.setApikey(json.optString("apikey", null));
        service.setIsAuthorized(json.optBoolean("authorized", false));
        service.setHasConnectionError(json.optBoolean("connectionerror", false));
        service.setHasAlbums(json.optBoolean("hasalbums", false));
        service.setHasPrivacy(json.optBoolean("hasprivacy", false));
        service.setSupportsRecipients(json.optBoolean("supportsrecipients", false));
        service.setSupportExportMultiple(json.optBoolean("exportmultiple", false));
        service.setImportStatus(json.optString("importstatus", null));
        service.setLastImportDate(json.optLong("lastimportdate", 0));
        service.setLastUsedItemPrivacyType(json.optString("lastuseditemprivacy", null));

        // toVector turns a missing or non-array key into an empty vector, so such a key adds
        // nothing; the add methods append one value at a time.
        for (String attribute : toVector(json.optJSONArray("itemattributes"))) {
            service.addSupportedItemAttribute(attribute);
        }
        for (String type : toVector(json.optJSONArray("itemprivacy"))) {
            service.addItemPrivacyType(type);
        }
        for (String source : toVector(json.optJSONArray("sources"))) {
            service.addSupportedSource(source);
        }
        for (String source : toVector(json.optJSONArray("importedsources"))) {
            service.addImportedSource(source);
        }
        for (String attribute : toVector(json.optJSONArray("albumattributes"))) {
            service.addAlbumAttributes(attribute);
        }
        for (String privacy : toVector(json.optJSONArray("albumprivacy"))) {
            service.addAlbumPrivacy(privacy);
        }

        // The last used album is set only when the object carries an albumid; otherwise the
        // Service keeps whatever value it was constructed with.
        JSONObject album = json.optJSONObject("lastusedalbum");
        if (album != null && album.has("albumid")) {
            service.setLastUsedAlbum(new Album(album.optString("albumid", null),
                    album.optString("name", null), album.optString("privacy", null)));
        }
        return service;
    }

    /**
     * Builds a Service from a row of the services table.
     */
    public static Service createServiceFromTuple(Tuple tuple) {
        Service service = new Service();
        service.setServiceName(readString(tuple, ExternalServices.SERVICE_NAME));
        service.setDisplayName(readString(tuple, ExternalServices.SERVICE_DISPLAY_NAME));
        service.setAccountName(readString(tuple, ExternalServices.SERVICE_ACCOUNT_NAME));
        service.setAuthUrl(readString(tuple, ExternalServices.SERVICE_AUTH_URL));
        service.setAuthType(readString(tuple, ExternalServices.SERVICE_AUTH_TYPE));
        service.setApikey(readString(tuple, ExternalServices.SERVICE_API_KEY));
        service.setIsAuthorized(readFlag(tuple, ExternalServices.SERVICE_AUTHORIZED));
        service.setHasConnectionError(readFlag(tuple, ExternalServices.SERVICE_CONNECTION_ERROR));
        service.setHasAlbums(readFlag(tuple, ExternalServices.SERVICE_HAS_ALBUMS));
        service.setHasPrivacy(readFlag(tuple, ExternalServices.SERVICE_HAS_PRIVACY));
        service.setSupportsRecipients(readFlag(tuple, ExternalServices.SERVICE_SUPPORTS_RECIPIENTS));
        service.setSupportExportMultiple(readFlag(tuple, ExternalServices.SERVICE_SUPPORTS_EXPORT_MULTIPLE));
        service.setImportStatus(readString(tuple, ExternalServices.SERVICE_IMPORT_STATUS));
        // The date is read as a nullable Long, and an undefined cell falls back to 0, the same
        // value the JSON path uses when the key is absent.
        Long lastImportDate = tuple.getLongFieldOrNullIfUndefined(
                tuple.getColIndexOrThrow(ExternalServices.SERVICE_LAST_IMPORT_DATE));
        service.setLastImportDate(lastImportDate != null ? lastImportDate.longValue() : 0);
        service.setLastUsedItemPrivacyType(readString(tuple, ExternalServices.SERVICE_LAST_USED_ITEM_PRIVACY_TYPE));

        // readList keeps null and empty apart: an undefined cell gives null, while "" gives an
        // empty vector, so each list keeps that difference when it is stored and read back.
        service.setSupportedItemAttributes(readList(tuple, ExternalServices.SERVICE_ITEM_ATTRIBUTES));
        service.setItemPrivacyTypes(readList(tuple, ExternalServices.SERVICE_ITEM_PRIVACY_TYPES));
        service.setSupportedSources(readList(tuple, ExternalServices.SERVICE_SOURCES));
        service.setImportedSources(readList(tuple, ExternalServices.SERVICE_IMPORTED_SOURCES));
        service.setAlbumAttributes(readList(tuple, ExternalServices.SERVICE_ALBUM_ATTRIBUTES));
        service.setAlbumPrivacy(readList(tuple, ExternalServices.SERVICE_ALBUM_PRIVACY));

        // The album is rebuilt only when its id column is defined; its name and privacy may still
        // come back null.
        String albumId = readString(tuple, ExternalServices.SERVICE_LAST_USED_ALBUM_ID);
        if (albumId != null) {
            service.setLastUsedAlbum(new Album(albumId,
                    readString(tuple, ExternalServices.SERVICE_LAST_USED_ALBUM_NAME),
                    readString(tuple, ExternalServices.SERVICE_LAST_USED_ALBUM_PRIVACY)));
        }
        return service;
    }

    /**
     * Writes every field of the service into the row (all but the key).
     */
    public static void populateTupleFromService(Tuple tuple, Service service) {
        writeString(tuple, ExternalServices.SERVICE_NAME, service.getServiceName());
        writeString(tuple, ExternalServices.SERVICE_DISPLAY_NAME, service.getDisplayName());
        writeString(tuple, ExternalServices.SERVICE_ACCOUNT_NAME, service.getAccountName());
        writeString(tuple, ExternalServices.SERVICE_AUTH_URL, service.getAuthUrl());
        writeString(tuple, ExternalServices.SERVICE_AUTH_TYPE, service.getAuthType());
        writeString(tuple, ExternalServices.SERVICE_API_KEY, service.getApikey());
        writeFlag(tuple, ExternalServices.SERVICE_AUTHORIZED, service.getIsAuthorized());
        writeFlag(tuple, ExternalServices.SERVICE_CONNECTION_ERROR, service.getHasConnectionError());
        writeFlag(tuple, ExternalServices.SERVICE_HAS_ALBUMS, service.getHasAlbums());
        writeFlag(tuple, ExternalServices.SERVICE_HAS_PRIVACY, service.getHasPrivacy());
        writeFlag(tuple, ExternalServices.SERVICE_SUPPORTS_RECIPIENTS, service.getSupportsRecipients());
        writeFlag(tuple, ExternalServices.SERVICE_SUPPORTS_EXPORT_MULTIPLE, service.getSupportExportMultiple());
        writeString(tuple, ExternalServices.SERVICE_IMPORT_STATUS, service.getImportStatus());
        // The date is always written as a non-null Long, so a row written here reads back its
        // stored value rather than the 0 fallback.
        tuple.setField(tuple.getColIndexOrThrow(ExternalServices.SERVICE_LAST_IMPORT_DATE),
                Long.valueOf(service.getLastImportDate()));
        writeString(tuple, ExternalServices.SERVICE_LAST_USED_ITEM_PRIVACY_TYPE,
                service.getLastUsedItemPrivacyType());

        // join turns ["a","b"] into "a" + SEP + "b", an empty vector into "" and null into null,
        // and readList reverses each case.
        writeString(tuple, ExternalServices.SERVICE_ITEM_ATTRIBUTES, join(service.getSupportedItemAttributes()));
        writeString(tuple, ExternalServices.SERVICE_ITEM_PRIVACY_TYPES, join(service.getItemPrivacyTypes()));
        writeString(tuple, ExternalServices.SERVICE_SOURCES, join(service.getSupportedSources()));
        writeString(tuple, ExternalServices.SERVICE_IMPORTED_SOURCES, join(service.getImportedSources()));
        writeString(tuple, ExternalServices.SERVICE_ALBUM_ATTRIBUTES, join(service.getAlbumAttributes()));
        writeString(tuple, ExternalServices.SERVICE_ALBUM_PRIVACY, join(service.getAlbumPrivacy()));

        // With no album, all three album columns are set to null, so a reused row drops the album
        // it held before.
        Album album = service.getLastUsedAlbum();
        writeString(tuple, ExternalServices.SERVICE_LAST_USED_ALBUM_ID, album != null ? album.getId() : null);
        writeString(tuple, ExternalServices.SERVICE_LAST_USED_ALBUM_NAME, album != null ? album.getName() : null);
        writeString(tuple, ExternalServices.SERVICE_LAST_USED_ALBUM_PRIVACY, album != null ? album.getPrivacy() : null);
    }

    /**
     * Returns the album attributes of the service that the user fills in when creating an album,
     * each mapped to whether it is required. The attributes naming the album are required.
     */
    public static HashMap<String, Boolean> getImportantFieldsFromService(Service service) {
        // Required name attributes map to TRUE and optional ones to FALSE. A HashMap keeps no
        // order, and a repeated attribute only puts the same value again.
        HashMap<String, Boolean> fields = new HashMap<String, Boolean>();
        for (String attribute : service.getAlbumAttributes()) {
            if (contains(NAME_ATTRIBUTES, attribute)) {
                fields.put(attribute, Boolean.TRUE);
            } else if (contains(OPTIONAL_ATTRIBUTES, attribute)) {
                fields.put(attribute, Boolean.FALSE);
            }
        }
        return fields;
    }

    /**
     * Returns true when the attribute is among the fields and required.
     */
    public static boolean isFieldRequired(HashMap<String, Boolean> fields, String attribute) {
        // get returns null for an attribute not in the map, and Boolean.TRUE.equals(null) is
        // false, so unknown attributes count as not required, the same as optional ones.
        return Boolean.TRUE.equals(fields.get(attribute));
    }

    /**
     * Returns the album name among the attributes typed for a new album, or "" when none.
     */
    public static String getSAPINamesFromAttributes(HashMap<String, String> attributes) {
        // The order of NAME_ATTRIBUTES decides which value wins, and empty values are skipped:
        // {"name":"", "title":"Trip"} returns "Trip", and {"name":"A", "title":"B"} returns "A".
        for (String attribute : NAME_ATTRIBUTES) {
            String value = attributes.get(attribute);
            if (StringUtil.isNotNullNorEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns true when the service has albums and asks for at least one album attribute the
     * create album dialog can show.
     */
    public static boolean isAlbumCreationPossible(Service service) {
        // This is false for a null service and for a service without albums. It is also false when
        // none of the album attributes is known to the dialog: albumattributes ["privacy"] gives
        // an empty map, so the result is false.
        return service != null && service.getHasAlbums()
                && !getImportantFieldsFromService(service).isEmpty();
    }

    /**
     * Matching is exact and case sensitive; a null value matches nothing, because the array
     * entries are never null.
     */
    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new vector even for a null array, so callers can loop over the result without a
     * null check; null entries are skipped.
     */
    private static Vector<String> toVector(JSONArray array) {
        Vector<String> result = new Vector<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    private static String readString(Tuple tuple, String column) {
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(column));
    }

    private static boolean readFlag(Tuple tuple, String column) {
        Long value = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow(column));
        // Only the value 1 reads as true; 0, any other number and an undefined cell read as false,
        // which matches the 1 or 0 that writeFlag stores.
        return value != null && value.longValue() == 1;
    }

    private static Vector<String> readList(Tuple tuple, String column) {
        String value = readString(tuple, column);
        // A null result lets the setter know the column was never written, as opposed to holding
        // an empty list.
        if (value == null) {
            return null;
        }
        Vector<String> result = new Vector<String>();
        // An empty string gives an empty vector without splitting. join writes a list holding only
        // "" as "", so such a list reads back empty.
        if (value.length() > 0) {
            String[] values = StringUtil.split(value, SEP);
            for (String v : values) {
                result.add(v);
            }
        }
        return result;
    }

    private static void writeString(Tuple tuple, String column, String value) {
        tuple.setField(tuple.getColIndexOrThrow(column), value);
    }

    private static void writeFlag(Tuple tuple, String column, boolean value) {
        // Flags are stored as Long 1 or 0 to fit the numeric column that readFlag reads.
        tuple.setField(tuple.getColIndexOrThrow(column), Long.valueOf(value ? 1 : 0));
    }

    private static String join(Vector<String> values) {
        // null stays null, so readList returns null for this column and does not invent an empty
        // list.
        if (values == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            // The separator goes before every element except the first, so there is no leading or
            // trailing SEP for split to turn into an extra empty entry.
            if (i > 0) {
                result.append(SEP);
            }
            result.append(values.get(i));
        }
        return result.toString();
    }
}
