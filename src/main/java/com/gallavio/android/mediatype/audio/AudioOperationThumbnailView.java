/*
 * An audio thumbnail for operation views. It has no thumbnail image, no placeholder resource and
 * no provider bitmap, so what it shows is the fixed image area, whose background color is picked
 * from the item's size once metadata is bound.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.AudioMetadataItem;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.view.ThumbnailView;

public class AudioOperationThumbnailView extends MediaThumbnailView {

    public AudioOperationThumbnailView(Activity activity) {
        super(activity);
        // Marks are turned off here, before any later updateMarks calls from setItemMetadata.
        setMarksEnabled(false);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail_operation;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        // -1 is returned for both the image and the placeholder resource, so the fixed image
        // carries the display.
        return -1;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    /**
     * This is the MediaThumbnailView override for setItemMetadata, taking into account
     * audio specific data.
     *
     * @param metadataItem the AudioMetadataItem
     */
    @Override
    public void setItemMetadata(final MetadataItem metadataItem, final ThumbnailView.BindToken bindToken) {

        super.setItemMetadata(metadataItem, bindToken);
        // The token is checked when the runnable runs on the UI thread, so a view rebound in the
        // meantime does not get the stale item; a null token always applies.
        runOnUiThread(new Runnable() {

            public void run() {
                if (bindToken == null || bindToken.isValid()) {
                    setItemInternal(metadataItem);
                }
            }
        });
        updateMarks();
    }

    private void setItemInternal(MetadataItem metadataItem) {

        // A non-audio item leaves the fixed image's color as it was after the superclass call.
        if ((metadataItem instanceof AudioMetadataItem) == false) {
            return;
        }

        // Set the temporary background color based on the item size
        ImageView imgFixed = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        Customization customization = AppInitializer.i(getContext()).getCustomization();
        int color = customization.pickColorForTrackIcon(metadataItem.getSize());
        if (imgFixed != null) {
            imgFixed.setBackgroundColor(color);
        }

    }
}
