/*
 * Sets up a files media source on top of MediaSourcePlugin, mostly by answering its hooks with
 * fixed values. These fix a list layout, no thumbnails or previews, nothing imported on the first
 * scan, no casting, no excluded items and a forced choice of download location. Metadata requests
 * for an item are routed by the item's "origin" column to a factory registered in the constructor
 * for "dropbox" or "gmail", with the parent handling every other case. Store-to directories come
 * from the "file" media type plugin, and the search extension filters are built from localized
 * strings, drawables and extension arrays read through the Android customization.
 */
package com.gallavio.android.source.media.file;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.fragments.AndroidFileSelectiveUploadView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.metadata.FileMetadata;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.order.ModificationDateOrderedView;
import com.gallavio.client.source.origin.dropbox.DropboxFilesMetadataItemInfoFactory;
import com.gallavio.client.source.origin.gmail.GmailFilesMetadataItemInfoFactory;
import com.gallavio.client.source.scanner.NumberOfItemToImport;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * FileSourcePlugin is a MediaSourcePlugin implementation of a source
 * that allows operations (upload/download/etc.) on files.
 */
public class FileSourcePlugin extends MediaSourcePlugin {

    /**
     * Keys are origin names as stored in an item's "origin" column; the map is filled only in the
     * constructor and only read afterwards, by getMetadataInfo.
     */
    private final Map<String, MetadataItemInfoFactory> originBasedMetadataItemInfoFactory = new HashMap<String, MetadataItemInfoFactory>();

