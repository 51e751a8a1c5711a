/*
 * Abstract RecyclerView adapter base for label lists that binds each label's cover thumbnail in
 * two stages on background pools. A BindLocalTask runs on one low-priority thread. It finds the
 * label's source plugin and cover tuple, then sets metadata, selection, the crop boundary and any
 * locally stored thumbnail. If the wanted variant is missing and the network is connected, it
 * hands a remote task to a three-thread high-priority pool. That task is a BindRemoteTask when a
 * cover tuple exists, else a label-cover task that fetches cover metadata from the server; each
 * stage checks the view's BindToken first.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.PublicActionMenuPresenter;
import android.support.v7.widget.RecyclerView;

import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.android.activities.view.LabelRemoteBitmapsProvider;
import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.client.collection.JSONMetadataItem;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.collection.MetadataItemFactory;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sapi.models.label.Boundary;

/**
 * This adapter manages the labels in a RecyclerView
 */
public abstract class LabelsRVAdapter<VH extends RecyclerView.ViewHolder> extends CursorRVAdapter<VH> {

    /**
     * Collaborators given at construction; containerScreen must also be a Context, since
     * getStyledContext casts it.
     */
    protected LabelsViewController labelsViewController;
    protected SourcePlugin sourcePlugin;
    protected Screen containerScreen;

    /**
     * Kept as a field so abortExistingAndExecuteThisTask can remove a pending task for the same
     * view before queueing the new one.
     */
    protected final BlockingQueue<Runnable> bindLocalQueue;
    protected final Executor bindLocalExecutor;

    /**
     * Unbounded queue, so the remote pool never grows past its three core threads and extra
     * fetches wait here.
     */
    protected final BlockingQueue<Runnable> bindRemoteQueue;
    protected final Executor bindRemoteExecutor;

    public LabelsRVAdapter(SourcePlugin sourcePlugin, Screen containerScreen,
                           LabelsViewController labelsViewController) {
        super(null);
        this.sourcePlugin = sourcePlugin;
        this.containerScreen = containerScreen;
        this.labelsViewController = labelsViewController;

        this.bindLocalQueue = new LinkedBlockingQueue<>();
        // With core and maximum size both 1 and an unbounded queue, local binds run strictly one
        // at a time in queue order on a minimum-priority thread.
        ThreadPoolExecutor localPool = new ThreadPoolExecutor(
                1, 1, 1, TimeUnit.SECONDS, bindLocalQueue,
                new PriorityThreadFactory(Thread.MIN_PRIORITY)
        );
        // Lets the idle thread exit after one second, so an idle adapter holds no threads; the
        // next execute starts a new one.
        localPool.allowCoreThreadTimeOut(true);
        this.bindLocalExecutor = localPool;

        this.bindRemoteQueue = new LinkedBlockingQueue<>();
        // Three maximum-priority threads run network fetches side by side, so a slow download does
        // not hold up local binding on the other pool.
        ThreadPoolExecutor remotePool = new ThreadPoolExecutor(
                3, 3, 1, TimeUnit.SECONDS, bindRemoteQueue,
                new PriorityThreadFactory(Thread.MAX_PRIORITY)
        );
        remotePool.allowCoreThreadTimeOut(true);
        this.bindRemoteExecutor = remotePool;

        // Tells RecyclerView that item ids are stable, so getItemId must give the same id for the
        // same label across data changes.
        setHasStableIds(true);
    }

    /**
     * Gives every thread it creates one fixed priority: Thread.MIN_PRIORITY (1) for the local pool
     * and Thread.MAX_PRIORITY (10) for the remote pool.
     */
    protected static class PriorityThreadFactory implements ThreadFactory {

        private final int mPriority;

        public PriorityThreadFactory(int priority) {
            mPriority = priority;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(mPriority);
            return t;
        }
    }

    public LabelsViewController getLabelsViewController() {
        return labelsViewController;
    }

