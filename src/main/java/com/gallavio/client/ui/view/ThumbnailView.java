package com.gallavio.client.ui.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Tuple;

import sapi.models.label.Point;

/**
 * Interface of a generic thumbnail view
 */
public interface ThumbnailView {

    /**
     * Forces a TableRowItem to call reset() on every children items.
     */
    public void reset();

    /**
     * This method is used in rare cases, where a controller needs to
     * pass an actual item to the view. We suggest to use it only in Tracks view.
     * @param item the associated item
     */
    @Deprecated
    public void setItemMetadata(Tuple item, RefreshablePlugin refreshablePlugin);

    /**
     * The token ties this call to one binding, so results that arrive later can be dropped once
     * isValid() turns false.
     */
    public void setItemMetadata(final MetadataItem metadataItem, final BindToken bindToken);

    public void setMissingThumbnailHandler(MissingThumbnailHandler handler);

    /**
     * Set a thumbnail (image) for a file (video, audio, picture,..)
     * @param thumbnailPath the path of the local file to be used as thumbnail
     */
    public void setThumbnailPath(@Nullable String thumbnailPath, BindToken bindToken);

    /**
     * Sets the padding of the item. Used to render only the thumbnail of an item
     */
    public void setPadding(int left, int top, int right, int bottom);

    /**
     * If the view is for displaying the thumbnail of an item
     * this method should return the containing view
     * @return
     */
    public Object getThumbnailView();

    /**
     * @param size
     * @return true if the thumbnail is at least as big as the passed size
     */
    public boolean isThumbnailBigEnough(String size);

    public void setHighlighted(boolean highlighted);

    public void setItemSelected(boolean selected);
    public boolean isItemSelected();

    public void setOnLongClickListener(OnLongClickListener longClickListener);
    public void setOnClickListener(OnClickListener clickListener);

    @Deprecated
    public void setItemDownloading();

    public void setMarksEnabled(boolean marksEnabled);

    /**
     * Both points must be non-null.
     */
    public void setCenterBoundary(@NonNull Point center, @NonNull Point boundary);

    public void updateDownloadMarkStatus(DownloadMarkStatus status);

    /**
     * Class used as a token when binding to a thumbnail.
     * The idea is to use a unique token every time when the view is bound to a ThumbnailView item,
     * so we can check on a later time whether the view is still bound to the same item.<br/>
     * To invalidate an item, you can invoke {@link #invalidate()}. The ThumbnailView will invalidate a token
     * whenever the view is bound to another item.<br/>
     * Check if a token is valid using {@link #isValid()}.
     */
    public class BindToken {
        private Long itemId;
        /**
         * Volatile so that an invalidate() on one thread is seen by isValid() on another thread
         * without locking.
         */
        private volatile boolean valid;

        /**
         * A new token always starts valid. The id is a boxed Long and is not checked for null.
         */
        public BindToken(Long itemId) {
            this.itemId = itemId;
            this.valid = true;
        }

        /**
         * This is one-way: nothing sets valid back to true, so binding again needs a new token
         * from getBindToken.
         */
        public void invalidate() {
            this.valid = false;
        }

        public boolean isValid() {
            return this.valid;
        }

        public Long getItemId() {
            return itemId;
        }
    }

    enum DownloadMarkStatus {
        NONE,
        SCHEDULED_FOR_DOWNLOAD,
        DOWNLOADING
    }

    public Tuple getItem();

    public Long getItemId();

    interface MissingThumbnailHandler {
        /**
         * Called when the ThumbnailView doesn't find a thumbnail for the given item.
         * This method will probably be called from a non-UI thread, so views access from within this method must be done
         * using a proper synchronization method (for example, using Bouncer:
         * {@link Bouncer#scheduleTaskOnUiThread(com.gallavio.client.ui.Bouncer.Task)})
         *
         * @param item The item to use for the thumbnailView
         */
        void handleMissingThumbnailForItem(Tuple item);
    }

    /**
     * Get a valid token to bind this view to the given item identified by the given <code>Long</code> id.
     * Views should invalidate all the pending tokens when a new token is requested.
     *
     * @param id
     * @return A new token to bind to the given view
     */
    BindToken getBindToken(Long id);
}
