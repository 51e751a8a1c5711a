/*
 * Declares what a refreshable media source plugin must supply to the client: identity and labels,
 * storage tables, sync and SAPI hookups, scanners, a player, UI factories and download tasks.
 * Other classes drive a source only through these calls. RefreshablePluginConfig keys its stored
 * settings by getId, and RefreshablePluginContentResolver walks getSapiMediaTypes and reads
 * getMetadataTable to reconcile local files with stored metadata.
 */
package com.gallavio.client.refreshable;

import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.ThumbnailsNameProvider;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;

import java.util.Map;
import java.util.Vector;

public interface RefreshablePlugin {
    
    /**
     * This number is appended to configuration keys, so it has to stay the same across runs and
     * differ between sources that share one Configuration.
     */
    public int getId();
    
    /**
     * A text label to be used as a human readable identifier for this source.
     * @return The text to be used to refer to it.
     */
    public String getLabel();
    
    /**
     * Used as the source name in content resolver error logs.
     */
    public String getTag();

    public int getUiSourceIndex();

    public ContentResolver getContentResolver();
    
    public SourceSelectionView createSourceSelectionView();
    public SapiRemoteItemsRetriever getSapiRemoteItemsRetriever();

    public ThumbnailsGridView.LayoutType getLayoutTypeDefault();

    public Widget createSourceDetailedWidget();
    public LabelsView createSourceLabelsView();

    public MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple item);

    public ThumbnailsNameProvider getThumbnailsNameProvider();

    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item);
        
    /**
     * return true if the plugin source is pushing media items.
     */
    public boolean isMedia();
    
    public String getLabelType();

    /**
     * May return null, in which case the config skips saving the sync source settings.
     */
    public SyncSource getSyncSource();

    public int prepareRefresh(int direction);
    
    public String[] createDataProjection();
        
    /**
     * The scanner that implements the scan phase
     */
    public MediaSourcePluginScanner getMediaScanner();
    
    public RefreshablePluginConfig getConfig();
    
    public ItemPlayer getItemPlayer();
    
    public RefreshablePluginMonitor getMonitor();
    
    /**
     * Returns a boolean indicating if the source supports item cast
     */
    public boolean supportsItemCast();
    
    public MediaOrderedView createDetailedMediaOrderedView(Table dataTable);
    
    public MediaOrderedView createDetailedMediaOrderedViewForLabelItems(Table dataTable);
    
    public Widget createArtistsWidget();
    
    /**
     * The content resolver opens the table it gets from one call. It then calls this again for
     * each scanned item and writes through that result.
     */
    public Table getMetadataTable();
    public Table getExcludedMetadataTable();
    /**
     * The content resolver looks up each entry as a media type plugin and asks every one of them
     * to update its modified items.
     */
    public Vector<String> getSapiMediaTypes();
    public String getDefaultStoreToDirectory();
    public String getTempDirectory();
    public ItemDownloadTask createDownloadItemToGalleryTask(String guid, String name, Long localId, String mimeType, String localPath, Table synctable, RescheduleStrategyProvider retryStrategySyncTaskListener);

    public boolean getSupportsPostToFamilyHub();

    public boolean getForceSelectionOfDownloadLocation();
    public RescheduleStrategyProvider getSyncTaskRescheduleStrategy();
    public String getBottomBarLabel();
    public boolean supportPreviewsWhenSharingItems();
    
    public Map<String, String> createDataProjectionMap();
    public boolean getUseAsyncMetadataAdapter();
}
