/*
 * Holds the client-side description of one external service: its identity, authorization and
 * connection flags, import status, and the string lists of sources, attributes and privacy options
 * it supports or has imported. Most fields are plain properties that are set from outside and read
 * back. Each list-valued field can be replaced whole through a setter, or grown one entry at a
 * time through an add method that creates the list on first use and skips duplicates. Query
 * helpers such as supportSource, supportSources and getIsAnySourceImported answer membership
 * questions over those lists. The display name is the one value that reads shared state: it checks
 * the Controller singleton's localization before falling back to the stored name.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

import java.util.Iterator;
import java.util.Vector;

public class Service {

    /**
     * Also used as the suffix of the localization key in getDisplayName.
     */
    private String serviceName = null;
    private String displayName = null;
    private String accountName = null;
    private String authUrl = null;
    private String authType = null;
    private Album lastUsedAlbum = null;
    private boolean hasAlbums;
    private boolean hasPrivacy;
    private boolean supportsRecipients;
    private boolean authorized;
    private boolean connectionError;
    private String importStatus;
    private String apikey;
    /**
     * itemAttributes, supportedSources and itemPrivacyTypes start null, and their getters return
     * null until a setter or add method runs; the getters for importedSources, albumAttributes and
     * albumPrivacy instead create an empty list on demand.
     */
    private Vector<String> itemAttributes;
    private Vector<String> supportedSources;
    /**
     * Starts as an empty list, but setImportedSources can put null back; the add, remove and query
     * methods all handle that case.
     */
    private Vector<String> importedSources = new Vector<String>();
    /**
     * Stays 0 until setLastImportDate is called; the class attaches no unit to the value.
     */
    private long lastImportDate = 0;
    private Vector<String> albumAttributes;
    private Vector<String> albumPrivacy;
    private Vector<String> itemPrivacyTypes;
    private String lastUsedItemPrivacyType = null;
    private boolean exportMultiple;

    public Service() {
    }

    /**
     * Allow to set the service name
     */
    public void setServiceName(String name) {
        this.serviceName = name;
    }

    /**
     * Returns the service name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Allow to set the display name
     */
    public void setDisplayName(String display) {
        this.displayName = display;
    }

    /**
     * Returns the localized display name, or the stored one if no localization is found
     */
    public String getDisplayName() {
        // The Controller may not exist yet, in which case the stored display name is returned
        // directly.
        Controller controller = Controller.getInstance();
        String ret;
        if (controller != null) {
            ret = controller.getLocalization().getLanguageWithService("service_display_name", serviceName);
            // A localization result counts as unresolved when it is null or empty, or when it
            // echoes a key back: either the bare "service_display_name" or that key followed by
            // "__" and the service name. For serviceName "gmail", a result of
            // "service_display_name__gmail" falls through to displayName.
            if (StringUtil.isNotNullNorEmpty(ret)
                    && !ret.equals("service_display_name__" + serviceName)
                    && !ret.equals("service_display_name")) {
                return ret;
            }
        }
        return displayName;
    }

    /**
     * Allow to se the service account name
     */
    public void setAccountName(String name) {
        this.accountName = name;
    }

    /**
     * Returns the service account name
     */
    public String getAccountName() {
        return accountName;
    }

    /**
     * Set the service authentication url
     */
    public void setAuthUrl(String url) {
        authUrl = url;
    }

    /**
     * Get the authentication url
     */
    public String getAuthUrl() {
        return authUrl;
    }

    /**
     * Set the service authentication type
     */
    public void setAuthType(String type) {
        authType = type;
    }

    /**
     * Get the authentication type
     */
    public String getAuthType() {
        return authType;
    }

    /**
     * @param album album to set as last used album
     */
    public void setLastUsedAlbum(Album album) {
        this.lastUsedAlbum = album;
    }

    /**
     * @return last used album (may return null)
     */
    public Album getLastUsedAlbum() {
        return lastUsedAlbum;
    }

    public void setHasAlbums(boolean hasAlbums) {
        this.hasAlbums = hasAlbums;
    }

    public boolean getHasAlbums() {
        return hasAlbums;
    }

    public void setHasPrivacy(boolean hasPrivacy) {
        this.hasPrivacy = hasPrivacy;
    }

    public boolean getHasPrivacy() {
        return hasPrivacy;
    }

    public void setSupportsRecipients(boolean supportsRecipients) {
        this.supportsRecipients = supportsRecipients;
    }

    public boolean getSupportsRecipients() {
        return supportsRecipients;
    }

    public void setIsAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean getIsAuthorized() {
        return authorized;
    }

    public void setHasConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }

    public boolean getHasConnectionError() {
        return connectionError;
    }

    public void setImportStatus(String importStatus) {
        this.importStatus = importStatus;
    }

    public String getImportStatus() {
        return importStatus;
    }

    public boolean isImporting() {
        // Only the exact, case-sensitive status "importing" counts; null or any other status, such
        // as "Importing", gives false.
        return importStatus != null && importStatus.equals("importing");
    }

    public void setSupportedItemAttributes(Vector<String> itemAttributes) {
        // Stores the caller's vector itself, so entries added later through
        // addSupportedItemAttribute show up in the caller's vector too, and the reverse.
        this.itemAttributes = itemAttributes;
    }

    /**
     * Creates the list on first use and appends only values not already present, so calling this
     * twice with "title" leaves one entry.
     */
    public void addSupportedItemAttribute(String itemAttribute) {
        if (this.itemAttributes == null) {
            this.itemAttributes = new Vector<String>();
        }
        if (!this.itemAttributes.contains(itemAttribute)) {
            this.itemAttributes.add(itemAttribute);
        }
    }

    public Vector<String> getSupportedItemAttributes() {
        return itemAttributes;
    }

    public void setSupportedSources(Vector<String> supportedSources) {
        this.supportedSources = supportedSources;
    }

    public void addSupportedSource(String source) {
        if (supportedSources == null) {
            supportedSources = new Vector<String>();
        }
        if (!supportedSources.contains(source)) {
            supportedSources.add(source);
        }
    }

    /**
     * Returns false when no supported sources were ever set, instead of failing on the null list.
     */
    public boolean supportSource(String source) {
        if (supportedSources != null && supportedSources.contains(source)) {
            return true;
        }
        return false;
    }

    public boolean supportSources(Vector<String> sources){
        // Every requested source must be listed: with supported [a, b], a request for [a, c] gives
        // false. An empty request gives true once the supported list exists, but false while it is
        // still null. The sources argument must not be null.
        if (supportedSources != null && supportedSources.containsAll(sources)) {
            return true;
        }
        return false;
    }

    public Vector<String> getSupportedSources() {
        return supportedSources;
    }

    public void setImportedSources(Vector<String> sources) {
        importedSources = sources;
    }

    public void addImportedSource(String source) {
        if (importedSources == null) {
            importedSources = new Vector<String>();
        }
        if (!importedSources.contains(source)) {
            importedSources.add(source);
        }
    }

    /**
     * Delegates to addImportedSource for each entry, so duplicates in the input and sources
     * already imported are dropped and the existing order is kept; the argument must not be null.
     */
    public void addImportedSources(Vector<String> sources) {
        for (String source : sources) {
            addImportedSource(source);
        }
    }

    /**
     * Vector.remove(Object) drops only the first matching entry; entries added through
     * addImportedSource are unique.
     */
    public void removeImportedSource(String source) {
        if (importedSources != null) {
            importedSources.remove(source);
        }
    }

    public boolean getIsSourceImported(String source) {
        return importedSources != null && importedSources.contains(source);
    }

    /**
     * Stops at the first imported match; an empty argument returns false, and the argument must
     * not be null.
     */
    public boolean getIsAnySourceImported(Vector<String> sources) {
        Iterator<String> it = sources.iterator();
        while (it.hasNext()) {
            String source = it.next();
            if (getIsSourceImported(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never returns null: a missing list is replaced by a new empty one that is kept, so callers
     * receive the live list and changes they make to it affect this service.
     */
    public Vector<String> getImportedSources() {
        if (importedSources == null) {
            importedSources = new Vector<String>();
        }
        return importedSources;
    }

    public void setAlbumAttributes(Vector<String> albumAttributes) {
        this.albumAttributes = albumAttributes;
    }

    /**
     * Adds one attribute, creating the list on first use and skipping duplicates.
     */
    public void addAlbumAttributes(String attribute) {
        if (albumAttributes == null) {
            albumAttributes = new Vector<String>();
        }
        if (!albumAttributes.contains(attribute)) {
            albumAttributes.add(attribute);
        }
    }

    /**
     * Like getImportedSources, this creates and keeps an empty list when none exists, so the
     * result is never null and is the live list.
     */
    public Vector<String> getAlbumAttributes() {
        if (albumAttributes == null) {
            albumAttributes = new Vector<String>();
        }
        return albumAttributes;
    }

    public void setAlbumPrivacy(Vector<String> albumPrivacy) {
        this.albumPrivacy = albumPrivacy;
    }

    public void addAlbumPrivacy(String privacy) {
        if (this.albumPrivacy == null) {
            this.albumPrivacy = new Vector<String>();
        }
        if (!this.albumPrivacy.contains(privacy)) {
            albumPrivacy.add(privacy);
        }
    }

    /**
     * Same rule as getAlbumAttributes: never null, and the live list is returned.
     */
    public Vector<String> getAlbumPrivacy() {
        if (albumPrivacy == null) {
            albumPrivacy = new Vector<String>();
        }
        return albumPrivacy;
    }

    public void setItemPrivacyTypes(Vector<String> itemPrivacyTypes) {
        this.itemPrivacyTypes = itemPrivacyTypes;
    }

    public void addItemPrivacyType(String itemPrivacyType) {
        if (this.itemPrivacyTypes == null) {
            this.itemPrivacyTypes = new Vector<String>();
        }
        if (!this.itemPrivacyTypes.contains(itemPrivacyType)) {
            itemPrivacyTypes.add(itemPrivacyType);
        }
    }

    /**
     * Returns null if no privacy types were ever set or added.
     */
    public Vector<String> getItemPrivacyTypes() {
        return itemPrivacyTypes;
    }

    public void setLastUsedItemPrivacyType(String itemPrivacyType) {
        this.lastUsedItemPrivacyType = itemPrivacyType;
    }

    public String getLastUsedItemPrivacyType() {
        return lastUsedItemPrivacyType;
    }

    public void setSupportExportMultiple(boolean exportMultiple) {
        this.exportMultiple = exportMultiple;
    }

    public boolean getSupportExportMultiple() {
        return this.exportMultiple;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getApikey() {
        return apikey;
    }

    public long getLastImportDate() {
        return lastImportDate;
    }

    public void setLastImportDate(long lastImportDate) {
        this.lastImportDate = lastImportDate;
    }

}
