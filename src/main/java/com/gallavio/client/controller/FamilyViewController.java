/*
 * Serves as the base controller for thumbnail grids that show family-hub items, backed by the
 * family plugin's metadata table. Subclasses supply the query result provider used when an item is
 * opened in the previewer. Bus registration is lazy and guarded by registeredOnBus: the first
 * registration creates a metadata event handler whose updater reloads the data set and view, and
 * the same handler is registered for single and multiple-operation metadata messages and
 * unregistered together. Thumbnail binding tries local thumbnails first and reports when a remote
 * one should be fetched; the remote fetch uses a ThumbnailsProvider built on the family plugin.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

/**
 * This class represents the controller for a FamilyView.
 * A FamilyView is a view that displays items in the Family Hub.
 */
public abstract class FamilyViewController extends ThumbnailsGridViewController {

    private static final String TAG_LOG = FamilyViewController.class.getSimpleName();

    protected FamilyPlugin familyPlugin;

    protected MetadataTableEventHandler metadataTableEventHandler;
    protected MetadataTableBasicUpdater metadataUpdater;
    /**
     * Keeps registerBusListenerIfNeeded from registering the handler twice; unregisterBusListener
     * resets it.
     */
    protected boolean registeredOnBus = false;

    private final ThumbnailsProvider thumbnailsProvider;

    public FamilyViewController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);

        familyPlugin =
                controller.getRefreshablePluginManager().getFamilyPlugin();
        // Built once per controller from the family plugin's remote retriever and thumbnail name
        // provider.
        thumbnailsProvider = new ThumbnailsProvider(familyPlugin.getSapiRemoteItemsRetriever(),
                familyPlugin.getThumbnailsNameProvider(), controller);
    }

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return familyPlugin;
    }

    @Override
    public boolean supportsSearchFilter() {
        return true;
    }

    @Override
    public void selectAllItems() {
        // Nothing to do.
    }

    @Override
    protected void openItem(Long itemId) {
        // Open item in single preview screen
        Previewer previewer = new Previewer(familyPlugin, controller);

        // The provider carries the current search filter and is positioned at the clicked item, so
        // the previewer starts on that item within the filtered results.
        QueryResultProvider provider = getQueryResultProvider().
                withSearchStringFilter(getSearchFilter(), getFilterFromSearch()).
                atItemId(itemId);

        previewer.open(provider, 4, view);
    }

    /**
     * Only the registrations are removed; the handler and updater are kept, so a later
     * registration reuses them.
     */
    protected void unregisterBusListener() {
        // Deregister from the message bus
        BusService.unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        registeredOnBus = false;
    }

    protected Table getFamilyMetadataTable() {
        return familyPlugin.getFamilyItemsMetadata().getMetadataTable();
    }

    protected void registerBusListenerIfNeeded() {
        // Register to the message bus
        if (!registeredOnBus) {

            // Handler and updater are created on the first registration only and reused across
            // unregister and register cycles.
            if (metadataTableEventHandler == null) {
                metadataTableEventHandler = new MetadataTableEventHandler(getFamilyMetadataTable(), familyPlugin);
                metadataUpdater = getThumbnailsGridViewBasicUpdater();
                metadataTableEventHandler.setListener(metadataUpdater);
            }

            BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
            BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);

            registeredOnBus = true;
        }
    }

    protected MetadataTableBasicUpdater getThumbnailsGridViewBasicUpdater() {
        return new MetadataTableBasicUpdater(new Runnable() {
            public void run() {
                reloadDataSetAndUpdateView();
            }
        });
    }

    @Override
    public boolean bindMetadataAndLocalThumbnail(ThumbnailView thumbnail, Tuple tuple, ThumbnailView.BindToken token) {
        super.bindMetadataAndLocalThumbnail(thumbnail, tuple, token);
        ThumbnailsProvider.ThumbnailInfo thumbnailInfo = ThumbnailsProvider.getLocalThumbnails(tuple);

        // True means a remote fetch is wanted. Traced: a local thumbnail was set gives false. None
        // set, no preview path and remote available gives true. A preview path that
        // isThumbnailBigEnough accepts, with remote available, gives true. A preview path it
        // rejects gives false.
        boolean needUpdatedThumbnail = !setBestLocalThumbnail(thumbnail, token, thumbnailInfo);
        if (needUpdatedThumbnail) {
            needUpdatedThumbnail = StringUtil.isNullOrEmpty(thumbnailInfo.previewPath) ||
                    thumbnail.isThumbnailBigEnough(thumbnailInfo.previewPath);

            needUpdatedThumbnail = needUpdatedThumbnail && thumbnailInfo.remoteThumbnailAvailable;
        }

        return needUpdatedThumbnail;
    }

    @Override
    public void bindRemoteThumbnail(ThumbnailView thumbnail, Tuple tuple, ThumbnailView.BindToken token) {
        Log.info(TAG_LOG, "binding remote thumbnail");

        // An empty or null path leaves the thumbnail untouched.
        String thumbnailPath = thumbnailsProvider.getRemoteThumbnail(tuple, getFamilyMetadataTable());
        if (StringUtil.isNotNullNorEmpty(thumbnailPath)) {
            thumbnail.setThumbnailPath(thumbnailPath, token);

            // When the remote thumbnail is too small for the view, it is replaced by the remote
            // preview of the same item.
            if (!thumbnail.isThumbnailBigEnough((thumbnailPath))) {
                // The remote thumbnail is too small, so use the remote preview instead
                thumbnailPath =
                        thumbnailsProvider.getRemotePreview(tuple, getFamilyMetadataTable());
                thumbnail.setThumbnailPath(thumbnailPath, token);
            }
        }
    }

    abstract protected QueryResultProvider getQueryResultProvider();
}
