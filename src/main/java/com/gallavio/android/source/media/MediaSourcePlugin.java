package com.gallavio.android.source.media;

import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.activities.SourceSelectionFragment;
import com.gallavio.android.activities.adapter.FoldersRVAdapter;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.ServiceImportRescheduleStrategyProvider;
import com.gallavio.client.engine.BlackListedItemMessage;
import com.gallavio.client.engine.BlackListedItemMessageHandler;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginContentResolver;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.DigitalLifeItemInfoFactory;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.local.DefaultLocalTwinDetectionPolicy;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.local.LocalTwinDetectionPolicy;
import com.gallavio.client.source.local.LocalUpdateDetectionPolicy;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.origin.OriginMetadataHandler;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.NumberOfItemToImport;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.joda.time.DateTime;

/**
 * Base source plugin class for all media management sources.
 */
public abstract class MediaSourcePlugin extends AndroidSourcePlugin implements ThumbnailsFactory, LocalItemMetadataFiller, MetadataItemInfoFactory {

    private static final String TAG_LOG = MediaSourcePlugin.class.getSimpleName();
    
    // Invalid metadata limit defined as 5 seconds after January 01, 1970, 00:00:00 GMT.
    protected final long INVALID_CREATION_DATE_LIMIT = 5000;

    /**
     * Never reassigned. The getter returns this same list, so all callers share and mutate one
     * instance.
     */
    private ArrayList<Tuple> initialImportItems = new ArrayList<>();

    /**
     * The info for each directory that we are monitoring.
     */
    private Vector<String> monitoredDirectories = null;

    /**
     * Creates a new instance of <code>MediaSourcePlugin</code>.
     *
     * @param pluginId the plugin unique id
     * @param name the plugin's name
     */
    public MediaSourcePlugin(int pluginId, String name) {
        super(pluginId, name);
    }

