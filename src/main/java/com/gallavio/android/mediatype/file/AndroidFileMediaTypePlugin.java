/*
 * Supplies the Android pieces of the file media type: the default local folder, preview fragments,
 * one thumbnail view per display mode and the content resolver that reads the media provider. Each
 * factory builds a new object per call. The screen-based factories cast the given Screen to
 * Activity, so the screen must be an Activity. The resolver factory likewise needs an Android
 * Context.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import com.gallavio.android.activities.CollectionFileItemPreviewFragment;
import com.gallavio.android.activities.FileSourceHolderFragment;
import com.gallavio.android.activities.FileWithPreviewSourceHolderFragment;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.client.mediatype.file.FileMediaTypePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;

import java.io.File;

public class AndroidFileMediaTypePlugin extends FileMediaTypePlugin {

    /**
     * Context used only to get the layout inflater for the fallback preview.
     */
    private final Context appContext;

    public AndroidFileMediaTypePlugin(Context appContext) {
        super();
        this.appContext = appContext;
    }

    @Override
    public File getLocalDefaultDirectory() {
        // Files default to the shared public Downloads folder on external storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public Object createItemPreviewFragment(Tuple item) {
        // Items whose metadata has a thumbnail or preview get a fragment that shows it; the rest
        // get a fixed placeholder view.
        if (MediaMetadataUtils.hasThumbnailOrPreview(item)) {
            // There is a thumbnail/preview, create fragment with thumbnail
            return new FileWithPreviewSourceHolderFragment();
        } else {
            // No thumbnail/preview, create fragment with basic image
            FileSourceHolderFragment fragment = new FileSourceHolderFragment();

            // Create a local view based on the fixed image:
            LayoutInflater li = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root's layout parameters are not applied here; the
            // view is then wrapped in a Box for the representation.
            View v = li.inflate(R.layout.file_thumbnail_view, null);

            fragment.setImage(new OpenItemRepresentation(new Box(v)));
            return fragment;
        }
    }

    @Override
    public Object createCollectionItemPreviewFragment() {
        return new CollectionFileItemPreviewFragment();
    }

    @Override
    public ThumbnailView createMosaicThumbnailViewFromScreen(Screen screen) {
        // Mosaic and grid modes share this view class; the cast requires the screen to be an
        // Activity.
        return new FileThumbnailView((Activity)screen);
    }

    @Override
    public ThumbnailView createOperationsThumbnailViewFromScreen(Screen screen) {
        return new FileOperationThumbnailView((Activity)screen);
    }

    @Override
    public ThumbnailView createGridThumbnailViewFromScreen(Screen screen) {
        return new FileThumbnailView((Activity)screen);
    }

    @Override
    public ThumbnailView createListThumbnailViewFromScreen(Screen screen) {
        return new FileRowThumbnailView((Activity)screen);
    }

    @Override
    public ThumbnailView createLabelThumbnailViewFromScreen(Screen screen) {
        return new FileLabelThumbnailView((Activity)screen);
    }

    @Override
    public ThumbnailView createCoverThumbnailViewFromScreen(Screen screen) {
        // Files have no cover view, so callers receive null for this mode.
        return null;
    }

    @Override
    public ThumbnailView createFamilyThumbnailViewFromScreen(Screen screen) {
        return new FamilyFileRowThumbnailView((Activity)screen);
    }

    @Override
    public MediaTypeContentResolver createMediaTypeContentResolver(Controller controller, Object context) {
        // The context must be an Android Context, or the cast throws ClassCastException.
        return new FileMediaTypeContentResolver(controller, (Context)context);
    }
}
