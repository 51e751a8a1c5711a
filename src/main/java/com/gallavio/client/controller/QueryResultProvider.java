/*
 * Collects filter criteria for a media query, and leaves it to subclasses to turn them into a
 * MediaOrderedView or a QueryResult. The with methods set a criterion and return this, so calls
 * chain, as in withFolderFilter(f).withMediaTypeFilter(t). The getters let subclasses read the
 * criteria back. Criteria that are never set stay null or false, except the search mode and the
 * item id, which start with defaults.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.storage.QueryResult;

public abstract class QueryResultProvider {

    /**
     * Search mode. It is "NONE" until withSearchStringFilter or setSearchFilter changes it.
     */
    private String searchFilter = "NONE";
    private String searchStringFilter;
    private Folder folderFilter;
    private String mediaTypeFilter;
    private Service serviceFilter;
    private Label labelFilter;
    private String fileExtensionFilter;
    /**
     * -1 stands for no item. atItemId maps null to this value, while setItemId stores whatever it
     * gets, null included.
     */
    private Long itemId = -1l;
    private boolean favoriteSelectionNeeded;
    private boolean searchByShared;
    private boolean localOnly;
    private String artist;

    public QueryResultProvider withLabelFilter(Label label) {
        setLabelFilter(label);
        return this;
    }

    public QueryResultProvider withFolderFilter(Folder folder) {
        setFolderFilter(folder);
        return this;
    }

    public QueryResultProvider withServiceFilter(Service service) {
        setServiceFilter(service);
        return this;
    }

    /**
     * Sets both the search text and the search mode in one call.
     */
    public QueryResultProvider withSearchStringFilter(String searchString, String filter){
        setSearchStringFilter(searchString);
        setSearchFilter(filter);
        return this;
    }

    public QueryResultProvider withMediaTypeFilter(String mediaType) {
        setMediaTypeFilter(mediaType);
        return this;
    }

    public QueryResultProvider withFileExtensionFilter(String regex) {
        setFileExtensionFilter(regex);
        return this;
    }

    public QueryResultProvider withArtist(String artist) {
        setArtistFilter(artist);
        return this;
    }

    public void setLabelFilter(Label labelFilter) {
        this.labelFilter = labelFilter;
    }

    public Label getLabelFilter() {
        return labelFilter;
    }

    public Folder getFolderFilter() {
        return folderFilter;
    }

    public Service getServiceFilter() {
        return serviceFilter;
    }

    public String getSearchStringFilter() {
        return searchStringFilter;
    }

    public String getMediaTypeFilter() {
        return mediaTypeFilter;
    }

    /**
     * Subclasses build the ordered view from the current criteria. The meaning of the untyped
     * target argument is left to them.
     */
    protected abstract MediaOrderedView provide(Object target);

    public abstract QueryResult provideQueryResult(Object target);

    public void setFolderFilter(Folder folderFilter) {
        this.folderFilter = folderFilter;
    }

    public void setServiceFilter(Service serviceFilter) {
        this.serviceFilter = serviceFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public void setMediaTypeFilter(String mediaType) {
        this.mediaTypeFilter = mediaType;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchStringFilter(String searchStringFilter) {
        this.searchStringFilter = searchStringFilter;
    }

    /**
     * Null is stored as -1, so getItemId returns a non-null value after this call.
     */
    public QueryResultProvider atItemId(Long itemId) {
        setItemId(itemId == null ? -1l : itemId);
        return this;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setFileExtensionFilter(String fileExtensionFilter) {
        this.fileExtensionFilter = fileExtensionFilter;
    }

    public String getFileExtensionFilter() {
        return fileExtensionFilter;
    }

    public QueryResultProvider withFavoriteSelectionNeeded(boolean favoriteSelectionNeeded){
        setFavoriteSelectionNeeded(favoriteSelectionNeeded);
        return this;
    }

    public void setFavoriteSelectionNeeded(boolean favoriteSelectionNeeded) {
        this.favoriteSelectionNeeded = favoriteSelectionNeeded;
    }

    public boolean isFavoriteSelectionNeeded() {
        return favoriteSelectionNeeded;
    }

    public QueryResultProvider withSearchByShared(boolean searchByShared){
        setSearchByShared(searchByShared);
        return this;
    }

    public void setSearchByShared(boolean searchByShared) {
        this.searchByShared=searchByShared;
    }

    public boolean isSearchByShared() {
        return searchByShared;
    }

    /**
     * Local-only has no chaining with method and is changed only through setLocalOnly.
     */
    public boolean isLocalOnly() {
        return localOnly;
    }

    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }

    /**
     * Backs withArtist. The value is stored as given and read back by getArtistFilter.
     */
    public void setArtistFilter(String artistFilter) {
        artist = artistFilter;
    }

    public String getArtistFilter() {
        return artist;
    }

}
