/*
 * A list-row view for one audio track. buildView inflates the row layout and keeps references to
 * its child views, and every later UI method uses those references. Binding metadata turns the
 * track's title, artist and album into the two labels and picks an accent color from its size. The
 * results are then posted to the UI thread under the bind token. Selection and highlight overlays
 * are toggled on the UI thread too. Playing states are forwarded to a PluginToMarkAsPlaying, with
 * an equalizer animation started while playing.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.music.PluginToMarkAsPlaying;
import com.gallavio.android.widget.statelayer.BaseStateLayer;
import com.gallavio.androidsync.R;
import com.gallavio.client.collection.AudioMetadataItem;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class AudioRowThumbnailView extends MediaBaseThumbnailView implements MarkableAsPlaying {

    private static final String TAG_LOG = AudioRowThumbnailView.class.getSimpleName();

    /**
     * This forwards playing, preparing and non-playing states. It is created during field
     * initialization, which runs after the superclass constructor has returned.
     */
    private final PluginToMarkAsPlaying pluginToMarkAsPlaying = new PluginToMarkAsPlaying(getActivity(), this);

    /**
     * This and the view fields below are assigned only in buildView and stay null until it has
     * run.
     */
    private TextView lblArtist;
    private TextView lblTitle;
    private View vwSelected;
    private View vwHighlighted;
    private View vwCheckmark;
    private ImageView imgCoverImage;
    private FrameLayout imgPreparingContainer;
    private ImageView equalizerImageView;

    public AudioRowThumbnailView(Activity containerActivity) {
        super(containerActivity);
    }

    /**
     * This is the MediaBaseThumbnailView override for setItemMetadata, taking into account
     * audio specific data.
     *
     * @param metadataItem the AudioMetadataItem
     */
    @Override
    public void setItemMetadata(MetadataItem metadataItem, ThumbnailView.BindToken bindToken) {

        super.setItemMetadata(metadataItem, bindToken);

        if ((metadataItem instanceof AudioMetadataItem) == false) {
            return;
        }

        AudioMetadataItem audioItem = (AudioMetadataItem)metadataItem ;
        String artist = audioItem.getTrackArtist();
        String title = audioItem.getTrackTitle();
        String album = audioItem.getTrackAlbum();

        AppInitializer appInitializer = AppInitializer.i(getContext());
        Localization localization = appInitializer.getLocalization();
        Customization customization = appInitializer.getCustomization();

        // One color serves both the placeholder background and the indicator layer.
        int color = customization.pickColorForTrackIcon(metadataItem.getSize());

        // An empty artist is replaced by the localized unknown-artist text. An album is then
        // appended, so artist "X" with album "Y" gives "X (Y)", and no artist with album "Y" gives
        // "<unknown> (Y)".
        if (StringUtil.isNullOrEmpty(artist)) {
            // take the unknown artist constant from localization
            artist = localization.getLanguage("musicview_unknown_artist");
        }

        if (StringUtil.isNotNullNorEmpty(album)) {
            artist += " (" + album + ")";
        }

        setDataOnUIThread(title, artist, color, bindToken);

        updateMarks();
    }

    private void setDataOnUIThread(final String title, final String artist, final int color, final ThumbnailView.BindToken bindToken) {
        runOnUiThread(new Runnable() {

            public void run() {
                // Values applied only if the token is null or still valid when the runnable runs,
                // so a recycled row does not show an older item.
                if (bindToken == null || bindToken.isValid()) {
                    lblTitle.setText(title);
                    lblArtist.setText(artist);

                    // Use the predetermined background color for the whole
                    // placeholder view
                    imgPreparingContainer.setBackgroundColor(color);

                    // The cover's background has to be a LayerDrawable with an
                    // audio_color_indicator layer; SRC_IN tints that layer with the color while
                    // keeping its shape.
                    LayerDrawable layers = (LayerDrawable) imgCoverImage.getBackground();
                    Drawable customIndicator = layers.findDrawableByLayerId(R.id.audio_color_indicator);
                    customIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        });
    }
    /**
     * Show the item as selected/unselected.
     */
    @Override
    public void setItemSelected(final boolean selected) {

        runOnUiThread(new Runnable() {

            public void run() {
                // Pass on the selection to the parent
                AudioRowThumbnailView.super.setItemSelected(selected);

                vwSelected.setVisibility(selected ? View.VISIBLE : View.GONE);
                vwCheckmark.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setItemDownloading() {
        markItemDownloading();
    }

    /**
     * Show the item as highlighted.
     */
    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUiThread(new Runnable() {

            public void run() {
                vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Bring this view to an uninitialized state.
     */
    @Override
    public void reset() {
        // The labels are cleared directly on the calling thread, not posted, before the base reset
        // runs.
        lblTitle.setText("");
        lblArtist.setText("");
        super.reset();
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.empty_music;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // Nothing to get from the MediaProvider for Music.

        return null;
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent; the view is attached to this row later, inside the posted
        // runnable.
        final View view = inflater.inflate(R.layout.vwmusictrack, null);

        lblArtist = (TextView)view.findViewById(R.id.two_lines_row_lbl_subtitle);
        lblTitle = (TextView)view.findViewById(R.id.two_lines_row_lbl_title);
        vwSelected = view.findViewById(R.id.rowlayout_overlay_selected);
        vwHighlighted = view.findViewById(R.id.rowlayout_overlay_highlighted);
        vwCheckmark = view.findViewById(R.id.rowlayout_selected_checkmark);
        imgCoverImage = (ImageView)view.findViewById(R.id.musictrack_imgcover);
        equalizerImageView = (ImageView)view.findViewById(R.id.musictrack_imgequalizer);
        imgPreparingContainer = (FrameLayout)view.findViewById(R.id.musictrack_imgpreparing);
        final FrameLayout rowStatus = (FrameLayout)view.findViewById(R.id.musictrack_state_icon);

        // The full state layer gets its image here and goes into the row's status frame.
        final BaseStateLayer cloudStateLayer = statesLayerManager.createFullStateLayer(containerActivity);

        cloudStateLayer.setImageResource(R.drawable.all_layers_centered);

        Runnable r = new Runnable(){

            public void run() {
                    addView(view);
                    rowStatus.addView(cloudStateLayer);
            }
        };
        // Attaching is posted to the UI thread, so it may happen after buildView returns; the
        // returned cover view is already resolved from the inflated layout.
        containerActivity.runOnUiThread(r);
        setOnTouchListener(new ThumbnailTouchListener());
        // Overload the base behavior, setting touch listener

        return imgCoverImage;
    }

    @Override
    public void showRealImage(ThumbnailView.BindToken bindToken) {
        // Do nothing, it doesn't set any image that needs to be loaded.
    }

    @Override
    public void markAsPlaying() {
        Log.trace(TAG_LOG, "markAsPlaying");
        pluginToMarkAsPlaying.markAsPlaying();
        // An existing drawable on the equalizer is reused, otherwise the animation resource is
        // loaded; either one has to be an AnimationDrawable for the cast.
        if (equalizerImageView != null) {
            AnimationDrawable equalizerAnimation = (AnimationDrawable) equalizerImageView.getDrawable();
            if( equalizerAnimation == null ){
                equalizerAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.equalizer_animation);
            }
            equalizerImageView.setImageDrawable(equalizerAnimation);
            equalizerAnimation.start();
        }
    }

    @Override
    public void markAsPreparing() {
        Log.trace(TAG_LOG, "markAsPreparing");
        pluginToMarkAsPlaying.markAsPreparing();
    }

    @Override
    public void markAsNonPlaying() {
        Log.trace(TAG_LOG, "markAsNonPlaying");
        pluginToMarkAsPlaying.markAsNonPlaying();
        // showRealImage does nothing in this class, so here the non-playing state is handled only
        // by the plugin.
        showRealImage(null);
    }

}