    /**
     * Stage one of binding a label cover: runs on bindLocalExecutor, reads local data only, and
     * may schedule stage two on bindRemoteExecutor.
     */
    public class BindLocalTask implements Runnable {
        protected final ThumbnailView thumbnailView;
        protected final Label label;
        protected final ThumbnailView.BindToken token;
        protected final int position;

        public BindLocalTask(ThumbnailView thumbnailView, Label label, ThumbnailView.BindToken token, int position) {
            this.thumbnailView = thumbnailView;
            this.label = label;
            this.token = token;
            this.position = position;
        }

        /**
         * A null token is treated as valid throughout, so tasks created without a token always run
         * through.
         */
        @Override
        public void run() {
            // Check whether the token is still valid
            if (token == null || token.isValid()) {
                Controller controller = Controller.getInstance();

                // The plugin is resolved per label rather than taken from the adapter's
                // sourcePlugin field, so labels of different plugins in one list each use their
                // own.
                SourcePlugin sourcePlugin = controller.getLabels().getSourcePluginForLabel(
                        controller.getRefreshablePluginManager(), label);

                // May be null; bindMetadataAndLocalThumbnail then binds nothing and returns true,
                // which routes stage two to the label-cover fetch.
                Tuple item = label.getCoverItemTuple(sourcePlugin);
                boolean shouldRetrieveRemoteFullVersion = bindMetadataAndLocalThumbnail(
                        thumbnailView, token, item, sourcePlugin);
                // The task for retrieving the item remotely and apply the proper bitmap adjustments
                // is done separately, given the possibility this requires some remote fetching
                if (shouldRetrieveRemoteFullVersion && PlatformFactory.createNetworkStatus().isConnected()) {
                    // The token is checked again because the local bind above may have taken long
                    // enough for the view to be rebound to another label.
                    if(token == null || token.isValid()) {
                        // Asks for the preview variant only for the gallery plugin when the
                        // suggested kind is PREVIEW; any other plugin gets the remote thumbnail
                        // instead.
                        Runnable bindRemoteTask = createBindRemoteTask(thumbnailView, token, item, isGalleryPugin(sourcePlugin)
                                && (getSuggestedKind() == ThumbnailsProvider.ThumbnailInfo.Kind.PREVIEW), sourcePlugin);
                        bindRemoteExecutor.execute(bindRemoteTask);
                    }
                }
            }
        }

        /**
         * Picks stage two: without a cover tuple the cover is looked up through the label on the
         * server, with one it is fetched through the plugin's thumbnails provider.
         */
        private Runnable createBindRemoteTask(ThumbnailView thumbnailView, ThumbnailView.BindToken token,
                                              Tuple item, boolean isRetrievePreview, SourcePlugin sourcePlugin) {
            if(item == null) {
                return createBindRemoteLabelCoverTask(thumbnailView, token);
            } else {
                return new BindRemoteTask(thumbnailView, token, item, isRetrievePreview, sourcePlugin);
            }
        }

        /**
         * Overridden by AlbumBindLocalTask to go through the adapter's
         * getNewBindRemoteLabelCoverTask, which adapter subclasses can replace.
         */
        protected Runnable createBindRemoteLabelCoverTask(ThumbnailView thumbnailView, ThumbnailView.BindToken token) {
            return new BindRemoteLabelCover(label, thumbnailView, token);
        }

