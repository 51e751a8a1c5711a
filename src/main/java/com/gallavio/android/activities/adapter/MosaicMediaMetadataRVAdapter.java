/*
 * Sizes each mosaic grid cell before it is bound: the width is the RecyclerView's measured width
 * split over the span count, and the height is that width scaled by the thumbnail's aspect ratio.
 * The ratio is read first from the adapter's cursor row, then from the item's tuple. As a last
 * resort, the height comes from the dimensions of the local thumbnail file. settleHolderViewSize
 * reads the RecyclerView stored by onAttachedToRecyclerView, so the adapter must be attached
 * before any holder is sized.
 */
package com.gallavio.android.activities.adapter;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * Creates and binds ThumbnailView with metadata to RecyclerView items that represent
 * a mosaic view
 */
public class MosaicMediaMetadataRVAdapter extends MediaMetadataRVAdapter {

    private final static String TAG = MosaicMediaMetadataRVAdapter.class.getSimpleName();

    /**
     * Null until the adapter is attached. Read on every sizing call.
     */
    private RecyclerView mAssignedRecyclerView;
    /**
     * Divisor for the cell width. It must be nonzero, because the width is computed by integer
     * division.
     */
    private int mSpanCount;

    public MosaicMediaMetadataRVAdapter(ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
            ThumbnailViewBinder thumbnailViewBinder, MetadataSectionFactory metadataSectionFactory,
            boolean isSectioningOn, int spanCount) {
        super(thumbnailViewFactoryProvider, thumbnailViewBinder, metadataSectionFactory, isSectioningOn);
        mSpanCount = spanCount;
    }

    /**
     * Only stores the value. Cells that are already laid out keep their size until
     * settleHolderViewSize runs for them again.
     */
    public void setSpanCount(int spanCount) {
        this.mSpanCount = spanCount;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mAssignedRecyclerView = recyclerView;
    }

    /**
     * Creates the mosaic thumbnail view from the provided factory
     */
    @Override
    protected ThumbnailView createViewFromFactory(ThumbnailViewFactory mediaTypeThumbFactory) {
        return mediaTypeThumbFactory.createMosaicThumbnailView();
    }

    @Override
    protected void settleHolderViewSize(MediaThumbnailViewHolder holderViewSizeToSettle, int itemPosition) {
        // Integer division drops the remainder: 1080 px over 4 spans gives 270, and 1000 over 3
        // gives 333.
        int itemWidth = mAssignedRecyclerView.getMeasuredWidth() / mSpanCount;
        Long itemId = getItemId(itemPosition);
        // Before the first measure pass the width is zero, and the holder's layout params are left
        // untouched.
        if (itemWidth > 0) {
            double aspectRatio = 0;
            if (!skipCheckingThumbnailAspectRatioInDb()) {
                try {
                    // Zero means the lookup was skipped or failed. A read error is logged and
                    // leaves zero, so the next source is tried.
                    aspectRatio = ThumbnailCreationInfo.dbAspectRatioToPlainNormalized(mCursor.getLong(
                            mCursor.getColumnIndex("thumbnail_aspect_ratio")));
                } catch (Exception ex) {
                    Log.error(TAG, "Exception while reading from tuple", ex);
                }
            }

            double resultBitmapHeight;
            if (Double.compare(aspectRatio, 0) != 0) {
                // Height is width divided by ratio: with itemWidth 270 and a ratio of 1.5, the
                // cell is 180 px tall.
                resultBitmapHeight = (itemWidth / aspectRatio);
            } else {
                Tuple tupleItem = getItemTuple(itemId);

                // Second source: the stored tuple for the item id, read from the same column.
                if (!skipCheckingThumbnailAspectRatioInDb()) {
                    try {
                        aspectRatio = ThumbnailCreationInfo.dbAspectRatioToPlainNormalized(tupleItem.getLongField(tupleItem.getColIndexOrThrow("thumbnail_aspect_ratio")));
                    } catch (Exception ex) {
                        Log.error(TAG, "Exception while reading from tuple", ex);
                    }
                }

                if (Double.compare(aspectRatio, 0) != 0) {
                    resultBitmapHeight = (itemWidth / aspectRatio);
                } else {
                    // Last resort: decode only the bounds of the local thumbnail, so no pixel
                    // memory is allocated, then scale its height to the cell width.
                    ThumbnailsProvider.ThumbnailInfo thumbnailInfo = ThumbnailsProvider.getLocalThumbnails(tupleItem);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(thumbnailInfo.thumbnailPath, options);
                    resultBitmapHeight = options.outHeight;
                    final double bitmapWidth = options.outWidth;
                    if (bitmapWidth > 0) {
                        // For a 400x300 bitmap and itemWidth 200, the ratio is 0.5 and the height
                        // is 150.
                        double ratio = ((double) itemWidth / bitmapWidth);
                        resultBitmapHeight = resultBitmapHeight * ratio;
                    } else {
                        // If the file could not be decoded, the width is not positive and the cell
                        // falls back to a square.
                        resultBitmapHeight = itemWidth;
                    }
                }
            }

            // The cast truncates the fractional height.
            holderViewSizeToSettle.itemView.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(
                    itemWidth,
                    (int) resultBitmapHeight));

        }
    }

    /**
     * If the implementing adapter has no aspect ratio column in its cursor then it should override this method
     * and return true.
     *
     * @return false
     */
    protected boolean skipCheckingThumbnailAspectRatioInDb() {
        return false;
    }
}
