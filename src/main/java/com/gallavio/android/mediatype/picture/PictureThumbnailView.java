package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;

/**
 * Picture thumbnail view. This item is used to display a picture inside the
 * picture item in the grid view.
 */
public class PictureThumbnailView extends MediaThumbnailView {

    @Override
    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlaygallery;
    }

    public PictureThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicturethumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    /**
     * itemId must be a MediaStore image id, since the lookup uses the Images thumbnail table.
     * MediaStore returns null when no thumbnail is available.
     */
    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // The id is actually of the type image
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), itemId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        return bitmap;
    }
}