        /**
         * Set metadata and local thumb if present.
         * @param item the cover item, may be null
         * @return True if the actual thumbnail still needs to be set or should be refreshed.
         */
        @SuppressWarnings("deprecation")
        protected boolean bindMetadataAndLocalThumbnail(ThumbnailView thumbnailView, ThumbnailView.BindToken token, Tuple item, SourcePlugin sourcePlugin) {
            // Starts true, so a null item or an invalid token reports that a remote fetch is still
            // needed.
            boolean shouldRetrieveRemoteVariant = true;

            if(item != null && (token == null || token.isValid())) {
                // Set selection and metadata
                thumbnailView.setItemMetadata(item, sourcePlugin);
                thumbnailView.setItemSelected(isSelectedId(label.getId()));

                ThumbnailsProvider thumbnailsProvider =
                        new ThumbnailsProvider(sourcePlugin.getSapiRemoteItemsRetriever(),
                                sourcePlugin.getThumbnailsNameProvider(),
                                Controller.getInstance());
                ThumbnailsProvider.ThumbnailInfo thumbnailsInfo =
                        ThumbnailsProvider.getLocalThumbnails(item);

                // When the cover carries a boundary, its upper-left and lower-right corners go to
                // the view so the thumbnail centres on that region.
                if (label.getCover() != null) {
                    Boundary boundary = label.getCover().getBoundary();
                    if (boundary != null) {
                            thumbnailView.setCenterBoundary(boundary.getUpperleft(), boundary.getLowerright());
                    }
                }

                // Set the thumbnail or, if not available, we set whatever variant is available and we try to download the right one
                ThumbnailsProvider.ThumbnailInfo.Kind kind = getSuggestedKind();
                // The file is also checked on disk, since a recorded path may point at a deleted
                // file; only an existing file of the suggested kind cancels the remote fetch.
                if (thumbnailsInfo.isAvailable(kind) && new File(thumbnailsInfo.get(kind)).exists()) {
                    thumbnailView.setThumbnailPath(thumbnailsInfo.get(kind), token);
                    shouldRetrieveRemoteVariant = false;
                } else {
                    // Shows the best local variant as a placeholder while the suggested kind is
                    // downloaded; whatever getBest returns is passed on unchanged.
                    String thumbnail = thumbnailsInfo.getBest();
                    thumbnailView.setThumbnailPath(thumbnail, token);
                }
            }

            return shouldRetrieveRemoteVariant;
        }

        /**
         * Variant this task wants; subclasses override it.
         */
        protected ThumbnailsProvider.ThumbnailInfo.Kind getSuggestedKind() {
            return ThumbnailsProvider.ThumbnailInfo.Kind.PREVIEW;
        }

        /**
         * Two tasks are considered to be equal when the view is the same
         * @param o
         * @return True if the object is a BindLocalTask and affects the same view
         */
        @Override
        public boolean equals(Object o) {
            // Matching on the view alone lets the queue's contains and remove find an older
            // pending task for the same recycled view, whatever its label or token.
            return (o instanceof LabelsRVAdapter<?>.BindLocalTask) &&
                    (((BindLocalTask) o).thumbnailView == thumbnailView);
        }

        @Override
        public int hashCode() {
            // Built from the same view as equals, so equal tasks hash alike; a null view gives 65.
            return 65 + ((thumbnailView != null) ? thumbnailView.hashCode() : 0);
        }
    }

    /**
     * Stage two for labels with a cover tuple: downloads the preview or thumbnail variant and sets
     * its path on the view, if the token still holds when the task starts.
     */
    protected class BindRemoteTask implements Runnable {
        private final ThumbnailView thumbnailView;
        private final ThumbnailView.BindToken token;
        private final Tuple item;
        private final boolean isRetrievePreview;
        private SourcePlugin sourcePlugin;

        public BindRemoteTask(ThumbnailView thumbnailView,
                              ThumbnailView.BindToken token,
                              Tuple item,
                              boolean isRetrievePreview, SourcePlugin sourcePlugin) {
            this.thumbnailView = thumbnailView;
            this.token = token;
            this.item = item;
            this.isRetrievePreview = isRetrievePreview;
            this.sourcePlugin = sourcePlugin;
        }

        @Override
        public void run() {
            if(token == null || token.isValid()) {
                bindRemoteThumbnail(thumbnailView, token, item);
            }
        }

