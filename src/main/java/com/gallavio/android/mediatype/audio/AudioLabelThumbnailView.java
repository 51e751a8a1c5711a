/*
 * Audio thumbnail for labels that shows no image, only a cover layout whose two lines and
 * indicator layer are tinted with a color picked from the item size. Marks are off, and
 * downloading, highlighting and real-image loading do nothing. The layout is inflated in buildView
 * and attached on the UI thread.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView;

/**
 * Audio thumbnail view to be used in the labels
 */
public class AudioLabelThumbnailView extends MediaBaseThumbnailView {

    /**
     * Set in buildView; they must be set before the UI update posted by setItemMetadata runs.
     */
    private ImageView imgCoverImage;
    private ImageView verticalLine1;
    private ImageView verticalLine2;

    public AudioLabelThumbnailView(Activity activity) {
        super(activity);
        // turn off marks in this view, always
        this.setMarksEnabled(false);
    }

    @Override
    public void setItemMetadata(MetadataItem item, final ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(item, bindToken);
        int size = item.getSize();
        final int color = Controller.getInstance()
                .getCustomization()
                .pickColorForTrackIcon(size);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (bindToken == null || bindToken.isValid()) {
                    verticalLine1.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                    verticalLine2.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
                    ((LayerDrawable)(imgCoverImage.getBackground())).findDrawableByLayerId(R.id.audio_color_indicator).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        });
    }

    @Override
    public void setItemDownloading() {
        // do nothing
    }

    @Override
    public void setHighlighted(boolean isHighlighted) {
        // do nothing
    }
    
    @Override
    public void showRealImage(ThumbnailView.BindToken bindToken) {
        // do nothing because this view doesn't load thumbnails
    }
    
    @Override
    protected int getPlaceHolderResourceId() {
        // 0 is not a valid Android resource id, so no placeholder is given.
        return 0;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // do nothing because this view doesn't work with thumbnails
        return null;
    }

    @Override
    protected ImageView buildView(Activity activity) {
        // Inflated with no parent and added to this view later on the UI thread, after the fields
        // below are set.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.vwaudiolabelcover, null);
        imgCoverImage = (ImageView) view.findViewById(R.id.audiothumb_imgcover);
        verticalLine1 = (ImageView) view.findViewById(R.id.audiothumb_vertical_line1);
        verticalLine2 = (ImageView) view.findViewById(R.id.audiothumb_vertical_line2);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                addView(view);
            }
        });
        return imgCoverImage;
    }
}
