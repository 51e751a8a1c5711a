/*
 * Shows a Collection in a RecyclerView. The collection is loaded off the main thread, and each
 * thumbnail is filled on a small background thread pool. Attaching the adapter starts the first
 * load; when it completes, the loaded collection feeds the count, id and view-type methods, and
 * the whole set is redrawn. Each bind sets layout, click and selection state on the main thread,
 * then queues a BindTask that fetches metadata and bitmaps later. The holder keeps its latest task
 * so a rebind or recycling can withdraw it from the shared queue before a thread picks it up.
 */
package com.gallavio.android.activities.adapter;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.view.AndroidThumbnailView;
import com.gallavio.android.activities.view.AndroidThumbnailViewRemoteBinder;
import com.gallavio.client.collection.Collection;
import com.gallavio.client.collection.CollectionItemsSelectionHandler;
import com.gallavio.client.collection.CollectionLoadObserver;
import com.gallavio.client.collection.LoadCollectionResult;
import com.gallavio.client.collection.MetadataId;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An adapter for collections displayed in grids and lists.
 */
public class CollectionRVAdapter extends RecyclerView.Adapter<CollectionRVAdapter.CollectionViewHolder> {

    /**
     * Tag passed to every log call made by this adapter.
     */
    static final String TAG_LOG = CollectionRVAdapter.class.getSimpleName();
    /**
     * The collection to be displayed
     */
    Collection collection;
    /**
     * Observer notified when the collection load starts and completes.
     */
    CollectionLoadObserver collectionLoadObserver;

    /**
     * Collection given to the constructor. It is copied into collection only when a load
     * completes, so collection is null until then and the adapter reports zero items.
     */
    Collection rawCollection;
    private final ThumbnailsGridView.LayoutType layoutType;
    /**
     * Work queue of the bind pool, kept so that queued BindTasks can be removed by identity before
     * a pool thread takes them.
     */
    private final BlockingQueue<Runnable> bindQueue;
    private final Executor bindExecutor;
    private final Screen screen;
    private CollectionItemsSelectionHandler collectionItemsSelectionHandler;

    /**
     * Number of spans that the RecyclerView width is divided by for mosaic items. It must be
     * non-zero when the layout is Mosaic, or the division throws.
     */
    private int mSpanCount;

    /**
     * Set on attach and read when sizing mosaic items, so mosaic binds depend on the adapter
     * having been attached first.
     */
    private RecyclerView mAssignedRecyclerView;

    /**
     * Only stores the arguments and builds the bind pool; nothing is loaded until the adapter is
     * attached to a RecyclerView.
     */
    public CollectionRVAdapter(Screen screen, ThumbnailsGridView.LayoutType layoutType, Collection rawCollection, int spanCount){
        this.screen = screen;
        this.rawCollection = rawCollection;
        this.layoutType = layoutType;
        this.bindQueue = new LinkedBlockingQueue<Runnable>();
        // Six fixed low-priority threads drain an unbounded queue. The queue is kept in a field so
        // the recycler listener can withdraw pending tasks.
        // Idle threads time out, so an adapter no longer in use keeps no threads.
        ThreadPoolExecutor bindPool = new ThreadPoolExecutor(6, 6, 1, TimeUnit.SECONDS, this.bindQueue, new PriorityThreadFactory(Thread.MIN_PRIORITY ));
        bindPool.allowCoreThreadTimeOut(true);
        this.bindExecutor = bindPool;
        this.mSpanCount = spanCount;
        // Stable ids let RecyclerView match items across notifyDataSetChanged; getItemId supplies
        // them from each item's metadata id.
        setHasStableIds(true);
    }

    /**
     * Set this before attaching: AsyncTask.execute runs onPreExecute at once on the calling
     * thread, so an observer set later misses onLoadStarted for the first load.
     */
    public CollectionRVAdapter withCollectionLoadObserver(CollectionLoadObserver collectionLoadObserver) {
        this.collectionLoadObserver = collectionLoadObserver;
        return this;
    }

    public CollectionRVAdapter withCollectionItemsSelectionHandler(CollectionItemsSelectionHandler collectionItemsSelectionHandler) {
        this.collectionItemsSelectionHandler = collectionItemsSelectionHandler;
        return this;
    }