        /**
         * The provider and metadata table both come from the plugin captured at construction, not
         * from the adapter's own plugin.
         */
        private void bindRemoteThumbnail(ThumbnailView thumbnailView, ThumbnailView.BindToken token, Tuple item) {
            ThumbnailsProvider thumbnailsProvider =
                    new ThumbnailsProvider(sourcePlugin.getSapiRemoteItemsRetriever(),
                            sourcePlugin.getThumbnailsNameProvider(),
                            Controller.getInstance());
            Table metadata = sourcePlugin.getMetadataTable();
            String thumbnailPath;
            if(isRetrievePreview) {
                thumbnailPath = thumbnailsProvider.getRemotePreview(item, metadata);
            } else {
                thumbnailPath = thumbnailsProvider.getRemoteThumbnail(item, metadata);
            }
            thumbnailView.setThumbnailPath(thumbnailPath, token);
        }
    }

    /**
     * Label task whose label-cover fallback goes through getNewBindRemoteLabelCoverTask, so
     * adapter subclasses can supply their own cover task.
     */
    public class AlbumBindLocalTask extends LabelsRVAdapter<VH>.BindLocalTask {
        public AlbumBindLocalTask(ThumbnailView thumbnailView, Label label, ThumbnailView.BindToken token, int position) {
            super(thumbnailView, label, token, position);
        }

        @Override
        protected ThumbnailsProvider.ThumbnailInfo.Kind getSuggestedKind() {
            return ThumbnailsProvider.ThumbnailInfo.Kind.PREVIEW;
        }

        @Override
        protected Runnable createBindRemoteLabelCoverTask(ThumbnailView thumbnailView, ThumbnailView.BindToken token) {
            return getNewBindRemoteLabelCoverTask(label, thumbnailView, token);
        }
    }

    /**
     * Default cover task for AlbumBindLocalTask; adapter subclasses override this to change it.
     */
    protected Runnable getNewBindRemoteLabelCoverTask(Label label, ThumbnailView thumbnailView,
            ThumbnailView.BindToken token) {
        return new BindRemoteLabelCover(label, thumbnailView, token);
    }

    /**
     * Use this instead of executing directly: a not-yet-started task for the same view is dropped
     * first, so a quickly recycled view binds only its latest label. A task already running is not
     * stopped; its token checks decide whether it still applies.
     */
    protected void abortExistingAndExecuteThisTask(LabelsRVAdapter<VH>.BindLocalTask task) {
        // Cancelling the existing BindLocalTask
        if (bindLocalQueue.contains(task)) {
            bindLocalQueue.remove(task);
        }

        // Execute the task
        bindLocalExecutor.execute(task);
    }

    /**
     * Stage two when the label has no local cover tuple: asks the server for the cover item's
     * metadata and gives it to the view along with the token.
     */
    private static class BindRemoteLabelCover implements Runnable {
        private final Label label;
        private final ThumbnailView thumbnailView;
        private final ThumbnailView.BindToken token;

        public BindRemoteLabelCover(Label label, ThumbnailView thumbnailView, ThumbnailView.BindToken token) {
            this.label = label;
            this.thumbnailView = thumbnailView;
            this.token = token;
        }

        @Override
        public void run() {
            // Nothing is set when the server returns no metadata, leaving whatever the local stage
            // bound.
            MetadataItem metadataItem = getCoverMetadataItem();
            if(metadataItem != null) {
                thumbnailView.setItemMetadata(metadataItem, token);
            }
        }

        private MetadataItem getCoverMetadataItem() {
            // For labels whose origin is SHARED the label GUID is sent with the request; for other
            // labels it stays null.
            String sharedLabelId = null;
            if(Labels.Origin.SHARED.toString().equals(label.getOrigin())) {
                sharedLabelId = label.getGuid();
            }
            Configuration configuration = Controller.getInstance().getConfiguration();
            // Builds a new handler chain for each task from the current configuration and its
            // credentials provider.
            SapiHandler sapiHandler = new SapiHandler(
                    configuration,
                    configuration.getCredentialsProvider());
            SapiSyncHandler sapiSyncHandler = new SapiSyncHandler(configuration);
            LabelSapiManager labelSapiManager = new LabelSapiManager(
                    sapiHandler,
                    sapiSyncHandler);
            // The cover id is turned into a Long for the request, and only the fields listed in
            // JSON_METADATA_FIELDS are requested.
            JSONObject metadata = labelSapiManager.getItemMetadata(Long.valueOf(label.getCoverId()),
                    JSONMetadataItem.JSON_METADATA_FIELDS, sharedLabelId);
            return metadata != null ? MetadataItemFactory.fromJSON(metadata) : null;

        }
    }

