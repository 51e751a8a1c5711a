/*
 * Grid and mosaic tile for a file: the name without its extension, the upper-cased extension and a
 * fixed image filled with the extension's colour. setItemMetadata splits the name and posts the
 * text and colour updates to the UI thread behind the bind token check. It then registers the
 * inherited upload, download-to-gallery and connectivity listeners on the shared Bus. The tile has
 * no thumbnail image or placeholder resource.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.bus.Bus;

public class FileThumbnailView extends MediaThumbnailView {

    public FileThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail;
    }

    /**
     * Return no resource for the thumbnail image.
     * @return no resource id, -1
     */
    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }

    /**
     * Return the id for the fixed image on the thumbnail view.
     *
     * @return the resource id of the fixed image
     */
    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumbnail_fixedimgthumb;
    }

    /**
     * Return no resource, so no placeholder image is shown.
     *  @return no resource id, -1
     */
    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    @Override
    public void setItemMetadata(
            final MetadataItem metadataItem, final ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(metadataItem, bindToken);

        String fullName = metadataItem.getName();

        String fileName = fullName;
        String fileExtension = "";
        // Splits at the last dot: 'archive.tar.gz' shows 'archive.tar' with 'GZ', '.profile' gives
        // an empty name and 'PROFILE', and a name without a dot keeps the whole name with an empty
        // extension.
        int index = fullName.lastIndexOf('.');
        if (index >= 0) {
            fileExtension = fullName.substring(index+1);
            fileName = fullName.substring(0, index);
        }

        setDataOnUIThread(fileName, fileExtension, bindToken);

        // The three listeners come from the base class; they are registered on each bind, after
        // the UI update has been posted.
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        Bus.getInstance().registerMessageHandler(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());
    }

    private void setDataOnUIThread(
            final String fileName, final String fileExtension,
            final ThumbnailView.BindToken bindToken) {

        runOnUiThread(new Runnable() {
            public void run() {
                // Verify that the token is still valid
                if ((bindToken != null) && !bindToken.isValid()) {
                    return;
                }

                TextView textView = (TextView) findViewById(R.id.filethumbnail_lblfileextension);
                textView.setText(fileExtension.toUpperCase());

                TextView nameView = (TextView) findViewById(R.id.filethumbnail_lblfilename);
                nameView.setText(fileName);
                addEllipsizeIfNeeded(nameView);

                updateMarks();

                // The colour lookup uses the extension as it appears in the name, not the
                // upper-cased display text.
                setColor(fileExtension);
            }
        });
    }

    @Override
    public void reset() {
        ((TextView) findViewById(R.id.filethumbnail_lblfileextension)).setText("");
        ((TextView) findViewById(R.id.filethumbnail_lblfilename)).setText("");
        // Both labels are cleared before the base class reset runs.
        super.reset();
    }

    private void setColor(String fileExtension) {
        AppInitializer appInitializer = AppInitializer.i(getActivity());
        // The customization returns a colour resource id, which is resolved through the resources
        // and painted as the fixed image's background.
        int color = appInitializer.getCustomization().getFileThumbnailIconColor(fileExtension);
        ImageView thumbFixedImage = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        thumbFixedImage.setBackgroundColor(getResources().getColor(color));
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // Local thumbnails are not supported
        return null;
    }
}
