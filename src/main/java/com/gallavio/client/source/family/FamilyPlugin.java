package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.engine.SourceRefreshMonitor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginMonitor;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.ThumbnailsNameProvider;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * Refreshable plugin for the family wall. It keeps the family model (metadata, members, invites)
 * and the wall item metadata, and owns the sync source built in the constructor.
 */
public class FamilyPlugin implements RefreshablePlugin {

    private static final String TAG_LOG = FamilyPlugin.class.getSimpleName();

    /**
     * Tag used to identify plugin
     */
    public static final String FAMILY_SOURCE_NAME = "family";
    public static final String FAMILY_SAPI_DATA_TYPE = "family";
    public static final String FAMILY_REMOTE_URI = "family";


    /**
     * The metadata about the user's family
     */
    private final FamilyModelMetadatas familyModelMetadatas = new FamilyModelMetadatas();

    /**
     * The metadata of items contained in the wall
     */
    private final FamilyItemsMetadata familyItemsMetadata = new FamilyItemsMetadata();

    /**
     * The members of the family
     */
    private final FamilyMembers familyMembers = new FamilyMembers();

    /**
     * The invites of the family
     */
    private final FamilyInvites familyInvites = new FamilyInvites();

    /**
     * The configuration to save or load config prop of this plugin
     */
    private final RefreshablePluginConfig familyPluginConfig;

    /**
     * The sync source used by this plugin
     */
    private final SyncSource syncSource;

    /**
     * The label for the menu item
     */
    private final String sideMenuLabel;

    /**
     * The monitor for all the status changes of this plugin
     */
    private SourceRefreshMonitor refreshMonitor;

    /**
     * The configuration object
     */
    private final Configuration configuration;

    private final Localization localization;

    private Class galleryTabViewClass;
    private Class docsTabViewClass;

    private String label;
    private String bottomBarLabel;

    public FamilyPlugin(Controller controller) {
        configuration = controller.getConfiguration();

        // This must be assigned before setupSyncSource runs, because setupSyncSource calls
        // familyPluginConfig.load; swapping the two lines would dereference a null final field.
        familyPluginConfig = new RefreshablePluginConfig(this, controller.getCustomization(), configuration, true);
        syncSource = setupSyncSource(familyItemsMetadata, controller);
        sideMenuLabel = controller.getLocalization().getLanguage("family_wall_sidemenu_label");
        // The monitor receives this plugin before the constructor has finished, and casts it back
        // to FamilyPlugin when used.
        refreshMonitor = new FamilyRefreshMonitor(this, configuration, controller.getNotificationController());
        label = controller.getLocalization().getLanguageWithSource("type", getTag());
        bottomBarLabel = controller.getLocalization().getLanguageWithSource("bottom_bar_label", getTag());
        // Assigned last, so getUsernameFromFamilyItem works only on a fully constructed plugin.
        localization = controller.getLocalization();
    }

    /**
     * The directory check runs before the bus proxy is registered, so any thumbnail path resets it
     * performs happen before the proxy observes the metadata table.
     */
    public void init() {
        // Create the directories
        initPrivateDataDirectory();

        // Setup the metadata proxy
        Table metadataTable = getFamilyItemsMetadata().getMetadataTable();
        MetadataBusProxy busProxy = new MetadataBusProxy(this, metadataTable);
        metadataTable.registerObserver(busProxy);
    }

    /**
     * Gets the item metadata
     * @return
     */
    public FamilyItemsMetadata getFamilyItemsMetadata() {
        return familyItemsMetadata;
    }

    /**
     * Gets the metadata
     * @return
     */
    public Table getMetadataTable() {
        return getFamilyItemsMetadata().getMetadataTable();
    }

    /**
     * Gets the exluded metadata table
     * @return
     */
    public Table getExcludedMetadataTable() {
        // This source has no excluded items table, so callers always get null.
        return null;
    }

    /**
     * Gets the meadata about crown, members etc
     * @return
     */
    public FamilyModelMetadatas getFamilyModelMetadatas() {
        return familyModelMetadatas;
    }

    /**
     * Gets the family members
     * @return
     */
    public FamilyMembers getFamilyMembers() {
        return familyMembers;
    }

    /**
     * Gets the invites
     * @return
     */
    public FamilyInvites getFamilyInvites() {
        return familyInvites;
    }