    /**
     * Variant of the cover fetch that downloads the cover as a Bitmap and sets it directly on an
     * AndroidThumbnailView instead of going through item metadata.
     */
    static class BindRemoteLabelCoverForRemoteItem implements Runnable {
        private final Label label;
        private final AndroidThumbnailView thumbnailView;
        private final ThumbnailView.BindToken token;

        public BindRemoteLabelCoverForRemoteItem(Label label, AndroidThumbnailView thumbnailView,
                ThumbnailView.BindToken token) {
            this.label = label;
            this.thumbnailView = thumbnailView;
            this.token = token;
        }

        @Override
        public void run() {
            String sharedLabelId = null;
            if(Labels.Origin.SHARED.toString().equals(label.getOrigin())) {
                sharedLabelId = label.getGuid();
            }
            LabelRemoteBitmapsProvider labelRemoteBitmapsProvider = createLabelRemoteBitmapsProvider();
            Bitmap cover = labelRemoteBitmapsProvider.getCoverBitmap(
                    label.getCoverId(), sharedLabelId);
            // A null bitmap leaves the view unchanged.
            if (cover != null) {
                thumbnailView.setThumbnailBitmap(cover, token);
            }
        }

        private LabelRemoteBitmapsProvider createLabelRemoteBitmapsProvider() {
            Configuration configuration = Controller.getInstance().getConfiguration();
            SapiHandler sapiHandler = new SapiHandler(
                    configuration,
                    configuration.getCredentialsProvider());
            SapiSyncHandler sapiSyncHandler = new SapiSyncHandler(configuration);
            LabelSapiManager labelSapiManager = new LabelSapiManager(
                    sapiHandler,
                    sapiSyncHandler);
            return new LabelRemoteBitmapsProvider(labelSapiManager);
        }
    }

    /**
     * Builds the action menu for one label row and attaches it to the holder's menu view;
     * isLabelSharingAvailable is passed through to the menu provider.
     */
    @SuppressWarnings("deprecation")
    protected void setupLabelRowMenu(Label label, LabelViewHolder viewHolder, boolean isLabelSharingAvailable) {

        Context context = getStyledContext();

        LabelsMenuProvider labelsMenuProvider =
                new LabelsMenuProvider(
                        context,
                        label,
                        labelsViewController,
                        isLabelSharingAvailable);

        PublicActionMenuPresenter menuPresenter;

        // The menu depends on the label type and on the icon flags from getShownIcons.
        menuPresenter = labelsMenuProvider.inflateLabelRowMenu(
                label.getLabelType(),
                getShownIcons()
        );

        viewHolder.menuView.setPresenter(menuPresenter);

        // Refreshes the menu view once the presenter is attached to it.
        menuPresenter.updateMenuView(true);
    }

    /**
     * Assumes containerScreen is a Context; any other Screen throws ClassCastException here.
     */
    protected Context getStyledContext() {
        return (Context) containerScreen;
    }

    /**
     * Default icon flags for the row menu are none; subclasses return their own value.
     */
    protected int getShownIcons() {
        return 0;
    }

    /**
     * True only when the plugin id equals RefreshablePluginManager.GALLERY_ID.
     */
    private boolean isGalleryPugin(SourcePlugin sourcePlugin) {
        return sourcePlugin.getId() == RefreshablePluginManager.GALLERY_ID;
    }

}
