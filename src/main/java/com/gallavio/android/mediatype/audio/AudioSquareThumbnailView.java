/*
 * A square grid thumbnail for audio tracks. It sets no image or placeholder resource and fetches
 * no provider bitmap. Binding metadata registers the upload, download and connectivity handlers
 * from the base class. It then fills the title and artist labels and colors the fixed image from
 * the track's size on the UI thread, guarded by the bind token. The playing states are delegated
 * to a PluginToMarkAsPlaying.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.android.source.media.music.PluginToMarkAsPlaying;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.AudioMetadataItem;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

public class AudioSquareThumbnailView extends MediaThumbnailView implements MarkableAsPlaying {

    private final PluginToMarkAsPlaying pluginToMarkAsPlaying;

    public AudioSquareThumbnailView(Activity activity) {
        super(activity);
        // The plugin is built once the superclass constructor has returned, with the same
        // activity.
        pluginToMarkAsPlaying = new PluginToMarkAsPlaying(activity, this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {

        ImageView v = super.buildView(containerActivity);

        adjustVisualIndicators();

        return v;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    /**
     * This is the MediaThumbnailView override for setItemMetadata, taking into account
     * audio specific data.
     *
     * @param metadataItem the AudioMetadataItem
     */
    @Override
    public void setItemMetadata(final MetadataItem metadataItem, final ThumbnailView.BindToken bindToken) {

        // The base class processes the item first; the three handlers below are then registered on
        // each bind, using listeners from the base class getters.
        super.setItemMetadata(metadataItem, bindToken);

        // Register message handlers
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        Bus.getInstance().registerMessageHandler(DownloadToGalleryTaskMessage.class,
                getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class,
            getConnectivityMessageListener());

        runOnUiThread(new Runnable() {

            public void run() {
                // A null token always applies, while a stale token skips the label and color
                // update.
                if (bindToken == null || bindToken.isValid()) {
                    setItemInternal(metadataItem);
                }
            }
        });
        updateMarks();
    }

    private void adjustVisualIndicators() {

        runOnUiThread(new Runnable() {

            public void run() {
            }
        });
    }

    private void setItemInternal(MetadataItem metadataItem) {

        // Non-audio items leave the labels and the color as they were.
        if ((metadataItem instanceof AudioMetadataItem) == false) {
            return;
        }
        AudioMetadataItem audioItem = (AudioMetadataItem)metadataItem ;
        String title = audioItem.getTrackTitle();
        String artist = audioItem.getTrackArtist();

        TextView lblTitle = (TextView) findViewById(R.id.musicthumbnail_lbltitle);
        // An empty title hides its label; otherwise the trimmed text is shown and ellipsized if
        // needed, so "  Song " shows as "Song". The artist label follows the same rule without the
        // ellipsis step.
        if (StringUtil.isNullOrEmpty(title)) {
            lblTitle.setVisibility(View.GONE);
        } else {
            lblTitle.setVisibility(View.VISIBLE);
            lblTitle.setText(title.trim());
            addEllipsizeIfNeeded(lblTitle);
        }

        TextView lblArtist = (TextView) findViewById(R.id.musicthumbnail_lblartist);
        if (StringUtil.isNullOrEmpty(artist)) {
            lblArtist.setVisibility(View.GONE);
        } else {
            lblArtist.setVisibility(View.VISIBLE);
            lblArtist.setText(artist.trim());
        }

        // Set the temporary background color based on the item size
        ImageView imgFixed = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        Customization customization = AppInitializer.i(getContext()).getCustomization();
        // The same size-based color pick as the other audio views, applied only when the fixed
        // image exists.
        int color = customization.pickColorForTrackIcon(metadataItem.getSize());
        if (imgFixed != null) {
            imgFixed.setBackgroundColor(color);
        }

    }
    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // Nothing to fetch from the provider for audio

        return null;
    }

    @Override
    public void markAsPlaying() {
          // Only the plugin is told; this view starts no equalizer animation of its own.
          pluginToMarkAsPlaying.markAsPlaying();
    }

    @Override
    public void markAsPreparing() {
          pluginToMarkAsPlaying.markAsPreparing();
    }

    @Override
    public void markAsNonPlaying() {
          pluginToMarkAsPlaying.markAsNonPlaying();
    }
}
