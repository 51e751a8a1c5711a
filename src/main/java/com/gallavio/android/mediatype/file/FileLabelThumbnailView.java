/*
 * Draws a file as a compact label: a colour bar chosen by extension plus an icon layer inside the
 * cover image's layered background. buildView inflates the cover from two overridable resource
 * ids, so subclasses can swap the layout. setItemMetadata then posts the recolouring to the UI
 * thread, where a stale bind token cancels it. Marks are disabled, and highlighting, download
 * state, placeholder and real-image loading are left empty.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.view.ThumbnailView;

/**
 * This class extends {@link MediaBaseThumbnailView} to add behaviors specific
 * to displaying files as labels.
 */
public class FileLabelThumbnailView extends MediaBaseThumbnailView {

    private ImageView imgCoverImage;

    /**
     * The layout's original icon layer, captured on the first recolour before any replacement, so
     * it can be put back for extensions without a custom icon.
     */
    private Drawable defaultIcon;

    public FileLabelThumbnailView(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    @Override
    public void setItemMetadata(
            final MetadataItem metadataItem, final ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(metadataItem, bindToken);
        runOnUiThread(new Runnable() {
            public void run() {
                // Verify that the token is still valid
                if ((bindToken != null) && !bindToken.isValid()) {
                    return;
                }
                
                prepareImageView(metadataItem.getName(), getResources(), getActivity());
            }
        });
    }

    @Override
    public void setItemDownloading() {
        // Not supported
    }
    
    @Override
    public void setHighlighted(boolean highlighted) {
        // Not supported
    }

    private void prepareImageView(String fileName, Resources res, Activity activity) {
        
        String fileExtension = "";
        // Splits at the last dot: 'notes.v2.txt' yields 'txt'; a name without a dot leaves the
        // extension empty.
        int sep = fileName.lastIndexOf('.');
        if (sep >= 0) {
            fileExtension = fileName.substring(sep+1);
        }
        
        int tint = getThumbnailIconTint(res);

        // Obtain a reference to the customization for the file icons
        AppInitializer appInitializer = AppInitializer.i(activity);
        
        // Get the color resource id from the application customization
        int colorRes = appInitializer.getCustomization().getFileThumbnailIconColor(fileExtension);

        // Get the color from the resources
        int colorInt = ResourcesCompat.getColor(res, colorRes, null);

        // The cover image's background must be a LayerDrawable with the colour-indicator and icon
        // layers, or the cast or the filter call below fails.
        LayerDrawable ld = (LayerDrawable)imgCoverImage.getBackground();

        Drawable d = ld.findDrawableByLayerId(R.id.file_color_indicator);
        // SRC_IN keeps the layer's shape and replaces its colour with the extension colour.
        d.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);

        // This must run before the icon layer is replaced below, or the cached default would be a
        // custom icon.
        if (defaultIcon == null) {
            defaultIcon = ld.findDrawableByLayerId(R.id.file_thumbnail_icon);
        }
        
        Controller controller = Controller.getInstance();
        Box icon = controller.getCustomization().getFilePreviewIcon(fileExtension);
       
        // Extensions with a configured preview icon get a custom tinted icon; the rest get the
        // cached default back.
        if (icon != null) {
            // Prepare the thumbnail icon
            int drawableRes = (Integer)icon.getContent();
            BitmapDrawable newDrawable = (BitmapDrawable)ResourcesCompat.getDrawable(res, drawableRes, null);
            newDrawable.setGravity(Gravity.CENTER);
            newDrawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN);

            // If the replacement reports failure, the layer drawable is assigned again as
            // background, through setBackground from API 16 and setBackgroundDrawable below it.
            boolean works = ld.setDrawableByLayerId(R.id.file_thumbnail_icon, newDrawable);
            if (!works) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imgCoverImage.setBackground(ld);
                } else {
                    imgCoverImage.setBackgroundDrawable(ld);
                }
            }
        } else {
            ld.setDrawableByLayerId(R.id.file_thumbnail_icon, defaultIcon);
        }
    }

    /**
     * Gets the tint color for the thumbnail icon from the color resource.
     * @return the int declared in the resources for the thumbnail icon tint color.
     */
    private static int getThumbnailIconTint(Resources res) {
        return ResourcesCompat.getColor(res, R.color.file_thumbnail_stroke, null);
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Layout and image ids come from overridable getters, which is how
        // FileOperationThumbnailView supplies its own layout.
        final View view = inflater.inflate(getLayoutResourceId(), null);

        // Assigned here, before the posted addView runs, so later recolouring can reach the image
        // at once.
        imgCoverImage = (ImageView)
                view.findViewById(getThumbnailFixedImageResourceId());

        containerActivity.runOnUiThread(new Runnable() {
            public void run() {
                addView(view);
            }
        });

        return imgCoverImage;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    @Override
    public void showRealImage(ThumbnailView.BindToken token) {
    }

    protected int getLayoutResourceId() {
        return R.layout.vwfilelabelcover;
    }

    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumb_imgcover;
    }
}
