/*
 * Shows a video in a list or grid by giving the MediaThumbnailView base its layout, image view,
 * overlay and placeholder resources. When metadata arrives, the formatted duration is written into
 * the duration label on the UI thread. Reset clears that label, and bitmaps are loaded as
 * MediaStore mini thumbnails by item id.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.collection.VideoMetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.StringUtil;

/**
 * The view representing a video in a list or a grid.
 */
public class VideoThumbnailView extends MediaThumbnailView {

    @Override
    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlaygallery;
    }

    public VideoThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideothumbnail;
    }

    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb;
    }

    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgvideo;
    }

    /**
     * The base class handles the metadata first, and the label is set later on the UI thread. It
     * is set only if bindToken is null or still valid, so a view rebound to another item meanwhile
     * does not show a stale duration.
     */
    public void setItemMetadata(final MetadataItem metadataItem, final ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(metadataItem, bindToken);
        runOnUiThread(new Runnable() {
            public void run() {
                if (bindToken == null || bindToken.isValid()) {
                    setItemInternal(metadataItem);
                }
            }
        });
    }

    /**
     * Non-video metadata, durations of zero or less and a missing label view all leave the label
     * as it is.
     */
    private void setItemInternal(MetadataItem metadataItem) {
        if (metadataItem instanceof VideoMetadataItem) {
            VideoMetadataItem videoItem = (VideoMetadataItem) metadataItem;
            int duration = videoItem.getVideoDuration();
            if (duration > 0) {
                TextView lblDuration = (TextView) findViewById(R.id.videothumbnail_lblduration);
                if (lblDuration != null) {
                    lblDuration.setText(StringUtil.getStringDuration(duration));
                }
            }
        }
    }

    /**
     * Empties the duration text so a reused view does not keep the previous item's duration, then
     * lets the base class reset the rest.
     */
    public void reset() {
        TextView lblDuration = (TextView) findViewById(R.id.videothumbnail_lblduration);
        if (lblDuration != null) {
            lblDuration.setText("");
        }
        super.reset();
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long id) {
        // Asks MediaStore for the small mini-kind thumbnail with no decode options and returns the
        // bitmap as given, which can be null.
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), id,
                MediaStore.Video.Thumbnails.MINI_KIND, null);
        return bitmap;
    }
}
