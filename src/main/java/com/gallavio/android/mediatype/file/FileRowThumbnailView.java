/*
 * Shows a file as a two-line row: the file name as title, a subtitle from overridable metadata
 * formatting, an extension-coloured cover image, and selection, highlight and cloud-state
 * overlays. buildView inflates the row, caches its child views in fields and posts the adding of
 * the row and state layer to the UI thread. Metadata, selection and highlight updates also post
 * their view changes to the UI thread. The bind token guards metadata updates, so a row reused for
 * another item ignores late ones.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.widget.statelayer.BaseStateLayer;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.MetadataItemUtils;

public class FileRowThumbnailView extends MediaBaseThumbnailView {

    private TextView lblFilename;
    private TextView lblExtension;
    private View vwSelected;
    private View vwCheckmark;
    private View vwHighlighted;
    private ImageView imgCoverImage;

    public FileRowThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    public void setItemMetadata(
            MetadataItem metadataItem, ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(metadataItem, bindToken);
        // The full name, extension included, is the title and also decides the icon colour.
        String fullName = metadataItem.getName();
        // Subclasses such as FamilyFileRowThumbnailView change only this subtitle.
        String subtitle = getFileItemSubtitle(metadataItem);
        setDataOnUIThread(fullName, subtitle, bindToken);
        // Runs on the calling thread, not inside the posted runnable.
        updateMarks();
    }

    protected String getFileItemSubtitle(MetadataItem metadataItem) {
        return MetadataItemUtils.getFileItemSubtitle(metadataItem);
    }

    /**
     * The artist parameter carries the subtitle text.
     */
    private void setDataOnUIThread(
            final String title, final String artist,
            final ThumbnailView.BindToken bindToken) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Verify that the token is still valid
                if ((bindToken != null) && !bindToken.isValid()) {
                    return;
                }
                
                lblFilename.setText(title);
                lblExtension.setText(artist);
                // Undoes the INVISIBLE state left by reset.
                imgCoverImage.setVisibility(View.VISIBLE);
                prepareImageView(title, imgCoverImage, getResources(), getActivity());
            }
        });
    }

    /**
     * Static, so it uses no instance state. It recolours the image's layered background by
     * extension and, when the customization defines a preview icon, swaps in that icon tinted with
     * the stroke colour.
     */
    public static void prepareImageView(String fileName, ImageView imgView,
            Resources res, Activity activity) {
        String fileExtension = "";
        // Splits at the last dot: 'photo.backup.JPG' gives 'JPG'; a name without a dot gives an
        // empty extension.
        int sep = fileName.lastIndexOf('.');
        if (sep >= 0) {
            fileExtension = fileName.substring(sep+1);
        }

        // Obtain a reference to the customization for the file icons
        AppInitializer appInitializer = AppInitializer.i(activity);

        // Get the color resource id from the application customization
        int colorRes = appInitializer.getCustomization().getFileThumbnailIconColor(fileExtension);

        // Get the color from the resources
        int colorInt = ResourcesCompat.getColor(res, colorRes, null);

        // The image's background must be a LayerDrawable with the colour-indicator and icon
        // layers, or the cast or filter call fails.
        LayerDrawable ld = (LayerDrawable)imgView.getBackground();

        Drawable d = ld.findDrawableByLayerId(R.id.file_color_indicator);
        d.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);

        Controller controller = Controller.getInstance();
        Box icon = controller.getCustomization().getFilePreviewIcon(fileExtension);

        // Without a configured icon, the icon layer is left as it was.
        if (icon != null) {
            // Prepare the thumbnail icon
            int drawableRes = (Integer)icon.getContent();
            int tint = getThumbnailIconTint(res);
            BitmapDrawable newDrawable = (BitmapDrawable)ResourcesCompat.getDrawable(res, drawableRes, null);
            newDrawable.setGravity(Gravity.CENTER);
            newDrawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN);

            boolean works = ld.setDrawableByLayerId(R.id.file_thumbnail_icon, newDrawable);
            // On failure the layer drawable is reassigned as background, using setBackground from
            // API 16 and setBackgroundDrawable below it.
            if (!works) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imgView.setBackground(ld);
                } else {
                    imgView.setBackgroundDrawable(ld);
                }
            }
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
    public void setItemSelected(final boolean selected) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The base state changes in the same UI-thread runnable as the overlays, keeping
                // them in step.
                FileRowThumbnailView.super.setItemSelected(selected);
                // GONE rather than INVISIBLE, so unselected rows reserve no space for these
                // overlays.
                vwSelected.setVisibility(selected ? View.VISIBLE : View.GONE);
                vwCheckmark.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setItemDownloading() {
        // Unlike the label view, rows show the downloading mark.
        markItemDownloading();
    }
    
    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUiThread(new Runnable() {
            public void run() {
                vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void reset() {
        // Runs directly on the calling thread; the cover becomes INVISIBLE, keeping its space,
        // until new data arrives.
        lblFilename.setText("");
        lblExtension.setText("");
        imgCoverImage.setVisibility(View.INVISIBLE);
        super.reset();
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // Zero means rows use no placeholder image.
        return 0;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.vwfilerow, null);

        // Initialize the fields
        lblExtension = (TextView) view.findViewById(R.id.two_lines_row_lbl_subtitle);
        lblFilename = (TextView) view.findViewById(R.id.two_lines_row_lbl_title);
        vwSelected = view.findViewById(R.id.rowlayout_overlay_selected);
        vwHighlighted = view.findViewById(R.id.rowlayout_overlay_highlighted);
        vwCheckmark = view.findViewById(R.id.rowlayout_selected_checkmark);
        imgCoverImage = (ImageView) view.findViewById(R.id.filethumb_imgcover);
        final FrameLayout rowStatus = (FrameLayout) view.findViewById(R.id.state_icon);

        // The full cloud-state layer is created now and attached to the row's state frame in the
        // same UI-thread step that adds the row.
        final BaseStateLayer cloudStateLayer = statesLayerManager.createFullStateLayer(containerActivity);
        cloudStateLayer.setImageResource(R.drawable.all_layers_centered);

        // Add the view and the state layer on the UI thread
        containerActivity.runOnUiThread(new Runnable() {
            public void run() {
                addView(view);
                rowStatus.addView(cloudStateLayer);
            }
        });
        setOnTouchListener(new ThumbnailTouchListener());

        return imgCoverImage;
    }

    @Override
    public void showRealImage(ThumbnailView.BindToken token) {
    }
}
