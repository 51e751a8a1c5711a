package com.gallavio.android.activities.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Quasi abstract class supporting asynchronous binding to adapter data.
 * Derived classes should implement {@link #bindMetadataAndLocalThumbnail(ThumbnailView, Long, ThumbnailView.BindToken,Object)}
 * and {@link #bindRemoteThumbnail(ThumbnailView, Long, ThumbnailView.BindToken,Object)}, that are called at different
 * moments by separate thread executors. Working like that has 2 main advantages:
 * - the view could be renderable without being blocked on reading file from external
 *   storage
 * - the remote download task could be scheduled or canceled basing on user interaction
 *
 * When the adapter could have non uniform cell (example both square and rectangular) you
 * have to override {@link #getItemType(int)} in order to take track of the different types,
 * and you should override both {@link #bindMetadataAndLocalThumbnail(ThumbnailView, Long, ThumbnailView.BindToken,Object)}
 * and {@link #bindRemoteThumbnail(ThumbnailView, Long, ThumbnailView.BindToken,Object)}
 * in order to take into account the different types.
 * If some cell optimizations must be performed in order to avoid potential entire activity
 * relayouting when cell are failed to be binded derived class should override
 * {@link #settleHolderViewSize(MediaThumbnailViewHolder, int)}
 */
public abstract class BaseASyncCursorRVAdapter extends CursorRVAdapter<BaseASyncCursorRVAdapter.MediaThumbnailViewHolder>
  implements SectionItem{

    private static final String TAG_LOG = BaseASyncCursorRVAdapter.class.getSimpleName();

    /** Queue of tasks binding metadata and local thumbnails */
    private final BlockingQueue<Runnable> bindLocalQueue;
    /** Executor of the local bind tasks */
    private final Executor bindLocalExecutor;
    /** Queue of tasks binding remote thumbnails */
    private final BlockingQueue<Runnable> bindRemoteQueue;
    /** Executor of the remote bind tasks */
    private final Executor bindRemoteExecutor;
    /** Queue of tasks binding drawables */
    private final BlockingQueue<Runnable> bindDrawableQueue;
    /** Executor of the drawable bind tasks */
    private final Executor bindDrawableExecutor;

    //flag telling the adapter whether to bind items through the task queues or not
    private final boolean mAsync;

    public BaseASyncCursorRVAdapter(Cursor newCursor, boolean asyncBind) {
        super(newCursor);
        mAsync = asyncBind;
        bindLocalQueue = new LinkedBlockingQueue<>();
        // A single thread at minimum priority, so local binds run one at a time in submission
        // order. The queue is unbounded, so execute never rejects a task.
        ThreadPoolExecutor localPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, bindLocalQueue,
                new PriorityThreadFactory(Thread.MIN_PRIORITY));
        localPool.allowCoreThreadTimeOut(true);
        bindLocalExecutor = localPool;

        bindRemoteQueue = new LinkedBlockingQueue<>();
        ThreadPoolExecutor remotePool = new ThreadPoolExecutor(6, 6, 1, TimeUnit.SECONDS, bindRemoteQueue,
                new PriorityThreadFactory(Thread.NORM_PRIORITY /* NORM_PRIORITY  is +5 */));
        remotePool.allowCoreThreadTimeOut(true);
        bindRemoteExecutor = remotePool;

        bindDrawableQueue = new LinkedBlockingQueue<>();
        // NORM_PRIORITY + 5 = 10, the maximum thread priority, so drawable binds outrank both
        // other pools.
        ThreadPoolExecutor drawablePool = new ThreadPoolExecutor(6, 6, 1, TimeUnit.SECONDS, bindDrawableQueue,
                new PriorityThreadFactory(Thread.NORM_PRIORITY + 5 /* NORM_PRIORITY  is +5 */));
        drawablePool.allowCoreThreadTimeOut(true);
        bindDrawableExecutor = drawablePool;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // On recycle, tasks still waiting in the queues are dropped so they never run for a view
        // that will show another item. Tasks already running are not stopped; their token checks
        // guard them instead.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (holder instanceof MediaThumbnailViewHolder) {
                    MediaThumbnailViewHolder thumbnailViewHolder = (MediaThumbnailViewHolder) holder;

                    final BindLocalTask bindLocalTask = thumbnailViewHolder.getBindLocalTask();
                    if (bindLocalTask != null) {
                        bindLocalQueue.remove(bindLocalTask);
                    }

                    final BindRemoteTask bindRemoteTask = thumbnailViewHolder.getBindRemoteTask();
                    if (bindRemoteTask != null) {
                        bindRemoteQueue.remove(bindRemoteTask);
                    }

                    final MediaThumbnailView.BindDrawableTask bindDrawableTask = thumbnailViewHolder.getBindDrawableTask();
                    if (bindDrawableTask != null) {
                        bindDrawableQueue.remove(bindDrawableTask);
                    }
                }
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The listener holds this adapter, so it is cleared once the RecyclerView detaches.
        recyclerView.setRecyclerListener(null);
    }

    abstract Tuple getItemTuple(Long id);

    /**
     * Gives opportunity to pass extras to {@link #bindMetadataAndLocalThumbnail(ThumbnailView, Long, ThumbnailView.BindToken, Object)}
     * and {@link #bindRemoteThumbnail(ThumbnailView, Long, ThumbnailView.BindToken, Object)}
     * To avoid additional data extracting in concrete implementations
     * @param cursor the cursor from which extract data further
     */
    protected Object getExtras(Cursor cursor) {
        return null;
    }

    /**
     * Define the type of binding to use for this item (example some kind of view
     * contribute to RecyclerView doesn't support async binding)
     * @param itemId Long item identifier in our database to show
     * @param extras Object some data that been extracted by {@link #getExtras(Cursor)}
     * @return true if it's preferred to handle further binds async
     */
    @SuppressWarnings("SameReturnValue")
    protected boolean getUseAsyncBinderForItem(Long itemId, Object extras) {
        return mAsync;
    }

    /**
     * sub-class could optionally resize the holderViewSize in order to prevent ReLayouting stuff.
     * Default implementation does nothing
     * @param holderViewSizeToSettle holder containing viewSize to set
     * @param itemPosition adapter item position
     */
    protected void settleHolderViewSize(MediaThumbnailViewHolder holderViewSizeToSettle, int itemPosition) {}

    @Override
    public void onBindViewHolder(final MediaThumbnailViewHolder holder, int position) {
        final ThumbnailView thumbnailView = holder.getThumbnailView();
        if (thumbnailView != null) {
            Long itemId = getItemId(position);

            Object extras = getExtras(mCursor);

            settleHolderViewSize(holder, position);

            // The synchronous path runs on the calling thread with a null token. The remote
            // thumbnail is bound only when the local bind returns true.
            if (!getUseAsyncBinderForItem(itemId, extras)) {
                final boolean thisResultSet = bindMetadataAndLocalThumbnail(thumbnailView, itemId, null, extras);
                if (thisResultSet) {
                    // local bind succeeded, now bind the remote thumbnail
                    bindRemoteThumbnail(thumbnailView, itemId, null, extras);
                }
            } else {
                // Both tasks check this token before each step and skip their work once it is no
                // longer valid.
                ThumbnailView.BindToken token = thumbnailView.getBindToken(itemId);
                BindLocalTask bindLocalTask = new BindLocalTask(holder, thumbnailView, itemId, token, extras);
                // The inner view must be a MediaBaseThumbnailView, otherwise this throws
                // ClassCastException.
                MediaBaseThumbnailView mediaThumbnailView = (MediaBaseThumbnailView)thumbnailView.getThumbnailView();
                MediaThumbnailView.BindDrawableTask bindDrawableTask = mediaThumbnailView.bindDrawableAsync(holder);

                // Because of BindLocalTask equality, this drops any still-queued local task for
                // this same view, leaving only the newest item's task.
                if (bindLocalQueue.contains(bindLocalTask)) {
                    bindLocalQueue.remove(bindLocalTask);
                }

                if (bindDrawableQueue.contains(bindDrawableTask)) {
                    bindDrawableQueue.remove(bindDrawableTask);
                }

                // The tasks are kept on the holder so the recycle listener can remove them from
                // the queues.
                holder.setBindLocalTask(bindLocalTask);
                holder.setBindDrawableTask(bindDrawableTask);

                // bindDrawableAsync may return null; the local task is queued either way.
                if (bindDrawableTask != null) {
                    bindDrawableExecutor.execute(bindDrawableTask);
                }
                bindLocalExecutor.execute(bindLocalTask);
            }
        }
    }

    /**
     * Side effect: this moves mCursor to the position. An out-of-range position throws instead of
     * returning a type.
     */
    public String getItemType(int position) {
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        return getItemType(mCursor);
    }

    protected abstract boolean bindMetadataAndLocalThumbnail(ThumbnailView thumbnailView,
                                                             Long itemId, ThumbnailView.BindToken token, Object extras);

    protected abstract void bindRemoteThumbnail(ThumbnailView thumbnailView, Long itemId,
                                                ThumbnailView.BindToken token, Object extras);

    private class BindLocalTask implements Runnable {
        private final MediaThumbnailViewHolder viewHolder;
        private final ThumbnailView thumbnailView;
        private final Long itemId;
        private final ThumbnailView.BindToken token;
        private final Object extras;

        public BindLocalTask(MediaThumbnailViewHolder viewHolder, ThumbnailView thumbnailView,
                             Long itemId, ThumbnailView.BindToken token, Object extras) {
            this.viewHolder = viewHolder;
            this.thumbnailView = thumbnailView;
            this.itemId = itemId;
            this.token = token;
            this.extras = extras;
        }

        @Override
        public void run() {
            // A null token means the work cannot be cancelled, so it always runs.
            if (token == null || token.isValid()) {
                final boolean thisResultSet = bindMetadataAndLocalThumbnail(thumbnailView, itemId,
                        token, extras);

                if (thisResultSet) {
                    // Checked again because the view may have been rebound while the local bind
                    // was running.
                    if (token == null || token.isValid()) {
                        // First draw local, then schedule the remote bind
                        BindRemoteTask bindRemoteTask = new BindRemoteTask(thumbnailView, itemId, token, extras);
                        viewHolder.setBindRemoteTask(bindRemoteTask);
                        bindRemoteExecutor.execute(bindRemoteTask);
                    }
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends only on the view's identity, not on the item id. A queued task for
            // a view therefore matches any newer task for the same view, which is what lets
            // onBindViewHolder and the recycle listener drop it.
            return (o instanceof BindLocalTask && ((BindLocalTask) o).thumbnailView == this.thumbnailView);
        }

        @Override
        public int hashCode() {
            int hash = 13;
            // The hash uses only the view, which keeps it consistent with equals: 13 * 5 = 65 plus
            // the view's hash.
            hash = 5 * hash + (thumbnailView != null ? thumbnailView.hashCode() : 0);
            return hash;
        }
    }

    /**
     * There is no equals override, so queue removal only matches the exact instance stored on the
     * holder.
     */
    private class BindRemoteTask implements Runnable {
        private final ThumbnailView thumbnailView;
        private final Long itemId;
        private final ThumbnailView.BindToken token;
        private final Object extras;

        public BindRemoteTask(ThumbnailView thumbnailView, Long itemId,
                              ThumbnailView.BindToken token, Object extras) {
            this.thumbnailView = thumbnailView;
            this.itemId = itemId;
            this.token = token;
            this.extras = extras;
        }

        @Override
        public void run() {
            // A remote task can wait in the queue behind six others, so the token is checked again
            // just before binding.
            if (token == null || token.isValid()) {
                bindRemoteThumbnail(thumbnailView, itemId, token, extras);
            }
        }
    }

    /**
     * Simple Priority thread factory.
     */
    private static class PriorityThreadFactory implements ThreadFactory {
        private final int mPriority;

        public PriorityThreadFactory(int priority) {
            mPriority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(mPriority);
            return t;
        }

    }

    /**
     * Holds the last tasks scheduled for this cell; each bind overwrites them. bindRemoteTask is
     * written from the local bind thread, not from onBindViewHolder.
     */
    public static class MediaThumbnailViewHolder extends RecyclerView.ViewHolder {

        BindLocalTask bindLocalTask;
        BindRemoteTask bindRemoteTask;
        MediaThumbnailView.BindDrawableTask bindDrawableTask;

        public MediaThumbnailViewHolder(ThumbnailView cellView) {
            // cellView must also be a View, or this cast fails.
            super((View)cellView);
        }

        public ThumbnailView getThumbnailView() {
            return (ThumbnailView) itemView;
        }

        public BindLocalTask getBindLocalTask() {
            return bindLocalTask;
        }

        public void setBindLocalTask(BindLocalTask bindLocalTask) {
            this.bindLocalTask = bindLocalTask;
        }

        public BindRemoteTask getBindRemoteTask() {
            return bindRemoteTask;
        }

        public void setBindRemoteTask(BindRemoteTask bindRemoteTask) {
            this.bindRemoteTask = bindRemoteTask;
        }

        public void setBindDrawableTask(MediaThumbnailView.BindDrawableTask bindDrawableTask) {
            this.bindDrawableTask = bindDrawableTask;
        }

        public MediaThumbnailView.BindDrawableTask getBindDrawableTask() {
            return bindDrawableTask;
        }
    }
}