    public Table getFamilyMembersTable() {
        return getFamilyMembers().getTable();
    }

    /**
     * Create a dedicated ordered view
     * @return
     */
    public FamilyOrderedView createFamilyOrderedView() {
        return new FamilyOrderedView(familyItemsMetadata, familyMembers);
    }

    /**
     * Returns whether this plugin is enabled or not
     * @return true if it is enabled false otherwise
     */
    public boolean isEnabled() {
        return getConfig().getEnabled();
    }

    /**
     * Gets the widget that should be displayed when this plugin is opened
     * @return the widget displayed when this plugin is opened
     */
    public Widget createSourceDetailedWidget() {
        // Always throws; use createGalleryDetailedWidget or createDocsDetailedWidget instead.
        throw new RuntimeException("Unsupported method");
    }

    /**
     * Instantiates the given class through its no-argument constructor. Throws
     * IllegalStateException when the class is null (its setter was never called) or when
     * instantiation fails, so it never returns null.
     */
    private Widget createSourceDetailedWidget(Class inputClass) {
        Widget widget = null;
        if(inputClass != null) {
            try {
                widget = (Widget)inputClass.newInstance();
            } catch (Exception e) {
                try {
                    Log.error(TAG_LOG, "Cannot create inputClass family widget", e);
                } catch(Exception e1) {
                    Log.error(TAG_LOG, "Cannot instantiate inputClass family widget");
                }
            }

        }

        if(widget != null) {
            return widget;
        } else {
            throw new IllegalStateException("Cannot create inputClass family widget");
        }
    }

    /**
     * Gets the grouping labels view for this source
     * @return the labels view
     */
    public LabelsView createSourceLabelsView() {
        return null;
    }

    /**
     * Gets the widget that should be activable when clicking of the artists (tags) button
     * @return the widget activable through the artists button, null if not specified
     */
    public Widget createArtistsWidget() {
        return null;
    }

    /**
     * Returns the source selection view for this source
     */
    public SourceSelectionView createSourceSelectionView() {
        return null;
    }

    /**
     * Gets the media scanner used on this source
     * @return
     */
    public MediaSourcePluginScanner getMediaScanner() {
        return null;
    }

    /**
     * Defines if the selection of the download location should be forced
     * @return
     */
    public boolean getForceSelectionOfDownloadLocation() {
        return false;
    }

