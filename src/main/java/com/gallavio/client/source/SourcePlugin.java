package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EmptyQueryResult;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.engine.SourceRefreshMonitor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginMonitor;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.joda.time.DateTime;

/**
 * Description of a source in the app.
 */
public abstract class SourcePlugin implements RefreshablePlugin {
    protected Controller         controller         ;
    protected Localization       localization       ;
    protected Customization      customization      ;
    protected DeviceInfo         devInfo            ;
    protected Configuration      configuration      ;

    private int id;
    private String tag;

    private String label;
    
    
    private String         bottomBarLabel;

    private RefreshablePluginConfig config;
    private int uiSourceIndex;
    private ItemPlayer                player;
    private SyncSource                  syncSource  ;

    protected SourceRefreshMonitor refreshMonitor;
    
    /**
     * @param id the id of the plugin
     * @param tag the tag identifying the plugin
     */
    public SourcePlugin(int id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    /**
     * The order matters. Localization, customization and configuration must be set before labels
     * and position are computed. One SourceConfig is shared by the plugin config and the sync
     * source. Subclass setup hooks run here, before player and refreshMonitor exist.
     */
    public void init(Controller controller) {
        this.controller    = controller;
        this.localization  = controller.getLocalization ();
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        this.devInfo      = configuration.getDeviceInfo();
        this.label = localization.getLanguageWithSource("type", getTag());
        this.bottomBarLabel = controller.getLocalization()
                .getLanguageWithSource("bottom_bar_label", getTag());
        this.uiSourceIndex = getSourcePosition(getTag(), customization);
        SourceConfig sc       = createSourceConfig();
        this.config        = setupSourcePluginConfig(sc      );
        this.syncSource    = setupSyncSource(sc);

        // Setup item player
        player = createItemPlayer();
        this.refreshMonitor = new SourceRefreshMonitor(this);
    }

    /**
     * Works only after init, because it needs the controller.
     */
    protected Folders getFolders() {
        return controller.getRefreshablePluginManager().getFoldersSource().getFolders();
    }

    /**
     *
     * @return the label shown in the bottom bar for this source.
     */
    @Override
    public String getBottomBarLabel() {
        return bottomBarLabel;
    }
    
    /**
     * Starts the file storage monitor for the given items.
     */
    public abstract void startFileStorageMonitorForItems(Collection<Tuple> itemsToBeChecked);
    /**
     * Subclasses start monitoring of the given directory path here.
     */
    public abstract void startFileStorageMonitorForDirectory(final String path);
    
    /**
     * @return a {@link Collection} of {@link ExtensionsFilter}s supported by the source
     */
    public Collection<ExtensionsFilter> getExtensionsFilters() {
        return Collections.EMPTY_LIST;
    }

    /**
    * @return true if the source supports empty items, false otherwise.
    */
    public boolean supportsEmptyItems() {
        return true;
    }

    /**
    * @return true if the source supports excluded items, false otherwise.
    */
    public boolean supportsExcludedItems() {
        return true;
    }

    /**
     * @return the tag-based unique identifier of the plugin
     */
    @Override
    public String getTag() {
        return tag;
    }

    /**
     * @return the id of the plugin
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * Use this method to create a SourceConfig object for this source.
     */
    protected abstract SourceConfig       createSourceConfig         (          );

    @Override
    public RefreshablePluginConfig getConfig() {
        return config;
    }

    /**
     * Replaces the config built in init. A later call to init overwrites it again.
     */
    public void setConfig(RefreshablePluginConfig config) {
        this.config = config;
    }

    /**
     * should return the content resolver...
     */
    @Override
    public abstract ContentResolver    getContentResolver         ();

    /**
     * @return true if the source is producing media items (e.g. pictures,
     * audios, videos or messages), false otherwise.
     * @deprecated use isMedia instead
     */
    @Deprecated
    public boolean getIsMedia() {
        return isMedia();
    }

    /**
     *
     * @return true if the source is producing media items (e.g. pictures,
     * audios, videos or messages), false otherwise.
     */
    @Override
    public boolean isMedia() {
        return false;
    }

    /**
     * @return true if the source supports posting its content to the family
     * hub, false otherwise.
     */
    @Override
    public boolean getSupportsPostToFamilyHub() {
        return false;
    }

    public abstract boolean hasFace();

    
    public abstract boolean haveTags();
    public abstract boolean haveGeolocalization();

    /**
    *
    * @return the configuration for the source plugin.
    */

    protected abstract RefreshablePluginConfig setupSourcePluginConfig          (final SourceConfig config  );
    /**
     *
     * @return true if the user must be asked to select the download
     * location, false otherwise.
     */
    @Override
    public boolean getForceSelectionOfDownloadLocation() {
        return false;
    }
    /**
     *
     * @return true if the source is something that can be “played”, false if
     * the source is something that cannot be “played” but has content that can
     * be viewed (e.g. pictures or audio files).
     */
    public boolean isSourcePlayable() {
        return false;
    }

    /**
     * @return true if the source must be added to navigation bar on default.
     * Defaults to true.
     */
    private boolean addToNavigationBar = true;
    /**
     * Nothing in this class changes the field, so the result is always true unless a subclass
     * overrides this method.
     */
    public boolean isAddToNavigationBar() {
        return addToNavigationBar;
    }

    protected ItemPlayer createItemPlayer() {
        return new NoItemPlayer(this, configuration);
    }

    @Override
    public ItemPlayer getItemPlayer() {
        return player;
    }

    /**
     * By default the location is ignored and only the source-level setting counts.
     */
    public boolean isItemPlayable(FileLocation itemLocation) {
        return isSourcePlayable();
    }

    /**
     * Sets the view index for this source
     * @param pos
     */
    public void setUiSourceIndex(int pos) {
        uiSourceIndex = pos;
    }

    /**
     * Gets the view index for this source
     * @return
     */
    @Override
    public int getUiSourceIndex() {
        return uiSourceIndex;
    }

    /**
     * Sets the source's SyncSource object.
     * @param ss
     */
    public void setSyncSource(SyncSource ss) {
        this.syncSource = ss;
    }

    @Override
    public SyncSource getSyncSource() {
        return syncSource;
    }

    protected abstract SyncSource       setupSyncSource           (final SourceConfig config   );

    @Override
    public SapiRemoteItemsRetriever getSapiRemoteItemsRetriever() {
        // Returns null unless the sync source is a SapiSyncSource. Each call creates a new
        // retriever, with a handler built from the global Controller instance's configuration, not
        // this plugin's field.
        return (syncSource instanceof SapiSyncSource ? ((SapiSyncSource)syncSource).createSapiRemoteItemsRetriever(new SapiSyncHandler(Controller.getInstance().getConfiguration())) : null);
    }

    @Override
    public ThumbnailsNameProvider getThumbnailsNameProvider() {
        // A SapiSyncSource also serves as the thumbnails name provider. Any other kind of sync
        // source gives null.
        return (syncSource instanceof SapiSyncSource ? (SapiSyncSource)syncSource : null);
    }
    
    @Override
    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * True only once a sync source has been set up, by init or setSyncSource.
     */
    public boolean isWorking() {
        return (syncSource != null);
    }
    public abstract String getLabelCoverMediaType();

    public abstract HashMap<String, Long> getGuidsIdsMapping();

    @Override
    public int prepareRefresh(int direction) {
        // Direction 0 maps to 205 and direction 1 to 203. Any other value throws
        // IllegalArgumentException.
        int refreshType;

        switch(direction) {
            case 0:
                refreshType = 205;
                break;

            case 1:
                refreshType = 203;
                break;

            default:
                throw new IllegalArgumentException("Invalid refresh direction " + direction);
        }

        return refreshType;
    }    
    
    public abstract Widget createSourceSelectiveUploadWidget();

    @Override
    public LabelsView createSourceLabelsView() {
        return null;
    }

    @Override
    public SourceSelectionView createSourceSelectionView() {
        return null;
    }

    public abstract Vector<String> getSupportedOrigins();

    @Override
    public ItemDownloadToGalleryTask createDownloadItemToGalleryTask(String localItemGuid, 
    																 String fileName,
                                                                     Long trackerId,
                                                                     final String pluginDownloadDirectory,
                                                                     final String temporaryUploadDirectory,
                                                                     final Table metadatatable,
                                                                     RescheduleStrategyProvider strategyProvider) {
        return new ItemDownloadToGalleryTask(localItemGuid, fileName, trackerId,
                pluginDownloadDirectory, temporaryUploadDirectory, metadatatable, this,
                strategyProvider);
    }

    /**
     * Resets this source to its virgin state.
     */
    public void reset() {
        // Reset the source's sync anchor
        SyncSource source = getSyncSource();
        if (source != null) {
            SyncAnchor sourceSyncAnchor = source.getSyncAnchor();
            if (sourceSyncAnchor != null) {
                sourceSyncAnchor.reset();
            }
        }

        // Reset the source's last sync status
        RefreshablePluginConfig refreshablePluginConfig = getConfig();
        if (refreshablePluginConfig != null) {
            // The status is saved right away, so the reset survives a restart.
            refreshablePluginConfig.setLastSyncStatus(128);
            refreshablePluginConfig.save();
        }
    }

    public MediaMetadata getMediaMetadata() { return null; }

    @Override
    public Table getMetadataTable() {
        return null;
    }
    
    @Override
    public Table getExcludedMetadataTable() {
        return null;
    }

    @Override
    public abstract MediaOrderedView createDetailedMediaOrderedView(Table sourceTable);

    @Override
    public abstract ItemPreviewDownloader createItemPreviewDownloader(Tuple item);
    
    @Override
    public MediaSourcePluginScanner getMediaScanner() {
        return null;
    }

    /**
     * By default label items use the same ordered view as the full source table.
     */
    @Override
    public MediaOrderedView createDetailedMediaOrderedViewForLabelItems(Table labelItemsTable) {
        return createDetailedMediaOrderedView(labelItemsTable);
    }

    @Override
    public Widget createArtistsWidget() {
        return null;
    }

    @Override
    public RefreshablePluginMonitor getMonitor() {
        return refreshMonitor;
    }

    /**
     * Without a configured order, the plugin id is the position. A listed tag gets its index, and
     * an unlisted tag goes after every listed one. With order {"a","b","c"}: "b" gives 1 and "x"
     * gives 3.
     */
    protected int getSourcePosition(String serviceTag, Customization customization) {
        String[] availableRefreshablesOrder = customization.getRefreshablesOrder();

        if (availableRefreshablesOrder == null) {
            return id;
        } else {
            for (int i=0; i<availableRefreshablesOrder.length; ++i) {
                if (availableRefreshablesOrder[i].equals(serviceTag)) {
                    return i;
                }
            }
        }

        return availableRefreshablesOrder.length;
    }

    /**
     * Returns all items within the source that have a creation date which is the same as the given one.
     *
     * @param creationDate the creation date of the item.
     * @return a {@link QueryResult} containing the items with the same creation date
     */
    public QueryResult getItemsWithSameCreationDate(DateTime creationDate) {
        return new EmptyQueryResult();
    }

    /**
     * Returns the source's labels that have one of the given origins.
     *
     * @param origins the origins of the labels
     * @param sortingProperty the property used for sorting the elements
     * @param ascending indicates if the order must be ascending or descending
     * @param limit a value which indicates how much items the method shall return
     * @param includeJoinedCollaborativeLabels indicates if the collaborative labels that the user has joined
     *                                        must be added to the result list
     * @return the source's labels that have one of the given origins
     */
    public QueryResult getLabelsForSource(String[] origins, String sortingProperty, boolean ascending, String limit, boolean includeJoinedCollaborativeLabels) {
        // A LinkedHashMap keeps insertion order, which the map overload relies on for sort
        // priority. Here it holds a single entry.
        LinkedHashMap<String, Boolean> sortMap = new LinkedHashMap<String, Boolean>();
        sortMap.put(sortingProperty, ascending);
        return getLabelsForSource(origins, sortMap, limit, includeJoinedCollaborativeLabels);
    }

    /**
     * Returns the source's labels that have one of the given origins.
     *
     * @param origins the origins of the labels
     * @param sortMap a {@link LinkedHashMap} that must contain one or more entries; each entry must have as key the name of the property used for sorting
     *         and as value a boolean indicating if the order must be ascending or descending
     * @param limit a value which indicates how much items the method shall return
     * @param includeJoinedCollaborativeLabels indicates if the collaborative labels that the user has joined
     *                                            must be added to the result list
     * @return the source's labels that have one of the given origins
     */
    public QueryResult getLabelsForSource(String[] origins, LinkedHashMap<String, Boolean> sortMap, String limit, boolean includeJoinedCollaborativeLabels) {
        // The default returns no labels, so hasLabelsWithOrigin returns false unless a subclass
        // overrides this.
        return new EmptyQueryResult();
    }

    public boolean shallCheckForUnprotectedItems() {
        return false;
    }

    @Override
    public RescheduleStrategyProvider getSyncTaskRescheduleStrategy() {
        return null;
    }

    @Override
    public boolean getUseAsyncMetadataAdapter() {
        return false;
    }

    /**
     *
     * @return true if the source supports the creation of previews when sharing items, false otherwise
     */
    @Override
    public boolean supportPreviewsWhenSharingItems() {
        return false;
    }

    @Override
    public String[] createDataProjection() {
        return null;
    }

    @Override
    public Map<String, String> createDataProjectionMap() {
        return null;
    }

    /**
     * Checks whether the source has labels with the given origin.
     * @param origin the origin of the searched label
     * @return true if there is at least one label with the given origin
     */
    public boolean hasLabelsWithOrigin(Labels.Origin origin) {
        // Only existence matters, so the query asks for at most one label, sorted by _id, and
        // closes the result before returning.
        QueryResult labels = getLabelsForSource(new String[]{origin.toString()}, "_id",
                true, "1", false);
        boolean result = labels.hasMoreElements();
        labels.close();
        return result;
    }
        
}