    /**
     * Initialize the media sync source
     *
     * @param sc the source configuration
     */
    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        MediaTracker tracker = new MediaTracker(getMetadataTable(), getExcludedMetadataTable());
        // getDirectoriesToMonitor() here builds and caches the monitored directory list.
        GallavioMediaSyncSource syncSource = new GallavioMediaSyncSource(sc, 
                tracker, 
                getThumbnailsDirectory(),
                getTempDirectory(),
                getDirectoriesToMonitor(),
                getSapiMediaTypes(),
                computeSortOrder(),
                getMediaMetadata(),
                getFolders(),
                getOriginMetadataHandler(),
                controller);
        return syncSource;
    }
    
    @Override
    public String getLabelCoverMediaType() {
        // The first SAPI media type, or null when there are none.
        if (getSapiMediaTypes() != null && !getSapiMediaTypes().isEmpty()) {
            return getSapiMediaTypes().firstElement();
        }
        return null;
    }

    protected OriginMetadataHandler getOriginMetadataHandler() {
        // Created once and reused afterwards.
        if(originMetadataHandler == null) {
            originMetadataHandler = new OriginMetadataHandler(this, getSupportedOrigins());
        }
        return originMetadataHandler;
    }
    
    @Override
    public MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple item) {
        return new DigitalLifeItemInfoFactory(this, controller.getRefreshablePluginManager().getFamilyPlugin().getFamilyItemsMetadata());
    }

    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String placeTaken, Localization localization) {
        return TupleUtils.getBasicMetadataInfo(item, localization);
    }

    @Override
    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        return ((GallavioMediaSyncSource) getSyncSource()).createItemPreviewDownloader(item);
    }

    @Override
    public void init(Controller c) {
        // Must run first, because the steps below use controller.
        super.init(c);
        mediaScanner = new MediaScanner(this, controller);

        Table metadataTable = getMetadataTable();
        Table excludedMetadataTable = getExcludedMetadataTable();
        
        // Register the global metadata observers for this source
        MetadataBusProxy busProxy = new MetadataBusProxy(this, metadataTable);
        // The metadata table gets a prioritized observer, the excluded table an ordinary one.
        metadataTable.registerPrioritizedObserver(busProxy);

        MetadataBusProxy excludedBusProxy = new MetadataBusProxy(this, excludedMetadataTable);
        excludedMetadataTable.registerObserver(excludedBusProxy);

        // Must follow getMetadataTable() above. That call creates mediaMetadata, which
        // initPrivateDataDirectory reads directly without the lazy getter.
        initPrivateDataDirectory();

        // Subclasses may return null here. Every use of mediaStorageHandler in this path checks
        // for null.
        mediaStorageHandler = createMediaStorageHandler();
        if(mediaStorageHandler != null) {
            mediaStorageHandler.startFileStorageMonitor();
        }
        // The media store rows of the source are watched too, so that a new local item starts a
        // push sync after the client-to-server push delay
        for (Uri uri : AndroidMediaContentResolver.getURIByRefreshablePlugin(this)) {
            new AutoSyncServiceHandler(getAppContext()).startMonitoringUri(uri.toString(), getId());
        }

        blackListedItemMessageHandler = new BlackListedItemMessageHandler(this, controller);
        // Register the global black listed item message observers
        BusService.registerMessageHandler(BlackListedItemMessage.class, blackListedItemMessageHandler);
        
        // With no sync source the strategy stays null, and so does
        // getSyncTaskRescheduleStrategy().
        if(getSyncSource() != null) {
            serviceImportRescheduleStrategy = new ServiceImportRescheduleStrategyProvider(controller.getServicesImportMonitor(), getSapiMediaTypes());
        }
        
        // Opening and closing each table once makes them exist before first use. A failure here is
        // only logged, and init continues.
        try {
            metadataTable.open();
            metadataTable.close();
            
            excludedMetadataTable.open();
            excludedMetadataTable.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to create metadata tables", ex);
        }
    }

    /**
     * Initialize the private data directory for this source.
     */
    public void initPrivateDataDirectory() {
        if (Log.isLoggable(Log.TRACE) == true) {
            Log.trace(TAG_LOG, "initPrivateDataDirectory");
        }
        // Reset the metadata thumbnail path if the data directory is not found
        //
        try {

            // Handle the scenario where the SD Card has been removed and then reinserted, then
            // the thumbnails folder would be missing.
            String dd = getThumbnailsDirectory();
            FileAdapter dataDir = new FileAdapter(dd);

            // A missing directory only means lost data when the card is actually there. Without
            // the card nothing is reset.
            if (PlatformFactory.createFileSystemInfo().isSDCardAvailable()) {

                if (dataDir.exists() == false) {

                    // The private directory is no longer there and we need to reset the folder
                    //
                    resetMetadataThumbnailsPath(mediaMetadata.getMetadataTable());
                    resetMetadataThumbnailsPath(mediaMetadata.getExcludedMetadataTable());
                }
            } else {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "SD Card is currently not available");
                }
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Cannot check metadata integrity", t);
        }

        // Runs whether or not the card is available. Failures are logged and creation is retried
        // on a later call.
        try {
            FileAdapter thumbsDir = new FileAdapter(getThumbnailsDirectory());
            if (thumbsDir.exists() == false) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating data directory " + thumbsDir.getDirectoryPath());
                }
                thumbsDir.mkdirs();
            }

            FileAdapter tempDir = new FileAdapter(getTempDirectory());
            if (tempDir.exists() == false) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating temp directory " + tempDir.getDirectoryPath());
                }
                tempDir.mkdirs();
            }

        } catch (IOException ioe) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot create data or temp directory, will retry later", ioe);
            }
        }
    }

    private void resetMetadataThumbnailsPath(Table metadata) {
        if (Log.isLoggable(Log.TRACE) == true) {
            Log.trace(TAG_LOG, "resetMetadataThumbnailsPath");
        }
        QueryResult qr = null;
        try {
            metadata.open();
            QueryFilter queryFilter = new QueryFilter();
            queryFilter.setProjection(new String[]{"id", "thumbnail_path", "preview_path"});
            qr = metadata.query(queryFilter);
            while(qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                int thumbIdx = item.getColIndexOrThrow("thumbnail_path");
                int previewIdx = item.getColIndexOrThrow("preview_path");
                String thumbPath = item.getStringFieldOrNullIfUndefined(thumbIdx);
                String previewPath = item.getStringFieldOrNullIfUndefined(previewIdx);

                // Update item if changed
                Tuple updated = null;
                if (thumbPath != null && thumbPath.startsWith("file://")) {
                    // The new row carries only the key and the fields set on it. An empty string
                    // marks the path as absent.
                    updated = metadata.createNewRow((Long) item.getKey());
                    updated.setField(thumbIdx, "");
                }
                if (previewPath != null && previewPath.startsWith("file://")) {
                    if (updated == null) {
                        updated = metadata.createNewRow((Long) item.getKey());
                    }
                    updated.setField(previewIdx, "");
                }

                if (updated != null) {
                    metadata.update(updated);
                }

            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "cannot reset metadata thumbnails path", ex);
        } finally {

            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception e) {
                    //ignore
                }
            }
            try {
                metadata.close();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Create an event listener to monitor the storage card
     * @return the storage handler
     */
    protected MediaStorageHandler createMediaStorageHandler() {
        return new MediaStorageHandler(getAppContext(), this);
    }

    @Override
    protected SourceConfig createSourceConfig() {

        SourceConfig sc = new SourceConfig(getTag(), "application/*", getTag());
        sc.setEncoding("none");
        sc.setSyncMode(200);
        SapiSyncAnchor anchor = new SapiSyncAnchor();
        sc.setSyncAnchor(anchor);
        return sc;
    }

    @Override
    protected RefreshablePluginConfig setupSourcePluginConfig(SourceConfig sc) {
        MediaSourcePluginConfig config = new MediaSourcePluginConfig(this, customization, configuration);
        config.load(sc);
        // Taken from getMaxItemSize(), which is 0 unless a subclass overrides it.
        config.setMaxItemSize(getMaxItemSize());
        return config;
    }

    /**
     * @return true, as all the media sources are media-oriented
     */
    @Override
    public boolean isMedia() {
        return true;
    }
    
    protected long getMaxItemSize() {
        return 0L;
    }
    
    /**
     * Creates and returns an adapter that can be used to show the folder list.
     *
     * @return the folders adapter
     */
    public FoldersRVAdapter createFoldersAdapter(FolderViewFactory folderViewFactory,
            FolderViewBinder folderViewBinder,
            Table folders) {
        return new FoldersRVAdapter(folderViewFactory, folderViewBinder, folders);
    }

    /**
     * Returns the private storage directory for the current source
     */
    public String getPrivateDirectory() {
        // With private data directory "/data/app" and tag "pictures" this gives
        // "/data/app/pictures".
        StringBuffer dataDirectory = new StringBuffer();
        dataDirectory.append(AndroidUtils.getPrivateDataDirectory()).append(FileAdapter.getFileSeparator()).append(getTag());
        return dataDirectory.toString();
    }

    /**
     * Returns the thumbnails storage directory for the current source
     */
    public String getThumbnailsDirectory() {
        StringBuffer directory = new StringBuffer(getPrivateDirectory());
        // With the example above: "/data/app/pictures/.thumbnails".
        directory.append(FileAdapter.getFileSeparator()).append(".thumbnails");
        return directory.toString();
    }


    /**
     * Returns the temporary storage directory for the current source
     */
    @Override
    public String getTempDirectory() {
        StringBuffer tempDirectory = new StringBuffer();
        // Unlike the thumbnails directory, this is not under getPrivateDirectory(). With the
        // example above: "/data/app/.tmp/pictures".
        tempDirectory.append(AndroidUtils.getPrivateDataDirectory()).append(FileAdapter.getFileSeparator()).
        append(".tmp").append(FileAdapter.getFileSeparator()).
        append(getTag());
        return tempDirectory.toString();
    }

    @Override
    public MediaSourcePluginScanner getMediaScanner() {
        return mediaScanner;
    }

    public MediaStorageHandler getMediaStorageHandler() {
        return mediaStorageHandler;
    }

    @Override
    public void reset() {
        super.reset();

        // Directories are emptied before the tables are reset. Each step logs its own failures, so
        // one failing step does not stop the others.
        resetDirectory(getThumbnailsDirectory());
        resetDirectory(getTempDirectory());

        resetTable(getMetadataTable());
        resetTable(getExcludedMetadataTable());
    }

    /**
     * Walks the path prefix by prefix, creating any that are missing. Only the last directory has
     * its entries deleted, one by one, and a failure on one file is logged and the rest are still
     * tried. Prefixes of length 0 or 1 are skipped.
     */
    private void resetDirectory(String directory) {
        try {
            String comps[] = StringUtil.split(directory, "" + FileAdapter.getFileSeparator());
            StringBuffer currDir = new StringBuffer();
            for (int i = 0; i < comps.length; ++i) {
                String comp = comps[i];
                if (currDir.length() > 0) {
                    currDir.append(FileAdapter.getFileSeparator());
                }
                currDir.append(comp);
                String dir = currDir.toString();
                if (dir.length() > 1) {
                    FileAdapter d = new FileAdapter(dir);
                    if (!d.exists()) {
                        d.mkdirs();
                    } else {
                        if (i == comps.length - 1) {
                            Enumeration files = d.list(false);
                            while (files.hasMoreElements()) {
                                String f = (String) files.nextElement();
                                FileAdapter fi = new FileAdapter(dir + FileAdapter.getFileSeparator() + f);
                                try {
                                    fi.delete();
                                    fi.close();
                                } catch (IOException ioe) {
                                    Log.error(TAG_LOG, "Cannot remove file ", ioe);
                                }
                            }
                        }
                    }
                    d.close();
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot reset directory: " + directory, ex);
        }
    }

    /**
     * Open and reset failures are logged. Close is always attempted, and its failure is ignored.
     */
    private void resetTable(Table table) {
        try {
            try {
                table.open();
                table.reset();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Cannot reset table: " + table.getName(), ex);
            }
        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * @return the storage table for the metadata
     */
    @Override
    public Table getMetadataTable() {
        return getMediaMetadata().getMetadataTable();
    }

    @Override
    public Table getExcludedMetadataTable() {
        return getMediaMetadata().getExcludedMetadataTable();
    }
    
    /**
     * @return the media metadata, created on first use
     */
    @Override
    public MediaMetadata getMediaMetadata() {
        // Created on first use, keyed by the source tag, and reused afterwards.
        if (mediaMetadata == null) {
            mediaMetadata = createMediaMetadata();
        }
        return mediaMetadata;
    }

    protected MediaMetadata createMediaMetadata() {
        return new MediaMetadata(getTag());
    }

    /**
     * Create the item thumbnail and return a thumbnailCreationInfo object.
     *
     * @param item the metedata item
     * @param isDigitalLife true if the creation is for a digital life entry, false if it is for a
     * intersection entry
     * @param thumbInfo object with the creation thumbnail information
     * @return object with the creation thumbnail information
     */
    @Override
    public ThumbnailCreationInfo createThumbnail(Tuple item, boolean isDigitalLife, ThumbnailCreationInfo thumbInfo) {
        // A null argument is replaced by a new info object, so the result is never null.
        if (thumbInfo == null) {
            thumbInfo = new ThumbnailCreationInfo(null);
        }
        long itemId = item.getLongField(item.getColIndexOrThrow("id"));
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
        String mediaType = item.getStringField(item.getColIndexOrThrow("media_type"));

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createThumbnail for item " + itemPath);
        }

        // If the path refer to a local resource, get the real path and use it.
        if (itemPath.startsWith("file://") == true) {
            // Media utilities take a plain file system path, not a URI.
            itemPath = itemPath.substring("file://".length());
        }

        StringBuffer id = new StringBuffer();
        id.append(itemId);
        if (isDigitalLife == false) {
            // Ids are per table, so item 42 gets thumbnail name "42" from the metadata table and
            // "42_excluded" from the excluded table. Without the suffix the two files would
            // overwrite each other.
            id.append("_excluded"); // We append the excluded tag to avoid conflicts
        }
        
        GallavioMediaSyncSource ffss  = ((GallavioMediaSyncSource)getSyncSource());
        String thumbFileName = ffss.composeThumbnailFullName(id.toString());

        Dimension preferredSize = controller.getMediaUtils().getPreferredThumbnailDimension();
        thumbInfo.setFilePath(thumbFileName);

        if (createThumbnail(mediaType, itemPath, preferredSize.getW(), preferredSize.getH(), false, thumbInfo)) {
            // The thumbnail was created successfully
            thumbInfo.setFilePath("file://" + thumbFileName); // We must change the path because by default we assume the full path
                                                              // but in this case we want to use the file:// URI format
        }
        return thumbInfo;
    }

    /**
     * This method use the Android default MediaProvider Thumbnail, if it exists, creating a special path so that the rendered knows how to convert it
     * back to a uri. The path processed by android is in the form: provider://id where id is the location of the thumb on the specific database.
     * 
     * The LT15i model is not supported and gets a null result.
     */
    @Override
    public ThumbnailCreationInfo createThumbnailFromMediaProvider(Tuple item, ThumbnailCreationInfo thumbnailCreationInfo) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createThumbnailFromMediaProvider");
        }
        if (!"LT15i".equalsIgnoreCase(devInfo.getDeviceModel())) {
            AndroidMediaUtils mediaUtils = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
        
            String mediaType = item.getStringField(item.getColIndexOrThrow("media_type"));
            MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);
            Uri providerUri = (Uri) mediaTypePlugin.getMediaProviderUri();
            
            long itemProviderId = mediaUtils.getMediaItemIdFromProvider(providerUri, MediaMetadataUtils.getItemPath(item));
            // -1 means the item was not found in the media provider.
            if (itemProviderId != -1) {

                // Now check if a thumbnail exists in the provider for the id
                Uri thumbnailsProviderUri = (Uri) mediaTypePlugin.getThumbnailsProviderUri();
                String thumbnailsProviderItemIdColumn = mediaTypePlugin.getThumbnailsProviderItemIdColumn();
                String thumbnailsProviderDataColumn = mediaTypePlugin.getThumbnailsProviderDataColumn();

                String mediaProviderThumbnailPath = mediaUtils.getMediaProviderThumbnailPath(itemProviderId, thumbnailsProviderUri, thumbnailsProviderItemIdColumn, thumbnailsProviderDataColumn);
                if (mediaProviderThumbnailPath != null) {
                    // Only provider thumbnails with the .jpg extension are used
                    if ((mediaProviderThumbnailPath.endsWith(".jpg") == true)){
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Using media provider thumbnail");
                        }
                        thumbnailCreationInfo.setFilePath("provider://" + itemProviderId);
                    }
                } //end if(mediaProviderThumbnailPath != null)
            } // end  if (itemProviderId != -1)
        } else {
            thumbnailCreationInfo = null;
        }
        return thumbnailCreationInfo;
    }

    /**
     * Create the preview for the item and return a preview creation info object.
     *
     * @param item the metedata item
     * @param isDigitalLife true if the creation is for a digital life entry, false if it is for a
     * intersection entry
     * @param previewCreationInfo object with the creation preview information
     * @return object with the creation preview information
     */
    @Override
    public ThumbnailCreationInfo createPreview(Tuple item, boolean isDigitalLife, ThumbnailCreationInfo previewCreationInfo) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createPreview");
        }

        long itemId = item.getLongField(item.getColIndexOrThrow("id"));
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
        String mediaType = item.getStringField(item.getColIndexOrThrow("media_type"));

        // If the path refer to a local resource, get the real path and use it.
        if (itemPath.startsWith("file://") == true) {
            itemPath = itemPath.substring("file://".length());
        }

        StringBuffer id = new StringBuffer();
        id.append(itemId);
        if (isDigitalLife == false) {
            id.append("_excluded"); // We append the excluded tag to avoid conflicts
        }
        
        GallavioMediaSyncSource ffss = ((GallavioMediaSyncSource) getSyncSource());
        String previewFileName = ffss.composePreviewFullName(id.toString());
        Dimension preferredSize = controller.getMediaUtils().getPreferredPreviewDimension();
        // Unlike createThumbnail, a null previewCreationInfo is not replaced, so callers must pass
        // one.
        previewCreationInfo.setFilePath(previewFileName);
        boolean previewCreated = this.createThumbnail(mediaType, itemPath, preferredSize.getW(), preferredSize.getH(), false, previewCreationInfo);
        if (previewCreated) {
            // The preview was created successfully
            previewCreationInfo.setFilePath("file://" + previewFileName); // We must change the path because by default we assume the full path
            // but in this case we want to use the file:// URI format
        }
        return previewCreationInfo;
    }


    /**
     * Provides basic implementation of file metadata to metadata filling. Calls  {@link MediaTypePlugin#fillItemWithMetadata} method
     * to let subclasses to proessed metadata based on their media type.
     */
    @Override
    public final MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isNewItem, boolean contentUpdated) {
        // We need to split the metadata extraction and to leave to the base class
        // the file management operations.
        if (isNewItem == true) {
            // First we reset the status field
            item.setField(item.getColIndexOrThrow("thumbnail_path"), "");
            item.setField(item.getColIndexOrThrow("preview_path"), "");
            item.setField(item.getColIndexOrThrow("item_remote_url"), "");
            // Set only for new items, so later rescans never overwrite the creation date.
            item.setField(item.getColIndexOrThrow("creation_date"), getCreationDate(file));
            item.setField(item.getColIndexOrThrow("upload_content_status"), MediaMetadata.ITEM_NOT_UPLOADED);
            item.setField(item.getColIndexOrThrow("synchronized"), 0L);
            item.setField(item.getColIndexOrThrow("deleted"), 0L);
            item.setField(item.getColIndexOrThrow("mime"), getMimeType(file));
            // The offline folder's id, or -1 when there is none.
            item.setField(item.getColIndexOrThrow("parent_folder_id"), getParentFolderId());
        }

        // dirty_content is raised only here and never cleared by this method. Metadata-only
        // changes leave it as it was.
        if (isNewItem || contentUpdated) {
            // Mark the content as dirty for new or updated files
            item.setField(item.getColIndexOrThrow("dirty_content"), 1L);
        }

        // Refreshed on every call, whether the item is new or not.
        item.setField(item.getColIndexOrThrow("name"), file.getName());
        item.setField(item.getColIndexOrThrow("item_path"), "file://" + file.getPath());
        item.setField(item.getColIndexOrThrow("last_modified"), file.lastModified());
        item.setField(item.getColIndexOrThrow("modification_date"), file.lastModified());
        item.setField(item.getColIndexOrThrow("size"), file.length());
        item.setField(item.getColIndexOrThrow("dirty"), 1L);
        item.setField(item.getColIndexOrThrow("item_remote_dirty"), 0L);

        // Here we need to get the media type for the file (i.e. audio/video/image) and
        // get the media type plugin for this type, which fills in the type specific metadata
        //
        String mediaType = MediaTypePluginManager.getFileMediaType(file);
        item.setField(item.getColIndexOrThrow("media_type"), mediaType);
        MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);

        MetadataCommittedCallback fillItemWithMetadataCallback = mediaTypePlugin.fillItemWithMetadata(item, file, isNewItem, contentUpdated, this);
        return fillItemWithMetadataCallback;
    }

    /**
     * Picks the plugin by media type. Both callers in this class pass cropToSquare as false.
     */
    protected boolean createThumbnail(String mediaType, String inFile, int width, int height, boolean cropToSquare, ThumbnailCreationInfo thumbnailCreationInfo) {
        MediaUtils utils = PlatformFactory.createMediaUtils();
        MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);
        return mediaTypePlugin.createThumbnail(utils, inFile, width, height, cropToSquare, thumbnailCreationInfo);
    }

    /**
     * By default no items are imported on the first scan. Subclasses override this.
     */
    public NumberOfItemToImport getNumberOfItemsToImportOnFirstScan() {
        return NumberOfItemToImport.createInstanceForNoItems();
    }

    public ArrayList<Tuple> getInitialImportItems() {
        return initialImportItems;
    }

    /**
     * Returns distinct ids of metadata items whose guid is a member of the given label. The result
     * schema holds only "id". Neither table is closed here because the returned cursor reads from
     * them. Any failure returns null.
     */
    public CursorQueryResult getItemsOfOtherUsersForLabel(long labelId) {
        Log.debug(TAG_LOG, () -> "Get items of other users for label " + labelId + " and source " + getTag());
        CursorQueryResult result;
        String userIdCurrentUser = new ProfileHelper(controller).getProfileModel().getUserid();
        String [] columns = new String[1];
        columns[0] = "id";
        try {
            SQLiteTable table = (SQLiteTable) getMetadataTable();
            table.open();
            SQLiteTable membershipTable = (SQLiteTable) controller.getLabels().getLabelsMemberShipTable();
            membershipTable.open();
            
            //build the query
            StringBuffer selection = new StringBuffer();
            selection.
                    append("(").
                    append(String.format("%s.%s", table.getName(), "owner")).
                    append(" <> NULL ").//this is the case for local items
                    
                    append(" OR ").
                    append(String.format("%s.%s", table.getName(), "owner")).
                    append(String.format(" <> \"%s\") ",userIdCurrentUser)).append(" AND ");
            selection.append(String.format("%s.%s", table.getName(), "guid")).
                    append(" IN (SELECT ").append(String.format("%s.%s", membershipTable.getName(), "item_guid")).
                    append(" FROM ").append(String.format(" %s ", membershipTable.getName())).
                    append(" WHERE ").append(String.format("%s.%s", membershipTable.getName(), "label_id")).
                    append(String.format(" = %s) ", labelId));
            Cursor innercursor = table.rawQuery(new String[]{table.getName() + ".id"} , null , selection.toString(), null, //selection statement
                    table.getName() , //table
                    null, //group by
                    null, //having
                    null, //order by
                    null, //limit
                    true); //distinct
            result = new CursorQueryResult(innercursor, table.getSchema().createSubSchema(columns));
        } catch (Exception ex){
            Log.error(TAG_LOG, () -> "Error querying the DB to get the items of the other users for a specific label" , ex);
            result = null;
        }
        return result;
    }

    @Override
    public CursorQueryResult getItemsWithSameCreationDate(DateTime creationDate) {
        // Matches the creation date to the exact millisecond. Only local items (owner null) and
        // items of the current user are returned. The table stays open for the returned cursor.
        Log.debug(TAG_LOG, () -> "Loading items with same creation date: " + creationDate.getMillis());

        CursorQueryResult result;
        String userIdCurrentUser = new ProfileHelper(controller).getProfileModel().getUserid();
        Cursor innerCursor = null;
        SQLiteTable table = (SQLiteTable) getMetadataTable();
        String tableName = table.getName();

        StringBuilder selection = new StringBuilder();
        //Select only data of the current user
        selection.
            append("(").
            append(String.format("%s.%s", tableName, "owner")).
            append(" IS NULL ").//this is the case for local items
            append(" OR ").
            append(String.format("%s.%s", tableName, "owner")).
            append(String.format(" = \"%s\") ", userIdCurrentUser)).append(" AND ");
        //Filter for creation date
        selection.
            append(String.format("%s.%s", tableName, "creation_date")).
            append(" = ").append(creationDate.getMillis());
        StringBuilder order = new StringBuilder();
        order.append(String.format("%s.%s DESC", tableName, "creation_date"));

        try {
            table.open();
            innerCursor = table.rawQuery(null, // columns
                    null,
                    selection.toString(), // selection
                    null,
                    tableName, // table
                    null, // groupBy
                    null, // having
                    order.toString(), // orderBy
                    null, // limit
                    true); // distinct
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Failed to attach table", ex);
        }

        result = new CursorQueryResult(innerCursor, table.getSchema());

        return result;
    }

    @Override
    public CursorQueryResult getLabelsForSource(String[] origins, LinkedHashMap<String, Boolean> orderBy,
                                                String limit, boolean includeJoinedCollaborativeLabel) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, () -> "Loading labels for source " + getTag());
        }
        
        Cursor innercursor = null;
        CursorQueryResult result;
        Labels labels = controller.getLabels();
        SQLiteTable table = (SQLiteTable) labels.getTable();
        SQLiteTable membershipTable = (SQLiteTable) labels.getLabelsMemberShipTable();
        String tableName = table.getName();
        // The selection comes from Labels. Grouping on label_id yields one row per label.
        String selection = labels.createMembershipAndMetadataSelection(origins, getLabelType(), includeJoinedCollaborativeLabel);
        try {
            table.open();
            membershipTable.open();
            innercursor = table.rawQuery(null, //columns
                    null,
                    selection, // selection
                    null,
                    tableName + ", " + membershipTable.getName(), //table
                    membershipTable.getName() + ".label_id", //groupby
                    null, //having
                    Labels.computeSortOrder(tableName , orderBy), //order by
                    limit, //limit
                    true); //distinct
            // Positions the cursor on the first row before it is wrapped.
            innercursor.moveToFirst();
        } catch (Exception ex){
            Log.error(TAG_LOG, () -> "Failed to attach table", ex);
        } finally{
            table.close();
            membershipTable.close();
        }
        result = new CursorQueryResult(innercursor, table.getSchema());
        return result;
    }

    /**
     * The EXIF DateTime is normalised before parsing. "2020:05:01 12:30:45" loses its colons to
     * give "20200501 123045", apostrophes are dropped, and the space becomes "T", so DateUtil
     * receives "20200501T123045". Without EXIF data, or if anything throws, the file's last
     * modified time is kept.
     */
    private Object getCreationDate(File file) {
        Calendar cal;
        // Default to the last modified date
        //
        long creationDate = file.lastModified();
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            if (exif != null && exif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                cal = DateUtil.parseDateTime(StringUtil.
                        replaceAll(StringUtil.
                        replaceAll(StringUtil.
                        replaceAll(exif.getAttribute(ExifInterface.TAG_DATETIME), ":", ""), "'", ""), " ", "T"));
                // EXIF information does not have the milliseconds
                //
                cal.set(Calendar.MILLISECOND, 0);
                creationDate = cal.getTime().getTime();
            }
        } catch (Exception e) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot parse EXIF creation date " + file.lastModified());
            }
        }
        
        // This also catches EXIF dates at or near the epoch. If lastModified itself is below the
        // limit, it is still returned unchanged.
        if (creationDate < INVALID_CREATION_DATE_LIMIT) {
            // If the creation date is invalid (< INVALID_CREATION_DATE_LIMIT) we use last modified for
            // the creation
            //
            creationDate = file.lastModified();
        }
        return creationDate;
    }

    private String getMimeType(File file) {
        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
        return mimeTypeMap.getMimeTypeFromExtension(mimeTypeMap.getFileExtensionFromUrl(file.getName()));
    }

    private Long getParentFolderId() {
        Folder offlineFolder = getFolders().retrieveOfflineFolder();
        // -1 stands for "no offline folder".
        return (offlineFolder != null) ? offlineFolder.getId() : -1L;
    }

    /**
     * Override this method to specify directories to scan looking for items to import in the
     * local metadata.
     *
     * @return the list of directories.
     */
    public Vector<String> getDirectoriesToScan() {
        // Returns a new, empty vector on each call. getDirectoriesToMonitor keeps the returned
        // instance and adds to it, so overrides must return a mutable vector.
        return new Vector<String>();
    }

    /**
     * Override this method to specify directories to look looking changes.
     *
     * @return the list of directories.
     */
    public Vector<String> getDirectoriesToMonitor() {
        // We keep this status in memory so once we have done a computation we
        // don't want to redo it.
        if (monitoredDirectories == null) {

            //
            // Get the directories to scan then adds to them the directory referenced by
            // metadata items
            //
            monitoredDirectories = getDirectoriesToScan();

            QueryResult res = null;
            Table metadataTable = getMetadataTable();
            try {
                metadataTable.open();

                QueryFilter queryFilter = new QueryFilter();
                queryFilter.setProjection(new String[]{"name",
                            "size",
                            "item_path"});
                res = metadataTable.query(queryFilter);

                while (res.hasMoreElements()) {
                    Tuple tuple = res.nextElement();
                    addToMonitoredDirectoryForItem(tuple);
                }
            } catch (IOException ioe) {
                //ignore

            } finally {
                try {
                    res.close();
                } catch (Exception e) {
                    //ignore
                }
                try {
                    metadataTable.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        return monitoredDirectories;
    }

    private void addToMonitoredDirectoryForItem(Tuple item) {
        String filePath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        if (filePath != null) {
            if (filePath.startsWith("file://")) {
                File metadataFile = new File(filePath.replace("file://", ""));
                addParentToMonitoredDrectory(metadataFile, false);
            }

        }
    }

    /**
     * Unlike the private variant, this restarts the storage monitor whenever a new parent is
     * added.
     */
    public void addParentToMonitoredDrectory(File metadataFile) {
        addParentToMonitoredDrectory(metadataFile, true);
    }

    /**
     * Duplicate check: the file name is joined to each monitored directory and the canonical paths
     * are compared. For "/sdcard/DCIM/a.jpg" with "/sdcard/DCIM" monitored, the paths match and
     * nothing is added. The legacy emulated conversion lets different aliases of the same storage
     * compare equal.
     */
    private void addParentToMonitoredDrectory(File metadataFile, boolean startMonitor) {
        if (Log.isLoggable(Log.DEBUG)){
            Log.debug(TAG_LOG, "Finding parent of " + metadataFile.getPath() + metadataFile.getName() + " and adding to monitored directories");
        }
        
        try {
            String metadataFileCanonicalPath = 
                    MediaMetadataUtils.convertToLegacyEmulatedPath(metadataFile.getCanonicalPath());
            // Reads the field directly, so getDirectoriesToMonitor must have filled it first.
            for (String monitoredDirectory : monitoredDirectories) {
                File localFile = new File(monitoredDirectory, metadataFile.getName());
                String localFileCanonicalPath = 
                        MediaMetadataUtils.convertToLegacyEmulatedPath(localFile.getCanonicalPath());
                if (metadataFileCanonicalPath.equals(localFileCanonicalPath)) {
                    return;                
                }
            }
            
            // Only existing files add their parent, and the parent path is stored as given, not in
            // canonical form.
            if (metadataFile.exists()) {
                monitoredDirectories.add(metadataFile.getParent());
                if (startMonitor && mediaStorageHandler != null) {
                    mediaStorageHandler.startFileStorageMonitor();
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to add monitored directory", ex);
        }
    }

    @Override
    public void startFileStorageMonitorForItems(Collection<Tuple> items) {
        for (Tuple item : items) {
            addToMonitoredDirectoryForItem(item);
        }

        if (mediaStorageHandler != null) {
            mediaStorageHandler.startFileStorageMonitor();
        }
    }

    @Override
    public void startFileStorageMonitorForDirectory(String directory) {
        // Directories that do not exist are ignored.
        File directoryFile = new File(directory);
        if (directoryFile.exists()) {
            try {
                String directoryFileCanonicalPath = MediaMetadataUtils.convertToLegacyEmulatedPath(directoryFile.getCanonicalPath());
                
                for (String monitoredDirectory : getDirectoriesToMonitor()) {
                    File monitoredDirectoryFile = new File(monitoredDirectory);
                    String monitoredDirectoryFileCanonicalPath = MediaMetadataUtils.convertToLegacyEmulatedPath(monitoredDirectoryFile.getCanonicalPath());
                    if (monitoredDirectoryFileCanonicalPath.equals(directoryFileCanonicalPath)) {
                        // Already monitored
                        return;
                    }
                }
                
                // The canonical path is stored. A directory already monitored returns early above,
                // so the monitor is not restarted in that case.
                getDirectoriesToMonitor().add(directoryFileCanonicalPath); 
                
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to add monitored directory", ex);
            }
            if (mediaStorageHandler != null) {
                mediaStorageHandler.startFileStorageMonitor();
            }
        }
    }

    /**
     * Adds the sd card root to the locations to monitor for changes.
     */
    public Vector<String> getStoragesToMonitor() {
        String root = PlatformFactory.createFileSystemInfo().getSDCardRoot();
        Vector<String> storagePathRoots = new Vector<String>();
        storagePathRoots.add(root);
        return storagePathRoots;
    }


    /**
     * Return a safe path. If the path must be created the ensureDirectoryCreation method is used.
     * If the directory cannot be created returns null.
     * 
     * It is shared by the child classes.
     * @param directory the directory to check
     * @return null if the directory cannot be created
     */
    protected String checkDirectory(File directory) {
        if (directory != null) {
            if (ensureDirectoryCreation(directory)) {
                return directory.getPath();
            }
        }
        return null;
    }

    /**
     * Check the existence of the directory and create it if not present
     * @param directory the directory to check
     * @return true if the directory exists or if it can be created
     */
    protected boolean ensureDirectoryCreation(File directory) {
        // Returns true if the path exists or mkdirs succeeds. Only existence is checked, not
        // whether the path is a directory.
        boolean alreadyThere = true;
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                alreadyThere = false;
            }
        }
        return alreadyThere;
    }
    
    @Override
    public RescheduleStrategyProvider getSyncTaskRescheduleStrategy() {
        return serviceImportRescheduleStrategy;
    }

    @Override
    public HashMap<String, Long> getGuidsIdsMapping() {
        // Maps guid to id. Items without a guid are skipped, and a repeated guid keeps the last id
        // read. On error the map built so far is returned.
        HashMap<String, Long> itemsGuidsIdsMapping = new HashMap<String, Long>();
        QueryResult qr = null;

        Table metadata = getMetadataTable();
        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter();
            qf.setProjection(new String[]{"id", "guid"});
            qr = metadata.query(qf);

            if (qr != null) {
                while (qr.hasMoreElements()) {
                    Tuple tuple = qr.nextElement();

                    // If the item has a guid store it in the
                    // map for further processing
                    //
                    String tupleGuid = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("guid"));
                    if (tupleGuid != null) {
                        itemsGuidsIdsMapping.put(tupleGuid, tuple.getLongField(tuple.getColIndexOrThrow("id")));
                    }
                }
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot retrieve item id", ioe);
        }
        finally{
            if (qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (IOException e) {
            }
        }

        return itemsGuidsIdsMapping;
    }

    public LocalUpdateDetectionPolicy getSourceLocalUpdateDetectionPolicy() {
        // The media type plugin is looked up for each item on every call, so each type applies its
        // own rules.
        return new LocalUpdateDetectionPolicy() {            
            @Override
            public boolean isFileContentUpdated(File file, Tuple item) {
                MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePluginForItem(item);
                LocalUpdateDetectionPolicy policy = mediaTypePlugin.getSourceLocalUpdateDetectionPolicy();
                return policy.isFileContentUpdated(file, item);
            }

            @Override
            public boolean isFileMetadataUpdated(File file, Tuple item) {
                 MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePluginForItem(item);
                 LocalUpdateDetectionPolicy policy = mediaTypePlugin.getSourceLocalUpdateDetectionPolicy();
                 return policy.isFileMetadataUpdated(file, item);
            }
        };
    }

    public LocalTwinDetectionPolicy getSourceLocalTwinDetectionPolicy() {
        return new DefaultLocalTwinDetectionPolicy();
    }
    
    @Override
    public LabelsView createSourceLabelsView() {
        Bundle params = new Bundle();
        params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());
        // The labels view is limited to DEFAULT and SHARED origins.
        params.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String [] {Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
        LabelsFragment labelFragment = new LabelsFragment();
        labelFragment.setArguments(params);
        return labelFragment;
    }

    @Override
    public Widget createArtistsWidget() {
        return null;
    }
    
    /**
     * Get the select source view implementation.
     * 
     * @return the select source view implementation.
     */
    @Override
    public SourceSelectionView createSourceSelectionView() {
        Bundle params = new Bundle();
        params.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());
        SourceSelectionFragment sourceSelectionFragment = new SourceSelectionFragment();
        sourceSelectionFragment.setArguments(params);
        return sourceSelectionFragment;
    }

    public Vector<Uri> getProviderUris() {
        Vector<Uri> result = new Vector<Uri>();
        // Media types whose plugin has no provider URI are skipped.
        for (String mediaType : getSapiMediaTypes()) {
            MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);
            Uri uri = (Uri) mediaTypePlugin.getMediaProviderUri();
            if (uri != null) {
                result.add(uri);
            }
        }
        return result;
    }

    @Override
    public ContentResolver getContentResolver() {
        return new RefreshablePluginContentResolver(this, controller, getAppContext());
    }

    public String computeSortOrder() {
        return null;
    }
    
    @Override 
    public String[] createDataProjection() {
        return new String [] {"_id", "media_type"};
    }
    
    @Override
    public Map<String, String> createDataProjectionMap() {
        Map<String, String> projectionMap = new HashMap<String, String>();
        // Android cursor adapters require an "_id" column. The table's id is exposed under that
        // alias.
        projectionMap.put("_id", "id AS _id");
        projectionMap.put("media_type", "media_type");
        return projectionMap;
    }
    
    @Override
    public abstract String getDefaultStoreToDirectory();

    public abstract Vector<String> getStoreToDirectories();

    private MediaStorageHandler mediaStorageHandler;

    private MediaMetadata mediaMetadata;

    private MediaScanner mediaScanner;

    private BlackListedItemMessageHandler blackListedItemMessageHandler;
    
    private ServiceImportRescheduleStrategyProvider serviceImportRescheduleStrategy;
    
     private OriginMetadataHandler originMetadataHandler;

}