    /**
     * Gets the item info factory
     * @param item the tuple representing the item
     * @return the item info factory
     */
    public MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple item) {
        MetadataItemInfoFactory baseMetadataItemInfoFactory = MediaTypePluginManager.getMetadataItemInfoFactory(item);


        // Wraps the media type's base factory so that item info can also use the family members.
        MetadataItemInfoFactory favoriteDecoratorMetadataItemInfoFactory =
                new FamilyItemInfoFactory(baseMetadataItemInfoFactory, getFamilyMembers());
        return favoriteDecoratorMetadataItemInfoFactory;
    }

    /**
     * Does this plugin support the item cast
     * @return true if the cast is supported, false otherwise
     */
    public boolean supportsItemCast() {
        return false;
    }

    /**
     * Gets the projection of data to be applied to SapiReq (null if no projection is necessary)
     * @return The projection
     */
    public String[] createDataProjection() {
        return null;
    }

    /**
     * Gets a map containing the specific mapping between SapiClientSyncLists and SapiMetadata
     * @return the map containing the list-to-metadata map
     */
    public Map<String, String> createDataProjectionMap() {
        return null;
    }

    /**
     * Get the type of layout. This parameter will be read when viewing the source if there is no value
     * stored in the configuration to override this value.
     * @return
     */
    public ThumbnailsGridView.LayoutType getLayoutTypeDefault() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    /**
     * The sync source to use in a CCCSync
     * @return the configured sync source
     */
    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * Gets the identifier of the source. The id must be unique among all the sources
     * @return the plugin identifier
     */
    public int getId() {
        // Fixed identifier; it must stay different from every other source's id.
        return 1024;
    }

    /**
     * Gets a simple, unique string that identifies the plugin
     * @return the plugin tag
     */
    public String getTag() {
        return FAMILY_SOURCE_NAME;
    }

    /**
     * Return the string label for this refreshable plugin
     * @return
     */
    public String getLabel() {
        return label;
    }

    /**
     * The string label to be used in the bottom bar
     * @return
     */
    public String getBottomBarLabel() {
        return bottomBarLabel;
    }

    /**
     * Gets the list of SAPI media types associated with the plugin.
     * In order to use metadata contained in notification we must use this field
     * to classify the notifications (see ItemChangesNotification.getItemType())
     * If the type of the item is not among those supported by the source then
     * something is not properly configured.
     * @return the list of SAPI media types
     */
    public Vector<String> getSapiMediaTypes() {
        // A single entry, so only notifications of the "family" SAPI type are classified into this
        // source.
        Vector<String> mediaTypes = new Vector<String>(1);
        mediaTypes.add(FAMILY_SAPI_DATA_TYPE);
        return mediaTypes;
    }

    public String getLabelType() {
        return null;
    }

    public boolean isMedia() {
        return true;
    }

    /**
     * Returns 0 whatever refresh mode is passed.
     */
    public int prepareRefresh(int refreshMode) {
        return 0;
    }

    public RefreshablePluginMonitor getMonitor() {
        return refreshMonitor;
    }

    /**
     * The position of the plugin source with respect to the other sources in the user interface
     * @return position in UI list, or Integer.MAX_VALUE if in the end of the list
     */
    public int getUiSourceIndex() {
        // Places the source at the end of the UI list.
        return Integer.MAX_VALUE;
    }

    /**
     * Gets the configuration object
     * @return
     */
    public RefreshablePluginConfig getConfig() {
        return familyPluginConfig;
    }

    /**
     * Retrieves the appropriate sync source associated to this media
     *
     * @param familyItemsMetadata the metadata of the family items
     * @param controller the controller
     * @return the configured SyncSource
     */
    private SyncSource setupSyncSource(FamilyItemsMetadata familyItemsMetadata, Controller controller) {

        // Configure the media source (family)
        SourceConfig mediaConfig = new SourceConfig(FAMILY_SOURCE_NAME, "application/*", FAMILY_REMOTE_URI);
        mediaConfig.setEncoding("none");
        mediaConfig.setSyncMode(204);

        // Read previously stored anchors
        SyncAnchor anchorSource = new SapiSyncAnchor();
        mediaConfig.setSyncAnchor(anchorSource);
        familyPluginConfig.load(mediaConfig);

        // Build the media syn source
        return new FamilySyncSource(
                mediaConfig,
                familyItemsMetadata,
                getThumbnailsDirectory(),
                getTempDirectory(),
                controller);
    }

    @Override
    public ItemPreviewDownloader createItemPreviewDownloader(Tuple metadataItem) {
        // The cast holds because setupSyncSource always builds a FamilySyncSource.
        ItemPreviewDownloader downloader =
                ((FamilySyncSource)getSyncSource()).createItemPreviewDownloader(metadataItem);
        return downloader;
    }

    /**
     * Example: with private data directory "/data" and separator "/", this gives
     * "/data/family/.thumbnails".
     */
    protected String getThumbnailsDirectory() {
        StringBuffer thumbsDir = new StringBuffer(getPrivateDirectory());
        thumbsDir.append(FileAdapter.getFileSeparator()).append(".thumbnails");
        return thumbsDir.toString();
    }

    /**
     * Get the temporary directory for local files
     */
    public String getTempDirectory() {

        // Example: "/data/.tmp/family", a directory that lies outside the plugin's private
        // directory rather than under it.
        StringBuffer tempDirectory = new StringBuffer();
        tempDirectory
            .append(PlatformEnvironment.getPrivateDataDirectory())
            .append(FileAdapter.getFileSeparator())
            .append(".tmp")
            .append(FileAdapter.getFileSeparator())
            .append(this.getTag());

        return tempDirectory.toString();
    }

    @Override
    public String getDefaultStoreToDirectory() {
        // Downloads default to the plugin private directory, for example "/data/family".
        return getPrivateDirectory();
    }

    @Override
    public ItemDownloadTask createDownloadItemToGalleryTask(
            String fullUrl, String name, Long itemKey, String targetFileName, String tempFileName,
            Table originatingSourceMetadata, RescheduleStrategyProvider defaultRescheduleStrategyProvider) {
        return new ItemDownloadToGalleryTask(fullUrl, name, itemKey, targetFileName, tempFileName,
                originatingSourceMetadata, this, defaultRescheduleStrategyProvider);
    }

    protected String getPrivateDirectory() {
        StringBuffer dataDirectory = new StringBuffer();
        dataDirectory
            .append(PlatformEnvironment.getPrivateDataDirectory())
            .append(FileAdapter.getFileSeparator())
            .append(getTag());
        return dataDirectory.toString();
    }

    /**
     * The metadata check must come before directory creation: once mkdirs has run, the thumbnails
     * directory always exists, and a lost one can no longer be detected. The check runs only while
     * the SD card is available, since otherwise a missing directory may only mean the card is
     * absent.
     */
    private void initPrivateDataDirectory() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initPrivateDataDirectory");
        }
        // If the SD Card is available but the thumbnails directory is missing,
        // the thumbnail and preview paths stored in metadata are reset
        try {
            String dir = getThumbnailsDirectory();
            FileAdapter dataDir = new FileAdapter(dir);
            if (PlatformFactory.createFileSystemInfo().isSDCardAvailable()) {
                if (!dataDir.exists()) {
                    resetMetadataThumbnailsPath();
                }
            } else {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "SD Card is currently not available");
                }
            }
        } catch (Throwable t) {
            // Any failure here, including Errors, is only logged, and directory creation below
            // still runs.
            Log.error(TAG_LOG, "Cannot check metadata integrity", t);
        }

        // Finally create the directories
        try {
            // Make sure that data directory exists
            FileAdapter dataDir = new FileAdapter(getThumbnailsDirectory());
            if(!dataDir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating data directory " + dataDir.getDirectoryPath());
                }
                // mkdirs also creates the missing parent, the plugin private directory.
                dataDir.mkdirs();
            }
            // Make sure that temp directory exists
            FileAdapter tempDir = new FileAdapter(getTempDirectory());
            if(!tempDir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating temp directory " + tempDir.getDirectoryPath());
                }
                tempDir.mkdirs();
            }
        } catch (IOException ioe) {
            // Failures in creating directories are not blocking since
            // we'll retry later
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot create data or temp directory, will retry later", ioe);
            }
        }
    }

    protected void resetMetadataThumbnailsPath() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetMetadataThumbnailsPath");
        }
        Table metadata = familyItemsMetadata.getMetadataTable();
        QueryResult qr = null;
        try {
            metadata.open();
            // Items are read through the family ordered view, so only the items that view returns
            // are reset.
            qr = createFamilyOrderedView().getItems(new String[] {"_id", "thumbnail_path", "preview_path"});
            while(qr.hasMoreElements()) {
                Tuple item = qr.nextElement();

                String thumbnailPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("thumbnail_path"));
                String previewPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("preview_path"));
                Tuple updated = null;

                if (    thumbnailPath != null &&
                        thumbnailPath.startsWith("file://")) {
                    updated = metadata.createNewRow((Long)item.getKey());
                    updated.setField(updated.getColIndexOrThrow("thumbnail_path"), "");
                }
                if (    previewPath != null &&
                        previewPath.startsWith("file://")) {
                    if (updated == null) {
                        updated = metadata.createNewRow((Long)item.getKey());
                    }
                    updated.setField(updated.getColIndexOrThrow("preview_path"), "");
                }
                if (updated != null) {
                    metadata.update(updated);
                }
            }
        } catch (Exception ex) {
            // An exception ends the loop; items already updated stay updated, and the query result
            // and table are closed in every case.
            Log.error(TAG_LOG, "cannot reset metadata thumbnails path", ex);
        } finally {
            if (qr != null) {
                try {qr.close();} catch (Exception e) {    }
            }
            try {metadata.close();} catch(Exception e) {    }
        }
    }

    /**
     * An empty model clears all stored family data instead of storing empty parts. Otherwise
     * metadata, invites and members are each replaced.
     */
    public void storeFamilyModel(FamilyModel familyModel) {
        if(familyModel.isEmpty()) {
            resetFamilyModel();
        } else {
            storeFamilyModelMetadata(familyModel.getFamilyModelMetadata());
            storeFamilyInvites(familyModel.getInvites());
            storeFamilyMembers(familyModel.getMembers());
        }
    }

    public void storeFamilyModelMetadata(FamilyModel.FamilyModelMetadata metadata) {
        // The stored metadata list is replaced by a list that always holds this single entry.
        Vector<FamilyModel.FamilyModelMetadata> metadataList = new Vector<FamilyModel.FamilyModelMetadata>();
        metadataList.add(metadata);
        familyModelMetadatas.setFamilyMetadataList(metadataList);
    }

    public void storeFamilyInvites(Vector<FamilyModel.Invite> invites) {
        familyInvites.setInviteTickets(invites);
    }

    public void storeFamilyMembers(Vector<FamilyModel.FamilyMember> familyMembers) {
        this.familyMembers.setMembers(familyMembers);
    }

    /**
     * Reset anchors and associated information of this source.
     */
    public void reset() {
        // Clears the anchor and the last server sync end time, then the wall items and the family
        // model, so no data from the previous state is kept.
        SyncSource ss = getSyncSource();
        SyncAnchor anchor = ss.getSyncAnchor();
        anchor.reset();

        getConfig().setServerLastSyncEndTime(0L);

        // Delete all the previous items
        getFamilyItemsMetadata().reset();

        // Reset all the family data received
        resetFamilyModel();
    }

    /**
     * Falls back to the localized "unknown_user_name" when the item is missing, has no owner, or
     * no display name can be formatted for the owner.
     */
    public String getUsernameFromFamilyItem(Long key) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(key, getMetadataTable());
        FamilyMembers familyMembers = getFamilyMembers();
        if(item != null) {
            String ownerUserId = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("owner"));
            if(ownerUserId != null) {
                Tuple member = familyMembers.getMemberWithUserId(ownerUserId);
                String formattedName = FamilyMembers.formatMemberDisplayName(member);
                if(formattedName != null) {
                    return formattedName;
                }
            }
        }
        return localization.getLanguage("unknown_user_name");
    }

    public RescheduleStrategyProvider getSyncTaskRescheduleStrategy() {
        return null;
    }

    public void resetFamilyModel() {
        familyModelMetadatas.reset();
        familyMembers.reset();
        familyInvites.reset();
    }

    @Override
    public SapiRemoteItemsRetriever getSapiRemoteItemsRetriever() {
        // Builds a new handler from the global controller configuration on each call; returns null
        // when the sync source is not a SapiSyncSource.
        return syncSource instanceof SapiSyncSource ?
                ((SapiSyncSource) syncSource).createSapiRemoteItemsRetriever(
                                        new SapiSyncHandler(Controller.getInstance().getConfiguration())) :
                                        null;
    }

    @Override
    public ThumbnailsNameProvider getThumbnailsNameProvider() {
        // The sync source itself serves as the name provider; null if it is not a SapiSyncSource.
        return syncSource instanceof SapiSyncSource ?
                (SapiSyncSource) syncSource : null;
    }

    @Override
    public ItemPlayer getItemPlayer() {
        return new NoItemPlayer(this, configuration);
    }

    /**
     * Creates and returns the content resolver that will handle all the operation on the plugin content
     * @return the content resolver
     */
    public ContentResolver getContentResolver() {
        return null;
    }

    /**
     * Returns true if a preview should be provided when sharing an item to another user
     */
    public boolean supportPreviewsWhenSharingItems() {
        return false;
    }

    @Override
    public boolean getSupportsPostToFamilyHub() {
        return false;
    }

    @Override
    public boolean getUseAsyncMetadataAdapter() {
        return false;
    }


    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table dataTable) {
        return null;
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedViewForLabelItems(Table dataTable) {
        return null;
    }

    public Widget createGalleryDetailedWidget() {
        // Throws IllegalStateException unless setGalleryTabViewClass was given a class with a
        // no-argument constructor beforehand.
        return createSourceDetailedWidget(galleryTabViewClass);
    }

    public Widget createDocsDetailedWidget() {
        // Throws IllegalStateException unless setDocsTabViewClass was given a class with a
        // no-argument constructor beforehand.
        return createSourceDetailedWidget(docsTabViewClass);
    }

    public void setDocsTabViewClass(Class docsTabViewClass) {
        this.docsTabViewClass = docsTabViewClass;
    }

    public void setGalleryTabViewClass(Class galleryTabViewClass) {
        this.galleryTabViewClass = galleryTabViewClass;
    }

    public FamilyOrderedView createFamilyGalleryOrderedView() {
        return new FamilyGalleryOrderedView(familyItemsMetadata, familyMembers);
    }

    public FamilyOrderedView createFamilyDocsOrderedView() {
        return new FamilyDocsOrderedView(familyItemsMetadata, familyMembers);
    }
}