    /**
     * Affects only mosaic items bound after the call; nothing is notified, so items already on
     * screen keep their size until they are rebound.
     */
    public void setSpanCount(int spanCount) {
        this.mSpanCount = spanCount;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mAssignedRecyclerView = recyclerView;
        // Every attach starts a fresh background load of rawCollection.
        loadCollection(this.rawCollection);

        // When a holder is recycled, its pending BindTask is pulled from the queue so off-screen
        // items do not hold pool threads. A task that is already running is not stopped.
        recyclerView.setRecyclerListener(holder -> {
            if( holder instanceof CollectionViewHolder) {
                final CollectionViewHolder collectionViewHolder = (CollectionViewHolder) holder;
                BindTask bindTask = collectionViewHolder.getBindTask();
                if( bindTask != null )
                    CollectionRVAdapter.this.bindQueue.remove(bindTask);
            }
        });
    }

    /**
     * Runs rawCollection.load() in an AsyncTask. Any exception becomes an Error result with the
     * key collection_load_error, so onLoadCompleted is reported whether or not the load succeeds.
     */
    private void loadCollection(Collection rawCollection) {

        // load the collection in background
        new AsyncTask<Object, Object, LoadCollectionResult>() {

            @Override
            protected void onPreExecute() {
                if(collectionLoadObserver != null){
                    collectionLoadObserver.onLoadStarted();
                }
            }

            @Override
            protected LoadCollectionResult doInBackground(Object... params) {
                LoadCollectionResult res;
                try {
                    res = rawCollection.load();
                } catch (Exception e) {
                    if(Log.isLoggable(Log.ERROR)){
                        Log.error(TAG_LOG, "Cannot load the collection", e);
                    }
                    res = new LoadCollectionResult(LoadCollectionResult.Status.Error, "collection_load_error");
                }
                return res;
            }

            @Override
            protected void onPostExecute(LoadCollectionResult loadStatus) {
                // Assigned on the main thread even after an error, so from then on the adapter
                // shows whatever the collection reports.
                collection = rawCollection;
                if(collectionLoadObserver != null){
                    collectionLoadObserver.onLoadCompleted(loadStatus);
                }
                CollectionRVAdapter.this.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Force the refresh of the collection.
     */
    public void reloadCollection() {
        // Repeats the load done on attach without sending onLoadStarted; completion is reported
        // and the full redraw happens in the same way.
        new AsyncTask<Object, Object, LoadCollectionResult>() {

            @Override
            protected void onPreExecute() {
                // the load start is not notified on reload
            }

            @Override
            protected LoadCollectionResult doInBackground(Object... params) {
                LoadCollectionResult res;
                try {
                    res = rawCollection.load();
                } catch (Exception e) {
                    if(Log.isLoggable(Log.ERROR)){
                        Log.error(TAG_LOG, () -> "Cannot load the collection", e);
                    }
                    res = new LoadCollectionResult(LoadCollectionResult.Status.Error, "collection_load_error");
                }
                return res;
            }

            @Override
            protected void onPostExecute(LoadCollectionResult loadStatus) {
                collection = rawCollection;
                if(collectionLoadObserver != null){
                    collectionLoadObserver.onLoadCompleted(loadStatus);
                }
                CollectionRVAdapter.this.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ThumbnailViewFactory factory = MediaTypePluginManager
                .createThumbnailViewFactoryProvider(screen)
                .getThumbnailViewFactoryForType(ViewTypes.getMediaType(viewType));

        AndroidThumbnailView thumbnailView = this.createThumbnailView(factory);
        CollectionViewHolder viewHolder = new CollectionViewHolder(thumbnailView);
        CollectionDownloadMarkUpdater collectionDownloadMarkUpdater = new CollectionDownloadMarkUpdater(viewHolder);
        viewHolder.setCollectionDownloadMarkUpdater(collectionDownloadMarkUpdater);

        return viewHolder;
    }

    /**
     * The layout type picks the factory method; any type other than List and Mosaic gets a grid
     * view. A factory result that is not an AndroidThumbnailView throws ClassCastException here.
     */
    private AndroidThumbnailView createThumbnailView(ThumbnailViewFactory thumbnailViewFactory) {
        AndroidThumbnailView thumbnailView;
        switch(this.layoutType){
            case List:
                thumbnailView = (AndroidThumbnailView)thumbnailViewFactory.createListThumbnailView();
                break;
            case Mosaic:
                thumbnailView = (AndroidThumbnailView)thumbnailViewFactory.createMosaicThumbnailView();
                break;
            default:
                thumbnailView = (AndroidThumbnailView)thumbnailViewFactory.createGridThumbnailView();
        }

        return thumbnailView;
    }

    @Override
    public void onBindViewHolder(CollectionViewHolder holder, final int position) {
        final AndroidThumbnailView thumbnailView = holder.getThumbnailView();
        if(thumbnailView != null) {
            // The token is keyed by this item's id and is carried into the BindTask, which hands
            // it to the remote binder with each result.
            ThumbnailView.BindToken bindToken = thumbnailView.getBindToken(getItemId(position));

            fixViewLayoutParams(holder, position);

            // Both listeners capture the position at bind time and keep reporting it until the
            // holder is rebound.
            thumbnailView.setOnClickListener(() -> {
                if(collectionItemsSelectionHandler != null){
                    collectionItemsSelectionHandler.onItemClick(position, thumbnailView);
                }
            });

            thumbnailView.setOnLongClickListener(() -> {
                if(collectionItemsSelectionHandler != null){
                    collectionItemsSelectionHandler.onItemLongClick(position, thumbnailView);
                }
            });

            thumbnailView.setItemSelected(this.collectionItemsSelectionHandler != null
                    && this.collectionItemsSelectionHandler.isItemSelected(position));
            // Dereferences collection without a null check. Binds only happen once a load has
            // completed, because getItemCount returns zero while collection is null.
            holder.setMetadataId(collection.getMetadataId(position));

            // Refreshes the download mark immediately; BindTask refreshes it again after it binds
            // the metadata.
            holder.getCollectionDownloadMarkUpdater().update();

            // A task still queued for this holder is withdrawn, and a new task is submitted on
            // every bind.
            BindTask oldBindTask = holder.getBindTask();
            if (oldBindTask != null) {
                bindQueue.remove(oldBindTask);
            }
            BindTask bindTask = new BindTask(collection, bindToken, thumbnailView, holder.getCollectionDownloadMarkUpdater(), holder.getItemViewType(), position);
            holder.setBindTask(bindTask);
            // Runs on a pool thread. When all six threads are busy, the task waits in bindQueue,
            // where a later rebind or recycle can remove it.
            bindExecutor.execute(bindTask);
        }
    }

    /**
     * Resizes mosaic items only. Width is the RecyclerView width split evenly across spans, and
     * height follows the item's aspect ratio. Example: a width of 1080 with 3 spans gives 360; a
     * ratio of 1.5 gives a height of 240; a ratio of 0 or less, including the -1 returned when no
     * collection is loaded, gives a 360 square.
     */
    private void fixViewLayoutParams(CollectionViewHolder holder, int position) {
        if(this.layoutType.equals(ThumbnailsGridView.LayoutType.Mosaic)){
            final double currentAspectRatio = this.getAspectRatio(position);
            int newItemWidth = this.mAssignedRecyclerView.getMeasuredWidth() / this.mSpanCount;
            double newItemHeight = newItemWidth;
            if (currentAspectRatio > 0) {
                newItemHeight = (double) newItemWidth / currentAspectRatio;
            }
            holder.itemView.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(newItemWidth, (int) newItemHeight));
        }
    }

    /**
     * Returns -1 when no collection is loaded, which fixViewLayoutParams treats as a square item.
     */
    private double getAspectRatio(int position) {
        return (this.collection !=null)?this.collection.getItemAspectRatio(position):-1;
    }

    @Override
    public int getItemCount() {
        return (this.collection !=null)?this.collection.getItemsCount():0;
    }

    @Override
    public long getItemId(int position) {
        // Before a load, the default RecyclerView id is returned, because there is no metadata to
        // read yet.
        return (this.collection !=null)?
                this.collection.getMetadataId(position).getCollectionId():super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the ordinal of the item's ViewTypes value; onCreateViewHolder and
        // BindTask decode that same ordinal.
        return (this.collection !=null)?this.collection.getItemViewType(position).ordinal():super.getItemViewType(position);
    }

    /**
     * Simple ThreadFactory that lets you specify priority.
     */
    private static class PriorityThreadFactory implements ThreadFactory {

        private final int mPriority;

        public PriorityThreadFactory(int priority) {
            mPriority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // Bind threads get the priority passed in, the minimum priority here, so thumbnail
            // work yields to other threads.
            t.setPriority(mPriority);
            return t;
        }

    }

    /**
     * Keeps the thumbnail view together with per-bind state: the item's metadata id, its
     * download-mark updater and the BindTask last submitted for it.
     */
    public static class CollectionViewHolder extends RecyclerView.ViewHolder {

        final AndroidThumbnailView thumbnailView;
        MetadataId metadataId;
        CollectionDownloadMarkUpdater collectionDownloadMarkUpdater;
        /**
         * Replaced on every bind. Bind and recycle both read it to remove the previous task from
         * the queue.
         */
        BindTask bindTask;

        public CollectionViewHolder(AndroidThumbnailView thumbnailView) {
            super((View) thumbnailView);
            this.thumbnailView = thumbnailView;
        }

        public BindTask getBindTask() {
            return bindTask;
        }

        public void setBindTask(BindTask bindTask) {
            this.bindTask = bindTask;
        }

        public AndroidThumbnailView getThumbnailView() {
            return this.thumbnailView;
        }

        public MetadataId getMetadataId() {
            return metadataId;
        }

        public void setMetadataId(MetadataId metadataId) {
            this.metadataId = metadataId;
        }

        public CollectionDownloadMarkUpdater getCollectionDownloadMarkUpdater() {
            return collectionDownloadMarkUpdater;
        }

        public void setCollectionDownloadMarkUpdater(CollectionDownloadMarkUpdater collectionDownloadMarkUpdater) {
            this.collectionDownloadMarkUpdater = collectionDownloadMarkUpdater;
        }
    }

    /**
     * Does the slow part of binding on a pool thread, using the collection, bind token and
     * position captured at bind time. If the holder has been rebound by then, those captured
     * values may no longer match what it shows.
     */
    private static class BindTask implements Runnable{
        final Collection collection;
        final AndroidThumbnailView thumbnailView;
        final CollectionDownloadMarkUpdater downloadMarkUpdater;
        final ThumbnailView.BindToken bindToken;
        final int viewType;
        final int position;

        public BindTask(Collection collection,
                        ThumbnailView.BindToken bindToken,
                        AndroidThumbnailView thumbnailView,
                        CollectionDownloadMarkUpdater downloadMarkUpdater,
                        int viewType, int position) {
            this.collection = collection;
            this.thumbnailView = thumbnailView;
            this.downloadMarkUpdater = downloadMarkUpdater;
            this.bindToken = bindToken;
            this.viewType = viewType;
            this.position = position;
        }

        @Override
        public void run() {
            // Metadata is bound first and the download mark refreshed right after. Bitmaps follow,
            // so an item that needs both gets them in that order.
            if (thumbnailViewNeedsMetadata(this.viewType)) {
                AndroidThumbnailViewRemoteBinder.bindMetadataItem(this.thumbnailView, this.bindToken, this.collection.getMetadataItem(this.position));
                this.downloadMarkUpdater.update();
            }
            if (thumbnailViewNeedsBitmap(this.viewType)) {
                AndroidThumbnailViewRemoteBinder.bindBitmaps(this.thumbnailView, this.bindToken, this.collection.getSmallThumbnailUrl(this.position),this.collection.getBigThumbnailUrl(this.position));
            }
        }

        private boolean thumbnailViewNeedsMetadata(int viewType) {
            // Only the FILE and AUDIO view types need metadata bound.
            return ViewTypes.ViewType.FILE.ordinal() == viewType || ViewTypes.ViewType.AUDIO.ordinal() == viewType;
        }

        private boolean thumbnailViewNeedsBitmap(int viewType) {
            // Whether bitmaps are fetched depends on whether the media type's plugin supports
            // thumbnails and previews.
            MediaTypePlugin plugin = MediaTypePluginManager.getMediaTypePlugin(ViewTypes.getMediaType(viewType));
            return plugin.supportsThumbnailAndPreview();
        }

    }
}