    /**
     * The factories are built after super() because they take their origin objects from the
     * inherited origin metadata handler; the keys match the names returned by getSupportedOrigins.
     */
    public FileSourcePlugin() {
        super(RefreshablePluginManager.FILES_ID, "files");

        // Make sure an info factory is registered for each origin
        originBasedMetadataItemInfoFactory.put("dropbox", new DropboxFilesMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("dropbox")));
        originBasedMetadataItemInfoFactory.put("gmail", new GmailFilesMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("gmail")));
    }

    /**
     * Initializes the plugin and informs the config that the source
     * setup is completed by calling sourceSetupCompleted().
     */
    public void init(Controller c) {
        super.init(c);
        // Runs after super.init(c), so the parent's initialization has finished before the config
        // is told the source setup is complete.
        getConfig().sourceSetupCompleted();
    }

    /**
     * A new Vector on each call, holding the same two names as the factory map keys; an origin
     * listed here without a factory would fall back to the parent's metadata info.
     */
    public Vector<String> getSupportedOrigins() {
        Vector<String> origins = new Vector<String>();
        origins.add("dropbox");
        origins.add("gmail");
        return origins;
    }

    /**
     * Returns the SAPI media types for this source
     */
    public Vector<String> getSapiMediaTypes() {
        Vector<String> origins = new Vector<String>();
        origins.add("file");
        return origins;
    }

    /**
     * Returns the string used to label items of this source
     * @return the string used to label items of this source
     */
    public String getLabelType() {
        return "docs";
    }

    /**
     * For example, an item whose origin is "gmail" gets the Gmail factory's info, while an item
     * with a null, empty or unregistered origin such as "local" gets the parent's info.
     */
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, String columnName, Localization loc) {
        String origin = null;
        try {
            // getColIndexOrThrow throws when the tuple has no "origin" column; the catch leaves
            // origin null, so the method falls through to the parent.
            origin = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin"));
        } catch (Exception e) {
            //if we reach this point the origin is not defined and it is not possible to determine the MetadataItemInfoFactory
        }
        if (StringUtil.isNotNullNorEmpty(origin)) {
            MetadataItemInfoFactory factory = originBasedMetadataItemInfoFactory.get(origin);
            if (factory != null) {
                return factory.getMetadataInfo(item, columnName, loc);
            }
        }
        return super.getMetadataInfo(item, columnName, loc);
    }

    protected MediaMetadata createMediaMetadata() {
        return new FileMetadata();
    }

    @Override
    public NumberOfItemToImport getNumberOfItemsToImportOnFirstScan() {
        // No items are imported on the first scan of this source.
        return NumberOfItemToImport.createInstanceForNoItems();
    }

    public boolean isSourcePlayable() {
        return true;
    }

    public Widget createSourceDetailedWidget() {
        return new FileFullView();
    }

    /**
     * Returns the widget used to show a preview of a file during
     * selective upload.
     */
    public Widget createSourceSelectiveUploadWidget() {
        return new AndroidFileSelectiveUploadView();
    }
    
    /**
     * For file items we always offer the user the possibility to choose the download location. 
     */
    public boolean getForceSelectionOfDownloadLocation() {
        return true;
    }    

    /**
     * Returns whether the source supports casting items to TV.
     */
    public boolean supportsItemCast() {
        return false;
    }

    public ThumbnailsGridView.LayoutType getLayoutTypeDefault() {
        return ThumbnailsGridView.LayoutType.List;
    }

    /**
     * These three creators all return null, so this source produces no thumbnail, preview or
     * provider thumbnail images.
     */
    public ThumbnailCreationInfo createThumbnail(Tuple item,
                                                 boolean isLocal,
                                                 ThumbnailCreationInfo dest) {
        return null;
    }

    public ThumbnailCreationInfo createPreview(Tuple item,
                                               boolean isLocal,
                                               ThumbnailCreationInfo dest) {
        return null;
    }

    public ThumbnailCreationInfo createThumbnailFromMediaProvider(Tuple rawContact, ThumbnailCreationInfo info) {
        return null;
    }

    public MediaOrderedView createDetailedMediaOrderedView(Table table) {
        // Detail views of this source order items by modification date, built from the given
        // table, this plugin and the inherited controller.
        return new ModificationDateOrderedView(table, this, controller);
    }
    
    /**
     * Returns whether the source supports the post to family hub feature
     */
    public boolean getSupportsPostToFamilyHub() {
        return true;
    }
    
    @Override
    public boolean supportsExcludedItems() {
        return false;
    }

    @Override
    protected long getMaxItemSize() {
        // The size limit is read from the inherited customization rather than fixed in this class.
        return customization.getMaxAllowedFileSizeForItems();
    }

    @Override
    public String getDefaultStoreToDirectory() {
        // Uses the local default directory of the "file" media type plugin, passed through the
        // inherited checkDirectory.
        File directory = MediaTypePluginManager.getMediaTypePlugin("file").getLocalDefaultDirectory();
        return checkDirectory(directory);
    }

    @Override
    public Vector<String> getStoreToDirectories() {
        // Only one location is offered, the default directory, so the capacity is set to 1.
        Vector<String> directories = new Vector<String>(1);
        directories.add(getDefaultStoreToDirectory());
        return directories;
    }

    @Override
    public Collection<ExtensionsFilter> getExtensionsFilters() {
        List<ExtensionsFilter> list = new ArrayList<ExtensionsFilter>();
        // The customization from the Controller singleton is cast to AndroidCustomization; a
        // different customization type would make this throw ClassCastException. Each filter pairs
        // a localized label, a search icon and an array of extensions from resources, and the list
        // keeps the order in which they are added.
        AndroidCustomization c = (AndroidCustomization)Controller.getInstance().getCustomization();
        list.add(new ExtensionsFilter(c.readString(R.string.filter_by_extension_pdf),
            R.drawable.search_pdf, c.readStringArray(R.array.extensions_pdf)));
        list.add(new ExtensionsFilter(c.readString(R.string.filter_by_extension_document),
                R.drawable.search_documents, c.readStringArray(R.array.extensions_document)));
        list.add(new ExtensionsFilter(c.readString(R.string.filter_by_extension_presentation),
                R.drawable.search_presentation, c.readStringArray(R.array.extensions_presentation)));
        list.add(new ExtensionsFilter(c.readString(R.string.filter_by_extension_spreadsheet),
                R.drawable.search_excel, c.readStringArray(R.array.extensions_spreadsheet)));
        list.add(new ExtensionsFilter(c.readString(R.string.filter_by_extension_media),
                R.drawable.search_media, c.readStringArray(R.array.extensions_media)));
        list.add(new ExtensionsFilter(c.readString(R.string.filter_by_extension_text),
                R.drawable.search_text, c.readStringArray(R.array.extensions_text)));
        list.add(new ExtensionsFilter(c.readString(R.string.filter_by_extension_webpage),
                R.drawable.search_webpage, c.readStringArray(R.array.extensions_webpage)));
        list.add(new ExtensionsFilter(c.readString(R.string.filter_by_extension_archive),
                R.drawable.search_archive, c.readStringArray(R.array.extensions_archive)));
        return list;
    }
}
